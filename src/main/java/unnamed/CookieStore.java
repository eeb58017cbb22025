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

/**
 * Process-wide cookie jar kept in memory by domain and mirrored to the record store "db0". Each
 * domain has one record per kind, one for Set-Cookie and one for Set-QCookie, rewritten whole on
 * every change.
 */
public final class CookieStore {
    private boolean enabled;
    private Hashtable cookies;
    private static RecordStore store;
    private static CookieStore instance;
    /**
     * Reused scratch buffer for record serialization. It is reset before each record, so callers
     * must not interleave writes.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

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
        this.cookies = new Hashtable();
        this.loadCookies();
    }

    // Cookie arrays hold: name, value, expires, max-age, path, domain.
    private String appendCookies(final StringBuffer sb, final Vector vector, final String s) {
        // Expired cookies are removed from the live vector as a side effect of reading. The index
        // is stepped back so the element that shifts into slot i is not skipped.
        if (vector != null) {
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

    public final synchronized Hashtable getCookies(final String s) {
        final Hashtable hashtable = new Hashtable();
        // A disallowed host gets an empty table rather than null, so callers can always iterate
        // the result.
        if (!isAllowedHost(s)) {
            return hashtable;
        }
        final StringBuffer sb = new StringBuffer(30);
        final StringBuffer sb2 = new StringBuffer();
        final StringBuffer sb3 = new StringBuffer();
        try {
            final String[] parseUrl;
            if ((parseUrl = UrlUtil.parseUrl(s)) == null) {
                return hashtable;
            }
            final String s2 = parseUrl[1];
            final String s3 = parseUrl[2];
            String[] array = null;
            int length = 0;
            final boolean b;
            // An IP address is looked up only as itself. Hostnames are also looked up under each
            // parent domain.
            if (!(b = UrlUtil.isIpAddress(s2))) {
                array = MiscUtils.splitString(s2, ".");
                length = array.length;
            }
            int n = 0;
            // Walk from the full host up through its parent domains.
            do {
                String s4;
                if (b) {
                    s4 = s2;
                } else {
                    sb.setLength(0);
                    // For "a.b.c" this tries "a.b.c" and then ".b.c". A two-label host such as
                    // "b.c" is tried only as ".b.c", matching the leading-dot keys that
                    // storeCookies creates for such hosts.
                    if (n > 0 || (n == 0 && length == 2)) {
                        sb.append('.');
                    }
                    for (int i = n; i < length; ++i) {
                        sb.append(array[i]).append('.');
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    s4 = sb.toString();
                }
                final String s5 = s4;
                if (this.cookies.containsKey(s5)) {
                    final Object[] array2 = (Object[]) this.cookies.get(s5);
                    appendCookies(sb2, (Vector) array2[2], s3);
                    appendCookies(sb3, (Vector) array2[4], s3);
                }
            } while (!b && n++ < length - 2);
            // Each appended cookie ends in "; ", so the last two characters are cut off. Plain
            // cookies are sent only when AppConfig.cookiesEnabled is set, but QCookies are always
            // sent.
            if (AppConfig.cookiesEnabled && sb2.length() > 0) {
                sb2.delete(sb2.length() - 2, sb2.length());
                hashtable.put("Cookie", sb2.toString());
            }
            if (sb3.length() > 0) {
                sb3.delete(sb3.length() - 2, sb3.length());
                hashtable.put("QCookie", sb3.toString());
            }
            return hashtable;
        } catch (Exception ex) {
            return hashtable;
        }
    }

    private static RecordStore openStore() {
        if (CookieStore.store != null) {
            return CookieStore.store;
        }
        try {
            // If opening fails, store stays null and the caller's next use of it throws, which the
            // caller's own catch absorbs.
            CookieStore.store = RecordCache.openRecordStore("db0", true);
        } catch (Exception ex) {
        }
        return CookieStore.store;
    }

    private static void closeStore() {
        RecordCache.closeQuietly(CookieStore.store);
        CookieStore.store = null;
    }

    private void loadCookies() {
        try {
            openStore();
            final RecordStore store = CookieStore.store;
            final RecordStore recordStore = store;
            CookieStore.store = store;
            // The first byte of each record selects its list: 0 for cookies, 1 for QCookies. The
            // UTF string that follows is the domain key, then a count of 6-field cookies.
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, true);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId;
                final byte[] record;
                if ((record = CookieStore.store.getRecord(nextRecordId = enumerateRecords.nextRecordId())) != null && record.length > 0) {
                    final DataInputStream dataInput = MiscUtils.newDataInput(record);
                    final byte byte1 = dataInput.readByte();
                    final String utf = dataInput.readUTF();
                    Object[] newEntry;
                    if (this.cookies.containsKey(utf)) {
                        newEntry = (Object[]) this.cookies.get(utf);
                    } else {
                        newEntry = newEntry(utf);
                        this.cookies.put(utf, newEntry);
                    }
                    final int int1 = dataInput.readInt();
                    final Vector<String[]> vector = new Vector<String[]>();
                    for (int i = 0; i < int1; ++i) {
                        final String[] array = new String[6];
                        final String[] array2 = array;
                        final String[] array3 = array;
                        final DataInputStream dataInputStream = dataInput;
                        // A short or truncated record leaves the remaining fields null and does
                        // not fail the whole load.
                        try {
                            array3[0] = MiscUtils.readNullableUtf(dataInputStream);
                            array2[1] = MiscUtils.readNullableUtf(dataInputStream);
                            array2[2] = MiscUtils.readNullableUtf(dataInputStream);
                            array2[3] = MiscUtils.readNullableUtf(dataInputStream);
                            array2[4] = MiscUtils.readNullableUtf(dataInputStream);
                            array2[5] = MiscUtils.readNullableUtf(dataInputStream);
                        } catch (IOException ex) {
                        }
                        // Cookies that expired while the application was stopped are dropped
                        // during the load. Their record is not rewritten until the next save.
                        if (!isExpired(array)) {
                            vector.addElement(array);
                        }
                    }
                    if (byte1 == 1) {
                        newEntry[3] = new Integer(nextRecordId);
                        newEntry[4] = vector;
                    } else if (byte1 == 0) {
                        newEntry[1] = new Integer(nextRecordId);
                        newEntry[2] = vector;
                    } else {
                        // An unknown kind byte skips the record. The entry created for that domain
                        // above still stays in the map, with empty lists.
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

    private static Vector[] extractSetCookies(final HttpConnection httpConnection) {
        final Vector[] array = new Vector[2];
        final Vector<String> vector;
        final Vector<String> vector2 = vector = new Vector<String>();
        final Vector<String> vector3 = new Vector<String>();
        try {
            final Vector<String> vector4 = vector;
            final Vector<String> vector5 = vector3;
            int n = 0;
            String headerFieldKey;
            // Header keys are scanned by index until null. The index is advanced for skipped keys
            // and for matched keys alike, so the loop cannot stall.
            while ((headerFieldKey = httpConnection.getHeaderFieldKey(n)) != null) {
                if (!headerFieldKey.equalsIgnoreCase("Set-Cookie") && !headerFieldKey.equalsIgnoreCase("Set-QCookie")) {
                    ++n;
                } else {
                    String headerField;
                    // Matching headers with empty values are dropped, and the two vectors stay
                    // parallel: the key at i always pairs with the value at i.
                    if ((headerField = httpConnection.getHeaderField(n++)) == null || headerField.length() <= 0) {
                        continue;
                    }
                    vector4.addElement(headerFieldKey);
                    vector5.addElement(headerField);
                }
            }
        } catch (IOException ex) {
        }
        array[0] = vector2;
        array[1] = vector3;
        return array;
    }

    // Splits a header holding several cookies at commas that start a new cookie,
    // ignoring commas inside attribute values such as expiry dates.
    private static String[] splitCookieHeader(final String s) {
        // Example: "a=1; expires=Wed, 09 Jun x, b=2". The comma after "Wed" is followed by "09 Jun
        // x" and then a comma, so it is not a split. The comma before " b=2" is followed by an "="
        // whose preceding text is not a known attribute name, so a new cookie starts there.
        char char1 = '\0';
        final int length = s.length();
        int n = 0;
        int n2 = length;
        boolean b2 = false;
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < length; ++i) {
            if ((char1 = s.charAt(i)) == ',') {
                n2 = i;
                if (i == length - 1) {
                    b2 = true;
                } else {
                    for (int j = i + 1; j < length; ++j) {
                        final char char2;
                        if ((char2 = s.charAt(j)) == '=') {
                            String lowerCase;
                            // Only the seven characters before "=" are checked, which is enough
                            // for the longest attribute names, "expires" and "max-age".
                            if (j - 7 > 0) {
                                lowerCase = s.substring(j - 7, j).toLowerCase();
                            } else {
                                lowerCase = s.substring(0, j).toLowerCase();
                            }
                            if (!lowerCase.endsWith("path") && !lowerCase.endsWith("domain") && !lowerCase.endsWith("expires") && !lowerCase.endsWith("max-age") && !lowerCase.endsWith("comment") && !lowerCase.endsWith("version")) {
                                b2 = true;
                                break;
                            }
                            continue;
                        } else {
                            if (j == length - 1) {
                                n2 = length;
                                b2 = true;
                                break;
                            }
                            if (char2 != ',') {
                                continue;
                            }
                            // A later comma reached before any "=" is left for the outer loop,
                            // which restarts its scan there.
                            i = j - 1;
                            break;
                        }
                    }
                }
                if (b2) {
                    vector.addElement(s.substring(n, n2));
                    n = n2 + 1;
                    b2 = false;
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
            array[k] = vector.elementAt(k);
        }
        return array;
    }

    private Vector[] parseCookies(final String s, final Vector[] array) {
        final Vector[] array2 = new Vector[2];
        final Vector vector;
        final Vector vector2 = vector = new Vector();
        final Vector vector3 = new Vector();
        try {
            final Vector vector4 = array[0];
            final Vector vector5 = array[1];
            final Vector vector6 = vector2;
            final Vector vector7 = vector3;
            for (int i = 0; i < vector4.size(); ++i) {
                final String s2 = (String) vector4.elementAt(i);
                int n;
                if (s2.equalsIgnoreCase("Set-Cookie")) {
                    n = 0;
                } else {
                    if (!s2.equalsIgnoreCase("Set-QCookie")) {
                        continue;
                    }
                    n = 1;
                }
                final String s3;
                if ((s3 = (String) vector5.elementAt(i)) != null && s3.length() > 0) {
                    final String[] array3 = splitCookieHeader(s3);
                    for (int n4 = 0; n4 < array3.length; ++n4) {
                        final String[] array4 = new String[6];
                        final String[] array5 = MiscUtils.splitString(array3[n4], ";");
                        for (int j = 0; j < array5.length; ++j) {
                            final int n5;
                            // Parts without "=" or with a leading "=", such as "Secure" or
                            // "HttpOnly", are ignored. The first name=value pair is always the
                            // cookie's own name and value.
                            if ((n5 = array5[j].indexOf("=")) > 0) {
                                final String s6 = array5[j].substring(0, n5).trim();
                                String s7 = array5[j].substring(n5 + 1);
                                if (j == 0) {
                                    array4[0] = s6;
                                    array4[1] = s7;
                                } else if (s6.equalsIgnoreCase("expires")) {
                                    array4[2] = s7;
                                } else if (s6.equalsIgnoreCase("Domain")) {
                                    // A Domain attribute is given a leading dot unless it equals
                                    // the request host exactly, so it acts as a domain suffix.
                                    if (s7 != null && !s7.equalsIgnoreCase(s) && !s7.startsWith(".")) {
                                        s7 = "." + s7;
                                    }
                                    array4[5] = s7;
                                } else if (s6.equalsIgnoreCase("Max-Age")) {
                                    array4[3] = s7;
                                } else if (s6.equalsIgnoreCase("Path")) {
                                    array4[4] = s7;
                                }
                            }
                        }
                        final String s4;
                        // A cookie is accepted only if it has no domain, or if its domain is a
                        // suffix of the request host and not a public suffix. This keeps a site
                        // from setting cookies on unrelated hosts or on a top-level registry.
                        if ((s4 = array4[5]) == null || s4.length() <= 0 || (s.endsWith(s4) && !UrlUtil.isPublicSuffix(s4))) {
                            if (n != 0) {
                                vector7.addElement(array4);
                            } else {
                                vector6.addElement(array4);
                            }
                        }
                    }
                }
            }
            array2[0] = vector2;
            array2[1] = vector3;
            return array2;
        } catch (Exception ex) {
            return array2;
        }
    }

    /**
     * The second argument is the fallback key for cookies with no Domain attribute. The flag b
     * selects the QCookie list over the plain cookie list.
     */
    private void saveCookieList(final String s, final Vector vector, final boolean b) {
        for (int i = 0; i < vector.size(); ++i) {
            final String[] array;
            final String s2;
            if ((array = (String[]) vector.elementAt(i)) == null || array[5] == null) {
                s2 = s;
            } else {
                s2 = array[5];
            }
            final String s3 = s2;
            Object[] array2;
            if (this.cookies.containsKey(s3)) {
                array2 = (Object[]) this.cookies.get(s3);
                final Vector vector2;
                if (b) {
                    vector2 = (Vector) array2[4];
                } else {
                    vector2 = (Vector) array2[2];
                }
                boolean b2 = false;
                final boolean expired = isExpired(array);
                int j = 0;
                while (j < vector2.size()) {
                    final String[] array5 = (String[]) vector2.elementAt(j);
                    boolean b3 = false;
                    final String s4 = array5[0];
                    final String s5 = array[0];
                    final String s6 = array5[4];
                    final String s7 = array[4];
                    // Same cookie: same name and same path.
                    if ((s4 != null && s4.equalsIgnoreCase(s5)) || (s4 == null && s5 == null)) {
                        if ((s6 != null && s6.equalsIgnoreCase(s7)) || (s6 == null && s7 == null)) {
                            b3 = true;
                        }
                    }
                    if (b3) {
                        // An already-expired cookie, for example one with Max-Age=0, deletes the
                        // stored cookie that has the same name and path. Without a match it is
                        // still appended.
                        if (expired) {
                            vector2.removeElementAt(j);
                        } else {
                            // The path is not copied because it is part of the match key. Name
                            // comparison ignores case, so the stored spelling of the name is kept.
                            array5[1] = array[1];
                            array5[2] = array[2];
                            array5[3] = array[3];
                            array5[5] = array[5];
                            vector2.setElementAt(array5, j);
                        }
                        b2 = true;
                        break;
                    }
                    ++j;
                }
                if (!b2) {
                    vector2.addElement(array);
                }
            } else {
                array2 = newEntry(s3);
                if (b) {
                    ((Vector) array2[4]).addElement(array);
                } else {
                    ((Vector) array2[2]).addElement(array);
                }
                this.cookies.put(s3, array2);
            }
            try {
                openStore();
                final boolean b4 = b;
                final Object[] array10 = array2;
                final CookieStore cookieStore = this;
                if (array10 != null) {
                    Vector vector8 = null;
                    int intValue2 = -1;
                    byte b5;
                    if (b4) {
                        vector8 = (Vector) array10[4];
                        intValue2 = (Integer) array10[3];
                        b5 = 1;
                    } else {
                        vector8 = (Vector) array10[2];
                        intValue2 = (Integer) array10[1];
                        b5 = 0;
                    }
                    if (vector8 != null) {
                        // Only cookies with an expiry date are persisted.
                        int size = vector8.size();
                        for (int k = 0; k < vector8.size(); ++k) {
                            if (((String[]) vector8.elementAt(k))[2] == null) {
                                --size;
                            }
                        }
                        // Session cookies, those without an expires value, stay in memory only. If
                        // the list holds no other cookie, its old record is deleted and none
                        // written, so a deleted or replaced cookie does not return after restart.
                        if (size == 0) {
                            if (intValue2 >= 0) {
                                CookieStore.store.deleteRecord(intValue2);
                                array10[b4 ? 3 : 1] = new Integer(-1);
                            }
                        } else {
                            cookieStore.buffer.reset();
                            cookieStore.output.writeByte(b5);
                            cookieStore.output.writeUTF((String) array10[0]);
                            cookieStore.output.writeInt(size);
                            for (int l = 0; l < vector8.size(); ++l) {
                                if (((String[]) vector8.elementAt(l))[2] != null) {
                                    final DataOutputStream dataOutputStream = cookieStore.output;
                                    final String[] array11;
                                    final String[] array12 = array11 = (String[]) vector8.elementAt(l);
                                    final DataOutputStream dataOutputStream2 = dataOutputStream;
                                    try {
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array12[0]);
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array11[1]);
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array11[2]);
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array11[3]);
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array11[4]);
                                        MiscUtils.writeNullableUtf(dataOutputStream2, array11[5]);
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                            final byte[] byteArray;
                            if ((byteArray = cookieStore.buffer.toByteArray()) != null && byteArray.length > 0) {
                                // The old record is deleted before the new one is added. A failure
                                // between the two steps loses that domain's persisted cookies,
                                // while the in-memory list is unaffected.
                                if (intValue2 >= 0) {
                                    CookieStore.store.deleteRecord(intValue2);
                                }
                                final int addRecord = CookieStore.store.addRecord(byteArray, 0, byteArray.length);
                                if (b4) {
                                    array10[3] = new Integer(addRecord);
                                } else {
                                    array10[1] = new Integer(addRecord);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex2) {
            }
        }
    }

    private static boolean isAllowedHost(final String s) {
        final String normalizeHost = UrlUtil.getHost(s);
        // With AppConfig.cookiesEnabled off, only hosts under ".api.example" take part in cookie
        // handling.
        return AppConfig.cookiesEnabled || (normalizeHost != null && normalizeHost.endsWith(".api.example"));
    }

    public final synchronized void updateFromConnection(final String s, final HttpConnection httpConnection) {
        if (!isAllowedHost(s)) {
            return;
        }
        this.storeCookies(s, extractSetCookies(httpConnection));
    }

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
        String s3 = parseUrl[0];
        String s4;
        if (UrlUtil.isIpAddress(s4 = parseUrl[1])) {
            s3 = s4;
        }
        final String canonicalHost;
        // A host that is its own canonical form gets a leading dot, so that an equal Domain
        // attribute passes the check in parseCookies.
        if ((canonicalHost = UrlUtil.getCanonicalHost(s4)) != null && canonicalHost.equalsIgnoreCase(s4)) {
            s4 = "." + s4;
        }
        final Vector[] array3 = this.parseCookies(s4, array);
        final String s5 = s3;
        final CookieStore cookieStore = this;
        boolean b = false;
        try {
            if (array3 == null || array3.length < 2) {
                return;
            }
            final Vector vector;
            if ((vector = array3[0]) != null && vector.size() > 0) {
                cookieStore.saveCookieList(s5, vector, false);
                b = true;
            }
            final Vector vector2;
            if ((vector2 = array3[1]) != null && vector2.size() > 0) {
                cookieStore.saveCookieList(s5, vector2, true);
                b = true;
            }
            // The store is closed only after something was written. openStore reopens it lazily on
            // the next save.
            if (b) {
                closeStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the persisted store and the memory map, then reloads. The reload finds the store
     * empty.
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
        // Max-Age "0" means immediate expiry. Other Max-Age values are not compared here, so only
        // the expires date can age a cookie out.
        if ("0".equals(array[3])) {
            return true;
        }
        final String s;
        if ((s = array[2]) == null) {
            return false;
        }
        // Compares the parsed expiry against AppConfig.currentTimeMillis(). The two values must
        // share the same clock basis for this test to be correct.
        return MiscUtils.parseHttpDate(s) < AppConfig.currentTimeMillis();
    }

    /**
     * Runs only once. After shutdown, enabled stays false and later calls do nothing, but other
     * methods are still not blocked.
     */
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
        // A record id of -1 means no record has been written yet, so the first save adds a record
        // without deleting one.
        array[1] = new Integer(-1);
        array[2] = new Vector(1, 1);
        array[3] = new Integer(-1);
        array[4] = new Vector(1, 1);
        return array;
    }
}
