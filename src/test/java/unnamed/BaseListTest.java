package unnamed;

import static org.junit.Assert.assertEquals;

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
        list.layout(new Rect(0, 20, 100, 3 * row));
        assertEquals(3, list.getVisibleCount());

        for (int i = 0; i < 3; i++) {
            press(list, 6);
        }
        assertEquals(3, list.getSelectedRealIndex());
        assertEquals(1, list.getScrollOffset());

        press(list, 6);
        press(list, 6);
        // past the last row the selection wraps to the top, and the list scrolls back
        assertEquals(0, list.getSelectedRealIndex());
        assertEquals(0, list.getScrollOffset());

        press(list, 1);
        assertEquals(4, list.getSelectedRealIndex());
        assertEquals(2, list.getScrollOffset());

        press(list, 8);
        assertEquals(114, activated[0]);
    }
}
