final class TextCompressor {

    /**
     * Canonical codes: shorter codes come first, and codes of one length are given out in
     * symbol order. A length of 0 leaves the symbol out.
     */
    TextCompressor(byte[] lengths) {
        int[] starts = new int[34];
        // Every length must be 0 to 32. counts[0] collects the left-out symbols.
        for (int i = 0; i < lengths.length; i++)
            counts[lengths[i]]++;
        // starts[len] is the first symbol slot for codes of length len. Lengths {1, 2, 2} give
        // codes 0, 10 and 11.
        for (int len = 1; len <= 32; len++)
            starts[len + 1] = starts[len] + counts[len];
        symbols = new int[starts[33]];
        for (int i = 0; i < lengths.length; i++)
            if (lengths[i] != 0)
                symbols[starts[lengths[i]]++] = i;
    }

    // Bits are read from the high bit of each byte down. Returns the number of source bytes used.
    final int decompress(byte[] src, byte[] dst, int dstLength, int dstOffset, int srcOffset, int check) {
        // bit counts bits from the start of src.
        int bit = srcOffset * 8;
        for (int i = dstOffset; i < dstOffset + dstLength; i++) {
            int code = 0;
            int first = 0;
            int index = 0;
            // A bit pattern that no code starts runs past length 32 and fails on counts.
            for (int len = 1; ; len++) {
                // The most significant bit of each byte is read first.
                code |= src[bit >> 3] >> 7 - (bit & 7) & 1;
                bit++;
                if (code - first < counts[len]) {
                    // Symbol numbers are stored as bytes, so values over 255 wrap.
                    dst[i] = (byte) symbols[index + code - first];
                    break;
                }
                index += counts[len];
                // Computes the first code of the next length, (first + count) << 1, since + binds
                // tighter than <<.
                first = first + counts[len] << 1;
                code <<= 1;
            }
        }
        // Rounds up to whole bytes: 9 bits read from srcOffset 0 give 2.
        return (bit + 7 >> 3) - srcOffset;
    }

    private final int[] counts = new int[33];
    private final int[] symbols;
}
