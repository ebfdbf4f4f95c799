package com.quanoria.uv.client.rtmp.video;

/**
 * An <code>IVideo</code> that drops whatever it receives.
 */
public final class EmptyVideo extends AbstractVideo
{

}
