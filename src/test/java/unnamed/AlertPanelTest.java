/*
 * Drives AlertPanel with MessageEvent objects sent straight to handleEvent: a HistoryScreen's
 * confirm alert is closed by each of two soft keys, and a long alert is scrolled by drags. The
 * first test clears the static history list before adding its own two entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A confirm AlertPanel (here "Delete all" in the history): its screen learns which soft key closed it. */
public class AlertPanelTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * wParam carries the raw key code and lParam the game action AppContext maps it to, as a real
     * key press would give both.
     */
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
        // Key -6 confirms: the alert closes and the history is emptied.
        softKey(screen, -6);
        assertNull(screen.overlay);
        assertEquals(0, HistoryScreen.getHistory().size());
    }

    private static void pointer(AlertPanel alert, int type, int y) {
        MessageEvent e = new MessageEvent(type);
        e.wParam = 50;
        e.lParam = y;
        alert.handleEvent(e);
    }

    /**
     * The private scroll position is a Byte, read by reflection.
     */
    private static int scrollOffset(AlertPanel alert) throws Exception {
        Field f = AlertPanel.class.getDeclaredField("scrollOffset");
        f.setAccessible(true);
        return ((Byte) f.get(alert)).intValue();
    }

    /** A drag over a long message scrolls it by the rows the pointer moved since it went down, in each drag. */
    @Test(timeout = 20000)
    public void dragScrollsByTheRowsMovedSinceThePress() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            text.append("word ");
        }
        AppContext canvas = AppContext.getInstance();
        AlertPanel alert = new AlertPanel(canvas, text.toString(), 1, 0, true);
        // Painting first lays out the 80 words in a 300-pixel-high image, which the drags then
        // scroll.
        alert.paint(300, Image.createImage(canvas.getWidth(), 300).getGraphics());
        int row = DeviceUtil.getFont().getHeight() + 2;

        pointer(alert, 260, 280);
        pointer(alert, 261, 280 - 2 * row);
        assertEquals(2, scrollOffset(alert));
        pointer(alert, 262, 280 - 2 * row);

        pointer(alert, 260, 290);
        // The second press is at 290: moving up row + 2 pixels adds one whole row to the 2 already
        // scrolled, giving 3.
        pointer(alert, 261, 290 - row - 2);
        assertEquals(3, scrollOffset(alert));
        // Now only 2 pixels from that press, under one row, so the offset goes back to 2: it
        // counts from the press, not from the last move.
        pointer(alert, 261, 290 - 2);
        assertEquals(2, scrollOffset(alert));
    }
}
