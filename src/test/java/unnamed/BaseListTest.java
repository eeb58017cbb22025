/*
 * Exercises BaseList on its own: press builds key events for handleKey, and the asserts read
 * selection and scroll. One test wraps the selection over five rows of strings; the other checks
 * that a bookmark moves only within its folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The list under the history, bookmark and window screens: selection and scrolling by keys. */
public class BaseListTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static boolean press(BaseList list, int gameAction) {
        MessageEvent e = new MessageEvent(257);
        e.wParam = -1000;
        e.lParam = gameAction;
        return list.handleKey(e);
    }

    @Test(timeout = 20000)
    public void arrowsMoveTheSelectionAndTheListScrollsToKeepItShown() {
        Vector items = new Vector();
        for (int i = 0; i < 5; i++) {
            items.addElement(new String[] {"title " + i, "http://host/" + i});
        }
        final int[] activated = {-1};
        BaseList list = new BaseList(items, new EntryOwner() {
            public void handleGameKey(int id, int param) {
                activated[0] = id;
            }
        }, "empty");
        int row = DeviceUtil.getFont().getHeight() + 4;
        // Each row is the font height plus 4, so a height of 3 rows shows exactly 3 of the 5
        // items.
        list.layout(new Rect(0, 20, 100, 3 * row));
        assertEquals(3, list.getVisibleCount());

        for (int i = 0; i < 3; i++) {
            press(list, 6);
        }
        // Three steps of action 6 from index 0 reach 3; with 3 rows shown the list scrolls to 1,
        // showing rows 1 to 3.
        assertEquals(3, list.getSelectedRealIndex());
        assertEquals(1, list.getScrollOffset());

        press(list, 6);
        press(list, 6);
        // past the last row the selection wraps to the top, and the list scrolls back
        assertEquals(0, list.getSelectedRealIndex());
        assertEquals(0, list.getScrollOffset());

        // Action 1 from index 0 wraps to the last item, 4, and the list scrolls to 2 so rows 2 to
        // 4 are shown.
        press(list, 1);
        assertEquals(4, list.getSelectedRealIndex());
        assertEquals(2, list.getScrollOffset());

        // Action 8 passes id 114 to the owner's handleGameKey.
        press(list, 8);
        assertEquals(114, activated[0]);
    }

    private static BookMark node(int id, int parentId) {
        BookMark b = new BookMark();
        b.id = id;
        b.parentId = parentId;
        b.url = "node " + id;
        return b;
    }

    @Test(timeout = 20000)
    public void aBookmarkMovesOnlyAmongTheNodesOfItsFolder() {
        // folder 1 holds 2 and 3; 4 follows at the top level
        Vector items = new Vector();
        items.addElement(node(1, 0));
        items.addElement(node(2, 1));
        items.addElement(node(3, 1));
        items.addElement(node(4, 0));
        BaseList list = new BaseList(items, null, "empty", true, true);
        list.layout(new Rect(0, 20, 100, 200));

        // Node 2 is first in folder 1 and node 3 is last in it, so neither moves, and the vector
        // order and the selection stay as they were.
        list.selectIndex(1);
        assertFalse(list.moveItemUp());
        list.selectIndex(2);
        assertFalse(list.moveItemDown());
        assertEquals(4, items.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, ((BookMark) items.elementAt(i)).id);
        }
        assertEquals(2, list.getSelectedRealIndex());
    }
}
