package com.quanoria.io;

/**
 * Reads the bytes of a {@link ByteArray} slice.
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

    public ByteArrayInputStream(final ByteArray data) {
        super(data.array, data.offset, data.length);
    }
}
