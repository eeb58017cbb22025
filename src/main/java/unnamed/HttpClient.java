/*
 * Prepares and decodes requests for a remote engine. It copies requests into engine-bound POSTs,
 * fills a RequestContext with display settings, raw HTTP header text, cookies and paging data, and
 * wraps payloads in UniPacket envelopes. It also decodes responses into Response objects and
 * streams upload files to a listener while reporting progress. Per-token cache entries live in a
 * table and are reset when cleared. Cookies come from the shared CookieStore instance taken at
 * construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpClient {
    Hashtable cache;
    /**
     * Cache entries keyed by token string; clearEntry removes and resets them.
     */
    Hashtable entries;
    CookieStore cookieStore;

    public HttpClient() {
        this.cache = new Hashtable();
        this.entries = new Hashtable();
        this.cookieStore = CookieStore.getInstance();
    }

    /**
     * Builds a POST copy of the given request aimed at the engine URL, carrying over its kind,
     * login, keep-alive, port, auth flag and context, with the given bytes as the body.
     */
    static HttpRequest createPostRequest(HttpRequest request, byte[] body) {
        String engineUrl = AppConfig.getEngineUrl("10");
        // Protocol type 5 gets an "s" appended to the engine URL; other types use it unchanged.
        if (UrlUtil.getProtocolType(request.url) == 5) {
            engineUrl = engineUrl + "s";
        }
        final HttpRequest httpRequest = new HttpRequest(request.kind, engineUrl, body);
        httpRequest.useLogin = request.useLogin;
        httpRequest.keepAlive = request.keepAlive;
        httpRequest.port = request.port;
        httpRequest.needsAuth = request.needsAuth;
        httpRequest.upload = request.upload;
        httpRequest.method = "POST";
        httpRequest.port = request.port;
        httpRequest.setHeader("Content-Type", "text/xml");
        return httpRequest;
    }

    /**
     * Fills the context from global AppConfig settings and the request, then builds the header
     * block as one string. The charset comes from stringPair when it has a non-empty name.
     */
    void buildHeaders(final RequestContext requestContext, final HttpRequest httpRequest, final StringPair stringPair) {
        requestContext.screenWidth = AppConfig.windowWidth;
        requestContext.screenHeight = AppConfig.windowHeight;
        requestContext.fontHeight = AppConfig.getDefaultFontHeight();
        requestContext.status = AppConfig.tabCount;
        final byte fontSize = AppConfig.fontSize;
        if (AppConfig.getFontTable(fontSize) != null) {
            requestContext.charWidths = AppConfig.getFontTable(fontSize);
            httpRequest.fontSize = fontSize;
        }
        requestContext.flags = AppConfig.defaultFlag;
        if (AppConfig.imageMode > 0) {
            requestContext.imageMode = AppConfig.imageMode;
        }
        else {
            requestContext.imageMode = 0;
        }
        requestContext.url = httpRequest.url;
        requestContext.timeout = 5;
        final StringBuffer sb = new StringBuffer();
        // The request line always uses the path "/"; the real target travels in the context's url
        // field set above.
        sb.append(httpRequest.method).append(" / HTTP/1.1\r\n");
        // Only POST requests get Content-Length, and a null body is sent as length 0.
        if ("POST".equals(httpRequest.method)) {
            if (httpRequest.body != null) {
                sb.append("Content-Length").append(": ").append(String.valueOf(httpRequest.body.length)).append("\r\n");
            }
            else {
                sb.append("Content-Length").append(": ").append("0").append("\r\n");
            }
        }
        final Enumeration keys = httpRequest.headers.keys();
        while (keys.hasMoreElements()) {
            final String key = (String) keys.nextElement();
            final String value = httpRequest.getHeader(key);
            sb.append(key).append(": ").append(value).append("\r\n");
        }
        if (httpRequest.needsAuth) {
            sb.append("Q-AUTH").append(": ").append(AppConfig.authToken).append("\r\n");
        }
        final String userAgent = AppConfig.getUserAgent();
        if (userAgent != null && userAgent.length() > 0) {
            sb.append("User-Agent").append(": ").append(userAgent).append("\r\n");
        }
        // Only the "Cookie" and "QCookie" entries from the store are emitted; any other keys it
        // returns are ignored.
        final Hashtable cookies = this.cookieStore.getCookies(httpRequest.url);
        final Object cookie;
        final Object qCookie;
        if ((cookie = cookies.get("Cookie")) != null) {
            sb.append("Cookie").append(": ").append(cookie.toString()).append("\r\n");
        }
        if ((qCookie = cookies.get("QCookie")) != null) {
            sb.append("QCookie").append(": ").append(qCookie.toString()).append("\r\n");
        }
        // The empty line ends the header block as HTTP requires.
        sb.append("\r\n");
        requestContext.headers = sb.toString();
        if (stringPair != null && stringPair.name != null && stringPair.name.length() > 0) {
            requestContext.charset = stringPair.name;
        }
        else {
            requestContext.charset = "utf-8";
        }
        if (AppConfig.gzipEnabled) {
            requestContext.gzip = 1;
        }
        else {
            requestContext.gzip = 0;
        }
        requestContext.sliceSize = AppConfig.sliceSize;
        int code;
        // Integer.MIN_VALUE means no code was found, and then the paging fields keep their
        // previous values. Otherwise the high bits give the page index and the low byte the count;
        // for example, 0x0305 (773) gives pageIndex 3 and pageCount 5.
        if ((code = MiscUtils.removeCode(httpRequest.url)) != Integer.MIN_VALUE) {
            requestContext.pageIndex = code >> 8;
            requestContext.pageCount = (code & 0xFF);
        }
        // Mode 1 is chosen only when pref2 is on and the request's host has not been visited yet.
        if (AppConfig.pref2 && !AppConfig.isVisited(UrlUtil.getHost(httpRequest.url))) {
            requestContext.mode = 1;
        }
        else {
            requestContext.mode = 0;
        }
        requestContext.fontSize = httpRequest.fontSize;
        requestContext.enableCache = (byte)(AppConfig.rmsAvailable ? 1 : 0);
    }

    /**
     * The request id is parsed from the token when it is given, which throws
     * NumberFormatException if it is not numeric; when it is null, the next serial number is used
     * instead.
     */
    static byte[] encodeRequest(final String token, final String name, final Object value) {
        // The same name serves as the function name, the servant name and the key under which the
        // value is stored.
        final UniPacket uniPacket = new UniPacket();
        uniPacket.setFuncName(name);
        int requestId;
        if (token != null) {
            requestId = Integer.parseInt(token);
        }
        else {
            requestId = MiscUtils.nextSerialNumber();
        }
        uniPacket.setRequestId(requestId);
        uniPacket.setServantName(name);
        byte[] encode = null;
        try {
            uniPacket.put(name, value);
            encode = uniPacket.encode();
        }
        catch (IOException ex) {}
        return encode;
    }

    /**
     * Returns a one-element array holding the request, with pushResponse filled from the "SPRsp"
     * entry. Returns null when decoding fails for any reason.
     */
    public static Object[] decodeResponse(final HttpRequest httpRequest) {
        final Object[] array = new Object[1];
        // The payload is taken from the request before decoding, so it stays set on the request
        // even when decoding fails.
        httpRequest.payload = httpRequest.takeResponse();
        try {
            final UniPacket uniPacket = new UniPacket();
            uniPacket.setEncoding("UTF-8");
            uniPacket.decode(httpRequest.payload);
            httpRequest.pushResponse = (Response)uniPacket.get(new Response(), "SPRsp");
        }
        catch (Exception ex) {
            return null;
        }
        array[0] = httpRequest;
        return array;
    }

    /**
     * Copies the upload file to the listener's stream, reporting progress after each chunk.
     * Returns the bytes written so far, or -1 on an I/O failure. Any other throwable ends the copy
     * early but still returns the count.
     */
    public static int sendUploadFile(final HttpRequest httpRequest, final RequestListener requestListener) {
        int n = 0;
        try {
            final RequestContext requestContext = httpRequest.upload;
            final InputStream inputStream;
            // If the file cannot be opened or the listener has no output stream, nothing is
            // written and 0 is returned.
            if ((inputStream = FileUtil.openInputStream(requestContext.fileHandle)) != null && requestListener.outputStream != null) {
                final byte[] array = new byte[AppConfig.bufferSize];
                int read;
                // Cancellation is checked after each read and before the chunk is written, so a
                // cancelled upload discards the chunk just read.
                while ((read = inputStream.read(array)) > 0 && !requestListener.isCancelled(httpRequest)) {
                    requestListener.outputStream.write(array, 0, read);
                    n += read;
                    // progress is reported in kilobytes
                    final Vector vector = new Vector(1);
                    // Integer division truncates, so after 3000 bytes the reported value is "2".
                    vector.addElement(String.valueOf(n / 1024));
                    vector.addElement(String.valueOf(requestContext.fileSize / 1024));
                    requestListener.postEvent(5001, httpRequest, vector);
                }
            }
        }
        catch (IOException ex) {
            return -1;
        }
        catch (Throwable t) {
            return n;
        }
        finally {
            // Runs on every exit, including the -1 and early-return paths. The handle is closed
            // and marked -1 so it is not reused.
            if (httpRequest.upload != null) {
                FileUtil.closeHandle(httpRequest.upload.fileHandle);
                httpRequest.upload.fileHandle = -1;
            }
        }
        return n;
    }

    /**
     * Removes the token's entry, clears its data and output buffer, and sets its state to 2. A
     * token with no entry is ignored.
     */
    public final void clearEntry(final String token) {
        final CacheEntry cacheEntry;
        if ((cacheEntry = (CacheEntry)this.entries.remove(token)) != null) {
            cacheEntry.totalSize = 0;
            cacheEntry.offset = 0;
            cacheEntry.bytesConsumed = 0;
            cacheEntry.target = null;
            cacheEntry.pending = null;
            cacheEntry.blockBytes = 0;
            cacheEntry.textInfo = null;
            cacheEntry.response = null;
            cacheEntry.cookies = null;
            cacheEntry.imageInfo = null;
            cacheEntry.otherInfo = null;
            cacheEntry.output.reset();
            cacheEntry.state = 2;
        }
    }
}
