package raltenex;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import raltenex.cipher.SharedKey;
import raltenex.handler.ConnectionHandler;
import raltenex.handler.ExportedKeeper;
import raltenex.handler.IConnectionHandlerListener;
import raltenex.handler.Service;

/**
 * A connection to a Server. It seals the link with a shared key before the constructor returns,
 * and keeps the link alive with a heartbeat while it is open.
 */
public class Client {
    /**
     * Milliseconds between heartbeats; the Server closes a connection that stays silent for three
     * of them, 3000 ms.
     */
    static final int HEARTBEAT_PERIOD = 1000;

    private final ConnectionHandler connectionHandler;
    private final Service service;
    /**
     * A daemon timer, so the heartbeat alone never keeps the program alive.
     */
    private final Timer heartBeat = new Timer(true);

    public Client(String host, int port) throws IOException {
        // No ServerKey: this end never opens a SharedKey.
        connectionHandler = new ConnectionHandler(new Socket(host, port), new ExportedKeeper(), null);
        service = connectionHandler.getRemoteService();
        SharedKey sharedKey = new SharedKey(service.getServerKey());
        // Reading with the key starts before the key is sent, because the Server's answer to
        // setSharedKey already comes back sealed.
        connectionHandler.getFilter().setKey(sharedKey.getKey(), false);
        service.setSharedKey(sharedKey);
        // Writes are sealed only now, so the call that carries the sealed key crosses unsealed and
        // the Server can read it without a key.
        connectionHandler.getFilter().setKey(sharedKey.getKey(), true);
        heartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Any call would do: its arrival restarts the Server's read timeout.
                    service.heartBeat();
                } catch (RuntimeException ex) {
                    // The connection is gone: nothing is left to keep alive.
                    heartBeat.cancel();
                }
            }
        }, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
    }

    /**
     * A proxy of the object registered under name on the Server, or null.
     */
    public <T> T getGlobal(String name) {
        return service.getGlobal(name);
    }

    public void addConnectionHandlerListener(IConnectionHandlerListener listener) {
        connectionHandler.addConnectionHandlerListener(listener);
    }

    public void close() {
        heartBeat.cancel();
        connectionHandler.close();
    }
}
