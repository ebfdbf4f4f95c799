/*
 * Writes one line per video event to a PrintStream, each prefixed LogVideo#on, e.g.
 * LogVideo#onClear. Audio and video lines come from MediaDataFactory descriptions, each with its
 * own running count.
 */
package com.quanoria.uv.client.rtmp.video;

import com.quanoria.uv.client.rtmp.MediaDataFactory;
import com.quanoria.uv.stream.MediaData;

import java.io.PrintStream;

/**
 * Logs video events to the given print stream (standard output stream by default).
 */
public final class LogVideo extends AbstractVideo
{

    private final PrintStream out;

    /**
     * Each counter is the description index for its track and grows only when a line is printed.
     */
    private int               audioCount = 0;
    private int               videoCount = 0;

    public LogVideo() {
        this(null);
    }

    public LogVideo(final PrintStream out) {
        // A null stream, as passed by the no-argument constructor, falls back to System.out.
        this.out = out == null ? System.out : out;
    }

    @Override
    public void clear() {
        logLine("Clear");
    }

    @Override
    public void clearPlayBuffer() {
        logLine("ClearPlayBuffer");
    }

    @Override
    public void reset() {
        logLine("Reset");
    }

    @Override
    public void onAudioData(final MediaData mediaData) {
        // The base class handles the data before logging, so it runs even when no description is
        // printed.
        super.onAudioData(mediaData);
        final String description = MediaDataFactory.getAudioDataDescription(mediaData, this.audioCount);
        if (description == null) {
            return;
        }
        logLine(description);
        ++this.audioCount;
    }

    @Override
    public void onVideoData(final MediaData mediaData) {
        super.onVideoData(mediaData);
        final String description = MediaDataFactory.getVideoDataDescription(mediaData, this.videoCount);
        if (description == null) {
            return;
        }
        logLine(description);
        ++this.videoCount;
    }

    @Override
    public void onFlvData(final MediaData mediaData) {
        // FLV data is logged whole through its string form, without splitting it into tags or
        // counting it.
        logLine("FlvData: " + mediaData);
    }

    @Override
    public void onCuePoint(final Object cuePoint) {
        logLine("CuePoint: " + cuePoint);
    }

    @Override
    public void onMetaData(final Object metaData) {
        logLine("MetaData: " + metaData);
    }

    private void logLine(final String line) {
        this.out.println("LogVideo#on" + line);
    }

}
