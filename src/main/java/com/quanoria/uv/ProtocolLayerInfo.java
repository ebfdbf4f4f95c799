package com.quanoria.uv;

import java.io.Serializable;

/**
 * Information about read and written bytes in transport and protocol layers.
 *
 */
public final class ProtocolLayerInfo implements Serializable {
    /**
     * Timestamp (ms)
     */
    public long timestamp; // ms
    /**
     * Read bytes (protocol level)
     */
    public long readBytes;
    /**
     * Write bytes (protocol level)
     */
    public long writtenBytes;
    /**
     * Read messages/packets/chunks
     */
    public long readPackets;
    /**
     * Write messages/packets/chunks
     */
    public long writtenPackets;

    /**
     * Read bytes (transport level)
     */
    public long transportReadBytes;
    /**
     * Write bytes (transport level)
     */
    public long transportWrittenBytes;

    /**
     * Constructs a ProtocolLayerInfo object as a copy of another one.
     *
     * @param linkedInstance instance to copy from
     */
    public ProtocolLayerInfo(ProtocolLayerInfo linkedInstance) {
        // Copies all seven counters. They are primitive longs, so later changes to either instance
        // never show in the other. A null linkedInstance throws NullPointerException.
        this.timestamp = linkedInstance.timestamp;
        this.readBytes = linkedInstance.readBytes;
        this.writtenBytes = linkedInstance.writtenBytes;
        this.readPackets = linkedInstance.readPackets;
        this.writtenPackets = linkedInstance.writtenPackets;
        this.transportReadBytes = linkedInstance.transportReadBytes;
        this.transportWrittenBytes = linkedInstance.transportWrittenBytes;
    }

    /**
     * Constructs a ProtocolLayerInfo object from the provided parameters.
     *
     * @param timestamp timestamp (ms)
     * @param readBytes read bytes (protocol level)
     * @param writtenBytes write bytes (protocol level)
     * @param readPackets read messages/packets/chunks
     * @param writtenPackets write messages/packets/chunks
     * @param transportReadBytes read bytes (transport level)
     * @param transportWrittenBytes write bytes (transport level)
     */
    public ProtocolLayerInfo(long timestamp, long readBytes, long writtenBytes, long readPackets, long writtenPackets, long transportReadBytes, long transportWrittenBytes) {
        this.timestamp = timestamp;
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.transportReadBytes = transportReadBytes;
        this.transportWrittenBytes = transportWrittenBytes;
    }

    /**
     * Constructs a ProtocolLayerInfo object from the provided parameters.
     *
     * @param readBytes read bytes (protocol level)
     * @param writtenBytes write bytes (protocol level)
     * @param readPackets read messages/packets/chunks
     * @param writtenPackets write messages/packets/chunks
     * @param transportReadBytes read bytes (transport level)
     * @param transportWrittenBytes write bytes (transport level)
     */
    public ProtocolLayerInfo(long readBytes, long writtenBytes, long readPackets, long writtenPackets, long transportReadBytes, long transportWrittenBytes) {
        // The timestamp is the wall-clock time at construction, in milliseconds since the epoch,
        // and not a value supplied by the caller.
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.transportReadBytes = transportReadBytes;
        this.transportWrittenBytes = transportWrittenBytes;
    }

    /**
     * Constructs a ProtocolLayerInfo object from the provided parameters.
     *
     * @param readBytes read bytes
     * @param writtenBytes write bytes
     * @param readPackets read packets
     * @param writtenPackets written packets
     */
    public ProtocolLayerInfo(long readBytes, long writtenBytes, long readPackets, long writtenPackets) {
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        // With no separate transport figures, the transport byte counters mirror the protocol
        // ones. For example, readBytes=100 gives transportReadBytes=100; packet counts have no
        // transport counterpart.
        this.transportReadBytes = readBytes;
        this.transportWrittenBytes = writtenBytes;
    }

    /**
     * Constructs a ProtocolLayerInfo object.
     */
    public ProtocolLayerInfo() {
        // This goes through the six-argument constructor, so every counter is zero but the
        // timestamp is the current time, not zero.
        this(0, 0, 0, 0, 0, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Transport bytes are printed before protocol bytes, which is the reverse of the field
        // order.
        return "ProtocolLayerInfo [" +
                "time=" + timestamp +
                ", transport bytes (r/w)=" + transportReadBytes + "/" + transportWrittenBytes +
                ", protocol bytes (r/w)=" + readBytes + "/" + writtenBytes +
                ", packets (r/w)=" + readPackets + "/" + writtenPackets +
                "]";
    }
}
