package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * A Transport is attached through attachTransport, and events are reported to the listener given
 * through setListener.
 */
public interface Connection {

	/**
	 * Receives every event the connection reports. An implementer must supply all of these
	 * methods.
	 */
	public interface ConnectionListener {
		void onBytesOut(long bytes);
		void onStreamBytes(long streamId, long bytes);
		void onBytesIn(long bytes);
		void onBufferedBytes(long buffered, long window);
		void onChunkHeader(Frame.FrameHeader header);
		void onStreamEvent(int eventType, int streamId);
		void onStreamUpdate(int controlType, int streamId);
		void onTimestamp(int streamId, long timestamp);
		void onControlMessage(int eventType, ControlMessage event);
		void onPeerBandwidth(int limitType, int bandwidth);
		void onWindowSize(int streamId, int window);
		void onAudioData(int streamId, int time, MediaData data);
		void onVideoData(int streamId, int time, MediaData data);
		void onDataMessage(int dataType, int streamId, MediaData message);
		void onInvokeResult(int streamId, int callbackId, CommandMessage result);
		void onMessage(int messageType, Message message);
		void onInvoke(int messageType, int callbackId, CommandMessage command);
		void onNotify(int messageType, int callbackId, CommandMessage command);
		void onMessageReply(int messageType, Message message);
		void onInvokeError(int invokeType, int transactionId, CommandMessage message);
		void onFrameError(int frameType, int chunkId, int timestamp, byte[] data, Exception cause);
		void onClose(int errorLevel);
		void onError(String message, Exception cause);
		void onLog(String message);
		void onLogf(String format, Object... args);
		void onErrorCode(int errorCode, String message, Exception cause);
	}

	/**
	 * Every method is an empty no-op. Extend it and override only the events needed.
	 */
	public static class ConnectionAdapter implements ConnectionListener {
		@Override
		public void onBytesOut(long bytes) {}
		@Override
		public void onStreamBytes(long streamId, long bytes) {}
		@Override
		public void onBytesIn(long bytes) {}
		@Override
		public void onBufferedBytes(long buffered, long window) {}
		@Override
		public void onChunkHeader(Frame.FrameHeader header) {}
		@Override
		public void onStreamEvent(int eventType, int streamId) {}
		@Override
		public void onStreamUpdate(int controlType, int streamId) {}
		@Override
		public void onTimestamp(int streamId, long timestamp) {}
		@Override
		public void onControlMessage(int eventType, ControlMessage event) {}
		@Override
		public void onPeerBandwidth(int limitType, int bandwidth) {}
		@Override
		public void onWindowSize(int streamId, int window) {}
		@Override
		public void onAudioData(int streamId, int time, MediaData data) {}
		@Override
		public void onVideoData(int streamId, int time, MediaData data) {}
		@Override
		public void onDataMessage(int dataType, int streamId, MediaData message) {}
		@Override
		public void onInvokeResult(int streamId, int callbackId, CommandMessage result) {}
		@Override
		public void onMessage(int messageType, Message message) {}
		@Override
		public void onInvoke(int messageType, int callbackId, CommandMessage command) {}
		@Override
		public void onNotify(int messageType, int callbackId, CommandMessage command) {}
		@Override
		public void onMessageReply(int messageType, Message message) {}
		@Override
		public void onInvokeError(int invokeType, int transactionId, CommandMessage message) {}
		@Override
		public void onFrameError(int frameType, int chunkId, int timestamp, byte[] data, Exception cause) {}
		@Override
		public void onClose(int errorLevel) {}
		@Override
		public void onError(String message, Exception cause) {}
		@Override
		public void onLog(String message) {}
		@Override
		public void onLogf(String format, Object... args) {}
		@Override
		public void onErrorCode(int errorCode, String message, Exception cause) {}
	}

	void setListener(ConnectionListener listener);
	void attachTransport(Transport transport) throws IOException;
	void sendConnect(boolean version, Map<String, Object> connectParams) throws IOException;
	ProtocolLayerInfo getLayerInfo();
	InetAddress getRemoteAddress();
	NetworkStats getTrafficMonitor();
	int createStream(int streamId);
	int getStreamTime(int streamId);
	int getStreamBytes(int streamId);
	int getChunkSize();
	void setChunkSize(int chunkSize) throws IOException;
	void setWindowSize(long windowSize) throws IOException;
	void sendControl(ControlMessage controlMessage) throws IOException;
	void setPeerBandwidth(int bandwidth) throws IOException;
	void sendAudio(int timestamp, int streamId, MediaData packet) throws IOException;
	void sendVideo(int timestamp, int streamId, MediaData packet) throws IOException;
	void sendData(int timestamp, int streamId, MediaData packet) throws IOException;
	void sendInvoke(int callbackId, int timestamp, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException;
	void sendMessage(Message msg, ObjectEncoding encoding) throws IOException;
	void sendNotify(int dataType, int timestamp, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException;
	void logMessage(String logMessage);
	void setAckWindow(int windowSize);
	void setPeerWindow(int windowSize);
	void setLimitType(int limitType);
	void sendRaw(byte[] data);
}
