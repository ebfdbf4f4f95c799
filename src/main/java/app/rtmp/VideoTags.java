package app.rtmp;

/**
 * Fields of the first byte of an FLV video tag body.
 */
public final class VideoTags {

    private VideoTags() {
    }

    /** The codec id: the low 4 bits. */
    public static int codecId(int tag) {
        return tag & 0x0f;
    }

    /** The frame type: the high 4 bits. */
    public static int frameType(int tag) {
        return (tag >> 4) & 0x0f;
    }
}
