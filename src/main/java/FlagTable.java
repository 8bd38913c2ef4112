/**
 * Shared statics: two 50-entry boolean tables, input bytes, and the running AudioTask. sleep
 * pauses the calling thread, and an interrupt just ends that pause early.
 */
final class FlagTable {

    /**
     * Sleeps for millis, ignoring interruption.
     */
    static void sleep(long millis, byte check) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static boolean[] flags = new boolean[50];
    static boolean[] smoothGlyphs = new boolean[50];
    static int[] objectTypes;
    static byte[] inputData;
    static AudioTask activeTask;
}
