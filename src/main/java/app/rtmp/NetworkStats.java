package app.rtmp;

/**
 * Send and receive byte counters plus pending bytes and count; update takes a cumulative total for
 * one direction.
 */
public interface NetworkStats {
    interface StatsListener {
        void onReceive(boolean protocol, long bytes);
        void onSend(boolean protocol, long bytes);
    }

    void addListener(StatsListener listener);
    void update(boolean send, long totalBytes);
    long getBytesSent();
    long getBytesReceived();
    long getPendingBytes();
    long getPendingCount();
}
