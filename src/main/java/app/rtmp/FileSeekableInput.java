/*
 * Reads a file for random access as a SeekableInput: reads and seeks go to a read-only
 * RandomAccessFile, skip moves the file pointer but not past the end, and available counts the
 * bytes after the pointer.
 */
package app.rtmp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link SeekableInput} over a file; {@link #available()} is what lies after the position.
 */
public class FileSeekableInput extends SeekableInput {

    private final RandomAccessFile file;

    public FileSeekableInput(String path) throws IOException {
        this(new File(path));
    }

    public FileSeekableInput(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pos = file.getFilePointer();
        // The target stops at the file length: at position 90 of a 100-byte file, skip(30) seeks
        // to 100 and returns 10.
        long target = Math.min(file.length(), pos + n);
        file.seek(target);
        return target - pos;
    }

    @Override
    public int available() throws IOException {
        // Gives 0 when a seek put the pointer past the end, and is capped at Integer.MAX_VALUE so
        // the int cast cannot overflow.
        return (int) Math.min(Math.max(file.length() - file.getFilePointer(), 0), Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
