final class Surface {
    // TODO skeleton
    Surface(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    final void drawBox(int height, int alpha, int x, int width, int colour, int check, int y) {
    }

    final int textHeight(int check, int font) {
        return 0;
    }

    final int textWidth(String text, int font, int check) {
        return 0;
    }

    final void drawString(int font, int check, String text, int colour, int y, int x) {
    }

    final void drawHorizontalLine(int width, int colour, int y, int x, int check) {
    }

    final void drawVerticalLine(int y, int x, int check, int height, int colour) {
    }

    final void setPixel(int colour, int x, int y, int check) {
    }

    final void clear(byte check) {
    }

    final void captureSprite(int x, int check, int width, int height, int sprite, int y) {
    }

    static int bitOr(int a, int b) {
        return a | b;
    }

    int width;
    int height;
    int[] pixels;
}
