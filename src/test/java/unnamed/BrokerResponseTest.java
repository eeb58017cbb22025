/*
 * Builds broker answers byte by byte and checks that CacheEntry.readChunk turns them back into
 * page bytes and headers. An answer is one framed BrokerTransferResponse followed, for each part,
 * by a framed BrokerContentInfo and that part's bytes. read feeds such an answer to a fresh
 * CacheEntry in slices and gathers what each returned request holds, for whole, sliced and
 * two-item answers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A broker answer (transfer header, content items) read by CacheEntry, whole and in pieces. */
public class BrokerResponseTest {
    private static final byte[] PAGE = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();

    /**
     * Encodes value under key as one UniPacket, the same framing for the transfer header and for
     * each item header.
     */
    private static byte[] frame(String key, JceStruct value) throws Exception {
        UniPacket p = new UniPacket();
        p.setServantName("Simplified");
        p.setFuncName("Simplified");
        p.put(key, value);
        return p.encode();
    }

    /** The answer with one text item for each of the given parts. */
    private static byte[] answer(byte[]... parts) throws Exception {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            BrokerContentInfo info = new BrokerContentInfo();
            info.status = 0;
            info.name = "http://127.0.0.1:8080/";
            info.value = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nCurUrl: http://127.0.0.1:8080/index.html\r\n";
            // size tells the reader how many raw bytes follow this item's frame before the next
            // frame starts.
            info.size = part.length;
            items.write(frame("BrokerContentInfo", info));
            items.write(part);
        }
        BrokerTransferResponse head = new BrokerTransferResponse();
        // bodyLength counts every item frame and part byte written after the header frame, not the
        // header frame itself.
        head.bodyLength = items.size();
        head.cookie = "sess=1";
        head.charset = "utf-8";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame("BrokerTransferResponse", head));
        items.writeTo(out);
        return out.toByteArray();
    }

    /** Feeds the answer in pieces of the given size; returns the page bytes the request received. */
    private static byte[] read(HttpRequest request, int piece, byte[]... parts) throws Exception {
        byte[] all = answer(parts);
        CacheEntry entry = new CacheEntry();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (int at = 0; at < all.length; at += piece) {
            int n = Math.min(piece, all.length - at);
            // The last argument says more bytes follow; for a 20-byte answer in pieces of 7 the
            // calls get (0, 7, true), (7, 7, true) and (14, 6, false).
            Object[] ready = entry.readChunk(request, all, at, n, at + n < all.length);
            if (ready.length > 0)
                page.write(((HttpRequest) ready[ready.length - 1]).takeResponse());
        }
        // Cookie and charset come from the transfer header, so they must be kept whether it
        // arrived whole or split.
        assertEquals("sess=1", entry.response.cookie);
        assertEquals("utf-8", entry.response.charset);
        return page.toByteArray();
    }

    @Test
    public void wholeAnswer() throws Exception {
        HttpRequest request = new HttpRequest(55, "http://127.0.0.1:8080/", null);
        // Half of Integer.MAX_VALUE as the piece size hands the whole answer over in one call,
        // with the more flag false.
        assertArrayEquals(PAGE, read(request, Integer.MAX_VALUE / 2, PAGE));
        assertEquals("http://127.0.0.1:8080/index.html", request.label);
        assertEquals("text/html", request.getHeader("Content-Type"));
    }

    @Test
    public void answerInSmallPieces() throws Exception {
        HttpRequest request = new HttpRequest(55, "http://127.0.0.1:8080/", null);
        assertArrayEquals(PAGE, read(request, 7, PAGE));
        assertEquals("http://127.0.0.1:8080/index.html", request.label);
    }

    @Test
    public void twoTextItemsInARow() throws Exception {
        byte[] more = "second part".getBytes();
        // The text of the two items is expected back joined with nothing between.
        byte[] both = (new String(PAGE) + "second part").getBytes();
        assertArrayEquals(both, read(new HttpRequest(55, "http://127.0.0.1:8080/", null),
                Integer.MAX_VALUE / 2, PAGE, more));
        assertArrayEquals(both, read(new HttpRequest(55, "http://127.0.0.1:8080/", null), 7, PAGE, more));
    }
}
