package app.rtmp;

/**
 * The RC4 keystream of one direction of an RTMPE connection. Each call continues the keystream
 * where the previous one stopped.
 */
public final class ChunkStream {

    private final int[] state = new int[256];

    private int i = 0;

    private int j = 0;

    public ChunkStream(byte[] key) {
        for (int n = 0; n < 256; n++) {
            this.state[n] = n;
        }

        // Key scheduling: the key bytes repeat over the 256 swaps.
        for (int n = 0, k = 0; n < 256; n++) {
            k = (k + this.state[n] + (key[n % key.length] & 0xFF)) & 0xFF;
            final int t = this.state[n];
            this.state[n] = this.state[k];
            this.state[k] = t;
        }
    }

    /**
     * XORs len bytes of in, from inOff, with the keystream into out at outOff; in and out may be
     * the same array.
     */
    public void process(byte[] in, int inOff, byte[] out, int outOff, int len) {
        for (int n = 0; n < len; n++) {
            this.i = (this.i + 1) & 0xFF;
            this.j = (this.j + this.state[this.i]) & 0xFF;
            final int t = this.state[this.i];
            this.state[this.i] = this.state[this.j];
            this.state[this.j] = t;
            out[outOff + n] = (byte) (in[inOff + n] ^ this.state[(this.state[this.i] + this.state[this.j]) & 0xFF]);
        }
    }
}
