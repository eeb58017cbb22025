package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The gzipped language files, read through GzipInput into the string table. */
public class StringsTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test(timeout = 20000)
    public void eachLanguageLoadsAndSwitchesTheTable() {
        // Each switch loads that language's gzipped table.
        Strings.setLanguage((short) 6);
        assertEquals("\u092a\u0940\u091b\u0947", Strings.get("qtj_game_back"));
        Strings.setLanguage((short) 11);
        assertEquals("Kembali", Strings.get("qtj_game_back"));
        // init reads back the saved language id
        Strings.getInstance().init();
        assertEquals(11, Strings.currentLanguage);
        Strings.setLanguage((short) 1);
        assertEquals("Back", Strings.get("qtj_game_back"));
        assertEquals(" already exists", Strings.get("qtj_already_existed"));
        // An unknown key returns "Error!!!", not null.
        assertEquals("Error!!!", Strings.get("no_such_key"));
    }
}
