/*
 * Caches one client proxy per RemoteInstance and notifies the remote side when that proxy is
 * garbage collected. Each proxy is held by a ProxyHolder weak reference registered with
 * unrefQueue. A daemon thread started in the constructor waits on the queue, drops the map entry
 * unless a newer proxy for the same instance and connection exists, and sends an unreferenced call
 * through the holder's connection. The map is keyed only by RemoteInstance, so a proxy built for
 * another connection replaces the entry.
 */
package raltenex.handler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import raltenex.IUnreferenced;
import raltenex.call.RemoteInstance;

final class RemoteInstanceProxies {
    private static final Logger log = Logger.getLogger(RemoteInstanceProxies.class.getName());

    /**
     * Inner class so it can register with unrefQueue. It keeps the instance and connection
     * strongly, because the proxy is already gone when the holder is dequeued.
     */
    private class ProxyHolder extends WeakReference<Object> {
        private RemoteInstance remoteInstance;
        private ConnectionHandler connectionHandler;

        private ProxyHolder(Object proxy, RemoteInstance remoteInstance, ConnectionHandler connectionHandler) {
            super(proxy, unrefQueue);
            this.remoteInstance = remoteInstance;
            this.connectionHandler = connectionHandler;
        }
    }

    private Map<RemoteInstance, ProxyHolder> proxyMap = Collections.synchronizedMap(new HashMap<RemoteInstance, ProxyHolder>());
    private ReferenceQueue<Object> unrefQueue = new ReferenceQueue<Object>();
    /**
     * IUnreferenced.unreferenced, sent as a remote method so the exporting side can drop its
     * reference.
     */
    private static Method unreferencedMethod;

    static {
        try {
            unreferencedMethod = IUnreferenced.class.getMethod("unreferenced");
        } catch (Exception ex) {
            throw new InternalError();
        }
    }

    RemoteInstanceProxies() {
        // One cleaner thread per RemoteInstanceProxies instance; it runs until interrupted.
        Thread cleaner = new Thread() {
            public void run() {
                while (true) {
                    ProxyHolder proxyHolder;
                    try {
                        // Blocks until some proxy has been collected.
                        proxyHolder = (ProxyHolder)unrefQueue.remove();
                    } catch (InterruptedException ex) {
                        break;
                    }
                    synchronized (RemoteInstanceProxies.this) {
                        // A proxy built since for the same instance and connection still uses it.
                        ProxyHolder current = proxyMap.get(proxyHolder.remoteInstance);
                        if (current != proxyHolder && current != null && current.connectionHandler == proxyHolder.connectionHandler)
                            continue;
                        // Removes the key only while it still maps to this holder, so a
                        // replacement from another connection stays.
                        proxyMap.remove(proxyHolder.remoteInstance, proxyHolder);
                    }

                    try {
                        // Sent with null arguments. Any failure, for example on a closed
                        // connection, is ignored so the loop keeps running.
                        proxyHolder.connectionHandler.remoteInvocation(proxyHolder.remoteInstance, unreferencedMethod, null);
                    } catch (Throwable ex) {
                    }
                }
            }
        };
        // A daemon, so a program that closed its connections can end.
        cleaner.setDaemon(true);
        cleaner.start();
    }

    /**
     * Returns the cached proxy when it is still alive and belongs to the same connection;
     * otherwise it builds and caches a new one.
     */
    synchronized Object getProxyFromRemoteInstance(RemoteInstance remoteInstance, ConnectionHandler connectionHandler) {
        assert remoteInstance != null && connectionHandler != null;

        log.fine("getProxyFromRemoteInstance "+remoteInstance);

        Object proxy = null;
        ProxyHolder holder = proxyMap.get(remoteInstance);
        // May be null once the proxy was collected but not yet taken from the queue. A proxy made
        // for another connection to the same object would call through that connection.
        if (holder != null && holder.connectionHandler == connectionHandler)
            proxy = holder.get();
        if (proxy == null) {
            try {
                proxy = ProxyHandler.buildProxy(remoteInstance, connectionHandler);
            } catch (ClassNotFoundException e) {
                // In this case proxy stays null and null is returned to the caller.
                e.printStackTrace();
            }
            // Replaces any holder for this instance, including one made for a different
            // connection.
            proxyMap.put(remoteInstance, new ProxyHolder(proxy, remoteInstance, connectionHandler));
        }
        return proxy;
    }
}
