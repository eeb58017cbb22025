package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.device.impl.ui.CommandManager;

import com.qq.main.MainMidlet;

/**
 * Test helper: the whole browser, MainMidlet, started in the headless phone (once per test JVM) and
 * pointed at the stand-in proxy; tests press its keys and give commands as its menus do.
 */
final class Browser {
    /** Key codes of MicroEmulator's default phone. */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static AppContext canvas;
    static BrowserTabsCanvas tabs;
    /** "http://127.0.0.1:PORT/" of the stand-in proxy. */
    static String proxy;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The proxy is started first, so the browser's first page load finds it running.
     */
    static void start() throws Exception {
        proxy = StandInProxy.start();
        Phone.start(MainMidlet.class);
        canvas = AppContext.getInstance();
        // The tab canvas is not shown at once after start, so the test waits for it before reading
        // it.
        waitFor(() -> canvas.getCurrentWidget() instanceof BrowserTabsCanvas);
        tabs = (BrowserTabsCanvas) canvas.getCurrentWidget();
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each sleep, so one that already holds returns at once;
        // after 10 s the test fails.
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    interface Reading {
        Object get() throws Exception;
    }

    /** Asserts that what r reads soon equals expected (the canvas handles keys on its own thread). */
    static void assertSoon(Object expected, Reading r) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(r.get()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The last reading is asserted after the loop, so a timeout fails with the expected and
        // actual values.
        assertEquals(expected, r.get());
    }

    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // Returning only when the canvas queue is empty keeps the next key from being pressed
        // while this one is still queued.
        Thread.sleep(150);
        final Field queue = AppContext.class.getDeclaredField("eventQueue");
        queue.setAccessible(true);
        waitFor(() -> ((Vector) queue.get(canvas)).isEmpty()); // it keeps ten events at most: drops none
    }

    /** The command a menu entry gives, as the menu gives it to the tab list. */
    static void command(int id, int param) throws Exception {
        // A command goes straight to the tab list and has no queue to wait on, so a fixed pause
        // follows it.
        tabs.handleGameKey(id, param);
        Thread.sleep(150);
    }

    /**
     * Opens the menu with the left soft key and chooses the entries ids, one on each level, with DOWN and FIRE;
     * it waits for each level and move, as the canvas handles a key after taking it from its queue.
     */
    static void menu(int... ids) throws Exception {
        key(SOFT_LEFT);
        Object level = null;
        for (int id : ids) {
            final Object parent = level;
            // The first level is the tab list's dialog; each deeper level is the subMenu of the
            // one before it, and it appears only after FIRE is handled.
            waitFor(() -> (parent == null ? tabs.dialog : menuField(parent, "subMenu")) != null);
            // shown keeps the level for the lambda below, because level is reassigned on every
            // pass.
            final Object shown = level = parent == null ? tabs.dialog : menuField(parent, "subMenu");
            Vector entries = (Vector) menuField(level, "items");
            for (int i = 0; ((MenuEntry) entries.elementAt((Integer) menuField(level, "selected"))).id != id; i++) {
                // At most as many DOWN presses as the level has entries; one more fails the test.
                assertTrue("no entry " + id, i < entries.size());
                final Object before = menuField(level, "selected");
                key(DOWN);
                // An empty queue does not yet mean the key was handled, so the test waits until
                // the selection has moved.
                waitFor(() -> !before.equals(menuField(shown, "selected")));
            }
            key(FIRE);
        }
    }

    private static Object menuField(Object menu, String name) throws Exception {
        Field f = PopupMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(menu);
    }

    static BrowserPage page() {
        return (BrowserPage) tabs.getSelected();
    }

    /** What the phone shows: the canvas or an LCDUI screen (TextBox, List, Form, Alert). */
    static Displayable shown() {
        return Display.getDisplay(canvas.getMidlet()).getCurrent();
    }

    /** Waits until the phone shows an LCDUI screen of that type, and returns it. */
    static <T> T shown(final Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(shown()));
        return type.cast(shown());
    }

    /** Chooses the command labelled label on the LCDUI screen shown (once one has it), as its command menu does. */
    static void choose(final String label) throws Exception {
        // The screen and its command are taken in the same check, so the command given belongs to
        // the screen it was found on.
        final Object[] found = new Object[2];
        waitFor(() -> (found[1] = commandOf(found[0] = shown(), label)) != null);
        give((Command) found[1], (Displayable) found[0]);
    }

    /**
     * Gives command to the listener of screen, as the phone does when it is chosen there: on the
     * phone's event thread, waiting until it has run.
     */
    private static void give(final Command command, final Displayable screen) throws Exception {
        // getCommandListener is not public, so it is reached through reflection.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        final CommandListener l = (CommandListener) listener.invoke(screen);
        final Throwable[] failure = new Throwable[1];
        final boolean[] ran = new boolean[1];
        // The listener runs on the phone's event thread, as it does when a command is chosen on
        // the phone.
        Display.getDisplay(canvas.getMidlet()).callSerially(() -> {
            try {
                l.commandAction(command, screen);
            } catch (Throwable e) {
                // A failure on the event thread is kept and thrown again on the test thread, so
                // the test fails and does not just hang.
                failure[0] = e;
            }
            ran[0] = true;
        });
        waitFor(() -> ran[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        Thread.sleep(150);
    }

    /**
     * Chooses the command labelled label from the phone's own command list (its Menu soft key), as
     * it gives it: the switch back to the screen is queued and the command runs at once, both on the
     * event thread.
     */
    static void chooseFromMenu(final String label) throws Exception {
        waitFor(() -> commandOf(shown(), label) != null);
        // This opens the phone's command list, which then becomes the screen shown.
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Field field = CommandManager.class.getDeclaredField("menuList");
        field.setAccessible(true);
        final List menu = (List) field.get(CommandManager.getInstance());
        waitFor(() -> shown() == menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                // Every row with the label is selected, so the last such row is the one chosen.
                menu.setSelectedIndex(i, true);
            }
        }
        // If no row had the label, the selection is left elsewhere and this assertion fails.
        assertEquals(label, menu.getString(menu.getSelectedIndex()));
        give(List.SELECT_COMMAND, menu);
    }

    private static Command commandOf(Object d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The copy keeps the select command out of the screen's own command vector.
        Vector all = new Vector((Vector) commands.invoke(d));
        if (d instanceof List) { // its select command (FIRE on a row) is kept apart
            Field select = List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            all.addElement(select.get(d));
        }
        for (int i = 0; i < all.size(); i++) {
            // Null entries are passed over.
            if (all.elementAt(i) != null && ((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Waits until the selected tab shows a page whose text starts with text. */
    static void waitForPage(final String text) throws Exception {
        // The page text is polled because pages load and render on other threads.
        waitFor(() -> page().view.getPageText().startsWith(text));
    }

    private Browser() {
    }
}
