/*
 * Tests IoUtils.copy and IoUtils.write against in-memory streams.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class IoUtilsTest {

    @Test
    public void copiesEveryBufferAndCountsIt() throws Exception {
        // 12305 bytes, three times 4096 plus 17, so the length is not a multiple of 4096; the
        // seeded Random gives the same bytes on every run.
        byte[] data = new byte[4096 * 3 + 17];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy must return the number of bytes moved as well as move them.
        assertEquals(data.length, IoUtils.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void writeOfNullWritesNothing() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null array is accepted and writes nothing, and a real array written afterwards still
        // arrives intact.
        IoUtils.write(null, out);
        assertEquals(0, out.size());
        IoUtils.write(new byte[]{1, 2}, out);
        assertArrayEquals(new byte[]{1, 2}, out.toByteArray());
    }
}
