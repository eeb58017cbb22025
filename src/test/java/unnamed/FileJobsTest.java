package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs that use the phone's files (JSR-75): downloads and the download manager, saving an image or a
 * page, opening a saved page, uploading a file, the splash image. The tests run in name order and
 * build on each other: 34 manages the download of 33, 36 opens the page that 35 saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest {
    /** The memory card root e/ of the phone's file system. */
    private static File card;

    @BeforeClass
    public static void start() throws Exception {
        // the phone's file system lies under ${user.home}/.microemulator/filesystem: a fresh one
        File home = Files.createTempDirectory("phone").toFile();
        // The phone's file root lies under user.home, so this is set before the phone starts, and
        // files from earlier runs do not show.
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem/e");
        // The card folder must exist to be listed as the root e/.
        card.mkdirs();
        Browser.start();
        Browser.waitForPage("Stand-in home");
    }

    private static Object field(Object o, String name) throws Exception {
        // The search walks up the superclasses and throws only when the class that lacks the field
        // is the last one up.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static DownloadScreen saveDialog() throws Exception {
        return (DownloadScreen) field(Browser.tabs, "downloadScreen");
    }

    /** Moves the focus with DOWN to the link or image whose address ends with end. */
    private static void focusLink(String end) throws Exception {
        // Gives up after 10 DOWN presses.
        for (int i = 0; i < 10; i++) {
            ObjectInfo o = Browser.page().view.getFocusedInfo();
            // For kind 2 the address is taken from src, for other kinds from url.
            if (o != null && (o.kind == 2 ? o.src : o.url).endsWith(end)) {
                return;
            }
            Browser.key(Browser.DOWN);
        }
        throw new AssertionError("no link to " + end);
    }

    /** Moves the file browser's cursor to name and chooses it with the left soft key. */
    private static void pick(FileBrowser files, String name) throws Exception {
        // The cursor is an index into entries; the loop is bounded only by the test timeout.
        while (!name.equals(((java.util.Vector) field(files, "entries")).elementAt((Integer) field(files, "cursor")))) {
            Browser.key(Browser.DOWN);
        }
        Browser.key(Browser.SOFT_LEFT);
    }

    /**
     * In the save dialog showing name: Path ▸ the folder browser, the root e/ chosen, then Save (OK
     * on the short panel of images and the splash).
     */
    private static void saveInCard(String name) throws Exception {
        Browser.waitFor(() -> saveDialog() != null);
        assertEquals(name, field(saveDialog(), "fileName"));
        // Modes 1 and 5 use the short panel, where Path lies below the focus; on the long form it
        // lies above.
        boolean panel = saveDialog().mode == 1 || saveDialog().mode == 5;
        Browser.key(panel ? Browser.DOWN : Browser.UP);
        Browser.key(Browser.FIRE);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof FileBrowser);
        FileBrowser folders = (FileBrowser) Browser.canvas.getCurrentWidget();
        // The back key goes up one folder at a time until currentPath is the root "".
        while (!"".equals(field(folders, "currentPath"))) {
            Browser.key(-11); // the back key: to the parent folder
        }
        pick(folders, "e/");
        // Choosing the folder goes back to the save dialog on the tab canvas.
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        if (panel) {
            Browser.key(Browser.SOFT_LEFT);
        } else {
            Browser.key(Browser.DOWN);
            Browser.key(Browser.FIRE);
        }
    }

    private static DownloadFile task() {
        return (DownloadFile) DownloadManagerScreen.downloadTasks.elementAt(0);
    }

    private static int fetches(String path) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(new File("target/stand-in-test.log").toPath())) {
            n += line.equals("get " + path) ? 1 : 0;
        }
        return n;
    }

    /** A task as the save dialog gives it to the download manager: url saved as name in e/, size if known (else 0). */
    private static DownloadFile download(String url, String name, int size) {
        DownloadFile d = new DownloadFile();
        d.url = url;
        d.fileName = name;
        d.rootUrl = "file:///e/";
        d.totalBytes = size;
        return d;
    }

    /** Adds the tasks to the download manager on the phone's event thread, as Save in the dialog does. */
    private static void addDownloads(final DownloadFile... tasks) throws Exception {
        final boolean[] ran = new boolean[1];
        // Tasks are added on the event thread, and the test waits until that has run.
        Display.getDisplay(Browser.canvas.getMidlet()).callSerially(() -> {
            for (DownloadFile d : tasks) {
                Browser.tabs.browser.addDownload(d);
            }
            ran[0] = true;
        });
        Browser.waitFor(() -> ran[0]);
    }

    private static void selectFinishedTask() throws Exception {
        // 3 marks a finished task; DOWN moves the selection until one is reached.
        while (DownloadManagerScreen.currentStatus() != 3) {
            Browser.key(Browser.DOWN);
        }
    }

    /** Job 15: FIRE on a file field opens the file list; the chosen file is sent with the form. */
    @Test(timeout = 60000)
    public void j15_aChosenFileIsUploadedThroughTheForm() throws Exception {
        // "twelve bytes" is 12 bytes in UTF-8, the count the page reports back.
        Files.write(new File(card, "upload.txt").toPath(), "twelve bytes".getBytes("UTF-8"));
        Browser.tabs.browser.openUrl(Browser.proxy + "upload.html", false);
        Browser.waitForPage("File:");
        while (!(((PageState) field(Browser.page().view, "state")).currentItem instanceof InputElement)) {
            Browser.key(Browser.DOWN);
        }
        Browser.key(Browser.FIRE);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof FileBrowser);
        FileBrowser files = (FileBrowser) Browser.canvas.getCurrentWidget();
        pick(files, "e/");
        pick(files, "upload.txt");
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() == Browser.tabs);
        Browser.key(Browser.DOWN);
        // DOWN and FIRE after the file is chosen send the form.
        Browser.key(Browser.FIRE);
        Browser.waitForPage("Received upload.txt (12 bytes)");
        Browser.command(53, -1);
    }

    /** Job 32: Tools, Save image on the focused image writes its bytes to the chosen folder. */
    @Test(timeout = 60000)
    public void j32_theFocusedImageIsSavedToAFile() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
        focusLink("image.png");
        // Tools, Save image.
        Browser.menu(108, 111);
        saveInCard("image.png");
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/image.png").toPath()),
            Files.readAllBytes(new File(card, "image.png").toPath()));
        Browser.command(53, -1);
    }

    /** Job 33: a link whose answer is a file opens the save dialog; Save puts the file in the chosen folder. */
    @Test(timeout = 60000)
    public void j33_aFileAnswerIsDownloadedToTheChosenFolder() throws Exception {
        // No page is opened here: the link is looked for on the page shown when j32 ends.
        focusLink("files/notes.txt");
        Browser.key(Browser.FIRE);
        saveInCard("notes.txt");
        // Save switches the selected tab to the download manager.
        Browser.waitFor(() -> Browser.tabs.getSelected() instanceof DownloadManagerScreen);
        Browser.waitFor(() -> task().status == 3);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/files/notes.txt").toPath()),
            Files.readAllBytes(new File(card, "notes.txt").toPath()));
    }

    /** Job 34: in the download manager the finished task is renamed, downloaded again, and deleted with its file. */
    @Test(timeout = 60000)
    public void j34_aTaskIsRenamedFetchedAgainAndDeletedWithItsFile() throws Exception {
        Browser.command(190, -1);
        selectFinishedTask();
        Browser.menu(188);
        ((TextBox) Browser.shown()).setString("renamed.txt");
        Browser.choose(Strings.get("qtj_game_ok"));
        assertEquals("renamed.txt", task().fileName);
        // Renaming the task renames its file on the card too.
        assertTrue(new File(card, "renamed.txt").exists());
        assertFalse(new File(card, "notes.txt").exists());

        // The count before is kept, so the wait below sees a new fetch and not an earlier one.
        int before = fetches("/files/notes.txt");
        selectFinishedTask();
        Browser.menu(173);
        Browser.key(Browser.SOFT_LEFT);
        Browser.waitFor(() -> fetches("/files/notes.txt") > before && task().status == 3);
        // 218 is the length of notes.txt, so the file holds one copy of it, not two.
        assertEquals(218, new File(card, "renamed.txt").length());

        selectFinishedTask();
        Browser.menu(172);
        Browser.key(Browser.FIRE); // ticks "also delete the file"
        Browser.key(Browser.SOFT_LEFT);
        // Deleting the only task leaves the list empty.
        assertEquals(0, DownloadManagerScreen.downloadTasks.size());
        assertFalse(new File(card, "renamed.txt").exists());
    }

    /**
     * Job 34: a file longer than a page of the answer is written whole; a file saved while it runs,
     * its size not yet known, waits and is fetched when the first one ends; both by the manager
     * opened again after its tab was closed.
     */
    @Test(timeout = 60000)
    public void j34_longFileAndOneQueuedBehindItAreBothFetchedWhole() throws Exception {
        Browser.waitFor(() -> Browser.tabs.getSelected() instanceof DownloadManagerScreen);
        // The manager's tab is closed first; adding downloads then opens the manager again.
        Browser.command(53, -1); // Close
        final DownloadFile book = download(Browser.proxy + "files/book.txt", "book.txt", 34400);
        // Size 0: not yet known when the task is added.
        final DownloadFile notes = download(Browser.proxy + "files/notes.txt", "queued.txt", 0);
        addDownloads(book, notes);
        // The queued task finishes only after the first one, once it has been fetched.
        Browser.waitFor(() -> book.status == 3 && notes.status == 3);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/files/book.txt").toPath()),
            Files.readAllBytes(new File(card, "book.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/files/notes.txt").toPath()),
            Files.readAllBytes(new File(card, "queued.txt").toPath()));
        // The count ends at the real length even though the size was given as 0.
        assertEquals(218, notes.downloadBytes);
    }

    /**
     * Job 34: Continue on a download paused halfway writes the rest after the bytes it has; from a
     * server that answers the range with the whole file, the file and its count start over.
     */
    @Test(timeout = 60000)
    public void j34_pausedDownloadIsContinuedToTheWholeFile() throws Exception {
        continued(Browser.proxy + "files/notes.txt", "continued.txt");
        final byte[] notes = Files.readAllBytes(new File("stubs/www/files/notes.txt").toPath());
        // Port 0 takes any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, notes.length); // any range header is not heeded
            exchange.getResponseBody().write(notes);
            exchange.close();
        });
        server.start();
        try {
            continued("http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt", "resumed.txt");
        } finally {
            // Stopped in finally, so a failing continue does not leave the server running.
            server.stop(0);
        }
    }

    /** Continue on the task of url (notes.txt) paused after its first 100 bytes in name; then name holds notes.txt. */
    private static void continued(String url, String name) throws Exception {
        byte[] notes = Files.readAllBytes(new File("stubs/www/files/notes.txt").toPath());
        // The card file and the task both stand at the first 100 bytes, and the task is paused.
        Files.write(new File(card, name).toPath(), java.util.Arrays.copyOf(notes, 100));
        final DownloadFile task = download(url, name, notes.length);
        task.downloadBytes = 100;
        task.status = 2;
        addDownloads(task);
        // 2 marks a paused task; DOWN moves the selection until the paused one is reached.
        while (DownloadManagerScreen.currentStatus() != 2) {
            Browser.key(Browser.DOWN);
        }
        // Continue.
        Browser.menu(181);
        Browser.waitFor(() -> task.status == 3);
        // From the server that sends the whole file the count must end at its length, not at 100
        // plus it, and the file must not hold the first 100 bytes twice.
        assertEquals(notes.length, task.downloadBytes);
        assertArrayEquals(notes, Files.readAllBytes(new File(card, name).toPath()));
    }

    /** Job 35: Download page keeps the page's document in "<title>_<file name>.rob" in the chosen folder. */
    @Test(timeout = 60000)
    public void j35_aPageIsSavedForReadingOffline() throws Exception {
        Browser.tabs.browser.openUrl(Browser.proxy + "page2.html", false);
        Browser.waitForPage("A second page");
        byte[] page = Browser.page().view.getPageData();
        Browser.command(160, -1);
        // The name is the page title, "_", and the file name of its address.
        saveInCard("Second page_page2.html");
        byte[] saved = Files.readAllBytes(new File(card, "Second page_page2.html.rob").toPath());
        // Eight header bytes: the last two hold the page length, high byte first, so a 300-byte
        // page gives 1 and 44.
        assertArrayEquals(new byte[] {1, 47, 10, -4, 0, 0, (byte) (page.length >> 8), (byte) page.length},
            java.util.Arrays.copyOf(saved, 8));
        // The rest of the file is the page data unchanged.
        assertArrayEquals(page, java.util.Arrays.copyOfRange(saved, 8, saved.length));
        Browser.command(53, -1);
    }

    /** Job 36: Open, Saved pages lists the files; the page saved by job 35 opens in the window. */
    @Test(timeout = 60000)
    public void j36_aSavedPageIsOpenedFromItsFile() throws Exception {
        Browser.command(36, -1);
        // Open, Saved pages.
        Browser.menu(3, 162);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof FileBrowser);
        FileBrowser files = (FileBrowser) Browser.canvas.getCurrentWidget();
        pick(files, "e/");
        pick(files, "Second page_page2.html.rob");
        Browser.waitForPage("A second page");
        // The title comes back from the saved file.
        assertEquals("Second page", Browser.page().view.getTitle());
    }

    /**
     * Job 37: Settings, Splash image: the splash sent with the start page is kept as the default,
     * saved to a file, then the default one is restored.
     */
    @Test(timeout = 60000)
    public void j37_theReceivedSplashIsKeptSavedAndTheDefaultRestored() throws Exception {
        byte[] splash = Files.readAllBytes(new File("stubs/www/splash.png").toPath());
        // Keep as default: the splash is stored in db3 byte for byte.
        Browser.menu(69, 152, 153);
        assertArrayEquals(splash, RecordCache.getDb3Instance().getRecordPayload(65554));
        // Save to file.
        Browser.menu(69, 152, 154);
        saveInCard("splash.png");
        assertArrayEquals(splash, Files.readAllBytes(new File(card, "splash.png").toPath()));

        // Restore the default: the kept splash record is removed.
        Browser.menu(69, 152, 155);
        assertFalse(RecordCache.getDb3Instance().hasRecord(65554));
    }

    /** Job 36: the card's folder listed down to its last file, then the back key: the root shows from its top. */
    @Test(timeout = 60000)
    public void j38_theRootFolderIsListedFromItsTopAfterALongFolder() throws Exception {
        for (int i = 0; i < 30; i++) {
            // 30 empty files make the card folder longer than one screen.
            Files.write(new File(card, "page" + i + ".rob").toPath(), new byte[0]);
        }
        Browser.command(36, -1);
        Browser.menu(3, 162);
        Browser.waitFor(() -> Browser.canvas.getCurrentWidget() instanceof FileBrowser);
        FileBrowser files = (FileBrowser) Browser.canvas.getCurrentWidget();
        while (!"".equals(field(files, "currentPath"))) {
            Browser.key(-11);
        }
        pick(files, "e/");
        Browser.key('6'); // the last file
        Browser.key(-11);
        Browser.assertSoon("", () -> field(files, "currentPath"));
        // The scroll of the long folder is not carried over to the root.
        assertEquals(0, field(files, "scrollTop"));
    }
}
