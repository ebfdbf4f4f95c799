/*
 * Stand-in for an RTMP application server (test support, not part of the library), for what
 * nginx-rtmp does not do: it answers calls (_result and _error), calls methods on its clients,
 * keeps shared objects per application, runs Adobe authentication and hands out a secure token.
 * It speaks the plain handshake (S2 echoes C1), chunking both ways and AMF0/AMF3 (StandInAmf).
 * It listens on 127.0.0.1 only and serves no media.
 *
 * Run by hand: java standin.RtmpServerStandIn [port [authApp user password [tokenApp tokenPassword]]]
 *   (port 1940 by default, beside nginx-rtmp's 1935)
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class RtmpServerStandIn implements Closeable {

    /** A command the stand-in received: name, transaction id and the values after the command object. */
    public static final class Call {
        public final String name;
        public final double transactionId;
        public final List<Object> args;

        Call(String name, double transactionId, List<Object> args) {
            this.name = name;
            this.transactionId = transactionId;
            this.args = args;
        }
    }

    public static void main(String[] args) throws Exception {
        final RtmpServerStandIn server = new RtmpServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1940);
        server.verbose = true;
        if (args.length >= 4) server.requireAdobeAuth(args[1], args[2], args[3]);
        if (args.length >= 6) server.secureToken(args[4], args[5]);
        System.err.println("RTMP application server stand-in on 127.0.0.1:" + server.port()
                + " (calls: echo, callClient; shared objects; adobe auth " + server.authApps.keySet()
                + "; secure token " + server.tokenApps.keySet() + ")");
        Thread.currentThread().join();
    }

    private static final int DELTA = 0x9e3779b9;
    private static final int OUT_CHUNK_SIZE = 4096;
    private static final int WINDOW = 2500000;

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> authApps = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String> tokenApps = new ConcurrentHashMap<String, String>();
    /** opaque -> {user, salt, challenge} of the Adobe challenges handed out and not yet answered */
    private final Map<String, String[]> challenges = new ConcurrentHashMap<String, String[]>();
    /** application + "/" + name -> shared object; guarded by itself */
    private final Map<String, SharedState> sharedObjects = new HashMap<String, SharedState>();
    private final List<Conn> connections = new CopyOnWriteArrayList<Conn>();
    private final List<Call> calls = new CopyOnWriteArrayList<Call>();
    private final BlockingQueue<Boolean> tokenChecks = new LinkedBlockingQueue<Boolean>();
    private volatile boolean verbose;

    /** Listens on 127.0.0.1 at the given port (0: any free port) and serves until closed. */
    public RtmpServerStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "rtmp-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Connecting to the application needs Adobe authentication as this user. */
    public RtmpServerStandIn requireAdobeAuth(String app, String user, String password) {
        authApps.put(app, new String[] {user, password});
        return this;
    }

    /** The connect result of the application carries a secure token encrypted with the password. */
    public RtmpServerStandIn secureToken(String app, String password) {
        tokenApps.put(app, password);
        return this;
    }

    /** Waits for the first command of that name received (client replies included). */
    public Call awaitCall(String name, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (final Call call : calls) {
                if (call.name.equals(name)) return call;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits for the next secureTokenResponse check: true when the text matched the token's. */
    public Boolean awaitSecureTokenCheck(long timeoutMillis) throws InterruptedException {
        return tokenChecks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** How many clients use the shared object of the application now. */
    public int users(String app, String sharedObject) {
        synchronized (sharedObjects) {
            final SharedState so = sharedObjects.get(app + "/" + sharedObject);
            return so == null ? 0 : so.users.size();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        for (final Conn conn : connections) conn.close();
    }

    private void accept() {
        try {
            for (;;) {
                final Socket socket = serverSocket.accept();
                final Conn conn = new Conn(socket);
                connections.add(conn);
                final Thread thread = new Thread(conn, "rtmp-standin-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
        } catch (final IOException ex) {
            // closed
        }
    }

    private void log(String text) {
        if (verbose) System.err.println(text);
    }

    private String randomText(int bytes) {
        final byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getEncoder().encodeToString(data);
    }

    // -------------------------------------------------------------------------
    // Adobe authentication and secure token

    /** null when the connect may go on, else the description of the rejection. */
    private String checkAdobeAuth(String[] account, Map<String, String> params) {
        final String user = params.get("user");
        if (!"adobe".equals(params.get("authmod")) || user == null) {
            return "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ";
        }
        if (!account[0].equals(user)) {
            return "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=nosuchuser&opaque=" + randomText(4);
        }
        if (params.get("response") == null) {
            final String salt = randomText(6);
            final String challenge = randomText(6);
            final String opaque = randomText(4);
            challenges.put(opaque, new String[] {user, salt, challenge});
            return "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=" + user + "&salt=" + salt
                    + "&challenge=" + challenge + "&opaque=" + opaque;
        }
        final String opaque = params.get("opaque");
        final String[] issued = opaque == null ? null : challenges.remove(opaque);
        if (issued != null && issued[0].equals(user)) {
            // md5hex(md5hex(user + salt + password) + server challenge + client challenge)
            final String expected = md5Hex(md5Hex(user + issued[1] + account[1]) + issued[2]
                    + (params.get("challenge") == null ? "" : params.get("challenge")));
            if (expected.equalsIgnoreCase(params.get("response"))) return null;
        }
        return "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=" + (opaque == null ? "" : opaque);
    }

    private static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(byte[] data) {
        final StringBuilder text = new StringBuilder(data.length * 2);
        for (final byte b : data) text.append(String.format("%02x", b & 0xFF));
        return text.toString();
    }

    /** XXTEA encryption of the text (length a multiple of 4, at least 8) under the password's first 16 bytes. */
    static String encryptSecureToken(String text, String password) {
        final byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 16);
        final int[] k = littleEndianInts(key);
        final int[] v = littleEndianInts(text.getBytes(StandardCharsets.UTF_8));
        final int n = v.length;
        int sum = 0;
        int z = v[n - 1];
        for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
            sum += DELTA;
            final int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                final int y = v[(p + 1) % n];
                z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
        }
        final byte[] out = new byte[n * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return hex(out);
    }

    private static int[] littleEndianInts(byte[] data) {
        final int[] ints = new int[(data.length + 3) / 4];
        for (int i = 0; i < data.length; i++) ints[i >>> 2] |= (data[i] & 0xFF) << ((i & 3) << 3);
        return ints;
    }

    private static Map<String, String> parseQuery(String query) {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) return params;
        for (final String part : query.split("&")) {
            final int eq = part.indexOf('=');
            if (eq < 0) params.put(part, null);
            else params.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return params;
    }

    private static Map<String, Object> info(String level, String code, String description) {
        final Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("level", level);
        info.put("code", code);
        info.put("description", description);
        return info;
    }

    // -------------------------------------------------------------------------
    // Shared objects

    private static final class SharedState {
        final String name;
        final boolean persistent;
        int version;
        final Map<String, Object> properties = new LinkedHashMap<String, Object>();
        /** user -> message type of its shared object messages (19 AMF0, 16 AMF3) */
        final Map<Conn, Integer> users = new LinkedHashMap<Conn, Integer>();

        SharedState(String name, boolean persistent) {
            this.name = name;
            this.persistent = persistent;
        }
    }

    /** One event to send: type, then name and value as the type wants them. */
    private static final class Event {
        final int type;
        final String name;
        final Object value;

        Event(int type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    private void onSharedObject(Conn conn, int type, byte[] payload) throws IOException {
        final StandInAmf.Reader in = new StandInAmf.Reader(payload, type == 16 ? 1 : 0, payload.length - (type == 16 ? 1 : 0));
        final String name = in.readUtf();
        in.readInt(); // the client's version
        final boolean persistent = in.readInt() != 0;
        in.readInt();
        final Map<Conn, List<Event>> out = new LinkedHashMap<Conn, List<Event>>();
        synchronized (sharedObjects) {
            final String key = conn.app + "/" + name;
            SharedState so = sharedObjects.get(key);
            if (so == null) sharedObjects.put(key, so = new SharedState(name, persistent));
            while (in.hasMore()) {
                final int eventType = in.readByte();
                final int length = in.readInt();
                // the event's data is read in place: the reference tables span the message
                final int end = in.left() - length;
                if (length < 0 || end < 0) throw new IOException("Shared object event of " + length + " bytes");
                switch (eventType) {
                    case 1: // use
                        so.users.put(conn, type);
                        add(out, conn, new Event(11, null, null));
                        add(out, conn, new Event(8, null, null));
                        for (final Map.Entry<String, Object> entry : so.properties.entrySet()) {
                            add(out, conn, new Event(4, entry.getKey(), entry.getValue()));
                        }
                        break;
                    case 2: // release
                        so.users.remove(conn);
                        out.remove(conn);
                        if (so.users.isEmpty() && !so.persistent) sharedObjects.remove(key);
                        break;
                    case 3: { // request change
                        final String property = in.readUtf();
                        final Object value = in.left() > end ? in.readValue() : null;
                        so.properties.put(property, value);
                        so.version++;
                        for (final Conn user : so.users.keySet()) {
                            add(out, user, user == conn ? new Event(5, property, null) : new Event(4, property, value));
                        }
                        break;
                    }
                    case 6: { // send message
                        final String method = (String) in.readValue();
                        final List<Object> args = new ArrayList<Object>();
                        while (in.left() > end) args.add(in.readValue());
                        for (final Conn user : so.users.keySet()) add(out, user, new Event(6, method, args));
                        break;
                    }
                    case 10: { // request remove
                        final String property = in.readUtf();
                        so.properties.remove(property);
                        so.version++;
                        for (final Conn user : so.users.keySet()) add(out, user, new Event(9, property, null));
                        break;
                    }
                    default:
                        log("shared object " + name + ": event " + eventType + " ignored");
                }
                if (in.left() != end) in.readBytes(in.left() - end);
            }
            for (final Map.Entry<Conn, List<Event>> entry : out.entrySet()) {
                final Integer userType = so.users.get(entry.getKey());
                try {
                    entry.getKey().sendSharedObject(userType == null ? type : userType, so, entry.getValue());
                } catch (final IOException ex) {
                    // a user whose connection is going away; its own reader releases it
                    if (entry.getKey() == conn) throw ex;
                }
            }
        }
    }

    private static void add(Map<Conn, List<Event>> out, Conn conn, Event event) {
        List<Event> events = out.get(conn);
        if (events == null) out.put(conn, events = new ArrayList<Event>());
        events.add(event);
    }

    private void release(Conn conn) {
        synchronized (sharedObjects) {
            for (final java.util.Iterator<SharedState> i = sharedObjects.values().iterator(); i.hasNext();) {
                final SharedState so = i.next();
                if (so.users.remove(conn) != null && so.users.isEmpty() && !so.persistent) i.remove();
            }
        }
    }

    // -------------------------------------------------------------------------
    // One client connection

    /** What a chunk stream's headers said last, and the message being put together. */
    private static final class ChunkState {
        int type;
        int streamId;
        int length;
        boolean extended;
        byte[] payload;
        int filled;
    }

    private final class Conn implements Runnable {
        private final Socket socket;
        private final long start = System.currentTimeMillis();
        private DataInputStream in;
        private OutputStream out;
        private final Map<Integer, ChunkState> chunkStates = new HashMap<Integer, ChunkState>();
        private int inChunkSize = 128;
        private int outChunkSize = 128;
        private long bytesIn;
        private long lastAck;
        private long ackWindow;
        private boolean connected;
        private boolean amf3;
        private String app = "";
        private String token;
        private int nextStreamId = 1;
        private int nextTransactionId = 1;
        /** our transaction id -> {the client's transaction id, its message type} of a callClient */
        private final Map<Integer, double[]> relays = new ConcurrentHashMap<Integer, double[]>();

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
                    @Override
                    public int read() throws IOException {
                        final int b = super.read();
                        if (b >= 0) bytesIn++;
                        return b;
                    }

                    @Override
                    public int read(byte[] buffer, int off, int len) throws IOException {
                        final int n = super.read(buffer, off, len);
                        if (n > 0) bytesIn += n;
                        return n;
                    }
                }));
                out = new BufferedOutputStream(socket.getOutputStream());
                handshake();
                for (;;) {
                    readChunk();
                }
            } catch (final EOFException ex) {
                log("client closed " + socket.getPort());
            } catch (final IOException ex) {
                log("connection " + socket.getPort() + ": " + ex);
            } finally {
                release(this);
                connections.remove(this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (final IOException ex) {
                // closed already
            }
        }

        private void handshake() throws IOException {
            final int version = in.readUnsignedByte();
            if (version != 3) throw new IOException("RTMP version " + version + " not served");
            final byte[] c1 = new byte[1536];
            in.readFully(c1);
            final byte[] s1 = new byte[1536];
            random.nextBytes(s1);
            Arrays.fill(s1, 0, 8, (byte) 0);
            synchronized (this) {
                out.write(3);
                out.write(s1);
                out.write(c1);
                out.flush();
            }
            in.readFully(new byte[1536]);
        }

        private void readChunk() throws IOException {
            final int first = in.readUnsignedByte();
            final int format = first >> 6;
            int csid = first & 0x3F;
            if (csid == 0) csid = 64 + in.readUnsignedByte();
            else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            ChunkState cs = chunkStates.get(csid);
            if (cs == null) chunkStates.put(csid, cs = new ChunkState());
            // timestamps are read past: nothing here depends on them
            if (format < 3) {
                cs.extended = readUInt24() == 0xFFFFFF;
                if (format < 2) {
                    cs.length = (int) readUInt24();
                    cs.type = in.readUnsignedByte();
                    if (format == 0) cs.streamId = Integer.reverseBytes(in.readInt());
                }
            }
            if (cs.extended) in.readInt();
            if (cs.payload == null) {
                cs.payload = new byte[cs.length];
                cs.filled = 0;
            }
            final int count = Math.min(inChunkSize, cs.length - cs.filled);
            in.readFully(cs.payload, cs.filled, count);
            cs.filled += count;
            if (cs.filled == cs.length) {
                final byte[] payload = cs.payload;
                cs.payload = null;
                onMessage(cs.type, cs.streamId, payload);
            }
            if (ackWindow > 0 && bytesIn - lastAck >= ackWindow) {
                lastAck = bytesIn;
                send(2, 3, 0, int32((int) bytesIn));
            }
        }

        private long readUInt24() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        private void onMessage(int type, int streamId, byte[] payload) throws IOException {
            switch (type) {
                case 1:
                    inChunkSize = readInt(payload) & 0x7FFFFFFF;
                    break;
                case 2:
                    final ChunkState cs = chunkStates.get(readInt(payload));
                    if (cs != null) cs.payload = null;
                    break;
                case 5:
                    ackWindow = readInt(payload) & 0xFFFFFFFFL;
                    break;
                case 16: case 19:
                    if (connected) onSharedObject(this, type, payload);
                    break;
                case 17: case 20:
                    onCommand(type, streamId, payload);
                    break;
                default:
                    // acknowledgements, user control, peer bandwidth, media and data: nothing to answer
            }
        }

        private void onCommand(int type, int streamId, byte[] payload) throws IOException {
            final int skip = type == 17 ? 1 : 0;
            final StandInAmf.Reader reader = new StandInAmf.Reader(payload, skip, payload.length - skip);
            final String name = (String) reader.readValue();
            final double id = ((Number) reader.readValue()).doubleValue();
            final Object command = reader.hasMore() ? reader.readValue() : null;
            final List<Object> args = new ArrayList<Object>();
            while (reader.hasMore()) args.add(reader.readValue());
            calls.add(new Call(name, id, args));
            log(socket.getPort() + " <- " + name + "#" + id + " " + command + " " + args);

            if ("connect".equals(name)) {
                onConnect(id, command);
                return;
            }
            if (!connected) return;
            if ("_result".equals(name) || "_error".equals(name)) {
                final double[] origin = relays.remove((int) id);
                if (origin != null) reply((int) origin[1], 0, name, origin[0], args.isEmpty() ? null : args.get(0));
            } else if ("createStream".equals(name)) {
                reply(type, 0, "_result", id, (double) nextStreamId++);
            } else if ("echo".equals(name)) {
                reply(type, 0, "_result", id, args.toArray());
            } else if ("callClient".equals(name) && !args.isEmpty() && args.get(0) instanceof String) {
                // calls the named method on the client with the other arguments; its answer
                // becomes the answer to this call
                final int ourId = nextTransactionId++;
                if (id != 0) relays.put(ourId, new double[] {id, type});
                command(amf3 ? 17 : 20, 3, 0, (String) args.get(0), id == 0 ? 0 : ourId, null,
                        args.subList(1, args.size()).toArray());
            } else if ("secureTokenResponse".equals(name)) {
                final boolean match = token != null && !args.isEmpty() && token.equals(args.get(0));
                tokenChecks.add(match);
                if (!match) socket.shutdownOutput();
            } else if ("play".equals(name)) {
                command(type, 5, streamId, "onStatus", 0, null, info("error", "NetStream.Play.StreamNotFound",
                        "Stream not found: " + (args.isEmpty() ? null : args.get(0)) + " (this stand-in serves no media)."));
            } else if (id != 0) {
                reply(type, 0, "_error", id, info("error", "NetConnection.Call.Failed", "Method not found (" + name + ")."));
            }
        }

        @SuppressWarnings("unchecked")
        private void onConnect(double id, Object command) throws IOException {
            final Map<String, Object> params = command instanceof Map ? (Map<String, Object>) command : new HashMap<String, Object>();
            String appPath = params.get("app") == null ? "" : params.get("app").toString();
            String query = null;
            final int q = appPath.indexOf('?');
            if (q >= 0) {
                query = appPath.substring(q + 1);
                appPath = appPath.substring(0, q);
            } else if (params.get("tcUrl") != null && params.get("tcUrl").toString().indexOf('?') >= 0) {
                final String tcUrl = params.get("tcUrl").toString();
                query = tcUrl.substring(tcUrl.indexOf('?') + 1);
            }
            app = appPath.indexOf('/') < 0 ? appPath : appPath.substring(0, appPath.indexOf('/'));
            final Object encoding = params.get("objectEncoding");
            amf3 = encoding instanceof Number && ((Number) encoding).intValue() == 3;

            final String[] account = authApps.get(app);
            final String rejection = account == null ? null : checkAdobeAuth(account, parseQuery(query));
            if (rejection != null) {
                reply(20, 0, "_error", id, info("error", "NetConnection.Connect.Rejected", rejection));
                // the client closes its side; its last bytes are read (and dropped) till then
                socket.shutdownOutput();
                return;
            }

            // The window acknowledgement size and peer bandwidth are a fixed 2500000 with limit
            // type 2, and the chunk size is a fixed 4096, whatever the client sent. The six zero
            // bytes are the Stream Begin user control event for stream 0.
            send(2, 5, 0, int32(WINDOW));
            send(2, 6, 0, new byte[] {(byte) (WINDOW >>> 24), (byte) (WINDOW >>> 16), (byte) (WINDOW >>> 8), (byte) WINDOW, 2});
            send(2, 1, 0, int32(OUT_CHUNK_SIZE));
            outChunkSize = OUT_CHUNK_SIZE;
            send(2, 4, 0, new byte[6]);

            final Map<String, Object> properties = new LinkedHashMap<String, Object>();
            // The server version, capabilities and mode are fixed values here rather than the
            // values a real server would report about itself.
            properties.put("fmsVer", "FMS/3,5,7,7009");
            properties.put("capabilities", 31.0);
            properties.put("mode", 1.0);
            final Map<String, Object> result = info("status", "NetConnection.Connect.Success", "Connection succeeded.");
            result.put("objectEncoding", amf3 ? 3.0 : 0.0);
            final String tokenPassword = tokenApps.get(app);
            if (tokenPassword != null) {
                final byte[] text = new byte[8];
                random.nextBytes(text);
                token = hex(text);
                result.put("secureToken", encryptSecureToken(token, tokenPassword));
            }
            connected = true;
            command(20, 3, 0, "_result", id, properties, result);
        }

        /** A _result or _error: name, id, null command object, the value (an array: its elements). */
        private void reply(int type, int streamId, String name, double id, Object value) throws IOException {
            command(type, 3, streamId, name, id, null, value instanceof Object[] ? (Object[]) value : new Object[] {value});
        }

        /** A command: name, transaction id, command object, then the values. */
        private void command(int type, int csid, int streamId, String name, double id, Object commandObject,
                Object... values) throws IOException {
            final StandInAmf.Writer writer = new StandInAmf.Writer(type == 17);
            if (type == 17) writer.writeByte(0);
            writer.writeAmf0(name).writeAmf0(id).writeValue(commandObject);
            for (final Object value : values) writer.writeValue(value);
            log(socket.getPort() + " -> " + name + "#" + id + " " + commandObject + " " + Arrays.deepToString(values));
            send(csid, type, streamId, writer.toByteArray());
        }

        void sendSharedObject(int type, SharedState so, List<Event> events) throws IOException {
            final StandInAmf.Writer writer = new StandInAmf.Writer(type == 16);
            if (type == 16) writer.writeByte(0);
            writer.writeUtf(so.name).writeInt(so.version).writeInt(so.persistent ? 2 : 0).writeInt(0);
            for (final Event event : events) {
                final StandInAmf.Writer data = new StandInAmf.Writer(type == 16);
                if (event.type == 6) {
                    data.writeAmf0(event.name);
                    for (final Object arg : (List<?>) event.value) data.writeValue(arg);
                } else if (event.name != null) {
                    data.writeUtf(event.name);
                    if (event.type == 4) data.writeValue(event.value);
                }
                final byte[] bytes = data.toByteArray();
                writer.writeByte(event.type).writeInt(bytes.length);
                for (final byte b : bytes) writer.writeByte(b);
            }
            send(4, type, 0, writer.toByteArray());
        }

        /** One message: a type 0 chunk header, then type 3 headers between the chunks. */
        private synchronized void send(int csid, int type, int streamId, byte[] payload) throws IOException {
            // Timestamps are cut to 24 bits and the extended timestamp field is never written, so
            // they wrap after 2^24 ms, about 4.66 hours; RTMP carries longer times in the extended
            // field.
            final int time = (int) (System.currentTimeMillis() - start) & 0xFFFFFF;
            out.write(csid);
            out.write(new byte[] {(byte) (time >> 16), (byte) (time >> 8), (byte) time,
                    (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, (byte) type,
                    (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)});
            for (int offset = 0; offset < payload.length; offset += outChunkSize) {
                if (offset > 0) out.write(0xC0 | csid);
                out.write(payload, offset, Math.min(outChunkSize, payload.length - offset));
            }
            out.flush();
        }
    }

    private static byte[] int32(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    private static int readInt(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }
}
