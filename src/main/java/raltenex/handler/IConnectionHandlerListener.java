/*
 * Declares one no-argument callback for listeners of a connection handler.
 */
package raltenex.handler;

public interface IConnectionHandlerListener {
    void connectionClosed();
}
