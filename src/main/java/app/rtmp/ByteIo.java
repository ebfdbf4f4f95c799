package app.rtmp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Big-endian (network order) integer reads and writes, unless the name ends in Le.
 */
public final class ByteIo {

    public static final byte[] CRLF = { '\r', '\n' };

    private ByteIo() {
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static int readInt(InputStream in) throws IOException {
        int v = readByte(in) << 24;
        v |= readByte(in) << 16;
        v |= readByte(in) << 8;
        return v | readByte(in);
    }

    /** Unsigned 24-bit value: 0xFFFFFF gives 16777215. */
    public static int readUInt24(InputStream in) throws IOException {
        int v = readByte(in) << 16;
        v |= readByte(in) << 8;
        return v | readByte(in);
    }

    public static int readUInt24(byte[] b, int off) {
        return (b[off] & 0xff) << 16 | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff);
    }

    public static int readUint16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    public static int readUint16Le(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    public static int readUint32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static void writeInt(byte[] b, int off, int v) {
        writeUint32(b, off, v);
    }

    public static void writeUInt24(OutputStream out, int v) throws IOException {
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static void writeUInt24(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 16);
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) v;
    }

    /** Returns the number of bytes written, 2. */
    public static int writeUint16(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
        return 2;
    }

    /** Returns the number of bytes written, 4. */
    public static int writeUint32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
        return 4;
    }

    public static byte[] copyBytes(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    /**
     * Reads one line ended by LF into buf and returns its length without the line end (CR LF or
     * LF): 0 for a blank line, -1 at the end of the stream with nothing read. Bytes that do not
     * fit in buf are dropped.
     */
    public static int readLine(InputStream in, byte[] buf) throws IOException {
        int len = 0;
        int prev = -1;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                return Math.min(prev == '\r' ? len - 1 : len, buf.length);
            }
            if (len < buf.length) {
                buf[len] = (byte) b;
            }
            len++;
            prev = b;
        }
        return len == 0 ? -1 : Math.min(len, buf.length);
    }
}
