/*
 * Writes incoming audio, video and command notifications as FLV tags to a file or to a supplied
 * stream. Each callback filters the item, gives it an absolute timestamp on a per-type clock,
 * queues it and calls flushQueues, which writes queued tags through writeTag; getOutput opens the
 * file on the first write. When appending, the constructor reads the last tag's timestamp from the
 * existing file so that new tags continue after it. release flushes and closes the output and
 * reports through the error handler.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public final
class FlvFileRecorder implements IMediaStreamAcceptor {

    /**
     * Receives write and close failures, which are caught here rather than thrown to the media
     * callbacks, and the file path once release finishes.
     */
    public
    interface ErrorHandler {

        public abstract
        void onError( final Exception e );

        public abstract
        void onClose( final String fileName );
    }

    public static
    class NoOpErrorHandler implements ErrorHandler {

        public
        void onError( final Exception e )
        {}

        public
        void onClose( final String fileName )
        {}
    }

    private static final ErrorHandler defaultErrorHandler = new NoOpErrorHandler();

    private final String      path;
    private final boolean     append;
    private final int         bufferSize;
    /**
     * Offsets added to every tag timestamp of that type; set once by the constructor.
     */
    private final long        audioBase;
    private final long        videoBase;
    private       long        firstTimestamp  = -1;
    private       long        audioTimestamp  = -1;
    private       long        videoTimestamp  = -1;
    private       OutputStream output           = null;
    private       ErrorHandler errorHandler     = null;
    private       LinkedList<QueuedTag> audioQueue  = null;
    private       LinkedList<QueuedTag> videoQueue  = null;

    /**
     * A tag ready for writing: its FLV type, its absolute timestamp in the file and either a
     * MediaData or a CommandMessage payload, which writeTag casts by type.
     */
    final
    class QueuedTag {
       public final int    tagType;
       public final long   timestamp;
       public final Object payload;

       public
       QueuedTag( final int tagType, final long timestamp, final Object payload ) {
          this.tagType   = tagType;
          this.timestamp = timestamp;
          this.payload   = payload;
       }
    }


    public
    FlvFileRecorder( final String path, final boolean  append, final int bufferSize )
    throws Exception {
       this.path       = path;
       this.append     = append;
       this.bufferSize = bufferSize;
       this.errorHandler = defaultErrorHandler;
       // when appending, continue timestamps after the last tag of the existing file
       if ( this.append ) {
          // If the existing file's last tag has timestamp 5000, both bases become 5100; an
          // unreadable file gives -1 and bases of 0.
          final long duration = FlvFileRecorder.readDuration( path );

          if ( duration <= 0 ) {
             this.audioBase = 0;
             this.videoBase = 0;
          } else {
             this.audioBase = duration + 100;
             this.videoBase = duration + 100;
          }
       } else {
          this.audioBase = 0;
          this.videoBase = 0;
       }
       this.audioQueue = new LinkedList<QueuedTag>();
       this.videoQueue = new LinkedList<QueuedTag>();
    }


    /**
     * For writing to a supplied stream: no append and no buffering, the header is written at once,
     * and getOutput returns this stream from then on; path is still passed to onClose.
     */
    public
    FlvFileRecorder( final String path, final OutputStream output )
    throws Exception {
       this( path, false, 0 );
       this.output = output;

       Flv.writeHeader( output, new Flv.Header( true, true ) );
    }


    public
    void onAudioData( final MediaData data ) {
       // Empty items are dropped before they can set firstTimestamp.
       if ( data.size() <= 0 ) { // XXX: skip
          return;
       }
       // The first media item of either type fixes firstTimestamp, and each type's clock starts at
       // its negative. With a first rtime of 40 the start is -40; computeTimestamp then gives 0,
       // and a following rtime of 20 gives 20.
       if ( this.firstTimestamp < 0 ) {
          this.firstTimestamp =  data.rtime;
          this.audioTimestamp = -data.rtime;
       } else if ( this.audioTimestamp < 0 ) {
          this.audioTimestamp = -this.firstTimestamp;
       }
       this.audioTimestamp = computeTimestamp( this.audioTimestamp, data );
       this.audioQueue.add( new QueuedTag( Flv.Tag.TYPE_AUDIO, this.audioBase + this.audioTimestamp, data ) );
       this.flushQueues( 0, 0 );
    }


    public
    void onVideoData( final MediaData data ) {
       // Items of 5 bytes or fewer are dropped; unlike the frame-type and packet-type checks
       // below, this check runs before firstTimestamp is set.
       if ( data.size() <= 5 ) { // XXX: skip
          return;
       }
       if ( this.firstTimestamp < 0 ) {
          this.firstTimestamp =  data.rtime;
          this.videoTimestamp = -data.rtime;
       } else if ( this.videoTimestamp < 0 ) {
          this.videoTimestamp = -this.firstTimestamp;
       }
       final int tag          = data.tag();
       final int codec        = VideoTags.codecId( tag );
       final int frameTypeId   = VideoTags.frameType( tag );
       if ( frameTypeId >= 5 ) { // skip frame types 5 and above
          return;
       }
       if ( ( codec == 7 ) && ( frameTypeId == 1 ) ) { // AVC key frame?
          // t stays 0, which keeps the frame, when reading the stream fails.
          byte t = 0x0;

          // The packet type is the item's second byte, read straight from the backing array when
          // there is one, otherwise from the first two bytes of a new stream.
          if ( data instanceof MediaDataByteArray ) {
             final ByteArray  buf  = ( (MediaDataByteArray) data ).payload;

             t = buf.array[ buf.offset + 1 ]; // AVC packet type
          } else {
             final byte[] buf    = new byte[ 2 ];

             try {
                data.read().read( buf );

                t = buf[ 1 ]; // AVC packet type
             }
             catch ( IOException  e ) { // ignored
             }
          }
          if ( ( t & 0xFF ) > 0x01 ) { // skip packet types above 1
             return;
          }
       }
       this.videoTimestamp = computeTimestamp( this.videoTimestamp, data );
       this.videoQueue.add( new QueuedTag( Flv.Tag.TYPE_VIDEO, this.videoBase + this.videoTimestamp, data ) );
       this.flushQueues( 0, 0 );
    }


    public
    void onNotify( final Object data ) {
       if ( ! ( data instanceof CommandMessage ) ) { // XXX: skip
          return;
       }
       {final LinkedList<QueuedTag> queue = ( this.audioQueue.size() > this.videoQueue.size() ) ? this.audioQueue : this.videoQueue;

          // The command goes into the longer queue, video on a tie, stamped with the later of the
          // two current positions and never below 0; for a new file with no media yet both
          // positions are -1 and the stamp is 0.
          queue.add(
             new QueuedTag(
                Flv.Tag.TYPE_DATA,
                Math.max( 0, Math.max( this.audioBase + this.audioTimestamp, this.videoBase + this.videoTimestamp ) ),
                data
             )
          );
       }
       this.flushQueues( 0, 0 );
    }


    /**
     * Does nothing if no tag was ever written. Otherwise flushes queued tags and closes, and
     * onClose(path) is reported afterwards whether closing succeeded or failed.
     */
    public
    void release() {
       if ( this.output == null ) {
          return;
       }

       try {
          // release resources
          {this.flushQueues( 0, 0 );

           try {
              this.output.flush();
           }
           finally {
              this.output.close();
              // The finally block closes even when flush throws; output is cleared only when close
              // returns normally, so a second release then returns at once.
              this.output = null;
           }
          }
       }
       catch ( Exception  e )

       {     this.errorHandler.onError( e );
       }
       finally

       {     this.errorHandler.onClose( this.path );
       }
    }


    /**
     * Opens the file on the first tag, appending when configured and buffered when bufferSize is
     * positive, and writes the FLV header unless it appends to a file that already holds data.
     */
    public final
    OutputStream getOutput()
    throws IOException {
       if ( this.output != null ) {
          return this.output;
       }
       // A header is needed for a new file and for an appended file that is missing or empty,
       // since File.length gives 0 for both.
       final boolean header = ! this.append || ( new File( this.path ).length() == 0 );
       this.output = new FileOutputStream( this.path, this.append );
       this.output = ( this.bufferSize > 0 ) ? new BufferedOutputStream( this.output, this.bufferSize ) : this.output;

       if ( header ) {
          Flv.writeHeader( this.output, new Flv.Header( true, true ) );
       }

       return this.output;
    }


    /**
     * au and vu are the audio and video tags to hold back. With one queue empty, the other is
     * written whole when its hold-back is 0; otherwise nothing is written until it holds 8 (video)
     * or 16 (audio), and then half: 10 video tags with vu 1 write 5. With 0 and 0, which every
     * caller passes, each call empties both queues, since only one tag is added between calls.
     */
    private
    void flushQueues( final int au, final int vu ) {
       final int aus = this.audioQueue.size();
       final int vus = this.videoQueue.size();

       if ( aus == 0 ) {
          final int c = ( vu == 0 ) ? vus : ( ( vus >= 8 ) ? ( vus / 2 ) : 0 );

          for ( int i = 0; i < c; i++ ) {
             this.writeTag( this.pollQueue( this.videoQueue ) );
          }
       } else if ( vus == 0 ) {
          final int c = ( au == 0 ) ? aus : ( ( aus >= 16 ) ? ( aus / 2 ) : 0 );

          for ( int i = 0; i < c; i++ ) {
             this.writeTag( this.pollQueue( this.audioQueue ) );
          }
       } else {
          // interleave both queues in timestamp order
          while ( ( this.audioQueue.size() > au ) && ( this.videoQueue.size() > vu ) ) {
             final QueuedTag at = this.audioQueue.getFirst();
             final QueuedTag vt = this.videoQueue.getFirst();

             // Video goes first on equal timestamps.
             this.writeTag( ( vt.timestamp <= at.timestamp ) ? this.pollQueue( this.videoQueue ) : this.pollQueue( this.audioQueue ) );
          }
       }
    }


    /**
     * A failure goes to the error handler and the tag is lost, because its queue entry was already
     * removed.
     */
    private
    void writeTag( final QueuedTag tag ) {
       try {
          final OutputStream output = this.getOutput();
          switch ( tag.tagType ) {
             case Flv.Tag.TYPE_DATA : {
                final CommandMessage message = (CommandMessage) tag.payload;

                // The command is serialized with AmfReader into a fixed 16 KB array first, because
                // the tag header needs the body length before the body.
                final byte[]                buf  = new byte[ 16 * 1024 ];
                final ByteArrayOutputStream baos = new ByteArrayOutputStream( buf );
                AmfReader.writeData( baos, message, new AmfContext(), null );
                final int len = baos.getWritten();

                Flv.writeTagHeader( output, tag.tagType, tag.timestamp, len );

                output.write( buf, 0, len );

                Flv.writeTagTrailer( output, len );
                break;
             }

             case Flv.Tag.TYPE_AUDIO :
             case Flv.Tag.TYPE_VIDEO :

                {final MediaData data = (MediaData) tag.payload;
                 // The tag header takes size() as the body length, and write then copies that many
                 // bytes from offset 0.
                 final int       len  = data.size();

                 Flv.writeTagHeader( output, tag.tagType, tag.timestamp, len );

                 data.write( output, 0, len );

                 Flv.writeTagTrailer( output, len );
                }
                break;
          }
       }
       catch ( Exception  e )

       {     this.errorHandler.onError( e );
       }
    }


    private
    QueuedTag pollQueue( final LinkedList<QueuedTag> queue ) {
       return queue.isEmpty() ? null : queue.removeFirst();
    }


    /**
     * Absolute timestamps not before prev are used as is; otherwise rtime is added to prev: prev
     * 40 with rtime 20 gives 60, and so does prev 40 with an absolute 20.
     */
    private static
    long computeTimestamp( final long prev, final MediaData data )
    {return ( data.hasAbsoluteTimestamp() && ( data.timestamp >= prev ) ) ? data.timestamp : ( prev + data.rtime );
    }


    /**
     * Returns the timestamp of the file's last tag, or -1 if anything fails. The last 4 bytes hold
     * the last tag's size without them, so seeking back that far from the end lands 4 bytes into
     * the tag, just past the type and 24-bit data size, on its timestamp. For a 1000-byte file
     * ending in the value 111, the tag starts at 885 and reading begins at 889.
     */
    private static
    long readDuration( final String path ) {
       SeekableInput input = null;

       try {
          input = new FileSeekableInput( path );
          final int available = input.available();

          // seek to the last tag via its trailing size field
          input.seek( available - 4 );
          input.seek( available - ByteIo.readInt( input ) );

          // read the last tag's timestamp
          return ( ByteIo.readUInt24( input ) + ( (long) input.read() << 24 ) );
       }
       catch ( Exception  e )

       {
       }
       finally {
          if ( input != null ) {
             try { input.close(); } catch ( Exception e ) { }
          }
       }

       return -1;
    }
}
