/**
 * Draws one span of perspective-textured, shaded pixels from a 64 by 64 texel layout into dst,
 * overwriting the old values rather than blending them. drawTexturedSpan divides uNum and vNum by
 * w to get coordinates with 6 fractional bits. At each 16-pixel block it adds du, dv and dw to
 * find the block end, then steps linearly from the previous end. Each texel is shifted right by
 * shade >> 20, and the shade advances every four pixels. stringCache is a shared array filled once
 * when the class loads.
 */
final class TextureRenderer {
	static int callCount;
	static String[] stringCache;

	static final void drawTexturedSpan(int dw, int prevTy, int count, int prevTx, int vNum, int shadeStep, int check, int w, int du, int[] dst, int[] src, int shade, int uNum, int dv, int out) {
		int controlFlag = client.controlFlag;
		try {
			callCount++;
			if (count <= 0) {
				return;
			}
			int ty = 0;
			int tx = 0;
			// With w at 0 the coordinates stay 0 instead of dividing by zero. The odd shift count
			// masks to 6, the same as for ty.
			if (w != 0) {
				tx = (uNum / w) << 930295718;
				ty = (vNum / w) << 6;
			}
			if (check >= -59) {
				// Any check of -59 or above sets the shared stringCache to null.
				stringCache = null;
			}
			// shadeStep is scaled by four because shade advances once every four pixels.
			shadeStep <<= 2;
			clampTy:
			{
				// ty stays within 0..4032.
				if (ty < 0) {
					ty = 0;
					if (controlFlag == 0) {
						break clampTy;
					}
				}
				if (ty > 4032) {
					ty = 4032;
				}
			}
			boolean atRunTest = controlFlag == 0;
			int remaining = count;
			while (true) {
				if (atRunTest) {
					if (remaining <= 0) {
						return;
					}
					atRunTest = false;
				} else {
					// The previous end point becomes this block's start, and the deltas move the
					// end 16 pixels further. A zero w keeps the previous end.
					prevTx = tx;
					uNum += du;
					w += dw;
					vNum += dv;
					prevTy = ty;
					if (w != 0) {
						tx = (uNum / w) << 6;
						ty = (vNum / w) << 6;
					}
					clampNextTy:
					{
						if (ty < 0) {
							ty = 0;
							if (controlFlag == 0) {
								break clampNextTy;
							}
						}
						if (ty > 4032) {
							ty = 4032;
						}
					}
					// The shift count masks to 4, so both steps cross the block in 16 pixels. For
					// example, prevTy = 0 and ty = 1024 give stepTy = 64, one texel column per
					// pixel.
					int stepTy = (ty - prevTy) >> 1858054788;
					int stepTx = (tx - prevTx) >> 4;
					// Each texel is shifted right by shade >> 20. Bits 18 and 19 of shade (mask
					// 786432) are folded into prevTy.
					int shift = shade >> 20;
					prevTy += shade & 786432;
					shade += shadeStep;
					unrolled:
					{
						// sixteen pixels at once, the shift is re-read every four pixels
						if (remaining >= 16) {
							// prevTx & 4032 keeps row times 64, so rows wrap. prevTy >> 6 gives
							// column 0..63 plus 0, 4096, 8192 or 12288 from the shade bits, which
							// selects one of four 4096-entry blocks in src.
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							prevTx += stepTx;
							prevTy += stepTy;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(4032, prevTx)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(4032, prevTx)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							int nextTy = prevTy + stepTy;
							prevTx += stepTx;
							// Every fourth pixel, prevTy keeps only its low 12 bits (4095) and
							// takes the current shade bits again, so the shade bits do not
							// accumulate.
							prevTy = (nextTy & 4095) + (shade & 786432);
							shift = shade >> 20;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							shade += shadeStep;
							prevTx += stepTx;
							prevTy += stepTy;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							prevTx += stepTx;
							prevTy += stepTy;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							nextTy = prevTy + stepTy;
							prevTx += stepTx;
							shift = shade >> 20;
							prevTy = (shade & 786432) + (nextTy & 4095);
							shade += shadeStep;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							prevTx += stepTx;
							prevTy += stepTy;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(4032, prevTx)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[BitMask.bitAnd(prevTx, 4032) + (prevTy >> 6)] >>> shift;
							nextTy = prevTy + stepTy;
							prevTx += stepTx;
							prevTy = (shade & 786432) + (nextTy & 4095);
							shift = shade >> 20;
							dst[out++] = src[BitMask.bitAnd(4032, prevTx) + (prevTy >> 6)] >>> shift;
							shade += shadeStep;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(prevTx, 4032)] >>> shift;
							prevTx += stepTx;
							prevTy += stepTy;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(prevTx, 4032)] >>> shift;
							prevTy += stepTy;
							prevTx += stepTx;
							dst[out++] = src[(prevTy >> 6) + BitMask.bitAnd(4032, prevTx)] >>> shift;
							if (controlFlag == 0) {
								break unrolled;
							}
						}
						// This loop handles a tail of fewer than 16 pixels. It refreshes shift and
						// shade after every fourth pixel, the same as the unrolled block.
						int pixel = 0;
						boolean atPixelTest = controlFlag == 0;
						while (true) {
							if (atPixelTest) {
								if (remaining <= pixel) {
									break;
								}
								atPixelTest = false;
							} else {
								dst[out++] = src[BitMask.bitAnd(4032, prevTx) + (prevTy >> 6)] >>> shift;
								prevTx += stepTx;
								prevTy += stepTy;
								if ((pixel & 3) == 3) {
									shift = shade >> 20;
									prevTy = (prevTy & 4095) + (shade & 786432);
									shade += shadeStep;
								}
								pixel++;
								atPixelTest = true;
							}
						}
					}
					// After a full block, 16 fewer pixels remain. After a tail, remaining is zero
					// or below and the next test returns. For example, count = 20 runs one
					// unrolled block, then a 4-pixel tail.
					remaining -= 16;
					atRunTest = true;
				}
			}
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "ka.A(" + dw + ',' + prevTy + ',' + count + ',' + prevTx + ',' + vNum + ',' + shadeStep + ',' + check + ',' + w + ',' + du + ',' + (dst != null ? "{...}" : "null") + ',' + (src != null ? "{...}" : "null") + ',' + shade + ',' + uNum + ',' + dv + ',' + out + ')');
		}
	}

	static {
		// Allocated once at class load with 100 null slots.
		stringCache = new String[100];
	}
}
