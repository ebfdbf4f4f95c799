package com.quanoria.uv.client.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.Responder;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.RecordSet;
import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.ClassMethodInvoker;
import com.quanoria.uv.invoker.support.PublicMethodInvoker;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import standin.RtmpServerStandIn;

/**
 * Against the RTMP application server stand-in: calls both ways. The stand-in answers
 * "echo" with its arguments, any method it does not know with NetConnection.Call.Failed, and
 * "callClient" by calling the named method on the client and passing its answer back.
 */
class NetConnectionCallTest {

    private static RtmpServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new RtmpServerStandIn(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** The client object of the connections: what the server may call. */
    public static class Calculator {
        public double add(final double a, final double b) {
            return a + b;
        }

        @PrivateMethod
        public double secret() {
            return 42;
        }
    }

    /** Keeps the first answer to a call: a result, or the status of an error. */
    static final class Answer implements Responder {
        private final CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();

        public void onResult(final Object result) { answer.complete(new Object[] { "result", result }); }
        public void onStatus(final Map<String, Object> status) { answer.complete(new Object[] { "status", status }); }

        Object result() throws Exception {
            final Object[] got = answer.get(10, TimeUnit.SECONDS);
            assertEquals("result", got[0], "answered " + got[1]);
            return got[1];
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> status() throws Exception {
            final Object[] got = answer.get(10, TimeUnit.SECONDS);
            assertEquals("status", got[0], "answered " + got[1]);
            return (Map<String, Object>) got[1];
        }
    }

    static NetConnection connect(final ObjectEncoding encoding, final IMethodInvoker invoker) {
        final NetConnection connection = new NetConnection();
        final Nginx.Codes codes = new Nginx.Codes();
        connection.addEventListener(codes);
        connection.objectEncoding(encoding);
        if (invoker != null) connection.configuration().put("methodInvoker", invoker);
        connection.client(new Calculator());
        connection.connect("rtmp://127.0.0.1:" + server.port() + "/calls");
        assertEquals(encoding == ObjectEncoding.AMF3 ? 3 : 0,
                ((Number) codes.await("NetConnection.Connect.Success").get("objectEncoding")).intValue());
        return connection;
    }

    static Object call(final INetConnection connection, final String name, final Object... args) throws Exception {
        final Answer answer = new Answer();
        connection.call(name, answer, args);
        return answer.result();
    }

    static Object failedCall(final INetConnection connection, final String name, final Object... args) throws Exception {
        final Answer answer = new Answer();
        connection.call(name, answer, args);
        final Map<String, Object> status = answer.status();
        assertEquals("error", status.get("level"));
        return status.get("code");
    }

    @ParameterizedTest
    @EnumSource(ObjectEncoding.class)
    void callsGetTheirAnswerAndTheServerCallsTheClientObject(final ObjectEncoding encoding) throws Exception {
        final NetConnection connection = connect(encoding, null);

        final Map<String, Object> coordinates = new LinkedHashMap<String, Object>();
        coordinates.put("x", 3);
        coordinates.put("y", -4);
        coordinates.put("label", "corner");
        final ClassObject point = new ClassObject("com.example.Point", coordinates);
        final RecordSet records = new RecordSet();
        records.setServiceName("people");
        records.setId("rs1");
        records.setVersion(1);
        records.setColumns(Arrays.asList("name", "age"));
        records.setTotalCount(2);
        records.setCursor(1);
        records.setData(Arrays.asList(Arrays.<Object>asList("ann", 31), Arrays.<Object>asList("bob", 27)));

        final Object[] echoed = (Object[]) call(connection, "echo", point, records);
        assertEquals(point, echoed[0]);
        final ClassObject typed = (ClassObject) echoed[1];
        assertEquals(RecordSet.CLASS_NAME, typed.className);
        final RecordSet back = RecordSet.toRecordSet(new RecordSet(), typed.propertyValues);
        assertEquals("people", back.getServiceName());
        assertEquals("rs1", back.getId());
        assertEquals(Arrays.asList("name", "age"), back.getColumns());
        assertEquals(2, back.getTotalCount());
        assertEquals(1, back.getCursor());
        assertEquals(records.getData(), back.getData());
        assertEquals("one", call(connection, "echo", "one"));

        assertEquals("NetConnection.Call.Failed", failedCall(connection, "noSuchMethod", 1));

        // Without a responder the call goes out with transaction id 0, which asks for no answer.
        connection.call("note", null, "unanswered");
        final RtmpServerStandIn.Call note = server.awaitCall("note", 10000);
        assertEquals(0.0, note.transactionId);
        assertEquals(Arrays.<Object>asList("unanswered"), note.args);

        assertEquals(5, ((Number) call(connection, "callClient", "add", 2, 3)).intValue());
        assertEquals("NetConnection.Call.Failed", failedCall(connection, "callClient", "subtract", 2, 3));
        connection.close();
    }

    @Test
    void serverCallsGoThroughTheConfiguredInvoker() throws Exception {
        final NetConnection publicMethods = connect(ObjectEncoding.AMF0, new PublicMethodInvoker(Calculator.class));
        assertEquals(7, ((Number) call(publicMethods, "callClient", "add", 3, 4)).intValue());
        assertEquals("NetConnection.Call.Failed", failedCall(publicMethods, "callClient", "secret"));
        publicMethods.close();

        final ClassMethodInvoker invoker = new ClassMethodInvoker(null);
        invoker.addInvoker("twice", invoker.new Invoker() {
            @Override
            public Object invoke(final Object instance, final Object[] args) {
                assertTrue(instance instanceof Calculator);
                return ((Number) args[0]).intValue() * 2;
            }
        });
        final NetConnection registered = connect(ObjectEncoding.AMF3, invoker);
        assertEquals(42, ((Number) call(registered, "callClient", "twice", 21)).intValue());
        assertEquals("NetConnection.Call.Failed", failedCall(registered, "callClient", "add", 1, 2));
        registered.close();
    }
}
