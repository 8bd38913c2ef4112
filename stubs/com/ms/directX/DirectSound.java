package com.ms.directX;

import java.awt.Component;

// TODO skeleton
public final class DirectSound {
    public void initialize(Object guid) {
    }

    public void setCooperativeLevel(Component component, int level) {
    }

    public DirectSoundBuffer createSoundBuffer(DSBufferDesc desc, WaveFormatEx format) {
        return new DirectSoundBuffer();
    }
}
