/*
 * Tests the client-side media helpers without a network. Camera and Microphone turn raw nanosecond
 * timestamps into MediaData, AudioVideoPublisherSynchronizer re-times video against audio, the log
 * classes print what they get, and MediaDataFactory builds and compares MediaData. Results are
 * checked as size/rtime/timestamp triples, taken either from the MediaData a Collector keeps or
 * from captured log lines reduced by items. The Configured subclasses supply configurations of 4
 * and 2 bytes, so configuration items stand out by size in the expected lists.
 */
package com.quanoria.uv.client.x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.client.rtmp.camera.LogCamera;
import com.quanoria.uv.client.rtmp.microphone.LogMicrophone;
import com.quanoria.uv.client.rtmp.video.LogVideo;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MediaHelpersTest {

    // H.264 access units as 4-byte length + NAL unit: type 5 is an IDR (key) slice, type 1 not
    private static final byte[] KEY = { 0, 0, 0, 1, 0x65 };
    private static final byte[] INTER = { 0, 0, 0, 1, 0x41 };
    private static final long MS = 1000000L; // raw timestamps in ns, the default time scale

    /**
     * Gives the camera a 4-byte configuration, which appears as the 4/0/-1 entries.
     */
    private static final class ConfiguredCamera extends Camera {
        @Override
        protected MediaData createConfiguration(final MediaTrackInfo track) {
            return MediaDataFactory.create(0, new byte[] { 1, 0x64, 0, 0x1f });
        }
    }

    /**
     * A 2-byte configuration, which appears as the 2/0/-1 entries before each audio packet.
     */
    private static final class ConfiguredMicrophone extends Microphone {
        @Override
        protected MediaData createConfiguration(final MediaTrackInfo track) {
            return MediaDataFactory.create(0, new byte[] { (byte) 0xaf, 0 });
        }
    }

    /** "size/rtime/timestamp" of each printed line, the wall-clock suffix dropped. */
    private static List<String> items(final String printed, final String prefix) {
        final List<String> items = new ArrayList<String>();
        // The prefix is quoted so it matches literally. For example, "LogVideo#onAudioData: #0 MP3
        // (2), 3 bytes, rtime 26, timestamp 52" with prefix "LogVideo#onAudioData: " yields
        // 3/26/52. Both logs share one capture, and the prefix keeps them apart.
        final Matcher m = Pattern.compile(Pattern.quote(prefix) + "#\\d+ .*?, (\\d+) bytes, rtime (-?\\d+), timestamp (-?\\d+)").matcher(printed);
        while (m.find()) {
            items.add(m.group(1) + "/" + m.group(2) + "/" + m.group(3));
        }
        return items;
    }

    /**
     * Audio and video go into one list in arrival order; FLV data is ignored.
     */
    private static final class Collector implements ICamera.IListener, IMicrophone.IListener {
        final List<MediaData> items = new ArrayList<MediaData>();

        @Override
        public void onVideoData(final MediaData data) {
            this.items.add(data);
        }

        @Override
        public void onFlvData(final MediaData data) {
        }

        @Override
        public void onAudioData(final MediaData data) {
            this.items.add(data);
        }
    }

    @Test
    void cameraAndMicrophoneTimingReachesTheLogs() {
        final Camera camera = new ConfiguredCamera();
        camera.setTrack(new MediaTrackInfo(1, MediaTrackInfo.VIDEO, VideoCodec.H264, null));
        final Microphone microphone = new ConfiguredMicrophone();
        microphone.setTrack(new MediaTrackInfo(2, MediaTrackInfo.AUDIO, AudioCodec.AAC, null));
        // The synchronizer wraps the camera but gets a fresh Microphone that is never fed, so it
        // sees no audio; the test's microphone goes straight to LogMicrophone.
        final AudioVideoPublisherSynchronizer synchronizer = new AudioVideoPublisherSynchronizer(camera, new Microphone());
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer because the log classes print there, and it is
        // restored in finally even if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new LogCamera(synchronizer);
            new LogMicrophone(microphone);
            // Video at 5000, 5040 and 5080 ms: each key frame is preceded by the configuration
            // with rtime 0, and the second key frame still carries the 40 ms gap from the frame
            // before it.
            camera.onVideoData(5000 * MS, new ByteArray(KEY));
            camera.onVideoData(5040 * MS, new ByteArray(INTER));
            camera.onVideoData(5080 * MS, new ByteArray(KEY));
            // Audio 23 ms apart: the first packet has rtime and timestamp 0, and the second has
            // rtime 23 and timestamp 23, counted from the first.
            microphone.onAudioData(7000 * MS, new ByteArray(new byte[] { (byte) 0xaf, 1, 9 }));
            microphone.onAudioData(7023 * MS, new ByteArray(new byte[] { (byte) 0xaf, 1, 8 }));
        } finally {
            System.setOut(stdout);
        }
        final String out = printed.toString();
        // the configuration goes before each key frame; rtimes are the gaps in ms; the
        // synchronizer, with no audio of its own, only drops the timestamps
        assertEquals(Arrays.asList("4/0/-1", "5/0/-1", "5/40/-1", "4/0/-1", "5/40/-1"), items(out, "LogCamera#onVideoData: "));
        // the microphone sends its configuration before every packet
        assertEquals(Arrays.asList("2/0/-1", "3/0/0", "2/0/-1", "3/23/23"), items(out, "LogMicrophone#onAudioData: "));
    }

    @Test
    void cameraConfigurationOnlyAtFrameZeroWhenDisabledAndTimestampsOff() {
        final Camera camera = new ConfiguredCamera();
        final Collector collector = new Collector();
        camera.addListener(collector);
        // No track is set yet, so the camera refuses the data.
        assertThrows(IllegalStateException.class, () -> camera.onVideoData(0, new ByteArray(KEY)));
        camera.setTrack(new MediaTrackInfo(1, MediaTrackInfo.VIDEO, VideoCodec.H264, null));
        camera.setSendConfigurationBeforeKeyFrame(false);
        camera.setSetMediaDataTimestamp(false);
        camera.onVideoData(100 * MS, new ByteArray(KEY));
        camera.onVideoData(100 * MS + 39999999, new ByteArray(INTER)); // 39.99 ms truncates to 39
        // rtimes come from whole-millisecond times: 139 (truncated) to 180 gives 41, not the raw
        // 40.000001, so 39 + 41 stays 80, like the raw gap.
        camera.onVideoData(180 * MS, new ByteArray(KEY));
        final List<String> got = new ArrayList<String>();
        for (final MediaData data : collector.items) {
            got.add(data.size() + "/" + data.rtime + "/" + data.timestamp);
        }
        // With sending before key frames disabled, the configuration still goes before frame zero
        // but not before the key frame at 180 ms; timestamps are -1 with them switched off.
        assertEquals(Arrays.asList("4/0/-1", "5/0/-1", "5/39/-1", "5/41/-1"), got);

        camera.reset();
        // reset clears the track, so data is refused again.
        assertThrows(IllegalStateException.class, () -> camera.onVideoData(0, new ByteArray(KEY)));
    }

    @Test
    void synchronizerRealignsAudioAndCorrectsVideoBySkew() throws Exception {
        final Camera camera = new Camera();
        camera.setTrack(new MediaTrackInfo(1, MediaTrackInfo.VIDEO, VideoCodec.H264, null));
        final Microphone microphone = new Microphone();
        microphone.setTrack(new MediaTrackInfo(2, MediaTrackInfo.AUDIO, AudioCodec.AAC, null));
        final AudioVideoPublisherSynchronizer synchronizer = new AudioVideoPublisherSynchronizer(camera, microphone);
        final Collector audio = new Collector();
        final Collector video = new Collector();
        // The casts pick the overload, giving one Collector per medium.
        synchronizer.addListener((IMicrophone.IListener) audio);
        synchronizer.addListener((ICamera.IListener) video);

        // Audio comes first, then the first video frame at 0, which the later audio is re-based
        // on.
        microphone.onAudioData(0, new ByteArray(new byte[] { (byte) 0xaf, 1 }));
        camera.onVideoData(0, new ByteArray(KEY));
        // the second audio packet is re-based on the video start: its rtime becomes the time since
        // then (a few ms), not its own 500
        microphone.onAudioData(500 * MS, new ByteArray(new byte[] { (byte) 0xaf, 1 }));
        assertTrue(audio.items.get(1).rtime < 400, "" + audio.items.get(1).rtime);

        // With a raw gap of 40 ms, skew 1000 gives 40 - 100, which is raised to the floor of 20,
        // and skew -1000 gives 40 + 100 = 140.
        synchronizer.setSkew(1000); // video ahead: shortened by 100 ms, not under 20
        camera.onVideoData(40 * MS, new ByteArray(INTER));
        synchronizer.setSkew(-1000); // video behind: lengthened by 100 ms
        camera.onVideoData(80 * MS, new ByteArray(INTER));
        // skew -180 + video 200 (0 + 20 + 140 + 40) - audio ~0 is inside the 100 ms dead band
        synchronizer.setSkew(-180);
        camera.onVideoData(120 * MS, new ByteArray(INTER));
        assertEquals(Arrays.asList(0, 20, 140, 40), Arrays.asList(video.items.get(0).rtime, video.items.get(1).rtime,
                video.items.get(2).rtime, video.items.get(3).rtime));
        assertEquals(-1, video.items.get(3).timestamp);

        // over 400 ms without audio: the rtime becomes the wall-clock time since the video start
        // that its duration (240 with this frame) does not cover
        Thread.sleep(450);
        camera.onVideoData(160 * MS, new ByteArray(INTER));
        // The lower bound 210 is the 450 ms slept minus the 240 ms of video duration; the duration
        // checked next is 200 (20 + 140 + 40) plus this rtime.
        assertTrue(video.items.get(4).rtime >= 210 && video.items.get(4).rtime < 1000, "" + video.items.get(4).rtime);
        // and the duration stays the sum of the rtimes sent after the first frame
        assertEquals(200 + video.items.get(4).rtime, synchronizer.getVideoStreamDuration());
    }

    @Test
    void logVideoLinesSkipEmptyData() {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final LogVideo video = new LogVideo(new PrintStream(printed, true));
        // The empty middle packet prints no line and takes no number, so the third packet is #1;
        // time() then gives the last timestamp, 78.
        video.onAudioData(MediaDataFactory.create(26, 52, new ByteArray(new byte[] { 0x2f, 1, 2 })));
        video.onAudioData(MediaDataFactory.create(0, 0, 0x2f, new ByteArray(new byte[0])));
        video.onAudioData(MediaDataFactory.create(26, 78, new ByteArray(new byte[] { 0x2f, 3 })));
        assertEquals(78, video.time()); // the playback time that pause and resume send
        video.onVideoData(MediaDataFactory.create(0, 0, new ByteArray(new byte[] { 0x17, 0, 0, 0, 0 })));
        video.clear();
        // Line separators are normalised so the comparison holds on any platform.
        assertEquals("LogVideo#onAudioData: #0 MP3 (2), 3 bytes, rtime 26, timestamp 52\n"
                + "LogVideo#onAudioData: #1 MP3 (2), 2 bytes, rtime 26, timestamp 78\n"
                + "LogVideo#onVideoData: #0 H.264 (7) frame type 1, 5 bytes, rtime 0, timestamp 0\n"
                + "LogVideo#onClear\n", printed.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void mediaDataIsCopiedJoinedAndCompared() {
        final ByteArray head = new ByteArray(new byte[] { 9, 0x17, 1 }, 1, 2);
        final MediaData body = MediaDataFactory.create(40, 1040, new ByteArray(new byte[] { 5, 6 }));
        // joined has tag 0x17, then the head's two bytes 0x17 0x01 (from offset 1 of its array),
        // then body's 05 06, and it takes body's rtime 40 and timestamp 1040.
        final MediaData joined = MediaDataFactory.create(0x17, head, body);
        // a chunked original is flattened: the new head, then its chunks
        final MediaData twice = MediaDataFactory.create(0x27, new ByteArray(new byte[] { 7 }), joined);
        assertEquals("0717010506", MediaDataFactory.toHexString(twice).toLowerCase());
        assertEquals(40, twice.rtime);
        assertEquals(1040, twice.timestamp);

        final MediaData copy = MediaDataFactory.copy(twice);
        assertEquals(7, copy.tag()); // from the first payload byte
        assertEquals(1040, copy.timestamp);
        assertTrue(MediaDataFactory.equals(copy, twice));
        // It differs in the last byte, 07 against 06.
        assertFalse(MediaDataFactory.equals(copy, MediaDataFactory.create(40, new byte[] { 7, 0x17, 1, 5, 7 })));

        final MediaData[] one = { twice };
        final MediaData[] split = { MediaDataFactory.create(0, new byte[] { 7, 0x17 }), MediaDataFactory.create(0, new byte[] { 1, 5, 6 }) };
        // The same five bytes as one item against two: equals tells them apart, while
        // equalsContent compares only the bytes.
        assertFalse(MediaDataFactory.equals(one, split));
        assertTrue(MediaDataFactory.equalsContent(one, split));
    }
}
