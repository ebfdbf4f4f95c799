/*
 * Invokes a method chosen by name on a target object through reflection, running the call on the
 * executor or, when none is set, on the calling thread. Each '|' in the name becomes '_', and the
 * public methods of the target's class with that exact name are gathered. A single candidate is
 * called without any type check. Several candidates are narrowed to the first whose parameter
 * count and types accept the arguments, with mapPrimitive and widens judging primitive parameters.
 * Results and every exception, including a missing method, go to the callback, or are dropped when
 * the callback is null.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Provides mechanism for invoking objects's methods given their names via
 * reflection. A '|' in the method name is replaced with '_'. The suffix is
 * only used in error messages.
 */
public final class MethodInvoker implements IMethodInvoker {

    /**
     * Appended to the target's simple class name in the not-found message, so a class Foo with the
     * default suffix reads "Foo.client() class".
     */
    private final String                  suffix;

    /**
     * Built once per instance by createPrimitiveMap and only read afterwards.
     */
    private final Map<Class, Class>       typeMap;

    /**
     * When null, invoke runs the call on the calling thread before returning.
     */
    private final Executor                executor;



    public MethodInvoker() {
        this(null, ".client()");
    }

    public MethodInvoker(final String suffix) {
        this(null, suffix);
    }

    public MethodInvoker(final Executor executor, final String suffix) {
        this.suffix = suffix;
        this.executor = executor;
        this.typeMap = createPrimitiveMap();
    }

    @Override
    public void invoke(
            final Object target,
            final String name,
            final ICallback callback,
            final Object... args) {
        // Only the name used for lookup changes, e.g. "get|item" becomes "get_item"; the not-found
        // message shows both forms.
        final String methodName = name.indexOf('|') < 0 ? name : name.replace('|', '_');
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Method refMethod;
                    // getMethods includes inherited public methods; a null target fails here with
                    // a NullPointerException that the catch below passes to the callback.
                    final List<Method> methods = findMethodsByName(target.getClass().getMethods(), methodName);
                    switch (methods.size()) {
                        case 0:
                            final String simpleName = target.getClass().getSimpleName();
                            throw new NoSuchMethodException("Method '"
                                                            + name
                                                            + "' is not found in the "
                                                            + simpleName
                                                            + suffix
                                                            + " class. Please define method '"
                                                            + methodName
                                                            + "' in the "
                                                            + simpleName
                                                            + suffix
                                                            + " class that accepts parameters "
                                                            + Arrays.toString(args));
                        case 1:
                            final Method method = methods.get(0);
                            final Class[] parameterTypes = method.getParameterTypes();
                            // Lets invoke pass the access check on a public method whose declaring
                            // class is not itself public.
                            method.setAccessible(true);

                            final Object result;
                            // a single Object[] parameter receives all arguments as one array
                            if (parameterTypes.length == 1 && parameterTypes[0] == Object[].class) {
                                result = method.invoke(target, new Object[] { args });
                            } else {
                                // Argument types are left to Method.invoke, which throws
                                // IllegalArgumentException on a mismatch; an exception thrown by
                                // the method itself arrives wrapped in InvocationTargetException,
                                // and both reach the callback.
                                result = method.invoke(target, args);
                            }
                            if (callback != null) {
                                callback.onResult(result);
                            }
                            break;
                        default:
                            refMethod = null;
                            // The first overload that matches wins, in the order getMethods
                            // returns them, which the JDK leaves unspecified.
                            for (final Method refMethod2 : methods) {
                                final Class[] refParameterTypes = refMethod2.getParameterTypes();
                                // No varargs spreading here: an overload is only considered when
                                // its parameter count equals the number of arguments.
                                if (refParameterTypes.length != args.length)
                                    continue;

                                boolean refMatch = true;
                                for (int j = 0; j < args.length; j++) {
                                    final Object arg = args[j];
                                    // A null argument matches any parameter type. Primitive
                                    // parameters are compared through mapPrimitive, so an int
                                    // parameter accepts a Number argument that Method.invoke
                                    // widens to int: an Integer, not a Double or a Long.
                                    refMatch = arg == null || mapPrimitive(refParameterTypes[j]).isAssignableFrom(arg.getClass()) && widens(refParameterTypes[j], arg);
                                    if (!refMatch)
                                        break;
                                }
                                if (refMatch) {
                                    refMethod = refMethod2;
                                    break;
                                }
                            }

                            if (refMethod == null)
                                throw new NoSuchMethodException("Method '"
                                                                + methodName
                                                                + "' has different signature in the "
                                                                + target.getClass());

                            refMethod.setAccessible(true);
                            // Unlike the single-method case, an Object[] parameter gets no special
                            // wrapping here.
                            final Object result2 = refMethod.invoke(target, args);
                            if (callback != null) {
                                callback.onResult(result2);
                            }
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            }

        };

        // With no executor the callback runs before invoke returns.
        if (executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }

    /**
     * Non-primitive types come back unchanged, so for them only isAssignableFrom decides.
     */
    private Class mapPrimitive(final Class primitive) {
        final Class mapped = typeMap.get(primitive);
        return mapped == null
                              ? primitive
                              : mapped;
    }

    /**
     * Whether Method.invoke takes arg for a parameter of the given type: for a primitive, by
     * unboxing and a widening conversion only, as Array.set does.
     */
    private static boolean widens(final Class type, final Object arg) {
        try {
            // A one-element array of the parameter type is the test: Array.set throws
            // IllegalArgumentException when the value cannot be unboxed and widened into it, e.g.
            // a Float for a long parameter, while an Integer for a long parameter is stored.
            Array.set(Array.newInstance(type, 1), 0, arg);
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Numeric primitives map to Number rather than to their own wrappers, so that an Integer
     * reaches a double parameter; widens then refuses a Long for a short parameter. A char takes
     * a Character.
     */
    private Map<Class, Class> createPrimitiveMap() {
        // Capacity 32 holds the eight primitive entries without rehashing.
        final Map<Class, Class> map = new HashMap<Class, Class>(32);
        map.put(boolean.class, Boolean.class);
        map.put(char.class, Character.class);
        map.put(byte.class, Number.class);
        map.put(short.class, Number.class);
        map.put(int.class, Number.class);
        map.put(long.class, Number.class);
        map.put(float.class, Number.class);
        map.put(double.class, Number.class);
        return map;
    }

    /**
     * Case-sensitive exact match; the list keeps the order of the given array.
     */
    private static List<Method> findMethodsByName(final Method[] methods, final String name) {
        final List<Method> list = new ArrayList<Method>(methods.length);
        for (final Method method : methods) {
            if (name.equals(method.getName())) {
                list.add(method);
            }
        }
        return list;
    }

}
