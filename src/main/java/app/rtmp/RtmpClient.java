/*
 * Drives the client side of an RTMP session: connect reads tuning values from the connection
 * configuration, builds a protocol handler, attaches the transport and sends a connect command
 * whose reply, handled by ConnectResponder, negotiates window and chunk sizes. Outgoing commands
 * pass through sendInvokeEncoded, which records a PendingInvocation whenever a responder is given,
 * so that a later _result or _error can be matched in handleInvoke. Incoming protocol events reach
 * ProtocolEventHandler, which pushes media straight into the stream contexts and hands commands to
 * the executor through dispatchAsync. Streams and shared object sessions live in copy-on-write
 * lists that close and disconnect empty, after which the protocol field points at a placeholder
 * handler and the connection field is null.
 */
package app.rtmp;

import app.rtmp.Connection.ConnectionAdapter;
import app.rtmp.Frame.FrameHeader;
import app.rtmp.NetworkStats.StatsListener;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.client.rtmp.video.EmptyVideo;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls into one instance come from two sides: the application uses the public methods, and the
 * protocol handler calls the inner ProtocolEventHandler. Many replies and callbacks run later on
 * the executor given to setExecutor. setExecutor and setLogger must be called before connect,
 * because checkRequiredFields requires both.
 */
public final class RtmpClient extends BaseClient implements RtmpListeners {

    /**
     * Placeholder handler that protocol points at after disconnect, so calls made once the client
     * is closed reach it instead of the closed handler; getProtocolInfo compares against it to
     * decide whether to return the cached info.
     */
    private final static Connection nullProtocol = new DefaultProtocolHandler();

    /**
     * Fallback context that findStreamById returns for a server stream id with no entry in
     * streams, so incoming media and commands for unknown streams land on a stub stream with an
     * empty video instead of a null.
     */
    private final static StreamContext nullStream = new StreamContext(0, 0,
            new StubNetStream(), new DefaultListener(), new EmptyVideo());

    /**
     * Fallback session returned by the shared object lookups for a null or unknown name, so shared
     * object calls never get null; it is built with a null flush callback.
     */
    private final static SharedObjectSession nullSharedObject = new SharedObjectSession("test", false, new DefaultListener(), null);

    /**
     * Used as the prefix of thread names and inside log messages.
     */
    public static final String getClientName() {

        return "juv-rtmp-client";
    }

    public static ThreadFactory createThreadFactory(String name) {

        return ThreadUtils.newThreadFactory(getClientName(), name);
    }

    /** Protocol state handler. */
    private final ProtocolEventHandler eventHandler = new ProtocolEventHandler();

    /** Protocol message dispatcher. */
    private ExecutorService executor;

    /** Logger. */
    private ILogger logger;

    /** Protocol layer. */
    private Connection protocol;

    /** Owning connection. */
    private INetConnection connection;

    /** Our requests for server response. */
    private InvocationRegistry invocations;

    /** Counter for local stream indices. */
    private AtomicInteger streamIndexCounter;

    /** Number of currently running streams. */
    private AtomicInteger playingStreams;

    /** Our currently active streams. */
    private List<StreamContext> streams;

    /** Our currently connected shared objects. */
    private List<SharedObjectSession> sharedObjects;

    /** Cached information about protocol layer. */
    private ProtocolLayerInfo protocolInfo;

    /**
     * Listener for connection-level events, set in connect and used for status, bandwidth, window
     * size and peer bandwidth reports. disconnect does not clear it, so the closing status can
     * still be delivered.
     */
    private NetConnectionListener callback;

    /**
     * Runs the methods the server calls on the connection or stream client; read from the
     * methodInvoker configuration entry in connect and also handed to each shared object session.
     */
    private IMethodInvoker methodInvoker;

    /** Stream receive buffer size. */
    private int streamBufSize = 512*1024;

    /** Window acknowledgement size. */
    private int windowAckSize = 128*1024;

    /** Outgoing chunk size. */
    private int chunkSize = 128;

    /** Stream creation timeout. */
    private int createStreamTimeout = 30000;

    /** Timeout for media data of played streams, negative if disabled. */
    private int mediaDataTimeout = 3000;

    /** Stream receive buffer. */
    private byte[] playBuffer;

    /**
     *  Creates unconnected client. Must be initialized by calling `connect' method
     *  before usage.
     */
    public RtmpClient() {

        // The base is built with the name none and false; connect fills in the session fields
        // later.
        super("none", false);
    }

    /**
     * Must be set before connect; dispatchAsync drops every task while it is null.
     */
    public void setExecutor(ExecutorService executor) {

        this.executor = executor;
    }

    /**
     * Must be set before connect, since nearly every error path writes to it.
     */
    public void setLogger(ILogger logger) {

        this.logger = logger;
    }

    // -------------------------------------------------------------------------
    // RtmpListeners methods
    // -------------------------------------------------------------------------

    public void connect(final INetConnection connection, final Transport transport,
            final String user, final String password,
            final NetConnectionListener listener, final Object ... args) {

        // Configuration is read before checkRequiredFields runs, so methodInvoker is already set
        // for that check. A missing numeric or boolean entry gives a null that throws
        // NullPointerException on intValue or booleanValue, before setState is called.
        this.methodInvoker = (IMethodInvoker) connection.configuration().get("methodInvoker");
        this.streamBufSize = ((Number) connection.configuration().get("streamBufSize")).intValue();
        this.windowAckSize = ((Number) connection.configuration().get("windowAcknowledgementSize")).intValue();
        this.chunkSize = ((Number) connection.configuration().get("chunkSize")).intValue();
        // Seconds in the configuration become milliseconds: 30 becomes 30000, the time findStream
        // waits for a createStream reply.
        this.createStreamTimeout = ((Number) connection.configuration().get("createStreamTimeout")).intValue() * 1000;
        // When media timeout notifications are disabled the timeout is -1, which
        // checkMediaTimeouts treats as off; otherwise seconds become milliseconds, so 3 gives
        // 3000.
        this.mediaDataTimeout = ((Boolean) connection.configuration().get("enableMediaDataTimeoutEventNotification")).booleanValue() ?
                ((Number) connection.configuration().get("mediaDataTimeout")).intValue() * 1000 : -1;

        // Checks that executor, logger and methodInvoker are present before any session state is
        // created.
        checkRequiredFields();
        // Fresh registries and lists on every connect, so pending calls, streams and shared
        // objects of an earlier session do not carry over; the 8 is passed to InvocationRegistry
        // as given.
        this.invocations = new InvocationRegistry(8);
        this.streamIndexCounter = new AtomicInteger(0);
        this.playingStreams = new AtomicInteger(0);
        // Copy-on-write lists let close, closeStream and the lookups iterate over a snapshot while
        // executor tasks add or remove entries.
        this.streams = new CopyOnWriteArrayList<>();
        this.sharedObjects = new CopyOnWriteArrayList<>();
        this.connection = connection;
        this.callback = listener;

        // A successful connect moves the state through 0, 1, 2 and 3. It is 0 here and 1 once the
        // transport is attached and the listener set. It becomes 2 after the connect command is
        // sent, and 3 when ConnectResponder sees success. disconnect sets 5.
        setState(0);
        // The AcknowledgementListener receives byte counts from the handler: sent bytes feed the
        // bandwidth estimator and received counts are acknowledged.
        protocol = createProtocol(connection.configuration(), new AcknowledgementListener());

        // Open connection

        try {

            // Attaching the transport comes before setListener, so no protocol event can reach
            // eventHandler unless the attach succeeds.
            protocol.attachTransport(transport);

        } catch (final Exception ex) {

            final Map<String, Object> errStatus = ConnectMaps.createErrorMap("NetConnection.Connect.Failed", ex.getMessage());

            // The listener is not attached yet, so failure is reported through a queued close.
            // onConnectionClosed below queues another, which disconnect ignores once the state is 5.
            reportConnectStatus(errStatus, true);

            // Calling onConnectionClosed directly also tells the listener through onDisconnect.
            eventHandler.onConnectionClosed(ex.getMessage());

            return;
        }

        // From here on, protocol events go to eventHandler.
        protocol.setListener(eventHandler);

        try {

            setState(1);

            // The connect command is always encoded as AMF0, whatever the connection's encoding,
            // and takes the next transaction id so that ConnectResponder gets the reply; a null
            // args array becomes an empty argument list.
            protocol.sendConnect(true, connection.configuration());

            // Attempt to connect

            invokeMethodEncoded(0, 0, "connect",
                    ConnectArgs.createConnectParameters(connection, user, password),
                    args == null ? AmfConverter.EMPTY_ARGS : args,
                    new ConnectResponder(), ObjectEncoding.AMF0);

            // State 2 means the connect command is out and its reply is pending; ConnectResponder
            // moves it to 3.
            setState(2);

        } catch (final Exception ex) {

            // An exception while sending reports Connect.Failed and queues a close; unlike the
            // attach failure, onConnectionClosed is not called here.
            final Map<String, Object> errStatus = ConnectMaps.createErrorMap("NetConnection.Connect.Failed", ex.getMessage());

            reportConnectStatus(errStatus, true);
        }
    }

    public InetAddress getRemoteAddress() {

        // Delegates to the current handler; after disconnect that is the placeholder handler.
        return protocol.getRemoteAddress();
    }

    public void call(final String serviceCall, final Responder responder, final Object ... args) {

        // A closed client has no connection, and its calls do nothing.
        if (connection == null) return;

        // Without a responder the call goes out as a notify built without a transaction id; with
        // one it becomes an invoke whose reply reaches the responder through handleInvoke.
        if (responder == null) {
            sendNotify(0, 0, serviceCall, null, args);
        } else {
            invokeMethod(0, 0, serviceCall, null, args, responder);
        }
    }

    /**
     * Shared objects are released and removed, and streams closed, before disconnect clears the
     * lists.
     */
    @Override
    public void close(final Map<String, Object> status) {

        // Clean active shared objects

        for (SharedObjectSession sharedObject : sharedObjects) {

            // Releases the session and removes it from sharedObjects; the copy-on-write snapshot
            // keeps the loop valid while entries are removed.
            closeSharedObject(sharedObject);
        }

        // Clean streams

        for (StreamContext stream : streams) {

            // Each stream is closed through its own INetStream before disconnect clears the list.
            stream.stream.close();
        }

        // A second close finds empty lists and a state of 5, so it does nothing more.
        disconnect(status);
    }

    // -------------------------------------------------------------------------

    public ProtocolLayerInfo getProtocolInfo() {

        // While connected, builds fresh info from the handler and caches it. After disconnect the
        // placeholder is in place, so the value saved at disconnect, or by the last call, is
        // returned.
        return protocol == nullProtocol ? protocolInfo :
            (protocolInfo = new ProtocolLayerInfo(protocol.getLayerInfo()));
    }

    public int getUnacknowledgedBytes() {

        // Counts bytes sent but not yet acknowledged, as tracked by the current handler.
        return protocol.getUnacknowledgedBytes();
    }

    public void setPeerBandwidth(int bandwidth) {

        protocol.sendPeerBandwidth(bandwidth);
    }

    // -------------------------------------------------------------------------
    // Invocation methods
    // -------------------------------------------------------------------------

    private void invokeMethod(final int index, final int streamId, final String name, final Object command,
            final Object args, final Responder responder) {

        // Takes the next transaction id from the registry and encodes with the connection's object
        // encoding.
        sendInvoke(invocations.nextId(), index, streamId, name, command, args, responder);
    }

    private void invokeMethodEncoded(final int index, final int streamId, final String name,
            final Object command, final Object args, final Responder responder, final ObjectEncoding encoding) {

        // Same as invokeMethod but with an explicit encoding, which connect uses to force AMF0.
        sendInvokeEncoded(invocations.nextId(), index, streamId, name, command, args, responder, encoding);
    }

    private void sendInvoke(final int id, final int index, final int streamId, final String name,
            final Object command, final Object args, final Responder responder) {

        // Needs a live connection to read the encoding; after disconnect the field is null.
        sendInvokeEncoded(id, index, streamId, name, command, args, responder, connection.objectEncoding());
    }

    private void sendInvokeEncoded(final int id, final int index, final int streamId, final String name,
            final Object command, final Object args, final Responder responder, final ObjectEncoding encoding) {

        try {

            // The responder is registered only after a successful send, so a send that throws
            // never leaves a pending entry behind.
            final CommandMessage invoke = new CommandMessage(id, name, command, args);

            protocol.sendInvoke(index, streamId, invoke, encoding);

            // Register response handler, if any

            if (responder != null) {

                invocations.register(new PendingInvocation(invoke, responder));
            }

        } catch (final IOException ex) {

            // Any IOException is logged, then on the executor the listener gets onIOError and the
            // connection closes with a Connect.Closed status.
            reportIOError(callback, "Failed to invoke '" + name + "' with " + command + "," + args + "!", ex);
        }
    }

    private void sendNotify(final int index, final int streamId, final String name, final Object command, final Object args) {

        try {

            // Notifies carry no transaction id and register no responder.
            final CommandMessage invoke = new CommandMessage(name, command, args);

            protocol.sendNotify(index, streamId, invoke, connection.objectEncoding());

        } catch (final IOException ex) {

            reportIOError(callback, "Failed to notify '" + name + "' with " + command + "," + args + "!", ex);
        }
    }

    private void sendUserControl(final ControlMessage event) {

        try {

            protocol.sendControl(event);

        } catch (final IOException ex) {

            reportIOError(callback, "Failed to send UserControlMessage", ex);
        }
    }

    private void sendStreamCommand(final StreamContext stream, final String name, final Object args) {

        // Stream commands use transaction id 0 and no responder, and go out on the stream's chunk
        // index and server stream id.
        sendInvoke(0, stream.index, stream.streamId, name, null, args, null);
    }

    // -------------------------------------------------------------------------
    // INetStream methods
    // -------------------------------------------------------------------------

    public void attachStream(final INetConnection connection, final INetStream stream,
            final NetConnectionListener callback) {

        // createStream goes out as an invoke. The stream becomes usable only when
        // CreateStreamResponder attaches a StreamContext to it, which findStream polls for.
        call("createStream", new CreateStreamResponder(stream, callback));
    }

    public int getAudioBufferLength(final INetStream stream) {

        // Each buffer and frame query returns 0 for a stream with no context yet, before
        // createStream has answered.
        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return 0;

        return protocol.getAudioBufferLength(streamInfo.streamId);
    }

    public int getVideoBufferLength(final INetStream stream) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return 0;

        return protocol.getVideoBufferLength(streamInfo.streamId);
    }

    public int getFrameCount(final INetStream stream) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return 0;

        return protocol.getFrameCount(streamInfo.streamId);
    }

    // -------------------------------------------------------------------------
    // Publishing
    // -------------------------------------------------------------------------

    public boolean startPublish(INetStream stream, String name, String type) {

        // findStream blocks the caller, polling every 10 ms for up to createStreamTimeout, until
        // createStream has answered; false is returned if it never does.
        final StreamContext streamInfo = findStream(stream);

        if (streamInfo == null) return false;

        // The publishing flag marks a published stream. Playback calls return early when it is set,
        // sendStreamMethod runs only when it is set, and closeStream branches on it.
        streamInfo.publishing = true;
        streamInfo.video = null;  // self-publish event has no video handler

        // Set buffer length, then send 'publish' event

        sendUserControl(new ControlMessage(3, streamInfo.streamId, 0));

        // publish carries the name and the type as its two arguments, after the buffer length
        // control with length 0.
        sendStreamCommand(streamInfo, "publish", new Object[] {name, type});

        return true;
    }

    public void pushAudio(INetStream stream, MediaData audio) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        try {

            // Audio goes out on the stream's chunk index and server stream id; a failure is
            // reported to the stream's own listener and still closes the whole connection.
            protocol.sendAudio(streamInfo.index, streamInfo.streamId, audio);

        } catch (IOException ex) {

            reportIOError(streamInfo.callback, "Failed to send AudioData", ex);
        }
    }

    public void pushVideo(INetStream stream, MediaData video) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        try {

            protocol.sendVideo(streamInfo.index, streamInfo.streamId, video);

        } catch (IOException ex) {

            reportIOError(streamInfo.callback, "Failed to send VideoData", ex);
        }
    }

    public void pushFlvData(INetStream stream, MediaData data) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        try {

            protocol.sendAggregate(streamInfo.index, streamInfo.streamId, data);

        } catch (IOException ex) {

            reportIOError(streamInfo.callback, "Failed to send FlvData" , ex);
        }
    }

    public void sendStreamMethod(INetStream stream, final String command, Object ... args) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        // Only published streams accept data messages; for played streams the call is ignored.
        if (!streamInfo.publishing) return;

        Object name = null;
        Object arg = null;

        // No arguments give no name and no argument, and one argument becomes the argument. Two or
        // more put the first in the name slot and whatever ArgumentUtils.shiftArgs returns in the
        // argument slot. For example, args ("a", 5) give the name "a" and the shifted remainder as
        // the argument.
        switch (args.length) {

            case 0 :
                break;

            case 1 :
                arg = args[0];
                break;

            default :
                name = args[0];
                arg = ArgumentUtils.shiftArgs(args);
        }

        sendNotify(streamInfo.index, streamInfo.streamId, command, name, arg);
    }

    // -------------------------------------------------------------------------
    // Playback
    // -------------------------------------------------------------------------

    public boolean play(final INetStream stream, final IVideo video, final Object ... args) {

        final StreamContext streamInfo = findStream(stream);

        if (streamInfo == null) return false;

        // Incremented on every play call, and decremented only when a played stream is
        // closed.
        playingStreams.incrementAndGet();

        // The context switches to playback, and the IVideo given here is the one pause, resume and
        // the control events use later.
        streamInfo.publishing = false;
        streamInfo.video = video;

        // Allocate stream receive buffer once

        if (playBuffer == null && streamBufSize > 0) {

            // Allocated on the first play with a positive streamBufSize and never replaced
            // afterwards; a size of 0 or less skips the allocation.
            protocol.setReceiveBuffer(playBuffer = new byte[streamBufSize]);
        }

        // Arguments are normalized before sending; the buffer length control follows play and uses
        // the context's buffer time.
        sendStreamCommand(streamInfo, "play", ArgumentUtils.normalizeArgs(args));

        // Set buffer length

        sendUserControl(new ControlMessage(3, streamInfo.streamId, streamInfo.getBufferTime()));

        return true;
    }

    public void setReceiveAudio(INetStream stream, boolean flag) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        // The receive audio and video toggles, pause, resume and seek apply only to played
        // streams.
        if (streamInfo.publishing) return;

        sendStreamCommand(streamInfo, "receiveAudio", flag);
    }

    public void setReceiveVideo(INetStream stream, boolean flag) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        if (streamInfo.publishing) return;

        sendStreamCommand(streamInfo, "receiveVideo", flag);
    }

    public void pauseStream(INetStream stream) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        if (streamInfo.publishing) return;

        // Sends pause with the current playhead time. resumeStream sends the same command with
        // false.
        sendStreamCommand(streamInfo, "pause", new Object[] {true, streamInfo.video.time()});
    }

    public void resumeStream(INetStream stream) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        if (streamInfo.publishing) return;

        sendStreamCommand(streamInfo, "pause", new Object[] {false, streamInfo.video.time()});
    }

    /**
     * Performs playhead seek.
     */
    public void seek(INetStream stream, double timestamp) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        if (streamInfo.publishing) return;

        // The seek timestamp is sent as given.
        sendStreamCommand(streamInfo, "seek", timestamp);
    }

    /**
     * Closes stream.
     */
    public void closeStream(INetStream stream) {

        final StreamContext streamInfo = getStreamInfo(stream);

        if (streamInfo == null) return;

        // Guards against closing twice, because the context stays attached to the stream
        // after removal.
        if (!streams.contains(streamInfo)) return;

        // closeStream goes out while the context is still listed; once it is removed, later media
        // for that server id falls back to the stub context.
        sendStreamCommand(streamInfo, "closeStream", null);

        streams.remove(streamInfo);

        // Published streams are deleted on server side

        if (streamInfo.publishing) {

            // deleteStream is sent without a responder, using the stream id.
            call("deleteStream", null, streamInfo.streamId);

            // A synthetic status is sent only if the server's last onStatus did not already carry
            // the same code, so a code the server reported is not repeated.
            if (!"NetStream.Unpublish.Success".equals(streamInfo.lastStatus.get("code"))) {

                streamInfo.callback.onStatus(ConnectMaps.createStatusMap("NetStream.Unpublish.Success", "Stream is closed."));
            }

        } else {

            // Balances the increment in play, which keeps the early exit in checkMediaTimeouts
            // correct.
            playingStreams.decrementAndGet();

            if (!"NetStream.Play.Stop".equals(streamInfo.lastStatus.get("code"))) {

                streamInfo.callback.onStatus(ConnectMaps.createStatusMap("NetStream.Play.Stop", "Stream is closed."));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Shared Object
    // -------------------------------------------------------------------------

    public void connectSharedObject(final INetConnection connection, final ISharedObject sharedObject,
            final String url, final NetConnectionListener callback) {

        // The flush callback sends each queued update with the shared object's own encoding and
        // reports failures to this shared object's listener.
        final SharedObjectSession session = new SharedObjectSession(sharedObject, callback,
                new SharedObjectSession.FlushCallback() {

                    public void onFlush(final Message message) {

                        sendSharedObjectUpdate(message, sharedObject.objectEncoding(), callback);

                    }
                });

        session.setMethodInvoker(methodInvoker);

        // The session is listed before use() runs, so handleSharedObject can route messages for
        // its name to it.
        sharedObjects.add(session);
        session.use();
    }

    public void sendSharedMethod(final ISharedObject sharedObject,
            final String name, final Object ... args) {

        // A null or unknown shared object resolves to the placeholder session, so the call goes to
        // it rather than failing.
        findSharedObjectManager(sharedObject).sendMethod(name, args);
    }

    public void setSharedProperty(ISharedObject sharedObject, String property, Object value) {

        // Writes straight into the session's data map.
        getSharedData(sharedObject).put(property, value);
    }

    public Map<String, Object> getSharedData(final ISharedObject sharedObject) {

        return findSharedObjectManager(sharedObject).getData();
    }

    public int getSharedVersion(final ISharedObject sharedObject) {

        // The session's dirty count serves as the version.
        return findSharedObjectManager(sharedObject).getDirtyCount();
    }

    public void closeSharedObject(final ISharedObject sharedObject) {

        closeSharedObject(findSharedObjectManager(sharedObject));
    }

    /**
     * Any exception, not only IOException, is reported and closes the connection; true means the
     * handler took the message.
     */
    private boolean sendSharedObjectUpdate(final Message message, final ObjectEncoding encoding,
            final NetConnectionListener callback) {

        try {

            protocol.sendMessage(message, encoding);

            return true;

        } catch (final Exception ex) {

            reportIOError(callback, "Failed to send SharedObject message: " + message, ex);
        }

        return false;
    }

    // -------------------------------------------------------------------------

    private void closeSharedObject(final SharedObjectSession sharedObject) {

        // Pending changes and the release are sent before the session is dropped from the list.
        sharedObject.release();

        sharedObjects.remove(sharedObject);
    }

    // -------------------------------------------------------------------------

    /**
     * Creates RTMP protocol handler for client.
     *
     * @param config connection parameters
     * @return client-specific RTMP protocol handler
     */
    private Connection createProtocol(final Map<String, Object> config, StatsListener statsListener) {

        // Values are cast straight from the configuration map, so each entry must be an Integer or
        // Boolean as shown, or the cast throws ClassCastException.
        final RtmpProtocolHandler handler = new RtmpProtocolHandler(
                (Integer) config.get("rcvBufSize"),
                (Integer) config.get("sndBufSize")
                );

        handler.setHandshakeTimeout((Integer) config.get("handshakeTimeout"));
        handler.setInactivityTimeout((Integer) config.get("inactivityTimeout"));
        handler.setMaxRtmpPacketSize((Integer) config.get("maxRtmpPacketSize"));

        handler.setMediaStreamAbsoluteTimestamp((Boolean) config.get("enableMediaStreamAbsoluteTimestamp"));
        handler.setFirstMediaFrameRtimeToZero((Boolean) config.get("setFirstMediaFrameRtimeToZero"));
        handler.setObjectCreator((IObjectCreator) config.get("objectCreator"));

        // The stats listener is the AcknowledgementListener passed in by connect.
        handler.setStatsListener(statsListener);

        return handler;
    }

    // -------------------------------------------------------------------------

    /**
     * Disconnects client from server.
     */
    private synchronized void disconnect(Map<String, Object> status) {

        // The state check and synchronized together mean only the first of repeated or concurrent
        // calls tears down and notifies.
        if (getState() == 5) return;

        setState(5);

        // The null checks cover a disconnect before connect has created these.
        if (invocations != null) invocations.clear();
        if (sharedObjects != null) sharedObjects.clear();
        if (streams != null) streams.clear();

        if (protocol != nullProtocol) {

            // Layer info is saved before closing so that getProtocolInfo can still answer
            // afterwards.
            protocolInfo = protocol.getLayerInfo();
            protocol.closeOrLog(null);
        }

        // Clear connection parameters first

        connection = null;
        // With connection null, call does nothing; with the placeholder handler in place, later
        // calls into protocol reach it instead of the closed one.
        protocol = nullProtocol;

        // Notify listener about closing

        if (callback != null) {

            // A null status becomes a plain Connect.Closed status; otherwise the caller's status,
            // such as Connect.Failed, is passed on.
            callback.onStatus(status == null ? ConnectMaps.createStatusMap("NetConnection.Connect.Closed", "NetConnection.Connect.Closed") : status);
        }
    }

    // -------------------------------------------------------------------------

    private void dispatchAsync(final String name, final Runnable command) {

        // Without an executor the task is dropped without a log entry.
        if (executor == null) return; // drop message

        executor.execute(new Runnable() {

            public void run() {

                try {

                    // Exceptions are caught per task so they do not escape to the executor; each
                    // is logged with the task name.
                    command.run();

                } catch (Exception ex) {

                    logger.log(2, "Exception during task execution", ex, name);
                }
            }
        });
    }

    private void handleInvoke(final int streamId, final Object client, final CommandMessage invocation) {

        dispatchAsync("onInvoke", new Runnable() {

            public void run() {

                // Stream id 0 carries connection-level commands; any other id refers to a server
                // stream.
                if (streamId == 0) {

                    // Service call or RPC

                    if (invocation.name.charAt(0) == '_') {

                        // A _result removes the matching pending invocation and passes its args to
                        // that responder; an unmatched reply is logged unless its transaction id
                        // is 0.
                        if ("_result".equals(invocation.name)) {

                            final PendingInvocation pending = invocations.take(invocation);

                            if (pending == null) {

                                if (invocation.transactionId != 0) logger.log(2, "Received _result of unknown invocation", null,

                                        invocations.size(),
                                        invocation.transactionId,
                                        invocation.arg,
                                        invocation.args);

                            } else {

                                pending.responder.onResult(invocation.args);
                            }

                            return;
                        }

                        // An _error does the same, but converts the args to a map for the
                        // responder's onStatus.
                        if ("_error".equals(invocation.name)) {

                            final PendingInvocation pending = invocations.take(invocation);

                            if (pending == null) {

                                if (invocation.transactionId != 0) logger.log(2, "Received _error of unknown invocation", null,

                                        invocations.size(),
                                        invocation.transactionId,
                                        invocation.arg,
                                        invocation.args);

                            } else {

                                pending.responder.onStatus(AmfConverter.toMap(invocation.args));
                            }

                            return;
                        }
                    }

                    // Other names starting with an underscore fall through to here; onStatus goes
                    // to the connection listener, and anything else is invoked on the connection
                    // client.
                    if ("onStatus".equals(invocation.name)) {

                        callback.onStatus(AmfConverter.toMap(invocation));

                        return;
                    }

                    // Method call initiated from server-side

                    methodInvoker.invoke(client, invocation.name, new InvokeCallback(invocation), AmfConverter.toArgs(invocation.args));

                } else {

                    // Unknown streams fall back to the stub stream

                    final StreamContext stream = findStreamById(streamId, true, invocation);

                    // stream is the matched context or the stub. onStatus caches the status and
                    // clears active on NetStream.Play.Stop in any letter case, which stops media
                    // timeout checks for that stream.
                    if ("onStatus".equals(invocation.name)) {

                        // Cache latest stream status info

                        stream.callback.onStatus(stream.lastStatus = AmfConverter.toMap(invocation));

                        stream.active = !"NetStream.Play.Stop".equalsIgnoreCase((String) stream.lastStatus.get("code"));

                    } else
                        if ("onMetaData".equals(invocation.name)) {

                            stream.callback.onMetaData(AmfConverter.toMap(invocation));

                        } else
                            if ("onPlayStatus".equals(invocation.name)) {

                                stream.callback.onPlayStatus(AmfConverter.toMap(invocation));

                            } else
                                if ("onCuePoint".equals(invocation.name)) {

                                    stream.callback.onCuePoint(AmfConverter.toMap(invocation));

                                } else
                                    if ("@setDataFrame".equals(invocation.name)) {

                                        // For @setDataFrame the event name comes from the first
                                        // argument, not from the command name.
                                        stream.callback.onEvent((String) invocation.arg, AmfConverter.toMap(invocation.args));

                                    } else
                                        if (!"closeStream".equals(invocation.name)) {

                                            // Any other name except closeStream is reported as an
                                            // event and also invoked on the stream client, with
                                            // arg and args combined by AmfConverter.toArray.
                                            stream.callback.onEvent(invocation.name, AmfConverter.toMap(invocation));

                                            methodInvoker.invoke(client, invocation.name, new InvokeCallback(invocation), AmfConverter.toArray(invocation.arg, invocation.args));
                                        }
                }
            }
        });
    }

    /**
     * Applies changes from peer to its local copy.
     */
    private void handleSharedObject(final Message request) {

        // A message for an unknown name reaches the placeholder session after a warning is logged.
        findSharedObjectManagerByName(request.name).applyChanges(request);
    }

    private void reportIOError(final NetStatusListener callback, final String message, final Exception ex) {

        // Logged at once on the calling thread; the listener call and the close then run on the
        // executor.
        logger.log(0, message, ex);

        dispatchAsync("onIOError", new Runnable() {

            public void run() {

                // The text appends the exception class and message. For example: "Failed to send
                // AudioData : class java.io.IOException" followed directly by the message, with no
                // separator.
                callback.onIOError(message + (ex == null ? "" : " : " + ex.getClass() + (ex.getMessage() == null ? "" : ex.getMessage())));

                // Every I/O error closes the connection, with the message in the Connect.Closed
                // description.
                reportConnectStatus(ConnectMaps.createStatusMap("NetConnection.Connect.Closed",
                        "Closed 'cause of I/O error: " + message), true);
            }
        });
    }

    private void reportConnectStatus(final Map<String, Object> status, final boolean forceClose) {

        dispatchAsync("onNetStatus", new Runnable() {

            public void run() {

                // close runs only when forceClose is true; each caller in this class passes true.
                if (forceClose) {

                    close(status);
                }
            }
        });
    }

    private StreamContext findStream(INetStream client) {

        return waitForStream(client, createStreamTimeout);
    }

    private StreamContext waitForStream(final INetStream client, final int timeout) {

        long time = 10L;

        // Polls every 10 ms for timeout/10 + 1 rounds. A 30000 ms timeout gives 3001 checks, about
        // 30 s. A timeout under 10 gives a single check and one sleep.
        for (long count = timeout / time; count >= 0; --count) {

            final StreamContext streamInfo = getStreamInfo(client);

            if (streamInfo != null) return streamInfo;

            ThreadUtils.sleep(time);
        }

        // Reaching here means CreateStreamResponder never attached a context, for example because
        // the reply was not a number.
        logger.log(3, getClientName() + ": No 'createStream' response during " + timeout + "ms!", null);

        return null;
    }

    private final StreamContext findStreamById(int streamId, boolean warn, Object message) {

        StreamContext stream = null;

        // Linear scan, and the first context with the id wins.
        for (StreamContext element : streams) {

            // Incoming message stream ids are compared with the server's stream id.
            if (element.streamId == streamId) {

                stream = element;

                break;
            }
        }

        if (stream == null) {

            if (warn) logger.log(1, "Failed to retrieve stream for", null, streamId, message);

            // The stub context keeps callers from seeing null. A warning is logged only when warn
            // is true, and only handleInvoke asks for one.
            stream = nullStream;
        }

        return stream;
    }

    private final StreamContext getStreamInfo(final INetStream client) {

        // Every INetStream passed in must implement StreamInfoHolder, or the cast throws
        // ClassCastException; the context stays null until createStream answers.
        return ((StreamInfoHolder) client).getStreamInfo();
    }

    private void checkMediaTimeouts(final long now) {

        // Off when the timeout is -1, and skipped while no stream is playing.
        if (mediaDataTimeout < 0) return;

        if (playingStreams.get() == 0) return;

        for (final StreamContext streamInfo : streams) {

            if (streamInfo.publishing) continue;

            if (!streamInfo.active) continue;

            // elapsed is measured from the context's own timestamp field.
            final long elapsed = now - streamInfo.timestamp;

            // Each notification raises the threshold. With a 3000 ms timeout the first fires once
            // elapsed exceeds 3000, the second above 6000 and the third above 9000.
            if (elapsed > mediaDataTimeout * (1 + streamInfo.idleCount)) {

                // count and elapsed are captured before dispatch, so the queued task reports the
                // values from this check.
                final int  count = ++streamInfo.idleCount;

                dispatchAsync("mediaDataTimeoutNotification", new Runnable() {

                    public void run() {

                        final Map<String, Object> status = ConnectMaps.createStatusMap("NetStream.Play.MediaDataTimeout", "Media data is not received during 'timeout' period!");

                        status.put("notification", count);
                        status.put("timeout", elapsed);

                        streamInfo.callback.onStatus(status);
                    }
                });
            }
        }
    }

    private final SharedObjectSession findSharedObjectManager(final ISharedObject sharedObject) {

        // A null shared object maps to a null name and so to the placeholder session, without a
        // log entry.
        return findSharedObjectManagerByName(sharedObject == null ? null : sharedObject.getName());
    }

    private final SharedObjectSession findSharedObjectManagerByName(final String name) {

        if (name == null) return nullSharedObject;

        for (final SharedObjectSession manager : sharedObjects) {

            if (name.equals(manager.getName())) return manager;
        }

        // The warning lists the known sessions next to the missing name.
        logger.log(2, "Failed to retrieve SharedObject manager for", null, name, ArgumentUtils.describeSharedObjects(sharedObjects));

        return nullSharedObject;
    }

    // -------------------------------------------------------------------------
    // Parameter validation
    // -------------------------------------------------------------------------

    private final void checkRequiredFields() throws IllegalArgumentException {

        Checks.require("dispatcher", executor);
        Checks.require("logger", logger);
        Checks.require("methodInvoker", methodInvoker);
    }

    // -------------------------------------------------------------------------
    // ProtocolEventHandler
    // -------------------------------------------------------------------------
    /**
     * Default handler for RTMP messages.
     */
    private final class ProtocolEventHandler extends ConnectionAdapter {

        /** Bandwidth estimator. */
        private final BandwidthEstimator bandwidthTracker = new BandwidthEstimator();

        /** Total number of bytes transferred to server at last sample. */
        private long lastAckBytes = 0L;

        /** Total number of bytes transferred to server. */
        private long totalAckBytes = 0L;

        /** Timestamp when these bytes where obtained. */
        private long timestamp = 0L;

        /**
         * Sent byte counts are stamped with the last time seen by onBytesIn or onTick.
         */
        public void recordBytesSent(long bytesSent) {

            bandwidthTracker.addSentSample(timestamp, bytesSent);
        }

        @Override
        public void onBytesIn(long now) {

            // timestamp is the handler's latest clock value, used to stamp media and bandwidth
            // samples.
            timestamp = now;
        }

        @Override
        public void onTick(long now) {

            timestamp = now;

            // Each tick also flushes pending shared object changes.
            if (sharedObjects.isEmpty()) return;

            for (final SharedObjectSession manager : sharedObjects) {

                manager.flush();
            }
        }

        @Override
        public void onBufferedBytes(long timestamp, long bytesWaiting) {

            // Media timeouts are checked whenever the handler reports buffered bytes, at the time
            // it passes in.
            checkMediaTimeouts(timestamp);
        }

        @Override
        public void onChunkHeader(FrameHeader m) {
            // Do nothing
        }

        @Override
        public void onAudioData(int chunkStreamId, int streamId, MediaData data) {

            // Media for unknown stream ids goes to the stub context without a warning.
            findStreamById(streamId, false, data).pushAudio(timestamp, data);
        }

        @Override
        public void onVideoData(int chunkStreamId, int streamId, MediaData data) {

            findStreamById(streamId, false, data).pushVideo(timestamp, data);
        }

        @Override
        public void onAggregateMessage(int chunkStreamId, int streamId, MediaData data) {

            findStreamById(streamId, false, data).pushFlvData(timestamp, data);
        }

        @Override
        public void onAcknowledgement(int chunkStreamId, long acknowledgedBytes) {

            logger.log(0, "onAcknowledgement", null, acknowledgedBytes);

            // Calculate delta in case of server-side overflow

            totalAckBytes += acknowledgedBytes > lastAckBytes ? acknowledgedBytes - lastAckBytes : acknowledgedBytes;

            // totalAckBytes has grown by the difference from the previous report, or by the whole
            // value when it is not larger. For example, last 1000 and now 3000 add 2000; last 3000
            // and now 500 add 500.
            lastAckBytes = acknowledgedBytes;

            bandwidthTracker.addAcknowledgedSample(this.timestamp, totalAckBytes);

            // Estimate network performance

            final long estimate = bandwidthTracker.getEstimate();
            final long senderBitrate = bandwidthTracker.getSentRate();
            final long receiverBitrate = bandwidthTracker.getAcknowledgedRate();

            // Nothing is reported until both rates are non-negative.
            if (senderBitrate < 0 || receiverBitrate < 0) return;

            if (callback != null) {

                dispatchAsync("onAcknowledgement", new Runnable() {

                    public void run() {

                        // The unacknowledged byte count is read when the task runs, not when the
                        // acknowledgement arrived.
                        callback.onBandwidth(
                                ProtocolEventHandler.this.timestamp,
                                totalAckBytes,
                                estimate,
                                senderBitrate,
                                protocol.getUnacknowledgedBytes(),
                                receiverBitrate);
                    }
                });
            }
        }

        @Override
        public void onSetChunkSize(int chunkStreamId, int chunkSize) {

            logger.log(0, "onSetChunkSize", null, chunkSize);

            // The size is applied before it is checked; a value outside 128 to 65536 is only
            // logged.
            protocol.setIncomingChunkSize(chunkSize);

            if (chunkSize < 128 || chunkSize > 65536) {

                logger.log(2, "Invalid chunk size", null, chunkSize);
            }
        }

        @Override
        public void onSetPeerBandwidth(int limitType, int bandwidth) {

            logger.log(0, "onSetPeerBandwidth", null, bandwidth);

            if (callback != null) {

                // Passed to the listener directly, not through the executor.
                callback.onSetPeerBandwidth(bandwidth);
            }
        }

        @Override
        public void onInvoke(final int channelId, final int streamId, final CommandMessage invocation) {

            // Connection-level commands are handled for the connection's client object.
            handleInvoke(streamId, connection.client(), invocation);
        }

        @Override
        public void onMessage(final int streamId, final Message message) {

            // Shared object messages and replies both go to handleSharedObject.
            handleSharedObject(message);
        }

        @Override
        public void onStreamInvoke(final int channelId, final int streamId, final CommandMessage invocation) {

            final StreamContext streamInfo = findStreamById(streamId, false, null);

            // Unknown stream ids use the stub stream's client.
            handleInvoke(streamId, streamInfo.stream.client(), invocation);
        }

        @Override
        public void onInvokeError(int channelId, int streamId, CommandMessage invoke) {

            // Handled exactly like an invoke on the connection's client.
            handleInvoke(streamId, connection.client(), invoke);
        }

        @Override
        public void onNotify(final int channelId, final int streamId, final CommandMessage invocation) {

            // Notifies on stream 0 target the connection client; others target the stream's
            // client, or the stub's for unknown ids.
            if (streamId == 0) {

                handleInvoke(streamId, connection.client(), invocation);

            } else {

                final StreamContext streamInfo = findStreamById(streamId, false, null);

                handleInvoke(streamId, streamInfo.stream.client(), invocation);
            }
        }

        @Override
        public void onControlMessage(int channelId, ControlMessage event) {

            switch (event.type) {

                // Type 0 on a played stream clears its video and resends the buffer length (type
                // 3) with the same buffer time that play sends.
                case 0: {
                    final int streamId = event.streamId;
                    if (streamId > 0) {
                        final StreamContext streamInfo = findStreamById(streamId, false, event);
                        if (!streamInfo.publishing) { streamInfo.video.clear();
                            sendUserControl(new ControlMessage(3,
                                    streamInfo.streamId, streamInfo.getBufferTime()));
                        }
                    }
                }
                break;

                // Type 1 clears only the play buffer of a played stream; in types 0, 1 and 4,
                // published streams and stream id 0 are ignored.
                case 1: {
                    final int streamId = event.streamId;
                    if (streamId > 0) {
                        final StreamContext streamInfo = findStreamById(streamId, false, null);
                        if (!streamInfo.publishing) {
                            streamInfo.video.clearPlayBuffer();
                        }
                    }
                }
                break;

                // Type 4 resets the video of a played stream.
                case 4: {
                    final int streamId = event.streamId;
                    if (streamId > 0) {
                        final StreamContext streamInfo = findStreamById(streamId, false, null);
                        if (!streamInfo.publishing) {
                            streamInfo.video.reset();
                        }
                    }
                }
                break;

                case 6: {
                    // Answer ping request
                    final ControlMessage response = new ControlMessage(7, event.streamId);
                    sendUserControl(response);
                }
                break;

                // Type 26 is answered with type 27 carrying the handler's holder buffer, and
                // nothing is sent while that buffer is null. The cast relies on protocol being the
                // RtmpProtocolHandler that createProtocol builds.
                case 26: {
                    final ControlMessage buffer = new ControlMessage(27, -1);
                    buffer.payload = ((RtmpProtocolHandler) protocol).getHolder().buffer;
                    if (buffer.payload != null) sendUserControl(buffer);
                }
                break;

                default:
                    logger.log(0, "onUserControlMessage", null, event);
            }
        }

        @Override
        public void onWindowAcknowledgementSize(int chunkStreamId, int windowSize) {

            logger.log(0, "onWindowAcknowledgementSize", null, windowSize);

            // The traffic monitor gets half the window, at least 65536: a 2500000 window gives
            // 1250000, and a 100000 window gives 65536.
            protocol.getTrafficMonitor().update(true, Math.max(64*1024, windowSize / 2));

            if (callback != null) {

                callback.onWindowAcknowledgementSize(windowSize);
            }
        }

        @Override
        public void onMessageReply(final int streamId, final Message message) {

            handleSharedObject(message);
        }

        @Override
        public void onFrameError(final int chunkStreamId, final int dataType, final int streamId, final byte[] payload, Exception ex) {

            // Unknown or unparsable frames are only logged, with the payload as hex.
            logger.log(3, "onUnknownMessage(" + dataType + ")",  ex, ByteArrays.toHex(payload));
        }

        @Override
        public void onInactivityTimeout(int timeout) {
            // Report inactivity timeout
            final Map<String, Object> timeoutError = ConnectMaps.createStatusMap("NetConnection.Connect.InactivityTimeout", SocketUtils.inactivityMessage(timeout));
            // The timeout goes to the listener as a status; nothing here queues a close.
            timeoutError.put("timeout", timeout);
            callback.onStatus(timeoutError);
        }

        @Override
        public void onError(String message, Exception ex) {

            reportIOError(callback, message, ex);
        }

        @Override
        public void onConnectionClosed(String message) {

            // The close is queued on the executor while onDisconnect runs at once, so the listener
            // hears onDisconnect before the closing status.
            reportConnectStatus(ConnectMaps.createStatusMap("NetConnection.Connect.Closed", message), true);
            callback.onDisconnect(message);
        }

        @Override
        public void onLogf(String message, Object ... params) {

            logger.log(0, message, null, params);
        }

        @Override
        public void onErrorCode(int level, String message, Exception ex) {

            // Codes below level 3 are dropped.
            if (level < 3) {

                return;
            }

            logger.log(3, message, ex);
        }
    }

    // -------------------------------------------------------------------------

    final class AcknowledgementListener implements StatsListener {

        public void onProtocolBytes(boolean in, long bytes) {

            // The bytes sent feed the bandwidth estimator. The bytes received are answered with
            // an acknowledgement.
            if (!in) {
                eventHandler.recordBytesSent(bytes);
                return;
            }

            try {

                // Each received count reported here is answered with an acknowledgement of that
                // count; a failure closes the connection.
                protocol.sendAcknowledgement(bytes);

            } catch (final IOException ex) {

                reportIOError(callback, "Failed to send 'Acknowledgement' " + bytes + " event", ex);
            }
        }

        public void onTransportBytes(boolean in, long bytes) {
            // Nothing to do
        }
    }

    // -------------------------------------------------------------------------

    final class CreateStreamResponder implements Responder {

        private final INetStream stream;
        private final NetConnectionListener callback;

        public CreateStreamResponder(final INetStream client, final NetConnectionListener callback) {

            this.stream = client;
            this.callback = callback;
        }

        public void onResult(final Object result) {

            // Only a numeric result is taken as the server stream id. The local index comes from a
            // counter, so contexts get 0, 1, 2 in the order replies arrive.
            if (result instanceof Number) {

                final int streamId = ((Number) result).intValue();
                final StreamContext streamInfo = new StreamContext(streamIndexCounter.getAndIncrement(), streamId, stream, callback);

                ((StreamInfoHolder) stream).setStreamInfo(streamInfo);
                // The context is attached to the stream before it is listed, and attaching it is
                // what ends the polling in waitForStream.
                streams.add(streamInfo);

            } else {

                // The stream is left without a context, so findStream callers wait out the full
                // timeout.
                logger.log(3, getClientName() + ": Invalid result for 'createStream' : " + result, null);
            }
        }

        public void onStatus(final Map<String, Object> status) {

            // An _error reply to createStream goes to the stream's listener.
            callback.onStatus(status);
        }
    }

    // -------------------------------------------------------------------------

    final class ConnectResponder implements Responder {

        public void onResult(final Object result) {

            final Map<String, Object> properties = AmfConverter.toMap(result);

            // An objectEncoding of 0 in a successful reply switches the connection to AMF0 for
            // later calls.
            if ("NetConnection.Connect.Success".equals(properties.get("code")) &&
                    new Integer(0).equals(properties.get("objectEncoding"))) {

                connection.objectEncoding(ObjectEncoding.AMF0);
            }

            if ("NetConnection.Connect.Success".equals(properties.get("code"))) {

                // On success the state becomes 3 and the window size is sent. The traffic monitor
                // gets a quarter of it, at least 1024, so the default 131072 gives 32768.
                setState(3);

                try {

                    protocol.sendWindowAcknowledgementSize(windowAckSize);
                    protocol.getTrafficMonitor().update(false, Math.max(1024, windowAckSize / 4));

                } catch (final IOException ex) {

                    logger.log(2, "Failed to send 'WindowAcknowledgementSize' event", ex, windowAckSize);
                }

                // A chunk size is sent only if it is above 128 and at most 65536, so the default
                // of 128 sends nothing; the outgoing size changes only after the send succeeds.
                if (chunkSize > 128 && chunkSize <= 65536) {

                    try {

                        protocol.sendChunkSize(chunkSize);
                        protocol.setOutgoingChunkSize(chunkSize);

                    } catch (final IOException ex) {

                        logger.log(2, "Failed to send 'SetChunkSize' event", ex, chunkSize);
                    }
                }

                // The listener gets the success status only after the window and chunk messages
                // were sent or failed.
                callback.onStatus(properties);

            } else {

                // Any other code ends the session, and the reply's map becomes the closing status.
                reportConnectStatus(properties, true);
            }
        }

        public void onStatus(final Map<String, Object> status) {

            // An _error reply to connect reaches the listener; nothing here closes the connection.
            callback.onStatus(status);
        }
    }

    // -------------------------------------------------------------------------

    final class InvokeCallback implements IMethodInvoker.ICallback {

        private final CommandMessage request;

        public InvokeCallback(final CommandMessage request) {

            this.request = request;
        }

        public void onException(Exception ex) {

            logger.log(2, "Method invocation failure", ex, request.name, Arrays.toString(AmfConverter.toArray(request.arg, request.args)));

            // Transaction id 0 marks a call that expects no reply, so neither failures nor results
            // are answered for it.
            if (request.transactionId == 0) return;

            // Any failure is answered as NetConnection.Call.Failed with the description Not found,
            // on the request's transaction id.
            sendInvoke(request.transactionId, 0, 0, "_error", null, ConnectMaps.createErrorMap("NetConnection.Call.Failed", "Not found"), null);
        }

        public void onResult(Object result) {

            if (request.transactionId == 0) return;

            // The result goes back as _result on the request's transaction id.
            sendInvoke(request.transactionId, 0, 0, "_result", null, result, null);
        }
    }
}
