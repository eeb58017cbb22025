/*
 * Computes an MD5 hash incrementally from byte arrays or input streams. state holds the four
 * chaining words, count the processed length in bits, and buffer the bytes of a block not yet
 * full. update and updateFromStream top up buffer, run transform on each full 64-byte block and
 * keep the tail for the next call. reset restores the standard starting state, and encodeWords can
 * turn the four state words into 16 little-endian bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Md5Digest {

    // ## State data ##
    public long[] state = new long[4]; // 128 bits in 32-bit pieces
    /**
     * Bit length in two parts; count[0] also tells where in buffer the next byte goes.
     */
    public long[] count = new long[2];
    /**
     * Holds up to 63 pending bytes between calls.
     */
    private byte[] buffer = new byte[64];
    public byte[] digest = new byte[16];

    public Md5Digest()
    {
        reset();
    }

    /**
     * Starts a new hash by clearing the bit count and loading MD5's standard initial words. Old
     * bytes in buffer stay, but count marks none of them pending.
     */
    public void reset()
    {
        count[0] = 0;
        count[1] = 0;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * Round-1 step: adds F(b, c, d), which takes bits of c where b is set and of d elsewhere, plus
     * the message word and the constant, to a. It then rotates left by s within 32 bits and adds
     * b.
     */
    private long ff(long a, long b, long c, long d, long x, long s,
                          long ac)
    {
        a += ((b & c) | (~b & d)) + x + ac;
        // The int casts keep the rotation to 32 bits, and >>> shifts in zeros so the wrapped bits
        // land cleanly. Example: 0x80000001 rotated by 7 gives 0x000000C0.
        a = (int)a << (int)s | (int)a >>> (int)(32L - s);
        a += b;
        return a;
    }

    /**
     * Round-2 step with G(b, c, d), taking bits of b where d is set and of c elsewhere, with the
     * same add, rotate and add-b pattern as ff.
     */
    private long gg(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += ((b & d) | (c & ~d)) + x + ac;
        a = (int)a << (int)s | (int)a >>> (int)(32L - s);
        a += b;
        return a;
    }

    /**
     * Round-3 step using the bitwise parity b ^ c ^ d.
     */
    private long hh(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += (b ^ c ^ d) + x + ac;
        a = (int)a << (int)s | (int)a >>> (int)(32L - s);
        a += b;
        return a;
    }

    /**
     * Round-4 step using c ^ (b | ~d).
     */
    private long ii(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += (c ^ (b | ~d)) + x + ac;
        a = (int)a << (int)s | (int)a >>> (int)(32L - s);
        a += b;
        return a;
    }

    /**
     * Feeds length bytes from stream, reading each part in full however few bytes one read gives.
     * Returns false as soon as a read throws or the stream ends early, and the bit count has
     * already been advanced by then.
     */
    public boolean updateFromStream(InputStream stream, long length){
        DataInputStream in = new DataInputStream(stream);
        byte[] input = new byte[64];
        long i, index, partLen;

        // Compute number of bytes mod 64
        index = (count[0] >>> 3) & 0x3F;

        // Update number of bits
        if ((count[0] += length << 3) < (length << 3))
            count[1]++;
        count[1] += length >>> 29;

        // Bytes still needed to complete the partly filled block. Example: 800 bits counted gives
        // index 100 % 64 = 36 and partLen 28.
        partLen = 64 - index;

        // Transform as many times as possible.
        if (length >= partLen) {
            // Completes the pending block first, so its buffered bytes are hashed together with
            // the new ones.
            byte[] bts = new byte[(int)partLen];
            try{
                in.readFully(bts, 0, bts.length);
            }catch (Exception e){
                return false;
            }
            copyBytes(buffer, bts, (int)index, 0, (int)partLen);

            transform(buffer);

            // i + 63 < length holds while a whole 64-byte block remains. Example: length 200 with
            // partLen 28 hashes blocks at 28 and 92, stops at 156, and buffers the last 44 bytes.
            for (i = partLen; i + 63 < length; i += 64){
                try{
                    in.readFully(input);
                }catch (Exception e){
                    return false;
                }
                transform(input);
            }

            // Leftover bytes now start a fresh block.
            index = 0;
        }
        else
            i = 0;

        // Buffer remaining input
        byte[] bts = new byte[(int)(length - i)];
        try{
            in.readFully(bts);
        }catch (Exception e){
            return false;
        }
        // The tail stays in buffer until later input completes its block.
        copyBytes(buffer, bts, (int)index, 0, bts.length);
        return true;
    }

    
    /**
     * Same block logic as updateFromStream, applied to the first length bytes of input, so length
     * must not exceed input.length.
     */
    public void update(byte[] input, int length){

        byte[] block = new byte[64];
        long i, index, partLen;

        // Compute number of bytes mod 64
        index = (count[0] >>> 3) & 0x3F;

        // Update number of bits
        if ((count[0] += (long)(length << 3)) < (long)(length << 3))
            count[1]++;
        count[1] += (long)(length >>> 29);

        partLen = 64 - index;

        // Transform as many times as possible.
        if (length >= partLen) {
            copyBytes(buffer, input, (int)index, 0, (int)partLen);

            transform(buffer);

            for (i = partLen; i + 63 < length; i += 64){
                // Each full block is copied into a scratch array, because transform reads from
                // offset 0.
                copyBytes(block, input, 0, (int)i, 64);
                transform(block);
            }

            index = 0;
        }
        else
            i = 0;

        // Buffer remaining input
        copyBytes(buffer, input, (int)index, (int)i, (int)(length - i));
    }

    /**
     * Plain forward copy of length bytes; an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int length){
        for(int i=0;i<length;++i) dest[destPos+i]=src[srcPos+i];
    }
    
    /**
     * Hashes one 64-byte block into state. It unpacks sixteen little-endian words and runs four
     * rounds of sixteen steps, then adds the results to the previous chaining values.
     */
    private void transform(byte[] block){

        long a, b, c, d;

        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];

        long[] x = new long[16];

        // The first byte of each group is the lowest, so bytes 01 02 03 04 give 0x04030201.
        for(int i = 0, j = 0; i < 64; i += 4, j++)
            x[j] = toUnsigned(block[i])
                    | toUnsigned(block[i + 1]) << 8
                    | toUnsigned(block[i + 2]) << 16
                    | toUnsigned(block[i + 3]) << 24;


        // Round 1
        a = ff (a, b, c, d, x[ 0],  7, 0xd76aa478L); /* 1 */
        d = ff (d, a, b, c, x[ 1], 12, 0xe8c7b756L); /* 2 */
        c = ff (c, d, a, b, x[ 2], 17, 0x242070db); /* 3 */
        b = ff (b, c, d, a, x[ 3], 22, 0xc1bdceeeL); /* 4 */
        a = ff (a, b, c, d, x[ 4],  7, 0xf57c0fafL); /* 5 */
        d = ff (d, a, b, c, x[ 5], 12, 0x4787c62a); /* 6 */
        c = ff (c, d, a, b, x[ 6], 17, 0xa8304613L); /* 7 */
        b = ff (b, c, d, a, x[ 7], 22, 0xfd469501L); /* 8 */
        a = ff (a, b, c, d, x[ 8],  7, 0x698098d8); /* 9 */
        d = ff (d, a, b, c, x[ 9], 12, 0x8b44f7afL); /* 10 */
        c = ff (c, d, a, b, x[10], 17, 0xffff5bb1L); /* 11 */
        b = ff (b, c, d, a, x[11], 22, 0x895cd7beL); /* 12 */
        a = ff (a, b, c, d, x[12],  7, 0x6b901122); /* 13 */
        d = ff (d, a, b, c, x[13], 12, 0xfd987193L); /* 14 */
        c = ff (c, d, a, b, x[14], 17, 0xa679438eL); /* 15 */
        b = ff (b, c, d, a, x[15], 22, 0x49b40821); /* 16 */

        // Round 2
        a = gg (a, b, c, d, x[ 1],  5, 0xf61e2562L); /* 17 */
        d = gg (d, a, b, c, x[ 6],  9, 0xc040b340L); /* 18 */
        c = gg (c, d, a, b, x[11], 14, 0x265e5a51); /* 19 */
        b = gg (b, c, d, a, x[ 0], 20, 0xe9b6c7aaL); /* 20 */
        a = gg (a, b, c, d, x[ 5],  5, 0xd62f105dL); /* 21 */
        d = gg (d, a, b, c, x[10],  9,  0x2441453); /* 22 */
        c = gg (c, d, a, b, x[15], 14, 0xd8a1e681L); /* 23 */
        b = gg (b, c, d, a, x[ 4], 20, 0xe7d3fbc8L); /* 24 */
        a = gg (a, b, c, d, x[ 9],  5, 0x21e1cde6); /* 25 */
        d = gg (d, a, b, c, x[14],  9, 0xc33707d6L); /* 26 */
        c = gg (c, d, a, b, x[ 3], 14, 0xf4d50d87L); /* 27 */
        b = gg (b, c, d, a, x[ 8], 20, 0x455a14ed); /* 28 */
        a = gg (a, b, c, d, x[13],  5, 0xa9e3e905L); /* 29 */
        d = gg (d, a, b, c, x[ 2],  9, 0xfcefa3f8L); /* 30 */
        c = gg (c, d, a, b, x[ 7], 14, 0x676f02d9); /* 31 */
        b = gg (b, c, d, a, x[12], 20, 0x8d2a4c8aL); /* 32 */

        // Round 3
        a = hh (a, b, c, d, x[ 5],  4, 0xfffa3942L); /* 33 */
        d = hh (d, a, b, c, x[ 8], 11, 0x8771f681L); /* 34 */
        c = hh (c, d, a, b, x[11], 16, 0x6d9d6122); /* 35 */
        b = hh (b, c, d, a, x[14], 23, 0xfde5380cL); /* 36 */
        a = hh (a, b, c, d, x[ 1],  4, 0xa4beea44L); /* 37 */
        d = hh (d, a, b, c, x[ 4], 11, 0x4bdecfa9); /* 38 */
        c = hh (c, d, a, b, x[ 7], 16, 0xf6bb4b60L); /* 39 */
        b = hh (b, c, d, a, x[10], 23, 0xbebfbc70L); /* 40 */
        a = hh (a, b, c, d, x[13],  4, 0x289b7ec6); /* 41 */
        d = hh (d, a, b, c, x[ 0], 11, 0xeaa127faL); /* 42 */
        c = hh (c, d, a, b, x[ 3], 16, 0xd4ef3085L); /* 43 */
        b = hh (b, c, d, a, x[ 6], 23,  0x4881d05); /* 44 */
        a = hh (a, b, c, d, x[ 9],  4, 0xd9d4d039L); /* 45 */
        d = hh (d, a, b, c, x[12], 11, 0xe6db99e5L); /* 46 */
        c = hh (c, d, a, b, x[15], 16, 0x1fa27cf8); /* 47 */
        b = hh (b, c, d, a, x[ 2], 23, 0xc4ac5665L); /* 48 */

        // Round 4
        a = ii (a, b, c, d, x[ 0],  6, 0xf4292244L); /* 49 */
        d = ii (d, a, b, c, x[ 7], 10, 0x432aff97); /* 50 */
        c = ii (c, d, a, b, x[14], 15, 0xab9423a7L); /* 51 */
        b = ii (b, c, d, a, x[ 5], 21, 0xfc93a039L); /* 52 */
        a = ii (a, b, c, d, x[12],  6, 0x655b59c3); /* 53 */
        d = ii (d, a, b, c, x[ 3], 10, 0x8f0ccc92L); /* 54 */
        c = ii (c, d, a, b, x[10], 15, 0xffeff47dL); /* 55 */
        b = ii (b, c, d, a, x[ 1], 21, 0x85845dd1L); /* 56 */
        a = ii (a, b, c, d, x[ 8],  6, 0x6fa87e4f); /* 57 */
        d = ii (d, a, b, c, x[15], 10, 0xfe2ce6e0L); /* 58 */
        c = ii (c, d, a, b, x[ 6], 15, 0xa3014314L); /* 59 */
        b = ii (b, c, d, a, x[13], 21, 0x4e0811a1); /* 60 */
        a = ii (a, b, c, d, x[ 4],  6, 0xf7537e82L); /* 61 */
        d = ii (d, a, b, c, x[11], 10, 0xbd3af235L); /* 62 */
        c = ii (c, d, a, b, x[ 2], 15, 0x2ad7d2bb); /* 63 */
        b = ii (b, c, d, a, x[ 9], 21, 0xeb86d391L); /* 64 */

        // Adding rather than replacing chains this block's result onto all earlier blocks.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Masks negative bytes into 0..255, so sign extension can't set high bits when words are
     * assembled; (byte)0xF0 gives 240.
     */
    private static long toUnsigned(byte value)
    {
        return value < 0 ? (long)value & 0xFF : value;
    }

    public final byte[] padding = new byte[]{
            (byte)0x80, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Writes the low 32 bits of each word as four little-endian bytes until length bytes are
     * written. length should be a multiple of 4, and output must be at least that long. Example:
     * 0x67452301 becomes 01 23 45 67.
     */
    public static void encodeWords(byte[] output, long[] input, int length){
        int i, j;

        for(i = 0, j = 0; j < length; i++, j += 4) {
            output[j] = (byte)(input[i] & 0xFF);
            output[j + 1] = (byte)((input[i] >>> 8) & 0xFF);
            output[j + 2] = (byte)((input[i] >>> 16) & 0xFF);
            output[j + 3] = (byte)((input[i] >>> 24) & 0xFF);
        }
    }
}
