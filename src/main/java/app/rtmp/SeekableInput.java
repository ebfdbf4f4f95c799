package app.rtmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can move to any position.
 */
public abstract class SeekableInput extends InputStream {

    /**
     * Moves to the absolute position pos (bytes from the start).
     */
    public abstract void seek(long pos) throws IOException;
}
