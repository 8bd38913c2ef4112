import java.io.IOException;
import java.net.Socket;

final class FallbackConnector extends SocketConnector {
    final Socket openSocket(int i) throws IOException {
        return connect(100);
    }
}
