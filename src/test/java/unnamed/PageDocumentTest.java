package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A small page document (server layout) turned into elements and a form by BinaryDocumentParser. */
public class PageDocumentTest {

    private static void varint(ByteArrayOutputStream o, int v) {
        if (v >= 128)
            o.write(0x80 | v >> 7);
        o.write(v & 127);
    }

    static byte[] text(int id, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(id);
        o.write(b.length);
        o.write(b);
        return o.toByteArray();
    }

    /** kind, length, then x, y, width, height and the attributes (header: length counts one more). */
    static byte[] element(int kind, int extra, int[] box, byte[][] attrs) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++)
            varint(body, box[i]);
        for (int i = 0; i < attrs.length; i++)
            body.write(attrs[i]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(kind);
        o.write(body.size() + extra);
        o.write(body.toByteArray());
        return o.toByteArray();
    }

    /** The minimal page of the proxy format: title, a line, a link, a GET form with q and go. */
    static byte[] document() throws Exception {
        byte[] formId = {(byte) 0xC9, 1};
        byte[] input = {0x0C, 0x30};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[6]);
        o.write(element(33, 1, new int[] {0, 0, 240, 120}, new byte[][] {{0x0E, 1}, text(155, "Hello")}));
        o.write(element(1, 0, new int[] {2, 0, 150, 16}, new byte[][] {text(155, "First line of text.")}));
        o.write(element(49, 0, new int[] {2, 16, 70, 16}, new byte[][] {
                text(110, "http://127.0.0.1:8080/page2.html"), text(155, "Next page")}));
        o.write(element(2, 0, new int[] {0, 32, 240, 40}, new byte[][] {{0x0C, 33},
                text(110, "http://127.0.0.1:8080/search"), text(125, "get"), formId}));
        o.write(element(3, 0, new int[] {2, 34, 150, 20}, new byte[][] {input, {(byte) 157, 1, 0},
                text(127, "q"), text(160, ""), formId}));
        o.write(element(3, 0, new int[] {156, 34, 60, 20}, new byte[][] {input, {(byte) 157, 1, 7},
                text(127, "go"), text(160, "Search"), formId}));
        return o.toByteArray();
    }

    @Test
    public void smallPageGivesItsElementsAndForm() throws Exception {
        byte[] bytes = document();
        PageSession session = new PageSession();
        session.content = new DataPacket();
        session.content.appendData(bytes);
        new BinaryDocumentParser(session, session.content, false).parse(bytes);
        DataPacket page = session.content;

        assertEquals("Hello", session.title);
        assertEquals(120, page.height);
        assertEquals(5, page.header.size());
        BaseMessage line = (BaseMessage) page.header.get(0);
        assertEquals("First line of text.", line.getAttr((short) 155));
        assertEquals(150, line.getBounds().width);
        BaseMessage link = (BaseMessage) page.header.get(1);
        assertEquals(2, link.intAttribute((short) 12));
        assertEquals("http://127.0.0.1:8080/page2.html", link.getAttr((short) 110));
        assertEquals("Next page", link.getAttr((short) 155));

        assertEquals(1, page.body.size());
        ControlNode form = (ControlNode) page.body.get(0);
        assertEquals(0, form.type);
        assertEquals(1, form.method);
        assertEquals("http://127.0.0.1:8080/search", form.name);
        assertEquals(2, form.items.size());

        InputElement field = (InputElement) page.header.get(3);
        assertEquals(0, field.type);
        assertEquals("q", field.subject);
        assertEquals("", field.content);
        assertSame(form, field.codec);
        InputElement submit = (InputElement) page.header.get(4);
        assertEquals(7, submit.type);
        assertEquals("go", submit.subject);
        assertEquals("Search", submit.content);
        assertEquals(156, submit.x);
        assertTrue(form.items.contains(field) && form.items.contains(submit));
    }
}
