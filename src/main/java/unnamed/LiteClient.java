package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Requests to the lite server (engine "9", request kind 100): the start page and the update check.
 * A request is a LiteRequest under the key "Lite" of a UniPacket; the answer is a LiteResponse under
 * the same key.
 */
public final class LiteClient implements ResponseHandler {
    /**
     * One instance per program, registered as handler 2 on the first getInstance.
     */
    private static LiteClient instance;
    /**
     * Must be set before any response or failure arrives.
     */
    public BrowserMain browser;
    /** Address of the offered update; null when none is offered. */
    public String updateUrl;
    /** Usage events, sent with the next request that carries entries (flag bit 1). */
    public Vector events = new Vector();
    private HttpRequest homeRequest;
    private HttpRequest updateRequest;
    /**
     * Response parts build up here until the last one arrives. A new request resets the buffer.
     */
    private ByteArrayOutputStream homeData = new ByteArrayOutputStream();
    private ByteArrayOutputStream updateData = new ByteArrayOutputStream();

    public static LiteClient getInstance() {
        if (instance == null) {
            instance = new LiteClient();
            HttpCommunicator.getInstance().addHandler((byte) 2, instance);
        }
        return instance;
    }

    /** An update check is under way. */
    public boolean isCheckingUpdate() {
        return updateRequest != null;
    }

    /** A start-page request is under way. */
    public boolean isLoadingHomePage() {
        return homeRequest != null;
    }

    /** Asks for the start page at url; flags are the LiteRequest flags (15 all groups, 4 page only). */
    public void requestHomePage(int flags, String url) {
        LiteRequest r = new LiteRequest();
        r.flags = flags;
        r.url = url;
        homeData.reset();
        homeRequest = newRequest(r);
        HttpCommunicator.getInstance().sendRequest(homeRequest);
    }

    public void checkUpdate() {
        updateData.reset();
        updateRequest = newRequest(new LiteRequest());
        HttpCommunicator.getInstance().sendRequest(updateRequest);
    }

    /** The offered update is declined. */
    public void cancelUpdate() {
        updateUrl = null;
    }

    /** The request is kept before it is sent: a refused connection can fail it at once. */
    private HttpRequest newRequest(LiteRequest r) {
        r.screenWidth = AppConfig.windowWidth;
        r.screenHeight = AppConfig.windowHeight;
        r.locale = AppConfig.getLanguageCode();
        // Pending events move into this request. Later events go with the next one, and failed()
        // does not put these back.
        if ((r.flags & 1) == 1) {
            r.entries = events;
            events = new Vector();
        }
        HttpRequest request = new HttpRequest(100, AppConfig.getEngineUrl("9"), HttpClient.encodeRequest(null, "Lite", r));
        request.method = "POST";
        return request;
    }

    public void handleResponse(HttpRequest request) {
        boolean home = request == homeRequest;
        // A response to a request replaced by a newer one of the same kind no longer matches and
        // is dropped.
        if (!home && request != updateRequest) {
            return;
        }
        ByteArrayOutputStream data = home ? homeData : updateData;
        byte[] part = request.takeResponse();
        if (part != null) {
            data.write(part, 0, part.length);
        }
        // moreData holds the flag of the last writeData, which RequestListener passes as "more
        // data follows".
        if (request.moreData) {
            return;
        }
        LiteResponse answer = null;
        // Any decode error, or a missing entry under "Lite", counts as a failure.
        try {
            UniPacket packet = new UniPacket();
            packet.decode(data.toByteArray());
            answer = (LiteResponse) packet.get(new LiteResponse(), "Lite");
        } catch (Exception e) {
        }
        if (answer == null) {
            failed(request);
        } else if (home) {
            homeRequest = null;
            // An empty payload keeps the current start page.
            if (answer.payload.length > 0) {
                AppConfig.cachedHomePage = answer.payload;
                browser.setHomePage(answer.payload);
            }
            // A splash image sent with the start page (tag 110) is the newly received splash.
            if (answer.blobs.size() > 0 && ((byte[]) answer.blobs.elementAt(0)).length > 0) {
                AppConfig.splashData = (byte[]) answer.blobs.elementAt(0);
                AppConfig.splashLength = AppConfig.splashData.length;
                AppConfig.splashReceived = true;
            }
        } else {
            updateRequest = null;
            closeWait();
            // An update is offered by its address in urlList; kind 2 makes it forced.
            if (answer.urlList != null && answer.urlList.size() > 0 && ((String) answer.urlList.elementAt(0)).length() > 0) {
                updateUrl = (String) answer.urlList.elementAt(0);
                browser.showNotice(answer.description, 1, answer.kind == 2 ? BrowserMain.forcedUpdateId : BrowserMain.optionalUpdateId);
            } else if (answer.message != null && answer.message.length() > 0) {
                browser.pageList.showMessage(answer.message, false);
            }
        }
    }

    /** 5003 is the failure of a request; the progress events are of no use here. */
    public void handleItems(int id, HttpRequest request, Vector items) {
        if (id == 5003) {
            failed(request);
        }
    }

    /** The error event that follows 5003. */
    public void handleText(int id, HttpRequest request, String text) {
        failed(request);
    }

    /** A failed update check ends in the network-error notice, whose OK starts the network check. */
    private void failed(HttpRequest request) {
        // A request matching neither field is ignored, so the error event after 5003 finds nothing
        // left to fail.
        if (request == homeRequest) {
            homeRequest = null;
        } else if (request == updateRequest) {
            updateRequest = null;
            closeWait();
            browser.showNotice(Strings.get("qtj_network_fail"), 1, BrowserMain.networkErrorId);
        }
    }

    private void closeWait() {
        AlertPanel wait = browser.pageList.overlay;
        // Only the update-check wait panel is closed; other overlays stay.
        if (wait != null && wait.getId() == BrowserMain.checkUpdateId) {
            browser.pageList.overlay = null;
            browser.browserCanvas.repaintBounds();
        }
    }
}
