package app.rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Enciphers every byte written with the given keystream. The caller's array is left as it was:
 * the cipher text goes through a buffer of this stream.
 */
public final class EncryptingOutputStream extends OutputStream {

    private final OutputStream out;

    private final ChunkStream cipher;

    private byte[] buffer = new byte[4096];

    public EncryptingOutputStream(OutputStream out, ChunkStream cipher) {
        this.out = out;
        this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        this.write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.buffer.length < len) {
            this.buffer = new byte[len];
        }

        this.cipher.process(b, off, this.buffer, 0, len);
        this.out.write(this.buffer, 0, len);
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }
}
