/*
 * Static helpers for connection code: a monotonic millisecond clock, quiet closing of a socket and
 * its streams, typed reads of loose option values with fallbacks, and message text for timeouts
 * and failed connects.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

public final class SocketUtils {

	public static long monotonicMillis() {
		// Built on System.nanoTime, so only differences between two calls mean anything.
		return System.nanoTime() / 1000000;
	}

	/**
	 * Closes input, output, then socket; each close ignores its exception, so one failure does not
	 * skip the rest, and nulls are skipped.
	 */
	public static void closeAll(Socket socket, InputStream inputStream, OutputStream outputStream) {
		if (inputStream != null) {
			try { inputStream.close(); } catch (Exception e) {}
		}

		if (outputStream != null) {
			try { outputStream.close(); } catch (Exception e) {}
		}

		if (socket != null) {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	public static boolean booleanOr(Object value, boolean def) {
		if (value == null) return def;
		else if (value instanceof Boolean) return ((Boolean)value).booleanValue();
		return def;
	}

	public static int intOr(Object value, int def) {
		if (value == null) return def;
		else if (value instanceof Number) return ((Number)value).intValue();
		return def;
	}

	public static Proxy asProxy(Object value) {
		// Null and wrong types both give a direct connection rather than null.
		if (value == null) return Proxy.NO_PROXY;
		else if (value instanceof Proxy) return (Proxy)value;

		return Proxy.NO_PROXY;
	}

	public static SocketAddress asSocketAddress(Object value) {
		if (value == null) return null;
		else if (value instanceof SocketAddress) return (SocketAddress)value;

		return null;
	}

	public static SSLContext asSslContext(Object value) {
		if (value == null) return null;
		else if (value instanceof SSLContext) return (SSLContext)value;

		return null;
	}

	public static String inactivityMessage(int timeout) {
		return "Inactivity timeout (" + timeout + "ms) is expired!";
	}

	/**
	 * Always throws. Example: host "h", port 1935, no cause gives "Failed to connect to the
	 * 'h:1935'!".
	 */
	public static void throwConnectFailure(String host, int port, Throwable cause) throws IOException {
		throw new IOException("Failed to connect to the '" + host + ":" + port + "'" + (cause == null ? "" : " (" + cause.getClass().getName() + ": " + cause.getMessage() + ")") + "!");
	}

}
