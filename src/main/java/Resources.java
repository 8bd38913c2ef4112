/*
 * Opens name as a file path, resolved against the working directory; the caller closes the stream.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Resources {
    static InputStream openStream(int check, String name) throws IOException {
        return new FileInputStream(name);
    }

    static int clipLeft;
}
