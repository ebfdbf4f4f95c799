/*
 * Runs RtmpPublisher against a local nginx-rtmp server, passing all traffic through a loopback
 * Relay so the test can sever the TCP connection under the publisher. Fixture files (an H.264/AAC
 * FLV and a raw MP3) are played one after the other through one MediaStreamController, which is
 * handed to publish and also counts video frames, while Events records every publisher callback in
 * arrival order. The first test checks acknowledgement counts, recorded timestamps, recovery from
 * an emulated and then a real disconnect, and finally the exact callback sequence. The second
 * checks that executors supplied by the caller stay usable after sessions end.
 */
package com.quanoria.uv.client.x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.Mp3FileStream;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.rtmp.Nginx;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * Against nginx-rtmp: RtmpPublisher publishes an H.264/AAC FLV file, then, after a
 * reconnection, an MP3 file; then its connection is cut.
 */
class RtmpPublisherTest {

    /**
     * Callbacks arrive on threads other than the test's, which polls these lists, hence
     * CopyOnWriteArrayList; names keeps arrival order so the last assertion can compare the whole
     * sequence.
     */
    static final class Events extends RtmpPublisher.ListenerAdapter {
        final List<String> names = new CopyOnWriteArrayList<String>();
        /**
         * Each entry is {bytes written so far, acknowledged, unacknowledged}, read by index in the
         * assertions.
         */
        final List<long[]> acknowledgements = new CopyOnWriteArrayList<long[]>();

        @Override public void onPublishStart(final Map<String, Object> status) { names.add("start"); }
        @Override public void onPublishInterruptionStart(final Map<String, Object> status) { names.add("interrupted"); }
        @Override public void onPublishInterruptionStop(final Map<String, Object> status) { names.add("resumed"); }
        @Override public void onPublishStop(final Map<String, Object> status) { names.add("stop"); }
        /**
         * The closed flag is part of the recorded name, so after publisher.close() the expected
         * sequence ends with "disconnect true".
         */
        @Override public void onDisconnect(final boolean closed, final Map<String, Object> status) { names.add("disconnect " + closed); }

        @Override
        public void onPublishAcknowledgment(final ProtocolLayerInfo info, final long latency, final long senderBitrate,
                final long receiverBitrate, final long acknowledged, final long unacknowledged) {
            // writtenBytes counts the 3073-byte handshake too, so 1,048,576 acknowledged and 0
            // unacknowledged would pair with 1,051,649 written.
            acknowledgements.add(new long[] { info.writtenBytes, acknowledged, unacknowledged });
        }
    }

    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417-byte frames. */
    static void writeMp3(final File file, final int frames) throws Exception {
        // Every frame repeats the same four-byte header and is exactly 417 bytes, so a reader
        // walking the file finds the next header right after each frame.
        final OutputStream out = new FileOutputStream(file);
        for (int i = 0; i < frames; i++) {
            final byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            // Byte 4 holds (byte) i; in the recording it appears at body[5], behind one leading
            // byte, which is how the later check recognises MP3 frame 3.
            frame[4] = (byte) i;
            out.write(frame);
        }
        out.close();
    }

    /**
     * H.264 and AAC from 5000 ms: their configurations, then a video tag (a key frame every tenth,
     * its number in byte 5) and an audio tag every 40 ms.
     */
    static void writeAvcFlv(final File file, final int frames) throws Exception {
        final OutputStream out = new FileOutputStream(file);
        Flv.writeHeader(out, new Flv.Header(true, true));
        // AVCDecoderConfigurationRecord: Baseline 3.0, 4-byte lengths, one SPS and one PPS
        final byte[] avc = { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte) 0xce };
        // Tag type 9 is video and 8 audio; both configuration tags carry the first frame's
        // timestamp, 5000.
        Flv.writeTag(out, 9, 5000, avc, 0, avc.length);
        // AudioSpecificConfig: AAC LC, 44.1 kHz, stereo
        final byte[] aac = { (byte) 0xaf, 0, 0x12, 0x10 };
        Flv.writeTag(out, 8, 5000, aac, 0, aac.length);
        for (int i = 0; i < frames; i++) {
            final byte[] video = new byte[30000];
            // Frames 0, 10, 20 and so on start with 0x17, the configuration's first byte, and the
            // rest with 0x27; byte 1 is 1 here but 0 in the configuration, which lets the checks
            // below tell frames from configuration.
            video[0] = (byte) (i % 10 == 0 ? 0x17 : 0x27);
            video[1] = 1;
            // Byte 5 numbers the frame; with 100 frames it stays within 0..99, so the signed byte
            // compares correctly with resumedAt.
            video[5] = (byte) i;
            // Frame i is stamped 5000 + 40 i ms, e.g. frame 25 at 6000; 100 bodies of 30000 bytes
            // make 3,000,000 bytes, several 512 KiB acknowledgement windows.
            Flv.writeTag(out, 9, 5000 + i * 40, video, 0, video.length);
            final byte[] audio = new byte[64];
            audio[0] = (byte) 0xaf;
            audio[1] = 1;
            Flv.writeTag(out, 8, 5000 + i * 40, audio, 0, audio.length);
        }
        out.close();
    }

    /** Relays each connection to nginx; cut closes both sockets of every relayed connection. */
    static final class Relay {
        /**
         * Port 0 lets the system pick a free port, read back through getLocalPort for the publish
         * URL; only loopback connections are accepted.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Both ends of every relayed connection collect here, so cut also reaches connections
         * opened after a reconnection.
         */
        final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

        Relay() throws IOException {
            // The accept loop runs until server.close() makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        // Every accepted client gets its own new connection to nginx on the RTMP
                        // port, so a reconnecting publisher is relayed again.
                        final Socket nginx = new Socket("127.0.0.1", 1935);
                        sockets.addAll(Arrays.asList(client, nginx));
                        pump(client, nginx);
                        // One copying thread per direction.
                        pump(nginx, client);
                    }
                } catch (final IOException e) {
                    // closed
                }
            }).start();
        }

        static void pump(final Socket from, final Socket to) {
            new Thread(() -> {
                try {
                    final InputStream in = from.getInputStream();
                    final byte[] buffer = new byte[65536];
                    // Copies until end of stream; an IOException, as when cut closes either
                    // socket, ends the thread.
                    for (int n; (n = in.read(buffer)) > 0;) to.getOutputStream().write(buffer, 0, n);
                } catch (final IOException e) {
                    // cut
                }
            }).start();
        }

        void cut() throws IOException {
            // Closing both sockets makes the publisher and nginx each see the connection end;
            // sockets already closed are simply closed again.
            for (final Socket socket : sockets) socket.close();
        }
    }

    @Test
    void publishesAnFlvFileThenAnMp3AcrossAReconnection() throws Exception {
        final File flv = File.createTempFile("rtmp", ".flv");
        final File mp3 = File.createTempFile("rtmp", ".mp3");
        // 100 video frames of 40 ms (4 s) and 200 MP3 frames.
        writeAvcFlv(flv, 100);
        writeMp3(mp3, 200);
        // The stream name is also the recording's file name below.
        final String name = Nginx.name("h6publisher");
        final Events events = new Events();
        final RtmpPublisher publisher = new RtmpPublisher();
        publisher.setListener(events);
        final MediaStreamController controller = new MediaStreamController();
        final AtomicInteger videoSent = new AtomicInteger();
        // videoSent counts every video item the controller emits, configuration included, and
        // marks how far playback got at the reconnection.
        controller.addListener(new ICamera.IListener() {
            @Override public void onVideoData(final MediaData data) { videoSent.incrementAndGet(); }
            @Override public void onFlvData(final MediaData data) { }
        });
        final Relay relay = new Relay();

        // publish blocks for the whole session, so it runs on its own thread, joined after close;
        // the URL points at the relay so the connection can be cut.
        final Thread session = new Thread(() -> publisher.publish("rtmp://127.0.0.1:" + relay.server.getLocalPort() + "/live", name,
                RtmpPublisher.PUBLISH_LIVE, controller, controller));
        session.start();
        Nginx.waitFor("onPublishStart", () -> events.names.contains("start"));
        controller.play(new FlvFileMediaStream(flv), -1);
        // nginx acknowledges every 512 KiB, the window RtmpPublisher asks for.
        Nginx.waitFor("acknowledgements", () -> events.acknowledgements.size() >= 2);
        for (final long[] acknowledgement : events.acknowledgements) {
            // Each acknowledged count is at least one full window and never more than the bytes
            // written when it was reported.
            assertTrue(acknowledgement[1] >= 512 * 1024 && acknowledgement[1] <= acknowledgement[0], Arrays.toString(acknowledgement));
        }
        // All written but the handshake (C0, C1, C2: 3073 bytes) is acknowledged or on the wire
        // (in some event: a frame may go out between the two readings).
        assertTrue(events.acknowledgements.stream().anyMatch(a -> a[0] - 3073 == a[1] + a[2]),
                () -> Arrays.deepToString(events.acknowledgements.toArray()));
        // nginx's recording starts its times at the first frame: video frame i at 40 i ms
        final File record = new File(Nginx.RECORD, name + ".flv");
        // readFlv yields {type, timestamp, body}; only video frames (type 9, body[1] == 1) are
        // checked, so frame 25 must sit at 1000 ms.
        for (final Object[] tag : Nginx.readFlv(record)) {
            final byte[] body = (byte[]) tag[2];
            if ((Integer) tag[0] == 9 && body[1] == 1) {
                assertEquals(40L * body[5], tag[1]);
            }
        }

        // The emulated disconnection must produce interrupted then resumed, with no stop between
        // them.
        publisher.emulateUnexpectedDisconnection();
        Nginx.waitFor("the reconnection", () -> events.names.contains("resumed"));
        // nginx records a resumed H.264/AAC stream only once it has the configurations again
        final int resumedAt = videoSent.get() - 1; // the configuration came first
        // Matches only a key frame numbered resumedAt or later, one sent after the reconnection
        // was seen; waitForTag rereads the file until nginx has written it.
        waitForTag(record, "a key frame sent after the reconnection", body -> body[0] == 0x17 && body[1] == 1 && body[5] >= resumedAt);
        // The same controller switches to the MP3 while publishing goes on over the resumed
        // connection.
        controller.play(new Mp3FileStream(mp3), -1);
        // 418 bytes is one leading byte plus a 417-byte frame; body[4] is the frame's last header
        // byte and body[5] its counter, so this finds MP3 frame 3.
        waitForTag(record, "MP3 frames in the recording", body -> body.length == 418 && body[0] == 0x2F && body[1] == (byte) 0xFF && body[4] == 0x64 && body[5] == 3);
        // after the switch to the MP3, audio times go on rising
        long audioTime = 0;
        // Every audio tag is visited in file order, so the check spans the switch from AAC to MP3.
        for (final Object[] tag : Nginx.readFlv(record)) {
            if ((Integer) tag[0] == 8) {
                assertTrue((Long) tag[1] >= audioTime, tag[1] + " after " + audioTime);
                audioTime = (Long) tag[1];
            }
        }

        // a connection lost while the MP3 plays: the publisher publishes again on a new one
        relay.cut();
        // After start, interrupted, resumed and stop, a new start is the fifth entry, index 4.
        Nginx.waitFor("publishing on a new connection", () -> events.names.lastIndexOf("start") == 4);
        publisher.close();
        // close must end publish, so the session thread finishes within 10 s.
        session.join(10000);
        assertFalse(session.isAlive());
        controller.release();
        // Closing the server ends the accept loop; the second cut closes the sockets of the last
        // connection.
        relay.server.close();
        relay.cut();
        // The real cut shows as stop then start rather than an interruption, and close adds the
        // final stop and disconnect.
        assertEquals(Arrays.asList("start", "interrupted", "resumed", "stop", "start", "stop", "disconnect true"), events.names);
        flv.delete();
        mp3.delete();
        record.delete();
    }

    @Test
    void theCallersExecutorsServeTheNextSession() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The publisher gets the caller's executor and scheduler instead of its own.
        final RtmpPublisher publisher = new RtmpPublisher(executor, scheduler);
        publisher.setMaxReconnectionAttempts(1);
        // nothing listens on port 1: each session ends after one failed attempt
        publisher.connect("rtmp://127.0.0.1:1/live");
        // A second session on the same publisher must still find both executors running.
        publisher.connect("rtmp://127.0.0.1:1/live");
        assertFalse(executor.isShutdown() || scheduler.isShutdown());
        // The executors belong to the test, which shuts them down itself.
        executor.shutdown();
        scheduler.shutdown();
    }

    /**
     * Polls the recording until some tag body matches; an exception while reading, such as from a
     * partly written file, counts as no match and polling goes on.
     */
    static void waitForTag(final File record, final String what, final Predicate<byte[]> body) {
        Nginx.waitFor(what, () -> {
            try {
                for (final Object[] tag : Nginx.readFlv(record)) {
                    if (body.test((byte[]) tag[2])) return true;
                }
            } catch (final Exception e) {
                // not written yet
            }
            return false;
        });
    }
}
