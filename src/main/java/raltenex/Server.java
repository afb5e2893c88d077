/*
 * Accepts connections on a background thread and wraps each one in a ConnectionHandler. Every
 * handler shares this Server's single ExportedKeeper and single ServerKey, so all clients see the
 * same globals and seal their keys under the same RSA public key. bind must run before close.
 * close shuts the listening socket, which ends the accept loop, and then closes each handler still
 * open.
 */
package raltenex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import raltenex.cipher.ServerKey;
import raltenex.handler.ConnectionHandler;
import raltenex.handler.ExportedKeeper;

/**
 * Serves its global objects to every Client that connects to its port. A connection from which
 * nothing has come for three heartbeat periods is closed.
 */
public class Server {
    private final ExportedKeeper exportedKeeper = new ExportedKeeper();
    private final ServerKey serverKey = new ServerKey();
    private final Set<ConnectionHandler> connectionHandlers = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public void bind(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        new Thread(() -> {
            try {
                for (;;) {
                    Socket socket = serverSocket.accept();
                    // A read timeout of three heartbeat periods (3000 ms with the Client's 1000
                    // ms) makes the handler's blocking read fail, and so close the connection,
                    // when nothing arrives, not even a heartbeat.
                    socket.setSoTimeout(3 * Client.HEARTBEAT_PERIOD);
                    ConnectionHandler connectionHandler = new ConnectionHandler(socket, exportedKeeper, serverKey);
                    connectionHandlers.add(connectionHandler);
                    // Removing each handler when it closes keeps the set to open handlers, so
                    // close does not revisit finished ones.
                    connectionHandler.addConnectionHandlerListener(() -> connectionHandlers.remove(connectionHandler));
                }
            } catch (IOException ex) {
                // The server socket was closed.
            }
        }).start();
    }

    public void registerGlobal(String name, IRemote object, Class<?> intf) {
        exportedKeeper.registerGlobal(name, object, intf);
    }

    public void unregisterGlobal(String name) {
        exportedKeeper.unregisterGlobal(name);
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ex) {
        }
        for (ConnectionHandler connectionHandler : connectionHandlers)
            connectionHandler.close();
    }
}
