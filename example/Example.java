/*
 * Runs a local round trip: a player subscribes to a live stream and records it into an FLV file,
 * then a publisher sends an FLV file's content under the same stream name, and the program closes
 * both once the file ends. Two latches set the order: publishing starts only after the player
 * reports play start, and shutdown starts only after the source controller reports stop.
 * Connecting and publishing each run on their own daemon thread while main blocks on the latches.
 */
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.client.x.RtmpPlayer;
import com.quanoria.uv.client.x.RtmpPublisher;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.support.AbstractMediaStreamController;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Publishes an FLV file to rtmp://127.0.0.1/live/example in real time, plays the stream back
 * into another FLV file, and prints the statuses. Usage: Example input.flv output.flv
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final String url = "rtmp://127.0.0.1:1935/live";
        // Counted down in the player's onPlayStart, so the publisher is created only after the
        // subscription is in place.
        final CountDownLatch playing = new CountDownLatch(1);
        // Counted down from the controller's onStop callback; main waits on it before any shutdown
        // step.
        final CountDownLatch fileEnded = new CountDownLatch(1);

        final MediaStreamController source = new MediaStreamController();
        source.addListener(new AbstractMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(final long timestamp, final IMediaStream stream) {
                fileEnded.countDown();
            }
        });

        final RtmpPlayer player = new RtmpPlayer();
        player.setListener(new RtmpPlayer.ListenerAdapter() {
            @Override
            public void onConnectStart(final Map<String, Object> info) { print("player", info); }
            @Override
            public void onPlayStart(final Map<String, Object> info) { print("player", info); playing.countDown(); }
            @Override
            public void onPlayStop(final Map<String, Object> info) { print("player", info); }
        });
        final FlvVideo copy = new FlvVideo(args[1]);
        player.play("example", copy);
        // connect runs on a daemon thread, so main can go on to block on the latch instead.
        start(new Runnable() { public void run() { player.connect(url); } });
        playing.await();

        final FlvFileMediaStream file = new FlvFileMediaStream(new File(args[0]));
        final RtmpPublisher publisher = new RtmpPublisher();
        publisher.setListener(new RtmpPublisher.ListenerAdapter() {
            @Override
            public void onConnectStart(final Map<String, Object> info) { print("publisher", info); }
            @Override
            public void onPublishStart(final Map<String, Object> info) {
                print("publisher", info);
                // Playback of the file is started from inside onPublishStart, so media is pushed
                // only after the publish has started.
                source.play(file, -1);
            }
            @Override
            public void onPublishStop(final Map<String, Object> info) { print("publisher", info); }
        });
        start(new Runnable() { public void run() { publisher.publish(url, "example", "live", source, source); } });

        fileEnded.await();
        // Gives the end of the stream a second to reach the player before the connections close.
        Thread.sleep(1000);
        publisher.close();
        player.close();
        Thread.sleep(500);
        // The copy is released only after both connections are closed and a further pause.
        copy.release();
        source.release();
        System.out.println("wrote " + args[1] + " (" + new File(args[1]).length() + " bytes)");
    }

    private static void print(final String who, final Map<String, Object> info) {
        // Prints only the "code" entry of the status map, or null when no map was passed.
        System.out.println(who + ": " + (info == null ? null : info.get("code")));
    }

    private static void start(final Runnable task) {
        final Thread thread = new Thread(task);
        // As daemons, these threads do not keep the JVM alive once main returns.
        thread.setDaemon(true);
        thread.start();
    }
}
