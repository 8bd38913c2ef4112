/*
 * One shared AWT ColorModel, which Painter.paint hands to the image consumer with each frame.
 */
import java.awt.image.ColorModel;

final class ColorModels {
    static ColorModel colorModel;
}
