import java.applet.Applet;

/**
 * The host component that fonts are rendered on.
 */
final class RenderHost extends Applet {

    final void startThread(Runnable r, int check) {
        new Thread(r).start();
    }

    static void update(int check, IntSink sink) {
        // TODO skeleton
    }

    static byte[][] buffers;
}
