package app.rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Deciphers every byte read from the given stream with the given keystream. Skipping reads through
 * read(byte[], int, int), so the keystream stays in step.
 */
public final class DecryptingInputStream extends InputStream {

    private final InputStream in;

    private final ChunkStream cipher;

    private final byte[] one = new byte[1];

    public DecryptingInputStream(InputStream in, ChunkStream cipher) {
        this.in = in;
        this.cipher = cipher;
    }

    @Override
    public int available() throws IOException {
        return this.in.available();
    }

    @Override
    public int read() throws IOException {
        final int b = this.in.read();
        if (b < 0) {
            return b;
        }

        this.one[0] = (byte) b;
        this.cipher.process(this.one, 0, this.one, 0, 1);
        return this.one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int count = this.in.read(b, off, len);
        if (count > 0) {
            this.cipher.process(b, off, b, off, count);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }
}
