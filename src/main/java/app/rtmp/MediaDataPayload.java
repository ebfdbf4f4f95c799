/*
 * A frame whose payload is a MediaData block; its size, payload stream and writing all delegate to
 * that block.
 */
package app.rtmp;

import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataPayload extends Frame {

    public final MediaData data;

    public MediaDataPayload(FrameHeader header, MediaData data) {
        super(header);

        this.data = data;
        // The header length is taken once, at construction, from the block's size at that moment.
        this.header.length = data.size();
    }

    @Override
    public int getPayloadSize() {
        return this.data.size();
    }

    @Override
    public InputStream openPayloadStream() throws IOException {
        return this.data.read();
    }

    @Override
    public int writeTo(OutputStream out, int offset, int length) throws IOException {
        return this.data.write(out, offset, length);
    }
}
