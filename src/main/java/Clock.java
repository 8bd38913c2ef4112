/**
 * Wall-clock milliseconds, and bitMasks[n] with the low n bits set, e.g. bitMasks[3] = 7.
 */
final class Clock {

    static long currentTime(int check) {
        return System.currentTimeMillis();
    }

    static int[] bitMasks = new int[32];
    static {
        for (int n = 0; n < 32; n++) {
            bitMasks[n] = (1 << n) - 1;
        }
    }
}
