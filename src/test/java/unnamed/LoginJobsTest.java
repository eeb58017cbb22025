package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saved logins, "form fill" (jobs 27, 26), on the stand-in's sign-in form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobsTest {

    /**
     * One browser serves both tests. t2 relies on the login that t1 leaves in the store.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    /** A new window with the form page; the focus on its user name field. */
    private static PageController formPage() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "form.html", false);
        Browser.waitForPage("Search:");
        // From the top of form.html, three DOWN presses put the focus on the user name field.
        for (int i = 0; i < 3; i++) {
            Browser.key(Browser.DOWN);
        }
        PageController page = Browser.page().view;
        Browser.assertSoon(true, page::isFocusedInput);
        return page;
    }

    private static String stored() {
        // Entries of kind 5 are the saved logins. Each is a String[] of name, user and password.
        Vector all = RecordCache.getDb1Instance().getEntries((byte) 5);
        String s = "";
        for (int i = 0; i < all.size(); i++) {
            String[] login = (String[]) all.elementAt(i);
            // Joined as "name/user/password" with ", " between entries. With no entries the result
            // is "".
            s += (i > 0 ? ", " : "") + login[0] + "/" + login[1] + "/" + login[2];
        }
        return s;
    }

    private static String credentials(PageController page) {
        // Element 0 is the user name and element 1 the password of the page's login fields.
        return page.getCredentials()[0] + "/" + page.getCredentials()[1];
    }

    /** Job 27: the pop-up of a filled password field saves the login; on a fresh form, FIRE on the field offers it and fills both fields. */
    @Test(timeout = 30000)
    public void t1_saveAndFillALogin() throws Exception {
        // The names sort t1 before t2 under NAME_ASCENDING, so this login is still stored when t2
        // checks the full list.
        PageController page = formPage();
        page.replaceInputText("alice");
        Browser.key(Browser.DOWN);
        Browser.assertSoon((byte) 5, () -> page.getFocusedInfo().kind); // the password field
        page.replaceInputText("secret");
        Browser.key('5'); // pop-up menu
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // Save login
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof Chooser);
        Browser.key(Browser.SOFT_LEFT); // Save
        // A login saved from the pop-up is named "Forms-" followed by the user name.
        Browser.assertSoon("Forms-alice/alice/secret", LoginJobsTest::stored);

        PageController fresh = formPage();
        Browser.key(Browser.FIRE);
        Browser.key(Browser.UP); // the saved login, last in the pop-up
        Browser.key(Browser.FIRE);
        Browser.assertSoon("alice/secret", () -> credentials(fresh));
    }

    /** Types text into the phone's text box that FIRE opens for the focused form field. */
    private static void fill(String text) throws Exception {
        Browser.key(Browser.FIRE);
        Browser.shown(TextBox.class).setString(text);
        Browser.choose(Strings.get("qtj_game_ok"));
    }

    /** Job 26: Open, Form fill: New adds a login through its form; OK fills the page with it; Delete removes one. */
    @Test(timeout = 30000)
    public void t2_manageLogins() throws Exception {
        PageController page = formPage();
        Browser.command(121, -1);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof Chooser);
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // New
        fill("Mail");
        Browser.key(Browser.DOWN);
        fill("bob");
        Browser.key(Browser.DOWN);
        fill("pw");
        Browser.key(Browser.SOFT_LEFT); // Save
        // The login added here is appended after the one t1 saved.
        Browser.assertSoon("Forms-alice/alice/secret, Mail/bob/pw", LoginJobsTest::stored);

        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE); // OK: fills the page
        Browser.assertSoon("bob/pw", () -> credentials(page));
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);

        Browser.command(121, -1);
        Browser.key(Browser.SOFT_LEFT);
        Browser.key(Browser.UP);
        Browser.key(Browser.UP);
        Browser.key(Browser.FIRE); // Delete, the first login
        Browser.key(Browser.SOFT_LEFT); // OK
        // Only the login added in this test remains, so the deleted one was t1's.
        Browser.assertSoon("Mail/bob/pw", LoginJobsTest::stored);
    }
}
