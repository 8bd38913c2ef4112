final class ByteUtil {

    /**
     * The CRC-32 of the bytes, from ItemList.crc32Table.
     */
    static int crc32(boolean check, byte[] data, int offset, int length) {
        // Starts from all ones and the result is inverted, as CRC-32 does. Empty input gives ~(-1)
        // = 0.
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            // Each byte takes one table step, with the low 8 bits of crc selecting the entry.
            crc = crc >>> 8 ^ ItemList.crc32Table[(crc ^ data[i]) & 0xff];
        }
        return ~crc;
    }
}
