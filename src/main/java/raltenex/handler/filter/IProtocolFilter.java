/*
 * Declares conversions between remote messages and the raw objects read or written.
 */
package raltenex.handler.filter;

import raltenex.call.IRemoteMessage;

public interface IProtocolFilter {
    IRemoteMessage readObject(Object objectReaded);

    Object prepareWrite(IRemoteMessage remoteMessage);
}
