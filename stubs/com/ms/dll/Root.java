package com.ms.dll;

// TODO skeleton
public final class Root {
    public static int alloc(Object o) {
        return 0;
    }
}
