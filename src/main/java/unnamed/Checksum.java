package unnamed;

import java.util.zip.CRC32;

/**
 * CRC-32 of the inflated data, checked against the gzip trailer.
 */
final class Checksum {
    private final CRC32 crc = new CRC32();

    void update(byte[] data, int offset, int length) {
        crc.update(data, offset, length);
    }

    /**
     * The CRC is 32 bits held in a long, so it compares as an unsigned value.
     */
    long getValue() {
        return crc.getValue();
    }
}
