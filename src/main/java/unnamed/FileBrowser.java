package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 文件浏览器，实现选择文件保存在哪里及选择上传文件的功能。*/
public final class FileBrowser
 extends MessageScreen implements Runnable, EntryOwner {

  /** 文件浏览器使用<code>FileItem</code>接口作回调。*/
  private FileItem callback;

  /** 当前正在浏览的目录。*/
  private static String currentPath = "";

  /** 显示的文件列表，存放的是字符串对象。*/
  private Vector entries;

  /** 允许显示的文件扩展名列表，为空时显示所有文件。*/
  private Vector fileTypes;

  /** 当前显示的文件或目录列表中选择的项的下标。*/
  private int cursor;

  /** 上一次选择的文件或目录列表中选择的项的下标。*/
  private int lastCursor = 0;

  /** 从0开始记录的显示在屏幕顶部的项的下标。*/
  private int scrollTop;

  /** 当前模式，初始为-1。*/
  private int mode = -1;

  /** 当前文件显示列表对应的区域。*/
  private Rect listArea;

  /** 列表中每项的文本高度。*/
  private int rowHeight = DeviceUtil.getFont().getHeight() + 4;

  /** 在文件列表中最多可以显示多少项。*/
  private int visibleRows;

  /** 水平滚动文本时使用的文本参数。*/
  private int textScroll;

  /** 标识位置的底部滚动条的左上角的纵坐标。*/
  private int footerY;

  /** 选择文件时是否曾经拖动过。*/
  private boolean dragged;

  /** 鼠标或手指拖动时按下屏幕时的纵坐标，无效时为-1。*/
  private int dragY = -1;

  /** 鼠标或手指拖动时按下屏幕时的横坐标。*/
  private int dragX = -1;

  /** 当mode是2时，这个布尔数组保存了显示列表中选择的文件列表。*/
  private boolean[] selected;

  /** 要写入磁盘的实际文件时，使用的文件打开方式。*/
  private int saveMode = 3;

  /** 保存模式下要保存的文件名。*/
  private String pendingName = "";

  /** 对话框的标题。*/
  private String title;

  /** 浏览器是否已经启动。*/
  private boolean started;

  /** 初始化浏览器。
    * @para context 唯一的一个用于逻辑判定的对象。*/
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

  /** 让文件浏览器进入磁盘文件选择模式。
    * @para callback 回调接口。
    * @para title 选择文件对话框的标题。*/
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
    
  /** 让文件浏览器进入上传文件选择模式。
    * @para callback 回调接口。
    * @para title 选择文件对话框的标题。*/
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

  /** 退出前复位。*/
  private void reset()
  {
    entries.removeAllElements();
    fileTypes.removeAllElements();
    screen.goBack();
  }

  /** 保存文件。*/
  private void saveFile (String name, String folder, int mode)
  {
    String path = name;
    // Only in mode 0 is the name first passed through FileUtil.uniqueName; other modes use it as
    // given.
    if (this.mode == 0)
      path = FileUtil.uniqueName (path, folder);
    FileUtil.openFileWithMode (path, folder, mode);
  }

  /** 当前选择项被双击或按下选择键时激活处理。*/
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

  /** 处理鼠标动作。*/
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

  /** 读取当前目录下的文件列表。
    * @result 读取成功时true，否则false。*/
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

  /** 进入下一级目录或返回上一级目录。
    * @para path 下一级目录的文件名。
    * @result 进入、返回目录成功时true，否则false。*/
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

  /** 判定文件或文件夹是否文件浏览器能够处理。
    * @para name 文件或文件夹名称。
    * @result 如果指定的名称是文件夹或指定的文件能够处理，则为<code>true</code>
    * 否则<code>false</code>。*/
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

  /** 按键时处理按键动作，包括选择文件列表项目、按下选择键后打开文件、
    * 打开之后的关闭等。
    * @para keyCode 按键代码。*/
  public final void handleGameKey (int keyCode, int type)
  {
    switch (keyCode)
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

  /** 文件浏览器的运行线程。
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

  /** 文件浏览器自己绘制程序内文件浏览器界面。*/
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
  
  /** 浏览器没有激活项。*/
  protected final void activateSelection(){ }
  /** 浏览器更新状态。*/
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
  /** 按键处理。*/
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
      case 6: // 向下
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
      case 1: // 向上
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
      case 8:// 选择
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
