package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Against nginx-rtmp: connect and close, and the ways a connection fails.
 */
class NetConnectionTest {

    /** The configuration a new connection holds is enough to connect. */
    @Test
    void connectsWithItsDefaultConfigurationAndCloses() {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);

        connection.connect(Nginx.LIVE);
        codes.await("NetConnection.Connect.Success");
        assertTrue(connection.connected());

        connection.close();
        codes.await("NetConnection.Connect.Closed");
        assertFalse(connection.connected());
        assertEquals(Arrays.asList("NetConnection.Connect.Success", "NetConnection.Connect.Closed"), codes.codes());
    }

    @Test
    void reportsMalformedUrlsUnreachablePortsAndInactivity() throws Exception {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);

        assertThrows(IllegalArgumentException.class, () -> connection.connect("rtmp://127.0.0.1:port/live"));
        assertThrows(IllegalArgumentException.class, () -> connection.connect("127.0.0.1"));

        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        connection.connect("rtmp://127.0.0.1:" + port + "/live");
        assertEquals("error", codes.await("NetConnection.Connect.Failed").get("level"));
        assertFalse(connection.connected());
        connection.close();

        // nginx-rtmp stays silent on an idle connection for far longer than this.
        final NetConnection idle = new NetConnection();
        final Nginx.Codes idleCodes = new Nginx.Codes();
        idle.addEventListener(idleCodes);
        idle.configuration().put("inactivityTimeout", 1);
        idle.connect(Nginx.LIVE);
        idleCodes.await("NetConnection.Connect.Success");
        idleCodes.await("NetConnection.Connect.InactivityTimeout");
        idle.close();
    }
}
