package app.rtmp;

import com.quanoria.io.ByteArray;

public final class RtmpConstants {
	public static int packHeader(int format, int channel, int chunkId, int streamId) {
		// Packs format into bits 4-7, channel into bits 2-3, then one bit each for chunkId and
		// streamId. Higher bits of each argument are dropped. Example: packHeader(5, 0, 1, 0) =
		// 0x50 | 0x02 = 0x52.
		return (format & 0xF) << 4 | (channel & 3) << 2 | (chunkId & 1) << 1 | (streamId & 1);
	}

	public static final byte HEADER_COMMAND = (byte) packHeader(10, 3, 1, 1);
	public static final byte HEADER_WINDOW_ACK_SIZE = (byte) packHeader(5, 0, 1, 0);
	public static final byte HEADER_SET_CHUNK_SIZE = (byte) packHeader(11, 1, 1, 0);
	public static final byte HEADER_USER_CONTROL = (byte) packHeader(7, 0, 1, 0);
	public static final byte HEADER_AUDIO = (byte) packHeader(8, 0, 1, 0);

	/**
	 * The second byte evaluates to 0.
	 */
	public static final ByteArray PREFIX_CONNECT = new ByteArray(new byte[] {		(byte)0xAF,(byte)((0 << 8) & 0xFF) });
	public static final ByteArray PREFIX_CREATE_STREAM = new ByteArray(new byte[] {	(byte)0xAF,(byte)1 });
	public static final ByteArray TAG_82 = new ByteArray(new byte[] {(byte)0x52});
	public static final ByteArray TAG_USER_CONTROL = new ByteArray(new byte[] {HEADER_USER_CONTROL});
	public static final ByteArray TAG_AUDIO = new ByteArray(new byte[] {HEADER_AUDIO});
	public static final ByteArray TAG_B6 = new ByteArray(new byte[] {(byte)0xB6});

	private static final int[] SAMPLE_RATES = new int[] {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000
	};
}
