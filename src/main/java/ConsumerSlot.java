import java.awt.image.ImageConsumer;

final class ConsumerSlot {

    final void set(byte check, String name, String text, String hint, String targetName, int slot, int extra, int count, int width, int type, String targetText, int value) {
        this.name = name;
        label = text;
        title = hint;
        this.targetName = targetName;
        this.slot = slot;
        modifier = extra;
        amount = count;
        target = width;
        id = type;
        this.targetText = targetText;
        this.value = value;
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
    String targetName;
    String targetText;
    static ImageConsumer consumer;
    static byte[][] buffers;
}
