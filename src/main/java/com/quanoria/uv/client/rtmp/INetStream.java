package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;

import java.util.Map;

/**
 * A stream over a connection: publishes what an attached camera and microphone give, or plays a
 * named stream into an {@link IVideo}. seek and time are in seconds, bufferLength and bufferTime
 * in milliseconds.
 */
public interface INetStream {

    public Info getInfo();

    public double currentFPS();

    public ICamera getCamera();

    public IMicrophone getMicrophone();

    public IVideo getVideo();

    public void attachAudio(IMicrophone microphone);

    public void attachCamera(ICamera camera, int bestEffortDeinterlacingMode);

    public double bufferLength();

    public int bufferSize();

    public double bufferTime();

    public long bytesLoaded();

    public long bytesTotal();

    public int clearBuffer();

    public Object client();

    public void close();

    public double liveDelay();

    public void pause();

    public boolean play(IVideo video, Object... parameters);

    public boolean publish(String publishName, String publishType);

    public void receiveAudio(boolean value);

    public void receiveVideo(boolean value);

    public void resume();

    public void seek(double seconds);

    public void send(String handlerName, Object... parameters);

    public void togglePause();

    public double time();

    public void addEventListener(IListener listener);

    public void removeEventListener(IListener listener);

    /**
     * Buffer figures of a stream.
     */
    public static class Info {

        public int audioBufferLength;

        public int videoBufferLength;

        public int frameCount;
    }

    public static interface IListener {

        public void onNetStatus(INetStream stream, Map<String, Object> info);
    }

    public static class ListenerAdapter implements IListener {

        @Override
        public void onNetStatus(final INetStream stream, final Map<String, Object> info) {
        }
    }
}
