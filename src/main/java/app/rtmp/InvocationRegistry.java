package app.rtmp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transaction ids for invocations and the invocations waiting for their reply, by id. Ids start at
 * 1, so the first invocation of a connection, connect, gets 1.
 */
public final class InvocationRegistry {

    private final AtomicInteger lastId = new AtomicInteger(0);

    private final Map<Integer, PendingInvocation> pending;

    public InvocationRegistry(int capacity) {
        this.pending = new HashMap<Integer, PendingInvocation>(capacity);
    }

    public int nextId() {
        return this.lastId.incrementAndGet();
    }

    public synchronized void register(PendingInvocation invocation) {
        this.pending.put(invocation.invocation.transactionId, invocation);
    }

    /**
     * Removes and returns the invocation that the reply answers, by transaction id; null when none
     * waits.
     */
    public synchronized PendingInvocation take(CommandMessage reply) {
        return this.pending.remove(reply.transactionId);
    }

    public synchronized int size() {
        return this.pending.size();
    }

    public synchronized void clear() {
        this.pending.clear();
    }
}
