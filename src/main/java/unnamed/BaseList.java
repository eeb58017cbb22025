/*
 * Displays a scrollable, selectable list whose entries are strings, string pairs or BookMark
 * nodes, and handles keys, pointer events, deletion and reordering. In tree mode the move, delete
 * and count code relies on each node's descendants directly following it in the vector, and
 * entries under a collapsed folder are hidden unless flat mode is on. toVisibleIndex and
 * toRawIndex translate between vector positions and on-screen rows; outside tree mode, or in flat
 * mode, both return their argument. selectedIndex and scrollOffset are row indices shared by
 * paint, the input handlers and the move methods, and layout must run first because it sets
 * itemHeight and visibleCount.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base list screen with scrolling and selection support
public class BaseList extends BaseScreen {

    // Entries are String, String[] or BookMark
    public Vector items;
    /**
     * Receives activation through notifyHost.
     */
    private EntryOwner host;
    /**
     * Set to true by handleKey after any navigation key moves the selection.
     */
    public boolean changed;
    /**
     * visibleCount is how many whole rows layout fits in bounds; scrollOffset is the row shown at
     * the top; selectedIndex is a row index that must pass through toRawIndex before it indexes
     * items in tree mode.
     */
    public int visibleCount,
            scrollOffset,
            selectedIndex;
    /**
     * Y of the press or of the last drag step, or -1 when no press is active; drags scroll by
     * whole rows measured from it.
     */
    public int pressY = -1;
    /**
     * Set once a drag moves at least one row, so the following release does not activate the row.
     */
    public boolean dragging;
    /**
     * Row height in pixels: font height plus 4, set by layout.
     */
    public int itemHeight;
    /**
     * Half the space left below the last whole row, added above the first row; zero when all items
     * fit.
     */
    public int topPadding = 0;
    private String emptyText;
    /**
     * Strip of 14 px frames, loaded only by the tree-mode constructor.
     */
    private Image bookmarkIcon;
    /**
     * Makes selectIndex and adjustForHeader keep one row above the selection in view.
     */
    private boolean headerMode;

    /**
     * With flatMode false, entries under a collapsed folder are hidden and rows are counted by
     * toVisibleIndex.
     */
    private boolean treeMode;
    /**
     * Shows every node whatever its collapse state, without the child count suffix.
     */
    private boolean flatMode;

    public long lastUpdate = -1L;

    /**
     * Selects the row of the last vector entry; does nothing on an empty list.
     */
    public final void selectLast() {
        int total = items.size();
        if (total > 0) {
            selectIndex(toVisibleIndex(total - 1));
        }
    }

    /**
     * Keeps the given vector itself, so changes made through either reference are shared.
     */
    public BaseList(Vector items, EntryOwner host, String emptyText) {
        this.items = items;
        this.host = host;
        this.emptyText = emptyText;
    }

    /**
     * Header-mode list that starts with items null, so items must be assigned before any method
     * that reads it.
     */
    public BaseList(Vector items, EntryOwner host, String emptyText, boolean headerOnly) {
        this(null, host, emptyText);
        headerMode = true;
    }

    /**
     * Tree mode also loads the icon strip used for BookMark rows.
     */
    public BaseList(Vector items, EntryOwner host, String emptyText, boolean treeMode, boolean flatMode) {
        this(items, host, emptyText);
        this.treeMode = treeMode;
        this.flatMode = flatMode;
        if (treeMode) {
            bookmarkIcon = MiscUtils.loadImage("/bookmark.png");
        }
    }

    /**
     * lParam is read as the pointer y. Example: with bounds.y 40, topMargin 2, topPadding 3 and
     * itemHeight 16, a y of 100 gives row (100-40-2-3)/16 = 3, selecting scrollOffset + 3.
     */
    public void handlePointer(MessageEvent msg) {
        // Number of rows; an empty list gives toVisibleIndex(-1) + 1 = 0.
        int total = toVisibleIndex(items.size() - 1) + 1;
        if (260 == msg.getEventType()) {
            // Events at or above the padded top edge are ignored.
            if (msg.lParam <= bounds.y + topPadding) return;
            int row = (msg.lParam - bounds.y - UiPainter.topMargin - topPadding) / itemHeight;
            // A press below the last row or past the end of the list changes nothing.
            if (row < visibleCount && scrollOffset + row < total) {
                selectedIndex = scrollOffset + row;
                pressY = msg.lParam;
                super.screen.repaintBounds();
            }
        } else if (261 == msg.getEventType()) {
            // Moves under one row are ignored, and pressY keeps its value so small moves add up.
            if (Math.abs(msg.lParam - pressY) < itemHeight) return;
            dragging = true;
            if (total > visibleCount) {
                // Moving up 40 px with itemHeight 16 scrolls 40/16 = 2 rows down; pressY then
                // takes the new y, so the leftover 8 px are dropped.
                scrollOffset += (pressY - msg.lParam) / itemHeight;
                pressY = msg.lParam;
                clampScroll();
                super.screen.repaintBounds();
            }
        } else if (262 == msg.getEventType()) {
            // Activates only when no drag happened and the release lands on the row that is
            // already selected.
            if (!dragging && (msg.lParam - bounds.y - UiPainter.topMargin - topPadding) / itemHeight == selectedIndex - scrollOffset) {
                notifyHost();
            }
            pressY = -1;
            dragging = false;
        }
    }

    /**
     * Keeps the window inside the list. With 10 rows and visibleCount 4, scrollOffset 8 becomes 6;
     * when the list is shorter than the window, the negative result is raised to 0.
     */
    public final void clampScroll() {
        int total = toVisibleIndex(items.size() - 1) + 1;
        if (scrollOffset + visibleCount > total) {
            scrollOffset = total - visibleCount;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Going through selectIndex also scrolls the window back to the top.
     */
    public final void scrollToTop() {
        selectIndex(0);
    }

    /**
     * Handles only event type 257 and returns true when a navigation key moved the selection or an
     * activation key notified the host.
     */
    public final boolean handleKey(MessageEvent msg) {
        boolean needRepaint = false;
        boolean activated = false;
        
        if (msg.getEventType() == 257) {
            // An activation key does not end handling; the same event is still looked up as a
            // navigation key below.
            if (msg.lParam == 8 || (!AppConfig.qqShortcuts && msg.wParam == 53)) {
                notifyHost();
                activated = true;
            }
            
            // wParam is tried first, and lParam only when wParam maps to -1.
            int keyCode = DeviceUtil.lookupKeyCode(msg.wParam);
            if (keyCode == -1) {
                keyCode = DeviceUtil.lookupKeyCode(msg.lParam);
            }
            
            switch (keyCode) {
                case 22: // first page
                    scrollToTop();
                    needRepaint = true;
                    break;
                case 21: // last page
                    selectLast();
                    super.screen.repaintBounds();
                    needRepaint = true;
                    break;
                case 23: // up
                case 25:
                    // Up from row 0 wraps to the last row; on an empty list selectedIndex stays 0.
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else if (items.size() > 0) {
                        selectedIndex = toVisibleIndex(items.size() - 1);
                    }
                    selectIndex(selectedIndex);
                    needRepaint = true;
                    break;
                case 24: // down
                case 26:
                    // Down from the last row wraps to row 0.
                    int maxVisible = toVisibleIndex(items.size() - 1);
                    if (selectedIndex < maxVisible) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    selectIndex(selectedIndex);
                    needRepaint = true;
                    break;
                case 19: // page down
                    if (items.size() > 0) {
                        // Moves one window down, clamped to the last row. Example: selectedIndex 3
                        // with visibleCount 5 and 6 rows gives 8, clamped to 5.
                        selectedIndex += visibleCount;
                        int maxIdx = toVisibleIndex(items.size() - 1);
                        if (selectedIndex > maxIdx) {
                            selectedIndex = maxIdx;
                        }
                        selectIndex(selectedIndex);
                    }
                    needRepaint = true;
                    break;
                case 20: // page up
                    // Moves one window up, stopping at row 0.
                    selectedIndex -= visibleCount;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    selectIndex(selectedIndex);
                    needRepaint = true;
                    break;
            }
            
            // changed is set only for navigation, not for activation alone.
            if (needRepaint) {
                changed = true;
            }
            if (needRepaint || activated) {
                super.screen.repaintBounds();
            }
        }
        
        return needRepaint || activated;
    }

    /**
     * Vector index of the selection; in tree mode a row past the last shown entry maps to
     * items.size().
     */
    public final int getSelectedRealIndex() {
        return toRawIndex(selectedIndex);
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public final int getVisibleCount() {
        return visibleCount;
    }

    /**
     * Sizes rows from the current font. Example: height 100 and font height 12 give itemHeight 16
     * and visibleCount 6, and when there are more than 6 items, topPadding (100-96)/2 = 2.
     */
    public void layout(Rect bounds) {
        this.bounds = new Rect(bounds);
        this.itemHeight = DeviceUtil.getFont().getHeight() + 4;
        this.visibleCount = this.bounds.height / this.itemHeight;
        // The overflow test uses items.size(), which in tree mode also counts hidden entries.
        if (items != null && visibleCount < items.size()) {
            topPadding = (this.bounds.height - visibleCount * itemHeight) / 2;
        } else {
            topPadding = 0;
        }
    }

    /**
     * Removes the selected entry, plus its descendants in tree mode, then pulls the selection back
     * to the last row; emptying the list leaves selectedIndex at -1.
     */
    public void deleteSelected() {
        int realIndex = toRawIndex(selectedIndex);
        if (treeMode) {
            removeGroupAt(realIndex);
        } else {
            items.removeElementAt(realIndex);
        }
        int maxIdx = toVisibleIndex(items.size() - 1);
        if (selectedIndex > maxIdx) {
            selectedIndex = maxIdx;
        }
        clampScroll();
    }

    /**
     * Passes only the fixed arguments 114 and -1 to the owner; the selected row is not included.
     */
    public void notifyHost() {
        host.handleGameKey(114, -1);
    }

    /**
     * Draws only the rows inside the window, then the scroll thumb, and restores the caller's clip
     * at the end.
     */
    public void paint(Graphics g) {
        // An empty list draws emptyText in palette[1] instead of rows.
        if (items.size() == 0) {
            g.setColor(DeviceUtil.palette[1]);
            DeviceUtil.drawText(emptyText, bounds.x + 4, bounds.y, 20, g);
            return;
        }
        Rect savedClip = MiscUtils.getClipRect(g);
        g.setFont(DeviceUtil.getFont());
        int fontHeight = DeviceUtil.getFont().getHeight();
        
        if (items.size() <= 0) {
            return;
        }
        
        // Walks the vector in order and maps each entry to its row: entries before scrollOffset
        // are skipped and the loop ends at the first entry past the window.
        for (int i = 0; i < items.size(); i++) {
            String displayText = null;
            String countSuffix = null;
            int iconFrame = 0;
            byte marker = 0;
            int visibleIndex;
            int indent = 0;
            
            if ((visibleIndex = toVisibleIndex(i)) >= scrollOffset) {
                if (visibleIndex - scrollOffset >= visibleCount) {
                    break;
                }
                int rowIndex = visibleIndex - scrollOffset;
                Object item = items.elementAt(i);
                
                if (item instanceof String) {
                    displayText = (String) item;
                } else if (item instanceof String[]) {
                    String[] pair = (String[]) item;
                    displayText = pair[0];
                    // A pair shows its first string, or the second when the first is null or
                    // empty.
                    if (displayText == null || displayText.length() == 0) {
                        displayText = pair[1];
                    }
                } else if (item instanceof BookMark) {
                    BookMark bm = (BookMark) item;
                    // Entries under a collapsed folder keep displayText null and draw nothing,
                    // although toVisibleIndex gives them the same row as the shown entry before
                    // them.
                    if (flatMode || !Chooser.hasCollapsedAncestor(bm)) {
                        displayText = bm.name;
                        // A flags-2 node counts the flags-1 entries among the descendants that
                        // follow it. Example: a folder holding two bookmarks and a subfolder with
                        // one bookmark gets the suffix (3).
                        if (bm.flags == 2) {
                            int childCount = 0;
                            for (int j = i + 1; j < items.size(); j++) {
                                BookMark child = (BookMark) items.elementAt(j);
                                if (!Chooser.isDescendantOf(bm.id, child)) {
                                    break;
                                }
                                if (child.flags == 1) {
                                    childCount++;
                                }
                            }
                            if (!flatMode) {
                                countSuffix = new StringBuffer().append("(").append(childCount).append(")").toString();
                            }
                        }
                        // Walks up by matching parentId against other nodes' id, adding 10 px per
                        // level until parentId drops to 0 or below. Every positive parentId must
                        // match some node's id for the walk to end.
                        int ancestorId = bm.parentId;
                        // Flat mode adds one extra 10 px level for every node whose id is nonzero.
                        if (flatMode && bm.id != 0) {
                            indent += 10;
                        }
                        while (ancestorId > 0) {
                            int count = items.size();
                            for (int j = 0; j < count; j++) {
                                BookMark parent;
                                if ((parent = (BookMark) items.elementAt(j)).id == ancestorId) {
                                    ancestorId = parent.parentId;
                                    break;
                                }
                            }
                            indent += 10;
                        }
                        // Any nonzero marker reserves 14 px for the icon in front of the text.
                        marker = bm.flags;
                        if (marker == 2) {
                            // Chooses the icon frame: 0 for marker 1; for marker 2, 1 or 2
                            // depending on flatMode and expanded.
                            iconFrame = flatMode ? 2 : (bm.expanded ? 2 : 1);
                        }
                    }
                }
                
                if (displayText != null && displayText.length() != 0) {
                    // Row geometry: x starts 6 px in, the row is 13 px narrower than bounds, text
                    // is centered vertically and shifted right by the indent plus the icon width.
                    int bookmarkWidth = marker == 0 ? 0 : 14;
                    int x = 6 + bounds.x;
                    int itemWidth = bounds.width - 8 - 5;
                    int itemHeight = this.itemHeight;
                    int y = bounds.y + topPadding + rowIndex * this.itemHeight;
                    int textY = y + (itemHeight - fontHeight) / 2;
                    int textX = x + 2 + indent + bookmarkWidth;
                    
                    // The selected row gets a filled background and palette[2] text; other rows
                    // use palette[1].
                    if (selectedIndex == visibleIndex) {
                        // Clipping to the row keeps the icon and text inside it; the clip is set
                        // back to bounds after the row is drawn.
                        g.setClip(x, y, itemWidth, itemHeight);
                        UiPainter.fillBackground(x, y, itemWidth, itemHeight, g);
                        g.setColor(DeviceUtil.palette[2]);
                    } else {
                        g.setClip(x, y, itemWidth, itemHeight);
                        g.setColor(DeviceUtil.palette[1]);
                    }
                    
                    if (marker != 0) {
                        int iconX = textX - bookmarkWidth - 2;
                        int iconY = y + (itemHeight - bookmarkWidth) / 2;
                        // The icon is a strip of 14 px frames read at x = 14 * iconFrame, so frame
                        // 2 starts at x 28.
                        UiPainter.drawImageClipped(bookmarkIcon, iconX, iconY, bookmarkWidth * iconFrame, 0, bookmarkWidth, bookmarkWidth, g);
                    }
                    
                    int countStrWidth = 0;
                    if (countSuffix != null) {
                        countStrWidth = DeviceUtil.getFont().stringWidth(countSuffix);
                    }
                    
                    // Width left for the name. Example: itemWidth 163, indent 20, icon 14 and a 20
                    // px suffix leave 109 px; the name is truncated to that and the suffix
                    // appended whole.
                    int availWidth = itemWidth - indent - bookmarkWidth - countStrWidth;
                    String text = MiscUtils.truncateText(displayText, availWidth, g.getFont(), AppConfig.getDefaultFontHeight());
                    if (countSuffix != null) {
                        text = new StringBuffer().append(text).append(countSuffix).toString();
                    }
                    
                    DeviceUtil.drawText(text, textX, textY, 20, g);
                    g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
                }
            }
        }
        
        // The thumb works in pixels: offset scrollOffset * itemHeight within a content height of
        // all rows plus twice the top padding.
        int total = toVisibleIndex(items.size() - 1) + 1;
        UiPainter.drawScrollThumb(scrollOffset * itemHeight, topPadding * 2 + total * itemHeight, bounds.x + bounds.width, bounds.y, bounds.height, g);
        g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
    }

    /**
     * In tree mode without flat mode, counts the entries 0 to itemIndex that have no collapsed
     * ancestor, minus one. Example: A shown, B hidden, C shown gives 0, 0, 1 for indices 0, 1, 2;
     * itemIndex -1 gives -1 in every mode.
     */
    public final int toVisibleIndex(int itemIndex) {
        int index = itemIndex;
        if (!treeMode || flatMode) {
            return index;
        }
        index = -1;
        for (int i = 0; i <= itemIndex; i++) {
            if (!Chooser.hasCollapsedAncestor((BookMark) items.elementAt(i))) {
                index++;
            }
        }
        return index;
    }

    /**
     * Inverse of toVisibleIndex: returns the vector index of the shown entry numbered visibleIndex
     * + 1. With A shown, B hidden, C shown, row 1 gives 2; a row past the last shown entry gives
     * items.size().
     */
    private int toRawIndex(int visibleIndex) {
        int index = visibleIndex;
        if (!treeMode || flatMode) {
            return index;
        }
        
        int counter = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!Chooser.hasCollapsedAncestor((BookMark) items.elementAt(i))) {
                counter++;
                if (counter == visibleIndex + 1) {
                    return i;
                }
            }
        }
        return items.size();
    }

    /**
     * Returns false on an empty list or at row 0.
     */
    public final boolean moveItemUp() {
        if (items.size() <= 0 || selectedIndex <= 0) {
            return false;
        }
        
        int itemIndex = toRawIndex(selectedIndex);
        int i = toRawIndex(selectedIndex - 1);
        // original is used only by the non-tree swap, where rows and vector indices are the same.
        Object original = items.elementAt(i);
        
        // Tree mode looks back for the nearest node with the same parent and moves the whole group
        // in front of it.
        if (treeMode) {
            BookMark node = (BookMark) items.elementAt(itemIndex);
            int prevIndex = itemIndex - 1;
            
            while (prevIndex >= 0) {
                BookMark prevNode = (BookMark) items.elementAt(prevIndex);
                if (prevNode.parentId == node.parentId) {
                    break;
                }
                prevIndex--;
            }
            // The first node of its folder has no earlier sibling to move in front of.
            if (prevIndex < 0) {
                return false;
            }
            
            // indexOf finds the node at its new place because moveItem reinserts the same object
            // and removes the old slots.
            moveItem(itemIndex, prevIndex);
            int newPos = items.indexOf(node);
            selectedIndex = toVisibleIndex(newPos);
        } else {
            // Swaps the selected entry with the one above it.
            items.setElementAt(items.elementAt(selectedIndex), selectedIndex - 1);
            items.setElementAt(original, selectedIndex);
            selectedIndex--;
        }
        
        selectIndex(selectedIndex);
        return true;
    }

    /**
     * Moves a node and its following descendants so the group starts at to: inserts the same
     * objects at to, then removes the old group. Example: from 5, to 2 with a group of 3 grows the
     * vector by 3, so the old group now starts at 8; when from < to the old group stays at from.
     */
    public final void moveItem(int from, int to) {
        int originalSize = items.size();
        insertGroup(from, to);
        
        if (from > to) {
            to = from + (items.size() - originalSize);
        } else {
            to = from;
        }
        
        removeGroupAt(to);
    }

    // Inserts the node and its descendants at the target index
    private void insertGroup(int from, int to) {
        Object moveNode = items.elementAt(from);
        boolean reverseFind = from > to;
        int current = to;
        
        for (int cur = from; cur < items.size(); cur++) {
            BookMark curNode = (BookMark) items.elementAt(cur);
            // Stops at the first entry after the node that is not one of its descendants.
            if (cur != from && !Chooser.isDescendantOf(((BookMark) moveNode).id, curNode)) {
                break;
            }
            items.insertElementAt(curNode, current);
            current++;
            // Inserting before from pushes the source one place right, so cur steps twice.
            // Example: from 5, to 2: after inserting at 2 the node sits at 6 and its next
            // descendant at 7.
            if (reverseFind) {
                cur++;
            }
        }
    }

    private void removeGroupAt(int from) {
        // Does nothing outside tree mode; in this class it is reached only from tree-mode paths.
        if (!treeMode) {
            return;
        }
        
        BookMark targetNode = (BookMark) items.elementAt(from);
        Vector removeIndices = new Vector();
        // Collects the node and the run of its descendants directly after it.
        removeIndices.addElement(new Integer(from));
        int checkIndex = from + 1;
        
        while (checkIndex < items.size()) {
            BookMark checkNode = (BookMark) items.elementAt(checkIndex);
            if (!Chooser.isDescendantOf(targetNode.id, checkNode)) {
                break;
            }
            removeIndices.addElement(new Integer(checkIndex));
            checkIndex++;
        }
        
        // Removes from the highest index down so each removal leaves the indices still to be
        // removed unchanged.
        for (int i = removeIndices.size() - 1; i >= 0; i--) {
            int idx = ((Integer) removeIndices.elementAt(i)).intValue();
            items.removeElementAt(idx);
        }
    }

    /**
     * Returns false on an empty list or at the last row.
     */
    public final boolean moveItemDown() {
        int maxVisible = toVisibleIndex(items.size() - 1);
        if (items.size() <= 0 || selectedIndex >= maxVisible) {
            return false;
        }
        
        int i = selectedIndex + 1;
        Object original = items.elementAt(i);
        
        if (treeMode) {
            int realIdx = toRawIndex(selectedIndex);
            BookMark node = (BookMark) items.elementAt(realIdx);
            // Finds the next node with the same parent, then extends to the end of its descendants,
            // so the group lands after that sibling's subtree.
            int maxSearchIdx = realIdx + 1;
            
            while (maxSearchIdx < items.size()) {
                BookMark checkNode = (BookMark) items.elementAt(maxSearchIdx);
                if (checkNode.parentId == node.parentId) {
                    int j = maxSearchIdx + 1;
                    while (j < items.size()) {
                        BookMark childNode = (BookMark) items.elementAt(j);
                        if (!Chooser.isDescendantOf(checkNode.id, childNode)) {
                            break;
                        }
                        maxSearchIdx = j;
                        j++;
                    }
                    break;
                }
                maxSearchIdx++;
            }
            // The last node of its folder has no later sibling to move behind.
            if (maxSearchIdx >= items.size()) {
                return false;
            }
            
            // Inserting one past the sibling's last descendant puts the group behind that
            // sibling's whole subtree.
            moveItem(realIdx, maxSearchIdx + 1);
            int newPos = items.indexOf(node);
            selectedIndex = toVisibleIndex(newPos);
        } else {
            items.setElementAt(items.elementAt(selectedIndex), selectedIndex + 1);
            items.setElementAt(original, selectedIndex);
            selectedIndex++;
        }
        
        selectIndex(selectedIndex);
        return true;
    }

    /**
     * Tree mode always returns true; the non-tree branch returns false on an empty list or at row
     * 0.
     */
    public final boolean moveToTop() {
        if (treeMode) {
            int realIdx = toRawIndex(selectedIndex);
            BookMark node = (BookMark) items.elementAt(realIdx);
            int insertIdx = -1;
            int j = realIdx - 1;
            
            while (j >= 0) {
                BookMark others = (BookMark) items.elementAt(j);
                if (others.id == node.parentId) {
                    insertIdx = j;
                    break;
                }
                j--;
            }
            
            // With no earlier entry whose id equals the parent id, insertIdx stays -1 and the
            // group moves to index 0; otherwise it lands just after the parent.
            moveItem(realIdx, insertIdx + 1);
            selectIndex(toVisibleIndex(items.indexOf(node)));
            return true;
        } else if (items.size() > 0 && selectedIndex > 0) {
            Object selected = items.elementAt(selectedIndex);
            items.removeElementAt(selectedIndex);
            items.insertElementAt(selected, 0);
            selectIndex(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tree mode moves the group to one past the index Chooser.findInsertPosition returns for the
     * parent id; otherwise the entry is appended and the last row selected.
     */
    public final boolean moveToBottom() {
        if (treeMode) {
            int realIdx = toRawIndex(selectedIndex);
            BookMark item = (BookMark) items.elementAt(realIdx);
            int end = Chooser.findInsertPosition(item.parentId, false);
            moveItem(realIdx, end + 1);
            selectIndex(toVisibleIndex(items.indexOf(item)));
            return true;
        } else if (items.size() > 0 && selectedIndex < items.size() - 1) {
            Object selected = items.elementAt(selectedIndex);
            items.removeElementAt(selectedIndex);
            items.addElement(selected);
            int j = items.size();
            if (j > 0) {
                selectIndex(j - 1);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the window only as far as needed to show index. Example: visibleCount 5, scrollOffset
     * 0, index 7 gives scrollOffset 3, or 2 in header mode, leaving one row above the selection.
     */
    public final void selectIndex(int index) {
        selectedIndex = index;
        if (scrollOffset > index) {
            scrollOffset = index;
        }
        if (index >= scrollOffset + visibleCount) {
            scrollOffset = index - visibleCount + 1;
            if (headerMode) {
                scrollOffset--;
            }
        }
        if (headerMode) {
            adjustForHeader();
        }
        clampScroll();
    }

    /**
     * When the selection is at the top row and is not row 0, scrolls back one so the row above it
     * shows.
     */
    public final void adjustForHeader() {
        if (selectedIndex != 0 && scrollOffset >= selectedIndex) {
            scrollOffset = selectedIndex - 1;
        }
    }

    public final int getTopPadding() {
        return topPadding;
    }
}
