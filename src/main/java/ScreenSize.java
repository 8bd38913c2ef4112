/**
 * A zero name count, and the width Painter.paint uses as row stride.
 */
final class ScreenSize {
    static int nameCount = 0;
    static int width;
}
