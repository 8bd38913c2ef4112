package com.ms.awt;

// TODO skeleton
public class WComponentPeer {
    public int getTopHwnd() {
        return 0;
    }
}
