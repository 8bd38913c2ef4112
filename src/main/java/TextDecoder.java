/**
 * Decodes one char per byte: bytes 0 to 127 and 160 to 255 keep their own value as the code point,
 * while 128 to 159 are looked up in cp1252 at b − 128, e.g. 0x80 reads cp1252[0]. offset to offset
 * + length must lie inside bytes.
 */
final class TextDecoder {

    // Bytes 128 to 159 in Windows-1252; the five it leaves unassigned read as '?'.
    private static final char[] cp1252 = {
        '\u20ac', '?', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
        '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '?', '\u017d', '?',
        '?', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
        '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '?', '\u017e', '\u0178'
    };

    static String decode(int check, int offset, int length, byte[] bytes) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int b = bytes[offset + i] & 0xff;
            chars[i] = b >= 128 && b < 160 ? cp1252[b - 128] : (char) b;
        }
        return new String(chars);
    }
}
