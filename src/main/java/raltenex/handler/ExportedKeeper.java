/*
 * Tracks local objects exported to remote connections. Each entry is found by object identity and
 * by its RemoteInstance, and records which connection handlers refer to it. Entries are created by
 * ensureExported, reached either from registerGlobal (named entries, kept until unregistered) or
 * from mayExport (on a connection's first reference). getFromRemoteInstance adds a referrer when a
 * remote instance is resolved. removeExported drops an entry once it has neither a global name nor
 * a referring connection, calling the object's unreferenced hook first if it implements
 * IUnreferenced. Both maps change only in ensureExported and removeExported, and every non-private
 * method is synchronized on the keeper.
 */
package raltenex.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import raltenex.IRemote;
import raltenex.IUnreferenced;
import raltenex.RaltenexException;
import raltenex.call.RemoteInstance;

public class ExportedKeeper {
    private static final Logger log = Logger.getLogger(ExportedKeeper.class.getName());

    /**
     * Wraps an object so that map lookups use reference identity rather than the object's own
     * equals and hashCode. Two distinct but equal objects therefore get separate entries.
     */
    private static class Key {
        private Object object;

        private Key(Object object) {
            this.object = object;
        }

        @Override
        public int hashCode() {
            // Identity hash, consistent with the == test in equals.
            return System.identityHashCode(object);
        }

        @Override
        public boolean equals(Object o) {
            if (! (o instanceof Key))
                return false;

            Key that = (Key)o;

            return this.object == that.object;
        }
    }

    /**
     * One exported object with the RemoteInstance created from its interface class, an optional
     * global name, and the connections that currently refer to it.
     */
    private static class ExportedObject {
        private IRemote object;
        private RemoteInstance remoteInstance;
        private String globalName;
        /**
         * A set, so repeated references from one connection count once. A single removal from that
         * connection clears it, however often it was added.
         */
        private Set<ConnectionHandler> referrers = new HashSet<ConnectionHandler>();

        private ExportedObject(IRemote object, Class<?> intfClass) {
            assert object != null;

            this.object = object;
            remoteInstance = new RemoteInstance(intfClass);
        }

        private void addReferenceFrom(ConnectionHandler connection) {
            assert connection != null;
            log.fine("addReferenceFrom "+connection);
            referrers.add(connection);
        }

        /**
         * Returns true only when the entry may now be removed: no global name and no referrers
         * left. Example: with referrers {A, B} and no name, removing A gives false, then removing
         * B gives true.
         */
        private boolean removeReferenceFrom(ConnectionHandler connection) {
            log.fine("referres "+referrers.size());
            referrers.remove(connection);
            if (globalName != null)
                return false;
            return referrers.size() == 0;
        }
    }

    /**
     * Keyed by identity, so each local object has at most one entry.
     */
    private Map<Key, ExportedObject> exportedObjects = new HashMap<ExportedKeeper.Key, ExportedKeeper.ExportedObject>();
    /**
     * Reverse lookup from the RemoteInstance received from the other side to the same entry.
     */
    private Map<RemoteInstance, ExportedObject> remoteToExports = new HashMap<RemoteInstance, ExportedKeeper.ExportedObject>();


    /**
     * register global object, kept while it stays registered
     */
    public synchronized RemoteInstance registerGlobal(String globalName, IRemote object, Class<?> cInterface) {
        log.fine("registerGlobal "+globalName+", "+object+", "+cInterface);
        // Dropping the name first keeps each global name on at most one entry. An object holds one
        // name, so registering it again under another name replaces the old one. Under the name it
        // already holds, it stays as it is.
        ExportedObject exportedObject = exportedObjects.get(new Key(object));
        if (exportedObject == null || !globalName.equals(exportedObject.globalName))
            unregisterGlobal(globalName);
        // Reuses an entry that a connection already created, so remote references handed out
        // earlier keep the same RemoteInstance.
        exportedObject = ensureExported(object, cInterface);
        exportedObject.globalName = globalName;
        return exportedObject.remoteInstance;
    }

    /**
     * Only clears the name. The entry stays while connections refer to it and goes when the last
     * one drops its reference.
     */
    synchronized void unregisterGlobal(IRemote object) {
        ExportedObject exportedObject = exportedObjects.get(new Key(object));
        if (exportedObject == null)
            return;
        exportedObject.globalName = null;
        if (exportedObject.referrers.size() == 0)
            removeExported(exportedObject);
    }

    public synchronized void unregisterGlobal(String globalName) {
        // Iterates over a copy because removeExported changes the map, which would break a live
        // iterator.
        for (ExportedObject exported : exportedObjects.values().toArray(new ExportedObject[0])) {
            if (globalName.equals(exported.globalName)) {
                exported.globalName = null;
                if (exported.referrers.size() == 0)
                    removeExported(exported);
                // Stops at the first match, since registerGlobal keeps each name on one entry.
                return;
            }
        }
    }

    /**
     * May a object be exported by this connectionHandler?
     */
    synchronized RemoteInstance mayExport(IRemote object, Class<?> type, ConnectionHandler connection) {
        assert object != null && type != null && connection != null;

        // An object already exported is returned as is, whatever type is asked for now, and this
        // connection is added as a referrer.
        ExportedObject exportedObject = exportedObjects.get(new Key(object));
        if (exportedObject != null) {
            exportedObject.addReferenceFrom(connection);
            return exportedObject.remoteInstance;
        }

        // Only interfaces extending IRemote are exported. For any other type, null is returned and
        // nothing is recorded.
        if (!(type.isInterface() && IRemote.class.isAssignableFrom(type)))
            return null;

        // The object must implement the requested interface, otherwise
        // RaltenexException.Incompatible is thrown before any entry is made.
        if (!type.isAssignableFrom(object.getClass()))
            throw new RaltenexException.Incompatible(String.format("Class %s is not assignable from %s", object.getClass().getName(), type.getName()));

        exportedObject = ensureExported(object, type);
        exportedObject.addReferenceFrom(connection);
        return exportedObject.remoteInstance;
    }

    /**
     * Resolves an incoming RemoteInstance to the local object and records the connection as a
     * referrer. Returns null for unknown or already removed instances.
     */
    synchronized Object getFromRemoteInstance(RemoteInstance remoteInstance, ConnectionHandler connection) {
        log.fine("get "+remoteInstance);
        ExportedObject exportedObject = remoteToExports.get(remoteInstance);
        if (exportedObject == null)
            return null;
        exportedObject.addReferenceFrom(connection);
        return exportedObject.object;
    }

    /**
     * Linear scan over all exported entries, so cost grows with their number.
     */
    synchronized RemoteInstance getGlobalRemoteInstance(String globalName) {
        log.fine("getGlobal "+globalName);
        Iterator<ExportedObject> it = exportedObjects.values().iterator();
        while (it.hasNext()) {
            ExportedObject obj = it.next();
            if (globalName.equals(obj.globalName))
                return obj.remoteInstance;
        }
        return null;
    }

    /**
     * Drops only this connection's reference. The entry is removed if that was the last one and no
     * global name holds it.
     */
    synchronized void unreferenced(Object object, ConnectionHandler connection) {
        log.fine("unreferenced");
        ExportedObject exported = exportedObjects.get(new Key(object));
        if (exported == null)
            return;
        if (!exported.removeReferenceFrom(connection))
            return;
        removeExported(exported);
    }

    /**
     * Drops every reference held by the given connection
     */
    synchronized void unreferenced(ConnectionHandler connection) {
        // Walks a copy of the values so entries can be removed while looping.
        for (ExportedObject exported : exportedObjects.values().toArray(new ExportedObject[0])) {
            if (exported.removeReferenceFrom(connection))
                removeExported(exported);
        }
    }

    /**
     * Returns an existing entry unchanged, so cInterface only matters the first time an object is
     * exported.
     */
    private synchronized ExportedObject ensureExported(IRemote object, Class<?> cInterface) {
        ExportedObject exportedObject = exportedObjects.get(new Key(object));
        if (exportedObject != null)
            return exportedObject;

        exportedObject = new ExportedObject(object, cInterface);
        exportedObjects.put(new Key(object), exportedObject);
        remoteToExports.put(exportedObject.remoteInstance, exportedObject);

        return exportedObject;
    }

    /**
     * The hook runs while the keeper's lock is held and before either map is updated.
     */
    private synchronized void removeExported(ExportedObject exported) {
        log.fine("removeExported "+exported);
        if (exported.object instanceof IUnreferenced)
            ((IUnreferenced)exported.object).unreferenced();
        exportedObjects.remove(new Key(exported.object));
        remoteToExports.remove(exported.remoteInstance);
    }
}
