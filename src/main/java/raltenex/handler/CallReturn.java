package raltenex.handler;

import raltenex.call.IRemoteMessage;

/**
 * The answer to the RemoteCall of the same callId: its result, or what it threw.
 */
public class CallReturn implements IRemoteMessage {
    private final long callId;
    /**
     * Already converted for the wire: an exported result is here as its RemoteInstance.
     */
    private final Object result;
    /**
     * When true, result is what the call threw, and the caller rethrows it.
     */
    private final boolean thrown;

    CallReturn(long callId, Object result, boolean thrown) {
        this.callId = callId;
        this.result = result;
        this.thrown = thrown;
    }

    long getCallId() {
        return callId;
    }

    Object getResult() {
        return result;
    }

    boolean isThrown() {
        return thrown;
    }
}
