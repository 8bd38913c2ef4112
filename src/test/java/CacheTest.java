/*
 * Tests the cache store, the named-entry archive readers, the identity-file helpers, buffer
 * pooling, dummy event posting and file reading, using files in a per-test temporary directory.
 * Every CacheStore is built on the same data and index paths. Stores with different ids therefore
 * share one index and one sector file, and the cross-store assertions depend on that. Archives are
 * assembled byte by byte with hash, put3 and bzip2WithoutSignature, in the layout the readers
 * accept.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheTest {

    @TempDir
    Path dir;

    /**
     * seedFile and cacheFile are static, so clearing them keeps a later test from reading or
     * writing this test's files.
     */
    @AfterEach
    void resetIdentityFiles() {
        db.seedFile = null;
        db.cacheFile = null;
    }

    private static byte[] randomBytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * max is the largest entry a write accepts: the 5001-byte write below throws.
     */
    private CacheStore store(int id, int max) throws IOException {
        return new CacheStore(id, new CacheFile(dir.resolve("data").toFile()), new CacheFile(dir.resolve("index").toFile()), max);
    }

    @Test
    void storeWritesReadsAndRewritesEntriesInPlace() throws IOException {
        CacheStore store = store(2, 5000);
        byte[] first = randomBytes(1200, 1);
        // 1200 bytes fill two sectors of 512 data bytes plus 176 bytes of a third. Each sector
        // adds an 8-byte header, so a full one takes 520 bytes on disk.
        assertTrue(store.write(1200, 0, first, 3));
        assertArrayEquals(first, store.readEntry(true, 3));
        // sectors 1, 2 and 3: 520 + 520 + 8 + 176 bytes after the unused sector 0
        File data = dir.resolve("data").toFile();
        assertEquals(1744, data.length());

        byte[] second = randomBytes(1200, 2);
        assertTrue(store.write(1200, 0, second, 3));
        assertArrayEquals(second, store.readEntry(true, 3));
        assertEquals(1744, data.length());

        assertNull(store.readEntry(true, 1));
        assertNull(store.readEntry(true, 9));
        // Store 5 shares the index with store 2, yet it reads entry 3 as null, since the chain
        // that entry points to was written for id 2.
        assertNull(store(5, 5000).readEntry(true, 3));
        assertThrows(RuntimeException.class, () -> store.write(5001, 0, new byte[5001], 4));
    }

    @Test
    void rewriteGrowsTheChainFallsBackToAppendingAndTruncationReadsNull() throws IOException {
        CacheStore store = store(2, 5000);
        store.write(1200, 0, randomBytes(1200, 3), 0);
        // the old chain of three sectors runs out; the fourth comes from the end of the file
        byte[] longer = randomBytes(1700, 4);
        assertTrue(store.write(1700, 0, longer, 0));
        assertArrayEquals(longer, store.readEntry(true, 0));
        // 1700 = 3 × 512 + 164, so a new sector 4 holds an 8-byte header and 164 data bytes: 4 ×
        // 520 + 172 = 2252.
        assertEquals(4 * 520 + 8 + 164, dir.resolve("data").toFile().length());

        // another cache's sectors are not overwritten: its chain is appended after them
        CacheStore other = store(5, 5000);
        byte[] small = randomBytes(100, 5);
        assertTrue(other.write(100, 0, small, 0));
        assertArrayEquals(small, other.readEntry(true, 0));
        // Both stores use entry 0 of the one index file, so the other store's write replaced that
        // record. Store 2 now reaches a chain written for id 5 and reads null.
        assertNull(store.readEntry(true, 0));
        assertEquals(5 * 520 + 8 + 100, dir.resolve("data").toFile().length());

        try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("data").toFile(), "rw")) {
            // Sector 5 starts at 2600 and needs 108 bytes. Cutting the file at 2650 leaves it
            // short, so the read gives null.
            raf.setLength(5 * 520 + 50);
        }
        assertNull(other.readEntry(true, 0));
    }

    /**
     * Upper-cases first, so names match in any case. Each step then sets h to 61 × h + c - 32,
     * wrapping on overflow: "A" gives 33 and "AB" gives 61 × 33 + 34 = 2047.
     */
    private static int hash(String name) {
        int h = 0;
        for (char c : name.toUpperCase().toCharArray())
            h = 61 * h + c - 32;
        return h;
    }

    /**
     * Big-endian, low 24 bits only: 3000 becomes 0x00, 0x0B, 0xB8.
     */
    private static void put3(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 16);
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) v;
    }

    /**
     * Block size 1 is 100k. The first four bytes, the "BZh" magic and block-size digit, are
     * dropped, so the result starts at the first block header.
     */
    private static byte[] bzip2WithoutSignature(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
            bz.write(plain);
        }
        byte[] all = out.toByteArray();
        return Arrays.copyOfRange(all, 4, all.length);
    }

    private static byte[] text(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) ("tiles and walls " + i / 40).charAt(i % 16);
        return b;
    }

    @Test
    void archiveEntriesAreFoundCopiedAndUnpacked() throws IOException {
        byte[] stored = randomBytes(300, 6);
        byte[] plain = text(3000);
        byte[] packed = bzip2WithoutSignature(plain);
        // The first two bytes hold the entry count 2. One 10-byte record per entry follows, with a
        // 4-byte big-endian name hash, a 3-byte unpacked size and a 3-byte packed size. The bodies
        // then follow in record order from 2 + 2 × 10 = 22.
        byte[] archive = new byte[22 + stored.length + packed.length];
        archive[1] = 2;
        String[] names = {"m50_50.dat", "m50_50.hei"};
        int[][] sizes = {{stored.length, stored.length}, {plain.length, packed.length}};
        for (int i = 0; i < 2; i++) {
            int h = hash(names[i]);
            for (int k = 0; k < 4; k++)
                archive[2 + i * 10 + k] = (byte) (h >> (24 - 8 * k));
            put3(archive, 6 + i * 10, sizes[i][0]);
            put3(archive, 9 + i * 10, sizes[i][1]);
        }
        System.arraycopy(stored, 0, archive, 22, stored.length);
        System.arraycopy(packed, 0, archive, 22 + stored.length, packed.length);

        assertArrayEquals(stored, GlyphRenderer.fetchBytes(archive, 0, "m50_50.dat", 0));
        assertArrayEquals(plain, GlyphRenderer.fetchBytes(archive, 0, "M50_50.HEI", 0));
        assertNull(client.decodeBytes(null, archive, "m50_50.loc", true, 0));
        // The second body starts at 22 + 300 = 322, and a name with no matching record gives 0.
        // lookupRecordValue returns the unpacked size field, 3000.
        assertEquals(322, PoolUtil.findEntryOffset(archive, "m50_50.hei", true));
        assertEquals(0, PoolUtil.findEntryOffset(archive, "m50_50.loc", true));
        assertEquals(3000, RecordLookup.lookupRecordValue((byte) 7, archive, "m50_50.hei"));

        byte[] storedBody = new byte[6 + stored.length];
        put3(storedBody, 0, stored.length);
        put3(storedBody, 3, stored.length);
        System.arraycopy(stored, 0, storedBody, 6, stored.length);
        assertArrayEquals(stored, ItemList.unpack(true, storedBody, (byte) -1));

        byte[] packedBody = new byte[6 + packed.length];
        put3(packedBody, 0, plain.length);
        put3(packedBody, 3, packed.length);
        System.arraycopy(packed, 0, packedBody, 6, packed.length);
        // Unpacking bzip2 data prints a line to System.out, so output goes to a buffer for the
        // check. It is restored in finally even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            assertArrayEquals(plain, ItemList.unpack(true, packedBody, (byte) -1));
        } finally {
            System.setOut(out);
        }
        assertTrue(shown.toString().startsWith("Unpacking "));

        // a damaged block header fails rather than giving zeros
        packedBody[6] ^= 0x55;
        assertThrows(RuntimeException.class, () -> ItemList.unpack(false, packedBody, (byte) -1));
    }

    @Test
    void identityFileSeedsTheBufferAndIsWrittenBack() throws IOException {
        byte[] seed = randomBytes(24, 7);
        Files.write(dir.resolve("seed"), seed);
        db.seedFile = new CacheFile(dir.resolve("seed").toFile());
        ChecksumReader reader = new ChecksumReader(30);
        IsaacCipher.readSeed(28703, reader);
        assertArrayEquals(seed, Arrays.copyOf(reader.data, 24));

        Files.write(dir.resolve("zeros"), new byte[24]);
        db.seedFile = new CacheFile(dir.resolve("zeros").toFile());
        ChecksumReader minus = new ChecksumReader(24);
        IsaacCipher.readSeed(28703, minus);
        byte[] ones = new byte[24];
        Arrays.fill(ones, (byte) -1);
        assertArrayEquals(ones, minus.data);

        db.cacheFile = new CacheFile(dir.resolve("out").toFile());
        // The reader's buffer holds 30 bytes, yet the file gets exactly the 24 seed bytes.
        PacketWriter.writeIdentity((byte) 113, 0, reader);
        assertArrayEquals(seed, Files.readAllBytes(dir.resolve("out")));
    }

    @Test
    void shortOrMissingIdentityFile() throws IOException {
        // Three bytes fall short of the 24 read, and the buffer ends filled with -1. With seedFile
        // null below, it ends all zero.
        Files.write(dir.resolve("short"), new byte[] {1, 2, 3});
        db.seedFile = new CacheFile(dir.resolve("short").toFile());
        ChecksumReader reader = new ChecksumReader(24);
        IsaacCipher.readSeed(28703, reader);
        byte[] ones = new byte[24];
        Arrays.fill(ones, (byte) -1);
        assertArrayEquals(ones, reader.data);

        db.seedFile = null;
        ChecksumReader none = new ChecksumReader(24);
        IsaacCipher.readSeed(28703, none);
        assertArrayEquals(new byte[24], none.data);
    }

    @Test
    void emptyPoolsAllocateEverySize() {
        for (int n : new int[] {100, 5000, 30000, 777})
            assertEquals(n, PoolUtil.getBuffer((byte) -102, n).length);
    }

    /**
     * postEvent records events instead of dispatching them. peekEvent reports a queued event while
     * busy is set, so the queue never looks drained. busy is volatile so the polling thread sees a
     * change.
     */
    private static final class RecordingQueue extends EventQueue {
        final List<AWTEvent> posted = new ArrayList<>();
        volatile boolean busy;

        @Override
        public void postEvent(AWTEvent event) {
            posted.add(event);
        }

        @Override
        public AWTEvent peekEvent() {
            return busy ? new ActionEvent(this, 1001, "queued") : null;
        }
    }

    @Test
    void dummyEventIsPostedForObjOnly() {
        EventSource source = new EventSource();
        RecordingQueue queue = new RecordingQueue();
        source.eventQueue = queue;
        Object obj = new Object();
        CacheStore.postDummyEvent(source, (byte) 37, obj);
        assertEquals(1, queue.posted.size());
        ActionEvent event = (ActionEvent) queue.posted.get(0);
        assertSame(obj, event.getSource());
        assertEquals(ActionEvent.ACTION_PERFORMED, event.getID());

        CacheStore.postDummyEvent(source, (byte) 37, null);
        assertEquals(1, queue.posted.size());

        // a queue that never drains is polled 50 times, about 1 ms apart, then posted to anyway
        queue.busy = true;
        // Only the busy call is timed, so its wait alone must reach 50 ms.
        long start = System.nanoTime();
        CacheStore.postDummyEvent(source, (byte) 37, obj);
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        assertEquals(2, queue.posted.size());
    }

    @Test
    void mapFileIsReadFromItsStartAndAMissingOneThrows() throws IOException {
        byte[] content = randomBytes(40, 8);
        Path file = dir.resolve("m1.jm");
        Files.write(file, content);
        byte[] dst = new byte[30];
        FileLoader.readFile(dst, 30, file.toString(), (byte) 111);
        assertArrayEquals(Arrays.copyOf(content, 30), dst);
        assertThrows(IOException.class, () -> FileLoader.readFile(dst, 30, dir.resolve("none.jm").toString(), (byte) 111));
    }
}
