/*
 * Plays an MP3 file as a stream of audio MediaData items, one frame per retrieve call. retrieve
 * hands the file to Mp3.readTag with the inner handler, which wraps each frame with a one-byte
 * audio tag header, times it with a TickClock kept per sample rate and passes it to the listener
 * that the same retrieve call set. release closes the file, after which retrieve returns false.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Mp3;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.support.FileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public
class Mp3FileStream extends FileMediaStream implements IMediaStream {

    private SeekableInput          input;
    private Mp3TagHandler  tagHandler;
    private TickClock clock;
    private IListener  listener;

    public
    Mp3FileStream( final File file )
    throws Exception {
       super( file );

       this.input      = null;
       this.tagHandler = null;
       this.clock      = null;
       this.listener   = null;
       this.input      = new FileSeekableInput( file );
       this.tagHandler = new Mp3TagHandler();
    }


    final
    class Mp3TagHandler extends Mp3.TagProcessorAdapter {

       /**
        * Timestamp for the next frame: 0 for the first, then the clock's value after each frame.
        */
       private int rtime = 0;

       public
       Mp3TagHandler() {
       }


       @Override
       public
       void onTag( final int tag, final InputStream inputStream )
       throws IOException {
          final int frequency = AudioFrameParser.sampleRate( tag );
          // Frames whose header gives no sample rate are passed over with no payload built and no
          // clock change.
          if ( frequency == 0 ) {
             return;
          }
          // A rate change replaces the clock with one built from the new rate and the previous
          // clock.
          if ( clock == null ) {
             clock = new TickClock( frequency );
          } else if ( clock.frequency != frequency ) {
             clock = new TickClock( frequency, clock );
          }
          final ByteArray    payload = new ByteArray( AudioFrameParser.frameLength( tag ) + 1 );
          final boolean stereo = AudioFrameParser.isStereo( tag );
          payload.array[ payload.offset ] = (byte) RtmpConstants.packAudioTagHeader( 2, 3, 1, stereo ? 1 : 0 );
          // the 4-byte frame header follows the audio tag byte, then the frame body
          ByteIo.writeInt( payload.array, payload.offset + 1, tag );
          // The body is the frameLength + 1 payload minus the 5 bytes already filled, read until
          // whole; a frame that the input ends inside is dropped.
          for ( int n = 5, r; n < payload.array.length; n += r ) {
             if ( ( r = inputStream.read( payload.array, payload.offset + n, payload.array.length - n ) ) <= 0 ) {
                return;
             }
          }
          final MediaDataByteArray data    = new MediaDataByteArray( rtime, payload );
          // This frame's rtime was fixed before the advance; advancing by 1152 sets the next
          // frame's.
          rtime = clock.advance( 1152 );
          listener.onAudioData( data );
       }
    }


    @Override
    public
    boolean retrieve( final IListener listener ) {
       if ( this.input == null ) {
          return false;
       }
       this.listener = listener;
       try {
          // readTag returning false ends the stream, and onEnd gets the clock's current
          // milliseconds, 0 if no frame had a sample rate; errors go to onException and also end
          // retrieval.
          if ( Mp3.readTag( this.input, this.tagHandler ) ) {
             return true;
          }
          listener.onEnd( this.getCurrentTimestamp() );
          return false;
       }
       catch ( Exception  e )

       {     listener.onException( this.getCurrentTimestamp(), e );
             return false;
       }
    }


    @Override
    public
    void release() {
       try {
          if ( this.input != null ) {
             this.input.close();
             this.input = null;
          }
       }
       catch ( IOException e ) { }
       super.release();
    }


    private
    long getCurrentTimestamp() {
       return ( this.clock == null ) ? 0 : this.clock.getMillis();
    }
}
