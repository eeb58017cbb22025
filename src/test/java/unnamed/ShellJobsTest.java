package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The shell jobs of the whole browser (Browser): update check, network check, full screen, tabs,
 * window list, closing windows, start page, help pages, about, and the phone's call and SMS.
 */
public class ShellJobsTest {
    /** The URLs the program handed to the phone (MIDlet.platformRequest). */
    private static final Vector asked = new Vector();

    /**
     * The phone as MicroEmulator runs it, seen at its platform boundary: platformRequest is recorded,
     * and the MIDlet's descriptor is stubs/standin.jad, the one the program is started with.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        final String jad = new String(Files.readAllBytes(new File("stubs/standin.jad").toPath()), "UTF-8");
        // Every call goes to the running emulator. Only getAppProperty and platformRequest add
        // behaviour.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return phone.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return phone.getLauncher();
            }

            public String getAppProperty(String key) {
                // The match needs a newline before "Key: ", so a key that only ends another key's
                // name is not found, and neither is the file's first line.
                int at = jad.indexOf("\n" + key + ": ");
                // The value starts after "\n", the key and ": ". For "MIDlet-Name" (11 chars) that
                // is at + 14, and it runs to the line's end.
                return at < 0 ? phone.getAppProperty(key) : jad.substring(at + key.length() + 3, jad.indexOf('\n', at + 1));
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return phone.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                phone.notifyDestroyed(context);
            }

            public void destroyMIDletContext(MIDletContext context) {
                phone.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return phone.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                // The URL is recorded before the phone answers, so a request the phone refuses is
                // still counted.
                asked.addElement(url);
                return phone.platformRequest(url);
            }
        });
    }

    /** Each job starts on the start tab alone, with no notice or window list open. */
    @Before
    public void startTabOnly() throws Exception {
        // Setting the overlay to null directly drops a notice an earlier test left open, with no
        // keys needed.
        Browser.tabs.overlay = null;
        if (Browser.tabs.windowList != null) {
            Browser.tabs.windowList.close();
        }
        Browser.command(54, -1);
        // Waiting for the home text keeps a test from starting before the start tab is shown.
        Browser.waitForPage("Stand-in home");
    }

    private static void open(String page, String text) throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + page, false);
        Browser.waitForPage(text);
    }

    /**
     * The log grows for the whole JVM, so counts are cumulative across test classes. Compare them
     * with a count taken before the action.
     */
    private static int standInLines(String start) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(new File("target/stand-in-test.log").toPath())) {
            n += line.startsWith(start) ? 1 : 0;
        }
        return n;
    }

    /**
     * Job 3: the update check shows the offered update (stubs/www/update.properties), whose "View
     * details" opens its page; a check that fails ends in the network-error notice.
     */
    @Test(timeout = 30000)
    public void j03_anUpdateCheckShowsTheOfferedUpdateOrTheNetworkErrorNotice() throws Exception {
        Browser.command(61, -1);
        Browser.waitFor(() -> Browser.tabs.overlay != null && Browser.tabs.overlay.getId() == BrowserMain.optionalUpdateId);
        Browser.waitFor(() -> Strings.get("qtj_browser_viewdetail").equals(Browser.tabs.leftSoftKey.name));
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitForPage("Update 1.1");

        // Binding port 0 and closing it gives a loopback port that normally has no listener, so
        // connections fail at once.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String gateway = AppConfig.gatewayHost; // the connection mode may go through it
        AppConfig.gatewayHost = "127.0.0.1:" + closed.getLocalPort();
        // Engine "9" goes to the same dead address, so the update check cannot reach anything.
        AppConfig.addEngine("9", new String[] {""}, new String[] {"http://" + AppConfig.gatewayHost + "/lite"}, true);
        try {
            Browser.command(61, -1);
            Browser.waitFor(() -> Browser.tabs.overlay != null && Browser.tabs.overlay.getId() == BrowserMain.networkErrorId);
        } finally {
            AppConfig.gatewayHost = gateway;
            AppConfig.addEngine("9", new String[] {""}, new String[] {Browser.proxy + "lite"}, true);
        }
        // The wait proves the notice closed, so the next test does not start with an overlay.
        Browser.key(Browser.SOFT_RIGHT);
        Browser.waitFor(() -> Browser.tabs.overlay == null);
    }

    /**
     * Job 4: the network check fetches the probe address on this machine, also after requests have
     * worked; when neither connection mode gets through, it shows the network-error notice.
     */
    @Test(timeout = 30000)
    public void j04_theNetworkCheckProbesAndTellsWhenNoModeWorks() throws Exception {
        int probes = standInLines("get /");
        Browser.command(86, -1);
        // Exactly one new "get /" line shows that the check probed once, even though earlier
        // requests had worked.
        Browser.waitFor(() -> standInLines("get /") == probes + 1);
        assertNull(Browser.tabs.overlay);

        String probe = AppConfig.probeUrl, gateway = AppConfig.gatewayHost;
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The probe and the gateway both point at the dead port, so neither connection mode gets
        // through.
        AppConfig.probeUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        AppConfig.gatewayHost = "127.0.0.1:" + closed.getLocalPort();
        try {
            Browser.command(86, -1);
            Browser.waitFor(() -> Browser.tabs.overlay != null);
            assertEquals(BrowserMain.networkErrorId, Browser.tabs.overlay.getId());
            assertEquals(1, HttpCommunicator.getMode());
        } finally {
            AppConfig.probeUrl = probe;
            AppConfig.gatewayHost = gateway;
        }
    }

    /** Job 10: full screen leaves the 8-pixel strip above the page, and the choice is kept. */
    @Test(timeout = 30000)
    public void j10_fullScreenIsSwitchedOnAndOffAndKept() throws Exception {
        // This command toggles full screen. The test expects it off at the start and leaves it
        // off. With a 320-pixel canvas the page gets y 8 and height 312.
        Browser.command(1, -1);
        assertEquals(1, Browser.tabs.mode);
        assertEquals(8, Browser.tabs.layout.y);
        assertEquals(Browser.canvas.getHeight() - 8, Browser.tabs.layout.height);
        // Byte 13 of record 65552 keeps the choice: 1 on, 0 off.
        assertEquals(1, RecordCache.getDb3Instance().getRecordPayload(65552)[13]);
        Browser.command(1, -1);
        assertEquals(2, Browser.tabs.mode);
        assertEquals(0, RecordCache.getDb3Instance().getRecordPayload(65552)[13]);
    }

    /** Job 17: keys 7 and 9 switch to the previous and next tab; UP at the page top enters the tab bar. */
    @Test(timeout = 30000)
    public void j17_keysAndTheTabBarSwitchTabs() throws Exception {
        open("page2.html", "A second page");
        open("form.html", "Search:");
        // The tabs are start 0, page2 1 and form 2, with form selected, so 7 goes to index 1.
        Browser.key('7');
        assertEquals("Second page", Browser.page().getTitle());
        Browser.key('9');
        assertEquals(2, Browser.tabs.getSelectedIndex());
        Browser.key(Browser.UP);
        assertEquals(3, Browser.tabs.mode);
        // RIGHT from the last tab wraps round to index 0.
        Browser.key(Browser.RIGHT);
        assertEquals(0, Browser.tabs.getSelectedIndex());
        Browser.key(Browser.DOWN);
        assertEquals(2, Browser.tabs.mode);
    }

    /**
     * Job 18: key # lists the windows; FIRE shows the chosen one; key 1 closes the chosen one. While
     * the list is open, a full repaint draws the tab bar above it as well.
     */
    @Test(timeout = 30000)
    public void j18_theWindowListShowsAndClosesWindows() throws Exception {
        open("page2.html", "A second page");
        open("form.html", "Search:");
        Browser.key('#');
        // UP moves the list's choice from index 2 to index 1.
        Browser.key(Browser.UP);
        Browser.key(Browser.FIRE);
        assertNull(Browser.tabs.windowList);
        assertEquals(1, Browser.tabs.getSelectedIndex());

        Browser.key('#');
        // The image is filled magenta first, so any pixel the paint leaves untouched still reads
        // 0xff00ff.
        Image screen = Image.createImage(Browser.canvas.getWidth(), Browser.canvas.getHeight());
        Graphics g = screen.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        Browser.tabs.paint(g);
        int[] tabBar = new int[1];
        // This reads the single pixel at (width/2, 1), inside the tab bar strip. The alpha byte is
        // masked off below.
        screen.getRGB(tabBar, 0, 1, screen.getWidth() / 2, 1, 1, 1);
        assertNotEquals(0xff00ff, tabBar[0] & 0xffffff);
        // Key 1 closes the chosen window: 3 tabs become 2.
        Browser.key('1');
        assertEquals(2, Browser.tabs.getCount());
        Browser.key('#');
        assertNull(Browser.tabs.windowList);
    }

    /** Job 19: close window, close others, the clear key, and the download tab's "Close" soft key. */
    @Test(timeout = 30000)
    public void j19_windowsAreClosedOneByOneOrAllButOne() throws Exception {
        open("page2.html", "A second page");
        open("form.html", "Search:");
        open("search.html", "You searched");
        // There are four tabs, start plus three pages. Close window leaves 3.
        Browser.command(53, -1);
        assertEquals(3, Browser.tabs.getCount());
        // Close others keeps the start tab and the current one: 2.
        Browser.command(78, -1);
        assertEquals(2, Browser.tabs.getCount());
        Browser.key(-8);
        assertEquals(1, Browser.tabs.getCount());
        Browser.tabs.browser.showDownloadManager(1);
        Browser.waitFor(() -> Browser.tabs.rightSoftKey != null && "Close".equals(Browser.tabs.rightSoftKey.name));
        Browser.key(Browser.SOFT_RIGHT);
        assertEquals(1, Browser.tabs.getCount());
    }

    /** Job 20: Open, Start page shows the start tab. */
    @Test(timeout = 30000)
    public void j20_theStartPageIsShownFromAnotherTab() throws Exception {
        open("page2.html", "A second page");
        Browser.command(36, -1);
        assertEquals(0, Browser.tabs.getSelectedIndex());
    }

    /** Jobs 44 and 45: How to use opens the portal's help page, Feedback the page of the language, both through the proxy. */
    @Test(timeout = 30000)
    public void j44_j45_howToUseAndFeedbackOpenTheirPagesThroughTheProxy() throws Exception {
        Browser.command(57, -1);
        Browser.waitForPage("How to use");
        assertEquals("How to use", Browser.page().getTitle());
        Browser.command(59, -1);
        Browser.waitForPage("Feedback (en)");
        // An absolute count: it holds only while no other test in this JVM opens Feedback.
        assertEquals(1, standInLines("broker GET http://feedback.example/g/feedback.jsp?"));
    }

    /** Job 46: About shows the name and version of the MIDlet, with OK only. */
    @Test(timeout = 30000)
    public void j46_aboutShowsNameAndVersion() throws Exception {
        Browser.command(62, -1);
        Browser.waitFor(() -> Browser.tabs.overlay != null && Browser.tabs.overlay.getId() == BrowserMain.noticeId);
        // The notice's private text lines are read through reflection. They are filled later,
        // hence the wait.
        Field lines = AlertPanel.class.getDeclaredField("lines");
        lines.setAccessible(true);
        Browser.waitFor(() -> lines.get(Browser.tabs.overlay) != null);
        // The first element is a char[] holding the first line.
        assertEquals("Browser 1.0.0", new String((char[]) ((Vector) lines.get(Browser.tabs.overlay)).elementAt(0)));
        assertNull(Browser.tabs.rightSoftKey);
        Browser.key(Browser.SOFT_LEFT);
        assertNull(Browser.tabs.overlay);
    }

    /**
     * Job 47: Call asks for the number and hands tel:number to the phone, as a tel: link of a page
     * does with its number filled in; SMS opens the phone's editor.
     */
    @Test(timeout = 30000)
    public void j47_callAndSmsAreHandedToThePhone() throws Exception {
        // The command shows the phone's text box. The typed number is sent when OK is chosen.
        Browser.command(137, -1);
        ((TextBox) Browser.shown()).setString("5550000");
        Browser.choose(Strings.get("qtj_game_ok"));
        open("phone.html", "Telephone link");
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        // The link's number is already filled in when the text box opens.
        assertEquals("5551234", ((TextBox) Browser.shown()).getString());
        Browser.choose(Strings.get("qtj_game_ok"));
        Browser.command(138, -1);
        // The list is shared by the whole class, so 3 holds only while no other test here makes a
        // platform request.
        assertEquals(3, asked.size());
        assertEquals("tel:5550000", asked.elementAt(0));
        assertEquals("tel:5551234", asked.elementAt(1));
        assertEquals("sms:", asked.elementAt(2));
    }
}
