package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;

import java.io.File;

/**
 * Base of the media streams read from a file.
 */
public abstract class FileMediaStream implements IMediaStream {

    public FileMediaStream(final File file) {
    }

    @Override
    public void release() {
        // nothing held here
    }
}
