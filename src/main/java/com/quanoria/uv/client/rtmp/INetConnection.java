/*
 * Declares the client side of an RTMP connection: connect to a URL, make remote calls, and create
 * streams over it. Settings go in the configuration map before connect. Listeners hear state
 * changes as status events, plus separate I/O, asynchronous and security error callbacks.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;

import java.util.Map;

/**
 * A connection to an RTMP server. Its state changes arrive as <code>onNetStatus</code> events
 * whose info map holds <code>code</code>, <code>level</code> and <code>description</code>.
 */
public interface INetConnection {

    /**
     * The settings read on <code>connect</code>; every key is present with its default.
     */
    public Map<String, Object> configuration();

    /**
     * Connecting does not finish here: the outcome arrives later as an onNetStatus event, so
     * connected() can still be false right after this returns.
     */
    public void connect(String url, Object... args);

    public boolean connected();

    public void close();

    /**
     * The reply reaches the responder as onResult with the result, or as onStatus with the error's
     * status map.
     */
    public void call(String name, Responder responder, Object... args);

    public INetStream createNetStream();

    public Object client();

    public void client(Object client);

    public ObjectEncoding objectEncoding();

    public void objectEncoding(ObjectEncoding encoding);

    public ProtocolLayerInfo getInfo();

    public void setMaxUploadBandwidth(int kilobits);

    public void addEventListener(IListener listener);

    public void removeEventListener(IListener listener);

    public static interface IListener {

        public void onNetStatus(INetConnection connection, Map<String, Object> info);

        public void onIOError(INetConnection connection, String message);

        public void onAsyncError(INetConnection connection, String message, Exception exception);

        public void onSecurityError(INetConnection connection, String message);
    }

    /**
     * Every callback is empty, so a listener can extend this class and override only the events it
     * needs.
     */
    public static class ListenerAdapter implements IListener {

        @Override
        public void onNetStatus(final INetConnection connection, final Map<String, Object> info) {
        }

        @Override
        public void onIOError(final INetConnection connection, final String message) {
        }

        @Override
        public void onAsyncError(final INetConnection connection, final String message, final Exception exception) {
        }

        @Override
        public void onSecurityError(final INetConnection connection, final String message) {
        }
    }
}
