/*
 * Keeps the client-side state of one remote shared object and batches outgoing requests. Local
 * writes through the getData() map do not change stored values; they queue set (3) or remove (10)
 * events. use, sendMethod and release queue their own events, and all events collect in one
 * pending Message until flush hands it to the FlushCallback. applyChanges takes incoming Messages,
 * adopts the server version, updates stored values, runs method calls and reports Changes to the
 * sync listener.
 */
package app.rtmp;

import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SharedObjectSession {
    public interface FlushCallback {
        void onFlush(Message message);
    }

    /**
     * ConcurrentHashMap rejects null values, so nulls are stored as this sentinel and turned back
     * into null on read.
     */
    private static final Object NULL_VALUE = new Object();

    private final ISharedObject sharedObject;
    private final String name;
    private final boolean persistent;
    private final RtmpListeners.SyncListener syncListener;
    private final FlushCallback flushCallback;

    private IMethodInvoker methodInvoker = null;

    /**
     * Last version taken from applyChanges. Each new pending message is stamped with it when
     * created.
     */
    private int version = 0;
    private ChangeTrackingMap<String, Object> dataValues = null;
    private volatile Message pending = null;

    /**
     * Name and persistence are read once from the shared object, which must be non-null.
     */
    public SharedObjectSession(ISharedObject sharedObject, RtmpListeners.SyncListener syncListener, FlushCallback flushCallback) {
        this.sharedObject = sharedObject;
        this.name = sharedObject.getName();
        this.persistent = sharedObject.isPersistent();
        this.syncListener = syncListener;
        this.flushCallback = flushCallback;

        this.dataValues = new ChangeTrackingMap<String, Object>(new ConcurrentHashMap<String, Object>(16));
    }

    public SharedObjectSession(String name, boolean persistent, RtmpListeners.NetConnectionListener syncListener, FlushCallback flushCallback) {
        // No ISharedObject is bound in this constructor, so method events (type 6) run nothing.
        this.sharedObject = null;
        this.name = name;
        this.persistent = persistent;
        this.syncListener = syncListener;
        this.flushCallback = flushCallback;

        this.dataValues = new ChangeTrackingMap<String, Object>(new ConcurrentHashMap<String, Object>(16));
    }

    public void setMethodInvoker(IMethodInvoker methodInvoker) {
        this.methodInvoker = methodInvoker;
    }

    public final String getName() {
        return name;
    }

    public void use() {
        enqueue(new Message.Event(1));
    }

    public void sendMethod(String method, Object... args) {
        enqueue(new Message.Event(6, method, args));
    }

    /**
     * Queues a release event and sends at once; use and sendMethod only queue until the next
     * flush.
     */
    public void release() {
        enqueue(new Message.Event(2));
        flush();
    }

    /**
     * Events of types 4, 5 and 9 rewrite the stored value and yield code-2 Changes with old and
     * new values. Type 7 yields a code-3 Change carrying its value as both old and new, 8 and 11
     * yield codes 1 and 0, 6 yields nothing, and any other type is skipped.
     */
    public List<ISharedObject.Change> applyChanges(Message message) {
        this.version = message.version;

        final List<ISharedObject.Change> changes = new ArrayList<ISharedObject.Change>(message.events.size());
        for (final Message.Event event : message.events) {
            final String eventName;
            Object oldValue;
            Object newValue;
            switch (event.type) {
                case 4:
                    eventName = event.name;
                    oldValue = dataValues.get(eventName);
                    // The server-supplied value is stored directly, bypassing the event queue.
                    newValue = dataValues.putRaw(eventName, event.value);
                    changes.add(new ISharedObject.Change(2, eventName, oldValue, newValue));
                    break;
                case 5:
                    eventName = event.name;
                    oldValue = dataValues.get(eventName);
                    // Confirms an earlier local put. After put("a", 5) the stored value is still
                    // the old one, say null; a type 5 event for "a" takes the held 5, stores it
                    // and reports Change(2, "a", null, 5). With no held value, null is stored and
                    // the key still exists.
                    newValue = dataValues.restore(eventName);
                    changes.add(new ISharedObject.Change(2, eventName, oldValue, newValue));
                    break;
                case 6:
                    // Needs both an invoker and a bound ISharedObject. The call targets that
                    // object's client(), and event.value is cast to Object[].
                    if (methodInvoker != null && sharedObject != null)
                        methodInvoker.invoke(sharedObject.client(), event.name, null, (Object[])event.value);
                    break;
                case 7:
                    eventName = event.name;
                    oldValue = event.value;
                    newValue = oldValue;
                    changes.add(new ISharedObject.Change(3, eventName, oldValue, newValue));
                    break;
                case 8:
                    changes.add(new ISharedObject.Change(1));
                    break;
                case 9:
                    eventName = event.name;
                    oldValue = dataValues.removeRaw(eventName);
                    changes.add(new ISharedObject.Change(2, eventName, oldValue, null));
                    break;
                case 11:
                    changes.add(new ISharedObject.Change(0));
                    break;
            }
        }

        // The list is never null, so the listener is called after every message, even when the
        // list is empty.
        if (changes != null)
            syncListener.onSync(changes);

        return changes;
    }

    /**
     * Returns the tracking map itself, so writes through it queue events instead of changing what
     * get returns.
     */
    public Map<String, Object> getData() {
        return dataValues;
    }

    public int getDirtyCount() {
        return 0;
    }

    /**
     * Hands the pending message over once; events queued after the swap, which takes the enqueue
     * lock, start a new message.
     */
    public void flush() {
        Message toFlush;
        synchronized (this) {
            if (pending == null)
                return;

            toFlush = pending;
            pending = null;
        }
        // The callback runs after the lock is released, so it can enqueue or flush again without
        // blocking on this session.
        flushCallback.onFlush(toFlush);
    }

    /**
     * Removing before adding keeps a single copy of an event equal to one already queued and moves
     * it to the end. The message is created lazily with the current name, version and persistence.
     */
    private synchronized void enqueue(Message.Event event) {
        if (pending == null)
            pending = new Message(name, version, persistent);

        pending.events.remove(event);
        pending.events.add(event);
    }

    /**
     * Map view whose mutators queue events on the enclosing session, while reads come from the
     * backing map. Only putRaw, removeRaw and restore change the backing map.
     */
    final class ChangeTrackingMap<K, V> extends AbstractMap<String, Object> {
        private final Map<String, Object> backing;
        private final Map<String, Object> pendingValues;

        public ChangeTrackingMap(Map<String, Object> m) {
            this.backing = m;
            this.pendingValues = new HashMap<String, Object>(16);
        }

        @Override
        public void clear() {
            // Only queues one remove event per stored key; the entries stay until the server
            // removes them.
            for (final Iterator<String> i = backing.keySet().iterator(); i.hasNext();) {
                final String k = i.next();
                remove(k);
            }
        }

        @Override
        public Set<java.util.Map.Entry<String, Object>> entrySet() {
            // Returns the backing set directly, so a null value shows up as the sentinel object
            // here and in values().
            return backing.entrySet();
        }

        @Override
        public Set<String> keySet() {
            return backing.keySet();
        }

        @Override
        public Collection<Object> values() {
            return backing.values();
        }

        @Override
        public boolean containsKey(Object key) {
            return backing.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return backing.containsValue(value == null ? NULL_VALUE : value);
        }

        @Override
        public Object get(Object key) {
            Object v = backing.get(key);
            return v == NULL_VALUE ? null : v;
        }

        @Override
        public Object put(String name, Object value) {
            return recordPut(name, value);
        }

        /**
         * Returns the value currently stored, not the one just written. The new value is held in
         * pendingValues until restore.
         */
        public Object recordPut(String name, Object value) {
            Object old = get(name);
            recordPending(name, value);

            SharedObjectSession.this.enqueue(new Message.Event(3, name, value));
            return old;
        }

        @Override
        public Object remove(Object key) {
            // A key absent from the backing map returns null and queues nothing. Otherwise the
            // event names the key by its toString().
            Object old = backing.get(key);
            if (old == null)
                return null;

            SharedObjectSession.this.enqueue(new Message.Event(10, key.toString(), null));
            return old == NULL_VALUE ? null : old;
        }

        @Override
        public int size() {
            return backing.size();
        }

        public Object putRaw(String name, Object value) {
            backing.put(name, value == null ? NULL_VALUE : value);
            return value;
        }

        public Object restore(String name) {
            Object value = takePending(name);
            backing.put(name, value == null ? NULL_VALUE : value);
            return value;
        }

        public Object removeRaw(String name) {
            Object v = backing.remove(name);
            return v == NULL_VALUE ? null : v;
        }

        private void recordPending(String name, Object value) {
            // pendingValues is a plain HashMap reached from both put and applyChanges, so every
            // access locks on it.
            synchronized (pendingValues) {
                pendingValues.put(name, value);
            }
        }

        private Object takePending(String name) {
            synchronized (pendingValues) {
                return pendingValues.remove(name);
            }
        }
    }
}
