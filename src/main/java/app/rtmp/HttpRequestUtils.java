package app.rtmp;

public final class HttpRequestUtils {

    public static final byte[] POST = ("POST").getBytes();

    public static final byte[] HTTP_VERSION = "HTTP/1.1".getBytes();

    public static final byte[] CRLF = ByteIo.CRLF;

    /**
     * The size is the multiplier times 20, and 0 gives the same 20 as 1. For example, 3 gives 60
     * and 33 gives 660. A negative input such as -1 gives -20.
     */
    public static int bufferSizeFor(int maxDelayMultiplicator) {
        int bufferSize;
        switch (maxDelayMultiplicator) {
            case 0: // continue
            case 1: // continue
                bufferSize = 20;
                break;
            case 3:
                bufferSize = 60;
                break;
            case 5:
                bufferSize = 5 * 20;
                break;
            case 9:
                bufferSize = 9 * 20;
                break;
            case 17:
                bufferSize = 17 * 20;
                break;
            case 33:
                bufferSize = 33 * 20;
                break;
            default:
                bufferSize = maxDelayMultiplicator * 20;
                break;
        }

        return bufferSize;
    }

    public static String buildPath(String command, String clientId, int sequence) {
        // For example, ("idle", "abc", 2) gives "/idle/abc/2".
        return (new StringBuilder()).append('/').append(command).append('/').append(clientId).append('/').append(sequence).toString();
    }
}
