import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class CacheFile {
    // TODO skeleton
    CacheFile(File file) throws IOException {
    }

    final long length(byte check) throws IOException {
        return 0L;
    }

    final void seek(long position, int check) throws IOException {
    }

    final void read(int check, int length, byte[] dst, int dstOffset) throws IOException {
    }

    final void write(int srcOffset, int length, int check, byte[] src) throws IOException {
    }

    final void readFully(byte[] dst, byte check) throws IOException {
    }
}
