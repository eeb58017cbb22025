package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A page tab (BrowserPage with its PageController) draws document bytes as the proxy sends them
 * where their layout puts them. (Following links, forms and going back through the whole program:
 * PageJobsTest and StandInTest.)
 */
public class PageEngineTest {
    private static final String FIRST = "http://127.0.0.1:8080/";
    private BrowserTabsCanvas tabs;
    private BrowserPage page;

    @Before
    public void openTab() {
        Phone.start();
        HttpCommunicator hc = App.getInstance().httpCommunicator;
        if (!HttpCommunicator.isActive(hc))
            hc.startWorkers();
        DeviceUtil.setSkin(0);
        AppContext canvas = AppContext.getInstance();
        BrowserMain browser = new BrowserMain(canvas);
        tabs = new BrowserTabsCanvas(canvas);
        tabs.browser = browser;
        browser.pageList = tabs;
        page = new BrowserPage("page", browser);
        tabs.setSelected(tabs.addItem(page));
    }

    private static boolean has(Image image, int x, int y, int w, int h, int color) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == (color & 0xFFFFFF))
                return true;
        return false;
    }

    @Test(timeout = 20000)
    public void pageIsDrawnWhereTheLayoutPutsItsTextAndLink() throws Exception {
        page.view.loadData(PageDocumentTest.document(), FIRST);
        Image image = Image.createImage(240, 120);
        Graphics g = image.getGraphics();
        page.paint(g);
        int[] colors = SessionManager.getPainter().palette;
        assertTrue(has(image, 2, 0, 150, 16, colors[1]));
        assertTrue(has(image, 2, 16, 70, 16, colors[2]));
        assertTrue(!has(image, 2, 16, 70, 16, colors[1]));
        assertTrue(!has(image, 160, 0, 80, 32, colors[1]) && !has(image, 160, 0, 80, 32, colors[2]));
    }

    /** A page of the given encoding (14) with the given elements after its header. */
    private static byte[] document(int encoding, byte[][] elements) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[6]);
        o.write(PageDocumentTest.element(33, 1, new int[] {0, 0, 240, 120},
                new byte[][] {{0x0E, (byte) encoding}, PageDocumentTest.text(155, "T")}));
        for (int i = 0; i < elements.length; i++)
            o.write(elements[i]);
        return o.toByteArray();
    }

    /** A submit link (12 = 99) naming a password: a page without the name index (encoding 3) has no login fields. */
    @Test(timeout = 20000)
    public void submitLinkOnAPageWithoutNameIndexGivesNoLoginFields() throws Exception {
        page.view.loadData(document(3, new byte[][] {PageDocumentTest.element(1, 0, new int[] {2, 0, 150, 16},
                new byte[][] {{0x0C, 99}, PageDocumentTest.text(127, "password"), PageDocumentTest.text(160, "$pwd"),
                        PageDocumentTest.text(155, "Sign in")})}), FIRST);
        String[] login = page.view.getCredentials();
        assertNull(login[0]);
        assertNull(login[1]);
    }

    /** Caret left from a line into a text whose last part has no text lands at the end of the part before. */
    @Test(timeout = 20000)
    public void caretMovesBackOverAnEmptyLastPart() throws Exception {
        byte[] part = PageDocumentTest.element(1, 0, new int[] {2, 0, 20, 16}, new byte[][] {PageDocumentTest.text(155, "ab")});
        byte[] empty = PageDocumentTest.element(1, 0, new int[] {22, 0, 20, 16}, new byte[0][]);
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        parts.write(13);
        parts.write(part.length + empty.length);
        parts.write(part);
        parts.write(empty);
        page.view.loadData(document(1, new byte[][] {
                PageDocumentTest.element(1, 0, new int[] {2, 0, 150, 16}, new byte[][] {parts.toByteArray()}),
                PageDocumentTest.element(1, 0, new int[] {2, 16, 150, 16}, new byte[][] {PageDocumentTest.text(155, "cd")})}), FIRST);
        page.view.restoreCursor();
        for (int i = 0; i < 4; i++)
            page.view.moveCursorRight(); // past "ab" and the empty part, to the start of "cd"
        page.view.saveCursor();
        page.view.moveCursorLeft();
        page.view.moveCursorLeft();
        assertEquals("b\n", page.view.getSelectedText());
    }
}
