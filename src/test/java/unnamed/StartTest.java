/*
 * Runs the browser MIDlet on the emulated phone and drives it by feeding key codes straight to the
 * AppContext canvas, then polling its state until the expected screen appears. The tests run in
 * name order because they share static state: start captures the canvas and tab list, and the font
 * size chosen in t3 is checked in t4. t3 ends the MIDlet, and t4 restarts it under a fresh class
 * loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.qq.main.MainMidlet;

/** The browser started as a MIDlet: its start screen, the menu, exit, and settings kept across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Key codes of MicroEmulator's default phone. */
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, FIRE = -5;
    /**
     * The canvas and tab list are set once in start and reused by t1 to t3; t4 reaches the
     * restarted objects through reflection instead.
     */
    private static AppContext canvas;
    private static BrowserTabsCanvas tabs;
    /**
     * Written by t3 and read by t4, so t4 only passes when t3 has run first.
     */
    private static byte fontSize;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms and fails the test with "timed out" once 10 seconds have passed while the
     * condition still fails.
     */
    private static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // The 200 ms pause gives the canvas thread time to handle the key before the next step
        // looks at its state.
        Thread.sleep(200);
    }

    /** How many threads run the canvas loop (AppContext.run). */
    private static int loops() {
        // Counts stack frames named AppContext.run across all live threads, so a loop left running
        // by stop would make the count 2.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                n += frame.getClassName().equals("unnamed.AppContext") && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(MainMidlet.class);
        canvas = AppContext.getInstance();
        waitFor(() -> canvas.getCurrentWidget() instanceof BrowserTabsCanvas);
        tabs = (BrowserTabsCanvas) canvas.getCurrentWidget();
    }

    @Test(timeout = 30000)
    public void t1_startShowsTheTabListWithTheStartTab() throws Exception {
        assertEquals(1, tabs.getCount());
        assertEquals(0, tabs.getSelectedIndex());
        waitFor(() -> tabs.leftSoftKey != null);
        assertEquals(Strings.get("qtj_mi_menu"), tabs.leftSoftKey.name);

        canvas.stop(); // the loop, stopped and started again, runs on one thread
        canvas.start();
        waitFor(() -> loops() == 1);
    }

    @Test(timeout = 30000)
    public void t2_theLeftSoftKeyOpensTheMenu() throws Exception {
        key(SOFT_LEFT);
        waitFor(() -> tabs.dialog != null);
        assertEquals(8, tabs.dialog.getItemCount());
        key(SOFT_RIGHT);
        waitFor(() -> tabs.dialog == null);
    }

    /** The font size is changed in the settings form; Exit is chosen, its check box ticked, and confirmed. */
    @Test(timeout = 30000)
    public void t3_exitConfirmedEndsTheMidletAndSavesTheSession() throws Exception {
        MIDlet midlet = canvas.getMidlet();
        tabs.handleGameKey(4, -1);
        ClearDataForm settings = ClearDataForm.instance;
        ChoiceGroup font = (ChoiceGroup) settings.settingsForm.get(0);
        // Picks the next of the three sizes, wrapping around: index 1 gives 2, and index 2 gives
        // 0. This way the saved value always differs from the current one.
        fontSize = (byte) ((font.getSelectedIndex() + 1) % 3);
        font.setSelectedIndex(fontSize, true);
        // The save command is a private field, so its action is invoked directly rather than
        // through a soft key.
        Field save = ClearDataForm.class.getDeclaredField("saveDefaultCommand");
        save.setAccessible(true);
        settings.commandAction((Command) save.get(settings), settings.settingsForm);
        waitFor(() -> canvas.getCurrentWidget() == tabs);

        key(SOFT_LEFT);
        waitFor(() -> tabs.dialog != null);
        key(UP);
        key(FIRE);
        waitFor(() -> tabs.overlay != null);
        // Read before FIRE toggles the check box, so the flag stored under 65555 should be the
        // opposite of saveOnExit at this point.
        boolean dontAsk = !BrowserMain.saveOnExit;
        key(FIRE);
        key(SOFT_LEFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(dontAsk, RecordCache.getDb3Instance().getFlag(65555));
    }

    @Test(timeout = 30000)
    public void t4_aSettingChangedInTheSettingsFormIsThereAfterARestart() throws Exception {
        ClassLoader program = Phone.restart(MainMidlet.class);
        // The restarted classes come from another loader, so a cast to this test's AppContext
        // would fail. Every access therefore goes through reflection.
        Object restarted = program.loadClass("unnamed.AppContext").getMethod("getInstance").invoke(null);
        Class tabList = program.loadClass("unnamed.BrowserTabsCanvas");
        waitFor(() -> tabList.isInstance(restarted.getClass().getMethod("getCurrentWidget").invoke(restarted)));
        assertEquals(fontSize, program.loadClass("unnamed.AppConfig").getField("fontSize").getByte(null));
    }
}
