/**
 * Draws one horizontal span of perspective-textured, shaded pixels into an int array, each blended
 * with half of the value already there. drawShadedSpan divides uNum and vNum by den only once per
 * 16 pixels and steps linearly between those points, adding the per-block deltas dUNum, dVNum and
 * dDen each time. Each texel comes from src and is shifted right by shade >> 23. combineIndex
 * packs three ints into one, while wipStore, labels and names are shared static state.
 */
final class ShadedRenderer {
	static String[] labels;
	static FileStore wipStore = new FileStore("WTWIP", "office", "_wip", 3);
	static int rowCount;
	static int mixCount;
	static int unusedCounter;
	static String[] names;

	/**
	 * Returns base + hi * 65536 + lo * 256, because a shift by -192565464 masks to a shift by 8.
	 * For example, hi = 1, lo = 2, base = 3 gives 65539. Any check other than -1 clears wipStore.
	 */
	static final int combineIndex(int hi, int lo, int base, int check) {
		try {
			mixCount++;
			if (check != -1) {
				wipStore = null;
			}
			return base + (hi << 16) + (lo << -192565464);
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "la.B(" + hi + ',' + lo + ',' + base + ',' + check + ')');
		}
	}

	static final void drawShadedSpan(int[] src,
			int uNum, byte check, int vNum, int dUNum, int vTex, int idxOut,
			int uTex, int[] dst, int shade, int dShade, int count,
			int dDen, int dVNum, int den) {
		// Read once per call, and every branch below that tests controlFlag uses this copy.
		int controlFlag = client.controlFlag;
		try {
			rowCount++;
			// A zero or negative count draws nothing and leaves dst untouched.
			if (count <= 0) {
				return;
			}
			// These stay 0 when den becomes 0 after the first step.
			int nextU = 0;
			int nextV = 0;
			// throws ArithmeticException when the divisor is zero
			final int guard = 29 % ((-47 - check) / 55);
			if (den != 0) {
				// The odd shift count masks to 7. The coordinates carry 7 fractional bits, and
				// 16256 is 127 << 7.
				vTex = (vNum / den) << 7;
				uTex = (uNum / den) << 1429431431;
			}
			int shiftVal = 0;
			// uTex is kept within 0..16256, that is columns 0..127 in 7-bit fixed point. vTex is
			// not clamped, because every read masks it with 16256, so its row wraps instead.
			clampU:
			{
				if (uTex < 0) {
					uTex = 0;
					if (controlFlag == 0) {
						break clampU;
					}
				}
				if (uTex > 16256) {
					uTex = 16256;
				}
			}
			// Adding one block's deltas gives the coordinates 16 pixels ahead, which become the
			// interpolation target.
			den += dDen;
			uNum += dUNum;
			vNum += dVNum;
			if (den != 0) {
				nextV = (vNum / den) << -536384761;
				nextU = (uNum / den) << -1747685593;
			}
			// Negative values of nextU become 0 and values above 16256 become 16256, although a
			// nonzero controlFlag resets them to 0.
			if (nextU >= 0) {
				if (nextU > 16256) {
					nextU = 16256;
					if (controlFlag != 0) {
						nextU = 0;
					}
				}
			} else {
				nextU = 0;
			}
			// The shift by 4 spreads the difference over one 16-pixel block. For example, uTex = 0
			// and nextU = 2048 give stepU = 128, one texel per pixel, which reaches column 16 at
			// the block end.
			int stepV = (nextV - vTex) >> 4;
			int stepU = (nextU - uTex) >> 4;
			// For example, count = 37 gives 2 full blocks and a tail of 37 & 15 = 5 pixels drawn
			// by the inner loop.
			int blocks = count >> 4;
			boolean atRunTest = controlFlag == 0;
			while (true) {
				if (atRunTest) {
					if (blocks <= 0) {
						int pixel = 0;
						boolean atPixelTest = controlFlag == 0;
						while (true) {
							if (atPixelTest) {
								if (pixel >= (0xf & count)) {
									return;
								}
								atPixelTest = false;
							} else {
								// The shade shift and shade bits are refreshed at tail pixels 0,
								// 4, 8 and 12, matching the unrolled block.
								if ((pixel & 3) == 0) {
									shiftVal = shade >> 23;
									// Masking with 16383 drops the earlier shade bits before new
									// ones are added, so they never pile up. After uTex >> 7, bits
									// 21 and 22 of shade add 0, 16384, 32768 or 49152 to the
									// index, which picks one of four 128 by 128 blocks in src.
									uTex = (uTex & 16383) + (shade & 6291456);
									shade += dShade;
								}
								// texel plus half of the pixel already there
								dst[idxOut++] = (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shiftVal) + BitMask.bitAnd(dst[idxOut - 1] >> 1, 8355711);
								vTex += stepV;
								uTex += stepU;
								pixel++;
								atPixelTest = true;
							}
						}
					}
					atRunTest = false;
				} else {
					int shadeShift = shade >> 23;
					// uTex here comes from a clamped value, so it holds no shade bits yet and
					// needs no masking.
					uTex += shade & 6291456;
					// Masking with 8355711 (0x7F7F7F) after >> 1 halves each channel without bits
					// spilling into the channel below. Masking with 0xFEFEFF or 0xFEFEFE before
					// the shift has the same effect. The left side steps idxOut before the right
					// side is read, so the pixel blended is idxOut - 1.
					dst[idxOut++] = BitMask.bitAnd(dst[idxOut - 1] >> 1, 8355711) + (src[BitMask.bitAnd(vTex, 16256) + (uTex >> 7)] >>> shadeShift);
					shade += dShade;
					uTex += stepU;
					vTex += stepV;
					dst[idxOut++] = (BitMask.bitAnd(16711423, dst[idxOut - 1]) >> 1) + (src[(uTex >> 7) + BitMask.bitAnd(vTex, 16256)] >>> shadeShift);
					uTex += stepU;
					vTex += stepV;
					dst[idxOut++] = (BitMask.bitAnd(16711423, dst[idxOut - 1]) >> 1) + (src[(uTex >> 7) + BitMask.bitAnd(16256, vTex)] >>> shadeShift);
					uTex += stepU;
					vTex += stepV;
					dst[idxOut++] = (BitMask.bitAnd(16711422, dst[idxOut - 1]) >> 1) + (src[BitMask.bitAnd(vTex, 16256) + (uTex >> 7)] >>> shadeShift);
					int uSum = uTex + stepU;
					vTex += stepV;
					shadeShift = shade >> 23;
					uTex = (uSum & 16383) + (shade & 6291456);
					shade += dShade;
					dst[idxOut++] = (src[(uTex >> 7) + BitMask.bitAnd(vTex, 16256)] >>> shadeShift) + BitMask.bitAnd(dst[idxOut - 1] >> 1, 8355711);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (src[BitMask.bitAnd(vTex, 16256) + (uTex >> 7)] >>> shadeShift) + (BitMask.bitAnd(dst[idxOut - 1], 16711422) >> 1);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (BitMask.bitAnd(dst[idxOut - 1], 16711423) >> 1) + (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shadeShift);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (src[(uTex >> 7) + BitMask.bitAnd(16256, vTex)] >>> shadeShift) + (BitMask.bitAnd(dst[idxOut - 1], 16711423) >> 1);
					vTex += stepV;
					uSum = uTex + stepU;
					uTex = (uSum & 16383) + (shade & 6291456);
					shadeShift = shade >> 23;
					shade += dShade;
					dst[idxOut++] = BitMask.bitAnd(8355711, dst[idxOut - 1] >> 1) + (src[(uTex >> 7) + BitMask.bitAnd(16256, vTex)] >>> shadeShift);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (BitMask.bitAnd(16711422, dst[idxOut - 1]) >> 1) + (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shadeShift);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (src[BitMask.bitAnd(vTex, 16256) + (uTex >> 7)] >>> shadeShift) + (BitMask.bitAnd(16711423, dst[idxOut - 1]) >> 1);
					uTex += stepU;
					vTex += stepV;
					dst[idxOut++] = (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shadeShift) + BitMask.bitAnd(8355711, dst[idxOut - 1] >> 1);
					vTex += stepV;
					uSum = uTex + stepU;
					shiftVal = shade >> 23;
					uTex = (uSum & 16383) + (shade & 6291456);
					shade += dShade;
					dst[idxOut++] = (BitMask.bitAnd(16711423, dst[idxOut - 1]) >> 1) + (src[(uTex >> 7) + BitMask.bitAnd(16256, vTex)] >>> shiftVal);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shiftVal) + BitMask.bitAnd(8355711, dst[idxOut - 1] >> 1);
					vTex += stepV;
					uTex += stepU;
					dst[idxOut++] = (BitMask.bitAnd(16711423, dst[idxOut - 1]) >> 1) + (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shiftVal);
					uTex += stepU;
					vTex += stepV;
					dst[idxOut++] = (src[BitMask.bitAnd(16256, vTex) + (uTex >> 7)] >>> shiftVal) + (BitMask.bitAnd(dst[idxOut - 1], 16711422) >> 1);
					// Each block ends exactly at its precomputed target, so rounding drift from
					// the shifted steps does not carry into the next block.
					uTex = nextU;
					uNum += dUNum;
					den += dDen;
					vTex = nextV;
					vNum += dVNum;
					// With a zero den, the previous nextU and nextV are reused.
					if (den != 0) {
						nextU = (uNum / den) << 7;
						nextV = (vNum / den) << 7;
					}
					if (nextU >= 0) {
						if (nextU > 16256) {
							nextU = 16256;
							if (controlFlag != 0) {
								nextU = 0;
							}
						}
					} else {
						nextU = 0;
					}
					// The steps for the next block run from this block's end point to the new
					// target.
					stepU = (nextU - uTex) >> 4;
					stepV = (nextV - vTex) >> -1306593244;
					blocks--;
					atRunTest = true;
				}
			}
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "la.A(" + (src != null ? "{...}" : "null") + ',' + uNum + ',' + check + ',' + vNum + ',' + dUNum + ',' + vTex + ',' + idxOut + ',' + uTex + ',' + (dst != null ? "{...}" : "null") + ',' + shade + ',' + dShade + ',' + count + ',' + dDen + ',' + dVNum + ',' + den + ')');
		}
	}
}
