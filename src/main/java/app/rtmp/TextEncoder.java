package app.rtmp;

public final class TextEncoder {

    private TextEncoder() {
    }

    /**
     * Lower-case hex text, two digits per byte.
     */
    public static String toHex(byte[] data) {
        return ByteArrays.toHex(data);
    }
}
