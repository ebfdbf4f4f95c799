package app.rtmp;

/**
 * A user control message: event type, stream id (or the event's value), optional parameters (-1
 * when unset) and, for type 27, the bytes of the SWF verification answer.
 */
public final class ControlMessage {

    public final int type;
    public final int streamId;
    public final int secondParam;
    public final int thirdParam;
    public byte[] payload;

    public ControlMessage(int type, int streamId) {
        this(type, streamId, -1);
    }

    public ControlMessage(int type, int streamId, int param) {
        this.type = type;
        this.streamId = streamId;
        this.secondParam = param;
        this.thirdParam = -1;
    }

    @Override
    public String toString() {
        return "ControlMessage [" + type + ", " + streamId + ", " + secondParam + "]";
    }
}
