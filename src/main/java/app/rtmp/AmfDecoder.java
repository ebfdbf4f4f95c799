/*
 * Decodes AMF0 values from a byte stream, and an AMF3 value wherever an AMF0 0x11 marker switches
 * format: decode reads one marker byte and dispatches through decode0, which hands the switched
 * value to decode3. Each complex value is entered in the AmfContext tables before its members are
 * read, so that reference indices line up with the order in which values began. Reference indices
 * are checked against the table sizes, and unknown markers, bad lengths and externalizable objects
 * raise IOException. Typed objects pass through create, which prefers the IObjectCreator's result
 * and otherwise builds a ClassObject.
 */
package app.rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads AMF0 values, and the AMF3 values that follow a switch (0x11).
 * <p>
 * Objects decode to a Map, ECMA and AMF3 associative arrays to an {@link OrderedMap}, strict and
 * dense arrays to a List, typed objects to what the {@link IObjectCreator} builds or else a
 * {@link ClassObject}, dates to a Date, XML to its String, AMF3 byte arrays to byte[], undefined
 * to null. An AMF0 number is an Integer when it is a whole int, else a Double; AMF3 integers are
 * Integers and AMF3 doubles Doubles.
 * </p>
 */
public final class AmfDecoder {

    private AmfDecoder() {
    }

    /**
     * Reads one AMF0 value.
     */
    public static Object decode(InputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final DataInputStream data = dataInput(in);
        // The first byte is the marker that selects how the rest is read.
        return decode0(data, data.readUnsignedByte(), context, creator);
    }

    static DataInputStream dataInput(InputStream in) {
        return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    static Object decode0(DataInputStream in, int marker, AmfContext context, IObjectCreator creator) throws IOException {
        switch (marker) {
            case 0x00: {
                final double value = in.readDouble();
                // The cast decides the type: 3.0 casts to 3 and compares equal, so it becomes
                // Integer 3. 3.5 casts to 3, differs, and stays a Double. NaN never compares
                // equal, and 1e10 clamps to Integer.MAX_VALUE and differs, so both stay Doubles.
                // -0.0 compares equal to 0 and becomes Integer 0.
                final int whole = (int) value;
                return whole == value ? (Object) Integer.valueOf(whole) : (Object) Double.valueOf(value);
            }
            case 0x01:
                return in.readUnsignedByte() != 0;
            case 0x02:
                return readUtf(in, in.readUnsignedShort());
            case 0x03: {
                final Map<String, Object> map = new LinkedHashMap<String, Object>();
                // Added to the table before its properties, so a 0x07 reference among them can
                // resolve to this same map.
                context.objects.add(map);
                readProperties0(in, map, context, creator);
                return map;
            }
            case 0x05:
            case 0x06:
                // Both the null and undefined markers decode to null.
                return null;
            case 0x07: {
                final int index = in.readUnsignedShort();
                // The index is an unsigned short and cannot be negative, so only the upper bound
                // needs checking.
                if (index >= context.objects.size()) {
                    throw new IOException("AMF0 reference " + index + " of " + context.objects.size());
                }
                return context.objects.get(index);
            }
            case 0x08: {
                // The ECMA array's declared count is read and ignored; its entries end at the
                // empty-key terminator, as for an object.
                in.readInt();
                final Map<String, Object> map = new OrderedMap<String, Object>();
                context.objects.add(map);
                readProperties0(in, map, context, creator);
                return map;
            }
            case 0x0A: {
                final int count = in.readInt();
                // The count is read as a signed int, so a declared count above 2^31-1 arrives
                // negative; the message prints it unsigned.
                if (count < 0) {
                    throw new IOException("AMF0 strict array of " + (count & 0xFFFFFFFFL));
                }
                final List<Object> list = new ArrayList<Object>();
                context.objects.add(list);
                for (int i = 0; i < count; i++) {
                    list.add(decode0(in, in.readUnsignedByte(), context, creator));
                }
                return list;
            }
            case 0x0B: {
                final double time = in.readDouble();
                // The 16-bit time zone field is skipped; the date is taken from the milliseconds
                // alone.
                in.readShort();
                return new Date((long) time);
            }
            case 0x0C:
            case 0x0F:
                // Long strings and XML documents both carry a 32-bit byte length.
                return readUtf(in, in.readInt());
            case 0x10: {
                final String className = readUtf(in, in.readUnsignedShort());
                // The slot is reserved with the property map first, so nested references use the
                // right index. The slot is then overwritten with the created object, so later
                // references return that object instead of the map.
                final int index = context.objects.size();
                final Map<String, Object> properties = new LinkedHashMap<String, Object>();
                context.objects.add(properties);
                readProperties0(in, properties, context, creator);
                final Object object = create(className, properties, creator);
                context.objects.set(index, object);
                return object;
            }
            case 0x11:
                // The byte after 0x11 is an AMF3 marker; exactly one AMF3 value is read, then
                // decoding continues in AMF0.
                return decode3(in, in.readUnsignedByte(), context, creator);
            default:
                throw new IOException("Unknown AMF0 marker " + marker);
        }
    }

    static Object decode3(DataInputStream in, int marker, AmfContext context, IObjectCreator creator) throws IOException {
        switch (marker) {
            case 0x00:
            case 0x01:
                return null;
            case 0x02:
                return Boolean.FALSE;
            case 0x03:
                return Boolean.TRUE;
            case 0x04: {
                final int value = readU29(in);
                // The U29 is a 29-bit two's complement value, so when bit 28 is set the top three
                // bits are filled in: 0x1FFFFFFF becomes -1 and 0x10000000 becomes -268435456,
                // while 0x0FFFFFFF stays 268435455.
                return (value & 0x10000000) != 0 ? value | 0xE0000000 : value;
            }
            case 0x05:
                return in.readDouble();
            case 0x06:
                return readString3(in, context);
            case 0x07:
            case 0x0B: {
                final int ref = readU29(in);
                // A clear low bit means the remaining bits are an index into the AMF3 object table
                // rather than an inline value.
                if ((ref & 1) == 0) {
                    return reference3(context, ref >> 1);
                }
                // For XML the U29 carries the byte length. Both XML markers decode to a String,
                // and that String is added to the object table.
                final String xml = readUtf(in, ref >> 1);
                context.objects3.add(xml);
                return xml;
            }
            case 0x08: {
                final int ref = readU29(in);
                if ((ref & 1) == 0) {
                    return reference3(context, ref >> 1);
                }
                final Date date = new Date((long) in.readDouble());
                context.objects3.add(date);
                return date;
            }
            case 0x09: {
                final int ref = readU29(in);
                if ((ref & 1) == 0) {
                    return reference3(context, ref >> 1);
                }
                // The slot is reserved before the array's contents are read, keeping table indices
                // in the order the values began.
                final int index = context.objects3.size();
                context.objects3.add(null);
                Map<String, Object> map = null;
                // Associative keys run until an empty string. If there is at least one key, the
                // result is an OrderedMap, and the dense elements are added under the keys "0",
                // "1" and so on. For example, key "a" with two dense items gives the keys a, 0, 1.
                // Otherwise the result is a List.
                for (String key = readString3(in, context); key.length() > 0; key = readString3(in, context)) {
                    if (map == null) {
                        map = new OrderedMap<String, Object>();
                    }
                    map.put(key, decode3(in, in.readUnsignedByte(), context, creator));
                }
                if (map != null) {
                    context.objects3.set(index, map);
                    for (int i = 0; i < ref >> 1; i++) {
                        map.put(String.valueOf(i), decode3(in, in.readUnsignedByte(), context, creator));
                    }
                    return map;
                }
                final List<Object> list = new ArrayList<Object>();
                context.objects3.set(index, list);
                for (int i = 0; i < ref >> 1; i++) {
                    list.add(decode3(in, in.readUnsignedByte(), context, creator));
                }
                return list;
            }
            case 0x0A:
                return readObject3(in, context, creator);
            case 0x0C: {
                final int ref = readU29(in);
                if ((ref & 1) == 0) {
                    return reference3(context, ref >> 1);
                }
                // ref >> 1 is the byte count; for example, ref 7 means 3 bytes follow.
                final byte[] bytes = new byte[ref >> 1];
                in.readFully(bytes);
                context.objects3.add(bytes);
                return bytes;
            }
            default:
                throw new IOException("Unsupported AMF3 marker " + marker);
        }
    }

    /**
     * Reads a UTF-8 string of the given byte length.
     */
    static String readUtf(DataInputStream in, int length) throws IOException {
        // A negative value here comes from a 32-bit length above 2^31-1.
        if (length < 0) {
            throw new IOException("AMF string of " + (length & 0xFFFFFFFFL) + " bytes");
        }
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, AmfEncoder.UTF8);
    }

    static int readU29(DataInputStream in) throws IOException {
        // Each of up to three bytes gives 7 bits while its high bit is set, and a fourth byte
        // gives all 8 bits, for 29 in total. For example, 0x81 0x00 decodes to (1 << 7) | 0 = 128.
        int value = 0;
        for (int i = 0; i < 3; i++) {
            final int b = in.readUnsignedByte();
            if ((b & 0x80) == 0) {
                return (value << 7) | b;
            }
            value = (value << 7) | (b & 0x7F);
        }
        return (value << 8) | in.readUnsignedByte();
    }

    private static void readProperties0(DataInputStream in, Map<String, Object> map, AmfContext context, IObjectCreator creator) throws IOException {
        while (true) {
            final String key = readUtf(in, in.readUnsignedShort());
            final int marker = in.readUnsignedByte();
            // Only an empty key followed by 0x09 ends the object; a non-empty key before 0x09
            // reaches decode0, which rejects that marker.
            if (marker == 0x09 && key.length() == 0) {
                return;
            }
            map.put(key, decode0(in, marker, context, creator));
        }
    }

    private static Object readObject3(DataInputStream in, AmfContext context, IObjectCreator creator) throws IOException {
        final int ref = readU29(in);
        if ((ref & 1) == 0) {
            return reference3(context, ref >> 1);
        }
        final AmfContext.Traits traits;
        // Flag bits after the reference bit: if bit 1 is clear, ref >> 2 indexes known traits.
        // Otherwise traits are inline, with bit 2 marking externalizable, bit 3 dynamic, and ref
        // >> 4 the number of sealed members. For example, 0x0B is inline, dynamic and has no
        // members, and 0x23 is inline, sealed and has two members.
        if ((ref & 2) == 0) {
            if (ref >> 2 >= context.traits.size()) {
                throw new IOException("AMF3 traits reference " + (ref >> 2) + " of " + context.traits.size());
            }
            traits = context.traits.get(ref >> 2);
        } else {
            if ((ref & 4) != 0) {
                throw new IOException("Externalizable AMF3 object");
            }
            final String className = readString3(in, context);
            final String[] members = new String[ref >> 4];
            for (int i = 0; i < members.length; i++) {
                members[i] = readString3(in, context);
            }
            traits = new AmfContext.Traits(className, (ref & 8) != 0, members);
            context.traits.add(traits);
        }
        // The object's slot is taken before its members are read, as for arrays.
        final int index = context.objects3.size();
        final Map<String, Object> properties = new LinkedHashMap<String, Object>();
        context.objects3.add(properties);
        for (final String member : traits.members) {
            properties.put(member, decode3(in, in.readUnsignedByte(), context, creator));
        }
        if (traits.dynamic) {
            for (String key = readString3(in, context); key.length() > 0; key = readString3(in, context)) {
                properties.put(key, decode3(in, in.readUnsignedByte(), context, creator));
            }
        }
        // An anonymous object stays a plain map and never reaches the creator.
        if (traits.className.length() == 0) {
            return properties;
        }
        final Object object = create(traits.className, properties, creator);
        context.objects3.set(index, object);
        return object;
    }

    private static String readString3(DataInputStream in, AmfContext context) throws IOException {
        final int ref = readU29(in);
        if ((ref & 1) == 0) {
            if (ref >> 1 >= context.strings.size()) {
                throw new IOException("AMF3 string reference " + (ref >> 1) + " of " + context.strings.size());
            }
            return context.strings.get(ref >> 1);
        }
        final String value = readUtf(in, ref >> 1);
        // Empty strings are never stored, so they take no index in the string table; this matches
        // the encoder, which always writes them inline.
        if (value.length() > 0) {
            context.strings.add(value);
        }
        return value;
    }

    private static Object reference3(AmfContext context, int index) throws IOException {
        if (index >= context.objects3.size()) {
            throw new IOException("AMF3 object reference " + index + " of " + context.objects3.size());
        }
        return context.objects3.get(index);
    }

    private static Object create(String className, Map<String, Object> properties, IObjectCreator creator) {
        // A missing creator, or a creator that returns null, falls back to a ClassObject holding
        // the name and properties.
        final Object object = creator == null ? null : creator.create(className, properties);
        return object == null ? new ClassObject(className, properties) : object;
    }
}
