/*
 * Runs a client-mode TLS session over this socket's own connection. connect first opens the
 * connection, running any protocol handshake set on the parent class, then polls doHandshake, then
 * puts the wrapping streams over the raw streams. The two buffers given to the constructor serve
 * first for the handshake and then for plaintext. Until connect finishes, the stream getters
 * return the raw socket streams.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Socket whose traffic goes through an SSLEngine. The handshake runs inside connect. Afterwards
 * writes are encrypted only on flush, and reads are decrypted during available(), which a read
 * into an array runs when nothing decrypted is left.
 */
public final class SslSocket extends HandshakeSocket {

	/**
	 * Zero-length source for wrap during the handshake, where the engine only produces handshake
	 * records.
	 */
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(new byte[0]);

	// Drives the handshake, polling every 10 ms until the timeout (in ms) runs out.
	public static void doHandshake(InputStream in, OutputStream out, SSLEngine engine, TrafficMonitor monitor, byte[] inBuffer, byte[] outBuffer, int timeout) throws Exception {
		// offset and length mark encrypted bytes read but not yet consumed in inBuffer, carried
		// across passes.
		int length = 0;
		int offset = 0;

		engine.beginHandshake();
		// Example: 10000 ms gives 1000 passes of 10 ms sleep each, so elapsed time also includes
		// the work per pass; below 10 ms there are no passes and the method throws at once.
		for (int passes = timeout / 10; passes > 0; passes--) {
			switch (engine.getHandshakeStatus()) {
			case FINISHED:
			case NOT_HANDSHAKING:
				return;
			case NEED_TASK: {
				Runnable task = engine.getDelegatedTask();
				if (task != null) task.run();
				break;
			}
			case NEED_UNWRAP:
				int available = in.available();
				// Reads only what arrives without blocking, appended after the bytes still
				// waiting.
				if (available > 0) length += in.read(inBuffer, offset + length, available);
				while (length > 0) {
					SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(inBuffer, offset, length), ByteBuffer.wrap(outBuffer));
					int consumed = result.bytesConsumed();
					// Zero consumed means the bytes held are not a whole record yet; the next pass
					// reads more.
					if (consumed == 0) break;
					offset += consumed;
					length -= consumed;
					monitor.addTransportIn(consumed);
				}
				break;
			case NEED_WRAP: {
				// Output of each wrap overwrites outBuffer from index 0 and is sent and flushed at
				// once.
				SSLEngineResult result = engine.wrap(EMPTY_BUFFER, ByteBuffer.wrap(outBuffer));

				int produced = result.bytesProduced();
				out.write(outBuffer, 0, produced);
				out.flush();
				monitor.addTransportOut(produced);
				break;
			}
			default:
				break;
			}
			Thread.sleep(10);
		}

		throw new Exception("Timeout exception");
	}

	private final Socket socket;
	private final SSLEngine engine;
	private final TrafficMonitor stats;
	/**
	 * Multiplied by 1000 before doHandshake, giving 10000 ms and 1000 polls.
	 */
	private int handshakeTimeoutSeconds = 10;
	private byte[] inBuffer;
	private byte[] outBuffer;
	private SslInputStream inputStream = null;
	private SslOutputStream outputStream = null;

	public SslSocket(SSLEngine engine, TrafficMonitor monitor) {
		// Two 128 KiB buffers, one for input and one for output.
		this(engine, monitor, new byte[128 * 1024], new byte[128 * 1024]);
	}


	public SslSocket(SSLEngine engine, TrafficMonitor stats, byte[] inBuffer, byte[] outBuffer) {
		// Both constructors leave socket null, so connect, getInetAddress and close always use the
		// inherited socket.
		this.socket = null;

		this.engine = engine;
		// Client mode is set here, before connect calls beginHandshake.
		this.engine.setUseClientMode(true);

		this.stats = stats;

		this.inBuffer = inBuffer;
		this.outBuffer = outBuffer;
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		if (socket == null) {
			// The parent connect runs any protocol handshake before TLS starts on the same
			// streams.
			super.connect(endpoint, timeout);

			// These are the raw socket streams, since the stream fields are still null here.
			inputStream = super.getInputStream();
			outputStream = super.getOutputStream();
		}
		else {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}

		try {
			doHandshake(inputStream, outputStream, engine, stats, inBuffer, outBuffer, handshakeTimeoutSeconds * 1000);
		}
		catch(Exception e) {
			// Only the message of the cause is kept; the original exception is not chained.
			throw new IOException("SSL handshake exception: " + e.getMessage());
		}

		// The handshake buffers are handed on. inBuffer receives decrypted input, and outBuffer
		// becomes the output stream's plaintext buffer.
		this.inputStream = new SslInputStream(inputStream, inBuffer);
		this.outputStream = new SslOutputStream(outputStream, outBuffer);
	}

	@Override
	public InetAddress getInetAddress() {
		if (socket == null) {
			return super.getInetAddress();
		}
		else {
			return socket.getInetAddress();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Returns the raw stream before connect has set up the TLS stream.
		if (inputStream == null) return super.getInputStream();

		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (outputStream == null) return super.getOutputStream();

		return outputStream;
	}

	@Override
	public synchronized void close() throws IOException {
		super.close();
		if (socket != null) socket.close();
	}

	/**
	 * Decryption happens in available(), which read(byte[], int, int) runs when no plaintext is
	 * held. read() only drains plaintext already held in appBuffer, so available() must run before
	 * it.
	 */
	class SslInputStream extends InputStream {
		private final PushbackInputStream in;
		/**
		 * Plaintext waiting to be read sits at pos up to pos + count.
		 */
		private byte[] appBuffer;
		private int pos;
		private int count;

		/**
		 * Encrypted bytes not yet decrypted sit at netPos up to netPos + netCount in this 32 KiB
		 * buffer.
		 */
		private byte[] netBuffer = new byte[32 * 1024];
		private int netPos = 0;
		private int netCount = 0;

		public SslInputStream(InputStream in, byte[] appBuffer) {
			this.in = new PushbackInputStream(in);
			this.appBuffer = appBuffer;
			pos = 0;
			count = 0;
		}

		@Override
		public int available() throws IOException {
			int length = in.available();
			if (length > 0) {
				int offset = netPos + netCount;
				// Reads no more than the stream reports available and no more than fits after the
				// held bytes.
				netCount += in.read(netBuffer, offset, Math.min(length, netBuffer.length - offset));

				while (netCount > 0) {
					// Decrypts into the free space after the plaintext already held.
					SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(netBuffer, netPos, netCount), ByteBuffer.wrap(appBuffer, pos + count, appBuffer.length - (pos + count)));
					int processed = result.bytesConsumed();
					// Zero means a partial record; its bytes stay in netBuffer for the next call.
					if (processed == 0) break;

					netPos += processed;
					netCount -= processed;
					count += result.bytesProduced();
					stats.addTransportIn(processed);
				}

				// compact the leftover encrypted bytes once they sit past the buffer's middle
				if (netCount == 0) {
					netPos = 0;
				}
				else if (netCount < netPos) {
					// Example: with netPos 20000 and netCount 500, the 500 bytes move to index 0;
					// with netPos 10000 they stay put.
					if (netPos > netBuffer.length / 2) {
						System.arraycopy(netBuffer, netPos, netBuffer, 0, netCount);
						netPos = 0;
					}
				}
			}

			// Returns decrypted bytes held, not raw bytes waiting on the socket.
			return count;
		}

		@Override
		public int read() throws IOException {
	  	// Assumes count is above zero; with nothing held it returns a stale byte.
	  	int ret = appBuffer[pos] & 0xff;
	  	if (count == 1) {
	  		// Taking the last byte resets pos, so the next decryption writes from the start of
	  		// appBuffer.
	  		pos = 0;
	  		count = 0;
	  	}
	  	else {
				pos++;
				count--;
	  	}
			return ret;
	  }

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// With no plaintext buffered, waits for the next encrypted bytes and decrypts them until
			// a whole record is in; -1 at the end of the stream.
			while (count == 0 && available() == 0) {
				// Blocks for one byte, then pushes it back so that available sees it and reads it
				// with the rest.
				final int next = in.read();
				if (next < 0) return -1;
				in.unread(next);
			}

			// May return fewer bytes than asked. Example: count 100, len 40 returns 40, then pos
			// moves by 40 and count is 60.
			int length = Math.min(count, len);
			int left = count - length;

			System.arraycopy(appBuffer, pos, b, off, length);

			if (left == 0) {
	  		pos = 0;
	  		count = 0;
	  	}
	  	else {
				pos += length;
				count = left;
	  	}

			return length;
		}
	}

	class SslOutputStream extends OutputStream {

		private final OutputStream out;
		/**
		 * Plaintext held until flush sits at pos up to pos + count.
		 */
		private byte[] appBuffer;
		private int pos;
		private int count;

		private byte[] netBuffer = new byte[32 * 1024];
		private byte[] oneByte = new byte[1];

		public SslOutputStream(OutputStream out, byte[] appBuffer) {
			this.out = out;
			this.appBuffer = appBuffer;
			pos = 0;
			count = 0;
		}

		@Override
		public void write(int b) throws IOException {
			// The one-byte array is reused on every call.
			oneByte[0] = (byte) b;
			write(oneByte, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Grows when the held and new bytes would fill the buffer. Example: length 131072,
			// count 100000, len 40000 gives a new 280000-byte buffer holding the 100000 pending
			// bytes.
			if (count + len >= appBuffer.length) {
				byte[] temp = new byte[2 * (len + count)];
				System.arraycopy(appBuffer, pos, temp, 0, count);
				appBuffer = temp;
				pos = 0;
			}
			else if (pos + count + len >= appBuffer.length) {
				// Otherwise, if the tail would run past the end, held bytes move to index 0 first.
				System.arraycopy(appBuffer, pos, appBuffer, 0, count);
				pos = 0;
			}

			System.arraycopy(b, off, appBuffer, pos + count, len);
			count += len;
		}

		@Override
		public void flush() throws IOException {
			if (count > 0) {
				int length = 0;

				while (count > 0) {
					// Each record is made at the start of netBuffer.
					SSLEngineResult result = engine.wrap(ByteBuffer.wrap(appBuffer, pos, count), ByteBuffer.wrap(netBuffer));

					int processed = result.bytesConsumed();
					// Bytes the engine did not take stay held for the next flush.
					if (processed == 0) break;

					length = result.bytesProduced();

					// Each record is written and flushed before the next one is made.
					out.write(netBuffer, 0, length);
					out.flush();

					pos += processed;
					count -= processed;
					stats.addTransportOut(length);
				}

				// Once everything is sent, writing starts again at index 0.
				if (count == 0) pos = 0;
			}

			// Runs even with nothing held, so the underlying stream is always flushed.
			out.flush();
		}

		@Override
		public void close() throws IOException {
			// Only the underlying stream is closed; plaintext still held is not wrapped, so flush
			// must come first to send it.
			out.close();
		}
	}

}
