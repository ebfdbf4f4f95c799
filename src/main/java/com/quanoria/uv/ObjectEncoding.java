package com.quanoria.uv;

/**
 * The AMF version used to encode commands and data.
 */
public enum ObjectEncoding {
    AMF0,
    AMF3
}
