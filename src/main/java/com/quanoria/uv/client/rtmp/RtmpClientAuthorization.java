/*
 * Runs the client side of RTMP login in two ways. The first is an Adobe challenge-response
 * handshake done over two connect attempts. The second decodes a server-sent secure token and
 * answers it with a secureTokenResponse call. In the handshake, connect detaches the caller's
 * listeners and probes with connectAndCollect. It then builds a response from the rejection's salt
 * and challenge through adobeResponse and md5Hex, retries, and replays the collected statuses to
 * those listeners. The token path packs bytes into words, runs btea with a password-derived key
 * and unpacks the result.
 */
package com.quanoria.uv.client.rtmp;

import app.rtmp.ByteArrays;
import app.rtmp.ConnectArgs;
import app.rtmp.DigestUtil;
import app.rtmp.HashAlgorithmFactory;
import app.rtmp.TextEncoder;

import com.quanoria.uv.UrlInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RtmpClientAuthorization {

    /**
     * Compared against authMod to select the challenge flow, and sent as the authmod URL parameter
     * on both attempts.
     */
    public final static String AUTH_ADOBE = "adobe";

    /**
     * Convenience method for easier {@linkplain INetConnection#connect(String,Object[]) connection} to an authorized
     * server.
     * 
     * @param connection
     *            connection
     * @param url
     *            URL
     * @param authMod
     *            authorization method
     * @param authUser
     *            authorization user
     * @param authPassword
     *            authorization password
     * @param args
     *            arguments
     */
    public static void connect(final INetConnection connection, final String url, final String authMod, final String authUser,
            final String authPassword, final Object... args) {
        if (AUTH_ADOBE.equals(authMod)) {
            // The cast requires the connection to also be a ConnectArgs. Listeners are detached so
            // they miss the probe's statuses and later receive only the final ones.
            final List<INetConnection.IListener> listeners = ((ConnectArgs) connection).getListeners();
            for (final INetConnection.IListener listener : listeners) {
                connection.removeEventListener(listener);
            }
            // Set only while the probe and retry run, since each may close the connection; the key
            // is removed again once both are done.
            connection.configuration().put("releaseThreadsOnDisconnect", false);
            List<Map<String, Object>> netStatuses = connectAndCollect(connection, url + "?" + UrlInfo.createUrlParameters("authmod", AUTH_ADOBE, "user", authUser));
            // An empty list skips parsing because parseRejectionParameters reads element 0. When
            // params is null there is no retry, and listeners receive the first attempt's
            // statuses.
            final Map<String, String> params = netStatuses.isEmpty() ? null : parseRejectionParameters(netStatuses);
            if (params != null) {
                final String cryptStr = "";
                // A random int as exactly 8 lowercase hex digits, negatives included (-1 gives
                // ffffffff). It is appended to the server challenge for hashing and also sent on
                // the retry.
                final String challenge = String.format("%08x", new Random().nextInt());
                final String opaque = nullToEmpty(params.get("opaque"));
                final String salt = params.get("salt");
                final String serverChallenge = params.get("challenge");
                final String response = adobeResponse(authUser, authPassword, salt, serverChallenge + challenge, cryptStr);
                // The retry's statuses replace the first attempt's, so listeners only hear the
                // outcome of the authenticated attempt.
                netStatuses = connectAndCollect(connection,
                        url + "?" + UrlInfo.createUrlParameters("authmod", AUTH_ADOBE, "user", authUser, "challenge", challenge, "response", response, "opaque", opaque));
            }
            connection.configuration().remove("releaseThreadsOnDisconnect");
            // Replay happens before listeners are re-added, so each listener gets each collected
            // status once, in arrival order.
            for (final Map<String, Object> netStatus : netStatuses) {
                for (final INetConnection.IListener listener : listeners) {
                    listener.onNetStatus(connection, netStatus);
                }
            }
            for (final INetConnection.IListener listener : listeners) {
                connection.addEventListener(listener);
            }
        } else {
            // Any other authMod, null included, is a plain connect; the extra args are passed on
            // only here.
            connection.connect(url, args);
        }
    }

    /**
     * Convenience method for easier processing of secure token.
     * 
     * @param connection
     *            connection
     * @param info
     *            NetStatuses object
     * @param password
     *            password
     * @return <code>true</code> if secure token found and processed, otherwise <code>false</code>
     */
    public static boolean processSecureToken(final INetConnection connection, final Map<String, Object> info,
            final String password) {
        // Returns false, without calling the server, when the key is absent or not a String.
        // Otherwise the decoded text is sent as the argument of secureTokenResponse.
        final Object token = info.get("secureToken");
        if (token == null) {
            return false;
        }
        if (!(token instanceof String)) {
            return false;
        }
        final Object params = decryptSecureToken((String) token, password);
        connection.call("secureTokenResponse", null, params);
        return true;
    }

    /**
     * Two MD5 hex passes: first over user + salt + password, then over that hex + cryptStr +
     * challenges. For example, user u, salt s and password p give a first hash of the text usp. A
     * null salt is joined as the text null.
     */
    public static String adobeResponse(final String user, final String password, final String salt,
            final String challenges, final String cryptStr) {
        final String passwordHash = md5Hex(user + salt + password);
        final String response = md5Hex(passwordHash + cryptStr + challenges);
        return response;
    }

    /**
     * Bytes come from the platform default charset, so non-ASCII input depends on that default;
     * the result is the hex of the MD5 digest.
     */
    private static String md5Hex(final String data) {
        final byte[] bytes = data.getBytes();
        final HashAlgorithmFactory factory = new HashAlgorithmFactory();
        final DigestUtil digest = DigestUtil.digest(factory.createMd5(), bytes);
        return TextEncoder.toHex(digest.result());
    }

    /**
     * Only the first status is examined. A rejection whose description contains '?' has everything
     * after the first '?' handed to parseUrlParameters; any other code, or no '?', gives null.
     */
    private static Map<String, String> parseRejectionParameters(
            final List<Map<String, Object>> netStatuses) {
        final Map<String, Object> netStatus = netStatuses.get(0);
        final Object code = netStatus.get("code");
        if ("NetConnection.Connect.Rejected".equals(code)) {
            final String description = (String) netStatus.get("description");
            final int index = description.indexOf('?');
            if (index >= 0) {
                final String queryString = description.substring(index + 1);
                final Map<String, String> result = UrlInfo.parseUrlParameters(queryString);
                return result;
            }
        }
        return null;
    }

    /**
     * Connects and blocks the caller, polling every 100 ms. Waiting ends when the connection
     * reports connected, when any status whose code isn't NetConnection.Connect.Success arrives,
     * or when the thread is interrupted. A temporary listener collects the statuses in arrival
     * order.
     */
    private static List<Map<String, Object>> connectAndCollect(final INetConnection connection, final String url) {
        final AtomicBoolean rejected = new AtomicBoolean(false);
        final List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
        final INetConnection.IListener listener = new INetConnection.IListener() {
            public void onNetStatus(final INetConnection connection, final Map<String, Object> info) {
                if (!"NetConnection.Connect.Success".equals(info.get("code"))) {
                    rejected.set(true);
                }
                statuses.add(info);
            }

            public void onIOError(final INetConnection connection, final String message) {
            }

            public void onAsyncError(final INetConnection connection, final String message, final Exception exception) {
            }

            public void onSecurityError(final INetConnection connection, final String message) {
            }
        };

        connection.addEventListener(listener);
        connection.connect(url);
        while (!connection.connected() && !rejected.get()) {
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        connection.removeEventListener(listener);
        // Only an unconnected attempt is closed; a successful one stays open for the caller.
        if (!connection.connected()) {
            connection.close();
        }
        return statuses;
    }

    /**
     * The key is the first 16 password bytes, zero-filled when the password is shorter; a 5-byte
     * password fills key[0..4]. The output bytes become a String in the default charset.
     */
    private static String decryptSecureToken(final String token, final String password) {
        final byte[] bpass = password.getBytes();
        final byte[] key = new byte[16];
        System.arraycopy(bpass, 0, key, 0, Math.min(16, bpass.length));
        final byte[] hToken = ByteArrays.decode(token);
        final byte[] original = xteaTransform(hToken, key);
        return new String(original);
    }

    /**
     * Empty input is returned as is. Otherwise the output length is the input rounded up to a
     * multiple of 4, e.g. 5 bytes in, 8 out.
     */
    private static final byte[] xteaTransform(final byte[] data, final byte[] key) {
        if (data.length == 0) {
            return data;
        }
        return RtmpClientAuthorization.intsToBytes(btea(bytesToInts(data), bytesToInts(key)));
    }

    private static final int DELTA = 0x9e3779b9;

    /**
     * Works on the word array in place; fewer than 2 words are returned untouched. The round count
     * is 6 + 52/n for n words, e.g. 32 for 2 words. sum starts at that count times DELTA, wrapping
     * as an int, and steps down by DELTA to exactly 0, giving that many rounds.
     */
    private static final int[] btea(final int[] cipher, int[] kk) {
        final int p = cipher.length - 1;
        if (p < 1) {
            return cipher;
        }
        // the key is padded with zeros to four words
        if (kk.length < 4) {
            final int[] padded = new int[4];
            System.arraycopy(kk, 0, padded, 0, kk.length);
            kk = padded;
        }
        int y = cipher[0];

        for (int sum = (6 + 52 / (p + 1)) * DELTA; sum != 0; sum -= DELTA) {
            final int en = (sum >>> 2) & 3;
            // Walks from the last word down to index 1, each step using the word before it. Index
            // 0 is then done with the last word as its neighbour, closing the ring.
            for (int p1 = p; p1 > 0; p1--) {
                y = cipher[p1] -= mix(sum, y, cipher[p1 - 1], p1, en, kk);
            }
            y = cipher[0] -= mix(sum, y, cipher[p], 0, en, kk);
        }
        return cipher;
    }

    private static final int mix(
            final int sum, final int y, final int z, final int p, final int e, final int[] k) {
        // The index (p & 3) ^ e is always 0 to 3, so the key needs four words.
        return ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
    }

    private static int[] bytesToInts(final byte[] src) {
        // Word count is bytes/4 rounded up, packed little-endian: {1,2,3,4,5} gives 0x04030201 and
        // 0x00000005.
        final int length = (src.length & 3) == 0 ? src.length >>> 2 : (src.length >>> 2) + 1;
        final int[] dst = new int[length];
        for (int i = 0; i < src.length; i++) {
            final int a = (0xff & src[i]) << ((i & 3) << 3);
            dst[i >>> 2] |= a;
        }
        return dst;
    }

    /**
     * Inverse of bytesToInts, low byte first: 0x04030201 gives 1,2,3,4.
     */
    private static final byte[] intsToBytes(final int[] src) {
        byte[] dst;
        final int length = src.length << 2;
        dst = new byte[length];
        for (int i = 0; i < dst.length; i++) {
            final int j = src[i >>> 2];
            final int k = (i & 3) << 3;
            final int l = 0xff & (byte) (j >>> k);
            dst[i] = (byte) l;
        }
        return dst;
    }

    private static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }

    /**
     * No instances; every member is static.
     */
    private RtmpClientAuthorization() {
    }

}
