/*
 * Invokes methods by name through a table built once in the constructor from the public methods of
 * a given class, leaving out those annotated with PrivateMethod. Because the table is keyed by
 * name alone, overloads overwrite each other, and only the one stored last, in the JDK's
 * unspecified getMethods order, is callable. Each call runs on the executor or, when it is null,
 * on the calling thread, and its result or exception goes to the callback if one is given.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Provides mechanism for invoking objects's methods given their names. The
 * invocable methods are the public methods of the specified class that are
 * not annotated with {@link PrivateMethod}.
 * 
 * @see MethodInvoker
 */
public final class PublicMethodInvoker implements IMethodInvoker {

    /**
     * Holds one reflected method; the object it runs on is supplied per call and is not checked
     * against the class the table was built from.
     */
    final class MethodHandler {

        private final Method method;



        public MethodHandler(final Method method) {
            this.method = method;
        }

        /**
         * A mismatched instance or argument list makes Method.invoke throw
         * IllegalArgumentException, which the caller's catch forwards to the callback.
         */
        public Object invoke(final Object instance, final Object... args) throws Exception {
            return this.method.invoke(instance, args);
        }

    }


    private final Executor                executor;

    private final Map<String, MethodHandler> handlers;



    public PublicMethodInvoker(final Executor executor, final Class clazz) {
        this.executor = executor;
        this.handlers = new HashMap<String, MethodHandler>(16);
        for (final Method method : clazz.getMethods()) {
            if (method.getAnnotation(PrivateMethod.class) == null) {
                // Set once at construction, so public methods of a non-public class pass the
                // access check on every later call.
                method.setAccessible(true);
                handlers.put(method.getName(), new MethodHandler(method));
            }
        }
    }

    /**
     * Constructs a method invoker that runs the invocations on the calling
     * thread.
     *
     * @param clazz
     *            the class whose public methods will be invoked
     */
    public PublicMethodInvoker(final Class clazz) {
        this(null, clazz);
    }

    @Override
    public void invoke(
            final Object object,
            final String methodName,
            final ICallback callback,
            final Object... args) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Lookup uses the exact name given; no characters are replaced.
                final MethodHandler handler = handlers.get(methodName);
                if (handler == null) {
                    // A missing method with no callback is ignored silently.
                    if (callback == null) {
                        return;
                    }
                    final String simpleName = object.getClass().getSimpleName();
                    callback.onException(new NoSuchMethodException("Method '"
                                                                   + methodName
                                                                   + "' is not found in the "
                                                                   + simpleName
                                                                   + " class. Please define method '"
                                                                   + methodName
                                                                   + "' in the "
                                                                   + simpleName
                                                                   + " class that accepts parameters "
                                                                   + Arrays.toString(args)));
                } else {
                    try {
                        final Object result = handler.invoke(object, args);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    } catch (final Exception e) {
                        if (callback != null) {
                            callback.onException(e);
                        }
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

}
