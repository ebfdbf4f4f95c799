/*
 * Shared byte constants for the HTTP request line, plus helpers that turn a server delay byte into
 * a poll delay and build tunnel command paths.
 */
package app.rtmp;

public final class HttpRequestUtils {

    public static final byte[] POST = ("POST").getBytes();

    public static final byte[] HTTP_VERSION = "HTTP/1.1".getBytes();

    /**
     * Refers to the same array as ByteIo.CRLF.
     */
    public static final byte[] CRLF = ByteIo.CRLF;

    /**
     * The delay is the multiplier times 20, and 0 gives the same 20 as 1. For example, 3 gives 60
     * and 33 gives 660. A negative input such as -1 gives -20.
     */
    public static int pollDelayFor(int maxDelayMultiplicator) {
        int delay;
        switch (maxDelayMultiplicator) {
            case 0: // continue
            case 1: // continue
                delay = 20;
                break;
            case 3:
                delay = 60;
                break;
            case 5:
                delay = 5 * 20;
                break;
            case 9:
                delay = 9 * 20;
                break;
            case 17:
                delay = 17 * 20;
                break;
            case 33:
                delay = 33 * 20;
                break;
            default:
                delay = maxDelayMultiplicator * 20;
                break;
        }

        return delay;
    }

    public static String buildPath(String command, String clientId, int sequence) {
        // For example, buildPath("send", "abc", 3) gives "/send/abc/3".
        return (new StringBuilder()).append('/').append(command).append('/').append(clientId).append('/').append(sequence).toString();
    }
}
