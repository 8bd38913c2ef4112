final class AudioTask {
    // TODO skeleton
    GlyphRenderer[] renderers = new GlyphRenderer[2];
    volatile boolean stopRequested;
    volatile boolean running;
}
