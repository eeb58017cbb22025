package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.qq.main.MainMidlet;

/** Clear data, language, skin, brightness and the data traffic screen (the last test ends the browser). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {
    /** "0 KB" as the traffic screen writes it. */
    private static final String KB0 = "0\u041a\u0431";

    /**
     * One browser serves every test and the names run in ascending order, so each test starts from
     * the state the one before left, and j43b, which ends the browser, runs last.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.waitForPage("Stand-in home");
    }

    private static Object staticField(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The colour the screen shows at x, y: the canvas painted into an image. */
    private static int pixel(int x, int y) throws Exception {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Browser.canvas.getWidth(), Browser.canvas.getHeight());
        Browser.canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Lines of the stand-in's log that start with start. */
    private static int lines(String start) throws Exception {
        int n = 0;
        // The whole log is read again on each call; callers compare a count taken before with one
        // taken after.
        for (String line : java.nio.file.Files.readAllLines(new java.io.File("target/stand-in-test.log").toPath())) {
            n += line.startsWith(start) ? 1 : 0;
        }
        return n;
    }

    /** Job 39: Tools, Clear data with History and Clipboard ticked empties those two and nothing else. */
    @Test(timeout = 60000)
    public void j39_clearDataEmptiesTheTickedStores() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
        // Copying the address puts an item on the clipboard, so there is something to clear.
        Browser.menu(108, 18, 31); // Tools, Copy, Page address
        Chooser.ensureFormFillsLoaded();
        // The size of 1 checked after clearing holds only if this is the one fill loaded.
        Chooser.formFills.addElement(new String[] {"site", "me", "secret"}); // a saved login
        assertTrue(HistoryScreen.getHistory().size() > 0);
        assertTrue(ClipboardMenu.getInstance().hasItems());

        Browser.command(70, -1);
        ChoiceGroup choices = (ChoiceGroup) ((Form) Browser.shown()).get(0);
        // Only indices 0 and 2, History and Clipboard in this job, are ticked by the test.
        choices.setSelectedIndex(0, true);
        choices.setSelectedIndex(2, true);
        Browser.choose(Strings.get("qtj_mi_clear"));
        Browser.choose(Strings.get("qtj_game_ok"));
        assertEquals(0, HistoryScreen.getHistory().size());
        assertFalse(ClipboardMenu.getInstance().hasItems());
        assertEquals(1, Chooser.formFills.size());
        // A "Data cleared" message comes first, so Back must wait for the form.
        Browser.waitFor(() -> Browser.shown() instanceof Form); // after "Data cleared", the form again
        Browser.choose(Strings.get("qtj_game_back"));
        Browser.command(53, -1);
    }

    /** Job 40: Settings, Language: Indonesia is shown as a sample first; Continue switches the texts and reloads the start page. */
    @Test(timeout = 60000)
    public void j40_aChosenLanguageReplacesTheTextsAfterTheSample() throws Exception {
        // Start page loads are counted before the switch, so the final wait needs a new one.
        int startPages = lines("lite ");
        Browser.menu(69, 161);
        ChoiceGroup languages = (ChoiceGroup) ((Form) Browser.shown()).get(0);
        languages.setSelectedIndex(2, true);
        Browser.choose(Strings.get("qtj_game_ok"));
        // The Continue soft key shows only once the sample overlay is up, so both are awaited.
        Browser.waitFor(() -> Browser.tabs.overlay != null && Browser.tabs.leftSoftKey.id == 98);
        assertEquals(Strings.get("qtj_ibg_language_setting_continue"), Browser.tabs.leftSoftKey.name);
        Browser.key(Browser.SOFT_LEFT);
        assertEquals("Halaman awal", Strings.get("qtj_browser_start_page"));
        assertEquals(11, RecordCache.getDb3Instance().getInt(65553));
        Browser.waitFor(() -> lines("lite ") > startPages);
    }

    /** Job 41: Settings, Skin, Night paints the page dark and is kept for the next start; Standard brings white back. */
    @Test(timeout = 60000)
    public void j41_theNightSkinDarkensThePage() throws Exception {
        Browser.command(36, -1);
        // The point (150, 100) has to fall on the page background for these colour checks.
        assertEquals(0xFFFFFF, pixel(150, 100));
        Browser.menu(69, 71);
        Browser.key(Browser.DOWN); // Night
        Browser.key(Browser.FIRE);
        assertEquals(0x1A1A1A, pixel(150, 100));
        assertEquals(1, RecordCache.getDb3Instance().getInt(65538));
        Browser.menu(69, 71, 157); // Standard
        assertEquals(0xFFFFFF, pixel(150, 100));
    }

    /** Job 42: key 0 opens Settings, Brightness; 50% halves the page's white; 100% restores it. */
    @Test(timeout = 60000)
    public void j42_aBrightnessLevelDimsThePage() throws Exception {
        Browser.command(36, -1);
        Browser.key('0');
        Browser.waitFor(() -> Browser.tabs.dialog != null);
        // Five steps down from the first level reach 50%; a change in the list of levels changes
        // this count.
        for (int i = 0; i < 5; i++) {
            Browser.key(Browser.DOWN);
        }
        Browser.key(Browser.FIRE); // 50%
        assertEquals(5, AppConfig.brightness);
        // At level 5 each channel becomes 255 * 5 / 10 = 127, that is 0x7F.
        assertEquals(0x7F7F7F, pixel(150, 100));
        Browser.menu(69, 141, 156); // 100%
        assertEquals(0xFFFFFF, pixel(150, 100));
    }

    /** Job 43: Help, Data traffic; Reset, OK sets this run's and the total figure back to zero. */
    @Test(timeout = 60000)
    public void j43a_resetStartsTheFiguresAtZero() throws Exception {
        Browser.menu(5, 60);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof DataUsageScreen);
        // The figure must be non-zero first, or the reset could not be seen.
        assertFalse(KB0.equals(staticField(DataUsageScreen.class, "totalSize")));
        // The first SOFT_LEFT asks for confirmation; the second confirms.
        Browser.key(Browser.SOFT_LEFT); // Reset
        Browser.key(Browser.SOFT_LEFT); // OK
        assertEquals(KB0, staticField(DataUsageScreen.class, "totalSize"));
        assertEquals(KB0, staticField(DataUsageScreen.class, "currentSize"));
        Browser.key(Browser.SOFT_RIGHT);
    }

    /**
     * Job 43: the traffic this run shows, after the browser is ended and started again, is shown as
     * the previous run's.
     */
    @Test(timeout = 60000)
    public void j43b_theTrafficOfThisRunIsThePreviousRunsAfterARestart() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
        Browser.menu(5, 60);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof DataUsageScreen);
        Object thisRun = staticField(DataUsageScreen.class, "currentSize");
        assertFalse(KB0.equals(thisRun));
        // The old run ends before the new copies start, as when the phone is switched off.
        Browser.tabs.browser.exit();

        // The restarted browser lives in fresh copies of the classes, so its state is reached only
        // through this loader; the test's own DataUsageScreen still holds the old run's fields.
        ClassLoader program = Phone.restart(MainMidlet.class);
        Object restarted = program.loadClass("unnamed.AppContext").getMethod("getInstance").invoke(null);
        Class tabList = program.loadClass("unnamed.BrowserTabsCanvas");
        // previousSize is read only once the new run shows its tab list.
        Browser.waitFor(() -> tabList.isInstance(restarted.getClass().getMethod("getCurrentWidget").invoke(restarted)));
        // The sizes are Strings from the shared parent loader, so equals works across both runs.
        assertEquals(thisRun, staticField(program.loadClass("unnamed.DataUsageScreen"), "previousSize"));
    }
}
