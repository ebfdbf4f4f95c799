/*
 * Wraps a microphone and, on construction, attaches a listener that prints each described audio
 * event to standard output with the milliseconds since the first printed one. addListener and
 * removeListener pass through to the wrapped microphone.
 */
package com.quanoria.uv.client.rtmp.microphone;

import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.stream.MediaData;

/**
 * Logs {@linkplain IMicrophone microphone} events to standard output stream.
 */
public final class LogMicrophone implements IMicrophone {

    private final IMicrophone microphone;

    public LogMicrophone(final IMicrophone microphone) {
        this.microphone = microphone;
        this.microphone.addListener(new MicrophoneLogListener());
    }

    @Override
    public void addListener(final IListener listener) {
        this.microphone.addListener(listener);
    }

    @Override
    public void removeListener(final IListener listener) {
        this.microphone.removeListener(listener);
    }

    /**
     * Logger of microphone events.
     */
    final class MicrophoneLogListener implements IListener {

        private long initialTime = 0L;

        /**
         * The index given to getAudioDataDescription grows only for printed events, and the first
         * of them sets initialTime.
         */
        private int count = 0;

        @Override
        public void onAudioData(final MediaData mediaData) {
            final String description = MediaDataFactory.getAudioDataDescription(mediaData, this.count);
            if (description == null) {
                // Skipped events leave the count and the clock untouched.
                return;
            }
            final long currentTime = System.nanoTime();
            if (this.count == 0) {
                this.initialTime = currentTime;
            }
            System.out.println("LogMicrophone#on" + description + " " + ((currentTime - this.initialTime) / (1000 * 1000)) + "ms");
            ++this.count;
        }
    }

}
