/*
 * A client-side shared object that forwards connect, send, property writes, data reads and close
 * to an RtmpListeners service. Server events come back through the base class's dispatch methods.
 * The service is given to the constructor or, on connect, taken from the NetConnection's
 * rtmpClient. Until then, and after close, send, setProperty, data, size and close do nothing or
 * return empty.
 */
package com.quanoria.uv.client.rtmp;

import app.rtmp.AbstractSharedObject;
import app.rtmp.RtmpListeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to shared object data from a client application.
 */
public final class SharedObject extends AbstractSharedObject implements ISharedObject {

    private RtmpListeners service = null;

    public SharedObject(final String name) {
        this(name, false);
    }

    public SharedObject(final String name, final boolean persistent) {
        super(name, persistent);
    }

    public SharedObject(final RtmpListeners service, final String name, final boolean persistent) {
        super(name, persistent);
        this.service = service;
    }

    /**
     * Connects shared object to connection.
     * 
     * @param nc
     *            connection
     * @param path
     *            path
     */
    @Override
    public void connect(final INetConnection nc, final String path) {
        // A service given at construction takes precedence; otherwise nc must be a NetConnection
        // or the cast fails.
        if (this.service == null) {
            this.service = ((NetConnection) nc).rtmpClient;
        }
        // Each connect registers a new SharedObjectListener that routes server metadata and sync
        // changes into this object.
        this.service.connectSharedObject(nc, this, path, new SharedObjectListener());
    }

    /**
     * Sends a message with the given method and arguments; does nothing if not connected.
     * 
     * @param method
     *            method
     * @param args
     *            arguments
     */
    @Override
    public void send(final String method, final Object... args) {
        if (this.service == null) {
            return;
        }
        this.service.sendSharedMethod(this, method, args);
    }

    @Override
    public void setDirty(final String key) {
        // Client-side objects can't mark keys dirty or flush; both calls always throw, whatever
        // the connection state.
        throw new IllegalArgumentException("Method is not supported on client side");
    }

    @Override
    public void flush(final int minDelayMillis) {
        throw new IllegalArgumentException("Method is not supported on client side");
    }

    @Override
    public Map<String, Object> data() {
        // When unconnected, a new empty map is returned, so writes to it are lost.
        return this.service == null ? new HashMap<String, Object>() : this.service.getSharedData(this);
    }

    @Override
    public void setProperty(final String propertyName, final Object value) {
        if (this.service == null) {
            return;
        }
        this.service.setSharedProperty(this, propertyName, value);
    }

    /**
     * @return the size of the shared object.
     */
    public int size() {
        if (this.service == null) {
            return 0;
        }
        return this.service.getSharedData(this).size();
    }

    @Override
    public void close() {
        if (this.service == null) {
            return;
        }
        this.service.closeSharedObject(this);
        // Clearing the service makes later calls no-ops, and a later connect can pick a service up
        // again.
        this.service = null;
    }

    class SharedObjectListener extends RtmpListeners.DefaultListener {
        @Override
        public void onIOError(final String reason) {
        }

        @Override
        public void onMetaData(final Map<String, Object> data) {
            // Server metadata reaches this object's listeners as a net status event.
            dispatchNetStatus(data);
        }

        @Override
        public void onSync(final List<Change> changes) {
            dispatchSync(changes);
        }
    }

}
