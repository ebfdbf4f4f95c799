/*
 * Implements Connection with methods that keep no state besides one monitor, so a holder may call
 * any of them in any order, as often as it likes, with no effect and no exception; nothing here
 * reaches a network.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * What a closed client holds: every call does nothing, and every query answers empty (zero, null,
 * empty figures, a monitor that counts nothing of a connection).
 */
public final class DefaultProtocolHandler implements Connection {

    /**
     * Created once per handler, so every getTrafficMonitor call returns this same object and a
     * listener added to it stays on it; nothing in this class feeds it traffic.
     */
    private final NetworkStats trafficMonitor = new TrafficMonitor();

    @Override
    public void setListener(ConnectionListener listener) {
    }

    /**
     * The transport is neither kept nor given this handler as its listener, so nothing it reads
     * arrives here.
     */
    @Override
    public void attachTransport(Transport transport) throws IOException {
    }

    /**
     * No handshake runs and no IOException is thrown, so a connect through this handler returns at
     * once without opening anything.
     */
    @Override
    public void sendConnect(boolean version, Map<String, Object> connectParams) throws IOException {
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        // A new object on each call, so callers never share one.
        return new ProtocolLayerInfo();
    }

    @Override
    public InetAddress getRemoteAddress() {
        // Callers get null here and must check for it before using the address.
        return null;
    }

    @Override
    public NetworkStats getTrafficMonitor() {
        return this.trafficMonitor;
    }

    @Override
    public int getAudioBufferLength(int streamId) {
        return 0;
    }

    @Override
    public int getVideoBufferLength(int streamId) {
        return 0;
    }

    @Override
    public int getFrameCount(int streamId) {
        return 0;
    }

    @Override
    public int getUnacknowledgedBytes() {
        // Nothing is ever sent, so nothing waits for an acknowledgement.
        return 0;
    }

    @Override
    public void sendChunkSize(int chunkSize) throws IOException {
    }

    @Override
    public void sendAcknowledgement(long receivedBytes) throws IOException {
    }

    @Override
    public void sendControl(ControlMessage controlMessage) throws IOException {
    }

    @Override
    public void sendWindowAcknowledgementSize(int windowSize) throws IOException {
    }

    @Override
    public void sendAudio(int streamIndex, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendVideo(int streamIndex, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendAggregate(int streamIndex, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendNotify(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
    }

    @Override
    public void sendMessage(Message msg, ObjectEncoding encoding) throws IOException {
    }

    @Override
    public void sendInvoke(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
    }

    /**
     * Unlike a live handler, a null message closes nothing and any other text is not logged.
     */
    @Override
    public void closeOrLog(String logMessage) {
    }

    @Override
    public void sendPeerBandwidth(int bandwidth) {
    }

    @Override
    public void setIncomingChunkSize(int chunkSize) {
    }

    @Override
    public void setOutgoingChunkSize(int chunkSize) {
    }

    /**
     * The array is not kept, so the caller may go on using it.
     */
    @Override
    public void setReceiveBuffer(byte[] buffer) {
    }
}
