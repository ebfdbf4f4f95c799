package app.rtmp;

import com.quanoria.uv.ProtocolLayerInfo;

public final class ProtocolLayerInfoFactory {
    public static ProtocolLayerInfo createLayerInfo(NetworkStats stats, long readPackets, long writtenPackets) {
        // With no transport bytes received, the shorter constructor is used and the transport
        // counts are left out; otherwise both are passed.
        if (stats.getTransportBytesReceived() == 0L) {
            return new ProtocolLayerInfo(stats.getBytesReceived(), stats.getBytesSent(), readPackets, writtenPackets);
        }

        return new ProtocolLayerInfo(stats.getBytesReceived(), stats.getBytesSent(), readPackets, writtenPackets, stats.getTransportBytesReceived() , stats.getTransportBytesSent());
    }
}
