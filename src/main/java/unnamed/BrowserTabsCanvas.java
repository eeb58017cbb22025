/*
 * Hosts the browser's tabbed pages. It paints the selected page below a tab bar that shows up to
 * three tabs starting at firstVisibleTab, draws the progress line and extra layers on top, and
 * turns key, pointer and menu input into tab switching and browser commands. The menus built by
 * activateSelection, buildSubMenu and showMenu hold MenuEntry items whose ids either match a case
 * in handleGameKey (entries owned by this) or go to the selected page, and updateState picks the
 * two soft-key entries from whichever layer is active. The methods share mode (1 full screen with
 * an 8-pixel strip, 2 tab bar plus page, 3 tab bar focused), selectionMode, firstVisibleTab, and
 * the downloadScreen and windowList layers, which take input and painting ahead of the page.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Browser window: paints the page area, the tab bar and the message line.
 */
public final class BrowserTabsCanvas extends SelectableList implements EntryOwner {

    /**
     * Height of the tab bar.
     */
    private int barHeight = (DeviceUtil.getFont().getHeight() + 6);

    /**
     * Horizontal distance between tab positions.
     */
    private static int tabSpacing;

    /**
     * Index of the leftmost tab drawn in the bar. At most three tabs show from here on, and
     * nextTab, previousTab, setSelected, the close commands and pointer drags all move it so that
     * the selected tab stays in the three-slot window.
     */
    private int firstVisibleTab = 0;

    /**
     * Receives most of the commands dispatched in handleGameKey; this class reads it but never
     * assigns it.
     */
    public BrowserMain browser;

    /**
     * Loaded lazily on the first tab-bar paint and drawn before the title of any tab whose view is
     * scheduled, which is the same flag that decides between the set and cancel timed-refresh menu
     * entries.
     */
    private Image tabIcon;

    /**
     * Time of the last footer redraw while a page loads; tick uses it to mark the footer dirty at
     * most once every 100 ms.
     */
    private long lastRefreshTime;

    /**
     * Bounds of the tab bar in this widget's coordinates, full width and barHeight tall, set by
     * relayout; pointer presses and the fall-through test in onPointerAction are checked against
     * it, even in full-screen mode where the bar is not drawn.
     */
    private Rect tabArea = new Rect();

    /**
     * The tab-bar is being dragged
     */
    private boolean dragging = false;

    /**
     * Position that drag started
     */
    private int dragStartX = -1;

    /**
     * Tab bar margin
     */
    private int leftMargin = 7, rightMargin = 7;

    /**
     * The window list popup.
     */
    public WindowListScreen windowList = null;

    /**
     * Set by handleSoftKeys; while false, renderChrome skips drawing in full-screen mode when no
     * dialog, popup, overlay or load is active.
     */
    boolean chromeShown = false;

    /**
     * Created by openPage and null when no download prompt is open. While visible it gets input
     * before the window list and is painted last; cases 112, 113, 196 and 197 and dispatchToLayers
     * drop it once it is done.
     */
    private DownloadScreen downloadScreen = null;

    /**
     * 0: normal, 1: choosing the selection start, 2: extending the selection.
     */
    private byte selectionMode = 0;

    /**
     * relayout runs straight after the superclass constructor so that layout and tabArea hold real
     * bounds before the first paint or input event.
     */
    public BrowserTabsCanvas(AppContext controller) {
        super(controller);
        relayout();
    }

    /**
     * Recomputes the page area for the current mode from the screen clip and the font height, then
     * lets the superclass apply it.
     */
    public final void relayout() {
        barHeight = DeviceUtil.getFont().getHeight() + 6;
        // Full screen keeps only an 8-pixel strip on top and no footer; otherwise the page sits
        // between the bar and the footer. For example, with a clip height of 320, a font height of
        // 14 (so barHeight 20) and a footer of 24, the page gets y 20 and height 276.
        if (mode == 1) {
            layout = new Rect(0, 8, screen.getClipRect().width, screen.getClipRect().height - 8);
        } else {
            layout = new Rect(0, barHeight, screen.getClipRect().width, screen.getClipRect().height - barHeight
                    - UiPainter.footerHeight);
        }
        // The tab bar rectangle is always placed at the top whatever the mode, so it must follow
        // the width from the layout just computed.
        tabArea.setBounds(0, 0, layout.width, barHeight);
        applyLayout();
    }

    /**
     * Paints the selected page and then either the tab bar (modes 2 and 3) or the full-screen
     * strip with its arrow (mode 1); nothing is drawn when no page is selected.
     */
    protected final void renderContent(Graphics graphics) {
        BrowserPage page;
        if ((page = getSelected()) != null) {
            // The page is painted with the origin shifted down by barHeight and shifted back
            // afterwards, so page drawing code works in its own coordinates starting at zero.
            if (mode != 1) {
                graphics.translate(0, barHeight);
                page.paint(graphics);
                graphics.translate(0, -barHeight);
                Rect clip;
                // The bar is redrawn only when the clip rectangle meets rows 0 to barHeight, so
                // repaints that touch only the page area skip all the tab work below.
                if (MiscUtils.rectsIntersect((clip = MiscUtils.getClipRect(graphics)).x, clip.y, clip.width,
                        clip.height, 0, 0, bounds.width, barHeight)) {
                    int margin = 7;
                    // One tab gets no scroll buttons and no side margin; two or more get 7-pixel
                    // buttons at both ends, the same width as leftMargin and rightMargin used for
                    // pointer hits.
                    if (getCount() < 2) {
                        margin = 0;
                    } else {
                        drawScrollButton(false, tabBarFocused, 0, graphics);
                        drawScrollButton(true, tabBarFocused, screen.getWidth() - 7, graphics);
                    }
                    if (tabIcon == null) {
                        tabIcon = MiscUtils.loadCroppedImage("/mtt.png", 2, 0, 12, 12);
                    }
                    int x = margin;
                    int tabCount;
                    // At most three tabs are drawn. A single tab takes half the width, for example
                    // 120 of 240 pixels; with three tabs each gets (240 - 14) / 3 = 75 pixels.
                    int visibleCount = Math.min(tabCount = getCount(), 3);
                    int tabWidth;
                    if (tabCount < 2) {
                        tabWidth = (screen.getWidth() - margin * 2) / 2;
                    } else {
                        tabWidth = (screen.getWidth() - margin * 2) / visibleCount;
                    }
                    // Walks the visible slots from firstVisibleTab; the modulo keeps the index
                    // inside the list, and a null item ends the loop early.
                    for (int idx = firstVisibleTab; idx < firstVisibleTab + visibleCount; idx++) {
                        int tabIndex = idx % tabCount;
                        BrowserPage tab;
                        if ((tab = getItem(tabIndex)) == null) {
                            break;
                        }
                        // The last visible tab takes whatever width is left so the integer
                        // division leaves no gap. With width 240, margin 7 and three 75-pixel
                        // tabs, x is 157 at the last slot, giving it 240 - 7 - 157 = 76 pixels.
                        if (idx == firstVisibleTab + visibleCount - 1) {
                            tabWidth = screen.getWidth() - margin - x;
                        }
                        int curTabColor;
                        // Text colour depends on selection, on whether the bar is focused, and for
                        // the selected tab on whether it is the only one shown.
                        if (tabIndex == getSelectedIndex()) {
                            if (1 == visibleCount) {
                                curTabColor = tabBarFocused ? DeviceUtil.palette[23] : DeviceUtil.palette[43];
                            } else {
                                curTabColor = tabBarFocused ? DeviceUtil.palette[23] : DeviceUtil.palette[24];
                            }
                            drawTab(x, tabWidth, graphics, true, tabBarFocused, true, true);
                        } else {
                            curTabColor = DeviceUtil.palette[43];
                            drawTab(x, tabWidth, graphics, false, tabBarFocused, true, true);
                        }
                        // The icon is shown only when it loaded and the tab's view is scheduled;
                        // its width is then reserved both in truncation and in centring.
                        boolean showIcon = tabIcon != null && tab.view.scheduled;
                        int iconWidth = 0;
                        if (showIcon) {
                            iconWidth = tabIcon.getWidth();
                        }
                        graphics.setColor(curTabColor);
                        // The title is shortened to fit the tab less 4 pixels of padding and the
                        // icon width.
                        String title = MiscUtils.truncateText(tab.getTitle(), tabWidth - 4 - iconWidth,
                                DeviceUtil.getFont(), AppConfig.getDefaultFontHeight());
                        graphics.setFont(DeviceUtil.getFont());
                        // Centres icon, a 2-pixel gap and text as one block. For a 75-pixel tab, a
                        // 40-pixel title and no icon, xTab is x + (75 - 40 - 0 - 2) / 2 = x + 16.
                        int xTab = x + (tabWidth - graphics.getFont().stringWidth(title) - iconWidth - 2) / 2;
                        if (showIcon) {
                            // The icon is centred vertically using its width as its height, so it
                            // assumes a square image.
                            UiPainter.drawImageRows(tabIcon, graphics, xTab, (barHeight - iconWidth) / 2,
                                    null);
                        }
                        if (title != null) {
                            DeviceUtil.drawText(title, xTab + iconWidth + 2,
                                    (barHeight - DeviceUtil.getFont().getHeight()) / 2,
                                    Graphics.TOP | Graphics.LEFT, graphics);
                        }
                        x += tabWidth;
                    }
                    // The two rule lines under the bar appear only when several tabs are visible,
                    // and take different colours when the bar has focus.
                    if (visibleCount > 1) {
                        int topLineColor = DeviceUtil.palette[30];
                        int shadowLineColor = DeviceUtil.palette[32];
                        if (tabBarFocused) {
                            topLineColor = DeviceUtil.palette[38];
                            shadowLineColor = DeviceUtil.palette[36];
                        }
                        graphics.setColor(topLineColor);
                        graphics.drawLine(0, barHeight - 2, screen.getWidth(), barHeight - 2);
                        graphics.setColor(shadowLineColor);
                        graphics.drawLine(0, barHeight - 1, screen.getWidth(), barHeight - 1);
                    }
                    return;
                }
                return;
            }
            // Full-screen path: the page is shifted down by the 8-pixel strip, which is then
            // filled black with a white upward arrow whose rows 2 to 6 widen from 1 to 9 pixels
            // around the centre column.
            graphics.translate(0, 8);
            page.paint(graphics);
            graphics.translate(0, -8);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screen.getWidth(), 8);
            graphics.setColor(0xffffff);
            int center = screen.getWidth() / 2;
            graphics.drawLine(center, 2, center, 2);
            graphics.drawLine(center - 1, 3, center + 1, 3);
            graphics.drawLine(center - 2, 4, center + 2, 4);
            graphics.drawLine(center - 3, 5, center + 3, 5);
            graphics.drawLine(center - 4, 6, center + 4, 6);
        }
    }

    /**
     * In full-screen mode with nothing open and no load in progress, the chrome is not drawn; the
     * message line is only moved to sit at the bottom of the page area. For example, with layout y
     * 8, height 312 and a 20-pixel message, its offset becomes 300.
     */
    protected final void renderChrome(Graphics graphics) {
        BrowserPage tab = getSelected();
        if (mode == 1 && !chromeShown && dialog == null && popup == null
                && overlay == null && tab.progress < 0) {
            if (message != null) {
                message.setScrollOffset(0, layout.y + layout.height
                        - message.bounds.height);
            }
            return;
        }
        // When any layer is open or the page is loading, tip 11 is refreshed with
        // Integer.MAX_VALUE before the superclass draws the chrome.
        if (dialog != null || popup != null || overlay != null
                || tab.progress >= 0) {
            UiPainter.updateTip((byte) 11, Integer.MAX_VALUE);
        }
        super.renderChrome(graphics);
    }

    /**
     * Draws the superclass layers first, then the load progress, the window list and finally the
     * download screen, so the later ones cover the earlier ones.
     */
    protected final void renderLayers(Graphics graphics) {
        super.renderLayers(graphics);
        BrowserPage tab;
        if ((tab = getSelected()).progress >= 0 && overlay == null) {
            // The progress line starts at x 3 and stops short of the right edge by the width of
            // the cancel label, leaving room for that soft-key text in the footer.
            int i = screen.getWidth() - 3
                    - DeviceUtil.getFont().stringWidth(Strings.get("qtj_game_cancel"));
            tab.paintProgress(3, screen.getClipRect().height - UiPainter.footerHeight, i, UiPainter.footerHeight,
                    graphics);
        }
        if ((windowList != null) && (windowList.shown)) {
            windowList.paint(graphics);
        }
        if (downloadScreen != null && downloadScreen.isVisible()) {
            downloadScreen.paint(graphics);
        }
    }

    /**
     * Central command dispatcher. Ids arrive from menu entries owned by this, from the soft keys
     * chosen in updateState and from handleKey; the superclass sees each id first, then the switch
     * below acts on it, mostly returning, while the ids that break fall through to the end.
     */
    public final void handleGameKey(int id, int keyParam) {
        super.handleGameKey(id, keyParam);
        PageController curTabPage = getSelected().view;
        switch (id) {
            // Toggles full screen: leaving it goes to mode 2 with a tip, entering it goes to mode
            // 1 with a key hint message. The new state is stored in AppConfig and saved either
            // way.
            case 1:
                if (fullScreen) {
                    fullScreen = false;
                    setMode(2);
                    UiPainter.updateTip((byte) 17, 1);
                } else {
                    fullScreen = true;
                    setMode(1);
                    String tip;
                    if ((tip = UiPainter.buildKeyTip(id, "qtj_browser_cancell_fullscreen_mode")) != null) {
                        showMessage(tip, false);
                    }
                    // activateSelection sets commandSource to 1, so a toggle reached through the
                    // main menu logs one event name and source 0 logs the other.
                    if (browser.commandSource == 0) {
                        browser.logEvent("othfs");
                    } else if (browser.commandSource == 1) {
                        browser.logEvent("mfs");
                    }
                }
                AppConfig.fullScreen = fullScreen;
                BrowserMain.saveSettings();
                return;
            case 3:
            // Both ids open their sub-menu the same way as the list below, but first set
            // MiscUtils.defaultFlags to 1.
            case 27:
                MiscUtils.defaultFlags = 1;
                dialog.openSubMenu(buildSubMenu(id), id);
                return;
            case 4:
                browser.openSettings();
                return;
            // Each id here has a matching case in buildSubMenu, which builds the sub-menu that the
            // open dialog shows.
            case 5:
            case 17:
            case 18:
            case 49:
            case 69:
            case 71:
            case 108:
            case 140:
            case 141:
            case 152:
                dialog.openSubMenu(buildSubMenu(id), id);
                return;
            case 7:
                browser.showHistory(1);
                return;
            case 8:
                browser.showUrlInput();
                return;
            case 9:
                selectTab(0);
                return;
            case 16:
                return;
            case 28:
                browser.showBookmarks();
                return;
            // Bookmarks the current page. When the page URL and base URL normalise to the same
            // string, ignoring case, the base URL is stored instead of the page URL.
            case 29: {
                String title = curTabPage.getTitle();
                String addr = curTabPage.getPageUrl();
                String baseUrl = curTabPage.getBaseUrl();
                if ((addr != null) && (baseUrl != null)) {
                    String key = UrlUtil.normalizeUrl(addr, true);
                    String value = UrlUtil.normalizeUrl(baseUrl, true);
                    if ((key != null) && key.equalsIgnoreCase(value)) {
                        addr = baseUrl;
                    }
                }
                browser.addBookmark(title, addr);
                return;
            }
            case 35:
                browser.showSearch();
                return;
            case 36:
                setSelected(0);
                return;
            case 37:
                // The exit prompt is created with 5 as its third argument; confirming it goes
                // through case 98 to onOverlayConfirmed, which exits when the overlay's mode is 5.
                overlay = new AlertPanel(screen, Strings.get("otj_exit_tip"), 5,
                        BrowserMain.noticeId, true);
                return;
            // Tab switching acts only with more than one tab; with a single tab the case breaks
            // and nothing changes.
            case 51:
                if (getCount() > 1) {
                    previousTab();
                    setMode(this.mode);
                    return;
                }
                break;
            case 52:
                if (getCount() > 1) {
                    nextTab();
                    setMode(this.mode);
                    return;
                }
                break;
            // Closes the current tab, then moves the window one step left (not below 0) and back
            // right if the selection sits more than two slots past it. For example, with
            // firstVisibleTab 3 and selected 5, it becomes 2, then 5 - 2 = 3 > 2 puts it back at
            // 3.
            case 53:
                removeItem(this.selected);
                firstVisibleTab--;
                if (firstVisibleTab < 0) {
                    firstVisibleTab = 0;
                }
                if (this.selected - firstVisibleTab > 2) {
                    firstVisibleTab++;
                    return;
                }
                break;
            case 54:
                reset();
                return;
            case 57:
                browser.showOperatingIntro();
                return;
            case 58: {
                String engineUrl = AppConfig.getEngineUrl("3");
                browser.openUrl(engineUrl, false);
                return;
            }
            case 59: {
                String engineUrl = AppConfig.getEngineUrl("4");
                browser.openUrl(engineUrl, false);
                return;
            }
            case 60:
                DataUsageScreen.openScreen(screen);
                return;
            // Shows a wait notice before starting the update check; confirming a notice with
            // checkUpdateId later clears the client's updateUrl in onOverlayConfirmed.
            case 61:
                overlay = new AlertPanel(screen, Strings.get("qtj_chkupdt_wait"), 4,
                        BrowserMain.checkUpdateId, true);
                browser.liteClient.checkUpdate();
                return;
            case 62:
                browser.showAbout();
                return;
            // A new window list is built on every request; tip 19 appears only when there is more
            // than one tab to choose from.
            case 68:
                windowList = new WindowListScreen(screen, this);
                windowList.show(true);
                if (getCount() > 1) {
                    UiPainter.updateTip((byte) 19, 1);
                }
                screen.repaintBounds();
                return;
            case 70:
                browser.showClearData();
                return;
            // After retainSelected the bar starts again from the first tab.
            case 78:
                retainSelected();
                firstVisibleTab = 0;
                return;
            case 86:
                browser.checkNetwork();
                return;
            // OK on an overlay. A language overlay also switches the strings, reloads them, drops
            // the cached start page and asks the lite client for a new one; every overlay then
            // goes through onOverlayConfirmed.
            case 98:
                if (overlay.getId() == BrowserMain.languageSettingId) {
                    Strings.getInstance().setLanguage(LanguageMenu.languageId);
                    browser.reloadLanguage();
                    AppConfig.cachedHomePage = null;
                    browser.setHomePage((byte[]) null);
                    int requestType;
                    // The request type depends on whether the lite client is checking for an update
                    // or loading the start page: 15 when it is doing neither, otherwise 4.
                    if (!LiteClient.getInstance().isCheckingUpdate() && !LiteClient.getInstance().isLoadingHomePage()) {
                        requestType = 15;
                    } else {
                        requestType = 4;
                    }
                    LiteClient.getInstance().requestHomePage(requestType, AppConfig.requestUrl);
                }
                onOverlayConfirmed();
                return;
            // Second button on an overlay: an optional update is cancelled, a forced update exits
            // the browser, a save-form prompt activates the current element without saving; the
            // overlay is then dropped in all cases.
            case 99: {
                int overlayType;
                if ((overlayType = overlay.getId()) == BrowserMain.optionalUpdateId) {
                    browser.liteClient.cancelUpdate();
                } else if (overlayType == BrowserMain.forcedUpdateId) {
                    browser.exit();
                } else if (overlayType == BrowserMain.saveFormId) {
                    getSelected().view.activateCurrent(false);
                }
                overlay = null;
                screen.repaintBounds();
                return;
            }
            // Choosing in the window list selects that tab through the bounds check in selectTab
            // before the list closes.
            case 106:
                selectTab(windowList.getSelectedIndex());
                windowList.close();
                return;
            case 107:
                windowList.close();
                return;
            case 109:
                browser.showBookmarks();
                return;
            case 110:
                return;
            // Saving an image opens a download prompt of type 1 for the focused element's text,
            // source and size.
            case 111: {
                ObjectInfo info = getSelected().view.getFocusedInfo();
                openPage((byte) 1, info.text, info.src, info.size, -1, null);
                return;
            }
            // OK on the download screen. Modes 1 and 5 save directly and report success or
            // failure; modes 2 to 4 hand the URL and full path to the page's downloadTo; other
            // modes only hide. The screen is released in every branch.
            case 112:
                downloadScreen.setVisible(false);
                if (downloadScreen.mode != 1 && downloadScreen.mode != 5) {
                    if (downloadScreen.mode == 2 || downloadScreen.mode == 3 || downloadScreen.mode == 4) {
                        String realPath = downloadScreen.fullPath();
                        String url = downloadScreen.url;
                        getSelected().view.downloadTo(url, realPath);
                    }
                } else {
                    if (downloadScreen.save() != 0) {
                        browser.showNotice(Strings.get("qtj_ibg_image_save_fail"), 1,
                                BrowserMain.noticeId);
                    } else {
                        showMessage(Strings.get("qtj_ibg_save_success"), false);
                    }
                }
                downloadScreen = null;
                screen.repaintBounds();
                return;
            case 113:
                downloadScreen.setVisible(false);
                downloadScreen = null;
                screen.repaintBounds();
                return;
            case 116:
                browser.showTimedRefresh();
                return;
            case 117:
                curTabPage.cancelTimedRefresh();
                return;
            case 118: {
                PageController tab;
                String[] creds = (tab = getSelected().view).getCredentials();
                browser.saveFormFill(new StringBuffer().append(tab.getTitle()).append("-").append(creds[0])
                        .toString(), creds[0], creds[1]);
                return;
            }
            // A non-negative keyParam is an index into Chooser.formFills, as set by the form-fill
            // entries in showMenu, and fills the form from items 1 and 2 of that entry; handleKey
            // passes -1, which opens the manager instead.
            case 121:
                if (keyParam >= 0) {
                    String[] entry = (String[]) Chooser.formFills.elementAt(keyParam);
                    browser.fillForm(entry[1], entry[2]);
                    return;
                }
                browser.showFormFillManager();
                return;
            // Starts text selection in its first stage: the caret is placed, page focus is cleared
            // and hidden, and updateState will then offer the start and cancel soft keys (128 and
            // 126).
            case 125:
                selectionMode = 1;
                UiPainter.updateTip((byte) 12, 1);
                curTabPage.placeCaret();
                restoreState();
                getSelected().clearFocus();
                SessionManager.getPainter().setFocusVisible(false);
                return;
            case 126:
                exitSelection();
                return;
            case 127:
                showMenu(false);
                return;
            case 128:
                enterSelection();
                screen.repaintBounds();
                return;
            // The selected text is read before exitSelection, because exitSelection ends the
            // selection on the view.
            case 129: {
                String key = curTabPage.getSelectedText();
                exitSelection();
                browser.search(key);
                return;
            }
            case 130: {
                String key = curTabPage.getSelectedText();
                exitSelection();
                ClipboardMenu.getInstance().addItem(key);
                showMessage(Strings.get("qtj_copy_success"), false);
                return;
            }
            case 136: {
                ClipboardMenu clipboard;
                if ((clipboard = ClipboardMenu.getInstance()).hasItems()) {
                    clipboard.show(null, browser);
                    return;
                }
                showMessage(Strings.get("qtj_clipboard_null"), false);
                return;
            }
            case 137:
                browser.makeCall(null);
                return;
            case 138:
                browser.sendMessage(null);
                return;
            case 139: {
                String key = curTabPage.getSelectedText();
                exitSelection();
                browser.sendMessage(key);
                return;
            }
            case 143:
                return;
            case 144:
                showMenu(true);
                return;
            case 145: {
                String key = curTabPage.getSelectedText();
                exitSelection();
                browser.makeCall(MiscUtils.sanitizePhoneNumber(key));
                return;
            }
            // Opens the home URL with title and addr query parameters for the current page; on the
            // first tab both values stay null.
            case 146: {
                StringBuffer urlBuf = new StringBuffer(AppConfig.homeUrl);
                String title = null;
                String baseUrl = null;
                if (getSelectedIndex() != 0) {
                    title = curTabPage.getTitle();
                    baseUrl = curTabPage.getBaseUrl();
                }
                urlBuf.append("?title=").append(UrlUtil.encode(title, true))
                        .append("&addr=").append(UrlUtil.encode(baseUrl, true));
                browser.openUrl(urlBuf.toString(), false);
                return;
            }
            case 147:
                browser.showOperatingIntro();
                return;
            case 148:
                return;
            // A result of -1 switches the message from success to error; any other result reports
            // success.
            case 153: {
                int result = AppConfig.setCustomSplash();
                String sMsg = Strings.get("qtj_splash_set_success");
                if (result == -1) {
                    sMsg = Strings.get("qtj_splash_set_error");
                }
                showMessage(sMsg, false);
                return;
            }
            case 154:
                // The splash image can be saved only when splash data is present.
                if (AppConfig.splashLength > 0) {
                    openPage((byte) 5, "splash.png", null, AppConfig.splashLength, -1, null);
                    return;
                }
                break;
            case 155:
                AppConfig.clearCustomSplash();
                return;
            // A non-negative keyParam indexes browser.brightnessLevels, as set by the entries
            // built for id 141; -1 opens the brightness setting screen.
            case 156:
                if (keyParam >= 0) {
                    browser.setBrightness(browser.brightnessLevels[keyParam]);
                    UiPainter.updateTip((byte) 18, 1);
                    return;
                }
                browser.showBrightnessSetting();
                return;
            // keyParam carries the param of the skin entries built for id 71, 0 or 1.
            case 157:
                browser.setSkin(keyParam);
                UiPainter.updateTip((byte) 18, 1);
                return;
            case 160:
                openPage((byte) 4, curTabPage.getTitle(), curTabPage.getBaseUrl(), 0L, getSelectedIndex(), null);
                return;
            case 161: {
                new LanguageMenu(browser).show();
                return;
            }
            case 162:
                browser.openSavedPage();
                return;
            // Download-manager and page commands that only the selected page knows how to carry
            // out are passed on to it unchanged.
            case 171:
            case 172:
            case 173:
            case 174:
            case 181:
            case 183:
            case 184:
            case 185:
            case 186:
            case 188:
            case 189:
            case 191:
                getSelected().handleKey(id);
                return;
            // Passes the overlay's checked flag to the download manager before the overlay is
            // dropped.
            case 176: {
                BrowserPage tab;
                if ((tab = getSelected()) instanceof DownloadManagerScreen) {
                    ((DownloadManagerScreen) tab).onExit(overlay.checked);
                }
                overlay = null;
                return;
            }
            // The overlay is dropped first; the task is reset only when the selected page is the
            // download manager, otherwise the case breaks.
            case 178: {
                overlay = null;
                BrowserPage tab;
                if ((tab = getSelected()) instanceof DownloadManagerScreen) {
                    ((DownloadManagerScreen) tab).resetTask();
                    return;
                }
                break;
            }
            case 180:
                overlay = null;
                screen.repaintBounds();
                return;
            case 190:
                browser.showDownloadManager(1);
                return;
            case 192:
                return;
            // OK on a download-screen alert: a confirm alert starts the download and releases the
            // screen if startDownload succeeds; any other alert is only cleared.
            case 196:
                if (downloadScreen != null && downloadScreen.alert != null) {
                    if (downloadScreen.alert.getId() == BrowserMain.downloadConfirmId) {
                        downloadScreen.alert = null;
                        if (downloadScreen.startDownload()) {
                            downloadScreen = null;
                        }
                    } else {
                        downloadScreen.alert = null;
                    }
                    screen.repaint();
                    return;
                }
                break;
            // Cancel on a download-screen alert clears it, redraws the download screen once and
            // then releases it.
            case 197:
                if (downloadScreen != null && downloadScreen.alert != null) {
                    downloadScreen.alert = null;
                    downloadScreen.redraw();
                    downloadScreen = null;
                    screen.repaint();
                }
                break;
            default:
                return;
        }
    }

    /**
     * Moves selection to its second stage: the view marks the start at the caret, and the tab bar
     * loses focus so arrow keys reach the selection.
     */
    private void enterSelection() {
        selectionMode = 2;
        getSelected().view.markSelectionStart();
        tabBarFocused = false;
        SessionManager.getPainter().setFocusVisible(false);
    }

    /**
     * Does nothing when no selection is active; otherwise the view ends the selection, page focus
     * is shown again unless the bar has focus, and the message line is cleared.
     */
    public final void exitSelection() {
        if (selectionMode != 0) {
            selectionMode = 0;
            getSelected().view.endSelection();
            SessionManager.getPainter().setFocusVisible(!tabBarFocused);
            UiPainter.showMessage(null, 0L);
        }
    }

    /**
     * The overlay id is read before the overlay is cleared, since the branches below depend on it.
     */
    private void onOverlayConfirmed() {
        int noticeCode = overlay.getId();
        // Overlays with mode 5 store their checkbox as saveOnExit and exit the browser.
        if (overlay.getMode() == 5) {
            BrowserMain.saveOnExit = overlay.checked;
            browser.exit();
        }
        overlay = null;
        screen.repaintBounds();
        // Update overlays skip every branch here and reach showUpdateDetail at the end; every
        // other known id does its own follow-up and returns.
        if ((noticeCode != BrowserMain.optionalUpdateId)
                && (noticeCode != BrowserMain.forcedUpdateId)) {
            if (noticeCode == BrowserMain.checkUpdateId) {
                browser.liteClient.updateUrl = null;
                return;
            }
            if (noticeCode == BrowserMain.maxWindowsId) {
                retainSelected();
                firstVisibleTab = 0;
                return;
            }
            if (noticeCode == BrowserMain.saveFormId) {
                PageController curTabPage;
                String[] creds = (curTabPage = getSelected().view).getCredentials();
                browser.saveFormFill(new StringBuffer().append(curTabPage.getTitle()).append("-").append(creds[0])
                        .toString(), creds[0], creds[1]);
                curTabPage.activateCurrent(false);
                return;
            }
            if (noticeCode == BrowserMain.networkErrorId) {
                browser.checkNetwork();
                return;
            }
            if (noticeCode == BrowserMain.pendingActionId) {
                getSelected().view.confirmAlert();
            }
            return;
        }
        browser.showUpdateDetail();
    }

    /**
     * Chooses the left and right soft keys each time, in priority order: selection stages,
     * download screen, window list, overlay, dialog, popup, download manager, a loading page, and
     * finally the view's own mode.
     */
    protected final void updateState() {
        if (selectionMode == 1) {
            leftSoftKey = new MenuEntry(Strings.get("qtj_free_copy_start"), 128, this, 0);
            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 126, this, 0);
            return;
        }
        if (selectionMode == 2) {
            if (popup != null) {
                leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 90, this, 0);
                rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 91, this, 0);
                return;
            }
            leftSoftKey = new MenuEntry(Strings.get("qtj_free_copy_end"), 127, this, 0);
            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 126, this, 0);
            return;
        }
        // Default is the menu key on the left and no right key; the branches below replace one or
        // both.
        leftSoftKey = new MenuEntry(Strings.get("qtj_mi_menu"), 87, this, 0);
        rightSoftKey = null;
        if ((downloadScreen != null) && (downloadScreen.isVisible())) {
            if (downloadScreen.alert == null) {
                // Download-screen modes other than 1, 5 and 6 offer only back (113); those three
                // offer OK (112) and cancel (113).
                if (downloadScreen.mode != 1 && downloadScreen.mode != 5
                        && 6 != downloadScreen.mode) {
                    leftSoftKey = null;
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 113, this, 0);
                    return;
                }
                leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 112, this, 0);
                rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 113, this, 0);
                return;
            }
            if (downloadScreen.alert.getId() == BrowserMain.downloadInfoId) {
                leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 196, this, 0);
                rightSoftKey = null;
                return;
            }
            if (downloadScreen.alert.getId() == BrowserMain.downloadConfirmId) {
                leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 196, this, 0);
                rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 197, this, 0);
                return;
            }
        } else {
            if ((windowList != null) && (windowList.shown)) {
                leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 106, this, 0);
                rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 107, this, 0);
                return;
            }
            // Overlays default to OK (98) and, unless the overlay mode is 1 or 3, cancel (99); the
            // id checks below then override these per kind of notice.
            if (overlay != null) {
                leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
                int overlayKind;
                if ((overlayKind = overlay.getMode()) != 1 && overlayKind != 3) {
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else {
                    rightSoftKey = null;
                }
                int overlayType;
                if ((overlayType = overlay.getId()) == BrowserMain.optionalUpdateId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_browser_viewdetail"), 98, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlayType == BrowserMain.forcedUpdateId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_browser_viewdetail"), 98, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_exit"), 99, this, 0);
                } else if (overlayType == BrowserMain.maxWindowsId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_mi_close"), 98, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlayType == BrowserMain.networkErrorId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_network_check"), 98, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlayType == BrowserMain.languageSettingId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_ibg_language_setting_continue"), 98, this, 0);
                } else if (overlay.getId() == BrowserMain.managerConfirmId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 178, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlay.getId() == BrowserMain.managerConfirmId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 178, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlay.getId() == BrowserMain.downloadWarnId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 180, this, 0);
                    rightSoftKey = null;
                } else if (overlay.getId() == BrowserMain.infoPromptId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 192, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlay.getId() == BrowserMain.deleteTaskId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 176, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if (overlay.getId() == BrowserMain.messageId) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 99, this, 0);
                    rightSoftKey = null;
                } else {
                    // For ids not matched above other than confirmId and extraConfirmId, the
                    // defaults set before the id checks stay in place.
                    if (overlay.getId() != BrowserMain.confirmId) {
                        if (overlay.getId() == BrowserMain.extraConfirmId) {
                            leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
                            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                        }
                        return;
                    }
                    leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
                }
            } else {
                if (dialog != null) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 89, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 88, this, 0);
                    return;
                }
                if (popup != null) {
                    leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 90, this, 0);
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 91, this, 0);
                    return;
                }
                // The download manager page only gets a close key, id 53, which removes the tab.
                if (getSelected() instanceof DownloadManagerScreen) {
                    rightSoftKey = new MenuEntry(Strings.get("qtj_mi_close"), 53, this, 0);
                    return;
                }
                BrowserPage tab;
                // While the page loads only a cancel key is shown, and it belongs to the page
                // rather than to this class.
                if ((tab = getSelected()).progress >= 0) {
                    rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 96, tab, 0);
                    leftSoftKey = null;
                    return;
                }
                // View mode 101 shows back (97) only when there is history; modes 103 and 102 give
                // the page its own OK/clear and choose/cancel pairs.
                if (tab.view.mode != 101) {
                    if (tab.view.mode == 103) {
                        leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 92, tab, 0);
                        rightSoftKey = new MenuEntry(Strings.get("qtj_mi_clear"), 93, tab, 0);
                        return;
                    }
                    if (tab.view.mode == 102) {
                        leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 94, tab, 0);
                        rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 95, tab, 0);
                        return;
                    }
                } else if (tab.view.hasPreviousEntry()) {
                    rightSoftKey = new MenuEntry(Strings.get("qtj_browser_backford"), 97, tab, 0);
                }
            }
        }
    }

    /**
     * Called periodically to decide whether repaints keep coming: always during in-place field
     * editing, throttled to the footer while loading, and stopped otherwise.
     */
    public final void tick() {
        // While a page field is edited in place, repaints fix a pending multi-tap letter.
        if (getSelected() != null && getSelected().view != null && getSelected().view.mode == 103) {
            screen.requestRepaintSoon();
            screen.repaintBounds();
            return;
        }
        // While loading, repaints are requested on every tick but the footer is marked dirty only
        // after 100 ms have passed. With ticks at 0, 40, 90 and 130 ms after a refresh, only the
        // one at 130 marks it.
        if (getSelected() != null && getSelected().progress >= 0) {
            screen.requestRepaintSoon();
            long now;
            if ((now = System.currentTimeMillis()) - lastRefreshTime > 100L) {
                screen.markDirty(0, screen.getClipRect().height
                        - UiPainter.footerHeight, screen
                        .getClipRect().width, UiPainter.footerHeight);
                lastRefreshTime = now;
            }
            return;
        }
        // With no editing and no load, periodic repainting is switched off.
        screen.clearRepaintSoon();
    }

    /**
     * Draws a scroll button at one end of the tab bar.
     *
     * @param rightSide   true for the right button, false for the left one
     * @param highlighted whether the tab bar is focused
     * @param buttonLeft  left edge of the button
     * @param graphics    The renderer
     */
    private void drawScrollButton(boolean rightSide, boolean highlighted,
                                  int buttonLeft, Graphics graphics) {
        // Draws a 7-pixel tab piece with leftTab and rightTab set opposite, so it gets top and
        // bottom lines only and never the full border.
        drawTab(buttonLeft, 7, graphics, false, highlighted,
                rightSide, !rightSide);
        int v = barHeight / 3;
        int curColor = DeviceUtil.palette[39];
        // The arrow uses a second colour when there is nothing to scroll to on that side: right
        // when the last tab is already within the three shown, left when firstVisibleTab is 0.
        if ((rightSide && getCount() <= firstVisibleTab + 3)
                || (!rightSide && firstVisibleTab <= 0)) {
            curColor = DeviceUtil.palette[51];
        }
        graphics.setColor(curColor);
        if (rightSide) {
            // With barHeight 20, v is 6: the right arrow's corners are (buttonLeft + 2, 6),
            // (buttonLeft + 6, 10) and (buttonLeft + 2, 12), pointing right.
            int left = buttonLeft + 7 - 2 - 2 - 1;
            graphics.fillTriangle(left, v, left + 2 + 2, barHeight / 2, left, v + v);
            return;
        }
        // The left arrow mirrors it from buttonLeft + 1, with its tip at mid-height on the left
        // side.
        int left = buttonLeft + 2 - 1;
        graphics.fillTriangle(left, barHeight / 2, left + 2 + 2, v, left + 2 + 2, v + v);
    }

    /**
     * Add new page to tab array list
     *
     * @param t : Page data
     * @return : new page index
     */
    public final synchronized int addItem(BrowserPage t) {
        // A page already in the list, as judged by contains, is refused with -1, so the same page
        // is never attached twice.
        if ((super.items.contains(t))) {
            return -1;
        }
        super.items.addElement(t);
        // The page is attached only after it is in the list, and the returned index is its
        // position at the end.
        t.attach(this);
        return (super.items.size() - 1);
    }

    /**
     * @param tabLeft  left edge of the tab
     * @param tabWidth tab width
     * @param graphics renderer
     * @param selected whether this is the selected tab
     * @param focused  whether the tab bar is focused
     * @param leftTab  together with rightTab draws a full border, otherwise only top and bottom lines
     * @param rightTab together with leftTab draws a full border, otherwise only top and bottom lines
     */
    private void drawTab(int tabLeft, int tabWidth, Graphics graphics,
                         boolean selected, boolean focused, boolean leftTab,
                         boolean rightTab) {
        // Tabs are normally 2 pixels short of the bar so the rule lines below show; a tab wider
        // than half the screen takes the full bar height.
        int tabHeight = barHeight - 2;
        int borderColor = DeviceUtil.palette[35];
        int lineColor = DeviceUtil.palette[42];
        int hlightColor = DeviceUtil.palette[33];
        int shadowColor = DeviceUtil.palette[34];
        Image iconImage = DeviceUtil.images[1];
        // The focused selected tab gets its own colours and image. An unfocused wide tab keeps the
        // defaults, since that test comes before the selected test, and a narrow selected
        // unfocused tab gets other colours and no image.
        if (selected && focused) {
            borderColor = DeviceUtil.palette[36];
            lineColor = DeviceUtil.palette[40];
            hlightColor = DeviceUtil.palette[37];
            shadowColor = DeviceUtil.palette[38];
            if (tabWidth > screen.getWidth() / 2) {
                tabHeight = barHeight;
            }
            iconImage = DeviceUtil.images[2];
        } else if (tabWidth > screen.getWidth() / 2) {
            tabHeight = barHeight;
        } else if (selected) {
            borderColor = DeviceUtil.palette[31];
            lineColor = DeviceUtil.palette[41];
            hlightColor = DeviceUtil.palette[29];
            shadowColor = DeviceUtil.palette[30];
            iconImage = null;
        }
        graphics.setColor(lineColor);
        graphics.drawLine(tabLeft, 1, tabLeft + tabWidth, 1);
        UiPainter.drawGradient(tabLeft, 2,
                tabWidth, tabHeight - 3, hlightColor,
                shadowColor, 1, false, graphics);
        // The repeated image is laid over the gradient only for tabs wider than 7 pixels, which
        // leaves the scroll buttons plain.
        if (tabWidth > 7) {
            UiPainter.drawRepeatedImage(iconImage, tabLeft, 2, tabWidth,
                    tabHeight - 3, true, true, graphics);
        }
        graphics.setColor(borderColor);
        // Full tabs get a border on all sides; a selected narrow tab also gets a shadow line just
        // inside its bottom edge.
        if (leftTab && rightTab) {
            UiPainter.drawBorder(tabLeft, 0, tabWidth, tabHeight, graphics);
            if (selected && tabWidth <= screen.getWidth() / 2) {
                graphics.setColor(shadowColor);
                graphics.drawLine(tabLeft + 1, tabHeight - 1, tabLeft
                        + tabWidth - 2, tabHeight - 1);
            }
            return;
        }
        graphics.drawLine(tabLeft, 0, tabLeft + tabWidth, 0);
        graphics.drawLine(tabLeft, tabHeight - 1, tabLeft + tabWidth,
                tabHeight - 1);
    }

    /**
     * Builds the main menu dialog: the download manager page, when the bar is not focused, gets
     * task actions shaped by the current task status; every other case gets the fixed list of
     * sub-menu ids.
     */
    public final void activateSelection() {
        dialog = new PopupMenu(screen);
        if (getSelected() instanceof BrowserPage) {
            BrowserPage page = getSelected();
            if (!tabBarFocused && page instanceof DownloadManagerScreen) {
                int[] statusCodes = new int[]{2, 2, 2, 2, 2};
                String openMsg = Strings.get("qtj_mi_open");
                int status;
                // Starts with every action at state 2 and sets some to 0 by status. Status -1 or
                // -2 frees only the first entry; 3 frees all five; 1 or 2 free entries 0, 1 and 4;
                // 4 frees all but rename; 0 frees entries 0, 1 and 4; other values leave all at 2.
                if ((status = DownloadManagerScreen.currentStatus()) != -1 && status != -2) {
                    if (status == 3) {
                        statusCodes[0] = 0;
                        statusCodes[1] = 0;
                        statusCodes[2] = 0;
                        statusCodes[3] = 0;
                        statusCodes[4] = 0;
                    } else if (status != 2 && status != 1) {
                        if (status == 4) {
                            openMsg = Strings.get("otj_download_manager_download_continue");
                            statusCodes[0] = 0;
                            statusCodes[1] = 0;
                            statusCodes[3] = 0;
                            statusCodes[4] = 0;
                        } else if (status == 0) {
                            statusCodes[0] = 0;
                            statusCodes[1] = 0;
                            statusCodes[4] = 0;
                        }
                    } else {
                        statusCodes[0] = 0;
                        statusCodes[1] = 0;
                        if (status == 2) {
                            openMsg = Strings.get("otj_download_manager_download_continue");
                        } else {
                            openMsg = Strings.get("qtj_download_pause");
                        }
                        statusCodes[4] = 0;
                    }
                } else {
                    statusCodes[0] = 0;
                    openMsg = Strings.get("qtj_mi_open_close");
                }
                // The first entry is left out for status 3. Statuses 0, 1, -1 and -2 use id 171
                // with a label chosen above, and all others use id 181.
                if (status != 3) {
                    if (status != -2 && status != -1) {
                        if (status == 0) {
                            dialog.addItem(new MenuEntry(Strings.get("qtj_download_pause"), 171, this,
                                    statusCodes[0]));
                        } else if (status == 1) {
                            dialog.addItem(new MenuEntry(openMsg, 171, this, statusCodes[0]));
                        } else {
                            dialog.addItem(new MenuEntry(openMsg, 181, this, statusCodes[0]));
                        }
                    } else {
                        dialog.addItem(new MenuEntry(openMsg, 171, this, statusCodes[0]));
                    }
                }
                dialog.addItem(new MenuEntry(Strings.get("qtj_mi_del"), 172, this, statusCodes[1]));
                dialog.addItem(new MenuEntry(Strings.get("otj_download_manager_task_rename"), 188, this,
                        statusCodes[2]));
                dialog.addItem(new MenuEntry(Strings.get("otj_download_manager_again"), 173, this,
                        statusCodes[3]));
                dialog.addItem(new MenuEntry(Strings.get("otj_download_manager_des"), 174, this,
                        statusCodes[4]));
            } else {
                // Entries with state 1 lead to sub-menus, which handleGameKey opens with
                // buildSubMenu; exit uses state 0.
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_bookmark"), 27, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_enter_into"), 3, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_window_manage"), 49, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_tools"), 108, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_navigation"), 17, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_browser_system_setting"), 69, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_mi_help"), 5, this, 1));
                dialog.addItem(new MenuEntry(Strings.get("qtj_game_exit"), 37, this, 0));
            }
        }
        dialog.layoutMenu();
        // Marks the command source as the menu, read by the full-screen toggle when it logs.
        browser.commandSource = 1;
        PageController curTabPage;
        // When the page has a focused element and the bar is not focused, tip 16 is shown.
        if (!tabBarFocused && (curTabPage = getSelected().view) != null
                && curTabPage.getFocusedInfo() != null) {
            getSelected();
            UiPainter.updateTip((byte) 16, 1);
        }
    }

    /**
     * Builds the sub-menu for a main-menu id. Each entry gets state 2 instead of 0 when its action
     * has nothing to act on, and entries owned by the selected page are handled there, not in
     * handleGameKey.
     */
    private PopupMenu buildSubMenu(int menu) {
        PopupMenu subMenu = new PopupMenu(screen, 1);
        PageController curTabPage = getSelected().view;
        BrowserPage tab = getSelected();
        switch (menu) {
            case 3:
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_start_page"), 36, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_search"), 35, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_input_url"), 8, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_history"), 7, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_formfill"), 121, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_open_saved_page"), 162, this, 0));
                break;
            case 5:
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_operating_intro"), 57, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_feed_back"), 59, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_flux_stat"), 60, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_check_update"), 61, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_network_check"), 86, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_about_us"), 62, this, 0));
                break;
            case 17: {
                String str = MiscUtils.withKeyHint("qtj_browser_refresh", 2);
                int refreshState = 0;
                // Refresh gets state 2 while a load runs or on the download manager; forward only
                // gets 0 when the view has a next history entry.
                if (getSelected() instanceof DownloadManagerScreen || tab.progress >= 0) {
                    refreshState = 2;
                }
                subMenu.addItem(new MenuEntry(str, 2, getSelected(), refreshState));
                int forwardState = 2;
                if (curTabPage.hasNextEntry()) {
                    forwardState = 0;
                }
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_forward", 10), 10,
                        getSelected(), forwardState));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_to_top_page", 22), 22,
                        getSelected(), 0));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_to_bottom_page", 21), 21,
                        getSelected(), 0));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_up_scroll", 20), 20,
                        getSelected(), 0));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_down_scroll", 19), 19,
                        getSelected(), 0));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_pop_menu", 144), 144, this, 0));
                break;
            }
            case 18: {
                Painter painter = SessionManager.getPainter();
                ObjectInfo info = curTabPage.getFocusedInfo();
                int contentState = 0;
                // The copy entries check the focused element: text needs non-empty text, link
                // needs kind 1 with a URL, picture link needs kind 2 with a non-empty src, and all
                // three need the focus to be visible.
                if (info == null || info.text == null || info.text.length() <= 0 || !painter.isFocusVisible()) {
                    contentState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_content"), 72, getSelected(),
                        contentState));
                int linkState = 0;
                if (info == null || info.kind != 1 || info.url == null || !painter.isFocusVisible()) {
                    linkState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_link"), 32, getSelected(),
                        linkState));
                int picState = 0;
                if (info == null || info.kind != 2 || info.src == null || info.src.length() == 0
                        || !painter.isFocusVisible()) {
                    picState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_pic_link"), 73, getSelected(),
                        picState));
                int addressState = 0;
                if (curTabPage.getPageUrl() == null || curTabPage.getBaseUrl() == null) {
                    addressState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_page_address"), 31,
                        getSelected(), addressState));
                int textState = 0;
                if (!curTabPage.hasDocument()) {
                    textState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_page_text"), 30, getSelected(),
                        textState));
                break;
            }
            case 27: {
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_open_bookmark"), 109, this, 0));
                int saveState = 0;
                // Saving a bookmark needs a tab other than the first, a page that is not the
                // download manager, and a page URL.
                if (this.selected == 0 || getSelected() instanceof DownloadManagerScreen
                        || null == curTabPage.getPageUrl()) {
                    saveState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_save_as_bookmark"), 29, this, saveState));
                break;
            }
            case 49: {
                int openState = 2;
                ObjectInfo info = curTabPage.getFocusedInfo();
                // Opening in a new or background tab needs a focused non-empty URL and a bar that
                // is not focused (mode 3).
                if (mode != 3 && info != null && info.url != null && info.url.length() > 0) {
                    openState = 0;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_newpage"), 50, getSelected(),
                        openState));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_background"), 159,
                        getSelected(), openState));
                int closeState = 0;
                if (this.selected == 0) {
                    closeState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                int closeAllState = 0;
                // Close-all needs more than two tabs and the switch entries need at least two.
                if (getCount() <= 2) {
                    closeAllState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_close_all_window"), 54, this,
                        closeAllState));
                int switchState = 0;
                if (getCount() < 2) {
                    switchState = 2;
                }
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_pre_tab", 51), 51, this,
                        switchState));
                if (getCount() < 2) {
                    switchState = 2;
                }
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_next_tab", 52), 52, this,
                        switchState));
                subMenu.addItem(new MenuEntry(MiscUtils.withKeyHint("qtj_browser_window_list", 68), 68, this, 0));
                break;
            }
            case 69: {
                String str;
                if (fullScreen) {
                    str = MiscUtils.withKeyHint("qtj_browser_cancell_fullscreen_mode", 1);
                } else {
                    str = MiscUtils.withKeyHint("qtj_browser_open_fullscreen_mode", 1);
                }
                subMenu.addItem(new MenuEntry(str, 1, this, 0));
                String skinLabel = Strings.get("qtj_skin_setting");
                subMenu.addItem(new MenuEntry(skinLabel, 71, this, 1));
                String luminanceLabel = MiscUtils.withKeyHint("qtj_luminance_adjust", 141);
                subMenu.addItem(new MenuEntry(luminanceLabel, 141, this, 1));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_splash_setting"), 152, this, 1));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_ibg_language"), 161, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_setting"), 4, this, 0));
                // The timed-refresh entry appears only for pages with a base URL other than the
                // home URL; a scheduled page gets the cancel entry instead.
                if (curTabPage.getBaseUrl() != null
                        && !BrowserPage.HOME_URL.equalsIgnoreCase(curTabPage.getBaseUrl())) {
                    if (curTabPage.scheduled) {
                        subMenu.addItem(new MenuEntry(Strings.get("qtj_cancel_timing_refresh"), 117, this, 0));
                        break;
                    }
                    subMenu.addItem(new MenuEntry(Strings.get("qtj_menu_timing_refresh"), 116, this, 0));
                }
                break;
            }
            case 71: {
                MenuEntry standard;
                (standard = new MenuEntry(Strings.get("qtj_skin_standard"), 157, this, 8)).param = 0;
                subMenu.addItem(standard);
                MenuEntry night;
                (night = new MenuEntry(Strings.get("qtj_skin_night"), 157, this, 8)).param = 1;
                subMenu.addItem(night);
                break;
            }
            case 108: {
                int focusFlag = 0;
                if (!curTabPage.hasDocument()) {
                    focusFlag = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_free_copy"), 125, this, focusFlag));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_copy"), 18, this, 1));
                ObjectInfo info = curTabPage.getFocusedInfo();
                try {
                    // Paste gets state 0 only when the clipboard has items and the focused element
                    // is of kind 4 or 5; if this check throws, no paste entry is added.
                    if (ClipboardMenu.getInstance().hasItems() && info != null && (info.kind == 4 || info.kind == 5)) {
                        subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_paste"), 33, getSelected(), 0));
                    } else {
                        subMenu.addItem(new MenuEntry(Strings.get("qtj_mi_paste"), 33, getSelected(), 2));
                    }
                } catch (Exception ex) {
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_clipboard"), 136, this, 0));
                int saveState = 0;
                if (!canSaveImage(info)) {
                    saveState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_save_image"), 111, getSelected(), saveState));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_browser_clear_data"), 70, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_download_manage"), 190, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_phone"), 140, this, 1));
                break;
            }
            case 140:
                subMenu.addItem(new MenuEntry(Strings.get("qtj_make_call"), 137, this, 0));
                subMenu.addItem(new MenuEntry(Strings.get("qtj_send_message"), 138, this, 0));
                break;
            case 141:
                for (int i = 0; i < browser.brightnessLevels.length; i++) {
                    MenuEntry entry;
                    (entry = new MenuEntry(new StringBuffer().append(browser.brightnessLevels[i]).append("0%")
                            .toString(), 156, this, 8)).param = (byte) i;
                    subMenu.addItem(entry);
                }
                break;
            case 152: {
                int setDefaultState = 0;
                // Setting the received splash needs one to have been received, restoring needs a
                // kept custom one, and saving needs either of the two.
                if (!AppConfig.splashReceived) {
                    setDefaultState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_splash_set_default"), 153, this, setDefaultState));
                int recoverState = 0;
                if (!AppConfig.customSplashKept) {
                    recoverState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_splash_recover_default"), 155, this,
                        recoverState));
                int saveState = 0;
                if (!AppConfig.splashReceived && !AppConfig.customSplashLoaded) {
                    saveState = 2;
                }
                subMenu.addItem(new MenuEntry(Strings.get("qtj_splash_save"), 154, this, saveState));
                break;
            }
            default:
                break;
        }
        return subMenu;
    }

    /**
     * Handles key events of type 257 in stages: the focused tab bar, then the text selection, then
     * the selected page, and last a lookup of the key code into a command id for handleKey.
     */
    protected final void onKeyAction(MessageEvent event) {
        boolean handled = false;
        if (257 == event.getEventType()) {
            // In tab-bar mode, left and right switch tabs, down leaves the bar, and fire opens the
            // menu. Key 53 also opens the menu, but only when AppConfig.qqShortcuts is off.
            if (tabBarFocused) {
                if (Canvas.LEFT == event.lParam) {
                    handled = true;
                    previousTab();
                } else if (Canvas.RIGHT == event.lParam) {
                    handled = true;
                    nextTab();
                } else if (Canvas.DOWN == event.lParam) {
                    restoreState();
                    handled = true;
                } else if (event.lParam == Canvas.FIRE || Canvas.KEY_NUM5 == event.wParam && !AppConfig.qqShortcuts) {
                    showMenu(true);
                    handled = true;
                }
            }
            // During selection every key is consumed here, even one the bar already handled:
            // arrows move the cursor, and fire opens the action menu in stage 2 or starts the
            // range in stage 1.
            if (selectionMode != 0) {
                PageController curTabPage = getSelected().view;
                if (event.lParam == Canvas.LEFT) {
                    curTabPage.moveCursorLeft();
                } else if (event.lParam == Canvas.RIGHT) {
                    curTabPage.moveCursorRight();
                } else if (event.lParam == Canvas.UP) {
                    curTabPage.moveCursorUp();
                } else if (event.lParam == Canvas.DOWN) {
                    curTabPage.moveCursorDown();
                } else if (event.lParam == Canvas.FIRE) {
                    if (selectionMode == 2) {
                        showMenu(false);
                    } else if (selectionMode == 1) {
                        enterSelection();
                        screen.repaintBounds();
                    }
                }
                // After each key in stage 2 the message line shows the new count of selected
                // characters.
                if (selectionMode == 2) {
                    showSelectionCount();
                }
                return;
            }
            if (!handled) {
                handled = getSelected().handleEvent(event);
            }
            if (!handled) {
                int i;
                // The key code in wParam is looked up first; lParam is tried only when that finds
                // nothing.
                if ((i = DeviceUtil.lookupKeyCode(event.wParam)) == -1) {
                    i = DeviceUtil.lookupKeyCode(event.lParam);
                }
                if (i != -1) {
                    handleKey(i);
                    return;
                }
            }
        }
    }

    /**
     * Shows the selected character count followed by a localised suffix, with -1 as the display
     * time.
     */
    private void showSelectionCount() {
        UiPainter.showMessage(new StringBuffer().append(getSelected().view.getSelectedText().length())
                .append(Strings.get("qtj_ibg_n_char_selected")).toString(), -1L);
    }

    protected final boolean dispatchToLayers(MessageEvent event) {
        boolean handled = false;
        // A visible download screen takes input before the window list. Once it hides itself, it is
        // released here.
        if ((downloadScreen != null) && (downloadScreen.isVisible())) {
            handled = downloadScreen.handleInput(event);
            if (!downloadScreen.isVisible()) {
                downloadScreen = null;
            }
        } else if ((windowList != null) && (windowList.shown)) {
            handled = windowList.handleEvent(event);
        }
        // Neither the download screen nor the window list consumed the event, so the superclass
        // layers get it.
        if (!handled) {
            handled = super.dispatchToLayers(event);
        }
        return handled;
    }

    /**
     * Both this class and the selected page receive every id, so an id handled in handleGameKey
     * can still act on the page too.
     */
    protected final void handleKey(int id) {
        handleGameKey(id, -1);
        getSelected().handleKey(id);
    }

    /**
     * Handles pointer events when no selection is active: presses on the tab bar select or scroll
     * tabs, drags on the bar move the visible window, and long horizontal swipes elsewhere send
     * history commands to the page.
     */
    protected final void onPointerAction(MessageEvent event) {
        boolean handled = false;
        if (selectionMode == 0) {
            int eventType;
            // Event type 264 (the flick after a release) is rewritten to 261 so that it goes
            // through the drag branch, here and on the page below.
            if ((eventType = event.getEventType()) == 264) {
                event.setEventType(eventType = 261);
            }
            // A press records its x even outside the bar, for the swipe test below. Inside the bar
            // it focuses the bar (mode 3) and, with two or more tabs, scrolls on the margins or
            // picks a tab.
            if (260 == eventType) {
                dragStartX = event.wParam;
                if (tabArea.contains(event.wParam, event.lParam)) {
                    dragging = true;
                    handled = true;
                    setMode(3);
                    int visibleCount;
                    if ((visibleCount = Math.min(getCount(), 3)) >= 2) {
                        if (event.wParam < tabArea.x + leftMargin) {
                            if (firstVisibleTab > 0) {
                                firstVisibleTab--;
                            }
                        } else if (event.wParam > tabArea.x + tabArea.width - rightMargin) {
                            if (firstVisibleTab + 3 < getCount()) {
                                firstVisibleTab++;
                            }
                        } else {
                            // Maps the press position to a slot. For example, with width 240 and
                            // three tabs, the slot width is 226/3 = 75, so x = 100 gives
                            // (100-7)/75 = 1, which selects firstVisibleTab + 1. The pixels the
                            // division leaves over belong to the last slot.
                            int tabWidth = (tabArea.width - leftMargin - rightMargin) / visibleCount;
                            int offset = Math.min((event.wParam - tabArea.x - leftMargin) / tabWidth, visibleCount - 1);
                            selectTab(firstVisibleTab + offset);
                        }
                    }
                }
            } else if (261 == eventType) {
                // Dragging on the bar shifts the window by whole tab widths, against the finger.
                // With width 75, a start at 200 and x now 110, the distance 90 exceeds 75 and (200
                // - 110) / 75 = 1 moves firstVisibleTab one to the right.
                if (dragging) {
                    handled = true;
                    if (getCount() > 1) {
                        int visibleCount = Math.min(getCount(), 3);
                        int tabWidth = (tabArea.width - leftMargin - rightMargin) / visibleCount;
                        if (Math.abs(event.wParam - dragStartX) > tabWidth) {
                            int shift = (dragStartX - event.wParam) / tabWidth;
                            firstVisibleTab += shift;
                            // The upper clamp runs before the lower one so that with fewer than
                            // three tabs a negative result, such as 2 - 3 = -1, ends at 0.
                            if (firstVisibleTab + 3 > getCount()) {
                                firstVisibleTab = getCount() - 3;
                            }
                            if (firstVisibleTab < 0) {
                                firstVisibleTab = 0;
                            }
                            dragStartX = event.wParam;
                            screen.repaintBounds();
                        }
                    }
                } else if (dragStartX > 0 && getCount() > 1
                        && Math.abs(event.wParam - dragStartX) > screen.getClipRect().width / 3) {
                    if (event.wParam > dragStartX) {
                        getSelected().handleGameKey(10, -1);
                    } else {
                        getSelected().handleGameKey(97, -1);
                    }
                    dragStartX = event.wParam;
                }
            } else if (262 == eventType && dragging) {
                dragStartX = -1;
                handled = true;
                dragging = false;
            }
        }
        // Events not consumed and outside the bar go to the page; a focused bar first gives focus
        // back by returning to mode 1 or 2.
        if (!handled && !tabArea.contains(event.wParam, event.lParam)) {
            if (tabBarFocused) {
                if (fullScreen) {
                    setMode(1);
                } else {
                    setMode(2);
                }
            }
            getSelected().handleEvent(event);
            if (selectionMode == 2) {
                showSelectionCount();
            }
        }
    }

    /**
     * Moves to the next tab, wrapping from the last to the first. Moving from index 2 to 3 with
     * firstVisibleTab 0 makes it 1, so the new tab is the last visible one.
     */
    private boolean nextTab() {
        int cnt = getCount();
        int selIndex = getSelectedIndex();
        if (getSelectedIndex() >= 0 && getSelectedIndex() <= cnt - 1 && cnt != 0) {
            if (selIndex < cnt - 1) {
                selIndex++;
                if (selIndex >= firstVisibleTab + 3) {
                    firstVisibleTab = selIndex - 3 + 1;
                }
            } else {
                // Wrapping to the first tab also resets the window to start at 0.
                selIndex = 0;
                firstVisibleTab = 0;
            }
            boolean changed;
            // Tip 8 is shown only when setSelected reports that the selection changed.
            if (changed = setSelected(selIndex)) {
                UiPainter.updateTip((byte) 8, 1);
            }
            return changed;
        }
        return false;
    }

    /**
     * Moves to the previous tab, wrapping from the first to the last; the window then shows the
     * last three, for example firstVisibleTab 2 with five tabs, clamped to 0 when there are fewer
     * than three.
     */
    private boolean previousTab() {
        int c = getCount();
        int selectIndex;
        if ((selectIndex = getSelectedIndex()) >= 0 && selectIndex <= c - 1 && c != 0) {
            if (selectIndex > 0) {
                selectIndex--;
                if (selectIndex < firstVisibleTab) {
                    firstVisibleTab = selectIndex;
                }
            } else {
                selectIndex = c - 1;
                firstVisibleTab = c - 3;
                if (firstVisibleTab < 0) {
                    firstVisibleTab = 0;
                }
            }
            boolean changed;
            if (changed = setSelected(selectIndex)) {
                UiPainter.updateTip((byte) 7, 1);
            }
            return changed;
        }
        return false;
    }

    /**
     * Indices outside the list are refused with false, so callers may pass unchecked positions.
     */
    public final boolean selectTab(int index) {
        if (index >= 0 && index < getCount()) {
            return setSelected(index);
        }
        return false;
    }

    /**
     * Selects a tab and keeps it inside the visible tab range.
     *
     * @param index tab index
     * @return whether the selection changed
     */
    public final boolean setSelected(int index) {
        // Pulls the window onto the index and then, with three or more tabs, keeps three tabs
        // visible. For example, with five tabs, firstVisibleTab 3 and index 4, the window stays at
        // 3, but 5 - 3 = 2 < 3 moves it back to 2.
        if (firstVisibleTab > index) {
            firstVisibleTab = index;
        }
        if (index >= firstVisibleTab + 3) {
            firstVisibleTab = index - 3 + 1;
        }
        if (getCount() - firstVisibleTab < 3 && getCount() >= 3) {
            if (firstVisibleTab > 0) {
                firstVisibleTab--;
            } else {
                index = 2;
            }
        }
        return super.setSelected(index);
    }

    /**
     * Returns the x of the selected tab used to place the tab menu, or 0 when at most one tab
     * exists or the selection is outside the window. With width 240 and three tabs the spacing is
     * 224 / 2 / 2 = 56, so the second slot gives 9 + 56 = 65.
     */
    private int getSelectedX() {
        int c;
        int vcount;
        if ((vcount = Math.min(c = getCount(), 3)) > 1) {
            tabSpacing = (bounds.width - 16) / 2 / (vcount - 1);
            int x = bounds.x + 8 + 1;
            for (int i = firstVisibleTab; i < vcount + firstVisibleTab; i++) {
                if (i % c == getSelectedIndex()) {
                    return x;
                }
                x += tabSpacing;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Switches the page layout and bar focus only when the mode really changes; the page area
     * follows the same sizes as relayout.
     */
    public final void setMode(int mode) {
        if (mode != this.mode) {
            Painter painter = SessionManager.getPainter();
            switch (mode) {
                case 1:
                    layout.y = 8;
                    layout.height = screen.getClipRect().height - 8;
                    tabBarFocused = false;
                    // Leaving bar focus for full screen or normal view calls onMenuBack on the
                    // selected page.
                    getSelected().onMenuBack();
                    break;
                case 2:
                    layout.y = barHeight;
                    layout.height = screen.getClipRect().height
                            - barHeight - UiPainter.footerHeight;
                    // Modes 2 and 3 bring this widget back to the front when another one is
                    // current.
                    if (!screen.getCurrentWidget().equals(this)) {
                        screen.showWidget(this, false);
                    }
                    tabBarFocused = false;
                    getSelected().onMenuBack();
                    break;
                case 3:
                    layout.y = barHeight;
                    layout.height = screen.getClipRect().height
                            - barHeight - UiPainter.footerHeight;
                    // Focusing the bar hides the page focus and clears the focus on every tab, so
                    // no page keeps a highlighted element.
                    painter.setFocusVisible(false);
                    int cnt = getCount();
                    for (int i = 0; i < cnt; i++) {
                        getItem(i).clearFocus();
                    }
                    if (!screen.getCurrentWidget().equals(this)) {
                        screen.showWidget(this, false);
                    }
                    UiPainter.updateTip((byte) 11, Integer.MAX_VALUE);
                    tabBarFocused = true;
                    break;
                default:
                    break;
            }
            applyLayout();
            this.mode = mode;
            screen.repaintBounds();
        }
    }

    /**
     * Builds the context popup and places it. Nothing opens while a load runs, and an idle
     * download manager handles id 144 itself. Otherwise the popup holds selection actions in stage
     * 2, element or tab actions when addBase is true, or input-field actions with saved form
     * fills.
     */
    public final void showMenu(boolean addBase) {
        if (getSelected().progress >= 0) {
            return;
        }
        if (getSelected() instanceof DownloadManagerScreen
                && ((DownloadManagerScreen) getSelected()).isIdle()) {
            ((DownloadManagerScreen) getSelected()).handleKey(144);
            return;
        }
        popup = new PopupMenu(screen, 2);
        int state = 0;
        int x = 0;
        int y = 0;
        PageController curTabPage = getSelected().view;
        Painter painter = SessionManager.getPainter();
        ObjectInfo objectInfo = curTabPage.getFocusedInfo();
        if (selectionMode == 2) {
            String text;
            // All selection actions except calling get state 2 when the selected text is empty;
            // calling depends on whether the text reduces to a phone number.
            if ((text = curTabPage.getSelectedText()) == null || text.length() <= 0) {
                state = 2;
            }
            popup.addItem(new MenuEntry(Strings.get("qtj_mi_copy"), 130, this, state));
            popup.addItem(new MenuEntry(Strings.get("qtj_mi_search"), 129, this, state));
            popup.addItem(new MenuEntry(Strings.get("qtj_sms_share"), 139, this, state));
            int callState = 0;
            if (MiscUtils.sanitizePhoneNumber(text) == null) {
                callState = 2;
            }
            popup.addItem(new MenuEntry(Strings.get("qtj_mi_phone_call"), 145, this, callState));
            // The popup is anchored under the cursor, at its x and its y plus its height.
            int[] cursorPos = curTabPage.getCursorPosition();
            x = cursorPos[0];
            y = cursorPos[1] + cursorPos[2];
        } else if (addBase) {
            int selectedIndex;
            if ((selectedIndex = this.selected) >= 0 && curTabPage != null && objectInfo != null
                    && isOnScreen(objectInfo) && mode != 3) {
                byte kind;
                if ((kind = objectInfo.kind) == 1) {
                    int linkState = 0;
                    if (objectInfo.url == null || objectInfo.url.length() == 0) {
                        linkState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_newpage"), 50, getSelected(),
                            linkState));
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_background"), 159,
                            getSelected(), linkState));
                    int closeState = 0;
                    if (selectedIndex == 0) {
                        closeState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_cur_window"), 53, this,
                            closeState));
                    popup.addItem(new MenuEntry(Strings.get("qtj_free_copy"), 125, this, 0));
                    int copyState = 0;
                    if (objectInfo.url == null || !painter.isFocusVisible()) {
                        copyState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_link"), 32, getSelected(),
                            copyState));
                    popup.addItem(new MenuEntry(Strings.get("qtj_clipboard"), 136, this, 0));
                    int downloadState = 0;
                    if (selectedIndex == 0 || !AppConfig.checkFileConnection()) {
                        downloadState = 2;
                    }
                    ObjectInfo focused = curTabPage.getFocusedInfo();
                    // The element's src is preferred over its url when choosing the file name. A
                    // file type code above 0 labels the entry as a file download rather than a
                    // page download.
                    String url = focused.src != null && focused.src.length() > 0 ? focused.src : focused.url;
                    String fileName = MiscUtils.getFileNameFromUrl(url);
                    if (MiscUtils.getFileTypeCode(fileName) > 0) {
                        popup.addItem(new MenuEntry(new StringBuffer().append(Strings.get("qtj_download"))
                                .append(" ").append(Strings.get("qtj_ibg_file")).toString(), 115, getSelected(),
                                downloadState));
                    } else {
                        popup.addItem(new MenuEntry(Strings.get("qtj_dowload_webpage"), 115, getSelected(),
                                downloadState));
                    }
                } else if (kind == 2) {
                    int linkState = 0;
                    if (objectInfo.url == null || objectInfo.url.length() == 0) {
                        linkState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_newpage"), 50, getSelected(),
                            linkState));
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_open_in_background"), 159,
                            getSelected(), linkState));
                    int closeState = 0;
                    if (selectedIndex == 0) {
                        closeState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_cur_window"), 53, this,
                            closeState));
                    int picState = 0;
                    if (objectInfo.src == null || objectInfo.src.length() == 0) {
                        picState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_pic_link"), 73, getSelected(),
                            picState));
                    int copyState = 0;
                    if (objectInfo.url == null || !painter.isFocusVisible()) {
                        copyState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_copy_cur_link"), 32, getSelected(),
                            copyState));
                    int saveState = 0;
                    if (!canSaveImage(objectInfo)) {
                        saveState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_save_image"), 111, getSelected(), saveState));
                    int downloadState = 0;
                    if (!AppConfig.checkFileConnection()) {
                        downloadState = 2;
                    }
                    popup.addItem(new MenuEntry(new StringBuffer().append(Strings.get("qtj_download"))
                            .append(" ").append(Strings.get("qtj_ibg_full_image")).toString(), 115, getSelected(),
                            downloadState));
                } else if (kind == 4 || kind == 6 || kind == 5) {
                    if (this.selected != 0 && curTabPage.isFocusedInput()) {
                        popup.addItem(new MenuEntry(Strings.get("qtj_formfill_select"), 121, this, 0));
                        String[] creds = curTabPage.getCredentials();
                        int saveState = 0;
                        if (creds[0] == null || creds[0].length() == 0 || creds[1] == null
                                || creds[1].length() == 0) {
                            saveState = 2;
                        }
                        popup.addItem(new MenuEntry(Strings.get("qtj_formfill_save"), 118, this, saveState));
                    }
                    int copyState = 0;
                    if (objectInfo.text == null || objectInfo.text.equals("") || !painter.isFocusVisible()
                            || kind == 5) {
                        copyState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_mi_copy"), 72, getSelected(), copyState));
                    if (ClipboardMenu.getInstance().hasItems()) {
                        popup.addItem(new MenuEntry(Strings.get("qtj_mi_paste"), 33, getSelected(), 0));
                    } else {
                        popup.addItem(new MenuEntry(Strings.get("qtj_mi_paste"), 33, getSelected(), 2));
                    }
                    int closeState = 0;
                    if (selectedIndex == 0) {
                        closeState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_cur_window"), 53, this,
                            closeState));
                    int closeAllState = 0;
                    if (getCount() <= 2) {
                        closeAllState = 2;
                    }
                    popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_all_window"), 54, this,
                            closeAllState));
                }
                // Element popups are anchored at the bottom right corner of the focused element.
                x = objectInfo.x + objectInfo.regionWidth;
                y = objectInfo.y + objectInfo.regionHeight;
            } else {
                int closeState = 0;
                if (selectedIndex == 0) {
                    closeState = 2;
                }
                popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                int othersState = 0;
                // Closing the others is blocked on a later tab with fewer than three tabs, or on
                // the first tab with fewer than two.
                if (selectedIndex != 0 && getCount() < 3 || selectedIndex == 0 && getCount() < 2) {
                    othersState = 2;
                }
                popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_others_window"), 78, this,
                        othersState));
                int closeAllState = 0;
                if (getCount() <= 2) {
                    closeAllState = 2;
                }
                popup.addItem(new MenuEntry(Strings.get("qtj_browser_close_all_window"), 54, this,
                        closeAllState));
                if (curTabPage.getBaseUrl() != null
                        && !BrowserPage.HOME_URL.equalsIgnoreCase(curTabPage.getBaseUrl())) {
                    if (curTabPage.scheduled) {
                        popup.addItem(new MenuEntry(Strings.get("qtj_cancel_timing_refresh"), 117, this, 0));
                    } else {
                        popup.addItem(new MenuEntry(Strings.get("qtj_menu_timing_refresh"), 116, this, 0));
                    }
                }
                int copyState = 0;
                if (!curTabPage.hasDocument()) {
                    copyState = 2;
                }
                popup.addItem(new MenuEntry(Strings.get("qtj_free_copy"), 125, this, copyState));
                int downloadState = 0;
                if (selectedIndex == 0 || !AppConfig.checkFileConnection() || !curTabPage.hasDocument()) {
                    downloadState = 2;
                }
                popup.addItem(new MenuEntry(Strings.get("qtj_dowload_webpage"), 160, this, downloadState));
                // The tab menu is anchored at the selected tab's x at the top; when that x is 0
                // the popup is centred across the page area.
                if ((x = getSelectedX()) == 0) {
                    x = layout.x + (layout.width - popup.getWidth()) / 2;
                }
                y = 0;
            }
        } else if (curTabPage != null && objectInfo != null && isOnScreen(objectInfo)) {
            popup.addItem(new MenuEntry(Strings.get("qtj_input_show"), 119, getSelected(), 0));
            popup.addItem(new MenuEntry(Strings.get("qtj_formfill_setting"), 121, this, 4));
            // At most three saved form fills are listed, each entry's param holding its index in
            // Chooser.formFills.
            int entryCount = Chooser.formFills.size() > 3 ? 3 : Chooser.formFills.size();
            for (int i = 0; i < entryCount; i++) {
                String text = ((String[]) Chooser.formFills.elementAt(i))[1];
                MenuEntry entry;
                (entry = new MenuEntry(text, 121, this, 8)).param = (byte) i;
                popup.addItem(entry);
            }
            x = objectInfo.x + objectInfo.regionWidth;
            y = objectInfo.y + objectInfo.regionHeight;
        }
        if (popup.getItemCount() > 0) {
            popup.layoutMenu();
            int menuX = x + layout.x;
            int menuY = y + layout.y;
            // The popup is pulled inside the page width and above the footer. With layout width
            // 240, popup width 100 and menuX 180, it moves to 240 - 100 - 5 = 135.
            if (menuX + popup.getWidth() > layout.width) {
                menuX = layout.width - popup.getWidth() - 5;
            }
            if (menuY + popup.getHeight() > screen.getClipRect().height - UiPainter.footerHeight) {
                menuY = screen.getClipRect().height - UiPainter.footerHeight - popup.getHeight();
            }
            popup.setPosition(menuX, menuY);
            screen.repaintBounds();
            return;
        }
        // An empty popup is dropped, so updateState and the input layers never see a popup with no
        // entries.
        popup = null;
    }

    /**
     * Whether the object lies inside the visible page area.
     *
     * @param obj : ELEMENT
     * @return: if it is on screen
     */
    private boolean isOnScreen(ObjectInfo obj) {
        // The element's y is in page coordinates; it counts as visible when any of its rows lies
        // between 0 and the page height. For example, y -10 with height 15 still shows 5 rows.
        if (obj == null) {
            return false;
        }
        int y;
        if ((y = obj.y) < layout.height && y + obj.regionHeight > 0) {
            return true;
        }
        return false;
    }

    /**
     * In full-screen mode with no right soft key, the menu key starts the background task.
     * chromeShown then stops renderChrome from skipping its drawing.
     */
    protected final boolean handleSoftKeys(MessageEvent event) {
        boolean handled;
        if (257 == event.getEventType()
                && screen.isMenuKey(event.wParam)
                && mode == 1
                && rightSoftKey == null) {
            handled = true;
            chromeShown = true;
            screen.repaintBounds();
            // After marking the chrome as shown, BackgroundTask is started on its own thread with
            // this widget.
            new Thread(new BackgroundTask(this)).start();
        } else {
            handled = super.handleSoftKeys(event);
        }
        return handled;
    }

    /**
     * Opens a download prompt for a page, image or file and makes it the top layer, replacing any
     * prompt already open.
     */
    public final void openPage(byte type, String pageInfo, String filePath,
                               long fileSize, int index, Hashtable headers) {
        String realPath = filePath;
        if ((filePath != null) && (realPath.length() >= 8)) {
            if (realPath.startsWith("page://")) {
                int t;
                if ((t = realPath.indexOf("http://")) == -1) {
                    t = realPath.indexOf("https://");
                }
                if (t != -1) {
                    realPath = realPath.substring(t);
                }
            }
        }
        downloadScreen = new DownloadScreen(type, screen, pageInfo, realPath, browser);
        downloadScreen.headers = headers;
        downloadScreen.fileSize = fileSize;
        downloadScreen.pageIndex = index;
        downloadScreen.setVisible(true);
        screen.repaintBounds();
    }

    protected final boolean paintTopLayer(Graphics graphics) {
        Rect clip = MiscUtils.getClipRect(graphics);
        // Top-layer painting prefers the download screen, then the window list, then the base
        // layers. The download screen is painted alone when its bounds meet the clip region, the
        // window list when its bounds cover it (it leaves the tab bar and page above it visible).
        if (downloadScreen != null && downloadScreen.bounds.intersects(clip)) {
            downloadScreen.paint(graphics);
            return true;
        }
        if (windowList != null && windowList.bounds.containsRect(clip)) {
            windowList.paint(graphics);
            return true;
        }
        if (super.paintTopLayer(graphics)) {
            return true;
        }
        return false;
    }

    /**
     * Saving an image needs file access, a visible focus, an image src, and a non-empty cache
     * entry for that src.
     */
    private static boolean canSaveImage(ObjectInfo info) {
        if (info == null) {
            return false;
        }
        // Each condition is checked in order, so the cache size is looked up only when file access
        // is possible, focus is visible and a src exists.
        return AppConfig.checkFileConnection()
                && SessionManager.getPainter().isFocusVisible()
                && info.src != null
                && SessionManager.getCacheSize(info.src) > 0L;
    }
}
