/*
 * Client side of a remote reference. buildProxy creates a dynamic proxy that implements both the
 * interface named in a RemoteInstance and Internal, and every call on it reaches invoke. invoke
 * answers the two Internal methods locally with the stored instance and connection, and forwards
 * every other call through the connection's remoteInvocation.
 */
package raltenex.handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import raltenex.call.RemoteInstance;

public class ProxyHandler implements InvocationHandler {
    private static final Logger log = Logger.getLogger(ProxyHandler.class.getName());

    /**
     * Lets code holding a proxy recover its remote instance and connection by casting to this
     * interface.
     */
    public interface Internal {
        RemoteInstance raltenex_getRemoteInstance();
        ConnectionHandler raltenex_getConnectionHandler();
    }

    private final RemoteInstance remoteInstance;
    private final ConnectionHandler connectionHandler;
    private static Method getRemoteInstanceMethod;
    private static Method getConnectionHandlerMethod;


    static {
        // Looked up once so that invoke can compare by Method.equals. A failed lookup surfaces as
        // InternalError while the class loads.
        try {
            getRemoteInstanceMethod = Internal.class.getMethod("raltenex_getRemoteInstance");
            getConnectionHandlerMethod = Internal.class.getMethod("raltenex_getConnectionHandler");
        } catch (Exception ex) {
            throw new InternalError();
        }
    }

    public ProxyHandler(RemoteInstance remoteInstance, ConnectionHandler connectionHandler) {
        this.remoteInstance = remoteInstance;
        this.connectionHandler = connectionHandler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        log.fine("invoke "+method);
        if (method.equals(getRemoteInstanceMethod))
            return remoteInstance;

        if (method.equals(getConnectionHandlerMethod))
            return connectionHandler;

        // Also reached by Object methods such as equals, hashCode and toString, which are
        // forwarded to the remote side as well.
        return connectionHandler.remoteInvocation(remoteInstance, method, args);
    }

    static public Object buildProxy(RemoteInstance remoteInstance, ConnectionHandler connectionHandler) throws ClassNotFoundException {
        // Class.forName uses the loader of ProxyHandler, so the named interface must be visible
        // there.
        Class<?> clazz = Class.forName(remoteInstance.getInterfaceName());
        return Proxy.newProxyInstance(
            clazz.getClassLoader(),
            new Class<?>[] {
                clazz,
                Internal.class
            },
            new ProxyHandler(remoteInstance, connectionHandler)
        );
    }
}
