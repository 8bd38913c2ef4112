import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

final class Decompressor {

    /**
     * Unpacks srcLength bytes of src from srcOffset, a bzip2 stream stored without its "BZh1"
     * signature, into the first dstLength bytes of dst.
     */
    static void decompress(byte[] dst, int dstLength, byte[] src, int srcLength, int srcOffset) {
        // BZip2CompressorInputStream needs the "BZh" signature and a block-size digit. '1'
        // declares 100k blocks.
        byte[] stream = new byte[4 + srcLength];
        stream[0] = 'B';
        stream[1] = 'Z';
        stream[2] = 'h';
        stream[3] = '1';
        System.arraycopy(src, srcOffset, stream, 4, srcLength);
        try {
            // If the stream yields fewer than dstLength bytes, the EOFException is rethrown
            // unchecked.
            new DataInputStream(new BZip2CompressorInputStream(new ByteArrayInputStream(stream))).readFully(dst, 0, dstLength);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
