/*
 * Keeps only the timestamp of the latest audio or video frame, so time() reports how far playback
 * has got; every other IVideo callback does nothing, and subclasses override only what they need.
 */
package com.quanoria.uv.client.rtmp.video;

import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.stream.MediaData;

/**
 * An <code>IVideo</code> that ignores everything but the time of the media it receives.
 */
public abstract class AbstractVideo implements IVideo
{

    /**
     * Volatile so that time() on one thread sees the value last written by the thread delivering
     * media; it stays 0 until the first frame arrives.
     */
    private volatile long time = 0L;

    @Override
    public void onAudioData(final MediaData mediaData) {
        this.time = mediaData.timestamp;
    }

    @Override
    public void onVideoData(final MediaData mediaData) {
        this.time = mediaData.timestamp;
    }

    @Override
    public void onFlvData(final MediaData mediaData) {
    }

    @Override
    public void onMetaData(final Object metaData) {
    }

    @Override
    public void onCuePoint(final Object cuePoint) {
    }

    @Override
    public void onSetDataFrame(final String method, final Object data) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearPlayBuffer() {
    }

    @Override
    public void reset() {
    }

    @Override
    public long time() {
        return this.time;
    }

}
