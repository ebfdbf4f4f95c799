/*
 * Declares an audio source that pushes each frame to its registered listeners through onAudioData.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * A source of audio frames.
 */
public interface IMicrophone {

    public void addListener(IListener listener);

    public void removeListener(IListener listener);

    public static interface IListener {

        public void onAudioData(MediaData data);
    }
}
