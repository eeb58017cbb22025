/*
 * While the splash screen is running, bumps its tick count and requests a repaint about every 500
 * ms.
 */
package unnamed;

final class WatchdogRunnable implements Runnable {
	private final SplashScreen splash;
	
	WatchdogRunnable(SplashScreen splash) {
		this.splash = splash;
	}
	
	public final void run() {
		while (splash.running) {
			try {
				splash.ticks++;
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			AppContext.getInstance().requestRepaintSoon();
		}
	}
}
