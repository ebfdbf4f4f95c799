package com.quanoria.uv.client.rtmp;

import app.rtmp.NameLookup;

import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.MediaData;

/**
 * The media data helpers, plus the one-line descriptions that the log classes print.
 */
public final class MediaDataFactory extends com.quanoria.uv.stream.MediaDataFactory {

    private MediaDataFactory() {
        // no instantiation
    }

    /**
     * For example "AudioData: #3 MP3 (2), 418 bytes, rtime 26, timestamp 78"; null for empty data.
     */
    public static String getAudioDataDescription(final MediaData data, final int count) {
        if (data.size() == 0) {
            return null;
        }
        final int format = (data.tag() >> 4) & 15;
        return "AudioData: #" + count + " " + codecName(Flv.getAudioCodecByFlvTagCodec(format), format) + ", " + describe(data);
    }

    /**
     * For example "VideoData: #0 H.264 (7) frame type 1, 30 bytes, rtime 0, timestamp 0"; null for
     * empty data.
     */
    public static String getVideoDataDescription(final MediaData data, final int count) {
        if (data.size() == 0) {
            return null;
        }
        final int codec = data.tag() & 15;
        return "VideoData: #" + count + " " + codecName(Flv.getVideoCodecByFlvTagCodec(codec), codec) + " frame type " + ((data.tag() >> 4) & 15) + ", " + describe(data);
    }

    private static String codecName(final int id, final int flvId) {
        final String name = NameLookup.nameOf(id);
        return (name == null) ? ("(" + flvId + ")") : (name + " (" + flvId + ")");
    }

    private static String describe(final MediaData data) {
        return data.size() + " bytes, rtime " + data.rtime + ", timestamp " + data.timestamp;
    }
}
