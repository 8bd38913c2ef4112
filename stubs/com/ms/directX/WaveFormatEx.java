package com.ms.directX;

// TODO skeleton
public final class WaveFormatEx {
    public int formatTag;
    public int channels;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
}
