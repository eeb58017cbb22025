package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A broker answer (transfer header, one content item) read by CacheEntry, whole and in pieces. */
public class BrokerResponseTest {
    private static final byte[] PAGE = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();

    private static byte[] frame(String key, Action value) throws Exception {
        UniPacket p = new UniPacket();
        p.setServantName("Simplified");
        p.setFuncName("Simplified");
        p.put(key, value);
        return p.encode();
    }

    private static byte[] answer() throws Exception {
        BrokerContentInfo info = new BrokerContentInfo();
        info.status = 0;
        info.name = "http://127.0.0.1:8080/";
        info.value = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nCurUrl: http://127.0.0.1:8080/index.html\r\n";
        info.size = PAGE.length;
        byte[] item = frame("BrokerContentInfo", info);
        BrokerTransferResponse head = new BrokerTransferResponse();
        head.sessionId = item.length + PAGE.length;
        head.resultMessage = "sess=1";
        head.redirectUrl = "utf-8";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame("BrokerTransferResponse", head));
        out.write(item);
        out.write(PAGE);
        return out.toByteArray();
    }

    /** Feeds the answer in pieces of the given size; returns the page bytes the request received. */
    private static byte[] read(HttpRequest request, int piece) throws Exception {
        byte[] all = answer();
        CacheEntry entry = new CacheEntry();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (int at = 0; at < all.length; at += piece) {
            int n = Math.min(piece, all.length - at);
            Object[] ready = entry.readChunk(request, all, at, n, at + n < all.length);
            if (ready.length > 0)
                page.write(((HttpRequest) ready[ready.length - 1]).awaitResponse());
        }
        assertEquals("sess=1", entry.response.resultMessage);
        assertEquals("utf-8", entry.response.redirectUrl);
        return page.toByteArray();
    }

    @Test
    public void wholeAnswer() throws Exception {
        HttpRequest request = new HttpRequest(55, "http://127.0.0.1:8080/", null);
        assertArrayEquals(PAGE, read(request, Integer.MAX_VALUE / 2));
        assertEquals("http://127.0.0.1:8080/index.html", request.label);
        assertEquals("text/html", request.getHeader("Content-Type"));
    }

    @Test
    public void answerInSmallPieces() throws Exception {
        HttpRequest request = new HttpRequest(55, "http://127.0.0.1:8080/", null);
        assertArrayEquals(PAGE, read(request, 7));
        assertEquals("http://127.0.0.1:8080/index.html", request.label);
    }
}
