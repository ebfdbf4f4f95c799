/*
 * Subclasses call fireOnVideoData to pass a frame to every registered listener, in the caller's
 * thread.
 */
package com.quanoria.uv.client.camera;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners of a camera and hands them its frames.
 */
public abstract class AbstractCamera implements ICamera {

    /**
     * A copy-on-write set ignores duplicate registrations, and each dispatch loop walks a
     * snapshot, so adding or removing a listener mid-dispatch leaves that loop unchanged.
     */
    private final Collection<IListener> listeners = new CopyOnWriteArraySet<IListener>();

    @Override
    public void addListener(final IListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(final IListener listener) {
        this.listeners.remove(listener);
    }

    protected void fireOnVideoData(final MediaData data) {
        for (final IListener listener : this.listeners) {
            listener.onVideoData(data);
        }
    }
}
