// Stand-in for the transcoding proxy that the browser sends every page request to. The real proxy
// can't be had here; this small server lets the program's own network and page code run on this
// machine (README, "Stand-ins"). It reuses the program's wire classes (UniPacket, JceStream, ...).

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.JceStruct;
import unnamed.BrokerContentInfo;
import unnamed.BrokerTransferResponse;
import unnamed.JceStream;
import unnamed.UniPacket;

/**
 * Serves the files under www/ on 127.0.0.1 to the browser, as the proxy would.
 * <ul>
 * <li>POST (any path) is a broker request: a UniPacket frame around the request context. The page
 * address in it is mapped by its path to a file under www/ (the host is ignored; a path ending in
 * "/" names index.html; "/x" names x.html when there is no file x). An HTML file becomes the page
 * document (PageWriter), laid out for the screen the request names, and is answered as the
 * transfer header (with the page's security notice, when a meta element names one), one content
 * item and one status-5 item per image. "{{name}}" in a page is
 * replaced by the field of that name the request submitted (query or form body). Any other file
 * is answered as a file (FileURL header); the client then fetches it with GET. A POST to the lite
 * server (the start-page request) is answered with the page document of its address, and with
 * splash.png when it asks for that group (flag bit 1); one without an address (the update check)
 * is answered from update.properties (the offered update), or, without that file, with a message
 * that no update is available.</li>
 * <li>GET (any path) returns the file's bytes; a "range: bytes=a-b" request gets 206 and
 * Content-Range.</li>
 * </ul>
 * Usage: {@code java StandIn [port [www directory [--stop-at-eof]]]}; stubs/run builds and starts it.
 */
public final class StandIn {
    private final File www;
    /** "http://127.0.0.1:port": every address the pages name is made absolute against it. */
    final String origin;
    private final AtomicInteger sessions = new AtomicInteger();

    private StandIn(File www, int port) {
        this.www = www;
        this.origin = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File www = new File(args.length > 1 ? args[1] : "stubs/www");
        final StandIn standIn = new StandIn(www, port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    standIn.post(exchange);
                } else {
                    standIn.file(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in proxy on " + standIn.origin + "/ serving " + www);
        if (args.length > 2 && args[2].equals("--stop-at-eof")) {
            // started by a script or a test that holds this input open: stop when it closes
            while (System.in.read() >= 0) {
            }
            System.exit(0);
        }
    }

    /** The request context fields the stand-in uses, read in rising tag order. */
    static final class Request extends JceStruct {
        String cookie, url, headers, charset = "utf-8", fileName, fileField;
        int width, fontHeight, imageMode, fileSize;
        byte[] charWidths, payload;

        public String getLabel() {
            return "BrokerSimplifiedRequest";
        }

        public void readFrom(JceStream in) throws IOException {
            cookie = in.readString(4, false);
            width = optional(in, 10, 240);
            fontHeight = optional(in, 12, 16);
            charWidths = (byte[]) in.readObject((byte) 0, 14, false);
            url = in.readString(21, true);
            headers = in.readString(22, true);
            String cs = in.readString(23, false);
            charset = cs != null ? cs : charset;
            imageMode = optional(in, 25, 3);
            payload = (byte[]) in.readObject((byte) 0, 40, false);
            fileName = in.readString(52, false);
            fileField = in.readString(53, false);
            fileSize = optional(in, 55, 0);
        }

        /** An integer field the client leaves out when it holds its default. */
        static int optional(JceStream in, int tag, int absent) {
            try {
                return (int) in.readLong(tag, true);
            } catch (IOException e) {
                return absent; // the reader stays before the next field
            }
        }
    }

    /** A POST is a broker request ("Simplified") or a start-page request to the lite server ("Lite"). */
    private void post(HttpExchange exchange) throws IOException {
        UniPacket packet = new UniPacket();
        packet.decode(readAll(exchange.getRequestBody()));
        Request req = (Request) packet.get(new Request(), "Simplified");
        Lite lite = req == null ? (Lite) packet.get(new Lite(), "Lite") : null;
        byte[] answer = req != null ? broker(req) : lite != null ? lite(lite) : null;
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, answer, 0, answer.length);
    }

    private byte[] broker(Request req) throws IOException {
        Map<String, String> fields = fields(req);
        String path = pathOf(req.url);
        File file = fileFor(path);
        System.out.println("broker " + req.headers.split(" ", 2)[0] + " " + req.url + " " + fields.keySet() + " -> "
                + (file != null ? file.getName() : "not found"));

        ByteArrayOutputStream items = new ByteArrayOutputStream();
        Notice notice = null;
        if (file != null && !isHtml(file)) {
            item(items, 0, req.url, "HTTP/1.1 200 OK\r\nContent-Type: " + typeOf(file) + "\r\nContent-Length: "
                    + file.length() + "\r\nFileURL: " + origin + path + "\r\n", new byte[0]);
        } else {
            PageWriter page = page(path, file, fields, req.width, req.fontHeight, req.charWidths);
            if (page.notice != null) {
                notice = new Notice(page.notice);
            }
            item(items, 0, req.url, (file != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: text/html; charset=utf-8\r\n", page.toBytes());
            for (int i = 0; req.imageMode != 0 && i < page.images.size(); i++) {
                File image = fileFor(pathOf(page.images.get(i)));
                if (image != null) {
                    item(items, 5, page.images.get(i), "HTTP/1.1 200 OK\r\nContent-Type: " + typeOf(image) + "\r\n",
                            Files.readAllBytes(image.toPath()));
                }
            }
        }
        BrokerTransferResponse head = new BrokerTransferResponse();
        head.bodyLength = items.size();
        head.cookie = req.cookie != null && req.cookie.length() > 0 ? req.cookie
                : "session=" + sessions.incrementAndGet();
        head.charset = "utf-8";
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(frame("BrokerTransferResponse", new Head(head, notice)));
        items.writeTo(answer);
        return answer.toByteArray();
    }

    /** A page's security notice, in the format of BrokerSecurityResponse: code (0), text (1), detail address (2). */
    static final class Notice extends JceStruct {
        final int code;
        final String text;
        final byte[] address;

        Notice(Map<String, String> meta) {
            code = Integer.parseInt(meta.getOrDefault("data-code", "2"));
            text = meta.get("content");
            address = meta.containsKey("data-href") ? meta.get("data-href").getBytes(StandardCharsets.UTF_8) : null;
        }

        public String getLabel() {
            return "SecurityNotice";
        }

        public void writeTo(JceStream out) throws IOException {
            out.write(code, 0);
            out.write(text, 1);
            out.write(address, 2);
        }
    }

    /** The answer's header: the fields of BrokerTransferResponse, then the page's security notice (tag 3), if any. */
    static final class Head extends JceStruct {
        final BrokerTransferResponse fields;
        final Notice notice;

        Head(BrokerTransferResponse fields, Notice notice) {
            this.fields = fields;
            this.notice = notice;
        }

        public String getLabel() {
            return fields.getLabel();
        }

        public void writeTo(JceStream out) throws IOException {
            fields.writeTo(out);
            out.write(notice, 3);
        }
    }

    /**
     * The request and answer of the lite server: its flags, address and screen width; the offered
     * update (address, description, kind) or a message, the page document and the splash image.
     */
    static final class Lite extends JceStruct {
        String url, message, description;
        int flags, width, kind;
        byte[] payload;
        Vector<Object> urlList, blobs;

        public String getLabel() {
            return "LiteRsp";
        }

        public void readFrom(JceStream in) throws IOException {
            flags = (int) in.readLong(0, false);
            url = in.readString(12, false);
            width = Request.optional(in, 84, 240);
        }

        public void writeTo(JceStream out) throws IOException {
            if (urlList != null) {
                out.write(urlList, 34);
            }
            out.write(message, 81);
            out.write(payload, 95);
            out.write(description, 100);
            out.write(kind, 101);
            if (blobs != null) {
                out.write(blobs, 110);
            }
        }
    }

    private byte[] lite(Lite lite) throws IOException {
        if (lite.url == null || lite.url.length() == 0) {
            // a lite request without an address is the update check
            File offer = new File(www, "update.properties");
            if (offer.isFile()) {
                Properties update = new Properties();
                try (Reader in = Files.newBufferedReader(offer.toPath(), StandardCharsets.UTF_8)) {
                    update.load(in);
                }
                lite.urlList = new Vector<>();
                lite.urlList.add(origin + "/" + update.getProperty("address"));
                lite.description = update.getProperty("description");
                lite.kind = Integer.parseInt(update.getProperty("kind", "1"));
            } else {
                lite.message = "No update is available.";
            }
            System.out.println("lite (update check) -> " + (lite.urlList != null ? lite.urlList.get(0) : "no update"));
            return frame("Lite", lite);
        }
        String path = pathOf(lite.url);
        File file = fileFor(path);
        File splash = new File(www, "splash.png");
        if ((lite.flags & 1) == 1 && splash.isFile()) {
            lite.blobs = new Vector<>();
            lite.blobs.add(Files.readAllBytes(splash.toPath()));
        }
        System.out.println("lite " + lite.url + " -> " + (file != null ? file.getName() : "not found")
                + (lite.blobs != null ? " and splash.png" : ""));
        lite.payload = page(path, file, new LinkedHashMap<String, String>(), lite.width, 16, null).toBytes();
        return frame("Lite", lite);
    }

    /** The page document of an HTML file, or of a "not found" page when file is null. */
    private PageWriter page(String path, File file, Map<String, String> fields, int width, int font, byte[] widths)
            throws IOException {
        String html = file != null ? fill(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), fields)
                : "<title>Not found</title><p>No page at " + escape(path) + "</p>";
        PageWriter page = new PageWriter(this, origin + path, width, font, widths);
        page.write(html);
        return page;
    }

    /** The submitted fields: the address's query, then the form body (urlencoded or multipart). */
    private static Map<String, String> fields(Request req) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        int q = req.url.indexOf('?');
        if (q >= 0) {
            decodeQuery(req.url.substring(q + 1), req.charset, fields);
        }
        if (req.payload != null && req.payload.length > 0) {
            String body = new String(req.payload, req.charset);
            if (body.startsWith("--")) {
                String boundary = body.substring(0, body.indexOf("\r\n"));
                for (String part : body.split(boundary)) {
                    int name = part.indexOf("name=\"");
                    int value = part.indexOf("\r\n\r\n");
                    if (name >= 0 && value > name && part.endsWith("\r\n")) {
                        fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                                part.substring(value + 4, part.length() - 2));
                    }
                }
            } else {
                decodeQuery(new String(req.payload, StandardCharsets.ISO_8859_1), req.charset, fields);
            }
        }
        if (req.fileField != null) {
            fields.put(req.fileField, req.fileName + " (" + req.fileSize + " bytes)");
        }
        return fields;
    }

    private static void decodeQuery(String query, String charset, Map<String, String> fields)
            throws UnsupportedEncodingException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
    }

    /** Replaces every "{{name}}" by the submitted field of that name (empty when none was sent). */
    private static String fill(String html, Map<String, String> fields) {
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (int open; (open = html.indexOf("{{", at)) >= 0; ) {
            int close = html.indexOf("}}", open);
            if (close < 0) {
                break;
            }
            String value = fields.get(html.substring(open + 2, close).trim());
            out.append(html, at, open).append(value != null ? escape(value) : "");
            at = close + 2;
        }
        return out.append(html.substring(at)).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One content item: its info frame, then its bytes. */
    private static void item(ByteArrayOutputStream out, int status, String url, String header, byte[] content)
            throws IOException {
        BrokerContentInfo info = new BrokerContentInfo();
        info.status = (byte) status;
        info.name = url;
        info.value = header;
        info.size = content.length;
        out.write(frame("BrokerContentInfo", info));
        out.write(content);
    }

    private static byte[] frame(String key, JceStruct value) throws IOException {
        UniPacket packet = new UniPacket();
        packet.setServantName("Simplified");
        packet.setFuncName("Simplified");
        packet.put(key, value);
        return packet.encode();
    }

    /** GET: the file's bytes, or the part a range header asks for. */
    private void file(HttpExchange exchange) throws IOException {
        File file = fileFor(exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("range");
        System.out.println("get " + exchange.getRequestURI() + (range != null ? " " + range : ""));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", typeOf(file));
        headers.set("Content-Disposition", "attachment; filename=" + file.getName());
        int from = 0;
        int to = data.length - 1;
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, data, from, data.length);
            return;
        }
        String[] ends = range.substring(6).split("-", 2);
        from = Integer.parseInt(ends[0].trim());
        if (ends.length > 1 && ends[1].trim().length() > 0) {
            to = Math.min(to, Integer.parseInt(ends[1].trim()));
        }
        if (from > to) {
            headers.set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        headers.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(exchange, 206, data, from, to - from + 1);
    }

    private static void send(HttpExchange exchange, int code, byte[] data, int from, int length) throws IOException {
        exchange.sendResponseHeaders(code, length > 0 ? length : -1);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, length);
            }
        }
    }

    /** The path of an address ("/" when it names none), without query or fragment. */
    static String pathOf(String url) {
        int scheme = url.indexOf("://");
        int start = scheme >= 0 ? url.indexOf('/', scheme + 3) : url.indexOf('/');
        if (start < 0) {
            return "/";
        }
        String path = url.substring(start).split("[?#]", 2)[0];
        try {
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return path;
        }
    }

    /** The file under www/ that a path names, or null. */
    File fileFor(String path) {
        if (path.contains("..")) {
            return null;
        }
        File file = new File(www, path.endsWith("/") ? path + "index.html" : path);
        if (!file.isFile()) {
            file = new File(www, path + ".html");
        }
        return file.isFile() ? file : null;
    }

    private static boolean isHtml(File file) {
        return file.getName().endsWith(".html") || file.getName().endsWith(".htm");
    }

    private static String typeOf(File file) {
        String name = file.getName();
        return isHtml(file) ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
