/*
 * Tests shared objects end to end and at the session level. The first test connects two clients
 * with different object encodings to one "room" on a local server. It follows property changes,
 * sends, a clear and the closes through each client's sync lists, its data and the server's user
 * count. The second drives a SharedObjectSession directly: a thread that flushes in a loop races
 * 200000 queued method sends, and then a method event is applied to a session that has no client
 * object.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.rtmp.Message;
import app.rtmp.RtmpListeners;
import app.rtmp.SharedObjectSession;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;
import com.quanoria.uv.invoker.support.PublicMethodInvoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import standin.RtmpServerStandIn;

/**
 * Against the RTMP application server stand-in, which keeps the shared objects of each
 * application: two clients of one shared object.
 */
class SharedObjectTest {

    /** The sync lists a shared object reports, flattened. */
    static final class Syncs implements ISharedObject.IListener {
        /**
         * Filled by sync callbacks while the test polls, hence copy-on-write.
         */
        final List<ISharedObject.Change> changes = new CopyOnWriteArrayList<ISharedObject.Change>();

        public void onNetStatus(final ISharedObject sharedObject, final Map<String, Object> info) {}
        public void onSync(final ISharedObject sharedObject, final List<ISharedObject.Change> changeList) { changes.addAll(changeList); }

        /**
         * Polls for up to 10 s through waitFor, then searches again to return the match; the
         * earliest matching change in arrival order wins.
         */
        ISharedObject.Change await(final int code, final String name, final Object newValue) {
            final String what = "change " + code + " " + name + "=" + newValue;
            Nginx.waitFor(what, () -> find(code, name, newValue) != null);
            return find(code, name, newValue);
        }

        private ISharedObject.Change find(final int code, final String name, final Object newValue) {
            for (final ISharedObject.Change change : changes) {
                // A null name or value matches only a change whose field is null, which is how the
                // code-0 sync after connect and the removal by clear are found.
                if (change.code == code && (name == null ? change.name == null : name.equals(change.name))
                        && (newValue == null ? change.newValue == null : newValue.equals(change.newValue))) return change;
            }
            return null;
        }
    }

    /** The client object of a shared object: the handler that send runs. */
    public static final class Greeter {
        /**
         * Each call adds two entries, so four entries mean two runs.
         */
        final List<Object> greetings = new CopyOnWriteArrayList<Object>();

        public void greet(final String text, final Object count) {
            greetings.add(text);
            greetings.add(count);
        }
    }

    /**
     * Encoding and method invoker are set before connect, so the connection uses them from the
     * start; returns only after Connect.Success, or fails after 10 s.
     */
    static NetConnection connect(final String url, final ObjectEncoding encoding, final IMethodInvoker invoker) {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);
        connection.objectEncoding(encoding);
        connection.configuration().put("methodInvoker", invoker);
        connection.connect(url);
        codes.await("NetConnection.Connect.Success");
        return connection;
    }

    @Test
    void changesReachEveryClientAndSendRunsTheHandlers() throws Exception {
        try (RtmpServerStandIn server = new RtmpServerStandIn(0)) {
            final String url = "rtmp://127.0.0.1:" + server.port() + "/chat";
            final NetConnection first = connect(url, ObjectEncoding.AMF0, new MethodInvoker());
            final NetConnection second = connect(url, ObjectEncoding.AMF3, new PublicMethodInvoker(Greeter.class));
            final SharedObject one = new SharedObject("room");
            final SharedObject other = new SharedObject("room");
            other.objectEncoding(ObjectEncoding.AMF3);
            final Syncs oneSyncs = new Syncs();
            final Syncs otherSyncs = new Syncs();
            one.addEventListener(oneSyncs);
            other.addEventListener(otherSyncs);
            final Greeter greeter = new Greeter();
            other.client(greeter);

            one.connect(first, url);
            other.connect(second, url);
            // Both sides wait for their code-0 sync, with no name or value, before anything is
            // changed, so later changes do not race the connect.
            oneSyncs.await(0, null, null);
            otherSyncs.await(0, null, null);

            // The others get the change, the one who made it a success; both hold the value.
            one.setProperty("topic", "rtmp");
            // oldValue is null because topic had never been set.
            assertNull(otherSyncs.await(2, "topic", "rtmp").oldValue);
            oneSyncs.await(2, "topic", "rtmp");
            assertEquals("rtmp", other.data().get("topic"));
            assertEquals("rtmp", one.data().get("topic"));

            // two sends at once travel in one message, and both run
            one.send("greet", "hello", 2);
            one.send("greet", "again", 3);
            Nginx.waitFor("greet twice on the other client", () -> greeter.greetings.size() == 4);
            assertEquals(Arrays.<Object>asList("hello", 2, "again", 3), greeter.greetings);

            // a send of a method that the client object lacks is skipped, and the rest of its
            // message applied
            one.send("missing");
            one.setProperty("mood", "calm");
            otherSyncs.await(2, "mood", "calm");
            oneSyncs.await(2, "mood", "calm");
            // These are topic and mood; the send of "missing" added nothing.
            assertEquals(2, one.size()); // the number of properties

            one.clear();
            // clear reports topic as a code-2 change with no new value and "rtmp" as the old one.
            assertEquals("rtmp", otherSyncs.await(2, "topic", null).oldValue);
            Nginx.waitFor("topic removed on both", () -> one.data().isEmpty() && other.data().isEmpty());

            other.close();
            // Each close lowers the server's user count for room in chat, from 2 to 1 and then to
            // 0.
            Nginx.waitFor("one user left", () -> server.users("chat", "room") == 1);
            one.close();
            Nginx.waitFor("no user left", () -> server.users("chat", "room") == 0);
            one.setProperty("topic", "closed"); // not connected: does nothing
            first.close();
            second.close();
        }
    }

    @Test
    void aSessionLosesNoEventToAFlushOnAnotherThreadAndOneWithoutAnObjectSkipsMethods() throws Exception {
        final List<Message.Event> sent = new ArrayList<Message.Event>();
        // The lambda is the sender: the events of every flushed message are appended to sent.
        final SharedObjectSession session = new SharedObjectSession("room", false, new RtmpListeners.DefaultListener(),
                message -> sent.addAll(message.events));
        final AtomicBoolean done = new AtomicBoolean();
        // Flushes in a tight loop while the main thread queues, so flushes fall between and during
        // sendMethod calls. The last flush after join sends whatever remains, so any event lost in
        // a race shows up as fewer than 200000.
        final Thread flusher = new Thread(() -> {
            while (!done.get()) session.flush();
        });
        flusher.start();
        for (int i = 0; i < 200000; i++) session.sendMethod("greet", i);
        done.set(true);
        flusher.join();
        session.flush();
        assertEquals(200000, sent.size());

        // a method sent by the server, on a session made by name, which has no client object
        session.setMethodInvoker(new MethodInvoker());
        final Message message = new Message("room", 1, false);
        message.events.add(new Message.Event(6, "greet", new Object[] { "hello", 2 }));
        // Event code 6 names greet, but with no client object the session skips it, and
        // applyChanges returns no change.
        assertEquals(0, session.applyChanges(message).size());
    }
}
