package rtmp;

import com.quanoria.uv.amf.ClassObject;

/**
 * Equality of AMF typed objects.
 */
public final class ClassObjectEquality {

    private ClassObjectEquality() {
    }

    /**
     * Two class objects are equal when their class names and their property values are equal.
     */
    public static boolean isEqual(final ClassObject lhs, final ClassObject rhs) {
        return equal(lhs.className, rhs.className) && equal(lhs.propertyValues, rhs.propertyValues);
    }

    private static boolean equal(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
