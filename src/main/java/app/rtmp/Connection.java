/*
 * Declares the operations a protocol connection offers on top of a Transport, plus the callback
 * interface it reports to. Control goes out through the send methods, while parsed input, byte
 * counts, timeouts, errors and closing come back through the one ConnectionListener given to
 * setListener. The order of the attach, connect and send calls is left to implementations.
 * ConnectionAdapter supplies empty callbacks so a listener overrides only what it needs.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

public interface Connection {

	/**
	 * Receives every event a connection reports: protocol control messages, media data, command
	 * messages and replies, byte counters, errors and close.
	 */
	public interface ConnectionListener {
		void onTick(long now);
		void onStreamBytes(long streamId, long bytes);
		void onBytesIn(long now);
		void onBufferedBytes(long now, long buffered);
		void onChunkHeader(Frame.FrameHeader header);
		void onSetChunkSize(int chunkStreamId, int chunkSize);
		/**
		 * Unlike the other chunk callbacks, this one passes the message type first and the chunk
		 * stream id second.
		 */
		void onAbortMessage(int messageType, int chunkStreamId);
		void onAcknowledgement(int chunkStreamId, long acknowledgedBytes);
		void onControlMessage(int chunkStreamId, ControlMessage event);
		void onWindowAcknowledgementSize(int chunkStreamId, int windowSize);
		void onSetPeerBandwidth(int limitType, int bandwidth);
		void onAudioData(int chunkStreamId, int streamId, MediaData data);
		void onVideoData(int chunkStreamId, int streamId, MediaData data);
		void onAggregateMessage(int chunkStreamId, int streamId, MediaData data);
		void onStreamInvoke(int chunkStreamId, int streamId, CommandMessage command);
		void onMessage(int streamId, Message message);
		void onInvoke(int chunkStreamId, int streamId, CommandMessage command);
		void onNotify(int chunkStreamId, int streamId, CommandMessage command);
		void onMessageReply(int streamId, Message message);
		void onInvokeError(int chunkStreamId, int streamId, CommandMessage command);
		/**
		 * Gets the raw message body and the exception together, so a handler can log or drop the
		 * frame.
		 */
		void onFrameError(int chunkStreamId, int messageType, int streamId, byte[] body, Exception cause);
		void onInactivityTimeout(int timeoutMillis);
		/**
		 * Three paths report problems: onError carries a message and cause, onErrorCode adds an
		 * int level, and onConnectionClosed gives only a message.
		 */
		void onError(String message, Exception cause);
		void onConnectionClosed(String message);
		void onLogf(String format, Object... args);
		void onErrorCode(int level, String message, Exception cause);
	}

	/**
	 * Every method here is empty, so a subclass that overrides none of them ignores every event.
	 */
	public static class ConnectionAdapter implements ConnectionListener {
		@Override
		public void onTick(long now) {}
		@Override
		public void onStreamBytes(long streamId, long bytes) {}
		@Override
		public void onBytesIn(long now) {}
		@Override
		public void onBufferedBytes(long now, long buffered) {}
		@Override
		public void onChunkHeader(Frame.FrameHeader header) {}
		@Override
		public void onSetChunkSize(int chunkStreamId, int chunkSize) {}
		@Override
		public void onAbortMessage(int messageType, int chunkStreamId) {}
		@Override
		public void onAcknowledgement(int chunkStreamId, long acknowledgedBytes) {}
		@Override
		public void onControlMessage(int chunkStreamId, ControlMessage event) {}
		@Override
		public void onWindowAcknowledgementSize(int chunkStreamId, int windowSize) {}
		@Override
		public void onSetPeerBandwidth(int limitType, int bandwidth) {}
		@Override
		public void onAudioData(int chunkStreamId, int streamId, MediaData data) {}
		@Override
		public void onVideoData(int chunkStreamId, int streamId, MediaData data) {}
		@Override
		public void onAggregateMessage(int chunkStreamId, int streamId, MediaData data) {}
		@Override
		public void onStreamInvoke(int chunkStreamId, int streamId, CommandMessage command) {}
		@Override
		public void onMessage(int streamId, Message message) {}
		@Override
		public void onInvoke(int chunkStreamId, int streamId, CommandMessage command) {}
		@Override
		public void onNotify(int chunkStreamId, int streamId, CommandMessage command) {}
		@Override
		public void onMessageReply(int streamId, Message message) {}
		@Override
		public void onInvokeError(int chunkStreamId, int streamId, CommandMessage command) {}
		@Override
		public void onFrameError(int chunkStreamId, int messageType, int streamId, byte[] body, Exception cause) {}
		@Override
		public void onInactivityTimeout(int timeoutMillis) {}
		@Override
		public void onError(String message, Exception cause) {}
		@Override
		public void onConnectionClosed(String message) {}
		@Override
		public void onLogf(String format, Object... args) {}
		@Override
		public void onErrorCode(int level, String message, Exception cause) {}
	}

	void setListener(ConnectionListener listener);
	void attachTransport(Transport transport) throws IOException;
	/**
	 * The parameters arrive as a ready-made map, which ConnectMaps.buildConnectParams can produce.
	 */
	void sendConnect(boolean version, Map<String, Object> connectParams) throws IOException;
	ProtocolLayerInfo getLayerInfo();
	InetAddress getRemoteAddress();
	NetworkStats getTrafficMonitor();
	int getAudioBufferLength(int streamId);
	int getVideoBufferLength(int streamId);
	int getFrameCount(int streamId);
	int getUnacknowledgedBytes();
	/**
	 * The send methods that declare IOException pass write failures to the caller.
	 */
	void sendChunkSize(int chunkSize) throws IOException;
	void sendAcknowledgement(long receivedBytes) throws IOException;
	void sendControl(ControlMessage controlMessage) throws IOException;
	void sendWindowAcknowledgementSize(int windowSize) throws IOException;
	void sendAudio(int streamIndex, int streamId, MediaData packet) throws IOException;
	void sendVideo(int streamIndex, int streamId, MediaData packet) throws IOException;
	void sendAggregate(int streamIndex, int streamId, MediaData packet) throws IOException;
	void sendNotify(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException;
	void sendMessage(Message msg, ObjectEncoding encoding) throws IOException;
	void sendInvoke(int streamIndex, int streamId, CommandMessage cmdMessage, ObjectEncoding encoding) throws IOException;
	/**
	 * Like sendPeerBandwidth and the setters below, this one declares no checked exception.
	 */
	void closeOrLog(String logMessage);
	void sendPeerBandwidth(int bandwidth);
	void setIncomingChunkSize(int chunkSize);
	void setOutgoingChunkSize(int chunkSize);
	void setReceiveBuffer(byte[] buffer);
}
