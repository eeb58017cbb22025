package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** A confirm Alert2 (here "Delete all" in the history): its screen learns which soft key closed it. */
public class Alert2Test {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static void softKey(HistoryScreen screen, int keyCode) {
        MessageEvent e = new MessageEvent(257);
        e.wParam = keyCode;
        e.lParam = AppContext.getInstance().getGameAction(keyCode);
        screen.handleEvent(e);
    }

    @Test(timeout = 20000)
    public void confirmAlertTellsWhichSoftKeyClosedIt() {
        HistoryScreen.clearHistory();
        HistoryScreen.addEntry("a", "http://a.example/");
        HistoryScreen.addEntry("b", "http://b.example/");
        HistoryScreen screen = new HistoryScreen(new BrowserMain(AppContext.getInstance()), 1, (byte) 1, null);

        screen.handleGameKey(44, -1);
        assertNotNull(screen.overlay);
        screen.updateState();
        softKey(screen, -7);
        // Cancel only closes the alert
        assertNull(screen.overlay);
        assertEquals(2, HistoryScreen.getHistory().size());

        screen.handleGameKey(44, -1);
        screen.updateState();
        softKey(screen, -6);
        assertNull(screen.overlay);
        assertEquals(0, HistoryScreen.getHistory().size());
    }
}
