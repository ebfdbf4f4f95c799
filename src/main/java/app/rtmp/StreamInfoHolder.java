package app.rtmp;

import com.quanoria.uv.client.rtmp.INetStream;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of every stream: holds the StreamContext that RtmpClient attaches once the server has
 * created the stream, and the stream's status listeners.
 */
public abstract class StreamInfoHolder implements INetStream {
    /**
     * Null until the createStream result arrives; RtmpClient polls it from another thread.
     */
    private volatile StreamContext streamInfo;

    private final Collection<INetStream.IListener> listeners = new CopyOnWriteArraySet<INetStream.IListener>();

    public StreamContext getStreamInfo() {
        return streamInfo;
    }

    public void setStreamInfo(StreamContext streamInfo) {
        this.streamInfo = streamInfo;
    }

    public void addEventListener(INetStream.IListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(INetStream.IListener listener) {
        listeners.remove(listener);
    }

    public void close() {
    }

    /**
     * In milliseconds; StreamContext raises anything under 100 to 100.
     */
    public double bufferTime() {
        return 0;
    }

    /**
     * The object whose methods the server's calls on this stream run.
     */
    public Object client() {
        return this;
    }

    protected final void dispatchNetStatus(Map<String, Object> info) {
        for (INetStream.IListener listener : listeners)
            listener.onNetStatus(this, info);
    }
}
