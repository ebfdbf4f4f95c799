package app.rtmp;

import com.quanoria.io.ByteArray;

/**
 * A {@link BitReader} over a {@link ByteArray} slice; reading past its end throws
 * IndexOutOfBoundsException.
 */
public class ByteArrayBitReader implements BitReader {

    private final ByteArray data;

    /** Position in bits from the start of the slice. */
    private long bitPos;

    public ByteArrayBitReader(ByteArray data) {
        this.data = data;
    }

    @Override
    public int readBit() {
        if (bitPos >= (long) data.length * 8) {
            throw new IndexOutOfBoundsException("End of data at bit " + bitPos);
        }
        int b = data.array[data.offset + (int) (bitPos >>> 3)];
        int bit = (b >>> (7 - (int) (bitPos & 7))) & 1;
        bitPos++;
        return bit;
    }

    @Override
    public int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | readBit();
        }
        return v;
    }

    @Override
    public int readByte() {
        return readBits(8);
    }

    @Override
    public void skipBits(int n) {
        bitPos += n;
    }
}
