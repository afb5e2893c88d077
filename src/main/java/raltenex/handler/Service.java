/*
 * Declares access to server and shared keys, lookup of globals by name, and a heartbeat.
 */
package raltenex.handler;

import raltenex.cipher.ServerKey;
import raltenex.cipher.SharedKey;

public interface Service {
    ServerKey getServerKey();
    void setSharedKey(SharedKey sharedKey);

    <T> T getGlobal(String name);

    void heartBeat();
}
