package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings saved through RecordCache, read back from the record store. */
public class AppConfig2Test {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test(timeout = 20000)
    public void savedSettingsSurviveClearAllAndLoadBack() throws Exception {
        AppConfig2.defaultPort = 200;
        AppConfig2.autoLoad = false;
        AppConfig2.saveSettings();
        RecordCache.clearAll(false);
        // rebuild the db3 cache from the store
        RecordCache.getDb3Instance().closeStore();
        Field f = RecordCache.class.getDeclaredField("db3Instance");
        f.setAccessible(true);
        f.set(null, null);
        AppConfig2.resetSettings();
        AppConfig2.loadSettings();
        assertEquals(200, AppConfig2.defaultPort);
        assertFalse(AppConfig2.autoLoad);
    }
}
