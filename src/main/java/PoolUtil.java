final class PoolUtil {

    /**
     * Hands out a pooled buffer of exactly size bytes when one is available, clearing its slot so the
     * pool drops the reference; otherwise allocates a new byte[size]. Returns null unless check is
     * -102.
     */
    static final synchronized byte[] getBuffer(byte check, int size) {
        int flowFlag = client.flowFlag;
        try {
            allocCounter++;
            if (check != -102)
                return null;
            if (size == 100 && SizedPool.smallBufferCount > 0) {
                byte buffer[] = ArrayPool.buffers[--SizedPool.smallBufferCount];
                ArrayPool.buffers[SizedPool.smallBufferCount] = null;
                return buffer;
            }
            if (size == 5000 && LargePool.count > 0) {
                byte buffer[] = ConsumerSlot.buffers[--LargePool.count];
                ConsumerSlot.buffers[LargePool.count] = null;
                return buffer;
            }
            if (size == 30000 && SocketConnector.hostBufferCount > 0) {
                byte buffer[] = RenderHost.buffers[--SocketConnector.hostBufferCount];
                RenderHost.buffers[SocketConnector.hostBufferCount] = null;
                return buffer;
            }
            // The first sizes entry equal to size whose count in TextException.poolCounts is positive
            // supplies the buffer. Matching sizes with empty pools fall through to later entries
            // and then to allocation.
            if (SizedPool.pools != null) {
                int sizeIndex = 0;
                boolean atTest = flowFlag == 0;
                do {
                    if (atTest) {
                        if (sizeIndex >= ChecksumReader.sizes.length)
                            break;
                        atTest = false;
                        continue;
                    }
                    if (size == ChecksumReader.sizes[sizeIndex] && TextException.poolCounts[sizeIndex] > 0) {
                        byte buffer[] = SizedPool.pools[sizeIndex][--TextException.poolCounts[sizeIndex]];
                        SizedPool.pools[sizeIndex][TextException.poolCounts[sizeIndex]] = null;
                        return buffer;
                    }
                    sizeIndex++;
                    atTest = true;
                } while (true);
            }
            return new byte[size];
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.C(")).append(check).append(',').append(size).append(')').toString());
        }
    }

    /**
     * Table layout: a 2-byte entry count, then 10 bytes per entry with a 4-byte name hash at
     * offset 0 and a 3-byte size at offset 7. Returns the data offset of the first entry whose
     * hash matches, 0 when none does, and 45 whenever check is false.
     */
    static final int findEntryOffset(byte archive[], String name, boolean check) {
        int flowFlag = client.flowFlag;
        try {
            lookupCount++;
            int entryCount = readUShort(archive, 0, 102);
            name = name.toUpperCase();
            // hash of the upper-cased name
            int nameHash = 0;
            int charIndex = 0;
            boolean atCharTest = flowFlag == 0;
            do {
                if (atCharTest) {
                    if (name.length() <= charIndex)
                        break;
                    atCharTest = false;
                    continue;
                }
                // Int overflow wraps, matching the 32-bit stored hash. Example: "AB" gives 61 * 33
                // + 34 = 2047.
                nameHash = 61 * nameHash + name.charAt(charIndex) - 32;
                charIndex++;
                atCharTest = true;
            } while (true);
            if (!check)
                return 45;
            // 10-byte table entries follow the 2-byte count; data starts after the table
            int offset = entryCount * 10 + 2;
            int entry = 0;
            boolean atEntryTest = flowFlag == 0;
            do {
                if (atEntryTest) {
                    if (entry >= entryCount)
                        return 0;
                    atEntryTest = false;
                    continue;
                }
                int entryHash = (archive[5 + entry * 10] & 0xff) + ((archive[4 + entry * 10] & 0xff) * 256) + ((archive[entry * 10 + 3] & 0xff) * 65536) + ((archive[entry * 10 + 2] & 0xff) * 0x1000000);
                int packedSize = (0xff & archive[11 + entry * 10]) + ((0xff & archive[10 + entry * 10]) * 256) + ((archive[10 * entry + 9] & 0xff) * 65536);
                if (nameHash == entryHash)
                    return offset;
                // Example: with 3 entries data starts at 32, and an entry following one of size
                // 100 starts at 132.
                offset += packedSize;
                entry++;
                atEntryTest = true;
            } while (true);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.B(")).append(archive != null ? "{...}" : "null").append(',').append(name != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value at offset. check only feeds the division: (-61 - check) / 38 is
     * 0, so the division throws, for check from -98 to -24; the 102 passed by findEntryOffset gives -4.
     */
    static final int readUShort(byte data[], int offset, int check) {
        try {
            readCounter++;
            // throws ArithmeticException for some values of check
            int unused = 121 / ((-61 - check) / 38);
            return ((0xff & data[offset]) << 8) + (data[1 + offset] & 0xff);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.A(")).append(data != null ? "{...}" : "null").append(',').append(offset).append(',').append(check).append(')').toString());
        }
    }

    static int lookupCount;
    static int readCounter;
    static int allocCounter;
    static int wallTypes[];
    static int sizes[];

}
