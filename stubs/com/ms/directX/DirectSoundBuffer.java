package com.ms.directX;

// TODO skeleton
public final class DirectSoundBuffer {
    public void getCurrentPosition(DSCursors cursors) {
    }

    public void writeBuffer(int offset, int length, byte[] data, int flags) {
    }

    public void play(int flags) {
    }

    public void stop() {
    }
}
