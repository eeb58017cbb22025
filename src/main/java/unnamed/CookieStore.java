/*
 * Keeps HTTP cookies and a separate list of "QCookies" for each domain in an in-memory table,
 * loaded from and written back to the RMS record store "db0". Responses come in through
 * updateFromConnection or updateFromVectors, which collect Set-Cookie and Set-QCookie headers,
 * split and parse them into six-field string arrays, filter them by domain, merge them into the
 * table and rewrite that domain's record. getCookies walks a request host and its parent domains,
 * drops expired cookies and builds the "Cookie" and "QCookie" header values. The public methods
 * synchronize on the single instance, and the static store handle is opened lazily and closed
 * after loading and after any batch that saved cookies.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class CookieStore {
    /**
     * Cleared by the first shutdown call so that later calls return at once.
     */
    private boolean enabled;
    /**
     * Maps a domain key (full host, dotted parent domain, IP address or the fallback key from
     * storeCookies) to an entry array built by newEntry.
     */
    private Hashtable cookies;
    /**
     * Shared handle, opened on demand by openStore and set back to null by closeStore, so a null
     * value means "not open".
     */
    private static RecordStore store;
    private static CookieStore instance;
    /**
     * Reused for every serialized record; saveCookieList resets it before writing each one.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

    /**
     * Loads the persisted cookies at once, so the first getInstance call reads the record store.
     */
    private CookieStore() {
        this.buffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.buffer);
        this.enabled = true;
        this.init();
    }

    /** Lazy singleton, locked so that threads racing here on first use share one instance. */
    public static synchronized CookieStore getInstance() {
        if (CookieStore.instance == null) {
            CookieStore.instance = new CookieStore();
        }
        return CookieStore.instance;
    }

    private void init() {
        // A fresh table is created before loading, so reset also drops every cookie held in
        // memory.
        this.cookies = new Hashtable();
        this.loadCookies();
    }

    // Cookie arrays hold: name, value, expires, max-age, path, domain.
    private String appendCookies(final StringBuffer sb, final Vector vector, final String s) {
        if (vector != null) {
            // Expired cookies are removed from the stored list in place; decrementing i keeps the
            // element shifted into slot i from being skipped. A cookie is sent when it has no
            // path, the request path is null, or the request path starts with its path, so "/a"
            // matches both "/a/b" and "/ab". Callers use the buffer, not the returned string.
            int i = 0;
            while (i < vector.size()) {
                final String[] array = (String[]) vector.elementAt(i);
                if (isExpired(array)) {
                    vector.removeElementAt(i);
                    --i;
                } else if (array[4] == null || s == null || s.startsWith(array[4])) {
                    sb.append(array[0]).append("=").append(array[1]).append("; ");
                }
                ++i;
            }
        }
        return sb.toString();
    }

    /**
     * Returns header name to value pairs; the map is empty when the host is not allowed, the URL
     * does not parse, no cookie matches, or any exception occurs.
     */
    public final synchronized Hashtable getCookies(final String s) {
        final Hashtable hashtable = new Hashtable();
        if (!isAllowedHost(s)) {
            return hashtable;
        }
        final StringBuffer sb = new StringBuffer(30);
        final StringBuffer cookieHeader = new StringBuffer();
        final StringBuffer qcookieHeader = new StringBuffer();
        try {
            final String[] parseUrl;
            if ((parseUrl = UrlUtil.parseUrl(s)) == null) {
                return hashtable;
            }
            final String host = parseUrl[1];
            final String path = parseUrl[2];
            String[] array = null;
            int length = 0;
            final boolean b;
            // An IP address host is looked up once under its exact text, with no walk through
            // parent domains.
            if (!(b = UrlUtil.isIpAddress(host))) {
                array = MiscUtils.splitString(host, ".");
                length = array.length;
            }
            int n = 0;
            // Walk from the full host up through its parent domains.
            do {
                String key;
                if (b) {
                    key = host;
                } else {
                    sb.setLength(0);
                    // Trace for "a.b.example.com" (4 labels): n=0 gives "a.b.example.com", n=1
                    // ".b.example.com", n=2 ".example.com", then 2 < 2 ends the loop, so a lone
                    // top-level label is never a key. A two-label host such as "example.com" gets
                    // the leading dot at n=0 and is looked up only as ".example.com"; a one-label
                    // host is looked up once, undotted.
                    if (n > 0 || (n == 0 && length == 2)) {
                        sb.append('.');
                    }
                    for (int i = n; i < length; ++i) {
                        sb.append(array[i]).append('.');
                    }
                    // Removes the dot appended after the last label.
                    sb.deleteCharAt(sb.length() - 1);
                    key = sb.toString();
                }
                if (this.cookies.containsKey(key)) {
                    final Object[] entry = (Object[]) this.cookies.get(key);
                    // One entry holds both lists, so the plain and QCookie headers are built in
                    // the same pass over the keys.
                    appendCookies(cookieHeader, (Vector) entry[2], path);
                    appendCookies(qcookieHeader, (Vector) entry[4], path);
                }
            } while (!b && n++ < length - 2);
            // Each appended cookie ends in "; ", so the last two characters are cut off. Plain
            // cookies are sent only when AppConfig.cookiesEnabled is set, but QCookies are always
            // sent.
            if (AppConfig.cookiesEnabled && cookieHeader.length() > 0) {
                cookieHeader.delete(cookieHeader.length() - 2, cookieHeader.length());
                hashtable.put("Cookie", cookieHeader.toString());
            }
            if (qcookieHeader.length() > 0) {
                qcookieHeader.delete(qcookieHeader.length() - 2, qcookieHeader.length());
                hashtable.put("QCookie", qcookieHeader.toString());
            }
            return hashtable;
        } catch (Exception ex) {
            return hashtable;
        }
    }

    /**
     * Returns the cached handle if one is open; if opening fails the field stays null and the
     * caller's next use of the store throws into its own catch block.
     */
    private static RecordStore openStore() {
        if (CookieStore.store != null) {
            return CookieStore.store;
        }
        try {
            CookieStore.store = RecordCache.openRecordStore("db0", true);
        } catch (Exception ex) {
        }
        return CookieStore.store;
    }

    private static void closeStore() {
        RecordCache.closeQuietly(CookieStore.store);
        CookieStore.store = null;
    }

    /**
     * Record layout: a kind byte (0 for plain cookies, 1 for QCookies), the domain key as UTF, an
     * int count, then count cookies of six nullable UTF strings. Any failure, including a store
     * that could not be opened, closes and deletes the whole "db0" store, leaving the table with
     * whatever was read before the failure.
     */
    private void loadCookies() {
        try {
            openStore();
            final RecordStore recordStore = CookieStore.store;
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, true);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId;
                final byte[] record;
                if ((record = CookieStore.store.getRecord(nextRecordId = enumerateRecords.nextRecordId())) != null && record.length > 0) {
                    final DataInputStream dataInput = MiscUtils.newDataInput(record);
                    final byte kind = dataInput.readByte();
                    final String utf = dataInput.readUTF();
                    Object[] newEntry;
                    // Plain and QCookie records for the same domain are merged into one shared
                    // entry.
                    if (this.cookies.containsKey(utf)) {
                        newEntry = (Object[]) this.cookies.get(utf);
                    } else {
                        newEntry = newEntry(utf);
                        this.cookies.put(utf, newEntry);
                    }
                    final int count = dataInput.readInt();
                    final Vector vector = new Vector();
                    for (int i = 0; i < count; ++i) {
                        final String[] cookie = new String[6];
                        try {
                            cookie[0] = MiscUtils.readNullableUtf(dataInput);
                            cookie[1] = MiscUtils.readNullableUtf(dataInput);
                            cookie[2] = MiscUtils.readNullableUtf(dataInput);
                            cookie[3] = MiscUtils.readNullableUtf(dataInput);
                            cookie[4] = MiscUtils.readNullableUtf(dataInput);
                            cookie[5] = MiscUtils.readNullableUtf(dataInput);
                        } catch (IOException ex) {
                        }
                        // Cookies that expired while the application was not running are dropped
                        // here rather than sent later.
                        if (!isExpired(cookie)) {
                            vector.addElement(cookie);
                        }
                    }
                    if (kind == 1) {
                        // The record id is kept so that saveCookieList can delete this record when
                        // it rewrites the list.
                        newEntry[3] = new Integer(nextRecordId);
                        newEntry[4] = vector;
                    } else if (kind == 0) {
                        newEntry[1] = new Integer(nextRecordId);
                        newEntry[2] = vector;
                    } else {
                        // A record of unknown kind is skipped, but the empty entry made for its
                        // domain stays in the table.
                        continue;
                    }
                }
            }
        } catch (Throwable t) {
            closeStore();
            RecordCache.deleteStore("db0");
        }
        closeStore();
    }

    /**
     * Returns two index-aligned vectors: header names as sent at [0] and their values at [1]. Each
     * branch advances n, including the skip of an empty or null value, since getHeaderField(n++)
     * already moved past it. An IOException ends the scan and keeps what was collected.
     */
    private static Vector[] extractSetCookies(final HttpConnection httpConnection) {
        final Vector[] array = new Vector[2];
        final Vector names = new Vector();
        final Vector values = new Vector();
        try {
            int n = 0;
            String headerFieldKey;
            while ((headerFieldKey = httpConnection.getHeaderFieldKey(n)) != null) {
                if (!headerFieldKey.equalsIgnoreCase("Set-Cookie") && !headerFieldKey.equalsIgnoreCase("Set-QCookie")) {
                    ++n;
                } else {
                    String headerField;
                    if ((headerField = httpConnection.getHeaderField(n++)) == null || headerField.length() <= 0) {
                        continue;
                    }
                    names.addElement(headerFieldKey);
                    values.addElement(headerField);
                }
            }
        } catch (IOException ex) {
        }
        array[0] = names;
        array[1] = values;
        return array;
    }

    // Splits a header holding several cookies at commas that start a new cookie,
    // ignoring commas inside attribute values such as expiry dates.
    private static String[] splitCookieHeader(final String s) {
        // Trace for "a=1; Path=/, b=2": at the comma (index 11) the look-ahead reaches the '=' of
        // "b=2", whose preceding text "th=/, b" ends in no attribute name, so "a=1; Path=/" is
        // emitted and n moves to 12; the tail " b=2" is added after the loop. When the next '='
        // follows a known attribute name the comma is treated as part of a value and the scan goes
        // on; another comma found first sends the outer loop to that comma instead.
        char c = '\0';
        final int length = s.length();
        int n = 0;
        int end = length;
        boolean split = false;
        final Vector vector = new Vector();
        for (int i = 0; i < length; ++i) {
            if ((c = s.charAt(i)) == ',') {
                end = i;
                // A trailing comma ends the current cookie and is itself dropped.
                if (i == length - 1) {
                    split = true;
                } else {
                    for (int j = i + 1; j < length; ++j) {
                        final char next;
                        if ((next = s.charAt(j)) == '=') {
                            String lowerCase;
                            if (j - 7 > 0) {
                                lowerCase = s.substring(j - 7, j).toLowerCase();
                            } else {
                                lowerCase = s.substring(0, j).toLowerCase();
                            }
                            if (!lowerCase.endsWith("path") && !lowerCase.endsWith("domain") && !lowerCase.endsWith("expires") && !lowerCase.endsWith("max-age") && !lowerCase.endsWith("comment") && !lowerCase.endsWith("version")) {
                                split = true;
                                break;
                            }
                            continue;
                        } else {
                            // Reaching the end with no qualifying '=' takes the whole rest of the
                            // string as the current cookie, so n passes length and no tail is
                            // added.
                            if (j == length - 1) {
                                end = length;
                                split = true;
                                break;
                            }
                            if (next != ',') {
                                continue;
                            }
                            i = j - 1;
                            break;
                        }
                    }
                }
                if (split) {
                    vector.addElement(s.substring(n, end));
                    n = end + 1;
                    split = false;
                }
            }
        }
        // The text after the last split, or the whole header with no split at all, is the last
        // cookie.
        if (n < length) {
            vector.addElement(s.substring(n));
        }
        final String[] array = new String[vector.size()];
        for (int k = 0; k < array.length; ++k) {
            array[k] = (String) vector.elementAt(k);
        }
        return array;
    }

    /**
     * The first argument is the host the response came from, with a leading dot when storeCookies
     * added one. Returns the plain list at [0] and the QCookie list at [1]; after an exception
     * both slots are null, which storeCookies treats as nothing to save.
     */
    private Vector[] parseCookies(final String s, final Vector[] array) {
        final Vector[] result = new Vector[2];
        final Vector setCookies = new Vector();
        final Vector setQCookies = new Vector();
        try {
            final Vector names = array[0];
            final Vector values = array[1];
            for (int i = 0; i < names.size(); ++i) {
                final String name = (String) names.elementAt(i);
                int n;
                if (name.equalsIgnoreCase("Set-Cookie")) {
                    n = 0;
                } else {
                    if (!name.equalsIgnoreCase("Set-QCookie")) {
                        continue;
                    }
                    n = 1;
                }
                final String value;
                if ((value = (String) values.elementAt(i)) != null && value.length() > 0) {
                    final String[] parts = splitCookieHeader(value);
                    for (int p = 0; p < parts.length; ++p) {
                        final String[] cookie = new String[6];
                        // The first name=value pair of each part is the cookie itself; later pairs
                        // fill fixed slots, and attributes without '=' or with unknown names, such
                        // as Secure, are ignored.
                        final String[] attributes = MiscUtils.splitString(parts[p], ";");
                        for (int j = 0; j < attributes.length; ++j) {
                            final int eq;
                            // An index above 0 needs a non-empty name before '='; if the first
                            // part fails this test, slot 0 stays null.
                            if ((eq = attributes[j].indexOf("=")) > 0) {
                                final String attribute = attributes[j].substring(0, eq).trim();
                                String attributeValue = attributes[j].substring(eq + 1);
                                if (j == 0) {
                                    cookie[0] = attribute;
                                    cookie[1] = attributeValue;
                                } else if (attribute.equalsIgnoreCase("expires")) {
                                    cookie[2] = attributeValue;
                                } else if (attribute.equalsIgnoreCase("Domain")) {
                                    // A Domain such as "example.com" becomes ".example.com" unless
                                    // it exactly matches the given host, so stored Domain keys
                                    // line up with the dotted keys getCookies builds.
                                    if (attributeValue != null && !attributeValue.equalsIgnoreCase(s) && !attributeValue.startsWith(".")) {
                                        attributeValue = "." + attributeValue;
                                    }
                                    cookie[5] = attributeValue;
                                } else if (attribute.equalsIgnoreCase("Max-Age")) {
                                    cookie[3] = attributeValue;
                                } else if (attribute.equalsIgnoreCase("Path")) {
                                    cookie[4] = attributeValue;
                                }
                            }
                        }
                        final String domain;
                        if ((domain = cookie[5]) == null || domain.length() <= 0 || (s.endsWith(domain) && !UrlUtil.isPublicSuffix(domain))) {
                            if (n != 0) {
                                setQCookies.addElement(cookie);
                            } else {
                                setCookies.addElement(cookie);
                            }
                        }
                    }
                }
            }
            result[0] = setCookies;
            result[1] = setQCookies;
            return result;
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * The first argument is the fallback key for cookies with no Domain attribute. The flag b
     * selects the QCookie list over the plain cookie list.
     */
    private void saveCookieList(final String s, final Vector vector, final boolean b) {
        for (int i = 0; i < vector.size(); ++i) {
            final String[] array;
            final String key;
            // Cookies with a Domain are filed under it, already dotted by parseCookies; the rest
            // go under the fallback key.
            if ((array = (String[]) vector.elementAt(i)) == null || array[5] == null) {
                key = s;
            } else {
                key = array[5];
            }
            Object[] entry;
            if (this.cookies.containsKey(key)) {
                entry = (Object[]) this.cookies.get(key);
                final Vector stored;
                if (b) {
                    stored = (Vector) entry[4];
                } else {
                    stored = (Vector) entry[2];
                }
                boolean found = false;
                // An incoming cookie already expired, for example one with Max-Age "0", removes a
                // stored cookie of the same name and path; this is how a server deletes a cookie.
                final boolean expired = isExpired(array);
                int j = 0;
                while (j < stored.size()) {
                    final String[] old = (String[]) stored.elementAt(j);
                    boolean same = false;
                    final String oldName = old[0];
                    final String newName = array[0];
                    final String oldPath = old[4];
                    final String newPath = array[4];
                    // Same cookie: same name and same path.
                    if ((oldName != null && oldName.equalsIgnoreCase(newName)) || (oldName == null && newName == null)) {
                        if ((oldPath != null && oldPath.equalsIgnoreCase(newPath)) || (oldPath == null && newPath == null)) {
                            same = true;
                        }
                    }
                    if (same) {
                        if (expired) {
                            stored.removeElementAt(j);
                        } else {
                            // The stored array is updated in place; its path is kept because it
                            // already equals the new one, ignoring case.
                            old[1] = array[1];
                            old[2] = array[2];
                            old[3] = array[3];
                            old[5] = array[5];
                            stored.setElementAt(old, j);
                        }
                        found = true;
                        break;
                    }
                    ++j;
                }
                if (!found) {
                    stored.addElement(array);
                }
            } else {
                entry = newEntry(key);
                if (b) {
                    ((Vector) entry[4]).addElement(array);
                } else {
                    ((Vector) entry[2]).addElement(array);
                }
                this.cookies.put(key, entry);
            }
            // After each cookie, the whole list of that domain and kind is written again as one
            // record: the old one is deleted, a new one added, and the new id stored in the entry.
            // An exception here skips only this write and the loop goes on.
            try {
                openStore();
                if (entry != null) {
                    Vector list = null;
                    int recordId = -1;
                    byte kind;
                    if (b) {
                        list = (Vector) entry[4];
                        recordId = ((Integer) entry[3]).intValue();
                        kind = 1;
                    } else {
                        list = (Vector) entry[2];
                        recordId = ((Integer) entry[1]).intValue();
                        kind = 0;
                    }
                    if (list != null) {
                        // Only cookies with an expiry date are persisted.
                        int size = list.size();
                        // The count written must equal the number of cookie blocks that follow;
                        // both loops use the same null-expiry test, so they agree.
                        for (int k = 0; k < list.size(); ++k) {
                            if (((String[]) list.elementAt(k))[2] == null) {
                                --size;
                            }
                        }
                        // Session cookies, those without an expires value, stay in memory only. If
                        // the list holds no other cookie, its old record is deleted and none
                        // written, so a deleted or replaced cookie does not return after restart.
                        if (size == 0) {
                            if (recordId >= 0) {
                                CookieStore.store.deleteRecord(recordId);
                                // -1 marks the entry as having no record, so the next save adds
                                // one instead of deleting a stale id.
                                entry[b ? 3 : 1] = new Integer(-1);
                            }
                        } else {
                            this.buffer.reset();
                            this.output.writeByte(kind);
                            this.output.writeUTF((String) entry[0]);
                            this.output.writeInt(size);
                            for (int l = 0; l < list.size(); ++l) {
                                if (((String[]) list.elementAt(l))[2] != null) {
                                    final String[] saved = (String[]) list.elementAt(l);
                                    try {
                                        MiscUtils.writeNullableUtf(output, saved[0]);
                                        MiscUtils.writeNullableUtf(output, saved[1]);
                                        MiscUtils.writeNullableUtf(output, saved[2]);
                                        MiscUtils.writeNullableUtf(output, saved[3]);
                                        MiscUtils.writeNullableUtf(output, saved[4]);
                                        MiscUtils.writeNullableUtf(output, saved[5]);
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                            final byte[] byteArray;
                            // The buffer holds at least the kind, domain and count here, so a
                            // record is always written on this path.
                            if ((byteArray = this.buffer.toByteArray()) != null && byteArray.length > 0) {
                                if (recordId >= 0) {
                                    CookieStore.store.deleteRecord(recordId);
                                }
                                final int addRecord = CookieStore.store.addRecord(byteArray, 0, byteArray.length);
                                if (b) {
                                    entry[3] = new Integer(addRecord);
                                } else {
                                    entry[1] = new Integer(addRecord);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * UrlUtil.getHost supplies the host tested here; a null host passes only when cookies are
     * enabled in AppConfig.
     */
    private static boolean isAllowedHost(final String s) {
        final String normalizeHost = UrlUtil.getHost(s);
        // With AppConfig.cookiesEnabled off, only hosts under ".api.example" take part in cookie
        // handling.
        return AppConfig.cookiesEnabled || (normalizeHost != null && normalizeHost.endsWith(".api.example"));
    }

    /**
     * Reads the response headers from an already opened connection.
     */
    public final synchronized void updateFromConnection(final String s, final HttpConnection httpConnection) {
        if (!isAllowedHost(s)) {
            return;
        }
        this.storeCookies(s, extractSetCookies(httpConnection));
    }

    /**
     * The array must have the shape extractSetCookies returns: header names at [0] and values at
     * [1], matched by index.
     */
    public final synchronized void updateFromVectors(final String s, final Vector[] array) {
        if (!isAllowedHost(s)) {
            return;
        }
        this.storeCookies(s, array);
    }

    private void storeCookies(final String s, final Vector[] array) {
        final String[] parseUrl;
        if ((parseUrl = UrlUtil.parseUrl(UrlUtil.normalizeUrl(s, true))) == null) {
            return;
        }
        // Cookies without a Domain are filed under the first field returned by UrlUtil.parseUrl,
        // or under the host itself for an IP address.
        String key = parseUrl[0];
        String host;
        if (UrlUtil.isIpAddress(host = parseUrl[1])) {
            key = host;
        }
        final String canonicalHost;
        // When UrlUtil.getCanonicalHost returns the host unchanged, ignoring case, a leading dot
        // is added so that Domain checks in parseCookies compare against ".host".
        if ((canonicalHost = UrlUtil.getCanonicalHost(host)) != null && canonicalHost.equalsIgnoreCase(host)) {
            host = "." + host;
        }
        final Vector[] parsed = this.parseCookies(host, array);
        boolean b = false;
        try {
            if (parsed == null || parsed.length < 2) {
                return;
            }
            final Vector setCookies;
            if ((setCookies = parsed[0]) != null && setCookies.size() > 0) {
                this.saveCookieList(key, setCookies, false);
                b = true;
            }
            final Vector setQCookies;
            if ((setQCookies = parsed[1]) != null && setQCookies.size() > 0) {
                this.saveCookieList(key, setQCookies, true);
                b = true;
            }
            // saveCookieList leaves the store open, so it is closed once after both lists are
            // saved.
            if (b) {
                closeStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes every persisted cookie, then init rebuilds an empty table from the now empty store.
     */
    public final synchronized void reset() {
        closeStore();
        RecordCache.deleteStore("db0");
        this.init();
    }

    private static boolean isExpired(final String[] array) {
        if (array == null) {
            return false;
        }
        // Only a Max-Age of exactly "0" is checked; any other Max-Age value never makes a cookie
        // expire here.
        if ("0".equals(array[3])) {
            return true;
        }
        final String s;
        // No expires value means a session cookie, which stays until shutdown or reset.
        if ((s = array[2]) == null) {
            return false;
        }
        // Compares the parsed expiry against AppConfig.currentTimeMillis(). The two values must
        // share the same clock basis for this test to be correct.
        return MiscUtils.parseHttpDate(s) < AppConfig.currentTimeMillis();
    }

    public final synchronized void shutdown() {
        try {
            if (!this.enabled) {
                return;
            }
            this.enabled = false;
            closeStore();
            if (this.cookies != null) {
                this.cookies.clear();
            }
        } catch (Exception ex) {
        }
    }

    // Entry layout: domain, cookie record id, cookies, QCookie record id, QCookies.
    private static Object[] newEntry(final String s) {
        final Object[] array;
        (array = new Object[5])[0] = s;
        // -1 means no record yet; saveCookieList deletes a record only when its id is 0 or more.
        array[1] = new Integer(-1);
        array[2] = new Vector(1, 1);
        array[3] = new Integer(-1);
        array[4] = new Vector(1, 1);
        return array;
    }
}
