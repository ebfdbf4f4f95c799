/*
 * Base for one media frame: a mutable relative time (rtime) and timestamp, both -1 until set, plus
 * size, tag and byte access that subclasses supply.
 */
package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class MediaData implements Serializable {
    public int rtime     = -1;
    public long timestamp = -1;

    public MediaData() {
        // empty
    }

    public MediaData(final int rtime) {
        this.rtime = rtime;
    }

    public MediaData(final int rtime, final long timestamp) {
        this.rtime     = rtime;
        this.timestamp = timestamp;
    }

    /**
     * MediaStreamInfo.processMediaData reads a match as an absolute position rather than a delta;
     * the -1 defaults also match.
     */
    public boolean hasAbsoluteTimestamp() {
        return this.rtime == this.timestamp;
    }

    public abstract int size();
    public abstract int tag();
    public abstract InputStream read() throws IOException;
    public abstract int write(OutputStream out, int pos, int len) throws IOException;

    @Override
    public String toString() {
        return "MediaData [" + this.size() + " " + this.rtime + " " + this.timestamp + "]";
    }
}
