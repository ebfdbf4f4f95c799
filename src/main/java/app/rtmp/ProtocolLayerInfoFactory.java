package app.rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

public final class ProtocolLayerInfoFactory {
    public static ProtocolLayerInfo createLayerInfo(NetworkStats stats, long timestamp, long flags) {
        // With nothing pending, the shorter constructor is used and pending bytes and count are
        // left out; otherwise both are passed.
        if (stats.getPendingBytes() == 0L) {
            return new ProtocolLayerInfo(stats.getBytesReceived(), stats.getBytesSent(), timestamp, flags);
        }

        return new ProtocolLayerInfo(stats.getBytesReceived(), stats.getBytesSent(), timestamp, flags, stats.getPendingBytes() , stats.getPendingCount());
    }
}
