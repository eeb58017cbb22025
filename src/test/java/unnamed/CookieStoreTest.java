package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cookies kept in db0 by CookieStore and found again after a restart. */
public class CookieStoreTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test(timeout = 20000)
    public void storedCookieIsFoundForItsHostAfterReload() throws Exception {
        AppConfig2.newsEnabled = true;
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("Set-Cookie");
        values.addElement("sid=abc123; expires=Wed, 09 Jun 2100 10:18:14 GMT; path=/");
        CookieStore.getInstance().updateFromVectors("http://www.shop.example/login", new Vector[] {keys, values});

        // a new jar, loaded from db0 only
        CookieStore.getInstance().shutdown();
        Field f = CookieStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);

        assertEquals("sid=abc123", CookieStore.getInstance().getCookies("http://www.shop.example/cart").get("Cookie"));
        assertNull(CookieStore.getInstance().getCookies("http://www.other.example/cart").get("Cookie"));
    }
}
