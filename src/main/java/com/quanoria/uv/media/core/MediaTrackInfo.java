/*
 * Describes one media track: its id, type, codec code and configuration bytes, its start, and a
 * duration and frame count that stay mutable after construction. Static helpers search a track
 * array by type, take the longest duration across tracks and turn type and codec codes into names,
 * with codec names coming first from NameLookup and then from a fallback switch. Equality covers
 * every field except tag, while the hash uses the id only.
 */
package com.quanoria.uv.media.core;

import app.rtmp.NameLookup;

import java.util.Arrays;

/**
 * Meta information about media track.
 */
public class MediaTrackInfo {

	/**
	 * A null reference used as a marker for all tracks.
	 */
	public static final MediaTrackInfo ALL_TRACKS = null;

	/**
	 * Undefined track type.
	 */
	public static final int UNKNOWN = -1;

	public static final int AUDIO = 0;
	public static final int VIDEO = 1;
	public static final int DATA = 2;

	public static final int STREAM = 3;

	public static final long UNKNOWN_DURATION = -1L;

	/**
	 * Finds the first track of specified type.
	 * 
	 * @see MediaTrackInfo#AUDIO
	 * @see MediaTrackInfo#VIDEO
	 * @see MediaTrackInfo#DATA
	 */
	public static MediaTrackInfo findFirstTrack(final MediaTrackInfo[] tracks, final int type) {
		// Null entries are skipped and the earliest match in array order is returned.
		for (final MediaTrackInfo track : tracks) {
			if (track != null && track.type == type)
				return track;
		}
		return null; // not found
	}

	/**
	 * Computes media duration of given set of tracks.
	 */
	public static long getMediaDuration(final MediaTrackInfo[] tracks) {
		// Starting from zero means unknown (-1) durations never win: for durations -1, 5000 and
		// 3000 the result is 5000, and an empty array or one with no positive duration yields
		// UNKNOWN_DURATION.
		long result = 0L;
		for (final MediaTrackInfo mti : tracks) {
			result = Math.max(result, mti.duration);
		}
		return result > 0L ? result : UNKNOWN_DURATION;
	}

	public static String getTrackTypeDescription(final int type) {
		String result;
		switch (type) {
		case AUDIO:
			result = "audio";
			break;

		case VIDEO:
			result = "video";
			break;

		case DATA:
			result = "data";
			break;

		case STREAM:
			result = "stream";
			break;

		default:
			result = "unknown";
			break;
		}
		return result;
	}

	public static String getCodecDescription(final int codec) {
		// A name from NameLookup takes precedence over the switch below, which covers only AMF and
		// some stream codes.
		final String description = NameLookup.nameOf(codec);
		if (description != null)
			return description;

		switch (codec) {
		case DataCodec.AMF:
			return "AMF";

		case StreamCodec.ASF:
			return "ASF";

		case StreamCodec.FLV:
			return "FLV";

		case StreamCodec.MATROSKA:
			return "MATROSKA";

		case StreamCodec.MPEG_TS:
			return "MPEGTS";

		case StreamCodec.VOB:
			return "VOB";

		case StreamCodec.WEBM:
			return "WEBM";

		default:
			return "Unknown";
		}
	}

	/**
	 * Track identifier.
	 */
	public final int id;

	/**
	 * For possible track types see {@link MediaTrackInfo#AUDIO}, {@link MediaTrackInfo#VIDEO},
	 * {@link MediaTrackInfo#DATA} and {@link MediaTrackInfo#STREAM} constants.
	 */
	public final int type;

	public final int codec;

	public final byte[] codecConfig;

	/**
	 * Free slot for the caller; it is not copied by the copy constructor and is ignored by equals.
	 */
	public Object tag = null;

	public final long start;

	public long duration;
	public long frames;

	/**
	 * Chains to the five-argument form with start 0, so duration and frames stay UNKNOWN_DURATION.
	 */
	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig) {
		this(id, type, codec, codecConfig, 0L);
	}

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig,
			final long start) {
		this(id, type, codec, codecConfig, start, UNKNOWN_DURATION, UNKNOWN_DURATION);
	}

	/**
	 * Start is 0 here; in the five-argument form the single long means start, not duration.
	 */
	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig,
			final long duration, final long frames) {
		this(id, type, codec, codecConfig, 0L, duration, frames);
	}

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig,
			final long start, final long duration, final long frames) {
		this.id = id;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.start = start;
		this.duration = duration;
		this.frames = frames;
	}

	/**
	 * The codecConfig array is shared with the source rather than copied, and tag starts as null.
	 */
	public MediaTrackInfo(final MediaTrackInfo that) {
		// Duplicate.
		this.id = that.id;
		this.type = that.type;
		this.codec = that.codec;
		this.codecConfig = that.codecConfig;
		this.start = that.start;
		this.duration = that.duration;
		this.frames = that.frames;
	}

	/**
	 * Sets media duration and the number of frames in it.
	 */
	public void setDurationAndFrames(final long duration, final long frames) {
		this.duration = duration;
		this.frames = frames;
	}

	@Override
	public boolean equals(final Object object) {
		if (object == this)
			return true;

		if (object == null)
			return false;

		if (!(object instanceof MediaTrackInfo))
			return false;

		final MediaTrackInfo that = (MediaTrackInfo) object;
		if (this.id != that.id)
			return false;

		if (this.type != that.type)
			return false;

		if (this.codec != that.codec)
			return false;

		// Configuration bytes compare by content, so two tracks built from separate but equal
		// arrays are equal.
		if (!Arrays.equals(this.codecConfig, that.codecConfig))
			return false;
		
		if (this.start != that.start)
			return false;

		if (this.duration != that.duration)
			return false;

		if (this.frames != that.frames)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Only the final id feeds the hash, so it stays stable when duration or frames change, and
		// equal tracks always share it.
		return this.id;
	}

	@Override
	public String toString() {
		// Duration and frames are printed only when duration is not negative, so UNKNOWN_DURATION
		// leaves both out.
		return "MediaTrackInfo [id=" + id + ",type=" + getTrackTypeDescription(type) + ",codec="
				+ getCodecDescription(codec)
				+ (duration >= 0L ? ",duration=" + duration + ",frames=" + frames : "") + "]";
	}

	/**
	 * Time interval given by its start and duration.
	 */
	public final static class TimeInterval {

		public final long start;
		public final long duration;

		public TimeInterval(final long startTime, final long duration) {
			this.start = startTime;
			this.duration = duration;
		}

	}

}
