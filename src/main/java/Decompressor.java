final class Decompressor {
    static void decompress(byte[] dst, int dstLength, byte[] src, int srcLength, int srcOffset) {
        // TODO skeleton
    }
}
