package com.quanoria.uv.media.core;

/**
 * Data stream codecs.
 */
public final class DataCodec {

	public static final int UNKNOWN = -1;

	/**
	 * Must differ from the StreamCodec values, since both are case labels in
	 * MediaTrackInfo.getCodecDescription.
	 */
	public static final int AMF = 33554433;

	public static final int VND_ONVIF_METADATA = 33619969;

	private DataCodec() {
		// this class is not intended to be instantiated
	}

}
