package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Global settings, identity values, the engine URL table and memory limits. The user settings are
 * kept as one db3 record (key 65552, outside the 0x80000 keys that clearAll(false) removes).
 */
public final class AppConfig {
    /** Font size index 0 small, 1 medium, 2 large. */
    public static byte fontSize;
    /** Font size index of the top-level document. */
    public static byte topFontSize = 1;
    /** Image mode 0 hide, 1 tiny, 2 low, 3 normal, 4 high. */
    public static byte imageMode;
    public static boolean preloadEnabled;
    /** Key scheme: true uses DeviceUtil.keyMap, false altKeyMap. */
    public static boolean qqShortcuts;
    /** Cookies on. */
    public static boolean cookiesEnabled;
    /** Page slice size in KB; 0 means no paging. */
    public static short sliceSize;
    /** Back pages kept in the cache; -1 keeps none. */
    public static int pageBufferSize;
    /** Screen buffer (offscreen image) on. Not the same setting as fullScreen. */
    public static boolean screenBufferEnabled;
    /** Form fill (saved logins) on. */
    public static boolean formFillEnabled;
    public static boolean shortcutKeyIndicator;
    public static boolean settingsDirty;
    /** Set once direct (QWERTY) input is seen; the URL field then uses the native editor. */
    public static boolean directInput;
    /** Brightness in tens of percent; 10 leaves the colours as they are. */
    public static byte brightness;
    /** Full-screen display mode. */
    public static boolean fullScreen;

    public static short windowWidth = 240;
    public static short windowHeight = 320;
    public static byte tabCount;
    public static byte defaultFlag;

    /** Three two-digit pairs, read by MainMidlet as the stored data version. */
    public static final String appVersion = "220105";
    /** Q-AUTH token, Q-UA identity and Q-GUID header values. */
    public static String authToken = "";
    public static String qua = "";
    public static String guid = "";
    public static String languageCode = "";
    public static String channel = "";
    public static String userAgent;
    public static String serverUrl = "http://127.0.0.1:8080/broker";
    /** Host and port of the gateway proxy that connection mode 2 goes through. */
    public static String gatewayHost = "10.0.0.172:80";
    /** Address the connection check (HttpCommunicator.testConnection) fetches. */
    public static String probeUrl = "http://portal.example/";
    public static String homeUrl = "http://portal.example/";
    public static String requestUrl = "http://portal.example/";
    public static byte[] cachedHomePage;
    public static String[] homeLinks;
    public static boolean gzipEnabled = true;
    public static boolean debugMode;
    public static boolean pref2;
    public static boolean rmsAvailable = true;
    public static int platformType;
    private static byte[] guidBytes;
    private static final Hashtable visitedHosts = new Hashtable();
    private static final Hashtable engines = new Hashtable();

    public static final long minFreeBytes = 204800;
    public static final long minFreeAfterGc = 102400;
    public static final long lowMemoryLimit = 102400;
    public static boolean ready;
    public static final int maxPageSize = 10240;
    public static final int bufferSize = 1024;
    public static final long sessionTimeout = 60000;
    /**
     * getHashKey returns this array itself, so a write through the returned reference changes it
     * for every caller.
     */
    private static final byte[] hashKey = {
        0x3a, 0x71, 0x0c, 0x5e, 0x22, 0x19, 0x6b, 0x47, 0x08, 0x7d, 0x2f, 0x13, 0x64, 0x50, 0x35, 0x0e};

    /** Splash image: a newly received one (splashReceived), else the kept custom one. */
    public static byte[] splashData;
    public static boolean splashReceived;
    public static boolean customSplashKept;
    public static boolean customSplashLoaded;
    public static long splashLength;

    static {
        // The defaults are set before the engines are registered. The engines take serverUrl and
        // homeUrl as they stand at class load.
        resetSettings();
        addEngine("10", new String[] {""}, new String[] {serverUrl}, true);
        addEngine("9", new String[] {""}, new String[] {"http://127.0.0.1:8080/lite"}, true);
        addEngine("3", new String[] {""}, new String[] {homeUrl}, true);
    }

    /**
     * Takes the addresses the MIDlet's application properties (JAD attributes) name: Broker-URL
     * (engine "10"), Lite-URL (engine "9", the start page), Search-URL (engine "3", the portal that
     * searches), Gateway-Host (host:port for connection mode 2) and Probe-URL (connection check).
     * Those not named keep their defaults.
     */
    public static void applyAppProperties(MIDlet midlet) {
        // The array holds pairs of property name and engine id, hence the step of 2. A named
        // property replaces the engine's whole URL list.
        String[] engineKeys = {"Broker-URL", "10", "Lite-URL", "9", "Search-URL", "3"};
        for (int i = 0; i < engineKeys.length; i += 2) {
            String url = midlet.getAppProperty(engineKeys[i]);
            if (url != null) {
                addEngine(engineKeys[i + 1], new String[] {""}, new String[] {url}, true);
            }
        }
        // serverUrl follows engine "10" after the properties are applied, so isTrustedHost
        // compares with the configured broker host.
        serverUrl = getEngineUrl("10");
        String value = midlet.getAppProperty("Gateway-Host");
        if (value != null) {
            gatewayHost = value;
        }
        value = midlet.getAppProperty("Probe-URL");
        if (value != null) {
            probeUrl = value;
        }
    }

    public static void resetSettings() {
        fontSize = 1;
        imageMode = 3;
        preloadEnabled = true;
        qqShortcuts = true;
        cookiesEnabled = true;
        sliceSize = 50;
        pageBufferSize = 5;
        screenBufferEnabled = true;
        formFillEnabled = true;
        shortcutKeyIndicator = true;
        directInput = false;
        brightness = 10;
        fullScreen = false;
    }

    public static void saveSettings() {
        // A 14-byte record. sliceSize is stored big-endian in bytes 2-3, so 50 is 0x00 0x32.
        // pageBufferSize is stored in one byte.
        RecordCache.getDb3Instance().putRecord(65552, new byte[] {fontSize, imageMode, (byte) (sliceSize >> 8),
            (byte) sliceSize, (byte) pageBufferSize, brightness, flag(preloadEnabled), flag(qqShortcuts), flag(cookiesEnabled),
            flag(screenBufferEnabled), flag(formFillEnabled), flag(shortcutKeyIndicator), flag(directInput), flag(fullScreen)}, true);
    }

    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /** Reads the saved settings (the defaults stay when none are saved) and the custom splash. */
    public static void loadSettings() {
        RecordCache db3 = RecordCache.getDb3Instance();
        byte[] b = db3.getRecordPayload(65552);
        // A missing or shorter record is ignored as a whole, and every setting keeps its current
        // value.
        if (b != null && b.length >= 14) {
            fontSize = b[0];
            imageMode = b[1];
            sliceSize = (short) ((b[2] & 255) << 8 | b[3] & 255);
            // The byte is sign-extended, so -1 survives the round trip as 0xFF. Values outside
            // -128..127 do not.
            pageBufferSize = b[4];
            brightness = b[5];
            preloadEnabled = b[6] != 0;
            qqShortcuts = b[7] != 0;
            cookiesEnabled = b[8] != 0;
            screenBufferEnabled = b[9] != 0;
            formFillEnabled = b[10] != 0;
            shortcutKeyIndicator = b[11] != 0;
            directInput = b[12] != 0;
            fullScreen = b[13] != 0;
        }
        splashData = db3.getRecordPayload(65554);
        // The splash is a separate record (65554), read whether or not the settings record exists.
        customSplashKept = customSplashLoaded = splashData != null;
        splashLength = customSplashKept ? splashData.length : 0;
    }

    public static void setDirectInput(boolean set) {
        directInput = set;
    }

    /** 0 small, 1 medium, 2 large, the same sizes as DeviceUtil.getFont(). */
    public static Font getFontForSize(int size) {
        // Any size other than 1 or 2, including negative ones, gives the small font.
        return Font.getFont(0, 0, size == 1 ? Font.SIZE_MEDIUM : size == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    public static int getFontHeightFor(int size) {
        return getFontForSize(size).getHeight();
    }

    /** Vertical text correction for a font size; none is needed with TOP-anchored text. */
    public static int getTextYOffset(int size) {
        return 0;
    }

    public static byte getDefaultFontHeight() {
        return (byte) getFontHeightFor(fontSize);
    }

    /** Widths of the printable ASCII characters (32..126) in the font of the given size. */
    public static byte[] getFontTable(byte size) {
        Font font = getFontForSize(size);
        // Index i holds the width of character i + 32, so 'A' (65) is at index 33. Widths above
        // 127 wrap when cast to byte.
        byte[] widths = new byte[95];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) font.charWidth((char) (i + 32));
        }
        return widths;
    }

    public static boolean checkFileConnection() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static int getPlatformType() {
        return platformType;
    }

    /** The GUID bytes kept in the store "guid_db"; empty until one is assigned. */
    public static byte[] getGuid() {
        if (guidBytes == null) {
            // Read from the store on the first call only. Later calls return the same array, and
            // an empty one when nothing was stored.
            guidBytes = RecordCache.readFirstRecord("guid_db", 0);
            if (guidBytes == null) {
                guidBytes = new byte[0];
            }
        }
        return guidBytes;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /** Only the server's own host gets the auth header. */
    public static boolean isTrustedHost(String host) {
        // This is an exact string comparison with the current serverUrl's host, so a host that
        // differs in case does not match.
        return host != null && host.equals(UrlUtil.getHost(serverUrl));
    }

    public static boolean isVisited(String host) {
        return host != null && visitedHosts.containsKey(host);
    }

    public static void markVisited(String url) {
        String host = UrlUtil.getHost(url);
        if (host != null) {
            // The host serves as both key and value; the table is used only as a set of visited
            // hosts.
            visitedHosts.put(host, host);
        }
    }

    public static String[] getHomeLinks() {
        return homeLinks;
    }

    /** Current epoch time in ms (compared with cookie expiry dates). */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Registers URLs for an engine id; replace drops the ones listed before. Names are not kept. */
    public static void addEngine(String id, String[] names, String[] urls, boolean replace) {
        Vector list = (Vector) engines.get(id);
        // When replace is false, URLs are appended after the existing ones and act as fallbacks.
        // Only the first one is in use.
        if (list == null || replace) {
            engines.put(id, list = new Vector());
        }
        for (int i = 0; i < urls.length; i++) {
            list.addElement(urls[i]);
        }
    }

    public static String getEngineUrl(String id) {
        Vector list = (Vector) engines.get(id);
        return list == null || list.isEmpty() ? null : (String) list.elementAt(0);
    }

    /** Drops a failed URL and returns how many are left to try. The last URL is never dropped. */
    public static int removeEngineUrl(String id, String url) {
        Vector list = (Vector) engines.get(id);
        // The last URL is kept so that getEngineUrl never returns null for a registered engine.
        if (list == null || list.size() <= 1) {
            return 0;
        }
        // removeElement compares with equals. A URL not in the list leaves it unchanged, and the
        // current size is still returned.
        list.removeElement(url);
        return list.size();
    }

    public static byte[] getHashKey() {
        return hashKey;
    }

    /** Keeps the shown splash as the custom default; -1 when there is none or it cannot be saved. */
    public static int setCustomSplash() {
        // When the record cannot be written, customSplashKept is left as it was.
        if (splashData == null || !RecordCache.getDb3Instance().putRecord(65554, splashData, true)) {
            return -1;
        }
        customSplashKept = true;
        return 0;
    }

    /** Drops the custom splash, so the default one shows again. */
    public static void clearCustomSplash() {
        // splashData is not cleared here, so the splash shown now stays in memory.
        RecordCache.getDb3Instance().removeRecord(65554);
        customSplashKept = false;
    }

    public static byte[] getSplashData() {
        return splashData;
    }
}
