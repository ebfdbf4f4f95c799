package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.StreamInfoHolder;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Against nginx-rtmp: publish live, play live, play a recorded file.
 */
class NetStreamTest {

    private final List<NetConnection> connections = new ArrayList<NetConnection>();

    private NetConnection connect(final String url) {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);
        connection.connect(url);
        codes.await("NetConnection.Connect.Success");
        connections.add(connection);
        return connection;
    }

    private static Map<String, Object> map(final Object... pairs) {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static byte[] bytes(final MediaData data) {
        final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
        final byte[] bytes = new byte[payload.length];
        System.arraycopy(payload.array, payload.offset, bytes, 0, bytes.length);
        return bytes;
    }

    @AfterEach
    void closeAll() {
        for (final NetConnection connection : connections) connection.close();
    }

    /**
     * What is published reaches the FLV file nginx records. (nginx-rtmp records audio and
     * video only; the metadata sent reaches the players of a live stream.)
     */
    @Test
    void publishesLiveAndNginxRecordsTheFrames() throws Exception {
        final String name = Nginx.name("h6publish");
        final Nginx.Source source = new Nginx.Source(connect(Nginx.LIVE), name);
        source.stream.send("@setDataFrame", "onMetaData", map("width", 176.0, "height", 144.0));
        source.frames(10);
        final Nginx.Codes codes = Nginx.listen(source.stream);
        source.stream.close();
        codes.await("NetStream.Unpublish.Success");

        final File file = new File(Nginx.RECORD, name + ".flv");
        Nginx.waitFor("the recording", () -> file.length() > 10 * 300);
        final List<byte[]> video = new ArrayList<byte[]>();
        final List<byte[]> audio = new ArrayList<byte[]>();
        for (final Object[] tag : Nginx.readFlv(file)) {
            final byte[] body = (byte[]) tag[2];
            if ((Integer) tag[0] == 9) video.add(body);
            if ((Integer) tag[0] == 8) audio.add(body);
        }
        assertEquals(10, video.size());
        assertEquals(10, audio.size());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(Nginx.videoFrame(i, 300), video.get(i));
            assertArrayEquals(Nginx.audioFrame(i), audio.get(i));
        }
        file.delete();
    }

    /** A live stream's media and metadata reach the IVideo; the controls reach nginx. */
    @Test
    void playsLiveIntoAVideo() throws Exception {
        final String name = Nginx.name("h6live");
        final Nginx.Source source = new Nginx.Source(connect(Nginx.LIVE), name);
        source.stream.send("@setDataFrame", "onMetaData", map("width", 176.0, "height", 144.0));

        final NetConnection player = connect(Nginx.LIVE);
        final INetStream stream = player.createNetStream();
        final Nginx.Codes codes = Nginx.listen(stream);
        final Nginx.Video video = new Nginx.Video();
        // media that comes on the created stream before play goes nowhere
        Nginx.waitFor("the created stream", () -> ((StreamInfoHolder) stream).getStreamInfo() != null);
        ((StreamInfoHolder) stream).getStreamInfo().pushAudio(0, MediaDataFactory.create(0, Nginx.audioFrame(0)));
        stream.play(video, name);
        codes.await("NetStream.Play.Start");

        source.frames(10);
        Nginx.waitFor("media", () -> video.video.size() >= 10 && video.audio.size() >= 10);
        assertArrayEquals(Nginx.videoFrame(9, 300), bytes(video.video.get(video.video.size() - 1)));
        assertArrayEquals(Nginx.audioFrame(9), bytes(video.audio.get(video.audio.size() - 1)));
        assertEquals(9 * 40, video.video.get(video.video.size() - 1).timestamp - video.video.get(video.video.size() - 10).timestamp);
        assertEquals(176.0, ((Number) ((Map<?, ?>) video.metaData.get(0)).get("width")).doubleValue());

        // nginx answers none of these three: they show in the bytes written.
        final long written = player.getInfo().writtenBytes;
        stream.receiveAudio(false);
        stream.receiveVideo(false);
        stream.seek(0);
        Nginx.waitFor("three commands", () -> player.getInfo().writtenBytes > written + 3 * 25);
        stream.pause();
        codes.await("NetStream.Pause.Notify");
        stream.resume();
        codes.await("NetStream.Unpause.Notify");
        stream.close();
        codes.await("NetStream.Play.Stop");
        new File(Nginx.RECORD, name + ".flv").delete();
    }

    /** A recorded FLV file plays from the vod application, and seeking moves it. */
    @Test
    void playsARecordedFileWithSeek() throws Exception {
        final String name = Nginx.name("h6vod");
        final File file = new File(Nginx.VOD_DIR, name + ".flv");
        Nginx.writeFlv(file, 50, 200);
        try {
            final NetConnection connection = connect(Nginx.VOD);
            final INetStream stream = connection.createNetStream();
            final Nginx.Codes codes = Nginx.listen(stream);
            final Nginx.Video video = new Nginx.Video();
            stream.play(video, name + ".flv");
            codes.await("NetStream.Play.Start");
            codes.await("NetStream.Play.Stop");
            assertEquals(50, video.video.size());
            assertArrayEquals(Nginx.videoFrame(0, 200), bytes(video.video.get(0)));
            assertEquals(2.0, ((Number) ((Map<?, ?>) video.metaData.get(0)).get("duration")).doubleValue());

            // The server plays again from a key frame at 1.2 s: frame 30, or 31 (nginx-rtmp takes the next).
            stream.seek(1.2);
            codes.await("NetStream.Seek.Notify");
            Nginx.waitFor("the second end", () -> codes.codes().lastIndexOf("NetStream.Play.Stop") > codes.codes().indexOf("NetStream.Seek.Notify"));
            final int first = bytes(video.video.get(50))[1] - 1;
            assertTrue(first == 30 || first == 31, "played again from frame " + first);
            assertEquals(100 - first, video.video.size());
        } finally {
            file.delete();
        }
    }
}
