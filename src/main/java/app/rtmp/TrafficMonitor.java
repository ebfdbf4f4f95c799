package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Counts protocol and transport bytes for each direction. Each count notifies the listener when it
 * crosses its next threshold.
 */
public class TrafficMonitor implements NetworkStats {

	static class NullListener implements StatsListener {
		@Override
		public void onProtocolBytes(boolean in, long bytes) {
		}

		@Override
		public void onTransportBytes(boolean in, long bytes) {
		}
	}

	private static final StatsListener NO_OP_LISTENER = new NullListener();

	/**
	 * Example: window 131072. Once transportCount reaches 140000, the listener gets 140000 and the
	 * threshold becomes 262144. The threshold moves one window per call, even if one add crossed
	 * several.
	 */
	final class Counter {
		private final boolean in;
		private long window;
		private long protocolCount;
		private long transportCount;
		private long protocolThreshold;
		private long transportThreshold;

		public Counter(boolean in, long window) {
			this.in = in;
			this.window = window;
			this.protocolThreshold = this.transportThreshold = window;
		}

		public void addTransportBytes(long size) {
			transportCount += size;
			if (transportCount < transportThreshold) return;

			// Transport-byte crossings report through onTransportBytes and protocol ones through
			// onProtocolBytes. The in flag tells the direction.
			listener.onTransportBytes(in, transportCount);
			transportThreshold += window;
		}

		public void addProtocolBytes(long size) {
			protocolCount += size;
			if (protocolCount < protocolThreshold) return;

			listener.onProtocolBytes(in, protocolCount);
			protocolThreshold += window;
		}
	}

	private final Counter inCounter;
	private final Counter outCounter;
	private StatsListener listener = NO_OP_LISTENER;
	/**
	 * Kilobits per second that the throttled output streams hold their writes to; -1, or any value
	 * below 1, for none.
	 */
	private volatile int maxUploadBandwidth = -1;

	public TrafficMonitor() {
		this(128 * 1024, 128 * 1024);
	}

	public TrafficMonitor(int inWindow, int outWindow) {
		inCounter = new Counter(true, inWindow);
		outCounter = new Counter(false, outWindow);
	}

	@Override
	public void addListener(StatsListener newListener) {
 		// A null listener is replaced by the no-op one, so the counters never check for null.
 		listener = newListener == null ? NO_OP_LISTENER : newListener;
	}

	public void setMaxUploadBandwidth(int kilobits) {
		maxUploadBandwidth = kilobits;
	}

	@Override
	public void update(boolean in, long window) {
		Counter counter = in ? inCounter : outCounter;
		// Both thresholds shift by the change in window, keeping the distance to the next
		// notification. Example: window 100 to 150 moves a threshold of 300 to 350.
		counter.protocolThreshold += window - counter.window;
		counter.transportThreshold += window - counter.window;
		counter.window = window;
	}

	@Override
	public long getBytesSent() {
		return outCounter.protocolCount;
	}

	@Override
	public long getBytesReceived() {
		return inCounter.protocolCount;
	}

	public final long getTransportBytesReceived() {
		return inCounter.transportCount;
	}

	public final long getTransportBytesSent() {
		return outCounter.transportCount;
	}

	public void addProtocolIn(long size) {
		inCounter.addProtocolBytes(size);
	}

	public void addProtocolOut(long size) {
		outCounter.addProtocolBytes(size);
	}

	public void addTransportIn(long size) {
		inCounter.addTransportBytes(size);
	}

	public void addTransportOut(long size) {
		outCounter.addTransportBytes(size);
	}

	/**
	 * Counts each byte as both protocol and transport. CountingInputStream counts transport bytes
	 * only.
	 */
	public final class MonitoredInputStream extends InputStream {

		private final InputStream in;

		public MonitoredInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public int read() throws IOException {
			int ret = in.read();
			if (ret >= 0) {
				addProtocolIn(1);
				addTransportIn(1);
			}
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count = in.read(b, off, len);
			if (count > 0) {
				addProtocolIn(count);
				addTransportIn(count);
			}
			return count;
		}

		@Override
		public long skip(long n) throws IOException {
			long count = in.skip(n);
			addProtocolIn(count);
			addTransportIn(count);
			return count;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	public final class MonitoredOutputStream extends OutputStream {

		private final OutputStream out;

		public MonitoredOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			addProtocolOut(1);
			addTransportOut(1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			addProtocolOut(len);
			addTransportOut(len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}

	public class CountingInputStream extends InputStream {

		private final InputStream in;

		public CountingInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public int read() throws IOException {
			int ret = in.read();
			if (ret >= 0) addTransportIn(1);
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count = in.read(b, off, len);
			if (count > 0) addTransportIn(count);
			return count;
		}

		@Override
		public long skip(long n) throws IOException {
			long count = in.skip(n);
			addTransportIn(count);
			return count;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	public class CountingOutputStream extends OutputStream {

		private final OutputStream out;

		public CountingOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			addTransportOut(1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			addTransportOut(len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}

	/**
	 * Counts transport bytes like CountingInputStream; reading is never held back.
	 */
	public final class ThrottledInputStream extends CountingInputStream {

		public ThrottledInputStream(InputStream in) {
			super(in);
		}
	}

	/**
	 * Counts transport bytes like CountingOutputStream, and sleeps after a write until the bytes
	 * written since the stream last fell idle fit the maximum upload rate. Example: at 80 kilobits,
	 * 20000 bytes take 2000 ms. A pause of over a second starts the count afresh.
	 */
	public final class ThrottledOutputStream extends CountingOutputStream {

		private long start;
		private long sent;

		public ThrottledOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			super.write(b);
			hold(1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
			hold(len);
		}

		private void hold(int len) {
			int max = maxUploadBandwidth;
			if (max < 1) return;

			long now = SocketUtils.monotonicMillis();
			if (now > start + sent * 8 / max + 1000) {
				start = now;
				sent = 0;
			}
			sent += len;

			long due = start + sent * 8 / max;
			if (due > now) ThreadUtils.sleep(due - now);
		}
	}
}
