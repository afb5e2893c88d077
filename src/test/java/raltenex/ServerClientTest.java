/*
 * Runs each feature of the library end to end. Before every test a fresh Server binds a free
 * loopback port and registers a CalcImpl as "calc", and a Client fetches its proxy; both are
 * closed after the test. The tests cover lookup, remote exceptions, callbacks, references that
 * return to their own object, release through IUnreferenced, pull and push streams, sealing on the
 * wire, the heartbeat timeout and close listeners. Release checks poll while forcing garbage
 * collection, since a release depends on a proxy being collected.
 */
package raltenex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raltenex.handler.ProxyHandler;
import raltenex.util.PullStream;
import raltenex.util.PullStreamClient;
import raltenex.util.PullStreamServer;
import raltenex.util.PushStream;
import raltenex.util.PushStreamOutput;

/**
 * Each use of the library through a Server and a Client over loopback.
 */
public class ServerClientTest {
    /**
     * Each method drives one kind of traffic: values by copy, a thrown exception, a Callback
     * argument, a Calc coming back, a newly exported child, and streams in both directions.
     */
    public interface Calc extends IRemote {
        String join(String a, String b);
        void fail(String message);
        String call(Callback callback, String text);
        boolean isSelf(Calc calc);
        Calc child();
        PullStream read(int size);
        void write(PushStream stream, int size) throws IOException;
    }

    public interface Callback extends IRemote {
        String echo(String text);
    }

    /**
     * Counts its unreferenced notifications and keeps every child it makes, so tests can see when
     * the library lets go of an object.
     */
    static class CalcImpl implements Calc, IUnreferenced {
        final AtomicInteger unreferenced = new AtomicInteger();
        final List<CalcImpl> children = new ArrayList<>();

        public String join(String a, String b) { return a + b; }
        public void fail(String message) { throw new IllegalStateException(message); }
        public String call(Callback callback, String text) { return callback.echo(text); }
        /**
         * Identity check: true only if the argument arrived as this very object rather than as a
         * proxy.
         */
        public boolean isSelf(Calc calc) { return calc == this; }
        /**
         * Synchronized because each received call runs on a thread of its own, and children is a
         * plain ArrayList.
         */
        public synchronized Calc child() { CalcImpl child = new CalcImpl(); children.add(child); return child; }
        public PullStream read(int size) { return new PullStreamServer(new ByteArrayInputStream(bytes(size))); }
        public void unreferenced() { unreferenced.incrementAndGet(); }
        public String toString() { return "calc"; }

        public void write(PushStream stream, int size) throws IOException {
            try (PushStreamOutput output = new PushStreamOutput(stream, size)) {
                output.write(bytes(size));
            }
        }
    }

    private final CalcImpl served = new CalcImpl();
    private int port;
    private Server server;
    private Client client;
    private Calc calc;

    @Before
    public void start() throws IOException {
        // Port 0 yields a free port, which is released here so the Server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new Server();
        server.bind(port);
        server.registerGlobal("calc", served, Calc.class);
        client = new Client("localhost", port);
        calc = client.getGlobal("calc");
    }

    @After
    public void stop() {
        client.close();
        server.close();
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so both ends can rebuild the same
        // array for a given size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, forcing collection each round so
        // dropped proxies are noticed, then asserts once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void looksUpRegisteredNamesOnly() {
        assertEquals("ab", calc.join("a", "b"));
        assertNull(client.getGlobal("none"));
        server.unregisterGlobal("calc");
        assertNull(client.getGlobal("calc"));
    }

    @Test
    public void callsRunRemotelyAndThrowAtTheCaller() {
        try {
            calc.fail("broken");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("broken", expected.getMessage());
        }
        assertEquals("calc", calc.toString());
        assertEquals(served.hashCode(), calc.hashCode());
        assertTrue(calc.equals(calc));
        client.close();
        // Still answers after close, when a remote call could no longer be sent, so the proxy
        // holds its RemoteInstance itself.
        assertNotNull(((ProxyHandler.Internal)calc).raltenex_getRemoteInstance());
    }

    @Test
    public void referencesComeBackToTheirObjects() {
        // The lambda is a Callback exported as a reference, so the server's echo calls back over
        // the same connection while the client's call still waits.
        assertEquals("back", calc.call(text -> text, "back"));
        // The proxy leaves as its RemoteInstance and arrives on the server as served itself, so
        // isSelf holds.
        assertTrue(calc.isSelf(calc));
    }

    @Test
    public void releasesWhatNoConnectionRefersTo() throws Exception {
        // The first child's proxy is used once and then dropped; its collection alone must release
        // the child.
        calc.child().join("", "");
        waitFor(() -> served.children.get(0).unreferenced.get() == 1);
        // kept stays reachable, so the second child is released only by the connection closing.
        Calc kept = calc.child();
        client.close();
        waitFor(() -> served.children.get(1).unreferenced.get() == 1);
        assertNotNull(kept);
        // served still holds its global name, so the closed connection does not notify it.
        assertEquals(0, served.unreferenced.get());
    }

    @Test
    public void aProxyCollectedLateLeavesItsObjectToTheNewProxy() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger waiting = new AtomicInteger();
        class Waiting implements Callback, IUnreferenced {
            public String echo(String text) { return text; }
            public void unreferenced() {
                waiting.incrementAndGet();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                }
            }
        }
        // The server's collected proxy of this callback keeps the shared cleaner waiting on another
        // client, whose keeper stays locked meanwhile.
        Client other = new Client("localhost", port);
        // The server receives a proxy of the Waiting callback; when that proxy is collected,
        // Waiting.unreferenced blocks on the latch.
        other.<Calc>getGlobal("calc").call(new Waiting(), "wait");
        waitFor(() -> waiting.get() == 1);
        CalcImpl named = new CalcImpl();
        server.registerGlobal("named", named, Calc.class);
        // The first proxy of "named" is collected while releases are held up, so its release is
        // still pending when the second lookup makes a new proxy.
        WeakReference<Calc> old = new WeakReference<>(client.getGlobal("named"));
        waitFor(() -> old.get() == null);
        Calc current = client.getGlobal("named");
        release.countDown();
        // Gives the delayed release time to arrive before the checks.
        Thread.sleep(500);
        server.unregisterGlobal("named");
        // The late release must leave the object to the new proxy: even after its name is dropped,
        // named gets no unreferenced call and current still works.
        assertEquals(0, named.unreferenced.get());
        assertEquals("ab", current.join("a", "b"));
        other.close();
    }

    @Test
    public void pullsAStreamWhole() throws IOException {
        assertArrayEquals(bytes(3_000_000), new PullStreamClient(calc.read(3_000_000)).readAllBytes());
    }

    @Test
    public void pushesAStreamInOrder() throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Integer> percents = new ArrayList<>();
        AtomicInteger closes = new AtomicInteger();
        calc.write(new PushStream() {
            public void output(byte[] buffer) throws IOException { received.write(buffer); }
            public void percent(int percent) { percents.add(percent); }
            public void close() { closes.incrementAndGet(); }
        }, 40_000);
        assertArrayEquals(bytes(40_000), received.toByteArray());
        // Pushes arrive in order: the bytes match, the reported percents end at 100, and close
        // runs once when the try block ends.
        assertEquals(List.of(40, 81, 100), percents);
        assertEquals(1, closes.get());
    }

    @Test
    public void nothingReadableCrossesTheWire() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ServerSocket relay = new ServerSocket(0);
        // The relay forwards both directions between a client and the server and records every
        // byte in wire.
        new Thread(() -> {
            try (Socket in = relay.accept(); Socket out = new Socket("localhost", port)) {
                new Thread(() -> copy(out, in, wire)).start();
                copy(in, out, wire);
            } catch (IOException ex) {
            }
        }).start();
        Client relayed = new Client("localhost", relay.getLocalPort());
        Calc relayedCalc = relayed.getGlobal("calc");
        assertEquals("plain-secret!", relayedCalc.join("plain-secret", "!"));
        relayed.close();
        relay.close();
        synchronized (wire) {
            // ISO-8859-1 maps each byte to one char, so the search sees the raw bytes; the
            // argument stays hidden because calls after the key exchange are sealed.
            assertFalse(wire.toString(StandardCharsets.ISO_8859_1).contains("plain-secret"));
        }
    }

    private static void copy(Socket from, Socket to, ByteArrayOutputStream wire) {
        byte[] buffer = new byte[8192];
        try {
            // Loops until read returns -1 at end of stream; each chunk is recorded before it is
            // forwarded, under the lock because two threads share wire.
            for (int n; (n = from.getInputStream().read(buffer)) > 0; to.getOutputStream().write(buffer, 0, n))
                synchronized (wire) {
                    wire.write(buffer, 0, n);
                }
        } catch (IOException ex) {
        }
    }

    @Test
    public void heartbeatKeepsAnIdleClientButNotASilentSocket() throws Exception {
        // A raw socket never sends anything, so the server's read timeout closes it and
        // readAllBytes returns; two periods leaves slack below the 3000 ms timeout.
        try (Socket silent = new Socket("localhost", port)) {
            silent.setSoTimeout(10 * Client.HEARTBEAT_PERIOD);
            long start = System.currentTimeMillis();
            silent.getInputStream().readAllBytes();
            assertTrue(System.currentTimeMillis() - start >= 2 * Client.HEARTBEAT_PERIOD);
        }
        // The real client stays idle a further period, yet its heartbeats have kept resetting the
        // timeout, so it still answers.
        Thread.sleep(Client.HEARTBEAT_PERIOD);
        assertEquals("still", calc.join("sti", "ll"));
    }

    @Test
    public void listenersHearEachCloseOnce() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        AtomicInteger otherClosed = new AtomicInteger();
        Client other = new Client("localhost", port);
        other.addConnectionHandlerListener(otherClosed::incrementAndGet);
        client.addConnectionHandlerListener(closed::incrementAndGet);
        // Closing from the client's own end runs its listener within close, so the count is 1 at
        // once.
        other.close();
        assertEquals(1, otherClosed.get());
        server.close();
        // Here the server ends the connection: client's reader fails on its own thread and runs
        // the listener there, so the test must wait.
        waitFor(() -> closed.get() == 1);
        // A second close of the same handler does nothing, so the count stays 1.
        client.close();
        assertEquals(1, closed.get());
        // Nothing of the library keeps a program running once all is closed.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().allMatch(e -> e.getKey().isDaemon()
                || e.getKey() == Thread.currentThread()
                || Arrays.stream(e.getValue()).noneMatch(frame -> frame.getClassName().startsWith("raltenex."))));
    }
}
