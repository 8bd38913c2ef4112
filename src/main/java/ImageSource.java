/*
 * Acts as an AWT image producer that keeps a single consumer in the static ConsumerSlot.consumer
 * field. When a consumer registers, it tells it the frame size, color model and delivery hints.
 * addConsumer and startProduction set that slot, isConsumer compares against it by identity, and
 * removeConsumer clears it only for the matching consumer. No method here sends pixels, and each
 * one bumps its own static counter. Every method rethrows a RuntimeException through
 * ErrorWrapper.wrap with a text naming the call, showing objects as {...} and nulls as null.
 */
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.net.URL;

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
			// Returning true asks the image to keep sending updates, as the ImageObserver contract
			// defines.
			return true;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.imageUpdate(" + (image != null ? "{...}" : "null") + ',' + infoflags + ',' + x + ',' + y + ',' + width + ',' + height + ')');
		}
	}

	public final synchronized boolean isConsumer(ImageConsumer consumer) {
		try {
			consumerCheckCount++;
			if (ConsumerSlot.consumer != consumer) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.isConsumer(" + (consumer != null ? "{...}" : "null") + ')');
		}
	}

	public final synchronized void removeConsumer(ImageConsumer consumer) {
		try {
			// A different consumer leaves the slot untouched, so removing a stale consumer cannot
			// detach the current one.
			if (consumer == ConsumerSlot.consumer) {
				ConsumerSlot.consumer = null;
			}
			removeCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.removeConsumer(" + (consumer != null ? "{...}" : "null") + ')');
		}
	}

	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
		try {
			resendCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.requestTopDownLeftRightResend(" + (consumer != null ? "{...}" : "null") + ')');
		}
	}

	public final synchronized void addConsumer(ImageConsumer consumer) {
		try {
			ConsumerSlot.consumer = consumer;
			consumerCount++;
			// The size is read from ScreenSize.width and Viewport.height at the moment of
			// registration.
			consumer.setDimensions(ScreenSize.width, Viewport.height);
			consumer.setProperties(null);
			consumer.setColorModel(ColorModels.colorModel);
			// These hints promise pixels in top-down rows, as whole scanlines, sent in one pass.
			consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.addConsumer(" + (consumer != null ? "{...}" : "null") + ')');
		}
	}

	public final void startProduction(ImageConsumer consumer) {
		try {
			addConsumer(consumer);
			productionCount++;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "l.startProduction(" + (consumer != null ? "{...}" : "null") + ')');
		}
	}
}
