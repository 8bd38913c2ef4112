final class client {

    /**
     * Returns the named entry of an archive (a 2-byte entry count, then per entry a 4-byte name
     * hash, a 3-byte unpacked size and a 3-byte packed size, then the data), or null when the name
     * is absent.
     */
    static byte[] decodeBytes(byte[] dest, byte[] archive, String name, boolean b, int extra) {
        // TODO skeleton
        return null;
    }

    // The loops of the other files read these as 0.
    static int controlFlag = 0;
    static int flowFlag = 0;
    static int kl = 0;
}
