package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Task list of the download manager. Its rows are DownloadFiles: a header with status -1 over the
 * unfinished tasks and one with status -2 over the finished ones (status 3), the header's flags
 * holding the task count; a group's tasks are listed only while the group is open.
 */
public final class ItemList extends BaseList {
    public static boolean topGroupOpen = true;
    public static boolean bottomGroupOpen = true;
    public int contentHeight;
    private DownloadManagerScreen page;

    public ItemList(DownloadManagerScreen page) {
        super(new Vector(), page, "");
        this.page = page;
        // the page paints the shared list at once, possibly before setViewport sizes it
        bounds = new Rect();
        setItems(DownloadManagerScreen.downloadTasks);
    }

    /** Rebuilds the rows from the task list. */
    public void setItems(Vector tasks) {
        // The header rows are new objects on each rebuild, so the selection is kept by index only.
        items.removeAllElements();
        addGroup(tasks, -1, topGroupOpen);
        addGroup(tasks, -2, bottomGroupOpen);
        contentHeight = items.size() * itemHeight;
    }

    private void addGroup(Vector tasks, int header, boolean open) {
        DownloadFile row = new DownloadFile();
        row.status = header;
        items.addElement(row);
        for (int i = 0; i < tasks.size(); i++) {
            DownloadFile task = (DownloadFile) tasks.elementAt(i);
            // A task is in the bottom group exactly when its status is 3. Every other status,
            // paused (2) included, goes under the top header.
            if ((task.status == 3) == (header == -2)) {
                // The header counts its tasks even while the group is closed.
                row.flags++;
                if (open) {
                    items.addElement(task);
                }
            }
        }
    }

    /**
     * The page is painted translated to its top, so rows start at y 0 and only the size of area
     * is used; a row holds two text lines.
     */
    public void setViewport(Rect area) {
        bounds = new Rect(0, 0, area.width, area.height);
        // Two text lines plus 8 px. A 16 px font gives 40 px rows.
        itemHeight = (DeviceUtil.getFont().getHeight() << 1) + 8;
        // Only whole rows are counted. paint draws one more row for a partly visible one.
        visibleCount = area.height / itemHeight;
        contentHeight = items.size() * itemHeight;
        clampScroll();
    }

    /** Forgets the names cut to the old width, so that they are fitted again. */
    public void onThemeChanged() {
        // Called after a theme change because the names were fitted to the old width.
        for (int i = 0; i < items.size(); i++) {
            ((DownloadFile) items.elementAt(i)).note = "";
        }
    }

    public void paint(Graphics g) {
        int end = Math.min(items.size(), scrollOffset + visibleCount + 1);
        for (int i = scrollOffset; i < end; i++) {
            DownloadFile file = (DownloadFile) items.elementAt(i);
            // Header rows (negative status) get no icon. For tasks the status is the index into
            // icons.
            Image icon = file.status < 0 || DownloadManagerScreen.icons == null ? null : DownloadManagerScreen.icons[file.status];
            UiPainter.drawDownloadItem(g, file.fileName, file.downloadBytes, file.totalBytes, i == selectedIndex,
                    (i - scrollOffset) * itemHeight, bounds.width, itemHeight, icon, file);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public Object getSelected() {
        // Null when nothing is selected or the index is past the rows.
        return selectedIndex < 0 || selectedIndex >= items.size() ? null : items.elementAt(selectedIndex);
    }

    public boolean isLastSelected() {
        return selectedIndex == items.size() - 1;
    }

    /** Removes the selected task from the task list; the caller saves the list. */
    public void removeCurrent() {
        DownloadManagerScreen.downloadTasks.removeElement(getSelected());
        setItems(DownloadManagerScreen.downloadTasks);
        // The selection is clamped to the last row. The two header rows always remain, so the
        // index stays valid.
        selectIndex(Math.min(selectedIndex, items.size() - 1));
    }

    public void notifyHost() {
        activateSelected();
    }

    /**
     * A header opens or closes its group, a finished task is opened by the phone, and a queued or
     * running task is paused (only a running one has a request to abort).
     */
    public void activateSelected() {
        DownloadFile file = (DownloadFile) getSelected();
        if (file.status == -1) {
            topGroupOpen = !topGroupOpen;
            setItems(DownloadManagerScreen.downloadTasks);
        } else if (file.status == -2) {
            bottomGroupOpen = !bottomGroupOpen;
            setItems(DownloadManagerScreen.downloadTasks);
        } else if (file.status == 3) {
            try {
                // If the phone cannot open the file, nothing happens.
                screen.getMidlet().platformRequest(FileUtil.buildUri(file.fileName, file.rootUrl));
            } catch (Exception e) {
            }
        } else if (file.status == 0 || file.status == 1) {
            if (file.status == 1) {
                page.cancelRequest();
            }
            // Both queued and running tasks become paused (2), then the next queued task is
            // started.
            file.status = 2;
            page.startNextDownload();
        }
        screen.repaintBounds();
    }
}
