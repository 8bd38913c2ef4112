/*
 * Holds five strings and six ints for one entry, filled together by a single set call, plus shared
 * statics, among them the image consumer that Painter.paint delivers frames to.
 */
import java.awt.image.ImageConsumer;

final class ConsumerSlot {

    /**
     * Arguments are positional and several share a type, so a swapped pair still compiles and is
     * stored without complaint.
     */
    final void set(byte check, String name, String label, String title, String targetName, int slot, int modifier, int amount, int target, int id, String targetText, int value) {
        this.name = name;
        this.label = label;
        this.title = title;
        this.targetName = targetName;
        this.slot = slot;
        this.modifier = modifier;
        this.amount = amount;
        this.target = target;
        this.id = id;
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
