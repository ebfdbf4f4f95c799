package com.quanoria.uv.stream;

/**
 * A sink of media frames and notifications, such as a file recorder.
 */
public interface IMediaStreamAcceptor {

    public void onAudioData(MediaData data);

    public void onVideoData(MediaData data);

    public void onNotify(Object data);

    public void release();
}
