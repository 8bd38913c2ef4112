/*
 * Streams mixed audio to an IntSink target and, through static helpers, draws font glyphs into a
 * byte table and reads input bytes. tick drives the audio side: it charges elapsed time to budget
 * through reduceBudget, then fills the sink with mixBlock and step, raising level and resetting
 * when the sink runs short, and waiting 2000 ms after stalls or failures. mixBlock services the
 * target's sub-sinks through eight priority buckets filled by addToBucket whenever budget runs
 * out. close removes this object from FlagTable.activeTask and stops that task once neither slot
 * holds a renderer. close then sets closed and nulls buffer, so later ticks return at once.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Buffers audio in 256-sample blocks through mixBlock and a target IntSink; the static
 * renderGlyph draws characters into ErrorWrapper.scratchBuffer.
 */
class GlyphRenderer {
    /**
     * Counts calls of fetchBytes; readCount below counts the bytes readByte actually reads.
     */
    static int fetchCount;
    static int readCount;

    private boolean closed = false;
    /**
     * Time up to which tick has charged elapsed time to budget. Each drained 256-sample block
     * moves it by 256000 / Face.sampleRate ms, e.g. 11 at 22050 Hz, and mixBlock resets it to the
     * current time after each written block.
     */
    private long nextTick = Clock.currentTime(72);
    /**
     * Samples left before mixBlock services the bucket queue again; reduceBudget and mixBlock
     * clamp it at zero.
     */
    private int budget;
    /**
     * Fill target relative to offset; each settle in tick sets it to the smaller of the last two
     * windows' largest drops.
     */
    private int mark;
    private int peak;
    /**
     * Largest drop recorded in the previous settle window, compared against the current peak.
     */
    private int pendingMax;
    /**
     * Buffered count seen at the end of the last full tick, used to measure the next drop.
     */
    private int lastBufferedFrames;
    /**
     * Size handed to setLevel. It grows by 1024 per shortfall, up to 16384, and getBufferedFrames
     * here reports it.
     */
    int level;
    /**
     * Set after each re-level so the next settle only clears itself and skips the stall check and
     * the mark update, when controlFlag is zero.
     */
    private boolean dirty;
    /**
     * While nonzero, tick returns until this time passes, then re-levels the sink and clears it.
     */
    private long deadline;
    /**
     * Total voice count at which mixBlock stops servicing buckets for the current block.
     */
    private int bucketLimit = 32;
    int offset;
    /**
     * Time of the next settle; each settle pushes it 2000 ms ahead.
     */
    private long timer;
    /**
     * Receives every mixed block and every skip count; replaced only through setTarget with the
     * matching check.
     */
    private IntSink target;
    /**
     * Eight singly linked buckets chained through IntSink.nextInBucket; heads and tails must stay in
     * step, and an entry's bucket is priority >> 5.
     */
    private IntSink[] bucketHeads;
    private IntSink[] bucketTails;
    /**
     * Block buffer that mixBlock clears and hands on; tick returns early while it is null, and
     * close nulls it.
     */
    int[] buffer;

    /**
     * Each of these counters is incremented once per call of the method it is named after.
     */
    static int tickCount;
    static int attachCount;
    static int closeCount;
    static int addCount;
    static int setTargetCount;
    static int reduceCount;
    static int renderCount;
    static int setLevelCount;
    static int stepCount;
    static int resetCount;
    static int getBufferedFramesCount;

    /**
     * Synchronized like tick and close, so a new target never takes effect in the middle of a tick
     * or a mix.
     */
    final synchronized void setTarget(IntSink sink, int check) {
        try {
            // Any check value other than 16777215 returns without changing target.
            if (check != 16777215) return;
            setTargetCount++;
            target = sink;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.K(" + (sink != null ? "{...}" : "null") + ',' + check + ')');
        }
    }

    /**
     * Drains elapsed time first, then fills up to fillMark in 256-sample blocks; after close has run
     * it returns at once.
     */
    final synchronized void tick(byte check) {
        // controlFlag is read once per call. With it zero, each loop below starts at its test;
        // otherwise the first pass goes straight to the loop body.
        int controlFlag = client.controlFlag;
        try {
            tickCount++;
            if (closed) return;
            long now = Clock.currentTime(107);

            try {
                boolean atTest;
                // When more than 6000 ms behind, nextTick jumps to now - 6000, so the drain below
                // covers at most about 1000 ms, e.g. about 91 blocks at 22050 Hz.
                if (this.nextTick + 6000L < now) {
                    this.nextTick = now - 6000L;
                    atTest = controlFlag == 0;
                } else {
                    atTest = true;
                }
                while (true) {
                    if (atTest) {
                        if (this.nextTick + 5000L >= now) break;
                        atTest = false;
                        continue;
                    }
                    // Check 79 is above 32, so reduceBudget leaves setTarget alone; the 256
                    // samples go to target.skipSamples when a target is set.
                    this.reduceBudget((byte) 79, 256);
                    this.nextTick += 256000 / Face.sampleRate;
                    now = Clock.currentTime(69);
                    atTest = true;
                }
            } catch (Exception e1) {
                // A failure while draining drops the backlog, so the next tick does not try to
                // drain the same time again.
                this.nextTick = now;
            }
            try {
                if (buffer == null) return;

                // After a stall or failure, nothing is written until the deadline passes; then the
                // sink is re-levelled at the current level and dirty is set.
                if (deadline != 0L) {
                    if (deadline > now) return;
                    this.setLevel(level);
                    deadline = 0L;
                    dirty = true;
                }
                // Taken after the drain, so the drop measured below includes what the sink
                // consumed since the last tick.
                int buffered = this.getBufferedFrames();
                // peak keeps the largest drop in buffered frames since the last settle.
                if (lastBufferedFrames - buffered > peak) {
                    peak = lastBufferedFrames - buffered;
                }
                int fillMark = mark + offset;
                // Throws ArithmeticException when (check - 31) / 48 is zero, i.e. check from -16 to
                // 78; the catch below then resets and waits 2000 ms.
                int unused = 71 % ((check - 31) / 48);
                // Caps fillMark at 16128 so that fillMark + 256 never exceeds the 16384 ceiling.
                if (fillMark + 256 > 16384) fillMark = 16128;

                boolean startAtTest;
                // A level below fillMark + 256 grows by 1024 (e.g. 2048 to 3072), capped at 16384;
                // the sink is reset and re-levelled, and buffered restarts at 0.
                if (level < fillMark + 256) {
                    level += 1024;
                    if (level > 16384) level = 16384;
                    this.reset();
                    this.setLevel(level);
                    buffered = 0;
                    dirty = true;
                    // If level is still short, fillMark drops to level - 256 and mark is rebased so
                    // that mark + offset equals it.
                    if (fillMark + 256 > level) {
                        fillMark = level - 256;
                        mark = fillMark - offset;
                        startAtTest = controlFlag == 0;
                    } else {
                        startAtTest = true;
                    }
                } else {
                    startAtTest = true;
                }
                boolean atTest = startAtTest;
                // Writes 256-sample blocks until buffered reaches fillMark.
                while (true) {
                    if (atTest) {
                        if (buffered >= fillMark) {
                            // Settles at most once per 2000 ms window, then remembers the buffered
                            // count for the next drop.
                            if (timer < now) {
                                settle: {
                                    if (dirty) {
                                        dirty = false;
                                        if (controlFlag == 0) break settle;
                                    }
                                    // If buffered did not drop in this window or the previous one,
                                    // the sink is reset and tick waits 2000 ms.
                                    if (peak == 0 && pendingMax == 0) {
                                        this.reset();
                                        deadline = 2000L + now;
                                        return;
                                    }
                                    // E.g. pendingMax 512 and peak 768 give mark 512 and
                                    // pendingMax 768, so mark follows the smaller of the two most
                                    // recent drops.
                                    mark = Math.min(pendingMax, peak);
                                    pendingMax = peak;
                                }
                                timer = 2000L + now;
                                peak = 0;
                            }
                            lastBufferedFrames = buffered;
                            return;
                        }
                        atTest = false;
                    } else {
                        // Each pass mixes one block into buffer, counts it as buffered and then
                        // calls step.
                        this.mixBlock(buffer, 256);
                        buffered += 256;
                        this.step();
                        atTest = true;
                    }
                }
            } catch (Exception e2) {
                // Any failure while filling resets the sink and blocks filling for 2000 ms through
                // deadline.
                this.reset();
                deadline = 2000L + now;
            }
        } catch (RuntimeException e3) {
            throw ErrorWrapper.wrap(e3, "lb.H(" + check + ')');
        }
    }

    void attach(Component component) throws Exception {
        try {
            attachCount++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.B(" + (component != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Hands data, name and size to client.decodeBytes and returns its result unchanged.
     */
    static final byte[] fetchBytes(byte[] data, int size, String name, int check) {
        try {
            fetchCount++;
            // A nonzero check returns null without decoding.
            if (check != 0) return null;
            return client.decodeBytes(null, data, name, true, size);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.L(" + (data != null ? "{...}" : "null") + ',' + size + ',' + (name != null ? "{...}" : "null") + ',' + check + ')');
        }
    }

    /**
     * Runs synchronized with tick, so no tick can be filling while buffer is dropped.
     */
    final synchronized void close(int check) {
        int controlFlag = client.controlFlag;
        try {
            // Clears this object from both renderer slots of the active task; if neither slot
            // still holds a renderer, the task is asked to stop and polled every 50 ms until it no
            // longer runs, then released.
            if (FlagTable.activeTask != null) {
                boolean allNull = true;
                int slot = 0;
                boolean atSlotTest = controlFlag == 0;
                while (true) {
                    if (atSlotTest) {
                        if (slot >= 2) {
                            if (allNull) {
                                FlagTable.activeTask.stopRequested = true;
                                boolean atWaitTest = controlFlag == 0;
                                while (true) {
                                    if (atWaitTest) {
                                        if (!FlagTable.activeTask.running) {
                                            FlagTable.activeTask = null;
                                            break;
                                        }
                                        atWaitTest = false;
                                    } else {
                                        FlagTable.sleep(50L, (byte) 6);
                                        atWaitTest = true;
                                    }
                                }
                            }
                            break;
                        }
                        atSlotTest = false;
                    } else {
                        if (FlagTable.activeTask.renderers[slot] == this) {
                            FlagTable.activeTask.renderers[slot] = null;
                        }
                        if (FlagTable.activeTask.renderers[slot] != null) {
                            allNull = false;
                        }
                        slot++;
                        atSlotTest = true;
                    }
                }
            }
            // The sink is reset whether or not an active task existed.
            closeCount++;
            this.reset();
            if (check != 0) {
                // Takes 59 off budget and passes 59 to target.skipSamples; reduceBudget's check 76 is
                // above 32, so setTarget is not called.
                this.reduceBudget((byte) 76, 59);
            }
            // closed makes every later tick return before touching the sink; buffer is nulled as
            // well.
            closed = true;
            buffer = null;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.G(" + check + ')');
        }
    }

    /**
     * Returns the next input byte as an unsigned value 0 to 255, e.g. stored byte -1 gives 255,
     * and advances Face.readPosition by one. A true check returns 82 without reading or advancing.
     */
    static final int readByte(boolean check) {
        try {
            if (check) return 82;
            readCount++;
            int b = FlagTable.inputData[Face.readPosition] & 0xFF;
            Face.readPosition++;
            return b;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.N(" + check + ')');
        }
    }

    private final void reduceBudget(byte check, int amount) {
        try {
            reduceCount++;
            // Budget never stays below zero; with a target, the full amount still goes to
            // skipSamples.
            budget = budget - amount;
            if (check <= 32) this.setTarget(null, 110);
            if (budget < 0) budget = 0;
            if (target == null) return;
            target.skipSamples(amount);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.I(" + check + ',' + amount + ')');
        }
    }

    /**
     * Appends sink at the tail of its priority bucket. It never clears sink.nextInBucket, so
     * callers pass entries whose link is null; mixBlock clears each link when it unlinks an entry.
     */
    private final void addToBucket(int check, IntSink sink, int priority) {
        try {
            addCount++;
            int bucket = priority >> 1031278181;
            IntSink tail = bucketTails[bucket];
            // An empty bucket takes sink as its head; the tail is set below in both cases.
            if (tail == null) {
                bucketHeads[bucket] = sink;
                if (client.controlFlag != 0) tail.nextInBucket = sink;
            } else {
                tail.nextInBucket = sink;
            }
            // Only check 11975 moves the tail and stores priority in sink.priority; every caller
            // here passes it.
            if (check != 11975) return;
            bucketTails[bucket] = sink;
            sink.priority = priority;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.M(" + check + ',' + (sink != null ? "{...}" : "null") + ',' + priority + ')');
        }
    }

    /**
     * Draws ch white on black and trims it to lit pixels. Writes a nine-byte header at glyph * 9
     * and appends the pixels at SocketStream.fontDataLength. Returns false if no image is made, the
     * grab is interrupted or check is not -30014.
     */
    static final boolean renderGlyph(FontMetrics metrics, char ch, int glyph, boolean drawTwice, Font font, RenderHost host, int fontSlot, int check) {
        int controlFlag = client.controlFlag;
        try {
            renderCount++;
            // The character's advance width, stored unchanged as header byte 7.
            int advance = metrics.charWidth(ch);
            int imgWidth = advance;

            if (drawTwice) {
                try {
                    // These characters get one extra column so the second draw at x = 1 stays
                    // inside the image.
                    if (ch == 'f' || ch == 't' || ch == 'w' || ch == 'v' || ch == 'k' || ch == 'x'
                            || ch == 'y' || ch == 'A' || ch == 'V' || ch == 'W') {
                        imgWidth++;
                    }
                    if (ch == '/') drawTwice = false;
                } catch (Exception e2) {}
            }

            int top = metrics.getMaxAscent();
            int totalHeight = metrics.getMaxAscent() + metrics.getMaxDescent();
            int lineHeight = metrics.getHeight();

            // The image is sized to cover full ascent and descent, so every glyph of the font fits
            // the same height.
            Image img = host.createImage(imgWidth, totalHeight);
            if (img == null) return false;

            Graphics g = img.getGraphics();
            // A black background means any pixel with a nonzero RGB value belongs to the drawn
            // glyph.
            g.setColor(Color.black);
            g.fillRect(0, 0, imgWidth, totalHeight);
            g.setColor(Color.white);
            g.setFont(font);
            g.drawString(String.valueOf(ch), 0, top);
            if (drawTwice) {
                g.drawString(String.valueOf(ch), 1, top);
            }

            // Pixels are grabbed row by row, imgWidth per row, so pixel (col, row) sits at row *
            // imgWidth + col.
            int[] pixels = new int[imgWidth * totalHeight];
            PixelGrabber grabber = new PixelGrabber(img, 0, 0, imgWidth, totalHeight, pixels, 0, imgWidth);
            try {
                grabber.grabPixels();
            } catch (InterruptedException e3) {
                return false;
            }
            img.flush();
            img = null;

            // bounding box of the lit pixels
            int leftBound = 0;
            int topBound = 0;
            int rightBound = imgWidth;
            int bottomBound = totalHeight;

            {
                // Scans rows downward; with controlFlag zero it stops at the first row holding a
                // lit pixel, which becomes topBound.
                int row = 0;
                boolean atRowTest = controlFlag == 0;
                outer: while (true) {
                    if (!atRowTest) {
                        int col = 0;
                        boolean atColTest = controlFlag == 0;
                        while (true) {
                            if (atColTest) {
                                if (col >= imgWidth) {
                                    row++;
                                    atRowTest = true;
                                    continue outer;
                                }
                                atColTest = false;
                                continue;
                            }
                            if ((pixels[row * imgWidth + col] & 0xFFFFFF) != 0) {
                                topBound = row;
                                if (controlFlag == 0) break;
                            }
                            col++;
                            atColTest = true;
                        }
                    } else if (row < totalHeight) {
                        atRowTest = false;
                        continue;
                    }
                    break;
                }
            }

            {
                // Scans columns from the left; the first column with a lit pixel becomes
                // leftBound.
                int col = 0;
                boolean atColTest = controlFlag == 0;
                outer: while (true) {
                    if (!atColTest) {
                        int row = 0;
                        boolean atRowTest = controlFlag == 0;
                        while (true) {
                            if (atRowTest) {
                                if (row >= totalHeight) {
                                    col++;
                                    atColTest = true;
                                    continue outer;
                                }
                                atRowTest = false;
                                continue;
                            }
                            if ((pixels[row * imgWidth + col] & 0xFFFFFF) != 0) {
                                leftBound = col;
                                if (controlFlag == 0) break;
                            }
                            row++;
                            atRowTest = true;
                        }
                    } else if (col < imgWidth) {
                        atColTest = false;
                        continue;
                    }
                    break;
                }
            }

            {
                // Scans rows upward from the bottom; bottomBound is one past the last lit row.
                int row = totalHeight - 1;
                boolean atRowTest = controlFlag == 0;
                outer: while (true) {
                    if (!atRowTest) {
                        int col = 0;
                        boolean atColTest = controlFlag == 0;
                        while (true) {
                            if (atColTest) {
                                if (col >= imgWidth) {
                                    row--;
                                    atRowTest = true;
                                    continue outer;
                                }
                                atColTest = false;
                                continue;
                            }
                            if ((pixels[row * imgWidth + col] & 0xFFFFFF) != 0) {
                                bottomBound = row + 1;
                                if (controlFlag == 0) break;
                            }
                            col++;
                            atColTest = true;
                        }
                    } else if (row >= 0) {
                        atRowTest = false;
                        continue;
                    }
                    break;
                }
            }

            {
                // Scans columns from the right; rightBound is one past the last lit column, e.g.
                // lit columns 2 to 7 give leftBound 2, rightBound 8 and width 6.
                int col = imgWidth - 1;
                boolean atColTest = controlFlag == 0;
                outer: while (true) {
                    if (!atColTest) {
                        int row = 0;
                        boolean atRowTest = controlFlag == 0;
                        while (true) {
                            if (atRowTest) {
                                if (totalHeight <= row) {
                                    col--;
                                    atColTest = true;
                                    continue outer;
                                }
                                atRowTest = false;
                                continue;
                            }
                            if ((pixels[row * imgWidth + col] & 0xFFFFFF) != 0) {
                                rightBound = col + 1;
                                if (controlFlag == 0) break;
                            }
                            row++;
                            atRowTest = true;
                        }
                    } else if (col >= 0) {
                        atColTest = false;
                        continue;
                    }
                    break;
                }
            }

            // nine-byte header per glyph slot, the pixel bytes follow at the current offset
            ErrorWrapper.scratchBuffer[glyph * 9] = (byte) (SocketStream.fontDataLength / 16384);
            // Bytes 0-2 record fontDataLength before this glyph's pixels; byte 0 is
            // fontDataLength / 16384, e.g. 20000 gives 1. Every header value is cast to byte, so
            // values above 127 read back negative.
            ErrorWrapper.scratchBuffer[glyph * 9 + 1] = (byte) BitMask.bitAnd(SocketStream.fontDataLength / 128, 127);
            ErrorWrapper.scratchBuffer[glyph * 9 + 2] = (byte) BitMask.bitAnd(127, SocketStream.fontDataLength);
            // Bytes 3 and 4 hold the lit box's width and height, byte 5 its left offset, and byte
            // 6 the height above the box top up to the baseline, e.g. ascent 12 and topBound 3
            // give 9.
            ErrorWrapper.scratchBuffer[glyph * 9 + 3] = (byte) (rightBound - leftBound);
            ErrorWrapper.scratchBuffer[glyph * 9 + 4] = (byte) (bottomBound - topBound);
            ErrorWrapper.scratchBuffer[glyph * 9 + 5] = (byte) leftBound;
            ErrorWrapper.scratchBuffer[glyph * 9 + 6] = (byte) (top - topBound);
            ErrorWrapper.scratchBuffer[glyph * 9 + 7] = (byte) advance;
            // Any other check leaves byte 8 and the pixels unwritten.
            if (check != -30014) return false;
            // The font's line height goes in the last header byte.
            ErrorWrapper.scratchBuffer[glyph * 9 + 8] = (byte) lineHeight;

            {
                // Copies the box row by row; fontDataLength grows by width times height, e.g. 6 by
                // 9 adds 54.
                int row = topBound;
                boolean atRowTest = controlFlag == 0;
                while (true) {
                    if (atRowTest) {
                        if (row >= bottomBound) return true;
                        atRowTest = false;
                        continue;
                    }
                    int col = leftBound;
                    boolean atColTest = controlFlag == 0;
                    while (true) {
                        if (atColTest) {
                            if (col >= rightBound) {
                                row++;
                                atRowTest = true;
                                break;
                            }
                            atColTest = false;
                            continue;
                        }
                        // Keeps the low eight bits, the blue channel of the grabbed default RGB
                        // pixel; with white drawn on black this is the coverage level from 0 to
                        // 255.
                        int pixel = 0xFF & pixels[row * imgWidth + col];
                        // Partial coverage marks the font slot as smoothed; nothing here clears
                        // the flag.
                        if (pixel > 30 && pixel < 230) FlagTable.smoothGlyphs[fontSlot] = true;
                        // Pixel bytes are appended at the shared end offset, so glyphs rendered
                        // one after another lie back to back.
                        ErrorWrapper.scratchBuffer[SocketStream.fontDataLength++] = (byte) pixel;
                        col++;
                        atColTest = true;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.F(" + (metrics != null ? "{...}" : "null") + ',' + ch + ',' + glyph + ',' + drawTwice + ',' + (font != null ? "{...}" : "null") + ',' + (host != null ? "{...}" : "null") + ',' + fontSlot + ',' + check + ')');
        }
    }

    void setLevel(int level) throws Exception {
        try {
            setLevelCount++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.A(" + level + ')');
        }
    }

    /**
     * Clears count samples (twice as many ints when Flags.stereo) and charges them to budget.
     * Once budget is spent, it services the target's bucket queue before the block goes to
     * writeBlock.
     */
    private final void mixBlock(int[] buffer, int count) {
        int end = count;
        if (Flags.stereo) end = count * 2;
        // Clears count samples, or count * 2 in stereo, where interleaved channels take twice the
        // room.
        ArrayUtil.clear(buffer, 0, end);
        budget = budget - count;

        if (target != null && budget <= 0) {
            // Refills budget by a sixteenth of the sample rate, e.g. 22050 >> 4 = 1378 samples
            // before the next service.
            budget += Face.sampleRate >> 4;
            RenderHost.disableSinks(-13937, target);
            // The target enters its bucket at its own base priority; its sub-sinks are queued as
            // it is processed.
            this.addToBucket(11975, target, target.getBasePriority());
            // total sums voice counts against bucketLimit; active holds one bit per bucket still
            // to visit, all eight at first; maxPriority counts down from 7.
            int total = 0;
            int active = 255;
            int maxPriority = 7;

            outer:
            while (active != 0) {
                int priority;
                int bonus;
                // Once maxPriority is negative, the lower buckets are revisited with a growing
                // bonus: -1 to -4 visit buckets 3 to 0 with bonus 1, and -5 to -8 visit them with
                // bonus 2.
                if (maxPriority < 0) {
                    priority = maxPriority & 3;
                    bonus = -(maxPriority >> 2);
                } else {
                    priority = maxPriority;
                    bonus = 0;
                }

                // Visits bucket priority and, four higher, bucket priority + 4 with bonus one
                // larger, e.g. priority 3 visits buckets 3 and 7 with bonus 0 and 1.
                for (int mask = (active >>> priority) & 0x11111111; mask != 0; mask >>>= 4) {
                    if ((mask & 1) != 0) {
                        // The bucket is marked done before its walk; an entry skipped below marks
                        // it active again.
                        active &= ~(1 << priority);
                        IntSink prev = null;
                        IntSink sink = bucketHeads[priority];

                        while (sink != null) {
                            Filter filter = sink.filter;
                            // An entry whose filter has already consumed more than bonus waits for
                            // a later pass with a larger bonus.
                            if (filter == null || filter.consumed <= bonus) {
                                // process a bucket entry
                                sink.enabled = true;
                                int weight = sink.getVoiceCount();
                                total += weight;
                                if (filter != null) filter.consumed += weight;
                                // Reaching bucketLimit ends servicing at once; entries still
                                // queued are unlinked by the cleanup loop below.
                                if (total >= bucketLimit) break outer;

                                IntSink next = sink.firstSubSink();
                                if (next != null) {
                                    int scale = sink.priority;
                                    while (next != null) {
                                        // Children are queued at a priority scaled by the
                                        // parent's, e.g. priority 200 and base 128 give 100, which
                                        // is bucket 3.
                                        addToBucket(11975, next, (scale * next.getBasePriority()) >> 8);
                                        next = sink.nextSubSink();
                                    }
                                }

                                // Unlinks the processed entry, moving head or tail when it sat at
                                // either end.
                                IntSink nextInBucket = sink.nextInBucket;
                                sink.nextInBucket = null;

                                if (prev == null) {
                                    bucketHeads[priority] = nextInBucket;
                                } else {
                                    prev.nextInBucket = nextInBucket;
                                }
                                if (nextInBucket == null) {
                                    bucketTails[priority] = prev;
                                }
                                sink = nextInBucket;
                            } else {
                                active |= 1 << priority;
                                prev = sink;
                                sink = sink.nextInBucket;
                            }
                        }
                    }
                    priority += 4;
                    bonus++;
                }
                maxPriority--;
            }

            // Empties every bucket and clears all bucket links, so no entry carries over into the
            // next call.
            for (int bucket = 0; bucket < 8; bucket++) {
                IntSink head = bucketHeads[bucket];
                bucketTails[bucket] = bucketHeads[bucket] = null;
                while (head != null) {
                    IntSink next = head.nextInBucket;
                    head.nextInBucket = null;
                    head = next;
                }
            }
        }

        // Clamps budget, which can go below zero when a block is larger than the remaining budget
        // and no service runs.
        if (budget < 0) {
            budget = 0;
        }

        if (target != null) {
            // The target is given count samples, though in stereo count * 2 ints were cleared.
            target.writeBlock(buffer, 0, count);
        }

        // Resets nextTick to now, so the drain in tick counts only time passed since the last
        // written block.
        nextTick = Clock.currentTime(126);
    }

    void step() throws Exception {
        try {
            stepCount++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.E(" + ')');
        }
    }

    int getBufferedFrames() throws Exception {
        try {
            getBufferedFramesCount++;
            return level;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.D(" + ')');
        }
    }

    /**
     * Called by tick after shortfalls, stalls and failures, and by close; here it only counts the
     * call.
     */
    void reset() {
        try {
            resetCount++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "lb.C(" + ')');
        }
    }

    /**
     * dirty starts true, so the first settle in tick skips the stall check; both bucket arrays
     * hold eight entries.
     */
    public GlyphRenderer() {
        pendingMax = 0;
        budget = 0;
        lastBufferedFrames = 0;
        peak = 0;
        dirty = true;
        deadline = 0L;
        bucketHeads = new IntSink[8];
        bucketTails = new IntSink[8];
        timer = 0L;
    }
}
