/*
 * Abstracts a byte-stream link to a host and port: it exposes traffic stats, the connect
 * parameters, and the input and output streams, and reports the address, incoming data with its
 * length and closing to a listener. TransportAdapter's empty callbacks let a listener override
 * only the events it uses.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Map;

public interface Transport {

	public interface TransportListener {
		void onAddress(InetAddress address);
		void onStream(InputStream fin, int length);
		void onClosed(String error);
	}

	public static class TransportAdapter implements TransportListener {
		@Override
		public void onAddress(InetAddress address) {}
		@Override
		public void onStream(InputStream fin, int length) {}
		@Override
		public void onClosed(String error) {}
	}

	String getHost();
	int getPort();
	NetworkStats getTrafficMonitor();
	Map<String, Object> getConnectParams();
	void setListener(TransportListener listener) throws IOException;
	void open();
	InputStream getInput() throws IOException;
	OutputStream getOutput() throws IOException;
	void close();
}
