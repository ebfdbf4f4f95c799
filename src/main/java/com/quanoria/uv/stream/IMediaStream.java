package com.quanoria.uv.stream;

/**
 * A source of media frames that hands them out, a few at a time, to a listener.
 */
public interface IMediaStream {

    /**
     * Reads the next frames into the listener; false once the stream has ended, failed or been
     * released.
     */
    public boolean retrieve(IListener listener);

    public void release();

    public static interface IListener {

        public void onAudioData(MediaData data);

        public void onVideoData(MediaData data);

        public void onNotify(Object data);

        public void onEnd(long timestamp);

        public void onException(long timestamp, Exception e);

        public void onTimeout(long timestamp, long idleTime);
    }

    public static class ListenerAdapter implements IListener {

        @Override
        public void onAudioData(final MediaData data) {
        }

        @Override
        public void onVideoData(final MediaData data) {
        }

        @Override
        public void onNotify(final Object data) {
        }

        @Override
        public void onEnd(final long timestamp) {
        }

        @Override
        public void onException(final long timestamp, final Exception e) {
        }

        @Override
        public void onTimeout(final long timestamp, final long idleTime) {
        }
    }
}
