final class PoolUtil {

    /**
     * Hands out a pooled buffer of exactly i bytes when one is available, clearing its slot so the
     * pool drops the reference; otherwise allocates a new byte[i]. Returns null unless byte0 is
     * -102.
     */
    static final synchronized byte[] getBuffer(byte byte0, int i) {
        int j = client.flowFlag;
        try {
            allocCounter++;
            if (byte0 != -102)
                return null;
            // ~i == -101 is i == 100, and ~count < -1 is count > 0.
            if (~i == -101 && ~SizedPool.count < -1) {
                byte abyte0[] = ArrayPool.buffers[--SizedPool.count];
                ArrayPool.buffers[SizedPool.count] = null;
                return abyte0;
            }
            if (i == 5000 && ~LargePool.count < -1) {
                byte abyte0[] = ConsumerSlot.buffers[--LargePool.count];
                ConsumerSlot.buffers[LargePool.count] = null;
                return abyte0;
            }
            if (i == 30000 && SocketConnector.openCount > 0) {
                byte abyte0[] = RenderHost.buffers[--SocketConnector.openCount];
                RenderHost.buffers[SocketConnector.openCount] = null;
                return abyte0;
            }
            // The first sizes entry equal to i whose count in TextException.intBuffer is positive
            // supplies the buffer. Matching sizes with empty pools fall through to later entries
            // and then to allocation.
            if (SizedPool.pools != null) {
                int k = 0;
                boolean flag = j == 0;
                do {
                    if (flag) {
                        if (~ChecksumReader.sizes.length >= ~k)
                            break;
                        flag = false;
                        continue;
                    }
                    if (~i == ~ChecksumReader.sizes[k] && TextException.intBuffer[k] > 0) {
                        byte abyte0[] = SizedPool.pools[k][--TextException.intBuffer[k]];
                        SizedPool.pools[k][TextException.intBuffer[k]] = null;
                        return abyte0;
                    }
                    k++;
                    flag = true;
                } while (true);
            }
            return new byte[i];
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.C(")).append(byte0).append(',').append(i).append(')').toString());
        }
    }

    /**
     * Table layout: a 2-byte entry count, then 10 bytes per entry with a 4-byte name hash at
     * offset 0 and a 3-byte size at offset 7. Returns the data offset of the first entry whose
     * hash matches, 0 when none does, and 45 whenever flag is false.
     */
    static final int lookupIndex(byte abyte0[], String s, boolean flag) {
        int i = client.flowFlag;
        try {
            lookupCount++;
            int j = readUShort(abyte0, 0, 102);
            s = s.toUpperCase();
            // hash of the upper-cased name
            int k = 0;
            int l = 0;
            boolean flag1 = i == 0;
            do {
                if (flag1) {
                    if (s.length() <= l)
                        break;
                    flag1 = false;
                    continue;
                }
                // Int overflow wraps, matching the 32-bit stored hash. Example: "AB" gives 61 * 33
                // + 34 = 2047.
                k = 61 * k + s.charAt(l) + -32;
                l++;
                flag1 = true;
            } while (true);
            if (!flag)
                return 45;
            // 10-byte table entries follow the 2-byte count; data starts after the table
            int l1 = j * 10 + 2;
            int i1 = 0;
            boolean flag2 = i == 0;
            do {
                if (flag2) {
                    // ~i1 <= ~j is i1 >= j.
                    if (~i1 <= ~j)
                        return 0;
                    flag2 = false;
                    continue;
                }
                int j1 = (abyte0[0 + 5 + i1 * 10] & 0xff) + ((abyte0[0 + 4 + i1 * 10] & 0xff) * 256) + ((abyte0[i1 * 10 - -3] & 0xff) * 65536) + ((abyte0[i1 * 10 + 2] & 0xff) * 0x1000000);
                int k1 = (0xff & abyte0[0 + 10 + 1 + i1 * 10]) + ((0xff & abyte0[10 + 0 + i1 * 10]) * 256) + ((abyte0[10 * i1 - -9] & 0xff) * 65536);
                if (k == j1)
                    return l1;
                // Example: with 3 entries data starts at 32, and an entry following one of size
                // 100 starts at 132.
                l1 += k1;
                i1++;
                flag2 = true;
            } while (true);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.B(")).append(abyte0 != null ? "{...}" : "null").append(',').append(s != null ? "{...}" : "null").append(',').append(flag).append(')').toString());
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value at i. j only feeds the division: (-61 - j) / 38 is
     * 0, so the division throws, for j from -98 to -24; the 102 passed by lookupIndex gives -4.
     */
    static final int readUShort(byte abyte0[], int i, int j) {
        try {
            readCounter++;
            // throws ArithmeticException for some values of j
            int k = 121 / ((-61 - j) / 38);
            return ((0xff & abyte0[i]) << 8) + (abyte0[1 + i] & 0xff);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("ba.A(")).append(abyte0 != null ? "{...}" : "null").append(',').append(i).append(',').append(j).append(')').toString());
        }
    }

    static int lookupCount;
    static int readCounter;
    static int allocCounter;
    static int pool[];
    static int sizes[];

}
