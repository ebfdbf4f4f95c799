/*
 * Socket that can run a protocol handshake right after connecting and can be pointed at another
 * address, such as a proxy, while the handshake still gets the requested endpoint.
 */
package app.rtmp;

import com.quanoria.uv.protocol.ITcpProtocolHandshake;

import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

public class HandshakeSocket extends Socket {

	private ITcpProtocolHandshake handshake = null;
	private SocketAddress targetAddress = null;

	public HandshakeSocket() {
		super();
	}

	public HandshakeSocket(Proxy proxy) {
		super(proxy);
	}

	public void setHandshake(ITcpProtocolHandshake handshake) {
		this.handshake = handshake;
	}

	public void setTargetAddress(SocketAddress address) {
		this.targetAddress = address;
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		// Connects to the target address when one is set, otherwise to the endpoint.
		super.connect(targetAddress == null ? endpoint : targetAddress, timeout);
		// The handshake gets the caller's endpoint, not the target, and runs with the same
		// timeout.
		if (handshake != null) handshake.handshake(endpoint, getInputStream(), getOutputStream(), timeout);
	}

}
