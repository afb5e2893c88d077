package raltenex.handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import raltenex.IRemote;
import raltenex.IUnreferenced;
import raltenex.RaltenexException;
import raltenex.call.IRemoteMessage;
import raltenex.call.RemoteCall;
import raltenex.call.RemoteInstance;
import raltenex.cipher.ServerKey;
import raltenex.cipher.SharedKey;
import raltenex.handler.filter.CipherFilter;

/**
 * One end of a connection. A reader thread takes every message through the filter: a CallReturn
 * goes to the caller that waits for it, a RemoteCall runs on a thread of its own through the
 * SystemService, so a served method may call back into its caller. Arguments and results whose
 * declared type ExportedKeeper.mayExport accepts cross as RemoteInstances, the rest by value.
 */
public class ConnectionHandler {
    private static final Logger log = Logger.getLogger(ConnectionHandler.class.getName());

    /**
     * One for the whole process, shared by every connection.
     */
    private static final RemoteInstanceProxies remoteInstanceProxies = new RemoteInstanceProxies();

    private final Socket socket;
    private final ObjectOutputStream output;
    private final ExportedKeeper exportedKeeper;
    private final ServerKey serverKey;
    private final CipherFilter filter = new CipherFilter();
    private final SystemService systemService = new ConnectionService();
    /**
     * Its monitor also guards lastCallId and closed; callers wait on it for their returns.
     */
    private final Map<Long, CallReturn> callReturns = new HashMap<Long, CallReturn>();
    /**
     * Copy-on-write, so close can iterate while listeners are added.
     */
    private final List<IConnectionHandlerListener> listeners = new CopyOnWriteArrayList<IConnectionHandlerListener>();
    private long lastCallId;
    private boolean closed;

    /**
     * serverKey is null on a Client's end.
     */
    public ConnectionHandler(Socket socket, ExportedKeeper exportedKeeper, ServerKey serverKey) throws IOException {
        this.socket = socket;
        this.exportedKeeper = exportedKeeper;
        this.serverKey = serverKey;
        // One buffered write a message, sent at once: small messages wait neither on Nagle's
        // algorithm nor on delayed acknowledgements.
        socket.setTcpNoDelay(true);
        output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Sends the stream header at once: the other end's ObjectInputStream constructor blocks
        // until the header arrives.
        output.flush();
        // Reading starts only once output is ready, since a received RemoteCall may be answered at
        // once.
        new Thread(this::read).start();
    }

    /**
     * The Service of the other end, reached without a lookup.
     */
    public Service getRemoteService() {
        // A null RemoteInstance sends each call to the other end's ConnectionService itself.
        return (Service)Proxy.newProxyInstance(Service.class.getClassLoader(), new Class<?>[] { Service.class }, new ProxyHandler(null, this));
    }

    public CipherFilter getFilter() {
        return filter;
    }

    public void addConnectionHandlerListener(IConnectionHandlerListener listener) {
        listeners.add(listener);
    }

    public Object remoteInvocation(RemoteInstance remoteInstance, Method method, Object[] args) throws Throwable {
        // The count comes from the declared parameters, so args is never read for a method without
        // parameters. Each argument is converted by its declared type, not its runtime class.
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++)
            values[i] = exported(args[i], types[i]);

        long callId;
        synchronized (callReturns) {
            // Ids start at 1 and each end numbers its own calls; the CallReturns that arrive here
            // answer only calls made from this end.
            callId = ++lastCallId;
        }
        write(new RemoteCall(callId, remoteInstance, method, values));

        CallReturn callReturn;
        synchronized (callReturns) {
            // notifyAll wakes every waiting caller for any return, so each loops until its own id
            // is there. Removing before checking closed still hands over a return that came in
            // before the close.
            while ((callReturn = callReturns.remove(callId)) == null) {
                if (closed)
                    throw new RaltenexException("connection closed");
                callReturns.wait();
            }
        }
        // An exported object comes back as the local object when this end exported it, otherwise
        // as a proxy.
        Object result = imported(callReturn.getResult());
        if (callReturn.isThrown())
            throw (Throwable)result;
        return result;
    }

    /**
     * Closes the socket, drops the references that the other end held, and tells the listeners;
     * only the first call does anything.
     */
    public void close() {
        synchronized (callReturns) {
            // The flag is set and waiters woken under the lock, so a caller either sees closed or
            // is woken to check it.
            if (closed)
                return;
            closed = true;
            callReturns.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ex) {
        }
        // Drops this connection's references, so objects that no connection refers to any more can
        // be told they are unreferenced.
        exportedKeeper.unreferenced(this);
        for (IConnectionHandlerListener listener : listeners)
            listener.connectionClosed();
    }

    private void read() {
        try {
            ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            for (;;) {
                // Blocks here. On the Server, 3000 ms of silence makes this throw and ends the
                // loop.
                IRemoteMessage message = filter.readObject(input.readObject());
                if (message instanceof RemoteCall) {
                    // One thread per call, so a served method can call back over this connection
                    // while the reader goes on taking its answer.
                    new Thread(() -> reply((RemoteCall)message)).start();
                } else synchronized (callReturns) {
                    callReturns.put(((CallReturn)message).getCallId(), (CallReturn)message);
                    callReturns.notifyAll();
                }
            }
        } catch (Exception ex) {
            log.fine("read "+ex);
        }
        // An error or end of stream closes the connection, which wakes every waiting caller.
        close();
    }

    private void reply(RemoteCall call) {
        try {
            write(systemService.call(call));
        } catch (IOException ex) {
            // A failed write leaves the stream unusable, so the whole connection goes.
            close();
        }
    }

    private void write(IRemoteMessage message) throws IOException {
        // Locked so that messages from callers and reply threads never interleave on the stream.
        synchronized (output) {
            output.writeObject(filter.prepareWrite(message));
            // Forgets what was written, so each message is sent whole and the stream keeps no
            // references.
            output.reset();
            output.flush();
        }
    }

    private Object exported(Object value, Class<?> type) {
        // A proxy goes back as its own RemoteInstance, so the other end receives its original
        // object.
        if (value instanceof ProxyHandler.Internal)
            return ((ProxyHandler.Internal)value).raltenex_getRemoteInstance();
        if (value instanceof IRemote) {
            // Null when mayExport refuses the declared type; the value then crosses by value.
            RemoteInstance remoteInstance = exportedKeeper.mayExport((IRemote)value, type, this);
            if (remoteInstance != null)
                return remoteInstance;
        }
        return value;
    }

    private Object imported(Object value) {
        if (!(value instanceof RemoteInstance))
            return value;
        Object object = exportedKeeper.getFromRemoteInstance((RemoteInstance)value, this);
        // An object this end exported comes back as itself; any other RemoteInstance becomes a
        // proxy.
        return object != null ? object : remoteInstanceProxies.getProxyFromRemoteInstance((RemoteInstance)value, this);
    }

    /**
     * This end's Service, and the SystemService that runs the calls received.
     */
    private class ConnectionService implements SystemService, Service {
        @Override
        public CallReturn call(RemoteCall call) {
            try {
                Method method = call.getMethod();
                // Without a RemoteInstance the call targets this ConnectionService, the Service
                // the other end reaches.
                Object target = call.getRemoteInstance() == null ? this : exportedKeeper.getFromRemoteInstance(call.getRemoteInstance(), ConnectionHandler.this);
                // Sent by RemoteInstanceProxies once the other end's proxy was collected.
                if (method.getDeclaringClass() == IUnreferenced.class) {
                    exportedKeeper.unreferenced(target, ConnectionHandler.this);
                    return new CallReturn(call.getCallId(), null, false);
                }
                Object[] args = call.getArgs();
                for (int i = 0; i < args.length; i++)
                    args[i] = imported(args[i]);
                // The result is converted by the declared return type.
                return new CallReturn(call.getCallId(), exported(method.invoke(target, args), method.getReturnType()), false);
            } catch (InvocationTargetException ex) {
                // The exception the served method threw goes back, not the reflection wrapper
                // around it.
                return new CallReturn(call.getCallId(), ex.getCause(), true);
            } catch (Exception ex) {
                // Lookup and reflection failures also go back, so the caller does not wait
                // forever.
                return new CallReturn(call.getCallId(), ex, true);
            }
        }

        @Override
        public ServerKey getServerKey() {
            // Null on a Client's end.
            return serverKey;
        }

        @Override
        public void setSharedKey(SharedKey sharedKey) {
            // Sealing starts at once, so the CallReturn of this very call already leaves sealed.
            filter.setKey(sharedKey.open(serverKey), true);
        }

        /**
         * Hands out the object itself: it is exported already, so it leaves as its RemoteInstance
         * and the lookup counts as a reference from this connection.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getGlobal(String name) {
            RemoteInstance remoteInstance = exportedKeeper.getGlobalRemoteInstance(name);
            return remoteInstance == null ? null : (T)exportedKeeper.getFromRemoteInstance(remoteInstance, ConnectionHandler.this);
        }

        @Override
        public void heartBeat() {
            // Its arrival is all that counts: the Server's read timeout starts again.
        }
    }
}
