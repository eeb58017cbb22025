/*
 * A browser tab screen that hands keys, pointer events and painting to a PageController view, and
 * turns the view's page callbacks into notices, dialogs, downloads and clipboard actions through
 * the BrowserMain navigator. attach() creates the view from the controller's layout, so it has to
 * run before any method that touches the view. An optional MessageBox banner sits above the page,
 * and its height shifts painting, pointer coordinates and dirty regions. onLoadEvent fills
 * progress and statusText, which paintProgress then draws. Errors raised while the tab is not
 * selected are stored and shown later by onFocus.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BrowserPage extends BaseScreen implements BrowserListener, EntryOwner,
                                     CommandListener, FileItem {
  /**
   * Receives every request that leaves the tab: opening URLs, notices, dialogs, the file browser
   * and search.
   */
  private BrowserMain navigator;
  /**
   * Set only by attach(). Most methods use it without a null check, so it must exist before events
   * or painting reach this page.
   */
  public PageController view;
  /**
   * Load progress in percent. -1 means no load is running. onLoadEvent sets it to 0 when a phase
   * starts, and paintProgress or a known total moves it forward.
   */
  public int progress = -1;
  /**
   * Number of trailing dots drawn after the status text. paintProgress cycles it through 0 to 3.
   */
  private byte spinnerFrame;
  private String statusText;
  /**
   * When true, each paint adds 4 to progress until it reaches 96. Progress then comes from a known
   * byte total.
   */
  private boolean progressIndeterminate;
  /**
   * These static commands are replaced by new instances in editInTextBox. commandAction compares
   * against whatever instances the fields hold at that moment.
   */
  private static Command backCommand = new Command
      (Strings.get("qtj_game_back"), Command.BACK, 2);
  private static Command okCommand = new Command
      (Strings.get("qtj_game_ok"), Command.OK, 1);
  private static Command pasteCommand = new Command(Strings.get("qtj_mi_paste"),
      Command.SCREEN, 3);
  /**
   * A deferred error message and code written by showError, and reset to null and -1 once onFocus
   * shows them.
   */
  private String pendingMessage = null;
  private int pendingCode = -1;
  /**
   * The banner above the page, or null when there is none. Its height is added as a vertical
   * offset wherever page and screen coordinates meet.
   */
  private MessageBox popup;
  /**
   * True while the style-1 banner, rather than the page, owns the focus.
   */
  private boolean popupFocused;
  private int pendingIndex = -1;
  private String title;
  protected SelectableList controller;
  private Vector history = new Vector();
  /** Address the start page is loaded under; it is kept out of the history. */
  public static final String HOME_URL = "app://homepage/";

  public BrowserPage(String title, BrowserMain navigator) {
    this.title = title;
    this.navigator = navigator;
  }

  public final String getTitle() {
    if (this.title == null)
      return "";
    return title;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void onBoundsChanged() {
  }

  /**
   * Raw keys are treated as game-key ids with no selected index.
   */
  public void handleKey(int keyCode) {
    handleGameKey(keyCode, -1);
  }

  /**
   * A style-1 banner sees the event first, and a pointer press also decides whether it or the page
   * gets focus. What is left goes to the view with y made page-relative. Example: lParam 150,
   * bounds.y 30, banner height 20 gives 100.
   */
  public boolean handleEvent(MessageEvent event) {
    boolean handled = false;
    int pressed;
    if (popup != null && popup.style == 1) {
      pressed = event.getEventType();
      switch (pressed) {
        case 0x0104: // pointer pressed
          if (popup.bounds.contains(event.wParam, event.lParam)) {
            popupFocused = true;
          }
          else {
            popupFocused = false;
            SessionManager.getPainter().setFocusVisible(true);
          }
          break;

        default:
          break;
      }

      // The assignment keeps the banner's answer, and the method returns at once when the banner
      // consumed the event.
      if (handled = popup.handleEvent(event)) {
        return true;
      }
    }

    // The same local now holds the page-relative y used by the pointer cases below.
    pressed = event.lParam - super.bounds.y;
    if (popup != null) {
      pressed -= popup.bounds.height;
    }
    switch (event.getEventType()) {
      case 0x0101: // key pressed
        int key = event.wParam;
        // In mode 101, only activate, clear and menu keys are handled, and any other key is
        // reported unhandled. In every other mode, all keys count as handled.
        if (view.mode == 101) {
          // When qqShortcuts is off, key code 53 (Canvas.KEY_NUM5) is treated as the activate key,
          // like lParam 8.
          if ( !AppConfig.qqShortcuts && 53 == key) {
            event.lParam = 8;
          }
          if (event.lParam == 8) {
            handled = this.view.tryActivate();
          }
          else {
            // The clear key is passed to the controller as game key 53. The menu key goes back
            // only when there is a previous entry, but it is consumed either way.
            if (super.screen.isClearKey(event.wParam)) {
              this.controller.handleGameKey(53, -1);
              handled = true;
            }
            else if (super.screen.isMenuKey(event.wParam)) {
              if (this.view.hasPreviousEntry()) {
                this.view.goBack();
              }
              handled = true;
            }
          }
        }
        else {
          switch (this.view.mode) {
            case 102:
              if (event.lParam == 8) {
                this.view.selectOption();
              }
              else {
                this.view.moveOption(event.lParam);
              }
              break;

            case 103:
              if (event.lParam == 8) {
                this.view.finishEdit();
              }
              else if (super.screen.isClearKey(event.wParam)) {
                this.view.backspace();
              }
              else {
                this.view.handleEditKey(event.wParam, event.lParam);
              }
              break;
          }
          handled = true;
        }
        break;

      case 0x0104: // pointer pressed
        handled = this.view.onPointerPressed(event.wParam, pressed);
        break;

      case 0x0105: // pointer dragged
        handled = this.view.onPointerDragged(event.wParam, pressed);
        break;

      case 0x0106: // pointer released
        handled = this.view.onPointerReleased(event.wParam, pressed);
        break;
    }

    return handled;
  }

  /**
   * The banner is drawn at the top and the page is drawn below it. The translation is undone
   * afterwards so that later painting on the same Graphics is not shifted.
   */
  public void paint(Graphics g) {
    int translateY = 0;
    if (popup != null) {
      translateY += popup.bounds.height;
      popup.paint(g);
    }
    g.translate(0, translateY);
    view.paint(g);
    g.translate(0, -translateY);
  }

  public void onBlur() {
    view.clearHighlights();
  }

  public void onFocus() {
    // A deferred error stored by showError() is shown here, and only when both its code and its
    // message are set. Both are reset after showing, so it appears once.
    activate();
    // When controller selection is 0, the shared MiscUtils.defaultFlags is set to 2.
    if (controller.selected == 0) {
      MiscUtils.defaultFlags = 2;
    }
    this.view.release();
    // Except in controller mode 3, the page focus mark is hidden while the banner holds focus.
    // Otherwise dismissPopup gives focus back to the page.
    if (controller.mode != 3) {
      if (popup != null && popupFocused) {
        SessionManager.getPainter().setFocusVisible(false);
      }
      else {
        dismissPopup();
      }
    }
    if (pendingCode == -1 || pendingMessage == null) {
      return;
    }
    else {
      int errorCode = BrowserMain.noticeId;
      if (pendingCode == 5014) {
        errorCode = BrowserMain.noConnectionId;
      }
      navigator.showNotice(pendingMessage, 1, errorCode);
      pendingMessage = null;
      pendingCode = -1;
    }
  }

  /**
   * Makes this tab's view the one SessionManager treats as current. onFocus calls it first.
   */
  public final void activate() {
    SessionManager.setCurrentView(this.view);
  }

  /** Called when the tab is closed. */
  public void onRemove() {
    view.close();
  }

  /**
   * The style-1 banner gets the key first. Otherwise the command id is mapped to a view action.
   * Many view calls return -1 when nothing moved, and that skips the tip. After any id, tip 11 is
   * refreshed unless the focused item's kind is 4, 5 or 6.
   */
  public void handleGameKey(int id, int selectedIndex) {
    ObjectInfo info;
    MessageBox popup = this.popup;
    if (popup != null && popup.style == 1 &&
        popup.handleKey(id)) {
      return;
    }
    else {
      this.view.getFocusedInfo();
      switch (id) {
        // Reload is ignored while the controller's selected index is 0.
        case 2:
          if (this.controller.getSelectedIndex() != 0) {
            this.view.reload();
          }
          break;

        case 19:
          // While the tab bar has the focus, scroll commands are dropped. Some of them also
          // restore the controller state.
          if (controller.tabBarFocused) {
            controller.restoreState();
            break;
          }
          if (-1 != this.view.pageDown()) {
            UiPainter.updateTip((byte) 4, 3);
          }
          break;

        case 20:
          if (controller.tabBarFocused) {
            break;
          }
          if (-1 != this.view.pageUp(false)) {
            UiPainter.updateTip((byte) 3, 3);
          }
          break;

        case 21:
          if (controller.tabBarFocused) {
            controller.restoreState();
            break;
          }
          view.scrollToBottom();
          break;

        case 22:
          if (controller.tabBarFocused) {
            break;
          }
          view.scrollToTop();
          break;

        case 23:
          if (controller.tabBarFocused) {
            break;
          }
          if (-1 != this.view.focusPreviousLink()) {
            UiPainter.updateTip((byte) 1, 10);
          }
          break;

        case 24:
          if (controller.tabBarFocused) {
            controller.restoreState();
            break;
          }
          if (-1 != this.view.selectNextLink()) {
            UiPainter.updateTip((byte) 2, 10);
          }
          break;

        case 25:
          if (controller.tabBarFocused) {
            break;
          }
          // Example with qqShortcuts on: the item is at y -30 with height 10 and the font height
          // is 16. -30+10+16 = -4, which is below 0, so the whole page moves up instead of one
          // line.
          ObjectInfo beforeInfo = view.getInfoBeforeFocus();
          int realHeight = AppConfig.getFontForSize(AppConfig.fontSize).getHeight();
          // With qqShortcuts on, a line scroll is used only when the next item is within one font
          // height of the top. Otherwise the whole page moves.
          if (!AppConfig.qqShortcuts ||
              (beforeInfo != null && beforeInfo.y + beforeInfo.regionHeight + realHeight >= 0)) {
            if ( -1 != view.scrollUp()) {
              UiPainter.updateTip((byte) 14, 8);
            }
          }
          else {
            view.pageUp(true);
          }
          break;

        // Checks the item after the focus against the bottom edge. Example: bounds height 300,
        // item y 310, font height 16 gives 294, which is at most 300, so it scrolls one line. At y
        // 320 the page moves down instead.
        case 26:
          ObjectInfo afterInfo = view.getInfoAfterFocus();
          int realHeight1 = AppConfig.getFontForSize(AppConfig.fontSize).getHeight();
          if (!AppConfig.qqShortcuts ||
              (afterInfo != null &&
               afterInfo.y - realHeight1 <= super.bounds.height)) {
            if ( -1 != view.scrollDown()) {
              UiPainter.updateTip((byte) 15, 8);
            }
          }
          else {
            view.pageDown();
          }
          break;

        case 10:
          if (view.goForward()) {
            UiPainter.updateTip((byte) 20, 3);
          }
          break;

        // Cases 30 to 32, 72 and 73 each copy one string (page text, base URL, or the focused
        // item's url, text or src) to the clipboard and show a success message.
        case 30:
          copyToClipboard(view.getPageText());
          break;

        case 31:
          copyToClipboard(view.getBaseUrl());
          break;

        case 32:
          copyToClipboard(view.getFocusedInfo().url);
          break;

        case 33:
          if (this.view.getInputText() != null) {
            ClipboardMenu.getInstance().show(this, this.navigator);
          }
          break;

        // Id 159 passes true to openUrl, the same flag fetchInBackground uses, and id 50 passes
        // false. A successful open is recorded with MiscUtils.putCode when selection is 0, and it
        // is then applied to the view.
        case 50:
          // fall through
        case 159:
          info = view.getFocusedInfo();
          if (info != null && info.url != null) {
            boolean opened = navigator.openUrl(info.url,
                id == 159);
            if (opened && this.controller.selected == 0) {
              MiscUtils.putCode( (byte) 2, (byte) 0, info.url);
            }
            if (opened) {
              view.applySelection();
            }
          }
          break;

        case 72:
          copyToClipboard(this.view.getFocusedInfo().text);
          break;

        case 73:
          copyToClipboard(this.view.getFocusedInfo().src);
          break;

        case 92:
          this.view.finishEdit();
          break;

        case 93:
          this.view.backspace();
          break;

        case 94:
          this.view.selectOption();
          break;

        case 95:
          this.view.closeOptions();
          break;

        // Ends the load in the view and sets progress back to -1 before repainting the screen.
        case 96:
          this.view.finishLoad();
          progress = -1;
          super.screen.repaintBounds();
          break;

        case 97:
          if (view.goBack()) {
            UiPainter.updateTip((byte) 6, 2);
          }
          break;

        // Opens a type-1 page for the focused item, using its text, src and size.
        case 111:
          info = view.getFocusedInfo();
          ( (BrowserTabsCanvas) controller).openPage( (byte) 1,
              info.text, info.src, info.size, -1, null);
          break;

        // Kind 2 becomes type 3. A file name whose type code is negative becomes type 4.
        // Everything else is type 2.
        case 115:
          info = view.getFocusedInfo();
          // Prefer the item's src as the target and fall back to its url when the src is null or
          // empty.
          String target = info.src != null &&
              info.src.length() > 0 ? info.src : info.url;
          String fileName = MiscUtils.getFileNameFromUrl(target);
          int typeCode = MiscUtils.getFileTypeCode(fileName);
          byte type = 2;
          if (info.kind == 2) {
            type = 3;
          }
          else if (typeCode < 0) {
            type = 4;
          }
          ( (BrowserTabsCanvas) controller).openPage(type,
              info.text, target, 0L, -1, null);
          break;

        case 119:
          this.view.activateInput();
          break;
      }

      info = view.getFocusedInfo();
      if (info == null ||
          (info.kind != 6 && info.kind != 5 && info.kind != 4)) {
        UiPainter.updateTip((byte) 11, Integer.MAX_VALUE);
      }
    }
  }

  /**
   * The text goes into the shared clipboard menu's items, and a success message follows without
   * being locked.
   */
  private void copyToClipboard(String text) {
    ClipboardMenu.getInstance().addItem(text);
    this.showMessage(Strings.get("qtj_copy_success"), false);
  }

  public final void scrollToTop() {
    super.screen.repaintBounds();
  }

  /**
   * Maps a load action code to status text and progress. Codes 510, 710 and 600 break out of the
   * switch to the shared connect setup at the end, and 600 adds the download label as a prefix.
   * Every other code returns early, and unknown codes change nothing.
   */
  public final void onLoadEvent(int action, Vector itemList) {
    String prefix = "";
    switch (action) {
      case 510:
      case 710:
        break;

      case 601:
        String s = Strings.get("qtj_download") + Strings.get("qtj_game_ok");
        progress = 0;
        statusText = s;
        return;

      case 511:
      case 711:
        s = Strings.get("qtj_ibg_receive_data") + Strings.get("qtj_game_ok");
        progress = 0;
        statusText = s;
        return;

      case 516:
        if (itemList == null) {
          return;
        }
        // The first list element is shown as a count before the received-images label.
        statusText = itemList.elementAt(0) +
            Strings.get("qtj_ibg_receive_n_image");
        return;

      case 512:
      case 602:
      case 701:
      case 712:
        // Progress updates are ignored until a phase has set progress to 0 or more. Example:
        // elements "30" and "120" show "30K/120K" and set progress to 100*30/120 = 25.
        if (progress < 0 || itemList == null) {
          return;
        }
        String progressText;
        if (action == 602) {
          progressText = Strings.get("qtj_download") + ":";
        }
        else if (action == 701) {
          progressText = Strings.get("qtj_ibg_upload");
        }
        else {
          progressText = Strings.get("qtj_ibg_receive_data");
        }

        progressText += itemList.elementAt(0) + "K";
        if (itemList.size() > 1) {
          String f = (String) itemList.elementAt(1);
          // A null or "0" total shows only the received amount and keeps the bar creeping.
          if (f != null && !f.equals("0")) {
            progressText += ("/" + itemList.elementAt(1) + "K");
            progressIndeterminate = false;
            progress = 100 * Integer.parseInt( (String) itemList.elementAt(0)) /
                Integer.parseInt( (String) itemList.elementAt(1));
          }
        }
        statusText = progressText;
        return;

      case 513:
        title = (String) itemList.elementAt(0);
        return;

      case 515:
        statusText = Strings.get("qtj_ibg_receive_image");
        progress = 0;
        return;

      case 519:
        controller.restoreState();
        return;

      case 600:
        prefix = Strings.get("qtj_download");
        break;

      // The load is finished, so the progress is cleared. If a splash screen is showing and its
      // mode is not 1, it is replaced by the controller. Tip 9 is shown when the controller holds
      // exactly 4 items.
      case 518:
      case 603:
      case 713:
        progress = -1;
        if (super.screen.getCurrentWidget() instanceof SplashScreen) {
          SplashScreen splash = (SplashScreen) super.screen.getCurrentWidget();
          if (1 != splash.mode) {
            super.screen.showWidget(controller, true);
          }
        }
        if (controller.getCount() == 4) {
          UiPainter.updateTip((byte) 9, 1);
        }
        super.screen.repaintBounds();
        return;

      case 801:
        return;

      default:
        return;
    }

    // Connect phase: the spinner restarts, progress starts at 0, and the bar creeps because no
    // total is known yet.
    String setText = new StringBuffer()
        .append(prefix)
        .append(Strings.get("qtj_ibg_connect")).toString();
    progress = 0;
    spinnerFrame = 0;
    statusText = setText;
    progressIndeterminate = true;
    super.screen.repaintBounds();
  }

  public final boolean openUrl(String url) {
    return navigator.openUrl(url, false);
  }

  public void repaint() {
    super.screen.repaintBounds();
  }

  /**
   * Opens a native TextBox for a page input field. A maxLength of zero or less becomes 256. The
   * content is cut to maxLength because the TextBox constructor throws IllegalArgumentException
   * when the text is longer than its maximum size.
   */
  public final void editInTextBox(String title, String content, boolean isPasswordField,
                             String format, int maxLength) {
    if (maxLength <= 0) {
      maxLength = 256;
    }
    int flags;
    // Any 'n' in format, in either case, switches the box to phone-number input.
    if (format != null && format.toLowerCase().indexOf('n') != -1) {
      flags = TextField.PHONENUMBER;
    }
    else {
      flags = TextField.ANY;
    }
    if (isPasswordField) {
      flags |= TextField.PASSWORD;
    }
    if (title == null) {
      title = "";
    }
    if (content == null) {
      content = "";
    }
    if (content.length() > maxLength) {
      content = content.substring(0, maxLength);
    }
    Displayable textBox = new TextBox(title, content, maxLength, flags);
    // The commands are rebuilt from Strings on each call and stored in the static fields that
    // commandAction compares against.
    backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 2);
    okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
    pasteCommand = new Command(Strings.get("qtj_mi_paste"),
                               Command.SCREEN, 3);
    textBox.addCommand(okCommand);
    textBox.addCommand(backCommand);
    // Paste is offered only when the clipboard already holds items.
    if (ClipboardMenu.getInstance().hasItems()) {
      textBox.addCommand(pasteCommand);
    }
    textBox.setCommandListener(this);
    super.screen.showDisplayable(textBox, true);
  }

  public final void showCallDialog(String url) {
    navigator.showCallDialog(url);
  }

  /**
   * Only codes 5013 and 5014 produce a notice. Every code, including ignored ones, clears
   * progress. For the selected page, the notice is shown at once.
   */
  public final void showError(int errorCode, String message) {
    progress = -1;
    switch (errorCode) {
      case 5014:
      case 5013:
        // An error for a page that is not the selected one is stored and shown later by onFocus().
        // Code 5014 uses noConnectionId, and every other code uses noticeId.
        if (controller.getSelected() == this) {
          int type = BrowserMain.noticeId;
          if (errorCode == 5014) {
            type = BrowserMain.noConnectionId;
          }
          navigator.showNotice(message, 1, type);
        }
        else {
          pendingCode = errorCode;
          pendingMessage = message;
        }
        super.screen.repaintBounds();
        break;

      default:
        return;
    }
  }

  /**
   * Hides the page focus mark. A style-1 banner takes the focus with selection 1. Without one, the
   * controller switches to mode 3.
   */
  public final void focusAbove() {
    SessionManager.getPainter().setFocusVisible(false);
    if (popup != null && popup.style == 1) {
      popupFocused = true;
      popup.selection = 1;
      repaint();
      return;
    }
    else {
      controller.setMode(3);
    }
  }

  public final void addItem(String setText) {
    navigator.showNotice(setText, 1, BrowserMain.noticeId);
  }

  public final void removeItem(String setText) {
    navigator.showNotice(setText, 1, BrowserMain.noticeId);
  }

  public final void openFileBrowser() {
    navigator.openFileBrowser(this);
  }

  public final void showSystemInfo() {
    navigator.showSystemInfo();
  }

  public final void showSearch() {
    navigator.showSearch();
  }

  /**
   * Back leaves the text box without changes. OK writes the edited text into the page input first.
   * Paste opens the clipboard menu over the text box, which stays open.
   */
  public void commandAction(Command cmd, Displayable screen) {
    if (cmd.equals(backCommand)) {
      super.screen.goBack();
      return;
    }
    if (cmd.equals(okCommand)) {
      this.view.replaceInputText(( (TextBox) screen).getString());
      super.screen.goBack();
      return;
    }
    if (cmd.equals(pasteCommand)) {
      ClipboardMenu.getInstance().show(screen, navigator);
      return;
    }
  }

  /**
   * The banner is resized and repositioned first, so its current height is what the view's
   * viewport subtracts.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    if (popup != null) {
      popup.onBoundsChanged();
      popup.setScrollOffset(0, super.bounds.y);
    }
    int popupHeight = popup == null ? 0 : popup.bounds.height;
    view.setViewport(width, height, popupHeight);
  }

  /**
   * Bounds are copied from the controller's layout, and the view is created to fit them, less any
   * banner height.
   */
  public void attach(SelectableList controller) {
    this.controller = controller;
    super.bounds = new Rect(controller.layout);
    int popupHeight = popup == null ? 0 : popup.bounds.height;
    view = SessionManager.createView(this, super.bounds.width, super.bounds.height,
                                     popupHeight);
    UiPainter.setTipPending(true);
  }

  /**
   * Called with the chosen file's name and folder. It is ignored when no view exists yet.
   */
  public final void put(String name, String folder) {
    if (this.view != null) {
      this.view.setChosenFile(FileUtil.buildUri(name, folder));
    }
  }

  /**
   * A size that fails to parse stays 0. With file connection support, a type-2 download page
   * opens. Without it, the user is asked to open the link instead.
   */
  public final void showDialog(String title, String url, String sizeStr,
                               Hashtable extra) {
    progress = -1;
    if (AppConfig.checkFileConnection()) {
      long size = 0L;
      try {
        size = Long.parseLong(sizeStr);
      }
      catch (Exception dummy) {}
      navigator.pageList.openPage( (byte) 2, title, url, size,
                                  -1, extra);
    }
    else {
      navigator.askOpenLink(url);
    }
    super.screen.repaintBounds();
  }

  public final void addHistory(String title, String url) {
    // Null URLs and the start page never reach the history.
    if (url != null && !url.equals(HOME_URL)) {
      HistoryScreen.addEntry(title, url);
    }
  }

  /**
   * Converts page coordinates to screen coordinates before marking. Example: y 10, bounds.y 30,
   * banner height 20 gives 60.
   */
  public final void markDirty(int x, int y, int width, int height) {
    y += super.bounds.y;
    if (popup != null) {
      y += popup.bounds.height;
    }
    super.screen.markDirty(x, y, width, height);
  }

  /**
   * Returns true only when form fill is enabled, saved fills exist, and the menu has been shown.
   */
  public final boolean offerFormFill() {
    boolean result = false;
    if (!AppConfig.formFillEnabled) {
      return result;
    }
    else {
      Chooser.ensureFormFillsLoaded();
      if (Chooser.formFills.size() != 0) {
        ( (BrowserTabsCanvas) controller).showMenu(false);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when the save prompt is shown. It returns false when form fill is off or
   * this user and password pair is already stored.
   */
  public final boolean askSaveLogin(String user, String password) {
    boolean result = false;
    if (!AppConfig.formFillEnabled) {
      return result;
    }
    int index = Chooser.indexOfFormFill(user, password);
    if (index >= 0) {
      return result;
    }
    else {
      String setText = Strings.get("qtj_userinfo_save_confirm");
      this.navigator.showNotice(setText, 4, BrowserMain.saveFormId);
      return true;
    }
  }

  /**
   * Status 0 reports success. Status 1 adds the out-of-disk-space text, and any other status adds
   * the check-reason text.
   */
  public final void showDownloadResult(int status, String fileName) {
    String cname = Strings.get("qtj_ibg_file") + " '" + fileName;
    String setText;
    if (status == 0) {
      setText = cname + "' " + Strings.get("qtj_ibg_downloaded_success");
    }
    else {
      setText = cname + "' " + Strings.get("qtj_ibg_downloaded_fail");
      if (status == 1) {
        setText += Strings.get("qtj_ibg_outof_disk_space");
      }
      else {
        setText += Strings.get("qtj_ibg_check_reason");
      }
    }
    navigator.showNotice(setText, 1, BrowserMain.noticeId);
    super.screen.repaintBounds();
  }

  public final void startSelection() {
    this.controller.handleGameKey(128, -1);
  }

  public final void exitSelection() {
    ( (BrowserTabsCanvas) controller).exitSelection();
  }

  /**
   * Appends pasted text to the current input. A true result from replaceInputText is answered with
   * the exceeds-form-limit message.
   */
  public final void appendInput(String baseText) {
    String currentText = this.view.getInputText();
    if (view.replaceInputText(currentText + baseText)) {
      controller.showMessage(Strings.get("qtj_past_exceed_form_limit"), false);
    }
  }

  public final void fetchInBackground(String title, String url) {
    navigator.openUrl(url, true);
  }

  /**
   * When the page's focus mark is hidden, Back refocuses the style-1 popup with selection 0. In
   * every other case Back dismisses it.
   */
  public final void onMenuBack() {
    if (popup == null || popup.style != 1) {
      dismissPopup();
    }
    else {
      if (!SessionManager.getPainter().isFocusVisible()) {
        popup.selection = 0;
        popupFocused = true;
      }
      else {
        dismissPopup();
      }
    }
  }

  public final void dismissPopup() {
    popupFocused = false;
    SessionManager.getPainter().setFocusVisible(true);
  }

  public final void clearFocus() {
    popupFocused = false;
    if (popup != null) {
      popup.selection = -1;
    }
  }

  public final void showMessage(String message, boolean locked) {
    this.controller.showMessage(message, locked);
  }

  /**
   * iconType 1 gives a style-2 banner, and any value above 1 gives an interactive style-1 banner.
   * Zero or less removes the banner. Either way the view's viewport is recomputed with the new
   * banner height.
   */
  public final void setBanner(int iconType, String text) {
    if (iconType > 0) {
      byte style = 1;
      if (iconType == 1) {
        style = 2;
      }
      popup = new MessageBox(style, text, this.controller, this, false);
      popup.setScrollOffset(0, super.bounds.y);
      view.setViewport(super.bounds.width, super.bounds.height,
                       popup.bounds.height);
    }
    else {
      popup = null;
      view.setViewport(super.bounds.width, super.bounds.height, 0);
    }
  }

  /**
   * Marks the normalized base URL as visited and removes the banner. With the banner gone,
   * onMenuBack always takes the dismissPopup branch and gives focus back to the page.
   */
  public final void applySelection() {
    String currentUrl = view.getBaseUrl();
    currentUrl = UrlUtil.normalizeUrl(currentUrl, true);
    AppConfig.markVisited(currentUrl);
    popup = null;
    view.setViewport(super.bounds.width, super.bounds.height, 0);
    onMenuBack();
    repaint();
  }

  /**
   * Draws the status bar: background, border, filled part, a two-line knob at the fill edge, and
   * the status text with spinner dots. Example: width 240 becomes 237, and progress 50 fills
   * 50*233/100 = 116 pixels. Nothing is drawn until some status text exists.
   */
  public final void paintProgress(int x, int y, int width, int height, Graphics g) {
    if (statusText == null) {
      return;
    }

    width -= 3;
    StringBuffer sb = new StringBuffer(statusText);
    for (int i = 0; i < spinnerFrame; i++) {
      sb.append('.');
    }

    // Each paint advances the dot count, so the text shows 0, 1, 2 and then 3 dots before starting
    // again.
    spinnerFrame = (byte) ( (spinnerFrame + 1) % 4);
    Font font = DeviceUtil.getFont();
    g.setFont(font);
    int color = DeviceUtil.palette[19];
    g.setColor(DeviceUtil.palette[18]);
    g.fillRect(4, y + 1, width - 2, height - 2);
    g.setColor(color);
    UiPainter.drawBorder(3, y, width, height, g);

    int progressWidth = progress * (width - 4) / 100;
    if (progressWidth > 0) {
      g.setColor(DeviceUtil.palette[25]);
      g.fillRect(4, y + 1, progressWidth - 2, height - 2);
    }

    int placeholderColor = DeviceUtil.palette[20];
    int knobHighlightColor = DeviceUtil.palette[21];
    int knobShadowColor = DeviceUtil.palette[22];
    g.setColor(knobHighlightColor);
    g.drawLine(3 + progressWidth - 1, y + 1, 3 + progressWidth - 1, y + height - 2);
    g.setColor(knobShadowColor);
    g.drawLine(3 + progressWidth, y + 1, 3 + progressWidth, y + height - 2);
    g.setColor(placeholderColor);
    DeviceUtil.drawText(sb.toString(), 6,
                        y + (height - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT, g);

    Rect clip = MiscUtils.getClipRect(g);
    g.setClip(3, y, progressWidth, height);
    MiscUtils.setClipRect(clip, g);
    // Indeterminate phases creep 4 percent per paint and stop at 96. Example: 92 becomes 96 and
    // then stays there.
    if (progress < 96 && progressIndeterminate) {
      progress += 4;
    }
  }

  /**
   * The pending-action code gets icon type 4. Every other code gets icon type 1.
   */
  public final void showNotice(String message, int code) {
    int iconType = 1;
    if (code == BrowserMain.pendingActionId) {
      iconType = 4;
    }
    navigator.showNotice(message, iconType, code);
  }
}
