package com.quanoria.uv.client.x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.Mp3FileStream;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.client.rtmp.Nginx;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Job 6 against nginx-rtmp: RtmpPublisher publishes an FLV file, then, after a reconnection, an
 * MP3 file.
 */
class RtmpPublisherTest {

    static final class Events extends RtmpPublisher.ListenerAdapter {
        final List<String> names = new CopyOnWriteArrayList<String>();
        final List<long[]> acknowledgements = new CopyOnWriteArrayList<long[]>();

        @Override public void onPublishStart(final Map<String, Object> status) { names.add("start"); }
        @Override public void onPublishInterruptionStart(final Map<String, Object> status) { names.add("interrupted"); }
        @Override public void onPublishInterruptionStop(final Map<String, Object> status) { names.add("resumed"); }
        @Override public void onPublishStop(final Map<String, Object> status) { names.add("stop"); }
        @Override public void onDisconnect(final boolean closed, final Map<String, Object> status) { names.add("disconnect " + closed); }

        @Override
        public void onPublishAcknowledgment(final ProtocolLayerInfo info, final long latency, final long senderBitrate,
                final long receiverBitrate, final long acknowledged, final long unacknowledged) {
            acknowledgements.add(new long[] { info.writtenBytes, acknowledged, unacknowledged });
        }
    }

    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417-byte frames. */
    static void writeMp3(final File file, final int frames) throws Exception {
        final OutputStream out = new FileOutputStream(file);
        for (int i = 0; i < frames; i++) {
            final byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame);
        }
        out.close();
    }

    @Test
    void publishesAnFlvFileThenAnMp3AcrossAReconnection() throws Exception {
        final File flv = File.createTempFile("rtmp", ".flv");
        final File mp3 = File.createTempFile("rtmp", ".mp3");
        Nginx.writeFlv(flv, 75, 30000);
        writeMp3(mp3, 40);
        final String name = Nginx.name("h6publisher");
        final Events events = new Events();
        final RtmpPublisher publisher = new RtmpPublisher();
        publisher.setListener(events);
        final MediaStreamController controller = new MediaStreamController();

        final Thread session = new Thread(() -> publisher.publish(Nginx.LIVE, name, RtmpPublisher.PUBLISH_LIVE, controller, controller));
        session.start();
        Nginx.waitFor("onPublishStart", () -> events.names.contains("start"));
        controller.play(new FlvFileMediaStream(flv), -1);
        // nginx acknowledges every 512 KiB, the window RtmpPublisher asks for.
        Nginx.waitFor("acknowledgements", () -> events.acknowledgements.size() >= 2);
        for (final long[] acknowledgement : events.acknowledgements) {
            assertTrue(acknowledgement[1] >= 512 * 1024 && acknowledgement[1] <= acknowledgement[0], Arrays.toString(acknowledgement));
        }
        // All written but the handshake (C0, C1, C2: 3073 bytes) is acknowledged or on the wire
        // (in some event: a frame may go out between the two readings).
        assertTrue(events.acknowledgements.stream().anyMatch(a -> a[0] - 3073 == a[1] + a[2]),
                () -> Arrays.deepToString(events.acknowledgements.toArray()));

        publisher.emulateUnexpectedDisconnection();
        Nginx.waitFor("the reconnection", () -> events.names.contains("resumed"));
        controller.play(new Mp3FileStream(mp3), -1);
        final File record = new File(Nginx.RECORD, name + ".flv");
        Nginx.waitFor("MP3 frames in the recording", () -> {
            try {
                for (final Object[] tag : Nginx.readFlv(record)) {
                    final byte[] body = (byte[]) tag[2];
                    if ((Integer) tag[0] == 8 && body.length == 418 && body[0] == 0x2F && body[1] == (byte) 0xFF && body[4] == 0x64) return true;
                }
            } catch (final Exception e) {
                // not written yet
            }
            return false;
        });

        publisher.close();
        session.join(10000);
        controller.release();
        assertEquals(Arrays.asList("start", "interrupted", "resumed", "stop", "disconnect true"), events.names);
        flv.delete();
        mp3.delete();
        record.delete();
    }
}
