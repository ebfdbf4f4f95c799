package com.quanoria.uv.client.rtmp.video;

import app.rtmp.AsyncMediaStreamAcceptor;
import app.rtmp.CommandMessage;
import app.rtmp.ExecutorFactory;
import app.rtmp.FlvFileRecorder;
import app.rtmp.ByteIo;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * An implementation of <code>IVideo</code> which dispatches all the incoming media data to the given {@linkplain IMediaStreamAcceptor acceptor},
 * recalculating the timestamps of audio and video tags taken from FLV data.
 */
public class FlvVideo extends AbstractVideo
{

    public static IMediaStreamAcceptor createDispatcherMediaStreamAcceptor(
                                                                            final IMediaStreamAcceptor acceptor,
                                                                            final ExecutorService executor,
                                                                            final boolean ordered) {
        return new AsyncMediaStreamAcceptor(acceptor, executor, ordered);
    }

    private final IMediaStreamAcceptor acceptor;

    private final MediaStreamInfo      streamInfo;

    private long                       audioTimestamp  = 0L; // last audio timestamp
    private long                       videoTimestamp  = 0L; // last video timestamp

    private long                       audioOffset     = -1L; // offset of FLV audio tag timestamps
    private long                       videoOffset     = -1L; // offset of FLV video tag timestamps

    private boolean                    sawRelativeTimestamp    = false; // true once an absolute timestamp with non-zero rtime has been seen
    private int                        lastTagType     = -1; // 8 (audio), 9 (video) or 22 (FLV data)
    private int                        lastRtime       = -1;

    /**
     * Creates a <code>FlvVideo</code> object with the given {@linkplain IMediaStreamAcceptor acceptor}.
     * 
     * @param acceptor
     *        a acceptor to dispatch data to
     */
    public FlvVideo(final IMediaStreamAcceptor acceptor) {
        this(acceptor, new MediaStreamInfo());
    }

    /**
     * Creates a <code>FlvVideo</code> object with the given {@linkplain IMediaStreamAcceptor acceptor}.
     * 
     * @param acceptor
     *        a acceptor to dispatch data to
     * @param streamInfo
     *        an {@linkplain MediaStreamInfo information object} updated with stream duration, frames and size
     */
    public FlvVideo(final IMediaStreamAcceptor acceptor, final MediaStreamInfo streamInfo) {
        this.acceptor = acceptor;
        this.streamInfo = streamInfo;
    }

    /**
     * Creates a <code>FlvVideo</code> object with the given {@linkplain IVideo video}.
     * 
     * @param video
     *        a video to dispatch data to
     */
    public FlvVideo(final IVideo video) {
        this(new VideoAcceptorAdapter(video));
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given file.
     * 
     * @param file
     *        a FLV file path
     * @throws Exception
     */
    public FlvVideo(final String file) throws Exception {
        this(file, true);
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given file.
     * 
     * @param file
     *        a FLV file path
     * @param direct
     *        if <code>false</code>, data is passed through a "video-flv" executor
     * @throws Exception
     */
    public FlvVideo(final String file, final boolean direct) throws Exception {
        this(file, -1, direct);
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given file.
     * 
     * @param file
     *        a FLV file path
     * @param bufferLength
     *        buffer length
     * @throws Exception
     */
    public FlvVideo(final String file, final int bufferLength) throws Exception {
        this(file, bufferLength, true);
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given file.
     * 
     * @param file
     *        a FLV file path
     * @param bufferLength
     *        buffer length
     * @param direct
     *        if <code>false</code>, data is passed through a "video-flv" executor
     * @throws Exception
     */
    public FlvVideo(final String file, final int bufferLength, final boolean direct) throws Exception {
        this(
            new AsyncMediaStreamAcceptor(new FlvFileRecorder(file, false, bufferLength), direct ? null : ExecutorFactory.create("video-flv"), !direct));
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given output stream.
     * 
     * @param outputStream
     *        an output stream
     * @throws Exception
     */
    public FlvVideo(final OutputStream outputStream) throws Exception {
        this(outputStream, true);
    }

    /**
     * Creates a <code>FlvVideo</code> object that passes data to a {@linkplain FlvFileRecorder recorder} for the given output stream.
     * 
     * @param outputStream
     *        an output stream
     * @param direct
     *        if <code>false</code>, data is passed through a "video-flv" executor
     * @throws Exception
     */
    public FlvVideo(final OutputStream outputStream, final boolean direct) throws Exception {
        this(
            new AsyncMediaStreamAcceptor(new FlvFileRecorder("", outputStream),
                direct ? null : ExecutorFactory.create("video-flv"), !direct));
    }

    /**
     * Resets this object for a new video data source.
     * 
     * @return the result of resetting the {@linkplain MediaStreamInfo information object}
     */
    public MediaStreamInfo resetMediaStream() {
        this.audioTimestamp = 0L;
        this.videoTimestamp = 0L;

        this.audioOffset = -1L;
        this.videoOffset = -1L;

        this.sawRelativeTimestamp = false;
        this.lastTagType = -1;
        this.lastRtime = -1;

        return this.streamInfo.reset();
    }

    /**
     * Releases resources of the underlying {@linkplain IMediaStreamAcceptor acceptor}.
     */
    public void release() {
        this.acceptor.release();
    }

    @Override
    public void onAudioData(final MediaData mediaData) {
        if (mediaData.size() == 0) // empty audio data resets the stream
        {
            resetMediaStream();
            this.audioTimestamp = mediaData.timestamp;
            return;
        }

        if (mediaData.hasAbsoluteTimestamp()) {
            this.lastRtime = mediaData.rtime;

            if (mediaData.rtime != 0) {
                this.sawRelativeTimestamp = true;
            }

            mediaData.rtime -= this.audioTimestamp;
        } else {
            final int rtime = mediaData.rtime;
            if (this.sawRelativeTimestamp) {
                if (this.lastTagType == 9) // merge rtime with previous video rtime
                {
                    mediaData.rtime += this.lastRtime;

                    this.lastRtime = rtime;

                    if (mediaData.rtime > this.audioTimestamp + 100) {
                        mediaData.rtime -= this.audioTimestamp;
                    }
                } else {
                    this.lastRtime += mediaData.rtime;
                }
            }
            mediaData.timestamp = this.audioTimestamp + mediaData.rtime;
        }
        emitAudio(mediaData);

        this.lastTagType = 8;
    }

    @Override
    public void onVideoData(final MediaData mediaData) {
        if (mediaData.size() <= 5) // no video payload: drop the timing
        {
            mediaData.rtime = 0;
            mediaData.timestamp = -1L;
        }

        if (mediaData.hasAbsoluteTimestamp()) {
            this.lastRtime = mediaData.rtime;

            if (mediaData.rtime != 0) {
                this.sawRelativeTimestamp = true;
            }

            mediaData.rtime -= this.videoTimestamp;
        } else {
            final int rtime = mediaData.rtime;
            if (this.sawRelativeTimestamp) {
                if (this.lastTagType == 8) // merge rtime with previous audio rtime
                {
                    mediaData.rtime += this.lastRtime;

                    this.lastRtime = rtime;

                    if (mediaData.rtime > this.videoTimestamp + 100) {
                        mediaData.rtime -= this.videoTimestamp;
                    }
                } else {
                    this.lastRtime += mediaData.rtime;
                }
            }
            mediaData.timestamp = this.videoTimestamp + mediaData.rtime;
        }
        emitVideo(mediaData);

        this.lastTagType = 9;
    }

    @Override
    public void onFlvData(final MediaData mediaData) {
        final ByteArray mediaDataPayload = MediaDataFactory.getMediaDataPayload(mediaData);
        int offset = mediaDataPayload.offset;
        int length = mediaDataPayload.length;

        long flvInitTimestamp = -1L;

        while (length > 0) {
            if (length < 11) {
                break;
            }
            final int tagType = mediaDataPayload.array[offset + 0] & 0xff;
            final int tagSize = ByteIo.readUInt24(mediaDataPayload.array, offset + 0 + 1);
            if (tagSize < 0 || tagSize > length - 11) {
                break;
            }
            long tagTimestamp = ByteIo.readUInt24(mediaDataPayload.array, offset + 0 + 4); // read lower 3 bytes
            tagTimestamp += (long) (mediaDataPayload.array[offset + 0 + 7] & 0xff) << 24L;
            final ByteArray tagData = new ByteArray(mediaDataPayload.array, offset + 0 + 11, tagSize);

            if (flvInitTimestamp < 0) {
                flvInitTimestamp = tagTimestamp;
            }

            switch (tagType) {
                case Flv.Tag.TYPE_AUDIO: {
                    handleAudioTag(tagTimestamp, tagData, mediaData, flvInitTimestamp);
                    break;
                }
                case Flv.Tag.TYPE_VIDEO: {
                    handleVideoTag(tagTimestamp, tagData, mediaData, flvInitTimestamp);
                    break;
                }
            }

            final int tagDataLength = 15 + tagSize; // 15 = 4 (PreviousTagSize) + 11 (FLV TagHeader)
            length -= tagDataLength;
            offset += tagDataLength;
        }

        this.lastTagType = 22;
    }

    @Override
    public void onCuePoint(final Object cuePoint) {
        emitNotify(new CommandMessage("onCuePoint", cuePoint));
    }

    @Override
    public void onMetaData(final Object metaData) {
        emitNotify(new CommandMessage("onMetaData", metaData));
    }

    @Override
    public void onSetDataFrame(final String method, final Object data) {
        emitNotify(new CommandMessage(method, data));
    }

    private void handleAudioTag(
                                 final long tagTimestamp,
                                 final ByteArray tagData,
                                 final MediaData mediaData,
                                 final long flvInitTimestamp) {
        // only checked while the audio offset is not yet set
        final boolean jumpedToZero = this.audioOffset < 0L && mediaData.hasAbsoluteTimestamp()
                && tagTimestamp == flvInitTimestamp;

        if (this.audioOffset < 0L) // set initial audio offset
        {
            if (mediaData.hasAbsoluteTimestamp()) // absolute audio rtime
            {
                this.audioOffset = flvInitTimestamp - mediaData.rtime;
            } else {
                if (flvInitTimestamp == tagTimestamp) {
                    if (this.sawRelativeTimestamp) {
                        if (this.lastTagType == 8) {
                            this.audioOffset = tagTimestamp - (this.audioTimestamp + mediaData.rtime);
                        } else {
                            final int sum = mediaData.rtime + this.lastRtime;
                            this.audioOffset = tagTimestamp - (sum > this.audioTimestamp ? sum : this.audioTimestamp + sum);
                        }
                    } else {
                        if (this.lastTagType == 8) {
                            this.audioOffset = tagTimestamp - (this.audioTimestamp + mediaData.rtime);
                        } else {
                            // estimate the timing from the average audio rtime
                            final int rtime = this.streamInfo.audio.getAvgRtime();
                            this.audioOffset = tagTimestamp - (this.audioTimestamp + rtime);
                            this.videoOffset = tagTimestamp - (this.videoTimestamp + mediaData.rtime);
                        }
                    }
                } else {
                    if (this.lastTagType == 8) {
                        this.audioOffset = flvInitTimestamp - mediaData.rtime;
                        this.audioOffset -= this.audioTimestamp;
                    } else {
                        this.audioOffset = this.videoOffset;
                    }
                }
            }
        }

        final int rtime;
        if (jumpedToZero) {
            rtime = (int) (mediaData.timestamp - this.audioTimestamp);
        } else {
            rtime = (int) (tagTimestamp - (this.audioOffset + this.audioTimestamp));
        }
        this.audioTimestamp += rtime;

        final MediaDataByteArray mediaDataByteArray = new MediaDataByteArray(rtime, this.audioTimestamp,
            tagData);
        emitAudio(mediaDataByteArray);
    }

    private void handleVideoTag(
                                 final long tagTimestamp,
                                 final ByteArray tagData,
                                 final MediaData mediaData,
                                 final long flvInitTimestamp) {
        // only checked while the video offset is not yet set
        final boolean jumpedToZero = this.videoOffset < 0L && mediaData.hasAbsoluteTimestamp()
                && tagTimestamp == flvInitTimestamp;

        if (this.videoOffset < 0L) // set initial video offset
        {
            if (mediaData.hasAbsoluteTimestamp()) // absolute video rtime
            {
                this.videoOffset = flvInitTimestamp - mediaData.rtime;
            } else {
                if (flvInitTimestamp == tagTimestamp) {
                    if (this.sawRelativeTimestamp) {
                        if (this.lastTagType == 9) {
                            this.videoOffset = tagTimestamp - (this.videoTimestamp + mediaData.rtime);
                        } else {
                            final int sum = mediaData.rtime + this.lastRtime;
                            this.videoOffset = tagTimestamp - (sum > this.videoTimestamp ? sum : this.videoTimestamp + sum);
                        }
                    } else {
                        if (this.lastTagType == 9) {
                            this.videoOffset = tagTimestamp - (this.videoTimestamp + mediaData.rtime);
                        } else {
                            // estimate the timing from the average video rtime
                            final int rtime = this.streamInfo.video.getAvgRtime();
                            this.videoOffset = tagTimestamp - (this.videoTimestamp + rtime);
                            this.audioOffset = tagTimestamp - (this.audioTimestamp + mediaData.rtime + rtime);
                        }
                    }
                } else {
                    if (this.lastTagType == 9) {
                        this.videoOffset = flvInitTimestamp - mediaData.rtime;
                        this.videoOffset -= this.videoTimestamp;
                    } else {
                        this.videoOffset = this.audioOffset;
                    }
                }
            }
        }

        final int rtime;
        if (jumpedToZero) {
            rtime = (int) (mediaData.timestamp - this.videoTimestamp);
        } else {
            rtime = (int) (tagTimestamp - (this.videoOffset + this.videoTimestamp));
        }
        this.videoTimestamp += rtime;

        final MediaDataByteArray mediaDataByteArray = new MediaDataByteArray(rtime, this.videoTimestamp,
            tagData);
        emitVideo(mediaDataByteArray);
    }

    private void emitAudio(final MediaData mediaData) {
        super.onAudioData(mediaData);
        this.audioTimestamp = mediaData.timestamp;
        {
            this.streamInfo.audio.duration = this.audioTimestamp;
            ++this.streamInfo.audio.frames;
            this.streamInfo.audio.size += mediaData.size();
        }
        this.acceptor.onAudioData(mediaData);
    }

    private void emitVideo(final MediaData mediaData) {
        super.onVideoData(mediaData);
        this.videoTimestamp = mediaData.timestamp;
        {
            this.streamInfo.video.duration = this.videoTimestamp;
            ++this.streamInfo.video.frames;
            this.streamInfo.video.size += mediaData.size();
        }
        this.acceptor.onVideoData(mediaData);
    }

    private void emitNotify(final CommandMessage message) {
        ++this.streamInfo.data.frames;
        this.acceptor.onNotify(message);
    }

    static final class VideoAcceptorAdapter implements IMediaStreamAcceptor
    {

        private final IVideo video;

        public VideoAcceptorAdapter(final IVideo video) {
            this.video = video;
        }

        @Override
        public void onAudioData(final MediaData mediaData) {
            this.video.onAudioData(mediaData);
        }

        @Override
        public void onVideoData(final MediaData mediaData) {
            this.video.onVideoData(mediaData);
        }

        @Override
        public void onNotify(final Object object) {
            if (object instanceof CommandMessage) {
                final CommandMessage commandMessage = (CommandMessage) object;
                this.video.onMetaData(new Object[] { commandMessage.name, commandMessage.value });
            }
        }

        @Override
        public void release() {
        }
    }

}
