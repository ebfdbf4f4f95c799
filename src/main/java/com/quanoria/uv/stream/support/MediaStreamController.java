/*
 * Replays an IMediaStream to listeners in real time. play schedules a task every 50 ms that pulls
 * frames while less than bufferLength ms are queued ahead and neither medium has passed the play
 * duration. A StreamListener for each stream stamps each frame with its time since that stream's
 * first frame of the medium. It then schedules dispatch at that first frame's wall time plus the
 * elapsed time plus the medium's delay. Switching streams creates a new StreamListener chained to
 * the old one, so the new stream's first frames are padded past the old stream's lead. One
 * scheduler runs all tasks, and the last dispatched AAC and AVC configuration frames are replayed
 * to listeners added later.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A MediaStreamController takes a IMediaStream object and distributes it's media frames.
 */
public final class MediaStreamController extends AbstractMediaStreamController {

    /**
     * Limit on each medium's elapsed stream time; a negative duration is stored as Long.MAX_VALUE,
     * meaning no limit.
     */
    private AtomicLong  playDuration   = new AtomicLong(0);

    /**
     * How far ahead of now, in ms, frames may be scheduled before retrieval pauses.
     */
    private AtomicInteger bufferLength    = new AtomicInteger(500);

    /**
     * Added to each frame's due time for its medium, so dispatch runs that far behind the stream's
     * own clock.
     */
    private AtomicInteger audioDelay      = new AtomicInteger(0);
    private AtomicInteger videoDelay      = new AtomicInteger(0);

    private AtomicInteger timeout         = new AtomicInteger(5000);

    /**
     * Default 100; used only for the first frames of a stream that replaces another.
     */
    private AtomicInteger firstFrameRtime = new AtomicInteger(100);

    private ScheduledExecutorService scheduler  = null;
    /**
     * Only a scheduler created here is shut down, by release or when setScheduler replaces it.
     */
    private boolean                  ownsScheduler = false;

    /**
     * Set on the first play only, so elapsedMillis, passed to every fire call, spans all plays.
     */
    private long                startTime  = 0;

    private ScheduledFuture<?>     playTask   = null;
    private IMediaStream           stream     = null;
    private StreamListener         listener   = null;

    /**
     * The stream's last AAC and AVC configurations dispatched. A listener added later gets them
     * first, so that it can decode what follows, as a publisher's stream after a reconnection.
     */
    private volatile MediaData     audioConfiguration = null;
    private volatile MediaData     videoConfiguration = null;

    /**
     * Defaults: bufferLength=500, audioDelay=1000, videoDelay=1000ms<br>
     */
    public MediaStreamController() {
        this(500,1000,1000);
    }

    /**
     * @param bufferLength   The bufferlength
     * @param audioDelay     The audio delay
     * @param videoDelay     The video delay
     */
    public MediaStreamController(final int bufferLength, final int audioDelay, final int videoDelay) {
        this(bufferLength,audioDelay,videoDelay, null);
    }

    /**
     * @param bufferLength   The bufferlength
     * @param audioDelay     The audio delay
     * @param videoDelay     The video delay
     * @param scheduler      The ScheduledExecutorService to use
     */
    public MediaStreamController(final int bufferLength, final int audioDelay, final int videoDelay, final ScheduledExecutorService scheduler) {
        this.bufferLength.set(bufferLength);
        this.setAudioDelay(audioDelay);
        this.setVideoDelay(videoDelay);
        this.setScheduler(scheduler);
    }

    public void setAudioDelay(final int delay) {
        this.audioDelay.set(delay);
    }

    /**
     * The rtime given to the first frame after switching streams, padded by how far
     * the other medium of the previous stream was ahead.
     * 100ms default value.
     * @param rtime  The first frame rtime
     */
    public void setFirstMediaFrameRtime(final int rtime) {
        this.firstFrameRtime.set(rtime);
    }

    public void setVideoDelay(final int delay) {
        this.videoDelay.set(delay);
    }

    public void setTimeout(final int timeout) {
        this.timeout.set(timeout);
    }

    /**
     * @param scheduler  The ScheduledExecutorService to use
     */
    public void setScheduler(final ScheduledExecutorService scheduler) {
        if (this.ownsScheduler) {
            this.scheduler.shutdown();
        }
        // A supplied scheduler is left to its caller; a null one is replaced by a single-thread
        // scheduler owned here.
        this.scheduler = (scheduler == null) ? Executors.newSingleThreadScheduledExecutor() : scheduler;
        this.ownsScheduler  = (scheduler == null);
    }

    @Override
    public synchronized void play(final IMediaStream mediaStream, final long duration) {
        // Later plays keep the first start time.
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }
        this.playDuration.set(duration < 0 ? Long.MAX_VALUE : duration);

        // A null stream only updates the duration limit for the stream already playing.
        if (mediaStream == null) {
            return;
        }

        if (this.stream == null) {
            // Only the very first stream gets this extra onStart with a null stream.
            this.fireOnStart(this.elapsedMillis(), null);
        }

        // The task of an earlier play, of this stream or another, stops retrieving.
        this.cancelPlayTask();

        // The same stream played again keeps its listener and elapsed counts. A new stream gets a
        // new listener chained to the old one, and the old configuration frames are dropped.
        if (this.stream != mediaStream) {
            this.stream   = mediaStream;
            this.listener = new StreamListener(this.listener);
            this.audioConfiguration = null;
            this.videoConfiguration = null;
            this.fireOnStart(this.elapsedMillis(), mediaStream);
        }

        playTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final long now = System.currentTimeMillis();
                // now is read once per run. The loop stops when the buffer is full, a medium
                // passes the duration, or retrieve returns false at end of stream or on an error.
                while (shouldRetrieve(listener, playDuration.get(), bufferLength.get(), now)) { // retrieve data from stream
                    if (mediaStream.retrieve(listener) == false) {
                        break;
                    }
                }
                // The task keeps running after end of stream until every queued frame is
                // dispatched, so onStop follows the last frame.
                if (listener.isFinished() == false) {
                    return;
                }

                cancelPlayTask();
                fireOnStop(elapsedMillis(), mediaStream);
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void addListener(final ICamera.IListener listener) {
        // The volatile field is read once, and the configuration is sent before registering, so
        // the listener sees it ahead of any later frame.
        final MediaData configuration = this.videoConfiguration;
        if (configuration != null) {
            listener.onVideoData(configuration);
        }
        super.addListener(listener);
    }

    @Override
    public void addListener(final IMicrophone.IListener listener) {
        final MediaData configuration = this.audioConfiguration;
        if (configuration != null) {
            listener.onAudioData(configuration);
        }
        super.addListener(listener);
    }

    @Override
    public void release() {
        // Play is stopped and an owned scheduler shut down before the stop and release events go
        // out.
        this.cancelPlayTask();
        if (this.ownsScheduler && (this.scheduler != null)) {
            this.scheduler.shutdown();
        }
        this.fireOnStop(this.elapsedMillis(), null);
        this.fireOnRelease(this.elapsedMillis());
        super.release();
    }

    private final long elapsedMillis() {
        // 0 until the first play.
        return this.startTime <= 0 ? 0 : (System.currentTimeMillis() - this.startTime);
    }

    // Synchronized with play, so that a task which finds its stream finished on its first run,
    // at once, waits until play has stored it in playTask and so cancels itself.
    private synchronized void cancelPlayTask() {
        if (this.playTask != null) {
            this.playTask.cancel(false);
        }
        this.playTask = null;
    }

    /**
     * An AAC (sound format 10) or AVC (codec 7) frame whose packet type, the second byte, is 0.
     */
    private static boolean isConfiguration(final MediaData data, final boolean video) {
        final int tag = data.tag();
        // Tag 0x17 has low nibble 7, so it is video; 0xAF has high nibble 10, so it is audio. The
        // second byte is copied out into a new small array to test it.
        return (video ? ((tag & 15) == 7) : ((tag >> 4) == 10)) && (data.size() > 1)
                && (MediaDataFactory.getMediaDataPayload(data, 1, 1, null, 0).array[0] == 0);
    }

    /**
     * Retrieval stops once either medium is past the duration or the latest frame is at least
     * bufferLength ahead of now.
     */
    private final boolean shouldRetrieve(final StreamListener listener, final long playDuration, final long bufferLength, final long now) {
        if (listener.getAudioElapsed() > playDuration) {
            return false;
        }

        if (listener.getVideoElapsed() > playDuration) {
            return false;
        }

        return (listener.getScheduledTime() - now) < bufferLength;
    }

    class StreamListener extends IMediaStream.ListenerAdapter implements IMediaStream.IListener {

        /**
         * The listener of the stream this one replaced, read only on each medium's first frame.
         */
        private final StreamListener previous;

        /**
         * Base is the wall time of the medium's first frame; elapsed is the sum of later frames'
         * rtimes.
         */
        private long   audioBase        = 0; // timestamp
        private long   audioElapsed     = 0; // audio timestamp

        private long   videoBase        = 0; // timestamp
        private long   videoElapsed     = 0; // video timestamp

        /**
         * The wall time the latest frame of either medium stands for, without the medium's delay.
         */
        private long   scheduledTime    = 0; // timestamp

        // Frames waiting for dispatch; each scheduled task fires the oldest of its medium, so
        // frames due in the same millisecond keep their order whichever task runs first.
        private final Queue<MediaData> audioFrames = new ConcurrentLinkedQueue<MediaData>();
        private final Queue<MediaData> videoFrames = new ConcurrentLinkedQueue<MediaData>();

        private boolean ended                 = false;
        private Exception  exception             = null;

        private long   timeoutTime          = 0; // timestamp

        public StreamListener(final StreamListener previous) {
            this.previous = previous;
        }

        public final long getAudioElapsed() {
            return this.audioElapsed;
        }

        public final long getVideoElapsed() {
            return this.videoElapsed;
        }

        public final long getScheduledTime() {
            return this.scheduledTime;
        }

        public boolean isFinished() {
            // Finished needs both queues empty as well as onEnd, so frames still pending are
            // dispatched before stop.
            return this.ended && this.audioFrames.isEmpty() && this.videoFrames.isEmpty();
        }

        @Override
        public void onAudioData(final MediaData data) {
            final long now  = System.currentTimeMillis();
            final int  audioDelay = MediaStreamController.this.audioDelay.get();

            if (this.audioBase == 0) {
                // The first frame sets the base and does not advance elapsed; only a stream that
                // replaced another rewrites its rtime.
                this.audioBase    = now;
                this.audioElapsed = 0;

                if (this.previous != null) {
                    data.rtime = MediaStreamController.this.firstFrameRtime.get();
                    // Pads by how far the old video was ahead: old video at 5200, old audio at
                    // 5000 and firstFrameRtime 100 give rtime 300.
                    if (this.previous.videoElapsed > this.previous.audioElapsed) {
                        data.rtime = (int) (data.rtime + (this.previous.videoElapsed-this.previous.audioElapsed));
                    }
                }
            } else {
                this.audioElapsed += data.rtime;
            }

            // The frame's timestamp is overwritten with its time since this medium's first frame.
            data.timestamp = this.audioElapsed;

            // Due at base plus elapsed plus the audio delay, less 1 ms; a frame already late gets
            // 0 and goes at once.
            final long delay = Math.max(audioDelay + this.audioBase + this.audioElapsed - now - 1L, 0L);
            // Queued before scheduling, so the task always finds a frame to poll.
            this.audioFrames.add(data);
            MediaStreamController.this.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    final MediaData frame = audioFrames.poll();
                    // Remembered before dispatch, so a listener added during dispatch still gets
                    // it.
                    if (isConfiguration(frame, false)) {
                        audioConfiguration = frame;
                    }
                    MediaStreamController.this.fireOnAudioData(elapsedMillis(), frame);
                }
            }, delay, TimeUnit.MILLISECONDS);

            // Base 10000, elapsed 700, now 10100 and delay 1000 give a delay of 1599 and
            // scheduledTime 10699, which is 599 ahead. With bufferLength 500, retrieval pauses.
            this.scheduledTime = now + ((int) delay - audioDelay);
        }

        @Override
        public void onVideoData(final MediaData data) {
            final long now  = System.currentTimeMillis();
            final int  videoDelay = MediaStreamController.this.videoDelay.get();

            if (this.videoBase == 0) {
                this.videoBase    = now;
                this.videoElapsed = 0;

                if (this.previous != null) {
                    data.rtime = MediaStreamController.this.firstFrameRtime.get();
                    // Mirror of the audio case: pads by how far the old audio was ahead.
                    if (this.previous.videoElapsed < this.previous.audioElapsed) {
                        data.rtime = (int) (data.rtime + (this.previous.audioElapsed-this.previous.videoElapsed));
                    }
                }
            } else {
                this.videoElapsed += data.rtime;
            }

            data.timestamp = this.videoElapsed;

            // Same due-time rule as audio, with the video delay.
            final long delay = Math.max(videoDelay + this.videoBase + this.videoElapsed - now - 1L, 0L);
            this.videoFrames.add(data);
            MediaStreamController.this.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    final MediaData frame = videoFrames.poll();
                    if (isConfiguration(frame, true)) {
                        videoConfiguration = frame;
                    }
                    MediaStreamController.this.fireOnVideoData(elapsedMillis(), frame);
                }
            }, delay, TimeUnit.MILLISECONDS);

            this.scheduledTime = now + ((int) delay - videoDelay);
        }

        @Override
        public void onEnd(final long timestamp) {
            // Only marks the end; the play task stops the stream once the queues drain.
            this.ended = true;
        }

        @Override
        public void onException(final long timestamp, final Exception e) {
            this.exception = e;
            // Reported with the stream current at that moment.
            MediaStreamController.this.fireOnException(timestamp, MediaStreamController.this.stream, e);
        }

        @Override
        public void onTimeout(final long timestamp, final long idleTime) {
            this.timeoutTime = System.currentTimeMillis();
            MediaStreamController.this.fireOnTimeout(timestamp, MediaStreamController.this.stream, idleTime);
        }
    }

}
