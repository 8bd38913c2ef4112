import java.io.IOException;
import java.io.InputStream;

final class Resources {
    // TODO skeleton
    static InputStream openStream(int check, String name) throws IOException {
        return null;
    }

    static int clipLeft;
}
