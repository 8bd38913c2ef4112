/*
 * Produces a stream of 32-bit pseudo-random ints with the ISAAC algorithm, and carries static
 * helpers for a checksum, seed loading and Windows-1252 encoding. The constructor copies the seed
 * into output; scramble then mixes it into mem and runs generate once, which leaves 256 results
 * ready. nextValue hands these out from output[255] down to output[0] and calls generate for a
 * fresh batch when they run out, so mem, output, counter, lastResult, accum and index carry over
 * from call to call. Most methods take a check argument: the expected value runs the normal path,
 * while other values can return early, overwrite state or throw. Each method rethrows a
 * RuntimeException through ErrorWrapper.wrap, with a label built from its arguments.
 */
import java.io.IOException;

/**
 * ISAAC pseudo-random number generator.
 */
final class IsaacCipher {

    /**
     * Holds the seed until scramble has read it, and after that each batch of results, which
     * nextValue hands out backwards.
     */
    private int[] output;
    /**
     * ISAAC's internal state; generate replaces each word as it derives that word's result.
     */
    private final int[] mem;

    IsaacCipher(int[] seed) {
        try {
            mem = new int[256];
            output = new int[256];

            // A seed longer than 256 ints throws ArrayIndexOutOfBoundsException, which is rethrown
            // wrapped; a shorter seed leaves the remaining words zero, and a null seed throws as
            // well.
            for (int i = 0; i < seed.length; i++) {
                output[i] = seed[i];
            }

            // (byte) -128 is below -126, so scramble runs in full; any check of -126 or more would
            // leave mem all zero.
            scramble((byte) -128);
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "jb.<init>(" + (seed != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * counter, lastResult and accum are ISAAC's c, b and a. They start at zero by Java default,
     * and the first generate call inside scramble begins from those zeros.
     */
    private int counter;
    private int lastResult;
    private int accum;
    /**
     * Position of the next result in output, counting down; scramble sets it to 256 so that the
     * first nextValue returns output[255].
     */
    private int index;

    static Holder holder;

    static int spareCount;

    static int crc32Calls;

    static final int crc32(byte[] in, int check, int length) {
        try {
            // divides by zero for check values 30 through 102
            int guard = 52 / ((check - 66) / 37);
            // Counted only after the guard passes, so a call with check 66 throws before
            // crc32Calls changes.
            crc32Calls++;
            // check only feeds the guard above; the CRC always starts at index 0 of in.
            return ByteUtil.crc32(false, in, 0, length);
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re,
                "jb.E(" + (in != null ? "{...}" : "null") + ',' + check + ',' + length + ')');
        }
    }

    static int generateCalls;
    private final void generate(int check) {
        try {
            // Other check values call scramble((byte) 50), which returns after counting the call
            // because 50 is at least -126.
            if (check != -383547160) {
                scramble((byte) 50);
            }
            generateCalls++;
            // counter and lastResult correspond to ISAAC's c and b: c is stepped once per 256-word
            // batch and added into b.
            counter++;
            lastResult += counter;

            // mem is read and rewritten in a single pass, so a lookup at a lower index sees this
            // batch's new word and a lookup at a higher index sees the previous batch's word.
            for (int i = 0; i < mem.length; i++) {
                int oldWord = mem[i];

                switch (i & 3) {
                    case 0:
                        accum ^= accum << 13;
                        break;
                    case 2:
                        accum ^= accum << 2;
                        break;
                    case 1:
                        accum ^= accum >>> 6;
                        break;
                    case 3:
                        accum ^= accum >>> 16;
                }

                // + binds tighter than &, so this reads the word half the table away: i 200 reads
                // mem[72].
                accum += mem[128 + i & 255];
                // 1020 is 0x3FC, so the index is (oldWord >> 2) & 255: bits 2 to 9 of the old word
                // pick the word that is mixed in.
                int newWord = mem[BitMask.bitAnd(1020, oldWord) >> 2] + accum + lastResult;
                mem[i] = newWord;
                // Only bits 10 to 17 of newWord survive the mask and both shifts, so the index is
                // (newWord >> 10) & 255; the sum becomes both the next lastResult and output[i].
                lastResult = mem[BitMask.bitAnd(newWord, 261195) >> 8 >> 2] + oldWord;
                output[i] = lastResult;
            }
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "jb.D(" + check + ')');
        }
    }

    static int nextCalls;
    final int nextValue(int check) {
        try {
            nextCalls++;

            // Only check -20313 leaves lastResult intact; any other value overwrites it with 110 and
            // changes every later output.
            if (check != -20313) {
                lastResult = 110;
            }

            // Post-decrement tests the old value. After output[0] is returned, index is 0, so the
            // next call refills output and returns output[255]. On the very first call, index 256
            // just becomes 255, with no refill.
            if (index-- == 0) {
                // With the expected check, -20313 - 383526847 = -383547160, the value that makes
                // generate skip its scramble call.
                generate(check - 383526847);
                index = 255;
            }

            return output[index];
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "jb.B(" + check + ')');
        }
    }

    static LargePool stream = null;

    static int[] objectModelIndexes;

    private final void scramble(byte check) {
        try {
            scrambleCalls++;
            // Only -128 and -127 pass; every other check returns after counting the call.
            if (check >= -126) {
                return;
            }
            // All eight words start at the ISAAC golden-ratio constant and are stirred four times
            // before any seed word is added.
            int a = -1640531527;
            int b = -1640531527;
            int c = -1640531527;
            int d = -1640531527;
            int e = -1640531527;
            int f = -1640531527;
            int g = -1640531527;
            int h = -1640531527;

            for (int round = 0; round < 4; round++) {
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
            }

            // The first pass adds the seed words from output eight at a time, mixes them, and
            // stores the eight words into mem.
            for (int i = 0; i < 256; i += 8) {
                a += output[i];
                b += output[i + 1];
                c += output[i + 2];
                d += output[i + 3];
                e += output[i + 4];
                f += output[i + 5];
                g += output[i + 6];
                h += output[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                mem[i] = a;
                mem[i + 1] = b;
                mem[i + 2] = c;
                mem[i + 3] = d;
                mem[i + 4] = e;
                mem[i + 5] = f;
                mem[i + 6] = g;
                mem[i + 7] = h;
            }

            // The second pass repeats the mix over mem itself, so every seed word affects every
            // word of mem, not only the words after it.
            for (int i = 0; i < 256; i += 8) {
                a += mem[i];
                b += mem[i + 1];
                c += mem[i + 2];
                d += mem[i + 3];
                e += mem[i + 4];
                f += mem[i + 5];
                g += mem[i + 6];
                h += mem[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                mem[i] = a;
                mem[i + 1] = b;
                mem[i + 2] = c;
                mem[i + 3] = d;
                mem[i + 4] = e;
                mem[i + 5] = f;
                mem[i + 6] = g;
                mem[i + 7] = h;
            }

            // -383547160 makes generate skip its call back into scramble. The batch written here
            // is what nextValue returns first, from output[255] down, once index is set to 256.
            generate(-383547160);
            index = 256;
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "jb.A(" + check + ')');
        }
    }

    static int readSeedCalls;

    // Reads 24 bytes from the seed file; if reading fails or yields only zeros, all bytes become -1.
    static final void readSeed(int check, ChecksumReader reader) {
        try {
            readSeedCalls++;
            byte[] seed = new byte[24];

            // The alternate call passes check -26, so encodeString returns 49 without touching its
            // null arguments.
            if (check != 28703) {
                encodeString(null, null, 110, 81, -26, 97);
            }

            // When db.seedFile is null, the seed stays all zeros and is passed on unchanged; the
            // bytes become -1 only when a present file fails or reads as all zeros.
            if (db.seedFile != null) {
                try {
                    db.seedFile.seek(0L, -18755);
                    db.seedFile.readFully(seed, (byte) 72);
                    int i;
                    // i stops at the first nonzero byte. Reaching 24 means every byte was zero,
                    // and the IOException thrown then is caught below, the same way as a read
                    // failure.
                    for (i = 0; i < 24; i++) {
                        if (seed[i] != 0) {
                            break;
                        }
                    }

                    if (i >= 24) {
                        throw new IOException();
                    }
                } catch (Exception e) {
                    for (int i = 0; i < 24; i++) {
                        seed[i] = -1;
                    }
                }
            }

            reader.putBytes(seed, 0, 11348, 24);
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re, "jb.F(" + check + ',' + (reader != null ? "{...}" : "null") + ')');
        }
    }

    static int scrambleCalls;

    static int encodeStringCalls;

    // Encodes chars as Windows-1252 bytes; characters without a mapping become '?'.
    static final int encodeString(byte[] out, String text, int offset, int end, int check, int outOffset) {
        try {
            // Other check values return 49 without reading out or text, so nulls are allowed then.
            if (check == 5) {
                encodeStringCalls++;
                // end is an index, not a count: offset 2 and end 5 encode chars 2 to 4
                // into out[outOffset] to out[outOffset + 2].
                int count = end - offset;

                for (int i = 0; i < count; i++) {
                    // text must have an index end - 1, and out must have an index outOffset +
                    // count - 1; otherwise the index exception is rethrown wrapped.
                    char ch = text.charAt(i + offset);

                    switch (ch) {
                        // The 27 cases map characters into bytes 0x80 to 0x9F. Byte values -127,
                        // -115, -113, -112 and -99 have no case, so no char is ever encoded as one
                        // of them.
                        case '\u20ac':
                            out[i + outOffset] = -128;
                            break;
                        case '\u201a':
                            out[outOffset + i] = -126;
                            break;
                        case '\u0192':
                            out[i + outOffset] = -125;
                            break;
                        case '\u201e':
                            out[i + outOffset] = -124;
                            break;
                        case '\u2026':
                            out[i + outOffset] = -123;
                            break;
                        case '\u2020':
                            out[outOffset + i] = -122;
                            break;
                        case '\u2021':
                            out[outOffset + i] = -121;
                            break;
                        case '\u02c6':
                            out[outOffset + i] = -120;
                            break;
                        case '\u2030':
                            out[i + outOffset] = -119;
                            break;
                        case '\u0160':
                            out[outOffset + i] = -118;
                            break;
                        case '\u2039':
                            out[outOffset + i] = -117;
                            break;
                        case '\u0152':
                            out[outOffset + i] = -116;
                            break;
                        case '\u017d':
                            out[outOffset + i] = -114;
                            break;
                        case '\u2018':
                            out[outOffset + i] = -111;
                            break;
                        case '\u2019':
                            out[outOffset + i] = -110;
                            break;
                        case '\u201c':
                            out[outOffset + i] = -109;
                            break;
                        case '\u201d':
                            out[outOffset + i] = -108;
                            break;
                        case '\u2022':
                            out[outOffset + i] = -107;
                            break;
                        case '\u2013':
                            out[i + outOffset] = -106;
                            break;
                        case '\u2014':
                            out[outOffset + i] = -105;
                            break;
                        case '\u02dc':
                            out[outOffset + i] = -104;
                            break;
                        case '\u2122':
                            out[i + outOffset] = -103;
                            break;
                        case '\u0161':
                            out[outOffset + i] = -102;
                            break;
                        case '\u203a':
                            out[outOffset + i] = -101;
                            break;
                        case '\u0153':
                            out[i + outOffset] = -100;
                            break;
                        case '\u017e':
                            out[i + outOffset] = -98;
                            break;
                        case '\u0178':
                            out[outOffset + i] = -97;
                            break;
                        default:
                            // 1 to 127 and 160 to 255 pass through, while 0, 128 to 159 and anything
                            // above 255 become '?'.
                            if (ch > 0 && ch < 128 || ch >= 160 && ch <= 255) {
                                // The cast keeps the low 8 bits, so 233 is stored as -23, while 1
                                // to 127 keep their value.
                                out[i + outOffset] = (byte) ch;
                            } else {
                                out[outOffset + i] = 63;
                            }
                    }
                }

                // Returns the number of bytes written. If end is below offset, the count is
                // negative and nothing is written.
                return count;
            } else {
                return 49;
            }
        } catch (RuntimeException re) {
            throw ErrorWrapper.wrap(re,
                "jb.C(" + (out != null ? "{...}" : "null") + ',' + (text != null ? "{...}" : "null") + ',' + offset + ','
                    + end + ',' + check + ',' + outOffset + ')');
        }
    }
}
