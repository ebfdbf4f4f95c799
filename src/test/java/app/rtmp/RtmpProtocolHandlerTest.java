package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static app.rtmp.AmfCodecTest.h;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The RTMP protocol layer: against nginx-rtmp, and on chunk bytes built from the specification. */
class RtmpProtocolHandlerTest {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final List<RtmpProtocolHandler> handlers = new ArrayList<RtmpProtocolHandler>();

    @AfterEach
    void close() {
        for (final RtmpProtocolHandler handler : handlers) handler.closeOrLog(null);
        scheduler.shutdown();
    }

    /** Records what the handler reports, and applies chunk size and window as RtmpClient does. */
    static final class Events extends Connection.ConnectionAdapter {
        final List<String> log = new ArrayList<String>();
        final List<CommandMessage> commands = new ArrayList<CommandMessage>();
        final List<MediaData> media = new ArrayList<MediaData>();
        RtmpProtocolHandler handler;

        synchronized void add(String event) { log.add(event); }

        @Override public void onSetChunkSize(int csid, int size) { add("chunkSize " + size); handler.setIncomingChunkSize(size); }
        @Override public void onAcknowledgement(int csid, long bytes) { add("ack " + bytes); }
        @Override public void onWindowAcknowledgementSize(int csid, int size) {
            add("window " + size);
            handler.getTrafficMonitor().update(true, Math.max(64 * 1024, size / 2));
        }
        @Override public void onSetPeerBandwidth(int limitType, int bandwidth) { add("peerBandwidth " + bandwidth + " " + limitType); }
        @Override public void onControlMessage(int csid, ControlMessage m) { add("control " + m.type + " " + m.streamId); }
        @Override public synchronized void onAudioData(int csid, int streamId, MediaData data) { media.add(data); add("audio " + streamId + " " + data.timestamp + " " + data.rtime); }
        @Override public synchronized void onVideoData(int csid, int streamId, MediaData data) { media.add(data); add("video " + streamId + " " + data.timestamp + " " + data.rtime); }
        @Override public synchronized void onInvoke(int csid, int streamId, CommandMessage c) { commands.add(c); add("invoke " + c.name); }
        @Override public synchronized void onStreamInvoke(int csid, int streamId, CommandMessage c) { commands.add(c); add("stream " + streamId + " " + c.name); }
        @Override public void onNotify(int csid, int streamId, CommandMessage c) { add("notify " + streamId + " " + c.name + " " + c.arg); }
        @Override public void onFrameError(int csid, int type, int streamId, byte[] data, Exception e) { add("error " + type + " " + Arrays.toString(data)); }

        synchronized CommandMessage await(String name, int id) {
            final long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (final CommandMessage c : commands) {
                    if (c.name.equals(name) && c.transactionId == id) return c;
                    if ("onStatus".equals(name) && String.valueOf(AmfConverter.toMap(c).get("code")).endsWith(".Start") && id < 0) return c;
                }
                try { wait(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            throw new AssertionError("no " + name + " " + id + " in " + log);
        }
    }

    /** A transport on scripted bytes: what the handler writes is kept. */
    static final class ScriptedTransport extends Transport.TransportAdapter implements Transport {
        final TrafficMonitor monitor = new TrafficMonitor();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final InputStream input;
        ScriptedTransport(byte[] input) { this.input = new ByteArrayInputStream(input); }
        public String getHost() { return "scripted"; }
        public int getPort() { return 0; }
        public NetworkStats getTrafficMonitor() { return monitor; }
        public Map<String, Object> getConnectParams() { return new HashMap<String, Object>(); }
        public void setListener(TransportListener listener) {}
        public void open() {}
        public InputStream getInput() { return input; }
        public OutputStream getOutput() { return written; }
        public void close() {}
    }

    private RtmpProtocolHandler handler(Transport transport, Events events, NetworkStats.StatsListener stats) throws IOException {
        final RtmpProtocolHandler handler = new RtmpProtocolHandler(64 * 1024, 64 * 1024);
        handler.setHandshakeTimeout(10);
        handler.setInactivityTimeout(60);
        handler.setMaxRtmpPacketSize(16 * 1024 * 1024);
        handler.setStatsListener(stats);
        handler.attachTransport(transport);
        events.handler = handler;
        handler.setListener(events);
        handlers.add(handler);
        return handler;
    }

    /** Joins a socket transport and the handler as RtmpClient.connect does, and connects to app. */
    private RtmpProtocolHandler connect(int port, String app, Events events, NetworkStats.StatsListener stats) throws IOException {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("IOTimeout", 10);
        final RtmpProtocolHandler handler = handler(new SocketConnection(scheduler, params, "127.0.0.1", port), events, stats);
        handler.sendConnect(true, params);
        final Map<String, Object> command = new HashMap<String, Object>();
        command.put("app", app);
        command.put("tcUrl", "rtmp://127.0.0.1:1935/" + app);
        handler.sendInvoke(0, 0, new CommandMessage(1, "connect", command, null), ObjectEncoding.AMF0);
        assertEquals("NetConnection.Connect.Success", AmfConverter.toMap(events.await("_result", 1).args).get("code"));
        return handler;
    }

    private static int createStream(RtmpProtocolHandler handler, Events events) throws IOException {
        handler.sendInvoke(0, 0, new CommandMessage(2, "createStream", null, null), ObjectEncoding.AMF0);
        return ((Number) events.await("_result", 2).args).intValue();
    }

    /**
     * Video messages longer than our chunk size (256) and nginx's (4096) are published to live and
     * played back on a second connection; the player, reading through a relay that keeps what it
     * sends, acknowledges once it has read half nginx's window (RtmpClient's rule).
     */
    @Test
    void largeMessagesGoBothWaysAndReceivedBytesAreAcknowledged() throws Exception {
        final Events publisher = new Events();
        final RtmpProtocolHandler pub = connect(1935, "live", publisher, null);
        // nginx-rtmp announces its window, peer bandwidth and chunk size (server/nginx.conf.in) first
        assertTrue(publisher.log.containsAll(Arrays.asList("window 5000000", "peerBandwidth 5000000 2", "chunkSize 4096")), publisher.log.toString());
        pub.sendChunkSize(256);
        pub.setOutgoingChunkSize(256);
        final int pubStream = createStream(pub, publisher);
        final String name = "h5-" + System.nanoTime();
        pub.sendInvoke(0, pubStream, new CommandMessage(0, "publish", null, new Object[] {name, "live"}), ObjectEncoding.AMF0);
        publisher.await("onStatus", -1);

        final ServerSocket relay = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream upstream = new ByteArrayOutputStream();
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket server = new Socket("127.0.0.1", 1935)) {
                new Thread(() -> pump(server, client, null)).start();
                pump(client, server, upstream);
            } catch (IOException e) {
                // the test fails on what is missing
            }
        }).start();
        final Events player = new Events();
        final List<Long> crossings = new ArrayList<Long>();
        final RtmpProtocolHandler[] play = new RtmpProtocolHandler[1];
        play[0] = connect(relay.getLocalPort(), "live", player, new NetworkStats.StatsListener() {
            public void onProtocolBytes(boolean in, long bytes) {
                if (!in) return;
                crossings.add(bytes);
                try { play[0].sendAcknowledgement(bytes); } catch (IOException e) { fail(e); }
            }
            public void onTransportBytes(boolean in, long bytes) {}
        });
        final int playStream = createStream(play[0], player);
        play[0].sendInvoke(0, playStream, new CommandMessage(0, "play", null, name), ObjectEncoding.AMF0);
        player.await("onStatus", -1);

        final List<byte[]> sent = new ArrayList<byte[]>();
        for (int i = 0; i < 16; i++) {
            final byte[] frame = new byte[200000 + i];
            for (int j = 0; j < frame.length; j++) frame[j] = (byte) (j * 31 + i);
            frame[0] = 0x12; // key frame, Sorenson H.263: nginx passes it on as is
            sent.add(frame);
            pub.sendVideo(0, pubStream, new MediaDataByteArray(i == 0 ? 0 : 40, -1, 0x12, new ByteArray(frame)));
        }
        final long end = System.currentTimeMillis() + 10000;
        while (player.media.size() < sent.size() && System.currentTimeMillis() < end) Thread.sleep(20);

        assertEquals(sent.size(), player.media.size(), player.log.toString());
        assertTrue(pub.getTrafficMonitor().getBytesSent() > 16 * 200000, "bytes sent"); // the frames, as protocol bytes
        for (int i = 0; i < sent.size(); i++) {
            final ByteArrayOutputStream got = new ByteArrayOutputStream();
            player.media.get(i).write(got, 0, player.media.get(i).size());
            assertArrayEquals(sent.get(i), got.toByteArray(), "frame " + i);
            assertEquals(player.media.get(0).timestamp + 40 * i, player.media.get(i).timestamp);
        }
        assertEquals(1, crossings.size(), crossings.toString());
        assertTrue(crossings.get(0) >= 2500000, crossings.toString());

        // What the player sent, read back past the handshake: the acknowledgement is there.
        Thread.sleep(100);
        final byte[] wire;
        synchronized (upstream) { wire = upstream.toByteArray(); }
        final Events read = new Events();
        final RtmpProtocolHandler reader = handler(new ScriptedTransport(new byte[0]), read, null);
        reader.onStream(new ByteArrayInputStream(wire, 3073, wire.length - 3073), wire.length - 3073);
        assertTrue(read.log.contains("ack " + crossings.get(0)), read.log.toString());
        relay.close();
        new java.io.File("server/run/record/" + name + ".flv").delete();
    }

    private static void pump(Socket from, Socket to, ByteArrayOutputStream copy) {
        final byte[] buf = new byte[8192];
        try {
            for (int n; (n = from.getInputStream().read(buf)) > 0;) {
                if (copy != null) synchronized (copy) { copy.write(buf, 0, n); }
                to.getOutputStream().write(buf, 0, n);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** 200 audio bytes, first value i. */
    private static String payload(int length, int first) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(String.format(" %02X", (first + i) & 0xFF));
        return s.toString();
    }

    @Test
    void readsEveryHeaderFormatInterleavedAndSplitAnywhere() throws IOException {
        final String chunks =
                // format 0, chunk stream 4, time 1000, 3 bytes, audio, stream 1 (little endian)
                "04 00 03 E8 00 00 03 08 01 00 00 00" + payload(3, 0)
                // format 1: delta 20, 2 bytes, audio
                + " 44 00 00 14 00 00 02 08" + payload(2, 10)
                // format 2: delta 30
                + " 84 00 00 1E" + payload(2, 20)
                // format 3: a new message with the same delta
                + " C4" + payload(2, 30)
                // chunk stream 70 (2-byte basic header): 200 bytes of video, extended time 0x01000000
                + " 00 06 FF FF FF 00 00 C8 09 01 00 00 00 01 00 00 00" + payload(128, 40)
                // chunk stream 400 (3-byte basic header) in between: a whole audio message
                + " 01 50 01 00 00 05 00 00 01 08 01 00 00 00 AA"
                // user control, Stream Begin of stream 1
                + " 02 00 00 00 00 00 06 04 00 00 00 00 00 00 00 00 00 01"
                // the rest of the video: format 3 repeats the extended time
                + " C0 06 01 00 00 00" + payload(72, 168)
                // an unknown message type, 99
                + " 03 00 00 00 00 00 02 63 00 00 00 00 01 02"
                // Set Chunk Size 300, then one 300-byte audio message in one chunk
                + " 02 00 00 00 00 00 04 01 00 00 00 00 00 00 01 2C"
                + " 05 00 00 07 00 01 2C 08 01 00 00 00" + payload(300, 0);
        final byte[] bytes = h(chunks);
        // rtime: the time since the previous media message of the stream, whichever chunk stream
        // carried it; the first, and the first after Stream Begin, carry their time stamp
        final List<String> expected = Arrays.asList("audio 1 1000 1000", "audio 1 1020 20", "audio 1 1050 30",
                "audio 1 1080 30", "audio 1 5 -1075", "control 0 1", "video 1 16777216 16777216", "error 99 [1, 2]",
                "chunkSize 300", "audio 1 7 -16777209");

        for (final int step : new int[] {bytes.length, 1, 7}) {
            final Events events = new Events();
            final RtmpProtocolHandler handler = handler(new ScriptedTransport(new byte[0]), events, null);
            for (int off = 0; off < bytes.length; off += step) {
                handler.onStream(new ByteArrayInputStream(bytes, off, step), Math.min(step, bytes.length - off));
            }
            assertEquals(expected, events.log, "in pieces of " + step);
            assertArrayEquals(h(payload(128, 40) + payload(72, 168)), copy(events.media.get(5)));
            assertArrayEquals(h(payload(300, 0)), copy(events.media.get(6)));
        }
    }

    private static byte[] copy(MediaData data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.write(out, 0, data.size());
        return out.toByteArray();
    }

    @Test
    void handshakesThenWritesTheShortestHeaders() throws IOException {
        final byte[] s1 = HandshakeUtil.randomBytes(1536);
        final ByteArrayOutputStream server = new ByteArrayOutputStream();
        server.write(3);
        server.write(s1, 0, 1536);
        server.write(new byte[1536], 0, 1536);
        final ScriptedTransport transport = new ScriptedTransport(server.toByteArray());
        final RtmpProtocolHandler handler = handler(transport, new Events(), null);
        handler.sendConnect(true, null);

        handler.sendChunkSize(256);
        handler.setOutgoingChunkSize(256);
        handler.sendAudio(0, 1, new MediaDataByteArray(0, -1, 0xAF, new ByteArray(h(payload(300, 0)))));
        handler.sendAudio(0, 1, new MediaDataByteArray(20, -1, 0xAF, new ByteArray(h(payload(300, 0)))));
        handler.sendAudio(0, 1, new MediaDataByteArray(20, -1, 0xAF, new ByteArray(h(payload(300, 0)))));
        handler.sendAudio(0, 1, new MediaDataByteArray(0x02000000, 0x02000000, 0xAF, new ByteArray(h(payload(2, 0)))));
        handler.sendAudio(0, 70, new MediaDataByteArray(0, -1, 0xAF, new ByteArray(h(payload(1, 0)))));
        handler.sendAudio(0, 120, new MediaDataByteArray(0, -1, 0xAF, new ByteArray(h(payload(1, 0)))));

        final byte[] written = transport.written.toByteArray();
        assertEquals(3, written[0]);
        assertArrayEquals(Arrays.copyOfRange(s1, 8, 1536), Arrays.copyOfRange(written, 1537 + 8, 1537 + 1536)); // C2 echoes S1
        assertArrayEquals(h(
                // Set Chunk Size on chunk stream 2
                "02 00 00 00 00 00 04 01 00 00 00 00 00 00 01 00"
                // stream 1's audio goes on chunk stream 9: format 0, then format 3 after 256 bytes
                + " 09 00 00 00 00 01 2C 08 01 00 00 00" + payload(256, 0) + " C9" + payload(44, 0)
                // delta 20: format 2 (after format 0); the same delta again: format 3
                + " 89 00 00 14" + payload(256, 0) + " C9" + payload(44, 0)
                + " C9" + payload(256, 0) + " C9" + payload(44, 0)
                // another length, absolute time 0x02000000: format 1, its delta in an extended time stamp
                + " 49 FF FF FF 00 00 02 08 01 FF FF D8" + payload(2, 0)
                // stream 70: chunk stream 285, a 2-byte basic header; stream 120: 485, 3 bytes
                + " 00 DD 00 00 00 00 00 01 08 46 00 00 00 00"
                + " 01 A5 01 00 00 00 00 00 01 08 78 00 00 00 00"),
                Arrays.copyOfRange(written, 1 + 2 * 1536, written.length));
    }

    /**
     * The delay estimate from acknowledged bytes: with no bytes acknowledged over the last sent
     * sample (no rate), the time since that sample.
     */
    @Test
    void delayEstimateAfterAcknowledgementsStoodStill() {
        final BandwidthEstimator estimator = new BandwidthEstimator();
        estimator.addSentSample(1000, 5000);
        estimator.addSentSample(1400, 5000);
        estimator.addAcknowledgedSample(1500, 5000);
        assertEquals(100, estimator.getEstimate());
    }

    /** RC4 of the RTMPE output: the known vector (key "Key", "Plaintext"), across two writes. */
    @Test
    void encryptingStreamAppliesTheRc4Keystream() throws IOException {
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        final byte[] plain = "Plaintext".getBytes("US-ASCII");
        final OutputStream out = new EncryptingOutputStream(sink, new ChunkStream("Key".getBytes("US-ASCII")));
        out.write(plain, 0, 4);
        out.write(plain, 4, 5);
        assertArrayEquals(h("BB F3 16 E8 D9 40 AF 0A D3"), sink.toByteArray());
        assertArrayEquals("Plaintext".getBytes("US-ASCII"), plain); // the caller's bytes stay plain
    }
}
