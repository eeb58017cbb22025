package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

/** PageState's own work on a page: variables put into a page text, and its items refreshed. */
public class PageStateTest {

    @Test(timeout = 5000)
    public void variableAfterAnotherIsReplacedOnce() {
        InputElement y = new InputElement(new DataPacket());
        y.content = "2";
        Hashtable table = new Hashtable();
        table.put("y", y);
        // $x has no entry in the table and stays as written; only $y, the variable after it, is
        // replaced, by its content "2".
        assertEquals("a=$x&b=2&c=3", PageState.expandVariables(table, "a=$x&b=$y&c=3", false));
    }

    @Test(timeout = 5000)
    public void itemsRefreshWithoutContent() {
        PageState editor = new PageState(false);
        // A PageState made with false and given no page has no item, so nothing becomes current.
        editor.refreshItems();
        assertNull(editor.currentItem);
    }
}
