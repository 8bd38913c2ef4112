package com.ms.directX;

// Stands in for the Microsoft VM's DirectX wave format (com.ms.directX.WaveFormatEx): the sample
// format of a sound buffer; the stand-in buffer runs at avgBytesPerSec.
public final class WaveFormatEx {
    public int formatTag;
    public int channels;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
}
