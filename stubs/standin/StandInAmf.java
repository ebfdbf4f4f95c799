/*
 * Stand-in for an RTMP application server (test support, not part of the library): the AMF0 and
 * AMF3 value codec with which RtmpServerStandIn reads and writes commands and shared object
 * messages, written from the AMF0 and AMF3 specifications independently of the library's own.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInAmf {

    /** An object with a class name (AMF0 typed object, AMF3 object with named traits). */
    static final class Typed {
        final String className;
        final Map<String, Object> properties;

        Typed(String className, Map<String, Object> properties) {
            this.className = className;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return className + properties;
        }
    }

    /** An associative array (AMF0 ECMA array, AMF3 array with named entries). */
    static final class EcmaArray extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }

    private StandInAmf() {
    }

    // -------------------------------------------------------------------------

    static final class Reader {
        private final DataInputStream in;
        private int left;
        private final List<Object> amf0Objects = new ArrayList<Object>();
        /** AMF3 reference tables; they carry over every switch to AMF3 within the message */
        private final List<String> strings = new ArrayList<String>();
        private final List<Object> objects = new ArrayList<Object>();
        private final List<Object[]> traits = new ArrayList<Object[]>();

        Reader(byte[] data, int offset, int length) {
            this.in = new DataInputStream(new java.io.ByteArrayInputStream(data, offset, length));
            this.left = length;
        }

        boolean hasMore() {
            return left > 0;
        }

        /** Bytes not read yet. */
        int left() {
            return left;
        }

        int readByte() throws IOException {
            need(1);
            return in.readUnsignedByte();
        }

        int readInt() throws IOException {
            need(4);
            return in.readInt();
        }

        byte[] readBytes(int count) throws IOException {
            need(count);
            final byte[] bytes = new byte[count];
            in.readFully(bytes);
            return bytes;
        }

        /** A string with a 16-bit length and no type marker. */
        String readUtf() throws IOException {
            need(2);
            return readUtf8(in.readUnsignedShort());
        }

        /** One AMF0 value, led by its type marker. */
        Object readValue() throws IOException {
            final int marker = readByte();
            switch (marker) {
                case 0x00: need(8); return in.readDouble();
                case 0x01: return readByte() != 0;
                case 0x02: return readUtf();
                case 0x03: {
                    final Map<String, Object> map = new LinkedHashMap<String, Object>();
                    amf0Objects.add(map);
                    readProperties(map);
                    return map;
                }
                case 0x05: case 0x06: return null;
                case 0x07: {
                    need(2);
                    return amf0Objects.get(in.readUnsignedShort());
                }
                case 0x08: {
                    readInt();
                    final EcmaArray map = new EcmaArray();
                    amf0Objects.add(map);
                    readProperties(map);
                    return map;
                }
                case 0x0A: {
                    final int count = readInt();
                    final Object[] array = new Object[count];
                    amf0Objects.add(array);
                    for (int i = 0; i < count; i++) array[i] = readValue();
                    return array;
                }
                case 0x0B: {
                    need(10);
                    final double time = in.readDouble();
                    in.readShort();
                    return new Date((long) time);
                }
                case 0x0C: case 0x0F: return readUtf8(readInt());
                case 0x10: {
                    final Typed typed = new Typed(readUtf(), new LinkedHashMap<String, Object>());
                    amf0Objects.add(typed);
                    readProperties(typed.properties);
                    return typed;
                }
                case 0x11:
                    return readAmf3();
                default:
                    throw new IOException("Unsupported AMF0 marker " + marker);
            }
        }

        private void readProperties(Map<String, Object> map) throws IOException {
            for (;;) {
                final String key = readUtf();
                if (key.isEmpty()) {
                    if (readByte() != 0x09) throw new IOException("AMF0 object end expected");
                    return;
                }
                map.put(key, readValue());
            }
        }

        private Object readAmf3() throws IOException {
            final int marker = readByte();
            switch (marker) {
                case 0x00: case 0x01: return null;
                case 0x02: return Boolean.FALSE;
                case 0x03: return Boolean.TRUE;
                case 0x04: {
                    final int value = readU29();
                    return (value << 3) >> 3;
                }
                case 0x05: need(8); return in.readDouble();
                case 0x06: return readString3();
                case 0x07: case 0x0B: {
                    final int ref = readU29();
                    if ((ref & 1) == 0) return objects.get(ref >> 1);
                    final String xml = readUtf8(ref >> 1);
                    objects.add(xml);
                    return xml;
                }
                case 0x08: {
                    final int ref = readU29();
                    if ((ref & 1) == 0) return objects.get(ref >> 1);
                    need(8);
                    final Date date = new Date((long) in.readDouble());
                    objects.add(date);
                    return date;
                }
                case 0x09: {
                    final int ref = readU29();
                    if ((ref & 1) == 0) return objects.get(ref >> 1);
                    final int count = ref >> 1;
                    String key = readString3();
                    if (key.isEmpty()) {
                        final Object[] array = new Object[count];
                        objects.add(array);
                        for (int i = 0; i < count; i++) array[i] = readAmf3();
                        return array;
                    }
                    final EcmaArray map = new EcmaArray();
                    objects.add(map);
                    for (; !key.isEmpty(); key = readString3()) map.put(key, readAmf3());
                    for (int i = 0; i < count; i++) map.put(String.valueOf(i), readAmf3());
                    return map;
                }
                case 0x0A: return readObject3();
                case 0x0C: {
                    final int ref = readU29();
                    if ((ref & 1) == 0) return objects.get(ref >> 1);
                    final byte[] bytes = new byte[ref >> 1];
                    need(bytes.length);
                    in.readFully(bytes);
                    objects.add(bytes);
                    return bytes;
                }
                // Markers 0x0D to 0x11 end up here and throw. The AMF3 specification defines these
                // as the vector and dictionary types, which a full decoder reads, so this stub
                // accepts less than the whole format.
                default:
                    throw new IOException("Unsupported AMF3 marker " + marker);
            }
        }

        private Object readObject3() throws IOException {
            final int ref = readU29();
            if ((ref & 1) == 0) return objects.get(ref >> 1);
            final Object[] trait;
            if ((ref & 2) == 0) {
                trait = traits.get(ref >> 2);
            } else {
                // The AMF3 specification allows externalizable objects, whose body only the named
                // class knows how to read. This stub refuses them instead of reading them.
                if ((ref & 4) != 0) throw new IOException("Externalizable AMF3 object");
                final String[] names = new String[ref >> 4];
                final String className = readString3();
                for (int i = 0; i < names.length; i++) names[i] = readString3();
                trait = new Object[] {className, names, (ref & 8) != 0};
                traits.add(trait);
            }
            final String className = (String) trait[0];
            final Map<String, Object> map = new LinkedHashMap<String, Object>();
            final Object result = className.isEmpty() ? map : new Typed(className, map);
            objects.add(result);
            for (final String name : (String[]) trait[1]) map.put(name, readAmf3());
            if ((Boolean) trait[2]) {
                for (String key = readString3(); !key.isEmpty(); key = readString3()) map.put(key, readAmf3());
            }
            return result;
        }

        private String readString3() throws IOException {
            final int ref = readU29();
            if ((ref & 1) == 0) return strings.get(ref >> 1);
            final String value = readUtf8(ref >> 1);
            if (!value.isEmpty()) strings.add(value);
            return value;
        }

        private int readU29() throws IOException {
            int value = 0;
            for (int i = 0; i < 3; i++) {
                final int b = readByte();
                value = (value << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) return value;
            }
            return (value << 8) | readByte();
        }

        private String readUtf8(int length) throws IOException {
            need(length);
            final byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private void need(int count) throws IOException {
            if (count < 0 || count > left) throw new EOFException("AMF data ends early");
            left -= count;
        }
    }

    // -------------------------------------------------------------------------

    static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private final boolean amf3;

        /** With amf3 set, values other than null go out as AMF3 behind the AMF0 switch marker. */
        Writer(boolean amf3) {
            this.amf3 = amf3;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }

        Writer writeByte(int value) throws IOException {
            out.writeByte(value);
            return this;
        }

        Writer writeInt(int value) throws IOException {
            out.writeInt(value);
            return this;
        }

        Writer writeUtf(String value) throws IOException {
            final byte[] utf = value.getBytes(StandardCharsets.UTF_8);
            out.writeShort(utf.length);
            out.write(utf);
            return this;
        }

        /** An AMF0 string or number, whatever the encoding (command names and transaction ids). */
        Writer writeAmf0(Object value) throws IOException {
            if (value instanceof Number) {
                out.writeByte(0x00);
                out.writeDouble(((Number) value).doubleValue());
            } else {
                out.writeByte(0x02);
                writeUtf((String) value);
            }
            return this;
        }

        Writer writeValue(Object value) throws IOException {
            if (value == null) {
                out.writeByte(0x05);
            } else if (amf3 || value instanceof byte[]) {
                out.writeByte(0x11);
                writeAmf3(value);
            } else {
                writeAmf0Value(value);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        private void writeAmf0Value(Object value) throws IOException {
            if (value == null) {
                out.writeByte(0x05);
            } else if (value instanceof Number) {
                writeAmf0(value);
            } else if (value instanceof Boolean) {
                out.writeByte(0x01);
                out.writeByte((Boolean) value ? 1 : 0);
            } else if (value instanceof String) {
                final byte[] utf = ((String) value).getBytes(StandardCharsets.UTF_8);
                if (utf.length > 0xFFFF) {
                    out.writeByte(0x0C);
                    out.writeInt(utf.length);
                    out.write(utf);
                } else {
                    writeAmf0(value);
                }
            } else if (value instanceof Date) {
                out.writeByte(0x0B);
                out.writeDouble(((Date) value).getTime());
                out.writeShort(0);
            } else if (value instanceof EcmaArray) {
                out.writeByte(0x08);
                out.writeInt(((Map<String, Object>) value).size());
                writeAmf0Properties((Map<String, Object>) value);
            } else if (value instanceof Map) {
                out.writeByte(0x03);
                writeAmf0Properties((Map<String, Object>) value);
            } else if (value instanceof Typed) {
                out.writeByte(0x10);
                writeUtf(((Typed) value).className);
                writeAmf0Properties(((Typed) value).properties);
            } else if (value instanceof Object[] || value instanceof List) {
                final List<Object> list = asList(value);
                out.writeByte(0x0A);
                out.writeInt(list.size());
                for (final Object element : list) writeAmf0Value(element);
            } else if (value instanceof byte[]) {
                out.writeByte(0x11);
                writeAmf3(value);
            } else {
                throw new IOException("No AMF0 form for " + value.getClass().getName());
            }
        }

        private void writeAmf0Properties(Map<String, Object> map) throws IOException {
            for (final Map.Entry<String, Object> entry : map.entrySet()) {
                writeUtf(entry.getKey());
                writeAmf0Value(entry.getValue());
            }
            out.writeShort(0);
            out.writeByte(0x09);
        }

        @SuppressWarnings("unchecked")
        private void writeAmf3(Object value) throws IOException {
            if (value == null) {
                out.writeByte(0x01);
            } else if (value instanceof Boolean) {
                out.writeByte((Boolean) value ? 0x03 : 0x02);
            } else if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()
                    && ((Number) value).intValue() >= -(1 << 28) && ((Number) value).intValue() < (1 << 28)) {
                // whole numbers that fit go out as integers, as the Flash runtimes write them
                out.writeByte(0x04);
                writeU29(((Number) value).intValue() & 0x1FFFFFFF);
            } else if (value instanceof Number) {
                out.writeByte(0x05);
                out.writeDouble(((Number) value).doubleValue());
            } else if (value instanceof String) {
                out.writeByte(0x06);
                writeString3((String) value);
            } else if (value instanceof Date) {
                out.writeByte(0x08);
                writeU29(1);
                out.writeDouble(((Date) value).getTime());
            } else if (value instanceof EcmaArray) {
                out.writeByte(0x09);
                writeU29(1);
                for (final Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    writeString3(entry.getKey());
                    writeAmf3(entry.getValue());
                }
                writeString3("");
            } else if (value instanceof Map) {
                // anonymous dynamic object, no sealed members
                out.writeByte(0x0A);
                writeU29(0x0B);
                writeString3("");
                for (final Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    writeString3(entry.getKey());
                    writeAmf3(entry.getValue());
                }
                writeString3("");
            } else if (value instanceof Typed) {
                // typed object, every property a sealed member
                final Typed typed = (Typed) value;
                out.writeByte(0x0A);
                writeU29((typed.properties.size() << 4) | 0x03);
                writeString3(typed.className);
                for (final String name : typed.properties.keySet()) writeString3(name);
                for (final Object member : typed.properties.values()) writeAmf3(member);
            } else if (value instanceof Object[] || value instanceof List) {
                final List<Object> list = asList(value);
                out.writeByte(0x09);
                writeU29((list.size() << 1) | 1);
                writeString3("");
                for (final Object element : list) writeAmf3(element);
            } else if (value instanceof byte[]) {
                out.writeByte(0x0C);
                writeU29((((byte[]) value).length << 1) | 1);
                out.write((byte[]) value);
            } else {
                throw new IOException("No AMF3 form for " + value.getClass().getName());
            }
        }

        private void writeString3(String value) throws IOException {
            final byte[] utf = value.getBytes(StandardCharsets.UTF_8);
            writeU29((utf.length << 1) | 1);
            out.write(utf);
        }

        private void writeU29(int value) throws IOException {
            if (value < 0x80) {
                out.writeByte(value);
            } else if (value < 0x4000) {
                out.writeByte((value >> 7) | 0x80);
                out.writeByte(value & 0x7F);
            } else if (value < 0x200000) {
                out.writeByte((value >> 14) | 0x80);
                out.writeByte(((value >> 7) & 0x7F) | 0x80);
                out.writeByte(value & 0x7F);
            } else {
                out.writeByte(((value >> 22) & 0x7F) | 0x80);
                out.writeByte(((value >> 15) & 0x7F) | 0x80);
                out.writeByte(((value >> 8) & 0x7F) | 0x80);
                out.writeByte(value & 0xFF);
            }
        }

        @SuppressWarnings("unchecked")
        private static List<Object> asList(Object value) {
            return value instanceof List ? (List<Object>) value : Arrays.asList((Object[]) value);
        }
    }
}
