package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a caller's fixed array from a start offset; writing past its end fails.
 */
public class ByteArrayOutputStream extends OutputStream {

    private final byte[] buf;

    private final int start;

    private int pos;

    public ByteArrayOutputStream(final byte[] buf) {
        this(buf, 0);
    }

    public ByteArrayOutputStream(final byte[] buf, final int offset) {
        this.buf = buf;
        this.start = offset;
        this.pos = offset;
    }

    /**
     * Returns the number of bytes written so far.
     */
    public int getWritten() {
        return this.pos - this.start;
    }

    @Override
    public void write(final int b) throws IOException {
        if (this.pos >= this.buf.length) {
            throw new IOException("Buffer is full");
        }
        this.buf[this.pos++] = (byte) b;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (len > this.buf.length - this.pos) {
            throw new IOException("Buffer is full");
        }
        System.arraycopy(b, off, this.buf, this.pos, len);
        this.pos += len;
    }
}
