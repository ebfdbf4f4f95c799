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

    private final NetworkStats trafficMonitor = new TrafficMonitor();

    @Override
    public void setListener(ConnectionListener listener) {
    }

    @Override
    public void attachTransport(Transport transport) throws IOException {
    }

    @Override
    public void sendConnect(boolean version, Map<String, Object> connectParams) throws IOException {
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        return new ProtocolLayerInfo();
    }

    @Override
    public InetAddress getRemoteAddress() {
        return null;
    }

    @Override
    public NetworkStats getTrafficMonitor() {
        return this.trafficMonitor;
    }

    @Override
    public int createStream(int streamId) {
        return 0;
    }

    @Override
    public int getStreamTime(int streamId) {
        return 0;
    }

    @Override
    public int getStreamBytes(int streamId) {
        return 0;
    }

    @Override
    public int getChunkSize() {
        return 0;
    }

    @Override
    public void setChunkSize(int chunkSize) throws IOException {
    }

    @Override
    public void setWindowSize(long windowSize) throws IOException {
    }

    @Override
    public void sendControl(ControlMessage controlMessage) throws IOException {
    }

    @Override
    public void setPeerBandwidth(int bandwidth) throws IOException {
    }

    @Override
    public void sendAudio(int timestamp, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendVideo(int timestamp, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendData(int timestamp, int streamId, MediaData packet) throws IOException {
    }

    @Override
    public void sendInvoke(int callbackId, int timestamp, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
    }

    @Override
    public void sendMessage(Message msg, ObjectEncoding encoding) throws IOException {
    }

    @Override
    public void sendNotify(int dataType, int timestamp, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException {
    }

    @Override
    public void logMessage(String logMessage) {
    }

    @Override
    public void setAckWindow(int windowSize) {
    }

    @Override
    public void setPeerWindow(int windowSize) {
    }

    @Override
    public void setLimitType(int limitType) {
    }

    @Override
    public void sendRaw(byte[] data) {
    }
}
