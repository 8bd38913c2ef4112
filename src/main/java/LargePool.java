/**
 * A zero counter, one ImageSource made at class load, and an int table.
 */
final class LargePool {
    static int count = 0;
    static ImageSource imageSource = new ImageSource();
    static int[] objectHeights;
}
