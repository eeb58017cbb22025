package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Static URL helpers: normalising, host and scheme look-ups, relative resolution, form encoding and
 * the host rules the cookie store needs.
 */
public final class UrlUtil {

    /** Length of a leading scheme name followed by ':', or -1. */
    private static int schemeLength(String url) {
        int i = 0;
        while (i < url.length()) {
            char c = url.charAt(i);
            // The first character must be a letter; digits, '+', '-' and '.' count only after it,
            // so "1a:" has no scheme.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')))
                break;
            i++;
        }
        // The colon must follow directly: "mailto:x" gives 6, "http" gives -1. A single letter
        // counts too, so "c:" gives 1.
        return i > 0 && i < url.length() && url.charAt(i) == ':' ? i : -1;
    }

    /** Index where the host part starts: after "scheme://", else 0. */
    private static int hostStart(String url) {
        int n = schemeLength(url);
        return n > 0 && url.startsWith("://", n) ? n + 3 : 0;
    }

    /** Index where the host part (with user info and port) ends. */
    private static int hostEnd(String url, int start) {
        int end = start;
        // User info and port stay inside the host part; only '/', '?' or '#' end it.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
            end++;
        return end;
    }

    /**
     * Trims the url, drops the fragment, lower-cases scheme and host and, if addScheme, puts
     * "http://" before a url without scheme. null for null or an empty host.
     */
    public static String normalizeUrl(String url, boolean addScheme) {
        if (url == null)
            return null;
        url = url.trim();
        // The fragment goes first, so a '#' can never end the host part.
        int hash = url.indexOf('#');
        if (hash >= 0)
            url = url.substring(0, hash);
        int start = hostStart(url);
        if (start == 0) {
            if (!addScheme)
                return url;
            url = "http://" + url;
            start = 7;
        }
        int end = hostEnd(url, start);
        if (end == start)
            return null;
        return url.substring(0, end).toLowerCase() + url.substring(end);
    }

    /** "scheme://host", with ":port" when withPort; url must have a scheme. */
    public static String getHostPart(boolean withPort, String url) {
        int start = hostStart(url);
        int end = hostEnd(url, start);
        int colon = url.lastIndexOf(':', end - 1);
        if (!withPort && colon >= start && url.lastIndexOf(']', end - 1) < colon)
            end = colon;
        return url.substring(0, end);
    }

    /** Lower-case host name without user info and port, or null. */
    public static String getHost(String url) {
        if (url == null)
            return null;
        url = url.trim();
        int start = hostStart(url);
        String host = url.substring(start, hostEnd(url, start));
        // With no '@', indexOf gives -1 and the whole host part is kept.
        host = host.substring(host.indexOf('@') + 1);
        int colon = host.indexOf(':');
        if (colon >= 0)
            host = host.substring(0, colon);
        return host.length() > 0 ? host.toLowerCase() : null;
    }

    /** 1 for http, 5 for https, 0 for any other scheme or none. */
    public static int getProtocolType(String url) {
        int n = url == null ? -1 : schemeLength(url.trim());
        // n was measured on the trimmed url, so the substring must be taken from the trimmed url
        // as well.
        String scheme = n > 0 ? url.trim().substring(0, n).toLowerCase() : "";
        if (scheme.equals("http"))
            return 1;
        if (scheme.equals("https"))
            return 5;
        return 0;
    }

    /** Resolves ref against base; an absolute ref, or a null base, gives ref itself. */
    public static String resolveUrl(String ref, String base) {
        if (ref == null || base == null)
            return ref;
        ref = ref.trim();
        if (schemeLength(ref) > 0)
            return ref;
        int start = hostStart(base);
        int end = hostEnd(base, start);
        if (ref.startsWith("//"))
            return base.substring(0, Math.max(start - 2, 0)) + ref;
        String origin = base.substring(0, end);
        if (ref.startsWith("/"))
            return origin + removeDotSegments(ref);
        // An empty or fragment-only ref keeps the base path and query and replaces only the
        // fragment.
        if (ref.length() == 0 || ref.startsWith("#")) {
            int hash = base.indexOf('#', end);
            return (hash < 0 ? base : base.substring(0, hash)) + ref;
        }
        // The base path runs from the host end to the first '?' or '#'.
        String path = base.substring(end, firstOf(base, end));
        if (ref.startsWith("?"))
            return origin + path + ref;
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        return origin + removeDotSegments((dir.length() == 0 ? "/" : dir) + ref);
    }

    /** Applies the "." and ".." segments of an absolute path (query and fragment kept as they are). */
    private static String removeDotSegments(String path) {
        int end = firstOf(path, 0);
        String[] parts = MiscUtils.splitString(path.substring(0, end), "/");
        Vector kept = new Vector();
        // parts[0] is skipped as the part before the leading '/'.
        for (int i = 1; i < parts.length; i++) {
            boolean dir = parts[i].equals("..") || parts[i].equals(".");
            // ".." at the root has nothing to remove and is simply dropped.
            if (parts[i].equals("..") && kept.size() > 0)
                kept.removeElementAt(kept.size() - 1);
            // A trailing "." or ".." leaves a trailing '/': "/a/b/.." gives "/a/".
            if (!dir)
                kept.addElement(parts[i]);
            else if (i == parts.length - 1)
                kept.addElement("");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < kept.size(); i++)
            sb.append('/').append(kept.elementAt(i));
        // When every segment is removed, the result is "/".
        return (sb.length() == 0 ? "/" : sb.toString()) + path.substring(end);
    }

    /** Form encoding of s: utf8 takes its UTF-8 bytes, else the platform's. null gives "". */
    public static String encode(String s, boolean utf8) {
        // "microedition.encoding" is the MIDP default charset property. When it is null, the other
        // overload uses UTF-8.
        return encode(s, utf8 ? "UTF-8" : System.getProperty("microedition.encoding"));
    }

    /** Form encoding of s in the given charset (UTF-8 when it is unknown). null gives "". */
    public static String encode(String s, String charset) {
        if (s == null)
            return "";
        byte[] bytes;
        try {
            bytes = s.getBytes(charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to UTF-8, then to the platform default.
            try {
                bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e2) {
                bytes = s.getBytes();
            }
        }
        // The capacity is the worst case, where every byte becomes "%XX".
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps bytes above 127 positive for the hex lookup: 0xC3 becomes "%C3".
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /** Has "scheme://" and a host without blanks. */
    public static boolean isValidUrl(String url) {
        // hostStart > 0 needs "://", so "mailto:x" is not valid.
        return url != null && hostStart(url.trim()) > 0 && getHost(url) != null && getHost(url).indexOf(' ') < 0;
    }

    /**
     * { cookie key, host, path } of a url: the key is "." + the registrable domain (the host itself
     * when it has none), the path starts with "/". null when the url has no host.
     */
    public static String[] parseUrl(String url) {
        String host = getHost(url);
        if (host == null)
            return null;
        url = url.trim();
        int start = hostStart(url);
        int end = hostEnd(url, start);
        // The query and fragment are left out; an empty path becomes "/".
        String path = url.substring(end, firstOf(url, end));
        if (!path.startsWith("/"))
            path = "/" + path;
        String domain = getCanonicalHost(host);
        return new String[] { domain == null ? host : "." + domain, host, path };
    }

    /** Index of the first '?' or '#' from start, or the length. */
    private static int firstOf(String url, int start) {
        int end = start;
        while (end < url.length() && "?#".indexOf(url.charAt(end)) < 0)
            end++;
        return end;
    }

    /** Four dot-separated groups of one to three digits. */
    public static boolean isIpAddress(String host) {
        if (host == null)
            return false;
        String[] parts = MiscUtils.splitString(host, ".");
        if (parts.length != 4)
            return false;
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() == 0 || parts[i].length() > 3)
                return false;
            for (int j = 0; j < parts[i].length(); j++)
                if (!Character.isDigit(parts[i].charAt(j)))
                    return false;
        }
        return true;
    }

    /**
     * The registrable domain of a host name: its last two labels, or three when the last two are a
     * public suffix. null for an IP address or a single label.
     */
    public static String getCanonicalHost(String host) {
        if (host == null || isIpAddress(host))
            return null;
        int dot = host.lastIndexOf('.');
        // The host has no dot, or only a leading one.
        if (dot <= 0)
            return null;
        int dot2 = host.lastIndexOf('.', dot - 1);
        if (dot2 > 0 && isPublicSuffix(host.substring(dot2)))
            dot2 = host.lastIndexOf('.', dot2 - 1);
        // A two-label host such as "example.com" is returned whole.
        return dot2 < 0 ? host : host.substring(dot2 + 1);
    }

    /**
     * A bare top-level domain (".com"), or a generic second level under a two-letter country
     * domain (".co.uk").
     */
    public static boolean isPublicSuffix(String domain) {
        if (domain == null)
            return false;
        String[] labels = MiscUtils.splitString(domain.startsWith(".") ? domain.substring(1) : domain, ".");
        // Any single label counts. getCanonicalHost never reaches this branch, since its dot2 > 0
        // ensures two labels.
        if (labels.length == 1)
            return true;
        return labels.length == 2 && labels[1].length() == 2
                && "|co|com|net|org|gov|edu|ac|".indexOf("|" + labels[0].toLowerCase() + "|") >= 0;
    }
}
