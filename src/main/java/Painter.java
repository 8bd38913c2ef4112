import java.awt.image.ImageConsumer;

final class Painter {

    /**
     * Delivers the pixels to ConsumerSlot.consumer with the colour model and completes the frame.
     */
    static void paint(byte[] pixels, int check) {
        // With no consumer attached, the frame is dropped.
        if (ConsumerSlot.consumer == null)
            return;
        // Only the top Viewport.height rows are sent, each ScreenSize.width wide, with scanline
        // stride ScreenSize.width.
        ConsumerSlot.consumer.setPixels(0, 0, ScreenSize.width, Viewport.height, ColorModels.colorModel, pixels, 0, ScreenSize.width);
        ConsumerSlot.consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    static int[] wallFrontTextures;
}
