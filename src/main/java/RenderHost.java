import java.applet.Applet;

/**
 * The host component that fonts are rendered on.
 */
final class RenderHost extends Applet {

    /**
     * Each call starts a new thread.
     */
    final void startThread(Runnable r, int check) {
        new Thread(r).start();
    }

    /**
     * Before a servicing pass: disables the sink and every sub-sink under it, and sets their
     * filters' consumed back to 0.
     */
    static void disableSinks(int check, IntSink sink) {
        sink.enabled = false;
        if (sink.filter != null) {
            sink.filter.consumed = 0;
        }
        // Recurses depth first. nextSubSink is called on sink after recursing into sub, so sink's
        // iteration must keep its place across that call.
        for (IntSink sub = sink.firstSubSink(); sub != null; sub = sink.nextSubSink()) {
            disableSinks(check, sub);
        }
    }

    static byte[][] buffers;
}
