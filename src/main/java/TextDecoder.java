final class TextDecoder {
    static String decode(int check, int offset, int length, byte[] bytes) {
        // TODO skeleton
        return null;
    }
}
