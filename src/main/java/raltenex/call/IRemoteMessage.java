package raltenex.call;

import java.io.Serializable;

/**
 * What crosses a connection: a RemoteCall, or the CallReturn that answers it.
 */
public interface IRemoteMessage extends Serializable {
}
