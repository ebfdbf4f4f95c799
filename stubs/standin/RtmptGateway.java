/*
 * STAND-IN: an RTMPT gateway (RTMP tunnelled over HTTP) for the library's tests and for manual
 * checks. No served package here speaks the RTMP HTTP tunnel, so this stand-in plays the server
 * side in front of an RTMP server (nginx-rtmp, or the RtmpeServer stand-in for rtmpte): an HTTP/1.1
 * server on 127.0.0.1, plain or over TLS, answering
 *   POST /fcs/ident2            404, as servers without an ident do
 *   POST /open/1                a new session: its id and a newline; opens a TCP connection upstream
 *   POST /send/<id>/<n>         the body goes upstream
 *   POST /idle/<id>/<n>         nothing goes upstream
 *   POST /close/<id>/<n>        closes the session
 * Every send, idle and close reply is application/x-fcs: one byte, the polling interval the
 * client should wait (1, growing to 3, 5, 9, 17, 33 while the session is quiet), followed by
 * whatever the upstream server sent since the last reply. Connections are kept alive.
 *
 * Run by hand: java standin.RtmptGateway [port [upstreamPort [https]]]
 *   (defaults 8080 and 1935; "https" serves TLS with server/run/cert.pem + key.pem), then e.g.
 *   rtmpdump -r rtmpt://127.0.0.1:8080/vod/t.flv
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RtmptGateway {

    private static final int[] DELAYS = {1, 3, 5, 9, 17, 33};

    private final ServerSocket server;
    private final String upstreamHost;
    private final int upstreamPort;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    /** ssl null serves plain HTTP. */
    public RtmptGateway(int port, String upstreamHost, int upstreamPort, SSLContext ssl) throws IOException {
        this.server = ssl == null ? new ServerSocket() : ssl.getServerSocketFactory().createServerSocket();
        this.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.upstreamHost = upstreamHost;
        this.upstreamPort = upstreamPort;
        Thread t = new Thread(this::acceptLoop, "rtmpt-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions.values()) {
            s.close();
        }
    }

    /** A server SSLContext holding the PEM certificate and its PKCS#8 PEM private key. */
    public static SSLContext serverContext(File certPem, File keyPem) throws Exception {
        Certificate cert;
        FileInputStream in = new FileInputStream(certPem);
        try {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        String pem = new String(Files.readAllBytes(keyPem.toPath()), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        char[] password = "standin".toCharArray();
        ks.setKeyEntry("server", key, password, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "rtmpt-http");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("rtmpt stand-in: accept failed: " + e);
                }
                return;
            }
        }
    }

    /** One HTTP connection: requests one after another until the client closes it. */
    private void serve(Socket client) {
        try {
            client.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                int length = 0;
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(line.substring(colon + 1).trim());
                    }
                }
                byte[] body = new byte[length];
                for (int off = 0; off < length; ) {
                    int n = in.read(body, off, length - off);
                    if (n < 0) {
                        throw new IOException("request body cut short");
                    }
                    off += n;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2 || !"POST".equals(parts[0])) {
                    respond(out, 405, "Method Not Allowed", new byte[0]);
                    continue;
                }
                handle(parts[1], body, out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(String path, byte[] body, OutputStream out) throws IOException {
        String[] p = path.split("/");
        // "/open/1" splits into "", "open", "1"; "/send/<id>/<n>" into "", "send", id, n
        String command = p.length > 1 ? p[1] : "";
        if ("fcs".equals(command)) {
            respond(out, 404, "Not Found", new byte[0]);
        } else if ("open".equals(command) && p.length == 3) {
            Session s;
            try {
                s = new Session(new Socket(upstreamHost, upstreamPort));
            } catch (IOException e) {
                respond(out, 503, "Service Unavailable", new byte[0]);
                return;
            }
            String id;
            do {
                id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase(Locale.ROOT);
            } while (sessions.putIfAbsent(id, s) != null);
            respond(out, 200, "OK", (id + "\n").getBytes(StandardCharsets.US_ASCII));
        } else if (("send".equals(command) || "idle".equals(command) || "close".equals(command)) && p.length == 4) {
            Session s = sessions.get(p[2]);
            if (s == null) {
                respond(out, 404, "Not Found", new byte[0]);
                return;
            }
            if ("send".equals(command)) {
                s.send(body);
            }
            if ("close".equals(command)) {
                sessions.remove(p[2]);
                s.close();
                respond(out, 200, "OK", new byte[] {0});
                return;
            }
            byte[] reply = s.take();
            if (reply == null) {
                sessions.remove(p[2]);
                respond(out, 404, "Not Found", new byte[0]);
                return;
            }
            respond(out, 200, "OK", reply);
        } else {
            respond(out, 404, "Not Found", new byte[0]);
        }
    }

    private static void respond(OutputStream out, int status, String reason, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
            + "Server: rtmpt-standin\r\n"
            + "Content-Type: application/x-fcs\r\n"
            + "Cache-Control: no-cache\r\n"
            + "Connection: Keep-Alive\r\n"
            + "Content-Length: " + body.length + "\r\n\r\n";
        byte[] h = head.getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[h.length + body.length];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(body, 0, all, h.length, body.length);
        out.write(all);
        out.flush();
    }

    /** A line without its CRLF (or LF), null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** One tunnel: a TCP connection upstream and the bytes it sent that no reply has carried yet. */
    private static final class Session {
        private final Socket upstream;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean upstreamClosed;
        private int quiet;

        Session(Socket upstream) throws IOException {
            this.upstream = upstream;
            upstream.setTcpNoDelay(true);
            Thread t = new Thread(this::pump, "rtmpt-upstream");
            t.setDaemon(true);
            t.start();
        }

        private void pump() {
            byte[] buf = new byte[16384];
            try {
                InputStream in = upstream.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (this) {
                        pending.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // closed
            }
            synchronized (this) {
                upstreamClosed = true;
            }
        }

        void send(byte[] body) throws IOException {
            synchronized (this) {
                quiet = 0;
            }
            try {
                upstream.getOutputStream().write(body);
                upstream.getOutputStream().flush();
            } catch (IOException e) {
                synchronized (this) {
                    upstreamClosed = true;
                }
            }
        }

        /** The interval byte and the pending bytes; null once upstream is gone and all is delivered. */
        synchronized byte[] take() {
            byte[] data = pending.toByteArray();
            pending.reset();
            if (data.length == 0 && upstreamClosed) {
                return null;
            }
            if (data.length > 0) {
                quiet = 0;
            }
            byte[] reply = new byte[data.length + 1];
            reply[0] = (byte) DELAYS[quiet];
            if (data.length == 0 && quiet < DELAYS.length - 1) {
                quiet++;
            }
            System.arraycopy(data, 0, reply, 1, data.length);
            return reply;
        }

        void close() {
            try {
                upstream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int upstreamPort = args.length > 1 ? Integer.parseInt(args[1]) : 1935;
        SSLContext ssl = null;
        if (args.length > 2 && "https".equals(args[2])) {
            ssl = serverContext(new File("server/run/cert.pem"), new File("server/run/key.pem"));
        }
        RtmptGateway gateway = new RtmptGateway(port, "127.0.0.1", upstreamPort, ssl);
        System.out.println("RTMPT stand-in on " + (ssl == null ? "http" : "https") + "://127.0.0.1:" + gateway.getPort()
            + " -> 127.0.0.1:" + upstreamPort);
        Thread.currentThread().join();
    }
}
