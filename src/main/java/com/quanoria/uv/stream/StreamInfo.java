/*
 * Mutable counters for one media track: a wall-clock start time, the accumulated duration, the
 * frame count and the byte total, all advanced by MediaStreamInfo.processMediaData.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class StreamInfo implements Serializable {
    public long timestamp;
    public long duration;
    public long frames;
    public long size;

    public StreamInfo(final long timestamp, final long duration, final long frames, final long size) {
        this.timestamp = timestamp;
        this.duration  = duration;
        this.frames    = frames;
        this.size      = size;
    }

    /**
     * Takes duration, frames and size from otherSI but uses the given start time.
     */
    public StreamInfo(final long timestamp, final StreamInfo otherSI) {
        this.timestamp = timestamp;
        this.duration  = otherSI.duration;
        this.frames    = otherSI.frames;
        this.size      = otherSI.size;
    }

    public StreamInfo(final StreamInfo otherSI) {
        this(otherSI.timestamp, otherSI);
    }

    public StreamInfo() {
        this(0,0,0,0);
    }

    public int getAvgRtime() {
        // Duration spread over frames-1 gaps, since the first frame adds no duration: 4 frames
        // over 120 give 40, rounded down. Fewer than two frames give 0.
        return this.frames < 2 ? 0 : (int) Math.floor((double) this.duration / (this.frames-1));
    }

    public StreamInfo reset() {
        // Returns a copy of the values before zeroing; timestamp is kept, so the track's start
        // time survives.
        final StreamInfo tmp = new StreamInfo(this);
        this.duration = 0;
        this.frames   = 0;
        this.size     = 0;
        return tmp;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }

        if (!(o instanceof StreamInfo)) {
            return false;
        }

        final StreamInfo si = (StreamInfo) o;
        if (this.timestamp != si.timestamp) {
            return false;
        }
        if (this.duration != si.duration) {
            return false;
        }
        if (this.frames != si.frames) {
            return false;
        }
        if (this.size != si.size) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only timestamp, which equal objects always share.
        return (int) timestamp;
    }

    @Override
    public String toString() {
        return "StreamInfo [" + this.timestamp + ", " + this.duration + ", " + this.frames + ", " + this.size + "]";
    }
}
