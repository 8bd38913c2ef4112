/*
 * Checks the node list, bit-level buffer reads, error wrapping and the CRC-32 helper, each test on
 * freshly built objects.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class CoreTest {

    @Test
    void listWalksNewestFirstAndLinkAfterMovesANode() {
        // Each insert goes to the head, so a walk from firstNode runs c, b, a, then null.
        BitMask list = new BitMask();
        LinkNode a = new LinkNode(), b = new LinkNode(), c = new LinkNode();
        list.insertNode(-30, a);
        list.insertNode(-30, b);
        list.insertNode(-30, c);
        assertSame(c, list.firstNode(4));
        assertSame(b, list.nextNode(-5311));
        assertSame(a, list.nextNode(-5311));
        assertNull(list.nextNode(-5311));

        BitMask other = new BitMask();
        LinkNode d = new LinkNode();
        other.insertNode(-30, d);
        // b leaves list and stands just before d in other
        Buffer.linkBefore(b, d, (byte) -10);
        assertSame(b, other.firstNode(4));
        assertSame(d, other.nextNode(-5311));
        assertNull(other.nextNode(-5311));
        assertSame(c, list.firstNode(4));
        assertSame(a, list.nextNode(-5311));
        assertNull(list.nextNode(-5311));
        assertNull(new BitMask().firstNode(4));
    }

    @Test
    void readBitsCrossesByteBoundariesAndMovesBetweenBitsAndBytes() {
        Buffer buffer = new Buffer(4);
        buffer.data[0] = (byte) 0xb3; // 10110011
        buffer.data[1] = (byte) 0x5c; // 01011100
        buffer.data[2] = (byte) 0xff;
        buffer.alignToByte((byte) 88);
        // Bits are read most significant first. 101 is 5. The next six bits, 100110, cross into
        // the second byte and give 38. Seven more, 1011100, give 92 and end at bit 16.
        assertEquals(5, buffer.readBits(-20, 3));
        assertEquals(38, buffer.readBits(-20, 6));
        assertEquals(92, buffer.readBits(-20, 7));
        assertEquals(16, buffer.getBitPosition(-8770));
        // Bit position 16 becomes byte position 2.
        buffer.advanceByteIndex(4);
        assertEquals(2, buffer.position);
        buffer.position = 1;
        // From byte 1, reading starts at bit 8, so twelve bits take 0x5c and the top nibble of
        // 0xff: 0x5cf.
        buffer.alignToByte((byte) 88);
        assertEquals(8, buffer.getBitPosition(-8770));
        assertEquals(0x5cf, buffer.readBits(-20, 12));
    }

    @Test
    void wrapAppendsEachOuterContextToOneViewport() {
        Viewport v = assertThrows(Viewport.class, () -> PoolUtil.findEntryOffset(null, "x", true));
        assertTrue(v.cause instanceof NullPointerException);
        assertEquals("ba.A(null,0,102) ba.B(null,{...},true)", v.message);
        // wrap appends the new context after a space and returns the same Viewport, so repeated
        // wraps grow one message.
        assertSame(v, ErrorWrapper.wrap(v, "outer()"));
        assertEquals("ba.A(null,0,102) ba.B(null,{...},true) outer()", v.message);
    }

    @Test
    void crc32IsTheCrc32OfTheBytes() {
        byte[] bytes = "The quick brown fox".getBytes();
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, 10);
        // The int result is the low 32 bits of CRC32's value over the same ten bytes.
        assertEquals((int) crc.getValue(), IsaacCipher.crc32(bytes, 0, 10));
    }
}
