package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Fields carry chaining state between blocks during one call and are reset at the start of each
 * call, so one instance must not run two calls at once.
 */
public final class Decryptor {
    // ==========================================================================
    // Instance state — all the working buffers and counters
    // ==========================================================================

    private byte[] block;       // Current 8-byte block
    private byte[] prevBlock;   // Previous 8-byte block (chaining state)
    private byte[] output;      // Accumulated output blocks
    private int outPos;         // Offset of the current block
    private int prevPos;        // Offset of the previous block
    private int blockPos;       // Position within the current block
    private int pad;            // Current padding byte index (1-7)
    private byte[] key;         // 16-byte encryption key
    private boolean firstBlock = true; // True for the first block (no chaining)
    private int processed;      // Total bytes processed (for end-of-input detection)

    // ==========================================================================
    // Random number generator — used for generating padding bytes
    // ==========================================================================

    private Random random = new Random();

    // ==========================================================================
    // UInt32 read — reads a 32-bit unsigned integer as a Java long
    // (Java has no unsigned int, so we use long to hold the full range)
    // ==========================================================================

    private static long readUInt32(byte[] data, int offset, int length) {
        long result = 0L;
        // Always reads exactly four bytes, so offset + 4 must not exceed data.length.
        int end = offset + 4;

        for (int idx = offset; idx < end; idx++) {
            // Masking with 0xff stops a negative byte from sign-extending over the bits already
            // shifted in.
            result = result << 8 | data[idx] & 0xff;
        }
        // Mask to lower 32 bits as unsigned (no sign extension)
        return result & 0xffffffffL | result >>> 32;
    }

    // ==========================================================================
    // Public API — Encrypt / Decrypt
    // ==========================================================================

    /**
     * Decrypts TEA-encrypted data.
     * 
     * Algorithm:
     * 1. Decrypt the first 8 bytes to get the header byte (padding length encoded)
     * 2. Decrypt subsequent blocks with TEA, chained to the previous block
     * 3. Skip the leading padding and verify the trailing zero bytes
     * 
     * @param data encrypted data (must be a multiple of 8 bytes, >= 16)
     * @param keyBytes 16-byte TEA key
     * @return decrypted plaintext, or null on failure
     */
    public final byte[] decrypt(byte[] data, byte[] keyBytes) {
        int total = data.length;
        this.prevPos = 0;
        this.outPos = 0;
        this.key = keyBytes;
        byte[] buf = new byte[8];

        // A valid message has a header block plus at least one more block.
        if (total % 8 != 0 || total < 16) {
            return null;
        }

        // Decipher the first block to extract the header byte.
        // The first byte's low 3 bits encode the padding length; bits 3-7 are padding random.
        this.prevBlock = this.decipherBlock(data, 0);

        // The byte is signed, but & 7 still yields 0..7.
        int headerByte = this.prevBlock[0];
        this.blockPos = headerByte & 7;

        int dataLen;
        // The 10 fixed bytes are 1 header, 2 random and 7 trailing zeros. For example, 16 bytes
        // with a header count of 3 leave 3 plaintext bytes.
        if ((dataLen = total - this.blockPos - 10) < 0) {
            return null;
        }

        // Clear the buffer
        for (int idx = 0; idx < buf.length; idx++) {
            buf[idx] = 0;
        }

        this.output = new byte[dataLen];
        this.prevPos = 0;
        // Block 0 is already deciphered, so readBlock starts at offset 8.
        this.outPos = 8;       // Next ciphertext block starts at offset 8
        this.processed = 8;

        // Skip the padding bytes from the header block (low3 + 2 pad bytes)
        this.blockPos++;
        this.pad = 1;

        // The two extra random bytes may run past the end of block 0, which pulls in the next
        // block.
        while (pad <= 2) {
            if (blockPos < 8) {
                this.blockPos++;
                this.pad++;
            }
            if (this.blockPos == 8) {
                buf = data;
                // prevPos stays 0 here, so block 0 serves as the previous ciphertext for block 1.
                if (!this.readBlock(data, 0, total)) {
                    return null;
                }
            }
        }

        // Decrypt the remaining data blocks
        int outIdx = 0;
        while (dataLen != 0) {
            if (this.blockPos < 8) {
                // XOR the ciphertext byte with the previous block's byte
                this.output[outIdx] = (byte) (buf[0 + this.prevPos + this.blockPos] ^ this.prevBlock[this.blockPos]);
                outIdx++;
                dataLen--;
                this.blockPos++;
            }
            if (this.blockPos == 8) {
                buf = data;
                // Taken before readBlock advances outPos, so it points at the block preceding the
                // one about to be read.
                this.prevPos = this.outPos - 8;
                if (!this.readBlock(data, 0, total)) {
                    return null;
                }
            }
        }

        // Verify the trailing zero bytes (padding)
        this.pad = 1;
        while (pad < 8) {
            if (blockPos < 8) {
                // Any nonzero trailing byte means a wrong key or damaged data.
                if ((buf[0 + this.prevPos + this.blockPos] ^ this.prevBlock[this.blockPos]) != 0) {
                    return null;
                }
                this.blockPos++;
            }
            if (this.blockPos == 8) {
                buf = data;
                this.prevPos = this.outPos;
                if (!this.readBlock(data, 0, total)) {
                    return null;
                }
            }
            this.pad++;
        }

        return this.output;
    }

    /**
     * Encrypts data with TEA, chaining each block to the previous one.
     * 
     * Algorithm:
     * 1. Calculate the number of padding bytes needed
     * 2. Encode the padding length in the first block's header byte
     * 3. Layer plaintext bytes into blocks
     * 4. XOR each block with the previous ciphertext block
     * 5. TEA-encrypt each block
     * 6. XOR the result with the previous pre-encryption block
     * 
     * @param input plaintext data
     * @param keyBytes 16-byte TEA key
     * @return encrypted data
     */
    public final byte[] encrypt(byte[] input, byte[] keyBytes) {
        int remaining = input.length;
        this.block = new byte[8];
        this.prevBlock = new byte[8];
        this.blockPos = 1;
        this.pad = 0;
        this.prevPos = 0;
        this.outPos = 0;
        this.key = keyBytes;
        this.firstBlock = true;

        // Calculate padding needed to align data to 8-byte blocks
        // Formula: ((data_length + 10) % 8) -> remainder, then pad to full block
        this.blockPos = (remaining + 10) % 8;
        if (this.blockPos != 0) {
            this.blockPos = 8 - this.blockPos;
        }

        // Output buffer must be large enough for all blocks
        this.output = new byte[remaining + this.blockPos + 10];

        // Pack the header byte into the first block:
        // random high bits, padding length in the low 3 bits
        this.block[0] = (byte) ((this.random.nextInt() & 0xf8) | this.blockPos);

        // Fill the remaining padding byte slots with random data
        for (int idx = 1; idx <= this.blockPos; idx++) {
            this.block[idx] = (byte) this.random.nextInt();
        }
        // blockPos changes from a count to the index of the next free slot.
        this.blockPos++;

        // Initialize previous block to zeros (IV)
        for (int idx = 0; idx < 8; idx++) {
            // The zero block feeds both XOR steps of the first processBlock call.
            this.prevBlock[idx] = 0;
        }

        // Fill padding slots 1-2 with random data
        this.pad = 1;
        // pad advances only when a byte is written. After processBlock, blockPos is 0 and filling
        // continues in the fresh block.
        while (this.pad <= 2) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = (byte) this.random.nextInt();
                this.pad++;
            }
            if (this.blockPos == 8) {
                this.processBlock();
            }
        }

        // Copy actual plaintext data into blocks
        int inIdx = 0;
        while (remaining > 0) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = input[inIdx++];
                remaining--;
            }
            if (this.blockPos == 8) {
                this.processBlock();
            }
        }

        // Fill trailing padding with zeros
        this.pad = 1;
        // The padding arithmetic makes the last zero land on slot 7, so the final block is always
        // flushed here.
        while (this.pad <= 7) {
            if (this.blockPos < 8) {
                this.block[this.blockPos++] = 0;
                this.pad++;
            }
            if (this.blockPos == 8) {
                this.processBlock();
            }
        }

        return this.output;
    }

    // ==========================================================================
    // TEA Block Encipher — encrypts one 8-byte block with TEA
    // ==========================================================================

    /**
     * Encrypts a single 8-byte block using the TEA algorithm with 16 rounds.
     * 
     * Standard TEA operates on two 32-bit words and 128-bit keys.
     * The delta constant is 0x9E3779B9 (golden ratio).
     * 
     * @param plain 8-byte block to encrypt
     * @return 8-byte encrypted block
     */
    private byte[] encipherBlock(byte[] plain) {
        try {
            // TEA: 16 rounds
            int rounds = 16;

            // Read the block as two 32-bit words (big-endian)
            long v0 = readUInt32(plain, 0, 4);
            long v1 = readUInt32(plain, 4, 4);

            // Read the 16-byte key as four 32-bit words
            long k0 = readUInt32(this.key, 0, 4);
            long k1 = readUInt32(this.key, 4, 4);
            long k2 = readUInt32(this.key, 8, 4);
            long k3 = readUInt32(this.key, 12, 4);

            long sum = 0L;

            // TEA main loop: 16 rounds of mixing
            while (rounds-- > 0) {
                // Accumulate: sum += 0x9E3779B9
                sum = (sum += 0x9e3779b9L) & 0xffffffffL;
                // v0 = (v0 + ((v1 << 4) + k0 ^ (v1 + sum) ^ (v1 >>> 5) + k1)) & 0xffffffff
                v0 = (v0 += ((v1 << 4) + k0 ^ (v1 + sum) ^ (v1 >>> 5) + k1)) & 0xffffffffL;
                // v1 = (v1 + ((v0 << 4) + k2 ^ (v0 + sum) ^ (v0 >>> 5) + k3)) & 0xffffffff
                v1 = (v1 += ((v0 << 4) + k2 ^ (v0 + sum) ^ (v0 >>> 5) + k3)) & 0xffffffffL;
            }

            // Pack the two 32-bit words back into 8 bytes
            ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeInt((int) v0);
            stream1.writeInt((int) v1);
            stream1.close();
            return stream.toByteArray();
        } catch (IOException ex) {
            // Declared by DataOutputStream. A null here makes the caller fail.
            return null;
        }
    }

    // ==========================================================================
    // TEA Block Decipher — decrypts one 8-byte block with TEA
    // ==========================================================================

    /**
     * Decrypts a single 8-byte block using the TEA algorithm with 16 rounds.
     * 
     * This reverses the encipher operation. Note that the initial sum is
     * 0xE3779B90 (= 0x9E3779B9 * 16) and decreases by the delta each round.
     * 
     * @param cipher encrypted data
     * @param offset starting position in the cipher data
     * @return 8-byte decrypted block
     */
    private byte[] decipherBlock(byte[] cipher, int offset) {
        try {
            // TEA: use 16 rounds
            int rounds = 16;

            // Read the block as two 32-bit words
            long v0 = readUInt32(cipher, offset, 4);
            long v1 = readUInt32(cipher, offset + 4, 4);

            // TEA key words
            long k0 = readUInt32(this.key, 0, 4);
            long k1 = readUInt32(this.key, 4, 4);
            long k2 = readUInt32(this.key, 8, 4);
            long k3 = readUInt32(this.key, 12, 4);

            // Initial sum = 0xE3779B90 (reversed from encryption's final sum)
            long sum = 3816266640L;

            // TEA decipher loop (runs 16 times, counting down)
            while (rounds-- > 0) {
                // v1 = (v1 - ((v0 << 4) + k2 ^ (v0 + sum) ^ (v0 >>> 5) + k3)) & 0xffffffff
                v1 = (v1 -= ((v0 << 4) + k2 ^ (v0 + sum) ^ (v0 >>> 5) + k3)) & 0xffffffffL;
                // v0 = (v0 - ((v1 << 4) + k0 ^ (v1 + sum) ^ (v1 >>> 5) + k1)) & 0xffffffff
                v0 = (v0 -= ((v1 << 4) + k0 ^ (v1 + sum) ^ (v1 >>> 5) + k1)) & 0xffffffffL;
                // sum = (sum - 0x9E3779B9) & 0xffffffff
                sum = (sum -= 0x9e3779b9L) & 0xffffffffL;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeInt((int) v0);
            stream1.writeInt((int) v1);
            stream1.close();
            return stream.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    // ==========================================================================
    // Encrypt block processor — processes one 8-byte block of plaintext
    // XOR with previous ciphertext → TEA encrypt → XOR with previous pre-encryption block
    // ==========================================================================

    private void processBlock() {
        // Step 1: XOR the plaintext block with the previous ciphertext block (IV for the first)
        this.blockPos = 0;
        while (blockPos < 8) {
            // The first block has no earlier ciphertext, so the zero block stands in.
            if (this.firstBlock) {
                this.block[this.blockPos] ^= this.prevBlock[this.blockPos];
            } else {
                this.block[this.blockPos] ^= this.output[this.prevPos + this.blockPos];
            }
            this.blockPos++;
        }

        // Step 2: TEA-encipher the XORed block
        System.arraycopy(encipherBlock(this.block), 0, this.output, this.outPos, 8);

        // Step 3: XOR the encrypted result with the previous pre-encryption block
        this.blockPos = 0;
        while (blockPos < 8) {
            // This undoes the decrypt side's XOR of the previous state before deciphering.
            this.output[this.outPos + this.blockPos] ^= this.prevBlock[this.blockPos];
            this.blockPos++;
        }

        // Step 4: Keep the XORed block in prevBlock for the next iteration
        System.arraycopy(this.block, 0, this.prevBlock, 0, 8);

        // Step 5: Advance pointers
        this.prevPos = this.outPos;
        this.outPos += 8;
        this.blockPos = 0;
        this.firstBlock = false;
    }

    // ==========================================================================
    // Decrypt block reader
    // XOR the previous deciphered state with the current ciphertext → TEA decrypt
    // ==========================================================================

    /**
     * Reads one 8-byte block during decryption.
     * XORs the previous deciphered state with the current ciphertext,
     * then TEA-decrypts the result.
     * 
     * @return true if block successfully decrypted or the input ended, false on error
     */
    private boolean readBlock(byte[] data, int offset, int limit) {
        // Prepare for XOR by zeroing blockPos
        this.blockPos = 0;

        while (blockPos < 8) {
            // Stop at the end of the input
            if (this.processed + this.blockPos >= limit) {
                return true; // End of data
            }
            // XOR the previous deciphered state with the current ciphertext byte
            this.prevBlock[this.blockPos] ^= data[offset + this.outPos + this.blockPos];
            this.blockPos++;
        }

        // TEA-decipher the XORed block
        this.prevBlock = decipherBlock(this.prevBlock, 0);

        // Null comes only from an IOException in decipherBlock.
        if (this.prevBlock == null) {
            return false;
        }

        // Advance pointers
        this.processed += 8;
        this.outPos += 8;
        this.blockPos = 0;
        return true;
    }
}
