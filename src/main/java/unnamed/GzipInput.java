/*
 * Checks the gzip header in the constructor, then inflates the body into the caller's buffer on
 * each read and verifies the trailer once the deflate data ends. Header, body and trailer all draw
 * on the same ZStream input buffer, which nextByte and fill refill from the wrapped stream. The
 * trailer is therefore read from whatever bytes the inflater left unconsumed there.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads gzip data (RFC 1952): checks the header, inflates the body through ZStream and checks the
 * CRC-32 and length of the trailer.
 */
public final class GzipInput extends InputStream {
    private final InputStream in;
    private final boolean closeInput;
    private final ZStream z = new ZStream();
    private boolean finished;
    private long bytesRead;

    /**
     * Reads the header at once. Mode 1 (gzip) is the only one used; closeInput also closes in on
     * close().
     */
    public GzipInput(InputStream in, int bufSize, int mode, boolean closeInput) throws IOException {
        this.in = in;
        this.closeInput = closeInput;
        z.inBuf = new byte[bufSize];
        z.state = new InflateState();
        readHeader();
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 255 keeps byte 0xFF as 255, so it is not confused with -1 for end of
        // stream.
        return read(one, 0, 1) == 1 ? one[0] & 255 : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (finished || len == 0) {
            return finished ? -1 : 0;
        }
        z.outBuf = b;
        z.outPos = off;
        z.availOut = len;
        int result = 0;
        // Keeps inflating until some output arrives or the result code changes. New input is read
        // only when no unread input and no undelivered inflated bytes remain.
        while (result == 0 && z.availOut == len) {
            if (z.availIn == 0 && z.state.pendingCount == 0) {
                fill();
            }
            if ((result = z.inflate(0)) < 0) {
                throw new IOException(z.message);
            }
        }
        int count = len - z.availOut;
        z.checksum.update(b, off, count);
        if (result == 1) {
            finished = true;
            // The trailer holds CRC-32, then the output length modulo 2^32, both little-endian. So
            // 2^32 + 5 bytes of output must match a stored 5.
            if (readInt32() != z.checksum.getValue() || readInt32() != (z.totalOut & 0xffffffffL)) {
                throw new IOException("gzip trailer mismatch");
            }
        }
        // Returns -1 when the stream ended without producing bytes on this call.
        return count == 0 ? -1 : count;
    }

    /** Compressed bytes taken from the underlying stream so far. */
    public long getBytesRead() {
        return bytesRead;
    }

    public void close() throws IOException {
        if (closeInput) {
            in.close();
        }
    }

    private void readHeader() throws IOException {
        if (nextByte() != 0x1f || nextByte() != 0x8b || nextByte() != 8) {
            throw new IOException("not gzip data");
        }
        int flags = nextByte();
        // modification time, extra flags, OS
        skip(6);
        if ((flags & 4) != 0) {
            // FEXTRA length is little-endian; Java evaluates the low byte first, so 0x06 0x00
            // skips 6 bytes.
            skip(nextByte() | nextByte() << 8);
        }
        // FNAME and FCOMMENT are zero-terminated strings.
        if ((flags & 8) != 0) {
            while (nextByte() != 0);
        }
        if ((flags & 16) != 0) {
            while (nextByte() != 0);
        }
        // FHCRC: the two-byte header CRC is skipped.
        if ((flags & 2) != 0) {
            skip(2);
        }
    }

    private void skip(int count) throws IOException {
        while (count-- > 0) {
            nextByte();
        }
    }

    // Little-endian, as the trailer stores CRC-32 and length.
    private long readInt32() throws IOException {
        long value = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            value |= (long) nextByte() << shift;
        }
        return value;
    }

    private int nextByte() throws IOException {
        if (z.availIn == 0) {
            fill();
        }
        z.availIn--;
        return z.inBuf[z.inPos++] & 255;
    }

    private void fill() throws IOException {
        int count;
        while ((count = in.read(z.inBuf, 0, z.inBuf.length)) == 0);
        if (count < 0) {
            throw new EOFException();
        }
        z.inPos = 0;
        z.availIn = count;
        bytesRead += count;
    }
}
