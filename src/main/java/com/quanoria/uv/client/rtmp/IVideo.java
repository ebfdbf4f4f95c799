package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.stream.MediaData;

/**
 * Receives what a played stream carries: media, FLV data, metadata, cue points, data frames, and
 * the server's buffer events.
 */
public interface IVideo {

    public void onAudioData(MediaData mediaData);

    public void onVideoData(MediaData mediaData);

    /**
     * FLV tags of an aggregate message.
     */
    public void onFlvData(MediaData mediaData);

    public void onMetaData(Object metaData);

    public void onCuePoint(Object cuePoint);

    public void onSetDataFrame(String method, Object data);

    /**
     * The stream began (user control event 0).
     */
    public void clear();

    /**
     * The stream ended (user control event 1).
     */
    public void clearPlayBuffer();

    /**
     * The stream was recorded (user control event 4).
     */
    public void reset();

    /**
     * The playhead time in ms.
     */
    public long time();
}
