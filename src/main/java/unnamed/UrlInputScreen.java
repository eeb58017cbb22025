/*
 * Implements a canvas URL entry screen with an editable text field, a list of suggestions and a
 * list of recently opened addresses. tick() rebuilds the suggestions from the typed text,
 * bookmarks, browsing history and the recent list, and fits them to the rows that remain below the
 * field. The mode field decides how keys, taps and painting behave: input edits the field, while
 * suggest and history move a highlight through a list using selectedIndex. handleGameKey() runs
 * the numeric commands sent by the popup menu and the soft keys; command 63 either opens a valid
 * URL or passes the text to a search. The recent list is a static Vector shared by every instance,
 * capped at ten entries and stored in the record cache under three keys.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the listener for the native TextBox commands, and passes itself as the owner of every
 * MenuEntry it creates.
 */
public final class UrlInputScreen 
extends MessageScreen 
implements javax.microedition.lcdui.CommandListener, EntryOwner  {

    /**
     * In MODE_INPUT the field has focus and selectedIndex is -1; in the two list modes
     * selectedIndex indexes suggestions or history.
     */
    private static final int MODE_INPUT   = 0;
    private static final int MODE_SUGGEST = 1;
    private static final int MODE_HISTORY = 2;
    /**
     * Font metrics are shared statically, first set by the static block and set again in show();
     * ROW_HEIGHT is the font height plus 4, so a 16 px font gives 20 px rows.
     */
    private static int FONT_HEIGHT;
    private static int ROW_HEIGHT;
    private static int WORD_WIDTH;
    private int mode = MODE_INPUT;
    private TextInputField inputField; // text input widget
    private BrowserMain browser;     // Main MIDlet instance
    private Rect inputArea;      // input zone rect
    /**
     * Gates the matching against bookmarks and history in tick(); it starts true and nothing in
     * this class changes it.
     */
    private boolean showSuggestions = true;
    /**
     * Replaced on each tick() by a fresh Vector whose element 0 is the search entry "<search
     * label>:<typed text>"; the row indexes in suggestionTexts match it.
     */
    private Vector suggestions;      // suggestions
    private long lastInputTime;      // last input timestamp
    private boolean pendingSearch;   // true if search is pending
    /**
     * -1 means no row is highlighted; setMode() sets it to 0 when entering either list mode.
     */
    private int selectedIndex = -1;  // selected list item
    /**
     * Display strings fitted to the field width; its length is limited by the free rows as well as
     * by the size of suggestions, so it can be shorter than suggestions.
     */
    private String[] suggestionTexts;  // suggestion text
    /**
     * Static so the recent list survives new instances; the newest entry is at index 0 and
     * handleGameKey keeps at most 10 entries.
     */
    private static Vector history;        // history
    private String[] historyTexts;   // history text
    private RecordCache recordStore;     // record store object
    /**
     * Replaced each time showUrlDialog() runs, so commandAction reads whichever box was shown
     * last.
     */
    private TextBox urlBox;
    private javax.microedition.lcdui.Command okCommand;
    private javax.microedition.lcdui.Command backCommand;

    UrlInputScreen(BrowserMain midlet) {
        super(midlet.browserCanvas);
        // Holds the recent list under keys 131073 to 131075; see saveHistory().
        this.recordStore = RecordCache.getDb3Instance();
        this.urlBox = new TextBox(Strings.get("input_url_pls"), "", 512, TextField.ANY);
        this.okCommand = new javax.microedition.lcdui.Command(Strings.get("qtj_game_ok"), 1, 1);
        this.backCommand = new javax.microedition.lcdui.Command(Strings.get("qtj_game_back"), 2, 1);
        this.browser = midlet;
        this.inputField = new TextInputField("", 512, 1);
        this.inputField.setTextMode(AppConfig.directInput);
        // Must come after inputField is created, because it positions the field inside the newly
        // computed inputArea.
        onBoundsChanged();
        inputField.setActive(true);
        inputField.setText("");
        selectedIndex = -1;
        suggestions = new Vector();
        // initialize history
        if (history == null) {
            // The static list is created and filled from storage only once; later instances reuse
            // what is already in memory.
            history = new Vector();
            loadHistory();
        }
    }

    public void tick() {
        screen.repaintBounds();
        if (inputField == null) {
            return;
        }
        if (inputField.isActive()) {
            long idle = System.currentTimeMillis() - lastInputTime;
            // Clears the typing flag set in handleKey() after more than 2000 ms with no key, and
            // asks for a repaint.
            if (idle > 2000 && pendingSearch) {
                pendingSearch = false;
                lastInputTime = System.currentTimeMillis();
                screen.requestRepaintSoon();
            }
        }
        String input = inputField.getText();
        if (input == null) {
            return;
        }
        Vector suggestions = new Vector();
        String suggestion = Strings.get("qtj_mi_search") + ":" + input;
        suggestions.addElement(suggestion);
        String lowerInput = input.toLowerCase();
        String httpPrefix = "http://";
        if (httpPrefix.startsWith(lowerInput)) {
            suggestions.addElement(httpPrefix);
        }
        if (!lowerInput.startsWith(httpPrefix) && !httpPrefix.startsWith(lowerInput)
                && !"hotpre://".startsWith(lowerInput) && !"dttp://".startsWith(lowerInput)
                && !"https://".startsWith(lowerInput)) {
            lowerInput = "http://" + lowerInput;
        }
        // offer common top-level domains after a trailing dot
        if (lowerInput.endsWith(".")) {
            suggestions.addElement(lowerInput + "com");
            suggestions.addElement(lowerInput + "net");
            suggestions.addElement(lowerInput + "org");
        }
        // Matches only when the typed text is exactly "w" and the prefix has been added.
        if (lowerInput.equals(httpPrefix + "w")) {
            suggestions.addElement("http://wap.");
            suggestions.addElement("http://www.");
        }
        if (showSuggestions) {
            String bareInput = "";
            if (lowerInput.startsWith(httpPrefix)) {
                bareInput = lowerInput.substring(httpPrefix.length());
            } else if (!bareInput.startsWith("http")) {
                bareInput = lowerInput;
                lowerInput = httpPrefix + bareInput;
            }
            // find items from bookmarks and history
            Vector bookmarks = Chooser.getItems();
            Vector historyList = HistoryScreen.getHistory();
            if (bookmarks != null) {
                // Bookmarks are searched first, so they take the shared capacity of 8 before
                // browsing history and the recent list get any.
                addMatches(bookmarks, suggestions, bareInput, lowerInput, 4);
            }
            if (historyList != null) {
                addMatches(historyList, suggestions, bareInput, lowerInput, 1);
            }
            if (history != null) {
                addMatches(history, suggestions, bareInput, lowerInput, 3);
            }
        }
        this.suggestions = suggestions;
        // Free height below the label row and the field. Example: area 200, row 20, field 24 gives
        // 200 - 20 - 24 - 2 = 154, so 7 rows, or fewer if there are fewer suggestions.
        int maxItems = inputArea.height - ROW_HEIGHT - inputField.getBounds().height;
        final int VERTICAL_PADDING = 2;
        maxItems -= VERTICAL_PADDING;
        int max = Math.min(maxItems / ROW_HEIGHT, suggestions.size());
        suggestionTexts = new String[max];
        for (int i = 0; i < suggestionTexts.length; i++) {
            final int HORIZONTAL_MARGIN = 6;
            int width = inputField.getBounds().width - HORIZONTAL_MARGIN;
            // The search entry in row 0 is fitted with truncateText using the default font height;
            // the URL rows use ellipsizeText.
            if (i == 0) {
                suggestionTexts[i] = MiscUtils.truncateText((String)suggestions.elementAt(i),
                        width, DeviceUtil.getFont(), AppConfig.getDefaultFontHeight());
            } else {
                suggestionTexts[i] = MiscUtils.ellipsizeText((String)suggestions.elementAt(i),
                        DeviceUtil.getFont(), width);
            }
        }
    }
    /**
     * addMatches stops adding once the target holds 8 entries, and the search entry counts toward
     * them.
     */
    private static final int SUGGESTIONS_CAPACITY = 8;
    /**
     * Helper to add matches from a list to the suggestions vector.
     *
     * @param source The source vector to search.
     * @param target The target vector to add to.
     * @param shortInput The input without protocol.
     * @param input The full input with protocol.
     * @param type Type of list (4=bookmarks, 1=history, 3=recent).
     */
    private static void addMatches(Vector source, Vector target, String shortInput,
                                   String input, int type) {
        // The test allows one more add while the size is at most 7, so the target can end with
        // exactly 8 entries.
        for (int i = 0; i < source.size() && target.size() <= SUGGESTIONS_CAPACITY - 1; i++) {
            String url = "";
            // The type picks how a URL is read from each element: BookMark.url, element [1] of a
            // String array, or the element itself as a String.
            switch (type) {
                case 4:
                    url = ((BookMark) source.elementAt(i)).url;
                    break;
                case 1:
                    url = ((String[]) source.elementAt(i))[1];
                    break;
                case 3:
                    url = (String) source.elementAt(i);
                    break;
                case 2:
                    url = ((String[]) source.elementAt(i))[1];
                    break;
                default:
                    break;
            }
            // First rule: the lowercased URL starts with the full input, differs from it and is
            // not yet listed, so it is added as stored.
            if (url.toLowerCase().startsWith(input) && !input.equals(url)
                    && target.indexOf(url) < 0) {
                target.addElement(url);
            } else if (!url.toLowerCase().startsWith("http://") && url.toLowerCase().
                    startsWith(shortInput) && !url.equals(shortInput)) {
                if (target.indexOf(shortInput) < 0
                        && target.indexOf("http://" + url) < 0) {
                    target.addElement("http://" + url);
                }
            }
        }
    }

    public void onBoundsChanged() {
        // The input area starts below the title row (UiPainter.itemHeight) and stops above the
        // footer.
        this.inputArea = new Rect(bounds.x,
                bounds.y + UiPainter.itemHeight,
                bounds.width, bounds.height - UiPainter.itemHeight - UiPainter.footerHeight);
        // The field sits one ROW_HEIGHT below the top of the area, leaving the label row above it,
        // and is inset 4 px on each side.
        inputField.setLocation(inputArea.x + 4,
                inputArea.y + ROW_HEIGHT, inputArea.width - 8);
    }

    public void show() {
        // Metrics are measured again here so that the layout and the row budgets below use the
        // current font.
        ROW_HEIGHT = (FONT_HEIGHT = DeviceUtil.getFont().getHeight()) + 4;
        inputField.setFont(DeviceUtil.getFont());
        WORD_WIDTH = DeviceUtil.getFont().stringWidth("ABC") + 2;
        onBoundsChanged();
        // Needs the bounds from onBoundsChanged() just above, because the history row budget
        // depends on the field height.
        updateHistoryItems();
        // Resets the idle timer so the first tick does not treat the time before showing as idle.
        lastInputTime = System.currentTimeMillis();
        screen.showWidget(this, true);
    }

    /**
     * Empties and refocuses the field, then leaves the screen through screen.goBack(); opening and
     * searching call it before handing the text to the browser.
     */
    private void clearInput() {
        inputField.setText("");
        inputField.setActive(true);
        mode = MODE_INPUT;
        selectedIndex = -1;
        screen.goBack();
    }

    private void updateHistoryItems() {
        // Same row budget as tick, but two label rows are reserved (the "Input URL"
        // label and the "History" label).
        int maxItems = inputArea.height - (ROW_HEIGHT * 2);
        final int VERTICAL_PADDING = 2;
        maxItems -= (inputField.getBounds().height + VERTICAL_PADDING);
        // Example: area 200, rows 20, field 24 gives 200 - 40 - 26 = 134, so 6 history rows at
        // most.
        int max = Math.min(maxItems / ROW_HEIGHT, history.size());
        historyTexts = new String[max];
        for (int i = 0; i < max; i++) {
            final int WIDTH_OFFSET = 12 + 14;
            // Each entry is fitted to the field width less a further 26 px.
            historyTexts[i] = MiscUtils.truncateText((String)history.elementAt(i),
                    inputField.getBounds().width - WIDTH_OFFSET, DeviceUtil.getFont(), AppConfig.getDefaultFontHeight());
        }
    }

    /**
     * Builds the popup whose entry IDs match the cases in handleGameKey(); each entry's last
     * argument is 2 when the item is disabled and 0 otherwise.
     */
    protected void activateSelection() {
        // prepare menu
        dialog = new PopupMenu(screen, 0);
        String input = inputField.getText().trim();
        dialog.addItem(new MenuEntry(Strings.get("qtj_mi_open"), // open/enter
                63, this, 0));
        boolean disabled;
        // Paste is enabled only when the clipboard menu holds items.
        disabled = !ClipboardMenu.getInstance().hasItems();
        dialog.addItem(new MenuEntry(Strings.get("qtj_mi_paste"), // paste
                66, this,
                disabled
                ? 2
                : 0));
        disabled = input == null || input.length() == 0 || mode == MODE_HISTORY;
        dialog.addItem(new MenuEntry(Strings.get("qtj_mi_copy"), // copy
                65, this,
                disabled
                ? 2
                : 0));
        // Clear input reuses the copy flag, so it is disabled on empty text and in history mode.
        dialog.addItem(new MenuEntry(Strings.get("qtj_browser_clear_input"), // clear input
                64, this,
                disabled
                ? 2
                : 0));
        // Delete is enabled only in a list mode, with a selected row and a non-empty recent list.
        disabled = history.size() == 0 || selectedIndex == -1 || mode == MODE_INPUT;
        dialog.addItem(new MenuEntry(Strings.get("qtj_mi_del"), // delete
                213, this,
                disabled
                ? 2
                : 0));
        dialog.addItem(new MenuEntry(Strings.get("qtj_game_back"), // back
                67, this, 0));
        dialog.layoutMenu();
    }

    protected void onPointerAction(MessageEvent msg) {
        // While the symbol picker is open it receives every pointer event.
        if (inputField.isSymbolPickerActive()) {
            inputField.symbolPicker.onPointer(msg);
            return;
        }
        // Only events of type 260 are handled; any other type is ignored.
        if (260 == msg.getEventType()) {
            if (inputField.getBounds().contains(msg.wParam, msg.lParam)) {
                // A tap on the field leaves either list mode first; only a tap made while already
                // in input mode opens the native URL dialog.
                if (mode != MODE_INPUT) {
                    setMode(MODE_INPUT);
                    return;
                } else {
                    showUrlDialog();
                }
                return;
            }
            // The list area begins below the label row, the field and a 2 px gap.
            final int HEADER_HEIGHT = inputArea.y + ROW_HEIGHT
                    + inputField.getBounds().height + 2;
            if (msg.lParam > HEADER_HEIGHT) {
                // list row clicked
                int row;
                // Example: a list top at 100 with 20 px rows maps a tap at y = 145 to row 2.
                row = (msg.lParam - HEADER_HEIGHT) / ROW_HEIGHT;
                if (suggestionTexts != null && suggestionTexts.length > 0) {
                    if (!inputField.getText().equals("") && inputField.getText().length() != 0) {
                        if (row == 0) { // first row is the search suggestion
                            // Row 0 is the search entry: the label prefix is cut off and the rest
                            // is trimmed and searched. The code then goes on with row -1, which
                            // matches no history row.
                            clearInput();
                            String text = (String) suggestions.elementAt(row);
                            text = text.substring((Strings.get("qtj_mi_search") + ":").length()).trim();
                            browser.search(text);
                        } else if (row < suggestionTexts.length) {
                            inputField.setText((String) suggestions.elementAt(row));
                            return;
                        }
                    }
                }
                // When no suggestions are shown, the first row is the "History" label, so tapped
                // rows move up by one to index history.
                row--;

                if (row >= 0 && (historyTexts != null && historyTexts.length > 0)) {
                    if (row < historyTexts.length) {
                        inputField.setText((String) history.elementAt(row));
                        setMode(MODE_INPUT);
                    }
                } else if (row == 0) {
                   setMode(MODE_INPUT);
                }
            }
        }
    }

    // key event handler
    private void handleKey(int key) {
        // The active field sees the key first; a key it uses restarts the idle timer and ends
        // handling here.
        if (inputField.isActive()) {
            if (inputField.getLength() == 0 ||
                inputField.getText().trim().equalsIgnoreCase("")) {
                // Dropping the display strings on empty text lets renderContent skip the
                // suggestion list until the next tick rebuilds it.
                this.suggestionTexts = null;
            }
            // The clear key on an empty field leaves the screen.
            if (inputField.getLength() <= 0 && screen.isClearKey(key)) {
                clearInput();
            } else if (inputField.handleKey(key)) {
                lastInputTime = System.currentTimeMillis();
                // Marks typing so tick flushes after 2000 ms of idle time.
                pendingSearch = true; // mark pending search
                screen.requestRepaintSoon();
                return;
            }
        }
        int action = screen.getGameAction(key);
        // Any digit key puts focus back in the field.
        if (AppContext.isNumericKey(key)) {
            inputField.setActive(true);
            return;
        }
        if (action == Canvas.FIRE) {
            // With AppConfig.directInput the field is edited through the native TextBox instead
            // of on the screen.
            if (AppConfig.directInput) {
                showUrlDialog();
                return;
            }
            // Without direct input, FIRE opens or searches the current text like the menu's open
            // item.
            handleGameKey(63, -1);
            return;
        } else if (action == Canvas.UP) {
            return;
        } else if (action == Canvas.DOWN) {
            // DOWN moves focus into the list, choosing suggestions when any are shown and history
            // otherwise.
            inputField.setActive(false); // switch off focus
            selectedIndex = 0;
            if (suggestionTexts != null && suggestionTexts.length > 0) {
                setMode(MODE_SUGGEST);
            } else {
                setMode(MODE_HISTORY);
            }
            return;
        }
    }

    /**
     * Entering either list mode highlights row 0 and takes focus from the field; input mode clears
     * the highlight. mode is assigned last.
     */
    private void setMode(int mode) {
        if (mode == MODE_INPUT) {
            selectedIndex = -1;
            inputField.setActive(true);
        } else if (mode == MODE_HISTORY) {
            inputField.setActive(false);
            selectedIndex = 0;
            screen.requestRepaintSoon();
        } else if (mode == MODE_SUGGEST) {
            inputField.setActive(false);
            selectedIndex = 0;
            screen.requestRepaintSoon();
        }
        this.mode = mode;
    }
    /**
     * Handles game key commands from menu.
     *
     * @param cmd     Command ID.
     * @param context Extra argument, passed on to the superclass.
     */
    public void handleGameKey(int id, int param) {
        // The superclass sees every command first, including IDs that have no case here.
        super.handleGameKey(id, param);
        boolean success = false;
        switch (id) {
            case 63:
                String text = null;
                // Outside history mode the trimmed field text is used. In history mode the
                // selected recent entry is used, except when the list is empty and the index is 0,
                // where text stays null.
                if (mode != MODE_HISTORY) {
                    text = inputField.getText().trim();
                } else if (this.selectedIndex != 0 || !history.isEmpty()
                    || mode != MODE_HISTORY) {
                    text = (String)history.elementAt(this.selectedIndex);
                }
                // Texts shorter than 8 characters skip normalization and go straight to
                // validation; a search gets the text as typed.
                String typed = text;
                if (text != null && text.length() >= 8) {
                    // normalize the scheme prefix
                    String prefix = text.substring(0, 8).toLowerCase();
                    if (prefix.startsWith("http://")) {
                        text = "http://" + text.substring(7);
                    }
                    if (prefix.startsWith("https://")) {
                        text = "https://" + text.substring(8);
                    }
                    if (text.length() >= 14 && text.substring(0, 14)
                        .equalsIgnoreCase("http://http://")) {
                        text = "http://" + text.substring(14);
                    }
                    if (text.length() >= 15 && text.substring(0, 15)
                        .equalsIgnoreCase("http://https://")) {
                        text = "https://" + text.substring(15);
                    }
                    if (!text.startsWith("http://") && !text.startsWith("https://")
                        && !text.startsWith("page://") && !text.startsWith("hotpre://")) {
                        text = "http://" + text;
                    }
                }
                // A valid URL moves to the front of the recent list with any copy removed, the
                // list is saved, the screen is left and the URL is opened; putCode runs only when
                // openUrl reports success.
                if (UrlUtil.isValidUrl(text)) {
                    int idx = indexOfHistory(text);
                    if (idx != -1) {
                        history.removeElementAt(idx);
                    }
                    history.insertElementAt(text, 0);

                    // limit to 10 entries
                    if (history.size() > 10) {
                        history.removeElementAt(history.size() - 1);
                    }
                    saveHistory();
                    clearInput();
                    success = browser.openUrl(text, false);
                    if (success) {
                        MiscUtils.putCode(MiscUtils.defaultFlags,
                                (byte) 1, text);
                    }
                    return;
                }
                // Null or empty text does nothing; other text that is not a valid URL is searched
                // as typed, before normalization.
                if (text == null || text.equalsIgnoreCase("")) {
                    return;
                }
                clearInput();
                browser.search(typed);
                return;
            // clear input
            case 64:
                this.inputField.setText("");
                this.suggestionTexts = null;
                return;
            // copy URL
            case 65:
                ClipboardMenu.getInstance().addItem(this.inputField.getText());
                showMessage(Strings.get("qtj_copy_success"), false);
                return;
            // paste URL
            case 66:
                ClipboardMenu.getInstance().show(this.inputField, this.browser);
                return;
            // back
            case 67:
                this.inputField.setText("");
                clearInput();
                return;
            // clear input field
            case 93:
                inputField.deleteCurrent();
                return;
            // select suggestion
            case 94:
                if (this.selectedIndex == 0) {
                    // Row 0 is the search entry, so its label prefix is cut off and only the query
                    // is placed in the field.
                    String select = (String) suggestions.elementAt(this.selectedIndex);
                    select = select.substring(
                            (Strings.get("qtj_mi_search") + ":").length()).trim();
                    inputField.setText(select);
                } else {
                    inputField.setText((String) suggestions.elementAt(this.selectedIndex));
                }
                setMode(MODE_INPUT);
                return;
            // cancel suggestion
            case 95:
                this.suggestionTexts = null;
                setMode(MODE_INPUT);
                return;
            // clear all
            case 98:
                browser.pageList.reset();
            case 99:
                super.popup = null;
                screen.repaintBounds();
                break;
            case 101:
                this.inputField.insertSymbol();
                screen.repaintBounds();
                return;
            case 102:
                this.inputField.symbolPicker.active = false;
                screen.repaintBounds();
                return;
            // Deletes the selected recent entry, saves, refits the history rows, and moves the
            // highlight up one row but not below 0.
            case 213:
                // handle item deletion from history
                int idx = this.selectedIndex;
                if (history.size() != 0) {
                    history.removeElementAt(idx);
                    saveHistory();
                    updateHistoryItems();
                }
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                screen.repaintBounds();
                return;
        }
    }

    /**
     * A new box is built each time, seeded with the field text, with the same 512-character limit
     * as the field; its commands come back to commandAction.
     */
    private void showUrlDialog() {
        // create and configure URL input dialog
        urlBox = new TextBox(Strings.get("input_url_pls"), inputField.getText(), 512, TextField.ANY);
        urlBox.addCommand(okCommand);
        urlBox.addCommand(backCommand);
        urlBox.setCommandListener(this);
        screen.showDisplayable(urlBox, true);
    }

    public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
        // OK copies the edited text into the field and returns to input mode; both commands return
        // to the previous screen.
        if (c.equals(okCommand)) {
            inputField.setText(urlBox.getString());
            setMode(MODE_INPUT);
            screen.goBack();
        } else if (c.equals(backCommand)) {
            screen.goBack();
        }
    }

    /**
     * Paints from back to front: title, area background, label row, case indicator, field, history
     * label and rows, suggestions, and finally the symbol picker on top.
     */
    public void renderContent(Graphics g) {
        // render title
        UiPainter.drawListItem(
                Strings.get("qtj_browser_input_url"),
                bounds.x, bounds.y,
                bounds.width, 0, g);

        // render input area background
        g.setColor(DeviceUtil.palette[0]);
        g.fillRect(inputArea.x, inputArea.y, inputArea.width, inputArea.height);

        // render "Input URL:" label
        int y = inputArea.y;
        g.setColor(DeviceUtil.palette[1]);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        DeviceUtil.drawText(Strings.get("qtj_browser_input_url_info"),
                inputArea.x + 4,
                y + (ROW_HEIGHT - FONT_HEIGHT) / 2,
                20, g);
        y += ROW_HEIGHT;

        // render the input mode indicator while typing on the canvas
        if (mode == MODE_INPUT) {

            int caseIndicatorWidth = inputField.getBounds().width;
            if (inputField.isActive() && !AppConfig.directInput) {
                String caseIndicator = "";
                // Case modes 1, 2 and 0 show "abc", "ABC" and "123"; any other value shows an
                // empty box.
                int caseType = inputField.getCaseMode();
                if (caseType == 1) {
                    caseIndicator = "abc";
                } else if (caseType == 2) {
                    caseIndicator = "ABC";
                } else if (caseType == 0) {
                    caseIndicator = "123";
                }
                final int INDICATOR_OFFSET = WORD_WIDTH + 2;
                // The indicator box sits in the label row (y - ROW_HEIGHT), right-aligned to the
                // field width.
                int indicatorX = inputArea.x + caseIndicatorWidth - INDICATOR_OFFSET;
                g.setColor(DeviceUtil.palette[0]);
                g.fillRect(indicatorX, y - ROW_HEIGHT + 1,
                        WORD_WIDTH + 4, ROW_HEIGHT - 4);
                g.setColor(DeviceUtil.palette[15]);
                g.drawRect(indicatorX, y - ROW_HEIGHT + 1,
                        WORD_WIDTH + 4 - 1, ROW_HEIGHT - 4 + 1);
                g.setColor(DeviceUtil.palette[1]);
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred in the box.
                DeviceUtil.drawText(caseIndicator, indicatorX + (WORD_WIDTH + 4) / 2,
                        y - ROW_HEIGHT + (ROW_HEIGHT - FONT_HEIGHT) / 2,
                        17, g);
            }
        }
        inputField.paint(mode == MODE_INPUT, g);
        // render suggestions
        final int SUGGESTION_MARGIN_Y = 2;
        // y now marks the top of the history section, which is also where the suggestion list is
        // drawn.
        y += inputField.getBounds().height + SUGGESTION_MARGIN_Y;
        // render "History:" label
        int historyY = y;

        g.setColor(DeviceUtil.palette[1]);
        DeviceUtil.drawText(Strings.get("qtj_browser_input_history"),
                inputArea.x + 4,
                historyY + (ROW_HEIGHT - FONT_HEIGHT) / 2,
                20, g);
        historyY += ROW_HEIGHT;
        // render history rows, each with an icon
        if (historyTexts != null && historyTexts.length != 0) {
            int count = historyTexts.length;
            // Rows stop at whichever comes first: the last entry, or a row that would reach the
            // bottom of the area.
            for (int i = 0; historyY + ROW_HEIGHT < inputArea.y + inputArea.height && i < count;
                    historyY += ROW_HEIGHT, i++) {
                if (mode == MODE_HISTORY && i == selectedIndex) {
                    UiPainter.fillBackground(inputArea.x + 4, historyY, inputArea.width - 8, ROW_HEIGHT, g);
                    g.setColor(DeviceUtil.palette[2]);
                } else {
                    g.setColor(DeviceUtil.palette[1]);
                }
                // Refits the stored string in place to the full row width on each paint.
                historyTexts[i] = MiscUtils.truncateText(historyTexts[i], inputArea.width - 8,
                        DeviceUtil.getFont(), AppConfig.getDefaultFontHeight());
                int iconX = inputArea.x + 4;
                int textX = iconX;
                // The icon is loaded and scaled to 20 × 20 for each row; if it is null, the text
                // starts 4 px after the row's left edge.
                Image icon = UiPainter.scaleIcon(MiscUtils.loadImage("/icon.png"), 20, 20);
                if (icon != null) {
                    int size = icon.getHeight();
                    UiPainter.drawImageClipped(icon, iconX, historyY + (ROW_HEIGHT - size) / 2, 0, 0, size, size, g);
                    textX = iconX + size;
                }
                textX += 4;
                DeviceUtil.drawText(historyTexts[i], textX, historyY + (ROW_HEIGHT - FONT_HEIGHT) / 2, 20, g);
            }
        }
        if (mode == MODE_INPUT || mode == MODE_SUGGEST) {
            // Suggestions are painted only with non-blank text, built display strings and at least
            // one suggestion; they cover the history section from y down.
            if (inputField.getText() == null
                || inputField.getText().trim().length() <= 0 || suggestionTexts == null || suggestions.size() <= 0) {
                // no suggestions, skip
            } else {
              Rect fieldBounds=inputField.getBounds();
                UiPainter.drawMenuList(suggestionTexts,DeviceUtil.getFont(), selectedIndex, fieldBounds.x,y,
                        fieldBounds.width, g);
            }
        }
        // draw the expanded editor on top
        if (inputField.isSymbolPickerActive()) {
            inputField.symbolPicker.paint(g);

        }

    }

    protected void updateState() {
        // Soft-key labels follow the top-most state: menu, expanded editor, active field, then
        // list mode.
        if (dialog != null) {
            leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"),
                    89, this, 0);
            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"),
                    88, this, 0);
            return;
        }

        if (inputField.isSymbolPickerActive()) {
            leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"),
                    101, this, 0);
            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"),
                    102, this, 0);
            return;
        } else if (inputField.isActive()) {
            leftSoftKey = new MenuEntry(Strings.get("qtj_mi_menu"), 87, this, 0);

            // On the active field the right key goes back when the field is empty and deletes the
            // current character otherwise.
            if (inputField.getLength() <= 0) {
                rightSoftKey = new MenuEntry(Strings.get(
                                "qtj_game_back"),
                        67, this, 0);
            } else {
                rightSoftKey = new MenuEntry(Strings.get(
                                "qtj_mi_clear"),
                        93, this, 0);
            }
            return;
        }

        if (mode == MODE_SUGGEST) {
            leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"),
                    94, this, 0);
            rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"),
                    95, this, 0);
            return;
        } else {
            leftSoftKey = new MenuEntry(Strings.get("qtj_mi_menu"), 87, this, 0);
         rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"),
                    67, this, 0);
        }
    }
    // message handler
    protected void onKeyAction(MessageEvent msg) {
        // Only events of type 257 are handled here; the screen is repainted after each one.
        if (msg.getEventType() == 257) {
            if (mode == MODE_INPUT) {
                if (inputField.symbolPicker.active) {
                    inputField.symbolPicker.onKey(msg.wParam);
                } else {
                    handleKey(msg.wParam);
                }
            } else if (mode == MODE_HISTORY) {
                // handle history navigation
                int key = msg.wParam;
                int action = screen.getGameAction(key);
                // In history mode, UP on the first row returns focus to the field, and DOWN stops
                // at the last fitted row.
                if (action == Canvas.UP) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        setMode(MODE_INPUT);
                    }
                } else if (action == Canvas.DOWN) {
                    if (historyTexts != null && selectedIndex < historyTexts.length - 1) {
                        selectedIndex++;
                    }
                } else if (action == Canvas.FIRE) {
                    // FIRE copies the highlighted entry into the field when the list is not empty,
                    // then returns to input mode either way.
                    if (history.size() > 0) {
                        inputField.setText((String) history.elementAt(selectedIndex));
                    }
                    setMode(MODE_INPUT);
                }
            } else if (mode == MODE_SUGGEST) {
                // handle suggestion navigation
                int key = msg.wParam;
                int action = screen.getGameAction(key);
                // The left soft key dismisses the suggestions; the right soft key or a digit
                // returns to the field and replays the key so it edits the text.
                if (screen.isLeftSoftKey(key)) {
                    suggestionTexts = null;
                    setMode(MODE_INPUT);
                } else if (screen.isRightSoftKey(key) || AppContext.isNumericKey(key)) {
                    setMode(MODE_INPUT);
                    handleKey(key);
                } else if (action == Canvas.FIRE) {
                    // Row 0 searches for the text after the label prefix, untrimmed; other rows
                    // copy their URL into the field.
                    if (selectedIndex == 0) {
                        String text = (String) suggestions.elementAt(selectedIndex);
                        text = text.substring((Strings.get("qtj_mi_search") + ":").length());
                        clearInput();
                        browser.search(text);
                    } else {
                        inputField.setText((String) suggestions.elementAt(selectedIndex));
                        setMode(MODE_INPUT);
                    }
                } else if (action == Canvas.UP) {
                    if (selectedIndex <= 0) {
                        setMode(MODE_INPUT);
                    } else {
                        selectedIndex--;
                    }
                } else if (action == Canvas.DOWN) {
                    if (suggestionTexts != null && selectedIndex < suggestionTexts.length - 1) {
                        selectedIndex++;
                    }
                }
            }
            screen.repaintBounds();
        }
    }

    // Returns index of history item matching the text.
    private static int indexOfHistory(String text) {
        int idx = -1;
        for (int i = 0; i < history.size(); i++) {
            String url = (String) history.elementAt(i);
            // The match is exact and case-sensitive, so the same URL with different letter case is
            // kept as a separate entry.
            if (url.equals(text)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Writes each non-null entry with writeUTF into one buffer. It then stores a flag under
     * 131073, the count under 131074 and the buffer under 131075; any stream exception is ignored,
     * and the strings written before it are kept.
     */
    private void saveHistory() {
        int count = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            for (int i = 0; i < history.size(); i++) {
                String url = (String) history.elementAt(i);
                if (url != null) {
                    dos.writeUTF(url);
                    count++;
                }
            }
            baos.flush();
            dos.close();
            baos.close();
        } catch (Exception e) {
        }

        if (count > 0) {
            recordStore.putBoolean(131073, true);
            recordStore.putInt(131074, count);
            recordStore.putRecord(
                    131075,
                    baos.toByteArray(), true);
        } else {
            recordStore.putBoolean(131073, false);
        }
    }

    /**
     * Reads the stored count of UTF strings and appends them to the static list; if reading fails
     * partway, the strings already read are kept.
     */
    private void loadHistory() {
        boolean hasData = recordStore.getFlag(131073);
        if (hasData) {
            int count = recordStore.getInt(131074);
            if (count > 0) {
                byte[] data = recordStore.getRecordPayload(131075);
                if (data != null && data.length != 0) {
                    try {
                        DataInputStream dis = MiscUtils.newDataInput(data);
                        for (int i = 0; i < count; i++) {
                            history.addElement(dis.readUTF());
                        }
                        dis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Empties only the in-memory list; the stored records change at the next saveHistory().
     */
    public static void clearHistory() {
        if (history != null) {
            history.removeAllElements();
        }
    }
    static {
        // Gives the metrics starting values before show() measures them again.
        ROW_HEIGHT = (FONT_HEIGHT = DeviceUtil.getFont().getHeight()) + 4;
        WORD_WIDTH = DeviceUtil.getFont().stringWidth("ABC") + 2;
    }
}
