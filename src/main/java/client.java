final class client {

    /**
     * Returns the named entry of an archive (a 2-byte entry count, then per entry a 4-byte name
     * hash, a 3-byte unpacked size and a 3-byte packed size, then the data), or null when the name
     * is absent.
     */
    static byte[] decodeBytes(byte[] dest, byte[] archive, String name, boolean check, int extra) {
        int offset = PoolUtil.findEntryOffset(archive, name, true);
        // An offset of 0 means absent, since the entry count occupies the archive's first bytes.
        if (offset == 0)
            return null;
        int size = RecordLookup.lookupRecordValue((byte) 7, archive, name);
        // The packed size is read from the entry whose data starts at offset.
        int entry = 0;
        // Data begins after the count and the 10-byte headers: 3 entries start it at 32.
        int pos = 2 + PoolUtil.readUShort(archive, 0, 102) * 10;
        // Entry data is laid out in header order, so summing the packed sizes reaches offset.
        while (pos < offset)
            pos += packedSize(archive, entry++);
        int packed = packedSize(archive, entry);
        // dest gets extra spare bytes past size, left 0.
        if (dest == null)
            dest = new byte[size + extra];
        // Equal sizes mean the entry is stored unpacked.
        if (size == packed)
            ArrayUtil.copy(archive, offset, dest, 0, size);
        else
            Decompressor.decompress(dest, size, archive, packed, offset);
        return dest;
    }

    private static int packedSize(byte[] archive, int entry) {
        // The packed size is bytes 7-9 of the entry's 10-byte header, big-endian.
        int offset = 2 + entry * 10 + 7;
        return ((archive[offset] & 0xff) << 16) + ((archive[offset + 1] & 0xff) << 8) + (archive[offset + 2] & 0xff);
    }

    // The loops of the other files read these as 0.
    static int controlFlag = 0;
    static int flowFlag = 0;
    static int modelFlag = 0;
}
