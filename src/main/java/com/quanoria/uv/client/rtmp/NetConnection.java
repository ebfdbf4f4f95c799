package com.quanoria.uv.client.rtmp;

import app.rtmp.ConnectArgs;
import app.rtmp.ConnectMaps;
import app.rtmp.ConnectionFactory;
import app.rtmp.DelegatingConnectionFactory;
import app.rtmp.RtmpClient;
import app.rtmp.RtmpListeners;
import app.rtmp.Transport;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A connection to an RTMP server. Each <code>connect</code> runs a new {@link RtmpClient} over a
 * transport made by the connection factory; the client's callbacks come back as
 * <code>onNetStatus</code> events.
 */
public class NetConnection extends ConnectArgs implements INetConnection {

    /**
     * The client of the latest connect; streams and shared objects work through it.
     */
    public volatile RtmpClient rtmpClient = new RtmpClient();

    private final Map<String, Object> configuration = new HashMap<String, Object>(64);

    private final ConnectionFactory factory;

    /**
     * True when the executors are this connection's own, made on connect and released on close.
     */
    private final boolean ownThreads;

    private ExecutorService executor;

    private ScheduledExecutorService scheduler;

    private volatile boolean started = false;

    private Object client = this;

    private ObjectEncoding encoding = ObjectEncoding.AMF0;

    /**
     * Makes its own executors on connect; close releases them unless
     * <code>releaseThreadsOnDisconnect</code> is false.
     */
    public NetConnection() {
        this(null, null, null, true);
    }

    /**
     * @param factory makes the transports; null for the default one over <code>scheduler</code>
     * @param executor runs the status and call dispatch
     * @param scheduler runs the transport
     */
    public NetConnection(final ConnectionFactory factory, final ExecutorService executor, final ScheduledExecutorService scheduler) {
        this(factory, executor, scheduler, false);
    }

    private NetConnection(final ConnectionFactory factory, final ExecutorService executor, final ScheduledExecutorService scheduler,
            final boolean ownThreads) {
        this.factory = factory;
        this.executor = executor;
        this.scheduler = scheduler;
        this.ownThreads = ownThreads;

        // Timeouts in seconds, sizes in bytes; -1 turns a timeout or a limit off.
        configuration.put("methodInvoker", new MethodInvoker());
        configuration.put("logger", Loggers.createNullLogger());
        configuration.put("objectCreator", null);
        configuration.put("streamBufSize", 512 * 1024);
        configuration.put("windowAcknowledgementSize", 128 * 1024);
        configuration.put("chunkSize", 128);
        configuration.put("createStreamTimeout", 30);
        configuration.put("enableMediaDataTimeoutEventNotification", false);
        configuration.put("mediaDataTimeout", 3);
        configuration.put("enableAcknowledgementEventNotification", false);
        configuration.put("rcvBufSize", 64 * 1024);
        configuration.put("sndBufSize", 64 * 1024);
        configuration.put("handshakeTimeout", 10);
        configuration.put("inactivityTimeout", -1);
        configuration.put("maxRtmpPacketSize", -1);
        configuration.put("enableMediaStreamAbsoluteTimestamp", false);
        configuration.put("setFirstMediaFrameRtimeToZero", false);
        configuration.put("maxUploadBandwidth", -1);
        configuration.put("releaseThreadsOnDisconnect", true);
        // The connect command object
        configuration.put("fpad", false);
        configuration.put("pageUrl", null);
        configuration.put("swfUrl", null);
        configuration.put("flashVer", "WIN 10,0,32,18");
        configuration.put("videoCodecs", 252);
        configuration.put("audioCodecs", 3191);
        configuration.put("videoFunction", 1);
        configuration.put("capabilities", 15);
    }

    @Override
    public Map<String, Object> configuration() {
        return configuration;
    }

    /**
     * Parses the URL (the port defaults by protocol: 1935, 80 for rtmpt and rtmpte, 443 for
     * rtmps) and starts connecting; the outcome arrives as a status event.
     *
     * @throws IllegalArgumentException if the URL is malformed
     */
    @Override
    public void connect(final String url, final Object... args) {
        final UrlInfo info = UrlInfo.parseUrl(url, defaultPort(url));

        if (ownThreads && (executor == null || executor.isShutdown())) {
            executor = Executors.newSingleThreadExecutor(RtmpClient.createThreadFactory("dispatcher"));
            final ScheduledThreadPoolExecutor transport = new ScheduledThreadPoolExecutor(1, RtmpClient.createThreadFactory("transport"));
            // the transport's poll task still runs the close after shutdown, then cancels itself
            transport.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
            scheduler = transport;
        }

        this.url = info;

        final Transport transport = (factory == null ? new DelegatingConnectionFactory(scheduler) : factory)
                .createConnection(info.protocol, info.host, info.port, configuration);

        final RtmpClient client = new RtmpClient();
        client.setExecutor(executor);
        client.setLogger((ILogger) configuration.get("logger"));

        rtmpClient = client;
        started = true;

        client.connect(this, transport, info.username, info.password, new NetConnectionListener(), args);
    }

    @Override
    public boolean connected() {
        return started && rtmpClient.getState() == 3;
    }

    @Override
    public void close() {
        if (started) {
            rtmpClient.close(null);
        }

        if (ownThreads && executor != null && !Boolean.FALSE.equals(configuration.get("releaseThreadsOnDisconnect"))) {
            executor.shutdown();
            scheduler.shutdown();
        }
    }

    @Override
    public void call(final String name, final Responder responder, final Object... args) {
        rtmpClient.call(name, responder, args);
    }

    @Override
    public INetStream createNetStream() {
        return new NetStream(rtmpClient, this);
    }

    @Override
    public Object client() {
        return client;
    }

    /**
     * A null client restores the default: this connection.
     */
    @Override
    public void client(final Object client) {
        this.client = client == null ? this : client;
    }

    @Override
    public ObjectEncoding objectEncoding() {
        return encoding;
    }

    @Override
    public void objectEncoding(final ObjectEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Null before the first connect.
     */
    @Override
    public ProtocolLayerInfo getInfo() {
        return started ? rtmpClient.getProtocolInfo() : null;
    }

    @Override
    public void setMaxUploadBandwidth(final int kilobits) {
        configuration.put("maxUploadBandwidth", kilobits);
    }

    @Override
    public void addEventListener(final IListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(final IListener listener) {
        listeners.remove(listener);
    }

    private static int defaultPort(final String url) {
        final String lower = url.toLowerCase();

        if (lower.startsWith("rtmps:")) return 443;
        if (lower.startsWith("rtmpt:") || lower.startsWith("rtmpte:")) return 80;
        return 1935;
    }

    private void fireNetStatus(final Map<String, Object> info) {
        for (final IListener listener : listeners) {
            listener.onNetStatus(this, info);
        }
    }

    /**
     * Turns the client's callbacks into this connection's events.
     */
    final class NetConnectionListener extends RtmpListeners.DefaultListener {

        @Override
        public void onStatus(final Map<String, Object> info) {
            fireNetStatus(info);
        }

        @Override
        public void onIOError(final String error) {
            for (final IListener listener : listeners) {
                listener.onIOError(NetConnection.this, error);
            }
        }

        /**
         * An acknowledgement's figures: the time, the bytes acknowledged, the latency, the sent
         * bitrate, the bytes not yet acknowledged and the acknowledged bitrate.
         */
        @Override
        public void onBandwidth(final long timestamp, final long acknowledged, final long latency,
                final long senderBitrate, final long bytesOnWire, final long receiverBitrate) {
            if (!Boolean.TRUE.equals(configuration.get("enableAcknowledgementEventNotification"))) return;

            final Map<String, Object> info = ConnectMaps.createStatusMap("NetConnection.Connect.Bandwidth", "Acknowledgement");
            info.put("info", rtmpClient.getProtocolInfo());
            info.put("latency", latency);
            info.put("senderBitrate", senderBitrate);
            info.put("receiverBitrate", receiverBitrate);
            info.put("acknowledgement", acknowledged);
            info.put("bytesOnWire", bytesOnWire);

            fireNetStatus(info);
        }
    }
}
