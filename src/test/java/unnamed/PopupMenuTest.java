package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu widget: key navigation, submenus opened by their owner, the chosen entry's command. */
public class PopupMenuTest {
    /**
     * The MIDP Canvas game action codes for UP, DOWN, RIGHT and FIRE.
     */
    private static final int UP = 1, DOWN = 6, RIGHT = 5, FIRE = 8;

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** Records the last command, and opens the submenu when asked for id 2, as the screens do. */
    static class Owner implements EntryOwner {
        PopupMenu menu, sub;
        /**
         * -99 means no command has come yet, unlike the -1 param a soft key sends.
         */
        int lastId = -99, lastParam = -99;

        public void handleGameKey(int id, int param) {
            lastId = id;
            lastParam = param;
            if (id == 2) {
                menu.openSubMenu(sub, id);
            }
        }
    }

    private static void key(PopupMenu menu, int gameAction) {
        MessageEvent e = new MessageEvent(257);
        e.wParam = -1000;
        // The menu reads the game action from lParam.
        e.lParam = gameAction;
        menu.handleKey(e);
    }

    private static MenuEntry entry(String name, int id, Owner owner, int flags, int param) {
        MenuEntry e = new MenuEntry(name, id, owner, flags);
        // Narrowed to a byte; -1 stays -1.
        e.param = (byte) param;
        return e;
    }

    @Test(timeout = 20000)
    public void keysOpenTheSubmenuAndChooseAnEnabledEntryWithItsParam() {
        AppContext screen = AppContext.getInstance();
        Owner owner = new Owner();
        owner.menu = new PopupMenu(screen);
        owner.menu.addItem(entry("Refresh", 1, owner, 0, -1));
        // Flag 1 makes this the submenu entry: choosing it only calls the owner, which opens sub.
        owner.menu.addItem(entry("Skin", 2, owner, 1, -1));
        owner.menu.addItem(entry("Exit", 3, owner, 0, -1));
        owner.sub = new PopupMenu(screen, 1);
        owner.sub.addItem(entry("Standard", 157, owner, 8, 0));
        // Flag 2 disables this entry, so navigation must skip it.
        owner.sub.addItem(entry("Off", 158, owner, 2, 9));
        // Same id as Standard; only param 1 tells Night apart, which the FIRE below checks.
        owner.sub.addItem(entry("Night", 157, owner, 8, 1));
        // Positions are laid out before any key is handled.
        owner.menu.layoutMenu();

        // From Refresh, DOWN lands on Skin and RIGHT chooses it.
        key(owner.menu, DOWN);
        key(owner.menu, RIGHT);
        // the submenu entry only tells its owner, which opened the submenu; the menu stays open
        assertEquals(2, owner.lastId);
        assertTrue(owner.menu.isOpen());

        // DOWN and UP step over the disabled entry
        key(owner.menu, DOWN);
        // With the cursor on Standard: DOWN skips Off to Night, UP skips back to Standard, DOWN
        // reaches Night again.
        key(owner.menu, UP);
        key(owner.menu, DOWN);
        key(owner.menu, FIRE);
        assertEquals(157, owner.lastId);
        assertEquals(1, owner.lastParam);
        // Choosing in the submenu closes the parent menu too.
        assertFalse(owner.menu.isOpen());
    }

    @Test(timeout = 20000)
    public void cancelClosesTheSubmenuFirstThenTheMenu() {
        AppContext screen = AppContext.getInstance();
        Owner owner = new Owner();
        owner.menu = new PopupMenu(screen);
        owner.menu.addItem(entry("Tools", 2, owner, 1, -1));
        owner.menu.addItem(entry("Exit", 37, owner, 0, -1));
        owner.sub = new PopupMenu(screen, 1);
        owner.sub.addItem(entry("Call", 137, owner, 0, -1));
        owner.menu.layoutMenu();

        // select on Tools makes the owner open the submenu; the cancel after it closes only that
        // submenu.
        owner.menu.select();
        owner.menu.cancel();
        assertTrue(owner.menu.isOpen());
        // back on the top level: Exit is chosen, with param -1 like a soft key
        key(owner.menu, DOWN);
        key(owner.menu, FIRE);
        assertEquals(37, owner.lastId);
        assertEquals(-1, owner.lastParam);
        assertFalse(owner.menu.isOpen());
    }
}
