/**
 * Reads two big-endian bytes as an unsigned value, 0 to 65535.
 */
final class DataUtil {
    static int readUnsignedShort(byte[] data, int offset, int check) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }
}
