/*
 * Checks that CookieStore keeps each cookie from a Set-Cookie header, drops deleted ones, keeps
 * session cookies only in memory, and finds stored ones again by host once the store is rebuilt
 * from db0. Each test turns cookies on itself and builds a fresh store through reload when it
 * needs to see only what was saved.
 */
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

    /**
     * Passes one Set-Cookie header as the two parallel vectors updateFromVectors takes: names in
     * the first, values at the same index in the second.
     */
    private static void set(String url, String header) {
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("Set-Cookie");
        values.addElement(header);
        CookieStore.getInstance().updateFromVectors(url, new Vector[] {keys, values});
    }

    /** A new jar, loaded from db0 only. */
    private static void reload() throws Exception {
        // Clearing the static instance after shutdown makes the next getInstance build a new store
        // instead of returning the old one.
        CookieStore.getInstance().shutdown();
        Field f = CookieStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static final String LATER = "; expires=Wed, 09 Jun 2100 10:18:14 GMT; path=/";

    @Test(timeout = 20000)
    public void headerWithSeveralCookiesKeepsEachOne() throws Exception {
        AppConfig.cookiesEnabled = true;
        set("http://www.two.example/", "a=1" + LATER + ", b=2, c=3");
        assertEquals("a=1; b=2; c=3", CookieStore.getInstance().getCookies("http://www.two.example/").get("Cookie"));
    }

    /** A cookie the server deletes (past date) or turns into a session cookie is gone after a restart. */
    @Test(timeout = 20000)
    public void deletedOrSessionCookieStaysGoneAfterReload() throws Exception {
        AppConfig.cookiesEnabled = true;
        set("http://www.gone.example/", "old=1" + LATER);
        set("http://www.gone.example/", "old=1; expires=Sun, 09 Jun 1990 10:18:14 GMT; path=/");
        set("http://www.session.example/", "sid=1" + LATER);
        set("http://www.session.example/", "sid=2; path=/");
        assertNull(CookieStore.getInstance().getCookies("http://www.gone.example/").get("Cookie"));
        assertEquals("sid=2", CookieStore.getInstance().getCookies("http://www.session.example/").get("Cookie"));
        reload();
        assertNull(CookieStore.getInstance().getCookies("http://www.gone.example/").get("Cookie"));
        assertNull(CookieStore.getInstance().getCookies("http://www.session.example/").get("Cookie"));
    }

    @Test(timeout = 20000)
    public void storedCookieIsFoundForItsHostAfterReload() throws Exception {
        AppConfig.cookiesEnabled = true;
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
