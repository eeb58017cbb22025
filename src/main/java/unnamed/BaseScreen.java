/*
 * Abstract base for screens drawn inside the shared AppContext. Subclasses paint themselves, while
 * updateBounds copies a changed context clip rectangle into bounds and routes it through
 * setBounds, so the onBoundsChanged hook fires.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   public AppContext screen = AppContext.getInstance();
   public Rect bounds;

   public BaseScreen(AppContext screen) {
      this.screen = screen;
      this.bounds = new Rect(screen.getClipRect());
      // The copied clip keeps its width and height but is moved to the origin.
      this.bounds.y = 0;
      this.bounds.x = 0;
   }

   public BaseScreen() {
   }

   protected void onVisibilityChanged(boolean visible) {
   }

   protected void updateBounds() {
      if (this.screen != null) {
         Rect clip;
         // Nothing happens when bounds is null, as after the no-argument constructor, or when the
         // clip is unchanged.
         if ((clip = this.screen.getClipRect()) != null && this.bounds != null && !clip.equals(this.bounds)) {
            this.bounds.setBounds(clip.x, clip.y, clip.width, clip.height);
            this.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
         }

      }
   }

   public boolean handleEvent(MessageEvent event) {
      return false;
   }

   protected abstract void paint(Graphics g);

   public void setBounds(int x, int y, int width, int height) {
      this.bounds.setBounds(x, y, width, height);
      this.onBoundsChanged();
   }

   public void onBoundsChanged() {
   }

   public void tick() {
   }

   public void repaint() {
      this.screen.repaintBounds();
   }
}
