package app.rtmp;

import java.util.LinkedHashMap;

/**
 * A map that iterates in insertion order.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public OrderedMap() {
        super();
    }

    public OrderedMap(int initialCapacity) {
        super(initialCapacity);
    }
}
