package com.quanoria.uv.fformat;

import app.rtmp.AmfContext;
import app.rtmp.AmfDecoder;
import app.rtmp.AmfEncoder;
import app.rtmp.BoundedInputStream;
import app.rtmp.ByteIo;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains helper methods for manipulating FLV file format header &amp; data.
 */
public final class Flv {

    /** No instantiation is allowed. */
    private Flv() {
        super();
    }

    /**
     * Helper method to convert audio/video/data types into corresponding FLV tags.
     *
     * @param type
     *      audio/video/data type.
     * @return
     *      FLV tag type.
     */
    public static int getFlvTag(final int type) {
        switch (type) {
            default : return 0                ;
            case MediaTrackInfo.AUDIO : return Flv.Tag.TYPE_AUDIO;
            case MediaTrackInfo.VIDEO : return Flv.Tag.TYPE_VIDEO;
            case MediaTrackInfo.DATA  : return Flv.Tag.TYPE_DATA;
        }
    }

    /**
     * Helper method to convert 1-byte FLV audio codecs into corresponding 4-byte ones.
     * <p>
     * Codecs without a 4-byte counterpart are returned unchanged.
     * </p>
     *
     * @param flvTagCodec
     * @return 4-byte audio codec.
     */
    public static int getAudioCodecByFlvTagCodec(final int flvTagCodec) {
        switch (flvTagCodec) {
            default : return flvTagCodec;
            case 2  :
            case 14 : return AudioCodec.MP3;
            case 6  : return AudioCodec.NELLYMOSER_ASAO;
            case 7  : return AudioCodec.PCMA;
            case 8  : return AudioCodec.PCMU;
            case 10 : return AudioCodec.AAC;
            case 11 : return AudioCodec.SPEEX;
        }
    }

    /**
     * Helper method to convert 1-byte FLV video codecs into corresponding 4-byte ones.
     * <p>
     * Codecs without a 4-byte counterpart are returned unchanged.
     * </p>
     *
     * @param flvTagCodec
     * @return 4-byte video codec.
     */
    public static int getVideoCodecByFlvTagCodec(final int flvTagCodec) {
        switch (flvTagCodec) {
            default : return flvTagCodec;
            case 2  : return VideoCodec.H263_SORENSON;
            case 3  : return VideoCodec.SCREEN_VIDEO_1;
            case 4  :
            case 5  : return VideoCodec.VP6;
            case 6  : return VideoCodec.SCREEN_VIDEO_2;
            case 7  : return VideoCodec.H264;
        }
    }

    /**
     * Helper method to read &amp; verify &quot;FLV&quot; bytes from an array.
     *
     * @param buf
     *      an array.
     * @param off
     *      an offset into the array.
     * @throws IllegalArgumentException
     *      if the array does not have &quot;FLV&quot; bytes at the specified position.
     */
    public static void checkHeader(final byte[] buf, final int off) {
        if (buf[(off  ) + 0] != 'F'
        ||  buf[(off  ) + 1] != 'L'
        ||  buf[(off  ) + 2] != 'V'
        ) {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    /**
     * Helper method to read FLV header.
     *
     * @param buf
     *      an array.
     * @param off
     *      an offset into the array.
     * @return
     *      FLV header.
     */
    public static Header readHeader(final byte[] buf, final int off) {
        checkHeader(buf, off);

        final int     version     = ((buf[off+3] & 255)             );
        final boolean audio       = ((buf[off+4] &   4) != 0x00);
        final boolean video       = ((buf[off+4] &   1) != 0x00);
        final long    dataOffset  = ((long) (buf[off+5] & 255) << 24) + ((buf[off+6] & 255) << 16) + ((buf[off+7] & 255) << 8) + ((buf[off+8] & 255) << 0);

        return new Header(
                   version,
                   audio,
                   video,
                   dataOffset
        );
    }

    /**
     * Helper method to read FLV header.
     *
     * @param in
     *      input stream.
     * @return
     *      FLV header.
     * @throws IOException 
     *      if I/O error occurs.
     */
    public static Header readHeader(final InputStream in) throws IOException {
        final byte[] buf = new byte[9];
        new DataInputStream(in).readFully(buf);
        final Header  header = readHeader(buf, 0);
        final long yetToSkip = (header.dataOffset - 9) + 4;
        if (yetToSkip > 0) {
            new BoundedInputStream(in, (int) yetToSkip).skip(yetToSkip);
        }
        return header;
    }

    /**
     * Helper method to write FLV header.
     *
     * @param buf
     *      an array.
     * @param off
     *      an offset into array.
     * @param header
     *      FLV header.
     * @return
     *      number of bytes written.
     */
    public static int writeHeader(final byte[] buf, final int off, final Header header) {
        buf[(off  ) + 0] = 'F';
        buf[(off  ) + 1] = 'L';
        buf[(off  ) + 2] = 'V';
        buf[(off  ) + 3] = (byte) header.version;
        buf[(off  ) + 4] = (byte) (((header.audio) ? 4 : 0) + ((header.video) ? 1 : 0));
        buf[(off  ) + 5] = 0;
        buf[(off  ) + 6] = 0;
        buf[(off  ) + 7] = 0;
        buf[(off  ) + 8] = (byte) header.dataOffset;
        ByteIo.writeInt(buf, off+9, 0);
        return 9 + 4;
    }

    /**
     * Helper method to write FLV header.
     *
     * @param out
     *      output stream.
     * @param header
     *      FLV header.
     * @return
     *      number of bytes written.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static int writeHeader(final OutputStream out, final Header header) throws IOException {
        final byte[] buf = { 'F', 'L', 'V', (byte) header.version, (byte) (((header.audio) ? 4 : 0) + ((header.video) ? 1 : 0)), 0, 0, 0, (byte) header.dataOffset
        };
        out.write(buf);
        ByteIo.writeInt(out, 0);
        return 9 + 4;
      }

    /**
     * Helper method to read a tag, write data into a tag processor and skip the rest of data.
     *
     * @param in
     *      input stream.
     * @param processor
     *      tag processor.
     * @return
     *      tag type.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static int readTag(final InputStream in, final ITagProcessor processor) throws IOException {
        final int  type  = in.read();             // type
        if (type < 0) {
            return -1;
        }
        final int  size  = ByteIo.readUInt24(in); // data size
        final long time  =                        // timestamp
            ByteIo  .readUInt24(in) + ((long) in.read() << 24); // plus the extended timestamp byte

        final int     streamID = ByteIo.readUInt24(in); // streamID
        final BoundedInputStream data = new BoundedInputStream(in, size);
        processor.onTag(type, size, time, streamID, data);
        data.skip(data.available());
        processor.onTagSize(ByteIo.readInt(in));
        return type;
    }

    /**
     * Helper method to write a tag.
     *
     * @param out
     *      output stream.
     * @param type
     *      tag type.
     * @param timestamp
     *      timestamp.
     * @param buf
     *      data.
     * @param off
     *      data offset.
     * @param size
     *      data size.
     * @return
     *      number of bytes written.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static int writeTag(
            final OutputStream out,
            final int          type,
            final long         timestamp,
            final byte[]       buf,
            final int          off,
            final int          size
    ) throws IOException {
        writeTagHeader(out,type,timestamp,size);
        out.write(buf, off, size);
        writeTagTrailer(out,size);
        return 11 + size + 4;
    }

    /**
     * Helper method to write a tag header.
     *
     * @param buf
     *      an array for tag header bytes.
     * @param off
     *      offset into the array.
     * @param type
     *      tag typ.
     * @param time
     *      timestamp.
     * @param size
     *      data size (except for header size).
     * @return
     *      number of bytes written.
     */
    public static int writeTagHeader(final byte[] buf, final int off, final int type, final long time, final int size) {
        buf[off + 0] = (byte) type;
        ByteIo.writeUInt24(buf, off+1, size);
        ByteIo.writeUInt24(buf, off+4, (int)(time & 0xFFFFFF));
        buf[off + 7] = (byte) (((time >> 24) & 255)); // store the extended 8 bits of timestamp.
        buf[off + 8] = 0; // stream id
        buf[off + 9] = 0;
        buf[off +10] = 0;
        return 11;
    }

    /**
     * Helper method to write a tag header.
     *
     * @param out
     *      output stream.
     * @param type
     *      tag typ.
     * @param time
     *      timestamp.
     * @param size
     *      data size (except for header size).
     * @return
     *      number of bytes written.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static int writeTagHeader(final OutputStream out, final int type, final long time, final int size) throws IOException {
        out.write(type);
        ByteIo.writeUInt24(out, size);
        ByteIo.writeUInt24(out, (int)(time & 0xFFFFFF));
        out.write((int) ((time >> 24) & 255)); // store the extended 8 bits of timestamp.
        out.write(0); // stream id
        out.write(0);
        out.write(0);
        return 11;
    }

    /**
     * Helper method to write a tag trailer.
     *
     * @param buf
     *      an array for tag trailer bytes.
     * @param off
     *      offset into the array.
     * @param size
     *      value written as the trailer.
     * @return
     *      number of bytes written.
     */
    public static int writeTagTrailer(final byte[] buf, final int off, final int size) {
        ByteIo.writeInt(buf, off, size);
        return 4;
    }

    /**
     * Helper method to write a tag trailer.
     *
     * @param out
     *      output stream.
     * @param size
     *      data size.
     * @return
     *      number of bytes written.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static int writeTagTrailer(final OutputStream out, final int size) throws IOException {
        ByteIo.writeInt(out, 11 + size);
        return 4;
    }

    /**
     * Helper method to read a list of script data objects.
     *
     * @param in
     *      input stream.
     * @param size
     *      data size.
     * @return
     *      script data objects.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static ScriptData[] readScriptData(final InputStream in, final int size) throws IOException {
        final ByteArray         data = new ByteArray(size);
        new DataInputStream(in).readFully(data.array);
        final List<ScriptData> sd = new ArrayList<ScriptData>(4);

        final ByteArrayInputStream bis = new ByteArrayInputStream(data);

        while (bis.available() > 0) {
            final AmfContext context = new AmfContext();
            final String     name    = (String) AmfDecoder.decode(bis, context, null);
            if (name.length() == 0) {
                break;
            }
            Object value = AmfDecoder.decode(bis, context, null);

            if (value instanceof Map) {
                // LinkedHashMap preserves insertion order
                value = new LinkedHashMap<Object, Object>((Map) value);
            }

            sd.add(new ScriptData(name, value));
        }

        return sd.toArray(new ScriptData[sd.size()]);
    }

    /**
     * Helper method to write a list of script data objects.
     *
     * @param out
     *      output stream.
     * @param scriptData
     *      script data objects.
     * @throws IOException
     *      if I/O error occurred.
     */
    public static void writeScriptData(final OutputStream out, final ScriptData[] scriptData) throws IOException {
        final AmfContext context = new AmfContext();
        final DataOutputStream dos = new DataOutputStream(out);
        for (final ScriptData sd: scriptData) {
           AmfEncoder.encode(dos, sd.name);
           AmfEncoder.encode(dos, sd.value, context, null);
        }
        // empty name followed by the object end marker
        out.write( 0);
        out.write( 0);
        out.write( 9);
    }

    /** This class represents FLV header. */
    public static final class Header {
        public final int     version;    
        public final boolean audio;      
        public final boolean video;      
        public final long    dataOffset; 

        /**
         * Constructor.
         *
         * @param audio
         *      whether audio is present.
         * @param video
         *      whether video is present.
         */
        public Header(
                final boolean audio,
                final boolean video
        ) {
            this(1, audio, video, 9);
        }

        /**
         * Constructor.
         *
         * @param ver
         *      FLV version.
         * @param audio
         *      whether audio is present.
         * @param video
         *      whether video is present.
         * @param dataOffset
         *      data offset.
         */
        public Header(
                final int     ver       ,
                final boolean audio     ,
                final boolean video     ,
                final long    dataOffset
        ) {
            super();
            this.version    = ver;
            this.audio      = audio;
            this.video      = video;
            this.dataOffset = dataOffset;
        }

        @Override
        public String toString() {
            return ("Flv.Header[version="+this.version+",audio="+this.audio+",video="+this.video+",dataOffset="+this.dataOffset+"]");
        }

    }


    /** This class represents FLV tag. */
    public static final class Tag {

        /** Audio tag type. */
        public static final byte TYPE_AUDIO = 8;

        /** Video tag type. */
        public static final byte TYPE_VIDEO = 9;

        /** Data tag type. */
        public static final byte TYPE_DATA  = 18;


        public final byte type;       
        public final int  dataSize;   
        public final long timestamp;  

        /**
         * Constructor.
         *
         * @param type
         *      tag type.
         * @param dataSize
         *      data size.
         * @param timestamp
         *      time stamp.
         */
        public Tag(
                final int  type,
                final int  dataSize,
                final long timestamp
        ) {
            super();
            this.type         = (byte) type;
            this.dataSize     =        dataSize;
            this.timestamp    =        timestamp;
        }

    }

    //--------------------------------------------------------------------------

    public static class ScriptData {
        public final String name;   
        public final Object value;  


        /**
         * Constructor.
         *
         * @param name
         *      tag name.
         * @param value
         *      tag value.
         */
        public ScriptData(
                final String name ,
                final Object value
        ) {
            super();
            this.name     = name;
            this.value    = value;
        }

    }

    //--------------------------------------------------------------------------

    /** FLV tag processor interface. */
    public static interface ITagProcessor {
        /**
         * Called when a tag is read.
         *
         * @param tagType
         *      tag type.
         * @param tagSize
         *      tag data size.
         * @param tagTimestamp
         *      tag timestamp.
         * @param tagStreamID
         *      stream id.
         * @param data
         *      tag data.
         * @throws IOException
         *      if I/O error occurred.
         */
        public void onTag(
                final int         tagType,
                final int         tagSize,
                final long        tagTimestamp,
                final int         tagStreamID,
                final InputStream data
        ) throws IOException;

        /**
         * Called when tag size is read.
         *
         * @param size
         *      tag size.
         */
        public void onTagSize(
                final int size
        );

    }

    //--------------------------------------------------------------------------

    /** FLV tag processor adapter. */
    public static class TagProcessorAdapter
        implements ITagProcessor {

        @SuppressWarnings("unused")
        @Override
        public void onTag(
                final int         tagType     ,
                final int         tagSize     ,
                final long        tagTimestamp,
                final int         tagStreamID ,
                final InputStream data
        ) throws IOException {
        }

        @SuppressWarnings("unused")
        @Override
        public void onTagSize(final int size) {
        }

    }

}
