package com.quanoria.uv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UrlInfoTest {

    @Test
    void parseAndBuild() {
        String url = "rtmp://user:secret@media.example:1936/live/room1/cam.flv?token=a=b&x";
        UrlInfo u = UrlInfo.parseUrl(url, 1935);
        assertEquals(Arrays.asList("rtmp", "user", "secret", "media.example", "live", "room1", "/cam.flv", "token=a=b&x"),
                Arrays.asList(u.protocol, u.username, u.password, u.host, u.app, u.instance, u.scope, u.parameters));
        assertEquals(1936, u.port);
        assertEquals(url, u.toString());
        assertEquals("rtmp://media.example:1936/live/room1/cam.flv?token=a=b&x", u.getUrlWithoutAuthorization());
        assertEquals("live/room1/cam.flv?token=a=b&x", u.getApp());

        Map<String, String> params = UrlInfo.parseUrlParameters(u.parameters);
        assertEquals(Arrays.asList("token", "x"), new ArrayList<String>(params.keySet()));
        assertEquals("a=b", params.get("token"));
        assertNull(params.get("x"));
        assertEquals("authmod=adobe&user=", UrlInfo.createUrlParameters("authmod", "adobe", "user"));
        assertEquals("rtmpt://127.0.0.1:80/vod", new UrlInfo("rtmpt", "127.0.0.1", 80, "vod").toString());
    }

    @Test
    void defaultsAndForms() {
        // no port: the protocol's default that the caller passes
        UrlInfo u = UrlInfo.parseUrl("rtmp://localhost/live", 1935);
        assertEquals(1935, u.port);
        assertEquals(Arrays.asList("live", UrlInfo.DEFAULT_APPLICATION_INSTANCE, UrlInfo.DEFAULT_SCOPE_INSTANCE),
                Arrays.asList(u.app, u.instance, u.scope));

        u = UrlInfo.parseUrl("rtmpt://[::1]:8080/app/inst", 80);
        assertEquals(Arrays.asList("[::1]", "app", UrlInfo.DEFAULT_APPLICATION_INSTANCE, "/inst"),
                Arrays.asList(u.host, u.app, u.instance, u.scope));
        assertEquals(8080, u.port);

        u = UrlInfo.parseUrl("rtmp://h/clip.flv", 1935);
        assertEquals(Arrays.asList(UrlInfo.DEFAULT_APPLICATION, "/clip.flv"), Arrays.asList(u.app, u.scope));
        u = UrlInfo.parseUrl("rtmp://h/app/inst/s", 1935, true);
        assertEquals(Arrays.asList(UrlInfo.DEFAULT_APPLICATION_INSTANCE, "/inst/s"), Arrays.asList(u.instance, u.scope));
        u = UrlInfo.parseUrl("rtmp:/live", 1935);
        assertEquals(Arrays.asList(UrlInfo.DEFAULT_HOST, "live"), Arrays.asList(u.host, u.app));

        assertEquals(UrlInfo.parseUrl("rtmp://host/live?a=1", 1935), UrlInfo.parseUrl("RTMP://Host/Live", 1935));
    }

    @Test
    void malformedUrls() {
        for (String url : new String[] { "no-colon", "rtmp:", "rtmp://host:port/app", "rtmp://h:/app" }) {
            assertThrows(IllegalArgumentException.class, () -> UrlInfo.parseUrl(url, 1935), url);
        }
        assertThrows(IllegalArgumentException.class, () -> new UrlInfo(null, "h", 1935, "app"));
    }
}
