package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks and history (jobs 23, 24, 25). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkJobsTest {

    /**
     * The tests run in name order and build on each other: t2 moves the bookmark saved in t1, t2b
     * edits inside the News folder, and tab counts carry over.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
    }

    private static Chooser chooser() throws Exception {
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof Chooser);
        return (Chooser) Browser.canvas.getCurrentWidget();
    }

    /** The stored bookmarks as "name=address" in list order. */
    private static String stored() {
        // (byte) 2 selects the bookmark entries, in list order.
        Vector all = RecordCache.getDb1Instance().getEntries((byte) 2);
        String s = "";
        for (int i = 0; i < all.size(); i++) {
            BookMark b = (BookMark) all.elementAt(i);
            // A folder has an empty address, so it shows as "News=".
            s += (i > 0 ? ", " : "") + b.name + "=" + b.url;
        }
        return s;
    }

    /** Job 23: Menu, Bookmarks, Save as bookmark: the form holds the page's title and address; Save stores them. */
    @Test(timeout = 30000)
    public void t1_saveCurrentPageAsBookmark() throws Exception {
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.FIRE); // Bookmarks
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // Save as bookmark
        Chooser form = chooser();
        Browser.assertSoon(Strings.get("qtj_mi_save"), () -> form.leftSoftKey.name);
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        // Saving without edits stores the form's filled-in title and address.
        assertEquals("Second page=" + Browser.proxy + "page2.html", stored());
    }

    private static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Browser.key(code);
        }
    }

    /** Job 24: Open bookmarks; New, Folder; the bookmark moved into it (Move, To folder); then opened from there. */
    @Test(timeout = 30000)
    public void t2_manageBookmarks() throws Exception {
        Browser.command(109, -1);
        chooser();
        Browser.key(Browser.SOFT_LEFT);
        keys(Browser.DOWN, 1);
        Browser.key(Browser.FIRE); // New
        keys(Browser.DOWN, 1);
        Browser.key(Browser.FIRE); // Folder
        Browser.key(Browser.FIRE); // its name, in the phone's text box
        Browser.shown(TextBox.class).setString("News");
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.key(Browser.SOFT_LEFT); // Save
        // The new folder is listed before the bookmark.
        Browser.assertSoon("News=, Second page=" + Browser.proxy + "page2.html", BookmarkJobsTest::stored);

        Browser.key(Browser.DOWN); // the bookmark, under the folder
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.UP);
        Browser.key(Browser.FIRE); // Move, the last entry
        Browser.key(Browser.UP);
        Browser.key(Browser.FIRE); // To folder, the last entry
        Browser.key(Browser.DOWN);
        Browser.key(Browser.SOFT_LEFT); // News, OK
        Browser.assertSoon(true, () -> {
            Vector all = RecordCache.getDb1Instance().getEntries((byte) 2);
            // Entry 0 is the folder and entry 1 the bookmark; the move sets its parentId to the
            // folder's id.
            return ((BookMark) all.elementAt(1)).parentId == ((BookMark) all.elementAt(0)).id;
        });

        Browser.key(Browser.FIRE); // the bookmark, now inside the open folder
        Browser.waitForPage("A second page");
        // Opening a bookmark adds a window, making 3.
        assertEquals(3, Browser.tabs.getCount());
    }

    /** Job 24: Edit a bookmark in a folder; a bookmark of the same name at the top level is another one, and stays. */
    @Test(timeout = 30000)
    public void t2b_editBookmarkInFolder() throws Exception {
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.FIRE); // Bookmarks
        Browser.key(Browser.DOWN);
        // The new bookmark has the same name as the one in News, but sits at the top level.
        Browser.key(Browser.FIRE); // Save as bookmark, at the top level
        Browser.assertSoon(Strings.get("qtj_mi_save"), () -> chooser().leftSoftKey.name);
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);

        Browser.command(109, -1);
        Chooser list = chooser();
        Browser.key(Browser.DOWN); // the bookmark in News
        Browser.key(Browser.SOFT_LEFT);
        keys(Browser.DOWN, 2);
        Browser.key(Browser.FIRE); // Edit
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // its address, in the phone's text box
        Browser.shown(TextBox.class).setString("http://x.com/edited");
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.key(Browser.SOFT_LEFT); // Save
        // Only the entry in News changed. The top-level bookmark of the same name stays, listed
        // last.
        Browser.assertSoon("News=, Second page=http://x.com/edited, Second page=" + Browser.proxy + "page2.html",
                BookmarkJobsTest::stored);
        // The same name in another folder raises no duplicate alert.
        assertEquals(null, list.overlay);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);

        // a second top-level bookmark, renamed in an edit to the first one's name: OK on the
        // duplicate alert leaves one bookmark of that name
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.FIRE); // Bookmarks
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // Save as bookmark
        Browser.assertSoon(Strings.get("qtj_mi_save"), () -> chooser().leftSoftKey.name);
        Browser.key(Browser.FIRE); // its name, in the phone's text box
        Browser.shown(TextBox.class).setString("Two");
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.key(Browser.SOFT_LEFT); // Save
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        Browser.command(109, -1);
        Chooser again = chooser();
        Browser.key(Browser.UP); // Two, the last entry
        Browser.key(Browser.SOFT_LEFT);
        keys(Browser.DOWN, 2);
        Browser.key(Browser.FIRE); // Edit
        Browser.key(Browser.FIRE); // its name
        Browser.shown(TextBox.class).setString("Second page");
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.key(Browser.SOFT_LEFT); // Save
        // Renaming "Two" to a top-level name already in use raises the alert.
        Browser.waitFor(() -> again.overlay != null);
        Browser.key(Browser.SOFT_LEFT); // OK
        // After OK the list equals the one before "Two" was saved, so one top-level "Second page"
        // is left.
        Browser.assertSoon("News=, Second page=http://x.com/edited, Second page=" + Browser.proxy + "page2.html",
                BookmarkJobsTest::stored);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
    }

    /** Job 25: Open, History lists the visited pages newest first; FIRE reopens one; Delete, stored when a call hides the screen; Delete all empties the stored list. */
    @Test(timeout = 30000)
    public void t3_history() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "form.html", false);
        Browser.waitForPage("Search:");
        Browser.command(7, -1);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof HistoryScreen);
        // (byte) 1 selects history entries, newest first: the form page, titled "Forms", then
        // page2.
        Vector visited = RecordCache.getDb2Instance().getEntries((byte) 1);
        assertEquals("Forms", ((String[]) visited.elementAt(0))[0]);
        assertEquals(Browser.proxy + "page2.html", ((String[]) visited.elementAt(1))[1]);
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        Browser.waitForPage("A second page");
        // Reopening from the history adds a window, making 5.
        assertEquals(5, Browser.tabs.getCount());

        Browser.command(7, -1);
        final int stored = RecordCache.getDb2Instance().getEntries((byte) 1).size();
        Browser.key(Browser.SOFT_LEFT);
        keys(Browser.DOWN, 2);
        Browser.key(Browser.FIRE); // Delete, then a call hides the screen: the deletion is stored
        final Display display = Display.getDisplay(Browser.canvas.getMidlet());
        // callSerially shows the Form on the UI thread; it hides the canvas as a call would.
        display.callSerially(() -> display.setCurrent(new Form("Incoming call")));
        // The deletion must reach the store while the screen is hidden.
        Browser.assertSoon(stored - 1, () -> RecordCache.getDb2Instance().getEntries((byte) 1).size());
        display.callSerially(() -> display.setCurrent(Browser.canvas));
        Browser.waitFor(() -> Browser.shown() == Browser.canvas);

        Browser.key(Browser.SOFT_LEFT);
        keys(Browser.UP, 2);
        Browser.key(Browser.FIRE); // Delete all
        Browser.key(Browser.SOFT_LEFT); // OK
        Browser.key(Browser.SOFT_RIGHT); // Back
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        assertEquals(0, RecordCache.getDb2Instance().getEntries((byte) 1).size());
    }
}
