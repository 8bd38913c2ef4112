import java.io.IOException;
import java.net.Socket;

abstract class SocketConnector {

    /**
     * Returns null unless the argument is 100. An IOException from the connect reaches the caller
     * unwrapped.
     */
    final Socket connect(int i) throws IOException {
        try {
            readCount++;
            if (i != 100)
                return null;
            return new Socket(host, port);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("b.C(")).append(i).append(')').toString());
        }
    }

    // reads a signed big-endian 16-bit value
    static final int readShort(int i, byte abyte0[], byte byte0) {
        try {
            callCount++;
            // Subtracting a negation adds, giving high byte * 256 + low byte; an unsigned 65534 is
            // then mapped to -2.
            int j = Buffer.maskByte(255, abyte0[i]) * 256 - -Buffer.maskByte(255, abyte0[1 + i]);
            if (j > 32767)
                j -= 65536;
            // The decoded value is returned only for byte0 of -1 or lower; otherwise the result is
            // 49.
            if (byte0 <= -1)
                return j;
            else
                return 49;
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("b.D(")).append(i).append(',').append(abyte0 != null ? "{...}" : "null").append(',').append(byte0).append(')').toString());
        }
    }

    abstract Socket openSocket(int i) throws IOException;

    public SocketConnector() {
    }

    String host;
    int port;
    static int readCount;
    static int writeCount;
    static int callCount;
    static int openCount = 0;
    static String buffers[] = new String[100];
    static int lengths[];
    static String texts[];
    static String messages[] = {
        "Enter number of items to remove and press enter"
    };

}
