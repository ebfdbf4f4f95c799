/*
 * Makes a new MD5 MessageDigest on each call, turning the checked lookup exception into an
 * unchecked IllegalStateException.
 */
package app.rtmp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashAlgorithmFactory {

    public HashAlgorithmFactory() {
    }

    public MessageDigest createMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }
}
