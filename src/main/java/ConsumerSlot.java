import java.awt.image.ImageConsumer;

final class ConsumerSlot {

    final void set(byte check, String name, String text, String hint, String targetName, int slot, int extra, int count, int width, int type, String targetText, int value) {
        // TODO skeleton
    }

    String name;
    String label;
    String title;
    int target;
    int id;
    int modifier;
    int amount;
    int value;
    int slot;
    static ImageConsumer consumer;
    static byte[][] buffers;
}
