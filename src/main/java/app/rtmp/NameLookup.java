/*
 * Names an id by codec first, then by audio format; null when neither knows it.
 */
package app.rtmp;

public final
class NameLookup {

   public static
   String nameOf( final int id ) {
      String name = null;
      if ( ( name = CodecUtils.codecName( id ) ) != null ) {
         return name;
      } else if ( ( name = AudioFrameParser.nameOf( id ) ) != null ) {
         return name;
      }
      return null;
   }
}
