/*
 * Saves three download tasks through DownloadManagerScreen.saveTasks, clears the static list, and
 * checks what containsUrl brings back: the tasks with their names, urls, statuses and byte counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The download task list kept in db3 by DownloadManagerScreen. */
public class DownloadTasksTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static DownloadFile task(String name, String url, int status) {
        DownloadFile f = new DownloadFile();
        f.fileName = name;
        f.url = url;
        f.status = status;
        // 100 of 400 bytes lets the test see that partial progress survives the save.
        f.downloadBytes = 100;
        f.totalBytes = 400;
        return f;
    }

    @Test(timeout = 20000)
    public void savedTasksAreLoadedOnTheNextStart() {
        Vector tasks = new Vector();
        // An entry with status -1 and an empty url is not among the loaded tasks: two of the three
        // come back.
        tasks.addElement(task("header", "", -1));
        tasks.addElement(task("a.mp3", "http://a.example/a.mp3", 1));
        tasks.addElement(task("b.jar", "http://a.example/b.jar", 3));
        DownloadManagerScreen.downloadTasks = tasks;
        DownloadManagerScreen.saveTasks();

        // After the list is cleared, the call to containsUrl leaves downloadTasks refilled from
        // the saved data, which the lines after read.
        DownloadManagerScreen.downloadTasks = null;
        assertEquals(true, DownloadManagerScreen.containsUrl("http://a.example/b.jar"));
        Vector back = DownloadManagerScreen.downloadTasks;
        assertEquals(2, back.size());
        DownloadFile a = (DownloadFile) back.elementAt(0);
        assertEquals("a.mp3", a.fileName);
        assertEquals("http://a.example/a.mp3", a.url);
        assertEquals(2, a.status); // a running download comes back paused
        assertEquals(100, a.downloadBytes);
        assertEquals(400, a.totalBytes);
        assertEquals(3, ((DownloadFile) back.elementAt(1)).status);
    }
}
