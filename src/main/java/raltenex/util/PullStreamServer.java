/*
 * Serves an InputStream to a remote reader. Each input call performs a single read of at most
 * min(size, 16 KiB) bytes and returns an array of exactly the bytes read, or null at end. percent
 * always reports 0.
 */
package raltenex.util;

import java.io.IOException;
import java.io.InputStream;

public class PullStreamServer implements PullStream {
    private static final int MAX_CHUNK_SIZE = 16*1024;

    private final InputStream in;

    public PullStreamServer(InputStream in) {
        this.in = in;
    }

    @Override
    public byte[] input(int size) throws IOException {
        if (size < 0)
            throw new IllegalArgumentException("size < 0");
        // Example: a request for 100000 bytes reads at most 16384.
        int chunkSize = Math.min(size, MAX_CHUNK_SIZE);
        byte[] readBytes = new byte[chunkSize];
        int readSize = in.read(readBytes);
        // A request of size 0 reads 0 bytes and so also returns null, which the reader sees as end
        // of stream.
        if (readSize <= 0)
            return null;
        // A full chunk is returned without copying; a short read is trimmed to its length.
        if (readSize == chunkSize)
            return readBytes;
        else {
            byte[] result = new byte[readSize];
            System.arraycopy(readBytes, 0, result, 0, readSize);
            return result;
        }
    }

    @Override
    public int percent() {
        return 0;
    }
}
