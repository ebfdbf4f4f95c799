/*
 * Holds one media item as a list of byte chunks, taking its tag from the first byte of the first
 * chunk unless one is given. size sums the chunk lengths, read streams the chunks in order, and
 * write copies a byte range across chunk boundaries.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final
class ChunkedMediaData extends MediaData {

   public final ByteArray[] chunks ;
   public final int         tag    ;

   public
   ChunkedMediaData( final int rtime, final ByteArray[] chunks ) {
      this( rtime, -1, chunks );
   }


   public
   ChunkedMediaData( final int rtime, final long timestamp, final ByteArray[] chunks ) {
      // Needs at least one chunk with at least one byte; that byte is read as unsigned, 0..255.
      this( rtime, timestamp, chunks[0].array[chunks[0].offset]&0xFF, chunks );
   }


   public
   ChunkedMediaData( final int rtime, final long timestamp, final int tag, final ByteArray[] chunks ) {
      super( rtime, timestamp );

      this.tag    = tag;
      this.chunks = chunks;
   }


   /**
    * @return the {@link #tag}
    */
   public
   int tag()
   {return this.tag;
   }


   public
   int size()
   {return (int) ByteArrays.totalLength( this.chunks );
   }


   public
   InputStream read()
   throws IOException {
      return new ChunkedInputStream( this.chunks );
   }


   public
   int write( final OutputStream output, final int offset, final int length )
   throws IOException {
      // k counts bytes still to write and j the position reached; with chunks of 10 and 10, offset
      // 15 and length 3, the first chunk is skipped (len -5, j 10) and the second writes 3 bytes
      // from its sixth byte.
      int k = length, j = 0, len = 0;

      for ( final ByteArray buf : chunks ) {
         if ( j < offset ) {
            len = ( j + buf.length - offset );

            if ( len <= 0 ) {
               j += buf.length;
               continue;
            }
            len = Math.min( len, k );

            output.write( buf.array, buf.offset + offset - j, len );

            j = offset;
            k -= len;
            if ( k == 0 ) {
               break;
            }
         } else {
            len = Math.min( buf.length, k );

            output.write( buf.array, buf.offset, len );
            k -= len;
            if ( k == 0 ) {
               break;
            }
         }
      }

      return length;
   }
}
