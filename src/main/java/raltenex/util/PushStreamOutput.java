/*
 * OutputStream that collects writes and pushes them to a remote PushStream in chunks of bufferSize
 * bytes. A chunk is sent when the buffer fills, on flush and on close. When a total size was
 * given, progress is recomputed after each chunk and reported only when the percentage changes.
 * close sends the rest and then closes the remote side.
 */
package raltenex.util;

import java.io.IOException;
import java.io.OutputStream;

public class PushStreamOutput extends OutputStream {
    private final PushStream callback;
    /**
     * Zero means the total is unknown, and no automatic progress is reported.
     */
    private long totalSize;
    private long totalWritten;
    private int currentPercent;
    /**
     * setBufferSize affects only the next buffer allocated; a buffer already partly filled keeps
     * its length.
     */
    private int bufferSize = 16*1024;
    private byte[] writeBuffer = null;
    private int writenLength = 0;

    public PushStreamOutput(PushStream callback) {
        this(callback, 0);
    }

    public PushStreamOutput(PushStream callback, long totalSize) {
        this.callback = callback;
        this.totalSize = totalSize;
    }

    public PushStreamOutput setBufferSize(int size) {
        bufferSize = size;
        return this;
    }

    /**
     * Sent straight away and not stored in currentPercent.
     */
    public PushStreamOutput percent(int value) {
        callback.percent(value);
        return this;
    }

    @Override
    public void write(int c) throws IOException {
        write(new byte[] { (byte)c }, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        int endpos = offset + length;
        while(offset < endpos) {
            if (writeBuffer == null) {
                writeBuffer = new byte[bufferSize];
                writenLength = 0;
            }

            // Example: with a 16384-byte buffer holding 16000 bytes and 1000 to write, 384 fill it
            // and are sent, and the remaining 616 start a new buffer.
            int fillSize = Math.min(writeBuffer.length - writenLength, endpos - offset);

            System.arraycopy(bytes, offset, writeBuffer, writenLength, fillSize);

            writenLength += fillSize;
            offset += fillSize;

            if (writenLength == writeBuffer.length)
                internalFlush();
        }
    }

    @Override
    public void flush() throws IOException {
        internalFlush();
    }

    @Override
    public void close() throws IOException {
        // Remaining bytes are sent before the remote side is closed; it is closed even if that fails.
        try {
            internalFlush();
        } finally {
            callback.close();
        }
    }

    private void internalFlush() throws IOException {
        // Nothing written since the last send means no remote call.
        if (writeBuffer == null)
            return;

        // A full buffer is sent as is; a partial one is copied to its exact length, since output
        // receives the whole array.
        if (writenLength == writeBuffer.length) {
            callback.output(writeBuffer);
        } else {
            byte[] bytes = new byte[writenLength];
            System.arraycopy(writeBuffer, 0, bytes, 0, writenLength);
            callback.output(bytes);
        }

        totalWritten += writenLength;

        if (totalSize != 0) {
            // Computed in long. Example: 8192 of 20000 bytes gives 40.
            int newPercent = (int)(totalWritten * 100 / totalSize);
            if (currentPercent != newPercent)
                callback.percent(currentPercent = newPercent);
        }

        // The sent array is never reused; the next write allocates a fresh one.
        writeBuffer = null;
        writenLength = 0;
    }
}
