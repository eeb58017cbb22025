package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The address screen (jobs 48, 49, 21, 22): keypad and symbol entry, opening what was typed, searching. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressJobsTest {

    /**
     * The tests run in name order in one browser, so state carries over: t3 expects 2 tabs and t4
     * expects 5.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.waitForPage("Stand-in home");
    }

    /** Menu, Open, Input URL. */
    private static UrlInputScreen addressScreen() throws Exception {
        Browser.command(8, -1);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof UrlInputScreen);
        return (UrlInputScreen) Browser.canvas.getCurrentWidget();
    }

    private static TextInputField field(UrlInputScreen screen) throws Exception {
        // inputField is private and read by reflection, so renaming it breaks these tests.
        Field f = UrlInputScreen.class.getDeclaredField("inputField");
        f.setAccessible(true);
        return (TextInputField) f.get(screen);
    }

    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Browser.key(keys.charAt(i));
        }
    }

    /** Left soft key "Menu", then its first entry "Open". */
    private static void open() throws Exception {
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.FIRE);
    }

    /** Job 48: multi-tap keys, a pause fixes a letter, the right soft key erases, a QWERTY key switches to direct typing. */
    @Test(timeout = 30000)
    public void t1_keypadTyping() throws Exception {
        UrlInputScreen screen = addressScreen();
        TextInputField text = field(screen);
        type("44");
        Thread.sleep(2000); // the pending "h" is fixed once the key rests
        // A fresh 4 gives "g" and 666 gives "o", after the "h" fixed by the pause.
        type("4666");
        Browser.assertSoon("hgo", text::getText);
        Browser.assertSoon(Strings.get("qtj_mi_clear"), () -> screen.rightSoftKey.name);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.assertSoon("hg", text::getText);
        // The letter 'a' is not a keypad digit, so it switches to direct typing, which the next
        // assert checks.
        type("a.");
        Browser.assertSoon("hga.", text::getText);
        assertTrue(AppConfig.directInput);
        Browser.key(Browser.SOFT_RIGHT); // erases again, then the clear key on the empty field leaves
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        // This is reset so later tests start with multi-tap entry again.
        AppConfig.setDirectInput(false);
    }

    /** Job 49: * opens the symbol grid; FIRE or "Choose" inserts the highlighted symbol, "Cancel" closes it. */
    @Test(timeout = 30000)
    public void t2_symbolKeyboard() throws Exception {
        UrlInputScreen screen = addressScreen();
        TextInputField text = field(screen);
        // "2" gives "a", then '*' opens the grid.
        type("2*");
        Browser.assertSoon(true, text::isSymbolPickerActive);
        Browser.key(Browser.RIGHT);
        Browser.key(Browser.FIRE);
        type("*");
        Browser.assertSoon(Strings.get("qtj_mi_choose"), () -> screen.leftSoftKey.name);
        Browser.key(Browser.LEFT);
        Browser.key(Browser.SOFT_LEFT);
        type("*");
        Browser.key(Browser.SOFT_RIGHT);
        Browser.assertSoon("a,.", text::getText);
        assertEquals(false, text.isSymbolPickerActive());
        Browser.key(Browser.SOFT_RIGHT); // "Clear" three times, then "Back"
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
    }

    /** Job 21: an address typed (QWERTY), edited in the phone's text box, opened in a new window and kept in the typed list. */
    @Test(timeout = 30000)
    public void t3_openTypedAddress() throws Exception {
        UrlInputScreen screen = addressScreen();
        type("x.com/page");
        Browser.key(Browser.FIRE); // direct typing edits in the phone's own text box
        TextBox box = Browser.shown(TextBox.class);
        assertEquals("x.com/page", box.getString());
        box.insert("2", box.size());
        // OK in the text box hands the edited text back to the field.
        Browser.choose(Strings.get("qtj_game_ok"));
        open();
        Browser.waitForPage("A second page");
        assertEquals(2, Browser.tabs.getCount());
        assertEquals("http://x.com/page2", Browser.page().view.getPageUrl());

        screen = addressScreen();
        Browser.key(Browser.DOWN); // the typed list
        Browser.key(Browser.FIRE);
        TextInputField typed = field(screen);
        Browser.assertSoon("http://x.com/page2", typed::getText);
        Browser.key(Browser.SOFT_RIGHT);
        Browser.key(Browser.SOFT_RIGHT);
    }

    /** Job 22: Open, Search; the "Search:" row under the address; text that is no address. */
    @Test(timeout = 30000)
    public void t4_search() throws Exception {
        Browser.command(35, -1);
        Browser.shown(TextBox.class).setString("weather");
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.waitForPage("You searched for: weather");

        TextInputField text = field(addressScreen());
        type("hello world");
        Browser.assertSoon("hello world", text::getText);
        // For text that is not an address, the row under it searches.
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        Browser.waitForPage("You searched for: hello world");

        TextInputField other = field(addressScreen());
        type("good food");
        Browser.assertSoon("good food", other::getText);
        open();
        Browser.waitForPage("You searched for: good food");
        // Each of the three searches opened a new window: 2 + 3 = 5.
        assertEquals(5, Browser.tabs.getCount());
    }
}
