package app.rtmp;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns decoded command values into what the client hands on: status maps and argument arrays.
 */
public final class AmfConverter {

    public static final Object[] EMPTY_ARGS = new Object[0];

    private AmfConverter() {
    }

    /**
     * The first Map in x: x itself, for a CommandMessage its args then its arg, for an Object[] its
     * elements; an empty map when there is none.
     */
    public static Map<String, Object> toMap(Object x) {
        final Map<String, Object> map = findMap(x);
        return map == null ? new HashMap<String, Object>() : map;
    }

    /**
     * The arguments for a method invocation: null gives none, an Object[] is used as is, one value
     * gives a one-element array.
     */
    public static Object[] toArgs(Object args) {
        if (args == null) {
            return EMPTY_ARGS;
        }
        return args instanceof Object[] ? (Object[]) args : new Object[] { args };
    }

    /**
     * arg followed by the arguments of args; none when both are null.
     */
    public static Object[] toArray(Object arg, Object args) {
        final Object[] rest = toArgs(args);
        if (arg == null && rest.length == 0) {
            return EMPTY_ARGS;
        }
        final Object[] array = new Object[rest.length + 1];
        array[0] = arg;
        System.arraycopy(rest, 0, array, 1, rest.length);
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findMap(Object x) {
        if (x instanceof Map) {
            return (Map<String, Object>) x;
        }
        if (x instanceof CommandMessage) {
            final Map<String, Object> map = findMap(((CommandMessage) x).args);
            return map != null ? map : findMap(((CommandMessage) x).arg);
        }
        if (x instanceof Object[]) {
            for (final Object element : (Object[]) x) {
                if (element instanceof Map) {
                    return (Map<String, Object>) element;
                }
            }
        }
        return null;
    }
}
