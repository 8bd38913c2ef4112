/**
 * A shared static table of byte arrays, null until something assigns it.
 */
final class ArrayPool {
    static byte[][] buffers;
}
