/*
 * Halves each 8-bit channel of a run of pixel ints in place and adds a colour read from a table,
 * and holds a few shared static fields. transformBlocks works through the run in blocks of 16 and
 * then the leftover pixels, taking each colour from bits 8 to 15 of a position that moves on after
 * every four pixels. Instances hold only mode, and toString always throws. Each method rethrows a
 * RuntimeException through ErrorWrapper.wrap, labelled with its arguments, with arrays and strings
 * shown only as null or {...}.
 */
import java.math.BigInteger;

final class FileStore {


    /**
     * Every call counts itself and then throws; the caller gets what ErrorWrapper.wrap returns for
     * the caught IllegalStateException.
     */
    public final String toString() {
        try {
            toStringCalls++;
            throw new IllegalStateException();
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "k.toString(" + ')');
        }
    }

    /**
     * Keeps only mode; the three strings are never stored, and the error label shows only whether
     * each one was null.
     */
    FileStore(String first, String second, String third, int mode) {
        try {
            this.mode = mode;
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re,
                    "k.<init>(" + (first != null ? "{...}" : "null") + ',' + (second != null ? "{...}" : "null") + ',' +
                            (third != null ? "{...}" : "null") + ',' + mode + ')');
        }
    }

    int mode;

    static int toStringCalls;

    static int transformCalls;

    // pixelCount is negative; its magnitude is the number of pixels written. Each pixel is
    // halved and a table colour is added, the colour advancing every four pixels.
    static final void transformBlocks(int pixelCount, int position, int[] table, int colour, int stride, byte check, int outOffset,
                                      int[] data) {
        try {
            transformCalls++;
            if (pixelCount >= 0) {
                return;
            }
            // Quadrupled because position moves once per four pixels: a stride of 64 adds 256 per
            // group, which steps the table index by one.
            stride <<= 2;
            // Replaces the colour argument before any pixel is written. Java uses only the low
            // five bits of an int shift count, so this shift is by 8 and the index is bits 8 to 15
            // of position, from 0 to 255.
            colour = table[(65338 & position) >> -2114609048];
            position += stride;

            // Division truncates toward zero, so pixelCount -21 gives blocks -1: one pass of 16
            // pixels, leaving 5 for the loop below.
            for (int blocks = pixelCount / 16; blocks < 0; blocks++) {
                // Masking with 0xfefeff before >> 1, or with 0x7f7f7f after it, drops each
                // channel's low bit so halving cannot spill into the next channel. The left side
                // steps outOffset before the right side is read, so the pixel halved is
                // outOffset - 1.
                data[outOffset++] = colour + (BitMask.bitAnd(16711423, data[outOffset - 1]) >> -1247809663);
                data[outOffset++] = colour + (BitMask.bitAnd(data[outOffset - 1], 16711423) >> 289671745);
                data[outOffset++] = (BitMask.bitAnd(data[outOffset - 1], 16711423) >> 2074208385) + colour;
                data[outOffset++] = colour + BitMask.bitAnd(8355711, data[outOffset - 1] >> 830884609);
                colour = table[0xff & position >> -433833688];
                position += stride;
                data[outOffset++] = BitMask.bitAnd(data[outOffset - 1] >> -415944671, 8355711) + colour;
                // 0xFEFEFE here gives the same result as 0xFEFEFF, because the blue low bit is
                // shifted out either way.
                data[outOffset++] = (BitMask.bitAnd(16711422, data[outOffset - 1]) >> -283834175) + colour;
                data[outOffset++] = BitMask.bitAnd(data[outOffset - 1] >> 1463625313, 8355711) + colour;
                data[outOffset++] = colour + BitMask.bitAnd(data[outOffset - 1] >> 905084897, 8355711);
                colour = table[(position & 65307) >> 1499191656];
                data[outOffset++] = colour + BitMask.bitAnd(8355711, data[outOffset - 1] >> -826508255);
                position += stride;
                data[outOffset++] = colour + BitMask.bitAnd(data[outOffset - 1] >> 1050143937, 8355711);
                data[outOffset++] = colour + (BitMask.bitAnd(data[outOffset - 1], 16711423) >> 1068289153);
                data[outOffset++] = colour + BitMask.bitAnd(8355711, data[outOffset - 1] >> 177947809);
                colour = table[0xff & position >> -1120469656];
                position += stride;
                data[outOffset++] = colour + (BitMask.bitAnd(16711423, data[outOffset - 1]) >> -1105954239);
                data[outOffset++] = colour + BitMask.bitAnd(data[outOffset - 1] >> -505997311, 8355711);
                data[outOffset++] = colour + BitMask.bitAnd(8355711, data[outOffset - 1] >> -1005363519);
                data[outOffset++] = BitMask.bitAnd(data[outOffset - 1] >> 1995512641, 8355711) + colour;
                colour = table[0xff & position >> 926464136];
                position += stride;
            }

            // % keeps the sign of the dividend, so -21 % 16 is -5 and remainder is 5; a multiple
            // of 16 gives 0 and skips the loop.
            int remainder = -(pixelCount % 16);
            // Any check other than -38 clears modulus for every user of this class.
            if (check != -38) {
                modulus = null;
            }

            for (int i = 0; i < remainder; i++) {
                data[outOffset++] = colour + (BitMask.bitAnd(16711423, data[outOffset - 1]) >> 1728871649);
                // The colour moves on after leftover pixels 4, 8 and 12, keeping the block loop's
                // step of once every four pixels.
                if ((i & 3) == 3) {
                    colour = table[position >> -441659480 & 0xff];
                    position += stride;
                }
            }
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re,
                    "k.A(" + pixelCount + ',' + position + ',' + (table != null ? "{...}" : "null") + ',' + colour + ',' + stride
                            + ',' + check + ',' + outOffset + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    static ResourceType inProgress = new ResourceType("WIP", 2);

    /**
     * Not final, so a transformBlocks call with another check leaves it null for later readers.
     */
    static BigInteger modulus = new BigInteger(
            "7162900525229798032761816791230527296329313291232324290237849263501208207972894053929065636522363163621000728841182238772712427862772219676577293600221789");
}
