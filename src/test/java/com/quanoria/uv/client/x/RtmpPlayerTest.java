/*
 * Tests RtmpPlayer against nginx-rtmp and with executors the caller supplies. The first test
 * publishes numbered frames through Nginx.Source and plays the same stream name. The player's
 * connect runs on its own thread until close, while play switches the sink from LogVideo to an
 * FlvVideo file. Silence, a forced disconnection and close then drive the listener callbacks,
 * whose order is asserted, and the file is read back to check which frames arrived and how far
 * apart they are.
 */
package com.quanoria.uv.client.x;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.Nginx;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.client.rtmp.video.LogVideo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

/**
 * Against nginx-rtmp: RtmpPlayer plays a live stream into LogVideo, then into an FLV file.
 */
class RtmpPlayerTest {

    static final class Events extends RtmpPlayer.ListenerAdapter {
        /**
         * Callbacks add entries from the player's session while the test polls, hence
         * copy-on-write.
         */
        final List<String> names = new CopyOnWriteArrayList<String>();

        @Override public void onPlayStart(final Map<String, Object> info) { names.add("start"); }
        @Override public void onPlayStop(final Map<String, Object> info) { names.add("stop"); }
        @Override public void onPlayInterruptionStart(final Map<String, Object> info) { names.add("interrupted"); }
        @Override public void onPlayInterruptionStop(final Map<String, Object> info) { names.add("resumed"); }
        @Override public void onPlayTimeout(final int timeout, final int count, final Map<String, Object> info) { names.add("timeout " + count); }
        @Override public void onDisconnect(final boolean closed, final Map<String, Object> info) { names.add("disconnect " + closed); }
    }

    @Test
    void playsIntoLogVideoAndAnFlvFileWithTimeoutAndReconnection() throws Exception {
        final String name = Nginx.name("h6player");
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);
        connection.connect(Nginx.LIVE);
        codes.await("NetConnection.Connect.Success");
        final Nginx.Source source = new Nginx.Source(connection, name);

        final Events events = new Events();
        final RtmpPlayer player = new RtmpPlayer();
        player.setListener(events);
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // play is called before connect, so the stream name and sink are in place when the session
        // starts; connect then runs on its own thread and is joined after close.
        player.play(name, new LogVideo(new PrintStream(log, true)));
        final Thread session = new Thread(() -> player.connect(Nginx.LIVE));
        session.start();
        Nginx.waitFor("onPlayStart", () -> events.names.contains("start"));
        source.frames(5);
        // More than 10 pieces after the split means more than 10 logged lines from the five
        // frames.
        Nginx.waitFor("LogVideo lines", () -> log.toString().split("LogVideo#on").length > 10);

        player.stop();
        Nginx.waitFor("onPlayStop", () -> events.names.contains("stop"));
        final File file = File.createTempFile("rtmp", ".flv");
        final FlvVideo video = new FlvVideo(file.getPath());
        player.play(name, video);
        // names now holds start, stop, start, so the second start sits at index 2.
        Nginx.waitFor("the second onPlayStart", () -> events.names.lastIndexOf("start") == 2);
        // frames 5 to 8, then a gap of 400 ms, longer than the time so far, then 18 to 23
        source.frames(4);
        // Skips frames 9 to 17, so frame 18 follows frame 8 by 400 ms of media time.
        source.sent += 9;
        source.frames(6);
        // Nothing more is published: after 3 s the player hears of it.
        Nginx.waitFor("onPlayTimeout", () -> events.names.contains("timeout 1"));

        player.emulateUnexpectedDisconnection();
        // The forced disconnection reports interrupted and the reconnection resumed; close then
        // adds stop and disconnect true.
        Nginx.waitFor("the reconnection", () -> events.names.contains("resumed"));
        player.close();
        session.join(10000);
        connection.close();
        video.release();
        assertEquals(Arrays.asList("start", "stop", "start", "timeout 1", "interrupted", "resumed", "stop", "disconnect true"), events.names);

        final List<byte[]> frames = new ArrayList<byte[]>();
        final List<Long> times = new ArrayList<Long>();
        for (final Object[] tag : Nginx.readFlv(file)) {
            if ((Integer) tag[0] == 9) frames.add((byte[]) tag[2]);
            // Script tags are left out of the times, so video and audio times alternate.
            if ((Integer) tag[0] != 18) times.add((Long) tag[1]);
        }
        final int[] numbers = { 5, 6, 7, 8, 18, 19, 20, 21, 22, 23 };
        assertEquals(10, frames.size());
        for (int i = 0; i < 10; i++) assertArrayEquals(Nginx.videoFrame(numbers[i], 300), frames.get(i));
        // the video and audio of frame n were published at 40 n ms; nginx may add a base
        assertEquals(20, times.size(), times.toString());
        // Entries i and i + 1, for even i, belong to the same frame, numbers[i / 2], and each is
        // offset from the first tag's time: entry 8, frame 18, expects times.get(0) + 520.
        for (int i = 0; i < 20; i++) assertEquals(times.get(0) + 40 * (numbers[i / 2] - 5), (long) times.get(i), times.toString());
        assertTrue(file.delete());
        // Removes nginx's recording of the live stream, if it made one.
        new File(Nginx.RECORD, name + ".flv").delete();
    }

    @Test
    void theCallersExecutorsServeTheNextSession() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        final RtmpPlayer player = new RtmpPlayer(executor, scheduler);
        // One attempt only, so each connect returns after its single failed try instead of
        // retrying.
        player.setMaxReconnectionAttempts(1);
        // nothing listens on port 1: each session ends after one failed attempt
        player.connect("rtmp://127.0.0.1:1/live");
        player.connect("rtmp://127.0.0.1:1/live");
        // Both sessions have ended, yet the executors passed in are still running; shutting them
        // down is left to the caller.
        assertFalse(executor.isShutdown() || scheduler.isShutdown());
        executor.shutdown();
        scheduler.shutdown();
    }
}
