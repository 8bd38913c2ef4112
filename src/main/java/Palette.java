final class Palette {
    // TODO skeleton
    static int rgb(int check, int r, int g, int b) {
        return 0;
    }

    static int[] roofHeights;
}
