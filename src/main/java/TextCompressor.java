final class TextCompressor {
    // TODO skeleton
    TextCompressor(byte[] lengths) {
    }

    final int decompress(byte[] src, byte[] dst, int dstLength, int dstOffset, int srcOffset, int check) {
        return 0;
    }
}
