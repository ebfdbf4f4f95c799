package com.quanoria.uv.fformat;

import app.rtmp.AudioFrameParser;
import app.rtmp.BoundedInputStream;
import app.rtmp.ByteIo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class contains helper methods for manipulating MP3 file format data.
 */
public final class Mp3 {

    /** No instantiation is allowed. */
    private Mp3() {
        super();
    }

    private static final byte[] TAG_BYTES = "TAG".getBytes();

    /**
     * Method to find MP3 frame header or ID3 header.
     *
     * @param in
     *      input stream.
     * @return
     *      MP3 frame header or ID3 header; or -1 if frame header or ID3 header is not found.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static int findFrameOrTagHeader(final InputStream in) throws IOException {
        if (in.available() < 4) {
            return -1;
        }

        int header = ByteIo.readInt(in);

        while (!AudioFrameParser.isFrameHeader(header)
            && !AudioFrameParser.isId3Header  (header)
        ) {
            header  = (header << 8) + in.read();

            if (in.available() > 4) {
                continue;
            }

            return -1;
        }

        return header;
    }

    /**
     * Helper method to read ID3 tag version 1.
     *
     * @param in
     *      input stream.
     * @param header
     *      in ID3 v1, it has no absolute header at the header part of the tag;
     *      but header bytes can be used as the title data.
     * @return
     *      ID3 tag v1.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static TagID3v1 readTagID3v1(final InputStream in, final int header) throws IOException {
        final byte[] data1  = new byte[30];
        final byte[] data2  = new byte[30];
        final byte[] data3  = new byte[30];
        final byte[] data4  = new byte[ 4];
        final byte[] data5  = new byte[30];

        if (header == -1) {
            // skip the "TAG" marker
            in.skip(3);
            in.read(data1);
        } else {
            data1[0] = (byte) (header & 255);
            in.read(data1, 1, data1.length - 1);
        }

        int genre;

        /* artist  */ in.read(data2);
        /* album   */ in.read(data3);
        /* year    */ in.read(data4);
        /* comment */ in.read(data5);

        /* genre   */ genre = in.read();

        return new TagID3v1(
                (new String(data1)).trim(),
                (new String(data2)).trim(),
                (new String(data3)).trim(),
                (new String(data4)).trim(),
                (new String(data5)).trim(),
                (data5[28] == 0) ? (data5[29] & 255) : 0, // ID3v1.1: a zero byte, then the track
                genre
        );
    }

    /**
     * Helper method to write ID3 tag version 1.
     *
     * @param out
     *      output stream.
     * @param tag
     *      ID3 tag v1.
     * @return
     *      number of bytes written.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static int writeTagID3v1(final OutputStream out, final TagID3v1 tag) throws IOException {
        out.write(TAG_BYTES);
        writePaddedString(out, tag.title  , 30);
        writePaddedString(out, tag.artist , 30);
        writePaddedString(out, tag.album  , 30);
        writePaddedString(out, tag.year   ,  4);
        writePaddedString(out, tag.comment, 30); // without track number
        out.write(tag.genre & 255);
        return 3 + 30*4 + 4 + 1;
    }

    /**
     * Helper method to read ID3 tag version 2.
     *
     * @param in
     *      input stream.
     * @param header
     *      header sequence.
     * @return
     *      ID3 tag v2.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static TagID3v2 readTagID3v2(final InputStream in, final int header) throws IOException {
        // header (3 bytes) + version (1 byte) + revision (1 byte) + flags(1 byte)
        in.skip(3 + 1 + 1 + 1 - ((header == -1) ? 0 : 4));

        // note: size is a 'synchsafe' integer (see ID3v2 spec)
        final int  size = // read 4 x 7 bits; i.e., 28 bits
              (in.read() & 127) << 21
            | (in.read() & 127) << 14
            | (in.read() & 127) <<  7
            | (in.read() & 127)
        ;

        // skip the tag data, or what is left of it before the end of the stream
        new BoundedInputStream(in, size).skip(size);

        return new TagID3v2();
    }

    /**
     * Helper method to read ID3 tag.
     *
     * @param in
     *      input stream.
     * @param header
     *      header sequence.
     * @return
     *      always null; the tag is read and dropped.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static Object readTagID3(final InputStream in, final int header) throws IOException {
        if (
                (   (header & 0xFFFFFF00)
                ==  (((int) 'T' << 24)
                    |((int) 'A' << 16)
                    |((int) 'G' <<  8)
                    )
                )
        ) {
            readTagID3v1(in, header);
        } else
        if (
                (   (header & 0xFFFFFF00)
                ==  (((int) 'I' << 24)
                    |((int) 'D' << 16)
                    |((int) '3' <<  8)
                    )
                )
        ) {
            readTagID3v2(in, header);
        }
        return null;
    }

    /**
     * Helper method to read a MP3 audio frame and/or ID3 tags.
     *
     * @param in
     *      input stream.
     * @param processor
     *      frame/tag processor.
     * @return
     *      success (frames data are found) or failure.
     * @throws IOException
     *      if I/O error occurs.
     */
    public static boolean readTag(final InputStream in, final ITagProcessor processor) throws IOException {
        int header = findFrameOrTagHeader(in);

        if (header == -1) {
            return false;
        }

        if (AudioFrameParser.isId3Header(header)) {
            readTagID3(in, header);
        } else {
            processor.onTag(header, in);
        }

        return true;
    }

    /**
     * Helper method to write a string to a stream with padding to a specified length if necessary.
     *
     * @param out
     *      output stream.
     * @param s
     *      string to be written.
     * @param size
     *      desired widht.
     * @throws IOException
     *      if I/O error occurs.
     */
    private static final void writePaddedString(final OutputStream out, final String s, final int size) throws IOException {
        final byte[] tmpData = s.getBytes();
        final int    tmpSize = Math.min(tmpData.length, size);
        out.write(tmpData, 0, tmpSize);

        for (int sizeDiff = size - tmpSize; sizeDiff > 0; --sizeDiff) {
            out.write(' ');
        }
    }

    /** MP3 audio frame processor interface. */
    public static interface ITagProcessor {
        /**
         * Callback method to read data.
         *
         * @param header
         *      header sequence.
         * @param in
         *      data.
         * @throws IOException
         *      if I/O error occurs.
         */
        public void onTag(
                final int         header,
                final InputStream in
        ) throws IOException;

    }

    //--------------------------------------------------------------------------

    /** MP3 audio frame and/or ID3 tag data processor adapter. */
    public static class TagProcessorAdapter
        implements ITagProcessor {

        @SuppressWarnings("unused")
        @Override
        public void onTag(
                final int         header,
                final InputStream in
        ) throws IOException {
        }

    }

    //--------------------------------------------------------------------------

    /** ID3 tag version 1. */
    public static final class TagID3v1 {

        public final String title;
        public final String artist;
        public final String album;
        public final String year;
        public final String comment;
        public final int    trackNumber;
        public final int    genre;


        public TagID3v1(
                final String title,
                final String artist,
                final String album,
                final String year,
                final String comment,
                final int    trackNumber,
                final int    genre
        ) {
            super();
            this.title       = title;
            this.artist      = artist;
            this.album       = album;
            this.year        = year;
            this.comment     = comment;
            this.trackNumber = trackNumber;
            this.genre       = genre;
        }

    }

    /** ID3 tag version 2. */
    public static final class TagID3v2 {

    }

}
