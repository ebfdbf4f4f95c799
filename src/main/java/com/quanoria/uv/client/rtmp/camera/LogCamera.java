/*
 * Wraps a camera and, on construction, attaches a listener that prints video and FLV events to
 * standard output with the milliseconds since the first printed event. Listeners added through
 * this wrapper go straight to the wrapped camera.
 */
package com.quanoria.uv.client.rtmp.camera;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.stream.MediaData;

/**
 * Logs {@linkplain ICamera camera} events to standard output stream.
 */
public final class LogCamera implements ICamera {

    private final ICamera camera;

    public LogCamera(final ICamera camera) {
        this.camera = camera;
        this.camera.addListener(new CameraLogListener());
    }

    @Override
    public void addListener(final IListener listener) {
        this.camera.addListener(listener);
    }

    @Override
    public void removeListener(final IListener listener) {
        this.camera.removeListener(listener);
    }

    /**
     * Logger of camera events.
     */
    final class CameraLogListener implements IListener {

        private long initialTime = 0L;

        /**
         * One counter and start time serve both video and FLV events, so the first event of either
         * kind starts the clock, and FLV events also advance the video description index.
         */
        private int count = 0;

        @Override
        public void onVideoData(final MediaData mediaData) {
            final String description = MediaDataFactory.getVideoDataDescription(mediaData, this.count);
            if (description == null) {
                // Events with no description are neither printed nor counted and don't start the
                // clock.
                return;
            }
            final long currentTime = System.nanoTime();
            if (this.count == 0) {
                this.initialTime = currentTime;
            }
            // The nanosecond gap divided by 1,000,000 gives whole milliseconds: 2,500,000 ns
            // prints 2ms.
            System.out.println("LogCamera#on" + description + " " + ((currentTime - this.initialTime) / (1000 * 1000)) + "ms");
            ++this.count;
        }

        @Override
        public void onFlvData(final MediaData mediaData) {
            final long currentTime = System.nanoTime();
            if (this.count == 0) {
                this.initialTime = currentTime;
            }
            System.out.println("LogCamera#onFlvData " + ((currentTime - this.initialTime) / (1000 * 1000)) + "ms");
            ++this.count;
        }
    }

}
