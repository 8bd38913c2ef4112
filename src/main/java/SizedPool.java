final class SizedPool {
    static int count = 0;
    static byte[][][] pools;
}
