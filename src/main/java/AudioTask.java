/**
 * Ticks the registered renderers until stopRequested is set; running stays true while it runs.
 */
final class AudioTask implements Runnable {

    public void run() {
        running = true;
        while (!stopRequested) {
            // Two slots, matching the length of renderers.
            for (int i = 0; i < 2; i++) {
                GlyphRenderer renderer = renderers[i];
                if (renderer != null) {
                    renderer.tick((byte) 80);
                }
            }
            // Waits 10 ms between passes, including passes where both slots are empty.
            FlagTable.sleep(10L, (byte) 6);
        }
        running = false;
    }

    GlyphRenderer[] renderers = new GlyphRenderer[2];
    /**
     * volatile so that a stop set on another thread is seen by this loop.
     */
    volatile boolean stopRequested;
    volatile boolean running;
}
