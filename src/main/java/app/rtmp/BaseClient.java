package app.rtmp;

import java.util.Map;

/**
 * A client's connection state, and the close that ends it with a final status.
 */
public abstract class BaseClient {
    private volatile int state;

    /**
     * RtmpClient passes "none" and false; neither is read.
     */
    public BaseClient(String name, boolean flag) {
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Ends the session; a null status stands for a plain close.
     */
    public abstract void close(Map<String, Object> status);
}
