/*
 * Declares a blocking handshake run over a connection's input and output streams, given the peer
 * address and a timeout.
 */
package com.quanoria.uv.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

public interface ITcpProtocolHandshake {
    void handshake(SocketAddress sa, InputStream in, OutputStream out, int timeout) throws IOException;
}
