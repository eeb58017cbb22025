/*
 * Runs a download manager tab that keeps a saved list of up to 50 download tasks and shows it in
 * an ItemList, starting a new fetch over HttpCommunicator only when no task is running. The static
 * task Vector is read once from record 65558 by ensureLoaded and written back by saveTasks after
 * most changes, with running and queued tasks stored as paused. startNextDownload picks a queued
 * task, opens or restores its file and sends the request. handleResponse appends each body piece
 * to that file, then sends the next ranged part, finishes the task, or marks it failed and moves
 * on. handleGameKey maps command ids from keys, the popup menu and dialogs to open, pause,
 * continue, delete, retry, rename and detail actions.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as a page inside the tab canvas, as the handler HttpCommunicator calls for slot 3, and as
 * the command listener for the rename box and detail form it pushes.
 */
public final class DownloadManagerScreen extends BrowserPage implements ResponseHandler, CommandListener {

  /**
   * Task that a popup, delete or retry action applies to; set from the list selection when the
   * menu or dialog opens, and read later by onExit and resetTask.
   */
  public DownloadFile currentTask;

  private BrowserMain host;

  /**
   * Request in flight; handleResponse drops any answer whose requestId differs from this one's, so
   * replacing it silences the older request.
   */
  private HttpRequest currentRequest = null;
  /**
   * Task fed by currentRequest; startNextDownload closes its file before switching to a different
   * task.
   */
  private DownloadFile currentDownload = null;
  /**
   * Static so currentStatus and the other static helpers can reach the selection; attach,
   * reloadTasks and a rename each replace it with a fresh list.
   */
  private static ItemList taskList = null;
  /**
   * Shared by all instances and bumped before each send, so every request gets an id text that no
   * earlier one used.
   */
  private static int requestCounter = 0;

  private BrowserTabsCanvas appState;

  private Command copyUrlCommand;
  private Command pasteCommand;
  private Command okCommand;
  private Command backCommand;

  /**
   * Newest first: addTask inserts at index 0 and drops the last element once 50 are held. It stays
   * null until ensureLoaded runs, and saveTasks does nothing while it is null.
   */
  public static Vector downloadTasks = null;
  private TextBox renameBox;
  /**
   * Five icons cut from /download.png; filled by loadIcons and emptied in onRemove.
   */
  public static Image[] icons;

  /**
   * Builds the four commands from localized labels and copies the canvas layout as this page's
   * bounds; the task list is created later, in attach, so painting needs attach to run first.
   */
  public DownloadManagerScreen(BrowserMain host, String title, BrowserTabsCanvas appState) {
    super(title, host);
    this.copyUrlCommand = new Command(Strings.get("otj_copy_url"), Command.SCREEN, 1);
    this.pasteCommand = new Command(Strings.get("qtj_mi_paste"), Command.SCREEN, 1);
    this.okCommand = new Command(Strings.get("qtj_game_ok"), Command.SCREEN, 1);
    this.backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
    this.host = host;
    this.appState = appState;
    this.bounds = new Rect(appState.layout);
  }

  /**
   * The page counts as idle when the tab bar does not hold focus, so keys go to the list.
   */
  public final boolean isIdle() {
    return !((BrowserTabsCanvas) this.controller).tabBarFocused;
  }

  /**
   * Clears the whole page with the first palette colour before the list draws over it.
   */
  public final void paint(Graphics g) {
    g.setColor(DeviceUtil.palette[0]);
    g.fillRect(0, 0, this.bounds.width, this.bounds.height);
    taskList.paint(g);
  }

  /**
   * Raw key codes are passed on as command ids with no parameter.
   */
  public final void handleKey(int keyCode) {
    this.handleGameKey(keyCode, -1);
  }

  /**
   * Keeps the list viewport equal to the page bounds and has the list redo its layout for the new
   * size.
   */
  public final void setBounds(int x, int y, int width, int height) {
    this.bounds.setBounds(x, y, width, height);
    taskList.setViewport(this.bounds);
    taskList.onThemeChanged();
  }

  /**
   * Ids 144, 171 to 174, 181, 188, 191 and 212 trigger actions here; 183 to 186 are consumed with
   * no effect; every other id goes to the base page.
   */
  public final void handleGameKey(int cmdId, int param) {
    switch (cmdId) {
      case 144 :
        // The menu opens only with no popup showing, the list focused, a real task selected
        // (status not -1 or -2) and a non-empty list. Otherwise control falls through to default,
        // and the base page gets id 144.
        if (((MessageScreen) this.controller).popup == null && !((BrowserTabsCanvas) this.controller).tabBarFocused && currentStatus() != -2 && currentStatus() != -1 && taskList.getItemCount() > 0) {
          this.currentTask = (DownloadFile) taskList.getSelected();
          DownloadManagerScreen page = this;
          ((MessageScreen) page.controller).popup = new PopupMenu(page.screen);
          int selectedIndex = taskList.getSelectedRealIndex();
          int status = DownloadManagerScreen.currentStatus();
          // MenuEntry receives 0 or 2 as its last argument. Continue gets 0 only for paused (2) or
          // failed (4) tasks. Delete gets 0 for any status of 0 or more. Retry gets 0 only for
          // complete or failed tasks.
          int itemFlags = 2;
          // Complete tasks offer Open, running or queued ones (1 or 0) offer Pause, and all others
          // offer Continue; Open and Pause both send 171, which activates the selected row.
          if (status == 3) {
            MenuEntry openAction = new MenuEntry(Strings.get("qtj_mi_open"), 171, page, 0);
            ((MessageScreen) page.controller).popup.addItem(openAction);
          } else if (status != 1 && status != 0) {
            if (status == 2 || status == 4) {
              itemFlags = 0;
            }
            MenuEntry startAction = new MenuEntry(Strings.get("otj_download_manager_download_continue"), 181, page, itemFlags);
            ((MessageScreen) page.controller).popup.addItem(startAction);
          } else {
            MenuEntry pauseAction = new MenuEntry(Strings.get("qtj_download_pause"), 171, page, 0);
            ((MessageScreen) page.controller).popup.addItem(pauseAction);
          }
          if (status >= 0) {
            itemFlags = 0;
          }
          MenuEntry deleteAction = new MenuEntry(Strings.get("qtj_mi_del"), 172, page, itemFlags);
          ((MessageScreen) page.controller).popup.addItem(deleteAction);
          int retryFlags = 2;
          if (status == 3 || status == 4) {
            retryFlags = 0;
          }
          MenuEntry retryAction = new MenuEntry(Strings.get("otj_download_manager_again"), 173, page, retryFlags);
          ((MessageScreen) page.controller).popup.addItem(retryAction);
          // place the menu next to the selected row, kept above the footer
          if (((MessageScreen) page.controller).popup.getItemCount() > 0) {
            ((MessageScreen) page.controller).popup.layoutMenu();
            // Example: on a 240-pixel-wide screen with a 100-pixel menu, x is 240 - 100 - 20 =
            // 120, which leaves a 20-pixel margin on the right.
            int x = ((Displayable) page.screen).getWidth() - ((MessageScreen) page.controller).popup.getWidth() - 20;
            // Places the menu at the selected row's place among the visible rows, below the
            // header; e.g. header 30, row height 40, index 5 and scroll offset 3 give y = 30 + 2 *
            // 40 = 110.
            int y = UiPainter.itemHeight + (selectedIndex - taskList.getScrollOffset()) * taskList.itemHeight;
            if (selectedIndex == 0) {
              // Only the first row gets an extra half row of offset, e.g. 20 more pixels with
              // 40-pixel rows.
              y += taskList.itemHeight / 2;
            }
            // A menu that would run past the footer is moved up so its bottom sits on the footer's
            // top edge.
            if (y + ((MessageScreen) page.controller).popup.getHeight() > page.screen.getClipRect().height - UiPainter.footerHeight) {
              y = page.screen.getClipRect().height - UiPainter.footerHeight - ((MessageScreen) page.controller).popup.getHeight();
            }
            ((MessageScreen) page.controller).popup.setPosition(x, y);
            page.screen.repaintBounds();
          }
          return;
        }
      // Reached both by unknown ids and by id 144 when the menu conditions fail.
      default :
        super.handleGameKey(cmdId , param);
        break;
      case 171 :
        taskList.activateSelected();
        return;
      // Delete is refused for an empty selection or a header row. Otherwise a confirmation
      // AlertPanel carrying BrowserMain.deleteTaskId is laid over the current MessageScreen; the
      // removal itself does not happen here.
      case 172 : {
        if (currentStatus() == -2 || currentStatus() == -1)
          break;
        this.currentTask = (DownloadFile) taskList.getSelected();
        // The overlay is set only when the current widget is a MessageScreen; otherwise nothing is
        // shown.
        BaseScreen screen = this.screen.getCurrentWidget();
        if (screen instanceof MessageScreen) {
          AlertPanel alertDialog = new AlertPanel(this.screen, Strings.get("otj_download_manager_delete_info"), 6, BrowserMain.deleteTaskId, true, Strings.get("otj_download_manager_task_delete_tip"));
          ((MessageScreen) screen).overlay = alertDialog;
        }
        return;
      }
      case 173 : {
        // Retry asks for confirmation with managerConfirmId; when no MessageScreen is current, the
        // break leaves the switch with no action.
        this.currentTask = (DownloadFile) taskList.getSelected();
        BaseScreen screen = this.screen.getCurrentWidget();
        if (screen instanceof MessageScreen) {
          AlertPanel alertDialog = new AlertPanel(this.screen, Strings.get("otj_download_manager_download_again"), 1, BrowserMain.managerConfirmId, true);
          ((MessageScreen) screen).overlay = alertDialog;
          return;
        }
        break;
      }
      case 174 : {
        // Builds a read-only detail form for the selected task; its Back and Copy URL commands
        // come back to commandAction.
        DownloadFile task = (DownloadFile) taskList.getSelected();
        Form detailForm = new Form(Strings.get("otj_download_manager_des"));
        StringItem nameItem = new StringItem(Strings.get("qtj_download_filename"), task.fileName);
        StringItem urlItem = new StringItem(Strings.get("qtj_download_file_url"), task.url);
        StringItem localUrlItem = new StringItem(Strings.get("qtj_download_local_url"), task.rootUrl);
        // Any status other than 3 is shown with the continue label.
        String statusText = Strings.get("qtj_download_file_state_continue");
        if (task.status == 3) {
          statusText = Strings.get("qtj_download_file_state_complete");
        }
        StringItem stateItem = new StringItem(Strings.get("qtj_download_file_state"), statusText);
        StringItem totalSizeItem = new StringItem(Strings.get("qtj_download_total_size"), new StringBuffer().append("").append(task.totalBytes).append(" B").toString());
        // The downloaded size is capped at the total; e.g. total 1000 with 1024 counted shows 1000
        // B.
        StringItem downloadedSizeItem = new StringItem(Strings.get("qtj_download_downloaded_size"), new StringBuffer().append("").append(task.totalBytes < task.downloadBytes ? task.totalBytes : task.downloadBytes).append(" B").toString());
        StringItem supportItem = new StringItem(Strings.get("qtj_download_supprort_last_download"), Strings.get("qtj_download_supprort_server_support"));
        detailForm.append(nameItem);
        detailForm.append(urlItem);
        detailForm.append(localUrlItem);
        detailForm.append(stateItem);
        detailForm.append(totalSizeItem);
        detailForm.append(downloadedSizeItem);
        detailForm.append(supportItem);
        detailForm.addCommand(this.backCommand);
        detailForm.addCommand(this.copyUrlCommand);
        detailForm.setCommandListener(this);
        this.screen.pushDisplayable(detailForm);
        return;
      }
      case 181 :
        // Continue puts the selected task back in the queue and starts it if nothing else is
        // running.
        this.restartCurrent();
        return;
      case 183 :
        return;
      case 184 :
        return;
      case 185 :
        return;
      case 186 :
        return;
      case 188 : {
        DownloadFile task = (DownloadFile) taskList.getSelected();
        // The box allows 100 characters beyond the current name length, or 100 when the name is
        // null.
        int maxSize = 100;
        String filename = task.fileName;
        if (filename != null) {
          maxSize = 100 + filename.length();
        }
        this.renameBox = null;
        this.renameBox = new TextBox(Strings.get("otj_download_manager_task_rename"), task.fileName, maxSize, TextField.ANY);
        this.renameBox.addCommand(this.okCommand);
        this.renameBox.addCommand(this.backCommand);
        this.renameBox.addCommand(this.pasteCommand);
        this.renameBox.setCommandListener(this);
        this.screen.pushDisplayable(this.renameBox);
        return;
      }
      case 191 :
        this.screen.goBack();
        return;
      case 212 :
        // Moves the selection up one row, wrapping from the first row to the last.
        if (taskList.getSelectedRealIndex() == 0) {
          taskList.selectLast();
          return;
        }
        taskList.selectIndex(taskList.getSelectedRealIndex() - 1);
        return;
    }
  }

  /**
   * Loads the tasks if needed, builds a fresh list over the page area, and registers this page for
   * HttpCommunicator slot 3 before the base attach.
   */
  public final void attach(SelectableList prevList) {
    DownloadManagerScreen page = this;
    ensureLoaded();
    taskList = new ItemList(page);
    // The viewport starts at x 0 but keeps the page's y, width and height.
    Rect area = new Rect(0, page.bounds.y, page.bounds.width, page.bounds.height);
    taskList.setViewport(area);
    HttpCommunicator.getInstance().addHandler((byte) 3, page);
    super.attach(prevList);
    SessionManager.getInstance().setBusy(false);
  }

  /**
   * Pointer events (type 260 and above) are all consumed. Key events (type 257) are handled in the
   * labelled block. Anything not handled there goes to the base page.
   */
  public final boolean handleEvent(MessageEvent event) {
    // Pointer y is made relative to the page top before it is passed to the list, while the hit
    // test below uses the unadjusted value.
    int localY = event.lParam - this.bounds.y;
    if (event.getEventType() >= 260) {
      if (event.lParam < taskList.contentHeight + UiPainter.itemHeight) {
        event.lParam = localY;
        taskList.handlePointer(event);
      }
      return true;
    }
    DownloadManagerScreen screen = this;
    boolean handled;
    handling: {
      if (event.getEventType() != 257) {
        handled = false;
        break handling;
      }
      // With the list focused and not empty, the clear key deletes through id 172; with the tab
      // bar focused, the canvas gets id 53.
      if (screen.screen.isClearKey(event.wParam)) {
        if (!((BrowserTabsCanvas) screen.controller).tabBarFocused && taskList.getItemCount() > 0) {
          screen.handleGameKey(172, -1);
          handled = true;
          break handling;
        }
        if (((BrowserTabsCanvas) screen.controller).tabBarFocused) {
          screen.controller.handleGameKey(53, -1);
          handled = true;
          break handling;
        }
      }
      // The action is looked up from wParam and, when that gives -1, from lParam.
      int action = DeviceUtil.lookupKeyCode(event.wParam);
      if (action == -1) {
        action = DeviceUtil.lookupKeyCode(event.lParam);
      }
      switch (action) {
        // Actions 2 and 10 are swallowed without effect.
        case 2 :
        case 10 :
          handled = true;
          break handling;
        // When the tab bar has focus, actions 19 and 21 are left to the base page; otherwise they
        // go on to the list below.
        case 19 :
        case 21 :
          if (((BrowserTabsCanvas) screen.controller).tabBarFocused) {
            handled = false;
            break handling;
          }
          break;
        case 20 :
        case 23 :
        case 25 :
          // On the first row or an empty list, actions 20, 23 and 25 reset the selection, hand
          // focus to the tab bar through stopTasks and repaint. On other rows they go to the list,
          // unless the tab bar has focus.
          if (taskList.getItemCount() != 0 && taskList.getSelectedRealIndex() > 0) {
            if (((BrowserTabsCanvas) screen.controller).tabBarFocused) {
              handled = false;
              break handling;
            }
            break;
          }
          taskList.selectIndex(0);
          screen.stopTasks(true);
          screen.onBack();
          handled = true;
          break handling;
        case 22 :
          // Action 22 hands focus to the tab bar in the same way, under the same first-row or
          // empty-list condition.
          if (taskList.getItemCount() == 0 || taskList.getSelectedRealIndex() == 0) {
            taskList.selectIndex(0);
            screen.stopTasks(true);
            screen.onBack();
            handled = true;
            break handling;
          }
          if (((BrowserTabsCanvas) screen.controller).tabBarFocused) {
            handled = false;
            break handling;
          }
          break;
        default :
          break;
      }
      // Id 144 opens the popup only when none is open and the list has focus, otherwise the base
      // page gets the event; every other key goes to the list.
      int keyCode = DeviceUtil.lookupKeyCode(event.wParam);
      if (keyCode == 144) {
        if (((MessageScreen) screen.controller).popup == null && screen.isIdle()) {
          screen.handleGameKey(144, -1);
          handled = true;
        } else {
          handled = false;
        }
      } else {
        handled = taskList.handleKey(event);
      }
    }
    if (handled) {
      return true;
    }
    return super.handleEvent(event);
  }

  /**
   * Repaints only when this page is the canvas's selected tab, so progress on a background tab
   * does not redraw another one.
   */
  public final void onBack() {
    if (((BrowserTabsCanvas) super.controller).getSelected() == this) {
      this.screen.repaintBounds();
    }
  }

  /**
   * Adds a task at the top, saves, opens the top group, selects the new row and tries to start it.
   * At 50 tasks, the last element is removed first, whatever its status.
   */
  public final void addTask(DownloadFile task) {
    if (downloadTasks.size() == 50) {
      downloadTasks.removeElementAt(downloadTasks.size() - 1);
    }
    downloadTasks.insertElementAt(task, 0);
    saveTasks();
    ItemList.topGroupOpen = true;
    taskList.setItems(downloadTasks);
    taskList.selectIndex(0);
    this.startNextDownload();
  }

  public static boolean isFull() {
    return downloadTasks.size() >= 50;
  }

  /**
   * Requests the next part of a task that is not yet complete. Unlike startNextDownload, it does
   * not open files, change status or check rangeAllowed, and it sends a range only for totals
   * above 307200 bytes.
   */
  private void startDownload(DownloadFile task) {
    if (!task.isComplete()) {
      String url = task.url;
      HttpRequest req = new HttpRequest(56, url, null);
      // large files are fetched in chunks of 300 KB
      if (task.totalBytes > 307200) {
        String range;
        // Example: with 307200 of 1000000 bytes downloaded, the range is bytes=307200-614400; once
        // downloadBytes + 307200 reaches the total, the range ends at totalBytes instead.
        if (task.downloadBytes + 307200 < task.totalBytes) {
          range = new StringBuffer().append("bytes=").append(task.downloadBytes).append("-").append(task.downloadBytes + 307200).toString();
        }
        else {
          range = new StringBuffer().append("bytes=").append(task.downloadBytes).append("-").append(task.totalBytes).toString();
        }
        req.setHeader("range", range);
      }
      req.method = task.httpMethod;
      req.enabled = true;
      req.priority = 1;
      ++requestCounter;
      req.requestId = new StringBuffer().append(requestCounter).append("").toString();
      req.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
      // Referer is sent only when it is non-blank after trimming.
      if (task.referer != null && !task.referer.trim().equals("")) {
        req.setHeader("Referer", task.referer);
      }
      this.currentRequest = req;
      this.currentDownload = task;
      HttpCommunicator.getInstance().sendRequest(req);
    }
    return;
  }

  /**
   * Starts a queued task only when no task is running, and saves the list either way. The chosen
   * task becomes running (1) and the current download. Its file is opened fresh when nothing is
   * cached, or restored otherwise.
   */
  public final void startNextDownload() {
    // findTaskByStatus scans from the end, and the list is newest first, so the oldest queued task
    // starts first.
    DownloadFile active = findTaskByStatus(1);
    if (active == null) {
      DownloadFile next = findTaskByStatus(0);
      if (next != null) {
        next.status = 1;
        if (this.currentDownload != next && this.currentDownload != null) {
          this.currentDownload.close();
        }
        String url = next.url;
        HttpRequest req = new HttpRequest(56, url, null);
        // When rangeAllowed is cleared, the task is fetched without any Range header; handleItems
        // clears it. Small files with partial data resume from the byte already reached, with no
        // end given.
        if (next.rangeAllowed) {
          // large files are fetched in chunks of 300 KB
          if (next.totalBytes > 307200) {
            String range;
            if (next.downloadBytes + 307200 < next.totalBytes) {
              range = new StringBuffer().append("bytes=").append(next.downloadBytes).append("-").append(next.downloadBytes + 307200).toString();
            }
            else {
              range = new StringBuffer().append("bytes=").append(next.downloadBytes).append("-").append(next.totalBytes).toString();
            }
            req.setHeader("range", range);
          }
          else if (next.downloadBytes > 0) {
            // A small file that is partly done resumes with an open-ended range; e.g. 5000 bytes
            // already held gives bytes=5000-.
            String range = new StringBuffer().append("bytes=").append(next.downloadBytes).append("-").toString();
            req.setHeader("range", range);
          }
        }
        req.method = next.httpMethod;
        req.enabled = true;
        req.priority = 1;
        ++requestCounter;
        req.requestId = new StringBuffer().append(requestCounter).append("").toString();
        req.setHeader("Content-Length", "0");
        req.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
        if (next.referer != null && !next.referer.trim().equals("")) {
          req.setHeader("Referer", next.referer);
        }
        this.currentRequest = req;
        this.currentDownload = next;
        // A zero cacheSize means there is no earlier data to restore, so the file is opened anew.
        if (next.cacheSize == 0) {
          next.openFile();
        }
        else {
          next.restoreFromFile();
        }
        HttpCommunicator.getInstance().sendRequest(req);
      }
    }
    DownloadManagerScreen.saveTasks();
  }

  /**
   * Returns the matching task nearest the end of the list, skipping rows with status -1 or -2, or
   * null when none matches.
   */
  private static DownloadFile findTaskByStatus(int statusCode) {
    DownloadFile task = null;
    int size = downloadTasks.size();
    for (int i = size - 1; i >= 0; --i) {
      task = (DownloadFile) downloadTasks.elementAt(i);
      if (task.status != -1 && task.status != -2 && task.status == statusCode) {
        return task;
      }
    }
    return null;
  }

  /**
   * Removes the selected row. When saveOrRestore is set, it first pauses and cancels currentTask
   * if it is running, closes its file unless complete, and deletes the stored file.
   */
  public final void onExit(boolean saveOrRestore) {
    if (saveOrRestore) {
      DownloadFile task = this.currentTask;
      int status = task.status;
      if (status == 1) {
        // The status becomes paused before the request is cancelled, so a late response no longer
        // writes, since handleResponse writes only while the status is 1.
        task.status = 2;
        this.cancelRequest();
      }
      if (this.currentTask.status != 3) {
        this.currentTask.close();
      }
      FileUtil.deleteFile(this.currentTask.fileName, this.currentTask.rootUrl);
    }
    // Records whether the last row was selected before removal, so the selection can move to the
    // new last row.
    boolean wasLastSelected = taskList.isLastSelected();
    taskList.removeCurrent();
    DownloadManagerScreen.saveTasks();
    if (wasLastSelected) {
      taskList.selectIndex(taskList.getItemCount() - 1);
    }
    // Removing the running task frees the slot, so a queued task is started here.
    if (DownloadManagerScreen.findTaskByStatus(1) == null) {
      this.startNextDownload();
    }
    // Group 2 rebuilds the list and keeps the selection at the index left after removal.
    reloadTasks(2, taskList.getSelectedRealIndex());
    this.onBack();
  }

  private void stopTasks(boolean preserveQueue) {
    ((BrowserTabsCanvas) super.controller).tabBarFocused = true;
    ((BrowserTabsCanvas) super.controller).setMode(3);
  }

  /**
   * Gives the selected task's status, or -1 when nothing is selected; callers test for -1 and -2
   * to exclude an empty selection and header rows.
   */
  public static int currentStatus() {
    Object selected = taskList.getSelected();
    if (selected == null) {
      return -1;
    }
    selected = (DownloadFile) taskList.getSelected();
    return ((DownloadFile) selected).status;
  }

  /**
   * Deletes the file and zeroes the count of a complete or failed currentTask so it restarts from
   * scratch, while other tasks keep their bytes and resume. The task is then queued and started if
   * nothing runs, and the list is rebuilt with row 0 selected.
   */
  public final void resetTask() {
    DownloadManagerScreen screen = this;
    DownloadFile task = screen.currentTask;
    int status = task.status;
    if (status == 3 || status == 4) {
      FileUtil.deleteFile(task.fileName, task.rootUrl);
      task.downloadBytes = 0;
    }
    task.status = 0;
    screen.startNextDownload();
    screen.reloadTasks(1, 0);
  }

  /**
   * Does nothing when no request has been sent yet.
   */
  public final void cancelRequest() {
    if (this.currentRequest != null) {
      this.currentRequest.close();
    }
  }

  /**
   * Drops the icon images so they can be collected; onFocus loads them again.
   */
  public final void onRemove() {
    if (icons != null) {
      int i = 0;
      while (i < icons.length) {
        icons[i] = null;
        ++i;
      }
      icons = null;
    }
    super.onRemove();
  }

  public final void onFocus() {
    // Icons are reloaded here because onRemove may have cleared them.
    loadIcons();
    SessionManager.getInstance().setBusy(false);
  }

  /**
   * Queues the selected task again and starts it unless another task is running; an empty
   * selection does nothing.
   */
  public final void restartCurrent() {
    DownloadFile task = (DownloadFile) taskList.getSelected();
    if (task != null) {
      task.status = 0;
      this.startNextDownload();
    }
    return;
  }

  /**
   * With fewer than 50 tasks there is always room. At 50, there is room only when the last
   * (oldest) task is not running, queued or paused, because addTask would drop it.
   */
  public static boolean canAddTask() {
    if (downloadTasks.size() >= 50) {
      DownloadFile last = (DownloadFile) downloadTasks.lastElement();
      int status = last.status;
      return status != 2 && status != 1 && status != 0;
    }
    return true;
  }

  /**
   * Handles commands from the rename box and detail form. Each path except paste pops the pushed
   * screen with goBack.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.equals(this.okCommand)) {
      DownloadFile task = (DownloadFile) taskList.getSelected();
      String renamedText = this.renameBox.getString();
      // An unchanged name, compared after trimming, just closes the box.
      if (renamedText.trim().equals(task.fileName)) {
        this.screen.goBack();
        return;
      }
      // An invalid name gets a notice, with a separate message when the trimmed name is blank.
      boolean validName = FileUtil.isValidName(renamedText.trim());
      if (!validName) {
        if (renamedText.trim().equals("")) {
          AlertPanel alertDialog = new AlertPanel(this.screen, Strings.get("otj_download_filename_invaild"), 1, BrowserMain.noticeId, true);
          ((MessageScreen) super.controller).overlay = alertDialog;
        }
        else {
          AlertPanel alertDialog = new AlertPanel(this.screen, Strings.get("otj_download_filename_error"), 1, BrowserMain.noticeId, true);
          ((MessageScreen) super.controller).overlay = alertDialog;
        }
        this.screen.goBack();
        return;
      }
      // The stored file is renamed first; the task record changes only if that succeeds.
      boolean renamed = FileUtil.renameFile(task.fileName, task.rootUrl, this.renameBox.getString().trim());
      if (renamed) {
        int i = 0;
        // The first task whose file name equals the old name gets the new name and an empty note;
        // tasks are matched by file name, not by identity.
        while (i < DownloadManagerScreen.downloadTasks.size()) {
          DownloadFile item = (DownloadFile) DownloadManagerScreen.downloadTasks.elementAt(i);
          if (item.fileName.equals(task.fileName)) {
            item.fileName = this.renameBox.getString().trim();
            item.note = "";
            DownloadManagerScreen.downloadTasks.setElementAt(item, i);
            break;
          }
          ++i;
        }
        DownloadManagerScreen.saveTasks();
        ItemList.bottomGroupOpen = true;
        // The list is rebuilt so the new name shows, with its viewport starting below the header
        // row.
        taskList = new ItemList(this);
        Rect area = new Rect(0, UiPainter.itemHeight, this.bounds.width, this.bounds.height);
        taskList.setViewport(area);
        this.screen.repaintBounds();
      }
      else {
        String tip = Strings.get("otj_download_rename_error");
        AlertPanel alertDialog = new AlertPanel(this.screen, tip, 1, BrowserMain.noticeId, true);
        ((MessageScreen) super.controller).overlay = alertDialog;
      }
      this.screen.goBack();
      return;
    }
    if (command.equals(this.backCommand)) {
      this.screen.goBack();
      return;
    }
    if (command.equals(this.copyUrlCommand)) {
      // The selected task's URL goes to the clipboard menu and a success message is shown before
      // the detail form closes.
      DownloadFile task = (DownloadFile) taskList.getSelected();
      String url = task.url;
      ClipboardMenu.getInstance().addItem(url);
      this.showMessage(Strings.get("qtj_copy_success"), false);
      this.screen.goBack();
      return;
    }
    if (command.equals(this.pasteCommand)) {
      // Paste opens the clipboard menu over the rename box only when it holds items, and leaves
      // the box open.
      if (ClipboardMenu.getInstance().hasItems()) {
        ClipboardMenu.getInstance().show(this.renameBox, this.host);
      }
      return;
    }
  }

  /**
   * Rebuilds the list below the header row. Group 2 selects selectedOffset; groups 0 and 1, and
   * any other value, select row 0.
   */
  private void reloadTasks(int groupIndex, int selectedOffset) {
    taskList = new ItemList(this);
    Rect area = new Rect(0, UiPainter.itemHeight, this.bounds.width, this.bounds.height);
    taskList.setViewport(area);
    int selectionIndex = 0;
    if (groupIndex == 0) {
      selectionIndex = 0;
    }
    else if (groupIndex == 1) {
      selectionIndex = 0;
    }
    else if (groupIndex == 2) {
      selectionIndex = selectedOffset;
    }
    taskList.selectIndex(selectionIndex);
    this.screen.repaintBounds();
    return;
  }

  public final void handleResponse(HttpRequest request) {
    // Any exception raised while handling is swallowed, leaving the task as far as it got.
    try {
      // Responses from earlier requests are ignored. Every manager ever opened stays registered,
      // so the answer to another one's request, as after the tab was closed and opened again, is
      // left unread for that one to take.
      if (this.currentRequest == null || !this.currentRequest.requestId.equals(request.requestId)) {
        return;
      }
      byte[] body = request.takeResponse();
      // An empty body moves on to the next part only when the task is not complete, paused or
      // failed.
      if (body == null || body.length == 0) {
        if (!request.closed && this.currentDownload.status != 3 && this.currentDownload.status != 2 && this.currentDownload.status != 4) {
          this.startDownload(this.currentDownload);
        }
        return;
      }
      if (this.currentDownload != null) {
        // When the size is unknown, it is first taken from currentRequest's Content-Length; a
        // missing or non-numeric value throws inside the try and leaves it at 0.
        if (this.currentDownload.totalBytes == 0) {
          String contentLength = this.currentRequest.getHeader("Content-Length");
          try {
            this.currentDownload.totalBytes = Integer.parseInt(contentLength);
          }
          catch (Exception e) {
          }
        }
        String length = this.currentRequest.getHeader("Content-Length");
        String range = request.getHeader("Content-Range");
        // For a task with nothing cached, the total is set again on each answer, from the text
        // after the slash in Content-Range when there is one (e.g. bytes 0-307200/1000000 gives
        // 1000000), else from Content-Length.
        if (length != null && !length.trim().equals("") && this.currentDownload.cacheSize == 0) {
          if (range != null) {
            int index = range.indexOf("/");
            if (index > 0) {
              length = range.substring(index + 1);
            }
          }
          try {
            this.currentDownload.totalBytes = Integer.parseInt(length);
          }
          catch (Exception e) {
          }
        }
        // Bytes are written only while the task is running; any write error, including a missing
        // stream, marks the task failed (4).
        if (body.length > 0 && this.currentDownload.status == 1) {
          DownloadFile task = this.currentDownload;
          try {
            if (task.outputStream == null) {
              throw new IOException("dos == null,can't write");
            }
            task.outputStream.write(body, 0, body.length);
            task.downloadBytes += body.length;
          }
          catch (Exception e) {
            task.status = 4;
          }
          // Repaints the progress when this tab is showing.
          this.onBack();
        }
        // A task that ends here hands over to the next queued one, which the checks below must not
        // touch: startNextDownload has made it the current download and sent its request.
        if (this.currentDownload.isComplete()) {
          this.currentDownload.close();
          this.currentDownload.status = 3;
          this.startNextDownload();
          this.reloadTasks(0, 0);
          return;
        }
        if (this.currentDownload.status == 4) {
          this.currentDownload.close();
          this.currentRequest.close();
          this.startNextDownload();
          return;
        }
        // The body comes in pieces of up to a page; after takeResponse, moreData stays set
        // while more of this answer follows, so only its last piece ends the answer.
        // If the size is still unknown once the answer has ended, the download is treated as
        // finished, with its total set to the bytes received.
        if (!request.closed && !request.moreData && this.currentDownload.totalBytes == 0) {
          this.currentDownload.close();
          this.currentDownload.totalBytes = this.currentDownload.downloadBytes;
          this.currentDownload.status = 3;
          this.startNextDownload();
          this.reloadTasks(0, 0);
          return;
        }
        // Any task still running moves on to the next part once this answer has ended.
        if (!request.closed && !request.moreData && this.currentDownload.status != 3 && this.currentDownload.status != 2 && this.currentDownload.status != 4) {
          this.startDownload(this.currentDownload);
        }
      }
      return;
    }
    catch (Exception e) {
    }
  }

  /**
   * When the counted bytes differ from the total, the current part is asked for again while
   * retries is 0, 1 or 2, so there are three retries. After that the task is failed, its file
   * closed and the next queued task started; matching counts do nothing.
   */
  public final void handleText(int statusCode, HttpRequest request, String url) {
    if (this.currentDownload.downloadBytes != this.currentDownload.totalBytes) {
      int retries = this.currentDownload.retries;
      if (retries < 3) {
        ++this.currentDownload.retries;
        this.startDownload(this.currentDownload);
        return;
      }
      this.currentDownload.status = 4;
    }
    else {
      return;
    }
    this.currentDownload.close();
    this.startNextDownload();
    this.onBack();
  }

  public final void handleItems(int errorCode, HttpRequest request, Vector attributeKeys) {
    // Only error 6009 is handled here. The task loses rangeAllowed, so later requests for it
    // are made without a Range header. The current request is sent again without "range", using
    // the same header table; the whole file comes again, so the count and the file start over.
    if (errorCode == 6009) {
      this.currentDownload.rangeAllowed = false;
      this.currentDownload.downloadBytes = 0;
      this.currentDownload.close();
      // The file is reopened so the full body writes from its start.
      this.currentDownload.openFile();
      String url = this.currentDownload.url;
      HttpRequest req = new HttpRequest(56, url, null);
      Hashtable headers = request.headers;
      headers.remove("range");
      if (headers == null) {
        req.headers.clear();
      }
      else {
        req.headers = headers;
      }
      req.method = this.currentDownload.httpMethod;
      req.enabled = true;
      req.priority = 1;
      ++requestCounter;
      req.requestId = new StringBuffer().append(requestCounter).append("").toString();
      req.setHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
      // currentDownload stays the same task; only the request changes, and its new id is the one
      // handleResponse will now accept.
      this.currentRequest = req;
      HttpCommunicator.getInstance().sendRequest(req);
    }
  }

  /**
   * Reads the layout saveTasks writes: a 4-byte count, then for each task a 4-byte length and a
   * record of name, url, downloaded bytes, total, status, cache size and root url, each string
   * prefixed by its length. Fields not read here keep DownloadFile's constructor values.
   */
  private static void loadTasks(byte[] data) {
    int offset = 0;
    int count = MiscUtils.readIntAt(data, 0);
    offset += 4;
    for (int i = 0; i < count; ++i) {
      DownloadFile downloadFile = new DownloadFile();
      // each record is prefixed with its length
      int length = MiscUtils.readIntAt(data, offset);
      offset += 4;
      int pos = offset;
      int nameLength = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.fileName = DownloadFile.readString(pos, nameLength, data);
      pos += nameLength;
      int urlLength = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.url = DownloadFile.readString(pos, urlLength, data);
      pos += urlLength;
      downloadFile.downloadBytes = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.totalBytes = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.status = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.cacheSize = MiscUtils.readIntAt(data, pos);
      pos += 4;
      int rootUrlLength = MiscUtils.readIntAt(data, pos);
      pos += 4;
      downloadFile.rootUrl = DownloadFile.readString(pos, rootUrlLength, data);
      // Stepping by the stored length rather than by pos skips any bytes a record holds after the
      // root url.
      offset += length;
      downloadTasks.addElement(downloadFile);
    }
  }

  /**
   * Writes the tasks in list order into record 65558 of the db3 cache, leaving out rows with
   * status -1 or -2; any error is swallowed and nothing is saved.
   */
  public static void saveTasks() {
    try {
      if (downloadTasks == null) {
        return;
      }
      DataBuffer dataBuffer = new DataBuffer((byte) 1);
      // A placeholder count is written first and overwritten once the number of records written is
      // known.
      dataBuffer.addBytes(MiscUtils.intToBytes(downloadTasks.size()), 0, 4);
      int i = 0;
      int written = 0;
      while (i < downloadTasks.size()) {
        DownloadFile downloadFile = (DownloadFile) downloadTasks.elementAt(i);
        int status = downloadFile.status;
        if (status != -1 && status != -2) {
          written++;
          DataBuffer itemBuffer = new DataBuffer((byte) 1);
          DownloadFile.writeString(downloadFile.fileName, itemBuffer);
          DownloadFile.writeString(downloadFile.url, itemBuffer);
          DownloadFile.writeInt(downloadFile.downloadBytes, itemBuffer);
          DownloadFile.writeInt(downloadFile.totalBytes, itemBuffer);
          // running and queued downloads are stored as paused
          if (downloadFile.status != 1 && downloadFile.status != 0) {
            DownloadFile.writeInt(downloadFile.status, itemBuffer);
          }
          else {
            DownloadFile.writeInt(2, itemBuffer);
          }
          DownloadFile.writeInt(downloadFile.cacheSize, itemBuffer);
          DownloadFile.writeString(downloadFile.rootUrl, itemBuffer);
          byte[] downloadItemBytes = itemBuffer.toByteArray();
          // Each record is prefixed with its byte length so loadTasks can step over it.
          dataBuffer.addBytes(MiscUtils.intToBytes(downloadItemBytes.length), 0, 4);
          dataBuffer.addBytes(downloadItemBytes, 0, downloadItemBytes.length);
        }
        ++i;
      }
      byte[] payload = dataBuffer.toByteArray();
      // the count covers only the records written, not the skipped header rows
      System.arraycopy(MiscUtils.intToBytes(written), 0, payload, 0, 4);
      RecordCache db3 = RecordCache.getDb3Instance();
      db3.putRecord(65558, payload, true);
    }
    catch (Exception e) {
    }
  }

  /**
   * Loads the tasks if needed and reports whether any task has exactly this url; url must not be
   * null, since url.equals is called on it.
   */
  public static boolean containsUrl(String url) {
    DownloadManagerScreen.ensureLoaded();
    int i = 0;
    while (i < downloadTasks.size()) {
      if (url.equals(((DownloadFile) downloadTasks.elementAt(i)).url)) {
        return true;
      }
      ++i;
    }
    return false;
  }

  /**
   * Each of the five slots is cut from /download.png by its index, passing 1 for skin 1 and 0 for
   * any other; a slot that fails to load stays null.
   */
  private static void loadIcons() {
    if (icons == null) {
      int modeFlag = DeviceUtil.getSkin() == 1 ? 1 : 0;
      icons = new Image[5];
      for (int i = 0; i < 5; i++) {
        try {
          icons[i] = UiPainter.loadIcon("/download.png", i, modeFlag != 0 ? 1 : 0, 16, 16);
        }
        catch (Exception e) {
        }
      }
    }
  }

  /**
   * Runs its body once, because the Vector is created before reading. A missing record leaves an
   * empty list, and later calls return at once.
   */
  private static void ensureLoaded() {
    if (downloadTasks == null) {
      downloadTasks = new Vector();
      RecordCache db3 = RecordCache.getDb3Instance();
      int recordId = 65558;
      byte[] downloadData = db3.getRecordPayload(recordId);
      if (downloadData != null) {
        DownloadManagerScreen.loadTasks(downloadData);
      }
      DownloadManagerScreen.loadIcons();
    }
  }
}
