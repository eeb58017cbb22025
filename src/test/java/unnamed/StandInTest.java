package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A form and a ranged download through the program's own request path (PageController,
 * NetworkManager, HttpCommunicator, RequestListener, CacheEntry, parser), answered by the stand-in
 * proxy (stubs/) from the files in stubs/www. (The other page jobs: PageJobsTest.)
 */
public class StandInTest {
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    /**
     * A field typed in place (not in the phone's text box) is sent with a GET form; a multi-tap letter
     * is fixed by a pause, so the same key then starts the next letter.
     */
    @Test(timeout = 30000)
    public void submittedFormGivesThePageComputedFromTheField() throws Exception {
        // False makes the field edit in place, not in the phone's text box.
        AppConfig.directInput = false;
        Browser.tabs.browser.openUrl(Browser.proxy + "form.html", false);
        Browser.waitForPage("Search:");
        BrowserPage page = Browser.page();
        Browser.key(Browser.DOWN);
        Browser.key(Browser.FIRE);
        // FIRE changes the view's mode. The wait keeps the digits from arriving first.
        Browser.waitFor(() -> page.view.mode == 103);
        // Two presses of 2 give "b". The pause fixes it, the next 2 starts "a", and the second
        // pause fixes that: "ba".
        Browser.key('2');
        Browser.key('2');
        Thread.sleep(2500);
        Browser.key('2');
        Thread.sleep(2500);
        Browser.key(Browser.FIRE);
        Browser.key(Browser.DOWN);
        // The wait makes sure FIRE lands on the Search button, not the field.
        Browser.waitFor(() -> "Search".equals(page.view.getFocusedInfo().text));
        Browser.key(Browser.FIRE);
        Browser.waitForPage("You searched for: ba");
        assertEquals("Search: ba", page.getTitle());
    }

    /** Collects what the communicator delivers for downloads (handler "3", as the download manager). */
    static final class Download implements ResponseHandler {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpRequest done;

        /** A body this small comes in one piece, at its end. */
        public synchronized void handleResponse(HttpRequest r) {
            byte[] b = r.takeResponse();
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
        // Handler byte 3 is the one the download manager uses, so responses for this request come
        // here.
        HttpCommunicator.getInstance().addHandler((byte) 3, download);
        HttpRequest r = new HttpRequest(56, Browser.proxy + "files/notes.txt", null);
        r.requestId = "1";
        // The range is inclusive, so bytes 10 to 29 are 20 bytes, the same as copyOfRange(file,
        // 10, 30). Content-Range reports the full length.
        r.setHeader("range", "bytes=10-29");
        HttpCommunicator.getInstance().sendRequest(r);
        // Polls for at most 200 × 50 ms = 10 s. The asserts run even if nothing came.
        for (int i = 0; i < 200 && download.done == null; i++)
            Thread.sleep(50);
        byte[] file = Files.readAllBytes(Paths.get("stubs/www/files/notes.txt"));
        assertEquals(206, r.responseCode);
        assertEquals("bytes 10-29/" + file.length, r.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 10, 30), download.bytes.toByteArray());
    }
}
