package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu of MenuEntry items drawn over a screen. Style 0 is a menu that its screen pins above the
 * footer, 1 a submenu cascaded next to its parent entry, 2 a pop-up placed by the caller.
 *
 * <p>An entry with flag 1 (hasSubmenu) opens a submenu: choosing it only tells its owner, which
 * opens the submenu through openSubMenu. Flag 2 (isDisabled) greys the entry out and the selection
 * skips it. Choosing any other entry closes the whole menu and calls
 * owner.handleGameKey(id, param). Keys go to the deepest open level.
 */
public final class PopupMenu {
   private final AppContext screen;
   private final Vector items = new Vector();
   private final Rect bounds = new Rect();
   /**
    * Text is drawn 2 px below the row top, so the extra 4 px leave 2 px above and below it.
    */
   private final int rowHeight = DeviceUtil.getFont().getHeight() + 4;
   /**
    * Stays -1 while no enabled entry has been added.
    */
   private int selected = -1;
   private int firstVisible;
   private int visibleCount;
   private boolean open = true;
   private PopupMenu parent;
   private PopupMenu subMenu;

   public PopupMenu(AppContext screen) {
      this(screen, 0);
   }

   /**
    * style only tells how the caller places the menu, so it is not kept.
    */
   public PopupMenu(AppContext screen, int style) {
      this.screen = screen;
   }

   public final void addItem(MenuEntry entry) {
      this.items.addElement(entry);
      // 4 px of text margin on each side, plus room for the submenu arrow.
      int width = DeviceUtil.getFont().stringWidth(entry.name) + 8 + (entry.hasSubmenu() ? 8 : 0);
      // Width only grows here; layoutMenu later clamps it to the screen.
      if (width > this.bounds.width) {
         this.bounds.width = width;
      }
      // The first enabled entry added becomes the selection; later entries leave it alone.
      if (this.selected < 0 && !entry.isDisabled()) {
         this.selected = this.items.size() - 1;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   /**
    * Sizes the menu to its entries. At most as many rows as fit above the footer are shown; the
    * rest scroll.
    */
   public final void layoutMenu() {
      Rect clip = this.screen.getClipRect();
      // For example, clip height 200, footer 30 and rows of 16 give (200 - 30 - 4) / 16 = 10 rows
      // shown.
      this.visibleCount = Math.min(this.items.size(), (clip.height - UiPainter.footerHeight - 4) / this.rowHeight);
      // A 2 px frame above and below, matching the y + 2 that render and rowAt use.
      this.bounds.height = this.visibleCount * this.rowHeight + 4;
      if (this.bounds.width > clip.width) {
         this.bounds.width = clip.width;
      }
   }

   public final int getWidth() {
      return this.bounds.width;
   }

   public final int getHeight() {
      return this.bounds.height;
   }

   public final void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   /**
    * Opens sub next to the entry with id parentId of the deepest open level, moved inside the
    * screen where it would stick out.
    */
   public final void openSubMenu(PopupMenu sub, int parentId) {
      if (this.subMenu != null) {
         this.subMenu.openSubMenu(sub, parentId);
         return;
      }
      int row = 0;
      for (int i = 0; i < this.items.size(); ++i) {
         if (((MenuEntry) this.items.elementAt(i)).id == parentId) {
            // Row is relative to the first visible row. With no matching id, the submenu lines up
            // with the top row.
            row = i - this.firstVisible;
         }
      }
      // Must run before sub.bounds is read below.
      sub.layoutMenu();
      Rect clip = this.screen.getClipRect();
      // Overlaps the parent by the 8 px arrow column and is pulled left so its right edge stays on
      // screen.
      int x = Math.min(this.bounds.x + this.bounds.width - 8, clip.width - sub.bounds.width);
      int y = Math.min(this.bounds.y + 2 + row * this.rowHeight, clip.height - UiPainter.footerHeight - sub.bounds.height);
      // Clamped to 0, so a submenu larger than the screen starts at the top or left edge.
      sub.setPosition(Math.max(x, 0), Math.max(y, 0));
      sub.parent = this;
      this.subMenu = sub;
      this.screen.repaintBounds();
   }

   /**
    * True while the menu is still open.
    */
   public final boolean isOpen() {
      return this.open;
   }

   /**
    * Cancel: closes the deepest submenu, or the menu itself when none is open.
    */
   public final void cancel() {
      this.deepest().close(false);
   }

   /**
    * Chooses the highlighted entry of the deepest level.
    */
   public final void select() {
      PopupMenu menu = this.deepest();
      if (menu.selected < 0) {
         return;
      }
      MenuEntry entry = (MenuEntry) menu.items.elementAt(menu.selected);
      if (entry.isDisabled()) {
         return;
      }
      // Submenu entries leave the menu open so the owner can call openSubMenu. Any other entry
      // closes every level before the handler runs.
      if (!entry.hasSubmenu()) {
         menu.close(true);
      }
      entry.owner.handleGameKey(entry.id, entry.param);
   }

   /** Whether r lies inside this menu or its open submenu, so that painting the menu alone fills it. */
   public final boolean covers(Rect r) {
      return this.bounds.containsRect(r) || this.subMenu != null && this.subMenu.covers(r);
   }

   /**
    * UP and DOWN move over the enabled entries, FIRE (or 5 when qqShortcuts is off) chooses, RIGHT
    * opens a submenu entry, LEFT closes a submenu. A tap on an entry chooses it; a press outside
    * closes the level.
    */
   public final void handleKey(MessageEvent evt) {
      PopupMenu menu = this.deepest();
      switch (evt.getEventType()) {
         case 257:
            // Game actions follow Canvas: 8 FIRE, 1 UP, 6 DOWN, 5 RIGHT, 2 LEFT. Key code 53 is
            // the 5 key.
            if (evt.lParam == 8 || !AppConfig.qqShortcuts && evt.wParam == 53) {
               this.select();
            } else if (evt.lParam == 1) {
               menu.moveSelection(-1);
            } else if (evt.lParam == 6) {
               menu.moveSelection(1);
            } else if (evt.lParam == 5) {
               if (menu.selected >= 0 && ((MenuEntry) menu.items.elementAt(menu.selected)).hasSubmenu()) {
                  this.select();
               }
            } else if (evt.lParam == 2 && menu.parent != null) {
               menu.close(false);
            }
            break;
         case 260:
            // Pointer events carry x in wParam and y in lParam. A press outside the deepest level
            // closes only that level, even when it lands on the parent.
            if (!menu.bounds.contains(evt.wParam, evt.lParam)) {
               menu.close(false);
               break;
            }
            int i = menu.rowAt(evt.lParam);
            // A press only highlights. Choosing waits for a release on the same row, so sliding
            // off the row chooses nothing.
            if (i >= 0 && !((MenuEntry) menu.items.elementAt(i)).isDisabled()) {
               menu.selected = i;
               this.screen.repaintBounds();
            }
            break;
         case 262:
            if (menu.bounds.contains(evt.wParam, evt.lParam) && menu.rowAt(evt.lParam) == menu.selected) {
               this.select();
            }
            break;
         default:
            break;
      }
   }

   public final void render(Graphics g) {
      Font font = DeviceUtil.getFont();
      g.setFont(font);
      UiPainter.drawPanel(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, DeviceUtil.palette[15], DeviceUtil.palette[0], g);
      for (int row = 0; row < this.visibleCount; ++row) {
         int i = this.firstVisible + row;
         MenuEntry entry = (MenuEntry) this.items.elementAt(i);
         int y = this.bounds.y + 2 + row * this.rowHeight;
         if (i == this.selected) {
            UiPainter.fillBackground(this.bounds.x + 2, y, this.bounds.width - 4, this.rowHeight, g);
            g.setColor(DeviceUtil.palette[2]);
         } else {
            // 51 is the inactive colour, as on the tab bar's scroll arrows.
            g.setColor(DeviceUtil.palette[entry.isDisabled() ? 51 : 1]);
         }
         DeviceUtil.drawText(entry.name, this.bounds.x + 4, y + 2, Graphics.LEFT | Graphics.TOP, g);
         if (entry.hasSubmenu()) {
            // a right-pointing arrow at the end of the row
            int left = this.bounds.x + this.bounds.width - 8;
            int mid = y + this.rowHeight / 2;
            // The triangle is 3 px wide and fits inside the 8 px kept for the arrow in addItem.
            g.fillTriangle(left, mid - 3, left + 3, mid, left, mid + 3);
         }
      }
      // All in pixels: scroll offset, content height and track height.
      UiPainter.drawScrollThumb(this.firstVisible * this.rowHeight, this.items.size() * this.rowHeight, this.bounds.x + this.bounds.width - 1, this.bounds.y + 2, this.visibleCount * this.rowHeight, g);
      if (this.subMenu != null) {
         // Painted last so the submenu lies over this level.
         this.subMenu.render(g);
      }
   }

   private PopupMenu deepest() {
      PopupMenu menu = this;
      while (menu.subMenu != null) {
         menu = menu.subMenu;
      }
      return menu;
   }

   /**
    * all closes every level up to the top one; otherwise only this level closes.
    */
   private void close(boolean all) {
      if (this.parent == null) {
         this.open = false;
         this.subMenu = null;
      } else if (all) {
         // Walks up so that the top level is the one marked closed.
         this.parent.close(true);
      } else {
         // Only detaches from the parent; the top level stays open.
         this.parent.subMenu = null;
      }
      this.screen.repaintBounds();
   }

   /**
    * Moves the selection to the next enabled entry in direction step, wrapping at either end.
    */
   private void moveSelection(int step) {
      int n = this.items.size();
      // k reaches n, so the current entry is tried last and the selection stays put when no other
      // entry is enabled.
      for (int k = 1; k <= n; ++k) {
         // Adding n*n keeps the dividend non-negative, because Java's % keeps the dividend's sign.
         // With n 5, selected 0 and step -1: (0 - 1 + 25) % 5 = 4.
         int i = ((this.selected < 0 ? 0 : this.selected) + k * step + n * n) % n;
         if (!((MenuEntry) this.items.elementAt(i)).isDisabled()) {
            this.selected = i;
            break;
         }
      }
      // No enabled entry, so there is nothing to scroll to.
      if (this.selected < 0) {
         return;
      }
      if (this.selected < this.firstVisible) {
         this.firstVisible = this.selected;
      } else if (this.selected >= this.firstVisible + this.visibleCount) {
         // For example, 5 visible rows with selection 7 scroll so that rows 3 to 7 show.
         this.firstVisible = this.selected - this.visibleCount + 1;
      }
      this.screen.repaintBounds();
   }

   private int rowAt(int y) {
      int i = this.firstVisible + (y - this.bounds.y - 2) / this.rowHeight;
      // The y check is needed because integer division truncates toward zero: a point 1 px above
      // the first row would still yield row 0.
      return y >= this.bounds.y + 2 && i < this.firstVisible + this.visibleCount ? i : -1;
   }
}
