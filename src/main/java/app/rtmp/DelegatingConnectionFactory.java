/*
 * Connection factory that forwards every request unchanged to an RtmpConnectionFactory built over
 * the given scheduler.
 */
package app.rtmp;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Delegates connection creation to the default RTMP factory.
 */
public final class DelegatingConnectionFactory implements ConnectionFactory {
    /**
     * Created once per instance; it passes the same scheduler to every transport it builds.
     */
    private final ConnectionFactory delegate;

    public DelegatingConnectionFactory(ScheduledExecutorService scheduler) {
        this.delegate = new RtmpConnectionFactory(scheduler);
    }

    @Override
    public Transport createConnection(String protocol, String host, int port, Map<String, Object> params) {
        return delegate.createConnection(protocol, host, port, params);
    }
}
