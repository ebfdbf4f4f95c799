/*
 * Static helpers that build frames, either as one-slice MediaDataByteArray or as multi-chunk
 * ChunkedMediaData, and put a header chunk in front of an existing frame. Other helpers pull a
 * frame's bytes out into one ByteArray and compare or hex-format frames by content. Byte
 * extraction goes through getMediaDataPayload, which writes into the caller's buffer when it has
 * room and otherwise allocates an array four bytes larger than needed.
 */
package com.quanoria.uv.stream;

import app.rtmp.ByteArrays;
import app.rtmp.ChunkedMediaData;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.util.List;

public class MediaDataFactory {

    protected MediaDataFactory() {
        // empty
    }

    /**
     * Copies the whole payload into a fresh array, since no buffer is passed, and keeps rtime and
     * timestamp; the copy's tag then comes from its first byte, not from the original's tag().
     */
    public static MediaData copy(final MediaData mediaData) {
        return create(mediaData.rtime, mediaData.timestamp, getMediaDataPayload(mediaData, 0, mediaData.size(), null, 0));
    }

    public static MediaData create(final int rtime, final byte[] value) {
        return new MediaDataByteArray(rtime, value);
    }

    public static MediaData create(final int rtime, final ByteArray value) {
        return new MediaDataByteArray(rtime, value);
    }

    public static MediaData create(final int rtime, final long timestamp, final ByteArray value) {
        return new MediaDataByteArray(rtime, timestamp, value);
    }

    public static MediaData create(final int rtime, final long timestamp, final int tag, final ByteArray value) {
        return new MediaDataByteArray(rtime, timestamp, tag, value);
    }

    public static MediaData create(final int rtime, final long timestamp, final int tag, final ByteArray[] values) {
        return new ChunkedMediaData(rtime, timestamp, tag, values);
    }

    public static MediaData create(final int rtime, final long timestamp, final int tag, final List<ByteArray> values) {
        // An empty list gives a frame with zero chunks.
        return create(rtime, timestamp, tag, values.toArray(new ByteArray[values.size()]));
    }

    public static MediaData create(final ByteArray value, final MediaData otherMediaData) {
        // The new frame keeps the other frame's tag.
        return create(otherMediaData.tag(), value, otherMediaData);
    }

    /**
     * The result's first chunk is value, followed by orig's bytes, and it keeps orig's rtime and
     * timestamp. A MediaDataByteArray contributes its payload object and a ChunkedMediaData its
     * chunk references, so both are shared, not copied; any other subclass is read into a new
     * array.
     */
    public static MediaData create(final int tag, final ByteArray value, final MediaData orig) {
        if (orig instanceof MediaDataByteArray) {
            final MediaDataByteArray domd = (MediaDataByteArray) orig;
            return new ChunkedMediaData(domd.rtime, domd.timestamp, tag, new ByteArray[] {value, domd.payload});
        } else if (orig instanceof ChunkedMediaData) {
            final ChunkedMediaData domd = (ChunkedMediaData) orig;
            final ByteArray[] chunks = new ByteArray[domd.chunks.length+1];
            chunks[0] = value;
            System.arraycopy(domd.chunks, 0, chunks, 1, domd.chunks.length);
            return new ChunkedMediaData(domd.rtime, domd.timestamp, tag, chunks);
        } else {
            return new ChunkedMediaData(orig.rtime, orig.timestamp, tag, new ByteArray[] {value, getMediaDataPayload(orig)});
        }
    }

    public static boolean equals(final MediaData lhs, final MediaData rhs) {
        // Frames of different size are unequal without reading any bytes; otherwise
        // ByteArray.equals decides on the two payloads.
        if (lhs.size() != rhs.size()) {
            return false;
        }
        return getMediaDataPayload(lhs).equals(getMediaDataPayload(rhs));
    }

    public static boolean equals(final MediaData[] lhs, final MediaData[] rhs) {
        // Frames are compared pairwise by index, so the same frames in another order are unequal.
        if (lhs.length != rhs.length) {
            return false;
        }
        for (int i = 0; i < lhs.length; ++i) {
            if (!equals(lhs[i], rhs[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the concatenated bytes, however they are split into frames. For example, frames 01
     * 02 and 03 match a single frame 01 02 03: the totals 2+1 and 3 agree and both hex strings
     * read 010203, compared case-insensitively.
     */
    public static boolean equalsContent(final MediaData[] lhs, final MediaData[] rhs) {
        if (size(lhs) != size(rhs)) {
            return false;
        }
        return toHexString(lhs).equalsIgnoreCase(toHexString(rhs));
    }

    public static ByteArray getMediaDataPayload(final MediaData value) {
        return getMediaDataPayload(value, null, 0);
    }

    /**
     * A MediaDataByteArray returns its own payload with no copy. Any other frame is read through
     * read() into buf at pos.
     */
    public static ByteArray getMediaDataPayload(final MediaData value, byte[] buf, int pos) {
        if (value instanceof MediaDataByteArray) {
            return ((MediaDataByteArray) value).payload;
        }

        final int size = value.size();
        // A new size+4 array, used from 0, is made when buf is null or pos+size reaches
        // buf.length, so an exact fit also allocates: with a 10-byte buf, pos 4 and size 6, 4+6=10
        // gives a new 10-byte array.
        if (buf == null || (buf != null && (pos + size >= buf.length))) {
            buf = new byte[size+4];
            pos = 0;
        }
        try {
            value.read().read(buf, pos, size);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return new ByteArray(buf, pos, size);
    }

    public static ByteArray getMediaDataPayload(final MediaData value, int pos, int len, byte[] buf, int offset) {
        // The count is len clamped to what remains after pos. Size 10, pos 8 and len 5 give min(5,
        // 2) = 2; a pos at or past the end gives 0.
        final int count = Math.max(0, Math.min(len, value.size() - pos));
        if (buf == null || (buf != null && (offset + count >= buf.length))) {
            buf = new byte[count+4];
            offset = 0;
        }
        // Unlike the overload above, this copies even a MediaDataByteArray's bytes, so the result
        // never aliases the frame.
        if (value instanceof MediaDataByteArray) {
            final ByteArray payload = ((MediaDataByteArray) value).payload;
            System.arraycopy(payload.array, payload.offset+pos, buf, offset, count);
        } else {
            try {
                // Other frames write their range into a ByteArrayOutputStream built on buf and
                // offset; a failure is printed.
                value.write(new ByteArrayOutputStream(buf, offset), pos, count);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
        return new ByteArray(buf, offset, count);
    }

    public static long size(final MediaData[] values) {
        // Summed as a long so that a total across many frames cannot overflow int.
        long r = 0;
        for (final MediaData value : values) {
            r += value.size();
        }
        return r;
    }

    public static String toHexString(final byte[] value) {
        return ByteArrays.bytesToHex(value);
    }

    public static String toHexString(final ByteArray value) {
        return ByteArrays.byteArrayToHex(value);
    }

    public static String toHexString(final MediaData value) {
        return ByteArrays.byteArrayToHex(getMediaDataPayload(value));
    }

    public static String toHexString(final MediaData[] values) {
        // Hex strings are appended with no separator, so frame boundaries vanish; equalsContent
        // relies on that.
        final StringBuilder sb = new StringBuilder();
        for (final MediaData mediaData : values) {
            sb.append(ByteArrays.byteArrayToHex(getMediaDataPayload(mediaData)));
        }
        return sb.toString();
    }
}
