package com.ms.directX;

// TODO skeleton
public final class DSBufferDesc {
    public int bufferBytes;
    public int flags;
}
