package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The clipboard (jobs 30, 31): pasting into a page field, and the clipboard list with its commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClipboardJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        // Every test in this class runs on this one browser and page, in name order.
        Browser.tabs.browser.openUrl(Browser.proxy + "form.html", false);
        Browser.waitForPage("Search:");
    }

    /** Job 30: the page address is copied, pasted into the search field (Tools, Paste), then edited there. */
    @Test(timeout = 30000)
    public void t1_pasteIntoAPageField() throws Exception {
        String address = Browser.proxy + "form.html";
        Browser.page().handleGameKey(31, -1); // Tools, Copy, Page address
        Browser.key(Browser.DOWN); // the search field
        Browser.key(Browser.SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            Browser.key(Browser.DOWN);
        }
        Browser.key(Browser.FIRE); // Tools
        Browser.key(Browser.DOWN);
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // Paste
        List clips = Browser.shown(List.class);
        assertEquals("(" + address.length() + Strings.get("qtj_ibg_word") + ")" + address.substring(0, 15), clips.getString(0));
        Browser.choose(Strings.get("qtj_game_ok"));
        assertEquals(address, Browser.page().view.getInputText());

        Browser.key(Browser.FIRE); // edits the field in place: the caret at the end, a key adds there
        // FIRE is handled on the canvas thread, so the mode is polled until it changes.
        Browser.assertSoon(103, () -> Browser.page().view.mode);
        Image screen = Image.createImage(Browser.canvas.getWidth(), Browser.canvas.getHeight());
        // Painting on the test thread makes any exception thrown while drawing the long field fail
        // the test; the picture itself is not checked.
        Browser.tabs.paint(screen.getGraphics()); // the field, wider than its box, scrolled to the caret
        // The first press of key 2 gives "a", which is added after the pasted text where the caret
        // stands.
        Browser.key('2');
        Browser.key(Browser.SOFT_LEFT);
        Browser.assertSoon(address + "a", () -> Browser.page().view.getInputText());
    }

    /** Job 30: the address pasted into a password field that takes digits only is refused with a message. */
    @Test(timeout = 30000)
    public void t1b_lettersAreNotPastedIntoANumericPasswordField() throws Exception {
        Field f = PageController.class.getDeclaredField("state");
        f.setAccessible(true);
        PageState editor = (PageState) f.get(Browser.page().view);
        // Each DOWN moves to the next item until an input of type 1 is reached; the loop is
        // bounded only by the test timeout.
        while (!(editor.currentItem instanceof InputElement && ((InputElement) editor.currentItem).type == 1)) {
            Browser.key(Browser.DOWN);
        }
        ((InputElement) editor.currentItem).format = "N"; // its format from the proxy: digits only
        Browser.page().handleGameKey(119, -1); // edited in the phone's text box
        Browser.choose(Strings.get("qtj_mi_paste"));
        Browser.shown(List.class);
        Browser.choose(Strings.get("qtj_game_ok")); // refused, with a message
        // The refused paste leaves the phone's text box empty.
        assertEquals("", Browser.shown(TextBox.class).getString());
        Browser.choose(Strings.get("qtj_game_back"));
    }

    /** Job 31: Tools, Clipboard: an entry edited and searched for, then every entry deleted. */
    @Test(timeout = 30000)
    public void t2_clipboardList() throws Exception {
        // Tools, Clipboard.
        Browser.command(136, -1);
        Browser.choose(Strings.get("qtj_mi_edit"));
        Browser.shown(TextBox.class).setString("ferry times");
        Browser.choose(Strings.get("qtj_game_ok"));
        // "ferry times" is 11 characters, fewer than 15, so the row shows it whole.
        assertEquals("(11" + Strings.get("qtj_ibg_word") + ")ferry times", Browser.shown(List.class).getString(0));
        Browser.choose(Strings.get("qtj_mi_search"));
        Browser.waitForPage("You searched for: ferry times");
        // Search leaves the list and shows the canvas with the result page.
        assertTrue(Browser.shown() == Browser.canvas);

        Browser.command(136, -1);
        Browser.choose(Strings.get("qtj_mi_del_all"));
        Browser.choose(Strings.get("qtj_game_ok")); // confirms
        assertEquals(0, Browser.shown(List.class).size());
        Browser.choose(Strings.get("qtj_game_back"));
        // Clipboard entries are kept in db4 under type 3, and none are left there.
        assertEquals(0, RecordCache.getDb4Instance().getEntries((byte) 3).size());
        assertTrue(Browser.shown() == Browser.canvas);
    }

    /** Job 31: Back and Delete all chosen from the phone's own command list leave and clear the clipboard. */
    @Test(timeout = 30000)
    public void t3_commandsFromThePhonesMenu() throws Exception {
        // The copy puts one entry in the clipboard, so Delete all has something to clear.
        Browser.page().handleGameKey(31, -1); // Tools, Copy, Page address
        Browser.command(136, -1);
        Browser.chooseFromMenu(Strings.get("qtj_game_back"));
        Browser.assertSoon(Browser.canvas, () -> Browser.shown());
        Browser.command(136, -1);
        Browser.chooseFromMenu(Strings.get("qtj_mi_del_all"));
        Browser.choose(Strings.get("qtj_game_ok")); // confirms
        assertEquals(0, RecordCache.getDb4Instance().getEntries((byte) 3).size());
    }
}
