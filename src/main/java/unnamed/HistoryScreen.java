/*
 * Shows the stored browsing history as a titled list in a popup and lets the user open, bookmark,
 * delete or clear entries through soft keys and a menu whose items call back into handleGameKey.
 * The history Vector is static: it is loaded from RecordCache at most once and is shared by every
 * screen instance and by the static addEntry and clearHistory, which save at once. Deletions made
 * inside the screen only set dirty and are saved when the screen loses focus. With purpose 1 the
 * selected URL opens in the browser; with purpose 2 the selected title and URL go to the Chooser
 * callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * history browser/list popup
 */
public final class HistoryScreen extends MessageScreen implements EntryOwner {
	private BrowserMain browser;
	/**
	 * Id of the delete-all alert, compared in case 98.
	 */
	private static final int deleteAllAlertId = AlertPanel.nextId();
	/**
	 * Null until ensureLoaded runs. Each element is a String[2] of title then URL; getEntry reads
	 * any other shape as an empty string.
	 */
	private static Vector history;
	/**
	 * Set by deletions made in this screen and cleared once onVisibilityChanged has saved them.
	 */
	private boolean dirty = false;
	private BaseList listView = null;
	/**
	 * Passed as a byte to MiscUtils.putCode, but only after a URL opened successfully.
	 */
	private int slot = 1;
	/**
	 * 1 opens the entry in the browser and 2 picks it for the callback. Any other value gets no
	 * left soft key, and keys 43 and 114 do nothing.
	 */
	private byte purpose;
	private Chooser callback;

	public HistoryScreen(BrowserMain browser, int slot, byte purpose, Chooser callback) {
		super(browser.browserCanvas);
		this.slot = slot;
		this.purpose = purpose;
		this.browser = browser;
		this.callback = callback;
		ensureLoaded();
		listView = new BaseList(history, this, Strings.get("qtj_history_no_history"));
	}

	public static Vector getHistory() {
		ensureLoaded();
		return history;
	}

	/**
	 * Saves only on losing focus, and only if something changed, so there is one write per visit.
	 */
	public final void onVisibilityChanged(boolean hasFocus) {
		if (!hasFocus && dirty) {
			saveHistory();
			dirty = false;
		}
	}

	public final void show() {
		screen.showWidget(this, true);
		// Leaves one item height at the top for the title row that renderContent draws at y 0, and
		// the footer at the bottom. For example, height 320, item height 20 and footer 30 give y
		// 20 and height 270.
		Rect r = new Rect(0, UiPainter.itemHeight, bounds.width, bounds.height -
				UiPainter.footerHeight - UiPainter.itemHeight);
		listView.layout(r);
	}

	/**
	 * Later calls return at once, so a Vector already in memory is never reloaded.
	 */
	private static void ensureLoaded() {
		if (history != null) return;
		RecordCache env = RecordCache.getDb2Instance();
		history = env.getEntries((byte)1);
	}

	protected final void activateSelection() {
		dialog = new PopupMenu(screen);
		// the options only make sense when there are entries
		if (history.size() > 0) {
			dialog.addItem(new MenuEntry(Strings.get("qtj_browser_enter_into"), 43, this, 0));
			dialog.addItem(new MenuEntry(Strings.get("qtj_history_add_bookmark"), 56, this, 0));
			dialog.addItem(new MenuEntry(Strings.get("qtj_mi_del"), 55, this, 0));
			dialog.addItem(new MenuEntry(Strings.get("qtj_mi_del_all"), 44, this, 0));
			dialog.addItem(new MenuEntry(Strings.get("qtj_game_back"), 45, this, 0));
			dialog.layoutMenu();
		}
	}

	/**
	 * Checked in priority order: an open overlay first, then an open dialog, then the plain list.
	 */
	protected final void updateState() {
		leftSoftKey = null;
		rightSoftKey = null;
		if (overlay != null) {
			int mode = overlay.getMode();
			// Modes 1 and 3 offer no cancel key; only OK is shown.
			if (mode == 1 || mode == 3) {
				rightSoftKey = null;
			} else {
				rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
			}
			leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
			return;
		}
		if (dialog != null) {
			leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 89, this, 0);
			rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 88, this, 0);
			return;
		}
		// Right soft key is always Back. A left key is added only when there is something to
		// select.
		if (history.size() > 0) {
			if (purpose == 1) {
				leftSoftKey = new MenuEntry(Strings.get("qtj_mi_menu"), 87, this, 0);
			} else if (purpose == 2) {
				leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 142, this, 0);
			}
		}
		rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 45, this, 0);
	}

	protected final void renderContent(Graphics g) {
		g.setColor(DeviceUtil.palette[0]);
		g.fillRect(0, 0, bounds.width, bounds.height);
		UiPainter.drawListItem(Strings.get("qtj_history_title"), 0, 0, bounds.width, UiPainter.alignCenter, g);
		listView.paint(g);
	}

	/**
	 * The superclass handles the id first; this switch then acts on the ids used by this screen's
	 * menu and soft keys.
	 */
	public final void handleGameKey(int id, int param) {
		super.handleGameKey(id, param);
		switch (id) {
		case 43:
		case 114:
			if (purpose == 1) {
				// The flag true selects the URL element of the pair.
				String s = getEntry(listView.getSelectedRealIndex(), true);
				if (s != null && s.length() > 0) {
					// Leaves the popup before opening; the slot code is recorded only if openUrl
					// returns true.
					screen.goBack();
					if (browser.openUrl(s, false)) MiscUtils.putCode((byte)slot, (byte)3, s);
				}
			} else if (purpose == 2) {
				if (callback != null) {
					callback.choose(getEntry(listView.getSelectedRealIndex(), false), getEntry(listView.getSelectedRealIndex(), true));
				}
				screen.goBack();
			}
			return;
		case 44:
			// Its OK comes back as id 98 carrying deleteAllAlertId.
			super.overlay = new AlertPanel(screen, Strings.get("qtj_history_del_alert"), 2, deleteAllAlertId, true);
			return;
		case 45:
			screen.goBack();
			return;
		case 55:
			if (history.size() > 0) {
				listView.deleteSelected();
				dirty = true;
				screen.repaintBounds();
			}
			return;
		case 56:
			if (history.size() > 0) {
				int index = listView.getSelectedRealIndex();
				String[] s = (String[]) history.elementAt(index);
				if (s != null && s.length == 2) browser.addBookmark(s[0], s[1]);
			}
			return;
		case 98:
			{
				// The id must be read before the overlay is cleared on the next line.
				int alertId = super.overlay.getId();
				super.overlay = null;
				screen.repaintBounds();
				// OK clears everything only on the delete-all alert; it is saved on focus loss.
				if (alertId == deleteAllAlertId) {
					history.removeAllElements();
					dirty = true;
				}
			}
			return;
		case 99:
			super.overlay = null;
			screen.repaintBounds();
			return;
		case 142:
			if (callback != null) {
				callback.choose(getEntry(listView.getSelectedRealIndex(), false), getEntry(listView.getSelectedRealIndex(), true));
			}
			screen.goBack();
			return;
		}
		return;
	}

	protected final void onPointerAction(MessageEvent e) {
		listView.handlePointer(e);
	}

	/**
	 * Only event type 257 is handled. The menu key runs the right soft key's action, which is Back
	 * when no overlay or dialog is open, and the clear key deletes like menu id 55.
	 */
	protected final void onKeyAction(MessageEvent e) {
		int i = e.getEventType();
		if (i != 257) return;
		if (screen.isMenuKey(e.wParam)) {
			if (rightSoftKey != null) {
				rightSoftKey.owner.handleGameKey(rightSoftKey.id, -1);
			}
		} else if (screen.isClearKey(e.wParam)) {
			handleGameKey(55, -1);
		} else {
			listView.handleKey(e);
		}
		return;
	}

	/**
	 * Returns an empty string for an unloaded or empty history or a malformed entry; index i is
	 * not range-checked.
	 */
	private static String getEntry(int i, boolean url) {
		if (history == null || history.size() == 0) return "";
		String r = "";
		String[] entry = (String[]) history.elementAt(i);
		if (entry != null && entry.length == 2) {
			int idx = (url) ? 1 : 0;
			r = entry[idx];
		}
		return r;
	}

	private static void saveHistory() {
		RecordCache db = RecordCache.getDb2Instance();
		db.saveEntries(history, (byte)1);
	}

	public static void addEntry(String t, String u) {
		if (history == null) ensureLoaded();
		// Entries without a URL are ignored; a null title becomes the localized no-title text.
		if (u == null || u.length() == 0) return;
		if (t == null) t = Strings.get("qtj_ibg_notitle");
		String[] e = new String[2];
		e[0] = t;
		e[1] = u;
		int size = history.size();
		// A URL match is moved to the front with the new title. The size is unchanged, so no
		// trimming is needed.
		int idx = findIndex(e[1], 1);
		if (idx != -1) {
			history.removeElementAt(idx);
			history.insertElementAt(e, 0);
			saveHistory();
			return;
		}
		// Otherwise an entry with the same title but another URL is replaced and moved to the
		// front.
		idx = findIndex(e[0], 0);
		if (idx != -1) {
			history.removeElementAt(idx);
			history.insertElementAt(e, 0);
			saveHistory();
			return;
		}
		if (size >= 50) {
			// Trims to 49 before inserting, so the total stays at 50. For example, size 52 removes
			// indices 51, 50 and 49.
			for (int i = size - 1; i >= 49; i--) history.removeElementAt(i);
		}
		history.insertElementAt(e, 0);
		saveHistory();
	}

	/**
	 * type 0 compares titles and any other value compares URLs. Returns the first case-sensitive
	 * match, or -1.
	 */
	private static int findIndex(String val, int type) {
		int idx = -1;
		for (int i = 0; i < history.size(); i++) {
			String s;
			if (type == 0) {
				s = ((String[])history.elementAt(i))[0];
			} else {
				s = ((String[])history.elementAt(i))[1];
			}
			if (s.equals(val)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Unlike the delete-all alert, this saves immediately.
	 */
	public static void clearHistory() {
		if (history == null) ensureLoaded();
		history.removeAllElements();
		saveHistory();
	}

}
