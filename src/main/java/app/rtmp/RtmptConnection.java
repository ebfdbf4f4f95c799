/*
 * Carries RTMP bytes inside HTTP requests over a socket that may be reopened. setListener must
 * come before open: it runs the handshake, which yields a session token, and builds the Poller;
 * open then schedules that poller at the I/O timeout period and turns on buffering. Outgoing bytes
 * pass through RequestStream into a shared buffer under bufferLock. Each poller run hands every
 * pending response body to the listener, then sends the buffer as one send request, or an idle
 * request, when due. close only sets a flag; the next poller run flushes, sends the close request
 * and closes the transport.
 */
package app.rtmp;

import app.rtmp.Transport.TransportListener;

import com.quanoria.io.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * RTMP over HTTP protocol. Uses blocking {@link Socket}s inside.
 */
public final
class RtmptConnection extends AbstractConnection
                      implements   Transport   {

    private       BaseTransport     transport       = null;
    private final RequestStream     requestStream   = new RequestStream();
    private       ScheduledExecutorService scheduler       = null;
    private       ScheduledFuture<?>       pollFuture      = null;
    private       Poller                   poller          = null;
    private       boolean           reuseConnection = true;
    private       boolean              pipelining      = false;
    private       String              sessionToken    = null;
    /**
     * Sequence number placed in every idle, send and close path; it rises after each request
     * written and restarts at 0 once the session is opened.
     */
    private       int                 requestCount    = 0;
    /**
     * Milliseconds between polls, taken from the first body byte of each response through
     * pollDelayFor.
     */
    private       int                 idleDelay       = 100;
    private       boolean                connectionClose = false;
    private       int                 reconnectAttempts  = 0;
    /**
     * Monotonic time before which the poller sends nothing.
     */
    private       long                nextIdleTime    = 0;
    /**
     * True from a written request until the next response header is read; while true, only
     * pipelining lets the poller send again.
     */
    private       boolean             dataPending     = false;
    /**
     * Set by open; before that, writes are sent directly as send requests rather than held for the
     * poller.
     */
    private volatile boolean             buffering       = false;
    private volatile boolean             closing         = false;
    private final    Object           bufferLock      = new Object();
    /**
     * Grows when full and is read or written only under bufferLock, apart from the unlocked
     * bufferedLength checks in the poller.
     */
    private          byte[]              writeBuffer     = new byte[128 * 1024];
    private volatile   int                 bufferedLength  = 0;
    private          byte[]              requestHeaders  = null;
    private          byte[]              readBuffer      = new byte[1024];
    /**
     * Reused for request bodies under 15 KB; larger ones get a new array.
     */
    private          byte[]              sendBuffer      = new byte[16 * 1024];


    /**
     * Default transport with no address, an empty host, port -1 and null streams; the constructors
     * here install a SocketTransport instead.
     */
    class BaseTransport {

        public BaseTransport() {
        }

        public
        InetAddress getAddress() {
            return null;
        }


        public
        String getHostName() {
            return "";
        }


        public
        int getPort() {
            return -1;
        }


        public
        InputStream getInputStream()
        throws IOException
        {return null;
        }


        public
        OutputStream getOutputStream()
        throws IOException
        {return null;
        }


        public
        String decorateUrl( final String url )
        {return url;
        }


        public
        void close() {
        }
    }


    public
    RtmptConnection( final ScheduledExecutorService scheduler, final Map<String,Object> connectParams, final String host, final int port )
    {this( scheduler, connectParams, null, host, port );
    }


    /**
     * The scheme is rtmps when an SSL context is given and rtmpt otherwise; nothing connects until
     * setListener.
     */
    public
    RtmptConnection( final ScheduledExecutorService scheduler, final Map<String,Object> connectParams,
                     final SSLContext sslContext,
                     final String host, final int port )
    {super( sslContext == null ? "rtmpt" : "rtmps", connectParams );
     this.transport = new SocketTransport( sslContext, host, port );
     this.scheduler = scheduler;
    }


    @Override
    public
    String getHost()
    {return transport.getHostName();
    }


    @Override
    public
    int getPort()
    {return transport.getPort();
    }


    public
    void setListener( final TransportListener listener )
    throws IOException {
        this.handshake();

        // The handshake has connected the socket by now, so the poller is given its address rather
        // than null.
        this.poller = new Poller( listener, this.transport.getAddress() );
    }


    public
    void open()
    {  if ( this.getConnectParams().get( "__use_encryption__" ) != null ) {
        this.poller.setDecryptor( ( ChunkStream ) this.getConnectParams().get( "__encryption_in__" ) );
        this.requestStream.setEncryptor( ( ChunkStream ) this.getConnectParams().get( "__encryption_out__" ) );
    }
       // The poller runs at once and then every I/O timeout milliseconds, and buffering begins
       // only after it is scheduled.
       pollFuture = scheduler.scheduleAtFixedRate( poller, 0, this.getIoTimeout(), TimeUnit.MILLISECONDS );
       buffering = true;
    }


    public
    InputStream getInput()
    throws IOException {
       return new ResponseStream();
    }


    public
    OutputStream getOutput()
    throws IOException {
       return requestStream;
    }


    public
    void close()
    {  closing = true;
    }


    private
    String handshake()
    throws IOException {
       // Sequence: an optional /fcs/ident2 exchange, /open/1 whose reply body is the session
       // token, then one idle request whose reply is discarded; any failure is handed to
       // SocketUtils.throwConnectFailure.
       this.reuseConnection = this.getBooleanParam( "rtmptReuseSocketConnection", true );
       this.pipelining = this.getBooleanParam( "rtmptPipelining", false );
       try {
           byte[] buffer = new byte[4096];
           if ( this.isFcsIdentEnabled() ) {
               this.sendIdent( 2 );
               readResponse(buffer);
           }
           this.sendOpen();
           this.sessionToken = readResponse(buffer); // session token
           this.requestCount = 0; // drop counter after channel re-open
           this.sendIdle();
           readResponse(buffer); // ignore
           // The first poll is due after the delay that pollDelayFor gives for 1.
           this.nextIdleTime = SocketUtils.monotonicMillis() + ( this.idleDelay = HttpRequestUtils.pollDelayFor( 1 ) );

           return this.sessionToken;
       }
       catch ( Throwable throwable )

       {   SocketUtils.throwConnectFailure( this.getHost(), this.getPort(), throwable );
       }

       return null;
    }


    private
    String readResponse( byte[] buffer )
    throws IOException {
        return readResponseWithTimeout(buffer, 2000L);
    }


    /**
     * With the default 2000 ms this makes 100 checks 20 ms apart. The body length must lie in
     * 0..buffer.length; the body is read whole and trimmed.
     */
    private
    String readResponseWithTimeout( byte[] buffer, final long timeout )
    throws IOException {
       // poll the transport every 20 ms until a response arrives
       for ( long n = ( timeout / 20 ); n > 0; n-- ) {
          final InputStream stream = this.transport.getInputStream();

          if ( stream.available() > 0 ) {
             final int     len  = HttpHeaders.readContentLength( stream, readBuffer );
             if ( ( len < 0 ) || ( len > buffer.length ) ) {
                throw new IOException( "Invalid response length: " + len );
             }
             // the body can arrive in several segments
             for ( int got = 0, count; got < len; got += count ) {
                if ( ( count = stream.read( buffer, got, len - got ) ) < 0 ) {
                   throw new IOException( "Connection is closed" );
                }
             }

             return new String( buffer, 0, len ).trim();
          } else {
             ThreadUtils.sleep( 20 );
          }
       }
       throw new IOException( "Connection timeout expired!" );
    }


    /**
     * Returns the body length minus the one byte consumed here, whose value sets the next idle
     * delay; a header length of 0 or less returns 0 without reading that byte. A set connectionClose
     * flag forces a reconnect before the next request.
     */
    private
    int readHeader( final InputStream stream )
    throws IOException {
       final int[] lengthAndClose  = HttpHeaders.readLengthAndConnection( stream, this.readBuffer );

       if ( lengthAndClose[0] <= 0 ) {
          return 0;
       }
       this.idleDelay = HttpRequestUtils.pollDelayFor( stream.read() );
       this.connectionClose = ( lengthAndClose[1] != 0 );
       return ( lengthAndClose[0] - 1 );
    }


    private
    void sendIdent( final int phase )
    throws IOException {
       this.sendRequest( "/fcs/ident" + phase );
    }


    private
    void sendOpen()
    throws IOException {
       this.sendRequest( "/open/1" );
    }


    private
    void sendData( final byte[] buf, final int off, final int len )
    throws IOException {
       this.sendRequest( HttpRequestUtils.buildPath( "send", this.sessionToken, this.requestCount ), buf, off, len );
    }


    private
    void sendIdle()
    throws IOException {
       this.sendRequest( HttpRequestUtils.buildPath( "idle", this.sessionToken, this.requestCount ) );
    }


    private
    void sendClose()
    throws IOException {
       this.sendRequest( HttpRequestUtils.buildPath( "close", this.sessionToken, this.requestCount ) );
    }


    /**
     * Requests without data still carry a body of one byte from ZERO_BYTE.
     */
    private
    void sendRequest( final String url )
    throws IOException {
       this.sendRequest( url, ZERO_BYTE, 0, 1 );
    }


    private
    void sendRequest( final String url, final byte[] buf, final int off, final int len )
    throws IOException {
       // A fresh connection is made when the last response set the connectionClose flag or socket reuse
       // is off; clearing the flag limits this to one reconnect per such response.
       if ( this.connectionClose || ! this.reuseConnection ) {
          if ( this.transport instanceof SocketTransport ) {
             ( ( SocketTransport ) this.transport ).connect();
          }
          this.connectionClose = false;
       }
       // Up to 2000 / 250 = 8 write attempts 250 ms apart, reconnecting between them. A connect
       // failure in that step, including the ReconnectException after too many attempts, leaves
       // the loop as an exception, and a close in progress makes a failed write return quietly.
       final long reconnectDelay = 250L;
       for ( long n = ( 2000L / reconnectDelay ); n > 0; n-- ) {
          try {
             this.writeRequest( this.transport.getOutputStream(), this.transport.decorateUrl( url ), buf, off, len );
             // Counted only after a successful write, so a retried request keeps its sequence
             // number.
             this.requestCount++;
             this.dataPending = true;
             return;
          } catch ( Exception e ) {
             if ( this.closing ) {
                return;
             }

             ThreadUtils.sleep( reconnectDelay );
             if ( this.transport instanceof SocketTransport ) {
                ( ( SocketTransport ) this.transport ).connect();
             }
          }
       }

       throw new IOException( "Reconnection timeout is expired" );
    }


    private
    void writeRequest( final OutputStream os, final String url, final byte[] buf, final int off, final int len )
    throws IOException {
       // Leaves 1024 bytes for the request line and headers: a 20000-byte body gets a new
       // 21024-byte array, while a body under 15360 bytes uses sendBuffer.
       final byte[] request   = ( len < ( sendBuffer.length - 1024 ) ) ? sendBuffer : new byte[ len + 1024 ];
       final ByteArrayOutputStream baos  = new ByteArrayOutputStream( request );
       HttpHeaders.writeRequest( baos, url, this.requestHeaders, len );
       baos.write( buf, off, len );
       baos.flush();
       os  .write( request, 0, baos.getWritten() );
       os  .flush();
       // The one-byte bodies of requests without data are not counted as protocol output.
       if ( len > 1 ) {
           this.addProtocolOut( len );
       }
    }


    /**
     * Input handed out by getInput: available parses a new response header once the previous body
     * is used up, and read counts bytes against it; read must follow an available call that found
     * data, since that call sets source.
     */
    final
    class ResponseStream extends InputStream {

        private       InputStream       source    = null;
        private       int               remaining = 0;

        public  ResponseStream() {
        }

        public int available() throws IOException {

            // transport.getInputStream may reconnect when the socket is gone.
            InputStream stream = transport.getInputStream();

            int chunk = stream.available();

            // With nothing arriving and no body open, an idle request is sent unless one is
            // already awaiting its reply, so a reader polling available keeps the server
            // answering.
            if ( chunk == 0 && remaining == 0) {

                if(  !dataPending ) {

                    sendIdle();

                }

                return 0;

            } else if ( remaining > 0)

                return Math.min( remaining, chunk );

            // Reached only when a new response has started arriving; its header sets the body
            // length.
            dataPending = false;

            source = stream;

            remaining = readHeader( stream );

            return remaining;

        }

        public int read() throws IOException {

            final int ret = source.read();

            addProtocolIn( 1 );

            remaining--;

            return ret;

        }

        public int read(byte[] b, int off, int len) throws IOException {

            final int ret = source.read(b, off, len);

            addProtocolIn(ret);

            remaining -= ret;

            return ret;

        }
    }


    /**
     * Output handed out by getOutput; flush sends nothing, because bytes leave only through
     * sendData.
     */
    final
    class RequestStream extends OutputStream {

       private ChunkStream encryptor = null;

       public
       RequestStream() {
       }


       public
       void setEncryptor( final ChunkStream encryptor )
       {this.encryptor = encryptor;
       }


       @Override
       public
       void write( final int b )
       throws IOException {
          this.write( new byte[] { (byte) b }, 0, 1 );
       }


       @Override
       public
       void write( final byte buf[], final int off, final int len )
       throws IOException {
          if ( this.encryptor != null ) {
             // Encryption happens at write time and in write order, whether the bytes are then
             // buffered or sent.
             this.encryptor.process( buf, off, buf, off, len );
          }
          if ( buffering ) {
             synchronized ( bufferLock ) {
                // Grows to at least double: a capacity of 131072 with 131000 held and 100 more
                // becomes 262144; a buffer that the new bytes would fill exactly also grows.
                if ( ( bufferedLength + len ) >= writeBuffer.length ) {
                   final byte[] tmp  = new byte[ Math.max( 2 * writeBuffer.length, bufferedLength + len ) ];

                   System.arraycopy( writeBuffer, 0, tmp, 0, bufferedLength );

                   writeBuffer = tmp;
                }
                System.arraycopy( buf, off, writeBuffer, bufferedLength, len );
                bufferedLength += len;
             }
          } else {
             sendData( buf, off, len );
          }
       }


       @Override
       public
       void flush()
       throws IOException {
       }
    }


    /**
     * Scheduled by open. Each run either shuts down once closing is set, or reads all pending
     * responses and then sends data or an idle. A ReconnectException is reported to the listener
     * through onClosed; any other failure only clears dataPending, so a later run can send again.
     */
    final
    class Poller implements Runnable {

       private final TransportListener   listener;
       private       ChunkStream   decryptor;

       public
       Poller( final TransportListener listener, final InetAddress address ) {
          this.listener = listener;
          this.listener.onAddress( address );
       }


       public
       void setDecryptor( final ChunkStream decryptor )
       {this.decryptor = decryptor;
       }


       public
       void run() {
          final long now = SocketUtils.monotonicMillis();

          try {
             if ( closing ) {
                if ( pollFuture != null ) {
                   // Stops further runs without interrupting this one.
                   pollFuture.cancel( false );
                   pollFuture = null;
                }

                // Bytes still buffered go out as a final send before the close request.
                if ( bufferedLength > 0 ) {
                   synchronized ( bufferLock ) {
                      sendData( writeBuffer, 0, bufferedLength );
                      bufferedLength = 0;
                   }
                }

                sendClose();

                if ( transport != null ) {
                   // The replies are read first: a socket closed with bytes unread resets the
                   // connection, and the server can lose the close request with it.
                   final InputStream stream = transport.getInputStream();
                   for ( long quiet = SocketUtils.monotonicMillis() + 200; SocketUtils.monotonicMillis() < quiet; ThreadUtils.sleep( 10 ) ) {
                      if ( stream.available() > 0 ) {
                         stream.skip( stream.available() );
                         quiet = SocketUtils.monotonicMillis() + 200;
                      }
                   }
                   transport.close();
                }

                transport = null;
                scheduler = null;
             } else {
                final InputStream stream = RtmptConnection.this.transport.getInputStream();
                int               n      = stream.available();

                if ( n == 0 ) {
                   // An empty poll is still reported, with a null stream and length 0.
                   this.listener.onStream( null, 0 );
                } else {
                   // Each pass parses one response header at the current stream position, so the
                   // listener must consume exactly len bytes before returning; each response also
                   // resets the reconnect count and clears dataPending.
                   for ( ; n > 0; n = stream.available() ) {
                      final int len  = RtmptConnection.this.readHeader( stream );

                      dataPending      = false;
                      reconnectAttempts  = 0;

                      if ( len == 0 ) {
                         this.listener.onStream( null, 0 );
                      } else {
                         addProtocolIn( len );
                         // NB! We should not read more than len bytes from source stream
                         this.listener.onStream(
                            new BoundedInputStream(
                               this.decryptor == null ? stream : new DecryptingInputStream( stream, this.decryptor ),
                               len
                            ),
                            len
                         );
                      }
                   }
                }

                // With idleDelay 100 and nothing awaiting a reply, the next send or idle goes out
                // about 100 ms after this one, and runs in between send nothing.
                if ( ( !dataPending || pipelining ) && ( now > nextIdleTime ) ) {
                   if ( bufferedLength > 0 ) {
                      synchronized ( bufferLock ) {
                         sendData( writeBuffer, 0, bufferedLength );
                         bufferedLength = 0;
                      }
                   } else {
                      sendIdle();
                   }
                   nextIdleTime = now + idleDelay;
                }
             }
          }
          catch ( ReconnectException  e )

          {     listener.onClosed( e.getMessage() );
          }
          catch ( Exception  e )

          {     dataPending = false;
          }
       }
    }

    /**
     * Thrown by SocketTransport.connect after too many failed attempts; the poller turns it into
     * onClosed with this message.
     */
    final
    class ReconnectException extends IOException {
       public
       ReconnectException( final String message ) { super( message ); }
    }


    /**
     * Socket-backed transport that connects lazily when a stream is requested and the socket is
     * absent or unconnected.
     */
    final
    class SocketTransport extends BaseTransport {

        private final SSLContext    sslContext;
        private final String        host;
        private final int           port;

        private Socket      socket       = null;
        private InputStream input        = null;
        private OutputStream output = null;
        private String      urlPrefix    = null;


       public
       SocketTransport( final SSLContext sslContext, final String host, final int port )
       {this.sslContext = sslContext;
        this.host       = host;
        this.port       = port;
       }


       @Override
       public
       InetAddress getAddress()
       {return (this.socket == null) ? null : this.socket.getInetAddress();
       }


       @Override
       public
       String getHostName()
       {return this.host;
       }


       @Override
       public
       int getPort()
       {return this.port;
       }


       @Override
       public
       InputStream getInputStream()
       throws IOException {
          if ( ( this.socket == null ) || ! this.socket.isConnected() ) {
             this.connect();
          }

          return this.input;
       }


       @Override
       public
       OutputStream getOutputStream()
       throws IOException {
          if ( ( this.socket == null ) || ! this.socket.isConnected() ) {
             this.connect();
          }

          return this.output;
       }


       @Override
       public
       String decorateUrl( final String url )
       {return (this.urlPrefix == null) ? url : urlPrefix + url;
       }


       @Override
       public
       void close() {
          if ( this.socket == null ) {
             return;
          }

          SocketUtils.closeAll( this.socket, this.input, this.output );

          this.input  = null;
          this.output = null;
          this.socket = null;
       }


       public
       void connect()
       throws IOException {
          // More than five attempts without a successful connect raise ReconnectException, which
          // the poller reports through onClosed; a successful connect resets the count.
          if ( ++reconnectAttempts > 5 ) {
             throw new ReconnectException( "Reconnection failure: server connection is lost" );
          }

          // Drops any old socket first, then rebuilds the HTTP headers, since they depend on
          // whether an HTTP proxy is used.
          this.close();
          InetSocketAddress sockAddr = new InetSocketAddress( this.host, this.port );
          Proxy proxy = RtmptConnection.this.getProxy();
          RtmptConnection.this.requestHeaders = HttpHeaders.buildHeaders(
             this.getHostName(),
             this.getPort(),
             "application/x-fcs",
             "Shockwave Flash",
             ( proxy.type() == Proxy.Type.HTTP ) ? true : false
          );
          // an HTTP proxy is addressed directly with absolute request URLs
          if ( proxy.type() == Proxy.Type.HTTP ) {
             sockAddr = (InetSocketAddress) proxy.address();
             proxy = Proxy.NO_PROXY;
             // Once set for a proxy, the prefix stays, and decorateUrl prepends it to every path.
             this.urlPrefix = "http://" + this.host + ":" + this.port;
          }
          this.socket = SocketFactory.createSocket(
             (this.sslContext == null) ? null : this.sslContext.createSSLEngine(),
             proxy,
             (TrafficMonitor) RtmptConnection.this.getTrafficMonitor(),
             RtmptConnection.this.getConnectHandshake()
          );
          RtmptConnection.this.configureSocket( this.socket );
          this.socket.connect( sockAddr, RtmptConnection.this.getConnectTimeout() );
          // The connection's throttling wraps both streams before anything reads or writes them.
          this.input  = RtmptConnection.this.wrapThrottledInputStream(  this.socket.getInputStream()  );
          this.output = RtmptConnection.this.wrapThrottledOutputStream( this.socket.getOutputStream()  );
          reconnectAttempts = 0;
       }
    }
}
