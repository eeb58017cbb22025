/*
 * Manages this app's outgoing HTTP work. Callers put requests into a priority queue through
 * sendRequest. RequestListener threads, built in the constructor and started by startWorkers,
 * share that queue, and openConnection builds each HttpConnection with headers, cookies, and
 * either a direct URL or a gateway proxy URL. The mode, traffic counters, probing and connected
 * flags, last request time and per-host tally are static, so every thread sees the same values;
 * the package-level accessors at the end let other classes in the package read and change them.
 * create must run before getInstance returns non-null, and sendRequest refuses work until
 * startWorkers has run.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Singleton that queues HttpRequests for a pool of RequestListener workers and chooses between a
 * direct connection (mode 1) and a gateway proxy (mode 2). The mode and the counts of bytes sent
 * and received are kept in RecordCache.
 */
public final class HttpCommunicator {

    /**
     * Set by the first call to create and null until then.
     */
    private static HttpCommunicator instance = null;

    /**
     * Maps each host string to an Integer count of recorded uses. It is guarded by synchronizing
     * on the table itself, and cleared on reset and on shutdown.
     */
    private static Hashtable hostCounts = new Hashtable(6);

    private HttpClient httpClient;

    /**
     * Requests wait here in priority order until taken; invalidate can pull a queued request out
     * by its id.
     */
    private BoundedBuffer requestQueue = new BoundedBuffer();

    public CookieStore cookieStore = CookieStore.getInstance();

    private String serverHost;

    private EventDispatcher eventDispatcher = new EventDispatcher();

    /**
     * True from startWorkers until shutdown; sendRequest rejects every request while it is false.
     */
    private boolean active;

    private static boolean probing;

    private static boolean connected;

    /**
     * -1 means no request time has been recorded; shutdown switches the mode only when this is
     * positive.
     */
    private static long lastRequestTime = -1;

    private static final Object lock = new Object();

    private static boolean enabled = true;

    private final int threadCount;

    private RequestListener[] workers;

    /**
     * 1 selects a direct connection and 2 the gateway; the constructor replaces the start value
     * with a positive stored mode.
     */
    private static int networkMode = 1;

    private static int storedMode = 0;

    private static long bytesReceived = 0;

    private static long bytesSent = 1;

    /**
     * Number of workers that run at normal priority; the remaining workers run at minimum
     * priority.
     */
    private int highPriorityCount = 1;

    /**
     * Public, so callers set it; it is sent as the Q-REP header on authenticated requests of kind
     * 100.
     */
    public int reportSequence;

    private HttpCommunicator(int threadNum, int maxResCacheSize) {
        threadCount = threadNum;
        // With one thread, 1 >= 1 drops this to 0, so the only worker runs at minimum priority.
        // With three threads, worker 0 runs at normal priority and workers 1 and 2 at minimum.
        if (highPriorityCount >= threadCount) {
            highPriorityCount = 0;
        }
        workers = new RequestListener[threadCount];
        int i;
        for (i = 0; i < highPriorityCount; i++) {
            workers[i] = new RequestListener(this);
            workers[i].setPriority(Thread.NORM_PRIORITY);
        }
        for (i = highPriorityCount; i < threadCount; i++) {
            workers[i] = new RequestListener(this);
            workers[i].setPriority(Thread.MIN_PRIORITY);
        }
        // stored settings: 262145 bytes received, 262146 bytes sent, 65539 connect mode
        bytesReceived = RecordCache.getDb3Instance().getLong(262145);
        bytesSent = RecordCache.getDb3Instance().getLong(262146);
        storedMode = RecordCache.getDb3Instance().getInt(65539);
        // A stored 2 restores the gateway mode; 0 (nothing stored) or a negative value falls back
        // to direct.
        if (storedMode <= 0) {
            networkMode = 1;
        } else {
            networkMode = storedMode;
        }
        httpClient = new HttpClient();
    }

    /**
     * Only the first call builds the instance; later calls return that same instance whatever
     * arguments they pass.
     */
    public static HttpCommunicator create(int threadNum, int resCacheSize) {
        if (instance == null) {
            instance = new HttpCommunicator(threadNum, 10);
        }
        return instance;
    }

    public static HttpCommunicator getInstance() {
        return instance;
    }

    static boolean hasTooManyHosts() {
        synchronized (hostCounts) {
            // Counts distinct hosts, not total uses, so one host used many times never trips this.
            if (hostCounts.size() >= 5) {
                return true;
            }
            return false;
        }
    }

    public static boolean isProbing() {
        return probing;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Always clears connected and returns false, whatever the argument.
     */
    public static boolean clearConnected(boolean newStatus) {
        connected = false;
        return false;
    }

    private HttpConnection openConnection(HttpRequest request, int mode,
                                          boolean isSendCookie, boolean isWorker) throws IOException {
        String url = UrlUtil.normalizeUrl(request.label, true);
        String hostPart = UrlUtil.getHostPart(false, url);
        HttpConnection conn = null;
        // insert the default port when the host part names none
        if (hostPart.indexOf(':') < 0) {
            int hostEnd = hostPart.length();
            if (hostEnd < url.length()
                    && url.charAt(hostEnd) != ':') {
                String suffix = url.substring(hostEnd);
                if (suffix.charAt(0) != '/') {
                    url = hostPart + ":80" + "/" + suffix;
                } else {
                    url = hostPart + ":80" + suffix;
                }
            } else {
                url = url + ":80";
            }
        }
        // Only mode 1 opens the URL directly; every other value, including 2, takes the gateway
        // branch.
        if (mode == 1) {
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, isSendCookie);
        } else {
            // go through the gateway proxy and name the real host in a header
            String prefix = "http://";
            int hostStart = prefix.length();
            int pathStart = url.indexOf('/', hostStart);
            String host;
            String path;
            if (pathStart < 0) {
                host = url.substring(hostStart);
                path = "";
            } else {
                host = url.substring(hostStart, pathStart);
                path = url.substring(pathStart);
            }
            // The proxy is reached with only the path, and the real host travels in the header below.
            String proxy = "http://" + AppConfig.gatewayHost + path;
            conn = (HttpConnection) Connector.open(proxy, Connector.READ_WRITE, isSendCookie);
            if (conn != null) {
                conn.setRequestProperty("X-Online-Host", host);
            }
        }
        // A null connection goes back to the caller without any headers set.
        if (conn == null) {
            return null;
        }
        conn.setRequestMethod(request.method);
        // The gzip header is put on the request object itself, so the loop below copies it and the
        // request keeps it afterward.
        if (AppConfig.gzipEnabled) {
            request.setHeader("Accept-Encoding", "gzip");
        }
        String key;
        String value;
        // Request headers are set before the worker headers below, so a worker header with the
        // same name replaces the request's value.
        for (Enumeration e = request.headers.keys(); e.hasMoreElements(); ) {
            key = (String) e.nextElement();
            value = request.getHeader(key);
            conn.setRequestProperty(key, value);
        }
        // Probe connections pass false here, so they carry only the request's own headers, with no
        // auth, identity or cookies.
        if (isWorker) {
            if (request.needsAuth) {
                conn.setRequestProperty("Q-AUTH", AppConfig.authToken);
                if (request.kind == 100) {
                    conn.setRequestProperty("Q-REP", String.valueOf(reportSequence));
                }
            }
            conn.setRequestProperty("Q-UA", AppConfig.qua);
            conn.setRequestProperty("Q-GUID", AppConfig.guid);
            String userAgent = AppConfig.getUserAgent();
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // Cookies are looked up by the request URL, and only the "Cookie" and "QCookie"
            // entries are forwarded.
            Hashtable cookies = cookieStore.getCookies(request.label);
            Object cookieValue = cookies.get("Cookie");
            if (cookieValue != null) {
                conn.setRequestProperty("Cookie", cookieValue.toString());
            }
            Object qCookieValue = cookies.get("QCookie");
            if (qCookieValue != null) {
                conn.setRequestProperty("QCookie", qCookieValue.toString());
            }
        }
        return conn;
    }

    /**
     * Values other than 1 or 2 come back unchanged.
     */
    public static int swapMode(int mode) {
        if (mode == 1) {
            mode = 2;
        } else if (mode == 2) {
            mode = 1;
        }
        return mode;
    }

    /**
     * Any response code counts as success. Any exception, including the one thrown when
     * openConnection returns null, gives false, and the connection is closed either way.
     */
    private boolean testConnection(int mode) {
        HttpConnection conn = null;
        boolean isOk = false;
        try {
            HttpRequest probeRequest = new HttpRequest(51, AppConfig.probeUrl, null);
            conn = openConnection(probeRequest, mode, true, false);
            conn.getResponseCode();
            isOk = true;
        } catch (Exception e) {
            isOk = false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
        return isOk;
    }

    public final void startAsync(boolean scheduleLater) {
        synchronized (lock) {
            // Under lock, at most one NetworkProbe thread is started until probing is cleared
            // through clearProbing. No probe starts while connected.
            if (probing) {
                return;
            }
            if (connected) {
                return;
            }
            probing = true;
            // The scheduleLater flag is boxed and handed to the probe thread as it is.
            new Thread(new NetworkProbe(this, new Boolean(
                    scheduleLater))).start();
        }
    }

    /**
     * Returns the request id once the request is queued, or null when the request is null, the
     * workers are not started, or the queue throws.
     */
    public final String sendRequest(HttpRequest request) {
        try {
            if (request == null || !active) {
                return null;
            }
            requestQueue.put(request, request.priority);
            return request.requestId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Must follow create; a second call while active throws before any thread is touched.
     */
    public final void startWorkers() {
        if (active) {
            throw new IllegalStateException(
                    "HttpCommunicator already in using or disposed!");
        }
        active = true;
        int i = 0;
        while (i < threadCount) {
            workers[i].start();
            i++;
        }
        eventDispatcher.start();
    }

    public final void shutdown() {
        long elapsed;
        // Clearing active first makes sendRequest reject new requests while the queue and
        // dispatcher are being shut down.
        active = false;
        requestQueue.shutdown();
        if (hostCounts != null) {
            hostCounts.clear();
        }
        if (cookieStore != null) {
            cookieStore.shutdown();
        }
        if (eventDispatcher != null) {
            eventDispatcher.stop();
        }
        // The mode is switched and saved only when not connected, a request time has been recorded,
        // and at least 90000 ms have passed since that request.
        if (connected || lastRequestTime <= 0
                || (elapsed = System.currentTimeMillis() - lastRequestTime)
                < 90000) {
            return;
        }
        // For example, with mode 1, not connected, and the last request 120000 ms ago, the mode
        // becomes 2 and is stored, so the next constructor starts in gateway mode.
        networkMode = swapMode(networkMode);
        setMode(networkMode);
    }

    public static int getMode() {
        return networkMode;
    }

    /**
     * Synchronizes on this instance, not on lock, and writes the same key that the constructor
     * reads at startup.
     */
    private synchronized void setMode(int mode) {
        networkMode = mode;
        RecordCache.getDb3Instance().putInt(65539, networkMode);
    }

    /**
     * Flags every worker whose owner id matches and drops the owner from the client's pending
     * table. Queued requests stay queued.
     */
    public final void cancel(String ownerId) {
        if (ownerId == null) {
            return;
        }
        // Matching uses each worker's current ownerId, so a worker whose ownerId is null never
        // matches.
        for (int i = 0; i < threadCount; i++) {
            RequestListener rl = workers[i];
            if (ownerId.equals(rl.ownerId)) {
                rl.aborted = true;
            }
        }
        if (httpClient != null) {
            if (httpClient.cache != null && ownerId != null) {
                httpClient.cache.remove(ownerId);
            }
        }
    }

    /**
     * Covers both places a request can be: it is removed if still queued and flagged if a worker
     * already holds it. Here the flag is only set.
     */
    public final void invalidate(String requestId) {
        if (requestId == null) {
            return;
        }
        requestQueue.remove(requestId);
        int i = 0;
        while (i < threadCount) {
            RequestListener rl = workers[i];
            if (requestId.equals(rl.requestId)) {
                rl.aborted = true;
            }
            i++;
        }
    }

    /**
     * Flags every worker whatever its ids; queued requests are left in place.
     */
    public final void interruptWorkers() {
        int i = 0;
        while (i < threadCount) {
            RequestListener rl = workers[i];
            rl.aborted = true;
            i++;
        }
    }

    public static long getBytesReceived() {
        return bytesReceived;
    }

    public static long getBytesSent() {
        return bytesSent;
    }

    /**
     * The dispatcher key is the event type in decimal text, so type 3 registers under "3".
     */
    public final void addHandler(byte eventType,
                                     ResponseHandler handler) {
        if (eventDispatcher != null) {
            eventDispatcher.register(String.valueOf(eventType),
                    handler);
        }
    }

    public final void removeHandler(ResponseHandler handler) {
        if (eventDispatcher != null) {
            eventDispatcher.unregister(handler);
        }
    }

    public final void setServerHost(String serverHost) {
        if (eventDispatcher != null) {
            // The host is kept both as the dispatcher's target and in this instance for
            // getServerHost.
            eventDispatcher.target = serverHost;
        }
        this.serverHost = serverHost;
    }

    static boolean testConnectionOf(HttpCommunicator hc, int mode) {
        return hc.testConnection(mode);
    }

    static boolean setConnected(boolean value) {
        connected = value;
        return connected;
    }

    static void setModeOf(HttpCommunicator hc, int mode) {
        hc.setMode(mode);
    }

    static Object getLock() {
        return lock;
    }

    /**
     * Always clears probing. The lock is not taken here.
     */
    static boolean clearProbing(boolean value) {
        probing = false;
        return false;
    }

    static boolean isActive(HttpCommunicator hc) {
        return hc.active;
    }

    static String getServerHost(HttpCommunicator hc) {
        return hc.serverHost;
    }

    static BoundedBuffer getRequestQueue(HttpCommunicator hc) {
        return hc.requestQueue;
    }

    static long setLastRequestTime(long value) {
        lastRequestTime = value;
        return lastRequestTime;
    }

    static long getLastRequestTime() {
        return lastRequestTime;
    }

    static HttpClient getHttpClient(HttpCommunicator hc) {
        return hc.httpClient;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static HttpConnection openConnectionOf(HttpCommunicator hc,
                                           HttpRequest request, int mode, boolean isSendCookie, boolean isWorker)
            throws IOException {
        return hc.openConnection(request, mode, true, isWorker);
    }

    /**
     * The new total is written to the record store at once, and the constructor reads it back on
     * the next start.
     */
    static void setBytesSent(long value) {
        bytesSent = value;
        RecordCache.getDb3Instance().putLong(262146, bytesSent);
    }

    static int getStoredMode() {
        return storedMode;
    }

    static int setStoredMode(int value) {
        storedMode = value;
        return storedMode;
    }

    /**
     * With reset true the table is emptied and the url is ignored. Otherwise two URLs with the
     * same host leave that host at count 2, which is still one distinct host for hasTooManyHosts.
     */
    static void recordHostUsage(HttpCommunicator hc, String url, boolean reset) {
        synchronized (hostCounts) {
            if (reset) {
                hostCounts.clear();
                return;
            }
            String host = UrlUtil.getHost(url);
            if (hostCounts.containsKey(host)) {
                Integer hostCount = (Integer) hostCounts.get(host);
                // Integer values cannot change, so the incremented count is stored as a new
                // object.
                hostCount = new Integer(hostCount.intValue() + 1);
                hostCounts.put(host, hostCount);
            } else {
                Integer hostCount = new Integer(1);
                hostCounts.put(host, hostCount);
            }
        }
    }

    static void setBytesReceived(long value) {
        bytesReceived = value;
        RecordCache.getDb3Instance().putLong(262145, bytesReceived);
    }

    static EventDispatcher getEventDispatcher(HttpCommunicator hc) {
        return hc.eventDispatcher;
    }

}
