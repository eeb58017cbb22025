/*
 * Writes list records of several kinds through the RecordCache singletons, then drops each
 * singleton by reflection so the next getter rebuilds it from the record store, and checks that
 * the read-back entries match. The order save, forget, read matters: reading without forgetting
 * could return what the cache still holds in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The list records of the RMS caches, read back through a cache rebuilt from the store. */
public class RecordCacheTest {

    @BeforeClass
    public static void phone() {
        // The record stores exist only once the phone runs.
        Phone.start();
    }

    /** Drops the singleton so that the next getter rebuilds its index from the record store. */
    private static void forget(String field) throws Exception {
        // A renamed field makes this throw, failing the tests that call forget.
        Field f = RecordCache.class.getDeclaredField(field);
        // Lets set work whatever the field's access modifier is.
        f.setAccessible(true);
        // The null receiver fits only a static field.
        f.set(null, null);
    }

    @Test(timeout = 20000)
    public void eachListKindReadsBackWhatWasWritten() throws Exception {
        Vector clips = new Vector();
        clips.addElement("first clip");
        clips.addElement("second clip");
        Vector history = new Vector();
        history.addElement(new String[] {"A page", "http://a.example/"});
        BookMark bm = new BookMark();
        bm.name = "Name";
        bm.url = "http://b.example/";
        bm.id = 3;
        bm.parentId = 1;
        bm.flags = 1;
        Vector bookmarks = new Vector();
        bookmarks.addElement(bm);

        // Each save is expected to return 0.
        assertEquals(0, RecordCache.getDb4Instance().saveEntries(clips, (byte) 3));
        assertEquals(0, RecordCache.getDb2Instance().saveEntries(history, (byte) 1));
        assertEquals(0, RecordCache.getDb1Instance().saveEntries(bookmarks, (byte) 2));
        // Forgetting only after all three saves makes every getter below rebuild from the store.
        forget("db4Instance");
        forget("db2Instance");
        forget("db1Instance");

        assertEquals(clips, RecordCache.getDb4Instance().getEntries((byte) 3));
        Vector h = RecordCache.getDb2Instance().getEntries((byte) 1);
        assertEquals(1, h.size());
        assertEquals("A page", ((String[]) h.elementAt(0))[0]);
        assertEquals("http://a.example/", ((String[]) h.elementAt(0))[1]);
        Vector b = RecordCache.getDb1Instance().getEntries((byte) 2);
        assertEquals(1, b.size());
        BookMark back = (BookMark) b.elementAt(0);
        assertEquals("Name", back.name);
        assertEquals("http://b.example/", back.url);
        assertEquals(3, back.id);
        assertEquals(1, back.parentId);
        assertEquals(1, back.flags);
    }

    @Test(timeout = 20000)
    public void savedLoginsAreStoredEncryptedAndComeBackInClear() throws Exception {
        Vector logins = new Vector();
        logins.addElement(new String[] {"Mail", "someone", "secret-password"});
        assertEquals(0, RecordCache.getDb1Instance().saveEntries(logins, (byte) 5));
        forget("db1Instance");

        // ISO-8859-1 maps each byte to exactly one char, so indexOf can look for the plain text
        // whatever the stored bytes are.
        String raw = new String(RecordCache.getDb1Instance().getRecordPayload(5), "ISO-8859-1");
        // The raw record must contain neither the password nor the user name, while getEntries
        // below still returns both.
        assertTrue(raw.indexOf("secret-password") < 0);
        assertTrue(raw.indexOf("someone") < 0);
        Vector back = RecordCache.getDb1Instance().getEntries((byte) 5);
        assertEquals(1, back.size());
        String[] login = (String[]) back.elementAt(0);
        assertEquals("Mail", login[0]);
        assertEquals("someone", login[1]);
        assertEquals("secret-password", login[2]);
    }
}
