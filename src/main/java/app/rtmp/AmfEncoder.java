/*
 * Encodes Java values as AMF0 and AMF3: encode picks the format for each value, encode0 and
 * encode3 dispatch on the Java type, and helpers write strings, U29 integers, traits and property
 * lists. Each complex value written in full first receives the next index in the context's
 * identity map, so a later occurrence of the same instance is written as a reference. AMF3 strings
 * are deduplicated by equality, and traits by a key made of the class name, the dynamic flag and
 * the member names. Values with no mapping raise IOException.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.RecordSet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes AMF0 and AMF3 values.
 * <p>
 * Java types: null, Boolean, Number, String and Date are the primitive types; a Map is an object
 * (an {@link OrderedMap} an ECMA array, in AMF3 an associative array), an Object[] or a List a
 * strict (dense) array, a {@link ClassObject} a typed object, a {@link RecordSet} its class object,
 * byte[] and {@link ByteArray} an AMF3 byte array.
 * </p>
 */
public final class AmfEncoder {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private AmfEncoder() {
    }

    /**
     * Writes an AMF0 string, a long string when it takes more than 65535 bytes.
     */
    public static void encode(DataOutputStream out, String value) throws IOException {
        // The length is measured in UTF-8 bytes, not chars; a string over 65535 bytes needs the
        // 0x0C form with its 32-bit length.
        final byte[] bytes = value.getBytes(UTF8);
        if (bytes.length > 0xFFFF) {
            out.writeByte(0x0C);
            out.writeInt(bytes.length);
        } else {
            out.writeByte(0x02);
            out.writeShort(bytes.length);
        }
        out.write(bytes);
    }

    /**
     * Writes a value in AMF0 (null encoding included) or AMF3. With AMF3, null, booleans, numbers
     * and strings stay AMF0 and the other values follow the switch to AMF3 (0x11).
     */
    public static void encode(DataOutputStream out, Object value, AmfContext context, ObjectEncoding encoding) throws IOException {
        // Only complex values switch to AMF3; primitives keep their AMF0 form even under AMF3.
        if (encoding == ObjectEncoding.AMF3 && !(value == null || value instanceof Boolean || value instanceof Number || value instanceof String)) {
            out.writeByte(0x11);
            encode3(out, value, context);
        } else {
            encode0(out, value, context);
        }
    }

    static void encode0(DataOutputStream out, Object value, AmfContext context) throws IOException {
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof String) {
            encode(out, (String) value);
        } else if (value instanceof Number) {
            out.writeByte(0x00);
            // In AMF0 every Number, integer or not, is written as an 8-byte double.
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            out.writeByte(0x0B);
            out.writeDouble(((Date) value).getTime());
            // The time zone field is always written as 0.
            out.writeShort(0);
        } else if (value instanceof byte[] || value instanceof ByteArray) {
            // Byte arrays have no AMF0 form, so they are written inline as a switched AMF3 value.
            out.writeByte(0x11);
            encode3(out, value, context);
        } else if (value instanceof RecordSet) {
            encode0(out, RecordSet.toClassObject((RecordSet) value), context);
        } else {
            // Unsupported types are rejected before anything is registered or written.
            checkComplex(value);
            // Identity lookup, so only the same instance becomes a reference, and equal but
            // distinct maps are written twice. The index is the map size at first sight, matching
            // the decoder's order of appearance.
            final Integer ref = context.objectIds.get(value);
            if (ref != null) {
                out.writeByte(0x07);
                out.writeShort(ref);
                return;
            }
            context.objectIds.put(value, context.objectIds.size());
            if (value instanceof ClassObject) {
                final ClassObject object = (ClassObject) value;
                out.writeByte(0x10);
                writeUtf(out, object.className);
                writeProperties0(out, object.propertyValues, context);
            } else if (value instanceof OrderedMap) {
                out.writeByte(0x08);
                // The ECMA count is the map's size; the entries still end with the empty-key
                // terminator.
                out.writeInt(((Map<?, ?>) value).size());
                writeProperties0(out, (Map<?, ?>) value, context);
            } else if (value instanceof Map) {
                out.writeByte(0x03);
                writeProperties0(out, (Map<?, ?>) value, context);
            } else {
                final List<?> items = toList(value);
                out.writeByte(0x0A);
                out.writeInt(items.size());
                for (final Object item : items) {
                    encode0(out, item, context);
                }
            }
        }
    }

    static void encode3(DataOutputStream out, Object value, AmfContext context) throws IOException {
        if (value == null) {
            out.writeByte(0x01);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 0x03 : 0x02);
        } else if ((value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
                && ((Number) value).longValue() >= -0x10000000L && ((Number) value).longValue() <= 0x0FFFFFFFL) {
            // Whole integer types inside the 29-bit signed range -0x10000000..0x0FFFFFFF become
            // AMF3 integers. Masking stores -1 as 0x1FFFFFFF, which the decoder sign-extends back.
            // Larger longs, floats and doubles fall through to the double form.
            out.writeByte(0x04);
            writeU29(out, ((Number) value).intValue() & 0x1FFFFFFF);
        } else if (value instanceof Number) {
            out.writeByte(0x05);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte(0x06);
            writeString3(out, (String) value, context);
        } else if (value instanceof RecordSet) {
            encode3(out, RecordSet.toClassObject((RecordSet) value), context);
        } else {
            final boolean bytes = value instanceof byte[] || value instanceof ByteArray;
            if (!bytes && !(value instanceof Date)) {
                checkComplex(value);
            }
            // The array marker covers OrderedMaps and, through checkComplex, Object[] and List; a
            // plain Map or ClassObject gets the object marker.
            final boolean array = value instanceof OrderedMap || !(value instanceof Map || value instanceof ClassObject);
            out.writeByte(bytes ? 0x0C : value instanceof Date ? 0x08 : array ? 0x09 : 0x0A);
            // The marker is written before the reference lookup because an AMF3 reference repeats
            // its type's marker.
            final Integer ref = context.objectIds3.get(value);
            if (ref != null) {
                writeU29(out, ref << 1);
                return;
            }
            context.objectIds3.put(value, context.objectIds3.size());
            if (value instanceof Date) {
                // 1 is the inline flag; dates carry no length in the U29.
                writeU29(out, 1);
                out.writeDouble(((Date) value).getTime());
            } else if (bytes) {
                final ByteArray data = value instanceof ByteArray ? (ByteArray) value : new ByteArray((byte[]) value);
                // The byte length is shifted past the inline bit, so 3 bytes give 7.
                writeU29(out, (data.length << 1) | 1);
                out.write(data.array, data.offset, data.length);
            } else if (value instanceof OrderedMap) {
                // An OrderedMap becomes an array with zero dense items whose entries are all
                // associative.
                writeU29(out, 1);
                writeProperties3(out, (Map<?, ?>) value, context);
            } else if (value instanceof ClassObject) {
                final ClassObject object = (ClassObject) value;
                // Sealed members follow the map's key order, and the values are written in that
                // same order with no terminator.
                final String[] members = object.propertyValues.keySet().toArray(new String[0]);
                writeTraits(out, object.className, false, members, context);
                for (final String member : members) {
                    encode3(out, object.propertyValues.get(member), context);
                }
            } else if (value instanceof Map) {
                // A plain Map becomes an anonymous dynamic object with no sealed members, so its
                // traits are written as 0x0B the first time.
                writeTraits(out, "", true, new String[0], context);
                writeProperties3(out, (Map<?, ?>) value, context);
            } else {
                final List<?> items = toList(value);
                // The dense count with the inline bit, then an empty associative part; 1 encodes
                // the empty string.
                writeU29(out, (items.size() << 1) | 1);
                writeU29(out, 1);
                for (final Object item : items) {
                    encode3(out, item, context);
                }
            }
        }
    }

    /**
     * Writes a UTF-8 string without marker: 16-bit length, then the bytes.
     */
    static void writeUtf(DataOutputStream out, String value) throws IOException {
        final byte[] bytes = value.getBytes(UTF8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static void writeU29(DataOutputStream out, int value) throws IOException {
        // The value is split into 7-bit groups, with the high bit set on every byte but the last;
        // 128 becomes 0x81 0x00. The four-byte form gives its last byte 8 bits. writeByte keeps
        // only the low 8 bits, so no masks are needed on the shifts.
        if (value < 0x80) {
            out.writeByte(value);
        } else if (value < 0x4000) {
            out.writeByte((value >> 7) | 0x80);
            out.writeByte(value & 0x7F);
        } else if (value < 0x200000) {
            out.writeByte((value >> 14) | 0x80);
            out.writeByte((value >> 7) | 0x80);
            out.writeByte(value & 0x7F);
        } else {
            out.writeByte((value >> 22) | 0x80);
            out.writeByte((value >> 15) | 0x80);
            out.writeByte((value >> 8) | 0x80);
            out.writeByte(value);
        }
    }

    private static void writeString3(DataOutputStream out, String value, AmfContext context) throws IOException {
        // The empty string is always written inline and never enters the table, matching the
        // decoder.
        if (value.length() == 0) {
            writeU29(out, 1);
            return;
        }
        final Integer ref = context.stringIds.get(value);
        if (ref != null) {
            writeU29(out, ref << 1);
            return;
        }
        // Indices follow first appearance, and class names, member names and keys share this table
        // with string values.
        context.stringIds.put(value, context.stringIds.size());
        final byte[] bytes = value.getBytes(UTF8);
        writeU29(out, (bytes.length << 1) | 1);
        out.write(bytes);
    }

    private static void writeTraits(DataOutputStream out, String className, boolean dynamic, String[] members, AmfContext context) throws IOException {
        // List equality compares element by element, so traits with the same name, flag and
        // members share one entry.
        final List<Object> key = new ArrayList<Object>(members.length + 2);
        key.add(className);
        key.add(dynamic);
        key.addAll(Arrays.asList(members));
        final Integer ref = context.traitsIds.get(key);
        if (ref != null) {
            // A traits reference puts the index above the two low bits 01, meaning inline object
            // and referenced traits.
            writeU29(out, (ref << 2) | 1);
            return;
        }
        context.traitsIds.put(key, context.traitsIds.size());
        // For example, a sealed class with two members gives (2 << 4) | 3 = 0x23.
        writeU29(out, (members.length << 4) | (dynamic ? 0x08 : 0) | 0x03);
        writeString3(out, className, context);
        for (final String member : members) {
            writeString3(out, member, context);
        }
    }

    private static void writeProperties0(DataOutputStream out, Map<?, ?> map, AmfContext context) throws IOException {
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys of any type are written through String.valueOf.
            writeUtf(out, String.valueOf(entry.getKey()));
            encode0(out, entry.getValue(), context);
        }
        // Terminator: an empty key followed by the 0x09 end marker.
        out.writeShort(0);
        out.writeByte(0x09);
    }

    private static void writeProperties3(DataOutputStream out, Map<?, ?> map, AmfContext context) throws IOException {
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            writeString3(out, String.valueOf(entry.getKey()), context);
            encode3(out, entry.getValue(), context);
        }
        // An empty string ends the dynamic or associative section.
        writeU29(out, 1);
    }

    private static void checkComplex(Object value) throws IOException {
        if (!(value instanceof Map || value instanceof ClassObject || value instanceof Object[] || value instanceof List)) {
            throw new IOException("No AMF type for " + value.getClass().getName());
        }
    }

    private static List<?> toList(Object value) {
        // An Object[] is wrapped as a list view, and a List is used as it is.
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value;
    }
}
