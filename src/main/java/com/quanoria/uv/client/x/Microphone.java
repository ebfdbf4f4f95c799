/*
 * Turns raw audio timestamps into MediaData packets timed from the first timestamp divided by
 * timeScale, and fires them through AbstractMicrophone. setTrack must be called before any audio
 * arrives, and it also builds the optional config packet. reset() clears the track and timing, so
 * the next packet restarts at time 0.
 */
package com.quanoria.uv.client.x;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.microphone.AbstractMicrophone;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

public class Microphone extends AbstractMicrophone {

    private boolean   timestampEnabled          =           true;
    private boolean   sendConfigBeforeKeyFrame  =           true;
    /**
     * Divisor from source timestamp units to packet time. With the default, a timestamp 1,999,999
     * after the first gives time 1, because integer division truncates.
     */
    private long      timeScale                 =        1000000;

    private MediaTrackInfo track      =     null;
    private MediaData          configData = null;

    private long firstTimestamp           =  Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE marks that no packet has arrived yet; after the first packet it holds that
     * packet's scaled time.
     */
    private long lastTime                 =  Long.MIN_VALUE;

    // ----------------------------------------------------------------------

    public Microphone() {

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
     * Replaces the config packet along with the track; the default createConfiguration yields
     * null.
     */
    public void setTrack(MediaTrackInfo track) {

        this.track = track;
        this.configData = createConfiguration(track);
    }

    public void onAudioData(long timestamp, ByteArray data) {

        // Audio arriving before setTrack, or after reset(), is rejected.
        if (track == null)
            throw new IllegalStateException("Unknown media track!");

        if (firstTimestamp == Long.MIN_VALUE)
            firstTimestamp = timestamp;

        long time = (timestamp - firstTimestamp) / timeScale;
        // The gap since the previous packet, in scaled units.
        int rtime = (int) (time - lastTime);

        // There is no key-frame test for audio. With the flag on, the config packet precedes every
        // audio packet; with it off, only packets at time 0 get it, and only when a config exists.
        if ((sendConfigBeforeKeyFrame || time == 0) && configData != null)
            dispatchAudioData(true, configData);

        // With timestamps disabled the packet carries -1, so receivers rely on rtime alone.
        dispatchAudioData(false, createMediaData(track.codec, rtime, timestampEnabled ? time : -1, data));

        lastTime = time;
    }

    private void dispatchAudioData(boolean config, MediaData pkt) {

        fireOnAudioData(pkt);
    }

}
