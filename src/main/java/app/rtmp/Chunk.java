/*
 * Holds one timestamped payload with the previous timestamp and payload, a delta, header bytes and
 * transient cached state that Java serialization skips.
 */
package app.rtmp;

import java.io.Serializable;

public final class Chunk implements Serializable {
	public long timestamp;
	public byte[] payload;
	public long prevTimestamp;
	public byte[] prevPayload;
	public long deltaTimestamp;
	public byte[] headerBytes;
	public transient byte[] cachedBytes = null;
	public transient ChunkStream headerChunk = null;
	public transient ChunkStream prevChunk = null;

	public Chunk(long timestamp, byte[] payload) {
		this.timestamp = timestamp;
		this.payload = payload;
	}

	public Chunk() {
	}
}
