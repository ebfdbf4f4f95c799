package app.rtmp;

import java.security.MessageDigest;

/**
 * The digest of some bytes under a given algorithm.
 */
public final class DigestUtil {

    private final byte[] result;

    private DigestUtil(byte[] result) {
        this.result = result;
    }

    public static DigestUtil digest(MessageDigest algorithm, byte[] bytes) {
        algorithm.reset();
        return new DigestUtil(algorithm.digest(bytes));
    }

    public byte[] result() {
        return result;
    }
}
