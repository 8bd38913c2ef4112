package com.ms.directX;

import java.awt.Component;

// Stands in for the Microsoft VM's DirectX sound device (com.ms.directX.DirectSound), as
// SoundOutput uses it. There is no device to open or share: initialize and setCooperativeLevel
// have nothing to do; createSoundBuffer gives a DirectSoundBuffer of the described size that runs
// at the format's byte rate.
public final class DirectSound {
    public void initialize(Object guid) {
    }

    public void setCooperativeLevel(Component component, int level) {
    }

    public DirectSoundBuffer createSoundBuffer(DSBufferDesc desc, WaveFormatEx format) {
        return new DirectSoundBuffer(desc.bufferBytes, format.avgBytesPerSec);
    }
}
