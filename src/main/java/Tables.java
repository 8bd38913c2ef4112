final class Tables {
    // TODO skeleton
    static int[] trigTable = new int[2048];
    static int[] sineTable = new int[512];
    static int[] lookup = new int[256];
}
