/*
 * Base screen that stacks modal layers over content drawn by a subclass and routes input through
 * those layers. handleEvent tries the soft keys first, then the topmost layer, and only then the
 * subclass key, pointer and command hooks. paint calls updateState and then does one of two
 * things: it repaints only a popup or dialog that covers the clip, or it draws the content, the
 * footer bar and every layer in order. Soft-key entries call back into their owner through
 * handleGameKey, where ids 87 to 91 act on the selection, the dialog and the popup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MessageScreen extends BaseScreen implements EntryOwner {
   /**
    * Highest-priority layer: while it is set, it takes every event that reaches dispatchToLayers,
    * and nothing here clears it.
    */
   public AlertPanel overlay;
   public PopupMenu dialog;
   public PopupMenu popup;
   /**
    * Transient box drawn above the footer; renderLayers drops it once it is inactive.
    */
   public MessageBox message;
   private boolean footerPressed;
   /**
    * Shown on the left of the bottom bar. When it is null, the label is empty and the left soft
    * key is still consumed but does nothing.
    */
   public MenuEntry leftSoftKey;
   public MenuEntry rightSoftKey;
   /**
    * When true, a pattern fills the area above the footer before the dialog is drawn.
    */
   public boolean clipBackground;

   public MessageScreen(AppContext app) {
      super(app);
   }

   /**
    * Always returns true, so every event that reaches this screen counts as handled. markPressTime
    * runs before any routing.
    */
   public final boolean handleEvent(MessageEvent evt) {
      if(this.message != null) {
         this.message.markPressTime();
      }

      if(this.handleSoftKeys(evt)) {
         return true;
      } else if(this.dispatchToLayers(evt)) {
         return true;
      } else {
         switch(evt.getEventType()) {
         case 257:
         case 258:
            this.onKeyAction(evt);
            break;
         case 260:
         case 261:
         case 262:
         case 264:
            this.onPointerAction(evt);
            break;
         case 263:
            // For 263 the command id arrives in lParam; event types not listed fall through with
            // no action.
            this.onCommand(evt.lParam);
         }

         return true;
      }
   }

   protected abstract void onKeyAction(MessageEvent evt);

   protected abstract void onPointerAction(MessageEvent evt);

   /**
    * When the popup or dialog reports that it covers the clip rectangle, only that layer is drawn
    * and the content below is skipped.
    */
   public final void paint(Graphics g) {
      this.updateState();
      if(this.paintTopLayer(g)) {
         return;
      }

      this.renderContent(g);
      this.renderChrome(g);
      this.renderLayers(g);
   }

   protected void renderChrome(Graphics g) {
      String left = this.leftSoftKey == null?null:this.leftSoftKey.name;
      String right = this.rightSoftKey == null?null:this.rightSoftKey.name;
      Rect clipRect = MiscUtils.getClipRect(g);
      // The bar is redrawn only when the clip touches the bottom footerHeight pixels of the
      // screen.
      if(MiscUtils.rectsIntersect(clipRect.x, clipRect.y, clipRect.width, clipRect.height, 0, this.bounds.height - UiPainter.footerHeight, this.bounds.width, UiPainter.footerHeight)) {
         UiPainter.drawBottomBar(super.screen.getClipRect(), left, right, g);
      }

      if(this.message != null) {
         // Puts the message's bottom edge on the footer: clip height 320, footer 30 and message
         // height 100 place it at y 190.
         this.message.setScrollOffset(0, super.screen.getClipRect().height - UiPainter.footerHeight - this.message.bounds.height);
      }

   }

   /**
    * Event 257 with a soft key, or a 260 press inside the footer strip, fires the bound entry with
    * handleGameKey(id, -1). A footer press sets footerPressed, so the 261 and 262 that follow are
    * swallowed until 262 clears it.
    */
   protected boolean handleSoftKeys(MessageEvent evt) {
      boolean consumed = false;
      if(257 == evt.getEventType()) {
         if(super.screen.isLeftSoftKey(evt.wParam)) {
            if(this.leftSoftKey != null) {
               this.leftSoftKey.owner.handleGameKey(this.leftSoftKey.id, -1);
            }

            consumed = true;
         } else if(super.screen.isRightSoftKey(evt.wParam)) {
            if(this.rightSoftKey != null) {
               this.rightSoftKey.owner.handleGameKey(this.rightSoftKey.id, -1);
            }

            consumed = true;
         }
      } else if(260 == evt.getEventType() && evt.lParam >= this.bounds.y + this.bounds.height - UiPainter.footerHeight) {
         // a press in the footer's left or right third acts as the matching soft key
         int third = this.bounds.width / 3;
         // With width 240 the thirds split at 80 and 160. A press in the middle third fires
         // nothing but is still consumed.
         if(evt.wParam < third && this.leftSoftKey != null) {
            this.leftSoftKey.owner.handleGameKey(this.leftSoftKey.id, -1);
         } else if(evt.wParam > this.bounds.width - third && this.rightSoftKey != null) {
            this.rightSoftKey.owner.handleGameKey(this.rightSoftKey.id, -1);
         }

         consumed = true;
         this.footerPressed = true;
      } else if(261 == evt.getEventType() && this.footerPressed) {
         consumed = true;
      } else if(262 == evt.getEventType() && this.footerPressed) {
         consumed = true;
         this.footerPressed = false;
      }

      return consumed;
   }

   protected void renderLayers(Graphics g) {
      if(this.message != null) {
         this.message.paint(g);
         // Checked after painting, so the message is released once its own paint leaves it
         // inactive.
         if(!this.message.active) {
            this.message = null;
         }
      }

      if(this.dialog != null) {
         if(this.clipBackground) {
            UiPainter.drawPatternBackground(g, 0, 0, super.screen.getClipRect().width, super.screen.getClipRect().height - UiPainter.footerHeight);
         }

         // Anchors the dialog so its bottom sits on the top of the footer.
         this.dialog.setPosition(0, super.screen.getClipRect().height - UiPainter.footerHeight - this.dialog.getHeight());
         this.dialog.render(g);
      }

      if(this.popup != null) {
         this.popup.render(g);
      }

      // Painted last, so the overlay sits above every other layer.
      if(this.overlay != null) {
         this.overlay.invalidate(false);
         this.overlay.paint(super.screen.getClipRect().height - UiPainter.footerHeight, g);
      }

   }

   protected boolean paintTopLayer(Graphics g) {
      Rect clipRect = MiscUtils.getClipRect(g);
      if(this.popup != null && this.popup.covers(clipRect)) {
         this.popup.render(g);
         return true;
      } else if(this.dialog != null && this.dialog.covers(clipRect)) {
         this.dialog.render(g);
         return true;
      } else {
         return false;
      }
   }

   protected abstract void renderContent(Graphics g);

   protected abstract void activateSelection();

   /**
    * Only the topmost present layer gets the event, and it is consumed even if that layer ignores
    * it. A dialog or popup is released when isOpen() returns false.
    */
   protected boolean dispatchToLayers(MessageEvent evt) {
      // Checked in the order overlay, dialog, popup.
      if(this.overlay != null) {
         this.overlay.handleEvent(evt);
         return true;
      } else if(this.dialog != null) {
         this.dialog.handleKey(evt);
         if(!this.dialog.isOpen()) {
            this.dialog = null;
            // A full repaint removes the closed layer from the screen.
            super.screen.repaintBounds();
         }

         return true;
      } else if(this.popup != null) {
         this.popup.handleKey(evt);
         if(!this.popup.isOpen()) {
            this.popup = null;
            super.screen.repaintBounds();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Ids 88 and 89 expect dialog to be set, and id 90 expects popup to be set. The popup is
    * dropped after 90 or 91 regardless of its state, but the dialog only once isOpen returns
    * false. Any other id causes no repaint.
    */
   public void handleGameKey(int id, int param) {
      boolean dirty = true;
      switch(id) {
      case 87:
         this.activateSelection();
         break;
      case 88:
         this.dialog.cancel();
         if(!this.dialog.isOpen()) {
            this.dialog = null;
         }
         break;
      case 89:
         this.dialog.select();
         if(!this.dialog.isOpen()) {
            this.dialog = null;
         }
         break;
      case 90:
         this.popup.select();
         this.popup = null;
         break;
      case 91:
         this.popup = null;
         break;
      default:
         dirty = false;
      }

      if(dirty) {
         super.screen.repaintBounds();
      }

   }

   protected abstract void updateState();

   protected void onCommand(int cmdId) {
   }

   /**
    * Replaces any message already shown; locked is passed on to the MessageBox.
    */
   public final void showMessage(String text, boolean locked) {
      this.message = new MessageBox((byte)0, text, null, null, locked);
      super.screen.repaintBounds();
   }
}
