package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTMP protocol layer over a {@link Transport}: the handshake, the chunk streams of both
 * directions, and the messages of every type, reported to the {@link Connection.ConnectionListener}.
 * <p>
 * Incoming chunks are read on the transport's thread in {@link #onStream}; a message is reported
 * once its last chunk is in. Outgoing messages are written whole, one at a time.
 * </p>
 * <p>
 * Chunk streams of outgoing messages: 2 for protocol and user control messages, 3 for commands
 * and shared object messages on stream 0; for message stream s, 4s + 4 for its commands and data
 * messages, 4s + 5 for audio, 4s + 6 for video and 4s + 7 for aggregates.
 * </p>
 */
public final class RtmpProtocolHandler implements Connection, Transport.TransportListener {

    /**
     * What the handler holds for the server's checks: {@link #buffer} is the answer to a SWF
     * verification request (user control 26), null when nothing is configured to verify.
     */
    public static final class Holder {
        public byte[] buffer = null;
    }

    /**
     * The header state of one chunk stream, and the message being read on it.
     */
    static final class ChunkState {
        final Frame.FrameHeader header = new Frame.FrameHeader();
        boolean extended = false;
        boolean reading = false;
        byte[] payload = null;
        int received = 0;
    }

    /**
     * What has been received on one message stream: the time stamp of the last media message, the
     * first and last time stamps of audio and video, when the first of each arrived, and the video
     * frame count.
     */
    static final class StreamFigures {
        boolean firstFrame = true;
        long lastMedia = 0;
        long firstAudio = -1;
        long lastAudio = 0;
        long audioStart = 0;
        long firstVideo = -1;
        long lastVideo = 0;
        long videoStart = 0;
        int videoFrames = 0;
    }

    private static final int HANDSHAKE_SIZE = 1536;

    private final Holder holder = new Holder();

    private final Object writeLock = new Object();

    private final Map<Integer, ChunkState> inStates = new HashMap<Integer, ChunkState>();

    private final Map<Integer, ChunkState> outStates = new HashMap<Integer, ChunkState>();

    private final Map<Integer, StreamFigures> figures = new ConcurrentHashMap<Integer, StreamFigures>();

    private final byte[] headerBytes = new byte[18];

    private final int sndBufSize;

    private int handshakeTimeout = 10;

    private int inactivityTimeout = -1;

    private int maxRtmpPacketSize = -1;

    private boolean absoluteTimestamps = false;

    private boolean firstRtimeToZero = false;

    private IObjectCreator objectCreator = null;

    private NetworkStats.StatsListener statsListener = null;

    private volatile ConnectionListener listener = new ConnectionAdapter();

    private Transport transport = null;

    private NetworkStats monitor = new TrafficMonitor();

    /**
     * True for the plain socket, whose streams count no protocol bytes: the handler counts them.
     */
    private boolean countProtocol = false;

    private InetAddress remoteAddress = null;

    private OutputStream output = null;

    private volatile boolean closed = false;

    private volatile boolean opened = false;

    /**
     * True while a message is written. An upload limit may hold the writer in the write lock for
     * long; the read side then leaves the flush to it rather than wait for the lock.
     */
    private volatile boolean writing = false;

    private volatile int inChunkSize = 128;

    private int outChunkSize = 128;

    private byte[] handshakeBytes = new byte[2 * HANDSHAKE_SIZE + 1];

    private int handshakeLength = 0;

    private byte[] readBuffer;

    private int buffered = 0;

    private volatile byte[] nextReadBuffer = null;

    private volatile long lastReadTime = 0;

    private volatile long readPackets = 0;

    private volatile long writtenPackets = 0;

    private volatile long sentBytes = 0;

    private volatile long acknowledgedBytes = 0;

    public RtmpProtocolHandler(int rcvBufSize, int sndBufSize) {
        this.readBuffer = new byte[Math.max(rcvBufSize, 1024)];
        this.sndBufSize = Math.max(sndBufSize, 1024);
    }

    /**
     * @param seconds how long the handshake may take; 0 or less for no limit
     */
    public void setHandshakeTimeout(int seconds) {
        this.handshakeTimeout = seconds;
    }

    /**
     * @param seconds how long the server may send nothing before the connection is closed; 0 or
     *            less for no limit
     */
    public void setInactivityTimeout(int seconds) {
        this.inactivityTimeout = seconds;
    }

    /**
     * @param size the largest incoming message kept; a longer one is skipped and reported to
     *            onFrameError. 0 or less for no limit.
     */
    public void setMaxRtmpPacketSize(int size) {
        this.maxRtmpPacketSize = size;
    }

    /**
     * With true, incoming audio and video carry their absolute time stamp as rtime too; otherwise
     * rtime is the time since the previous audio, video or aggregate message of the stream (of
     * either type, whatever chunk streams carry them), which for the first is its time stamp.
     */
    public void setMediaStreamAbsoluteTimestamp(boolean absolute) {
        this.absoluteTimestamps = absolute;
    }

    /**
     * With true, the first audio or video message of each stream gets rtime 0.
     */
    public void setFirstMediaFrameRtimeToZero(boolean zero) {
        this.firstRtimeToZero = zero;
    }

    public void setObjectCreator(IObjectCreator objectCreator) {
        this.objectCreator = objectCreator;
    }

    /**
     * The listener of the transport's traffic monitor; set on the monitor by attachTransport.
     */
    public void setStatsListener(NetworkStats.StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    public Holder getHolder() {
        return this.holder;
    }

    // -------------------------------------------------------------------------
    // Connection
    // -------------------------------------------------------------------------

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = (null == listener) ? new ConnectionAdapter() : listener;
    }

    @Override
    public void attachTransport(Transport transport) throws IOException {
        this.transport = transport;
        this.monitor = transport.getTrafficMonitor();
        this.countProtocol = transport instanceof SocketConnection;

        if (null != this.statsListener) {
            this.monitor.addListener(this.statsListener);
        }
        this.applyUploadLimit();

        transport.setListener(this);
    }

    /**
     * Runs the handshake over the transport's streams, then opens the transport. The arguments
     * are not read: what the handshake needs is in the transport's connect parameters.
     */
    @Override
    public void sendConnect(boolean version, Map<String, Object> connectParams) throws IOException {
        try {
            this.handshake();
        } catch (Exception e) {
            // The transport is not open, so its close would not reach the socket.
            SocketUtils.closeAll(null, this.transport.getInput(), this.transport.getOutput());
            HandshakeUtil.throwHandshakeFailure(e);
        }

        synchronized (this.writeLock) {
            this.transport.open();
            this.output = new BufferedOutputStream(this.transport.getOutput(), this.sndBufSize);
            this.lastReadTime = SocketUtils.monotonicMillis();
            this.opened = true;
        }
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        return ProtocolLayerInfoFactory.createLayerInfo(this.monitor, this.readPackets, this.writtenPackets);
    }

    @Override
    public InetAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public NetworkStats getTrafficMonitor() {
        return this.monitor;
    }

    /**
     * The audio buffered on a stream, in ms: the time the received audio spans, less the time
     * passed since its first message arrived; 0 when that is negative or nothing came.
     */
    @Override
    public int getAudioBufferLength(int streamId) {
        final StreamFigures f = this.figures.get(streamId);
        if (null == f || f.firstAudio < 0) {
            return 0;
        }
        return (int) Math.max(0, (f.lastAudio - f.firstAudio) - (SocketUtils.monotonicMillis() - f.audioStart));
    }

    /**
     * The video buffered on a stream, in ms, counted as for audio.
     */
    @Override
    public int getVideoBufferLength(int streamId) {
        final StreamFigures f = this.figures.get(streamId);
        if (null == f || f.firstVideo < 0) {
            return 0;
        }
        return (int) Math.max(0, (f.lastVideo - f.firstVideo) - (SocketUtils.monotonicMillis() - f.videoStart));
    }

    /**
     * The number of video messages received on a stream.
     */
    @Override
    public int getFrameCount(int streamId) {
        final StreamFigures f = this.figures.get(streamId);
        return (null == f) ? 0 : f.videoFrames;
    }

    /**
     * The bytes of chunks sent and not yet acknowledged: those sent less the peer's last
     * Acknowledgement (a 32-bit count that wraps).
     */
    @Override
    public int getUnacknowledgedBytes() {
        return (int) ((this.sentBytes - this.acknowledgedBytes) & 0xFFFFFFFFL);
    }

    /**
     * Sends Set Chunk Size; the size applies to what is sent after {@link #setOutgoingChunkSize}.
     */
    @Override
    public void sendChunkSize(int chunkSize) throws IOException {
        this.sendProtocolControl(1, chunkSize, -1);
    }

    /**
     * Sends Acknowledgement with the number of bytes received.
     */
    @Override
    public void sendAcknowledgement(long receivedBytes) throws IOException {
        this.sendProtocolControl(3, (int) receivedBytes, -1);
    }

    /**
     * Sends a user control message.
     */
    @Override
    public void sendControl(ControlMessage controlMessage) throws IOException {
        this.writeFrame(2, new PacketPayload(new Frame.FrameHeader(0, 0, 4, 0, 0), controlMessage));
    }

    /**
     * Sends Window Acknowledgement Size.
     */
    @Override
    public void sendWindowAcknowledgementSize(int windowSize) throws IOException {
        this.sendProtocolControl(5, windowSize, -1);
    }

    @Override
    public void sendAudio(int streamIndex, int streamId, MediaData packet) throws IOException {
        this.sendMedia(4 * streamId + 5, 8, streamId, packet);
    }

    @Override
    public void sendVideo(int streamIndex, int streamId, MediaData packet) throws IOException {
        this.sendMedia(4 * streamId + 6, 9, streamId, packet);
    }

    /**
     * Sends FLV tags as an aggregate message.
     */
    @Override
    public void sendAggregate(int streamIndex, int streamId, MediaData packet) throws IOException {
        this.sendMedia(4 * streamId + 7, 22, streamId, packet);
    }

    /**
     * Sends what needs no reply: on stream 0 a command (transaction id 0), on a stream a data
     * message.
     */
    @Override
    public void sendNotify(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
        if (0 == streamId) {
            this.sendInvoke(streamIndex, streamId, cmdMessage, encoding);
            return;
        }

        final boolean amf3 = ObjectEncoding.AMF3 == encoding;
        final ByteArrayOutputStream body = newBody(amf3);
        AmfReader.writeData(body, cmdMessage, new AmfContext(), encoding);
        this.sendBody(4 * streamId + 4, amf3 ? 15 : 18, streamId, body);
    }

    /**
     * Sends a shared object message on stream 0.
     */
    @Override
    public void sendMessage(Message msg, ObjectEncoding encoding) throws IOException {
        final boolean amf3 = ObjectEncoding.AMF3 == encoding;
        final ByteArrayOutputStream body = newBody(amf3);
        AmfReader.writeMessage(body, msg, new AmfContext(), encoding);
        this.sendBody(3, amf3 ? 16 : 19, 0, body);
    }

    /**
     * Sends a command, with its transaction id, on the given stream (the second argument).
     */
    @Override
    public void sendInvoke(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
        final boolean amf3 = ObjectEncoding.AMF3 == encoding;
        final ByteArrayOutputStream body = newBody(amf3);
        AmfReader.writeCommand(body, cmdMessage, new AmfContext(), encoding);
        this.sendBody((0 == streamId) ? 3 : 4 * streamId + 4, amf3 ? 17 : 20, streamId, body);
    }

    /**
     * null closes the connection; any other text goes to the listener's onLogf.
     */
    @Override
    public void closeOrLog(String logMessage) {
        if (null == logMessage) {
            this.close();
        } else {
            this.listener.onLogf(logMessage);
        }
    }

    /**
     * Sends Set Peer Bandwidth, limit type dynamic.
     */
    @Override
    public void sendPeerBandwidth(int bandwidth) {
        try {
            this.sendProtocolControl(6, bandwidth, 2);
        } catch (IOException e) {
            this.listener.onError("Failed to send 'SetPeerBandwidth'", e);
        }
    }

    /**
     * Applies the incoming chunk size (the server's Set Chunk Size).
     */
    @Override
    public void setIncomingChunkSize(int chunkSize) {
        this.inChunkSize = chunkSize;
    }

    /**
     * Applies the outgoing chunk size announced with {@link #sendChunkSize}.
     */
    @Override
    public void setOutgoingChunkSize(int chunkSize) {
        synchronized (this.writeLock) {
            this.outChunkSize = chunkSize;
        }
    }

    /**
     * Takes the given array as the receive buffer when it is the larger one.
     */
    @Override
    public void setReceiveBuffer(byte[] buffer) {
        this.nextReadBuffer = buffer;
    }

    // -------------------------------------------------------------------------
    // TransportListener
    // -------------------------------------------------------------------------

    @Override
    public void onAddress(InetAddress address) {
        this.remoteAddress = address;
    }

    /**
     * Reads length bytes (none when input is null) and reports every message they complete; then
     * gives the clock ticks and checks the inactivity timeout.
     */
    @Override
    public void onStream(InputStream input, int length) {
        if (this.closed) {
            return;
        }

        final long now = SocketUtils.monotonicMillis();
        this.takeReadBuffer();

        try {
            for (int left = (null == input) ? 0 : length; left > 0;) {
                if (this.buffered == this.readBuffer.length) {
                    this.growReadBuffer(Math.max(2 * this.readBuffer.length, this.inChunkSize + 18));
                }

                final int count = input.read(this.readBuffer, this.buffered, Math.min(left, this.readBuffer.length - this.buffered));
                if (count < 0) {
                    this.lose("Connection is lost: the server closed it");
                    return;
                }

                left -= count;
                this.buffered += count;
                this.lastReadTime = now;
                this.listener.onBytesIn(now);
                if (this.countProtocol) {
                    ((TrafficMonitor) this.monitor).addProtocolIn(count);
                }

                this.parse();
                if (this.closed) {
                    return;
                }
            }

            // Every tick flushes: the HTTP tunnel sends its idle requests, which fetch what the
            // server has, on flush. A message being written flushes anyway.
            if (!this.writing) {
                synchronized (this.writeLock) {
                    if (null != this.output && !this.closed) {
                        this.output.flush();
                    }
                }
            }
        } catch (IOException e) {
            if (this.closed) {
                // close() on another thread closed the socket under this read
                return;
            }
            this.closed = true;
            this.transport.close();
            this.listener.onError("Failed to read from " + this.transport, e);
            return;
        }

        this.applyUploadLimit();
        this.listener.onTick(now);
        this.listener.onBufferedBytes(now, this.buffered);

        if (this.opened && this.inactivityTimeout > 0 && now - this.lastReadTime > this.inactivityTimeout * 1000L) {
            this.listener.onInactivityTimeout(this.inactivityTimeout * 1000);
            this.lose(SocketUtils.inactivityMessage(this.inactivityTimeout * 1000));
        }
    }

    /**
     * null: the transport closed; a message: the transport lost the connection.
     */
    @Override
    public void onClosed(String error) {
        if (this.closed) {
            return;
        }

        if (null == error) {
            this.closed = true;
            this.listener.onConnectionClosed("Connection is closed");
        } else {
            this.lose(error);
        }
    }

    // -------------------------------------------------------------------------
    // Handshake
    // -------------------------------------------------------------------------

    /**
     * C0 and C1 go out together; C2 (S1 echoed) once S0 and S1 are in; the handshake ends with
     * S2. Bytes that follow S2 stay in the receive buffer.
     */
    private void handshake() throws IOException {
        final long deadline = (this.handshakeTimeout > 0) ? SocketUtils.monotonicMillis() + this.handshakeTimeout * 1000L : 0;
        final long start = SocketUtils.monotonicMillis();
        final Map<String, Object> params = this.transport.getConnectParams();

        // RTMPE (C0 6, Diffie-Hellman keys in C1 and S1) puts the two RC4 keystreams in as
        // __encryption_in__ and __encryption_out__ before open.
        final RtmpeHandshake rtmpe = (null != params.get("__use_encryption__")) ? new RtmpeHandshake() : null;
        final int version = (null != rtmpe) ? 6 : 3;

        // C0 is the version; C1 is time 0, zero, then random bytes.
        final byte[] c0c1 = (null != rtmpe) ? rtmpe.request() : HandshakeUtil.randomBytesFrom(1 + HANDSHAKE_SIZE, 9);
        c0c1[0] = (byte) version;
        this.writeHandshake(c0c1);

        this.readHandshake(1 + HANDSHAKE_SIZE, deadline);
        if (version != this.handshakeBytes[0]) {
            throw new IOException("Unsupported RTMP version " + (this.handshakeBytes[0] & 0xFF));
        }

        // C2 echoes S1, with the time S1 was read in its second field; RTMPE signs it instead.
        final byte[] c2 = (null != rtmpe) ? rtmpe.response(this.handshakeBytes, 1, params) : ByteIo.copyBytes(this.handshakeBytes, 1, HANDSHAKE_SIZE);
        if (null == rtmpe) {
            ByteIo.writeUint32(c2, 4, (int) (SocketUtils.monotonicMillis() - start));
        }
        this.writeHandshake(c2);

        this.readHandshake(1 + 2 * HANDSHAKE_SIZE, deadline);

        this.buffered = this.handshakeLength - (1 + 2 * HANDSHAKE_SIZE);
        if (this.buffered > this.readBuffer.length) {
            this.readBuffer = new byte[this.buffered];
        }
        System.arraycopy(this.handshakeBytes, 1 + 2 * HANDSHAKE_SIZE, this.readBuffer, 0, this.buffered);
        this.handshakeBytes = null;
    }

    private void writeHandshake(byte[] bytes) throws IOException {
        final OutputStream out = this.transport.getOutput();
        out.write(bytes, 0, bytes.length);
        out.flush();
        if (this.countProtocol) {
            ((TrafficMonitor) this.monitor).addProtocolOut(bytes.length);
        }
    }

    /**
     * Reads until the handshake bytes number at least needed, taking whole what a stream says is
     * available. The tunnel transports answer each request with a new response, so the input is
     * asked for again whenever nothing is available; a stream that ends at once is a response
     * already read, unless the transport gives the same stream again.
     */
    private void readHandshake(int needed, long deadline) throws IOException {
        InputStream in = this.transport.getInput();

        while (this.handshakeLength < needed) {
            final int available = in.available();

            if (available > 0) {
                if (this.handshakeBytes.length < this.handshakeLength + available) {
                    final byte[] bigger = new byte[this.handshakeLength + available];
                    System.arraycopy(this.handshakeBytes, 0, bigger, 0, this.handshakeLength);
                    this.handshakeBytes = bigger;
                }

                int count = 0;
                while (count < available) {
                    final int n = in.read(this.handshakeBytes, this.handshakeLength + count, available - count);
                    if (n < 0) {
                        break;
                    }
                    count += n;
                }

                this.handshakeLength += count;
                if (this.countProtocol) {
                    ((TrafficMonitor) this.monitor).addProtocolIn(count);
                }
                if (count < available) {
                    if (this.transport.getInput() == in) {
                        throw new EOFException("The server closed the connection");
                    }
                    in = this.transport.getInput();
                }
                continue;
            }

            if (deadline > 0 && SocketUtils.monotonicMillis() > deadline) {
                throw new IOException("Timeout expired (" + this.handshakeTimeout + "s)");
            }

            ThreadUtils.sleep(10);
            this.transport.getOutput().flush();
            in = this.transport.getInput();
        }
    }

    // -------------------------------------------------------------------------
    // Reading
    // -------------------------------------------------------------------------

    private void takeReadBuffer() {
        final byte[] next = this.nextReadBuffer;
        if (null != next) {
            this.nextReadBuffer = null;
            if (next.length > this.readBuffer.length && next.length >= this.buffered) {
                System.arraycopy(this.readBuffer, 0, next, 0, this.buffered);
                this.readBuffer = next;
            }
        }
    }

    private void growReadBuffer(int size) {
        final byte[] bigger = new byte[size];
        System.arraycopy(this.readBuffer, 0, bigger, 0, this.buffered);
        this.readBuffer = bigger;
    }

    /**
     * Takes every whole chunk from the receive buffer and keeps the rest at its start.
     */
    private void parse() {
        int pos = 0;
        for (int used = this.readChunk(pos); used > 0; used = this.readChunk(pos)) {
            pos += used;
            if (this.closed) {
                return;
            }
        }

        System.arraycopy(this.readBuffer, pos, this.readBuffer, 0, this.buffered - pos);
        this.buffered -= pos;
    }

    /**
     * Reads one chunk at pos: basic header (1 to 3 bytes), message header (format 0: 11 bytes,
     * 1: 7, 2: 3, 3: none), extended time stamp, then up to a chunk size of payload.
     *
     * @return the chunk's length, 0 when the buffer does not hold all of it yet
     */
    private int readChunk(int pos) {
        final byte[] buf = this.readBuffer;
        final int end = this.buffered;
        if (pos >= end) {
            return 0;
        }

        final int fmt = (buf[pos] & 0xFF) >>> 6;
        int csid = buf[pos] & 0x3F;
        int p = pos + 1;
        if (0 == csid) {
            if (p + 1 > end) {
                return 0;
            }
            csid = 64 + (buf[p] & 0xFF);
            p += 1;
        } else if (1 == csid) {
            if (p + 2 > end) {
                return 0;
            }
            csid = 64 + (buf[p] & 0xFF) + ((buf[p + 1] & 0xFF) << 8);
            p += 2;
        }

        final int headerLength = (0 == fmt) ? 11 : (1 == fmt) ? 7 : (2 == fmt) ? 3 : 0;
        if (p + headerLength > end) {
            return 0;
        }

        ChunkState state = this.inStates.get(csid);
        if (null == state) {
            state = new ChunkState();
            this.inStates.put(csid, state);
        }
        final Frame.FrameHeader header = state.header;

        int time = (fmt < 3) ? ByteIo.readUInt24(buf, p) : header.delta;
        final boolean extended = (fmt < 3) ? (0xFFFFFF == time) : state.extended;
        final int length = (fmt < 2) ? ByteIo.readUInt24(buf, p + 3) : header.length;
        final int m = p;
        p += headerLength;

        if (extended) {
            if (p + 4 > end) {
                return 0;
            }
            time = ByteIo.readUint32(buf, p);
            p += 4;
        }

        // A new header while a message is still being read drops that message.
        final boolean newMessage = !state.reading || fmt < 3;
        final int received = newMessage ? 0 : state.received;
        final int size = Math.min(this.inChunkSize, length - received);
        if (p + size > end) {
            return 0;
        }

        if (newMessage) {
            switch (fmt) {
                case 0:
                    header.timestamp = time;
                    header.type = buf[m + 6] & 0xFF;
                    header.streamId = readIntLe(buf, m + 7);
                    break;
                case 1:
                    header.timestamp += time;
                    header.type = buf[m + 6] & 0xFF;
                    break;
                default:
                    header.timestamp += time;
            }
            header.fmt = fmt;
            header.delta = time;
            header.length = length;
            state.extended = extended;
            state.reading = true;
            state.received = 0;
            state.payload = (this.maxRtmpPacketSize > 0 && length > this.maxRtmpPacketSize) ? null : new byte[length];
            this.listener.onChunkHeader(header);
        }

        if (null != state.payload) {
            System.arraycopy(buf, p, state.payload, state.received, size);
        }
        state.received += size;

        if (state.received == header.length) {
            state.reading = false;
            final byte[] payload = state.payload;
            state.payload = null;
            this.readPackets++;

            if (null == payload) {
                this.listener.onFrameError(csid, header.type, header.streamId, null,
                        new IOException("Message of " + header.length + " bytes is over the limit of " + this.maxRtmpPacketSize));
            } else {
                this.dispatch(csid, state, payload);
            }
        }

        return p + size - pos;
    }

    private void dispatch(int csid, ChunkState state, byte[] body) {
        final Frame.FrameHeader header = state.header;
        final int type = header.type;
        final int streamId = header.streamId;

        try {
            switch (type) {
                case 1:
                    this.listener.onSetChunkSize(csid, ByteIo.readUint32(body, 0) & 0x7FFFFFFF);
                    break;
                case 2: {
                    final int abortedId = ByteIo.readUint32(body, 0);
                    final ChunkState aborted = this.inStates.get(abortedId);
                    if (null != aborted) {
                        aborted.reading = false;
                        aborted.payload = null;
                    }
                    this.listener.onAbortMessage(type, abortedId);
                    break;
                }
                case 3:
                    this.acknowledgedBytes = ByteIo.readUint32(body, 0) & 0xFFFFFFFFL;
                    this.listener.onAcknowledgement(csid, this.acknowledgedBytes);
                    break;
                case 4:
                    this.onUserControl(csid, body);
                    break;
                case 5:
                    this.listener.onWindowAcknowledgementSize(csid, ByteIo.readUint32(body, 0));
                    break;
                case 6:
                    this.listener.onSetPeerBandwidth((body.length > 4) ? body[4] & 0xFF : 2, ByteIo.readUint32(body, 0));
                    break;
                case 8:
                    this.listener.onAudioData(csid, streamId, this.media(state, body));
                    break;
                case 9:
                    this.listener.onVideoData(csid, streamId, this.media(state, body));
                    break;
                case 22:
                    this.listener.onAggregateMessage(csid, streamId, this.media(state, body));
                    break;
                case 15:
                case 18:
                    this.listener.onNotify(csid, streamId, AmfReader.readData(amfBody(body, 15 == type), new AmfContext(), this.objectCreator));
                    break;
                case 16:
                case 19:
                    this.listener.onMessage(streamId, AmfReader.readMessage(amfBody(body, 16 == type), new AmfContext(), this.objectCreator));
                    break;
                case 17:
                case 20: {
                    final CommandMessage command = AmfReader.readCommand(amfBody(body, 17 == type), new AmfContext(), this.objectCreator);
                    if (0 == streamId) {
                        this.listener.onInvoke(csid, streamId, command);
                    } else {
                        this.listener.onStreamInvoke(csid, streamId, command);
                    }
                    break;
                }
                default:
                    this.listener.onFrameError(csid, type, streamId, body, null);
            }
        } catch (Exception e) {
            this.listener.onFrameError(csid, type, streamId, body, e);
        }
    }

    /**
     * A user control message: the event type, then the stream id (or the event's value) and a
     * second value when the body holds them.
     */
    private void onUserControl(int csid, byte[] body) {
        final int type = ByteIo.readUint16(body, 0);
        final int value = (body.length >= 6) ? ByteIo.readUint32(body, 2) : 0;
        final ControlMessage event = (body.length >= 10) ? new ControlMessage(type, value, ByteIo.readUint32(body, 6)) : new ControlMessage(type, value);

        // Stream Begin starts the stream's figures afresh.
        if (0 == type) {
            this.figures.remove(value);
        }

        this.listener.onControlMessage(csid, event);
    }

    /**
     * Audio, video or an aggregate as MediaData, with its time stamp and rtime, counted in the
     * stream's figures.
     */
    private MediaData media(ChunkState state, byte[] body) {
        final long timestamp = state.header.timestamp & 0xFFFFFFFFL;

        StreamFigures f = this.figures.get(state.header.streamId);
        if (null == f) {
            f = new StreamFigures();
            this.figures.put(state.header.streamId, f);
        }
        int rtime = this.absoluteTimestamps ? (int) timestamp : (int) (timestamp - f.lastMedia);
        f.lastMedia = timestamp;
        if (f.firstFrame) {
            f.firstFrame = false;
            if (this.firstRtimeToZero) {
                rtime = 0;
            }
        }

        if (8 == state.header.type) {
            if (f.firstAudio < 0) {
                f.firstAudio = timestamp;
                f.audioStart = SocketUtils.monotonicMillis();
            }
            f.lastAudio = timestamp;
        } else if (9 == state.header.type) {
            if (f.firstVideo < 0) {
                f.firstVideo = timestamp;
                f.videoStart = SocketUtils.monotonicMillis();
            }
            f.lastVideo = timestamp;
            f.videoFrames++;
        }

        return new ChunkedMediaData(rtime, timestamp, (0 == body.length) ? 0 : body[0] & 0xFF,
                (0 == body.length) ? new ByteArray[0] : new ByteArray[] {new ByteArray(body)});
    }

    /**
     * The AMF part of a body: the AMF3 message types (15, 16, 17) start with a format byte.
     */
    private static InputStream amfBody(byte[] body, boolean amf3) {
        final int skip = (amf3 && body.length > 0) ? 1 : 0;
        return new ByteArrayInputStream(body, skip, body.length - skip);
    }

    private static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    // -------------------------------------------------------------------------
    // Writing
    // -------------------------------------------------------------------------

    private static ByteArrayOutputStream newBody(boolean amf3) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream(256);
        if (amf3) {
            body.write(0);
        }
        return body;
    }

    private void sendBody(int csid, int type, int streamId, ByteArrayOutputStream body) throws IOException {
        this.writeFrame(csid, new MediaDataPayload(new Frame.FrameHeader(0, 0, type, streamId, 0), new MediaDataByteArray(0, 0, 0, new ByteArray(body.toByteArray()))));
    }

    private void sendProtocolControl(int type, int value, int limitType) throws IOException {
        final byte[] body = new byte[(limitType < 0) ? 4 : 5];
        ByteIo.writeUint32(body, 0, value);
        if (limitType >= 0) {
            body[4] = (byte) limitType;
        }
        this.writeFrame(2, new MediaDataPayload(new Frame.FrameHeader(0, 0, type, 0, 0), new MediaDataByteArray(0, 0, 0, new ByteArray(body))));
    }

    /**
     * Media carry their time stamp when it is absolute and not before the previous message of the
     * chunk stream; otherwise rtime is the time since that message.
     */
    private void sendMedia(int csid, int type, int streamId, MediaData data) throws IOException {
        synchronized (this.writeLock) {
            final ChunkState previous = this.outStates.get(csid);
            final long last = (null == previous) ? 0 : previous.header.timestamp & 0xFFFFFFFFL;
            final long timestamp = (data.hasAbsoluteTimestamp() && data.timestamp >= last) ? data.timestamp : last + data.rtime;

            this.writeFrame(csid, new MediaDataPayload(new Frame.FrameHeader((int) Math.max(0, timestamp), 0, type, streamId, 0), data));
        }
    }

    /**
     * Writes a message in chunks. The first chunk's header is the shortest that the chunk
     * stream's previous header allows: format 0 on a new chunk stream, another message stream or
     * a time going back; 1 when type or length differ; 2 when the delta differs or the previous
     * header was format 0; else 3.
     */
    private void writeFrame(int csid, Frame frame) throws IOException {
        synchronized (this.writeLock) {
            if (this.closed || null == this.output) {
                throw new IOException("Connection is not open");
            }

            final Frame.FrameHeader header = frame.header;
            ChunkState state = this.outStates.get(csid);
            if (null == state) {
                state = new ChunkState();
                this.outStates.put(csid, state);
                state.header.fmt = -1;
            }
            final Frame.FrameHeader previous = state.header;

            final int delta = header.timestamp - previous.timestamp;
            final int fmt;
            if (previous.fmt < 0 || header.streamId != previous.streamId || Integer.compareUnsigned(header.timestamp, previous.timestamp) < 0) {
                fmt = 0;
            } else if (header.type != previous.type || header.length != previous.length) {
                fmt = 1;
            } else if (0 == previous.fmt || delta != previous.delta) {
                fmt = 2;
            } else {
                fmt = 3;
            }

            final int time = (0 == fmt) ? header.timestamp : delta;
            final boolean extended = (3 == fmt) ? state.extended : Integer.compareUnsigned(time, 0xFFFFFF) >= 0;

            final byte[] h = this.headerBytes;
            int n = this.basicHeader(fmt, csid);
            if (fmt < 3) {
                ByteIo.writeUInt24(h, n, extended ? 0xFFFFFF : time);
                n += 3;
            }
            if (fmt < 2) {
                ByteIo.writeUInt24(h, n, header.length);
                h[n + 3] = (byte) header.type;
                n += 4;
            }
            if (0 == fmt) {
                h[n] = (byte) header.streamId;
                h[n + 1] = (byte) (header.streamId >>> 8);
                h[n + 2] = (byte) (header.streamId >>> 16);
                h[n + 3] = (byte) (header.streamId >>> 24);
                n += 4;
            }
            if (extended) {
                ByteIo.writeUint32(h, n, time);
                n += 4;
            }

            long total = 0;
            int offset = 0;
            this.writing = true;
            try {
                do {
                    if (offset > 0) {
                        n = this.basicHeader(3, csid);
                        if (extended) {
                            ByteIo.writeUint32(h, n, time);
                            n += 4;
                        }
                    }
                    this.output.write(h, 0, n);

                    final int size = Math.min(this.outChunkSize, header.length - offset);
                    frame.writeTo(this.output, offset, size);
                    offset += size;
                    total += n + size;
                } while (offset < header.length);
                this.output.flush();
            } finally {
                this.writing = false;
            }

            previous.fmt = fmt;
            previous.timestamp = header.timestamp;
            previous.delta = time;
            previous.length = header.length;
            previous.type = header.type;
            previous.streamId = header.streamId;
            state.extended = extended;

            this.writtenPackets++;
            this.sentBytes += total;
            if (this.countProtocol) {
                ((TrafficMonitor) this.monitor).addProtocolOut(total);
            }
        }
    }

    /**
     * Puts the basic header into the header bytes: 1 byte for chunk streams 2 to 63, 2 up to 319,
     * 3 above.
     */
    private int basicHeader(int fmt, int csid) {
        final byte[] h = this.headerBytes;
        if (csid < 64) {
            h[0] = (byte) (fmt << 6 | csid);
            return 1;
        } else if (csid < 320) {
            h[0] = (byte) (fmt << 6);
            h[1] = (byte) (csid - 64);
            return 2;
        } else {
            h[0] = (byte) (fmt << 6 | 1);
            h[1] = (byte) (csid - 64);
            h[2] = (byte) ((csid - 64) >>> 8);
            return 3;
        }
    }

    // -------------------------------------------------------------------------

    private void applyUploadLimit() {
        if (this.monitor instanceof TrafficMonitor) {
            ((TrafficMonitor) this.monitor).setMaxUploadBandwidth(SocketUtils.intOr(this.transport.getConnectParams().get("maxUploadBandwidth"), -1));
        }
    }

    private void close() {
        synchronized (this.writeLock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // A socket transport closes its socket on its next poll, which a stopped scheduler
            // never runs: closing its output closes the socket now.
            if (this.opened) {
                try {
                    this.transport.getOutput().close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        if (null != this.transport) {
            this.transport.close();
        }
    }

    private void lose(String message) {
        this.close();
        this.listener.onConnectionClosed(message);
    }
}
