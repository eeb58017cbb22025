package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The MD5 digest, fed from an array or from a stream. */
public class Md5DigestTest {

    @Test
    public void streamGivingFewBytesPerReadHashesLikeTheArray() {
        byte[] data = new byte[200];
        // The cast keeps the low 8 bits; for example i = 40 gives 281, stored as 25.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + 1);
        // A network stream hands out at most 10 bytes per read.
        ByteArrayInputStream slow = new ByteArrayInputStream(data) {
            // Capping each read at 10 bytes makes updateFromStream loop: 200 bytes take 20 reads.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 10));
            }
        };

        Md5Digest fromArray = new Md5Digest();
        fromArray.update(data, data.length);
        // Both digests get the same 64-byte padding step. The raw state words are then compared.
        fromArray.update(fromArray.padding, 64);
        Md5Digest fromStream = new Md5Digest();
        assertTrue(fromStream.updateFromStream(slow, data.length));
        fromStream.update(fromStream.padding, 64);

        assertArrayEquals(fromArray.state, fromStream.state);
    }
}
