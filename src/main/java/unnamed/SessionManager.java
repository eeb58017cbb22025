package unnamed;

/**
 * What the screens use of the page engine: the skin painter, the page views, the image cache
 * and the clearing of cached data.
 */
public final class SessionManager {
    private static Painter painter = new Painter();
    private static SessionManager instance = new SessionManager();
    /** Set by the download manager tab; nothing else uses it. */
    public boolean busy;

    public static Painter getPainter() {
        return painter;
    }

    public static void setPainter(Painter p) {
        painter = p;
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /** Skin colours; see getBackgroundColor. */
    public static SessionManager getSkin() {
        return instance;
    }

    /** Page line layout; see getPadding. */
    public static SessionManager getLayout() {
        return instance;
    }

    public int getBackgroundColor() {
        return painter.palette[0];
    }

    /** Pixels between page lines, added to the font height for one line step. */
    public int getPadding() {
        return 2;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** The view of a new page tab, registered for the page events of its owner id. */
    public static PageController createView(BrowserPage page, int width, int height, int popupHeight) {
        PageController view = new PageController(page, width, height, popupHeight);
        App.getInstance().eventSink.register(view.getOwnerId(), view);
        return view;
    }

    public static void setCurrentView(PageController view) {
        App.getInstance().setUrl(view.getOwnerId());
    }

    /** The bytes of a cached image. */
    public static byte[] fetchBytes(String url) {
        return NetworkManager.getInstance().getResourceBytes(url);
    }

    /** The size of a cached image, 0 when it is not cached. */
    public static long getCacheSize(String key) {
        byte[] b = fetchBytes(key);
        return b == null ? 0L : b.length;
    }

    /** ObjectInfo.hash of an image: the size of its cached bytes. */
    public static long computeHash(String key) {
        return getCacheSize(key);
    }

    /** Drops the cached pages and images. */
    public static void clear(int mode) {
        CacheListener.getInstance().clearAll(mode);
    }

    /** Drops the stored cookies. */
    public static void clearStorage() {
        CookieStore.getInstance().reset();
    }

    /** The screen buffer setting after the buffer could (not) be made; it is kept. */
    public static void applyState(boolean buffered) {
        AppConfig.screenBufferEnabled = buffered;
        AppConfig.saveSettings();
    }
}
