/*
 * Random byte helpers, plus a wrapper that turns any handshake exception into an IOException
 * carrying only its message.
 */
package app.rtmp;

import java.io.IOException;
import java.util.Random;

public class HandshakeUtil {
	public static byte[] randomBytes(int size){
		byte[] data = new byte[size];
		Random r = new Random(new Random().nextLong());
		r.nextBytes(data);
		return HandshakeUtil.randomBytesFrom(size, 0);
	}
	/**
	 * Each call seeds a fresh Random. Indexes before offset stay 0 and the rest get values from
	 * nextInt(255).
	 */
	public static byte[] randomBytesFrom(int size, int offset){
		byte[] data = new byte[size];
		Random r = new Random(new Random().nextLong());
		for(int i = offset; i < size; i++){
			data[i] = (byte) r.nextInt(255);
		}
		return data;
	}
	/**
	 * Always throws. Only the message text is kept, and the wrapped exception is not set as the
	 * cause.
	 */
	public static void throwHandshakeFailure(Exception to_wrap) throws IOException {
		throw new IOException("Handshake phase failure: "+to_wrap.getMessage());
	}
}
