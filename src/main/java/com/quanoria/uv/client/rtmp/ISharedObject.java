package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.List;
import java.util.Map;

/**
 * A remote shared object: data kept in step with the server and every client that uses it.
 */
public interface ISharedObject {

    public String getName();

    public boolean isPersistent();

    public void connect(INetConnection connection, String path);

    public void close();

    public Object client();

    public void client(Object client);

    public int fps();

    public void fps(int fps);

    public ObjectEncoding objectEncoding();

    public void objectEncoding(ObjectEncoding encoding);

    public Map<String, Object> data();

    public void setProperty(String name, Object value);

    public void setDirty(String name);

    public void flush(int minDelayMillis);

    public void clear();

    public void send(String method, Object... args);

    public void addEventListener(IListener listener);

    public void removeEventListener(IListener listener);

    public static interface IListener {

        public void onNetStatus(ISharedObject sharedObject, Map<String, Object> info);

        public void onSync(ISharedObject sharedObject, List<Change> changeList);
    }

    /**
     * One entry of a sync list: code 0 success, 1 clear, 2 change (a removal has a null new
     * value), 3 status.
     */
    public static class Change {

        public final int code;

        public final String name;

        public final Object oldValue;

        public final Object newValue;

        public Change(final int code) {
            this(code, null, null, null);
        }

        public Change(final int code, final String name, final Object oldValue, final Object newValue) {
            this.code = code;
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }
}
