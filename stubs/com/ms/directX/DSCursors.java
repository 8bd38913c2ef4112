package com.ms.directX;

// Stands in for the Microsoft VM's DirectX buffer cursors (com.ms.directX.DSCursors):
// DirectSoundBuffer.getCurrentPosition fills in the write cursor, in bytes.
public final class DSCursors {
    public int write;
}
