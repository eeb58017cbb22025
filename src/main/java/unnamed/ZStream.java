/*
 * Holds the buffer positions, free counts and running totals for inflating, hands the work to an
 * InflateState, and copies its pending window bytes into outBuf.
 */
package unnamed;

public final class ZStream {
    public byte[] inBuf;
    public int inPos;
    public int availIn;
    public long totalIn;

    public byte[] outBuf;
    public int outPos;
    public int availOut;
    public long totalOut;

    public String message;

    InflateState state;
    public long adler;
    Checksum checksum = new Checksum();

    public final int inflate(int flush) {
        if(state == null) {
            return -2;
        } else {
            return state.process(this, flush);
        }
    }

    final void flushOutput() {
        int count;
        // Copies no more than availOut bytes: with 10 pending and 4 free, 4 bytes move and 6 stay
        // pending.
        if((count = state.pendingCount) > availOut) {
            count = availOut;
        }
        if(count == 0) {
            return;
        }
        System.arraycopy(state.window, state.windowPos, outBuf, outPos, count);
        outPos += count;
        state.windowPos += count;
        totalOut += count;
        availOut -= count;
        state.pendingCount -= count;
        // Once nothing is pending, reading starts again at the start of the window.
        if(state.pendingCount == 0) {
            state.windowPos = 0;
        }
    }
}
