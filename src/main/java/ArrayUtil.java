/**
 * Copies a byte range through System.arraycopy and zeroes an int range one element at a time; a
 * length of 0 changes nothing.
 */
final class ArrayUtil {

    static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    static void clear(int[] array, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            array[i] = 0;
        }
    }
}
