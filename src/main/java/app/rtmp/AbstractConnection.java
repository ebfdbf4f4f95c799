/*
 * Base for connection transports that holds a scheme, a map of connection parameters and a traffic
 * monitor, and shares them with subclasses. Subclasses read typed settings from the map through
 * getBooleanParam and getIntParam, which fall back to the given defaults through SocketUtils. They
 * wrap their streams in the monitor's counting or throttled streams so traffic is tallied in one
 * place. configureSocket applies optional TCP options and a local bind, so it has to run before
 * the socket connects. toString joins the scheme with the subclass's host and port.
 */
package app.rtmp;

import com.quanoria.uv.protocol.ITcpProtocolHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConnection implements Transport {

    /**
     * A one-byte body of zero, sent by subclasses as the body of requests that carry no payload of
     * their own.
     */
    protected static final byte[] ZERO_BYTE = {0};

    private final String scheme;

    private final Map<String, Object> params;

    private TrafficMonitor monitor = null;

    public AbstractConnection(String scheme, Map<String, Object> params) {
        this(scheme, params, new TrafficMonitor());
    }

    public AbstractConnection(String scheme, Map<String, Object> params, TrafficMonitor monitor) {
        this.scheme = scheme;
        // A null map is replaced by an empty one, so every lookup through getConnectParams can
        // call get without a null check. A supplied map is stored by reference, so later changes
        // by the caller show through here.
        this.params = (null == params) ? new HashMap<String, Object>(4) : params;

        this.monitor = monitor;
    }

    public final String getScheme() {
        return this.scheme;
    }

    public final NetworkStats getTrafficMonitor() {
        return this.monitor;
    }

    public final Map<String, Object> getConnectParams() {
        return this.params;
    }

    @Override
    public String toString() {
        return this.getScheme() + "://" + this.getHost() + ":" + this.getPort();
    }

    /**
     * Adds bytes to the monitor's protocol inbound count.
     */
    protected final void addProtocolIn(int bytes) {
        this.monitor.addProtocolIn(bytes);
    }

    /**
     * Adds bytes to the monitor's protocol outbound count.
     */
    protected final void addProtocolOut(int bytes) {
        this.monitor.addProtocolOut(bytes);
    }

    /**
     * Wraps given input stream with a stream of the traffic monitor.
     *
     * @param in original stream
     * @return wrapped stream
     */
    protected final InputStream wrapInputStream(InputStream in) {
        // Creates an inner-class instance bound to this monitor, so the counts land in this
        // connection's monitor and not in a shared one.
        return this.monitor.new CountingInputStream(in);
    }

    /**
     * Wraps given output stream with a stream of the traffic monitor.
     *
     * @param out original stream
     * @return wrapped stream
     */
    protected final OutputStream wrapOutputStream(OutputStream out) {
        return this.monitor.new CountingOutputStream(out);
    }

    protected final InputStream wrapThrottledInputStream(InputStream in) {
        return this.monitor.new ThrottledInputStream(in);
    }

    protected final OutputStream wrapThrottledOutputStream(OutputStream out) {
        return this.monitor.new ThrottledOutputStream(out);
    }

    /**
     * Configures socket TCP parameters and local bind address.<br />
     * List of configurable params:<br />
     * <li>socketEnableConfiguration (boolean)</li>
     * <li>socketTcpNoDelay (boolean)</li>
     * <li>socketSoRcvBuf (int)</li>
     * <li>socketSoSndBuf (int)</li>
     * <li>socketTrafficClass (int)</li>
     * <li>socketBindAddress</li>
     *
     * @param socket configurable socket
     * @throws IOException if any error occurs
     */
    protected final void configureSocket(Socket socket) throws IOException {
        // The whole method does nothing unless socketEnableConfiguration is true. The default is
        // false, so by default the socket keeps its platform settings and is not bound locally.
        if (!this.getBooleanParam("socketEnableConfiguration", false)) {
            return;
        }

        socket.setTcpNoDelay(this.getBooleanParam("socketTcpNoDelay", false));
        // When the parameter is absent, both the receive and send buffers ask for 8192 bytes.
        socket.setReceiveBufferSize(this.getIntParam("socketSoRcvBuf", 8192));
        socket.setSendBufferSize(this.getIntParam("socketSoSndBuf", 8192));
        socket.setTrafficClass(this.getIntParam("socketTrafficClass", 0));

        SocketAddress bindAddress = this.getBindAddress();
        if (null == bindAddress) {
            return;
        }

        // SO_REUSEADDR only takes effect if it is set before bind, so this order is required.
        socket.setReuseAddress(true);
        socket.bind(bindAddress);
    }

    protected final int getIoTimeout() {
        // Defaults to 50; subclasses use it as the poll period in milliseconds.
        return this.getIntParam("IOTimeout", 50);
    }

    protected final Proxy getProxy() {
        return SocketUtils.asProxy(this.getConnectParams().get("proxy"));
    }

    protected final boolean isFcsIdentEnabled() {
        return this.getBooleanParam("rtmptEnableFcsIdent", false);
    }

    protected final SocketAddress getBindAddress() {
        return SocketUtils.asSocketAddress(this.getConnectParams().get("socketBindAddress"));
    }

    protected final int getConnectTimeout() {
        // The default is 0, which Socket.connect treats as no timeout.
        return SocketUtils.intOr(this.getConnectParams().get("socketConnectTimeout"), 0);
    }

    protected final ITcpProtocolHandshake getConnectHandshake() {
        Object handshake = this.getConnectParams().get("socketConnectHandshake");
        // A missing value, or one of any other type, gives null.
        return (handshake instanceof ITcpProtocolHandshake) ? (ITcpProtocolHandshake) handshake : null;
    }

    protected final boolean getBooleanParam(String name, boolean defaultValue) {
        return SocketUtils.booleanOr(this.getConnectParams().get(name), defaultValue);
    }

    protected final int getIntParam(String name, int defaultValue) {
        return SocketUtils.intOr(this.getConnectParams().get(name), defaultValue);
    }
}
