/*
 * Checks that two settings written by saveSettings come back through loadSettings after the record
 * cache is cleared and its db3 instance dropped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings saved through RecordCache, read back from the record store. */
public class AppConfigTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test(timeout = 20000)
    public void savedSettingsSurviveClearAllAndLoadBack() throws Exception {
        AppConfig.sliceSize = 200;
        AppConfig.qqShortcuts = false;
        AppConfig.saveSettings();
        RecordCache.clearAll(false);
        // rebuild the db3 cache from the store
        RecordCache.getDb3Instance().closeStore();
        // Nulling the static db3Instance by reflection, after closing its store, makes the cache
        // come back from the stored records and not from memory.
        Field f = RecordCache.class.getDeclaredField("db3Instance");
        f.setAccessible(true);
        f.set(null, null);
        AppConfig.resetSettings();
        AppConfig.loadSettings();
        assertEquals(200, AppConfig.sliceSize);
        assertFalse(AppConfig.qqShortcuts);
    }
}
