/*
 * Test helpers shared by the RTMP client tests that run against a local nginx-rtmp. waitFor is the
 * one blocking primitive: Codes.await and the tests poll through it, and it fails the test after
 * 10 s. Source publishes numbered frames through a Camera and a Microphone, and Video records what
 * a player delivers. videoFrame and audioFrame write the frame number into every payload byte, so
 * a receiver can tell which frame it got. writeFlv builds files from the same frames, and readFlv
 * returns tags as {type, time, body}, so written, played or recorded data can be compared byte for
 * byte.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.fail;

import app.rtmp.AmfContext;
import app.rtmp.AmfEncoder;
import app.rtmp.OrderedMap;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.client.x.Camera;
import com.quanoria.uv.client.x.Microphone;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests against the nginx-rtmp of server/nginx.conf.in share: its URLs and folders,
 * a status collector, an IVideo that keeps what it gets, and FLV files built by hand.
 */
public final class Nginx {

    public static final String LIVE = "rtmp://127.0.0.1/live";
    public static final String VOD = "rtmp://127.0.0.1/vod";
    public static final File RECORD = new File("server/run/record");
    public static final File VOD_DIR = new File("server/run/vod");

    /**
     * The nanoTime suffix gives names made at different moments different values, which keeps a
     * test's streams apart from those of earlier runs and from their recordings.
     */
    public static String name(final String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Checks the condition first, then every 20 ms; once 10000 ms pass without it holding, fail
     * throws, and that is what ends the loop. An interrupt is rethrown unchecked so callers need
     * not declare InterruptedException.
     */
    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Registers the collector before the caller triggers anything, so the status codes of the very
     * next call are recorded.
     */
    public static Codes listen(final INetStream stream) {
        final Codes codes = new Codes();
        stream.addEventListener(codes);
        return codes;
    }

    /** A stream published live, fed by a Camera and a Microphone with frames 40 ms apart. */
    public static final class Source {
        public final INetStream stream;
        final Camera camera = new Camera();
        final Microphone microphone = new Microphone();
        public int sent = 0;

        /**
         * The listener is attached before publish, and Publish.Start is awaited before any media
         * is sent. The tracks (id 1 video, id 2 audio) are set before attaching, since a Camera
         * without a track refuses data, as MediaHelpersTest checks.
         */
        public Source(final INetConnection connection, final String name) {
            stream = connection.createNetStream();
            final Codes codes = listen(stream);
            stream.publish(name, "live");
            codes.await("NetStream.Publish.Start");
            camera.setTrack(new MediaTrackInfo(1, MediaTrackInfo.VIDEO, VideoCodec.UNKNOWN, null));
            microphone.setTrack(new MediaTrackInfo(2, MediaTrackInfo.AUDIO, AudioCodec.UNKNOWN, null));
            stream.attachCamera(camera, -1);
            stream.attachAudio(microphone);
        }

        /**
         * Continues numbering from sent, so calls can be chained and a caller may raise sent to
         * leave a gap. Frame n carries raw time n * 40000000 ns, that is 40 n ms; for sent 5 and
         * count 4 it sends frames 5 to 8 at 200 to 320 ms. The 10 ms sleep sends them faster than
         * their media times.
         */
        public void frames(final int count) throws InterruptedException {
            for (int end = sent + count; sent < end; sent++) {
                camera.onVideoData(sent * 40000000L, new ByteArray(videoFrame(sent, 300)));
                microphone.onAudioData(sent * 40000000L, new ByteArray(audioFrame(sent)));
                Thread.sleep(10);
            }
        }
    }

    /** The status codes a connection or stream reports, in order. */
    public static final class Codes implements INetConnection.IListener, INetStream.IListener {
        /**
         * Copy-on-write so the test thread can iterate and poll while status callbacks add
         * entries.
         */
        public final List<Map<String, Object>> infos = new CopyOnWriteArrayList<Map<String, Object>>();

        public void onNetStatus(final INetConnection connection, final Map<String, Object> info) { infos.add(info); }
        public void onNetStatus(final INetStream stream, final Map<String, Object> info) { infos.add(info); }
        public void onIOError(final INetConnection connection, final String message) {}
        public void onAsyncError(final INetConnection connection, final String message, final Exception e) {}
        public void onSecurityError(final INetConnection connection, final String message) {}

        public List<Object> codes() {
            final List<Object> codes = new ArrayList<Object>();
            for (final Map<String, Object> info : infos) codes.add(info.get("code"));
            return codes;
        }

        /**
         * Blocks up to 10 s until the code has arrived, then returns the earliest info carrying
         * it, since indexOf finds the first; a code reported twice yields its first info.
         */
        public Map<String, Object> await(final String code) {
            waitFor(code + " in " + infos, () -> codes().contains(code));
            return infos.get(codes().indexOf(code));
        }
    }

    /** Keeps what a played stream delivers. */
    public static final class Video extends AbstractVideo {
        public final List<MediaData> audio = new CopyOnWriteArrayList<MediaData>();
        public final List<MediaData> video = new CopyOnWriteArrayList<MediaData>();
        public final List<Object> metaData = new CopyOnWriteArrayList<Object>();

        /**
         * super runs first so AbstractVideo's own handling is kept; metadata is only recorded, not
         * passed on to super.
         */
        @Override public void onAudioData(final MediaData data) { super.onAudioData(data); audio.add(data); }
        @Override public void onVideoData(final MediaData data) { super.onVideoData(data); video.add(data); }
        @Override public void onMetaData(final Object data) { metaData.add(data); }
    }

    /** An FLV video tag body: a Sorenson H.263 key frame (0x12) whose bytes carry its number. */
    public static byte[] videoFrame(final int number, final int size) {
        final byte[] body = new byte[size];
        body[0] = 0x12;
        // Byte i is number + i cut to 8 bits: for number 5, body[1] is 6 and body[255] is 4, and
        // numbers that differ by a multiple of 256 give equal bodies.
        for (int i = 1; i < size; i++) body[i] = (byte) (number + i);
        return body;
    }

    /** An FLV audio tag body: MP3, 44 kHz, 16 bit, stereo (0x2F). */
    public static byte[] audioFrame(final int number) {
        final byte[] body = new byte[64];
        body[0] = 0x2F;
        for (int i = 1; i < body.length; i++) body[i] = (byte) (number * 3 + i);
        return body;
    }

    /**
     * Metadata with the keyframes index a server seeks by, then one video and one audio tag
     * every 40 ms.
     */
    public static void writeFlv(final File file, final int frames, final int videoSize) throws IOException {
        // Two passes, because the key frame positions depend on the length of the script tag that
        // holds them: pass 0 leaves that length out and only measures the encoded script, and pass
        // 1 encodes again with the measured length added. While script is still null in pass 0,
        // the conditional on pass keeps it from being read.
        byte[] script = null;
        for (int pass = 0; pass < 2; pass++) {
            final Object[] positions = new Object[frames];
            final Object[] times = new Object[frames];
            for (int i = 0; i < frames; i++) {
                // Offset of video tag i: 13 bytes of FLV header and first previous-tag-size, then
                // the script tag, then frame pairs, with every tag adding an 11-byte header and a
                // 4-byte size to its body, hence 15 + body. With videoSize 300 and a script of S
                // bytes, frame 0 is at 28 + S and frame 1 at 422 + S.
                positions[i] = 13.0 + (pass == 0 ? 0 : 15 + script.length) + i * (15 + videoSize + 15 + 64);
                times[i] = i * 0.04;
            }
            final Map<String, Object> keyframes = new LinkedHashMap<String, Object>();
            keyframes.put("filepositions", positions);
            keyframes.put("times", times);
            final Map<String, Object> meta = new OrderedMap<String, Object>();
            meta.put("duration", frames * 0.04);
            meta.put("width", 176.0);
            meta.put("keyframes", keyframes);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The script body is the event name followed by the metadata object, each written as
            // an AMF value.
            AmfEncoder.encode(out, "onMetaData");
            AmfEncoder.encode(out, meta, new AmfContext(), null);
            script = bytes.toByteArray();
        }
        final OutputStream out = new FileOutputStream(file);
        try {
            Flv.writeHeader(out, new Flv.Header(true, true));
            // Type 18 is script data, 9 video and 8 audio. Each frame's video tag comes before its
            // audio tag, which the positions above assume, and both carry i * 40 ms.
            Flv.writeTag(out, 18, 0, script, 0, script.length);
            for (int i = 0; i < frames; i++) {
                final byte[] video = videoFrame(i, videoSize);
                final byte[] audio = audioFrame(i);
                Flv.writeTag(out, 9, i * 40, video, 0, video.length);
                Flv.writeTag(out, 8, i * 40, audio, 0, audio.length);
            }
        } finally {
            out.close();
        }
    }

    /** The tags of an FLV file: type, timestamp, body. */
    public static List<Object[]> readFlv(final File file) throws IOException {
        final List<Object[]> tags = new ArrayList<Object[]>();
        final InputStream in = new FileInputStream(file);
        try {
            Flv.readHeader(in);
            while (Flv.readTag(in, new Flv.TagProcessorAdapter() {
                @Override
                public void onTag(final int type, final int size, final long time, final int streamId, final InputStream data) throws IOException {
                    // read may return fewer bytes than asked, so it is repeated until the whole
                    // body is in.
                    final byte[] body = new byte[size];
                    int read = 0;
                    while (read < size) read += data.read(body, read, size - read);
                    tags.add(new Object[] { type, time, body });
                }
            }) > 0) {
                // next tag
            }
        } finally {
            in.close();
        }
        return tags;
    }
}
