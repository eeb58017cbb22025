package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen shown while the browser starts. WatchdogRunnable counts ticks while running is
 * set; each new tick moves the progress mark.
 */
public final class BrowserTask extends BaseScreen {
    /** 1 keeps the splash when the first page has loaded; otherwise the tab list replaces it. */
    public int mode;
    public volatile boolean running = true;
    public int ticks;
    private int paintedTicks = -1;
    private Image image;

    public BrowserTask(AppContext screen) {
        super(screen);
    }

    /** The custom splash image when one is kept, else the program icon. */
    protected void paint(Graphics g) {
        if (image == null) {
            try {
                byte[] data = AppConfig.splashData;
                image = data != null ? Image.createImage(data, 0, data.length) : Image.createImage("/icon.png");
            } catch (Exception e) {
            }
        }
        g.setColor(DeviceUtil.palette[0]);
        g.fillRect(0, 0, bounds.width, bounds.height);
        if (image != null) {
            g.drawImage(image, bounds.width / 2, bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int y = bounds.height * 3 / 4;
        for (int i = 0; i < 4; i++) {
            g.setColor(DeviceUtil.palette[i == ticks % 4 ? 25 : 20]);
            g.fillRect(bounds.width / 2 - 26 + i * 14, y, 10, 10);
        }
        paintedTicks = ticks;
    }

    public void tick() {
        if (ticks != paintedTicks) {
            screen.repaintBounds();
        }
    }
}
