package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The painter's image helpers. */
public class UiPainterTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** A clipped draw shows the part of the image that starts at the given source column and row. */
    @Test(timeout = 20000)
    public void clippedImageStartsAtTheSourceRow() {
        // Set before drawing, since the pixel check compares the exact colour.
        AppConfig.brightness = 10; // the default brightness
        Image src = Image.createImage(4, 4);
        Graphics s = src.getGraphics();
        s.setColor(0xFF0000);
        s.fillRect(0, 0, 4, 2);
        s.setColor(0x0000FF);
        s.fillRect(0, 2, 4, 2);
        Image dst = Image.createImage(8, 8);
        // The source rows start at 2, so the pixel at (2, 2) must come from the blue half. Red
        // there would mean the source row was ignored.
        UiPainter.drawImageClipped(src, 2, 2, 0, 2, 4, 2, dst.getGraphics());
        int[] pixel = new int[1];
        dst.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
    }

    /** A download row whose size text leaves no room for its state shows the state as "..." (Indonesian, large font, size unknown). */
    @Test(timeout = 20000)
    public void downloadRowCutsItsStateToTheRoomLeft() {
        byte font = AppConfig.fontSize;
        AppConfig.fontSize = 2;
        Strings.setLanguage((short) 11);
        try {
            DownloadFile file = new DownloadFile();
            file.status = 1;
            Image icon = Image.createImage(16, 16);
            // The test has no assert: it passes if the cut state draws without throwing in 176
            // pixels.
            UiPainter.drawDownloadItem(Image.createImage(176, 40).getGraphics(), "file.bin", 5000, 0, false, 0, 176, 40, icon, file);
        } finally {
            AppConfig.fontSize = font;
            Strings.setLanguage((short) 1);
        }
    }
}
