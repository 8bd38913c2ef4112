package com.ms.directX;

// Stands in for the Microsoft VM's DirectX sound buffer (com.ms.directX.DirectSoundBuffer), as
// SoundOutput uses it. Nothing is played aloud: the buffer keeps what is written, and once playing
// its write cursor moves on with elapsed time at the format's byte rate, wrapping at the buffer's
// size (it always plays looping); stop holds the cursor where it is.
public final class DirectSoundBuffer {
    private final byte[] data;
    private final int bytesPerSecond;
    private int cursor;
    private long startTime;
    private boolean playing;

    DirectSoundBuffer(int size, int bytesPerSecond) {
        this.data = new byte[size];
        this.bytesPerSecond = bytesPerSecond;
    }

    public void getCurrentPosition(DSCursors cursors) {
        cursors.write = position();
    }

    // The bytes are taken from the same offset of data as they go to in the buffer.
    public void writeBuffer(int offset, int length, byte[] data, int flags) {
        System.arraycopy(data, offset, this.data, offset, length);
    }

    public void play(int flags) {
        if (!playing) {
            startTime = System.nanoTime();
            playing = true;
        }
    }

    public void stop() {
        cursor = position();
        playing = false;
    }

    private int position() {
        if (!playing) {
            return cursor;
        }
        long elapsedMicros = (System.nanoTime() - startTime) / 1000;
        return (int) ((cursor + elapsedMicros * bytesPerSecond / 1000000) % data.length);
    }
}
