package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page jobs of the whole browser (jobs 5-9, 11-14, 16, 28, 29 of the job list): pages of the
 * stand-in proxy opened in windows and used with the phone's keys (Style 1 key map) and menus.
 */
public class PageJobsTest {

    /**
     * One browser serves the whole class. Each test starts once the home page has fully loaded.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        loaded("Stand-in home");
    }

    @After
    public void closeWindows() throws Exception {
        // Flags, overlays, pop-ups and selection are reset even after a failed test. Otherwise a
        // leftover dialog would take the next test's keys.
        AppConfig.directInput = false;
        AppConfig.formFillEnabled = false;
        Browser.tabs.overlay = null;
        Browser.tabs.dialog = null;
        Browser.tabs.popup = null;
        Browser.tabs.exitSelection();
        Browser.canvas.showWidget(Browser.tabs, false);
        Browser.command(54, -1);
        Browser.command(36, -1);
    }

    /** Opens the stand-in's page at path in a new window and waits until it is loaded. */
    private static BrowserPage open(String path, String text) throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + path, false);
        loaded(text);
        return Browser.page();
    }

    /** Waits until the window shows the page starting with text and the transfer has ended. */
    private static void loaded(String text) throws Exception {
        Browser.waitForPage(text);
        // progress drops below 0 once the transfer has ended.
        Browser.waitFor(() -> Browser.page().progress < 0);
    }

    /** What the stand-in has printed of the requests it answered. */
    private static String log() throws Exception {
        // The path is relative to the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("target/stand-in-test.log")), "UTF-8");
    }

    /** How many page requests for path the stand-in has answered. */
    private static int requests(String path) throws Exception {
        String log = log();
        int n = 0;
        // A match needs a space on both sides of the address, so other paths ending the same way
        // are not counted. When indexOf returns -1, adding 1 gives 0 and ends the loop.
        for (int at = 0; (at = log.indexOf(" " + Browser.proxy + path + " ", at) + 1) > 0; )
            n++;
        return n;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at fields declared in its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Chooses the entry of command id in the pop-up menu with DOWN and FIRE. */
    private static void pick(PopupMenu menu, int id) throws Exception {
        Vector items = (Vector) field(menu, "items");
        // DOWN is pressed until the selected entry has the id. If no entry has it, only the test
        // timeout ends the loop.
        while (((MenuEntry) items.elementAt((Integer) field(menu, "selected"))).id != id)
            Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
    }

    /** Key 5 (Style 1): the pop-up menu for the focused element. */
    private static PopupMenu popup() throws Exception {
        Browser.key('5');
        Browser.waitFor(() -> Browser.tabs.popup != null);
        return Browser.tabs.popup;
    }

    /** Waits until the soft keys show these labels (null: none). */
    private static void softKeys(String left, String right) throws Exception {
        // String.valueOf(null) is "null", which matches what label gives for a missing soft key.
        Browser.waitFor(() -> String.valueOf(left).equals(label(Browser.tabs.leftSoftKey))
                && String.valueOf(right).equals(label(Browser.tabs.rightSoftKey)));
    }

    private static String label(MenuEntry softKey) {
        return softKey == null ? "null" : softKey.name;
    }

    /** Menu (left soft key, once it shows "Menu"), then the entries of the given command ids. */
    private static void menu(int... ids) throws Exception {
        // 87 is the id of the Menu entry. Waiting for it keeps the menu keys from being pressed
        // while another soft key is shown.
        Browser.waitFor(() -> Browser.tabs.leftSoftKey != null && Browser.tabs.leftSoftKey.id == 87);
        Browser.menu(ids);
    }

    /** FIRE on the focused field, the text in the phone's text box, OK; returns the box. */
    private static TextBox type(String text) throws Exception {
        Browser.key(Browser.FIRE);
        TextBox box = Browser.shown(TextBox.class);
        box.setString(text);
        Browser.choose(Strings.get("qtj_game_ok"));
        // The next key is sent only once the canvas is shown again.
        Browser.waitFor(() -> Browser.shown() == Browser.canvas);
        return box;
    }

    /** Waits until the focused element of the window shows text (a link's text, a field's value). */
    private static ObjectInfo focus(String text) throws Exception {
        // There may be no focused element while the page is still loading.
        Browser.waitFor(() -> Browser.page().view.getFocusedInfo() != null
                && text.equals(Browser.page().view.getFocusedInfo().text));
        return Browser.page().view.getFocusedInfo();
    }

    private static void down(int times) throws Exception {
        for (int i = 0; i < times; i++)
            Browser.key(Browser.DOWN);
    }

    /** Job 5: FIRE on a link loads its page into the window, with its title and a history entry. */
    @Test(timeout = 30000)
    public void followedLinkGivesItsPageTitleAndHistoryEntry() throws Exception {
        BrowserPage page = open("index.html", "Stand-in home");
        // A freshly loaded page has nothing focused.
        assertNull(page.view.getFocusedInfo());
        int windows = Browser.tabs.getCount();
        // Game key 50 with no link focused must leave the window count unchanged.
        page.handleGameKey(50, -1); // Open in new window, with no link focused: nothing opens
        assertEquals(windows, Browser.tabs.getCount());
        Browser.key(Browser.DOWN);
        assertEquals(Browser.proxy + "page2.html", focus("Second page").url);
        Browser.key(Browser.FIRE);
        loaded("A second page");
        assertSame(page, Browser.page());
        assertEquals("Second page", page.getTitle());
        // Entry 0 of kind 1 is the newest history entry: title at 0, address at 1.
        String[] newest = (String[]) RecordCache.getDb2Instance().getEntries((byte) 1).elementAt(0);
        assertEquals("Second page", newest[0]);
        assertEquals(Browser.proxy + "page2.html", newest[1]);
    }

    /** Job 6: the arrows move the focus from link to link, 4 / 3 page down / go to the top, a drag scrolls. */
    @Test(timeout = 30000)
    public void keysAndDragMoveTheFocusAndThePage() throws Exception {
        BrowserPage page = open("long.html", "Top of the long page.");
        Browser.key(Browser.DOWN);
        ObjectInfo first = focus("Link 6");
        Browser.key('4');
        assertTrue(focus("Link 12").y < first.y);
        Browser.key('3');
        assertEquals(first.y, focus("Link 6").y);
        // A 60-pixel drag upwards. The wait checks that the focused link's y has moved up by at
        // least that much.
        Browser.canvas.pointerPressed(100, 150);
        Browser.canvas.pointerDragged(100, 120);
        Browser.canvas.pointerDragged(100, 90);
        Browser.canvas.pointerReleased(100, 90);
        Browser.waitFor(() -> page.view.getFocusedInfo().y <= first.y - 60);
    }

    /** Job 7: right soft key "Back" and key 2 (forward) show the visited pages from the page cache. */
    @Test(timeout = 30000)
    public void backAndForwardShowVisitedPagesWithoutARequest() throws Exception {
        BrowserPage page = open("long.html", "Top of the long page.");
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        loaded("A second page");
        // Counts are taken once both pages are loaded. Back and forward must not raise them.
        int longPage = requests("long.html");
        int secondPage = requests("page2.html");
        softKeys(Strings.get("qtj_mi_menu"), Strings.get("qtj_browser_backford"));
        Browser.key(Browser.SOFT_RIGHT);
        loaded("Top of the long page.");
        Browser.key('2');
        loaded("A second page");
        assertSame(page, Browser.page());
        assertEquals(longPage, requests("long.html"));
        assertEquals(secondPage, requests("page2.html"));
    }

    /** Job 8: Navigation, Refresh asks the proxy for the page again. */
    @Test(timeout = 30000)
    public void refreshAsksTheProxyForThePageAgain() throws Exception {
        open("page2.html", "A second page");
        int before = requests("page2.html");
        menu(17, 2);
        Browser.waitFor(() -> requests("page2.html") == before + 1);
        loaded("A second page");
    }

    /** Job 9: Settings, Timed refresh with 2 s reloads the page until Settings, Cancel timed refresh. */
    @Test(timeout = 30000)
    public void timedRefreshReloadsThePageUntilItIsCancelled() throws Exception {
        BrowserPage page = open("page2.html", "A second page");
        int before = requests("page2.html");
        menu(69, 116);
        Browser.shown(TextBox.class).setString("2");
        Browser.choose(Strings.get("qtj_game_ok"));
        // scheduled turns true once the timer runs. With a 2 s interval, two more requests come
        // soon.
        Browser.waitFor(() -> page.view.scheduled);
        Browser.waitFor(() -> requests("page2.html") >= before + 2);
        menu(69, 117);
        Browser.waitFor(() -> !page.view.scheduled);
        int after = requests("page2.html");
        // 3 s is longer than the interval, so an unchanged count shows the timer has stopped.
        Thread.sleep(3000);
        assertEquals(after, requests("page2.html"));
    }

    /** Job 11: a page that cannot be loaded gives a notice, in a background window once it is shown. */
    @Test(timeout = 30000)
    public void failedPageGivesANoticeWhenItsWindowIsShown() throws Exception {
        String broker = AppConfig.getEngineUrl("10");
        // Engine "10" is pointed at port 1 so that loading fails. The finally block puts the old
        // address back.
        AppConfig.addEngine("10", new String[] {""}, new String[] {"http://127.0.0.1:1/broker"}, true);
        try {
            Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
            Browser.waitFor(() -> Browser.tabs.overlay != null);
            assertEquals(BrowserMain.noConnectionId, Browser.tabs.overlay.getId());
            softKeys(Strings.get("qtj_game_ok"), null);
            Browser.key(Browser.SOFT_LEFT);
            Browser.waitFor(() -> Browser.tabs.overlay == null);
            // Opened in the background, window 2 keeps its notice in pendingMessage and shows no
            // overlay until selected.
            Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", true);
            Browser.waitFor(() -> field(Browser.tabs.getItem(2), "pendingMessage") != null);
            assertNull(Browser.tabs.overlay);
            Browser.tabs.selectTab(2);
            Browser.waitFor(() -> Browser.tabs.overlay != null);
            assertEquals(BrowserMain.noConnectionId, Browser.tabs.overlay.getId());
        } finally {
            AppConfig.addEngine("10", new String[] {""}, new String[] {broker}, true);
        }
    }

    /**
     * Signs in on form.html, follows Home, drops the page cache and goes Back: the prompt to send the
     * form again shows and nothing is sent; returns how often signin.html was asked for.
     */
    private static int backToFormResultNotInThePageCache() throws Exception {
        open("form.html", "Search:");
        down(8);
        focus("Sign in");
        Browser.key(Browser.FIRE);
        loaded("User:");
        int posts = requests("signin.html");
        down(2);
        Browser.key(Browser.FIRE);
        loaded("Stand-in home");
        // With the page cache empty, Back must fetch the form result again.
        SessionManager.clearPageCache(1); // as Tools, Clear data, Cache does
        softKeys(Strings.get("qtj_mi_menu"), Strings.get("qtj_browser_backford"));
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.tabs.overlay != null);
        assertEquals(BrowserMain.pendingActionId, Browser.tabs.overlay.getId());
        softKeys(Strings.get("qtj_game_ok"), Strings.get("qtj_game_cancel"));
        // Nothing is sent before the prompt is answered.
        assertEquals(posts, requests("signin.html"));
        return posts;
    }

    /** Job 11: going back to a form result no longer in the page cache asks first; OK sends the form again. */
    @Test(timeout = 30000)
    public void formResultNotInThePageCacheIsSentAgainOnlyWhenConfirmed() throws Exception {
        int posts = backToFormResultNotInThePageCache();
        Browser.key(Browser.SOFT_LEFT);
        loaded("User:");
        assertEquals(posts + 1, requests("signin.html"));
    }

    /** Job 11: Cancel on that prompt leaves the history on the page shown: Refresh asks for it without the form. */
    @Test(timeout = 30000)
    public void cancelledFormResultLeavesRefreshOnThePageShown() throws Exception {
        backToFormResultNotInThePageCache();
        Browser.key(Browser.SOFT_RIGHT);
        int homes = requests("index.html");
        menu(17, 2);
        Browser.waitFor(() -> requests("index.html") == homes + 1);
        loaded("Stand-in home");
        // The refresh must go out without the form, so the log has no POST for the home page.
        assertFalse(log().contains("broker POST " + Browser.proxy + "index.html"));
    }

    /**
     * Job 11: the security notice the proxy sends with a page (stubs/www/notice.html) is a banner
     * above it, also when Back shows the page again; UP at the top of the page reaches it, FIRE on
     * its text opens its address, its close icon hides it for the site.
     */
    @Test(timeout = 30000)
    public void securityBannerOpensItsAddressOrIsClosedForTheSite() throws Exception {
        BrowserPage page = open("notice.html", "A page that comes with");
        Browser.waitFor(() -> field(page, "popup") != null);
        assertEquals("This site sends what you type unencrypted.", field(field(page, "popup"), "text"));
        Browser.key(Browser.UP);
        Browser.key(Browser.LEFT);
        Browser.key(Browser.FIRE);
        loaded("About the notice");
        assertNull(field(page, "popup"));
        int asked = requests("notice.html");
        Browser.key(Browser.SOFT_RIGHT); // Back: the page cache gives the page, its history entry the notice
        loaded("A page that comes with");
        Browser.waitFor(() -> field(page, "popup") != null);
        assertEquals(asked, requests("notice.html"));

        BrowserPage again = open("notice.html", "A page that comes with");
        Browser.waitFor(() -> field(again, "popup") != null);
        Browser.key(Browser.UP);
        Browser.key(Browser.FIRE);
        Browser.waitFor(() -> field(again, "popup") == null);
        // Closing the banner marks the site as visited, and that keeps the banner away on later
        // loads.
        assertTrue(AppConfig.isVisited("127.0.0.1"));
        BrowserPage third = open("notice.html", "A page that comes with");
        // The wait gives a banner time to appear if it were going to.
        Thread.sleep(500);
        assertNull(field(third, "popup"));
    }

    /** Job 12: a field is typed in the phone's text box (a password one as a password), OK keeps the text. */
    @Test(timeout = 30000)
    public void fieldTypedInThePhoneTextBoxKeepsTheText() throws Exception {
        AppConfig.directInput = true;
        BrowserPage page = open("form.html", "Search:");
        down(4);
        Browser.waitFor(() -> page.view.getFocusedInfo().kind == 5);
        TextBox box = type("secret");
        // The PASSWORD bit is tested alone, since other constraint bits may be set.
        assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
        assertEquals("secret", page.view.getInputText());
    }

    /** Job 13: FIRE on a select opens its options, FIRE on a check box clears it; the form sends both. */
    @Test(timeout = 30000)
    public void chosenOptionAndClearedBoxAreSubmitted() throws Exception {
        BrowserPage page = open("form.html", "Search:");
        down(5);
        Browser.key(Browser.FIRE);
        softKeys(Strings.get("qtj_mi_choose"), Strings.get("qtj_game_cancel"));
        // Mode 102 holds while the option list is open.
        assertEquals(102, page.view.mode);
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        softKeys(Strings.get("qtj_mi_menu"), null);
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        down(2);
        focus("Sign in");
        Browser.key(Browser.FIRE);
        loaded("User:");
        // The chosen language is sent as "id", and the cleared box as an empty value.
        assertTrue(page.view.getPageText(), page.view.getPageText().contains("Language: id, remember: ,"));
    }

    /** Job 13: refreshing a form's items gives every control its first value, those after a select too. */
    @Test(timeout = 30000)
    public void refreshedFormGivesControlsAfterASelectTheirFirstValue() throws Exception {
        BrowserPage page = open("form.html", "Search:");
        PageState editor = (PageState) field(page.view, "state");
        InputElement note = null;
        for (int i = 0; i < editor.content.header.size(); i++) {
            Object o = editor.content.header.get(i);
            // The last InputElement named "note" is kept.
            note = o instanceof InputElement && "note".equals(((InputElement) o).name) ? (InputElement) o : note;
        }
        ControlNode form = note.form;
        SelectElement lang = null;
        for (Object o : form.items) {
            lang = o instanceof SelectElement ? (SelectElement) o : lang;
        }
        // Both a select and a later field are changed, and refreshItems must reset both.
        lang.selectedIndex = 1;
        note.content = "Changed";
        form.refreshItems();
        assertEquals(0, lang.selectedIndex);
        assertEquals("A note", note.content);
    }

    /** Job 13: a disabled select is on the page but does not open; a disabled box keeps its mark. */
    @Test(timeout = 30000)
    public void disabledSelectAndBoxStayAsTheyAre() throws Exception {
        BrowserPage page = open("disabled.html", "Language:");
        Object editor = field(page.view, "state");
        Browser.key(Browser.DOWN);
        Browser.waitFor(() -> field(editor, "currentItem") instanceof SelectElement);
        Browser.key(Browser.FIRE);
        // no option list: DOWN goes on to the box
        Browser.key(Browser.DOWN);
        Browser.waitFor(() -> field(editor, "currentItem") instanceof InputElement);
        // Mode 101 shows that FIRE on the disabled select opened no list.
        assertEquals(101, page.view.mode);
        InputElement box = (InputElement) field(editor, "currentItem");
        Browser.key(Browser.FIRE);
        Browser.key(Browser.UP);
        Browser.waitFor(() -> field(editor, "currentItem") instanceof SelectElement);
        // FIRE on the disabled box left its mark set.
        assertTrue(box.checked);
    }

    /** Job 14: with form fill on, a new login submitted is offered for saving; OK opens the login form and sends. */
    @Test(timeout = 30000)
    public void submittedNewLoginIsOfferedForSaving() throws Exception {
        AppConfig.directInput = true;
        AppConfig.formFillEnabled = true;
        BrowserPage page = open("form.html", "Search:");
        down(3);
        type("ann");
        Browser.key(Browser.DOWN);
        type("secret");
        down(4);
        focus("Sign in");
        Browser.key(Browser.FIRE);
        Browser.waitFor(() -> Browser.tabs.overlay != null);
        assertEquals(BrowserMain.saveFormId, Browser.tabs.overlay.getId());
        softKeys(Strings.get("qtj_game_ok"), Strings.get("qtj_game_cancel"));
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof Chooser);
        Chooser logins = (Chooser) Browser.canvas.getCurrentWidget();
        assertEquals("ann", field(logins, "usernameText"));
        assertEquals("secret", field(logins, "passwordText"));
        // After OK the form is still sent, and its result page shows the user.
        Browser.waitFor(() -> page.view.getPageText().startsWith("User: ann"));
    }

    /** Job 16: the link pop-up opens the link in a new or a background window; a sixth window is refused. */
    @Test(timeout = 30000)
    public void linkOpensInANewOrBackgroundWindowUpToFive() throws Exception {
        open("index.html", "Stand-in home");
        Browser.key(Browser.DOWN);
        focus("Second page");
        pick(popup(), 50);
        // The new window comes after the current one and is selected.
        Browser.waitFor(() -> Browser.tabs.getSelectedIndex() == 2);
        loaded("A second page");
        Browser.key('7');
        // Windows 4 and 5 open in the background, and the selection stays on window 1.
        for (int i = 4; i <= 5; i++) {
            int tabs = i;
            pick(popup(), 159);
            Browser.waitFor(() -> Browser.tabs.getCount() == tabs);
            assertEquals(1, Browser.tabs.getSelectedIndex());
        }
        // The last background load must finish before the sixth window is asked for.
        Browser.waitFor(() -> Browser.tabs.getItem(4).view.getPageText().startsWith("A second page"));
        pick(popup(), 159);
        Browser.waitFor(() -> Browser.tabs.overlay != null);
        // The refused sixth window leaves the count at 5.
        assertEquals(5, Browser.tabs.getCount());
        assertEquals(BrowserMain.maxWindowsId, Browser.tabs.overlay.getId());
        softKeys(Strings.get("qtj_mi_close"), Strings.get("qtj_game_cancel"));
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> Browser.tabs.getCount() == 2);
    }

    /** Job 28: Tools, Select text: the arrows move the caret, FIRE starts, End and Copy keep the text. */
    @Test(timeout = 30000)
    public void selectedTextIsCopiedToTheClipboard() throws Exception {
        open("index.html", "Stand-in home");
        menu(108, 125);
        Browser.key(Browser.RIGHT);
        Browser.key(Browser.RIGHT);
        Browser.key(Browser.FIRE);
        softKeys(Strings.get("qtj_free_copy_end"), Strings.get("qtj_game_cancel"));
        for (int i = 0; i < 4; i++)
            Browser.key(Browser.RIGHT);
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> Browser.tabs.popup != null);
        pick(Browser.tabs.popup, 130);
        softKeys(Strings.get("qtj_mi_menu"), null);
        // The clipboard is kind 3 of db4, newest entry first. Four RIGHT presses took the four
        // characters "and-".
        assertEquals("and-", RecordCache.getDb4Instance().getEntries((byte) 3).elementAt(0));
    }

    /** Job 29: Tools, Copy: the page text, the page address, the focused image's and link's addresses go to the clipboard. */
    @Test(timeout = 30000)
    public void pageTextAddressImageAndLinkAreCopied() throws Exception {
        BrowserPage page = open("page2.html", "A second page");
        // Each copy goes in front, so the link ends at 0, the image at 1, the address at 2 and the
        // page text at 3.
        menu(108, 18, 30);
        menu(108, 18, 31);
        Browser.key(Browser.DOWN);
        Browser.waitFor(() -> page.view.getFocusedInfo() != null && page.view.getFocusedInfo().kind == 2);
        menu(108, 18, 73);
        Browser.key(Browser.DOWN);
        focus("Back to the home page");
        menu(108, 18, 32);
        // The wait is for the last copy, the link's address, to reach the front.
        Browser.waitFor(() -> RecordCache.getDb4Instance().getEntries((byte) 3).elementAt(0).equals(Browser.proxy + "index.html"));
        Vector clipboard = RecordCache.getDb4Instance().getEntries((byte) 3);
        assertEquals(Browser.proxy + "image.png", clipboard.elementAt(1));
        assertEquals(Browser.proxy + "page2.html", clipboard.elementAt(2));
        assertEquals(page.view.getPageText(), clipboard.elementAt(3));
    }
}
