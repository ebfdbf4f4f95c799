/*
 * Publishes one RTMP stream from a blocking connect loop that runs on the caller's thread. Other
 * threads steer the loop through volatile flags, and so do the connection and stream status
 * callbacks. publish(...) records the stream, camera and microphone and raises a request flag.
 * connect(...) configures a NetConnection, waits for it, then creates and publishes a NetStream
 * and polls until stop, close or a disconnect status arrives; stop ends only the stream, while
 * close ends the whole loop. Connections that fail or drop are retried under a count of
 * consecutive failures, and outcomes go to an IListener, with a no-op adapter used when none is
 * given.
 */
package com.quanoria.uv.client.x;

import app.rtmp.OrderedMap;
import app.rtmp.ThreadUtils;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

public final class RtmpPublisher {

    public static final String SOURCE_CONNECTION_FAILURE = "connection failure";

    public static final String PUBLISH_LIVE = "live";

    public static final String PUBLISH_RECORD = "record";

    public static final String PUBLISH_APPEND = "append";

    /**
     * Accepts results and statuses and drops them; used for the releaseStream, FCPublish and
     * FCUnpublish calls whose replies the loop does not need.
     */
    private static final Responder EMPTY_RESPONDER = new Responder() {

        @SuppressWarnings("unused")
        @Override
        public final void onResult(final Object result) {
        }

        @SuppressWarnings("unused")
        @Override
        public final void onStatus(final Map<String, Object> status) {
        }

    };

    /**
     * When left null, each connect call creates its own single-thread executor and shuts it down
     * on return; a supplied executor is used and never shut down here.
     */
    private ExecutorService         executor         = null;
    private ScheduledExecutorService scheduler        = null;
    private IListener               listener         = null;
    private ILogger                 logger           = null;
    private IMethodInvoker          methodInvoker    = null;
    private SSLContext              sslContext       = null;

    private final Map<String, Object> properties    = new OrderedMap<String, Object>();
    /**
     * Consecutive failed connect attempts allowed; the count returns to 0 whenever a connection
     * comes up. With the default 3, three failures in a row end connect. A value of 0 or less
     * means no attempt is made and connect reports onConnectFailure with a null status.
     */
    private int                     maxReconnectionAttempts = 3;
    /**
     * -1 until set; copied into the connection configuration on each connect.
     */
    private int                     maxUploadBandwidth = -1;
    private ObjectEncoding          objectEncoding   = ObjectEncoding.AMF3;
    private ICamera                 camera           = null;
    private IMicrophone             microphone       = null;

    private String                  streamName       = null;
    private String                  publishType      = null;
    private INetConnection          netConnection    = null;
    private INetStream              netStream        = null;

    /**
     * Set by the connection listener on Connect.Success and left true for the rest of the connect
     * call, so a later failed retry still ends in onDisconnect.
     */
    private volatile boolean        connectSucceeded  = false;
    /**
     * Raised by the four-argument publish and cleared by stop and close; the connect loop polls it
     * to start and end the stream.
     */
    private volatile boolean        publishRequested = false;
    /**
     * True between a drop and the next Publish.Start, so a reconnection reports interruption start
     * and stop instead of connect start and publish start.
     */
    private volatile boolean        interrupted      = false;
    /**
     * Set by close, by emulateUnexpectedDisconnection or by any unhandled connection status; it
     * ends the current connection's inner loop and is cleared before each attempt.
     */
    private volatile boolean        disconnectRequested   = false;
    /**
     * Cleared when connect starts; only close sets it again, and it stops the retry loop.
     */
    private volatile boolean        closed           = true;
    /**
     * Status that last caused a disconnect, handed to onDisconnect or onConnectFailure; null if
     * none arrived.
     */
    private volatile Map<String, Object>      lastStatus       = null;
    /**
     * Set by publish(String) so the polling loop re-publishes the live stream with the new type.
     */
    private volatile boolean        publishPending   = false;

    public RtmpPublisher() {
        this(null, null);
    }

    /**
     * Either executor may be null; see connect. The setters are called with null so the listener
     * and logger fields always hold the no-op listener and the null logger rather than null.
     */
    public RtmpPublisher(
            final ExecutorService          executor,
            final ScheduledExecutorService scheduler
    ) {
        super();
        this.executor  = executor;
        this.scheduler = scheduler;

        this.setListener      (null);
        this.setLogger        (null);
        this.setMethodInvoker (new MethodInvoker(""));
    }

    public final Map<String, Object> properties() {
        return this.properties;
    }

    /**
     * A null listener becomes a ListenerAdapter, so callbacks are invoked without null checks.
     */
    public final void setListener(final IListener listener) {
        this.listener = (
                (listener == null)
              ? new ListenerAdapter()
              : listener
        );
    }

    public final void setLogger(final ILogger logger) {
        this.logger = (
                (logger == null)
              ? Loggers.createNullLogger()
              : logger
        );
    }

    public final void setMaxReconnectionAttempts(final int maxReconnectionAttempts) {
        this.maxReconnectionAttempts =  maxReconnectionAttempts;
    }

    public final void setMethodInvoker(final IMethodInvoker methodInvoker) {
        this.methodInvoker =  methodInvoker;
    }

    public final void setObjectEncoding(final ObjectEncoding enc) {
        this.objectEncoding = (
                (enc == null)
              ? ObjectEncoding.AMF3
              : enc
        );
    }

    public final void setSslContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public final INetConnection getNetConnection() {
        return this.netConnection;
    }

    public final ProtocolLayerInfo getProtocolLayerInfo() {
        return (
                (this.netConnection == null)
              ? null
              : this.netConnection.getInfo()
        );
    }

    public final int getStreamBufferLength() {
        return (
                (this.netStream == null)
              ? 0
              : (int) this.netStream.bufferLength()
        );
    }

    public final int getStreamBufferSize() {
        return (
                (this.netStream == null)
              ? 0
              : this.netStream.bufferSize()
        );
    }

    /**
     * Blocks until close is called or maxReconnectionAttempts attempts in a row fail, so stop and
     * close must come from another thread. publish may be called before or during this call
     * because the loop waits for publishRequested.
     */
    public final void connect(final String url, final Object... args)
    {
        // Resets per-call state; since closed is cleared here, only a close() made during this
        // call ends it.
        this.connectSucceeded     = false;
        this.closed          = false;
        this.disconnectRequested = false;
        this.lastStatus      = null;
        final ExecutorService e  = (
                (this.executor == null)
              ? Executors.newSingleThreadExecutor()
              : this.executor
        );
        final ScheduledExecutorService s = (
                (this.scheduler == null)
              ? Executors.newSingleThreadScheduledExecutor()
              : this.scheduler
        );
        // One connection object per connect call, reused for every retry within it.
        this.netConnection   = new NetConnection(null, e, s);
        this.netConnection.configuration().put("inactivityTimeout", -1);
        this.netConnection.configuration().put("IOTimeout", 40);
        this.netConnection.configuration().put("rcvBufSize", 65536);
        // 256 * 1024 = 262144 bytes of send buffer.
        this.netConnection.configuration().put("sndBufSize", 256 * 1024);
        this.netConnection.configuration().put("chunkSize", 1024);
        this.netConnection.configuration().put("maxUploadBandwidth", this.maxUploadBandwidth);
        this.netConnection.configuration().put("rtmpsSSLContext", this.sslContext);
        this.netConnection.configuration().put("rtmptPipelining", false);
        this.netConnection.configuration().put("enableAcknowledgementEventNotification", true);
        // 512 * 1024 = 524288 bytes before an acknowledgement is due.
        this.netConnection.configuration().put("windowAcknowledgementSize", 512 * 1024);

        // The current logger and invoker are placed in the configuration map, so setLogger or
        // setMethodInvoker calls made later affect only the next connect.
        this.netConnection.configuration().put("logger", this.logger);
        this.netConnection.configuration().put("methodInvoker", this.methodInvoker);

        this.netConnection.client(new ClientStub());
        this.netConnection.objectEncoding(this.objectEncoding);

        // Connection statuses drive the loop below: Success sets connectSucceeded, and any code
        // other than success, bandwidth or a failed call sets disconnectRequested.
        this.netConnection.addEventListener(new NetConnectionListener());

        // Counts consecutive failed attempts only; zeroed in the inner loop each time a connection
        // is up.
        int attempts = 0;
        while (!this.closed && attempts < this.maxReconnectionAttempts) {
            // Cleared before each attempt so the disconnect that ended the previous connection
            // does not end this one at once.
            this.disconnectRequested = false;
            this.netConnection.connect(url, args);

            // Polls every 100 ms until connected or until a status callback, close or
            // emulateUnexpectedDisconnection requests a disconnect.
            while (!this.netConnection.connected() && !this.disconnectRequested) {
                ThreadUtils.sleep(100L);
            }

            // A failed attempt is counted and followed by a one-second pause. With the default
            // limit 3, failures on attempts 1, 2 and 3 take the count to 3 and the outer loop
            // ends.
            if (this.disconnectRequested) {
                ++attempts;
                ThreadUtils.sleep(1000L);
            }

            // Runs while this connection is up and is skipped after a failed attempt; each pass
            // publishes the stream once and tears it down once.
            while (!this.disconnectRequested) {
                attempts = 0;
                // With the connection up but no publish request, the loop idles here.
                while (!this.disconnectRequested && !this.publishRequested) {
                    ThreadUtils.sleep(100L);
                }

                if (!this.disconnectRequested) {
                    // releaseStream and FCPublish are sent before the stream is created.
                    this.sendMessageWithEmptyResponder("releaseStream", this.streamName);
                    this.sendMessageWithEmptyResponder("FCPublish"    , this.streamName);

                    final INetStream netStream = this.netConnection.createNetStream();
                    netStream.addEventListener(new NetStreamListener());
                    // A null publish type falls back to live. The field is assigned only after
                    // publish, so the getters and sendStreamMessage see the stream from then on.
                    netStream.publish(this.streamName, (this.publishType == null) ? PUBLISH_LIVE : this.publishType);
                    this.netStream = netStream;
                }

                // Keeps the stream up until stop clears publishRequested or a disconnect is
                // requested. A pending publish(String) re-publishes the same name with the new
                // type, passed as given without the live fallback.
                while (!this.disconnectRequested && this.publishRequested) {
                    ThreadUtils.sleep(100L);

                    if (this.publishPending) {
                        this.publishPending = false;
                        this.netStream.publish(this.streamName, this.publishType);
                    }
                }

                while (!this.disconnectRequested && this.publishRequested) {
                    ThreadUtils.sleep(100L);
                }

                if (!this.disconnectRequested && this.publishRequested) {
                    continue;
                }

                // Teardown after stop or disconnect: the stream is closed and the field nulled, so
                // the buffer getters return 0 and sendStreamMessage returns false, then
                // FCUnpublish is sent. After a stop the pass repeats and waits for the next
                // publish on the same connection.
                if (this.netStream != null) {
                    this.netStream.close();
                    this.netStream = null;
                    this.sendMessageWithEmptyResponder("FCUnpublish", this.streamName);
                }
            }

            // Closes the connection before the next retry or before leaving; the same object is
            // connected again on the next pass.
            this.netConnection.close();
        }

        // onDisconnect is chosen if any attempt in this call reached Connect.Success, and closed
        // tells the listener whether close() ended it; otherwise onConnectFailure gets the last
        // disconnect status, or null.
        if (this.connectSucceeded) {
            this.listener.onDisconnect(this.closed, this.lastStatus);
        } else {
            this.listener.onConnectFailure(this.lastStatus);
        }

        // From here on the sendMessage variants return without sending and getProtocolLayerInfo
        // returns null.
        this.netConnection = null;

        // Only executors created by this call are shut down; those supplied by the caller keep
        // running.
        if (e != this.executor) {
            e.shutdown();
        }
        if (s != this.scheduler) {
            s.shutdown();
        }
    }

    /**
     * Only records the request: the connect loop picks it up within about 100 ms, and the camera
     * and microphone are attached once the server reports Publish.Start.
     */
    public final void publish(
            final String     streamName,
            final String     publishType,
            final ICamera     camera    ,
            final IMicrophone microphone
    ) {
        this.streamName  = streamName;
        this.publishType = publishType;
        this.camera      = camera;
        this.microphone  = microphone;
        this.publishRequested      = true;
    }

    /**
     * Changes the type of a stream that is already published; the connect loop acts on it only
     * while publishRequested is true.
     */
    public final void publish(final String publishType) {
        this.publishType    = publishType;
        this.publishPending = true;
    }

    /**
     * The request is recorded first so that connect, which blocks, publishes as soon as the
     * connection is up.
     */
    public final void publish(
            final String     url       ,
            final String     streamName,
            final String     publishType,
            final ICamera     camera    ,
            final IMicrophone microphone,
            final Object ... args
    ) {
        this.publish(streamName, publishType, camera, microphone);
        this.connect(url, args);
    }

    /**
     * The field is read once into a local, so a teardown that nulls it on another thread cannot
     * slip between the check and the call.
     */
    public final void sendMessage(final String method, final Object ... args) {
        final INetConnection netConnection = this.netConnection;
        if (netConnection == null) {
            return;
        }
        netConnection.call(method, null, args);
    }

    public final void sendMessage(final String method, final Responder responder, final Object ... args) {
        final INetConnection netConnection = this.netConnection;
        if (netConnection == null) {
            return;
        }
        netConnection.call(method, responder, args);
    }

    public final void sendMessageWithEmptyResponder(final String method, final Object ... args) {
        final INetConnection netConnection = this.netConnection;
        if (netConnection == null) {
            return;
        }
        netConnection.call(method, EMPTY_RESPONDER, args);
    }

    /**
     * Returns false when no stream is published and true once the send is handed to the stream.
     */
    public final boolean sendStreamMessage(final String handler, final Object ... args) {
        final INetStream netStream = this.netStream;
        if (netStream == null) {
            return false;
        }
        netStream.send(handler, args);
        return true;
    }

    /**
     * Applied to the live connection when connected; otherwise stored and put into the
     * configuration by the next connect. While connected, the stored value is left unchanged.
     */
    public final void setMaxUploadBandwidth(final int kilobits) {
        if (
                (this.netConnection != null)
            &&  this.netConnection.connected()
        ) {
            this.netConnection.setMaxUploadBandwidth(kilobits);
        } else {
          this.maxUploadBandwidth = kilobits;
        }
    }

    public final void stop() {
        this.stop("Stream publishing is stopped by user");
    }

    /**
     * Ends only the stream: the loop closes it and sends FCUnpublish, keeping the connection for
     * another publish. Clearing interrupted makes the next Publish.Start report onPublishStart.
     */
    public final void stop(final String exceptionMessage) {
        this.interrupted       = false;
        this.publishRequested  = false;
    }

    public final void close() {
        this.close(null);
    }

    /**
     * Sets closed and disconnectRequested together, so the loop tears down the stream and
     * connection and does not retry.
     */
    public final void close(final String exceptionMessage) {
        this.publishRequested  = false;
        this.closed            = true;
        this.disconnectRequested    = true;
    }

    /**
     * Takes the reconnection path without a network drop: the current connection ends, and unless
     * closed, interrupted makes the next Connect.Success skip onConnectStart and the next
     * Publish.Start report onPublishInterruptionStop.
     */
    public final void emulateUnexpectedDisconnection() {
        this.disconnectRequested  = true;
        this.interrupted     = !this.closed;
    }

    //--------------------------------------------------------------------------

    public static interface IListener {

        /**
         * Called on Connect.Success unless reconnecting after an interruption.
         */
        public void onConnectStart(final Map<String, Object> status);

        /**
         * Called once, when connect returns without any successful attempt.
         */
        public void onConnectFailure(final Map<String, Object> lastStatus);

        /**
         * Called on Publish.Start when no interruption is pending, after the media is attached.
         */
        public void onPublishStart(final Map<String, Object> status);

        /**
         * Called on Publish.BadName, except while a disconnect is pending on a publisher that is
         * not closed.
         */
        public void onPublishFailure(final Map<String, Object> status);

        /**
         * Receives the fields of a Connect.Bandwidth status; acknowledgedBytes comes from
         * acknowledgement and unacknowledgedBytes from bytesOnWire.
         */
        public void onPublishAcknowledgment(
                final ProtocolLayerInfo info              ,
                final long              latency           ,
                final long              senderBitrate     ,
                final long              receiverBitrate   ,
                final long              acknowledgedBytes ,
                final long              unacknowledgedBytes
        );

        /**
         * Called on Unpublish.Success when a disconnect is pending and close has not been called.
         */
        public void onPublishInterruptionStart(final Map<String, Object> status);

        /**
         * Called instead of onPublishStart on the first Publish.Start after an interruption.
         */
        public void onPublishInterruptionStop(final Map<String, Object> status);

        /**
         * Called on Unpublish.Success in every other case, as after stop or close.
         */
        public void onPublishStop(final Map<String, Object> status);

        /**
         * Called once, when connect returns after at least one successful attempt.
         */
        public void onDisconnect(final boolean closed, final Map<String, Object> lastStatus);

    }

    //--------------------------------------------------------------------------

    public static class ListenerAdapter
        implements IListener {

        @Override
        public void onConnectStart(final Map<String, Object> status) {
        }

        @Override
        public void onConnectFailure(final Map<String, Object> lastStatus) {
        }

        @Override
        public void onPublishStart(final Map<String, Object> status) {
        }

        @Override
        public void onPublishFailure(final Map<String, Object> status) {
        }

        @Override
        public void onPublishAcknowledgment(
                final ProtocolLayerInfo info              ,
                final long              latency           ,
                final long              senderBitrate     ,
                final long              receiverBitrate   ,
                final long              acknowledgedBytes ,
                final long              unacknowledgedBytes
        ) {
        }

        @Override
        public void onPublishInterruptionStart(final Map<String, Object> status) {
        }

        @Override
        public void onPublishInterruptionStop(final Map<String, Object> status) {
        }

        @Override
        public void onPublishStop(final Map<String, Object> status) {
        }

        @Override
        public void onDisconnect(final boolean closed, final Map<String, Object> lastStatus) {
        }

    }

    //--------------------------------------------------------------------------

    @SuppressWarnings("unused")
    static final class ClientStub {

        /**
         * Set as the connection's client; it declares no methods.
         */
        public ClientStub() {
            super();
        }

    }

    //--------------------------------------------------------------------------

    final class NetConnectionListener
        extends INetConnection.ListenerAdapter {

        public NetConnectionListener() {
            super();
        }

        @Override
        public void onAsyncError(
                final INetConnection connection,
                final String message,
                final Exception      exception
        ) {
            // Errors here and in onIOError are only logged and change no loop flag, so they do not
            // by themselves end the connect loop.
            logger.log(
                    1,
                    "RtmpPublisher.NetConnection#onAsyncError",
                    exception,
                    message
            );
        }

        @Override
        public void onIOError(
                final INetConnection connection,
                final String         message
        ) {
            logger.log(
                    1,
                    "RtmpPublisher.NetConnection#onIOError",
                    null,
                    message
            );
        }

        @Override
        public void onNetStatus(
                final INetConnection connection,
                final Map<String, Object>      info
        ) {
            logger.log(
                    1,
                    "RtmpPublisher.NetConnection#onNetStatus",
                    null,
                    info
            );

            final Object code = info.get("code");

            if ("NetConnection.Connect.Success".equals(code)) {
                // Marks this call as having connected at least once; interrupted holds back
                // onConnectStart on reconnections.
                connectSucceeded = true;

                if (!interrupted) {
                    listener.onConnectStart(info);
                }
            } else if ("NetConnection.Connect.Bandwidth".equals(code)) {
                // Each figure is read through Number, so any boxed numeric type is accepted.
                final ProtocolLayerInfo layerInfo = (ProtocolLayerInfo) info.get("info");
                final long   latency           = ((Number) info.get("latency")          ).longValue();
                final long   senderBitrate     = ((Number) info.get("senderBitrate")    ).longValue();
                final long   receiverBitrate   = ((Number) info.get("receiverBitrate")  ).longValue();
                final long   acknowledgedBytes = ((Number) info.get("acknowledgement")).longValue();
                final long   unacknowledgedBytes = ((Number) info.get("bytesOnWire")).longValue();

                listener.onPublishAcknowledgment(
                        layerInfo         ,
                        latency           ,
                        senderBitrate     ,
                        receiverBitrate   ,
                        acknowledgedBytes ,
                        unacknowledgedBytes
                );
            } else if (
                    "NetConnection.Call.BadVersion".equals(code)
                ||  "NetConnection.Call.Failed"    .equals(code)
            ) {
                // failed calls leave the connection up
            } else {
                // Any other code ends the current connection: the loop tears down and retries
                // unless closed, and the status is kept for the final listener call.
                disconnectRequested   = true;
                lastStatus       = info;
            }
        }

    }

    final class NetStreamListener
        extends INetStream.ListenerAdapter {

        public NetStreamListener() {
            super();
        }

        @Override
        public void onNetStatus(final INetStream netStream, final Map<String, Object> info) {
            logger.log(
                    1,
                    "RtmpPublisher.NetStream#onNetStatus",
                    null,
                    info
            );

            final Object code = info.get("code");

            if ("NetStream.Publish.Start".equals(code)) {
                // Media is attached only after the server confirms publishing.
                if (microphone != null) {
                    netStream.attachAudio(microphone);
                }
                if (camera != null) {
                    netStream.attachCamera(camera, -1);
                }

                // The first Publish.Start after a reconnect ends the interruption; clearing the
                // flag lets later starts report normally.
                if (interrupted) {
                    listener.onPublishInterruptionStop(info);
                } else {
                    listener.onPublishStart(info);
                }

                interrupted = false;
            } else if ("NetStream.Unpublish.Success".equals(code)) {
                // A pending disconnect on a publisher that is not closed means a drop rather than
                // a stop, so interrupted is set for the reconnect's callbacks.
                if (disconnectRequested && !closed) {
                    listener.onPublishInterruptionStart(info);

                   interrupted = true;
                } else {
                    listener.onPublishStop(info);
                }
            } else if ("NetStream.Publish.BadName".equals(code)) {
                // A bad name during a drop is not reported.
                if (!disconnectRequested || closed) {
                    listener.onPublishFailure(info);
                }
            }
        }

    }


}
