package com.quanoria.uv.invoker;

/**
 * Invokes a target's method given its name.
 */
public interface IMethodInvoker {

    /**
     * Invokes the method name of target with args; the outcome goes to callback when it is not
     * null.
     */
    void invoke(Object target, String name, ICallback callback, Object... args);

    /**
     * Receives the outcome of an invocation.
     */
    interface ICallback {

        void onResult(Object result);

        void onException(Exception ex);
    }
}
