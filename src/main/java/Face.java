/**
 * Shared statics: decoration blocking flags, the 22050 output sample rate, and a read cursor.
 */
final class Face {
    static int[] decorationBlocking;
    static int sampleRate = 22050;
    static int readPosition;
}
