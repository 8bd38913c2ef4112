import java.io.IOException;
import java.net.Socket;

/**
 * Holds a host and port for opening sockets: connect opens a plain Socket to them, and subclasses
 * supply openSocket. readShort decodes a signed big-endian 16-bit value from a byte array.
 */
abstract class SocketConnector {

    final Socket connect(int check) throws IOException {
        try {
            connectCount++;
            // Any check other than 100 returns null without attempting a connection.
            if (check != 100)
                return null;
            // A failed connection throws IOException, which passes through unwrapped because the
            // catch only takes RuntimeException.
            return new Socket(host, port);
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("b.C(")).append(check).append(')').toString());
        }
    }

    // reads a signed big-endian 16-bit value
    static final int readShort(int offset, byte data[], byte check) {
        try {
            callCount++;
            // High byte * 256 + low byte; an unsigned 65534 is then mapped to -2.
            int value = Buffer.maskByte(255, data[offset]) * 256 + Buffer.maskByte(255, data[offset + 1]);
            if (value > 32767)
                value -= 65536;
            // The decoded value is returned only for check of -1 or lower; otherwise the result is
            // 49.
            if (check <= -1)
                return value;
            else
                return 49;
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("b.D(")).append(offset).append(',').append(data != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    abstract Socket openSocket(int check) throws IOException;

    public SocketConnector() {
    }

    String host;
    int port;
    static int connectCount;
    static int writeCount;
    static int callCount;
    /**
     * Count of pooled 30000-byte buffers that PoolUtil.getBuffer takes from RenderHost.buffers;
     * starts at zero.
     */
    static int hostBufferCount = 0;
    static String buffers[] = new String[100];
    static int lengths[];
    static String texts[];
    static String messages[] = {
        "Enter number of items to remove and press enter"
    };

}
