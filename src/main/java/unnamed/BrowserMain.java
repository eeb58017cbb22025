package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser: starts the canvas, the network and the tab list, and opens the screens that the menus
 * ask for.
 */
public final class BrowserMain implements CommandListener, FileItem {
    /** Generic notice, OK only. */
    public static final int noticeId = AlertPanel.nextId();
    /** Page load error 5014. */
    public static final int noConnectionId = AlertPanel.nextId();
    /** "Save user name and password?" raised by the page; OK saves the login and submits. */
    public static final int saveFormId = AlertPanel.nextId();
    /** A page confirm: OK and Cancel, OK calls PageController.confirmAlert(). */
    public static final int pendingActionId = AlertPanel.nextId();
    /** Language sample; "Continue" switches the language. */
    public static final int languageSettingId = AlertPanel.nextId();
    /** "Download again?" of the download manager; OK re-queues the task. */
    public static final int managerConfirmId = AlertPanel.nextId();
    /** Delete-task confirm of the download manager. */
    public static final int deleteTaskId = AlertPanel.nextId();
    /** Save dialog information, OK only. */
    public static final int downloadInfoId = AlertPanel.nextId();
    /** "Already downloading", OK downloads anyway, Cancel drops it. */
    public static final int downloadConfirmId = AlertPanel.nextId();
    public static final int checkUpdateId = AlertPanel.nextId();
    public static final int optionalUpdateId = AlertPanel.nextId();
    public static final int forcedUpdateId = AlertPanel.nextId();
    /** Too many windows; OK closes the other windows. */
    public static final int maxWindowsId = AlertPanel.nextId();
    /** Network failure; OK starts the network check. */
    public static final int networkErrorId = AlertPanel.nextId();
    public static final int downloadWarnId = AlertPanel.nextId();
    public static final int infoPromptId = AlertPanel.nextId();
    public static final int messageId = AlertPanel.nextId();
    public static final int confirmId = AlertPanel.nextId();
    public static final int extraConfirmId = AlertPanel.nextId();

    /** Set once the network manager exists; the canvas loop touches it only then. */
    public static volatile boolean settingsLoaded;
    /** The exit panel's check box; kept with the settings. */
    public static boolean saveOnExit;
    /** At most this many windows, the start page included. */
    private static final int MAX_TABS = 5;

    public AppContext browserCanvas;
    public BrowserTabsCanvas pageList;
    public LiteClient liteClient;
    /**
     * Six levels, highest first.
     */
    public byte[] brightnessLevels = new byte[] {10, 9, 8, 7, 6, 5};
    /** 1 when the last command came from the menu, 0 otherwise. */
    public int commandSource;
    public boolean keepSessionOpen;
    private SplashScreen splash;
    private DownloadManagerScreen downloads;
    private TextBox callBox, searchBox, refreshBox;
    private Command okCommand;

    public BrowserMain(AppContext canvas) {
        browserCanvas = canvas;
    }

    public void startApp() {
        browserCanvas.start();
        splash = new SplashScreen(browserCanvas);
        browserCanvas.showWidget(splash, false);
        new Thread(new WatchdogRunnable(splash)).start();
        // The window size is only known once the canvas is laid out, so wait before reading the
        // clip.
        browserCanvas.waitUntilSized();
        AppConfig.windowWidth = (short) browserCanvas.getClipRect().width;
        AppConfig.windowHeight = (short) browserCanvas.getClipRect().height;
        // Settings are loaded before the stored flag, skin and font below are read.
        AppConfig.loadSettings();
        RecordCache db3 = RecordCache.getDb3Instance();
        saveOnExit = db3.getFlag(65555);
        DeviceUtil.setSkin(db3.getInt(65538));
        UiPainter.updateFontMetrics(DeviceUtil.getFont());
        // the traffic counters are read from the store when the communicator is made
        HttpCommunicator.create(2, 10).startWorkers();
        DataUsageScreen.loadState();
        App.getInstance();
        CacheListener.getInstance().listener = NetworkManager.getInstance();
        // Raised only after the network manager exists and is the cache listener, because the
        // canvas loop uses it once this is true.
        settingsLoaded = true;
        pageList = new BrowserTabsCanvas(browserCanvas);
        pageList.browser = this;
        pageList.fullScreen = AppConfig.fullScreen;
        // Tab 0 is the start page. setHomePage and reloadLanguage rely on it staying at index 0.
        pageList.addItem(new BrowserPage(Strings.get("qtj_browser_start_page"), this));
        pageList.setSelected(0);
        liteClient = LiteClient.getInstance();
        liteClient.browser = this;
        // The browser is set on the client first, so the home-page answer can reach it.
        liteClient.requestHomePage(15, AppConfig.requestUrl);
        showList();
    }

    /** Leaves the splash for the tab list. */
    private void showList() {
        splash.running = false;
        browserCanvas.showWidget(pageList, true);
        // Mode 1 is full screen, mode 2 the normal layout.
        pageList.setMode(pageList.fullScreen ? 1 : 2);
    }

    /** Shows page bytes held here (the start page) in tab 0; null leaves it as it is. */
    public void setHomePage(byte[] data) {
        if (data != null) {
            pageList.getItem(0).view.loadData(data, BrowserPage.HOME_URL);
        }
    }

    /** Opens url in a new window, selected unless background; false when there are too many. */
    public boolean openUrl(String url, boolean background) {
        // Counts every tab, the start page and the download manager included, so at most four more
        // windows open.
        if (pageList.getCount() >= MAX_TABS) {
            showNotice(Strings.get("qtj_window_max"), 1, maxWindowsId);
            return false;
        }
        BrowserPage page = new BrowserPage(null, this);
        // addItem returns the new tab's index, which is used to select it.
        int index = pageList.addItem(page);
        page.view.loadUrl(url);
        if (!background) {
            pageList.selectTab(index);
        }
        return true;
    }

    public void showNotice(String text, int kind, int id) {
        // A notice raised during start-up first leaves the splash, so the overlay sits on the tab
        // list.
        if (browserCanvas.getCurrentWidget() instanceof SplashScreen) {
            showList();
        }
        // There is one overlay slot, so a new notice replaces any notice already shown.
        pageList.overlay = new AlertPanel(browserCanvas, text, kind, id, true);
        browserCanvas.repaintBounds();
    }

    /** Searches the portal for keyword. */
    public void search(String keyword) {
        // A null or empty keyword opens nothing.
        if (keyword != null && keyword.length() > 0) {
            // For the keyword "a b" the url is the engine url, then "?q=", then the encoded
            // keyword.
            openUrl(AppConfig.getEngineUrl("3") + "?q=" + UrlUtil.encode(keyword, true), false);
        }
    }

    public void showSearch() {
        searchBox = askText(Strings.get("qtj_mi_search"), "", TextField.ANY);
    }

    public void showUrlInput() {
        new UrlInputScreen(this).show();
    }

    public void addBookmark(String title, String url) {
        new Chooser(this, (byte) 0).startAddBookmark(title, url);
    }

    public void showBookmarks() {
        new Chooser(this, (byte) 0).layoutComponents();
    }

    public void showFormFillManager() {
        new Chooser(this, (byte) 1).layoutComponents();
    }

    public void saveFormFill(String title, String user, String pass) {
        new Chooser(this, (byte) 1).startAddFormFill(title, user, pass);
    }

    /** Fills the login fields of the shown page; false when it has none. */
    public boolean fillForm(String user, String pass) {
        return pageList.getSelected().view.fillLogin(user, pass);
    }

    public void showHistory(int slot) {
        new HistoryScreen(this, slot, (byte) 1, null).show();
    }

    public void openSettings() {
        ClearDataForm form = new ClearDataForm(this);
        form.fillForm();
        browserCanvas.showDisplayable(form.settingsForm, true);
    }

    /** The clear-data form: seven choices in the order ClearDataForm reads them. */
    public void showClearData() {
        ClearDataForm form = new ClearDataForm(this);
        // The order of these seven labels is the index order ClearDataForm acts on; reordering
        // them clears the wrong data.
        form.clearDataChoices = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {Strings.get("qtj_browser_history"),
            Strings.get("qtj_clear_cache"), Strings.get("qtj_clipboard"), Strings.get("qtj_browser_cookies_setting"),
            Strings.get("qtj_browser_input_history"), Strings.get("qtj_browser_bookmark"), Strings.get("qtj_formfill")}, null);
        form.parentForm = new Form(Strings.get("qtj_browser_clear_data"));
        form.parentForm.append(form.clearDataChoices);
        form.parentForm.addCommand(form.clearCommand);
        form.parentForm.addCommand(form.backCommand);
        form.parentForm.setCommandListener(form);
        browserCanvas.showDisplayable(form.parentForm, true);
    }

    /** Clear-data choice 5: the typed addresses of the address screen. */
    public void clearTypedAddresses() {
        UrlInputScreen.clearHistory();
        RecordCache.getDb3Instance().putBoolean(131073, false);
    }

    public static void saveSettings() {
        AppConfig.saveSettings();
        RecordCache.getDb3Instance().putBoolean(65555, saveOnExit);
    }

    public void resetSettings() {
        AppConfig.resetSettings();
    }

    /** Applies changed settings to the shown screens. */
    public void applySettings() {
        UiPainter.updateFontMetrics(DeviceUtil.getFont());
        setBrightness(AppConfig.brightness);
        CacheListener.getInstance().maxEntries = AppConfig.pageBufferSize;
        pageList.fullScreen = AppConfig.fullScreen;
        pageList.setMode(pageList.fullScreen ? 1 : 2);
        pageList.relayout();
    }

    /** Keeps the settings and ends the network and the canvas loop. */
    public void saveSession() {
        // Settings are written while the record store is still open. The store is closed last,
        // after the network and scheduler have stopped.
        saveSettings();
        HttpCommunicator.getInstance().shutdown();
        App.getInstance().scheduler.stop();
        browserCanvas.stop();
        RecordCache.getDb3Instance().closeStore();
    }

    public void exit() {
        // The session is saved before the MIDlet reports itself destroyed.
        saveSession();
        browserCanvas.getMidlet().notifyDestroyed();
    }

    public void reloadLanguage() {
        pageList.getItem(0).setTitle(Strings.get("qtj_browser_start_page"));
        pageList.relayout();
        browserCanvas.repaintBounds();
    }

    public void setSkin(int skin) {
        DeviceUtil.setSkin(skin);
        RecordCache.getDb3Instance().putInt(65538, skin);
        browserCanvas.repaintBounds();
    }

    public void setBrightness(byte level) {
        AppConfig.brightness = level;
        DeviceUtil.applyColorShift(level);
        SessionManager.getPainter().setBrightness(level);
        browserCanvas.repaintBounds();
    }

    /** Opens the menu at Settings, Brightness. */
    public void showBrightnessSetting() {
        // These three ids walk the menu as soft-key presses do (param -1). Their order matters.
        pageList.handleGameKey(87, -1);
        pageList.handleGameKey(69, -1);
        pageList.handleGameKey(141, -1);
    }

    /** The download manager tab, inserted at index the first time. */
    public void showDownloadManager(int index) {
        // True the first time, and again after the manager tab has left the list.
        if (!pageList.items.contains(downloads)) {
            downloads = new DownloadManagerScreen(this, Strings.get("qtj_download_manage"), pageList);
            // An index past the end is clamped, so the tab is appended.
            pageList.insertTab(downloads, Math.min(index, pageList.getCount()));
        }
        // Selected by its actual position, which may differ from the index asked for.
        pageList.selectTab(pageList.items.indexOf(downloads));
    }

    public void addDownload(DownloadFile file) {
        // The manager tab goes right after the start page, unless it is already open.
        showDownloadManager(1);
        downloads.addTask(file);
    }

    /** The document bytes of a tab's page (to save it). */
    public byte[] snapshotPage(int tabIndex) {
        return pageList.getItem(tabIndex).view.getPageData();
    }

    /** Lets the user pick the file that an upload field sends. */
    public void openFileBrowser(BrowserPage page) {
        new FileBrowser(browserCanvas).startPick(page, Strings.get("qtj_mi_choose"));
    }

    /** Open, Saved page: the file chosen in the file browser comes to put. */
    public void openSavedPage() {
        new FileBrowser(browserCanvas).startOpen(this, Strings.get("qtj_open_saved_page"));
    }

    /** Shows a page kept by "Download page" (an 8-byte head, then the document) in this window. */
    public void put(String name, String folder) {
        int file = FileUtil.openFileWithMode(name, folder, Connector.READ);
        try {
            // The size is narrowed to int. A file shorter than the 8-byte head gives a negative
            // array size, which the catch turns into the notice.
            byte[] page = new byte[(int) FileUtil.getFileSize(file) - 8];
            DataInputStream in = FileUtil.openInputStream(file);
            in.skipBytes(8);
            in.readFully(page);
            pageList.getSelected().view.loadData(page, FileUtil.buildUri(name, folder));
        } catch (Exception e) {
            showNotice(Strings.get("qtj_phone_limit"), 1, noticeId);
        } finally {
            // The handle is closed whether or not the page loaded.
            FileUtil.closeHandle(file);
        }
    }

    public void showTimedRefresh() {
        // Defaults to 60 seconds; only digits can be typed.
        refreshBox = askText(Strings.get("qtj_timing_refresh_seconds"), "60", TextField.NUMERIC);
    }

    /** Dials number; with none, asks for it first. */
    public void makeCall(String number) {
        if (number == null) {
            callBox = askText(Strings.get("qtj_make_call"), "", TextField.PHONENUMBER);
        } else {
            askOpenLink("tel:" + number);
        }
    }

    /** A telephone link of the page: the number is asked with the link's number filled in. */
    public void showCallDialog(String url) {
        // The number is the text after the last ':' or ';'. For "tel:12345" it is "12345"; with
        // neither sign the whole url is taken.
        String number = MiscUtils.sanitizePhoneNumber(url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf(';')) + 1));
        callBox = askText(Strings.get("qtj_mi_phone_call"), number == null ? "" : number, TextField.PHONENUMBER);
    }

    /** Opens the phone's message editor with text as the body. */
    public void sendMessage(String text) {
        // With no text the editor opens empty. Otherwise the text is URL-encoded into the body
        // parameter.
        askOpenLink(text == null ? "sms:" : "sms:?body=" + UrlUtil.encode(text, true));
    }

    /** Hands url to the phone (calls, messages, files it installs). */
    public void askOpenLink(String url) {
        try {
            browserCanvas.getMidlet().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            showNotice(Strings.get("qtj_phone_limit"), 1, noticeId);
        }
    }

    public void showOperatingIntro() {
        openUrl(AppConfig.homeUrl + "help.html", false);
    }

    public void showAbout() {
        showNotice(browserCanvas.getMidlet().getAppProperty("MIDlet-Name") + " "
                + browserCanvas.getMidlet().getAppProperty("MIDlet-Version"), 1, noticeId);
    }

    /** Memory and storage figures. */
    public void showSystemInfo() {
        DataUsageScreen.openScreen(browserCanvas);
    }

    public void showUpdateDetail() {
        openUrl(liteClient.updateUrl, false);
    }

    /**
     * Tests the connection modes again (any request that worked pauses the probe, so that is reset
     * first) and shows the network-error notice when no mode works.
     */
    public void checkNetwork() {
        // The connected mark is cleared before the probe starts; otherwise an earlier success
        // would keep the probe paused.
        HttpCommunicator.clearConnected(false);
        HttpCommunicator.getInstance().startAsync(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Polls every 100 ms until probing ends. An interrupt stops the wait and the
                    // result is checked at once.
                    while (HttpCommunicator.isProbing()) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                }
                if (!HttpCommunicator.isConnected()) {
                    showNotice(Strings.get("qtj_network_fail"), 1, networkErrorId);
                    browserCanvas.repaintBounds();
                }
            }
        }).start();
    }

    /** Usage events go to the server with the next home-page request. */
    public void logEvent(String event) {
        liteClient.events.addElement(event);
    }

    private TextBox askText(String title, String text, int constraints) {
        TextBox box = new TextBox(title, text, 256, constraints);
        // okCommand is replaced for each new box, so commandAction only knows the OK of the latest
        // box.
        box.addCommand(okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1));
        box.addCommand(new Command(Strings.get("qtj_game_back"), Command.BACK, 2));
        box.setCommandListener(this);
        browserCanvas.showDisplayable(box, true);
        return box;
    }

    public void commandAction(Command c, Displayable d) {
        // Any command, OK or Back, first leaves the text box.
        browserCanvas.goBack();
        if (c != okCommand) {
            return;
        }
        String text = ((TextBox) d).getString();
        // An empty number is ignored; an empty search is dropped by search().
        if (d == callBox && text.length() > 0) {
            makeCall(text);
        } else if (d == searchBox) {
            search(text);
        } else if (d == refreshBox && text.length() > 0) {
            pageList.getSelected().view.setTimedRefresh(Integer.parseInt(text));
        }
    }
}
