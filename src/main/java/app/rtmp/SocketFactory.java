/*
 * Chooses and sets up the socket a connection uses, from an optional SSL engine, a proxy and loose
 * option objects.
 */
package app.rtmp;

import com.quanoria.uv.protocol.ITcpProtocolHandshake;

import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLEngine;

public final class SocketFactory {
	
	public static Socket createSocket(SSLEngine engine, Proxy proxy, TrafficMonitor monitor, Object... options) {
		ITcpProtocolHandshake handshake = null;
		
		// Options of other types are ignored; with several handshakes, the last one wins.
		for (Object option : options) {
			if (option == null) continue;
			
			if (option instanceof ITcpProtocolHandshake) {
				handshake = (ITcpProtocolHandshake)option;
			}
		}
		
		HandshakeSocket socket = null;
		
		if (engine == null) {
			// With a handshake the socket itself connects direct, because the proxy address
			// becomes its target below.
			socket = new HandshakeSocket(handshake == null ? proxy : Proxy.NO_PROXY);
		}
		else {
			// With an engine the proxy is not passed to the socket.
			socket = new SslSocket(engine, monitor);
		}
		
		if (handshake != null) {
			socket.setHandshake(handshake);
			// A DIRECT proxy has no address, so the target stays null and the socket connects to
			// the endpoint.
			socket.setTargetAddress(proxy == null ? null : proxy.address());
		}
		
		return socket;
	}

}
