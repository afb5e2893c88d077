/*
 * Declares one operation that takes a RemoteCall and returns a CallReturn.
 */
package raltenex.handler;

import raltenex.call.RemoteCall;

public interface SystemService {
    CallReturn call(RemoteCall call);
}
