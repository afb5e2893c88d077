package raltenex.util;

import java.io.IOException;

import raltenex.IRemote;

/**
 * PullStreamServer returns at most size bytes per call, often fewer.
 */
public interface PullStream extends IRemote {
    /**
     * Returns the next bytes of the stream,
     * <b>null</b> at end of stream.
     */
    byte[] input(int size) throws IOException;

    int percent();
}
