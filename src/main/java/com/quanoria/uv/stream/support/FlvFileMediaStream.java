/*
 * Reads an FLV file one tag per retrieve call, using the inner processor as the Flv.readTag
 * callback. Audio and video bodies become MediaDataByteArray frames whose rtime is the gap since
 * the previous tag of the same kind. Data tags are AMF-decoded and passed to onNotify, and any
 * other tag is skipped. The header is read in the constructor, so the first retrieve starts at a
 * tag. End of file or an error is reported to the listener, with the last tag timestamp, and
 * retrieve returns false.
 */
package com.quanoria.uv.stream.support;

import app.rtmp.AmfContext;
import app.rtmp.AmfReader;
import app.rtmp.BoundedInputStream;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlvFileMediaStream extends FileMediaStream implements IMediaStream {

    /**
     * Null after release, so that later retrieve calls return false at once.
     */
    private InputStream     in = null;
    private IListener    listener = null;

    /**
     * Audio and video keep separate previous timestamps, so their deltas are independent. Both
     * start at 0, so each kind's first frame gets rtime equal to its timestamp, which makes it an
     * absolute-timestamp frame.
     */
    private long         lastTimestamp = 0;
    private long         lastAudioTimestamp = 0;
    private long         lastVideoTimestamp = 0;
    private FlvTagProcessor tagProcessor = null;

    public FlvFileMediaStream(final String filename) throws Exception {
        this (new File(filename));
    }

    public FlvFileMediaStream(final File filename) throws Exception {
        this(filename, -1);
    }

    public FlvFileMediaStream(final String filename, final int bufferSize) throws Exception {
        this(new File(filename), bufferSize);
    }

    public FlvFileMediaStream(final File filename, final int bufferSize) throws Exception {
        super(filename);
        // Sizes below 128 KiB, including the default -1, read straight from the FileInputStream;
        // larger sizes get a BufferedInputStream of that size.
        this.in = (bufferSize < (128*1024)) ? new FileInputStream(filename) : new BufferedInputStream(new FileInputStream(filename), bufferSize);
        this.tagProcessor = new FlvTagProcessor();
        try {
            Flv.readHeader(this.in);
        } catch (final Exception e) {
            // a short or non-FLV header: the file is closed before the error goes on
            this.release();
            throw e;
        }
    }

    @Override
    public boolean retrieve(final IListener listener) {
        if (this.in == null) {
            return false;
        }
        // Stored for the tag callback, which has no listener argument and so reaches the listener
        // passed to the latest retrieve.
        this.listener = listener;

        try {
            if (Flv.readTag(this.in, this.tagProcessor) > 0) {
                return true;
            } else {
                listener.onEnd(this.lastTimestamp);
                return false;
            }
        } catch (final Exception e) {
            listener.onException(this.lastTimestamp, e);
            return false;
        }
    }

    @Override
    public void release() {
        // Can be called again: the stream is nulled after closing, and close errors are ignored.
        try {
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }
        } catch (final IOException _e) {
            // do nothing
        }
        super.release();
    }

    final class FlvTagProcessor extends Flv.TagProcessorAdapter {

        public FlvTagProcessor() {
            // empty
        }

        @Override
        public void onTag(final int tagType, final int bodySize, final long timestamp, final int streamId, final InputStream in) throws IOException {
            // Set for every tag type, so onEnd and onException report the last tag seen, whatever
            // its kind.
            FlvFileMediaStream.this.lastTimestamp = timestamp;

            switch (tagType) {
                case Flv.Tag.TYPE_AUDIO: { // audio
                    final ByteArray   byteArray = new ByteArray(bodySize);
                    in.read(byteArray.array, byteArray.offset, byteArray.length);
                    // A previous audio tag at 1000 and this one at 1023 give rtime 23 and
                    // timestamp 1023.
                    final MediaDataByteArray media = new MediaDataByteArray((int) (timestamp - FlvFileMediaStream.this.lastAudioTimestamp), timestamp, byteArray);
                    FlvFileMediaStream.this.lastAudioTimestamp = timestamp;
                    FlvFileMediaStream.this.listener.onAudioData(media);
                    break;
                }
                case Flv.Tag.TYPE_VIDEO: { // video
                    final ByteArray   byteArray = new ByteArray(bodySize);
                    in.read(byteArray.array, byteArray.offset, byteArray.length);
                    final MediaDataByteArray media = new MediaDataByteArray((int) (timestamp - FlvFileMediaStream.this.lastVideoTimestamp), timestamp, byteArray);
                    FlvFileMediaStream.this.lastVideoTimestamp = timestamp;
                    FlvFileMediaStream.this.listener.onVideoData(media);
                    break;
                }
                case Flv.Tag.TYPE_DATA: { // notify
                    // The AMF read is bounded to bodySize; a decode error is ignored. Whatever
                    // remains available after that is skipped, so the next readTag starts at the
                    // following tag.
                    final BoundedInputStream bi = new BoundedInputStream(in, bodySize);
                    try {
                        FlvFileMediaStream.this.listener.onNotify(AmfReader.readData(bi, new AmfContext(), null));
                    } catch (final Exception _e) {
                        // empty
                    }
                    final int avail = bi.available();
                    if (avail > 0) {
                        in.skip(avail);
                    }
                    break;
                }
                default: {
                    // Unhandled tag types are skipped whole to keep the stream aligned on tag
                    // boundaries.
                    final BoundedInputStream bi = new BoundedInputStream(in, bodySize);
                    if (bi.available() > 0) {
                        in.skip(bi.available());
                    }
                    break;
                }
            }
        }
    }
}
