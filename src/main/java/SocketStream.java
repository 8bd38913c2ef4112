/*
 * Sends outgoing bytes through a 5000-byte ring buffer that a writer thread drains to a socket,
 * and reads incoming bytes straight from the socket's input stream. It also holds static helpers:
 * a shaded, perspective-stepped pixel-span blit, a CP1252 encoder, a font loader that fills glyph
 * cache slots, and a character test. The constructor opens both streams and hands this Runnable to
 * the host. sendPacket then fills the buffer under the object's monitor and notifies run, which
 * waits, writes and flushes. close marks the stream closed and stopped, closes the streams, wakes
 * the writer and drops the buffer. Every method bumps a static call counter and rethrows runtime
 * failures through ErrorWrapper.wrap with a summary of its arguments.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The fields here are shared between callers and the writer thread. writePos only moves inside the
 * monitor in sendPacket, while run advances readPos outside it after writing.
 */
final class SocketStream extends PacketWriter implements Runnable {

    private Socket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * The ring buffer holds 5000 bytes. writePos is where the next queued byte goes and readPos is
     * the next byte to send, so equal positions mean nothing is pending.
     */
    private byte[] ringBuffer;
    /**
     * This ends the run loop. The constructor holds it true until both streams are obtained, and
     * close sets it again.
     */
    private boolean stopped;
    /**
     * Once set, available returns 0 and readFully, readByte and sendPacket return without touching
     * the socket.
     */
    private boolean closed;
    private int writePos;
    private int readPos;

    /**
     * Returns the byte count the input stream reports as readable without blocking, or 0 after
     * close.
     */
    final int available(int check) throws IOException {
        try {
            availableCalls++;
            // Any check of -22 or more drops the output stream reference.
            if (check >= -22) {
                output = null;
            }
            if (closed) return 0;
            return input.available();
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.B(").append(check).append(')').toString());
        }
    }
    static int availableCalls;

    /**
     * Draws count pixels into dest from destPos. The u and v coordinates come from uNum / w and
     * vNum / w at every 16-pixel boundary and are stepped linearly between boundaries. Each pixel
     * is a src texel shifted right by a shade-derived amount, plus half of the pixel just before
     * it.
     */
    static final void blitScaled(int check, int[] dest, int dw, int[] src, int uNum, int shadeStep,
            int du, int texPos, int w, int shade,
            int dv, int texY, int destPos, int count, int vNum) {
        try {
            blitCalls++;
            // A zero or negative count draws nothing.
            if (count <= 0) return;
            if (check != 16) labels = null;
            int uCoord = 0, vCoord = 0;
            // When w is 0 the coordinates stay 0, which avoids dividing by zero.
            if (w != 0) {
                // Java masks int shift counts to five bits, so both of these shift left by 6.
                uCoord = uNum / w << 952491526;
                vCoord = vNum / w << 1874517126;
            }
            // shadeStep is multiplied by 4 because shade advances once per 4 pixels, not once per
            // pixel.
            shadeStep <<= 2;
            // The start u is clamped to 0 through 4032, and the same clamp is applied to each
            // later span end.
            if (uCoord < 0) uCoord = 0;
            else if (uCoord > 4032) uCoord = 4032;
            // Each pass covers one 16-pixel span. Subtracting 16 takes run to zero or below after
            // the last, shorter span, which ends the loop.
            for (int run = count; run > 0;) {
                // texPos and texY take the span's start coordinates. uCoord and vCoord then move
                // to the span's end after the numerators and w advance by one step.
                texPos = uCoord;
                vNum += dv;
                w += dw;
                uNum += du;
                texY = vCoord;
                if (w != 0) {
                    vCoord = vNum / w << 1513288070;
                    uCoord = uNum / w << -1341423162;
                }
                if (uCoord >= 0) {
                    if (uCoord > 4032) uCoord = 4032;
                } else uCoord = 0;
                // The masked shift is 4, so this divides the span's change by 16 to get a
                // per-pixel step. For example, a start u of 0 and an end u of 1600 give 100 per
                // pixel.
                int dUdx = uCoord - texPos >> -257113820;
                int dVdx = vCoord - texY >> 1643007428;
                // The shift count here is 20, so rshift comes from the high bits of shade and
                // darkens the texel by shifting it right. It is recomputed every 4 pixels as shade
                // advances by shadeStep.
                int rshift = shade >> -240475980;
                // Bits 18 and 19 of shade are added above texPos's low 12 bits. After texPos >> 6
                // they add 0, 4096, 8192 or 12288 to the src index, picking one of four 4096-entry
                // blocks.
                texPos += shade & 0xc0000;
                shade += shadeStep;
                // Fewer than 16 pixels left are drawn one at a time. Otherwise 16 are unrolled in
                // 4 groups of 4, and each group reloads rshift and the 0xc0000 bits of shade.
                // The left side steps destPos before the right side is read, so the pixel
                // blended is destPos - 1.
                if (run < 16) {
                    // remaining pixels, re-reading the shade every 4 pixels
                    for (int pixel = 0; pixel < run; pixel++) {
                        // The src index is texPos >> 6 plus texY & 4032, where 4032 is 63 << 6.
                        // Masking with 0xFEFEFE before shifting right by 1 halves each colour
                        // channel of the previous pixel without carrying into the next channel.
                        dest[destPos++] = (src[(texPos >> 1655427430) + BitMask.bitAnd(4032, texY)] >>> rshift)
                                        + (BitMask.bitAnd(16711422, dest[destPos - 1]) >> 1537117889);
                        texY += dVdx; texPos += dUdx;
                        if ((pixel & 3) == 3) {
                            // Keeps the low 12 bits that hold the stepped u and replaces the shade
                            // block bits for the next four pixels.
                            texPos = (texPos & 0xfff) + (shade & 0xc0000);
                            rshift = shade >> -1042129772;
                            shade += shadeStep;
                        }
                    }
                } else {
                    // Masking with 0x7F7F7F after shifting right by 1 gives the same per-channel
                    // halving as masking with 0xFEFEFE before the shift.
                    dest[destPos++] = BitMask.bitAnd(8355711, dest[destPos - 1] >> 1670154241)
                                    + (src[BitMask.bitAnd(texY, 4032) + (texPos >> -337311322)] >>> rshift);
                    texY += dVdx; texPos += dUdx;
                    dest[destPos++] = (src[BitMask.bitAnd(texY, 4032) + (texPos >> -276109562)] >>> rshift)
                                    + (BitMask.bitAnd(16711422, dest[destPos - 1]) >> -1009158207);
                    texY += dVdx; texPos += dUdx;
                    dest[destPos++] = (src[(texPos >> 575364166) + BitMask.bitAnd(4032, texY)] >>> rshift)
                                    + BitMask.bitAnd(8355711, dest[destPos - 1] >> 1591504161);
                    texY += dVdx; texPos += dUdx;
                    dest[destPos++] = (BitMask.bitAnd(16711422, dest[destPos - 1]) >> -1830460863)
                                    + (src[BitMask.bitAnd(4032, texY) + (texPos >> 1215313638)] >>> rshift);
                    texY += dVdx;
                    rshift = shade >> 202073364;
                    // This closes the first group of four. The pending dUdx is folded in before
                    // the low 12 bits are kept, so the step is not lost when the shade bits are
                    // replaced.
                    texPos = (shade & 0xc0000) + ((texPos + dUdx) & 0xfff);
                    shade += shadeStep;

                    dest[destPos++] = (BitMask.bitAnd(16711423, dest[destPos - 1]) >> 9029953)
                                    + (src[(texPos >> -1534850554) + BitMask.bitAnd(texY, 4032)] >>> rshift);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (src[BitMask.bitAnd(texY, 4032) + (texPos >> -1388233722)] >>> rshift)
                                    + BitMask.bitAnd(8355711, dest[destPos - 1] >> 286596225);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (src[(texPos >> -1417547578) + BitMask.bitAnd(4032, texY)] >>> rshift)
                                    + BitMask.bitAnd(8355711, dest[destPos - 1] >> 1955157089);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = BitMask.bitAnd(8355711, dest[destPos - 1] >> 727357889)
                                    + (src[BitMask.bitAnd(4032, texY) + (texPos >> -2018875610)] >>> rshift);
                    texY += dVdx;
                    rshift = shade >> -95563244;
                    texPos = (0xc0000 & shade) + ((texPos + dUdx) & 0xfff);

                    dest[destPos++] = (src[BitMask.bitAnd(texY, 4032) + (texPos >> 93620422)] >>> rshift)
                                    + BitMask.bitAnd(8355711, dest[destPos - 1] >> 2090827137);
                    shade += shadeStep;
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (src[(texPos >> 34234982) + BitMask.bitAnd(texY, 4032)] >>> rshift)
                                    + (BitMask.bitAnd(16711423, dest[destPos - 1]) >> -491065023);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (BitMask.bitAnd(16711422, dest[destPos - 1]) >> 239254913)
                                    + (src[BitMask.bitAnd(texY, 4032) + (texPos >> -2088459578)] >>> rshift);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (src[(texPos >> 2098094278) + BitMask.bitAnd(texY, 4032)] >>> rshift)
                                    + BitMask.bitAnd(dest[destPos - 1] >> 564053601, 8355711);
                    texY += dVdx;
                    texPos = (0xfff & texPos + dUdx) + (shade & 0xc0000);
                    rshift = shade >> -1586046348;
                    shade += shadeStep;

                    dest[destPos++] = (src[(texPos >> -237581658) + BitMask.bitAnd(texY, 4032)] >>> rshift)
                                    + (BitMask.bitAnd(16711423, dest[destPos - 1]) >> -74178911);
                    texY += dVdx; texPos += dUdx;
                    dest[destPos++] = (src[BitMask.bitAnd(texY, 4032) + (texPos >> -1842802906)] >>> rshift)
                                    + BitMask.bitAnd(8355711, dest[destPos - 1] >> -1661708959);
                    texPos += dUdx; texY += dVdx;
                    dest[destPos++] = (src[(texPos >> 1390444710) + BitMask.bitAnd(texY, 4032)] >>> rshift)
                                    + (BitMask.bitAnd(dest[destPos - 1], 16711422) >> 637860481);
                    texY += dVdx; texPos += dUdx;
                    dest[destPos++] = (src[BitMask.bitAnd(4032, texY) + (texPos >> -923551386)] >>> rshift)
                                    + (BitMask.bitAnd(dest[destPos - 1], 16711423) >> -584122399);
                }
                // When exactly 16 or fewer pixels remained, this takes run to zero or below and
                // the loop stops.
                run -= 16;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.D(").append(check)
                    .append(',').append(dest != null ? "{...}" : "null")
                    .append(',').append(dw).append(',')
                    .append(src != null ? "{...}" : "null")
                    .append(',').append(uNum).append(',').append(shadeStep).append(',')
                    .append(du).append(',').append(texPos).append(',')
                    .append(w).append(',').append(shade).append(',')
                    .append(dv).append(',').append(texY).append(',')
                    .append(destPos).append(',').append(count).append(',')
                    .append(vNum).append(')').toString());
        }
    }
    static int charCalls;

    /**
     * The stream is marked closed before its streams are closed, so later reads and sends return
     * early. The writer is told to stop only after that.
     */
    final void close(int check) {
        try {
            super.close(59);
            closeCalls++;
            closed = true;
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                // fails with an ArithmeticException when check is between -76 and 22
                int guard = -2 % ((-27 - check) / 50);
                if (socket != null) socket.close();
            } catch (IOException e) {
                // An IOException from any close is printed and not rethrown. The writer is still
                // stopped and woken.
                System.out.println("Error closing stream");
            }
            stopped = true;
            // The notify must be issued while holding the monitor. It ends run's wait, and run
            // then sees stopped and returns.
            synchronized (this) { notify(); }
            ringBuffer = null;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.A(").append(check).append(')').toString());
        }
    }
    static int closeCalls;

    /**
     * stopped stays true until both streams are obtained and is cleared before the thread starts,
     * so run enters its loop. An IOException from getting a stream propagates, and no thread is
     * started.
     */
    SocketStream(Socket socket, RenderHost host) throws IOException {
        try {
            closed = false;
            oneByte = new byte[1];
            stopped = true;
            writePos = 0;
            readPos = 0;
            this.socket = socket;
            input = this.socket.getInputStream();
            output = this.socket.getOutputStream();
            stopped = false;
            host.startThread(this, -103);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.<init>(").append(socket != null ? "{...}" : "null").append(',')
                    .append(host != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Reads exactly len bytes into buf starting at off, and does nothing once closed. The loop is
     * needed because a single read may return fewer bytes than requested.
     */
    final void readFully(byte[] buf, int len, int off, int check) throws IOException {
        try {
            readCalls++;
            if (closed) return;
            // Any check other than 24955 runs the writer loop on the calling thread before reading.
            if (check != 24955) run();
            int position = 0, bytesRead = 0;
            // position counts the bytes received so far. Each pass asks only for the remainder at
            // the matching offset.
            for (; len > position; position += bytesRead) {
                bytesRead = input.read(buf, off + position, len - position);
                // End of stream (-1) or a zero-length read throws, leaving buf partly filled.
                if (bytesRead <= 0) throw new IOException("EOF");
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.H(").append(buf != null ? "{...}" : "null")
                    .append(',').append(len).append(',').append(off).append(',').append(check).append(')').toString());
        }
    }
    static int readCalls;
    /**
     * Holds the one-byte buffer that readByte reuses for every call. It is created in the
     * constructor.
     */
    private byte[] oneByte;
    static int writeCalls;
    static int[] scratch;
    /**
     * Holds the number of bytes that loadFont copies from the shared scratch buffer into a glyph
     * cache slot.
     */
    static int fontDataLength = 0;
    /**
     * blitScaled and toCp1252Bytes clear this when their check differs from 16 or 9520
     * respectively.
     */
    static String[] labels;

    /**
     * Runs the writer loop until stopped. It sleeps while the buffer is empty and otherwise sends
     * one contiguous slice of pending bytes per pass.
     */
    public final void run() {
        try {
            runCalls++;
            while (!stopped) {
                int chunk, pos;
                synchronized (this) {
                    if (readPos == writePos) {
                        // The wait ends on the notify from sendPacket or from close. Stopped
                        // is checked again afterwards, so a close wakes the thread and ends it.
                        try { wait(); } catch (InterruptedException ignored) {}
                    }
                    if (stopped) return;
                    // When the reader is ahead of the writer,
                    // the pending data wraps, so only the part up to the end of the 5000-byte
                    // array is sent now. For example, readPos 4800 and writePos 100 send 200
                    // bytes first, and the rest goes on the next pass.
                    if (readPos > writePos) chunk = 5000 - readPos;
                    else chunk = writePos - readPos;
                    // The slice start and length are captured inside the lock, so the write below
                    // can proceed while sendPacket keeps appending.
                    pos = readPos;
                }
                if (chunk > 0) {
                    // The socket write happens outside the monitor, so a blocked write does not
                    // stop callers from queueing more bytes.
                    try { output.write(ringBuffer, pos, chunk); }
                    catch (IOException io) { hasError = true; errorMessage = new StringBuffer("Twriter:").append(io).toString(); }
                    // The modulo wraps the position. For example, 4800 + 200 gives 5000, which
                    // becomes 0.
                    readPos = (readPos + chunk) % 5000;
                    // The stream is flushed only once the writer has caught up, so a burst of
                    // queued data is flushed once.
                    try { if (readPos == writePos) output.flush(); }
                    catch (IOException io2) { errorMessage = new StringBuffer("Twriter:").append(io2).toString(); hasError = true; }
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.run(").append(')').toString());
        }
    }
    static int runCalls;

    /**
     * Copies length bytes from data at offset into the ring buffer and wakes the writer. It
     * returns silently once the stream is closed.
     */
    final void sendPacket(int length, boolean check, int offset, byte[] data) throws IOException {
        try {
            writeCalls++;
            if (check) socket = null;
            if (closed) return;
            // The ring buffer is created lazily on the first send. close sets it back to null.
            if (ringBuffer == null) ringBuffer = new byte[5000];
            synchronized (this) {
                for (int i = 0; i < length; i++) {
                    ringBuffer[writePos] = data[offset + i];
                    writePos = (writePos + 1) % 5000;
                    // The writer may run at most 4900 bytes ahead of the reader, which leaves a
                    // gap so the two positions never meet through filling. The byte that triggers
                    // the exception has already been stored and writePos already advanced.
                    if (writePos == (readPos + 4900) % 5000) throw new IOException("buffer overflow");
                }
                // Reached only when every byte fits. It wakes run if run is waiting on an empty
                // buffer.
                notify();
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.I(").append(length)
                    .append(',').append(check).append(',').append(offset).append(',')
                    .append(data != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Produces one byte per char. Chars 1 to 127 and 160 to 255 keep their value, the listed
     * punctuation and letters map into 0x80 to 0x9F, and all others, including '\0', become 63
     * ('?'). For example, 'é' (233) is stored as byte -23, and '€' as -128.
     */
    static final byte[] toCp1252Bytes(String text, int check) {
        try {
            encodeCalls++;
            byte[] buf = new byte[text.length()];
            if (check != 9520) labels = null;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if ((c > '\0' && c <= 127) || (c >= 160 && c <= 255)) {
                    buf[i] = (byte) c;
                } else if (c == '€') buf[i] = -128;
                else if (c == '‚') { buf[i] = -126; }
                else if (c == 'ƒ') { buf[i] = -125; }
                else if (c == '„') { buf[i] = -124; }
                else if (c == '…') { buf[i] = -123; }
                else if (c == '†') { buf[i] = -122; }
                else if (c == '‡') { buf[i] = -121; }
                else if (c == 'ˆ') { buf[i] = -120; }
                else if (c == '‰') { buf[i] = -119; }
                else if (c == 'Š') { buf[i] = -118; }
                else if (c == '‹') { buf[i] = -117; }
                else if (c == 'Œ') { buf[i] = -116; }
                else if (c == 'Ž') { buf[i] = -114; }
                else if (c == '‘') { buf[i] = -111; }
                else if (c == '’') { buf[i] = -110; }
                else if (c == '“') { buf[i] = -109; }
                else if (c == '”') { buf[i] = -108; }
                else if (c == '•') { buf[i] = -107; }
                else if (c == '–') { buf[i] = -106; }
                else if (c == '—') { buf[i] = -105; }
                else if (c == '˜') { buf[i] = -104; }
                else if (c == '™') { buf[i] = -103; }
                else if (c == 'š') { buf[i] = -102; }
                else if (c == '›') { buf[i] = -101; }
                else if (c == 'œ') { buf[i] = -100; }
                else if (c == 'ž') { buf[i] = -98; }
                else if (c == 'Ÿ') { buf[i] = -97; }
                else { buf[i] = 63; }
            }
            return buf;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.F(").append(text != null ? "{...}" : "null")
                    .append(',').append(check).append(')').toString());
        }
    }
    static int encodeCalls;
    static int blitCalls;

    /**
     * Parses name as follows: it is lowercased, a leading "helvetica" or "h" is dropped, a leading
     * "f" sets shifted and a following "d" sets dense. Then ".jf" is stripped, a trailing "b" sets
     * bold, a trailing "p" is removed, and the rest is the point size. For example,
     * "helvetica13b.jf" loads Helvetica 13 bold. Every charset glyph is rendered into the given
     * slot, and the collected bytes are then stored in GlyphCache.fontData[slot].
     */
    static final boolean loadFont(RenderHost host, String name, int variant, int slot) {
        try {
            loadFontCalls++;
            name = name.toLowerCase();
            if (name.startsWith("helvetica")) name = name.substring(9);
            if (name.startsWith("h")) name = name.substring(1);

            boolean dense = false, shifted = false;
            if (name.startsWith("f")) {
                shifted = true; name = name.substring(1);
            }
            if (name.startsWith("d")) {
                dense = true; name = name.substring(1);
            }
            if (name.endsWith(".jf"))
                name = name.substring(0, name.length() - 3);

            boolean bold = false;
            if (name.endsWith("b")) {
                bold = true;
                name = name.substring(0, name.length() - 1);
            }
            if (name.endsWith("p"))
                name = name.substring(0, name.length() - 1);

            // A leftover that is not an integer throws NumberFormatException, which is wrapped
            // like any other runtime failure.
            int size = Integer.parseInt(name);
            Font font = new Font("Helvetica", bold ? Font.BOLD : Font.PLAIN, size);
            FontMetrics metrics = host.getFontMetrics(font);

            // Set before the glyph loop. The copy below uses whatever value it holds after the
            // loop.
            fontDataLength = 855;

            // Glyphs are rendered in charset order with their index. The first failure returns
            // false before this slot's font data is replaced.
            for (int i = 0; i < charset.length(); i++)
                if (!GlyphRenderer.renderGlyph(metrics, charset.charAt(i), i, dense, font, host, slot, -30014))
                    return false;

            // The first fontDataLength bytes of the shared scratch buffer are copied into this slot,
            // so the buffer can be reused by the next load.
            GlyphCache.fontData[slot] = new byte[fontDataLength];
            for (int j = 0; j < fontDataLength; j++)
                GlyphCache.fontData[slot][j] = ErrorWrapper.scratchBuffer[j];

            // Each nested load replaces fontData[slot] again. For example, with flags[slot] true,
            // "h12" at variant 0 loads plain 12, then "f12p" at variant 1, which in turn loads
            // "d12p". The slot ends with the dense data.
            if (variant == (bold ? 1 : 0) && FlagTable.flags[slot]) {
                FlagTable.flags[slot] = false;
                if (!loadFont(host, "f" + size + "p", 1, slot)) return false;
            }
            if (shifted && !FlagTable.flags[slot]) {
                FlagTable.flags[slot] = false;
                if (!loadFont(host, "d" + size + "p", variant, slot)) return false;
            }
            return true;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.C(").append(host != null ? "{...}" : "null")
                    .append(',').append(name != null ? "{...}" : "null")
                    .append(',').append(variant).append(',').append(slot).append(')').toString());
        }
    }
    static int loadFontCalls;
    /**
     * The position of each character in this string is the glyph index passed to the renderer.
     */
    static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:\'@#~,<.>/?\\| ";

    /**
     * Tells whether c is one of four separator characters, gated by check.
     */
    static final boolean isSafeNameChar(int check, char c) {
        try {
            charCalls++;
            // Any check of -114 or more gives false. Otherwise only no-break space, space,
            // underscore and hyphen are accepted.
            if (check >= -114) return false;
            if (c == '\u00a0' || c == ' ' || c == '_' || c == '-') return true;
            return false;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.E(").append(check).append(',').append(c).append(')').toString());
        }
    }

    /**
     * Blocks until one byte arrives and returns it as 0 to 255, or returns 0 after close. End of
     * stream throws IOException from readFully.
     */
    final int readByte(boolean check) throws IOException {
        try {
            readByteCalls++;
            if (closed) return 0;
            // A check of 24955 keeps readFully from calling run on this thread.
            readFully(oneByte, 1, 0, 24955);
            if (!check) writePos = 60;
            // The mask turns the signed byte into an unsigned value, so byte -1 becomes 255.
            return oneByte[0] & 255;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, new StringBuffer("fa.G(").append(check).append(')').toString());
        }
    }
    static int readByteCalls;
}
