import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class NetworkTest {

    private static final int[] KEYS = {17, 2024, -5, 99};

    private ServerSocket server;
    private String host;
    private Socket peer;
    private DataInputStream fromClient;
    private final List<SocketStream> streams = new ArrayList<>();
    private final int[] counts = GlyphCache.packetCounts.clone();
    private final int[] sizes = PacketStats.packetSizes.clone();

    @BeforeEach
    void listen() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        host = server.getInetAddress().getHostAddress();
    }

    @AfterEach
    void close() throws IOException {
        for (SocketStream s : streams)
            s.close(59);
        if (peer != null)
            peer.close();
        server.close();
        System.arraycopy(counts, 0, GlyphCache.packetCounts, 0, 256);
        System.arraycopy(sizes, 0, PacketStats.packetSizes, 0, 256);
    }

    private SocketStream open(RenderHost renderHost) throws IOException {
        Socket client = new Socket(host, server.getLocalPort());
        peer = server.accept();
        peer.setSoTimeout(5000);
        fromClient = new DataInputStream(peer.getInputStream());
        SocketStream s = new SocketStream(client, renderHost);
        streams.add(s);
        return s;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (seed + i * 7);
        return b;
    }

    private static void writePacket(PacketWriter w, int opcode, byte[] payload) {
        w.writeBufferedCommand(opcode, 0);
        for (byte b : payload)
            w.buffer.putByte(-111, b);
        w.writePacketHeader(0);
    }

    private byte[] receive(int n) throws IOException {
        byte[] b = new byte[n];
        fromClient.readFully(b);
        return b;
    }

    private static int nextPacket(SocketStream s, Buffer packet) throws InterruptedException {
        int n;
        while ((n = s.receivePacket(-4794, packet)) == 0)
            Thread.sleep(5);
        return n;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    void connectorOpensSocketToTheServer() throws IOException {
        SocketConnector connector = MapRegion.newLoader(server.getLocalPort(), 5, host);
        assertTrue(connector instanceof FallbackConnector);
        assertEquals(host, connector.host);
        assertEquals(server.getLocalPort(), connector.port);
        try (Socket s = connector.connect(100); Socket accepted = server.accept()) {
            s.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream().read());
        }
        try (Socket s = connector.openSocket(0); Socket accepted = server.accept()) {
            assertEquals(s.getLocalPort(), accepted.getPort());
        }
    }

    @Test
    void packetsOutAreFramedCipheredAndInOrder() throws IOException {
        SocketStream s = open(new RenderHost());
        s.initCiphers(KEYS, false);
        writePacket(s, 10, new byte[] {1, 2, 3});
        writePacket(s, 200, bytes(200, 5));
        s.flushBuffer(0, 0);

        PacketWriter decoder = new PacketWriter();
        decoder.initCiphers(KEYS, true);
        // short: the size, the moved last byte, the opcode, the rest of the payload
        byte[] first = receive(5);
        assertEquals(4, first[0]);
        assertEquals(3, first[1]);
        assertNotEquals(10, first[2]);
        assertEquals(10, decoder.decipherByte(false, first[2] & 0xff));
        assertArrayEquals(new byte[] {1, 2}, Arrays.copyOfRange(first, 3, 5));
        // long: 160 + size / 256, size % 256
        byte[] second = receive(203);
        assertEquals(160, second[0] & 0xff);
        assertEquals(201, second[1] & 0xff);
        assertEquals(200, decoder.decipherByte(false, second[2] & 0xff));
        assertArrayEquals(bytes(200, 5), Arrays.copyOfRange(second, 3, 203));
    }

    @Test
    void packetsInAreUnframedThenTimeOutAndCloseEndsTheWriter() throws Exception {
        RenderHost renderHost = new RenderHost();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SocketStream s = open(renderHost);
        Thread writer = null;
        while (writer == null) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (!before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("SocketStream.run"))
                    writer = e.getKey();
            Thread.sleep(5);
        }
        OutputStream toClient = peer.getOutputStream();
        Buffer packet = new Buffer(5000);

        toClient.write(new byte[] {3, 9});
        toClient.flush();
        while (s.available(-63) < 2)
            Thread.sleep(5);
        assertEquals(0, s.receivePacket(-4794, packet));
        byte[] big = bytes(300, 1);
        toClient.write(concat(new byte[] {20, 8}, new byte[] {(byte) 161, 44}, big,
                new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        toClient.flush();
        assertEquals(3, nextPacket(s, packet));
        assertArrayEquals(new byte[] {20, 8, 9}, Arrays.copyOf(packet.data, 3));
        assertEquals(300, nextPacket(s, packet));
        assertArrayEquals(big, Arrays.copyOf(packet.data, 300));
        assertEquals(0x0102030405060708L, s.readLong(27209));

        s.timeLimit = 2;
        for (int i = 0; i < 3; i++)
            assertEquals(0, s.receivePacket(-4794, packet));
        IOException e = assertThrows(IOException.class, () -> s.flushBuffer(0, 0));
        assertEquals("time-out", e.getMessage());
        s.flushBuffer(0, 0);

        s.close(59);
        writer.join(5000);
        assertFalse(writer.isAlive());
    }

    // the Huffman table of the text tests: ' ' 2 bits, 'e' and 't' 3 bits, every other byte 9
    private static final byte[] CODE_LENGTHS = new byte[256];
    static {
        Arrays.fill(CODE_LENGTHS, (byte) 9);
        CODE_LENGTHS[' '] = 2;
        CODE_LENGTHS['e'] = 3;
        CODE_LENGTHS['t'] = 3;
    }

    // canonical codes: ' ' 00, 'e' 010, 't' 011, then 100000000 upwards in byte order
    private static byte[] huffman(byte[] text) {
        StringBuilder bits = new StringBuilder();
        for (byte b : text) {
            int c = b & 0xff;
            String code = c == ' ' ? "00" : c == 'e' ? "010" : c == 't' ? "011"
                    : Integer.toBinaryString(256 + c - (c > ' ' ? 1 : 0) - (c > 'e' ? 1 : 0) - (c > 't' ? 1 : 0));
            bits.append(code);
        }
        byte[] out = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++)
            if (bits.charAt(i) == '1')
                out[i / 8] |= 0x80 >> i % 8;
        return out;
    }

    private static String readText(byte[] data, int position, int max) {
        Buffer reader = new Buffer(data.length);
        reader.putBytes(data, 0, 11348, data.length);
        reader.position = position;
        String text = TextException.readString((byte) 72, max, reader);
        return text + "|" + reader.position;
    }

    @Test
    void compressedTextIsDecodedCutAndFailsToThePlaceholder() {
        ErrorWrapper.textCompressor = new TextCompressor(CODE_LENGTHS);
        try {
            byte[] first = huffman("the \u0080tea".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            byte[] second = huffman("eat".getBytes());
            byte[] data = concat(new byte[] {99, 99, 8}, first, new byte[] {3}, second);
            assertEquals("the \u20actea|" + (3 + first.length), readText(data, 2, 20));
            assertEquals("eat|" + data.length, readText(data, 3 + first.length, 20));
            // cut to 3: "the" is 3 + 9 + 3 bits
            assertEquals("the|" + 5, readText(data, 2, 3));
            assertEquals("Cabbage|1", readText(new byte[] {5, 0}, 0, 20));
            // 111111101 and above start no code
            assertEquals("Cabbage|1", readText(new byte[] {1, -1, -1, -1, -1, -1}, 0, 20));
        } finally {
            ErrorWrapper.textCompressor = null;
        }
    }

    @Test
    void textEncodersAgreeAndDecodeBack() {
        String mapped = "\u20ac\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u017d"
                + "\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u017e\u0178";
        String text = "Az 09~\u00a0\u00e9\u00ff" + mapped + "\u0100\u0081\u0000";
        byte[] bytes = SocketStream.toCp1252Bytes(text, 9520);
        String wrapped = "xy" + text + "z";
        byte[] out = new byte[text.length() + 4];
        assertEquals(text.length(), IsaacCipher.encodeString(out, wrapped, 2, 2 + text.length(), 5, 3));
        assertArrayEquals(bytes, Arrays.copyOfRange(out, 3, 3 + text.length()));
        assertEquals((byte) 0x80, bytes[9]);
        assertEquals((byte) 0x9f, bytes[9 + mapped.length() - 1]);
        assertEquals("Az 09~\u00a0\u00e9\u00ff" + mapped + "???", TextDecoder.decode(-8464, 3, text.length(), out));
    }

    @Test
    void namesNumbersAndCharacterRules() {
        int count = ScreenSize.nameCount;
        try {
            assertEquals(0, TextException.indexOfString((byte) -41, "NA"));
            int index = TextException.indexOfString((byte) -41, "Net Tester");
            assertEquals(count, index);
            assertEquals(index, TextException.indexOfString((byte) -41, "net TESTER"));
            assertEquals(count + 1, ScreenSize.nameCount);
        } finally {
            ChecksumReader.nameTable[count] = null;
            ScreenSize.nameCount = count;
        }

        assertEquals("999", NumberFormatter.formatCoins(52, 999));
        assertEquals("@cya@45K @whi@(45,000)", NumberFormatter.formatCoins(52, 45000));
        assertEquals("@gre@12 million @whi@(12,345,678)", NumberFormatter.formatCoins(52, 12345678));

        for (char c : "09AZaz".toCharArray())
            assertTrue(RecordLookup.isSafeChar(c, -66), "" + c);
        for (char c : "/:@[`{ _".toCharArray())
            assertFalse(RecordLookup.isSafeChar(c, -66), "" + c);
        for (char c : "\u00a0 _-".toCharArray())
            assertTrue(SocketStream.isSafeNameChar(-115, c));
        assertFalse(SocketStream.isSafeNameChar(-115, 'a'));

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            PacketWriter.printError("lost%0aconnection%0a", true);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Error: lost\nconnection\n" + System.lineSeparator(), captured.toString());
    }

    @Test
    void headerGrowsAt160AndPacketsAreTallied() throws Exception {
        SocketStream s = open(new RenderHost());
        writePacket(s, 5, bytes(158, 3));
        writePacket(s, 6, bytes(159, 4));
        assertEquals(counts[5] + 1, GlyphCache.packetCounts[5]);
        assertEquals(sizes[5] + 160, PacketStats.packetSizes[5]);
        assertEquals(sizes[6] + 162, PacketStats.packetSizes[6]);
        s.flushBuffer(0, 0);
        byte[] wire = receive(160 + 162);
        assertArrayEquals(new byte[] {(byte) 159, bytes(158, 3)[157], 5}, Arrays.copyOf(wire, 3));
        assertArrayEquals(new byte[] {(byte) 160, (byte) 160, 6}, Arrays.copyOfRange(wire, 160, 163));

        // sent back, the same frames read as 159 and 160 bytes
        peer.getOutputStream().write(wire);
        Buffer packet = new Buffer(5000);
        assertEquals(159, nextPacket(s, packet));
        assertArrayEquals(concat(new byte[] {5}, bytes(158, 3)), Arrays.copyOf(packet.data, 159));
        assertEquals(160, nextPacket(s, packet));
        assertArrayEquals(concat(new byte[] {6}, bytes(159, 4)), Arrays.copyOf(packet.data, 160));
    }

    @Test
    void fullBufferFlushesItselfAndTheRingWraps() throws Exception {
        SocketStream s = open(new RenderHost());
        byte[][] frames = new byte[4][];
        for (int i = 0; i < 4; i++) {
            byte[] payload = bytes(1499, i);
            frames[i] = concat(new byte[] {(byte) (160 + 1500 / 256), (byte) (1500 % 256), (byte) i}, payload);
            writePacket(s, i, payload);
        }
        // the fourth packet began with a flush of the first three (4506 bytes)
        assertArrayEquals(concat(frames[0], frames[1], frames[2]), receive(4506));
        Thread.sleep(100);
        s.flushBuffer(0, 0);
        assertArrayEquals(frames[3], receive(1502));
    }

    @Test
    void findEntryLooksUpTheDeclaredStores() {
        assertSame(BitMask.localScope, PacketWriter.findEntry(4, 100));
        assertSame(ShadedRenderer.wipStore, PacketWriter.findEntry(3, 100));
        assertNull(PacketWriter.findEntry(7, 100));
    }
}
