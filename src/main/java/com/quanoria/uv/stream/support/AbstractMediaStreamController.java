/*
 * Gives subclasses a camera and microphone front: they implement play() and push frames through
 * the fire methods, which loop over the matching listener set. Audio reaches microphone listeners,
 * video reaches camera listeners, and lifecycle events reach this controller's own IListener set.
 * The three sets are copy-on-write, so a listener may add or remove listeners from inside a
 * callback without breaking the loop in progress.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays media streams as a camera and a microphone: the timed audio and video go to their
 * listeners, and start, stop, exceptions, timeouts and release to this controller's own
 * listeners.
 */
public abstract class AbstractMediaStreamController implements ICamera, IMicrophone {

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so a listener removed during a fire still gets
     * that one call. Adding the same listener twice registers it once.
     */
    private final Collection<ICamera.IListener>     cameraListeners     = new CopyOnWriteArraySet<ICamera.IListener>();
    private final Collection<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArraySet<IMicrophone.IListener>();
    private final Collection<IListener>             listeners           = new CopyOnWriteArraySet<IListener>();

    /**
     * Plays the stream, or goes on with it, for duration ms (negative: to its end).
     */
    public abstract void play(IMediaStream mediaStream, long duration);

    /**
     * Drops every listener.
     */
    public void release() {
        // After this, every fire method reaches no one, so a subclass has to call fireOnRelease
        // before release() if listeners are to hear of it.
        this.cameraListeners.clear();
        this.microphoneListeners.clear();
        this.listeners.clear();
    }

    /**
     * Because these are sets, a repeated add changes nothing, and removing an absent listener is a
     * no-op.
     */
    @Override
    public void addListener(final ICamera.IListener listener) {
        this.cameraListeners.add(listener);
    }

    @Override
    public void removeListener(final ICamera.IListener listener) {
        this.cameraListeners.remove(listener);
    }

    @Override
    public void addListener(final IMicrophone.IListener listener) {
        this.microphoneListeners.add(listener);
    }

    @Override
    public void removeListener(final IMicrophone.IListener listener) {
        this.microphoneListeners.remove(listener);
    }

    /**
     * This is not an interface override. Controller listeners have no remove of their own and are
     * dropped only by release().
     */
    public void addListener(final IListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The timestamp argument is not passed on: each microphone listener receives only the
     * MediaData.
     */
    protected void fireOnAudioData(final long timestamp, final MediaData data) {
        for (final IMicrophone.IListener listener : this.microphoneListeners) {
            listener.onAudioData(data);
        }
    }

    /**
     * Only onVideoData is fired to camera listeners; nothing in this class calls their onFlvData.
     */
    protected void fireOnVideoData(final long timestamp, final MediaData data) {
        for (final ICamera.IListener listener : this.cameraListeners) {
            listener.onVideoData(data);
        }
    }

    /**
     * Listeners are called one after another on the caller's thread, so an exception thrown by one
     * ends the loop and the remaining listeners are skipped.
     */
    protected void fireOnStart(final long timestamp, final IMediaStream mediaStream) {
        for (final IListener listener : this.listeners) {
            listener.onStart(timestamp, mediaStream);
        }
    }

    protected void fireOnStop(final long timestamp, final IMediaStream mediaStream) {
        for (final IListener listener : this.listeners) {
            listener.onStop(timestamp, mediaStream);
        }
    }

    protected void fireOnException(final long timestamp, final IMediaStream mediaStream, final Exception e) {
        for (final IListener listener : this.listeners) {
            listener.onException(timestamp, mediaStream, e);
        }
    }

    protected void fireOnTimeout(final long timestamp, final IMediaStream mediaStream, final long idleTime) {
        for (final IListener listener : this.listeners) {
            listener.onTimeout(timestamp, mediaStream, idleTime);
        }
    }

    protected void fireOnRelease(final long timestamp) {
        for (final IListener listener : this.listeners) {
            listener.onRelease(timestamp);
        }
    }

    /**
     * Events of the controller. Start, stop and release times are ms since it first played,
     * exception and timeout times those of the stream. A null stream in onStart marks the first
     * start, in onStop the release.
     */
    public static interface IListener {

        public void onStart(long timestamp, IMediaStream mediaStream);

        public void onStop(long timestamp, IMediaStream mediaStream);

        public void onException(long timestamp, IMediaStream mediaStream, Exception e);

        public void onTimeout(long timestamp, IMediaStream mediaStream, long idleTime);

        public void onRelease(long timestamp);
    }

    /**
     * Empty bodies, so a listener subclass overrides just the events it cares about.
     */
    public static class ListenerAdapter implements IListener {

        @Override
        public void onStart(final long timestamp, final IMediaStream mediaStream) {
        }

        @Override
        public void onStop(final long timestamp, final IMediaStream mediaStream) {
        }

        @Override
        public void onException(final long timestamp, final IMediaStream mediaStream, final Exception e) {
        }

        @Override
        public void onTimeout(final long timestamp, final IMediaStream mediaStream, final long idleTime) {
        }

        @Override
        public void onRelease(final long timestamp) {
        }
    }
}
