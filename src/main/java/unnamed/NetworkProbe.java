package unnamed;

/**
 * Background check of the connection mode: tests the current mode and, if it fails, the other one
 * (direct or gateway), switching to the one that works. Started by HttpCommunicator.startAsync.
 */
final class NetworkProbe implements Runnable {
    private final HttpCommunicator hc;
    private final boolean later;

    NetworkProbe(HttpCommunicator hc, Boolean scheduleLater) {
        this.hc = hc;
        // The argument must not be null, because it is unboxed here.
        this.later = scheduleLater.booleanValue();
    }

    public void run() {
        try {
            // A probe asked for after failed requests waits so the failing requests settle first.
            if (later)
                Thread.sleep(10000L);
            int mode = HttpCommunicator.getMode();
            if (HttpCommunicator.testConnectionOf(hc, mode)) {
                HttpCommunicator.setConnected(true);
            } else if (HttpCommunicator.testConnectionOf(hc, HttpCommunicator.swapMode(mode))) {
                HttpCommunicator.setModeOf(hc, HttpCommunicator.swapMode(mode));
                HttpCommunicator.setConnected(true);
            }
        } catch (InterruptedException e) {
        } finally {
            // The probing state is cleared on every exit, interrupt included.
            synchronized (HttpCommunicator.getLock()) {
                HttpCommunicator.clearProbing(false);
            }
        }
    }
}
