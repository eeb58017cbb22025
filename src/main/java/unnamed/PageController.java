/*
 * Runs one browser tab's page, from the request to drawing it and acting on the user's input. A
 * navigation records a pending HistoryEntry in entry, or a target in restore, and sends the
 * request to NetworkManager under this tab's owner id. The EventDispatcher's notify calls then
 * feed the arriving content to show(), which commits the pending entry or moves to the target and
 * swaps in a fresh PageState. Painting, focus, scrolling, pointer, form and caret handling all
 * read and change that one state, and mode (101 browsing, 102 option list, 103 in-place edit)
 * decides which input path runs. saveState must run before the page is left so that going back can
 * restore scroll and field values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page of one tab: loads it through NetworkManager, keeps it in a PageState with the visited
 * pages in HistoryEntry items, draws it and handles its keys, pointer and forms. Page events of
 * its owner id come from the EventDispatcher and are passed on to its BrowserPage.
 */
public final class PageController implements CallbackListener {
    /** 101 browsing, 102 option list open, 103 editing a field in place. */
    public int mode = 101;
    /** A timed refresh is set. */
    public boolean scheduled;
    /**
     * Shared counter for owner ids; the pre-increment in the constructor gives the first
     * controller "10", the next "11", and so on.
     */
    private static int lastId = 9;
    /**
     * Key under which this tab's requests, session, scheduled tasks and cached site data are
     * filed; close() uses it to remove each of them.
     */
    private String owner;
    private BrowserPage browserPage;
    /**
     * Starts without content, so hasDocument is false until the first page arrives; show()
     * replaces it with a fresh PageState for each new document.
     */
    private PageState state = new PageState(false);
    private int width, height;
    /**
     * Visited pages in order; index is the one shown, -1 while the history is empty, and entries
     * after index form the forward history.
     */
    private Vector history = new Vector();
    private int index = -1;
    /** The entry of the page being loaded, added to the history when it arrives. */
    private HistoryEntry entry;
    /** The history entry being gone back or forward to; its state is applied when it arrives. */
    private HistoryEntry restore;
    /** An entry with form data waiting for the user's confirmation to be sent again. */
    private HistoryEntry confirm;
    /**
     * Notice of the page shown, taken from the response when it completes; onMessageActivated
     * opens its detail address.
     */
    private BrokerSecurityResponse securityNotice;
    /**
     * Images of the current document by source address; cleared whenever show() starts a new
     * document.
     */
    private Hashtable images = new Hashtable();
    /**
     * pressed lasts from a press to its release; dragged is set once the pointer moves more than 4
     * pixels vertically, which turns the gesture into scrolling instead of a tap; pressedList
     * means the press landed inside the open option list.
     */
    private boolean pressed, dragged, pressedList;
    /**
     * pressY fixes the start point for the 4-pixel threshold; lastY is the y already scrolled to,
     * so each drag event scrolls only by the new movement.
     */
    private int pressY, lastY;
    /**
     * optIndex maps a row of the open list to its index in SelectElement.children, because
     * non-option children are left out of the list.
     */
    private int[] optIndex;
    private String[] optNames;
    /**
     * option is the highlighted row; listX, listY and listFirst are where paint last drew the list
     * and its first visible row, which onPointerPressed uses to find the row under the pointer.
     */
    private int option, listX, listY, listFirst;
    /**
     * In-place editor, present only while mode is 103.
     */
    private TextInputField edit;
    private int refreshSeconds;

    public PageController(BrowserPage page, int width, int height, int popupHeight) {
        browserPage = page;
        // The id is taken before setViewport so every later request and task already carries it.
        owner = String.valueOf(++lastId);
        setViewport(width, height, popupHeight);
    }

    public String getOwnerId() {
        return owner;
    }

    public synchronized void setViewport(int width, int height, int popupHeight) {
        this.width = width;
        // The popup strip is taken off the view: height 320 with popupHeight 40 leaves 280 rows
        // for the page. clampScroll then keeps the offset valid for the new size.
        this.height = height - popupHeight;
        state.visibleHeight = this.height;
        state.clampScroll();
    }

    private void repaint() {
        browserPage.repaint();
    }

    private int lineHeight() {
        // Step used for scrolling: moveFocus scrolls two of these, paging keeps one as overlap,
        // and the caret moves by half of one.
        return AppConfig.getFontHeightFor(state.fontSize) + SessionManager.getInstance().getPadding();
    }

    private HistoryEntry entryAt(int i) {
        // Out-of-range positions give null, so goBack at the first entry and any lookup with index
        // -1 simply fail.
        return i < 0 || i >= history.size() ? null : (HistoryEntry) history.elementAt(i);
    }

    private void saveState() {
        HistoryEntry e = entryAt(index);
        // Stores the scroll position and form field values in the entry being left, so going back
        // to it can restore them; nothing is stored when no document is shown.
        if (e != null && state.content != null) {
            e.savePageState(state);
            e.saveFieldValues(state.content);
        }
    }

    // ---- loading

    public void loadUrl(String url) {
        // Goes through navigate, so the address becomes a new history entry.
        navigate(new HttpRequest(55, url, null));
    }

    /** Shows document bytes held here (start page, saved page) as a new history entry. */
    public void loadData(byte[] page, String url) {
        saveState();
        // The bytes are kept in the entry, so going back or reloading uses fetch's local path and
        // never the network.
        entry = new HistoryEntry(url, null, null, "GET");
        entry.response = page;
        // With entry set and restore cleared, show() commits this entry as a new history position
        // when the page arrives.
        restore = null;
        NetworkManager.getInstance().fetchAndDeliver(owner, url, page, this);
    }

    private void navigate(HttpRequest r) {
        saveState();
        // The body and its content type are kept so fetch can rebuild the same GET or POST later.
        entry = new HistoryEntry(r.url, r.body, r.getHeader("Content-Type"), r.body == null ? "GET" : "POST");
        restore = null;
        // The new page starts without a timed refresh; a refresh task that is already due finds
        // scheduled false in notifyTriple and does nothing.
        scheduled = false;
        send(r);
    }

    private void send(HttpRequest r) {
        // The referer is the base address of the page still shown, because the new page has not
        // replaced state yet.
        r.setHeader("Referer", getBaseUrl());
        NetworkManager.getInstance().request(owner, r);
    }

    /** Loads the page of e again: from its bytes, else from the network. */
    private void fetch(HistoryEntry e) {
        if (e.response != null) {
            NetworkManager.getInstance().fetchAndDeliver(owner, e.url, e.response, this);
        } else {
            HttpRequest r = new HttpRequest(55, e.url, e.body);
            r.setHeader("Content-Type", e.contentType);
            send(r);
        }
    }

    /**
     * Neither entry nor restore is set, so show() keeps the current PageState and history position
     * and applies the new data to it. While a timed refresh is on, each reload schedules the next
     * one, which keeps the refresh repeating.
     */
    public void reload() {
        HistoryEntry e = entryAt(index);
        if (e != null) {
            saveState();
            fetch(e);
            if (scheduled) {
                schedule();
            }
        }
    }

    /** Stops the transfer of the page being loaded. */
    public void finishLoad() {
        App app = App.getInstance();
        PageSession s = app.findSession(owner);
        // Ends the running transfer through the owner's session, if one exists.
        if (s != null) {
            app.closeSession(s, true);
        }
        // Without a pending entry, content that still arrives is not committed as a new history
        // entry.
        entry = null;
    }

    /** The tab is closed. */
    public void close() {
        // The transfer is stopped first, then event delivery, the refresh task and this owner's
        // site data are removed.
        finishLoad();
        App.getInstance().eventSink.unregister(this);
        App.getInstance().scheduler.removeTasks(owner);
        NetworkManager.getInstance().clearSite(owner);
    }

    /** The tab is shown: a pointer gesture begun before does not continue here. */
    public void release() {
        pressed = false;
    }

    public boolean goBack() {
        return go(index - 1);
    }

    public boolean goForward() {
        return go(index + 1);
    }

    /**
     * Shows history entry i, from the page cache when it holds it (else 5011 follows); the history
     * position moves to it when its page arrives.
     */
    private boolean go(int i) {
        // A position outside the history returns false, which is how goBack and goForward report
        // that there is nowhere to go.
        HistoryEntry e = entryAt(i);
        if (e == null) {
            return false;
        }
        saveState();
        // index stays as it is here; show() moves it to this entry's position once its page
        // arrives.
        restore = e;
        entry = null;
        scheduled = false;
        if (e.response != null) {
            fetch(e);
        } else {
            // Asks the engine for the page from the page cache with the owner, the normalized
            // address, the base address, the body and a fresh counter value; a cache miss comes
            // back as event 5011.
            DataBuffer a = new DataBuffer();
            a.add(owner);
            a.add(UrlUtil.normalizeUrl(e.url, false));
            a.add(e.baseUrl);
            a.add(null);
            a.add(e.body);
            a.add(MiscUtils.nextCounterString());
            NetworkManager.getInstance().enqueue(new EngineMessage(2, a));
        }
        return true;
    }

    public boolean hasPreviousEntry() {
        return index > 0;
    }

    public boolean hasNextEntry() {
        return index < history.size() - 1;
    }

    public boolean hasDocument() {
        return state.content != null;
    }

    public void setTimedRefresh(int seconds) {
        refreshSeconds = seconds;
        scheduled = true;
        schedule();
        repaint();
    }

    private void schedule() {
        // The task's numeric id comes from the owner's hash and t.id is the owner itself, which
        // lets removeTasks(owner) find it. The delay is in milliseconds, so 30 seconds becomes
        // 30000.
        ScheduledTask t = new ScheduledTask(owner.hashCode(), (byte) 1, refreshSeconds * 1000, 1,
            NetworkManager.getInstance());
        t.id = owner;
        t.url = getPageUrl();
        App.getInstance().scheduler.addTask(t);
    }

    public void cancelTimedRefresh() {
        scheduled = false;
        App.getInstance().scheduler.removeTasks(owner);
        repaint();
    }

    /** A new state of the page arrived; done when it is complete. */
    private synchronized void show(EngineResponse r, boolean done) {
        // A different content object means a new document; updates to the same document skip this
        // block and only reapply data. Committing entry drops the forward history first: with [A,
        // B, C] at index 0 and a new page D, setSize(1) leaves [A], adding D gives [A, D], and
        // index becomes 1.
        if ((entry != null || restore != null) && r.content != state.content) {
            if (entry != null) {
                history.setSize(index + 1);
                history.addElement(entry);
                index++;
                entry = null;
            } else {
                index = history.indexOf(restore);
            }
            // The new state is marked as the start page when the response's address is the home
            // address, and it is sized to the current view; images, option list and editor of the
            // old document are dropped.
            PageState e = new PageState(BrowserPage.HOME_URL.equals(r.url));
            e.visibleHeight = height;
            state = e;
            images.clear();
            mode = 101;
            edit = null;
        }
        state.applyPageData(r);
        // Saved scroll and field values are restored only once the page is complete, after every
        // partial update has been applied.
        if (done && restore != null) {
            restore.restorePageState(state);
            if (r.securityNotice == null) { // the page cache keeps no notice: its history entry does
                r.securityNotice = restore.securityNotice;
            }
            restore = null;
        }
        state.refreshItems();
        // The banner and the notice are handled only when the page is complete. Storing the notice
        // in the history entry lets a later visit through the page cache show it again. The banner
        // is cleared with code 0 when there is no message or the page's host has been visited
        // before.
        if (done) {
            browserPage.addHistory(state.title, state.url);
            securityNotice = r.securityNotice;
            if (entryAt(index) != null) {
                entryAt(index).securityNotice = securityNotice;
            }
            boolean show = securityNotice != null && securityNotice.message != null
                && !AppConfig.isVisited(UrlUtil.getHost(state.baseUrl));
            browserPage.setBanner(show ? securityNotice.code : 0, show ? securityNotice.message : null);
        }
        repaint();
    }

    // ---- page events (EventDispatcher, owner id)

    public void notifyMessage(EngineResponse r) {
        // A message response is a complete page, so it is shown as done.
        show(r, true);
    }

    public void notifyWithItems(int code, Vector items) {
        PageSession s = App.getInstance().findSession(owner);
        // Event 518 for a session with a save path is a file to store, not a page: the pending
        // entry is dropped so nothing enters the history, and the headers of the session's first
        // request go to the save dialog.
        if (s != null && code == 518 && s.path != null) {
            HttpRequest r = (HttpRequest) s.handlers.elements().nextElement();
            entry = null;
            // no name: the save dialog takes the file's name from its address
            browserPage.showDialog(null, s.path, r.getHeader("Content-Length"), r.headers);
        } else if (s != null && s.content != null && (code == 512 || code == 518)) {
            // 512 carries a partial state of the page and 518 the final one, so only 518 ends the
            // load in show().
            show(s.snapshot(), code == 518);
        } else if (code == 516) {
            repaint();
        }
        // Every load event, handled above or not, also reaches the BrowserPage.
        browserPage.onLoadEvent(code, items);
    }

    public void notifyWithPayload(int code, String name, Object payload) {
        HistoryEntry e = restore;
        // 5011 is the cache miss that go() waits for. Without a body the page is fetched from the
        // network and restore stays set, so the history position still moves to it when it
        // arrives.
        if (code == 5011 && e != null) {
            // not in the page cache: form data is sent again only when the user agrees
            if (e.body != null) {
                confirm = e;
                // restore is cleared while the user decides; confirmAlert sets it again.
                restore = null;
                browserPage.showNotice(Strings.get("qtj_mi_alert_title") + ": " + e.url, BrowserMain.pendingActionId);
            } else {
                fetch(e);
            }
        } else if (code == 5013 || code == 5014) {
            browserPage.showError(code, (String) payload);
        }
    }

    public void confirmAlert() {
        if (confirm != null) {
            // restore is set before the fetch, so when the page arrives show() moves the history
            // position to this entry.
            restore = confirm;
            fetch(confirm);
            confirm = null;
        }
    }

    /** The timed refresh is due. */
    public void notifyTriple(String ownerId, String url, String referer) {
        // Only acts while a refresh is still wanted; cancelTimedRefresh and a new navigation both
        // clear scheduled.
        if (scheduled) {
            reload();
        }
    }

    /** The page asks to go to url (with post data). */
    public void notifyWithParams(String post, String url, String method, Hashtable headers) {
        // Only the post data decides GET or POST here; method and headers are not used.
        navigate(new HttpRequest(55, url, post == null ? null : MiscUtils.toUtf8Bytes(post)));
    }

    public void notifyWithText(int code, String action, String text) {
        browserPage.showError(code, text);
    }

    /**
     * A cached page of this owner was dropped. Nothing to do now: going back to it meets the cache
     * miss (5011), which loads it again.
     */
    public void notifyMessage(String key) {
    }

    /** Events 1005 and 1006: no part of the program sends them. */
    public void notifyPair(String a, String b) {
    }

    public void notifyItems(Vector items) {
    }

    // ---- drawing

    public synchronized void paint(Graphics g) {
        // Fills the view with palette colour 0 and draws only items that overlap it vertically,
        // with the focus mark shown only when the painter has the focus visible and the item can
        // take focus. The caller's clip is saved first and restored at the end.
        Painter p = SessionManager.getPainter();
        int[] c = p.palette;
        Rect clip = MiscUtils.getClipRect(g);
        g.clipRect(0, 0, width, height);
        g.setColor(c[0]);
        g.fillRect(0, 0, width, height);
        if (state.content != null) {
            int off = state.scrollOffset;
            int base = state.scrollBase;
            Font f = AppConfig.getFontForSize(state.fontSize);
            g.setFont(f);
            paintSelection(g, off, base, c);
            Vector v = state.visibleItems;
            for (int i = 0; i < v.size(); i++) {
                PageElement m = (PageElement) v.elementAt(i);
                int x = m.x + base;
                int y = m.y + off;
                if (y < height && y + m.height > 0) {
                    draw(m, x, y, m == state.currentItem && p.isFocusVisible() && focusable(m), f, c, g);
                }
            }
            PageElement m = state.currentItem;
            // In mode 103 the editor is drawn over the focused field, which draw() leaves blank
            // for that case.
            if (mode == 103) {
                edit.setLocation(m.x + base, m.y + off, m.width);
                edit.paint(true, g);
                if (edit.isSymbolPickerActive()) {
                    edit.symbolPicker.paint(g);
                }
            } else if (mode == 102) {
                // Rows are the font height plus 4, the same size onPointerPressed divides by. The
                // list shows at least one row, at most one row fewer than fit in the view, and
                // never more than there are options.
                int rowH = f.getHeight() + 4;
                int n = Math.min(Math.max(1, height / rowH - 1), optNames.length);
                // The first row moves down so the highlight stays on the last visible row: 10
                // options, 4 rows and option 6 give listFirst 3, rows 3 to 6, and the highlight on
                // the fourth row.
                listFirst = Math.max(0, option - n + 1);
                String[] shown = new String[Math.min(n, optNames.length - listFirst)];
                System.arraycopy(optNames, listFirst, shown, 0, shown.length);
                listX = m.x + base;
                listY = m.y + off + m.height;
                // The list opens below the field; when it would pass the bottom it is moved up to
                // end one pixel above it, but never above the top.
                if (listY + shown.length * rowH > height) {
                    listY = Math.max(0, height - shown.length * rowH - 1);
                }
                UiPainter.drawMenuList(shown, f, option - listFirst, listX, listY, m.width, g);
            }
            // The offset is negative as the page scrolls down, so its negation is the scrolled
            // distance.
            UiPainter.drawScrollThumb(-off, state.pageHeight, width, 0, height, g);
        }
        MiscUtils.setClipRect(clip, g);
    }

    private void draw(PageElement m, int x, int y, boolean focus, Font f, int[] c, Graphics g) {
        if (m instanceof InputElement) {
            InputElement in = (InputElement) m;
            // Types 3 and 4 are drawn as check boxes, 5 to 8 as buttons, and type 9 not at all;
            // every other type is a text field, and type 1 shows one asterisk for each character.
            if (in.type == 3 || in.type == 4) {
                SessionManager.getPainter().drawCheckbox(in.isEditable(), in.checked, x, y, g);
                if (focus) {
                    UiPainter.drawFrame(x - 2, y - 2, 20, 20, g);
                }
            } else if (in.type >= 5 && in.type <= 8) {
                UiPainter.drawButton(focus, x, y, m.width, m.height, in.content == null ? "" : in.content, g);
            } else if (in.type != 9 && !(mode == 103 && m == state.currentItem)) {
                String t = in.content;
                if (in.type == 1 && t != null) {
                    StringBuffer b = new StringBuffer();
                    for (int i = 0; i < t.length(); i++) {
                        b.append('*');
                    }
                    t = b.toString();
                }
                UiPainter.drawTextField(t, null, f, x, y, m.width, m.height, 0, focus, false, false, false, g);
            }
        } else if (m instanceof SelectElement) {
            SelectElement h = (SelectElement) m;
            // An out-of-range selection or a child that is not an option shows an empty box.
            Object o = h.selectedIndex >= 0 && h.selectedIndex < h.children.size()
                ? h.children.elementAt(h.selectedIndex) : null;
            UiPainter.drawDropdown(o instanceof OptionElement ? optionName((OptionElement) o) : "", focus,
                x, y, m.width, m.height, state.fontSize, g);
        } else if (m.kind == 36) {
            // Attribute 148 is the image source; until the image is available an outline in
            // palette colour 5 is drawn in its place.
            Image image = image(m.getAttr((short) 148));
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(c[5]);
                g.drawRect(x, y, m.width - 1, m.height - 1);
            }
            if (focus) {
                UiPainter.drawFrame(x, y, m.width, m.height, g);
            }
        } else {
            boolean link = focusable(m);
            if (focus) {
                g.setColor(c[4]);
                g.fillRect(x, y, m.width, m.height);
            }
            // Focused text uses colour 3 on a colour-4 background, plain text colour 1, links
            // colour 2, and links marked by applySelection colour 7.
            g.setColor(focus ? c[3] : !link ? c[1] : state.isMatchedItem(m) ? c[7] : c[2]);
            if (m.subItems == null) {
                drawText(m, x, y, link, f, g);
            } else {
                for (int i = 0; i < m.subItems.length; i++) {
                    PageElement part = m.subItems[i];
                    // Sub-items keep their positions relative to the parent, shifted by the
                    // parent's screen position.
                    drawText(part, part.x + x - m.x, part.y + y - m.y, link, f, g);
                }
            }
        }
    }

    private static void drawText(PageElement m, int x, int y, boolean underline, Font f, Graphics g) {
        // Attribute 155 holds the text; the underline runs along the last pixel row of the font
        // height and is as long as the text.
        String t = m.getAttr((short) 155);
        if (t != null) {
            DeviceUtil.drawText(t, x, y, Graphics.TOP | Graphics.LEFT, g);
            if (underline) {
                g.drawLine(x, y + f.getHeight() - 1, x + f.stringWidth(t), y + f.getHeight() - 1);
            }
        }
    }

    /** The selected text's background and the caret, while text is being selected. */
    private void paintSelection(Graphics g, int off, int base, int[] c) {
        // Nothing is drawn unless a caret is placed; the background is drawn only once a selection
        // start is marked.
        if (state.caretItem < 0) {
            return;
        }
        if (state.selStartItem >= 0) {
            int[] n = selection();
            g.setColor(c[4]);
            for (int i = n[0]; i <= n[3]; i++) {
                PageElement m = (PageElement) state.content.header.get(i);
                int parts = m.subItems == null ? 1 : m.subItems.length;
                for (int k = 0; m.isTextual() && k < parts; k++) {
                    String t = PageState.getTextAt(m, k);
                    // Only the parts between the two ends are filled: in the first item parts
                    // before the start part are skipped, and in the last item parts after the end
                    // part.
                    if (t == null || i == n[0] && k < n[1] || i == n[3] && k > n[4]) {
                        continue;
                    }
                    // The fill runs from the start offset in the start part, or from offset 0, to
                    // the end offset in the end part, or to the text's end.
                    int[] a = state.getItemBounds(i, k, i == n[0] && k == n[1] ? n[2] : 0);
                    int[] b = state.getItemBounds(i, k, i == n[3] && k == n[4] ? n[5] : t.length());
                    g.fillRect(a[0] + base, a[1] + off, b[0] - a[0], a[2]);
                }
            }
        }
        int[] p = getCursorPosition();
        g.setColor(c[1]);
        g.drawLine(p[0], p[1], p[0], p[1] + p[2] - 1);
    }

    private Image image(String src) {
        Image i = src == null ? null : (Image) images.get(src);
        // Only images that were found are kept, so a missing one is asked for again at each paint.
        if (i == null && src != null && (i = NetworkManager.getInstance().getImage(src)) != null) {
            images.put(src, i);
        }
        return i;
    }

    private static String optionName(OptionElement o) {
        // The label wins, then the value, then the option's text.
        return o.label != null ? o.label : o.value != null ? o.value : o.text;
    }

    // ---- focus and scrolling

    /** Links, form controls and images take the focus. */
    private static boolean focusable(PageElement m) {
        // Every input except type 9 takes focus; other elements take it when they are selects,
        // images (kind 36), or have attribute 12 equal to 2 or 93.
        if (m instanceof InputElement) {
            return ((InputElement) m).type != 9;
        }
        int t = m.intAttribute((short) 12);
        return m instanceof SelectElement || t == 2 || t == 93 || m.kind == 36;
    }

    private boolean inView(PageElement m) {
        int y = m.y + state.scrollOffset;
        // Only elements wholly inside the view count.
        return y >= 0 && y + m.height <= height;
    }

    /** Moves the focus to the first focusable element in view unless the focused one is in view. */
    private void focusInView() {
        Vector v = state.visibleItems;
        if (state.currentItem != null && inView(state.currentItem)) {
            return;
        }
        // If nothing focusable is fully in view, the focus stays where it was.
        for (int i = 0; v != null && i < v.size(); i++) {
            PageElement m = (PageElement) v.elementAt(i);
            if (focusable(m) && inView(m)) {
                state.setCurrentItem(m, i);
                return;
            }
        }
    }

    /** Scrolls the page down by d (up when negative); -1 when it cannot move. */
    private int scrollBy(int d) {
        // A positive d scrolls down by lowering the offset. Clamping can shorten the move: from
        // offset -100, d 50 aims at -150, and a limit of -120 makes the result 20.
        int old = state.scrollOffset;
        state.scrollOffset -= d;
        state.clampScroll();
        return old == state.scrollOffset ? -1 : Math.abs(old - state.scrollOffset);
    }

    /** Focuses the next (dir 1) or previous (dir -1) focusable element, or scrolls towards it. */
    private synchronized int moveFocus(int dir) {
        Vector v = state.visibleItems;
        int off = state.scrollOffset;
        // Only the nearest focusable element in the direction is looked at; the loop stops at it
        // whether or not it can be focused.
        for (int i = state.focusIndex + dir; v != null && i >= 0 && i < v.size(); i += dir) {
            PageElement m = (PageElement) v.elementAt(i);
            if (!focusable(m)) {
                continue;
            }
            int top = m.y + off;
            // It takes focus when it at least reaches into the view on the side being moved
            // towards; an element farther away is brought closer by scrolling instead.
            if (dir > 0 ? top < height : top + m.height > 0) {
                state.setCurrentItem(m, i);
                if (top + m.height > height) {
                    // The view moves by the overflow but never past the element's top. With view
                    // height 300, an element at top 250 and 100 high moves up 50 to top 200; one
                    // at top 20 and 400 high moves up only 20, so its top stays at the view's top.
                    state.scrollOffset -= Math.min(top + m.height - height, top);
                } else if (top < 0) {
                    state.scrollOffset -= top;
                }
                state.clampScroll();
                repaint();
                return Math.abs(off - state.scrollOffset);
            }
            break;
        }
        // Nothing to focus close by, so the page scrolls two lines; the result is the distance
        // moved or -1.
        int d = scrollBy(dir * lineHeight() * 2);
        if (d == -1 && dir < 0) {
            browserPage.focusAbove(); // up at the top: the banner or the tab bar takes the focus
        }
        repaint();
        return d;
    }

    public int selectNextLink() {
        return moveFocus(1);
    }

    public int focusPreviousLink() {
        return moveFocus(-1);
    }

    public int pageDown() {
        // Moves a view height less one line, so one line of the old view stays visible.
        return page(height - lineHeight(), false);
    }

    /** keepFocus: the page moves under the focus. */
    public int pageUp(boolean keepFocus) {
        return page(lineHeight() - height, keepFocus);
    }

    private synchronized int page(int d, boolean keepFocus) {
        // Focus follows the page only when the page moved and keepFocus is off.
        int moved = scrollBy(d);
        if (moved != -1 && !keepFocus) {
            focusInView();
        }
        repaint();
        return moved;
    }

    public synchronized int scrollUp() {
        // The state scrolls by its own step and gives -1 when it is already at the top.
        int d = state.scrollUp();
        if (d == -1) {
            browserPage.focusAbove();
        }
        repaint();
        return d;
    }

    public synchronized int scrollDown() {
        int d = state.scrollDown();
        repaint();
        return d;
    }

    public void scrollToTop() {
        // Scrolling by the current offset brings it to 0: from offset -500, page(-500) sets it to
        // -500 - (-500).
        page(state.scrollOffset, false);
    }

    public void scrollToBottom() {
        // Scrolls by the whole page height and lets clamping stop at the bottom.
        page(state.pageHeight, false);
    }

    private ObjectInfo info(PageElement m) {
        return m == null ? null : ObjectInfo.create(state, m);
    }

    /** The focused link, image or control; null when none. */
    public ObjectInfo getFocusedInfo() {
        PageElement m = state.currentItem;
        // Only focusable elements give information, so focused plain text gives null.
        return m != null && focusable(m) ? info(m) : null;
    }

    /** The element before the focused one (the next one scrolling up). */
    public ObjectInfo getInfoBeforeFocus() {
        return info(state.getItemBeforeCurrent());
    }

    /** The element after the focused one (the next one scrolling down). */
    public ObjectInfo getInfoAfterFocus() {
        return info(state.getItemAfterCurrent());
    }

    /** Marks the links to the focused link's address (it was opened elsewhere). */
    public void applySelection() {
        ObjectInfo i = getFocusedInfo();
        if (i != null) {
            state.findByName(i.url);
            repaint();
        }
    }

    public void clearHighlights() {
        // null removes the marks that applySelection set.
        state.findByName(null);
    }

    // ---- pointer

    private int itemAt(int x, int y) {
        Vector v = state.visibleItems;
        // Searches from the end of the list, so an element listed later, which is drawn on top,
        // wins where elements overlap; the point is moved from view to page coordinates first.
        for (int i = v == null ? -1 : v.size() - 1; i >= 0; i--) {
            PageElement m = (PageElement) v.elementAt(i);
            if (focusable(m) && m.getBounds().contains(x - state.scrollBase, y - state.scrollOffset)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean onPointerPressed(int x, int y) {
        // A press while editing in place ends the edit and keeps its text.
        if (mode == 103) {
            finishEdit();
        }
        pressed = true;
        dragged = false;
        pressY = lastY = y;
        if (mode == 102) {
            // The row under the pointer, counted from the first visible row; a press above the
            // list, left of it or below its last option does not count as a press on the list.
            int i = listFirst + (y - listY) / (AppConfig.getFontForSize(state.fontSize).getHeight() + 4);
            pressedList = y >= listY && x >= listX && i < optNames.length;
            if (pressedList) {
                option = i;
            }
        } else {
            int i = itemAt(x, y);
            if (i >= 0) {
                // A press only moves the focus; the element is acted on when the pointer is
                // released over it.
                state.setCurrentItem((PageElement) state.visibleItems.elementAt(i), i);
            }
        }
        repaint();
        return true;
    }

    public synchronized boolean onPointerDragged(int x, int y) {
        // Dragging scrolls only in browsing mode; otherwise the call reports only whether a press
        // is in progress.
        if (!pressed || mode != 101) {
            return pressed;
        }
        if (Math.abs(y - pressY) > 4) {
            dragged = true;
        }
        if (dragged) {
            // A finger moving up gives a positive lastY - y and scrolls the page down, so the page
            // follows the finger.
            scrollBy(lastY - y);
            lastY = y;
            repaint();
        }
        return true;
    }

    public boolean onPointerReleased(int x, int y) {
        if (!pressed) {
            return false;
        }
        pressed = false;
        // Releasing on the list chooses the pressed row; releasing elsewhere closes the list
        // without a change.
        if (mode == 102) {
            if (pressedList) {
                selectOption();
            } else {
                closeOptions();
            }
        } else if (!dragged && state.currentItem != null && itemAt(x, y) == state.focusIndex) {
            activateCurrent(true);
        }
        return true;
    }

    // ---- forms

    private InputElement textInput() {
        PageElement m = state.currentItem;
        if (m instanceof InputElement) {
            InputElement in = (InputElement) m;
            // Types 0, 1 and 12 count as text fields; for any other focus the callers get null.
            if (in.type == 0 || in.type == 1 || in.type == 12) {
                return in;
            }
        }
        return null;
    }

    public boolean tryActivate() {
        return activateCurrent(true);
    }

    /** Acts on the focused element; ask: a login form may first offer to save the login. */
    public boolean activateCurrent(boolean ask) {
        PageElement m = state.currentItem;
        if (m == null || !focusable(m)) {
            return false;
        }
        // A disabled select is not opened, and a control that is not editable is ignored.
        if (m instanceof SelectElement && !((SelectElement) m).disabled) {
            openOptions((SelectElement) m);
        } else if (m instanceof InputElement && ((InputElement) m).isEditable()) {
            InputElement in = (InputElement) m;
            switch (in.type) {
                case 2:
                    browserPage.openFileBrowser();
                    break;
                case 3:
                    in.checked = !in.checked;
                    break;
                case 4:
                    if (in.form != null) {
                        in.form.selectItem(in);
                    } else {
                        in.checked = true;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    if (in.form != null) {
                        submit(in.form, in, ask);
                    }
                    break;
                default:
                    // With ask set, a focused login field first lets the page offer to fill it,
                    // and editing stops when that offer is made.
                    if (!in.isEditable() || ask && isFocusedInput() && browserPage.offerFormFill()) {
                        break;
                    }
                    if (AppConfig.directInput) {
                        activateInput();
                    } else {
                        // The editor starts with the field's text and the caret at its end;
                        // finishEdit writes the text back.
                        edit = new TextInputField(in.content == null ? "" : in.content, 0, 0);
                        edit.setFont(AppConfig.getFontForSize(state.fontSize));
                        edit.caretPos = edit.getLength();
                        edit.setActive(true);
                        mode = 103;
                    }
            }
        } else if (m.intAttribute((short) 12) == 93) {
            // An element with attribute 12 equal to 93 submits each form whose id equals its
            // attribute 201, with a new empty input element as the submitter.
            int id = m.intAttribute((short) 201);
            for (int i = 0; i < state.content.body.size(); i++) {
                ControlNode form = (ControlNode) state.content.body.get(i);
                if (form.id == id) {
                    submit(form, new InputElement(state.content), ask);
                }
            }
        } else {
            String url = info(m).url;
            if (url == null) {
                return false;
            } else if (url.startsWith("tel:")) {
                browserPage.showCallDialog(url);
            } else {
                navigate(new HttpRequest(55, url, null));
            }
        }
        repaint();
        return true;
    }

    private static boolean filled(InputElement in) {
        return in != null && in.content != null && in.content.length() > 0;
    }

    private void submit(ControlNode form, InputElement by, boolean ask) {
        InputElement[] login = state.getLoginFields();
        // When both login fields are filled, the password belongs to this form, and the user is
        // asked to save the login and askSaveLogin returns true, the form is not sent by this
        // call.
        if (ask && filled(login[0]) && filled(login[1]) && login[1].form == form
            && browserPage.askSaveLogin(login[0].content, login[1].content)) {
            return;
        }
        // The action is resolved against the page's address, so a relative action works.
        String action = UrlUtil.resolveUrl(form.action, PageState.resolveUrl(state));
        HttpRequest r = new HttpRequest(55, action, null);
        boolean upload = false;
        for (int i = 0; i < form.items.size(); i++) {
            Object o = form.items.elementAt(i);
            // A filled file field anywhere in the form makes the submission multipart.
            upload |= o instanceof InputElement && ((InputElement) o).type == 2 && filled((InputElement) o);
        }
        if (upload) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int rc = form.writeMultipart(r, b, by);
            // Any result other than 1 stops the submission and shows a network error with the
            // result code.
            if (rc != 1) {
                browserPage.showError(5013, Strings.get("qtj_network_fail") + " (" + rc + ")");
                return;
            }
            r.body = b.toByteArray();
            // The header gets the form's boundary without its first two characters.
            r.setHeader("Content-Type", "multipart/form-data; boundary=" + form.boundary.substring(2));
        } else {
            String query = form.buildQuery(by, state.encoding);
            if (form.method == 1) {
                // A method-1 form sends the query in the address, joined with "?" or "&": action
                // "/s?a=1" with query "q=x" becomes "/s?a=1&q=x". Otherwise the query is the UTF-8
                // body.
                r.setUrl(action + (action.indexOf('?') < 0 ? '?' : '&') + query);
            } else {
                r.body = MiscUtils.toUtf8Bytes(query);
            }
        }
        navigate(r);
    }

    /** Edits the focused field in the phone's own text box. */
    public void activateInput() {
        InputElement in = textInput();
        if (in != null) {
            // The field's text goes to the text box with the page title; type 1 marks it as a
            // password field, and its format and attribute 123 are passed along.
            browserPage.editInTextBox(state.title, in.content, in.type == 1, in.format, in.intAttribute((short) 123));
        }
    }

    public String getInputText() {
        InputElement in = textInput();
        // null means the focus is not a text field; an empty field gives "".
        return in == null ? null : in.content == null ? "" : in.content;
    }

    /** The file chosen for the focused file field. */
    public void setChosenFile(String text) {
        if (state.currentItem instanceof InputElement) {
            ((InputElement) state.currentItem).content = text;
            repaint();
        }
    }

    /** Sets the focused field's text; true when it had to be cut to the field's limit. */
    public boolean replaceInputText(String text) {
        InputElement in = textInput();
        boolean cut = in != null && in.setContent(text);
        repaint();
        return cut;
    }

    /** The focused field is one of the page's login fields. */
    public boolean isFocusedInput() {
        InputElement[] login = state.getLoginFields();
        PageElement m = state.currentItem;
        // login[0] is the user name field and login[1] the password field, as getCredentials
        // returns them.
        return m != null && (m == login[0] || m == login[1]);
    }

    /** {user name, password} of the page's login fields. */
    public String[] getCredentials() {
        InputElement[] login = state.getLoginFields();
        return new String[] {login[0] == null ? null : login[0].content, login[1] == null ? null : login[1].content};
    }

    /** Fills the page's login fields; false when it has none. */
    public boolean fillLogin(String user, String pass) {
        InputElement[] login = state.getLoginFields();
        // A page without a password field is not filled; a missing user name field is skipped and
        // only the password is set.
        if (login[1] == null) {
            return false;
        }
        if (login[0] != null) {
            login[0].content = user;
        }
        login[1].content = pass;
        repaint();
        return true;
    }

    /** The page's security notice was chosen: its detail address is opened. */
    public void onMessageActivated() {
        if (securityNotice != null && securityNotice.data != null) {
            loadUrl(MiscUtils.readUtfBytes(securityNotice.data));
        }
    }

    // ---- in-place editing (mode 103)

    public void handleEditKey(int keyCode, int gameAction) {
        // While the symbol picker is open it takes every key.
        if (edit.isSymbolPickerActive()) {
            edit.symbolPicker.onKey(keyCode);
        } else {
            edit.handleKey(keyCode);
        }
        repaint();
    }

    public void backspace() {
        if (edit != null) {
            edit.deleteCurrent();
            repaint();
        }
    }

    /** Ends the editing and keeps the text (a symbol being chosen is inserted first). */
    public synchronized void finishEdit() {
        if (edit == null) {
            return;
        }
        // With the symbol picker open, only the symbol is inserted and editing goes on, so the
        // edit ends at a later call.
        if (edit.isSymbolPickerActive()) {
            edit.insertSymbol();
        } else {
            edit.setActive(false);
            InputElement in = textInput();
            if (in != null) {
                // setContent may cut the text to the field's limit.
                in.setContent(edit.getText());
            }
            edit = null;
            mode = 101;
        }
        repaint();
    }

    // ---- option list (mode 102)

    private void openOptions(SelectElement h) {
        Vector names = new Vector();
        Vector at = new Vector();
        // option starts at the selected option's position in the list, which can differ from its
        // child index when non-option children come before it.
        for (int i = 0; i < h.children.size(); i++) {
            Object o = h.children.elementAt(i);
            if (o instanceof OptionElement) {
                if (i == h.selectedIndex) {
                    option = names.size();
                }
                names.addElement(optionName((OptionElement) o));
                at.addElement(new Integer(i));
            }
        }
        // A select without options leaves the mode unchanged, so no list opens.
        if (names.size() > 0) {
            optNames = new String[names.size()];
            names.copyInto(optNames);
            optIndex = new int[at.size()];
            for (int i = 0; i < optIndex.length; i++) {
                optIndex[i] = ((Integer) at.elementAt(i)).intValue();
            }
            mode = 102;
        }
    }

    /** Moves the highlight of the open option list (game action up/down). */
    public void moveOption(int gameAction) {
        // Game actions 1 and 6 are up and down; the highlight stops at either end and does not
        // wrap.
        if (gameAction == 1 && option > 0) {
            option--;
        } else if (gameAction == 6 && option < optNames.length - 1) {
            option++;
        }
        repaint();
    }

    /** Chooses the highlighted option (toggles it in a multiple choice) and closes the list. */
    public void selectOption() {
        SelectElement h = (SelectElement) state.currentItem;
        OptionElement o = (OptionElement) h.children.elementAt(optIndex[option]);
        // A multiple select toggles the option and leaves selectedIndex alone; a single select
        // records the child index of the chosen option.
        if (h.multiple) {
            o.selected = !o.selected;
        } else {
            h.selectedIndex = (byte) optIndex[option];
        }
        closeOptions();
    }

    /** Closes the option list without a change. */
    public void closeOptions() {
        // Only the mode changes; the list arrays stay until the next openOptions replaces them.
        mode = 101;
        repaint();
    }

    // ---- page data

    public String getBaseUrl() {
        return state.baseUrl;
    }

    public String getPageUrl() {
        return state.url;
    }

    /** The page title. */
    public String getTitle() {
        return state.title;
    }

    public String getPageText() {
        int n = state.content == null ? 0 : state.content.header.size();
        // Takes the text from the first item at offset 0 to the last item, with an end part index
        // beyond any part so every part of the last item is included.
        return n == 0 ? "" : state.getSelectedText(state.content, 0, 0, 0, n - 1, Integer.MAX_VALUE, 0);
    }

    /** The document bytes of the page shown; null when none. */
    public byte[] getPageData() {
        return state.content == null ? null : state.content.data;
    }

    /** Downloads url to the file path through the download manager. */
    public void downloadTo(String url, String path) {
        DownloadFile d = new DownloadFile();
        int slash = path.lastIndexOf('/') + 1;
        d.url = url;
        d.rootUrl = path.substring(0, slash);
        d.fileName = path.substring(slash);
        d.referer = getBaseUrl();
        FileUtil.createFile(d.fileName, d.rootUrl);
        ((BrowserTabsCanvas) browserPage.controller).browser.addDownload(d);
    }

    // ---- text selection (caret in the PageState)

    /** selStart and caret in document order. */
    private int[] selection() {
        // The stored selection is put back after normalizing, so its direction, which may run
        // backwards from the caret, survives. The six values are start item, part and offset, then
        // end item, part and offset.
        int[] s = state.getSelectionState();
        state.normalizeSelection();
        int[] n = state.getSelectionState();
        state.setSelectionState(s);
        return n;
    }

    public String getSelectedText() {
        // Both ends are needed; a caret without a marked start selects nothing.
        if (state.selStartItem < 0 || state.caretItem < 0) {
            return "";
        }
        int[] n = selection();
        return state.getSelectedText(state.content, n[0], n[1], n[2], n[3], n[4], n[5]);
    }

    /** {x, y, height} of the caret in the view. */
    public int[] getCursorPosition() {
        if (state.caretItem < 0) {
            return new int[] {0, 0, 0};
        }
        int[] p = state.getItemBounds(state.caretItem, state.caretIndex, state.caretOffset);
        // Item bounds are in page coordinates; the scroll base and offset turn them into view
        // coordinates.
        return new int[] {p[0] + state.scrollBase, p[1] + state.scrollOffset, p[2]};
    }

    /** The selection starts at the caret. */
    public void markSelectionStart() {
        state.selStartItem = state.caretItem;
        state.selStartIndex = state.caretIndex;
        state.selStartOffset = state.caretOffset;
    }

    /** Selection begins: the caret goes to the first text in view. */
    public void placeCaret() {
        // Any earlier start mark is dropped; the caret goes to the first text item whose bottom is
        // below the view's top, and stays where it was when there is none.
        state.selStartItem = -1;
        for (int i = 0; state.content != null && i < state.content.header.size(); i++) {
            PageElement m = (PageElement) state.content.header.get(i);
            if (m.isTextual() && m.y + m.height + state.scrollOffset > 0) {
                state.caretItem = i;
                state.caretIndex = 0;
                state.caretOffset = 0;
                break;
            }
        }
        repaint();
    }

    /** Selection ends: no caret, and the focus is in view. */
    public void endSelection() {
        // Clearing both ends also stops paintSelection from drawing the caret.
        state.selStartItem = state.caretItem = -1;
        focusInView();
        repaint();
    }

    public void moveCursorLeft() {
        if (state.caretItem >= 0) {
            state.moveCaretBackward();
            repaint();
        }
    }

    public void moveCursorRight() {
        if (state.caretItem < 0) {
            return;
        }
        DataBuffer header = state.content.header;
        PageElement m = (PageElement) header.get(state.caretItem);
        String t = PageState.getTextAt(m, state.caretIndex);
        // The offset may reach the text's length, which puts the caret after the last character;
        // then it moves to the next part and then to the next text item. At the end of the last
        // text item nothing moves.
        if (t != null && state.caretOffset < t.length()) {
            state.caretOffset++;
        } else if (m.subItems != null && state.caretIndex < m.subItems.length - 1) {
            state.caretIndex++;
            state.caretOffset = 0;
        } else {
            for (int i = state.caretItem + 1; i < header.size(); i++) {
                if (((PageElement) header.get(i)).isTextual()) {
                    state.caretItem = i;
                    state.caretIndex = 0;
                    state.caretOffset = 0;
                    break;
                }
            }
        }
        state.scrollToCaret();
        repaint();
    }

    public void moveCursorUp() {
        // Half a line past the caret's top or bottom lands on the neighbouring line's text.
        moveCursorLine(-lineHeight() / 2);
    }

    public void moveCursorDown() {
        moveCursorLine(lineHeight() / 2);
    }

    /** Puts the caret on the text dy above the top (dy < 0) or below the bottom of its line. */
    private void moveCursorLine(int dy) {
        if (state.caretItem >= 0) {
            int[] p = getCursorPosition();
            // Upward, the point is dy above the caret's top; downward, dy below its bottom, at the
            // caret's x.
            state.setCaretFromPoint(p[0], dy < 0 ? p[1] + dy : p[1] + p[2] + dy);
            repaint();
        }
    }
}
