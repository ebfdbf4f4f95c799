package app.rtmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reference tables of one AMF message: AMF0 objects, and the AMF3 strings, objects and traits.
 * The AMF3 tables carry over every switch to AMF3 within the message.
 */
public final class AmfContext {

    /** AMF0 objects, typed objects, ECMA and strict arrays, in the order they began. */
    final List<Object> objects = new ArrayList<Object>();
    final Map<Object, Integer> objectIds = new IdentityHashMap<Object, Integer>();

    /** AMF3 non-empty strings. */
    final List<String> strings = new ArrayList<String>();
    final Map<String, Integer> stringIds = new HashMap<String, Integer>();

    /** AMF3 objects, arrays, dates, XML and byte arrays. */
    final List<Object> objects3 = new ArrayList<Object>();
    final Map<Object, Integer> objectIds3 = new IdentityHashMap<Object, Integer>();

    /** AMF3 traits; the encoder keys them by class name, dynamic flag and member names. */
    final List<Traits> traits = new ArrayList<Traits>();
    final Map<List<Object>, Integer> traitsIds = new HashMap<List<Object>, Integer>();

    static final class Traits {
        final String className;
        final boolean dynamic;
        final String[] members;

        Traits(String className, boolean dynamic, String[] members) {
            this.className = className;
            this.dynamic = dynamic;
            this.members = members;
        }
    }
}
