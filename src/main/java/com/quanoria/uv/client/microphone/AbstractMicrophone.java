/*
 * Subclasses call fireOnAudioData to pass a frame to every registered listener, in the caller's
 * thread.
 */
package com.quanoria.uv.client.microphone;

import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners of a microphone and hands them its frames.
 */
public abstract class AbstractMicrophone implements IMicrophone {

    /**
     * A copy-on-write set ignores duplicate registrations, and each dispatch loop walks a
     * snapshot, so a listener added or removed during dispatch does not disturb that loop.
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

    protected void fireOnAudioData(final MediaData data) {
        for (final IListener listener : this.listeners) {
            listener.onAudioData(data);
        }
    }
}
