/*
 * Builds and parses the raw HTTP/1.1 text used by tunnel requests. buildHeaders returns a fixed
 * header block that ends with "Content-Length: " and no value. writeRequest writes the POST
 * request line and that block, then the length and the blank line that ends the headers, so the
 * two are meant to be used together. The read methods skip the status line, then scan header lines
 * until ByteIo.readLine returns zero or less. They recognise header names by a few fixed byte
 * positions.
 */
package app.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpHeaders {

    public static byte[] buildHeaders(String host, int port, String contentType, String userAgent, boolean enableProxyHeader) {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append("Content-Type").append(": ").append(contentType).append("\r\n")
                .append("User-Agent").append(": ").append(userAgent).append("\r\n")
                .append("Host").append(": ").append(host).append(':').append(port).append("\r\n")
                .append("Cache-Control").append(": ").append("no-cache").append("\r\n");

        if (enableProxyHeader) {
            buffer.append("Proxy-Connection: keep-alive").append("\r\n");
        } else {
            buffer.append("Connection").append(": ").append("Keep-Alive").append("\r\n");
        }

        // Left open on purpose; writeRequest appends the decimal length and the closing CRLFs.
        buffer.append("Content-Length").append(": ");

        // Converted with the platform default charset.
        return buffer.toString().getBytes();
    }

    /**
     * url is written as the request target, between the method and the HTTP version.
     */
    public static void writeRequest(OutputStream os, String url, byte[] headers, int contentLength) throws IOException {
        os.write(HttpRequestUtils.POST);
        os.write(' ');
        os.write(url.getBytes());
        os.write(' ');
        os.write(HttpRequestUtils.HTTP_VERSION);
        os.write(HttpRequestUtils.CRLF);

        os.write(headers);
        // The length is written as decimal text, for example 137 becomes "137", which completes
        // the open Content-Length header.
        os.write(("" + contentLength).getBytes());
        os.write(HttpRequestUtils.CRLF);
        // The second CRLF makes the empty line that ends the header section.
        os.write(HttpRequestUtils.CRLF);
    }

    public static int readContentLength(InputStream in, byte[] buf) throws IOException {
        int len = 0;
        int contentLength = 0;

        // read response header
        ByteIo.readLine(in, buf);
        while ((len = ByteIo.readLine(in, buf)) > 0) {
            {// Content-Length handling
                // The name is matched by three bytes: "Content-Length" has 'C' at index 0, 'L' at
                // 8 and 'e' at 9.
                if (('C' == buf[0]) && ('L' == buf[8]) && ('e' == buf[9])) {
                    int i = "Content-Length".length();
                    // The scan starts at index 15 because i begins at 14, the ':', and is
                    // incremented first. Non-digits are skipped, so "Content-Length: 42" builds 4
                    // and then 42.
                    while (++i < len) {
                        int val = buf[i] - '0';
                        if (val >= 0 && val <= 9) {
                            contentLength = contentLength * 10 + val;
                        }
                    }
                }
            }
        }

        return contentLength;
    }

    public static int[] readLengthAndConnection(InputStream in, byte[] buf) throws IOException {
        int len = 0;
        int contentLength = 0;
        int connection = 0;

        // read response header
        ByteIo.readLine(in, buf);
        while ((len = ByteIo.readLine(in, buf)) > 0) {
            {// Content-Length or connection catch
                if (('C' == buf[0]) && ('L' == buf[8]) && ('e' == buf[9])) {
                    int i = "Content-Length".length();

                    while (++i < len) {
                        int val = buf[i] - '0';
                        if (val >= 0 && val <= 9) {
                            contentLength = contentLength * 10 + val;
                        }
                    }

                } else if (('C' == buf[0] && 'n' == buf[9])) {
                    int i = "Connection".length();
                    // The value starts at index 11, after the name and colon, and is trimmed. Only
                    // an exact, case-sensitive "close" sets the flag.
                    String conn = new String(buf, i + 1, len - (i + 1)).trim();
                    if ("close".equals(conn)) {
                        connection = 1;
                    }
                }
            }
        }

        // Index 0 holds the body length; index 1 is 1 if the server asked to close and 0
        // otherwise.
        return new int[]{contentLength, connection};
    }
}
