/*
 * Checks the library's FLV and MP3 file handling from end to end. Each test builds its media files
 * byte by byte in a temporary directory and checks what comes back out. Files are put together
 * from HEADER, META and tag(), written with file(), and read back through readAll(), which turns
 * every IMediaStream callback into one string so that whole sequences can be compared with a
 * single assertEquals. The tests cover paced playback and replay through MediaStreamController
 * into FlvFileRecorder, tag parsing from a stream that gives one byte per read, appending to an
 * existing file, the layout FlvVideo writes, aggregate timing, MP3 framing and ordered dispatch.
 * Timing depends on the wall clock, so the pacing check uses lower bounds and the recorder check
 * sorts both lists before comparing them.
 */
package com.quanoria.uv.stream.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.CommandMessage;
import app.rtmp.FlvFileRecorder;
import app.rtmp.Mp3FileStream;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaFilesTest {

    /**
     * JUnit injects a new temporary directory here before each test and deletes it afterwards;
     * file() and the recorders write into it.
     */
    @TempDir
    File dir;

    // FLV file header (signature, version 1, audio and video flags, header size 9) and
    // PreviousTagSize0, per the FLV specification.
    private static final byte[] HEADER = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };

    // Script data: AMF0 string "onMetaData", then an ECMA array { duration: 0.2 }.
    private static final byte[] META = bytes(2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 1,
            0, 8, 'd', 'u', 'r', 'a', 't', 'i', 'o', 'n', 0, 0x3f, 0xc9, 0x99, 0x99, 0x99, 0x99, 0x99, 0x9a, 0, 0, 9);

    /**
     * Keeps the low 8 bits of each int, so values above 127 can be listed without casts: 0xc9
     * becomes -55.
     */
    private static byte[] bytes(final int... v) {
        final byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /** Tag header (type, data size, timestamp + extension, stream id 0), data, PreviousTagSize. */
    private static byte[] tag(final int type, final long time, final byte[] data) {
        final int n = data.length;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        // Shifting is enough to split each value into bytes, because bytes() keeps only the low 8
        // bits. For example, type 8 at time 100 with 3 data bytes gives 8 | 0 0 3 | 0 0 100 | 0 |
        // 0 0 0. The three-argument write is used because ByteArrayOutputStream declares it
        // without IOException, unlike write(byte[]).
        out.write(bytes(n >> 16, n >> 8, n, (int) (time >> 16), (int) (time >> 8), (int) time, (int) (time >> 24), 0, 0, 0), 0, 10);
        out.write(data, 0, n);
        // PreviousTagSize is 11 + n, but only its low 16 bits are filled in, so n must be at most
        // 65524; 3 data bytes give 0 0 0 14.
        out.write(bytes(0, 0, (n + 11) >> 8, n + 11), 0, 4);
        return out.toByteArray();
    }

    private File file(final String name, final byte[]... parts) throws Exception {
        final File f = new File(this.dir, name);
        // Try-with-resources closes the stream before the file is returned, so later readers see
        // every part, written back to back in order.
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (final byte[] part : parts) {
                out.write(part);
            }
        }
        return f;
    }

    /** Retrieves a whole stream: "8@0/0:3" per frame (type@timestamp/rtime:size), "18:name arg", "end@time". */
    private static List<String> readAll(final IMediaStream stream) {
        // Items are added in callback order. The notify is cast to CommandMessage, and its arg is
        // shown through string concatenation, which is how "{duration=0.2}" gets matched.
        final List<String> items = new ArrayList<String>();
        final IMediaStream.IListener listener = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(final MediaData data) {
                items.add("8@" + data.timestamp + "/" + data.rtime + ":" + data.size());
            }

            @Override
            public void onVideoData(final MediaData data) {
                items.add("9@" + data.timestamp + "/" + data.rtime + ":" + data.size());
            }

            @Override
            public void onNotify(final Object data) {
                final CommandMessage message = (CommandMessage) data;
                items.add("18:" + message.name + " " + message.arg);
            }

            @Override
            public void onEnd(final long timestamp) {
                items.add("end@" + timestamp);
            }
        };
        // Loops until retrieve returns false and then releases the stream, so every caller passes
        // in a newly built stream.
        while (stream.retrieve(listener)) {
            // next tag
        }
        stream.release();
        return items;
    }

    @Test
    void flvFileIsReadPacedInRealTimeAndRecorded() throws Exception {
        final byte[] audio = bytes(0x2f, 1, 2);
        final byte[] video = bytes(0x17, 1, 0, 0, 0, 9, 9);
        // ten video tags of 7 to 16 bytes in one millisecond; the last video tag is an AVC end of
        // sequence, which the recorder leaves out
        final List<byte[]> parts = new ArrayList<byte[]>(Arrays.asList(HEADER, tag(18, 0, META), tag(8, 0, audio)));
        for (int i = 0; i < 10; i++) {
            // Arrays.copyOf pads with zeros, so tag i keeps the 7 video bytes and adds i zero
            // bytes.
            parts.add(tag(9, 0, Arrays.copyOf(video, 7 + i)));
        }
        parts.addAll(Arrays.asList(tag(8, 100, audio), tag(9, 100, video), tag(8, 200, audio), tag(9, 200, bytes(0x17, 2, 0, 0, 0, 0))));
        final File src = file("src.flv", parts.toArray(new byte[0][]));

        final List<String> read = readAll(new FlvFileMediaStream(src));
        // rtime is the gap since the previous tag of the same type
        assertEquals(Arrays.asList("18:onMetaData {duration=0.2}", "8@0/0:3", "9@0/0:7", "9@0/0:8"), read.subList(0, 4));
        // Index 11 is the 16-byte tag; indices 4 to 10, with sizes 9 to 15, are not checked here.
        assertEquals(Arrays.asList("9@0/0:16", "8@100/100:3", "9@100/100:7", "8@200/100:3", "9@200/100:6", "end@200"), read.subList(11, 17));

        final File out = new File(this.dir, "out.flv");
        final FlvFileRecorder recorder = new FlvFileRecorder(out.getPath(), false, 0);
        final MediaStreamController controller = new MediaStreamController(100, 50, 50);
        final List<Long> audioArrivals = Collections.synchronizedList(new ArrayList<Long>());
        final List<Integer> videoSizes = Collections.synchronizedList(new ArrayList<Integer>());
        final long start = System.currentTimeMillis();
        // Stamps each audio arrival in milliseconds since start, then passes the frame on to the
        // recorder.
        controller.addListener(new IMicrophone.IListener() {
            @Override
            public void onAudioData(final MediaData data) {
                audioArrivals.add(System.currentTimeMillis() - start);
                recorder.onAudioData(data);
            }
        });
        controller.addListener(new ICamera.IListener() {
            @Override
            public void onVideoData(final MediaData data) {
                videoSizes.add(data.size());
                recorder.onVideoData(data);
            }

            @Override
            public void onFlvData(final MediaData data) {
            }
        });
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // Counts down once per onStop. After the first stop the count is 1, and the listener
        // starts a second pass from inside the callback. After the second stop it is 0 and await
        // returns.
        final CountDownLatch stopped = new CountDownLatch(2);
        controller.addListener(new AbstractMediaStreamController.ListenerAdapter() {
            @Override
            public void onStart(final long timestamp, final IMediaStream stream) {
                events.add(stream == null ? "first start" : "start");
            }

            @Override
            public void onStop(final long timestamp, final IMediaStream stream) {
                // After one pass this records 3 audio and 12 video frames. The 12 include the
                // end-of-sequence tag that the recorder later drops.
                events.add("stop " + audioArrivals.size() + " " + videoSizes.size());
                stopped.countDown();
                if (stopped.getCount() == 1) {
                    try {
                        controller.play(new FlvFileMediaStream(src), -1); // the same file again
                    } catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // read as from a slow disk, so that frames due in the same millisecond are scheduled in later ones
        final IMediaStream file = new FlvFileMediaStream(src);
        // Sleeps 2 ms before each retrieve, so tags that share a timestamp reach the controller a
        // few milliseconds apart.
        final IMediaStream slow = new IMediaStream() {
            @Override
            public boolean retrieve(final IListener listener) {
                try {
                    Thread.sleep(2);
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return file.retrieve(listener);
            }

            @Override
            public void release() {
                file.release();
            }
        };
        controller.play(slow, -1);
        controller.play(slow, -1); // goes on with the same stream, in one task
        // Each pass covers 200 ms of file time plus the 50 ms delay; the 3-second limit only
        // guards against a hang.
        assertTrue(stopped.await(3, TimeUnit.SECONDS));
        // The extra 150 ms gives any task still running time to fire another onStop before the
        // event count is checked.
        Thread.sleep(150);
        assertEquals(5, events.size(), events.toString()); // no task left running fires onStop again
        controller.release();
        recorder.release();

        assertEquals(Arrays.asList("first start", "start", "stop 3 12", "start", "stop 6 24"), events.subList(0, 5));
        // each medium reaches the listeners in the file's order
        assertEquals(Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 7, 6), videoSizes.subList(0, 12));
        // each frame is due 50 ms (the delay) after its time in the file, dispatched 1 ms early
        for (int i = 0; i < 3; i++) {
            // File times 0, 100 and 200 plus 50 ms are due at 50, 150 and 250 and are dispatched
            // from 49, 149 and 249; the bound 45 + 100·i sits 4 ms below that.
            assertTrue(audioArrivals.get(i) >= 45 + 100 * i, audioArrivals.toString());
        }

        final List<String> recorded = readAll(new FlvFileMediaStream(out));
        // The recorder writes no metadata tag, so read from index 1 onwards is the expected first
        // pass.
        final List<String> expected = new ArrayList<String>(read.subList(1, read.size()));
        expected.remove("9@200/100:6");
        // the second pass follows each medium's last recorded frame by 100 ms (firstFrameRtime),
        // then keeps the file's gaps
        expected.remove("end@200");
        // Audio was last recorded at 200, so the second pass places it at 300, then 400 and 500.
        // Video was last recorded at 100, so its ten 0 ms tags land at 200: the first with rtime
        // 100 and size 7, and the loop below adds the other nine with rtime 0. The file's tag at
        // 100 then lands at 300, and end@500 is the latest time.
        expected.addAll(Arrays.asList("8@300/100:3", "8@400/100:3", "8@500/100:3", "9@200/100:7", "9@300/100:7", "end@500"));
        for (int i = 8; i <= 16; i++) {
            expected.add("9@200/0:" + i);
        }
        // Sorting means only which items were recorded is compared, not how audio and video
        // interleave.
        Collections.sort(expected);
        Collections.sort(recorded);
        assertEquals(expected, recorded);
    }

    @Test
    void flvTagsAndScriptDataAreReadFromAStreamThatTrickles() throws Exception {
        final ByteArrayOutputStream flv = new ByteArrayOutputStream();
        flv.write(tag(18, 0, META));
        flv.write(tag(8, 40, bytes(0x2f, 1, 2)));
        // as from a socket: one byte a read, and none reported available ahead
        final InputStream in = new FilterInputStream(new ByteArrayInputStream(flv.toByteArray())) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                // Caps every bulk read at one byte, so readTag has to loop over short reads for
                // headers, data and script values.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public int available() {
                // Returns 0 even while bytes remain, so a reader cannot size its reads from
                // available().
                return 0;
            }
        };
        final List<String> tags = new ArrayList<String>();
        final Flv.TagProcessorAdapter processor = new Flv.TagProcessorAdapter() {
            @Override
            public void onTag(final int type, final int size, final long time, final int streamID, final InputStream data) throws IOException {
                // Script data is parsed from the tag's own data stream of size bytes; the first
                // value holds META's name and ECMA array.
                final Flv.ScriptData sd = (type == 18) ? Flv.readScriptData(data, size)[0] : null;
                tags.add(type + "@" + time + (sd == null ? "" : " " + sd.name + " " + sd.value));
            }
        };
        // The loop ends only when readTag returns a value of 0 or less, which the test expects
        // once both tags are consumed.
        while (Flv.readTag(in, processor) > 0) {
            // next tag
        }
        assertEquals(Arrays.asList("18@0 onMetaData {duration=0.2}", "8@40"), tags);
    }

    @Test
    void appendingContinuesAfterTheLastTagWithoutASecondHeader() throws Exception {
        // the existing file's last tag is at 0x900000 ms: a timestamp past the signed 24-bit range
        final File f = file("append.flv", HEADER, tag(8, 0x900000, bytes(0x2f, 7)));
        final FlvFileRecorder recorder = new FlvFileRecorder(f.getPath(), true, 0);
        // The first argument is the rtime, as the dispatcher test's rtime checks show.
        recorder.onAudioData(new MediaDataByteArray(0, bytes(0x2f, 1)));
        recorder.onAudioData(new MediaDataByteArray(40, bytes(0x2f, 2)));
        recorder.release();

        // The old tag reads back at 9437184 (0x900000), with an rtime equal to that time. The
        // first appended frame lands 100 ms later at 9437284, even though its rtime is 0, and the
        // next lands 40 ms after that at 9437324. A single end marker shows the new tags follow
        // the old ones with no second 13-byte header in between.
        assertEquals(Arrays.asList("8@9437184/9437184:2", "8@9437284/100:2", "8@9437324/40:2", "end@9437324"),
                readAll(new FlvFileMediaStream(f)));
    }

    @Test
    void flvVideoWritesHeaderTagsTrailersAndMetadata() throws Exception {
        final File f = new File(this.dir, "video.flv");
        final FlvVideo video = new FlvVideo(f.getPath());
        video.onAudioData(new MediaDataByteArray(0, bytes(0x2f, 1)));
        video.onVideoData(new MediaDataByteArray(0, bytes(0x17, 1, 0, 0, 0, 5)));
        final Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("width", 320.0);
        // Metadata arrives after the first frames; the test expects its script tag third in the
        // file, at time 0.
        video.onMetaData(meta);
        video.onAudioData(new MediaDataByteArray(40, bytes(0x2f, 2)));
        video.onVideoData(new MediaDataByteArray(40, bytes(0x27, 1, 0, 0, 0, 6)));
        assertEquals(40, video.time()); // the playback time that pause and resume send
        // an rtime larger than the time so far is still added to it
        video.onVideoData(new MediaDataByteArray(60, bytes(0x27, 1, 0, 0, 0, 7)));
        // Video time so far is 40, so the frame with rtime 60 is written at 100, the last tag in
        // the list below.
        video.release();

        final byte[] b = Files.readAllBytes(f.toPath());
        assertArrayEquals(HEADER, Arrays.copyOf(b, 13));
        final List<String> tags = new ArrayList<String>();
        // p walks tag by tag, starting after the 9-byte header and the 4-byte PreviousTagSize0.
        int p = 13;
        while (p < b.length) {
            final int size = ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
            // Bytes 4 to 6 hold the low 24 bits and byte 7 holds the top 8 bits, matching tag().
            final int time = ((b[p + 7] & 255) << 24) | ((b[p + 4] & 255) << 16) | ((b[p + 5] & 255) << 8) | (b[p + 6] & 255);
            // PreviousTagSize follows the 11-byte header and the data, at p + 11 + size.
            final int trailer = ((b[p + 11 + size] & 255) << 24) | ((b[p + 12 + size] & 255) << 16)
                    | ((b[p + 13 + size] & 255) << 8) | (b[p + 14 + size] & 255);
            assertEquals(11 + size, trailer);
            if (b[p] == 18) {
                // a script tag begins with the handler name as an AMF0 string
                assertArrayEquals(Arrays.copyOf(META, 13), Arrays.copyOfRange(b, p + 11, p + 24));
            }
            tags.add(b[p] + "@" + time);
            // Each tag takes 11 header bytes, size data bytes and 4 trailer bytes.
            p += 15 + size;
        }
        // Ending exactly at the file length shows that no partial or stray bytes follow the last
        // trailer.
        assertEquals(b.length, p);
        assertEquals(Arrays.asList("8@0", "9@0", "18@0", "8@40", "9@40", "9@100"), tags);
    }

    @Test
    void flvVideoTimesTheTagsOfAnAggregateAfterSingleMessages() throws Exception {
        final List<String> got = new ArrayList<String>();
        final FlvVideo video = new FlvVideo(new IMediaStreamAcceptor() {
            @Override public void onAudioData(final MediaData data) { got.add("8@" + data.timestamp); }
            @Override public void onVideoData(final MediaData data) { got.add("9@" + data.timestamp); }
            @Override public void onNotify(final Object data) { }
            @Override public void release() { }
        });
        final byte[] frame = bytes(0x27, 1, 0, 0, 0, 5);
        final ByteArrayOutputStream aggregate = new ByteArrayOutputStream();
        // relative times: video at 40, then an aggregate 40 ms later, video first, then audio
        video.onVideoData(new MediaDataByteArray(40, frame));
        // The inner tags carry their own times and trailers; only the 20 ms gap between them shows
        // in the output.
        aggregate.write(tag(9, 5000, frame));
        aggregate.write(tag(8, 5020, frame));
        // Video reached 40 and the aggregate comes 40 ms later, so its video tag lands at 80 and
        // its audio tag 20 ms later, at 100.
        video.onFlvData(new MediaDataByteArray(40, aggregate.toByteArray()));
        // absolute audio at 1000, relative video 40 ms later, then the same aggregate
        video.resetMediaStream();
        video.onAudioData(MediaDataFactory.create(1000, 1000, new ByteArray(frame)));
        video.onVideoData(new MediaDataByteArray(40, frame));
        // Audio is at 1000 and video 40 ms later at 1040; the aggregate 40 ms after that puts
        // video at 1080 and audio at 1100.
        video.onFlvData(new MediaDataByteArray(40, aggregate.toByteArray()));
        // absolute video and audio at 1000, then an aggregate 40 ms later, audio first
        video.resetMediaStream();
        video.onVideoData(MediaDataFactory.create(1000, 1000, new ByteArray(frame)));
        video.onAudioData(MediaDataFactory.create(1000, 1000, new ByteArray(frame)));
        aggregate.reset();
        aggregate.write(tag(8, 5000, frame));
        aggregate.write(tag(9, 5020, frame));
        // Both media are at 1000; the aggregate 40 ms later puts its audio tag at 1040 and its
        // video tag at 1060.
        video.onFlvData(new MediaDataByteArray(40, aggregate.toByteArray()));
        // each tag lands at the time its medium reached plus its place in the aggregate
        assertEquals(Arrays.asList("9@40", "9@80", "8@100", "8@1000", "9@1040", "9@1080", "8@1100",
                "9@1000", "8@1000", "8@1040", "9@1060"), got);
    }

    @Test
    void mp3FramesBecomeAudioPacketsAtTheirTimes() throws Exception {
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes, 418 with padding
        final byte[][] frames = { new byte[417], new byte[418], new byte[417] };
        // Only the third byte is taken from these values, since bytes 0, 1 and 3 are set directly
        // below. frames[1], the 418-byte frame, is the padded one.
        final int[] headers = { 0xfffb9064, 0xfffb9264, 0xfffb9064 };
        for (int i = 0; i < 3; i++) {
            frames[i][0] = (byte) 0xff;
            frames[i][1] = (byte) 0xfb;
            frames[i][2] = (byte) (headers[i] >> 8);
            frames[i][3] = 0x64;
            // Byte 4 holds the frame index, so each frame differs and the payload comparison would
            // catch frames that were swapped.
            frames[i][4] = (byte) i;
        }
        // an ID3v2 tag with 10 bytes of frames in front, an ID3v1 tag (128 bytes) behind
        final byte[] id3v2 = bytes('I', 'D', '3', 3, 0, 0, 0, 0, 0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        final byte[] id3v1 = new byte[128];
        id3v1[0] = 'T';
        id3v1[1] = 'A';
        id3v1[2] = 'G';
        final File f = file("a.mp3", id3v2, frames[0], frames[1], frames[2], id3v1);

        final List<MediaData> packets = new ArrayList<MediaData>();
        final long[] end = { -1 };
        final Mp3FileStream stream = new Mp3FileStream(f);
        final IMediaStream.IListener listener = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(final MediaData data) {
                packets.add(data);
            }

            @Override
            public void onEnd(final long timestamp) {
                end[0] = timestamp;
            }
        };
        while (stream.retrieve(listener)) {
            // next frame
        }
        stream.release();

        // Exactly three packets show that both ID3 tags were skipped rather than read as frames.
        assertEquals(3, packets.size());
        // 1152 samples at 44100 Hz: 26.12 ms a frame, so 0, 26, 52, 78 ms at the frame starts
        final int[] rtimes = { 0, 26, 26 };
        for (int i = 0; i < 3; i++) {
            final byte[] payload = MediaDataFactory.getMediaDataPayload(packets.get(i), 0, 500, null, 0).array;
            // Each packet is its frame plus one leading tag byte: 418, 419 and 418 bytes.
            assertEquals(frames[i].length + 1, packets.get(i).size());
            // FLV audio tag byte: MP3 (2), 44 kHz, 16-bit, stereo; then the whole frame
            assertEquals(0x2f, payload[0] & 255);
            assertEquals(0x2f, packets.get(i).tag());
            assertArrayEquals(frames[i], Arrays.copyOfRange(payload, 1, frames[i].length + 1));
            assertEquals(rtimes[i], packets.get(i).rtime);
        }
        assertEquals(78, end[0]);

        // a last frame that the file ends inside is dropped, not sent padded with zeros
        assertEquals(Arrays.asList("8@-1/0:418", "end@26"), readAll(new Mp3FileStream(file("cut.mp3", frames[0], Arrays.copyOf(frames[1], 100)))));
        // a file cut short inside its ID3v2 tag, which declares 1000 bytes, just ends
        final File cut = file("cut-tag.mp3", bytes('I', 'D', '3', 3, 0, 0, 0, 0, 7, 0x68, 1, 2, 3));
        // The preemptive timeout fails the test after 5 seconds if reading hangs on the missing
        // bytes; the expected result is only an end at 0.
        assertEquals(Arrays.asList("end@0"), assertTimeoutPreemptively(Duration.ofSeconds(5), () -> readAll(new Mp3FileStream(cut))));
    }

    @Test
    void orderedDispatcherRunsCallbacksOneAtATimeInOrderAndShutsItsExecutor() throws Exception {
        // Four threads would let callbacks run in parallel, so one-at-a-time delivery has to come
        // from the dispatcher.
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final IMediaStreamAcceptor dispatcher = FlvVideo.createDispatcherMediaStreamAcceptor(new IMediaStreamAcceptor() {
            public void onAudioData(final MediaData data) {
                // Keeps the highest number of callbacks running at once; it stays 1 only if no two
                // overlap.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                }
                seen.add(data.rtime);
                running.decrementAndGet();
            }
            public void onVideoData(final MediaData data) {}
            public void onNotify(final Object data) {}
            public void release() {}
        }, pool, true);
        for (int i = 0; i < 8; i++) {
            dispatcher.onAudioData(new MediaDataByteArray(i, bytes(0x2f, i)));
        }
        dispatcher.release();
        // awaitTermination returns true only after the pool has been shut down and has finished
        // its work, so this checks that release shut the executor.
        assertTrue(pool.awaitTermination(3, TimeUnit.SECONDS));
        // Each rtime is the loop index, so 0 to 7 in order shows that the callbacks ran in
        // submission order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), seen);
        assertEquals(1, most.get());
    }
}
