package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer
{
    public int x;
    public int y;
    public int width;
    public int height;
    public int state;
    public Graphics gc;
    public Image image;
    public Rect clip;
    public int bgColor = -1;
    
    /**
     * The x and y arguments are ignored; the origin is always reset to 0,0. The image is recreated
     * only when the size changes or the last allocation failed, and the clip is reset either way.
     */
    public final void setSize(int x, int y, final int width, final int height) {
        this.y = (this.x = 0);
        if (width != this.width || height != this.height || this.image == null) {
            this.width = width;
            this.height = height;
            // Dropping both references before System.gc() lets the old image be reclaimed before a
            // new one of possibly larger size is allocated.
            if (this.image != null) {
                this.gc = null;
                this.image = null;
                System.gc();
            }
            try {
                this.image = Image.createImage(width, height);
                this.gc = this.image.getGraphics();
            }
            catch (Throwable e) {
                this.gc = null;
                this.image = null;
                // Free cached memory and retry once.
                CacheListener.getInstance().ensureFreeMemory(3, true);
                try {
                    this.image = Image.createImage(width, height);
                    this.gc = this.image.getGraphics();
                }
                catch (Throwable e2) {
                    // If the retry also fails, gc and image stay null and the screen buffer is
                    // switched off, so callers must check for null before drawing.
                    this.gc = null;
                    this.image = null;
                    AppConfig.screenBufferEnabled = false;
                    SessionManager.applyState(false);
                }
            }
        }
        this.resetClip();
    }
    
    public final void resetClip() {
        this.state = 0;
        this.clip = new Rect(this.x, this.y, this.width, this.height);
    }
    
    /**
     * Requires gc to be non-null whenever clip is set; bgColor -1 means no background fill.
     */
    public final void applyClip() {
        if (this.clip != null) {
            this.gc.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
            if (this.bgColor != -1) {
                this.gc.setColor(this.bgColor);
                this.gc.fillRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
            }
        }
    }
    
    /**
     * Returns false when no clip is set, so nothing counts as visible.
     */
    public final boolean intersectsClip(final int x, final int y, final int w, final int h) {
        return this.clip != null && MiscUtils.rectsIntersect(x, y, w, h, this.clip.x, this.clip.y, this.clip.width, this.clip.height);
    }
}
