/*
 * Plain TCP transport. On its first call, setListener creates the socket through SocketFactory,
 * configures it and connects it, then wraps the socket streams with the traffic monitor and builds
 * a poll task if a listener is given. open then optionally layers encryption streams on top and
 * schedules that task at the I/O timeout period. Each run hands the input stream and its available
 * byte count to the listener. close either shuts everything at once, when there is no poll task,
 * or sets a flag so the next run cancels polling, closes the socket and streams, and reports
 * onClosed. The calls are expected in the order setListener, open, close.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

public final class SocketConnection extends AbstractConnection implements Transport {

    private String host = null;

    private int port = 0;

    private String path = null;

    private int reserved = 0;

    private SSLEngine sslEngine = null;

    private Socket socket = null;

    private InputStream input = null;

    private OutputStream output = null;

    private Runnable pollTask = null;

    private ScheduledExecutorService executor = null;

    private ScheduledFuture<?> pollFuture = null;

    /**
     * Volatile so that a flag set by close on a caller thread is seen by the poll task running on
     * an executor thread.
     */
    private volatile boolean closing = false;

    public SocketConnection(ScheduledExecutorService executor, Map<String, Object> params, String host, int port) {
        super("rtmp", params);

        this.executor = executor;
        this.host = host;
        this.port = port;
    }

    public SocketConnection(ScheduledExecutorService executor, Map<String, Object> params, SSLEngine sslEngine, String host, int port) {
        this(executor, params, host, port);

        this.sslEngine = sslEngine;
    }

    /**
     * Returns host name.
     *
     * @return host name
     */
    @Override
    public String getHost() {
        return this.host;
    }

    /**
     * Returns port number.
     *
     * @return port number
     */
    @Override
    public int getPort() {
        return this.port;
    }

    /**
     * Initiates connection and sets <code>listener</code> for I/O.<br />
     * It can also fully initialize connection.
     *
     * @param listener I/O listener
     * @throws IOException if I/O error occurs
     */
    @Override
    public void setListener(TransportListener listener) throws IOException {
        // The socket is only created when absent, so a later call reuses the connected socket.
        if (null == this.socket) {
            try {
                this.socket = SocketFactory.createSocket(this.sslEngine, getProxy(), (TrafficMonitor) this.getTrafficMonitor(), this.getConnectHandshake());
                // Configuration runs before connect so that the optional local bind happens first.
                this.configureSocket(this.socket);
                this.socket.connect(new InetSocketAddress(this.host, this.port), this.getConnectTimeout());
            } catch (Throwable e) {
                // Any failure, including one from configuration, is passed to throwConnectFailure
                // together with host and port.
                SocketUtils.throwConnectFailure(this.host, this.port, e);
            }
        }

        // On a later call the stored stream, not the socket stream, is wrapped again, so each call
        // adds another counting layer.
        this.input = this.wrapInputStream((null == this.input) ? this.socket.getInputStream() : this.input);
        this.output = this.wrapOutputStream((null == this.output) ? this.socket.getOutputStream() : this.output);

        // Without a listener no poll task exists, so open schedules nothing and close shuts the
        // socket directly.
        if (null != listener) {
            this.pollTask = new PollTask(listener, this.socket.getInetAddress());
        }
    }

    /**
     * Opens connection. This should be called after <tt>setListener(TransportListener)</tt>.
     */
    @Override
    public void open() {
        // The encryption streams sit outside the counting streams, so the monitor counts the
        // encrypted bytes as they go over the wire.
        if (null != this.getConnectParams().get("__use_encryption__")) {
            this.input = new DecryptingInputStream(this.input, (ChunkStream) this.getConnectParams().get("__encryption_in__"));
            this.output = new EncryptingOutputStream(this.output, (ChunkStream) this.getConnectParams().get("__encryption_out__"));
        }

        if (null != this.pollTask) {
            // The first run starts at once, then one follows every getIoTimeout milliseconds (50
            // by default).
            this.pollFuture = this.executor.scheduleAtFixedRate(this.pollTask, 0L, this.getIoTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public InputStream getInput() throws IOException {
        return this.input;
    }

    @Override
    public OutputStream getOutput() throws IOException {
        return this.output;
    }

    /**
     * Closes this I/O interface and releases any system resources associated with this interface.
     */
    @Override
    public void close() {
        if (null == this.pollTask) {
            // With no poll task, everything closes immediately; otherwise the closing happens on
            // the poll thread at its next run.
            SocketUtils.closeAll(this.socket, this.input, this.output);
        } else {
            this.closing = true;
        }
    }

    final class PollTask implements Runnable {

        private final TransportListener callback;

        public PollTask(TransportListener callback, InetAddress address) {
            this.callback = callback;
            // The remote address is reported as soon as the task is built, before any polling
            // starts.
            this.callback.onAddress(address);
        }

        @Override
        public void run() {
            // The poll future is cancelled with interruption before anything is closed. The fields
            // are then cleared, and onClosed(null) tells the listener the connection is gone.
            if (closing) {
                if (null != pollFuture) {
                    pollFuture.cancel(true);
                    pollFuture = null;
                }
                SocketUtils.closeAll(socket, input, output);

                SocketConnection.this.input = null;
                SocketConnection.this.output = null;
                SocketConnection.this.socket = null;
                SocketConnection.this.executor = null;

                callback.onClosed(null);
            } else {
                int len = 0;

                try {
                    // A failure here is swallowed and leaves len at 0, so the listener is still
                    // called every period, with 0 meaning nothing is known to be readable.
                    len = input.available();
                } catch (Exception e) {
                }

                callback.onStream(input, len);
            }
        }
    }
}
