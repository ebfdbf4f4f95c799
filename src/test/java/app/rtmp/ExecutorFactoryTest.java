package app.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutorFactoryTest {

    @Test
    void serialRunsOneAtATimeInSubmissionOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            ExecutorService serial = ExecutorFactory.serial(pool);
            final List<Integer> order = new ArrayList<Integer>();
            final AtomicInteger active = new AtomicInteger();
            final AtomicInteger maxActive = new AtomicInteger();
            for (int i = 0; i < 40; i++) {
                final int n = i;
                serial.execute(new Runnable() {
                    public void run() {
                        maxActive.set(Math.max(maxActive.get(), active.incrementAndGet()));
                        ThreadUtils.sleep(n % 3);
                        synchronized (order) {
                            order.add(n);
                        }
                        active.decrementAndGet();
                    }
                });
            }
            serial.shutdown();
            assertTrue(serial.awaitTermination(10, TimeUnit.SECONDS));
            assertEquals(1, maxActive.get());
            assertEquals(40, order.size());
            for (int i = 0; i < 40; i++) {
                assertEquals(i, (int) order.get(i));
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void serialWithoutExecutorRunsInlineInTheCaller() {
        final ExecutorService serial = ExecutorFactory.serial(null);
        final Thread caller = Thread.currentThread();
        final List<String> log = new ArrayList<String>();
        serial.execute(new Runnable() {
            public void run() {
                assertEquals(caller, Thread.currentThread());
                log.add("outer start");
                serial.execute(new Runnable() {
                    public void run() {
                        log.add("nested");
                    }
                });
                log.add("outer end");
            }
        });
        log.add("returned");
        assertEquals(Arrays.asList("outer start", "outer end", "nested", "returned"), log);
    }
}
