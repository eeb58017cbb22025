package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * State of the page engine: the caches, the communicator and its event dispatcher, the task
 * scheduler and the page sessions (one per owner, i.e. per PageController). It is also the
 * handler ("1") of the communicator's page answers: it parses the received document bytes into
 * the owner's session and tells the owner through page events (511 answer, 512 progress, 516
 * image, 518 done, 5013/5014 error).
 */
public final class App implements ResponseHandler {
    /**
     * Created lazily by getInstance. The constructor registers it with the communicator, so any
     * instance returned is already receiving answers.
     */
    private static App instance;
    public CacheListener cacheListener;
    public HttpCommunicator httpCommunicator;
    public EventDispatcher eventSink;
    public TaskScheduler scheduler;
    /** Silent fetches (NetworkManager.sendReport) may run. */
    public boolean enabled;
    /** Owner id of the page shown now. */
    public String currentOwner;
    private Hashtable sessions = new Hashtable();
    /** Owner id to the silent requests fetched for it, page first; replayed when it is opened. */
    private Hashtable pending = new Hashtable();
    /** Session token to the parser of its document. */
    private Hashtable parsers = new Hashtable();

    private App() {
        cacheListener = CacheListener.getInstance();
        httpCommunicator = HttpCommunicator.create(2, 10);
        eventSink = HttpCommunicator.getEventDispatcher(httpCommunicator);
        scheduler = new TaskScheduler();
        httpCommunicator.addHandler((byte) 1, this);
    }

    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public void setCurrentOwner(String ownerId) {
        currentOwner = ownerId;
    }

    public void addSession(PageSession s) {
        sessions.put(s.owner, s);
    }

    public PageSession findSession(String ownerId) {
        return ownerId == null ? null : (PageSession) sessions.get(ownerId);
    }

    public void removeSession(String ownerId) {
        sessions.remove(ownerId);
    }

    /** Closes the session and its requests; remove also drops it from the table. */
    public void closeSession(PageSession s, boolean remove) {
        s.close();
        parsers.remove(s.token);
        // The session is removed only if the table still maps its owner to this session. A newer
        // session opened for the same owner stays.
        if (remove && sessions.get(s.owner) == s) {
            sessions.remove(s.owner);
        }
    }

    /** Keeps a request with the session of its owner (PageSession.close closes it). */
    public void storeRequest(String ownerId, HttpRequest r) {
        PageSession s = findSession(ownerId);
        if (s != null) {
            s.handlers.put(r.requestId, r);
        }
    }

    public HttpRequest findRequest(String ownerId) {
        Vector v = (Vector) pending.get(ownerId);
        // Every stored list gets its page request added when it is created, so element 0 always
        // exists.
        return v == null ? null : (HttpRequest) v.elementAt(0);
    }

    /** The requests after the first that were fetched silently for the owner. */
    public Vector findRequests(String ownerId) {
        Vector v = (Vector) pending.get(ownerId);
        Vector rest = new Vector();
        for (int i = 1; v != null && i < v.size(); i++) {
            rest.addElement(v.elementAt(i));
        }
        return rest;
    }

    public void clearPending(String ownerId) {
        pending.remove(ownerId);
    }

    /** Hands a request whose bytes are already here (payload) to the answer path. */
    public void replay(HttpRequest r) {
        // The payload is copied into the buffer only while the buffer is empty. A replayed request
        // is therefore not written twice, and it is marked complete.
        if (r.payload != null && r.buffer.size() == 0) {
            r.writeData(r.payload, 0, r.payload.length, false);
            r.ready = true;
        }
        Request e = new Request((byte) 2, 1000, r.owner, r.requestId, null);
        e.addItem(r);
        eventSink.enqueue(e, 5);
    }

    /** Bytes held for silent fetches. */
    public long getCacheSize() {
        long n = 0;
        for (Enumeration e = pending.elements(); e.hasMoreElements();) {
            Vector v = (Vector) e.nextElement();
            for (int i = 0; i < v.size(); i++) {
                byte[] b = ((HttpRequest) v.elementAt(i)).payload;
                n += b == null ? 0 : b.length;
            }
        }
        return n;
    }

    public void clearCache() {
        pending.clear();
    }

    /** The session r belongs to, or null when r is stale or silent. */
    private PageSession sessionOf(HttpRequest r) {
        PageSession s = findSession(r.owner);
        // The token must match, so answers for an earlier session of the same owner are dropped.
        return r.cancelled || s == null || s.closed || !s.token.equals(r.token) ? null : s;
    }

    public void handleResponse(HttpRequest r) {
        // Cancelled requests are the silent fetches. Each is listed once per owner, and every
        // answer chunk is appended to its payload so replay can deliver the whole body later.
        if (r.cancelled) {
            Vector v = (Vector) pending.get(r.owner);
            if (v == null) {
                pending.put(r.owner, v = new Vector());
            }
            if (!v.contains(r)) {
                v.addElement(r);
            }
            DataPacket d = new DataPacket();
            d.appendData(r.payload);
            d.appendData(r.takeResponse());
            r.payload = d.data;
            return;
        }
        PageSession s = sessionOf(r);
        if (s == null) {
            return;
        }
        byte[] b = r.takeResponse();
        // Kind 52 is an image. It is stored under the session's key. Integer.parseInt throws if
        // the header value is not a decimal number.
        if (r.kind == 52) {
            cacheListener.recordStore.put(PageSession.buildKey(s.owner, s.key, null), r.url,
                (short) Integer.parseInt(r.getHeader("wImgCacheFNV")), b);
            Vector v = new Vector(1);
            // The per-session image count is sent as a string with event 516.
            v.addElement(String.valueOf(++s.count));
            eventSink.sendRequest(516, s.owner, s.token, v, 5);
        } else if (r.kind == 54) {
            s.path = r.label;
        } else {
            BinaryDocumentParser p = (BinaryDocumentParser) parsers.get(s.token);
            // The first chunk creates the content buffer and the parser. Later chunks are
            // appended, and the whole buffer is parsed again.
            if (s.content == null) {
                s.content = new DataPacket();
                s.key = r.label;
                s.encoding = "utf-8";
                parsers.put(s.token, p = new BinaryDocumentParser(s, s.content, false));
            }
            s.content.appendData(b);
            p.parse(s.content.data);
            s.securityNotice = r.securityNotice;
        }
        // When the answer is complete, the parser is dropped. The session is cached along with its
        // stored page request, if there is one.
        if (r.ready) {
            parsers.remove(s.token);
            HttpRequest page = (HttpRequest) s.handlers.get(r.requestId);
            if (page != null && s.content != null) {
                cacheListener.storeSessionWithRequest(s, page);
            }
            eventSink.sendRequest(518, s.owner, s.token, null, 5);
        }
    }

    public void handleItems(int code, HttpRequest r, Vector items) {
        PageSession s = sessionOf(r);
        // Image requests report no answer or progress events.
        if (s == null || r.kind == 52) {
            return;
        }
        if (code == 5000) {
            eventSink.sendRequest(511, s.owner, s.token, null, 5);
        } else if (code == 5002) {
            Vector v = new Vector(2);
            v.addElement(items.elementAt(0));
            // The declared length is sent in whole KB: 5000 bytes gives "4".
            v.addElement(String.valueOf(r.declaredLength / 1024));
            eventSink.sendRequest(512, s.owner, s.token, v, 5);
        }
    }

    /** A failed page request: 5014 when no connection was made, else 5013. */
    public void handleText(int code, HttpRequest r, String text) {
        PageSession s = sessionOf(r);
        if (s == null || r.kind == 52) {
            return;
        }
        parsers.remove(s.token);
        eventSink.sendRequestWithReferer(code == 6001 ? 5014 : 5013, s.owner, s.token,
            Strings.get("qtj_network_fail") + " (" + code + ")", 5);
    }
}
