package raltenex.call;

import java.lang.reflect.Method;

/**
 * A call of a method on the object that remoteInstance names; a null remoteInstance calls the
 * receiving end's Service. Method is not serializable, so the call carries its declaring class,
 * name and parameter types.
 */
public class RemoteCall implements IRemoteMessage {
    private final long callId;
    private final RemoteInstance remoteInstance;
    private final Class<?> declaringClass;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    /**
     * Already converted by the sender: an exported argument is here as its RemoteInstance, and the
     * receiver replaces it in this array before invoking.
     */
    private final Object[] args;

    public RemoteCall(long callId, RemoteInstance remoteInstance, Method method, Object[] args) {
        this.callId = callId;
        this.remoteInstance = remoteInstance;
        declaringClass = method.getDeclaringClass();
        methodName = method.getName();
        parameterTypes = method.getParameterTypes();
        this.args = args;
    }

    public long getCallId() {
        return callId;
    }

    public RemoteInstance getRemoteInstance() {
        return remoteInstance;
    }

    public Method getMethod() throws NoSuchMethodException {
        // Resolved on the receiving end. Interface methods are public, so getMethod finds them; a
        // failure goes back to the caller as a thrown CallReturn.
        return declaringClass.getMethod(methodName, parameterTypes);
    }

    public Object[] getArgs() {
        return args;
    }
}
