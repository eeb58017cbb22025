package unnamed;

/**
 * Shows the tab bar and the soft keys of the full-screen mode for a few seconds.
 */
final class BackgroundTask implements Runnable {
    private final BrowserTabsCanvas tabs;

    BackgroundTask(BrowserTabsCanvas tabs) {
        this.tabs = tabs;
    }

    public void run() {
        // An interrupt only ends the wait early; the chrome is hidden either way.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        tabs.chromeShown = false;
        tabs.screen.repaintBounds();
    }
}
