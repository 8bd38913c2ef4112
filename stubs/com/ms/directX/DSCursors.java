package com.ms.directX;

// TODO skeleton
public final class DSCursors {
    public int play;
    public int write;
}
