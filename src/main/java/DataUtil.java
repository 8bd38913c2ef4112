final class DataUtil {
    // TODO skeleton
    static int readUnsignedShort(byte[] data, int offset, int check) {
        return 0;
    }
}
