/*
 * Tests byte-level helpers against hand-built inputs: big- and little-endian integer reads and
 * writes on arrays and streams, line reading up to a blank line, a bit reader over a window of a
 * byte array, and a stream capped at a byte limit. Each expected value can be traced by hand from
 * the bytes written inline.
 */
package app.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanoria.io.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ByteIoTest {

    /**
     * Narrows each int to a byte, so callers can write 0xfe instead of (byte) 0xfe; only the low
     * eight bits of each value are kept.
     */
    private static InputStream in(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(b);
    }

    @Test
    void byteOrderAndSignOfReadsAndWrites() throws Exception {
        byte[] b = { 0x01, 0x02, (byte) 0xfe, (byte) 0xff };
        assertEquals(0x0102, ByteIo.readUint16(b, 0));
        assertEquals(0x0201, ByteIo.readUint16Le(b, 0));
        assertEquals(0x0102feff, ByteIo.readUint32(b, 0));
        // From offset 1 the three bytes are 02 fe ff, giving 0x02feff.
        assertEquals(0x02feff, ByteIo.readUInt24(b, 1));
        assertEquals(0x0102feff, ByteIo.readInt(in(0x01, 0x02, 0xfe, 0xff)));
        // 0xfffffe is 16777214 and not negative, so the 24-bit read is unsigned.
        assertEquals(16777214, ByteIo.readUInt24(in(0xff, 0xff, 0xfe)));

        byte[] out = new byte[9];
        // Each write returns the bytes it wrote (2, then 4), so n ends as the next offset, 6.
        int n = ByteIo.writeUint16(out, 0, 0xabcd);
        n += ByteIo.writeUint32(out, n, 0x01020304);
        ByteIo.writeUInt24(out, n, 0x0a0b0c);
        assertEquals(6, n);
        assertArrayEquals(new byte[] { (byte) 0xab, (byte) 0xcd, 1, 2, 3, 4, 0x0a, 0x0b, 0x0c }, out);
    }

    @Test
    void readLineStripsLineEndAndReturnsZeroOnBlankLine() throws Exception {
        InputStream s = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\nbody".getBytes("US-ASCII"));
        byte[] buf = new byte[64];
        // The CRLF is not counted: "HTTP/1.1 200 OK" is 15 characters.
        assertEquals(15, ByteIo.readLine(s, buf));
        assertEquals("HTTP/1.1 200 OK", new String(buf, 0, 15, "US-ASCII"));
        assertEquals(18, ByteIo.readLine(s, buf));
        assertEquals(0, ByteIo.readLine(s, buf));
        // The blank line's CRLF is consumed, and nothing past it.
        assertEquals('b', s.read());

        s = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Type: x\r\nContent-Length: 42\r\n\r\n".getBytes("US-ASCII"));
        assertEquals(42, HttpHeaders.readContentLength(s, buf));
    }

    @Test
    void bitReaderReadsAcrossByteEdges() {
        // 1011 0011 0101 1100 1111 0000
        BitReader r = new ByteArrayBitReader(new ByteArray(new byte[] { 0x55, (byte) 0xb3, 0x5c, (byte) 0xf0 }, 1, 3));
        // The window starts at offset 1, so 0x55 is skipped and the first three bits of 0xb3 give
        // 101.
        assertEquals(0b101, r.readBits(3));
        assertEquals(0b1001101, r.readBits(7));
        assertEquals(0, r.readBit());
        r.skipBits(2);
        // Bits 13 to 20 of the window: a byte read need not start on a byte boundary.
        assertEquals(0b10011110, r.readByte());
        assertEquals(0, r.readBits(3));
        // All 24 bits of the window have been consumed.
        assertThrows(IndexOutOfBoundsException.class, r::readBit);
    }

    @Test
    void boundedStreamStopsAtLimitAndLeavesTheRest() throws Exception {
        InputStream src = in(1, 2, 3, 4, 5, 6);
        BoundedInputStream b = new BoundedInputStream(src, 4);
        assertEquals(4, b.available());
        assertEquals(1, b.read());
        assertEquals(3, b.available());
        byte[] buf = new byte[10];
        assertEquals(2, b.read(buf, 0, 2));
        // Only one byte of the limit is left, so skip(10) skips one.
        assertEquals(1, b.skip(10));
        assertEquals(0, b.available());
        assertEquals(-1, b.read());
        assertEquals(-1, b.read(buf, 0, 10));
        // The bounded stream read only up to its limit, leaving the source at its fifth byte.
        assertEquals(5, src.read());
    }
}
