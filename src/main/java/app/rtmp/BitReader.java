package app.rtmp;

/**
 * Reads bits most significant first.
 */
public interface BitReader {

    /** Reads one bit, 0 or 1. */
    int readBit();

    /** Reads n bits (0 to 32) as an unsigned number, the first bit read being the highest. */
    int readBits(int n);

    /** Reads the next 8 bits, aligned or not, as 0..255. */
    int readByte();

    void skipBits(int n);
}
