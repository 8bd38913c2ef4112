import java.io.IOException;

final class FileLoader {
    static void readFile(byte[] dst, int length, String path, byte check) throws IOException {
        // TODO skeleton
    }
}
