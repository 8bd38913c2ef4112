final class SampleNodeFactory {

    /**
     * rate is the output rate of the mixer the node plays into; the node steps through the source
     * in 1/256ths of a sample, e.g. 11025 into 22050 gives a step of 128.
     */
    static IntSink create(AudioSource source, int rate, int volume) {
        // Integer division drops the remainder: 8000 into 22050 gives 2048000 / 22050 = 92.
        return new SampleNode(source, (source.sampleRate << 8) / rate, volume);
    }
}
