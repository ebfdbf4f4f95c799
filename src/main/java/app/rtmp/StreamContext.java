/*
 * Per-stream record that pairs an INetStream with its id, status listener and the IVideo that
 * receives its media. It also holds mutable publishing, activity and idle-tracking fields. Each
 * push method resets idleCount, stores the given timestamp and forwards the data to the video.
 */
package app.rtmp;

import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.client.rtmp.video.EmptyVideo;
import com.quanoria.uv.stream.MediaData;

import java.util.HashMap;
import java.util.Map;

public final class StreamContext {
	/**
	 * Shared default sink, used when no video is supplied.
	 */
	private static final IVideo EMPTY_VIDEO = new EmptyVideo();
	
	public final int index;
	public final int streamId;
	public final INetStream stream;
	public final RtmpListeners.NetStatusListener callback;
	public boolean publishing = false;

	public boolean active = true;
	public IVideo video = EMPTY_VIDEO;
	public long timestamp;
	public int idleCount;
	public Map<String, Object> lastStatus;
	
	public StreamContext(int index, int streamId, INetStream stream,
			RtmpListeners.NetStatusListener handler) {
		this(index, streamId, stream, handler, EMPTY_VIDEO);
	}
	
	public StreamContext(int index, int streamId, INetStream stream, RtmpListeners.NetStatusListener handler, IVideo video) {
		this.idleCount = 0;
		this.lastStatus = new HashMap<String, Object>();
		
		this.index = index;
		this.streamId = streamId;
		this.stream = stream;
		this.callback = handler;
		this.video = video;
		// Starts at the creation time, so a fresh context has a timestamp before any media
		// arrives.
		this.timestamp = SocketUtils.monotonicMillis();
	}
	
	/**
	 * Truncates the stream's buffer time to an int and raises anything below 100 to 100, so 40
	 * gives 100 and 250.7 gives 250.
	 */
	public int getBufferTime() {
		int bt = (int)stream.bufferTime();
		return bt < 100 ? 100 : bt;
	}
	
	public void pushAudio(long timestamp, MediaData data) {
		this.idleCount = 0;
		this.timestamp = timestamp;
		video.onAudioData(data);
	}

	public void pushVideo(long timestamp, MediaData data) {
		this.idleCount = 0;
		this.timestamp = timestamp;
		video.onVideoData(data);
	}
	
	public void pushFlvData(long timestamp, MediaData data) {
		this.idleCount = 0;
		this.timestamp = timestamp;
		video.onFlvData(data);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identity equality. Equal objects are the same context with the same stream, so the
		// stream-based hashCode stays consistent with it.
		return this == obj;
	}
	
	@Override
	public int hashCode() {
		return stream.hashCode();
	}
	
	@Override
	public String toString() {
		return "NetStreamInfo [" + index + "," + streamId + "," + publishing + "]";
	}
}
