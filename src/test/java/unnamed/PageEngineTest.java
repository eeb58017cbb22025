package unnamed;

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
    private static final String LINK = "http://127.0.0.1:8080/page2.html";
    private BrowserTabsCanvas tabs;
    private BrowserPage page;

    private static void varint(ByteArrayOutputStream o, int v) {
        if (v >= 128)
            o.write(0x80 | v >> 7);
        o.write(v & 127);
    }

    private static byte[] text(int id, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(id);
        o.write(b.length);
        o.write(b);
        return o.toByteArray();
    }

    private static byte[] element(int kind, int extra, int[] box, byte[][] attrs) throws Exception {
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

    /** The minimal page of the proxy format: title, two lines, a link, a GET form with q and go. */
    private static byte[] firstPage() throws Exception {
        byte[] formId = {(byte) 0xC9, 1};
        byte[] input = {0x0C, 0x30};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[6]);
        o.write(element(33, 1, new int[] {0, 0, 240, 120}, new byte[][] {{0x0E, 1}, text(155, "Hello")}));
        o.write(element(1, 0, new int[] {2, 0, 150, 16}, new byte[][] {text(155, "First line of text.")}));
        o.write(element(1, 0, new int[] {2, 16, 90, 16}, new byte[][] {text(155, "Second line.")}));
        o.write(element(49, 0, new int[] {2, 32, 70, 16}, new byte[][] {text(110, LINK), text(155, "Next page")}));
        o.write(element(2, 0, new int[] {0, 48, 240, 40}, new byte[][] {{0x0C, 33},
                text(110, "http://127.0.0.1:8080/search"), text(125, "get"), formId}));
        o.write(element(3, 0, new int[] {2, 50, 150, 20}, new byte[][] {input, {(byte) 157, 1, 0},
                text(127, "q"), text(160, ""), formId}));
        o.write(element(3, 0, new int[] {156, 50, 60, 20}, new byte[][] {input, {(byte) 157, 1, 7},
                text(127, "go"), text(160, "Search"), formId}));
        return o.toByteArray();
    }

    @Before
    public void openTab() {
        Phone.start();
        HttpCommunicator hc = App.getInstance().httpCommunicator;
        if (!HttpCommunicator.isActive(hc))
            hc.startWorkers();
        DeviceUtil.setState(0);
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
        page.view.loadData(firstPage(), FIRST);
        Image image = Image.createImage(240, 120);
        Graphics g = image.getGraphics();
        page.paint(g);
        int[] colors = SessionManager.getPainter().palette;
        assertTrue(has(image, 2, 0, 150, 16, colors[1]));
        assertTrue(has(image, 2, 32, 70, 16, colors[2]));
        assertTrue(!has(image, 2, 32, 70, 16, colors[1]));
        assertTrue(!has(image, 160, 0, 80, 48, colors[1]) && !has(image, 160, 0, 80, 48, colors[2]));
    }
}
