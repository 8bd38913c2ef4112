final class SampleNodeFactory {
    // TODO skeleton
    static IntSink create(AudioSource s, int rate, int volume) {
        return null;
    }
}
