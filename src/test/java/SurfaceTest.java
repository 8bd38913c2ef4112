/*
 * Checks the Surface's text measuring and drawing, the ItemList menu, palette image decoding and
 * small drawing primitives. A visible AWT Frame holds a RenderHost, so a display is needed. The
 * "h12b" font is loaded once into slot FONT. Slot MADE gets a hand-built one-glyph font. After all
 * tests, the frame is disposed and each static slot and image field the tests touch is reset.
 * Helpers read the glyph headers, which are 9 bytes for each charset character. The first three
 * bytes give the offset of the glyph's pixels. Byte 3 is read as the width, 4 the height, 5 the x
 * offset, 6 a signed y offset, 7 the advance, and byte 8 of the table the text height.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SurfaceTest {
    /**
     * Font slot indexes into the static GlyphCache.fontData and FlagTable.smoothGlyphs arrays,
     * which the AfterAll step clears.
     */
    static final int FONT = 7;
    static final int MADE = 8;
    static Frame frame;
    static RenderHost host;

    @BeforeAll
    static void showHost() {
        frame = new Frame();
        host = new RenderHost();
        frame.add(host);
        frame.setSize(200, 200);
        frame.setVisible(true);
        // Every test that uses FONT depends on this load succeeding.
        assertTrue(SocketStream.loadFont(host, "h12b", 0, FONT));
    }

    @AfterAll
    static void reset() {
        frame.dispose();
        for (int slot : new int[] {FONT, MADE}) {
            GlyphCache.fontData[slot] = null;
            FlagTable.smoothGlyphs[slot] = false;
        }
        ConsumerSlot.consumer = null;
        ColorModels.colorModel = null;
        ScreenSize.width = 0;
        Viewport.height = 0;
    }

    /**
     * The offset is 16384 * b0 + 128 * b1 + b2, with b1 and b2 signed. For example, 0, 6, 87 gives
     * 855, the first byte after the 95 nine-byte headers.
     */
    static int header(int font, char c, int field) {
        byte[] rows = GlyphCache.fontData[font];
        int h = SocketStream.charset.indexOf(c) * 9;
        if (field == 0)
            return (rows[h] & 0xff) * 16384 + rows[h + 1] * 128 + rows[h + 2];
        // Field 6 is kept signed so that a glyph can sit below the baseline. Every other field is
        // read unsigned.
        return field == 6 ? rows[h + 6] : rows[h + field] & 0xff;
    }

    /**
     * Scans the half-open rectangle from (x0,y0) up to but not including (x1,y1).
     */
    static boolean contains(Surface s, int colour, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (s.pixels[x + y * s.width] == colour)
                    return true;
        return false;
    }

    @Test
    void fontFillsGlyphTableAndSurfaceMeasuresAndDrawsText() {
        byte[] rows = GlyphCache.fontData[FONT];
        // Glyph pixels are expected to be packed back to back from byte 855, in charset order,
        // each glyph taking width times height bytes, and to end exactly at the table's end.
        int next = 855;
        for (int i = 0; i < 95; i++) {
            char c = SocketStream.charset.charAt(i);
            assertEquals(next, header(FONT, c, 0), "offset of " + c);
            next += header(FONT, c, 3) * header(FONT, c, 4);
        }
        assertEquals(next, rows.length);
        assertTrue(header(FONT, 'W', 3) > header(FONT, 'i', 3));

        Surface s = new Surface(120, 40);
        assertEquals(rows[8], s.textHeight(0, FONT));
        // The width of a string is the sum of its characters' advances, not their pixel widths.
        assertEquals(header(FONT, 'H', 7) + header(FONT, 'i', 7), s.textWidth("Hi", FONT, 0));

        int colour = 0xff00ff;
        s.drawString(FONT, 0, "Hi", colour, 25, 10);
        boolean smooth = FlagTable.smoothGlyphs[FONT];
        // The glyph's box starts at pen x plus the x offset, and at the baseline minus the y
        // offset.
        int left = 10 + header(FONT, 'H', 5), top = 25 - header(FONT, 'H', 6), w = header(FONT, 'H', 3);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 120; x++) {
                int p = s.pixels[x + y * 120];
                if (x >= left && x < left + w && y >= top && y < top + header(FONT, 'H', 4)) {
                    int cover = rows[header(FONT, 'H', 0) + (x - left) + (y - top) * w] & 0xff;
                    // A pixel is drawn exactly where the glyph's coverage byte is nonzero.
                    assertEquals(cover == 0, p == 0, "H at " + x + "," + y);
                }
                if (p != 0) {
                    assertTrue(x >= 10 && x < 10 + s.textWidth("Hi", FONT, 0) && y > 25 - s.textHeight(0, FONT) && y < 25 + 5, "stray pixel at " + x + "," + y);
                    // With smoothing, coverage blends the colour, so the exact colour is checked
                    // only for unsmoothed fonts.
                    if (!smooth)
                        assertEquals(colour, p);
                }
            }
        assertTrue(contains(s, colour, 0, 0, 120, 40));
    }

    static ItemList menu(Surface s) {
        // Seven entries, one from each add method, under the title "title".
        ItemList list = new ItemList(s, FONT, "title");
        list.addItem(5, 1, "Take", "coins", 2, 3, false);
        list.addOption(60, 4, 5, "Drop", "coins");
        list.addEntry("Use", 6, 7, 2, "rope", 1, 8, 9, 10);
        list.addEntryPair("Eat", 9, "fish", 11, 12, 13);
        list.addLine(14, "Walk", 7668, "here");
        list.addItemEntry(15, "bread", 3, 16, 17, 18, 19, "Cook");
        list.addAction(20, "tree", "Chop", (byte) 7, "axe", "hint");
        return list;
    }

    @Test
    void menuDrawsBoxTitleAndRowsAndReturnsTheRowUnderTheMouse() {
        Surface s = new Surface(300, 200);
        ItemList list = menu(s);
        int line = s.textHeight(0, FONT) + 1;
        int width = list.getWidth(true);
        // Eight lines: the title plus seven rows, each one text height plus 1 pixel tall.
        assertEquals(8 * line, list.getHeight((byte) -50));
        int widest = 0;
        // addEntryPair shows its name after its verb, as "fish Eat". The width is 5 pixels more
        // than the widest row or title.
        for (String row : new String[] {"title", "Take coins", "Drop coins", "Use rope", "fish Eat", "Walk here", "Cook bread", "Chop tree"})
            widest = Math.max(widest, 5 + s.textWidth(row, FONT, 0));
        assertEquals(widest, width);
        int top = 20, left = 30;
        int row2 = top + line - 3 + 3 * line;
        // Expected results: -1 left of the box, -2 on the title row, and the row index inside the
        // box. layoutItemsAt draws nothing, so the surface stays black.
        assertEquals(-1, list.layoutItemsAt(row2, top, left - 1, 778468225, left));
        assertEquals(-2, list.layoutItemsAt(top + line - 4, top, left + 4, 778468225, left));
        assertEquals(2, list.layoutItemsAt(row2, top, left + 4, 778468225, left));
        assertTrue(java.util.Arrays.stream(s.pixels).allMatch(p -> p == 0));

        assertEquals(2, list.findItem(row2, top, left + 4, (byte) 90, left));
        // 208 * 160 >> 8 = 130 on each channel, that is, 0x828282.
        int box = (0xd0 * 160 >> 8) * 0x10101;
        // The box covers its right column and its bottom row, while the pixels just left of it and
        // just below it stay black.
        assertEquals(box, s.pixels[left + width - 1 + (top + 1) * 300]);
        assertEquals(box, s.pixels[left + (top + 8 * line - 1) * 300]);
        assertEquals(0, s.pixels[left - 1 + top * 300]);
        assertEquals(0, s.pixels[left + (top + 8 * line) * 300]);
        // The title is cyan, the row under the mouse is yellow, nothing above that row is yellow,
        // and rows below it are white.
        assertTrue(contains(s, 0x00ffff, left, top, left + width, top + line));
        assertTrue(contains(s, 0xffff00, left, row2 - line + 3, left + width, row2 + 3));
        assertFalse(contains(s, 0xffff00, left, top, left + width, row2 - line + 3));
        assertTrue(contains(s, 0xffffff, left, row2 + 3, left + width, top + 8 * line));
    }

    @Test
    void menuEntriesKeepWhatTheirAddMethodGave() {
        ItemList list = menu(new Surface(10, 10));
        // Only addAction supplies a title, so that entry's title is "hint" and the title of the
        // entry at 5 is null.
        assertEquals(7, list.getCount((byte) -10));
        // addItemEntry(modifier 15, label, id 3, slot 16, target 17, amount 18, value 19, name)
        assertEquals("Cook", list.getItemName(5, -1));
        assertEquals("bread", list.getItemLabel(5, false));
        assertEquals(3, list.getItemId(5, 0));
        assertEquals(16, list.getItemSlot(-28179, 5));
        assertEquals(17, list.getItemTarget(5, 90));
        assertEquals(18, list.getItemAmount(5, -21006));
        assertEquals(19, list.getItemValue(5, 0));
        assertEquals(15, list.getItemModifier(5, 27));
        assertEquals("hint", list.getItemTitle((byte) 0, 6));
        assertNull(list.getItemTitle((byte) 0, 5));
    }

    @Test
    void menuSortsRemovesClearsAndGrows() {
        Surface s = new Surface(10, 10);
        ItemList list = menu(s);
        int line = s.textHeight(0, FONT) + 1;
        list.sortItems(-6);
        assertEquals("Take", list.getItemName(0, -1));
        list.sortItems(-7);
        int[] ids = new int[7];
        for (int i = 0; i < 7; i++)
            ids[i] = list.getItemId(i, 0);
        // After the second sort, the ids run in ascending order, with the three entries of id 0
        // first.
        assertArrayEquals(new int[] {0, 0, 0, 2, 3, 5, 9}, ids);
        assertEquals("Use", list.getItemName(3, -1));

        list.removeItem(-20369, 3);
        // After the first removal only six entries remain, so index 6 is past the end, and the
        // count stays at 6.
        list.removeItem(-20369, 6);
        assertEquals(6, list.getCount((byte) -10));
        assertEquals("Cook", list.getItemName(3, -1));
        assertEquals(7 * line, list.getHeight((byte) -50));

        list.clear((byte) -100);
        assertEquals(0, list.getCount((byte) -10));
        // Clearing leaves the title alone, so one line of height and the title's width.
        assertEquals(line, list.getHeight((byte) -50));
        assertEquals(5 + s.textWidth("title", FONT, 0), list.getWidth(true));
        for (int i = 0; i < 23; i++)
            list.addLine(i, "Row", 7668, "r" + i);
        assertEquals(23, list.getCount((byte) -10));
        assertEquals(22, list.getItemAmount(22, -21006));
        assertEquals(24 * line, list.getHeight((byte) -50));
        // A list built without a title and with no entries has nothing under any point, so it
        // returns -1.
        assertEquals(-1, new ItemList(s, FONT).layoutItemsAt(5, 0, 5, 778468225, 0));
    }

    static byte[] paletteImage(int width, int height, int[] colours, int[] indexes) {
        // 786 bytes come before the pixels: 18 header bytes and 256 palette colours of 3 bytes
        // each.
        byte[] data = new byte[786 + width * height];
        // The width and height are stored as little-endian 16-bit values at bytes 12 and 14.
        data[12] = (byte) width;
        data[13] = (byte) (width >> 8);
        data[14] = (byte) height;
        data[15] = (byte) (height >> 8);
        for (int i = 0; i < colours.length; i++) {
            // Each colour is stored low byte first, so 0xRRGGBB is written as blue, green, red.
            data[18 + 3 * i] = (byte) colours[i];
            data[19 + 3 * i] = (byte) (colours[i] >> 8);
            data[20 + 3 * i] = (byte) (colours[i] >> 16);
        }
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                data[786 + x + (height - 1 - y) * width] = (byte) indexes[x + y * width];
        return data;
    }

    static int[] grab(Image image, int width, int height) throws InterruptedException {
        // The image is drawn into an RGB buffer before grabbing, and callers mask off the top byte
        // of each grabbed pixel.
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        assertTrue(copy.createGraphics().drawImage(image, 0, 0, null));
        int[] pixels = new int[width * height];
        assertTrue(new PixelGrabber(copy, 0, 0, width, height, pixels, 0, width).grabPixels());
        return pixels;
    }

    @Test
    void decodeImageGivesThePaletteColoursInPlace() throws InterruptedException {
        int[] colours = {0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0x123456};
        int[] indexes = {1, 2, 3, 4, 0, 1};
        Image image = CacheStore.decodeImage(host, 3, paletteImage(3, 2, colours, indexes));
        int[] pixels = grab(image, 3, 2);
        for (int i = 0; i < 6; i++)
            assertEquals(colours[indexes[i]], pixels[i] & 0xffffff, "pixel " + i);

        // the ImageSource serves its latest consumer only
        PixelGrabber first = new PixelGrabber(image, 0, 0, 3, 2, true);
        PixelGrabber second = new PixelGrabber(image, 0, 0, 3, 2, true);
        first.startGrabbing();
        second.startGrabbing();
        assertFalse(LargePool.imageSource.isConsumer(first));
        assertTrue(LargePool.imageSource.isConsumer(second));
        // All six indexes point to palette entry 4, so the latest consumer sees 0x123456, while
        // the earlier one gets no pixels within 1 millisecond.
        Painter.paint(new byte[] {4, 4, 4, 4, 4, 4}, 0);
        assertTrue(second.grabPixels(1000));
        assertEquals(0x123456, ((int[]) second.getPixels())[5] & 0xffffff);
        assertFalse(first.grabPixels(1));
    }

    @Test
    void decodedImagesKeepTheirOwnPixelsAndSizeBytesAreUnsigned() throws InterruptedException {
        int[] many = new int[200];
        java.util.Arrays.fill(many, 2);
        // A width of 200 is -56 as a signed byte, so the size bytes must be read unsigned. A
        // second decode must not change the first image.
        Image wide = CacheStore.decodeImage(host, 3, paletteImage(200, 1, new int[] {0, 0, 0xabcdef}, many));
        Image next = CacheStore.decodeImage(host, 3, paletteImage(2, 1, new int[] {0x111111, 0x222222}, new int[] {0, 1}));
        assertEquals(200, wide.getWidth(null));
        assertEquals(0xabcdef, grab(wide, 200, 1)[0] & 0xffffff);
        assertEquals(0x222222, grab(next, 2, 1)[1] & 0xffffff);
    }

    @Test
    void glyphHeadersSmoothingSkippedCharactersAndClipping() {
        byte[] rows = new byte[855 + 2];
        // A header at offset 0 for the character drawn as 'A'. Its pixels start at 855. It is 2 by
        // 1, with x offset 1, y offset -1 and advance 4, and the line height is 9. Its two
        // coverage bytes are 255 and 128.
        rows[1] = 6;
        rows[2] = 87;
        rows[3] = 2;
        rows[4] = 1;
        rows[5] = 1;
        rows[6] = -1;
        rows[7] = 4;
        rows[8] = 9;
        rows[855] = (byte) 255;
        rows[856] = (byte) 128;
        GlyphCache.fontData[MADE] = rows;
        FlagTable.smoothGlyphs[MADE] = true;
        Surface s = new Surface(20, 30);
        java.util.Arrays.fill(s.pixels, 0x0000ff);
        assertEquals(9, s.textHeight(0, MADE));
        // 'é' adds no width, so 4 + 4 = 8.
        assertEquals(8, s.textWidth("A\u00e9A", MADE, 0));
        s.drawString(MADE, 0, "A\u00e9A", 0xff0000, 20, 10);
        // below the baseline at y 21, one pixel in from the pen
        assertEquals(0xff0000, s.pixels[11 + 21 * 20]);
        assertEquals(0x80007f, s.pixels[12 + 21 * 20]);
        assertEquals(0xff0000, s.pixels[15 + 21 * 20]);
        assertEquals(0x0000ff, s.pixels[11 + 20 * 20]);
        // clipped at the right and bottom edges
        s.drawString(MADE, 0, "AA", 0xff0000, 28, 18);
        // The pen at 18 plus 1 reaches x 19, and the glyph's second pixel, at x 20, falls outside
        // the surface.
        assertEquals(0xff0000, s.pixels[19 + 29 * 20]);
        s.drawBox(10, 128, 15, 10, 0xffffff, 0, 25);
        // White is blended half over the red pixel at x 19 and the blue pixel at x 15, while x 14
        // lies outside the box and stays blue.
        assertEquals(0xff7f7f, s.pixels[19 + 29 * 20]);
        assertEquals(0x7f7fff, s.pixels[15 + 29 * 20]);
        assertEquals(0x0000ff, s.pixels[14 + 29 * 20]);
    }

    @Test
    void mapCallsDrawLinesAndPixelsAndCaptureTheSprite() {
        Surface s = new Surface(6, 5);
        java.util.Arrays.fill(s.pixels, 7);
        // clear must turn every pixel from 7 back to 0 before anything is drawn.
        s.clear((byte) -99);
        s.drawHorizontalLine(3, 1, 1, 2, 2);
        s.drawVerticalLine(2, 0, -70, 3, 2);
        s.setPixel(3, 5, 4, -101);
        s.captureSprite(1, (byte) -26, 5, 4, 749, 1);
        // The captured sprite holds 5 by 4 = 20 pixels, row by row.
        assertArrayEquals(new int[] {0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, s.sprites[749]);
        assertEquals(2, s.pixels[2 * 6]);
        assertEquals(2, s.pixels[4 * 6]);
        assertEquals(5, s.spriteWidths[749]);
        assertEquals(4, s.spriteHeights[749]);
    }

    @Test
    void fontNameWithoutANumberThrowsWrapped() {
        // A font name with no number is expected to throw the wrapping Viewport exception, whose
        // message starts with "fa.C(".
        Viewport e = assertThrows(Viewport.class, () -> SocketStream.loadFont(host, "hxb", 0, MADE));
        assertTrue(e.message.startsWith("fa.C("));
    }
}
