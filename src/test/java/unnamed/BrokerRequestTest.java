/*
 * Encodes a RequestContext and a Hashtable into UniPacket frames and reads them back. The first
 * test checks the length prefix, the RequestPacket header read from byte 4, and each context field
 * through ContextReader; the second decodes the header's buffer with a sample table to see the
 * type name stored for the sent table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/** The broker request of a page load: a RequestContext put into a UniPacket frame and read back. */
public class BrokerRequestTest {

    /** Reads the RequestContext tags a proxy needs. */
    static final class ContextReader extends JceStruct {
        long type, ownerId, width, fileSize;
        String cookie, pageUrl, headerBlock, charset, boundary;
        byte[] payload;

        public String getLabel() {
            return "reader";
        }

        /**
         * Each read names the tag number RequestContext writes that field under; the test passes
         * only while these numbers match, so a tag changed on one side must change here too.
         */
        public void readFrom(JceStream in) throws IOException {
            type = in.readLong(0, false);
            cookie = in.readString(4, true);
            ownerId = in.readLong(5, true);
            width = in.readLong(10, false);
            pageUrl = in.readString(21, true);
            headerBlock = in.readString(22, true);
            charset = in.readString(23, false);
            payload = (byte[]) in.readObject((byte) 0, 40, true);
            boundary = in.readString(50, false);
            fileSize = in.readLong(55, false);
        }
    }

    @Test
    public void contextReadsBackFromTheFrame() throws Exception {
        RequestContext ctx = new RequestContext();
        ctx.requestType = 2;
        ctx.cookie = "sess=1";
        ctx.ownerId = 3;
        ctx.screenWidth = 176;
        ctx.url = "http://127.0.0.1:8080/search?q=a";
        ctx.headers = "POST / HTTP/1.1\r\nContent-Length: 3\r\n\r\n";
        ctx.charset = "gbk";
        ctx.payload = new byte[] {'q', '=', 'a'};
        ctx.boundary = "--boundary";
        ctx.fileSize = 300000;
        ctx.ids = new int[] {1, 2};

        UniPacket out = new UniPacket();
        out.setServantName("Simplified");
        out.setFuncName("Simplified");
        out.setRequestId(77);
        out.put("Simplified", ctx);
        byte[] frame = out.encode();
        // Bytes 2 and 3, taken big-endian, hold the whole frame's length: a 300-byte frame would
        // carry 1 and 44 there.
        assertEquals(frame.length, (frame[2] & 255) << 8 | frame[3] & 255);

        RequestPacket header = new RequestPacket();
        // The header starts after the four prefix bytes; version 2 and the request id 77 set above
        // are in it.
        header.readFrom(new JceStream(frame, 4));
        assertEquals(2, header.version);
        assertEquals(77, header.requestId);
        assertEquals("Simplified", header.servantName);
        assertEquals("Simplified", header.funcName);

        UniPacket in = new UniPacket();
        in.decode(frame);
        // get fills the passed ContextReader from the value stored under the name that put used.
        ContextReader back = (ContextReader) in.get(new ContextReader(), "Simplified");
        assertEquals(2, back.type);
        assertEquals("sess=1", back.cookie);
        assertEquals(3, back.ownerId);
        assertEquals(176, back.width);
        assertEquals(ctx.url, back.pageUrl);
        assertEquals(ctx.headers, back.headerBlock);
        assertEquals("gbk", back.charset);
        assertArrayEquals(ctx.payload, back.payload);
        assertEquals("--boundary", back.boundary);
        assertEquals(300000, back.fileSize);
    }

    @Test
    public void tableIsSentWithTheTypesOfItsKeysAndValues() throws Exception {
        Hashtable table = new Hashtable();
        table.put("width", new Integer(176));
        UniPacket out = new UniPacket();
        out.setServantName("Simplified");
        out.setFuncName("Simplified");
        out.put("sizes", table);

        RequestPacket header = new RequestPacket();
        header.readFrom(new JceStream(out.encode(), 4));
        // shape only tells read the expected structure: a table of strings to tables of strings to
        // byte arrays.
        Hashtable shape = new Hashtable();
        Hashtable typed = new Hashtable();
        typed.put("", new byte[0]);
        shape.put("", typed);
        Hashtable data = (Hashtable) new JceStream(header.buffer, 0).read(shape, 0, true);
        // The inner table's key is the type text of the sent table, string keys and int32 values,
        // as put recorded them.
        assertEquals("map<string,int32>", ((Hashtable) data.get("sizes")).keys().nextElement());
    }
}
