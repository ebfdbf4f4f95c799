/*
 * Packs audio tag header bytes and wraps the fixed tag prefixes used when sending audio.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;

public final class RtmpConstants {
	public static int packAudioTagHeader(int soundFormat, int soundRate, int soundSize, int soundType) {
		// Packs soundFormat into bits 4-7, soundRate into bits 2-3, then one bit each for soundSize and
		// soundType. Higher bits of each argument are dropped. Example: packAudioTagHeader(5, 0, 1, 0) =
		// 0x50 | 0x02 = 0x52.
		return (soundFormat & 0xF) << 4 | (soundRate & 3) << 2 | (soundSize & 1) << 1 | (soundType & 1);
	}

	/**
	 * Worked value: (10<<4) | (3<<2) | (1<<1) | 1 = 0xA0 | 0x0C | 0x02 | 0x01 = 0xAF, stored as a
	 * signed byte.
	 */
	public static final byte HEADER_AAC = (byte) packAudioTagHeader(10, 3, 1, 1);
	public static final byte HEADER_NELLYMOSER_8K = (byte) packAudioTagHeader(5, 0, 1, 0);
	public static final byte HEADER_SPEEX = (byte) packAudioTagHeader(11, 1, 1, 0);
	public static final byte HEADER_G711_ALAW = (byte) packAudioTagHeader(7, 0, 1, 0);
	public static final byte HEADER_G711_MULAW = (byte) packAudioTagHeader(8, 0, 1, 0);

	/**
	 * Second byte comes to 0, since (0 << 8) & 0xFF is 0; the raw prefix below uses 1 instead.
	 */
	public static final ByteArray PREFIX_AAC_SEQUENCE_HEADER = new ByteArray(new byte[] {		HEADER_AAC,(byte)((0 << 8) & 0xFF) });
	public static final ByteArray PREFIX_AAC_RAW = new ByteArray(new byte[] {	HEADER_AAC,(byte)1 });
	/**
	 * The single-byte tags differ from the two-byte prefixes in having no second byte.
	 */
	public static final ByteArray TAG_NELLYMOSER_8K = new ByteArray(new byte[] {HEADER_NELLYMOSER_8K});
	public static final ByteArray TAG_G711_ALAW = new ByteArray(new byte[] {HEADER_G711_ALAW});
	public static final ByteArray TAG_G711_MULAW = new ByteArray(new byte[] {HEADER_G711_MULAW});
	public static final ByteArray TAG_SPEEX = new ByteArray(new byte[] {HEADER_SPEEX});

	private static final int[] SAMPLE_RATES = new int[] {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000
	};
}
