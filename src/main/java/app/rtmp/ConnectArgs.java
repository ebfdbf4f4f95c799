package app.rtmp;

import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.client.rtmp.INetConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a connection holds for its connect command: the parsed URL and the status listeners.
 */
public abstract class ConnectArgs {
    protected final Collection<INetConnection.IListener> listeners = new CopyOnWriteArrayList<INetConnection.IListener>();

    /**
     * The URL of the latest connect.
     */
    protected volatile UrlInfo url;

    /**
     * A copy, so the caller may add and remove listeners while walking it.
     */
    public List<INetConnection.IListener> getListeners() {
        return new ArrayList<INetConnection.IListener>(listeners);
    }

    /**
     * The connect command object: app and tcUrl from the connection's URL, the other fields from
     * its configuration. The credentials stay out of it: tcUrl is the URL without them.
     */
    public static Map<String, Object> createConnectParameters(INetConnection connection, String user, String password) {
        final UrlInfo url = ((ConnectArgs) connection).url;
        final Map<String, Object> config = connection.configuration();

        return ConnectMaps.buildConnectParams(url.getApp(),
                (Boolean) config.get("fpad"),
                (String) config.get("pageUrl"),
                (String) config.get("swfUrl"),
                url.getUrlWithoutAuthorization(),
                (String) config.get("flashVer"),
                ((Number) config.get("videoCodecs")).intValue(),
                ((Number) config.get("audioCodecs")).intValue(),
                ((Number) config.get("videoFunction")).intValue(),
                ((Number) config.get("capabilities")).intValue(),
                connection.objectEncoding());
    }
}
