package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** File browser: chooses where a file is saved and which file is uploaded. */
public final class FileBrowser
 extends MessageScreen implements Runnable, EntryOwner {

  /** The file browser calls back through the <code>FileItem</code> interface. */
  private FileItem callback;

  /** The folder being browsed. */
  private static String currentPath = "";

  /** The files shown, as strings. */
  private Vector entries;

  /** The file extensions shown; when empty, every file is shown. */
  private Vector fileTypes;

  /** The index of the item chosen in the files or folders shown. */
  private int cursor;

  /** The index of the item chosen last time in the files or folders shown. */
  private int lastCursor = 0;

  /** The index, from 0, of the item shown at the top of the screen. */
  private int scrollTop;

  /** The current mode, -1 at first. */
  private int mode = -1;

  /** The area of the file list shown. */
  private Rect listArea;

  /** The text height of each item in the list. */
  private int rowHeight = DeviceUtil.getFont().getHeight() + 4;

  /** The most items the file list can show. */
  private int visibleRows;

  /** The text offset used when text scrolls sideways. */
  private int textScroll;

  /** The y of the top left corner of the bottom bar that shows the position. */
  private int footerY;

  /** Whether a drag happened while a file was chosen. */
  private boolean dragged;

  /** The y where a mouse or finger drag pressed the screen; -1 when none. */
  private int dragY = -1;

  /** The x where a mouse or finger drag pressed the screen. */
  private int dragX = -1;

  /** In mode 2, which files of the list shown are selected. */
  private boolean[] selected;

  /** The open mode used when the real file is written to the disk. */
  private int saveMode = 3;

  /** The name of the file to save in save mode. */
  private String pendingName = "";

  /** The dialog's title. */
  private String title;

  /** Whether the browser has started. */
  private boolean started;

  /** Builds the browser.
    * @para context the one object that the logic runs on.*/
  public FileBrowser (AppContext context)
  {
    super (context);
    // The list starts below the title row and leaves room for the footer and the scroll bar.
    listArea = new Rect(bounds.x, bounds.y + UiPainter.itemHeight + 4,
     bounds.width - 5 - 1,
      bounds.height - UiPainter.footerHeight - UiPainter.itemHeight - 8);
    // Integer division counts only whole rows; a partial row at the bottom is not counted.
    visibleRows = listArea.height / rowHeight;
    entries = new Vector();
    fileTypes = new Vector();
    footerY = bounds.height - UiPainter.footerHeight - UiPainter.itemHeight;
    updateState();
  }

  /** Puts the file browser into the mode that chooses a place on the disk.
    * @para callback the callback.
    * @para title the title of the choice dialog.*/
  public final void startPick (FileItem callback, String title)
  {
    mode = 3;
    this.callback = callback;
    this.title = title;
    this.saveMode = 1;
    started = false;
    // The listing is built on a separate thread, and run() shows the widget when it is ready.
    new Thread(this).start();
  }
    
  /** Puts the file browser into the mode that chooses a file to upload.
    * @para callback the callback.
    * @para title the title of the choice dialog.*/
  public final void startUpload (FileItem callback, String title)
  {
    mode = 4;
    this.callback = callback;
    this.title = title;
    this.saveMode = 1;
    this.started = false;
    new Thread(this).start();
  }

  /** Lists every file; the one chosen with "Open" goes to callback.put(name, folder). */
  public final void startOpen (FileItem callback, String title)
  {
    mode = 5;
    this.callback = callback;
    this.title = title;
    new Thread(this).start();
  }

  /** Resets before leaving. */
  private void reset()
  {
    entries.removeAllElements();
    fileTypes.removeAllElements();
    screen.goBack();
  }

  /** Saves a file. */
  private void saveFile (String name, String folder, int mode)
  {
    String path = name;
    // Only in mode 0 is the name first passed through FileUtil.uniqueName; other modes use it as
    // given.
    if (this.mode == 0)
      path = FileUtil.uniqueName (path, folder);
    FileUtil.openFileWithMode (path, folder, mode);
  }

  /** Acts on the chosen item when it is double-clicked or the select key is pressed. */
  private void activateCursor()
  {
    String item = (String)entries.elementAt(cursor);
    // Names ending in "/" are folders and ".." is the parent; both navigate instead of selecting.
    if ((item.endsWith ("/") || item.equals ("..")))
      changeDirectory (item, true);
    else
    {
      // Mode 1 saves, 3 and 5 hand name and folder to the callback, and 2 toggles the check
      // mark; any other mode does nothing here.
      if (mode == 1)
      {
        saveFile (item, currentPath, saveMode);
        reset();
      }
      else if (mode == 3 || mode == 5)
      {
        callback.put (item, currentPath);
        reset();
      }
      else if (mode == 2)
      {
        if (!item.endsWith ("/") && !item.equals(".."))
          selected [cursor] = !selected [cursor];
        else
        {
          changeDirectory (item, true);
          return;
        }
      }
    }
  }

  /** Handles pointer actions. */
  protected final void onPointerAction (MessageEvent event)
  {
    if (260 == event.getEventType())
    {
      updateState();
      if(event.lParam > listArea.y)
      {
        // The row comes from the y offset below the list top; with rowHeight 20, a press 45 pixels
        // down is row 2.
        int row = (event.lParam - listArea.y) / rowHeight;
        if (row < visibleRows && scrollTop+row<entries.size()){
          cursor = scrollTop+row;
          dragY = event.lParam;
          dragX = event.wParam;
        }
        if(lastCursor != cursor){
          textScroll = 0;
          lastCursor = cursor;
        }
      }
    }
    else if (261 == event.getEventType())
    {
      // Each drag event of 10 pixels or more shifts the cursor text by one character; dragging
      // left shows more of the end.
      if (Math.abs(event.wParam - dragX) >= 10){
        dragged = true;
        if (event.wParam-dragX < 0){
          String item = (String)entries.elementAt(cursor);
          item = item.substring (textScroll, item.length());
          // This stops once the rest fits, using the same 9+16 pixel allowance as renderContent.
          if (DeviceUtil.getFont().stringWidth(item) > listArea.width-9-16)
            textScroll ++;
        }
        else if (event.wParam-dragX > 0){
          if(textScroll > 0)
            textScroll --;
        }
      }
      // A vertical drag of at least one row scrolls the list, with scrollTop kept between 0 and
      // size minus visibleRows.
      if (Math.abs(event.lParam - dragY) >= rowHeight)
      {
        dragged = true;
        if (entries.size() > visibleRows)
        {
          int rows = (dragY-event.lParam)/rowHeight;
          scrollTop += rows;
          if (scrollTop + visibleRows > entries.size())
            scrollTop = entries.size() - visibleRows;
          if (scrollTop < 0)
            scrollTop = 0;
          dragY = event.lParam;
        }
      }
    }
    else if (262 == event.getEventType())
    {
      int row = (event.lParam - listArea.y) / rowHeight;
      // A release activates only if there was no drag and it is on the cursor row, which the press
      // has already set.
      if (!dragged && row == cursor - scrollTop)
        activateCursor();
      dragY = -1;
      dragX = -1;
      dragged = false;
    }
    screen.repaintBounds();
  }

  /** Reads the files of the current folder.
    * @result true when read, else false.*/
  private boolean loadEntries()
  {
    Enumeration files = 
     FileUtil.listFiles(currentPath, true);
    // A null listing leaves both the old entries and the old path in place.
    if (files == null) return false;
    synchronized (entries)
    {
      entries.removeAllElements();
      // ".." is added only below the root, so the root list has no parent entry.
      if (!currentPath.equals(""))
        entries.addElement("..");
      while (files.hasMoreElements())
      {
        String file = (String)files.nextElement();
        if (acceptsFile (file))
          entries.addElement(file);
      }
    }
    // Check marks are cleared on every reload and sized to the new list.
    selected = new boolean[entries.size()];
    return true;
  }

  /** Enters a folder below or goes back to the folder above.
    * @para path the name of the folder below.
    * @result true when the folder was entered or left, else false.*/
  private boolean changeDirectory (String path, boolean force)
  {
    if (!path.endsWith("/") && !path.equals(".."))
      return false;
    String oldPath = currentPath;
    if (path.equals("..")){
      if (currentPath.length() > 0)
      {
        // The search starts before the trailing slash, so "a/b/" becomes "a/".
        int index = currentPath.lastIndexOf('/', currentPath.length()-2);
        if(index != -1)
          currentPath = currentPath.substring(0, index+1);
        else
          currentPath = "";
      }
    }
    else
      currentPath += path;
    scrollTop = 0;
    cursor = 0;
    if (loadEntries())
    {
      // The cursor moves to the second entry, which below the root is the first item after "..".
      if (entries.size() > 1 )
        cursor = 1;
      return true;
     }
    else
      currentPath = oldPath;
    return false;
  }

  /** Tells whether the file browser can handle a file or folder.
    * @para name the name of the file or folder.
    * @result <code>true</code> when the name is a folder or a file that can be handled,
    * else <code>false</code>.*/
  private boolean acceptsFile (String name)
  {
    boolean isPath = name.charAt(name.length()-1) == '/';
    // Mode 4 lists folders only.
    if (mode == 4 && !isPath)
      return false;
    if (isPath)
      return true;
    else if (fileTypes.isEmpty() )
      return true;
    else
      try {
        int pos = name.lastIndexOf ('.');
        // The extension is matched with its dot and in lower case, so "A.JPG" matches ".jpg";
        // fileTypes entries must be written that way.
        if (pos < 0 || fileTypes.indexOf (
         name.toLowerCase().substring (pos)) < 0) return false;
      }
      catch (Exception e) { return false; }
    return true;
  }

  /** Handles a command: choosing items of the file list, opening a file on the select key,
    * closing after it is opened and the like.
    * @para id the command id.*/
  public final void handleGameKey (int id, int param)
  {
    switch (id)
    {
    // 0 comes from the right soft key and 105 from the left soft key, both set in updateState.
    case 0:
      reset();
      break;

    case 105:
      String node = (String)entries.elementAt(
       cursor);

      // Mode 0 saves pendingName into the current folder, but at the root it breaks out without
      // closing.
      if (mode == 0)
        if(!currentPath.equals(""))
          saveFile (pendingName, currentPath, 3);
        else
          break;
      else if (mode == 1 || mode == 3 || mode == 5)
      {
        if (!node.endsWith("/") && !node.equals(".."))
        {
          if (mode == 3 || mode == 5)
            callback.put (node, currentPath);
          else if (mode != 5)
          {
            // In mode 1, .jpg, .gif and .bmp files are not saved and the browser stays open.
            boolean isImage = node.toLowerCase().endsWith(".jpg") ||
             node.toLowerCase().endsWith(".gif")
             || node.toLowerCase().endsWith(".bmp");
            if (isImage)
                      break;
            saveFile (node, currentPath, saveMode);
          }
        }
        else
        {
          changeDirectory (node, true);
          screen.repaintBounds();
          return;
        }
      }
      else if (mode != 4 && mode != 2)
        break;
      else if (mode == 4) {
        // In mode 4, ".." goes up; any other entry, always a folder, goes to the callback.
        if(node.equals("..")){
          changeDirectory(node, true);
          screen.repaintBounds();
          return;
        }
        else
          callback.put (node, currentPath);
      }
      else
      {
        // Mode 2 opens every checked entry using saveMode.
        for (int i = 0; i < entries.size(); i ++)
            if(selected [i]){
                String fileName = (String)entries.elementAt(i);
            FileUtil.openFileWithMode (fileName,
             currentPath, saveMode);
          }
      }
      reset();
    }
  }

  /** The file browser's thread.
    * @see Runnable Runnable*/
  public final void run()
  {
    // If the remembered folder cannot be listed, fall back to the root.
    if (!loadEntries())
      {
        currentPath = "";
        loadEntries();
      }
    // currentPath is static, so the folder carries over between uses, while the cursor and scroll
    // position start over.
    scrollTop = 0;
    cursor = 0;
    screen.showWidget (this, true);
  }

  /** Draws the file browser's own screen. */
  protected final void renderContent (Graphics g)
  {
    g.setColor (DeviceUtil.palette [0]);
    g.fillRect (0, 0, bounds.width, bounds.height);
    UiPainter.drawListItem (title, 0, 0, bounds.width,
     UiPainter.alignCenter, g);
    if (entries.size() == 0)
      return;
    Rect r = MiscUtils.getClipRect(g);
    Font font = DeviceUtil.getFont(); 
    int textHeight = font.getHeight(); 

    // The clip stops 3 pixels short of the list width so text stays clear of the scroll bar.
    g.setClip (listArea.x, bounds.y
     , listArea.width-3, bounds.height);
    g.setFont (font);

    for (int i = scrollTop; i < entries.size() && i <= scrollTop + visibleRows -1; i ++)
    {
      if(i == cursor){
        UiPainter.fillBackground (listArea.x
               , listArea.y + (i-scrollTop) * rowHeight+1, listArea.width-1, rowHeight, g);
        g.setColor (DeviceUtil.palette [2]);
      }
      else 
        g.setColor (DeviceUtil.palette [1]);
      String s = (String)entries.elementAt (i); 
      if(s.equals("..")){
        s = "..上级目录";
      }
      if(i == cursor){
        // Only the cursor row scrolls sideways, and only when it is too wide.
        if (font.stringWidth(s) >= listArea.width - 9-16)
          s = s.substring(textScroll, s.length());
      }
      else
      {
        boolean checked = selected[i] ;
                    g.setColor (DeviceUtil.palette [1]);
      }
      DeviceUtil.drawText (s, listArea.x+3+16+3
       , listArea.y+(i-scrollTop)*rowHeight+((rowHeight-textHeight)/2), 20, g);
    }
    g.setClip (r.x, r.y, r.width, r.height);
    // Scroll bar
    UiPainter.drawScrollThumb (scrollTop*rowHeight
    , entries.size() * rowHeight + footerY%rowHeight, bounds.width, UiPainter.itemHeight, footerY, g);
  }
  
  /** The browser has no item to activate. */
  protected final void activateSelection(){ }
  /** Updates the browser's state. */
  protected final void updateState(){
    String left = Strings.get("qtj_mi_choose");
    // The left key reads "open" only in mode 5 with a file under the cursor.
    if(entries.size() != 0 && mode == 5){
      String item = (String)entries.elementAt(cursor);
      if (!item.endsWith ("/") && !item.equals (".."))
        left = Strings.get("qtj_mi_open");
      else
        left = Strings.get("qtj_mi_choose");
    }
    leftSoftKey = new MenuEntry(left, 105, this, 0);
    rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 0, this, 0);
  }
  /** Handles keys. */
  protected final void onKeyAction (MessageEvent event){
    if (event.getEventType() == 257)
    {
      updateState();
      int keyCode = event.wParam;
      if (screen.isMenuKey(keyCode))
      {
        textScroll = 0;
        changeDirectory("..", true);
      }
      else if (keyCode == 51)// [3]
      {
        textScroll = 0;
        scrollTop = 0;
        cursor = 0;
      }
      else if(keyCode == 54)// [6]
      {
        textScroll = 0;
        int len = entries.size();
        if (len > 0)
        {
          cursor = len - 1;
          // Keys 3, 6, 1 and 4 jump to the first entry, the last entry, a page up and a page down;
          // with 30 entries and 8 rows, key 6 gives cursor 29 and scrollTop 22.
          if (len <= visibleRows)
            scrollTop = 0;
          else
            scrollTop = cursor + 1 - visibleRows;
        }
      }
      else if(keyCode == 49)// [1]
      {
        textScroll = 0;
        cursor -= visibleRows;
        if (cursor < 0)
          cursor = 0;
        if (scrollTop > cursor)
          scrollTop = cursor;
      }
      else if(keyCode == 52)// [4]
      {
        textScroll = 0;
        int len = entries.size();
        if (len > 0)
        {
          cursor += visibleRows;
          if (cursor > len - 1)
            cursor = len - 1;
          if (len <= visibleRows)
            scrollTop = 0;
          else
            scrollTop = Math.min(cursor, len - visibleRows);
        }
      }
      else
      switch (screen.getGameAction(keyCode))
      {
      case 6: // down
        textScroll = 0;
        int len = entries.size();
        if (cursor < len -1)
        {
          cursor ++;
          if(cursor > scrollTop + visibleRows-1){
            scrollTop += 1;
          }
        }
        else {
          // Moving down from the last row wraps to the top, and moving up from the first row wraps
          // to the end.
          cursor = 0;
          scrollTop = 0;
        }
        break;
      case 1: // up
        textScroll = 0;
        if (cursor > 0)
        {
          cursor--;
          if(cursor < scrollTop){
            scrollTop -= 1;
          }
        }
        else
        {
          len = entries.size();
          if (len > 0)
          {
            cursor = len - 1;
            if (len <= visibleRows)
              scrollTop = 0;
            else
              scrollTop = cursor + 1 - visibleRows;
          }
        }
        break;
      case 2:
        String item = (String)entries.elementAt(cursor);
        item = item.substring (textScroll, item.length());
        if (DeviceUtil.getFont().stringWidth(item) > listArea.width-9-16)
          textScroll ++;
        break;
      case 5:
        if (textScroll > 0)
          textScroll --;
        if (textScroll < 0)
          textScroll = 0;
        break;
      case 8:// select
        textScroll = 0;
        activateCursor();
        break;
      }
      // lastCursor lets a pointer press tell whether the cursor has moved, so horizontal scroll
      // can be reset.
      lastCursor = cursor;
      screen.repaintBounds();
    }
  }
}
