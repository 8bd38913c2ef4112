import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.net.URL;

/**
 * Acts as an image producer for a single consumer. The current consumer is kept in
 * ConsumerSlot.consumer, and the counters only tally calls.
 */
final class ImageSource implements ImageProducer, ImageObserver {
	static long lastUpdate;
	static int productionCount;
	static int consumerCount;
	static int updateCount;
	static int consumerCheckCount;
	static int removeCount;
	static URL sourceUrl;
	static int resendCount;

	public final boolean imageUpdate(Image image, int infoflags, int x, int y, int width,
			int height) {
		try {
			updateCount++;
			// Returning true asks AWT to keep sending updates for the image.
			return true;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.imageUpdate(" + (image != null ? "{...}" : "null") + ',' + infoflags + ',' + x + ',' + y + ',' + width + ',' + height + ')');
		}
	}

	public final synchronized boolean isConsumer(ImageConsumer imageconsumer) {
		try {
			consumerCheckCount++;
			// Only the one stored consumer counts as registered.
			if (ConsumerSlot.consumer != imageconsumer) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.isConsumer(" + (imageconsumer != null ? "{...}" : "null") + ')');
		}
	}

	public final synchronized void removeConsumer(ImageConsumer imageconsumer) {
		try {
			// A consumer other than the stored one leaves the slot unchanged.
			if (imageconsumer == ConsumerSlot.consumer) {
				ConsumerSlot.consumer = null;
			}
			removeCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.removeConsumer(" + (imageconsumer != null ? "{...}" : "null") + ')');
		}
	}

	public final void requestTopDownLeftRightResend(ImageConsumer imageconsumer) {
		try {
			resendCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.requestTopDownLeftRightResend(" + (imageconsumer != null ? "{...}" : "null") + ')');
		}
	}

	public final synchronized void addConsumer(ImageConsumer imageconsumer) {
		try {
			// Adding a consumer replaces any previous one, because only one slot exists.
			ConsumerSlot.consumer = imageconsumer;
			consumerCount++;
			imageconsumer.setDimensions(ScreenSize.width, Viewport.height);
			imageconsumer.setProperties(null);
			imageconsumer.setColorModel(ColorModels.colorModel);
			// 14 is TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS (2 | 4 | 8).
			imageconsumer.setHints(14);
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.addConsumer(" + (imageconsumer != null ? "{...}" : "null") + ')');
		}
	}

	public final void startProduction(ImageConsumer imageconsumer) {
		try {
			// Production only registers the consumer and sends its setup. No pixels are delivered
			// here.
			addConsumer(imageconsumer);
			productionCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.startProduction(" + (imageconsumer != null ? "{...}" : "null") + ')');
		}
	}
}
