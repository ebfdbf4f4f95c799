/*
 * Picks a Transport implementation from the protocol name, case-insensitively, and records the
 * chosen mode in the settings map under "useTunneling" and, for the encrypted variants,
 * "__use_encryption__". RTMPT and RTMPTE tunnel over HTTP, using HttpTunnelConnection when
 * "rtmptUseHttpUrlConnection" is true and RtmptConnection otherwise. RTMPS needs an SSLContext
 * from "rtmpsSSLContext" and runs either over a socket or tunneled. Every other name, including
 * unknown ones and null, gets a plain SocketConnection.
 */
package app.rtmp;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

/**
 * Default factory for creating RTMP connections based on scheme and SSL availability.
 */
public final class RtmpConnectionFactory implements ConnectionFactory {
    private final ScheduledExecutorService scheduler;

    public RtmpConnectionFactory(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Transport createConnection(final String originalProtocol,
                                      final String host,
                                      final int port,
                                      Map<String, Object> params) {
        // Copied into a local because the RTMPS fallback below may rewrite it.
        String protocol = originalProtocol;
        final boolean useHttpUrl = useHttpUrlConnection(params);
        final SSLContext sslContext = getSslContext(params);

        final Transport out;

        // Without an SSLContext no RTMPS transport can be built, so it falls back to plain RTMP
        // with a warning on stderr instead of failing.
        if ("rtmps".equalsIgnoreCase(protocol) && sslContext == null) {
            System.err.println(RtmpClient.getClientName() + " parameter 'INetConnection.Configuration.RTMPS_SSL_CONTEXT' is not defined for RTMPS! RTMP protocol is selected instead!");
            protocol = "rtmp";
        }

        if ("rtmpt".equalsIgnoreCase(protocol)) {
            // The params map is written to before it is handed to the transport, so callers must
            // pass a mutable, non-null map.
            params.put("useTunneling", true);
            out = useHttpUrl
                ? new HttpTunnelConnection(scheduler, params, host, port)
                : new RtmptConnection(scheduler, params, host, port);
        } else if ("rtmps".equalsIgnoreCase(protocol)) {
            // Defaults to true when "rtmpsBasedOnRtmp" is absent, so RTMPS normally runs TLS
            // directly over a socket through an SSLEngine. False selects the HTTP-tunneled classes
            // with the SSLContext.
            final boolean rtmpsOverRtmp = isRtmpsBasedOnRtmp(params);
            params.put("useTunneling", !rtmpsOverRtmp);
            if (rtmpsOverRtmp) {
                out = new SocketConnection(scheduler, params, sslContext.createSSLEngine(), host, port);
            } else {
                out = useHttpUrl
                    ? new HttpTunnelConnection(scheduler, params, sslContext, host, port)
                    : new RtmptConnection(scheduler, params, sslContext, host, port);
            }
        } else if ("rtmpe".equalsIgnoreCase(protocol)) {
            params.put("__use_encryption__", true);
            params.put("useTunneling", false);
            out = new SocketConnection(scheduler, params, host, port);
        } else if ("rtmpte".equalsIgnoreCase(protocol)) {
            params.put("__use_encryption__", true);
            params.put("useTunneling", true);
            out = useHttpUrl
                ? new HttpTunnelConnection(scheduler, params, host, port)
                : new RtmptConnection(scheduler, params, host, port);
        } else {
            params.put("useTunneling", false);
            out = new SocketConnection(scheduler, params, host, port);
        }

        return out;
    }

    private static boolean useHttpUrlConnection(Map<String, Object> params) {
        return SocketUtils.booleanOr(params.get("rtmptUseHttpUrlConnection"), false);
    }

    private static boolean isRtmpsBasedOnRtmp(Map<String, Object> params) {
        return SocketUtils.booleanOr(params.get("rtmpsBasedOnRtmp"), true);
    }

    private static SSLContext getSslContext(Map<String, Object> params) {
        return SocketUtils.asSslContext(params.get("rtmpsSSLContext"));
    }
}
