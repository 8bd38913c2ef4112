final class Utility {
    // TODO skeleton
    static int readSignedShort(int offset, byte[] data, byte check) {
        return 0;
    }

    static int clipTop;
}
