/**
 * A zero counter and a three-level byte array table, null until assigned.
 */
final class SizedPool {
    static int smallBufferCount = 0;
    static byte[][][] pools;
}
