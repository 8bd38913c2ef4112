/**
 * One shared int table, wallBackTextures, null until something assigns it.
 */
final class TextureTable {
    static int[] wallBackTextures;
}
