/*
 * Gives byte access to one file through RandomAccessFile: seek sets the position that read,
 * readFully and write then start from and move past.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class CacheFile {

    CacheFile(File file) throws IOException {
        // Mode rw creates a missing file and throws if the file cannot be opened for writing.
        this.file = new RandomAccessFile(file, "rw");
    }

    final long length(byte check) throws IOException {
        return file.length();
    }

    final void seek(long position, int check) throws IOException {
        file.seek(position);
    }

    final void read(int check, int length, byte[] dst, int dstOffset) throws IOException {
        file.readFully(dst, dstOffset, length);
    }

    final void write(int srcOffset, int length, int check, byte[] src) throws IOException {
        file.write(src, srcOffset, length);
    }

    final void readFully(byte[] dst, byte check) throws IOException {
        file.readFully(dst);
    }

    private RandomAccessFile file;
}
