/*
 * Snapshot of a media session: a start timestamp and three StreamInfo counters, for audio, video
 * and data. Static helpers update a StreamInfo for each incoming frame, turning the frame's time
 * into a per-frame delta plus a running duration, and compute a bitrate between two snapshots. The
 * copy constructors copy each counter into a new StreamInfo, and reset returns such a copy before
 * zeroing the live counters.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class MediaStreamInfo implements Serializable {
    public final long       stimestamp;
    public final StreamInfo audio;
    public final StreamInfo video;
    public final StreamInfo data;

    public static int calculateBitrate(final long delta, final StreamInfo lhs, final StreamInfo rhs) {
        // Size grown from rhs to lhs, times 1000, over delta: sizes 30000 and 10000 with delta
        // 2000 give 20000*1000/2000 = 10000. A zero delta gives 0 instead of dividing.
        return delta == 0 ? 0 : (int) (((lhs.size - rhs.size) * 1000) / delta);
    }

    public static int processMediaData(final StreamInfo si, final MediaData mediaData) {
        final long rtime;

        // An empty frame counts as a frame but leaves size and duration alone, and its rtime comes
        // back unchanged.
        if (mediaData.size() == 0) {
            ++si.frames;
            return mediaData.rtime;
        }
        
        // The first sized frame starts the wall clock and gets delta 0; its rtime is overwritten
        // with 0 as well.
        if (si.frames == 0) {
            si.timestamp = System.currentTimeMillis();
            si.duration  = 0;

            mediaData.rtime = 0;
            rtime = 0;
        } else if (mediaData.hasAbsoluteTimestamp()) {
            // Duration 4000 and timestamp 4040 give delta 40 and duration 4040.
            rtime = mediaData.timestamp - si.duration;
            si.duration = mediaData.timestamp;
        } else if (mediaData.rtime < 0) {
            // A negative rtime is returned as 0 but still shortens duration by its value.
            rtime = 0;
            si.duration += mediaData.rtime;
        } else if (mediaData.rtime > 5000) {
            // An rtime over 5000 is taken as a position: duration 6000 and rtime 6033 give delta
            // 33 and duration 6033.
            rtime = mediaData.rtime - si.duration;
            si.duration = mediaData.rtime;
        } else {
            rtime = mediaData.rtime;
            si.duration += mediaData.rtime;
        }

        ++si.frames;
        si.size  += mediaData.size();

        // The long delta is cast to int for the caller.
        return (int) rtime;
    }

    /**
     * Same counting with a duration the caller supplies; the first frame ignores it and starts at
     * 0.
     */
    public static void processMediaData(final StreamInfo si, final long duration, final int size) {
        if (si.frames == 0) {
            si.timestamp = System.currentTimeMillis();
            si.duration  = 0;
        } else {
            si.duration  = duration;
        }

        ++si.frames;
        si.size += size;
    }

    @SuppressWarnings("hiding")
    public MediaStreamInfo(final long stimestamp, final MediaStreamInfo otherMSI) {
        // Each StreamInfo is copied, so later updates to otherMSI do not show up here.
        this.stimestamp = stimestamp;
        this.audio      = new StreamInfo(otherMSI.audio);
        this.video      = new StreamInfo(otherMSI.video);
        this.data       = new StreamInfo(otherMSI.data);
    }

    public MediaStreamInfo(final MediaStreamInfo otherMSI) {
        this(otherMSI.stimestamp, otherMSI);
    }

    public MediaStreamInfo(final long stimestamp) {
        this.stimestamp = stimestamp;
        this.audio      = new StreamInfo();
        this.video      = new StreamInfo();
        this.data       = new StreamInfo();
    }

    public MediaStreamInfo() {
        this(0);
    }

    public MediaStreamInfo reset() {
        // Returns the values before the reset; the live counters keep their timestamps and
        // stimestamp.
        final MediaStreamInfo tmp = new MediaStreamInfo(this);
        this.audio.reset();
        this.video.reset();
        this.data.reset();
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

        if (!(o instanceof MediaStreamInfo)) {
            return false;
        }

        final MediaStreamInfo msi = (MediaStreamInfo) o;
        if (this.stimestamp != msi.stimestamp) {
            return false;
        }
        if (!this.audio.equals(msi.audio)) {
            return false;
        }
        if (!this.video.equals(msi.video)) {
            return false;
        }
        if (!this.data.equals(msi.data)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only stimestamp is hashed, which stays consistent with equals because equal objects
        // share it.
        return (int) this.stimestamp;
    }

    @Override
    public String toString() {
        return "MediaStreamInfo [" + this.stimestamp + ", " + this.audio + ", " + this.video + ", " + this.data + "]";
    }
}
