/*
 * Keeps an ordered Vector of pages and a selected index, attaching each page on insert and calling
 * onBlur and onFocus when the selection moves. Inserts and removals shift the index so it stays on
 * the same page where possible. removeItem, retainSelected and reset never drop index 0.
 * applyLayout needs layout set first and gives every page that rectangle. restoreState chooses
 * mode 1 or 2 from fullScreen and activates the selected page.
 */
package unnamed;

import java.util.Vector;

/**
 * View/tab switcher for multiple content views
 */
public abstract class SelectableList extends MessageScreen implements EntryOwner {
	public Vector items;
	public boolean tabBarFocused;
	public int mode;
	public boolean fullScreen;
	public int selected;
	public Rect layout;

	public SelectableList(AppContext context) {
		super(context);
		items = new Vector(5);
		mode = 3;
		selected = -1;
	}

	public final synchronized void insertItem(BrowserPage p, int i) {
		if (items.contains(p)) return;
		items.insertElementAt(p, i);
		p.attach(this);
		if (selected < 0) return;
		// For example, with selected 2, inserting at 1 makes it 3.
		if (i <= selected) selected++;
	}

	public final synchronized void insertTab(DownloadManagerScreen p, int i) {
		if (items.contains(p)) return;
		items.insertElementAt(p, i);
		p.attach(this);
		if (selected < 0) return;
		if (i <= selected) selected++;
	}

	/**
	 * Only 0 < i < size is accepted. With four items and selected 3, removing 3 gives n 3 and
	 * selected 2.
	 */
	public final boolean removeItem(int i) {
		int n = items.size();
		if (i < n && i > 0) {
			BrowserPage p = getItem(i);
			p.onRemove();
			items.removeElementAt(i);
			n--;
			if (n > 0) {
				if (selected < n) {
					// If the selected item itself is removed and is not last, the index stays and
					// now points at the following item.
					if (i < selected) selected--;
				} else {
					selected = n - 1;
				}
			}
			setSelected(selected);
			getSelected().onFocus();
			return true;
		}
		return false;
	}

	/**
	 * The swap happens under the lock and the callbacks run outside it. Callbacks fire only when
	 * the index changes, but a repaint always happens.
	 */
	public boolean setSelected(int i) {
		BrowserPage newItem, oldItem;
		int oldIndex;
		synchronized (this) {
			if (i < 0 || i > items.size() - 1) return false;
			oldIndex = selected;
			oldItem = getSelected();
			selected = i;
			newItem = getSelected();
		}
		if (oldIndex != i) {
			if (oldItem != null) oldItem.onBlur();
		}
		if (oldIndex != i) {
			if (newItem != null) newItem.onFocus();
		}
		screen.repaintBounds();
		return true;
	}

	public final int getSelectedIndex() {
		if (selected < 0 || selected > items.size() - 1) return -1;
		return selected;
	}

	public final synchronized BrowserPage getSelected() {
		if (selected < 0 || selected > items.size() - 1) return null;
		return (BrowserPage)items.elementAt(selected);
	}

	public final int getCount() {
		return items.size();
	}

	public final synchronized BrowserPage getItem(int i) {
		if (i < 0 || i > items.size() - 1) return null;
		return (BrowserPage)items.elementAt(i);
	}

	public void setMode(int m) {
		mode = m;
	}

	public final void applyLayout() {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			BrowserPage p = getItem(i);
			p.setBounds(layout.x, layout.y, layout.width, layout.height);
		}
		if (message != null) message.onBoundsChanged();
	}

	public final void retainSelected() {
		int n = items.size();
		BrowserPage p = getSelected();
		// Stops at 1, so item 0 is kept even when it is not selected.
		for (int i = n - 1; i > 0; i--) {
			BrowserPage it = getItem(i);
			if (it == p) continue;
			it.onRemove();
			items.removeElement(it);
		}
		setSelected(items.indexOf(p));
	}

	public final void reset() {
		for (int i = items.size() - 1; i > 0; i--) {
			BrowserPage it = getItem(i);
			it.onRemove();
			items.removeElementAt(i);
		}
		setSelected(0);
		// Passes the current mode back to setMode, letting overrides react.
		setMode(mode);
	}

	public final void restoreState() {
		if (fullScreen) setMode(1);
		else setMode(2);
		tabBarFocused = false;
		BrowserPage p = getSelected();
		p.activate();
	}

}
