/*
 * Defines integer codes for audio codecs and static helpers that hand codec headers and
 * configuration bytes to FormatUtils, each offered for both a raw byte array and a ByteArray;
 * getInfo turns a packed int into text.
 */
package com.quanoria.uv.media.core;

import codec.FormatUtils;

import com.quanoria.io.ByteArray;

/**
 * Audio codecs.
 */
public final class AudioCodec {

	public static final int UNKNOWN = -1;

	public static final int AAC = 3210752;

	public static final int AC3 = 11712;

	public static final int NELLYMOSER_ASAO = 3424978;

	public static final int OPUS = 3940899;

	public static final int PCM = 3941120;
	public static final int PCMA = 3941121;
	public static final int PCMU = 3941140;
	public static final int G726 = 115808;
	public static final int MPGA = 3207552;

	/**
	 * MP3 is an alias of MPGA and has the same value.
	 */
	public static final int MP3 = MPGA;

	/**
	 * MP4A has the same value as AAC, so a stored code does not tell the two apart.
	 */
	public static final int MP4A = 3210752;
	public static final int SPEEX = 4780311;
	public static final int VORBIS = 4780312;

	/**
	 * Formats the codec info as "high byte x low 24 bits".
	 */
	public static String getInfo(final int info) {
		// Masking after the arithmetic shift keeps channels in 0..255 for negative codes. UNKNOWN (-1)
		// formats as "255x16777215".
		final int channels = (info >> 24) & 0xFF;
		// (1 << 24) - 1 keeps the low 24 bits; for 0x0200AC44 the result is "2x44100".
		final int sampleRate = info & ((1 << 24) - 1);
		return "" + channels + "x" + sampleRate;
	}

	public static int getAc3Info(final byte[] buf) {
		return FormatUtils.getAc3Info(buf);
	}

	public static int getAc3Info(final ByteArray buf) {
		return FormatUtils.getAc3Info(buf);
	}

	/**
	 * The A-law, mu-law and G726 helpers all delegate to the same getPcmInfo.
	 */
	public static int getG711aInfo(final byte[] buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getG711aInfo(final ByteArray buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getG711muInfo(final byte[] buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getG711muInfo(final ByteArray buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getG726Info(final byte[] buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getG726Info(final ByteArray buf) {
		return FormatUtils.getPcmInfo(buf);
	}

	public static int getMp3Info(final byte[] buf) {
		return FormatUtils.getMp3Info(buf);
	}

	public static int getMp3Info(final ByteArray buf) {
		return FormatUtils.getMp3Info(buf);
	}

	/**
	 * Without an explicit flag, strict mode is on.
	 */
	public static int getMp4aInfo(final byte[] config) {
		return FormatUtils.getMp4aInfo(config, true);
	}

	public static int getMp4aInfo(final byte[] config, final boolean strict) {
		return FormatUtils.getMp4aInfo(config, strict);
	}

	public static int getMp4aInfo(final ByteArray config) {
		return FormatUtils.getMp4aInfo(config, true);
	}

	public static int getMp4aInfo(final ByteArray config, final boolean strict) {
		return FormatUtils.getMp4aInfo(config, strict);
	}

	public static int getOpusInfo(final byte[] extradata) {
		return FormatUtils.getOpusInfo(extradata);
	}

	public static int getOpusInfo(final ByteArray extradata) {
		return FormatUtils.getOpusInfo(extradata);
	}

	public static int getVorbisInfo(final byte[] config) {
		return FormatUtils.getVorbisInfo(config);
	}

	public static int getVorbisInfo(final ByteArray config) {
		return FormatUtils.getVorbisInfo(config);
	}

	private AudioCodec() {
		// this class is not intended to be instantiated
	}

}
