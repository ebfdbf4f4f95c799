package app.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.camera.AbstractCamera;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.RtmpeServer;
import standin.RtmptGateway;

/**
 * Each transport carries a whole session to nginx-rtmp (127.0.0.1:1935, TLS on 1936):
 * rtmpt and rtmps tunnels through the RTMPT stand-in, rtmpe through the RTMPE stand-in, rtmpte
 * through both.
 */
class TransportsTest {

    /**
     * The self-signed certificate serves two roles: it is the HTTPS gateway's server certificate
     * and the only entry trustingNginx trusts.
     */
    private static final File CERT = new File("server/run/cert.pem");
    /**
     * Recorded streams land here as name.flv; each test deletes its own file in finally, even when
     * it fails.
     */
    private static final File RECORD = new File("server/run/record");

    /**
     * Forwards to the plain RTMP port; httpToRtmpe chains onto it for rtmpte.
     */
    private static RtmpeServer rtmpe;
    private static RtmptGateway http;
    private static RtmptGateway httpToRtmpe;
    /**
     * The only gateway given a server context, so it is the one that serves rtmps tunnels.
     */
    private static RtmptGateway https;
    /** Relays to http, each piece the gateway sends reaching the client as two, 20 ms apart. */
    private static ServerSocket splitting;
    private static SSLContext trustingNginx;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 asks for any free port; transports() builds its URLs from getPort.
        rtmpe = new RtmpeServer(0, "127.0.0.1", 1935);
        http = new RtmptGateway(0, "127.0.0.1", 1935, null);
        httpToRtmpe = new RtmptGateway(0, "127.0.0.1", rtmpe.getPort(), null);
        https = new RtmptGateway(0, "127.0.0.1", 1935, RtmptGateway.serverContext(CERT, new File("server/run/key.pem")));
        splitting = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Gives each accepted client its own socket to the gateway and two pump threads, one per
        // direction; only the gateway-to-client direction splits.
        final Thread relay = new Thread(() -> {
            try {
                while (true) {
                    final Socket client = splitting.accept();
                    final Socket gateway = new Socket("127.0.0.1", http.getPort());
                    new Thread(() -> pump(client, gateway, false)).start();
                    new Thread(() -> pump(gateway, client, true)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a relay blocked in accept does not keep the JVM alive; closing
        // splitting in stopStandIns ends the loop.
        relay.setDaemon(true);
        relay.start();

        final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be set; load(null, null) makes it empty.
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(CERT)) {
            trusted.setCertificateEntry("nginx", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        trustingNginx = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate.
        trustingNginx.init(null, tmf.getTrustManagers(), null);
    }

    @AfterAll
    static void stopStandIns() {
        rtmpe.close();
        http.close();
        httpToRtmpe.close();
        https.close();
        try {
            splitting.close();
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Copies until read returns -1 or 0, then closes both sockets, so the pump in the opposite
     * direction fails its read and ends too.
     */
    private static void pump(Socket from, Socket to, boolean split) {
        final byte[] buf = new byte[65536];
        try {
            for (int n; (n = from.getInputStream().read(buf)) > 0; ) {
                // With split, the last min(2, n - 1) bytes are held back: n = 100 sends 98, then 2
                // bytes 20 ms later; n = 1 sends the single byte and an empty tail.
                final int first = split ? n - Math.min(2, n - 1) : n;
                to.getOutputStream().write(buf, 0, first);
                // Sleeps only when a tail is held back.
                Thread.sleep(first < n ? 20 : 0);
                to.getOutputStream().write(buf, first, n - first);
            }
        } catch (Exception e) {
            // closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    static Stream<Arguments> transports() {
        return Stream.of(
            arguments("rtmpt://127.0.0.1:" + http.getPort() + "/live", new Object[0]),
            arguments("rtmpt://127.0.0.1:" + http.getPort() + "/live", new Object[] {"rtmptReuseSocketConnection", false}),
            arguments("rtmpt://127.0.0.1:" + http.getPort() + "/live", new Object[] {"rtmptUseHttpUrlConnection", true}),
            // every response, the session id's too, comes in two segments
            arguments("rtmpt://127.0.0.1:" + splitting.getLocalPort() + "/live", new Object[0]),
            arguments("rtmps://127.0.0.1:1936/live", new Object[] {"rtmpsSSLContext", trustingNginx}),
            arguments("rtmps://127.0.0.1:" + https.getPort() + "/live",
                new Object[] {"rtmpsSSLContext", trustingNginx, "rtmpsBasedOnRtmp", false}),
            // without an SSL context rtmps falls back to rtmp, here on nginx's plain port
            arguments("rtmps://127.0.0.1:1935/live", new Object[0]),
            arguments("rtmpe://127.0.0.1:" + rtmpe.getPort() + "/live", new Object[0]),
            arguments("rtmpte://127.0.0.1:" + httpToRtmpe.getPort() + "/live", new Object[0]));
    }

    /**
     * Both connections are started before either status is read, so codes queue up and next waits
     * for them.
     */
    @ParameterizedTest
    @MethodSource("transports")
    void publishesAndPlaysBack(String url, Object[] config) throws Exception {
        final BlockingQueue<String> publisherStatus = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> playerStatus = new LinkedBlockingQueue<String>();
        final NetConnection publisher = connect(url, config, publisherStatus);
        final NetConnection player = connect(url, config, playerStatus);
        // The nanoTime suffix gives each row its own stream name and record file.
        final String name = "transports" + System.nanoTime();
        try {
            // next skips codes with other prefixes and returns null on timeout, which fails the
            // assertion.
            assertEquals("NetConnection.Connect.Success", next(publisherStatus, "NetConnection.Connect."));
            assertEquals("NetConnection.Connect.Success", next(playerStatus, "NetConnection.Connect."));
            if (url.startsWith("rtmpe") || url.startsWith("rtmpte")) {
                // the RC4 keystreams that the RTMPE handshake made
                assertTrue(publisher.configuration().get("__encryption_in__") instanceof ChunkStream);
                assertTrue(publisher.configuration().get("__encryption_out__") instanceof ChunkStream);
            }

            final TestCamera camera = new TestCamera();
            final List<byte[]> played = publishAndPlay(publisher, publisherStatus, camera, player, playerStatus, name);

            // Live: what went out before the player joined is not played, so frames go out until
            // five came back. Each is larger than a TLS record (16 KiB), as a real key frame is.
            for (int i = 0; i < 250 && played.size() < 5; i++) {
                // i goes below 250, so the frame number fits the byte that frame() stores it in,
                // and frame[1] & 0xFF recovers it below. At 40 ms apart, the loop runs for at most
                // about 10 s.
                camera.send(i, 20000);
                Thread.sleep(40);
            }
            assertTrue(played.size() >= 5, "frames played: " + played.size());
            for (byte[] frame : played) {
                // Each frame played is rebuilt from its own number, so a frame that is dropped or
                // reordered still passes, but one with corrupted bytes does not.
                assertArrayEquals(frame(frame[1] & 0xFF, 20000), frame);
            }
        } finally {
            // Closing and deleting in finally keeps failed rows from leaving connections or
            // records behind.
            publisher.close();
            player.close();
            new File(RECORD, name + ".flv").delete();
        }
    }

    @Test
    void untrustedCertificateFailsToConnect() throws Exception {
        // the system's trust store does not hold the self-signed certificate of nginx.sh
        final SSLContext systemTrust = SSLContext.getInstance("TLS");
        // Null trust managers select the default ones, which do not hold the self-signed
        // certificate.
        systemTrust.init(null, null, null);
        final Object[][] rows = {
            {"rtmps://127.0.0.1:1936/live", new Object[] {"rtmpsSSLContext", systemTrust}},
            {"rtmps://127.0.0.1:" + https.getPort() + "/live", new Object[] {"rtmpsSSLContext", systemTrust, "rtmpsBasedOnRtmp", false}},
        };
        for (Object[] row : rows) {
            final BlockingQueue<String> status = new LinkedBlockingQueue<String>();
            final NetConnection connection = connect((String) row[0], (Object[]) row[1], status);
            try {
                // The URL is the assertion message, so a failure names its row.
                assertEquals("NetConnection.Connect.Failed", next(status, "NetConnection.Connect."), (String) row[0]);
            } finally {
                connection.close();
            }
        }
    }

    /**
     * 1000-byte frames offered every 20 ms (400 kilobits/s), as a capture device does, through a
     * tunnel limited to 40 kilobits/s: in 3 s some 15 frames fit, where all 150 would without the
     * limit. The player gets near the limit.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void tunnelHoldsUploadToMaxUploadBandwidth(boolean httpUrlConnection) throws Exception {
        final BlockingQueue<String> publisherStatus = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> playerStatus = new LinkedBlockingQueue<String>();
        // Only the publisher goes through the tunnel; the player connects directly over rtmp, so
        // only the upload is limited.
        final NetConnection publisher = connect("rtmpt://127.0.0.1:" + http.getPort() + "/live",
            new Object[] {"rtmptUseHttpUrlConnection", httpUrlConnection}, publisherStatus);
        // At 40 kilobits/s, 5000 bytes/s, 3 s carries about 15000 bytes, or 15 frames of 1000
        // bytes.
        publisher.setMaxUploadBandwidth(40);
        final NetConnection player = connect("rtmp://127.0.0.1:1935/live", new Object[0], playerStatus);
        final String name = "upload" + System.nanoTime();
        final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();
        try {
            assertEquals("NetConnection.Connect.Success", next(publisherStatus, "NetConnection.Connect."));
            assertEquals("NetConnection.Connect.Success", next(playerStatus, "NetConnection.Connect."));

            final TestCamera camera = new TestCamera();
            final List<byte[]> played = publishAndPlay(publisher, publisherStatus, camera, player, playerStatus, name);

            final AtomicInteger sent = new AtomicInteger();
            // Every 20 ms means 50 frames/s of 1000 bytes, which is 400 kilobits/s; & 0xFF keeps
            // the frame number within a byte.
            device.scheduleAtFixedRate(() -> camera.send(sent.getAndIncrement() & 0xFF, 1000), 0, 20, TimeUnit.MILLISECONDS);
            Thread.sleep(3000);
            // RtmptConnection's poller sends what queued up while it slept in one request, so its
            // share in a window can run over the limit
            final double ratio = played.size() / 15.0;
            // 0.8 of 15 is 12 frames; the upper bound of 18 applies only when httpUrlConnection is
            // true.
            assertTrue(ratio >= 0.8 && (ratio < 1.2 || !httpUrlConnection), "share of the limit played in 3 s: " + ratio);
        } finally {
            // The device stops before the connections close, so no frame is fired into a closed
            // stream.
            device.shutdownNow();
            publisher.setMaxUploadBandwidth(-1);
            publisher.close();
            player.close();
            new File(RECORD, name + ".flv").delete();
        }
    }

    /** Publishes camera's frames as name on publisher and plays them on player; returns what is played. */
    private static List<byte[]> publishAndPlay(NetConnection publisher, BlockingQueue<String> publisherStatus, TestCamera camera,
            NetConnection player, BlockingQueue<String> playerStatus, String name) throws Exception {
        // The publisher waits for Publish.Start before the player plays, so play starts on a live
        // stream.
        final INetStream out = publisher.createNetStream();
        out.addEventListener(statusTo(publisherStatus));
        out.attachCamera(camera, 0);
        out.publish(name, "live");
        assertEquals("NetStream.Publish.Start", next(publisherStatus, "NetStream.Publish."));

        // Copy-on-write because the video callback adds frames while the test thread reads the
        // size and iterates.
        final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
        final INetStream in = player.createNetStream();
        in.addEventListener(statusTo(playerStatus));
        in.play(new AbstractVideo() {
            @Override
            public void onVideoData(MediaData data) {
                played.add(bytes(data));
            }
        }, name);
        // Other NetStream.Play codes before Play.Start are skipped.
        assertEquals("NetStream.Play.Start", next(playerStatus, "NetStream.Play.Start"));
        return played;
    }

    /**
     * config alternates key and value; the pairs go in before connect(url), and so does the
     * listener, so no status raised during connect is missed.
     */
    private static NetConnection connect(String url, Object[] config, final BlockingQueue<String> status) {
        final NetConnection connection = new NetConnection();
        for (int i = 0; i < config.length; i += 2) {
            connection.configuration().put((String) config[i], config[i + 1]);
        }
        connection.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                // String.valueOf turns a missing code into "null", since LinkedBlockingQueue
                // rejects null elements.
                status.add(String.valueOf(info.get("code")));
            }
        });
        connection.connect(url);
        return connection;
    }

    private static INetStream.IListener statusTo(final BlockingQueue<String> status) {
        return new INetStream.ListenerAdapter() {
            @Override
            public void onNetStatus(INetStream source, Map<String, Object> info) {
                status.add(String.valueOf(info.get("code")));
            }
        };
    }

    /**
     * The first status code that starts with prefix, skipping others; null after 15 s.
     */
    private static String next(BlockingQueue<String> status, String prefix) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15000;
        // Each poll waits for the time left; Math.max(1, ...) keeps the timeout positive once the
        // deadline has passed, and a timed-out poll returns null and ends the loop.
        for (String code; (code = status.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (code.startsWith(prefix)) {
                return code;
            }
        }
        return null;
    }

    /**
     * An FLV video body: key frame of Sorenson H.263 (0x12), the frame number, then a pattern.
     */
    private static byte[] frame(int number, int size) {
        // Byte 1 holds number modulo 256, and the pattern wraps the same way: for number 3, byte 2
        // is 17.
        final byte[] frame = new byte[size];
        frame[0] = 0x12;
        frame[1] = (byte) number;
        for (int i = 2; i < size; i++) {
            frame[i] = (byte) (i * 7 + number);
        }
        return frame;
    }

    /**
     * Drains data.read() to end of stream; an IOException is rethrown unchecked, so callers need
     * no throws clause.
     */
    private static byte[] bytes(MediaData data) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final InputStream in = data.read();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class TestCamera extends AbstractCamera {

        void send(int number, int size) {
            // Builds the frame with frame(number, size), passes number * 20L as a long value, and
            // hands the result to the camera's listeners.
            fireOnVideoData(MediaDataFactory.create(20, number * 20L, new ByteArray(frame(number, size))));
        }
    }
}
