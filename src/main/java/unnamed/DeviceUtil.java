/*
 * Keeps the drawing state the rest of the UI reads: six fixed fonts, a colour palette scaled by
 * the brightness setting, a small image table, and two key maps chosen by the qqShortcuts flag.
 * Stored themes sit in the theme store under five slot keys. The first setSkin call reads those
 * records and lists the titled ones in three parallel structures (themeTitles, themeIds,
 * slotOrder), and the list order is saved in the db3 store. Later setSkin calls switch between the
 * built-in palettes and a stored theme, whose record is parsed as tagged chunks into colours,
 * painter colours and images. removeTheme deletes a slot and moves currentSkin so it keeps showing
 * the same theme, or skin 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the shared fonts, the active colour palette, the key maps and up to five stored themes.
 * Skins are 0 for the default palette, 1 for the dark palette, and 2 or more for the stored theme
 * at list position skin - 2.
 */
public final class DeviceUtil {

   /**
    * In MIDP, face 0, style 0 and size 0 are the system face, plain style and medium size. The
    * bold variants pass style 1, and the 8 and 16 variants pass the small and large sizes.
    */
   public static final Font fontPlain = Font.getFont(0, 0, 0);
   public static final Font fontBold = Font.getFont(0, 1, 0);
   public static final Font fontPlain8 = Font.getFont(0, 0, 8);
   public static final Font fontBold8 = Font.getFont(0, 1, 8);
   public static final Font fontPlain16 = Font.getFont(0, 0, 16);
   public static final Font fontBold16 = Font.getFont(0, 1, 16);
   /**
    * Added to the y coordinate by drawText, drawChar and drawChars.
    */
   private static int yOffset;
   /**
    * setSkin compares against this value both to skip calls that change nothing and to start the
    * one-time list load while it is still -1.
    */
   private static int currentSkin = -1;
   /**
    * Theme images, indexed by chunk tag minus 2500 in parseResources; replaced with a new empty
    * array on every skin change.
    */
   public static Image[] images;
   /**
    * Brightness-scaled copy of colors, and the array that drawing code reads; applyColorShift
    * rebuilds it.
    */
   public static int[] palette;
   /**
    * Unscaled base palette of the active skin.
    */
   private static int[] colors;
   /**
    * Slot index of each listed theme, in list order; list position p is skin p + 2.
    */
   private static DataBuffer slotOrder;
   // titles of the stored entries
   private static DataBuffer themeTitles;
   /**
    * Record id of the theme loaded into each slot, taken from the first four bytes of its record;
    * removeTheme sets it to Integer.MIN_VALUE.
    */
   private static int[] themeIds;
   /**
    * Store keys of the five theme slots: slot i lives under slotRecordKeys[i], and its length sets
    * listSlotCount.
    */
   private static final int[] slotRecordKeys = new int[]{65546, 65547, 65548, 65549, 65550};
   private static int listSlotCount;
   /**
    * Pairs of {key code, mapped code}. lookupKeyCode matches on the first column and keyToChar on
    * the second; in both, the first matching pair wins.
    */
   private static int[][] keyMap;
   private static int[][] altKeyMap;
   private static RecordCache themeStore;

   static {
      initPalette();
      listSlotCount = slotRecordKeys.length;
      // A key code can appear twice (50 is paired with both 10 and 80), but lookupKeyCode only
      // ever returns the first pair's value.
      keyMap = new int[][]{{49, 20}, {52, 19}, {51, 22}, {54, 21}, {2, 25}, {5, 26}, {1, 23}, {6, 24}, {53, 144},
            {48, 156}, {35, 68}, {42, 1}, {56, 2}, {55, 51}, {57, 52}, {50, 10}, {50, 80}, {56, 81}};
      altKeyMap = new int[][]{{2, 20}, {5, 19}, {42, 2}, {6, 26}, {1, 25}, {49, 144}, {50, 23}, {51, 52}, {52, 20},
            {54, 19}, {55, 97}, {56, 24}, {57, 10}, {48, 9}, {35, 68}};
      themeStore = RecordCache.getThemeInstance();
   }


   /**
    * This is -1 until the first setSkin call has built the theme lists.
    */
   public static int getSkin() {
      return currentSkin;
   }


   public static void setYOffset(int yOff) {
      yOffset = yOff;
   }

   /**
    * Must follow every change to colors, or drawing keeps using the previous scaled palette.
    */
   public static void applyColorShift(byte level) {
      palette = MiscUtils.scaleColors(colors, level);
   }

   /**
    * Adds or refreshes the list entry for slot pos. findChunk scans for the title chunk (tag 3)
    * from offset 8. A record with a title is listed and returns true; a record without one is
    * deleted from the store and returns false.
    */
   private static boolean loadRecord(byte[] data, int pos) {
      int rid = MiscUtils.readIntAt(data, 0);
      int[] chunk;
      // title chunk
      if((chunk = findChunk(data, (short)3, 0)) != null) {
         String title = BinaryDocumentParser.decodeString(data, chunk[1], chunk[2]);
         int slot;
         // A known id means the theme is already listed under some slot. Its old entry is dropped,
         // and the title is re-added at the end of the list, now pointing at pos.
         if((slot = MiscUtils.indexOfInt(rid, themeIds)) >= 0){
            byte[] indices = slotOrder.toByteArray();
            int at;
            // replace the existing entry of this slot
            for(at = 0; at < indices.length && slot != indices[at]; at++);
            themeTitles.removeAt(at);
            themeTitles.add(title);
            slotOrder.removeByteAt(at);
            slotOrder.addByte((byte)pos);
         } else{
            themeTitles.add(title);
            themeIds[pos] = rid;
            slotOrder.addByte((byte)pos);
         }
         
         return true;
      } else{      // no title: remove the record
         themeStore.removeRecord(slotRecordKeys[pos]);
         return false;
      }
   }

   /**
    * Switches the active palette and theme images to skin, building the theme list first if this
    * is the first call.
    */
   public static void setSkin(int skin) {
      if(skin == currentSkin) return; // no change
      // The images are dropped before any branch runs, so skins 0 and 1 draw with an empty image
      // table.
      images = new Image[5];
      // Runs on the first call only: sizes the three parallel lists for all slots and fills them.
      if(currentSkin == -1) {
         themeTitles = new DataBuffer((byte)8, listSlotCount);
         themeIds = new int[listSlotCount];
         slotOrder = new DataBuffer((byte)1, listSlotCount);
         // With no saved order under db3 key 65551, every slot is scanned in index order and the
         // resulting order is saved. Otherwise, slots are read in the saved order, so list
         // positions and skin numbers match earlier runs.
         if(!RecordCache.getDb3Instance().hasRecord(65551)) {
            for(int i = 0; i < listSlotCount; ++i) {
               byte[] record;
               if(themeStore.hasRecord(slotRecordKeys[i])
                     && (record = themeStore.getRecordPayload(slotRecordKeys[i])) != null) {
                  loadRecord(record, i);
               }
            }

            RecordCache.getDb3Instance().putRecord(65551, slotOrder.toByteArray(), true);
         } else {
            byte[] order = RecordCache.getDb3Instance().getRecordPayload(65551);
            if(order != null) {
               int count = order.length;
               for(int i = 0; i < count; i++) {
                  // Each saved byte is used directly as a slot index, so saved values must stay
                  // within 0 to listSlotCount - 1.
                  byte[] record = themeStore.getRecordPayload(slotRecordKeys[order[i]]);
                  if(record != null) {
                     loadRecord(record, order[i]);
                  }
               }
            }
         }

         themeStore.closeStore();
      }
      // This is set before loading because getStoredIndex and removeTheme both read currentSkin.
      currentSkin = skin;
      Painter painter = SessionManager.getPainter();
      // Skin 0 restores the default palette and the painter's own defaults.
      if(skin == 0) {
         initPalette();
         painter.resetPalette();
      } else if(skin == 1) {
         colors = getPalette(1);
         applyColorShift(AppConfig.brightness);
         painter.defaultPalette = Painter.getPalette(1);
         painter.colorsDisabled = true;
         painter.setBrightness(AppConfig.brightness);
      } else if(skin >= 2) {
         boolean success;
         int idx;
         // get resource palette
         if((idx = getStoredIndex(currentSkin)) < listSlotCount && idx >= 0) {
            byte[] rdata;
            // A missing or empty record, or one that fails to parse, removes the theme. Because
            // skin equals currentSkin here, removeTheme also resets to skin 0.
            if((rdata = themeStore.getRecordPayload(slotRecordKeys[idx])) != null && rdata.length > 0){
               success = loadTheme(rdata, SessionManager.getPainter());
               // removeTheme on the current skin resets to skin 0.
               if(success == false) {
                  removeTheme(currentSkin);
               }
            } else{
               removeTheme(currentSkin);
            }
            themeStore.closeStore();
         } else{
            // A skin beyond the list maps to -1. currentSkin already holds that skin, which
            // differs from 0, so this call takes the skin 0 branch and returns without recursing
            // further.
            setSkin(0);
         }
      }
      SessionManager.setPainter(painter);
   }

   /**
    * Replaces the colours, painter palette and images from a theme record. On a parse failure it
    * returns false and leaves colors and the painter unchanged, but images has already been reset.
    */
   private static boolean loadTheme(byte[] data, Painter painter) {
      images = new Image[5];
      int[][] resources;
      if((resources = parseResources(data)) != null) {
         colors = resources[0];
         applyColorShift(AppConfig.brightness);
         painter.defaultPalette = resources[1];
         painter.colorsDisabled = false;
         painter.setBrightness(AppConfig.brightness);
         return true;
      }
      return false;
   }

   // dark and default theme colours
   private static int[] getPalette(int mode) {
      // Each call returns a new array, so parseResources can overwrite entries in its copy without
      // altering the built-in palette. Mode 1 is the dark palette; any other mode gives the
      // default.
      switch(mode){
         case 1: 
            return new int[]{
               855568, 5329233, 11711154, 7039851, 7039851, 16772778, 12285747, 0, 5329233, 10132122,
               3355443, 2236962, 2829099, 5263440, 2829099, 2048093, 5789527, 2631720, 0, 11574, 931414,
               7042169, 5201766, 4662276, 7039851, 6845561, 2048093, 1842204, 2236962, 4868682, 1907997,
               2105633, 0, 4868682, 1907997, 1645082, 6107401, 10384897, 5256204, 6052956, 10980155, 0,
               1842204, 7039851, 5066061, 6447714, 4868682, 1907997, 864850, 2048093, 2048093, 2763306,
               2368291, 5592405, 2368291, 3158064, 2631720, 1973790, 3026478, 15774229, 14553361, 16764231, 0,
               2181483, 1653074, 6710886, 6710886, 1645593, 527368, 4342082, 2170913, 2170913, 1191950,
               1319689, 5728889, 1781567, 5263440, 2894892, 2002398, 2002398, 263172, 6710886, 4342082,
               2170913, 1710618, 3026478};
         default: 
            return new int[]{
               16777215, 0, 16777215, 8040178, 16777215, 16772778, 12285747, 14938620, 0, 16777215,
               11184810, 16119537, 10132122, 0, 9288153, 562678, 529697, 9879798, 16777215, 1591931, 943272,
               15135995, 11454165, 9585708, 0, 13033444, 562678, 14013909, 16777215, 13755116, 16777215,
               2183552, 11059917, 2397919, 1074604, 1591931, 10504960, 16104704, 14256640, 14869218, 15378432,
               14017001, 1736390, 16777215, 1134455, 9356520, 1803725, 22935, 3636173, 3975401, 559832,
               7446998, 10733511, 1144780, 10733511, 16382457, 13619153, 10132122, 15592941, 15774229,
               14553361, 16764231, 16777215, 1154038, 159947, 16777215, 0, 16250879, 16777215, 13692334,
               12050057, 12437198, 14677450, 12381337, 5728889, 6129355, 0, 14541286, 1755609, 2281681,
               16120831, 13100023, 16642482, 16245891, 14474460, 11059917};
      }
   }

   private static void initPalette() {
      colors = getPalette(0);
      applyColorShift(AppConfig.brightness);
   }

   /**
    * Draws at y shifted by yOffset; a null string draws nothing.
    */
   public static void drawText(String text, int x, int y, int flags, Graphics g) {
      if(text == null) return;
      y += yOffset;
      g.drawString(text, x, y, flags);
   }

   public static void drawChar(char ch, int x, int y, int flags, Graphics g) {
      y += yOffset;
      g.drawChar(ch, x, y, flags);
   }

   public static void drawChars(char[] chars, int offset, int length, int x, int y, int flags, Graphics g) {
      if(chars == null) return;
      y += yOffset;
      g.drawChars(chars, offset, length, x, y, flags);
   }

   /**
    * The size comes from fontSize: 1 gives the medium font (size 0), 2 gives large (16), and
    * any other value gives small (8).
    */
   public static Font getFont() {
      byte font = AppConfig.fontSize;
      Font result = fontPlain8;
      switch(font) {
         default:
            return result;
         case 1:
            return fontPlain;
         case 2:
            return fontPlain16;
      }
   }

   /**
    * Returns -1 for a key with no pair in the active map, which qqShortcuts selects.
    */
   public static int lookupKeyCode(int keyCode) {
      // Scans pairs in order and stops at the first match. For example, with qqShortcuts set, key
      // 50 gives 10 and never 80.
      int[][] map = AppConfig.qqShortcuts ? keyMap : altKeyMap;
      int code = -1;
      for(int i=0; i<map.length; i++) {
         if(map[i][0] == keyCode) {
            code = map[i][1];
            break;
         }
      }
      return code;
   }

   public static char keyToChar(int keyCode) {
      char ch = '\u00ff';
      int[][] map = AppConfig.qqShortcuts ? keyMap : altKeyMap;
      for(int i=0; i<map.length; i++) {
         if(map[i][1] == keyCode) {
            // convert key code to its char (0-9, # or *)
            int result = map[i][0];
            if(result >= '0' && result <= '9') {
               return (char)(result - '0' + '0');
            } else {
               if(result == '#') {
                  return '#';
               } else if(result == '*') {
                  return '*';
               }
            }
         }
      }
      return ch;
   }

   public static Object[] getThemeTitles() {
      return themeTitles.toObjectArray();
   }

   /**
    * Maps a skin to its slot index, so skin 3 reads slotOrder byte 1. It returns -1 for skins
    * below 2 or past the list.
    */
   private static int getStoredIndex(int skin) {
      return skin >= 2 && skin - 2 < slotOrder.size() ? slotOrder.getByte(skin - 2) : -1;
   }

   /**
    * Tests each slot index from 0 up and returns true as soon as one is absent from slotOrder; for
    * example, order {0, 2} leaves slot 1 free. When every slot is taken, the result is true only
    * if guid is already a stored theme id.
    */
   public static boolean canStoreTheme(int guid) {
      int idx = -1;
      byte[] usedSlots = slotOrder.toByteArray();
      int at = -1;
      int slot = 0;
      while(idx == -1 && slot < listSlotCount) {
         at = 0;
         while(at < usedSlots.length && usedSlots[at] != slot) {
            at++;
         }
         // get the smallest unused index
         if(at == usedSlots.length) {
            idx = slot;
         }
         slot++;
      }
      boolean assigned = false;
      if(idx != -1) {
         assigned = true;
      }
      if(!assigned)
         assigned = containsId(guid);
      return assigned;
   }

   public static boolean containsId(int id) {
      return MiscUtils.indexOfInt(id, themeIds) >= 0;
   }

   /**
    * Walks chunks from offset 8, past the record header, and returns the first with tag 3 as {tag,
    * offset, length}. It returns null at the end of the data or on any read error.
    */
   private static int[] findChunk(byte[] data, short type, int offset) {
      int[] chunk;
      try {
         // skip header
         for(chunk = readChunkHeader(data, 8); chunk != null && (short)chunk[0] != 3;
               chunk = readChunkHeader(data, chunk[1] + chunk[2]));
      } catch(Exception e) {
         chunk = null;
      }
      return chunk;
   }

   // returns array of { tag, dataOffset, dataLength }
   private static int[] readChunkHeader(byte[] data, int offset) {
      if(data != null && offset < data.length) {
         int len = 0;
         int[] chunk = new int[3];
         short tag = BinaryDocumentParser.readShort(data, offset);
         offset += 2;
         // The top two tag bits choose how the length is read. 00 means a four-byte length follows
         // the tag; 10 means a fixed four-byte value; any other form gets length 0. For example,
         // tag 0x8000 | 2600 yields tag 2600 with four data bytes right after the tag.
         if((tag & 0xC000) == 0) {
            len = BinaryDocumentParser.readInt(data, offset);
            offset += 4;
         } else if((tag & 0xC000) == 0x8000){
            len = 4;
         }
         // Masks off the two form bits, leaving a 14-bit tag.
         chunk[0] = (short)(tag & 0x3FFF);
         chunk[1] = offset;
         chunk[2] = len;
         return chunk;
      }
      return null;
   }

   /**
    * Parse external resources in record
    * @param data resource record data
    * @return { colours[], painter palette[] } or null if failed
    */
   private static int[][] parseResources(byte[] data) {
      int[] chunk;
      int[][] result = new int[][]{ null, null };
      try {
         // check header
         if(BinaryDocumentParser.readShort(data, 4) != 4106)
            return null;
         if(BinaryDocumentParser.readShort(data, 6) != 256)
            return null;
         // read chunks
         chunk = readChunkHeader(data, 8);
         // Starts from fresh copies of both default palettes, so a theme only overrides the
         // colours it lists.
         result[0] = getPalette(0);
         result[1] = Painter.getPalette(0);
         while(chunk != null) {
            // load chunk
            switch((short)chunk[0]) {
               // palette table
            case 4:
               {
                  // read palette colours
                  int maxPos = chunk[1] + chunk[2];
                  int[] sub = readChunkHeader(data, chunk[1]);
                  // Stops at the first sub-chunk that would run past the end of its parent chunk.
                  while(sub != null && sub[1] + sub[2] <= maxPos) {
                     // palette colours
                     if(sub[0] < 1500) {
                        // Sub-tags 500 to 1499 set colour index tag - 500, and 1500 to 2499 set
                        // painter colour tag - 1500; for example, sub-tag 503 sets colour 3. An
                        // index outside the palette throws, and the outer catch turns that into a
                        // null result.
                        result[0][sub[0] - 500] = MiscUtils.readIntAt(data, sub[1]);
                        // painter palette colours
                     } else if(sub[0] < 2500) {
                        result[1][sub[0] - 1500] = MiscUtils.readIntAt(data, sub[1]);

                     }
                     // read next chunk
                     sub = readChunkHeader(data, sub[1] + sub[2]);
                  }
                  break;
               }
               // images
            case 6:
               {
                  // read images
                  int maxPos = chunk[1] + chunk[2];
                  int[] sub = readChunkHeader(data, chunk[1]);

                  while(sub != null && sub[1] + sub[2] <= maxPos) {
                     if(sub[0] >= 2500 && sub[0] < 3000) {
                        // reference to another image?
                        if(sub[2] == 4) {
                           int refIdx = MiscUtils.readIntAt(data, sub[1]);
                           if(refIdx >= 2500 && refIdx < 3000) {
                              images[sub[0] - 2500] = images[refIdx - 2500];
                           }
                        } else {
                           // load
                           try {
                              // A failed image decode leaves that entry null, and parsing
                              // continues.
                              images[sub[0] - 2500] = Image.createImage(data, sub[1], sub[2]);
                           } catch(Exception e) { }
                        }
                     }
                     // read next chunk
                     sub = readChunkHeader(data, sub[1] + sub[2]);
                  }
                  break;
               }
            }
            // Top-level chunks with other tags are skipped using their length.
            chunk = readChunkHeader(data, chunk[1] + chunk[2]);
         }
      } catch(Exception e) {
         result = null;
      }
      return result;
   }

   /**
    * skin is a stored theme's skin number. The freed theme id becomes Integer.MIN_VALUE so containsId
    * no longer matches it. Returns false when the skin has no stored theme.
    */
   public static boolean removeTheme(int skin) {
      int pos;
      // delete from list
      if((pos = getStoredIndex(skin)) >= 0) {
         themeStore.removeRecord(slotRecordKeys[pos]);
         // pos is the slot index, so the record key and the id use pos, while the title and order
         // lists use the list position skin - 2.
         themeTitles.removeAt(skin - 2);
         slotOrder.removeByteAt(skin - 2);
         themeIds[pos] = Integer.MIN_VALUE;
         // update current skin
         if((pos = currentSkin) > skin) {
            setSkin(pos - 1);
            RecordCache.getDb3Instance().putInt(65538, pos - 1);
         }else if(pos == skin) { // deleting the loaded entry
            setSkin(0);
            RecordCache.getDb3Instance().putInt(65538, 0);
         }

         // Saves the shortened order, so the next first setSkin call rebuilds the same list.
         RecordCache.getDb3Instance().putRecord(65551, slotOrder.toByteArray(), true);
         return true;
      }
      return false;
   }

   /**
    * Returns the integer value of the id query parameter, or 0 when it is missing, empty or not a
    * number.
    */
   public static int parseIdParam(String url) {
      url = MiscUtils.getQueryParam("id", url);
      if(url != null && url.length() > 0) {
         int id = 0;
         try {
            id = Integer.parseInt(url);
         } catch(Exception e) {
            id = 0;
         }
         return id;
      }
      return 0;
   }
}
