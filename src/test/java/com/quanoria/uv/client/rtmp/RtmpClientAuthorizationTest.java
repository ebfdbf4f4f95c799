/*
 * Starts one local RTMP server for the whole class, whose application "secure" requires the
 * AUTH_ADOBE scheme and holds a secure token key. It checks both outcomes of
 * RtmpClientAuthorization.connect: the right credentials connect and the token challenge in the
 * connect result is answered, and a wrong password ends in Connect.Rejected.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RtmpServerStandIn;

/**
 * Against the RTMP application server stand-in: its application "secure" asks for Adobe
 * authentication as alice and puts a secure token into the connect result.
 */
class RtmpClientAuthorizationTest {

    private static RtmpServerStandIn server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server choose a free port; the URL is then built from the port it
        // reports.
        server = new RtmpServerStandIn(0).requireAdobeAuth("secure", "alice", "wonderland").secureToken("secure", "token-key");
        url = "rtmp://127.0.0.1:" + server.port() + "/secure";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void theRightPasswordConnectsAndTheSecureTokenIsAnswered() throws Exception {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);

        RtmpClientAuthorization.connect(connection, url, RtmpClientAuthorization.AUTH_ADOBE, "alice", "wonderland");
        final Map<String, Object> info = codes.await("NetConnection.Connect.Success");
        assertTrue(connection.connected());

        // info is the Connect.Success status that await returned, and processSecureToken answers
        // from it; the server's verdict is then awaited for up to 10000 ms.
        assertTrue(RtmpClientAuthorization.processSecureToken(connection, info, "token-key"));
        assertEquals(Boolean.TRUE, server.awaitSecureTokenCheck(10000));
        connection.close();
    }

    @Test
    void aWrongPasswordIsRejected() {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);

        RtmpClientAuthorization.connect(connection, url, RtmpClientAuthorization.AUTH_ADOBE, "alice", "queen");
        // The reason for the rejection travels in the status description.
        final String description = (String) codes.await("NetConnection.Connect.Rejected").get("description");
        assertTrue(description.contains("reason=authfailed"), description);
        assertFalse(connection.connected());
        connection.close();
    }
}
