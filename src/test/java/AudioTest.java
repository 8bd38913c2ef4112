/*
 * Checks the audio chain from AudioSource through SoundMixer and its SampleNodes to SoundOutput's
 * byte buffers, and the AudioTask thread that AudioPlayer registers with. The tests share statics,
 * which resetStatics puts back after each one. Private SoundMixer and SoundOutput state is reached
 * through reflection. Tests that start the task run under a separate-thread timeout, so a task
 * that never stops fails instead of hanging.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AudioTest {

    @AfterEach
    void resetStatics() {
        Flags.stereo = false;
        FlagTable.inputData = null;
        Face.readPosition = 0;
        // Setting stopRequested ends a leftover task's loop after its current sleep, and clearing
        // the static lets the next create start a new task.
        if (FlagTable.activeTask != null) {
            FlagTable.activeTask.stopRequested = true;
            FlagTable.activeTask = null;
        }
    }

    // SoundMixer has no queueing entry of its own: its private insertSorted puts the node in.
    private static void queue(SoundMixer mixer, PendingNode node) throws Exception {
        Field queue = SoundMixer.class.getDeclaredField("delayQueue");
        queue.setAccessible(true);
        Method insert = SoundMixer.class.getDeclaredMethod("insertSorted", LinkNode.class, PendingNode.class);
        insert.setAccessible(true);
        insert.invoke(mixer, ((BitMask) queue.get(mixer)).sentinel.next, node);
    }

    // a mono frame as SoundOutput stored it for the device
    private static int frame(SoundOutput out, int index, int frame) throws Exception {
        Field buffers = SoundOutput.class.getDeclaredField("audioBuffers");
        buffers.setAccessible(true);
        byte[] bytes = ((byte[][]) buffers.get(out))[index];
        // The high byte keeps its sign through the short cast, e.g. bytes 0x34, 0x12 give 0x1234
        // and 0xFF, 0xFF give -1.
        return (short) (bytes[frame * 2] & 0xff | bytes[frame * 2 + 1] << 8);
    }

    // Waits for the task to write the buffer's first block and returns its first frames, read under
    // the player's lock, which tick holds while it writes. close also holds that lock while it waits
    // for the task to stop, so a tick left waiting on the test's lock is let through before returning.
    private static int[] waitForFrames(AudioPlayer player, SoundOutput out, int index, int count) throws Exception {
        int[] frames = new int[count];
        // Up to 500 polls of 10 ms, about five seconds, stopping once frame 0 is nonzero, so a
        // buffer whose first frame is 0 polls the whole time.
        for (int i = 0; i < 500 && frames[0] == 0; i++) {
            Thread.sleep(10);
            synchronized (player) {
                for (int f = 0; f < count; f++)
                    frames[f] = frame(out, index, f);
            }
        }
        Thread.sleep(50);
        return frames;
    }

    @Test
    void mixerWritesScaledSourcesSkipsOnFlushAndEvaluatesPendingNodesAtTheirSample() throws Exception {
        SoundMixer mixer = new SoundMixer();
        mixer.addSource(new AudioSource(22050, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}), 22050, 3);
        int[] block = new int[4];
        mixer.writeBlock(block, 0, 2);
        // Skipping 2 passes over samples 3 and 4, so the second block starts at 5: 5 × 3 = 15.
        mixer.skipSamples(2);
        mixer.writeBlock(block, 2, 2);
        assertArrayEquals(new int[] {3, 6, 15, 18}, block);

        int[] out = new int[4];
        int[] writtenAtEvaluate = new int[2];
        int[] executed = new int[1];
        PendingNode node = new PendingNode() {
            int calls;

            int evaluate(SoundMixer m) {
                writtenAtEvaluate[calls] = (int) Arrays.stream(out).filter(v -> v != 0).count();
                return calls++ == 0 ? 2 : -1;
            }

            void execute() {
                executed[0]++;
            }
        };
        // With delay 1 the first evaluate comes after 1 sample; returning 2 brings the next one 2
        // samples later, at 3, and after it returns -1 the node has run execute once and left the
        // queue.
        node.delay = 1;
        queue(mixer, node);
        mixer.writeBlock(out, 0, 4);
        assertArrayEquals(new int[] {21, 24, 27, 30}, out);
        assertArrayEquals(new int[] {1, 3}, writtenAtEvaluate);
        assertEquals(1, executed[0]);
        assertNull(node.next);

        mixer.firstSubSink().enabled = false;
        int[] quiet = new int[1];
        // A disabled source writes nothing yet still advances: sample 11 goes by silently, so the
        // next block gets 12 × 3 = 36.
        mixer.writeBlock(quiet, 0, 1);
        assertEquals(0, quiet[0]);
        mixer.firstSubSink().enabled = true;
        mixer.writeBlock(quiet, 0, 1);
        assertEquals(36, quiet[0]);
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void playerTicksMixedBlocksToTheDeviceUpToTheVoiceLimitAndCloseStopsTheTask() throws Exception {
        SoundMixer mixer = new SoundMixer();
        byte[] ones = new byte[256];
        Arrays.fill(ones, (byte) 1);
        for (int i = 0; i < 33; i++)
            mixer.addSource(new AudioSource(22050, ones), 22050, 256);
        SoundOutput device = new SoundOutput();
        // With no task yet, create opens buffer 0 at threshold 2048, starts the task and puts the
        // player in slot 0.
        AudioPlayer player = AudioPlayer.create(device, null, 0, 2048);
        AudioTask task = FlagTable.activeTask;
        assertSame(player, task.renderers[0]);
        // Target and offset change under the player's lock, the one tick holds, so the task sees
        // both or neither.
        synchronized (player) {
            player.setTarget(mixer, 16777215);
            player.offset = 512;
        }
        // 32 voices of 1 << 8 each, the upper 16 of 24 bits stored: the 33rd is past bucketLimit
        int[] expected = new int[257];
        // 32 × 256 = 8192 keeps 32 after dropping 8 bits, in each of the 256 frames the sources
        // fill; frame 256 comes after they end and stays 0.
        Arrays.fill(expected, 0, 256, 32);
        assertArrayEquals(expected, waitForFrames(player, device, 0, 257));
        assertTrue(task.running);

        // Closing the only player stops the task and waits for it, so activeTask is null and
        // running false on return.
        player.close(0);
        assertNull(FlagTable.activeTask);
        assertFalse(task.running);
        device.openBuffer(-18323, 2048, 0);
    }

    @Test
    void soundOutputClampsSamplesStoresTheUpper16BitsLowByteFirstAndCloses() throws Exception {
        SoundOutput out = new SoundOutput();
        assertThrows(IllegalArgumentException.class, () -> out.initialize(null, false, 7999, (byte) 93));
        assertThrows(IllegalArgumentException.class, () -> out.initialize(null, false, 48001, (byte) 93));
        out.initialize(null, false, 8000, (byte) 93);
        out.openBuffer(-18323, 4096, 0);
        assertEquals(0, out.getBufferedFrames((byte) -53, 0));
        int[] block = new int[256];
        // Samples are 24-bit and the upper 16 bits are kept: 0x123456 stores 0x1234, values past
        // 0x7fffff or below -0x800000 clamp to the 16-bit ends, and -256 becomes -1.
        block[0] = 0x123456;
        block[1] = 0x7fffff + 5;
        block[2] = -0x900000;
        block[3] = -256;
        out.writeSamples(0, block);
        assertEquals(0x1234, frame(out, 0, 0));
        assertEquals(0x7fff, frame(out, 0, 1));
        assertEquals(-0x8000, frame(out, 0, 2));
        assertEquals(-1, frame(out, 0, 3));
        // The device plays meanwhile, so between 1 and 256 of the written frames stay ahead of the
        // cursor.
        int free = out.getBufferedFrames((byte) -53, 0);
        assertTrue(free > 0 && free <= 256, "frames ahead of the play cursor: " + free);
        out.closeBuffer((byte) 53, 0);
        out.openBuffer(-18323, 4096, 0);
    }

    @Test
    void fillSamplesWritesEachSourceSampleTwice() {
        int[] src = new int[256];
        for (int i = 0; i < 256; i++)
            src[i] = i + 1;
        int[] dst = new int[20];
        // A step of 128 advances half a source sample per frame and 3 << 8 starts at src[3] = 4,
        // so from dst[1] each value appears twice, ending with a single 13; dst[0] stays 0.
        Viewport.fillSamples(128, src, -10182, 1, -19, 0, dst, 3 << 8);
        assertArrayEquals(new int[] {0, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13}, dst);
    }

    @Test
    void readByteReadsInputDataUnsignedAndMovesOn() {
        // (byte) 200 is stored as -56, so readByte must mask it to return 200.
        FlagTable.inputData = new byte[] {(byte) 200, 7};
        assertEquals(200, GlyphRenderer.readByte(false));
        assertEquals(7, GlyphRenderer.readByte(false));
        assertEquals(2, Face.readPosition);
        assertThrows(Viewport.class, () -> GlyphRenderer.readByte(false));
    }

    @Test
    void disableSinksDisablesTheSinkAndItsSubSinksAndResetsTheirFilters() {
        SoundMixer mixer = new SoundMixer();
        mixer.addSource(new AudioSource(22050, new byte[4]), 22050, 1);
        mixer.addSource(new AudioSource(22050, new byte[4]), 22050, 1);
        // firstSubSink then nextSubSink step through the mixer's two sources, the walk
        // disableSinks recurses through.
        IntSink first = mixer.firstSubSink(), second = mixer.nextSubSink();
        for (IntSink sink : new IntSink[] {mixer, first, second}) {
            sink.filter = new Filter();
            sink.filter.consumed = 5;
        }
        RenderHost.disableSinks(-13937, mixer);
        for (IntSink sink : new IntSink[] {mixer, first, second}) {
            assertFalse(sink.enabled);
            assertEquals(0, sink.filter.consumed);
        }
    }

    @Test
    void sampleNodesResampleFillBothStereoChannelsAndLeaveTheMixerWhenDone() {
        SoundMixer mixer = new SoundMixer();
        // 11025 into 22050 gives a step of 128, so each sample is written twice and the block ends
        // silent once the source runs out.
        mixer.addSource(new AudioSource(11025, new byte[] {1, 2, 3}), 22050, 1);
        int[] block = new int[8];
        mixer.writeBlock(block, 0, 8);
        assertArrayEquals(new int[] {1, 1, 2, 2, 3, 3, 0, 0}, block);
        assertNull(mixer.firstSubSink());

        mixer.addSource(new AudioSource(22050, new byte[] {1}), 22050, 1);
        mixer.skipSamples(5);
        assertNull(mixer.firstSubSink());

        Flags.stereo = true;
        mixer.addSource(new AudioSource(22050, new byte[] {4, -5, 6}), 22050, 2);
        int[] pairs = new int[6];
        // In stereo, frame 1 maps to ints 2 and 3; two frames put 4 × 2 and -5 × 2 in both
        // channels, and 6 waits for the next block.
        mixer.writeBlock(pairs, 1, 2);
        assertArrayEquals(new int[] {0, 0, 8, 8, -10, -10}, pairs);
    }

    @Test
    void soundOutputRefusesMisuseAndRefillsWithSilenceWhenThePlayCursorPassesTheWriter() throws Exception {
        SoundOutput out = new SoundOutput();
        assertThrows(IllegalStateException.class, () -> out.openBuffer(-18323, 1024, 0));
        out.initialize(null, true, 8000, (byte) 93);
        // A second initialize after a successful one does not throw even past 48000, and the
        // device keeps the first call's stereo, as the block sizes below show.
        out.initialize(null, false, 99999, (byte) 93);
        out.openBuffer(-18323, 1024, 0);
        assertThrows(IllegalStateException.class, () -> out.openBuffer(-18323, 1024, 0));
        // Stereo blocks hold 512 ints, 256 frames of two, so 256 ints is refused.
        assertThrows(IllegalArgumentException.class, () -> out.writeSamples(0, new int[256]));
        out.writeSamples(0, new int[512]);
        // At 8000 Hz, 150 ms plays 1200 frames, far past the 256 written, so once the device
        // refills with silence fewer than 256 stay ahead.
        Thread.sleep(150);
        int free = out.getBufferedFrames((byte) -53, 0);
        assertTrue(free < 256, "frames ahead after catching up: " + free);
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theTaskTicksTheOtherPlayerUntilTheLastOneIsClosed() throws Exception {
        SoundOutput device = new SoundOutput();
        AudioPlayer first = AudioPlayer.create(device, null, 0, 2048);
        AudioTask task = FlagTable.activeTask;
        AudioPlayer second = AudioPlayer.create(device, null, 1, 2048);
        assertSame(task, FlagTable.activeTask);
        assertSame(second, task.renderers[1]);

        first.close(0);
        assertSame(task, FlagTable.activeTask);
        assertNull(task.renderers[0]);
        SoundMixer mixer = new SoundMixer();
        mixer.addSource(new AudioSource(22050, new byte[] {3}), 22050, 256);
        synchronized (second) {
            second.setTarget(mixer, 16777215);
            second.offset = 256;
        }
        // One sample of 3 at volume 256 is 768, which keeps 3 after dropping 8 bits, in frame 0;
        // frame 1 comes after the source ends and stays 0.
        assertArrayEquals(new int[] {3, 0}, waitForFrames(second, device, 1, 2));

        second.close(0);
        assertNull(FlagTable.activeTask);
        assertFalse(task.running);
    }
}
