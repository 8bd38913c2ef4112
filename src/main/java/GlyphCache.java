final class GlyphCache {

    /**
     * The FileStore values that the files declare.
     */
    static FileStore[] getStores(boolean check) {
        return new FileStore[] { BitMask.localScope, ShadedRenderer.wipStore };
    }

    /**
     * Glyph tables indexed by font number, with 9 header bytes per glyph.
     */
    static byte[][] fontData = new byte[50][];
    static int[] packetCounts = new int[256];
}
