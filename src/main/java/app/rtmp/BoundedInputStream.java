package app.rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream; closing it leaves that stream open.
 */
public class BoundedInputStream extends InputStream {

    private final InputStream in;

    private int remaining;

    public BoundedInputStream(InputStream in, int limit) {
        this.in = in;
        this.remaining = limit;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long left = Math.min(n, remaining);
        long skipped = 0;
        while (skipped < left) {
            long s = in.skip(left - skipped);
            if (s <= 0) {
                if (in.read() < 0) {
                    break;
                }
                s = 1;
            }
            skipped += s;
        }
        remaining -= (int) skipped;
        return skipped;
    }

    /**
     * Returns what is left of the limit.
     */
    @Override
    public int available() {
        return Math.max(remaining, 0);
    }
}
