/*
 * Base for one outgoing protocol frame and its header: subclasses report the payload size and
 * write a slice of it to a stream. FrameHeader holds the header's format code, timestamp, length,
 * message type, stream id and delta. Each FrameHeader constructor sets the format code by its
 * argument list, and the ones taking a previous header copy its unchanged fields.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class Frame {

	/**
	 * Copied from the header when the frame is made, so a later change to header.fmt does not
	 * reach this field.
	 */
	public final int fmt;
	public final FrameHeader header;

	public Frame(FrameHeader header) {
		this.fmt = header.fmt;
		this.header = header;
	}

	public abstract int getPayloadSize();
	public abstract int writeTo(OutputStream out, int offset, int length) throws IOException;

	public InputStream openPayloadStream() throws IOException {
		// Subclasses without a payload stream keep this null result.
		return null;
	}

	public static final class FrameHeader implements Serializable {
		public int fmt;
		public int timestamp;
		public int length;
		public int type;
		public int streamId;
		public int delta;

		/**
		 * All public constructors funnel through here with a fixed fmt value from 0 to 3.
		 */
		private FrameHeader(int fmt, int timestamp, int length, int type, int streamId, int delta) {
			this.fmt = fmt;
			this.timestamp = timestamp;
			this.length = length;
			this.type = type;
			this.streamId = streamId;
			this.delta = delta;
		}

		public FrameHeader(int timestamp, int length, int type, int streamId, int delta) {
			// fmt 0 keeps every field as given.
			this(0, timestamp, length, type, streamId, delta);
		}

		public FrameHeader(int timestamp, int length, int type, byte streamId) {
			// fmt 1 with delta 0; the byte stream id is widened to int.
			this(1, timestamp, length, type, streamId, 0);
		}

		public FrameHeader(int delta, int length, int type, int streamId, FrameHeader prev) {
			// fmt 1: the first argument goes into timestamp and delta comes from prev.
			this(1, delta, length, type, streamId, prev.delta);
		}

		public FrameHeader(int timestamp, int length) {
			this(2, timestamp, length, 0, 0, 0);
		}

		public FrameHeader(int delta, int length, FrameHeader prev) {
			// fmt 2 takes type, stream id and delta from prev. Example: prev with type 9 and
			// streamId 1 gives a header with type 9 and streamId 1.
			this(2, delta, length, prev.type, prev.streamId, prev.delta);
		}

		public FrameHeader(int timestamp) {
			this(3, timestamp, 0, 0, 0, 0);
		}

		public FrameHeader(int delta, FrameHeader prev) {
			// fmt 3 keeps no length and takes type, stream id and delta from prev.
			this(3, delta, 0, prev.type, prev.streamId, prev.delta);
		}

		/**
		 * Leaves every field at zero, fmt included.
		 */
		public FrameHeader() {
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj == this) return true;

			if (!(obj instanceof FrameHeader)) return false;

			FrameHeader other = (FrameHeader) obj;
			if (fmt != other.fmt) return false;
			if (timestamp != other.timestamp) return false;
			if (length != other.length) return false;
			if (type != other.type) return false;
			if (streamId != other.streamId) return false;
			if (delta != other.delta) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Sums only three fields; headers equal under equals agree on these, so the contract
			// holds, though unequal headers may collide.
			return fmt + streamId + type;
		}

		@Override
		public String toString() {
			return "Header [" + fmt + "," + timestamp + "," + length + "," + type + "," + streamId + "," + delta + "]";
		}
	}
}
