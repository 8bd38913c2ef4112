/*
 * Paints into the pixel array: translucent boxes, lines, single pixels, font text, and rectangles
 * copied out as numbered sprites. drawBox and drawString clip, while the lines, setPixel and
 * captureSprite index the array directly, so their callers keep coordinates inside. Each
 * character's 9-byte glyph header is found by its index in SocketStream.charset: bytes 0 to 2
 * locate its coverage bytes, 3 and 4 give its size, 5 and 6 its placement, and 7 its advance.
 */
import java.util.Arrays;

/**
 * An int RGB pixel area, row-major with (x, y) at x + y * width. Text is drawn from the glyph
 * tables that SocketStream.loadFont leaves in GlyphCache.fontData.
 */
final class Surface {
    Surface(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Blends colour over the box with alpha out of 256, clipped to the surface.
     */
    final void drawBox(int height, int alpha, int x, int width, int colour, int check, int y) {
        // Clamping the corners to the surface means a box wholly off it, or with a width or height
        // of 0 or less, leaves both loops empty.
        int startX = Math.max(x, 0);
        int startY = Math.max(y, 0);
        int endX = Math.min(x + width, this.width);
        int endY = Math.min(y + height, this.height);
        // Each channel is multiplied by alpha once; per pixel the result is (channel × alpha + old
        // × (256 − alpha)) >> 8, e.g. 255 at alpha 128 over 0 gives 127, while alpha 256 paints
        // the colour and 0 keeps the old pixel.
        int red = (colour >> 16 & 0xff) * alpha;
        int green = (colour >> 8 & 0xff) * alpha;
        int blue = (colour & 0xff) * alpha;
        int keep = 256 - alpha;
        for (int row = startY; row < endY; row++) {
            for (int column = startX; column < endX; column++) {
                int index = column + row * this.width;
                int old = pixels[index];
                pixels[index] = (red + (old >> 16 & 0xff) * keep >> 8) << 16 | (green + (old >> 8 & 0xff) * keep >> 8) << 8 | blue + (old & 0xff) * keep >> 8;
            }
        }
    }

    /**
     * The line height that loadFont stored in byte 8 of each glyph header.
     */
    final int textHeight(int check, int font) {
        return GlyphCache.fontData[font][8] & 0xff;
    }

    final int textWidth(String text, int font, int check) {
        byte[] glyphs = GlyphCache.fontData[font];
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            // A character missing from charset adds 0, and only the advance in byte 7 counts, not
            // the left offset in byte 5.
            int glyph = SocketStream.charset.indexOf(text.charAt(i));
            if (glyph >= 0)
                total += glyphs[glyph * 9 + 7] & 0xff;
        }
        return total;
    }

    /**
     * Draws text with its baseline at y. Characters outside the font's character set are
     * skipped.
     */
    final void drawString(int font, int check, String text, int colour, int y, int x) {
        byte[] glyphs = GlyphCache.fontData[font];
        boolean smooth = FlagTable.smoothGlyphs[font];
        for (int i = 0; i < text.length(); i++) {
            int glyph = SocketStream.charset.indexOf(text.charAt(i));
            if (glyph < 0)
                continue;
            int header = glyph * 9;
            // Bytes 0 to 2 count 16384s, 128s and ones into the glyph table, e.g. 0, 2, 5 gives
            // 261.
            int offset = (glyphs[header] & 0xff) * 16384 + glyphs[header + 1] * 128 + glyphs[header + 2];
            int glyphWidth = glyphs[header + 3] & 0xff;
            int glyphHeight = glyphs[header + 4] & 0xff;
            int left = x + (glyphs[header + 5] & 0xff);
            // Byte 6 is signed: the rows the glyph rises above the baseline, so a negative value
            // starts it below.
            int top = y - glyphs[header + 6];
            for (int row = 0; row < glyphHeight; row++) {
                int pixelY = top + row;
                for (int column = 0; column < glyphWidth; column++) {
                    int pixelX = left + column;
                    int coverage = glyphs[offset + column + row * glyphWidth] & 0xff;
                    // Coverage 0 is transparent, and off-surface pixels are dropped one by one, so
                    // partly visible glyphs still draw.
                    if (coverage == 0 || pixelX < 0 || pixelY < 0 || pixelX >= width || pixelY >= height)
                        continue;
                    int index = pixelX + pixelY * width;
                    if (smooth)
                        pixels[index] = blend(colour, pixels[index], coverage);
                    else
                        pixels[index] = colour;
                }
            }
            // The pen moves by the advance even for a glyph drawn wholly off the surface.
            x += glyphs[header + 7] & 0xff;
        }
    }

    /**
     * Mixes out of 255: coverage 255 gives the colour exactly, and 200 over 0 at coverage 128
     * gives 25600 / 255 = 100.
     */
    private static int blend(int colour, int old, int coverage) {
        int keep = 255 - coverage;
        int red = ((colour >> 16 & 0xff) * coverage + (old >> 16 & 0xff) * keep) / 255;
        int green = ((colour >> 8 & 0xff) * coverage + (old >> 8 & 0xff) * keep) / 255;
        int blue = ((colour & 0xff) * coverage + (old & 0xff) * keep) / 255;
        return red << 16 | green << 8 | blue;
    }

    /**
     * Not clipped: a run past the right edge continues on the next row, and one past the last row
     * throws.
     */
    final void drawHorizontalLine(int width, int colour, int y, int x, int check) {
        for (int i = 0; i < width; i++)
            pixels[x + i + y * this.width] = colour;
    }

    final void drawVerticalLine(int y, int x, int check, int height, int colour) {
        for (int i = 0; i < height; i++)
            pixels[x + (y + i) * width] = colour;
    }

    final void setPixel(int colour, int x, int y, int check) {
        pixels[x + y * width] = colour;
    }

    final void clear(byte check) {
        Arrays.fill(pixels, 0);
    }

    /**
     * Copies the rectangle into sprite number sprite, row-major with the given width.
     */
    final void captureSprite(int x, int check, int width, int height, int sprite, int y) {
        // Growing all three arrays to sprite + 1 keeps one index valid in each; skipped numbers
        // stay null with size 0.
        if (sprite >= sprites.length) {
            sprites = Arrays.copyOf(sprites, sprite + 1);
            spriteWidths = Arrays.copyOf(spriteWidths, sprite + 1);
            spriteHeights = Arrays.copyOf(spriteHeights, sprite + 1);
        }
        int[] copy = new int[width * height];
        // Copied row by row because the source stride is the surface width and the copy's stride
        // is the sprite width; the rectangle must lie inside the surface.
        for (int row = 0; row < height; row++)
            System.arraycopy(pixels, x + (y + row) * this.width, copy, row * width, width);
        sprites[sprite] = copy;
        spriteWidths[sprite] = width;
        spriteHeights[sprite] = height;
    }

    static int bitOr(int a, int b) {
        return a | b;
    }

    int width;
    int height;
    int[] pixels;
    int[][] sprites = new int[0][];
    int[] spriteWidths = new int[0];
    int[] spriteHeights = new int[0];
}
