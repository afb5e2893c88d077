/*
 * Adapts a remote PullStream to an InputStream. Bytes are fetched in chunks requested at 16 KiB
 * through input and served from a local buffer. A null chunk means end of stream.
 */
package raltenex.util;

import java.io.IOException;
import java.io.InputStream;

public class PullStreamClient extends InputStream {
    private PullStream stream;
    private int bufferLength = 16*1024;
    private byte[] readBuffer;
    /**
     * Next unread position. The buffer is used up once this equals its length.
     */
    private int readOffset;

    public PullStreamClient(PullStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
       if (!ensureBuffer())
           return -1;
       // Masks to 0..255 so that a byte of -1 is not taken for end of stream.
       return readBuffer[readOffset++] & 0xff;
    }

    @Override
    public int read(byte[] writeBuffer, int writeOffset, int requestSize) throws IOException {
        // Returns -1 only when nothing at all is available. An end reached later yields a short
        // count: asking for 100 with 30 buffered and a null next chunk returns 30.
        if (!ensureBuffer())
            return -1;

        int writtenSize = 0;

        for (;;) {
            if (requestSize <= 0)
                break;
            if (!ensureBuffer())
                break;
            // Copies whatever is left in the buffer, up to the request; the loop fetches more
            // chunks until the request is filled.
            int thisTime = Math.min(requestSize, readBuffer.length - readOffset);
            System.arraycopy(readBuffer, readOffset, writeBuffer, writeOffset, thisTime);
            readOffset += thisTime;
            writeOffset += thisTime;
            requestSize -= thisTime;
            writtenSize += thisTime;
        }

        return writtenSize;
    }

    private boolean ensureBuffer() throws IOException {
        if (readBuffer != null && readOffset < readBuffer.length)
            return true;

        readBuffer = stream.input(bufferLength);
        // readBuffer is now null, so later calls ask the remote side again.
        if (readBuffer == null)
            return false;

        readOffset = 0;

        return true;
    }
}
