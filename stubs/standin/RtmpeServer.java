/*
 * STAND-IN: an RTMPE (encrypted RTMP) server for the library's tests and for manual checks.
 * No served package here speaks RTMPE, so this stand-in plays its server side in front of
 * nginx-rtmp: it accepts TCP on 127.0.0.1, runs the server half of the encrypted handshake
 * (C0 = 0x06; Diffie-Hellman over the 1024-bit Oakley group 2 prime in C1/S1, the
 * HMAC-SHA256 digest scheme with the player/server constants at digest positions of scheme 0 or
 * 1; RC4 keys for each direction from HMAC-SHA256 of the shared secret over the public keys; both
 * RC4 streams advanced by 1536 bytes), makes its own plain handshake with nginx-rtmp and relays
 * the decrypted stream there, encrypting the replies.
 *
 * Run by hand: java standin.RtmpeServer [port [upstreamHost [upstreamPort]]]
 *   (defaults 1937, 127.0.0.1, 1935), then e.g. rtmpdump -r rtmpe://127.0.0.1:1937/vod/t.flv
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RtmpeServer {

    static final int SIZE = 1536;

    /** RFC 2409 Oakley group 2 prime, generator 2. */
    static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);

    /** "Genuine Adobe Flash Player 001" followed by 32 constant bytes. */
    static final byte[] FP_KEY = key("Genuine Adobe Flash Player 001");
    /** "Genuine Adobe Flash Media Server 001" followed by the same 32 bytes. */
    static final byte[] FMS_KEY = key("Genuine Adobe Flash Media Server 001");

    private static byte[] key(String text) {
        int[] tail = {0xF0, 0xEE, 0xC2, 0x4A, 0x80, 0x68, 0xBE, 0xE8, 0x2E, 0x00, 0xD0, 0xD1,
            0x02, 0x9E, 0x7E, 0x57, 0x6E, 0xEC, 0x5D, 0x2D, 0x29, 0x80, 0x6F, 0xAB, 0x93, 0xB8,
            0xE6, 0x36, 0xCF, 0xEB, 0x31, 0xAE};
        byte[] head = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(head, head.length + tail.length);
        for (int i = 0; i < tail.length; i++) {
            out[head.length + i] = (byte) tail[i];
        }
        return out;
    }

    private final ServerSocket server;
    private final String upstreamHost;
    private final int upstreamPort;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    public RtmpeServer(int port, String upstreamHost, int upstreamPort) throws IOException {
        this.server = new ServerSocket();
        this.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.upstreamHost = upstreamHost;
        this.upstreamPort = upstreamPort;
        Thread t = new Thread(this::acceptLoop, "rtmpe-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "rtmpe-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("rtmpe stand-in: accept failed: " + e);
                }
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int c0 = in.readUnsignedByte();
            byte[] c1 = new byte[SIZE];
            in.readFully(c1);
            upstream = new Socket(upstreamHost, upstreamPort);
            upstream.setTcpNoDelay(true);
            // Only handshake type 6 is accepted; any other first byte ends the session with an
            // error, including 3 for plain RTMP and 8 or 9 for the encrypted variants that sign
            // with XTEA or Blowfish, whereas a full RTMPE server accepts those types too. The
            // upstream socket is already open at this point, so the catch below closes it along
            // with the client.
            if (c0 != 6) {
                throw new IOException("unknown handshake type " + c0);
            }
            Cipher[] rc4 = encryptedHandshake(in, out, c1);
            plainHandshake(upstream);
            relay(in, upstream.getOutputStream(), rc4[0], upstream, client);
            relay(upstream.getInputStream(), out, rc4[1], client, upstream);
        } catch (Exception e) {
            System.err.println("rtmpe stand-in: " + e);
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    /** Returns {decrypt from client, encrypt to client}, both advanced past 1536 bytes. */
    private Cipher[] encryptedHandshake(DataInputStream in, OutputStream out, byte[] c1)
            throws IOException, GeneralSecurityException {
        int scheme = -1;
        for (int s = 0; s < 2 && scheme < 0; s++) {
            if (Arrays.equals(digest(c1, digestOffset(c1, s), FP_KEY, 30), Arrays.copyOfRange(c1, digestOffset(c1, s), digestOffset(c1, s) + 32))) {
                scheme = s;
            }
        }
        if (scheme < 0) {
            throw new IOException("client digest does not verify in either scheme");
        }
        int clientDigestPos = digestOffset(c1, scheme);
        byte[] clientDigest = Arrays.copyOfRange(c1, clientDigestPos, clientDigestPos + 32);
        int clientDhPos = dhOffset(c1, scheme);
        byte[] clientPublic = Arrays.copyOfRange(c1, clientDhPos, clientDhPos + 128);
        BigInteger y = new BigInteger(1, clientPublic);
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            throw new IOException("client public key out of range");
        }

        BigInteger privateKey = new BigInteger(1023, random).add(BigInteger.ONE);
        byte[] serverPublic = unsigned128(G.modPow(privateKey, P));
        byte[] s1 = new byte[SIZE];
        random.nextBytes(s1);
        Arrays.fill(s1, 0, 4, (byte) 0);
        s1[4] = 3;
        s1[5] = 5;
        s1[6] = 1;
        s1[7] = 1;
        System.arraycopy(serverPublic, 0, s1, dhOffset(s1, scheme), 128);
        int serverDigestPos = digestOffset(s1, scheme);
        byte[] serverDigest = digest(s1, serverDigestPos, FMS_KEY, 36);
        System.arraycopy(serverDigest, 0, s1, serverDigestPos, 32);

        byte[] secret = unsigned128(y.modPow(privateKey, P));
        Cipher encrypt = rc4(Arrays.copyOf(hmac(secret, clientPublic), 16));
        Cipher decrypt = rc4(Arrays.copyOf(hmac(secret, serverPublic), 16));

        byte[] s2 = new byte[SIZE];
        random.nextBytes(s2);
        byte[] s2Key = hmac(FMS_KEY, clientDigest);
        System.arraycopy(hmac(s2Key, Arrays.copyOf(s2, SIZE - 32)), 0, s2, SIZE - 32, 32);

        out.write(6);
        out.write(s1);
        out.write(s2);
        out.flush();

        byte[] c2 = new byte[SIZE];
        in.readFully(c2);
        byte[] c2Key = hmac(FP_KEY, serverDigest);
        if (!MessageDigest.isEqual(hmac(c2Key, Arrays.copyOf(c2, SIZE - 32)), Arrays.copyOfRange(c2, SIZE - 32, SIZE))) {
            throw new IOException("client C2 signature does not verify");
        }
        byte[] skip = new byte[SIZE];
        decrypt.update(skip);
        encrypt.update(skip);
        return new Cipher[] {decrypt, encrypt};
    }

    /** Plain (version 3) handshake as a client of the RTMP server. */
    private void plainHandshake(Socket upstream) throws IOException {
        OutputStream up = upstream.getOutputStream();
        DataInputStream upIn = new DataInputStream(upstream.getInputStream());
        byte[] c1 = new byte[SIZE];
        random.nextBytes(c1);
        Arrays.fill(c1, 0, 8, (byte) 0);
        up.write(3);
        up.write(c1);
        up.flush();
        byte[] s0s1 = new byte[1 + SIZE];
        upIn.readFully(s0s1);
        byte[] s2 = new byte[SIZE];
        upIn.readFully(s2);
        up.write(s0s1, 1, SIZE);
        up.flush();
    }

    private void relay(final InputStream from, final OutputStream to, final Cipher cipher,
                       final Socket target, final Socket source) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16384];
            try {
                int n;
                while ((n = from.read(buf)) > 0) {
                    to.write(cipher.update(buf, 0, n), 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // one side went away; close both
            }
            closeQuietly(target);
            closeQuietly(source);
        }, "rtmpe-relay");
        t.setDaemon(true);
        t.start();
    }

    /** Digest position: scheme 0 from bytes 8..11 (in 12..771), scheme 1 from 772..775 (in 776..1535). */
    static int digestOffset(byte[] b, int scheme) {
        int at = scheme == 0 ? 8 : 772;
        return sum4(b, at) % 728 + (scheme == 0 ? 12 : 776);
    }

    /** Public key position: scheme 0 from bytes 1532..1535 (in 772..1531), scheme 1 from 768..771 (in 8..767). */
    static int dhOffset(byte[] b, int scheme) {
        int at = scheme == 0 ? 1532 : 768;
        return sum4(b, at) % 632 + (scheme == 0 ? 772 : 8);
    }

    private static int sum4(byte[] b, int at) {
        return (b[at] & 0xff) + (b[at + 1] & 0xff) + (b[at + 2] & 0xff) + (b[at + 3] & 0xff);
    }

    /** HMAC-SHA256 of the 1536 bytes without the 32 at pos, keyed by the first keyLength bytes of key. */
    static byte[] digest(byte[] message, int pos, byte[] key, int keyLength) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA256"));
        mac.update(message, 0, pos);
        mac.update(message, pos + 32, message.length - pos - 32);
        return mac.doFinal();
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static Cipher rc4(byte[] key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c;
    }

    /** Big-endian, left-padded with zeros to 128 bytes. */
    static byte[] unsigned128(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[128];
        int n = Math.min(raw.length, 128);
        System.arraycopy(raw, raw.length - n, out, 128 - n, n);
        return out;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1937;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        int upstreamPort = args.length > 2 ? Integer.parseInt(args[2]) : 1935;
        RtmpeServer server = new RtmpeServer(port, host, upstreamPort);
        System.out.println("RTMPE stand-in on 127.0.0.1:" + server.getPort() + " -> " + host + ":" + upstreamPort);
        Thread.currentThread().join();
    }
}
