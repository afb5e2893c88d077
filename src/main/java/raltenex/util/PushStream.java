/*
 * Remote callback that receives output chunks, progress percentages and a close.
 */
package raltenex.util;

import java.io.IOException;

import raltenex.IRemote;

public interface PushStream extends IRemote {
    void output(byte[] buffer) throws IOException;
    void percent(int percent);
    void close() throws IOException;
}
