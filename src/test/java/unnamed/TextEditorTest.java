package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

/** TextEditor's own work on a page: variables put into a page text, and its items refreshed. */
public class TextEditorTest {

    @Test(timeout = 5000)
    public void variableAfterAnotherIsReplacedOnce() {
        InputElement y = new InputElement(new DataPacket());
        y.content = "2";
        Hashtable table = new Hashtable();
        table.put("y", y);
        assertEquals("a=$x&b=2&c=3", TextEditor.expandVariables(table, "a=$x&b=$y&c=3", false));
    }

    @Test(timeout = 5000)
    public void itemsRefreshWithoutContent() {
        TextEditor editor = new TextEditor(false);
        editor.refreshItems();
        assertNull(editor.currentItem);
    }
}
