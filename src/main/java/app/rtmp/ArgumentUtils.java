/*
 * Helpers that reshape RPC argument arrays and format shared-object names as a bracketed list.
 */
package app.rtmp;

import java.util.List;

public final class ArgumentUtils {
    /**
     * A non-array is wrapped unchanged. An array is copied and its elements 1 and 2 are multiplied
     * by 1000, so {"x", 2, 1.5} becomes {"x", 2000, 1500.0} and the caller's array is left
     * untouched.
     */
    public static Object[] normalizeArgs(Object arguments) {
        if (!(arguments instanceof Object[])) {
            return new Object[]{arguments};
        } else {
            Object[] oldArgs = (Object[])arguments;
            Object[] args = new Object[oldArgs.length];
            for (int i = 0; i < args.length; ++i) {
                args[i] = oldArgs[i];
            }
            ArgumentUtils.scaleArg(args, 1, 1000);
            ArgumentUtils.scaleArg(args, 2, 1000);
            return args;
        }
    }

    /**
     * Integers stay int and wrap silently on overflow, while any other Number becomes a Double.
     * Non-numbers and indexes past the end are left as they are.
     */
    public static void scaleArg(Object[] args, int num, int ratio) {
        if (args.length <= num) {
            return;
        }
        if (args[num] instanceof Integer) {
            int val = (Integer)args[num];
            args[num] = val * ratio;
        } else if (args[num] instanceof Number) {
            double val = ((Number)args[num]).doubleValue();
            args[num] = val * ratio;
        }
    }

    /**
     * Drops the first element. With exactly two elements the remaining one is returned bare rather
     * than in an array, one element gives an empty array, and an empty array throws
     * NegativeArraySizeException.
     */
    public static Object shiftArgs(Object[] args) {
        Object[] output;
        if (args.length == 2) {
            return args[1];
        }
        output = new Object[args.length - 1];
        for (int i = 0; i < output.length; ++i) {
            output[i] = args[i + 1];
        }
        return output;
    }

    /**
     * Produces for example "[a, b]", or "[]" for an empty list.
     */
    public static String describeSharedObjects(List<SharedObjectSession> sharedObjects) {
        SharedObjectSession[] sobs = sharedObjects.toArray(new SharedObjectSession[sharedObjects.size()]);
        StringBuilder describe = new StringBuilder(1024);
        describe.append("[");
        for (int i = 0; i < sobs.length; ++i) {
            describe.append(sobs[i].getName());
            if (i < sobs.length - 1) {
                describe.append(", ");
            }
        }
        describe.append("]");
        return describe.toString();
    }
}
