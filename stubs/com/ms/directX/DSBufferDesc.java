package com.ms.directX;

// Stands in for the Microsoft VM's DirectX buffer description (com.ms.directX.DSBufferDesc): the
// size in bytes of the sound buffer to create, and its flags (the stand-in uses no flags).
public final class DSBufferDesc {
    public int bufferBytes;
    public int flags;
}
