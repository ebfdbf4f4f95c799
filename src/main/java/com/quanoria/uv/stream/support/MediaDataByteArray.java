/*
 * A MediaData backed by one ByteArray slice, held by reference, with a tag fixed at construction.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataByteArray extends MediaData {
    public final int       tag;
    public final ByteArray payload;

    public MediaDataByteArray(final int rtime, final ByteArray payload) {
        super(rtime);
        this.payload = payload;
        // Without an explicit tag, the tag is the first payload byte as 0..255, 0 for no payload.
        this.tag     = (payload.length > 0) ? (payload.array[payload.offset] & 0xff) : 0;
    }

    public MediaDataByteArray(final int rtime, final byte[] byteArray) {
        this(rtime, new ByteArray(byteArray));
    }

    public MediaDataByteArray(final int rtime, final long timestamp, final ByteArray payload) {
        super(rtime, timestamp);
        this.payload = payload;
        // Same first-byte rule for the tag as above.
        this.tag     = (payload.length > 0) ? (payload.array[payload.offset] & 0xff) : 0;
    }

    public MediaDataByteArray(final ByteArray payload) {
        // An rtime of 0 equals the timestamp of 0, so such a frame counts as having an absolute
        // timestamp.
        this(0, 0, payload);
    }

    public MediaDataByteArray(final int rtime, final long timestamp, final int tag, final ByteArray payload) {
        super(rtime, timestamp);
        this.payload = payload;
        this.tag     = tag;
    }

    @Override
    public int size() {
        return this.payload.length;
    }

    @Override
    public int tag() {
        return this.tag;
    }

    @Override
    public InputStream read() throws IOException {
        // The stream reads exactly the payload slice, not the whole backing array.
        return new ByteArrayInputStream(this.payload);
    }

    @Override
    public int write(final OutputStream out, final int pos, final int len) throws IOException {
        // Copies from pos up to len bytes, never past the slice: length 10, pos 7 and len 5 give 3
        // bytes, and 3 is returned.
        final int count = Math.min(this.payload.length - pos, len);
        out.write(this.payload.array, this.payload.offset+pos, count);
        return count; 
    }
}
