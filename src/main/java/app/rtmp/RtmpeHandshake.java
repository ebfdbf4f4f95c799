package app.rtmp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RTMPE handshake. C0 is 6; C1 carries a Diffie-Hellman public key (the
 * 1024-bit prime of RFC 2409 group 2, generator 2) and an HMAC-SHA256 digest keyed with the first
 * 30 bytes of the player key, both at the positions of digest scheme 0. S1 is read in whichever
 * scheme its digest, keyed with the first 36 bytes of the server key, verifies. The RC4 key of each
 * direction is the first 16 bytes of HMAC-SHA256, keyed with the shared secret, over the public key
 * of the receiving side; both keystreams start 1536 bytes in.
 */
final class RtmpeHandshake {

    private static final int SIZE = 1536;

    private static final BigInteger PRIME = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    private static final byte[] PLAYER_KEY = key("Genuine Adobe Flash Player 001");

    private static final byte[] SERVER_KEY = key("Genuine Adobe Flash Media Server 001");

    private final BigInteger privateKey;

    private final byte[] publicKey;

    private final byte[] c1;

    RtmpeHandshake() {
        this.privateKey = new BigInteger(1023, new SecureRandom()).add(BigInteger.ONE);
        this.publicKey = unsigned128(BigInteger.valueOf(2).modPow(this.privateKey, PRIME));

        // Time 0, version 9.0.124.2, random bytes; the key, then the digest over the rest.
        this.c1 = HandshakeUtil.randomBytesFrom(SIZE, 8);
        this.c1[4] = 9;
        this.c1[6] = 124;
        this.c1[7] = 2;
        System.arraycopy(this.publicKey, 0, this.c1, keyOffset(this.c1, 0), 128);
        final int digestAt = digestOffset(this.c1, 0);
        System.arraycopy(digest(this.c1, digestAt, PLAYER_KEY, 30), 0, this.c1, digestAt, 32);
    }

    /**
     * C0 and C1.
     */
    byte[] request() {
        final byte[] c0c1 = new byte[1 + SIZE];
        c0c1[0] = 6;
        System.arraycopy(this.c1, 0, c0c1, 1, SIZE);
        return c0c1;
    }

    /**
     * Reads S1 at off in s0s1, puts the keystreams into params as __encryption_in__ and
     * __encryption_out__, and returns C2.
     */
    byte[] response(byte[] s0s1, int off, Map<String, Object> params) throws IOException {
        final byte[] s1 = Arrays.copyOfRange(s0s1, off, off + SIZE);

        int scheme = 0;
        while (scheme < 2 && !MessageDigest.isEqual(digest(s1, digestOffset(s1, scheme), SERVER_KEY, 36),
                Arrays.copyOfRange(s1, digestOffset(s1, scheme), digestOffset(s1, scheme) + 32))) {
            scheme++;
        }
        if (2 == scheme) {
            throw new IOException("RTMPE server digest does not verify");
        }

        final byte[] serverKey = Arrays.copyOfRange(s1, keyOffset(s1, scheme), keyOffset(s1, scheme) + 128);
        final byte[] secret = unsigned128(new BigInteger(1, serverKey).modPow(this.privateKey, PRIME));
        params.put("__encryption_in__", keystream(hmac(secret, this.publicKey)));
        params.put("__encryption_out__", keystream(hmac(secret, serverKey)));

        // C2: random bytes signed with a key made from the server's digest.
        final byte[] c2 = HandshakeUtil.randomBytes(SIZE);
        final int digestAt = digestOffset(s1, scheme);
        final byte[] signature = hmac(hmac(PLAYER_KEY, Arrays.copyOfRange(s1, digestAt, digestAt + 32)), Arrays.copyOf(c2, SIZE - 32));
        System.arraycopy(signature, 0, c2, SIZE - 32, 32);
        return c2;
    }

    private static ChunkStream keystream(byte[] digest) {
        final ChunkStream stream = new ChunkStream(Arrays.copyOf(digest, 16));
        final byte[] skip = new byte[SIZE];
        stream.process(skip, 0, skip, 0, SIZE);
        return stream;
    }

    /**
     * Scheme 0: the sum of bytes 8 to 11 places the digest in 12..771; scheme 1: that of bytes
     * 772 to 775 in 776..1535.
     */
    private static int digestOffset(byte[] b, int scheme) {
        final int at = (0 == scheme) ? 8 : 772;
        return sum(b, at) % 728 + at + 4;
    }

    /**
     * Scheme 0: the sum of bytes 1532 to 1535 places the key in 772..1531; scheme 1: that of
     * bytes 768 to 771 in 8..767.
     */
    private static int keyOffset(byte[] b, int scheme) {
        return (0 == scheme) ? sum(b, 1532) % 632 + 772 : sum(b, 768) % 632 + 8;
    }

    private static int sum(byte[] b, int at) {
        return (b[at] & 0xFF) + (b[at + 1] & 0xFF) + (b[at + 2] & 0xFF) + (b[at + 3] & 0xFF);
    }

    /**
     * HMAC-SHA256 of the 1536 bytes less the 32 at pos, keyed with the first length bytes of key.
     */
    private static byte[] digest(byte[] message, int pos, byte[] key, int length) {
        final byte[] rest = new byte[SIZE - 32];
        System.arraycopy(message, 0, rest, 0, pos);
        System.arraycopy(message, pos + 32, rest, pos, SIZE - 32 - pos);
        return hmac(Arrays.copyOf(key, length), rest);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Big-endian, zeros in front up to 128 bytes.
     */
    private static byte[] unsigned128(BigInteger value) {
        final byte[] raw = value.toByteArray();
        final byte[] out = new byte[128];
        final int n = Math.min(raw.length, 128);
        System.arraycopy(raw, raw.length - n, out, 128 - n, n);
        return out;
    }

    /**
     * The text, then the 32 bytes that both keys end with.
     */
    private static byte[] key(String text) {
        final int[] tail = {0xF0, 0xEE, 0xC2, 0x4A, 0x80, 0x68, 0xBE, 0xE8, 0x2E, 0x00, 0xD0, 0xD1,
            0x02, 0x9E, 0x7E, 0x57, 0x6E, 0xEC, 0x5D, 0x2D, 0x29, 0x80, 0x6F, 0xAB, 0x93, 0xB8,
            0xE6, 0x36, 0xCF, 0xEB, 0x31, 0xAE};
        final byte[] head = text.getBytes(StandardCharsets.US_ASCII);
        final byte[] out = Arrays.copyOf(head, head.length + tail.length);
        for (int i = 0; i < tail.length; i++) {
            out[head.length + i] = (byte) tail[i];
        }
        return out;
    }
}
