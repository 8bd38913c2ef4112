final class Palette {
    /**
     * Colours are stored as -1 - the 15-bit RGB, so every colour fill is negative and every
     * texture number is not.
     */
    static int rgb(int check, int r, int g, int b) {
        // Example: rgb(_, 255, 0, 0) gives -1 - 31 * 1024 = -31745.
        return -1 - (r >> 3) * 1024 - (g >> 3) * 32 - (b >> 3);
    }

    static int[] roofHeights;
}
