/**
 * Reads two big-endian bytes as signed, e.g. 0xFF 0xFE gives -2.
 */
final class Utility {
    static int readSignedShort(int offset, byte[] data, byte check) {
        return (short) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
    }

    static int clipTop;
}
