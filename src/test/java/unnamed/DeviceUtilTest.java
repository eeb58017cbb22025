/*
 * Checks that DeviceUtil.drawChars, given offset 2 and length 2 of "xxHi", paints the same pixels
 * as DeviceUtil.drawText of "Hi" at the same point and RIGHT|TOP anchor, comparing two fresh 100
 * by 30 images.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** DeviceUtil draws text at the program's vertical text offset, as Graphics would at the same anchor. */
public class DeviceUtilTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static int[] pixels(Image image) {
        // getRGB fills the array row by row, each row width pixels long, so equal arrays mean
        // equal images.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test(timeout = 20000)
    public void partOfACharArrayIsDrawnAtItsAnchor() {
        Image chars = Image.createImage(100, 30);
        Image string = Image.createImage(100, 30);
        DeviceUtil.drawChars("xxHi".toCharArray(), 2, 2, 90, 5, Graphics.RIGHT | Graphics.TOP, chars.getGraphics());
        DeviceUtil.drawText("Hi", 90, 5, Graphics.RIGHT | Graphics.TOP, string.getGraphics());
        assertArrayEquals(pixels(string), pixels(chars));
    }
}
