/**
 * A byte array with one cursor, position, shared by writing and reading. putByte and putBytes
 * append at it and throw once the array is full. readLength takes one byte for 0 to 127; a first
 * byte of 128 or more joins two big-endian bytes minus 32768, e.g. 0x81 0x00 gives 256.
 */
class ChecksumReader {

    ChecksumReader(int size) {
        data = new byte[size];
    }

    final void putByte(int check, int value) {
        data[position++] = (byte) value;
    }

    final void putBytes(byte[] src, int srcOffset, int check, int length) {
        for (int i = srcOffset; i < srcOffset + length; i++) {
            data[position++] = src[i];
        }
    }

    /**
     * One byte below 128, else two bytes with the high bit cleared.
     */
    final int readLength(int check) {
        int value = data[position] & 0xff;
        if (value < 128) {
            position++;
            return value;
        }
        value = ((data[position] & 0xff) << 8) + (data[position + 1] & 0xff);
        position += 2;
        return value - 32768;
    }

    byte[] data;
    int position;
    static String[] nameTable = new String[100];
    static int[] sizes;
}
