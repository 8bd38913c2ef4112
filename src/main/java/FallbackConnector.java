/*
 * A SocketConnector whose openSocket always returns connect called with the argument 100.
 */
import java.io.IOException;
import java.net.Socket;

final class FallbackConnector extends SocketConnector {
    final Socket openSocket(int check) throws IOException {
        return connect(100);
    }
}
