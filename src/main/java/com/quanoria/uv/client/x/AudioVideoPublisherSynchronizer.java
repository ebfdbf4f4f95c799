/*
 * Wraps a camera and a microphone by registering its own listener on each, and re-times their
 * packets so that video follows audio before passing them on to its own listeners. Both inner
 * listeners set each packet's timestamp to -1 and change only its relative time (rtime). They
 * share the start times, running durations, sizes and the audioSynced flag held in this object.
 * Audio sets the reference timeline, and video frames are stretched or shortened against it, or
 * re-timed from the wall clock when audio stops arriving. reset() zeroes that state so the next
 * packets start a new timeline.
 */
package com.quanoria.uv.client.x;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Synchronizes audio and video.
 */
public final class AudioVideoPublisherSynchronizer implements ICamera, IMicrophone {

    /**
     * Read on every video frame once audio is synced, and volatile so a value written by setSkew
     * on another thread is seen by whichever thread delivers video.
     */
    private volatile int skew = 0;

    /**
     * Zero means no audio packet has arrived yet, which is how the audio listener detects its
     * first packet.
     */
    private long audioStartTime                =   0L;
    private long audioDuration                 =   0L;
    private long audioSize                     =   0L;
    
    /**
     * Set while handling the second audio packet, and cleared by the video listener when audio
     * goes quiet, which makes the next audio packet pass through the alignment step again.
     */
    private boolean audioSynced                = false;
    private long lastAudioTime                 =   0L;
    /**
     * The audio listener sets this to 100 on each packet, so video treats more than 400 ms (four
     * intervals) without audio as audio having stopped.
     */
    private int audioIntervalMillis            =   0;

    /**
     * Stays zero until the first video frame; the audio listener reads it to decide whether to
     * adopt the video start time.
     */
    private long videoStartTime                =   0L;
    private long videoDuration                 =   0L;
    private long videoSize                     =   0L;

    /**
     * Copy-on-write sets ignore duplicate listeners and let dispatch iterate while listeners are
     * being added or removed.
     */
    private Collection<ICamera.IListener>     cameraListeners = new CopyOnWriteArraySet<ICamera.IListener>();
    private Collection<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArraySet<IMicrophone.IListener>();

    /**
     * The listeners registered here are never removed in this class, so packets keep flowing
     * through this object for as long as the sources hold them.
     */
    public AudioVideoPublisherSynchronizer(final ICamera camera, IMicrophone microphone) {

        camera.addListener(new VideoSyncListener());
        microphone.addListener(new AudioSyncListener());
    }

    public int getAudioStreamBitrate() {

        // Multiplies the size by 8 and divides by the summed rtime values: a size of 12500 over a
        // duration of 1000 gives 100. A zero duration returns 0 instead of dividing by zero.
        return audioDuration == 0 ? 0 : (int) (audioSize * 8 / audioDuration);
    }

    public long getAudioStreamDuration() {

        return audioDuration;
    }

    public long getAudioStreamSize() {

        return audioSize;
    }

    public int getVideoStreamBitrate() {

        return videoDuration == 0 ? 0 : (int) (videoSize * 8 / videoDuration);
    }

    public long getVideoStreamDuration() {

        return videoDuration;
    }

    public long getVideoStreamSize() {

        return videoSize;
    }

    /*
     * The skew (in milliseconds) is added when comparing the video time
     * against the audio time.
     */
    public void setSkew(final int skew) {

        this.skew = skew;
    }

    /**
     * Leaves listeners and skew unchanged; the next audio packet and the next video frame each
     * become a new first packet.
     */
    public void reset() {

        audioStartTime    =   0L;
        audioDuration     =   0L;
        audioSize         =   0L;
        
        audioSynced       = false;
        lastAudioTime     =   0L;
        audioIntervalMillis = 0;
        
        videoStartTime    =   0L;
        videoDuration     =   0L;
        videoSize         =   0L;
    }

    // ------------------------------------------------------------
    // Interface: ICamera
    // ------------------------------------------------------------

    @Override
    public void addListener(final ICamera.IListener listener) {

        cameraListeners.add(listener);
    }

    @Override
    public void removeListener(final ICamera.IListener listener) {

        cameraListeners.remove(listener);
    }

    // ------------------------------------------------------------
    // Interface: IMicrophone
    // ------------------------------------------------------------

    @Override
    public void addListener(final IMicrophone.IListener listener) {

        microphoneListeners.add(listener);
    }

    @Override
    public void removeListener(final IMicrophone.IListener listener) {

        microphoneListeners.remove(listener);
    }

    // ------------------------------------------------------------

    private void dispatchAudioData(final MediaData data) {

        for (final IMicrophone.IListener listener : microphoneListeners) {
            listener.onAudioData(data);
        }
    }

    private void dispatchVideoData(final MediaData data) {

        for (final ICamera.IListener listener : cameraListeners) {
            listener.onVideoData(data);
        }
    }

    // ------------------------------------------------------------

    final class AudioSyncListener implements IMicrophone.IListener {

        @Override
        public void onAudioData(final MediaData data) {

            // The arrival time on the wall clock, stored in lastAudioTime so the video listener
            // can tell how long audio has been silent.
            final long currentTime = System.currentTimeMillis();

            data.timestamp = -1;
            audioIntervalMillis = 100;
            
            // On the first packet its rtime is still added below, so audioDuration starts at that
            // rtime rather than at zero.
            if (audioStartTime == 0) {

                audioStartTime = currentTime;
                audioDuration = 0;
                
            } else {

                // Runs only on the packet after the first, or after a resync. For example, a first
                // packet at 1500 with rtime 20 leaves audioDuration at 20. A second packet at
                // 1520, with video started at 1000, moves audioStartTime to 1000 and sets rtime to
                // 1520 - (1000 + 20) = 500, so audioDuration becomes 520. If no video has started,
                // audio is marked synced without any change.
                if (!audioSynced) {

                    if (videoStartTime != 0L) {
                        
                        audioStartTime = videoStartTime;
                        
                        // realign the audio to the video start time
                        data.rtime = (int) (currentTime - (audioStartTime + audioDuration));
                    }
                    
                    audioSynced = true;
                }
            }
            
            audioDuration += data.rtime;
            audioSize += data.size();
            lastAudioTime = currentTime;

            // Forwarded after the counters are updated, so getters called from a listener already
            // include this packet.
            dispatchAudioData(data);
        }
    }

    final class VideoSyncListener implements ICamera.IListener {

        /**
         * FLV packets from the camera are neither counted nor forwarded.
         */
        @Override
        public void onFlvData(final MediaData data) {

        }

        @Override
        public void onVideoData(final MediaData data) {

            final long currentTime = System.currentTimeMillis();

            data.timestamp = -1;

            // The first frame only fixes the start time; its rtime is not added to videoDuration,
            // unlike the first audio packet.
            if (videoStartTime == 0L) {

                videoStartTime = currentTime;

                videoDuration = 0;
                
            } else {

                // accumulate the video duration
                videoDuration += data.rtime;
            }
            
            videoSize += data.size();

            // Frames are adjusted only while audio is synced. Before the second audio packet, or
            // after a resync has been triggered, frames pass through unchanged apart from the
            // timestamp.
            if (audioSynced) {
                
                if ((currentTime - lastAudioTime) > (4 * audioIntervalMillis)) {
                    // audio has stopped - resync video based on current time
                    
                    audioSynced = false;
                    // Example: a frame with rtime 40 arrives at 3500, more than 400 ms after the
                    // last audio, with videoStartTime 1000 and videoDuration already 2000.
                    // newRtime becomes 3500 - 3000 = 500, and videoDuration becomes 2000 + 500 -
                    // 40 = 2460.
                    final int newRtime = (int) (currentTime - (videoStartTime + videoDuration));

                    videoDuration += newRtime - data.rtime;
                    data.rtime = newRtime;
                    
                } else {
                
                    // calculate the accumulated skew value
                    final long newSkew = skew + (videoDuration - audioDuration) + (videoStartTime - audioStartTime);
    
                    // The value is (videoStart + videoDuration) - (audioStart + audioDuration) +
                    // skew, so it is negative when the video timeline ends before the audio one.
                    // Each frame moves by at most 100, which closes large gaps over several
                    // frames. Values from -100 to 100 leave the frame alone.
                    if (newSkew < -100) {
                        
                        data.rtime += 100;
                        videoDuration += 100;
                        
                    } else if (newSkew > 100) {
                        
                        // Shortens the frame by up to 100 but never below 20. A frame with rtime
                        // 40 drops to 20, and videoDuration falls by 20 so it stays the sum of the
                        // rtime values sent.
                        final int newRtime = Math.max(data.rtime - 100, 20);
                        
                        videoDuration -= data.rtime - newRtime;
                        data.rtime = newRtime;
                    }
                }
            }

            dispatchVideoData(data);
        }
    }
}
