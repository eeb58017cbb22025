/*
 * Shows a popup list of the tab canvas's entries, letting the user switch to one or delete one
 * with the 1 key. The titles are copied into items when the popup is built and handed to a
 * BaseList, which handles scrolling and selection. Deletes are applied to both the tab canvas and
 * the list. The tab canvas holds the popup in its windowList field, which close clears. When there
 * are few entries, the popup shrinks and sits at the bottom of the clip area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WindowListScreen extends BaseScreen implements EntryOwner
{
  /** Set by show and cleared by close. */
  boolean   shown;
  
  private BrowserTabsCanvas      tabs;
  private BaseList   listView;
  private Vector          items;
  
  public final void show(boolean force)
  {
    shown = true;
  }
  
  /**
   * Clearing windowList detaches this popup from the tab canvas. The dirty area makes the content
   * underneath repaint.
   */
  public final void close()
  {
    tabs.windowList = null;  // popup, self destroy
    shown = false;
    super.screen.markDirty(bounds.x, bounds.y, bounds.width, 
                bounds.height);
    UiPainter.showMessage(null, 0L);
  }
  
  public WindowListScreen(AppContext context, BrowserTabsCanvas tabs) {
    super.screen = context;
    this.tabs = tabs;
    // Starts with the full clip area; onBoundsChanged may shrink it.
    bounds = new Rect(context.getClipRect());
    items = new Vector(3, 2);
    for (int i = 0; i < tabs.getCount(); i++) {
      items.addElement(tabs.getItem(i).getTitle());
    }
    listView = new BaseList(items, this, null);
    onBoundsChanged();
    listView.selectIndex(tabs.getSelectedIndex());
  }
  
  /**
   * Shrinks the popup when its entries, title row and footer need less than the current height,
   * and anchors it to the bottom of the clip area; it never grows. For example, 3 entries of 18
   * pixels, a 20-pixel footer and a 20-pixel title in a 200-pixel area give height 94 at y 106.
   */
  public final void onBoundsChanged() {
    int itemCount = tabs.getCount();
    listView.itemHeight = DeviceUtil.getFont().getHeight() + 4;
    if (itemCount < (bounds.height - UiPainter.footerHeight 
        - UiPainter.itemHeight) / listView.itemHeight) {
      // resize
      bounds.height = itemCount * listView.itemHeight + 
        UiPainter.footerHeight + UiPainter.itemHeight;
      bounds.y = super.screen.getClipRect().height - bounds.height;
    }
    // Leaves an 11-pixel left margin, where paint draws the current-window marker.
    Rect rect = new Rect(11, bounds.y + UiPainter.itemHeight, bounds.width - 11, 
        bounds.height - UiPainter.footerHeight - UiPainter.itemHeight);
    listView.layout(rect);
  }
  
  public final boolean handleEvent(MessageEvent event)
  {
    switch (event.getEventType()) {
      case 259:
      default:
        break;
      case 257:
        if ((super.screen.isMenuKey(event.wParam)) || 
            (event.wParam == Canvas.KEY_POUND)) {
          close();
        } else if (event.wParam == Canvas.KEY_NUM1) { // delete
          // Index 0 cannot be deleted, so the first tab always remains.
          if (listView.getSelectedRealIndex() != 0) {
            tabs.removeItem(listView.getSelectedRealIndex());
            listView.deleteSelected();
            if (items.size() == 1) {
              UiPainter.showMessage(null, 0L);
            }
            // Fits the popup to the shorter list.
            onBoundsChanged();
            super.screen.repaint();
          }
        } else {
          listView.handleKey(event);
        }
        break;
      case 260:
      case 261:
      case 262:
        listView.handlePointer(event);
    }
    // Every event is reported as handled, including those it ignores.
    return true;
  }
  
  protected final void paint(Graphics g) {
    if (items == null) {
      return; 
    }
    g.setFont(DeviceUtil.getFont());
    g.setColor(DeviceUtil.palette[0]);
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    UiPainter.drawListItem(Strings
        .get("qtj_browser_window_list"), 
        bounds.x, bounds.y, bounds.width, UiPainter.alignCenter, g);
    listView.paint(g);
    
    // mark the current window when it is visible
    if (tabs.getSelectedIndex() >= listView.getScrollOffset() && 
        tabs.getSelectedIndex() < listView.getScrollOffset() + listView.getVisibleCount()) {
      Image eye = MiscUtils.loadImage("/eye.png");
      UiPainter.drawImageClipped(eye, bounds.x + 4, 
            bounds.y + UiPainter.itemHeight
                + listView.getTopPadding()
                + listView.itemHeight
                * (tabs.getSelectedIndex() - listView.getScrollOffset())
                + (listView.itemHeight - 11) / 2, 
            0, 0, 11, 11, g);
    }
    UiPainter.drawBottomBar(bounds, 
        Strings.get("qtj_mi_choose"), 
        Strings.get("qtj_game_back"), g);
  }
  
  public final void handleGameKey(int action, int param)
  {
    // close runs first to detach the popup; then the chosen list entry becomes the selected tab.
    if (action == 114) {
      close();
      tabs.selectTab(listView.getSelectedRealIndex());
    }
  }
  
  public final int getSelectedIndex()
  {
    return listView.getSelectedRealIndex();
  }
}
