/*
 * Forwards each media callback and the final release to a wrapped acceptor, running them as tasks
 * on an executor instead of on the caller's thread. Every public method builds a Runnable and
 * passes it to dispatch, which runs it inline when no executor is set. Because release is queued
 * the same way, the delegate's release and the executor shutdowns come after callbacks submitted
 * earlier.
 */
package app.rtmp;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

public final
class AsyncMediaStreamAcceptor implements IMediaStreamAcceptor {

   private final IMediaStreamAcceptor delegate;
   private final ExecutorService      executor;
   /**
    * The executor exactly as passed in, kept so release can shut it down as well as any wrapper
    * built over it.
    */
   private final ExecutorService      given;

   public
   AsyncMediaStreamAcceptor( final IMediaStreamAcceptor delegate, final ExecutorService executor, final boolean orderedRequired ) {
      this.delegate = delegate;
      this.given    = executor;
      // When orderedRequired is true the executor is wrapped by ExecutorFactory.serial; otherwise
      // it is used as given.
      this.executor = orderedRequired ? ExecutorFactory.serial( executor ) : executor;
   }


   public
   void onAudioData( final MediaData data ) {
      this.dispatch(
         new Runnable() {
            public
            void run()
            {  AsyncMediaStreamAcceptor.this.delegate.onAudioData( data );
            }
         }
      );
   }


   public
   void onVideoData( final MediaData data ) {
      this.dispatch(
         new Runnable() {
            public
            void run()
            {  AsyncMediaStreamAcceptor.this.delegate.onVideoData( data );
            }
         }
      );
   }


   public
   void onNotify( final Object data ) {
      this.dispatch(
         new Runnable() {
            public
            void run()
            {  AsyncMediaStreamAcceptor.this.delegate.onNotify( data );
            }
         }
      );
   }


   /**
    * The shutdown, of the executor as given too, is queued behind earlier callbacks and runs after
    * delegate.release().
    */
   public
   void release() {
      this.dispatch(
         new Runnable() {
            public
            void run() {
               AsyncMediaStreamAcceptor.this.delegate.release();

               if ( AsyncMediaStreamAcceptor.this.executor != null ) {
                  AsyncMediaStreamAcceptor.this.executor.shutdown();
               }
               if ( AsyncMediaStreamAcceptor.this.given != null ) {
                  AsyncMediaStreamAcceptor.this.given.shutdown();
               }
            }
         }
      );
   }


   /**
    * Synchronized, so tasks from concurrent callers reach the executor one submission at a time; a
    * null executor makes every callback, release included, run synchronously on the calling
    * thread.
    */
   private
   synchronized void dispatch( final Runnable runnable ) {
      if ( this.executor == null ) {
         runnable.run();
      } else {
         this.executor.execute( runnable );
      }
   }
}
