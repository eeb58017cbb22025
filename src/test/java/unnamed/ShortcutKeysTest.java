package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys the page does not use stand for commands, by the "Shortcut keys" setting: Style 1 or Style 2. */
public class ShortcutKeysTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.waitForPage("Stand-in home");
        // A second tab gives 7 and 9 somewhere to move: start is index 0, page2 is index 1.
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
    }

    @Test(timeout = 30000)
    public void bothStylesAndTheClearKey() throws Exception {
        Browser.key('7'); // Style 1: previous tab
        Browser.assertSoon(0, Browser.tabs::getSelectedIndex);
        Browser.key('9'); // next tab
        Browser.assertSoon(1, Browser.tabs::getSelectedIndex);
        Browser.key('#'); // window list
        Browser.assertSoon(true, () -> Browser.tabs.windowList != null);
        // The second # closes the list, so 5 reaches the page.
        Browser.key('#');
        Browser.key('5'); // pop-up menu
        Browser.assertSoon(true, () -> Browser.tabs.popup != null);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.assertSoon(true, () -> Browser.tabs.popup == null);

        // The finally block brings back Style 1 for the clear-key step and for later tests.
        AppConfig.qqShortcuts = false; // Style 2
        try {
            Browser.key('0'); // start page
            Browser.assertSoon(0, Browser.tabs::getSelectedIndex);
            Browser.key('3'); // next tab
            Browser.assertSoon(1, Browser.tabs::getSelectedIndex);
            Browser.key('1'); // pop-up menu
            Browser.assertSoon(true, () -> Browser.tabs.popup != null);
            Browser.key(Browser.SOFT_RIGHT);
            Browser.assertSoon(true, () -> Browser.tabs.popup == null);
        } finally {
            AppConfig.qqShortcuts = true;
        }

        Browser.key(-8); // the clear key closes the window
        Browser.assertSoon(1, Browser.tabs::getCount);
    }
}
