/**
 * trigTable holds 1024 sines then 1024 cosines over a turn of 1024 steps, scaled by 32768, e.g.
 * trigTable[256] = 32768; sineTable does the same with 256 steps. lookup gives each base64
 * character its 6-bit value, and 'A' reads 0 just like every unlisted character.
 */
final class Tables {
    static int[] trigTable = new int[2048];
    static int[] sineTable = new int[512];
    static int[] lookup = new int[256];

    static {
        for(int angle = 0; angle < 1024; angle++) {
            trigTable[angle] = (int) (Math.sin(angle * Math.PI / 512) * 32768);
            trigTable[angle + 1024] = (int) (Math.cos(angle * Math.PI / 512) * 32768);
        }

        for(int angle = 0; angle < 256; angle++) {
            sineTable[angle] = (int) (Math.sin(angle * Math.PI / 128) * 32768);
            sineTable[angle + 256] = (int) (Math.cos(angle * Math.PI / 128) * 32768);
        }

        // Model files use the base64 character set, one character per 6 bits.
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for(int value = 0; value < 64; value++)
            lookup[characters.charAt(value)] = value;
    }
}
