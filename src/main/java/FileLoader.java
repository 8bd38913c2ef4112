/*
 * Reads a file's first length bytes into dst and closes it; a shorter file throws EOFException.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

final class FileLoader {

    static void readFile(byte[] dst, int length, String path, byte check) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(dst, 0, length);
        }
    }
}
