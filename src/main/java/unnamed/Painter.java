package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Page colours and page-level drawing state of the current skin. A theme may replace palette
 * entries (ids 1500+ map to index id-1500). Palette slots: 0 page background, 1 text, 2 link,
 * 3 focused text, 4 focus highlight, 5 control border, 6 control background, 7 disabled.
 */
public final class Painter {
   /** Palette of the skin before brightness is applied. */
   public int[] defaultPalette = getPalette(0);
   /** defaultPalette at the current brightness; what the page is drawn with. */
   public int[] palette = defaultPalette;
   /** Set by the night skin: the page's own colours give way to the palette. */
   public boolean colorsDisabled;
   private boolean focusVisible = true;

   /** Built-in palettes, 0 standard and 1 night; a fresh array, since themes write into it. */
   public static int[] getPalette(int mode) {
      // Any mode other than 1 yields the standard palette.
      if (mode == 1) {
         return new int[]{0x1A1A1A, 0xB0B0B0, 0x6A9FE0, 0x000000, 0x6A9FE0, 0x505050, 0x2A2A2A, 0x606060};
      }
      return new int[]{0xFFFFFF, 0x000000, 0x0000CC, 0xFFFFFF, 0x3366CC, 0x7F9DB9, 0xFFFFFF, 0xA0A0A0};
   }

   /** level is the brightness in tenths; 10 keeps the colours. */
   public void setBrightness(byte level) {
      // Scaled from defaultPalette, not from palette, so each call starts again from the skin's
      // own colours.
      palette = MiscUtils.scaleColors(defaultPalette, level);
   }

   public void resetPalette() {
      // Reset before setBrightness, since palette is derived from defaultPalette; theme and night
      // entries are discarded.
      defaultPalette = getPalette(0);
      colorsDisabled = false;
      setBrightness(AppConfig.brightness);
   }

   /** Whether the page shows its focus mark. */
   public void setFocusVisible(boolean visible) {
      focusVisible = visible;
   }

   public boolean isFocusVisible() {
      return focusVisible;
   }

   /** A 16x16 check box with its top-left corner at x,y. */
   public void drawCheckbox(boolean enabled, boolean checked, int x, int y, Graphics g) {
      g.setColor(palette[6]);
      g.fillRect(x, y, 16, 16);
      g.setColor(palette[enabled ? 5 : 7]);
      // drawRect with 15 covers 16 pixels, so the border lines up with the 16x16 fill.
      g.drawRect(x, y, 15, 15);
      if (checked) {
         g.setColor(palette[enabled ? 1 : 7]);
         // Two passes one pixel apart make the tick two pixels thick. It runs from (3,7) down to
         // (6,10), then up to (12,4), inside the border.
         for (int i = 0; i < 2; i++) {
            g.drawLine(x + 3, y + 7 + i, x + 6, y + 10 + i);
            g.drawLine(x + 6, y + 10 + i, x + 12, y + 4 + i);
         }
      }
   }
}
