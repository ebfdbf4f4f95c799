/*
 * Groups the callback interfaces used for connections, streams and shared objects with operations
 * that act on a given stream or shared object. NetConnectionListener combines the status and sync
 * callbacks with connection-level events. DefaultListener implements every callback as a no-op.
 */
package app.rtmp;

import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.Map;

public interface RtmpListeners {
	/**
	 * Status events for a connection or stream, covering status and play-status maps, metadata,
	 * cue points, named events and I/O error text.
	 */
	public static interface NetStatusListener {
		void onStatus(Map<String, Object> info);
		
		void onPlayStatus(Map<String, Object> info);
		
		void onMetaData(Map<String, Object> info);
		
		void onCuePoint(Map<String, Object> info);
		
		void onEvent(String name, Map<String, Object> info);
		
		/**
		 * Receives only a message string, not the exception itself.
		 */
		void onIOError(String error);
	}
	
	/**
	 * Receives a whole batch of shared-object changes in one call.
	 */
	public static interface SyncListener {
		void onSync(List<ISharedObject.Change> changeList);
	}
	
	/**
	 * One listener receives status events, shared-object sync lists, the end of the connection,
	 * bandwidth figures, and the server's Set Peer Bandwidth and Window Acknowledgement Size.
	 */
	public static interface NetConnectionListener extends NetStatusListener, SyncListener {
		public void onDisconnect(String reason);
		
		public void onBandwidth(long timestamp, long acknowledged, long latency, long senderBitrate, long bytesOnWire, long receiverBitrate);
		
		public void onSetPeerBandwidth(int bandwidth);

		public void onWindowAcknowledgementSize(int size);
	}
	
	/**
	 * Every method is empty, so a subclass overrides only the callbacks it needs.
	 */
	public static class DefaultListener implements NetConnectionListener {

		@Override
		public void onIOError(String error) {
		}

		@Override
		public void onDisconnect(String reason) {
		}

		@Override
		public void onMetaData(Map<String, Object> metaData) {
		}

		@Override
		public void onStatus(Map<String, Object> info) {
		}

		@Override
		public void onPlayStatus(Map<String, Object> info) {
		}

		@Override
		public void onCuePoint(Map<String, Object> info) {
		}

		@Override
		public void onEvent(String name, Map<String, Object> info) {
		}

		@Override
		public void onSync(List<ISharedObject.Change> changeList) {
		}

		@Override
		public void onBandwidth(long timestamp, long acknowledged, long latency, long senderBitrate,
				long bytesOnWire, long receiverBitrate) {
		}

		@Override
		public void onSetPeerBandwidth(int bandwidth) {
		}

		@Override
		public void onWindowAcknowledgementSize(int size) {
		}
		
	}

	/**
	 * The operations below take the stream or shared object as their first argument instead of
	 * being called on it, so one implementation serves every handle.
	 */
	void attachStream(INetConnection conn, INetStream stream, NetConnectionListener listener);
	
	int getAudioBufferLength(INetStream stream);
	
	int getVideoBufferLength(INetStream stream);
	
	int getFrameCount(INetStream stream);
	
	boolean startPublish(INetStream stream, String name, String type);
	
	void pushAudio(INetStream stream, MediaData data);
	
	void pushVideo(INetStream stream, MediaData data);
	
	void pushFlvData(INetStream stream, MediaData data);
	
	void sendStreamMethod(INetStream stream, String methodName, Object... args);
	
	boolean play(INetStream stream, IVideo video, Object...args);
	
	void pauseStream(INetStream stream);
	
	void resumeStream(INetStream stream);
	
	void setReceiveAudio(INetStream stream, boolean receive);
	
	void setReceiveVideo(INetStream stream, boolean receive);
	
	void seek(INetStream stream, double milis);
	
	void closeStream(INetStream stream);
	
	void connectSharedObject(INetConnection conn, ISharedObject so, String url, NetConnectionListener listener);
	
	void setSharedProperty(ISharedObject so, String key, Object value);
	
	Map<String, Object> getSharedData(ISharedObject so);
	
	int getSharedVersion(ISharedObject so);
	
	void sendSharedMethod(ISharedObject so, String method, Object...args);
	
	void closeSharedObject(ISharedObject so);
}
