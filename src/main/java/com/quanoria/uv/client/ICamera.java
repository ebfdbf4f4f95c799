/*
 * Declares a video source that pushes each frame to its registered listeners, either as raw video
 * data or as FLV data.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * A source of video frames.
 */
public interface ICamera {

    public void addListener(IListener listener);

    public void removeListener(IListener listener);

    public static interface IListener {

        public void onVideoData(MediaData data);

        public void onFlvData(MediaData data);
    }
}
