/*
 * Turns raw video timestamps into MediaData packets whose time counts from the first timestamp
 * divided by timeScale, and fires them to listeners through AbstractCamera. setTrack must come
 * before any frame, because the track's codec decides which frames are key frames and
 * createConfiguration builds the optional config packet sent ahead of them. reset() also clears
 * the track, so after it the next frame restarts time at 0 and setTrack is needed again.
 */
package com.quanoria.uv.client.x;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.camera.AbstractCamera;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

public class Camera extends AbstractCamera {

    private boolean   timestampEnabled          =           true;
    private boolean   sendConfigBeforeKeyFrame  =           true;
    /**
     * Divisor from source timestamp units to packet time. With the default, a timestamp 40,000,000
     * after the first gives time 40; integer division drops any remainder.
     */
    private long      timeScale                 =        1000000;

    private MediaTrackInfo track      =     null;
    private MediaData          configData = null;

    /**
     * Long.MIN_VALUE marks that no frame has arrived since construction or reset(), so the next
     * timestamp becomes time zero.
     */
    private long firstTimestamp           =  Long.MIN_VALUE;
    private long lastTime                 =  Long.MIN_VALUE;

    // ----------------------------------------------------------------------

    public Camera() {

        reset();
    }

    protected MediaData createConfiguration(final MediaTrackInfo track) {

        // no configuration by default; subclasses may provide one
        return null;
    }

    protected MediaData createMediaData(int codec, int rtime, long timestamp, ByteArray data) {

        return MediaDataFactory.create(rtime, timestamp, data);
    }

    public MediaTrackInfo getTrack() {
        return track;
    }

    public void reset() {

        track      = null;
        configData = null;

        firstTimestamp = Long.MIN_VALUE;
        lastTime = Long.MIN_VALUE;
    }

    public void setSendConfigurationBeforeKeyFrame(final boolean sendConfigBeforeKeyFrame) {

        this.sendConfigBeforeKeyFrame = sendConfigBeforeKeyFrame;
    }

    public void setSetMediaDataTimestamp(final boolean timestampEnabled) {

        this.timestampEnabled = timestampEnabled;
    }

    public void setTimeScale(final long timeScale) {

        this.timeScale  = timeScale;
    }

    /**
     * Rebuilds the configuration packet for the new track; without a subclass it stays null.
     */
    public void setTrack(MediaTrackInfo track) {

        this.track = track;
        this.configData = createConfiguration(track);
    }

    public void onVideoData(long timestamp, ByteArray data) {

        if (track == null)
            throw new IllegalStateException("Unknown media track!");

        if (firstTimestamp == Long.MIN_VALUE)
            firstTimestamp = timestamp;

        long time = (timestamp - firstTimestamp) / timeScale;
        // The gap since the previous frame, in the same scaled units as time.
        int rtime = (int) (time - lastTime);

        final boolean isKeyFrame = VideoCodec.isVideoKeyFrame(track.codec, data);

        // With the flag on, the config packet precedes every key frame; with it off, only a key
        // frame at time 0 gets one. Nothing is sent while configData is null.
        if ((sendConfigBeforeKeyFrame || time == 0) && isKeyFrame && configData != null)
            dispatchVideoData(true, true, configData);

        // When timestamps are disabled the packet carries -1, and only rtime conveys its timing.
        dispatchVideoData(false, isKeyFrame, createMediaData(track.codec, rtime, timestampEnabled ? time : -1, data));

        lastTime = time;
    }

    private void dispatchVideoData(boolean config, boolean keyFrame, MediaData pkt) {

        fireOnVideoData(pkt);
    }

}
