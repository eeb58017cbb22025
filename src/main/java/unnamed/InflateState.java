package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates raw deflate data from the ZStream input into window, from where ZStream.flushOutput
 * hands it on. The inflating itself is done by the Inflater of the Java SE that runs the emulator.
 */
final class InflateState {
    byte[] window = new byte[8192];
    int windowPos;
    int pendingCount;
    /**
     * Raw mode (nowrap): no zlib wrapper is expected, because GzipInput reads the gzip header
     * itself.
     */
    private final Inflater inflater = new Inflater(true);

    /**
     * Returns the zlib codes 0 (progress), 1 (stream end, all output handed on), -3 (data error)
     * and -5 (no input to go on with).
     */
    int process(ZStream z, int flush) {
        // A new inflate starts only after the earlier output has been handed on in full.
        if (pendingCount == 0 && !inflater.finished()) {
            if (inflater.needsInput()) {
                if (z.availIn == 0) {
                    return -5;
                }
                // The whole available input is given. Below, the part the inflater consumed is
                // worked out from getRemaining().
                inflater.setInput(z.inBuf, z.inPos, z.availIn);
            }
            try {
                pendingCount = inflater.inflate(window);
            } catch (DataFormatException e) {
                z.message = e.getMessage();
                return -3;
            }
            // availIn mirrors the inflater's unread input. With availIn 100 and 40 remaining, used
            // is 60.
            int used = z.availIn - inflater.getRemaining();
            z.inPos += used;
            z.totalIn += used;
            z.availIn -= used;
        }
        z.flushOutput();
        // The stream ends only once the inflater has finished and the window is drained.
        return pendingCount == 0 && inflater.finished() ? 1 : 0;
    }
}
