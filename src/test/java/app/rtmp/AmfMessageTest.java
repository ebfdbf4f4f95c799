/*
 * Checks how message bodies sit on top of the AMF codec. AmfReader maps command and data messages
 * to a CommandMessage's name, transactionId, arg and args, and AmfConverter turns those into maps
 * and argument arrays. Also covered: user control payloads written through PacketPayload,
 * shared-object events, RecordSet through every encoding, and FLV script data from reader, writer
 * and recorder. Expected bytes use AmfCodecTest's h notation, and each read or write gets a fresh
 * AmfContext.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.RecordSet;
import com.quanoria.uv.fformat.Flv;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static app.rtmp.AmfCodecTest.h;
import static app.rtmp.AmfCodecTest.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Message bodies: commands, data messages, user control, shared objects, FLV script data. */
class AmfMessageTest {

    /**
     * The AMF0 number 1, used both as a value and as a transaction id.
     */
    private static final String ONE = "00 3F F0 00 00 00 00 00 00";
    /**
     * An anonymous object with a single code entry, the shape an onStatus info map takes.
     */
    private static final String STATUS = "03 00 04 'code 02 00 14 'NetStream.Play.Start 00 00 09";

    private static CommandMessage command(String bytes) throws IOException {
        return AmfReader.readCommand(new ByteArrayInputStream(h(bytes)), new AmfContext(), null);
    }

    private static CommandMessage data(byte[] bytes) throws IOException {
        return AmfReader.readData(new ByteArrayInputStream(bytes), new AmfContext(), null);
    }

    @Test
    void commandLayoutGivesArgAndArgs() throws IOException {
        // _result of createStream: the stream id is args
        final CommandMessage result = command("02 00 07 '_result 00 40 00 00 00 00 00 00 00 05 " + ONE);
        // The command layout is name, transaction id, command object, then values. The id 2 comes
        // from the double 2.0, the null command object becomes arg, and a single remaining value
        // is kept bare in args rather than wrapped.
        assertEquals("_result", result.name);
        assertEquals(2, result.transactionId);
        assertNull(result.arg);
        assertEquals(1, result.args);
        // onStatus: the info map is args, and toMap finds it
        final CommandMessage status = command("02 00 08 'onStatus 00 00 00 00 00 00 00 00 00 05 " + STATUS);
        assertEquals("NetStream.Play.Start", AmfConverter.toMap(status).get("code"));
        // toMap hands back the same map instance, not a copy.
        assertSame(status.args, AmfConverter.toMap(status.args));
        // several values: Object[]; none: null
        final CommandMessage several = command("02 00 01 'f 00 40 08 00 00 00 00 00 00 05 02 00 01 'a 01 01");
        // Two or more remaining values go into args as an Object[].
        assertArrayEquals(new Object[] { "a", true }, (Object[]) several.args);
        final CommandMessage none = command("02 00 01 'f 00 00 00 00 00 00 00 00 00");
        // With only a name and an id, both arg and args are null.
        assertNull(none.arg);
        assertNull(none.args);
        // A body whose first value is not a string name is rejected.
        assertThrows(IOException.class, () -> command(ONE + " 00 00 00 00 00 00 00 00 00"));

        // data message: @setDataFrame carries the handler name in arg
        final CommandMessage frame = data(h("02 00 0D '@setDataFrame 02 00 0A 'onMetaData " + STATUS));
        // A data message has no transaction id: the value after the name is arg, and anything
        // after that is args.
        assertEquals("onMetaData", frame.arg);
        assertEquals("NetStream.Play.Start", AmfConverter.toMap(frame.args).get("code"));
        final CommandMessage metaData = data(h("02 00 0A 'onMetaData " + STATUS));
        // With args null, toMap falls back to arg, here the status map.
        assertEquals("NetStream.Play.Start", AmfConverter.toMap(metaData).get("code"));
        assertNull(metaData.args);

        // writing: a command writes its null command object, a data message skips a null arg
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The id 5 becomes the double 0x4014... The elements of args are written one after
        // another, not as an array.
        AmfReader.writeCommand(out, new CommandMessage(5, "f", null, new Object[] { "a", 1 }), new AmfContext(), null);
        assertArrayEquals(h("02 00 01 'f 00 40 14 00 00 00 00 00 00 05 02 00 01 'a " + ONE), out.toByteArray());
        out.reset();
        // In this constructor arg is null, so it is skipped, and "x" is written as args.
        AmfReader.writeData(out, new CommandMessage("h", null, "x"), new AmfContext(), null);
        assertArrayEquals(h("02 00 01 'h 02 00 01 'x"), out.toByteArray());
        out.reset();
        // AMF3: name, id and simple values AMF0, the object after the switch
        final Map<String, Object> info = map(new LinkedHashMap<String, Object>(), "a", 1);
        AmfReader.writeCommand(out, new CommandMessage(7, "_result", null, info), new AmfContext(), ObjectEncoding.AMF3);
        assertArrayEquals(h("02 00 07 '_result 00 40 1C 00 00 00 00 00 00 05 11 0A 0B 01 03 'a 04 01 01"), out.toByteArray());
        // toHex rebuilds the h notation, and the result reads back to an equal map, so the switch
        // marker selects AMF3 for that value on read.
        assertEquals(info, command(toHex(out.toByteArray())).args);
    }

    @Test
    void converterRules() {
        final Map<String, Object> info = map(new LinkedHashMap<String, Object>(), "k", "v");
        // toMap: a command's args (here an array's elements) before its arg, then its arg; empty when none
        assertSame(info, AmfConverter.toMap(new CommandMessage("n", new LinkedHashMap<String, Object>(), new Object[] { "x", info })));
        // args contains no map, so toMap uses arg.
        assertSame(info, AmfConverter.toMap(new CommandMessage("n", info, new Object[] { 1, 2 })));
        assertTrue(AmfConverter.toMap(new CommandMessage("n", null, "x")).isEmpty());
        // toArgs: null gives EMPTY_ARGS, one value one element; toArray joins arg and args
        assertSame(AmfConverter.EMPTY_ARGS, AmfConverter.toArgs(null));
        assertArrayEquals(new Object[] { "v" }, AmfConverter.toArgs("v"));
        // arg comes first, followed by each element of args: "a", 1, 2.
        assertArrayEquals(new Object[] { "a", 1, 2 }, AmfConverter.toArray("a", new Object[] { 1, 2 }));
    }

    @Test
    void userControlPayloadsHaveTheSizesOfPacketPayload() throws IOException {
        // Without a payload, type 27 writes only its 2-byte type, and the -1 does not appear.
        final ControlMessage swf = new ControlMessage(27, -1);
        swf.payload = new byte[] { 1, 1, 9 };
        // For example, type 3 is followed by two 4-byte big-endian values: 1, then 3000 = 0x0BB8.
        final Object[][] cases = {
                { new ControlMessage(3, 1, 3000), "00 03 00 00 00 01 00 00 0B B8" },
                { new ControlMessage(7, 12345), "00 07 00 00 30 39" },
                { swf, "00 1B 01 01 09" },
                { new ControlMessage(27, -1), "00 1B" },
        };
        for (final Object[] c : cases) {
            final PacketPayload frame = new PacketPayload(new Frame.FrameHeader(0, 0, 4, 0, 0), (ControlMessage) c[0]);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.writeTo(out, 128, 0);
            assertArrayEquals(h((String) c[1]), out.toByteArray(), (String) c[1]);
            // writeTo sets header.length to the bytes it wrote, e.g. 10 for the type-3 case and 2
            // for the bare type 27.
            assertEquals(out.size(), frame.header.length);
        }
    }

    @Test
    void sharedObjectMessage() throws IOException {
        // Events are written in order, each as a type byte, a 4-byte body length and the body.
        final Message message = new Message("so", 3, true);
        message.events.add(new Message.Event(4, "foo", "bar"));
        message.events.add(new Message.Event(6, "hi", new Object[] { 1 }));
        message.events.add(new Message.Event(7, "SharedObject.NoReadAccess", "error"));
        message.events.add(new Message.Event(8));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        AmfReader.writeMessage(out, message, new AmfContext(), null);
        // The lengths follow from the bodies: foo/bar is 5+6 = 11 (0x0B), hi/ONE is 5+9 = 14
        // (0x0E), and the type-7 pair is 27+7 = 34 (0x22). Type 4 writes its value with a marker,
        // type 7 writes both strings without one, and type 8 has an empty body.
        assertArrayEquals(h("00 02 'so 00 00 00 03 00 00 00 02 00 00 00 00"
                + " 04 00 00 00 0B 00 03 'foo 02 00 03 'bar"
                + " 06 00 00 00 0E 02 00 02 'hi " + ONE
                + " 07 00 00 00 22 00 19 'SharedObject.NoReadAccess 00 05 'error"
                + " 08 00 00 00 00"), out.toByteArray());

        final Message read = AmfReader.readMessage(new ByteArrayInputStream(out.toByteArray()), new AmfContext(), null);
        assertEquals("so", read.name);
        assertEquals(3, read.version);
        assertTrue(read.persistent);
        assertEquals(message.events.size(), read.events.size());
        // Type and name are compared for every event; values are checked separately because equals
        // is not used for them.
        for (int i = 0; i < message.events.size(); i++) {
            assertEquals(message.events.get(i).type, read.events.get(i).type);
            assertEquals(message.events.get(i).name, read.events.get(i).name);
        }
        assertEquals("bar", read.events.get(0).value);
        // A type-6 value reads back as an Object[].
        assertArrayEquals(new Object[] { 1 }, (Object[]) read.events.get(1).value);
        assertEquals("error", read.events.get(2).value);

        // equal when type and name are: a queued change is replaced by the next one, while a send
        // message is equal only to itself
        assertEquals(new Message.Event(3, "a", 1), new Message.Event(3, "a", 2));
        assertNotEquals(new Message.Event(6, "a", 1), new Message.Event(6, "a", 1));
        assertNotEquals(new Message.Event(3, "a", 1), new Message.Event(4, "a", 1));
        assertNotEquals(new Message.Event(3, "a", 1), new Message.Event(3, "b", 1));
    }

    @Test
    void recordSetRoundTripsThroughBothEncodings() throws IOException {
        final RecordSet records = new RecordSet();
        records.setServiceName("svc");
        records.setId(7);
        records.setVersion(1);
        records.setColumns(Arrays.asList("a", "b"));
        records.setTotalCount(2);
        records.setCursor(1);
        records.setData(Arrays.<List<Object>>asList(Arrays.<Object>asList(1, "x"), Arrays.<Object>asList(2, "y")));
        // The creator returns null for any other class, and that class then stays a ClassObject,
        // as the "Other" check shows.
        final IObjectCreator creator = new IObjectCreator() {
            public Object create(String className, Map<String, Object> properties) {
                return RecordSet.CLASS_NAME.equals(className) ? RecordSet.toRecordSet(new RecordSet(), properties) : null;
            }
        };
        // Runs once per ObjectEncoding value, while decode takes no encoding and has to handle
        // both.
        for (final ObjectEncoding encoding : ObjectEncoding.values()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            AmfEncoder.encode(new DataOutputStream(out), new Object[] { records, new ClassObject("Other") }, new AmfContext(), encoding);
            // The Object[] decodes as a List, and with no creator the record set is a ClassObject
            // named RecordSet.CLASS_NAME.
            final List<?> plain = (List<?>) AmfDecoder.decode(new ByteArrayInputStream(out.toByteArray()), new AmfContext(), null);
            final ClassObject object = (ClassObject) plain.get(0);
            assertEquals(RecordSet.CLASS_NAME, object.className);
            final List<?> created = (List<?>) AmfDecoder.decode(new ByteArrayInputStream(out.toByteArray()), new AmfContext(), creator);
            assertEquals(new ClassObject("Other"), created.get(1));
            // Converting the property map afterwards and creating the RecordSet during decode must
            // yield the same fields.
            for (final RecordSet copy : new RecordSet[] { RecordSet.toRecordSet(new RecordSet(), object.propertyValues), (RecordSet) created.get(0) }) {
                assertEquals("svc", copy.getServiceName());
                assertEquals(7, copy.getId());
                assertEquals(1, copy.getVersion());
                assertEquals(records.getColumns(), copy.getColumns());
                assertEquals(2, copy.getTotalCount());
                assertEquals(1, copy.getCursor());
                assertEquals(records.getData(), copy.getData());
            }
        }
    }

    @Test
    void flvScriptData() throws Exception {
        // A script-data body is a name string followed by its value, here an ECMA array holding
        // duration 10.5 and width 640.
        final byte[] body = h("02 00 0A 'onMetaData 08 00 00 00 02 00 08 'duration 00 40 25 00 00 00 00 00 00"
                + " 00 05 'width 00 40 84 00 00 00 00 00 00 00 00 09");
        final Flv.ScriptData[] read = Flv.readScriptData(new ByteArrayInputStream(body), body.length);
        assertEquals(1, read.length);
        assertEquals("onMetaData", read[0].name);
        // 640 is an Integer and 10.5 a Double, matching how whole and fractional numbers decode.
        final Map<String, Object> metaData = map(new OrderedMap<String, Object>(), "duration", 10.5, "width", 640);
        assertEquals(metaData, read[0].value);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeScriptData(out, new Flv.ScriptData[] { new Flv.ScriptData("onMetaData", metaData) });
        // The writer appends three bytes after the pair; copyOf leaves the first two at zero and
        // the last is set to 9.
        final byte[] written = Arrays.copyOf(body, body.length + 3);
        written[body.length + 2] = 9;
        assertArrayEquals(written, out.toByteArray());

        // the recorder's tag 18 holds the handler message, which the file stream's reader reads back
        out.reset();
        final FlvFileRecorder recorder = new FlvFileRecorder("memory", out);
        recorder.onNotify(new CommandMessage("onMetaData", metaData));
        final byte[] file = out.toByteArray();
        // Offset 13 follows the 9-byte FLV header and the 4-byte previous-tag size, so it is the
        // first tag's type.
        assertEquals(18, file[13]);
        // Bytes 14..16 hold the 24-bit big-endian data size.
        assertEquals(body.length, ((file[14] & 0xFF) << 16) | ((file[15] & 0xFF) << 8) | (file[16] & 0xFF));
        assertArrayEquals(new byte[4], Arrays.copyOfRange(file, 17, 21)); // timestamp 0 before any media
        // The tag header is 11 bytes long, so the body starts at 13 + 11 = 24.
        final byte[] tag = Arrays.copyOfRange(file, 24, 24 + body.length);
        assertArrayEquals(body, tag);
        // Read back as a data message, the handler name is name and the metadata is arg.
        final CommandMessage notify = data(tag);
        assertEquals("onMetaData", notify.name);
        assertEquals(metaData, notify.arg);
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder text = new StringBuilder();
        for (final byte b : bytes) {
            // With %02X, a negative byte prints as its unsigned value, so -1 gives "FF". The
            // trailing space matches the h notation's separator.
            text.append(String.format("%02X ", b));
        }
        return text.toString();
    }
}
