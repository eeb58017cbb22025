package unnamed;

import static org.junit.Assert.assertTrue;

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
}
