/*
 * Tests that ExportedKeeper gives an exported object one RemoteInstance shared by every connection
 * referring to it. It calls the object's unreferenced callback only when the last referring
 * connection lets go, and a global name keeps the object alive. It refuses to export an object
 * under a remote interface the object does not implement. Each test opens a throwaway listening
 * socket so that ConnectionHandlers can be built only to act as referrers.
 */
package raltenex.handler;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import raltenex.IRemote;
import raltenex.IUnreferenced;
import raltenex.RaltenexException;
import raltenex.call.RemoteInstance;

public class ExportedKeeperTest {
    public interface Thing extends IRemote {
    }

    public interface Other extends IRemote {
    }

    /**
     * Counts unreferenced callbacks so the tests can assert exactly when the keeper releases the
     * object.
     */
    static class Counted implements Thing, IUnreferenced {
        int unreferenced;

        public void unreferenced() {
            unreferenced++;
        }
    }

    private final ExportedKeeper keeper = new ExportedKeeper();
    private final Counted thing = new Counted();

    /**
     * A connection that only serves as a referrer: its peer is a listening socket's backlog.
     */
    private static ConnectionHandler connection(ServerSocket listener) throws Exception {
        // The handler gets its own keeper, separate from the keeper under test.
        return new ConnectionHandler(new Socket("localhost", listener.getLocalPort()), new ExportedKeeper(), null);
    }

    @Test
    public void lastReferrerDropsAnEntryButAGlobalNameKeepsIt() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            ConnectionHandler a = connection(listener), b = connection(listener);
            RemoteInstance remoteInstance = keeper.mayExport(thing, Thing.class, a);
            assertEquals(remoteInstance, keeper.mayExport(thing, Thing.class, b));
            // Only a drops its reference; b still refers to thing, so no callback fires yet.
            keeper.unreferenced(thing, a);
            assertEquals(0, thing.unreferenced);
            // Releasing everything b holds removes the last referrer, so the count goes from 0 to
            // 1 and the lookup returns null.
            keeper.unreferenced(b);
            assertEquals(1, thing.unreferenced);
            assertNull(keeper.getFromRemoteInstance(remoteInstance, a));

            Counted global = new Counted();
            RemoteInstance globalInstance = keeper.registerGlobal("one", global, Thing.class);
            keeper.mayExport(global, Thing.class, a);
            // The name "one" still holds global, so dropping a does not release it.
            keeper.unreferenced(a);
            // Registering the same object as "two" removes "one" but keeps the same instance.
            keeper.registerGlobal("two", global, Thing.class);
            assertNull(keeper.getGlobalRemoteInstance("one"));
            assertEquals(globalInstance, keeper.getGlobalRemoteInstance("two"));
            assertEquals(0, global.unreferenced);
            // With no referrer and no name left, the callback fires once.
            keeper.unregisterGlobal("two");
            assertEquals(1, global.unreferenced);
        }
    }

    @Test
    public void exportsOnlyUnderARemoteInterfaceItImplements() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            ConnectionHandler a = connection(listener);
            // Object yields null rather than throwing, while Other, which Counted does not
            // implement, throws Incompatible.
            assertNull(keeper.mayExport(thing, Object.class, a));
            try {
                keeper.mayExport(thing, Other.class, a);
                fail();
            } catch (RaltenexException.Incompatible expected) {
            }
        }
    }
}
