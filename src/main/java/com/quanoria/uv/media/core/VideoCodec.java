package com.quanoria.uv.media.core;

import app.rtmp.ByteArrays;
import app.rtmp.CodecUtils;

import com.quanoria.io.ByteArray;

/**
 * Video codecs.
 * 
 * This class has many methods designed for extracting some useful information
 * from track codec and frame data.
 */
public final class VideoCodec {

	public static final int UNKNOWN = -1;

	public static final int H263_SORENSON = 21720759;

	public static final int H262 = 18837174;

	public static final int H263 = 18837175;

	/**
	 * Alias of H262 and equal to it.
	 */
	public static final int MPEG2 = H262;

	/**
	 * Differs from StreamCodec.H264. A track's codec matches only the constants of its own class.
	 */
	public static final int H264 = 18837176;

	public static final int H265 = 18837177;

	public static final int MPEG1 = 19984821;

	public static final int MPEG4 = 19984824;

	public static final int MJPEG = 19984816;

	public static final int MRLE = 19993284;

	public static final int QRLE = 21041860;

	public static final int SCREEN_VIDEO_1 = 21582005;

	public static final int SCREEN_VIDEO_2 = 21582006;
	public static final int TSCC = 21831810;
	public static final int VP6 = 22347526;
	public static final int VP8 = 22347528;

	public static final int VP9 = 22347529;

	public static final int H261 = 18837173;

	public static final int YCBCR = 26843545;

	/**
	 * Formats packed dimensions (width in the high 16 bits, height in the low
	 * 16 bits) as "widthxheight".
	 */
	public static String getInfo(final int dims) {
		// Width is the high 16 bits. For example (640 << 16) | 480 formats as "640x480". Masking
		// keeps both parts in 0..65535, so -1 gives "65535x65535".
		final int w = (dims >> 16) & 0xFFFF;
		final int h = (dims >> 0) & 0xFFFF;
		return "" + w + "x" + h;
	}

	/**
	 * Same packing as getInfo. For example (1280 << 16) | 720 gives 1280.
	 */
	public static int getVideoWidth(final int dims) {
		return (dims >> 16) & 0xFFFF;
	}

	public static int getVideoHeight(final int dims) {
		return (dims >> 0) & 0xFFFF;
	}

	public static boolean isVideoKeyFrame(final int codec, final ByteArray frame) {
		return CodecUtils.isKeyFrame(codec, frame);
	}

	/**
	 * The byte[] and ByteArray overloads call different CodecUtils methods, readFrameSize and
	 * parseFrameSize.
	 */
	public static int getH263SorensonInfo(final byte[] data) {
		return CodecUtils.readFrameSize(data);
	}

	public static int getH263SorensonInfo(final ByteArray data) {
		return CodecUtils.parseFrameSize(data);
	}

	public static byte[] getH264CodecConfigNals(final byte[] data) {
		return CodecUtils.convertToLengthPrefixed(data);
	}

	public static byte[] getH264CodecConfigNals(final ByteArray data) {
		return CodecUtils.convertToLengthPrefixed(data);
	}

	/**
	 * Builds an AVC decoder configuration record from the given SPS and PPS.
	 * 
	 * @param sps
	 *            the sequence parameter set
	 * @param pps
	 *            the picture parameter set
	 * @return the decoder configuration record
	 */
	public static byte[] getH264CodecConfig(final ByteArray sps, final ByteArray pps) {
		return CodecUtils.buildAvcConfig(sps, pps);
	}

	public static byte[] getH264CodecConfig(final ByteArray[] spsSet, final ByteArray[] ppsSet) {
		return CodecUtils.buildAvcConfig(spsSet, ppsSet);
	}

	public static ByteArray getH264Sps(final byte[] data) {
		return CodecUtils.getSps(data);
	}

	public static ByteArray getH264Sps(final ByteArray data) {
		return CodecUtils.getSps(data);
	}

	public static ByteArray getH264Pps(final byte[] data) {
		return CodecUtils.getPps(data);
	}

	public static ByteArray getH264Pps(final ByteArray data) {
		return CodecUtils.getPps(data);
	}

	/**
	 * A fresh four-element array is passed and then discarded. Use the overload taking crop to keep
	 * its contents.
	 */
	public static int getH264Info(final byte[] config) {
		return getH264Info(config, new int[4]);
	}

	public static int getH264Info(final byte[] config, final int[] crop) {
		return CodecUtils.parseAvcSpsSize(config, crop);
	}

	public static int getH264Info(final ByteArray config) {
		return getH264Info(config, new int[4]);
	}

	public static int getH264Info(final ByteArray config, final int[] crop) {
		return CodecUtils.parseAvcSpsSize(config, crop);
	}

	public static ByteArray[] getH264Nals(final ByteArray data) {
		return CodecUtils.splitNalUnits(data);
	}

	public static ByteArray replaceH264NalSizeWith00000001(final ByteArray nals) {
		return CodecUtils.lengthPrefixedToAnnexB(nals);
	}

	public static ByteArray replaceH26400000001WithNalSize(final ByteArray data) {
		return CodecUtils.annexBToLengthPrefixed(data);
	}

	/**
	 * Builds the H265 decoder configuration record from the given VPS, SPS and PPS.
	 */
	public static byte[] getH265CodecConfig(final ByteArray vpsBa, final ByteArray spsBa,
			final ByteArray ppsBa) {
		return CodecUtils.buildHevcConfig(ByteArrays.unwrap(vpsBa), ByteArrays.unwrap(spsBa),
				ByteArrays.unwrap(ppsBa));
	}

	public static ByteArray getH265Vps(final byte[] data) {
		return CodecUtils.getVps(data);
	}

	public static ByteArray getH265Vps(final ByteArray data) {
		return CodecUtils.getVps(data);
	}

	/**
	 * H265 SPS lookup goes through getSps2, not the H264 getSps.
	 */
	public static ByteArray getH265Sps(final byte[] data) {
		return CodecUtils.getSps2(data);
	}

	public static ByteArray getH265Sps(final ByteArray data) {
		return CodecUtils.getSps2(data);
	}

	public static ByteArray getH265Pps(final byte[] data) {
		return CodecUtils.getPps2(data);
	}

	public static ByteArray getH265Pps(final ByteArray data) {
		return CodecUtils.getPps2(data);
	}

	/**
	 * Unlike the ByteArray form, this calls CodecUtils directly with a throwaway four-element
	 * array.
	 */
	public static int getH265Info(final byte[] config) {
		return CodecUtils.parseHevcSpsSize(config, new int[4]);
	}

	public static int getH265Info(final ByteArray config) {
		return getH265Info(config, new int[4]);
	}

	public static int getH265Info(final ByteArray config, final int[] crop) {
		return CodecUtils.parseHevcSpsSize(config, crop);
	}

	/**
	 * H265 uses splitNalUnits2, lengthPrefixedToAnnexB2 and annexBToLengthPrefixed2, while H264 uses the
	 * variants without the 2.
	 */
	public static ByteArray[] getH265Nals(final ByteArray data) {
		return CodecUtils.splitNalUnits2(data);
	}

	public static ByteArray replaceH265NalSizeWith00000001(final ByteArray nals) {
		return CodecUtils.lengthPrefixedToAnnexB2(nals);
	}

	public static ByteArray replaceH26500000001WithNalSize(final ByteArray data) {
		return CodecUtils.annexBToLengthPrefixed2(data);
	}

	public static int getVp8Info(final byte[] frame) {
		return CodecUtils.readVp8Size(frame);
	}

	public static int getVp8Info(final ByteArray frame) {
		return CodecUtils.readVp8Size(frame);
	}

	public static int getVp9Info(final byte[] frame) {
		return CodecUtils.readVp9Size(frame);
	}

	public static int getVp9Info(final ByteArray frame) {
		return CodecUtils.readVp9Size(frame);
	}

	private VideoCodec() {
		// this class is not intended to be instantiated
	}

}
