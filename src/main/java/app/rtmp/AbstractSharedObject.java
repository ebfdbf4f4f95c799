/*
 * Base for shared objects: it holds the name, persistence flag, a client object, frame rate,
 * encoding and a local property map, and sends network-status and sync notifications to registered
 * listeners. Subclasses call dispatchNetStatus and dispatchSync to notify listeners. setProperty
 * and clear only touch the local map and notify no one.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.ISharedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSharedObject
    implements
        ISharedObject
{
    private final String  name;
    private final boolean persistent;
    /**
     * Defaults to this instance, and client(null) restores that default, so client() never returns
     * null.
     */
    private Object        client = this;
    private int           fps = 10;
    private ObjectEncoding encoding = ObjectEncoding.AMF0;

    private Map<String, Object>     dataMap   = new HashMap<>(16);
    /**
     * A copy-on-write set ignores duplicate listeners. It also lets a dispatch loop keep iterating
     * its snapshot while listeners add or remove themselves.
     */
    private Collection<IListener> listeners = new CopyOnWriteArraySet<>();

    public AbstractSharedObject(String name, boolean persistent)
    {
        this.name       = name;
        this.persistent = persistent;
    }

    public final String getName()
    {
        return name;
    }

    public boolean isPersistent()
    {
        return this.persistent;
    }

    public void client(Object client)
    {
        this.client = client == null ? this : client;
    }

    public Object client()
    {
        return this.client;
    }

    public void fps(int fps)
    {
        this.fps = fps;
    }

    public int fps()
    {
        return this.fps;
    }

    public ObjectEncoding objectEncoding()
    {
        return this.encoding;
    }

    public void objectEncoding(ObjectEncoding encoding)
    {
        this.encoding = encoding;
    }

    public void clear()
    {
        data().clear();
    }

    /**
     * Returns the live map, not a copy, so callers' edits and clear() act on the same storage.
     */
    public Map<String, Object> data()
    {
        return this.dataMap;
    }

    public void setProperty(String name, Object value)
    {
        dataMap.put(name, value);
    }

    public void addEventListener(IListener listener)
    {
        listeners.add(listener);
    }

    public void removeEventListener(IListener listener)
    {
        listeners.remove(listener);
    }

    protected final void dispatchNetStatus(Map<String, Object> info)
    {
        for(IListener listener : listeners)
            listener.onNetStatus(this, info);
    }

    protected final void dispatchSync(List<Change> changeList)
    {
        for(IListener listener : listeners)
            listener.onSync(this, changeList);
    }
}
