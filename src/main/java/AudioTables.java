/**
 * Holds shared static sample tables and a 520-byte scratch buffer.
 */
final class AudioTables {
    static int[][] sampleTables;
    static byte[] scratch = new byte[520];
    static int scratchPos;
}
