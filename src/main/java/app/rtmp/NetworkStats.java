package app.rtmp;

/**
 * Protocol bytes sent and received plus transport bytes received and sent; update takes the
 * window of one direction.
 */
public interface NetworkStats {
    interface StatsListener {
        void onProtocolBytes(boolean in, long bytes);
        void onTransportBytes(boolean in, long bytes);
    }

    void addListener(StatsListener listener);
    void update(boolean in, long window);
    long getBytesSent();
    long getBytesReceived();
    long getTransportBytesReceived();
    long getTransportBytesSent();
}
