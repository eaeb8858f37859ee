/*
 * Copies bytes from an input stream to an output stream through a byte buffer, and writes whole
 * byte arrays to a stream. copy and copyLarge both end in copyWithBufferSize with a 4096-byte
 * buffer. That method allocates the array and hands it to copyWithBuffer, where the read/write
 * loop runs. No stream is closed here, so callers keep ownership of both.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {

    static {
        // Checked exceptions from the writer setup are wrapped in IllegalStateException, while
        // runtime exceptions pass through unchanged, so class initialization can only fail with an
        // unchecked error.
        try {
            // Writes a line separator into a small in-memory writer.
            try (StringBuilderWriter sw = new StringBuilderWriter(4);
                 PrintWriter pw = new PrintWriter(sw)) {
                pw.println();
                sw.toString();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int copy(InputStream input, OutputStream output)
            throws IOException {
        long count = copyLarge(input, output);
        // Totals past the int range come back as -1 rather than truncated; a copy of 3,000,000,000
        // bytes returns -1 even though every byte was written.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) count;
    }

    public static long copyWithBufferSize(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return copyWithBuffer(in, out, new byte[bufferSize]);
    }

    public static long copyWithBuffer(InputStream in, OutputStream out, byte[] buffer) throws IOException {

        long totalBytesRead = 0L;

        int bytesRead = in.read(buffer);

        // The loop stops only at end of stream (-1), and each chunk is written out before the next
        // read overwrites the shared buffer.
        while (-1 != bytesRead) {
            out.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;
            bytesRead = in.read(buffer);
        }

        return totalBytesRead;

    }

    public static void write(byte[] data, OutputStream output)
            throws IOException {
        // Null data is skipped silently, and nothing is written in that case.
        if (data != null) {
            output.write(data);
        }
    }

    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        return copyWithBufferSize(input, output, 4096);
    }
}
