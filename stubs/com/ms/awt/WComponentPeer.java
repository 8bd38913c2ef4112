package com.ms.awt;

// Stands in for the Microsoft VM's AWT peer of a component in a Win32 window
// (com.ms.awt.WComponentPeer): getTopHwnd is the handle of the top-level window that holds the
// component. CursorCallback gets one from Component.getPeer(), which only that VM's AWT provides,
// so the stand-in only names the member.
public abstract class WComponentPeer {
    public abstract int getTopHwnd();
}
