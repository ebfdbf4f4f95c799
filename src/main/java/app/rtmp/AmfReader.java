package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.IObjectCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes message bodies: commands, data messages (FLV script tags included), user control
 * messages and shared object messages. Names and transaction ids are always AMF0; the values
 * follow the given encoding (null is AMF0). The leading byte of the AMF3 message types (15, 16,
 * 17) is not part of these bodies.
 */
public final class AmfReader {

    private AmfReader() {
    }

    /**
     * Reads a command: name, transaction id, command object ({@code arg}), then the rest
     * ({@code args}: one value as is, several as an Object[], none as null), up to the end of the
     * input.
     */
    public static CommandMessage readCommand(InputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final DataInputStream data = AmfDecoder.dataInput(in);
        final String name = readName(data, context, creator);
        final Object id = AmfDecoder.decode(data, context, creator);
        final List<Object> values = readValues(data, context, creator);
        final Object arg = values.isEmpty() ? null : values.remove(0);
        return new CommandMessage(id instanceof Number ? ((Number) id).intValue() : 0, name, arg, rest(values));
    }

    /**
     * Reads a data message, up to the end of the input: name, first value ({@code arg}), then the
     * rest ({@code args}, as for a command).
     */
    public static CommandMessage readData(InputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final DataInputStream data = AmfDecoder.dataInput(in);
        final String name = readName(data, context, creator);
        final List<Object> values = readValues(data, context, creator);
        final Object arg = values.isEmpty() ? null : values.remove(0);
        return new CommandMessage(name, arg, rest(values));
    }

    /**
     * Writes a command: name, transaction id, command object ({@code arg}, null written as null),
     * then {@code args} (an Object[] as its elements, null as nothing).
     */
    public static void writeCommand(OutputStream out, CommandMessage message, AmfContext context, ObjectEncoding encoding) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        AmfEncoder.encode(data, message.name);
        AmfEncoder.encode0(data, message.transactionId, context);
        AmfEncoder.encode(data, message.arg, context, encoding);
        writeArgs(data, message.args, context, encoding);
        data.flush();
    }

    /**
     * Writes a data message: name, {@code arg} unless it is null, then {@code args} as for a
     * command.
     */
    public static void writeData(OutputStream out, CommandMessage message, AmfContext context, ObjectEncoding encoding) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        AmfEncoder.encode(data, message.name);
        if (message.arg != null) {
            AmfEncoder.encode(data, message.arg, context, encoding);
        }
        writeArgs(data, message.args, context, encoding);
        data.flush();
    }

    /**
     * Writes a user control message: the 16-bit event type, then for type 26 one byte (the
     * stream id's low byte), for type 27 the payload, for the others the stream id and the set
     * parameters as 32-bit values.
     */
    public static void writeControlMessage(OutputStream out, ControlMessage message) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeShort(message.type);
        switch (message.type) {
            case 26:
                data.writeByte(message.streamId);
                break;
            case 27:
                if (message.payload != null) {
                    data.write(message.payload);
                }
                break;
            default:
                data.writeInt(message.streamId);
                if (message.secondParam != -1 || message.thirdParam != -1) {
                    data.writeInt(message.secondParam);
                }
                if (message.thirdParam != -1) {
                    data.writeInt(message.thirdParam);
                }
        }
        data.flush();
    }

    /**
     * Reads a shared object message, up to the end of the input: name (16-bit length and UTF-8),
     * version (32 bits), flags (8 bytes, 2 in the first four for persistent), then events: type
     * (8 bits), data length (32 bits), data. Event data: type 6 the handler name as an AMF string
     * and its arguments as the event's Object[] value; type 7 the code as name and the level as
     * value (both strings without marker); the others a name without marker and, when data
     * remains, an AMF value.
     */
    public static Message readMessage(InputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final DataInputStream data = AmfDecoder.dataInput(in);
        final String name = AmfDecoder.readUtf(data, data.readUnsignedShort());
        final int version = data.readInt();
        final boolean persistent = (data.readInt() & 2) != 0;
        data.readInt();
        final Message message = new Message(name, version, persistent);
        for (int type = data.read(); type >= 0; type = data.read()) {
            final int length = data.readInt();
            if (length < 0) {
                throw new IOException("Shared object event of " + (length & 0xFFFFFFFFL) + " bytes");
            }
            final byte[] bytes = new byte[length];
            data.readFully(bytes);
            final DataInputStream event = new DataInputStream(new ByteArrayInputStream(bytes));
            if (type == 6) {
                final String handler = readName(event, context, creator);
                message.events.add(new Message.Event(type, handler, readValues(event, context, creator).toArray()));
            } else if (length == 0) {
                message.events.add(new Message.Event(type));
            } else if (type == 7) {
                final String code = AmfDecoder.readUtf(event, event.readUnsignedShort());
                message.events.add(new Message.Event(type, code,
                        event.available() > 0 ? AmfDecoder.readUtf(event, event.readUnsignedShort()) : null));
            } else {
                final String key = AmfDecoder.readUtf(event, event.readUnsignedShort());
                message.events.add(new Message.Event(type, key,
                        event.available() > 0 ? AmfDecoder.decode(event, context, creator) : null));
            }
        }
        return message;
    }

    /**
     * Writes a shared object message in the layout {@link #readMessage} reads. Types 3 and 4 carry
     * their name and value, 6 its name and the Object[] value as arguments, 7 name and value as
     * strings, the others their name when they have one.
     */
    public static void writeMessage(OutputStream out, Message message, AmfContext context, ObjectEncoding encoding) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        AmfEncoder.writeUtf(data, message.name);
        data.writeInt(message.version);
        data.writeInt(message.persistent ? 2 : 0);
        data.writeInt(0);
        for (final Message.Event event : message.events) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream eventData = new DataOutputStream(bytes);
            if (event.type == 6) {
                AmfEncoder.encode(eventData, event.name);
                writeArgs(eventData, event.value, context, encoding);
            } else if (event.name != null) {
                AmfEncoder.writeUtf(eventData, event.name);
                if (event.type == 3 || event.type == 4) {
                    AmfEncoder.encode(eventData, event.value, context, encoding);
                } else if (event.type == 7 && event.value != null) {
                    AmfEncoder.writeUtf(eventData, event.value.toString());
                }
            }
            data.writeByte(event.type);
            data.writeInt(bytes.size());
            bytes.writeTo(data);
        }
        data.flush();
    }

    private static String readName(DataInputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final Object name = AmfDecoder.decode(in, context, creator);
        if (!(name instanceof String)) {
            throw new IOException("AMF name expected, read " + name);
        }
        return (String) name;
    }

    private static List<Object> readValues(DataInputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final List<Object> values = new ArrayList<Object>();
        for (int marker = in.read(); marker >= 0; marker = in.read()) {
            values.add(AmfDecoder.decode0(in, marker, context, creator));
        }
        return values;
    }

    private static Object rest(List<Object> values) {
        switch (values.size()) {
            case 0:
                return null;
            case 1:
                return values.get(0);
            default:
                return values.toArray();
        }
    }

    private static void writeArgs(DataOutputStream out, Object args, AmfContext context, ObjectEncoding encoding) throws IOException {
        if (args instanceof Object[]) {
            for (final Object arg : (Object[]) args) {
                AmfEncoder.encode(out, arg, context, encoding);
            }
        } else if (args != null) {
            AmfEncoder.encode(out, args, context, encoding);
        }
    }
}
