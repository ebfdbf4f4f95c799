package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * RTMPT protocol client.<br />
 * Simple HTTP protocol tunneling transport.<br />
 *
 * @see #ZERO_BYTE
 * @see ResponsePoller
 * @see RequestOutputStream
 * @see ResponseInputStream
 *
 */
public final class HttpTunnelConnection extends AbstractConnection implements Transport {

    private final String httpScheme;

    private final String host;

    private final int port;

    /**
     * The requests whose responses are not read yet, in the order they were made. A request made
     * here goes out only when its response is asked for, so taking them in order keeps the order.
     */
    private final Queue<HttpURLConnection> responses = new ConcurrentLinkedQueue<HttpURLConnection>();

    private RequestOutputStream sendStream = null;

    private ScheduledExecutorService executor = null;

    private ScheduledFuture<?> pollFuture = null;

    private ResponsePoller pollTask = null;

    private String clientId = null;

    private int sequence = 0;

    /**
     * Milliseconds added to each request time to give nextDeadline. The first byte of each
     * response resets it through pollDelayFor.
     */
    private int delay = 100;

    private long nextDeadline = 0L;

    private volatile boolean closing = false;

    /**
     * Creates new connection to given <code>host</code> and <code>port</code>.
     *
     * @param executor <code>ExecutorService</code> instance
     * @param params advanced connection parameters
     * @param host host name
     * @param port port number
     * @see HttpTunnelConnection#HttpTunnelConnection(ScheduledExecutorService, Map, SSLContext, String, int)
     */
    public HttpTunnelConnection(ScheduledExecutorService executor, Map<String, Object> params, String host, int port) {
        this(executor, params, null, host, port);
    }

    /**
     * Creates new connection to given <code>host</code> and <code>port</code>
     * parameters.<br />
     *
     * @param executor <code>ExecutorService</code> for I/O
     * @param params advanced connection parameters
     * @param ssl <code>SSLContext</code> for <tt>"rtmps"</tt> connection
     * @param host host name
     * @param port port number
     * @see HttpsURLConnection#setDefaultSSLSocketFactory
     * @see #HttpTunnelConnection(ScheduledExecutorService, Map, String, int)
     */
    public HttpTunnelConnection(ScheduledExecutorService executor, Map<String, Object> params, SSLContext ssl, String host, int port) {
        super((null == ssl) ? "rtmpt" : "rtmps", params);

        this.httpScheme = (null == ssl) ? "http" : "https";
        this.host = host;
        this.port = port;

        this.executor = executor;
        this.sendStream = new RequestOutputStream();

        if (null != ssl) {
            // This sets the process-wide default factory, which affects every HttpsURLConnection
            // created later, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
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
     * Creates remote RTMPT session with session ID sets sequential number to
     * <tt>0</tt>.
     *
     * @param listener I/O listener
     * @throws IOException if I/O error occurs
     */
    @Override
    public void setListener(TransportListener listener) throws IOException {
        // The session is opened synchronously here. The poller constructor reports a null address
        // to the listener.
        this.clientId = this.openSession();
        this.pollTask = new ResponsePoller(listener);
    }

    @Override
    public void open() {
        if (null != this.getConnectParams().get("__use_encryption__")) {
            this.pollTask.setDecryptor((ChunkStream) this.getConnectParams().get("__encryption_in__"));
            this.sendStream.setEncryptor((ChunkStream) this.getConnectParams().get("__encryption_out__"));
        }

        // open must follow setListener, because it schedules the poller created there.
        this.pollFuture = this.executor.scheduleAtFixedRate(this.pollTask, 0L, this.getIoTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public InputStream getInput() throws IOException {
        // Every call returns a new stream, bound lazily to the oldest response not read yet.
        return new ResponseInputStream();
    }

    @Override
    public OutputStream getOutput() throws IOException {
        return this.sendStream;
    }

    @Override
    public void close() {
        // Only a flag is set. The next poller run cancels polling and sends the close request.
        this.closing = true;
    }

    public void queueResponse(HttpURLConnection conn) {
        this.responses.add(conn);
    }

    private String openSession() throws IOException {
        // The starting delay is 20 ms, from pollDelayFor(1).
        this.nextDeadline = SocketUtils.monotonicMillis() + (this.delay = HttpRequestUtils.pollDelayFor(1));

        byte[] buf = new byte[4096];
        try {
            // The ident request runs only when rtmptEnableFcsIdent is set, and its failures never
            // stop the session.
            if (this.isFcsIdentEnabled()) {// do ident
                try {
                    this.readResponse(this.openIdentConnection(2), buf);
                } catch (Exception ignored) {// ident failures are ignored
                }
            }

            this.clientId = this.readResponse(this.openOpenConnection(), buf);
            // The open request already advanced the sequence, so resetting it here makes the first
            // idle request go out as /idle/<id>/0.
            this.sequence = 0;

            this.readResponse(this.openIdleConnection(), buf);

            return this.clientId;
        } catch (Throwable e) {
            SocketUtils.throwConnectFailure(this.getHost(), this.getPort(), e);
        }

        // Reached only if throwConnectFailure returns without throwing.
        return null;// keep compiler happy
    }

    private String readResponse(HttpURLConnection conn, byte[] buf) throws IOException {
        return this.readResponseWithTimeout(conn, buf, 2000L);
    }

    private String readResponseWithTimeout(HttpURLConnection conn, byte[] buf, long timeoutMs) throws IOException {
        int len = conn.getContentLength();

        InputStream input = this.wrapThrottledInputStream(conn.getInputStream());

        // The one leading byte of the body is not counted.
        this.addProtocolIn(len - 1);// without ignored byte
        try {
            long ms;
            // Waits up to timeoutMs in 20 ms steps (2000 ms gives 100 checks) for the whole body
            // to be available. If it never is, the method fails with a timeout.
            for (ms = timeoutMs / 20L; ms > 0L; ms--) {
                if (input.available() >= len) {
                    break;
                }

                ThreadUtils.sleep(20L);
            }

            if (ms <= 0L) {
                throw new IOException("Connection timeout expired!");
            }

            if (len > buf.length) {
                buf = new byte[len];
            }

            input.read(buf, 0, len);

            return new String(buf, 0, len).trim();
        } finally {
            // The connection is released on success and on failure alike.
            conn.disconnect();
        }
    }

    private HttpURLConnection openIdentConnection(int requestID) throws IOException {
        return this.openRequest("/fcs/ident" + requestID);
    }

    private HttpURLConnection openOpenConnection() throws IOException {
        return this.openRequest("/open/1");
    }

    private HttpURLConnection openSendConnection(byte[] buf, int off, int len) throws IOException {
        return this.openRequestWithRetry(HttpRequestUtils.buildPath("send", this.clientId, this.sequence), buf, off, len);
    }

    private HttpURLConnection openIdleConnection() throws IOException {
        return this.openRequest(HttpRequestUtils.buildPath("idle", this.clientId, this.sequence));
    }

    private HttpURLConnection openCloseConnection() throws IOException {
        return this.openRequest(HttpRequestUtils.buildPath("close", this.clientId, this.sequence));
    }

    private HttpURLConnection openRequest(String path) throws IOException {
        // Requests with no payload carry a single zero byte as the body.
        return this.openRequestWithRetry(path, ZERO_BYTE, 0, 1);
    }

    private HttpURLConnection openRequestWithRetry(String path, byte[] buf, int off, int len) throws IOException {
        HttpURLConnection conn;

        long ms = 2000L;
        long delay = 500L;
        // 2000 / 500 gives 4 attempts, each failure followed by a 500 ms pause, after which an
        // IOException is thrown.
        for (ms /= delay; ms > 0L; ms--) {
            conn = (HttpURLConnection) (new URL(this.httpScheme, this.getHost(), this.getPort(), path)).openConnection(this.getProxy());
            conn.setDoInput(true);
            conn.setDoOutput(true);

            try {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-fcs");
                conn.setRequestProperty("User-Agent", "Shockwave Flash");
                conn.setRequestProperty("Host", this.getHost() + ":" + this.getPort());
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Connection", "Keep-Alive");

                OutputStream output = this.wrapThrottledOutputStream(conn.getOutputStream());
                output.write(buf, off, len);
                output.flush();

                // Only a successful write moves the deadline and the sequence, so failed attempts
                // reuse the same sequence number.
                this.nextDeadline = SocketUtils.monotonicMillis() + this.delay;
                this.sequence++;

                // One-byte bodies are not counted. Longer ones count one byte less than their
                // length.
                if (len > 1) {
                    this.addProtocolOut(len - 1);
                }

                return conn;
            } catch (Exception e) {
                conn.disconnect();
                ThreadUtils.sleep(delay);
            }
        }

        throw new IOException("Reconnection timeout is expired");
    }

    /**
     * Reads every queued response, oldest first, and passes each payload to the
     * listener.<br />
     * When closing, cancels polling and sends the close request.
     */
    final class ResponsePoller implements Runnable {

        private final TransportListener callback;

        private ChunkStream decryptor = null;

        public ResponsePoller(TransportListener callback) {
            this.callback = callback;
            this.callback.onAddress(null);
        }

        public void setDecryptor(ChunkStream decryptor) {
            this.decryptor = decryptor;
        }

        @Override
        public void run() {
            // Every queued response is taken in turn, so each response is read by exactly one run.
            HttpURLConnection conn = HttpTunnelConnection.this.responses.poll();

            try {
                do {
                    int len = (null == conn) ? 0 : conn.getContentLength();

                    if (len <= 0) {// no response data
                        this.callback.onStream(null, 0);

                    } else {
                        InputStream input = HttpTunnelConnection.this.wrapThrottledInputStream(conn.getInputStream());

                        // first byte of the response sets the polling delay
                        HttpTunnelConnection.this.delay = HttpRequestUtils.pollDelayFor(input.read());

                        if (1 == len) {// no payload after the delay byte
                            this.callback.onStream(null, 0);

                        } else {
                            HttpTunnelConnection.this.addProtocolIn(len - 1);// without ignored byte

                            // The listener sees at most len - 1 bytes, decrypted when a decryptor is
                            // set.
                            this.callback.onStream(new BoundedInputStream((null == this.decryptor) ? input : new DecryptingInputStream(input, this.decryptor), len - 1), len - 1);
                        }
                    }
                } while (null != (conn = HttpTunnelConnection.this.responses.poll()));

                if (HttpTunnelConnection.this.closing) {
                    if (null != HttpTunnelConnection.this.pollFuture) {
                        // Cancelled without interruption. The close request is then sent; asking
                        // for its status is what sends it.
                        HttpTunnelConnection.this.pollFuture.cancel(false);
                    }

                    HttpTunnelConnection.this.openCloseConnection().getResponseCode();

                    HttpTunnelConnection.this.pollFuture = null;
                    HttpTunnelConnection.this.executor = null;
                }
            } catch (Exception e) {
                // Exceptions are caught here because one escaping a fixed-rate task would stop all
                // later runs.
                e.printStackTrace();
            }
        }
    }

    final class ResponseInputStream extends InputStream {

        private InputStream delegate = null;

        public ResponseInputStream() {
        }

        @Override
        public int available() throws IOException {
            if (null != this.delegate) {
                return this.delegate.available();
            }

            try {
                // The first successful call takes the oldest unread response from the queue, so no
                // later stream reads it again, consumes its delay byte and reports the body length
                // minus that byte. read() before such a call fails, because delegate is still null.
                final HttpURLConnection conn = HttpTunnelConnection.this.responses.poll();
                int expectedLength = conn.getContentLength() - 1;// without ignored byte

                this.delegate = HttpTunnelConnection.this.wrapThrottledInputStream(conn.getInputStream());

                // first byte of the response sets the polling delay
                HttpTunnelConnection.this.delay = HttpRequestUtils.pollDelayFor(this.delegate.read());

                return expectedLength;
            } catch (Exception e) {// no readable response
            }

            return 0;
        }

        @Override
        public int read() throws IOException {
            return this.delegate.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Counts the requested length, not the number of bytes actually read.
            HttpTunnelConnection.this.addProtocolIn(len);
            return this.delegate.read(b, off, len);
        }
    }

    final class RequestOutputStream extends OutputStream {

        private ChunkStream encryptor = null;

        public RequestOutputStream() {
        }

        public void setEncryptor(ChunkStream encryptor) {
            this.encryptor = encryptor;
        }

        @Override
        public void write(int b) throws IOException {
            // Every single-byte write becomes its own send request.
            this.write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            if (null != this.encryptor) {
                // Encryption happens in place, so the caller's buffer is overwritten.
                this.encryptor.process(buf, off, buf, off, len);
            }
            // Each write makes one HTTP request, queued behind those whose responses are not read
            // yet.
            HttpTunnelConnection.this.queueResponse(HttpTunnelConnection.this.openSendConnection(buf, off, len));
        }

        @Override
        public void flush() throws IOException {
            // An idle request goes out only after the deadline, and, while a response is pending,
            // only once the deadline is 100 ms or more behind. For example, with nextDeadline
            // 1020, a flush at 1050 with a pending response returns, and one at 1120 sends an idle
            // request.
            long deadDelta = SocketUtils.monotonicMillis() - HttpTunnelConnection.this.nextDeadline;
            if (deadDelta < 0L) {
                return;// write delay is not expired
            } else if (!HttpTunnelConnection.this.responses.isEmpty() && (deadDelta < 100L)) {
                return;// there is an active connection
            }

            HttpTunnelConnection.this.queueResponse(HttpTunnelConnection.this.openIdleConnection());
        }
    }
}
