package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Provides mechanisms for invoking objects's methods given their names.
 * 
 * @see IMethodInvoker
 */
public final class ClassMethodInvoker implements IMethodInvoker {

    /** base class for invokers */
    public class Invoker {

        /**
         * Invokes a method.
         *
         * @param instance
         *            the object to invoke the method upon
         * @param args
         *            method parameters
         * @return method result
         * @throws Exception
         */
        public Object invoke(final Object instance, final Object[] args) throws Exception {
            return null;
        }

    }


    private final Executor        executor;

    private final Map<String, Invoker> invokers;



    /**
     * A null executor makes every invocation run on the calling thread.
     */
    public ClassMethodInvoker(final Executor executor) {
        this.executor = executor;
        this.invokers = new HashMap<String, Invoker>(8);
    }

    /**
     * Registers the invoker that runs the method of the given name.
     */
    public void addInvoker(final String methodName, final Invoker invoker) {
        this.invokers.put(methodName, invoker);
    }

    @Override
    public void invoke(
            final Object target,
            final String methodName,
            final ICallback callback,
            final Object... args) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Lookup is by name only, so one invoker serves every argument list passed under
                // that name.
                final Invoker invoker = invokers.get(methodName);
                if (invoker == null) {
                    if (callback != null) {
                        callback.onException(new Exception("The method doesn't exist!"));
                    }
                    return;
                }

                try {
                    final Object result = invoker.invoke(target, args);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            }
        };
        // Without an executor the callback fires before invoke returns. With one, invoke returns
        // first and the callback runs on the executor's thread.
        if (executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }

}
