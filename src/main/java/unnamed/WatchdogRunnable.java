package unnamed;

final class WatchdogRunnable implements Runnable {
	private final SplashScreen heartbeat;
	
	WatchdogRunnable(SplashScreen bt) {
		this.heartbeat = bt;
	}
	
	public final void run() {
		// Counts half-second ticks and flushes the shared context after each one until running is
		// cleared.
		while (heartbeat.running) {
			try {
				heartbeat.ticks++;
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			AppContext.getInstance().requestRepaintSoon();
		}
	}
}
