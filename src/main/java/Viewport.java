/**
 * A RuntimeException subclass that keeps a cause and a message in its own fields, plus a static
 * helper that stretches samples to twice their length. fillSamples takes a negative count, writes
 * each sample read from src twice into dst and moves srcPos by twice the step per source read. It
 * writes blocks of eight outputs while count / 8 counts up to zero, then the remaining outputs one
 * at a time.
 */
final class Viewport extends RuntimeException {
    Throwable cause;
    String message;

    static long lastTime;
    static int copyCount;
    static int height;

    static String[] messages;

    static final void fillSamples(int step, int[] src, int check, int outPos, int count, int sample, int[] dst, int srcPos) {
        int controlFlag = client.controlFlag;
        try {
            copyCount++;
            // count must be negative; zero or any positive count returns without writing.
            if (count >= 0) return;

            sample = src[(srcPos & 0xFFB3) >> 809251048];
            // The step is doubled, so srcPos moves by 2 × step per source sample.
            step <<= 1;

            if (check != -10182) {
                fillSamples(79, null, 29, 68, -20, -50, null, 38);
            }

            srcPos += step;
            // E.g. count -19 gives samplesDiv8 -2, so two blocks write 16 outputs, and the
            // remainder loop writes -(-19 % 8) = 3 more.
            int samplesDiv8 = count / 8;

            boolean atBlockTest = controlFlag == 0;
            while (true) {
                if (atBlockTest) {
                    if (samplesDiv8 >= 0) {
                        // In the tail, a new source sample is read after every second output,
                        // keeping the two-outputs-per-sample pattern of the blocks.
                        int remainder = -(count % 8);
                        boolean atRemainderTest = controlFlag == 0;
                        int i = 0;
                        while (true) {
                            if (atRemainderTest) {
                                if (remainder <= i) return;
                                atRemainderTest = false;
                            } else {
                                dst[outPos++] = sample;

                                if ((1 & i) == 1) {
                                    sample = src[(0xFFFE & srcPos) >> -1294954776];
                                    srcPos += step;
                                }
                                i++;
                                atRemainderTest = true;
                            }
                        }
                    }
                    atBlockTest = false;
                } else {
                    // Each block writes eight outputs from four source reads, two outputs per
                    // sample.
                    dst[outPos++] = sample;
                    dst[outPos++] = sample;
                    sample = src[(0xFF08 & srcPos) >> 701622088];
                    dst[outPos++] = sample;
                    srcPos += step;
                    dst[outPos++] = sample;
                    sample = src[(srcPos & 0xFF49) >> -1615221400];
                    srcPos += step;
                    dst[outPos++] = sample;
                    dst[outPos++] = sample;
                    sample = src[(srcPos & 0xFF62) >> 7125864];
                    srcPos += step;
                    dst[outPos++] = sample;
                    dst[outPos++] = sample;
                    sample = src[(0xFF5D & srcPos) >> 1281145224];
                    srcPos += step;

                    samplesDiv8++;
                    atBlockTest = true;
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "mb.A(" + step + ',' + (src != null ? "{...}" : "null") + ',' + check + ',' + outPos + ',' + count + ',' + sample + ',' + (dst != null ? "{...}" : "null") + ',' + srcPos + ')');
        }
    }

    Viewport(Throwable cause, String message) {
        try {
            this.cause = cause;
            this.message = message;
        } catch (RuntimeException e) {
            throw e;
        }
    }
}
