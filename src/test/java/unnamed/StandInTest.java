package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Pages, a form and a ranged download through the program's own request path (PageController,
 * NetworkManager, HttpCommunicator, RequestListener, CacheEntry, parser), answered by the stand-in
 * proxy (stubs/) from the files in stubs/www.
 */
public class StandInTest {
    private String base;
    private BrowserTabsCanvas tabs;
    private BrowserPage page;

    @Before
    public void openTab() throws Exception {
        Phone.start();
        base = StandInProxy.start();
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

    private void key(int code, int action) {
        MessageEvent e = new MessageEvent(257);
        e.wParam = code;
        e.lParam = action;
        tabs.onKeyAction(e);
    }

    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 200 && !page.view.getPageText().startsWith(text); i++)
            Thread.sleep(50);
        assertTrue(page.view.getPageText(), page.view.getPageText().startsWith(text));
    }

    @Test(timeout = 30000)
    public void pageComesWithItsTitleAndLink() throws Exception {
        page.view.loadUrl(base + "index.html");
        waitFor("Stand-in home");
        assertEquals("Stand-in home", page.getTitle());
        key(-2, 6);
        assertEquals(base + "page2.html", page.view.getFocusedInfo().name);
    }

    @Test(timeout = 30000)
    public void submittedFormGivesThePageComputedFromTheField() throws Exception {
        AppConfig2.startPageSet = false;
        page.view.loadUrl(base + "form.html");
        waitFor("Search:");
        key(-2, 6);
        key(-5, 8);
        assertEquals(103, page.view.mode);
        key('a', -1);
        key('b', -1);
        key(-5, 8);
        key(-2, 6);
        assertEquals("Search", page.view.getFocusedInfo().text);
        key(-5, 8);
        waitFor("You searched for: ab");
        assertEquals("Search: ab", page.getTitle());
    }

    /** Collects what the communicator delivers for downloads (handler "3", as the download manager). */
    static final class Download implements ResponseHandler {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpRequest done;

        /** A body this small comes in one piece, at its end. */
        public synchronized void handleResponse(HttpRequest r) {
            byte[] b = r.awaitResponse();
            bytes.write(b, 0, b.length);
            done = r;
        }

        public void handleItems(int id, HttpRequest request, Vector items) {
        }

        public void handleText(int id, HttpRequest request, String text) {
        }
    }

    @Test(timeout = 30000)
    public void rangedDownloadGetsThatPartOfTheFile() throws Exception {
        Download download = new Download();
        HttpCommunicator.getInstance().notifyListener((byte) 3, download);
        HttpRequest r = new HttpRequest(56, base + "files/notes.txt", null);
        r.requestId = "1";
        r.setHeader("range", "bytes=10-29");
        HttpCommunicator.getInstance().sendRequest(r);
        for (int i = 0; i < 200 && download.done == null; i++)
            Thread.sleep(50);
        byte[] file = Files.readAllBytes(Paths.get("stubs/www/files/notes.txt"));
        assertEquals(206, r.responseCode);
        assertEquals("bytes 10-29/" + file.length, r.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 10, 30), download.bytes.toByteArray());
    }
}
