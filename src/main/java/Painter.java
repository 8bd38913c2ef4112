final class Painter {

    /**
     * Delivers the pixels to ConsumerSlot.consumer with the colour model and completes the frame.
     */
    static void paint(byte[] pixels, int check) {
        // TODO skeleton
    }

    static int[] wallFrontTextures;
}
