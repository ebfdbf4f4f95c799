package com.quanoria.uv.client.rtmp;

import app.rtmp.RtmpListeners;
import app.rtmp.StreamInfoHolder;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.Map;

/**
 * A stream of a {@link NetConnection}. It asks the server for a stream when made; publish and play
 * wait for that answer. Published media come from the attached camera and microphone; a played
 * stream's media, metadata, cue points and data frames go to its {@link IVideo}.
 */
public final class NetStream extends StreamInfoHolder {

    private final RtmpListeners service;

    private final CameraListener cameraListener = new CameraListener();

    private final MicrophoneListener microphoneListener = new MicrophoneListener();

    private volatile ICamera camera = null;

    private volatile IMicrophone microphone = null;

    private volatile IVideo video = null;

    private volatile boolean paused = false;

    public NetStream(final RtmpListeners service, final INetConnection connection) {
        this.service = service;
        this.service.attachStream(connection, this, new StreamListener());
    }

    @Override
    public Info getInfo() {
        final Info info = new Info();
        info.audioBufferLength = service.getAudioBufferLength(this);
        info.videoBufferLength = service.getVideoBufferLength(this);
        info.frameCount = service.getFrameCount(this);
        return info;
    }

    @Override
    public double currentFPS() {
        return 0;
    }

    @Override
    public ICamera getCamera() {
        return camera;
    }

    @Override
    public IMicrophone getMicrophone() {
        return microphone;
    }

    @Override
    public IVideo getVideo() {
        return video;
    }

    /**
     * Sends the microphone's audio on this published stream; null detaches.
     */
    @Override
    public void attachAudio(final IMicrophone microphone) {
        if (this.microphone != null) {
            this.microphone.removeListener(microphoneListener);
        }
        this.microphone = microphone;
        if (microphone != null) {
            microphone.addListener(microphoneListener);
        }
    }

    /**
     * Sends the camera's video and FLV data on this published stream; null detaches.
     */
    @Override
    public void attachCamera(final ICamera camera, final int bestEffortDeinterlacingMode) {
        if (this.camera != null) {
            this.camera.removeListener(cameraListener);
        }
        this.camera = camera;
        if (camera != null) {
            camera.addListener(cameraListener);
        }
    }

    /**
     * The media buffered on a played stream, in ms.
     */
    @Override
    public double bufferLength() {
        return Math.max(service.getAudioBufferLength(this), service.getVideoBufferLength(this));
    }

    /**
     * The video messages a played stream has received.
     */
    @Override
    public int bufferSize() {
        return service.getFrameCount(this);
    }

    @Override
    public long bytesLoaded() {
        return 0;
    }

    @Override
    public long bytesTotal() {
        return 0;
    }

    @Override
    public int clearBuffer() {
        return 0;
    }

    @Override
    public double liveDelay() {
        return 0;
    }

    /**
     * Unpublishes or stops playing, after detaching the camera and microphone.
     */
    @Override
    public void close() {
        attachCamera(null, -1);
        attachAudio(null);
        service.closeStream(this);
    }

    @Override
    public void pause() {
        paused = true;
        service.pauseStream(this);
    }

    /**
     * Plays a stream into the video: the parameters are the stream name, then optionally the start
     * and the length in seconds.
     */
    @Override
    public boolean play(final IVideo video, final Object... parameters) {
        this.video = video;
        return service.play(this, video, parameters);
    }

    @Override
    public boolean publish(final String publishName, final String publishType) {
        return service.startPublish(this, publishName, publishType);
    }

    @Override
    public void receiveAudio(final boolean value) {
        service.setReceiveAudio(this, value);
    }

    @Override
    public void receiveVideo(final boolean value) {
        service.setReceiveVideo(this, value);
    }

    @Override
    public void resume() {
        paused = false;
        service.resumeStream(this);
    }

    @Override
    public void seek(final double seconds) {
        service.seek(this, seconds * 1000);
    }

    /**
     * Sends a data message on this published stream, e.g.
     * <code>send("@setDataFrame", "onMetaData", metadata)</code>.
     */
    @Override
    public void send(final String handlerName, final Object... parameters) {
        service.sendStreamMethod(this, handlerName, parameters);
    }

    @Override
    public void togglePause() {
        if (paused) {
            resume();
        } else {
            pause();
        }
    }

    /**
     * The played video's time in seconds.
     */
    @Override
    public double time() {
        final IVideo video = this.video;
        return video == null ? 0 : video.time() / 1000.0;
    }

    /**
     * Statuses go to this stream's listeners; metadata, cue points and data frames to the video
     * being played.
     */
    final class StreamListener extends RtmpListeners.DefaultListener {

        @Override
        public void onStatus(final Map<String, Object> info) {
            dispatchNetStatus(info);
        }

        @Override
        public void onPlayStatus(final Map<String, Object> info) {
            dispatchNetStatus(info);
        }

        @Override
        public void onMetaData(final Map<String, Object> info) {
            final IVideo video = NetStream.this.video;
            if (video != null) {
                video.onMetaData(info);
            }
        }

        @Override
        public void onCuePoint(final Map<String, Object> info) {
            final IVideo video = NetStream.this.video;
            if (video != null) {
                video.onCuePoint(info);
            }
        }

        @Override
        public void onEvent(final String name, final Map<String, Object> info) {
            final IVideo video = NetStream.this.video;
            if (video != null) {
                video.onSetDataFrame(name, info);
            }
        }
    }

    final class CameraListener implements ICamera.IListener {

        @Override
        public void onVideoData(final MediaData data) {
            service.pushVideo(NetStream.this, data);
        }

        @Override
        public void onFlvData(final MediaData data) {
            service.pushFlvData(NetStream.this, data);
        }
    }

    final class MicrophoneListener implements IMicrophone.IListener {

        @Override
        public void onAudioData(final MediaData data) {
            service.pushAudio(NetStream.this, data);
        }
    }
}
