package app.rtmp;

import com.quanoria.io.ByteArray;

import java.io.InputStream;

/**
 * Reads a sequence of {@link ByteArray} slices as one stream.
 */
public class ChunkedInputStream extends InputStream {

    private final ByteArray[] chunks;

    private int index;

    private int pos;

    public ChunkedInputStream(ByteArray[] chunks) {
        this.chunks = chunks;
    }

    /**
     * Moves past finished chunks; returns false when none is left.
     */
    private boolean nextChunk() {
        while (index < chunks.length && pos >= chunks[index].length) {
            index++;
            pos = 0;
        }
        return index < chunks.length;
    }

    @Override
    public int read() {
        if (!nextChunk()) {
            return -1;
        }
        ByteArray chunk = chunks[index];
        return chunk.array[chunk.offset + pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int total = 0;
        while (total < len && nextChunk()) {
            ByteArray chunk = chunks[index];
            int n = Math.min(len - total, chunk.length - pos);
            System.arraycopy(chunk.array, chunk.offset + pos, b, off + total, n);
            pos += n;
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public int available() {
        long left = 0;
        for (int i = index; i < chunks.length; i++) {
            left += chunks[i].length;
        }
        if (index < chunks.length) {
            left -= pos;
        }
        return (int) Math.min(left, Integer.MAX_VALUE);
    }
}
