/*
 * A frame that carries a control message. Its encoded size is worked out from the message type and
 * from which parameters are set, and AmfReader.writeControlMessage writes it.
 */
package app.rtmp;

import java.io.IOException;
import java.io.OutputStream;

public final class PacketPayload extends Frame {

    public final ControlMessage packet;

    public PacketPayload(FrameHeader header, ControlMessage packet) {
        super(header);
        this.packet = packet;

        this.header.length = getPayloadSize();
    }

    @Override
    public int getPayloadSize() {
        // Type 26 is 3 bytes and type 27 is 2 plus the payload. Any other type is 6, 10 or 14,
        // growing by 4 for each optional parameter that is not -1; for example, secondParam set
        // with thirdParam -1 gives 10.
        switch (this.packet.type) {
            case 26: {
                return 3;
            }
            case 27: {
                return (null == this.packet.payload) ? 2 : 2 + this.packet.payload.length;
            }
            default: {
                if (-1 != this.packet.thirdParam) {
                    return 14;
                } else if (-1 != this.packet.secondParam) {
                    return 10;
                } else {
                    return 6;
                }
            }
        }
    }

    @Override
    public int writeTo(OutputStream out, int offset, int length) throws IOException {
        AmfReader.writeControlMessage(out, this.packet);
        // Writes the whole message no matter what offset and length are, and returns the computed
        // size rather than a count taken from the stream.
        return getPayloadSize();
    }
}
