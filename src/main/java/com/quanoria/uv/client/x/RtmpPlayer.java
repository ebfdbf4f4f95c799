/*
 * Plays one RTMP stream with automatic reconnection. connect() blocks the thread that calls it and
 * runs a loop that opens a NetConnection and waits for it. It then opens or closes a NetStream as
 * play() and stop() toggle playRequested. The connection and stream listeners turn status codes
 * into IListener callbacks and set the volatile flags that the loop polls every 100 ms, so control
 * passes through flags rather than calls. When the loop ends, exactly one of onDisconnect or
 * onConnectFailure fires.
 */
package com.quanoria.uv.client.x;

import app.rtmp.OrderedMap;
import app.rtmp.ThreadUtils;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

public final class RtmpPlayer {

    /**
     * Ignores both results and status; used by sendMessageWithEmptyResponder so a call has a
     * responder whose replies are not acted on.
     */
    private static final Responder emptyResponder = new Responder() {

        @Override
        public void onResult(final Object result) {}

        @Override
        public void onStatus(final Map<String, Object> info) {}
    };

    public interface IListener {

        void onConnectStart(Map<String, Object> info);
        void onDisconnect(boolean normally, Map<String, Object> info);
        void onConnectFailure(Map<String, Object> info);

        void onPlayStart(Map<String, Object> info);
        void onPlayInterruptionStart(Map<String, Object> info);
        void onPlayInterruptionStop(Map<String, Object> info);
        void onPlayTimeout(int timeout, int notificationInterval, Map<String, Object> info);
        void onPlayStop(Map<String, Object> info);
        void onPlayFailure(Map<String, Object> info);
    }

    /**
     * No-op callbacks, installed when setListener receives null so the player never needs a null
     * check; extend it to override only the events of interest.
     */
    public static class ListenerAdapter implements IListener {

        @Override
        public void onConnectStart(Map<String, Object> info) {}

        @Override
        public void onDisconnect(boolean normally, Map<String, Object> info) {}

        @Override
        public void onConnectFailure(Map<String, Object> info) {}

        @Override
        public void onPlayStart(Map<String, Object> info) {}

        @Override
        public void onPlayInterruptionStart(Map<String, Object> info) {}

        @Override
        public void onPlayInterruptionStop(Map<String, Object> info) {}

        @Override
        public void onPlayTimeout(int timeout, int notificationInterval, Map<String, Object> info) {}

        @Override
        public void onPlayStop(Map<String, Object> info) {}

        @Override
        public void onPlayFailure(Map<String, Object> info) {}
    }

    /**
     * When null, each connect() call creates its own executor and shuts it down on return.
     */
    private ExecutorService          executor          = null;
    private ScheduledExecutorService scheduler         = null;
    private IListener                listener          = null;
    private ILogger                  logger            = null;
    private IMethodInvoker           methodInvoker     = null;
    private SSLContext               sslContext        = null;
    private final Map<String, Object> propertyMap      = new OrderedMap<String, Object>();
    private ObjectEncoding           encoding          = ObjectEncoding.AMF3;

    private int     maxReconnectionAttempts = 3;
    private int     streamBufferSize = -1;

    private FlvVideo   flvVideo         = null;
    private String     streamName       = null;

    private INetConnection connection          = null;
    private INetStream     stream              = null;

    /**
     * Set to -1 by connect() until a NetStream.Play.Start status supplies a value, and to 0 when
     * that status carries none.
     */
    private long timecodeOffset = 0L;

    private volatile boolean                connected            = false;
    /**
     * Set by play() and cleared by stop() or close(); the loop opens a stream when it turns true
     * and closes the stream when it turns false.
     */
    private volatile boolean playRequested = false;
    /**
     * True when the current drop was not caused by close(); it makes the next Play.Start or
     * Play.Stop report an interruption event instead of a plain start or stop.
     */
    private volatile boolean                interrupted          = false;
    /**
     * Set by close(), emulateUnexpectedDisconnection() and connection status codes to end the
     * current connection; the loop clears it before each new attempt.
     */
    private volatile boolean                abortRequested             = false;
    /**
     * Starts true and is cleared by connect(). Once close() sets it, the loop stops reconnecting,
     * and its value becomes the normally argument of onDisconnect.
     */
    private volatile boolean                closed               = true;
    /**
     * The last connection status other than success or a failed call, handed to onDisconnect or
     * onConnectFailure; null if no such status arrived.
     */
    private volatile Map<String, Object> lastStatus = null;

    public RtmpPlayer() {

        this(null, null);
    }

    public RtmpPlayer(final ExecutorService executor, final ScheduledExecutorService scheduler) {

        this.executor  = executor;
        this.scheduler = scheduler;

        setListener(null);
        setLogger(null);
        setMethodInvoker(new MethodInvoker(""));
    }

    public Map<String, Object> properties() {

        return propertyMap;
    }

    public void setListener(final IListener listener) {

        this.listener = listener == null ? new ListenerAdapter() : listener;
    }

    public void setLogger(final ILogger logger) {

        this.logger = logger == null ? Loggers.createNullLogger() : logger;
    }

    public void setMaxReconnectionAttempts(final int maxReconnectionAttempts) {

        this.maxReconnectionAttempts = maxReconnectionAttempts;
    }

    public void setMethodInvoker(final IMethodInvoker methodInvoker) {

        this.methodInvoker = methodInvoker;
    }

    public void setObjectEncoding(final ObjectEncoding encoding) {

        this.encoding = encoding == null ? ObjectEncoding.AMF3 : encoding;
    }

    public void setSslContext(final SSLContext sslContext) {

        this.sslContext = sslContext;
    }

    public void setStreamBufferSize(final int streamBufferSize) {

        this.streamBufferSize = streamBufferSize;
    }

    public ProtocolLayerInfo getProtocolLayerInfo() {

        return connection == null ? null : connection.getInfo();
    }

    public long getTimecodeOffset() {

        return timecodeOffset;
    }

    // ------------------------------------------------------------------------

    public void connect(final String url, Object... args ) {

        // Resets every flag except playRequested, so play() may come before connect() and a player
        // can be connected again after an earlier connect() returned.
        timecodeOffset = -1L;
        connected         = false;
        interrupted       = false;
        abortRequested          = false;
        closed            = false;
        lastStatus        = null;

        // Missing executors are created here, and only those are shut down when connect() returns;
        // caller-supplied ones stay up.
        final ExecutorService             executor   = (this.executor  == null) ? Executors.newSingleThreadExecutor()          : this.executor;
        final ScheduledExecutorService scheduler  = (this.scheduler == null) ? Executors.newSingleThreadScheduledExecutor() : this.scheduler;

        connection = new NetConnection(null, executor, scheduler);
        connection.configuration().put("inactivityTimeout",            -1           );
        connection.configuration().put("IOTimeout",                    40           );
        connection.configuration().put("rcvBufSize",                   512 * 1024   );
        connection.configuration().put("sndBufSize",                   32 * 1024    );
        connection.configuration().put("streamBufSize",                streamBufferSize);
        connection.configuration().put("rtmpsSSLContext",              sslContext   );
        connection.configuration().put("rtmptPipelining",              false);
        connection.configuration().put("enableMediaDataTimeoutEventNotification", true);
        connection.configuration().put("mediaDataTimeout",             3);
        connection.configuration().put("logger",                       logger       );
        connection.configuration().put("methodInvoker",                methodInvoker);
        connection.objectEncoding(encoding);
        connection.addEventListener(new NetConnectionListener());

        // Counts failed attempts in a row and resets to 0 once a connection succeeds. With the
        // default of 3 the loop gives up after three failures in a row; with 0 it never tries and
        // reports onConnectFailure(null).
        int reconnectionAttempts = 0;

        while (!closed && reconnectionAttempts < maxReconnectionAttempts) {

            abortRequested = false;

            connection.connect(url, args);

            // The wait ends when the connection reports connected, or when a status code or
            // close() sets abortRequested.
            while (!connection.connected() && !abortRequested) {

                ThreadUtils.sleep(100L);
            }

            // A failed attempt counts toward the limit and waits one second before the next one.
            if (abortRequested) {

                ++reconnectionAttempts;

                ThreadUtils.sleep(1000L);
            }

            // Entered only after a connection succeeds; it repeats play and stop cycles on the
            // same connection until something sets abortRequested.
            while (!abortRequested) {

                reconnectionAttempts = 0;

                while (!abortRequested && !playRequested) {

                    ThreadUtils.sleep(100L);
                }

                if (!abortRequested) {

                    final INetStream stream = connection.createNetStream();
                    stream.addEventListener(new NetStreamListener());
                    stream.play(flvVideo, streamName);

                    this.stream = stream;
                }

                while (!abortRequested && playRequested) {

                    ThreadUtils.sleep(100L);
                }

                // This refers to the field, not the local declared above. Clearing it makes
                // sendStreamMessage return false until another stream is opened.
                if ((abortRequested || !playRequested) && stream != null) {

                    stream.close();
                    stream = null;
                }
            }

            // Closed after every abort; the outer loop then reconnects unless closed is set or the
            // attempt limit is reached.
            connection.close();
        }

        // connected stays true after the first success. A player that connected once and later ran
        // out of reconnection attempts still gets onDisconnect, with normally set to false.
        if (connected)
            listener.onDisconnect(closed, lastStatus);
        else
            listener.onConnectFailure(lastStatus);

        // Cleared so sendMessage calls do nothing and getProtocolLayerInfo returns null.
        connection = null;

        if (executor != this.executor)
            executor.shutdown();
        if (scheduler != this.scheduler)
            scheduler.shutdown();
    }

    /**
     * Only records the request; the connect loop sees playRequested and opens the stream within
     * about 100 ms. While a stream is already playing, the new name and video take effect only for
     * the next stream opened.
     */
    public void play(final String streamName, final IVideo video) {

        this.streamName = streamName;
        // A FlvVideo already recalculates the times; wrapping it would do so twice.
        flvVideo = (video instanceof FlvVideo) ? (FlvVideo) video : new FlvVideo(video);

        playRequested = true;
        interrupted             = false;
    }

    /**
     * Blocks until the player is closed or reconnection gives up, because connect() blocks.
     */
    public void play(final String url, final String streamName, final IVideo video, Object... args) {

        play(streamName, video);
        connect(url, args);
    }

    public void sendMessage(final String name, final Object... args ) {

        // Copied into a local so the null check and the call use the same object even if connect()
        // clears the field meanwhile.
        final INetConnection connection = this.connection;
        if (connection == null)
            return;

        connection.call(name, null, args);
    }

    public void sendMessageWithEmptyResponder(final String name, final Object... args ) {

        final INetConnection connection = this.connection;
        if (connection == null)
            return;

        connection.call(name, emptyResponder, args);
    }

    public boolean sendStreamMessage(final String name, final Object... args ) {

        final INetStream stream = this.stream;
        if (stream == null)
            return false;

        stream.send(name, args);
        return true;
    }

    public void stop() {

        stop("Stream playback is stopped by user");
    }

    /**
     * Only clears playRequested: the connection stays open, and the loop closes the stream and
     * waits for the next play().
     */
    public void stop(final String message) {

        interrupted    = false;
        playRequested = false;
    }

    public void close() {

        close(null);
    }

    /**
     * Ends connect(): the loop closes the stream and the connection, does not reconnect, and
     * reports onDisconnect(true, ...) if a connection had been made.
     */
    public void close(String message) {

        playRequested = false;
        closed            = true;
        abortRequested          = true;
    }

    /**
     * Drops the current connection as a status error would. The loop reconnects, replays the
     * stream if play was requested, and reports the next Play.Start as onPlayInterruptionStop.
     */
    public void emulateUnexpectedDisconnection() {

        interrupted    = !closed;
        abortRequested = true;
    }

    // ------------------------------------------------------------------------

    private long parseTimecodeOffset(Map<String, Object> info)
    {
        // Accepts a Number, a decimal string, or a decimal string ending in L, so "1500L" gives
        // 1500. A missing key or any other type gives 0, and a malformed string throws
        // NumberFormatException from Long.parseLong.
        Object timecodeOffset = info.get("timecodeOffset");

        if (timecodeOffset == null)
            return 0L;

        if (timecodeOffset instanceof String) {
            String str = (String)timecodeOffset;
            return str.endsWith("L") ? Long.parseLong(str.substring(0, str.length() - 1)) : Long.parseLong(str);
        } else
        if (timecodeOffset instanceof Number)
            return ((Number)timecodeOffset).longValue();

        return 0L;
    }

    final class NetConnectionListener extends INetConnection.ListenerAdapter {

        @Override
        public void onAsyncError(final INetConnection conn, final String message, final Exception cause) {

            logger.log(1, "RtmpPlayer.NetConnection#onAsyncError", cause, message);
        }

        @Override
        public void onIOError(final INetConnection conn, final String message) {

            logger.log(1, "RtmpPlayer.NetConnection#onIOError", null, message);
        }

        @Override
        public void onNetStatus(final INetConnection conn, final Map<String, Object> info ) {

            logger.log(1, "RtmpPlayer.NetConnection#onNetStatus", null, info);

            // Codes for a bad version or a failed call are ignored, so a failed remote call does
            // not drop the connection.
            final Object code = info.get("code");

            if ("NetConnection.Connect.Success".equals(code)) {

                // Fires only for the first success after connect(); successful reconnections do
                // not repeat it.
                if (!connected)
                    listener.onConnectStart(info);
                connected = true;
            } else
            if ("NetConnection.Call.BadVersion".equals(code) || "NetConnection.Call.Failed".equals(code)) {

                // ignore result with error
            } else {

                // Any other code counts as losing the connection: the loop closes it and
                // reconnects unless close() was called.
                lastStatus = info;
                interrupted    = !closed;
                abortRequested       = true;
            }
        }
    }

    final class NetStreamListener extends INetStream.ListenerAdapter {

        @Override
        public void onNetStatus(final INetStream stream, final Map<String, Object> info) {

            logger.log(1, "RtmpPlayer.NetStream#onNetStatus", null, info);

            final Object code = info.get("code");
            if ("NetStream.Play.Start".equals(code)) {

                // Stored before the callbacks run, so listeners can read the new value from
                // getTimecodeOffset.
                timecodeOffset = parseTimecodeOffset(info);

                if (interrupted)
                    listener.onPlayInterruptionStop(info);
                else
                    listener.onPlayStart(info);

                interrupted = false;

            } else
            if ("NetStream.Play.Stop".equals(code)) {

                // A stop during a reconnection, while interrupted is set, is reported as the start
                // of an interruption instead of a stop.
                if (interrupted)
                    listener.onPlayInterruptionStart(info);
                else
                    listener.onPlayStop(info);

            } else
            if ("NetStream.Play.Failed".equals(code) || "NetStream.Play.StreamNotFound".equals(code)) {

                // Not reported during a reconnection, while an abort is pending without close();
                // it is reported in all other cases.
                if (!abortRequested || closed)
                    listener.onPlayFailure(info);

            } else
            if ("NetStream.Play.MediaDataTimeout".equals(code)) {

                // The info map must hold numeric timeout and notification entries; a missing or
                // non-numeric entry throws here.
                listener.onPlayTimeout(((Number)info.get("timeout")).intValue(), ((Number)info.get("notification")).intValue(), info);
            }
        }
    }
}
