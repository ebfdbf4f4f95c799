/*
 * Exercises the three invoker implementations by calling methods of Client by name through
 * IMethodInvoker.invoke and collecting the answer in an Outcome callback. call blocks on the
 * Outcome's latch for up to five seconds, so each assertion sees a finished result or exception.
 * Outcome also records the name of the thread that delivered it, which shows whether the shared
 * single-thread executor, whose thread is named invoker-thread, ran the call; the executor is shut
 * down after each test.
 */
package com.quanoria.uv.invoker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.invoker.support.ClassMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;
import com.quanoria.uv.invoker.support.PublicMethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MethodInvokersTest {

    /** A client object as a user writes it: a package-private class outside the invokers' package. */
    static class Client {
        /**
         * Two add overloads: two Integers resolve to the int one (2 + 3 gives 5), two Strings to
         * the String one, and a lone Boolean to neither.
         */
        public int add(int a, int b) {
            return a + b;
        }

        public String add(String a, String b) {
            return a + b;
        }

        // declared in this order, HotSpot's getMethods lists half(int) first
        public double half(double a) {
            return a / 2;
        }

        public int half(int a) {
            return a / 2;
        }

        /**
         * MethodInvoker packs the arguments 1 and "x" into this single Object[] parameter, and the
         * same contents come back.
         */
        public Object[] all(Object[] args) {
            return args;
        }

        /**
         * The exception reaches the callback wrapped: MethodInvoker and PublicMethodInvoker report
         * it as the cause.
         */
        public void fail_now() {
            throw new IllegalStateException("failed");
        }
    }

    /**
     * The fields are written on the delivering thread and read after await; the latch's countDown
     * and await order those writes before the reads.
     */
    static final class Outcome implements IMethodInvoker.ICallback {
        final CountDownLatch done = new CountDownLatch(1);
        Object result;
        Exception exception;
        String thread;

        @Override
        public void onResult(Object result) {
            this.result = result;
            finish();
        }

        @Override
        public void onException(Exception ex) {
            this.exception = ex;
            finish();
        }

        private void finish() {
            // The thread name is recorded before countDown, so it is already set when await
            // returns.
            thread = Thread.currentThread().getName();
            done.countDown();
        }
    }

    /**
     * The thread name lets the tests tell calls run on this executor from calls run directly.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "invoker-thread"));

    @AfterEach
    void stop() {
        // shutdownNow after each test stops the executor's thread.
        executor.shutdownNow();
    }

    static Outcome call(IMethodInvoker invoker, String name, Object... args) throws InterruptedException {
        Outcome o = new Outcome();
        // A fresh Client for every call; the assertion fails if no callback arrives within five
        // seconds.
        invoker.invoke(new Client(), name, o, args);
        assertTrue(o.done.await(5, TimeUnit.SECONDS));
        return o;
    }

    @Test
    void methodInvoker() throws Exception {
        MethodInvoker invoker = new MethodInvoker();
        assertEquals(5, call(invoker, "add", 2, 3).result);
        assertEquals("ab", call(invoker, "add", "a", "b").result);
        assertArrayEquals(new Object[] { 1, "x" }, (Object[]) call(invoker, "all", 1, "x").result);
        // With no matching overload the failure comes back through onException as
        // NoSuchMethodException.
        assertTrue(call(invoker, "add", true).exception instanceof NoSuchMethodException);
        // a number that is not whole, as AMF decodes it, goes to the overload that takes it
        assertEquals(1.25, call(invoker, "half", 2.5).result);
        Exception e = call(invoker, "fail|now").exception; // '|' stands for '_'
        assertTrue(e instanceof InvocationTargetException && e.getCause() instanceof IllegalStateException, String.valueOf(e));

        // Given an executor, the call and its callback run on invoker-thread.
        Outcome o = call(new MethodInvoker(executor, ".client()"), "add", "c", "d");
        assertEquals(Arrays.asList("cd", "invoker-thread"), Arrays.asList(o.result, o.thread));
    }

    @Test
    void publicMethodInvoker() throws Exception {
        PublicMethodInvoker invoker = new PublicMethodInvoker(executor, Client.class);
        // The single argument is the array {7}, which this invoker passes as all's parameter, so
        // {7} comes back.
        Outcome o = call(invoker, "all", new Object[] { new Object[] { 7 } });
        assertArrayEquals(new Object[] { 7 }, (Object[]) o.result);
        assertEquals("invoker-thread", o.thread);
        assertTrue(call(invoker, "fail_now").exception.getCause() instanceof IllegalStateException);
    }

    @Test
    void classMethodInvoker() throws Exception {
        ClassMethodInvoker invoker = new ClassMethodInvoker(executor);
        invoker.addInvoker("fail", invoker.new Invoker() {
            @Override
            public Object invoke(Object instance, Object[] args) {
                throw new IllegalStateException("failed");
            }
        });
        Outcome o = call(invoker, "fail");
        assertEquals("invoker-thread", o.thread);
        // Unlike with the two invokers above, the Invoker's exception arrives unwrapped.
        assertTrue(o.exception instanceof IllegalStateException);
        // without a callback, as a shared object's send message calls it, a missing method is skipped
        new ClassMethodInvoker(null).invoke(new Client(), "missing", null);
    }

}
