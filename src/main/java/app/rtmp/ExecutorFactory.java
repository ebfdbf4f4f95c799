package app.rtmp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * A single-thread executor whose daemon thread is named after name, with the client's prefix.
     */
    public static ExecutorService create(final String name) {
        return Executors.newSingleThreadExecutor(RtmpClient.createThreadFactory(name));
    }

    /**
     * Runs the tasks one at a time, in the order they were submitted, on executor; with a null
     * executor they run in the submitting thread (a task submitted by a running task runs after
     * it). Shutting the result down leaves executor running.
     */
    public static ExecutorService serial(Executor executor) {
        return new SerialExecutor(executor);
    }

    private static final class SerialExecutor extends AbstractExecutorService {

        private final Executor executor;

        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

        private boolean running;

        private boolean shutdown;

        private final Runnable drain = new Runnable() {

            @Override
            public void run() {
                drain();
            }
        };

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable command) {
            synchronized (this) {
                if (shutdown) {
                    throw new RejectedExecutionException("Executor is shut down");
                }
                tasks.add(command);
                if (running) {
                    return;
                }
                running = true;
            }
            if (executor == null) {
                drain();
            } else {
                try {
                    executor.execute(drain);
                } catch (RuntimeException e) {
                    synchronized (this) {
                        tasks.remove(command);
                        running = false;
                        notifyAll();
                    }
                    throw e;
                }
            }
        }

        /**
         * Runs queued tasks until none is left. A task that throws ends this run with its
         * exception; the tasks behind it go on in a new run on executor.
         */
        private void drain() {
            boolean emptied = false;
            try {
                while (true) {
                    Runnable task;
                    synchronized (this) {
                        task = tasks.poll();
                        if (task == null) {
                            running = false;
                            emptied = true;
                            notifyAll();
                            return;
                        }
                    }
                    task.run();
                }
            } finally {
                if (!emptied) {
                    resume();
                }
            }
        }

        private void resume() {
            if (executor != null) {
                try {
                    executor.execute(drain);
                    return;
                } catch (RuntimeException e) {
                    // the pending tasks wait for the next execute
                }
            }
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }

        @Override
        public synchronized void shutdown() {
            shutdown = true;
            notifyAll();
        }

        @Override
        public synchronized List<Runnable> shutdownNow() {
            shutdown = true;
            List<Runnable> pending = new ArrayList<Runnable>(tasks);
            tasks.clear();
            notifyAll();
            return pending;
        }

        @Override
        public synchronized boolean isShutdown() {
            return shutdown;
        }

        @Override
        public synchronized boolean isTerminated() {
            return shutdown && !running && tasks.isEmpty();
        }

        @Override
        public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            while (!isTerminated()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
            return true;
        }
    }
}
