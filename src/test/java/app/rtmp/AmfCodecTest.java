/*
 * Checks the AMF0 and AMF3 codec in both directions against fixed byte sequences. Helpers build
 * the bytes from hex-and-text notation, then encode or decode with a fresh AmfContext each time.
 * Most values are decoded from the expected bytes and compared with equals, then encoded and
 * compared byte for byte, so a change in either direction fails. Shared instances check the
 * reference tables, and malformed input must raise IOException.
 */
package app.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** AMF0 and AMF3 values against bytes written from the AMF0 and AMF3 specifications. */
class AmfCodecTest {

    /** Hex bytes; a token starting with ' is ASCII text. */
    static byte[] h(String spec) {
        // The spec is trimmed and split on runs of spaces, so a text token cannot contain a space.
        // For example, "02 00 03 'abc" yields six bytes: three hex bytes, then the three
        // characters.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final String token : spec.trim().split(" +")) {
            if (token.startsWith("'")) {
                // A text token skips its leading quote and writes the rest as UTF-8.
                out.write(token.getBytes(AmfEncoder.UTF8), 1, token.length() - 1);
            } else {
                // A hex token such as "3F" parses to 0..255, and write keeps the low 8 bits.
                out.write(Integer.parseInt(token, 16));
            }
        }
        return out.toByteArray();
    }

    static byte[] encode(Object value, ObjectEncoding encoding) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new context per call keeps reference tables from leaking from one case into the next.
        AmfEncoder.encode(new DataOutputStream(out), value, new AmfContext(), encoding);
        return out.toByteArray();
    }

    static Object decode(byte[] bytes) throws IOException {
        // A null creator leaves typed objects as ClassObject, which is what the class-name cases
        // compare against.
        return AmfDecoder.decode(new ByteArrayInputStream(bytes), new AmfContext(), null);
    }

    /**
     * The caller picks the map type because an OrderedMap and a LinkedHashMap encode differently,
     * as the expected bytes below show. An odd number of keyValues throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Map<String, Object> map, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The byte spec is passed as the message, so a failure names its case.
     */
    private static void assertBothWays(Object value, ObjectEncoding encoding, String bytes) throws IOException {
        assertEquals(value, decode(h(bytes)), bytes);
        assertArrayEquals(h(bytes), encode(value, encoding), bytes);
    }

    @Test
    void amf0TypesFollowTheSpecification() throws IOException {
        // The Integer 1 is written as an AMF0 double. Decoding gives back a value equal to Integer
        // 1, so whole numbers come back as Integer, while the 1.5 check below stays Double.
        assertBothWays(1, null, "00 3F F0 00 00 00 00 00 00");
        assertBothWays(Math.PI, null, "00 40 09 21 FB 54 44 2D 18");
        assertBothWays(true, null, "01 01");
        assertBothWays("abc", null, "02 00 03 'abc");
        assertBothWays(null, null, "05");
        assertBothWays(map(new LinkedHashMap<String, Object>(), "a", 1), null, "03 00 01 'a 00 3F F0 00 00 00 00 00 00 00 00 09");
        assertBothWays(map(new OrderedMap<String, Object>(), "a", "b"), null, "08 00 00 00 01 00 01 'a 02 00 01 'b 00 00 09");
        assertBothWays(Arrays.asList(null, false), null, "0A 00 00 00 02 05 01 00");
        assertBothWays(new Date(1000), null, "0B 40 8F 40 00 00 00 00 00 00 00");
        assertBothWays(new ClassObject("C", map(new LinkedHashMap<String, Object>(), "x", "y")), null,
                "10 00 01 'C 00 01 'x 02 00 01 'y 00 00 09");

        // 70000 characters exceed the 65535 that a 2-byte length allows, so the long-string form
        // with a 4-byte length is used: 1 marker plus 4 length bytes plus 70000 characters, where
        // 70000 = 0x00011170.
        final char[] chars = new char[70000];
        Arrays.fill(chars, 'z');
        final byte[] longString = encode(new String(chars), null);
        assertArrayEquals(h("0C 00 01 11 70 'zz"), Arrays.copyOf(longString, 7));
        assertEquals(5 + 70000, longString.length);

        // These markers are decode-only here: undefined gives null, and a long string or XML
        // document gives a plain String.
        assertNull(decode(h("06")));
        assertEquals("abc", decode(h("0C 00 00 00 03 'abc")));
        assertEquals("<a/>", decode(h("0F 00 00 00 04 '<a/>")));
        assertEquals(Double.valueOf(1.5), decode(h("00 3F F8 00 00 00 00 00 00")));

        // index 0 is the strict array itself, index 1 the object inside it
        final List<?> list = (List<?>) decode(h("0A 00 00 00 03 03 00 00 09 07 00 01 07 00 00"));
        // Reference 00 01 resolves to the object and 00 00 to the list itself. That only works if
        // the decoder registers the strict array before it reads the elements.
        assertSame(list.get(0), list.get(1));
        assertSame(list, list.get(2));
        final Map<String, Object> shared = new LinkedHashMap<String, Object>();
        // On encode, the second map is written as a reference to index 1, because the enclosing
        // list already holds index 0.
        assertArrayEquals(h("0A 00 00 00 02 03 00 00 09 07 00 01"), encode(Arrays.asList(shared, shared), null));
    }

    @Test
    void amf3TypesFollowTheSpecification() throws IOException {
        // U29 edges: 1, 2, 3 and 4 bytes, and the signed 29-bit range
        assertBothWays(Arrays.asList(127, 128, 0x1FFFFF, 0x200000, 0x0FFFFFFF, -0x10000000, -1), ObjectEncoding.AMF3,
                "11 09 0F 01 04 7F 04 81 00 04 FF FF 7F 04 80 C0 80 00 04 BF FF FF FF 04 C0 80 80 00 04 FF FF FF FF");
        // outside the range: double
        final String outside = "11 09 05 01 05 41 B0 00 00 00 00 00 00 05 C1 B0 00 00 01 00 00 00";
        // 0x10000000 is one past the U29 maximum 0x0FFFFFFF, and -0x10000001 is one below the
        // minimum, so both fall back to doubles.
        assertArrayEquals(h(outside), encode(Arrays.asList(0x10000000, -0x10000001L), ObjectEncoding.AMF3));
        // Unlike AMF0, AMF3 doubles decode as Double even when whole, so the expected list uses
        // 268435456.0.
        assertEquals(Arrays.asList(268435456.0, -268435457.0), decode(h(outside)));

        // string table: the second "abc" is reference 0, the empty string is never a reference
        assertBothWays(Arrays.asList("abc", "abc", ""), ObjectEncoding.AMF3, "11 09 07 01 06 07 'abc 06 00 06 01");
        // object table: index 0 is the outer array, the dynamic object is reference 1
        final Map<String, Object> m = map(new LinkedHashMap<String, Object>(), "a", "b");
        final byte[] twice = h("11 09 05 01 0A 0B 01 03 'a 06 03 'b 01 0A 02");
        assertArrayEquals(twice, encode(Arrays.asList(m, m), ObjectEncoding.AMF3));
        // A reference decodes to the same instance, so sharing in the list survives the round
        // trip.
        final List<?> decoded = (List<?>) decode(twice);
        assertEquals(m, decoded.get(0));
        assertSame(decoded.get(0), decoded.get(1));
        // traits table: the second typed object refers to the traits of the first
        assertBothWays(Arrays.asList(new ClassObject("C", map(new LinkedHashMap<String, Object>(), "x", 1)),
                        new ClassObject("C", map(new LinkedHashMap<String, Object>(), "x", 2))), ObjectEncoding.AMF3,
                "11 09 05 01 0A 13 03 'C 03 'x 04 01 0A 01 04 02");
        // An OrderedMap becomes an AMF3 array with only associative entries, and a LinkedHashMap
        // becomes a dynamic anonymous object; a null value stays as an explicit entry.
        assertBothWays(map(new OrderedMap<String, Object>(), "a", true), ObjectEncoding.AMF3, "11 09 01 03 'a 03 01");
        assertBothWays(map(new LinkedHashMap<String, Object>(), "n", null), ObjectEncoding.AMF3, "11 0A 0B 01 03 'n 01 01");
        assertBothWays(new Date(1000), ObjectEncoding.AMF3, "11 08 01 40 8F 40 00 00 00 00 00");
        // A byte[] always takes the AMF3 byte-array form behind the switch marker, even when no
        // AMF3 encoding is asked for.
        assertArrayEquals(h("11 0C 07 01 02 03"), encode(new byte[] { 1, 2, 3 }, ObjectEncoding.AMF3));
        assertArrayEquals(h("11 0C 07 01 02 03"), encode(new byte[] { 1, 2, 3 }, null));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) decode(h("11 0C 07 01 02 03")));
        // simple values stay AMF0 in AMF3 mode
        assertArrayEquals(h("02 00 01 'a"), encode("a", ObjectEncoding.AMF3));

        // Both AMF3 undefined and null decode to null.
        assertNull(decode(h("11 00")));
        assertNull(decode(h("11 01")));
        assertEquals(false, decode(h("11 02")));
        assertEquals(true, decode(h("11 03")));
        assertEquals(1.5, decode(h("11 05 3F F8 00 00 00 00 00 00")));
        assertEquals("abc", decode(h("11 06 07 'abc")));
        assertEquals("<a/>", decode(h("11 0B 09 '<a/>")));
        // A dense element is added after the associative entries under its index as a string key,
        // so "b" at index 0 becomes key "0".
        assertEquals(map(new OrderedMap<String, Object>(), "a", 1, "0", "b"), decode(h("11 09 03 03 'a 04 01 01 06 03 'b")));
        // One sealed member is followed by dynamic members, and both kinds go into the same
        // property map.
        assertEquals(new ClassObject("D", map(new LinkedHashMap<String, Object>(), "s", 1, "d", 2)),
                decode(h("11 0A 1B 03 'D 03 's 04 01 03 'd 04 02 01")));
    }

    @Test
    void malformedInputFails() {
        // These cases include truncated values, lengths that run past the end, unknown markers and
        // references to table entries that do not exist. Each must throw IOException rather than
        // return a partial value.
        for (final String bytes : new String[] {
                "02 00 05 'ab", "00 3F F0", "12", "07 00 00", "03 00 01 'a 09", "0A 00 00 00 02 05",
                "0C FF FF FF FF", "11 06 02", "11 0A 07 01", "11 0A 05", "11 04 81", "11 09 02", "11 0D" }) {
            assertThrows(IOException.class, () -> decode(h(bytes)), bytes);
        }
        // Values with no AMF form fail on encode, whether at top level or nested inside a map.
        assertThrows(IOException.class, () -> encode(new Object(), null));
        assertThrows(IOException.class, () -> encode(Collections.singletonMap("t", new Thread()), ObjectEncoding.AMF3));
    }
}
