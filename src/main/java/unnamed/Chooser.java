/*
 * Lets the user browse, add, edit, reorder and delete either bookmarks or saved login details
 * (form fills) on one screen, and can open a bookmark or fill a page's login form. Both lists are
 * static Vectors, shared by every instance. Each is loaded from RecordCache once, on first use,
 * and written back after each change. The byte mode picks what is shown: the list, an add or edit
 * form, or a folder chooser. handleGameKey turns menu, soft-key and alert ids into actions,
 * commandAction takes text-box input into per-field buffers, and the save methods check those
 * buffers before storing them. updateState and renderContent read the same mode and buffers to
 * choose the soft keys and draw the current view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows and edits either bookmarks or form fills (kind), in one screen switched by mode. Bookmarks
 * form a tree kept as a flat pre-order list: each entry has an id and its parent's id (0 for
 * the root), flags 1 bookmark or 2 folder.
 */
public final class Chooser extends MessageScreen implements EntryOwner, CommandListener {

   /**
    * Browser front end passed to the constructor; used to open a bookmark's URL and to fill the
    * current page's login form.
    */
   private BrowserMain host;
   /**
    * Id given to the delete confirmation alert; case 98 compares the open alert's id with it to
    * know that a confirmation means "delete".
    */
   private static final int deleteConfirmId = AlertPanel.nextId();
   /**
    * Id of the duplicate-name alert; confirming it in case 98 overwrites the entry at foundIndex
    * with the form's values.
    */
   private static final int duplicateAlertId = AlertPanel.nextId();
   /**
    * Shared by all instances and null until ensureBookmarksLoaded runs. Held in pre-order, so
    * every folder's subtree follows the folder directly; findInsertPosition, canMoveUp and
    * isDescendantOf depend on that order.
    */
   private static Vector bookmarks;
   /**
    * Each element is a String[3] of title, username and password. Loaded lazily by
    * ensureFormFillsLoaded and shared by all instances.
    */
   public static Vector formFills;
   /**
    * Hit areas of the form's three rows, set by layoutComponents; onPointerAction tests them to
    * pick focusIndex 0, 1 or 2.
    */
   private Rect nameRect = new Rect();
   private Rect addressRect = new Rect();
   private Rect folderRect = new Rect();
   private byte mode;  // 0=list, 1=add bookmark, 2=add folder, 3=add formfill, 4=choose folder
   /**
    * Mode to return to when the folder chooser (mode 4) closes through Back (40) or OK (158); set
    * by openFolderChooser.
    */
   private byte savedMode;
   private byte kind;  // 0=bookmarks, 1=formfills
   /**
    * Name and address buffers of the bookmark form. commandAction writes them, saveBookmark checks
    * them, and a confirmed duplicate alert copies them into the clashing entry.
    */
   private String nameText = "";
   private String urlText = "";
   /**
    * Title, username and password buffers of the form-fill form, in the same order as the fields
    * of a stored String[3].
    */
   private String titleText = "";
   private String usernameText = "";
   private String passwordText = "";
   /**
    * Name typed for a new folder in mode 2.
    */
   private String folderNameText = "";
   /**
    * Row of the form that has focus, from 0 to fieldCount() - 1. In list mode a folder rename also
    * sets it to 0, which sends the text box's OK to the rename branch of commandAction.
    */
   private int focusIndex;
   /**
    * Real list index of the entry being edited or moved, or -1 for a new entry. It decides the
    * form's title and field count, and whether a name clash counts as a duplicate.
    */
   private int editIndex;
   /**
    * Index of the same-named entry found by the last save attempt. It is kept so that confirming
    * the duplicate alert can overwrite that entry.
    */
   private int foundIndex;
   /**
    * The three text-box commands; showTextBox adds pasteCommand only while the clipboard has
    * items.
    */
   private Command okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
   private Command pasteCommand;
   private Command backCommand;
   /**
    * List widget over bookmarks or formFills, according to kind.
    */
   private BaseList listView;
   /**
    * Folder picked in the chooser; null stands for the root, whose id is 0.
    */
   private BookMark selectedFolder;
   /**
    * Rows of the folder chooser, built by openFolderChooser. Index 0 is a root placeholder that is
    * not in bookmarks.
    */
   private Vector folderChoices;
   /**
    * Widget of the folder chooser. It is set only while mode is 4 and cleared when the chooser
    * closes.
    */
   private BaseList folderList;

   /**
    * context 0 loads bookmarks and context 1 loads form fills, before the list widget is built
    * over them. Any other value leaves listView null.
    */
   public Chooser(BrowserMain bm, byte context) {
      super(bm.browserCanvas);
      this.pasteCommand = new Command(Strings.get("qtj_mi_paste"), Command.SCREEN, 3);
      backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 2);
      this.kind = context;
      this.host = bm;
      if (context == 0) {
         ensureBookmarksLoaded();
         this.listView = new BaseList(bookmarks, this, Strings.get("qtj_bookmark_no_content"), true, false);
      } else if (context == 1) {
         ensureFormFillsLoaded();
         this.listView = new BaseList(formFills, this, Strings.get("qtj_formfill_no_content"));
      }
   }

   /**
    * The list fills the space between the title row and the footer. Each form row leaves one label
    * line above its field, and rows are 2*fh+12 apart. Example with fh = 18: name at
    * itemHeight+22, address at itemHeight+70, folder at itemHeight+118, each bounds.width-18 wide,
    * the same width renderContent uses.
    */
   public final void layoutComponents() {
      Rect listRect = new Rect(0, UiPainter.itemHeight, this.bounds.width, this.bounds.height - UiPainter.footerHeight - UiPainter.itemHeight);
      this.listView.layout(listRect);
      int fh = DeviceUtil.getFont().getHeight() + 2;
      this.nameRect.setBounds(6, UiPainter.itemHeight + fh + 4, this.bounds.width - 8 - 10, fh);
      this.addressRect.copyFrom(this.nameRect);
      this.addressRect.y += fh + fh + 12;
      this.folderRect.copyFrom(this.addressRect);
      this.folderRect.y += fh + fh + 12;
      // Shows this widget once its rectangles are up to date.
      this.screen.showWidget(this, true);
   }

   /**
    * Returns the first form fill whose title equals name exactly (case-sensitive), or -1. Requires
    * formFills to be loaded already.
    */
   private static int indexOfName(String name) {
      for (int i = 0; i < formFills.size(); ++i) {
         String n = ((String[])formFills.elementAt(i))[0];
         if (n.equals(name)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Loads the form fills if needed, then returns the first entry whose username and password both
    * match, or -1. user and password must not be null, since equals is called on them.
    */
   public static int indexOfFormFill(String user, String password) {
      ensureFormFillsLoaded();
      int count = formFills.size();

      for (int i = 0; i < count; ++i) {
         String[] entry = (String[])formFills.elementAt(i);
         if (user.equals(entry[1]) && password.equals(entry[2])) {
            return i;
         }
      }
      return -1;
   }

   /**
    * null arguments become empty strings. The limit of 50 counts only bookmarks (flags 1); folders
    * do not count. When the limit is reached, the alert goes on the current widget only if that
    * widget is a MessageScreen. Otherwise the form opens in mode 1 with the root folder and
    * editIndex -1.
    */
   public final void startAddBookmark(String pageTitle, String url) {
      if (pageTitle == null) {
         pageTitle = "";
      }
      if (url == null) {
         url = "";
      }
      this.nameText = pageTitle;
      this.urlText = url;
      if (countUserBookmarks() >= 50) {
         BaseScreen current = this.screen.getCurrentWidget();
         if (current instanceof MessageScreen) {
            ((MessageScreen)current).overlay = new AlertPanel(screen, Strings.get("qtj_bookmark_full"), 1, BrowserMain.noticeId, true);
         }
      } else {
         this.mode = 1;
         this.focusIndex = 0;
         this.selectedFolder = null;
         this.editIndex = -1;
         this.layoutComponents();
      }
   }

   /**
    * The second argument fills the username field. The title is cut to 256 characters, the same
    * limit as the title text box. Unlike bookmarks, all form fills count toward the limit of 50.
    */
   public final void startAddFormFill(String pageTitle, String url, String password) {
      if (pageTitle == null) {
         pageTitle = "";
      }
      if (url == null) {
         url = "";
      }
      if (password == null) {
         password = "";
      }
      if (pageTitle.length() > 256) {
         pageTitle = pageTitle.substring(0, 256);
      }
      this.titleText = pageTitle;
      this.usernameText = url;
      this.passwordText = password;
      if (formFills.size() >= 50) {
         BaseScreen current = this.screen.getCurrentWidget();
         if (current instanceof MessageScreen) {
            ((MessageScreen)current).overlay = new AlertPanel(screen, Strings.get("qtj_formfill_full"), 1, BrowserMain.noticeId, true);
         }
      } else {
         this.mode = 3;
         this.focusIndex = 0;
         this.layoutComponents();
         this.editIndex = -1;
      }
   }

   /**
    * Checks run in this order: a blank name gives the name alert; an invalid address gives the
    * address alert; a new bookmark when 50 exist gives the full alert and leaves the form; a name
    * clash gives the duplicate alert. Only if all of these pass is the entry stored.
    */
   private synchronized void saveBookmark(int editIndex, String topName, String folderUrl) {
      if (topName != null && topName.trim().length() > 0) {
         if (folderUrl != null) {
            folderUrl = folderUrl.trim();
         }

         if (folderUrl != null && folderUrl.startsWith("http://http://")) {
            folderUrl = folderUrl.substring(7);
         }

         if (!UrlUtil.isValidUrl(folderUrl)) {
            StringBuffer sb = new StringBuffer(16);
            // Alert text is the field label followed by the input prompt; the name check further
            // below builds its text the same way.
            sb.append(Strings.get("qtj_bookmark_address")).append(Strings.get("qtj_bookmark_input_name_url"));
            this.overlay = new AlertPanel(this.screen, sb.toString(), 1, BrowserMain.noticeId, true);
         } else {
            // Only a new entry is checked against the limit, so a bookmark can still be edited
            // when the list is full.
            if (editIndex == -1 && countUserBookmarks() >= 50) {
               this.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_full"), 1, BrowserMain.noticeId, true);
               this.mode = 0;
               this.screen.goBack();
            } else {
               // An edited entry stays in its own folder; the form offers a folder only for a new one.
               int parentId = editIndex != -1 ? ((BookMark)bookmarks.elementAt(editIndex)).parentId : this.selectedFolder == null ? 0 : this.selectedFolder.id;
               this.foundIndex = findEntry(topName, parentId, 1);
               // A new entry needs a name unused in the target folder. An edit may keep a clashing
               // name only when the clash is the edited entry itself. Any other clash raises the
               // duplicate alert; confirming it overwrites the found entry and removes an edited one.
               if ((editIndex != -1 || this.foundIndex == -1) && (editIndex == -1 || this.foundIndex == -1 || this.foundIndex == editIndex)) {
                  BookMark bm;
                  if (editIndex == -1) {
                     bm = new BookMark();
                     bm.name = topName;
                     bm.url = folderUrl;
                     // Smallest id not yet in use; see nextFreeId.
                     bm.id = nextFreeId();
                     bm.parentId = parentId;
                     bm.flags = 1;
                     int insertPos;
                     // Inserts after the last entry of the target folder's subtree. Example: a
                     // first bookmark at the root of an empty list finds nothing (-1), so it is
                     // appended.
                     if ((insertPos = findInsertPosition(parentId, false)) >= 0) {
                        bookmarks.insertElementAt(bm, insertPos + 1);
                     } else {
                        bookmarks.addElement(bm);
                     }

                     // Opens the folders above the new entry so that it has a visible row, then
                     // selects that row. If the result is not a valid selection, row 0 is selected
                     // instead.
                     expandAncestors(bm);
                     this.listView.selectIndex(this.listView.toVisibleIndex(bookmarks.indexOf(bm)));
                     if (this.listView.getSelectedRealIndex() < 0) {
                        this.listView.selectIndex(0);
                     }
                  } else {
                     bm = (BookMark)bookmarks.elementAt(editIndex);
                     bm.name = topName;
                     bm.url = folderUrl;
                     // bm is the same object already stored, changed in place.
                     bookmarks.setElementAt(bm, editIndex);
                  }

                  // The form closes before the save, so persistBookmarks shows its success message
                  // or error alert on the widget below.
                  this.mode = 0;
                  this.screen.goBack();
                  this.persistBookmarks(true);
               } else {
                  this.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_already_exist"), 2, duplicateAlertId, true);
               }
            }
         }
      } else {
         // Blank or null name: alert with the name label and the input prompt.
         StringBuffer sb = new StringBuffer(16);
         sb.append(Strings.get("qtj_bookmark_name")).append(Strings.get("qtj_bookmark_input_name_url"));
         this.overlay = new AlertPanel(this.screen, sb.toString(), 1, BrowserMain.noticeId, true);
      }
   }

   /**
    * Counts only entries with flags 1. Folders are not counted toward the limit of 50.
    */
   private static int countUserBookmarks() {
      int count = 0;
      int size = bookmarks.size();

      for(int i = 0; i < size; ++i) {
         BookMark bm;
         if ((bm = (BookMark)bookmarks.elementAt(i)).flags == 1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Sets expanded on every entry that has entry somewhere below it, that is, on all of entry's
    * ancestors. This opens the path to a new or moved entry and lets the list select it.
    */
   private static void expandAncestors(BookMark entry) {
      // Example: with A(id 1, parent 0) holding B(id 2, parent 1) holding entry, both A and B are
      // expanded. Each test walks up the parent chain, so the cost grows with list size times
      // depth.
      for(int i = 0; i < bookmarks.size(); ++i) {
         BookMark current;
         if (isDescendantOf((current = (BookMark)bookmarks.elementAt(i)).id, entry)) {
            current.expanded = true;
         }
      }
   }

   /**
    * Returns the index after which to insert a new child of parentId, or -1. Scanning from the
    * end, it takes the last child of parentId (only a folder if isFolder is set) or the parent
    * itself. If that child is a folder, it then steps over the folder's subtree. With isFolder and
    * no child folder, the match is the parent, so the new folder goes first among its children; at
    * the root, whose id 0 no stored entry has, the result is -1, which is position 0.
    */
   public static int findInsertPosition(int parentId, boolean isFolder) {
      int result = -1;

      for(int i = bookmarks.size() - 1; i >= 0; --i) {
         BookMark bm;
         // Only a child of parentId or the parent itself marks where the entry can go.
         if (((bm = (BookMark)bookmarks.elementAt(i)).parentId == parentId || bm.id == parentId) && (!isFolder || bm.flags == 2)) {
            result = i;
            // Only a child folder has a subtree to skip. When the match is the parent itself, the
            // entry is inserted right after it.
            if (bm.flags == 2 && bm.id != parentId) {
               // Example: [F1(id 1, parent 0), b(id 2, parent 1), c(id 3, parent 0)] with isFolder
               // and parent 0. c is skipped as not a folder, F1 matches at 0, and b is inside F1,
               // so the result is 1. c stops the walk, and the new folder goes to index 2.
               for(int j = i + 1; j < bookmarks.size(); ++j) {
                  BookMark next = (BookMark)bookmarks.elementAt(j);
                  if (!isDescendantOf(bm.id, next)) {
                     return result;
                  }

                  result = j;
               }
            }
            break;
         }
      }

      return result;
   }

   private synchronized void saveFolder(String folderName) {
      // New folder: the name must not be blank and must not name an existing folder.
      if (folderName != null && folderName.trim().length() > 0) {
         int parentId = this.selectedFolder == null ? 0 : this.selectedFolder.id;
         // Only folders are compared, so a folder may share its name with a bookmark in the same
         // parent.
         if (findEntry(folderName, parentId, 2) >= 0) {
            this.showMessage(Strings.get("qtj_bookmark_folder") + Strings.get("qtj_already_existed"), false);
         } else {
            int insertPos = findInsertPosition(parentId, true);
            BookMark bm = new BookMark();
            bm.id = nextFreeId();
            bm.parentId =parentId;
            bm.name = folderName;
            bm.url = "";
            bm.flags = 2;
            // With insertPos -1 the folder goes to index 0, the top of the root.
            bookmarks.insertElementAt(bm, insertPos + 1);
            expandAncestors(bm);
            // The new folder is at insertPos + 1 itself, so that index is turned into a visible
            // row without searching.
            this.listView.selectIndex(this.listView.toVisibleIndex(insertPos + 1));
            this.mode = 0;
            this.screen.goBack();
            // false: no success message for folders; only storage errors are shown.
            this.persistBookmarks(false);
         }
      } else {
         StringBuffer sb = new StringBuffer(16);
         sb.append(Strings.get("qtj_bookmark_folder_name")).append(Strings.get("qtj_bookmark_input_name_url"));
         this.overlay = new AlertPanel(this.screen, sb.toString(), 1, BrowserMain.noticeId, true);
      }
   }

   /**
    * Returns the smallest id from 1 to size that no entry uses, or size + 1 if all of them are
    * used. Ids above size are skipped, because with size entries at least one of 1..size+1 is
    * free. Example: ids {1, 2, 5}, size 3, gives 3; ids {1, 2, 3} gives 4. Every stored id must be
    * at least 1, since id - 1 indexes used.
    */
   private static int nextFreeId() {
      int size;
      boolean[] used = new boolean[size = bookmarks.size()];

      BookMark bm;
      int id;
      for(int i = 0; i < size; ++i) {
         if ((id = (bm = (BookMark)bookmarks.elementAt(i)).id) <= size) {
            used[id - 1] = true;
         }
      }

      int nextId = size + 1;

      for(int k = 0; k < size; ++k) {
         if (!used[k]) {
            nextId = k + 1;
            break;
         }
      }

      return nextId;
   }

   /**
    * flags is 1 for a bookmark or 2 for a folder. A name clashes only with an entry of the same
    * kind under the same parent.
    */
   private static int findEntry(String name, int parentId, int flags) {
      int k = bookmarks.size();
      int foundIndex = -1;
      for(int i = 0; i < k; ++i) {
         BookMark bm;
         // name must not be null. The first match in list order wins.
         if ((bm = (BookMark)bookmarks.elementAt(i)).flags == flags && bm.parentId == parentId && name.equals(bm.name)) {
            foundIndex = i;
            break;
         }
      }

      return foundIndex;
   }

   /**
    * Checks the title first, then the username, then the password; sb is set to null only when all
    * three are filled. Example: title "Mail" with username "  " shows the username alert.
    * Duplicates are judged by title alone.
    */
   private synchronized void saveFormFill(int editIndex, String title, String username, String password) {
      StringBuffer sb = new StringBuffer(16);
      if (title == null || title.trim().length() <= 0) {
         sb.append(Strings.get("qtj_formfill_title"));
      } else if (username != null && username.trim().length() > 0) {
         if (password == null || password.trim().length() <= 0) {
            sb.append(Strings.get("qtj_formfill_password"));
         } else {
            sb = null;
         }
      } else {
         sb.append(Strings.get("qtj_formfill_username"));
      }

      if (sb != null) {
         sb.append(Strings.get("qtj_bookmark_input_name_url"));
         this.overlay = new AlertPanel(this.screen, sb.toString(), 1, BrowserMain.noticeId, true);
      } else if (editIndex == -1 && formFills.size() >= 50) {
         this.overlay = new AlertPanel(this.screen, Strings.get("qtj_formfill_full"), 1, BrowserMain.noticeId, true);
         this.mode = 0;
         this.screen.goBack();
      } else {
         // Title match used by the duplicate test below. The condition is the same as in
         // saveBookmark.
         this.foundIndex = indexOfName(title);
         if ((editIndex != -1 || this.foundIndex == -1) && (editIndex == -1 || this.foundIndex == -1 || this.foundIndex == editIndex)) {
            // A new array replaces the stored one, so arrays handed out earlier keep their old
            // values.
            String[] entry = new String[3];
            entry[0] = title;
            entry[1] = username;
            entry[2] = password;
            if (editIndex == -1) {
               formFills.addElement(entry);
            } else {
               formFills.setElementAt(entry, editIndex);
            }

            // The list mode is restored before saving. Any storage alert goes on this screen's own
            // overlay.
            this.mode = 0;
            this.persistFormFills();
            this.screen.goBack();
         } else {
            this.overlay = new AlertPanel(this.screen, Strings.get("qtj_formfill_already_exist"), 2, duplicateAlertId, true);
         }
      }

   }

   /**
    * saveEntries type 2 holds bookmarks. Status 0 is success, 3 is shown as storage full, and any
    * other value as a failure. The alert goes on whatever widget is current, because callers such
    * as saveBookmark have already called goBack. notify adds a success message only when the save
    * succeeded.
    */
   private synchronized void persistBookmarks(boolean notify) {
      // Stores the bookmarks' order and ids.
      int status = RecordCache.getDb1Instance().saveEntries(bookmarks, (byte) 2);
      BaseScreen s = this.screen.getCurrentWidget();
      if (s instanceof MessageScreen) {
         MessageScreen m = (MessageScreen)s;
         if (0 != status) {
            if (3 == status) {
               m.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_rms_full"), 1, BrowserMain.noticeId, true);
            } else {
               m.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_rms_fail"), 1, BrowserMain.noticeId, true);
            }
         } else if (notify) {
            m.showMessage(Strings.get("qtj_bookmark_save_success"), false);
         }

      }
   }

   /**
    * Same status handling for type 5, but the alert is always set on this screen's overlay.
    */
   private synchronized void persistFormFills() {
      int status = RecordCache.getDb1Instance().saveEntries(formFills, (byte)5);
      if (0 != status) {
         if (3 == status) {
            this.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_rms_full"), 1, BrowserMain.noticeId, true);
         } else {
            this.overlay = new AlertPanel(this.screen, Strings.get("qtj_bookmark_rms_fail"), 1, BrowserMain.noticeId, true);
         }
      }

   }

   /**
    * Loads type 2 only on first use. Later saves write this same Vector back.
    */
   private static void ensureBookmarksLoaded() {
      if (bookmarks == null) {
         bookmarks = RecordCache.getDb1Instance().getEntries((byte) 2);
      }
   }

   /**
    * Same lazy load for the form fills, record type 5.
    */
   public static void ensureFormFillsLoaded() {
      if (formFills == null) {
         formFills = RecordCache.getDb1Instance().getEntries((byte) 5);
      }
   }

   // Opens the options menu.
   protected final void activateSelection() {
      // A new menu is built on each call, but only list mode (0) adds items. Entry state 0 is
      // enabled, 1 marks the entries that open a submenu, and 2 is disabled.
      this.dialog = new PopupMenu(this.screen);
      switch(this.mode) {
         case 0:
            int size = 0;
            if (this.kind == 0) {
               size = bookmarks.size();
            } else if (this.kind == 1) {
               size = formFills.size();
            }

            int newState = 0;
            int itemState;
            int moveState;

            // Example: a single selected entry enables Open/Edit/Delete, but Move gets state 2
            // because there is nothing to reorder it against. With nothing selected, all entry
            // actions are disabled.
            if (size > 0 && this.listView.getSelectedRealIndex() >= 0) {
               itemState = 0;
               if (size > 1) {
                  moveState = 1;
               } else {
                  moveState = 2;
               }
            } else {
               // Entry actions and Move are both disabled.
               itemState = 2;
               moveState = 2;
            }

            BookMark bm;
            if (this.kind == 0) {
               // New opens a submenu.
               newState = 1;
               int openState = itemState;
               // A folder has no URL to open, so Open is disabled when a folder is selected.
               if (itemState == 0 && (bm = (BookMark)bookmarks.elementAt(this.listView.getSelectedRealIndex())).flags == 2) {
                  openState = 2;
               }
               this.dialog.addItem(new MenuEntry(Strings.get("qtj_mi_refer_to"), 38, this, openState));
            } else if (this.kind == 1) {
               this.dialog.addItem(new MenuEntry(Strings.get("qtj_game_ok"), 120, this, itemState));
            }

            this.dialog.addItem(new MenuEntry(Strings.get("qtj_mi_new"), 39, this, newState));
            this.dialog.addItem(new MenuEntry(Strings.get("qtj_mi_edit"), 41, this, itemState));
            this.dialog.addItem(new MenuEntry(Strings.get("qtj_mi_del"), 42, this, itemState));
            this.dialog.addItem(new MenuEntry(Strings.get("qtj_bookmark_move"), 84, this, moveState));
            this.dialog.layoutMenu();
         // Menus exist only in list mode; case 0 falls through to here after laying out its menu.
         default:
            break;
      }
   }

   /**
    * Id 39 gives the Bookmark (149) and Folder (150) choices under New. Id 84 gives the move
    * choices. Case 39 falls through to the break.
    */
   private PopupMenu createSubMenu(int subId) {
      PopupMenu submenu = new PopupMenu(this.screen, 1);
      switch(subId) {
         case 39:
            submenu.addItem(new MenuEntry(Strings.get("qtj_browser_bookmark"), 149, this, 0));
            submenu.addItem(new MenuEntry(Strings.get("qtj_bookmark_folder"), 150, this, 0));
         case 40:
         case 41:
         default:
            break;
         case 84:
            this.addMoveItems(submenu);
      }

      return submenu;
   }

   /**
    * Up and To top share one state, and Down and To bottom share the other, both taken from
    * canMoveUp/canMoveDown. Up and Down labels carry key hints. Move to folder is offered only for
    * bookmarks and is always enabled.
    */
   private void addMoveItems(PopupMenu submenu) {
      int sel;
      if ((sel = this.listView.getSelectedRealIndex()) < 0) {
         return;
      }

      byte upState = 0;
      byte dnState = 0;
      if (!this.canMoveUp()) {
         upState = 2;
      }

      if (!this.canMoveDown()) {
         dnState = 2;
      }

      String upText = MiscUtils.withKeyHint("qtj_bookmark_moveup", 80);
      submenu.addItem(new MenuEntry(upText, 80, this, upState));
      String dnText = MiscUtils.withKeyHint("qtj_bookmark_movedown", 81);
      submenu.addItem(new MenuEntry(dnText, 81, this, dnState));
      submenu.addItem(new MenuEntry(Strings.get("qtj_bookmark_moveto_top"), 82, this, upState));
      submenu.addItem(new MenuEntry(Strings.get("qtj_bookmark_moveto_bottom"), 83, this, dnState));
      if (this.kind == 0) {
         submenu.addItem(new MenuEntry(Strings.get("qtj_bookmark_move_to_folder"), 151, this, 0));
      }

   }

   /**
    * For bookmarks, walks back from the selection to find an earlier sibling, and stops at the
    * parent. Example: [F(id 1, parent 0), a(parent 1), b(parent 1)]: b finds a, so true; a reaches
    * F, whose id is its parent, so false.
    */
   private boolean canMoveUp() {
      int sel;
      if ((sel = this.listView.getSelectedRealIndex()) < 0) {
         return false;
      } else {
         boolean result = false;
         if (this.kind == 0) {
            BookMark cur = (BookMark)bookmarks.elementAt(sel);
            BookMark prev = null;

            for(int i = sel - 1; i >= 0; --i) {
               BookMark bm;
               if ((bm = (BookMark)bookmarks.elementAt(i)).parentId == cur.parentId) {
                  prev = bm;
                  break;
               }

               if (bm.id == cur.parentId) {
                  break;
               }
            }

            result = prev != null;
         } else if (this.kind == 1) {
            // Form fills: any entry after the first can move up.
            int flen = this.listView.toVisibleIndex(formFills.size());
            result = flen > 0 && sel > 0;
         }

         return result;
      }
   }

   /**
    * For bookmarks, true when any later entry has the same parent; entries of other folders in
    * between are skipped over.
    */
   private boolean canMoveDown() {
      int sel;
      if ((sel = this.listView.getSelectedRealIndex()) < 0) {
         return false;
      } else {
         boolean result = false;
         if (this.kind == 0) {
            BookMark cur = (BookMark)bookmarks.elementAt(sel);
            BookMark next = null;

            for(int i = sel + 1; i < bookmarks.size(); ++i) {
               BookMark bm;
               if ((bm = (BookMark)bookmarks.elementAt(i)).parentId == cur.parentId) {
                  next = bm;
                  break;
               }
            }

            result = next != null;
         } else if (this.kind == 1) {
            // Form fills: true unless the selection is at the last index.
            int flen = this.listView.toVisibleIndex(formFills.size());
            result = flen > 0 && sel < flen - 1;
         }

         return result;
      }
   }

   /**
    * Builds the move submenu as a standalone popup near the right edge, with its top one row below
    * the selected row.
    */
   private void showMoveMenu() {
      this.popup = new PopupMenu(this.screen);
      int sel = this.listView.getSelectedRealIndex();
      this.addMoveItems(this.popup);
      if (this.popup.getItemCount() > 0) {
         this.popup.layoutMenu();
         int x = ((Displayable)this.screen).getWidth() - this.popup.getWidth() - 20;

         int y;
         // Example: itemHeight 20, row height 18, sel 3, scroll offset 1 gives y = 20 + 3*18 = 74.
         // If the popup would reach past the footer, it is lifted to end just above it.
         if ((y = UiPainter.itemHeight + (sel - this.listView.getScrollOffset() + 1) * this.listView.itemHeight) + this.popup.getHeight() > this.screen.getClipRect().height - UiPainter.footerHeight) {
            y = this.screen.getClipRect().height - UiPainter.footerHeight - this.popup.getHeight();
         }

         this.popup.setPosition(x, y);
         this.screen.repaintBounds();
      }
   }

   /**
    * Dispatches numeric action ids that come from menu entries, soft keys and alerts; the base
    * class handles the id first.
    */
   public final void handleGameKey(int id, int param) {
      super.handleGameKey(id, param);
      BookMark bm;
      switch(id) {
         // Open: leaves this screen before opening the selected URL. The URL is passed to
         // MiscUtils.putCode only when openUrl reports success.
         case 38:
            if (bookmarks.size() > 0) {
               this.screen.goBack();
               bm = (BookMark)bookmarks.elementAt(this.listView.getSelectedRealIndex());
               if (this.host.openUrl(bm.url, false)) {
                  MiscUtils.putCode(MiscUtils.defaultFlags, (byte)2, bm.url);
               }
            }

            return;
         // New: a submenu for bookmarks; a blank form directly for form fills.
         case 39:
            if (this.kind == 0) {
               this.dialog.openSubMenu(this.createSubMenu(id), id);
            } else if (this.kind == 1) {
               this.startAddFormFill("", "", "");
            }

            return;
         // Back: leaving the folder chooser restores the saved mode, and leaving a form returns to
         // the list.
         case 40:
            this.screen.goBack();
            if (this.mode == 4) {
               this.folderList = null;
               this.mode = this.savedMode;
            } else if (this.mode != 0) {
               this.mode = 0;
            }

            return;
         // Edit: a bookmark opens the mode 1 form with editIndex set, and fieldCount then hides
         // the folder row. A folder instead opens a rename text box while mode stays 0 and
         // focusIndex is 0; commandAction handles that through its last branch. Type 0 is
         // TextField.ANY.
         case 41:
            if (this.kind == 0) {
               bm = (BookMark)bookmarks.elementAt(this.listView.getSelectedRealIndex());
               this.focusIndex = 0;
               this.editIndex = this.listView.getSelectedRealIndex();
               if (bm.flags == 1) {
                  this.urlText = bm.url;
                  this.nameText = bm.name;
                  this.mode = 1;
                  this.layoutComponents();
               } else {
                  this.showTextBox(Strings.get("qtj_bookmark_folder_name"), bm.name, 256, 0);
               }

               return;
            }

            // null fields of a stored entry leave the previous buffer values in place.
            if (this.kind == 1) {
               String[] entry = (String[])formFills.elementAt(this.listView.getSelectedRealIndex());
               String userTitle = entry[0];
               String userName = entry[1];
               String userPassword = entry[2];
               if (userTitle != null) {
                  this.titleText = userTitle;
               }

               if (userName != null) {
                  this.usernameText = userName;
               }

               if (userPassword != null) {
                  this.passwordText = userPassword;
               }

               this.mode = 3;
               this.focusIndex = 0;
               this.editIndex = this.listView.getSelectedRealIndex();
               this.layoutComponents();
               return;
            }
            break;
         // Delete only asks for confirmation here; the entry is removed when the alert is
         // confirmed (98). The warning text differs for folders.
         case 42:
            String warning;
            if (this.kind == 0) {
               if (this.listView.getSelectedRealIndex() >= 0 && bookmarks.size() > 0) {
                  BookMark bmdel = (BookMark) bookmarks.elementAt(this.listView.getSelectedRealIndex());
                  warning = "qtj_bookmark_del_alert";
                  if (bmdel.flags == 2) {
                     warning = "qtj_bookmark_folder_del_alert";
                  }

                  this.overlay = new AlertPanel(this.screen, Strings.get(warning), 2, deleteConfirmId, true);
               }

               return;
            }

            if (this.kind == 1) {
               if (this.listView.getSelectedRealIndex() >= 0 && formFills.size() > 0) {
                  warning = "qtj_formfill_del_alert";
                  this.overlay = new AlertPanel(this.screen, Strings.get(warning), 2, deleteConfirmId, true);
               }

               return;
            }
            break;
         case 80:
            // The menu passes qqShortcuts, so a tip appears only for menu moves made while qqShortcuts
            // is on. The '2' and '8' shortcuts pass false.
            this.moveUp(AppConfig.qqShortcuts);
            return;
         case 81:
            this.moveDown(AppConfig.qqShortcuts);
            return;
         // Saves only when the list reports that the entry actually moved.
         case 82:
            if (this.listView.moveToTop()) {
               if (this.kind == 0) {
                  this.persistBookmarks(false);
               } else if (this.kind == 1) {
                  this.persistFormFills();
               }
            }

            return;
         case 83:
            if (this.listView.moveToBottom()) {
               if (this.kind == 0) {
                  this.persistBookmarks(false);
               } else if (this.kind == 1) {
                  this.persistFormFills();
               }
            }

            return;
         case 84:
            this.dialog.openSubMenu(this.createSubMenu(id), id);
            return;
         case 85:
            // Save
            if (this.mode == 1) {
               // Save dispatches by form mode; list and chooser modes fall through to the break.
               this.saveBookmark(this.editIndex, this.nameText, this.urlText);
               return;
            }

            if (this.mode == 3) {
               this.saveFormFill(this.editIndex, this.titleText, this.usernameText, this.passwordText);
               return;
            }

            if (this.mode == 2) {
               this.saveFolder(this.folderNameText);
               return;
            }
            break;
         case 87:
            // Options
            this.activateSelection();
            return;
         // Confirmation: the alert's id tells which action the user accepted.
         case 98:
            // Delete confirmed
            if (this.overlay.getId() == deleteConfirmId) {
               // The list widget removes the selected entry; the matching store is then saved
               // without a message.
               this.listView.deleteSelected();
               if (this.kind == 0) {
                  this.persistBookmarks(false);
               } else if (this.kind == 1) {
                  this.persistFormFills();
               }
               this.overlay = null;
               // Duplicate name alert
            } else if (this.overlay.getId() == duplicateAlertId) {
               // Duplicate confirmed: the clashing entry takes the form's name and URL. If no
               // clash index was kept, the selected entry is used instead.
               if (this.kind == 0) {
                  if (this.foundIndex == -1) {
                     this.foundIndex = this.listView.getSelectedRealIndex();
                  }

                  BookMark entry = (BookMark)bookmarks.elementAt(this.foundIndex);
                  entry.name = this.nameText;
                  entry.url = this.urlText;
                  // As for form fills, an edit that clashed with another name leaves its data in
                  // the clashing entry, and the edited one is removed.
                  if (this.editIndex >= 0) {
                     bookmarks.removeElementAt(this.editIndex);
                     this.listView.selectIndex(this.listView.toVisibleIndex(bookmarks.indexOf(entry)));
                  }
                  this.mode = 0;
                  this.persistBookmarks(true);
                  this.screen.goBack();
               } else if (this.kind == 1) {
                  String[] entry2 = new String[3];
                  entry2[0] = this.titleText;
                  entry2[1] = this.usernameText;
                  entry2[2] = this.passwordText;
                  if (this.foundIndex == -1) {
                     this.foundIndex = this.listView.getSelectedRealIndex();
                  }

                  // The clashing entry gets the new values. If an existing entry was being edited,
                  // it is then removed, so the two merge into one.
                  formFills.setElementAt(entry2, this.foundIndex);
                  if (this.editIndex >= 0) {
                     formFills.removeElementAt(this.editIndex);
                  }

                  this.mode = 0;
                  this.persistFormFills();
                  this.screen.goBack();
               }

               this.overlay = null;
            } else if (this.overlay.getId() == BrowserMain.noticeId) {
               this.overlay = null;
            }

            this.screen.repaintBounds();
            return;
            // Alert cancelled
         case 99:
            this.overlay = null;
            this.screen.repaintBounds();
            return;
         // Select key: OK in the chooser, expand or collapse for a folder, open for a bookmark,
         // fill for a form fill.
         case 114:
            if (this.mode == 4) {
               this.handleGameKey(158, -1);
               return;
            }

            if (this.kind == 0) {
               if ((bm = (BookMark)bookmarks.elementAt(this.listView.getSelectedRealIndex())).flags == 2) {
                  // Toggling expanded opens or closes the folder. The visible row count changes, so
                  // the scroll position is clamped again.
                  bm.expanded = !bm.expanded;
                  this.listView.clampScroll();
                  this.screen.repaintBounds();
                  return;
               }

               this.handleGameKey(38, -1);
               return;
            }

            if (this.kind == 1) {
               this.handleGameKey(120, -1);
               return;
            }
            break;
         // Passes the selected username and password to the page. On success the screen closes;
         // otherwise an alert is shown.
         case 120:
            // Fill in the page's login form
            if (formFills.size() > 0) {
               String[] entry = (String[])formFills.elementAt(this.listView.getSelectedRealIndex());
               if (this.host.fillForm(entry[1], entry[2])) {
                  this.screen.goBack();
               } else {
                  this.overlay = new AlertPanel(this.screen, Strings.get("qtj_formfill_no_userinfo_input"), 1, BrowserMain.noticeId, true);
               }
            }

            return;
         // Opens a HistoryScreen with this screen passed in; choose sets the name and URL buffers.
         case 142:
            if (this.kind == 0) {
               HistoryScreen historyUi = new HistoryScreen(this.host, 1, (byte)2, this);
               historyUi.show();
               return;
            }
            break;
         case 149:
            this.startAddBookmark("", "http://");
            return;
         // New-folder form: mode 2 with a blank name and the root selected.
         case 150:
            this.mode = 2;
            this.focusIndex = 0;
            this.editIndex = -1;
            this.selectedFolder = null;
            this.folderNameText = "";
            this.layoutComponents();
            return;
         // Move to folder: openFolderChooser leaves out the entry and its subtree, so a folder
         // cannot be moved into itself.
         case 151:
            this.editIndex = this.listView.getSelectedRealIndex();
            this.openFolderChooser((BookMark)bookmarks.elementAt(this.editIndex));
            return;
         case 158:
            int sel;
            // Row 0, or an empty choice list, stands for the root.
            if ((sel = this.folderList.getSelectedRealIndex()) == 0 || folderChoices.size() <= 0) {
               this.selectedFolder = null;
            } else {
               this.selectedFolder = (BookMark)folderChoices.elementAt(sel);
            }

            // An existing entry is moved to the chosen folder.
            if (this.editIndex >= 0) {
               BookMark entry = (BookMark)bookmarks.elementAt(this.editIndex);
               int targetParentId = this.selectedFolder == null ? 0 : this.selectedFolder.id;
               if (entry.parentId != targetParentId) {
                  // A clash with the same name and kind in the target folder stops the move and
                  // shows a message.
                  if (findEntry(entry.name, targetParentId, entry.flags) >= 0) {
                     String label = entry.flags == 1 ? Strings.get("qtj_browser_bookmark") : Strings.get("qtj_bookmark_folder");
                     this.showMessage(label + Strings.get("qtj_already_existed"), false);
                  } else {
                     // The position is computed while entry.parentId still names the old parent, so
                     // the entry itself never counts as a child of the target.
                     int insertPos = findInsertPosition(targetParentId, entry.flags == 2);
                     // The entry is moved in the list before its parent id changes, as the comment
                     // above requires.
                     this.listView.moveItem(this.editIndex, insertPos + 1);
                     entry.parentId = targetParentId;
                     expandAncestors(entry);
                     this.listView.selectIndex(this.listView.toVisibleIndex(bookmarks.indexOf(entry)));
                     this.persistBookmarks(false);
                  }
               }
            }

            // For a form (editIndex -1), only selectedFolder has changed; the form reappears in
            // its saved mode.
            this.mode = this.savedMode;
            this.folderList = null;
            this.screen.goBack();
      }

   }

   /**
    * Saves after a successful move. The tip is shown only when allowAuto is set and the shortcuts
    * are on.
    */
   private void moveUp(boolean allowAuto) {
      if (this.listView.moveItemUp()) {
         if (this.kind == 0) {
            this.persistBookmarks(false);
         } else if (this.kind == 1) {
            this.persistFormFills();
         }

         if (allowAuto && AppConfig.qqShortcuts) {
            UiPainter.updateTip((byte)22, 1);
         }
      }

   }

   /**
    * Unlike moveUp, only allowAuto is checked; since the menu passes qqShortcuts, the outcome is
    * the same.
    */
   private void moveDown(boolean allowAuto) {
      if (this.listView.moveItemDown()) {
         if (this.kind == 0) {
            this.persistBookmarks(false);
         } else if (this.kind == 1) {
            this.persistFormFills();
         }

         if (allowAuto) {
            UiPainter.updateTip((byte)23, 1);
         }
      }

   }

   // Whether node lies somewhere below the entry with id ancestorId.
   public static boolean isDescendantOf(int ancestorId, BookMark node) {
      boolean found = false;

      int current = node.parentId;
      while (current != ancestorId) {
         int k;
         for (k = 0; k < bookmarks.size(); ++k) {
            BookMark bm;
            if ((bm = (BookMark) bookmarks.elementAt(k)).id == current) {
               current = bm.parentId;
               break;
            }
         }

         if (k == bookmarks.size()) {
            return found;
         }
      }

      found = true;
      return found;
   }

   /**
    * Walks up from node's parent until it reaches the root id 0. It returns true at the first
    * ancestor whose expanded flag is false.
    */
   public static boolean hasCollapsedAncestor(BookMark node) {
      int parent = node.parentId;

      // The root (id 0) has no expanded flag of its own, so top-level entries are never hidden by
      // it.
      while(parent > 0) {
         for(int i = 0; i < bookmarks.size(); ++i) {
            BookMark bm;
            if ((bm = (BookMark)bookmarks.elementAt(i)).id == parent) {
               if (!bm.expanded) {
                  return true;
               }

               parent = bm.parentId;
               break;
            }
         }
      }

      return false;
   }

   /**
    * In forms, only event type 260 is used. A tap on a row moves focus there and opens its editor.
    * Rows at or past fieldCount are ignored; example: editing a bookmark has 2 fields, so a tap on
    * the folder row (2) does nothing.
    */
   protected final void onPointerAction(MessageEvent event) {
      if (this.mode == 0) {
         this.listView.handlePointer(event);
      } else if (this.mode == 4) {
         this.folderList.handlePointer(event);
      } else {
         int evtType = event.getEventType();
         if (260 == evtType) {
            int maxFields = this.fieldCount();
            int newFocus = -1;
            if (this.nameRect.contains(event.wParam, event.lParam)) {
               newFocus = 0;
            } else if (this.addressRect.contains(event.wParam, event.lParam)) {
               newFocus = 1;
            } else if (this.folderRect.contains(event.wParam, event.lParam)) {
               newFocus = 2;
            }

            if (newFocus >= 0 && newFocus < maxFields) {
               this.focusIndex = newFocus;
               this.openFieldEditor();
            }
         }
      }

   }

   // Opens the folder chooser.
   private void openFolderChooser(BookMark exclude) {
      // The root placeholder has id 0, matching the parent id of top-level entries, and is
      // never added to bookmarks.
      this.folderChoices = new Vector();
      BookMark root = new BookMark();
      root.flags = 2;
      root.id = 0;
      root.name = Strings.get("qtj_bookmark_root_folder");
      this.folderChoices.addElement(root);
      // The folder that now holds exclude, so that the chooser opens on it.
      BookMark currentFolder = null;

      // Every folder except exclude and its subtree goes into the choice list.
      BookMark bm;
      for(int i = 0; i < bookmarks.size(); ++i) {
         if ((bm = (BookMark)bookmarks.elementAt(i)).flags == 2 && (exclude == null || exclude != bm && !isDescendantOf(exclude.id, bm))) {
            if (exclude != null && exclude.parentId == bm.id) {
               currentFolder = bm;
            }

            this.folderChoices.addElement(bm);
         }
      }

      // Preselects the moved entry's current folder, otherwise the form's chosen folder. If it is
      // not found (an entry at the root leaves currentFolder null, so indexOf gives -1), the root
      // row 0 is used.
      int idx = 0;
      if (exclude != null) {
         idx = this.folderChoices.indexOf(currentFolder);
      } else if (this.selectedFolder != null) {
         idx = this.folderChoices.indexOf(this.selectedFolder);
      }

      if (idx < 0) {
         idx = 0;
      }

      this.folderList = new BaseList(this.folderChoices, this, (String)null, true, true);
      Rect rect = new Rect(0, UiPainter.itemHeight, this.bounds.width, this.bounds.height - UiPainter.footerHeight - UiPainter.itemHeight);
      this.folderList.layout(rect);
      this.folderList.selectIndex(idx);
      // The mode is saved before switching to 4: from the list (151) it is 0, from a form it is 1
      // or 2. Back and OK restore it.
      this.savedMode = this.mode;
      this.mode = 4;
      this.layoutComponents();
   }

   /**
    * The text box replaces this screen until OK or Back in commandAction calls goBack. Paste
    * appears only when the clipboard has items.
    */
   private void showTextBox(String title, String text, int maxSize, int type) {
      TextBox textBox = new TextBox(title, text, maxSize, type);
      textBox.addCommand(this.okCommand);
      textBox.addCommand(this.backCommand);
      if (ClipboardMenu.getInstance().hasItems()) {
         textBox.addCommand(this.pasteCommand);
      }

      textBox.setCommandListener(this);
      this.screen.showDisplayable(textBox, true);
   }

   // Commands of the text box
   public final void commandAction(Command cmd, Displayable dis) {
      if (dis instanceof TextBox) {
         TextBox tb = (TextBox)dis;
         // OK
         if (cmd.equals(this.okCommand)) {
            String content = tb.getString();
            // Row 0 holds the name, the title or the folder name by form mode. In list mode it is
            // the folder rename started by Edit (41).
            if (this.focusIndex == 0) {
               // Keeps the typed value.
               if (this.mode == 1) {
                  this.nameText = content;
               } else if (this.mode == 3) {
                  this.titleText = content;
               } else if (this.mode == 2) {
                  this.folderNameText = content;
               } else {
                  // A blank rename returns before goBack, so the text box stays open.
                  if (content == null || content.trim().length() <= 0) {
                     return;
                  }

                  BookMark bm = (BookMark)bookmarks.elementAt(this.editIndex);
                  int existing;
                  // The same name is allowed when the match is the folder itself.
                  if ((existing = findEntry(content, bm.parentId, 2)) >= 0 && existing != this.editIndex) {
                     this.showMessage(Strings.get("qtj_bookmark_folder") + Strings.get("qtj_already_existed"), false);
                  } else {
                     bm.name = content;
                     this.persistBookmarks(false);
                  }
               }
            } else if (this.focusIndex == 1) {
               if (this.mode == 1) {
                  this.urlText = content;
               } else if (this.mode == 3) {
                  this.usernameText = content;
               }
            } else if (this.focusIndex == 2 && tb.getString().length() > 0) {
               this.passwordText = content;
            }

            this.screen.goBack();
         } else if (cmd.equals(this.backCommand)) {
            this.screen.goBack();
         } else if (cmd.equals(this.pasteCommand)) {
            ClipboardMenu clipboardMenu = ClipboardMenu.getInstance();
            // Hands the text box to the shared clipboard menu, which pastes into it.
            clipboardMenu.show(tb, this.host);
         }
      }

   }

   /**
    * Returns the shared Vector itself, so changes made through it affect this screen and are saved
    * with the next persist.
    */
   public static Vector getItems() {
      ensureBookmarksLoaded();
      return bookmarks;
   }

   /**
    * Modes 0 and 4 draw a title row and a list (the folder list in mode 4). Modes 1 to 3 draw up
    * to three labelled rows, scrolled to the focused row, and then the title row on top.
    */
   protected final void renderContent(Graphics g) {
      String title;
      int yOff;
      int lineHeight;
      String fieldText;
      switch(this.mode) {
         case 0:
         case 4:
            g.setColor(DeviceUtil.palette[0]);
            g.fillRect(0, 0, this.bounds.width, this.bounds.height);
            title = null;
            BaseList list = this.listView;
            if (this.mode == 4) {
               title = Strings.get("qtj_bookmark_choose_folder");
               list = this.folderList;
            } else if (this.kind == 0) {
               title = Strings.get("qtj_browser_bookmark");
            } else if (this.kind == 1) {
               title = Strings.get("qtj_formfill");
            }

            UiPainter.drawListItem(title, 0, 0, this.bounds.width, UiPainter.alignCenter, g);
            list.paint(g);
            break;
         case 1:
         case 2:
         case 3:
            g.setColor(DeviceUtil.palette[0]);
            g.fillRect(0, 0, this.bounds.width, this.bounds.height);
            int viewHeight = this.bounds.height - UiPainter.itemHeight - UiPainter.footerHeight;
            int lineHeightBase = DeviceUtil.getFont().getHeight();
            lineHeight = lineHeightBase + 2;
            int rowHeight = 4;
            int labelHeightEstimate = lineHeight * 2 + rowHeight + 8;
            int totalHeight = labelHeightEstimate * this.fieldCount();
            int desiredOffset = labelHeightEstimate * this.focusIndex;
            // Each row is 2*lineHeight+12 high. Example: lineHeight 18 gives rows of 48 and a
            // total of 144 for 3 fields. With viewHeight 100, focus 0 scrolls by 0, and focus 1 or
            // 2 would run past the end, so it is clamped to 144-100 = 44.
            int scrollOffset = desiredOffset + viewHeight > totalHeight ? totalHeight - viewHeight : desiredOffset;
            if (scrollOffset < 0) {
               scrollOffset = 0;
            }

            // Shifts the fields up by the scroll offset. The shift is undone before the title is
            // drawn, so the title row stays fixed.
            g.translate(0, -scrollOffset);
            g.setFont(DeviceUtil.getFont());
            String label = null;
            fieldText = null;
            if (this.mode == 1) {
               label = Strings.get("qtj_bookmark_name");
               fieldText = this.nameText;
            } else if (this.mode == 3) {
               label = Strings.get("qtj_formfill_title");
               fieldText = this.titleText;
            } else if (this.mode == 2) {
               label = Strings.get("qtj_bookmark_folder_name");
               fieldText = this.folderNameText;
            }

            yOff = UiPainter.itemHeight;
            g.setColor(DeviceUtil.palette[1]);
            DeviceUtil.drawText(label, 6, yOff, 20, g);
            yOff += lineHeight + rowHeight;
            int fieldWidth = this.bounds.width - 8 - 10;
            UiPainter.drawTextField(fieldText, (String)null, DeviceUtil.getFont(), 6, yOff, fieldWidth, lineHeight, fieldText.length(), false, false, true, false, g);
            if (this.focusIndex == 0) {
               UiPainter.drawFrame(6, yOff, fieldWidth, lineHeight, g);
            }

            yOff += lineHeight + 8;
            if (this.mode == 1) {
               label = Strings.get("qtj_bookmark_address");
               fieldText = this.urlText;
            } else if (this.mode == 3) {
               label = Strings.get("qtj_formfill_username");
               fieldText = this.usernameText;
            } else if (this.mode == 2) {
               label = Strings.get("qtj_bookmark_folder");
               fieldText = this.selectedFolder == null ? Strings.get("qtj_bookmark_root_folder") : this.selectedFolder.name;
            }

            g.setColor(DeviceUtil.palette[1]);
            DeviceUtil.drawText(label, 6, yOff, 20, g);
            yOff += lineHeight + rowHeight;
            // In the folder form the second row is a dropdown naming the parent folder, not a text
            // field.
            if (this.mode == 2) {
               UiPainter.drawDropdown(fieldText, this.focusIndex == 1, 6, yOff, fieldWidth, lineHeight, AppConfig.fontSize, g);
            } else {
               UiPainter.drawTextField(fieldText, (String)null, DeviceUtil.getFont(), 6, yOff, fieldWidth, lineHeight, fieldText.length(), false, false, true, false, g);
               if (this.focusIndex == 1) {
                  UiPainter.drawFrame(6, yOff, fieldWidth, lineHeight, g);
               }
            }

            yOff += lineHeight + 8;
            g.setColor(DeviceUtil.palette[1]);
            // The third row is the folder dropdown for a new bookmark, or the masked password for
            // a form fill; the folder form has no third row.
            if (this.mode == 1 && this.editIndex < 0) {
               DeviceUtil.drawText(label = Strings.get("qtj_bookmark_folder"), 6, yOff, 20, g);
               fieldText = this.selectedFolder == null ? Strings.get("qtj_bookmark_root_folder") : this.selectedFolder.name;
               // The dropdown is placed one label line plus the row gap below the label, without
               // advancing yOff.
               UiPainter.drawDropdown(fieldText, this.focusIndex == 2, 6, yOff + lineHeight + rowHeight, fieldWidth, lineHeight, AppConfig.fontSize, g);
            } else if (this.mode == 3) {
               DeviceUtil.drawText(label = Strings.get("qtj_formfill_password"), 6, yOff, 20, g);
               yOff += lineHeight + rowHeight;
               // Each character becomes '*', so the length shows but not the text.
               StringBuffer masked = new StringBuffer(this.passwordText);

               for(int i = 0; i < this.passwordText.length(); ++i) {
                  masked.setCharAt(i, '*');
               }

               UiPainter.drawTextField(masked.toString(), (String)null, DeviceUtil.getFont(), 6, yOff, fieldWidth, lineHeight, this.passwordText.length(), false, false, true, false, g);
               if (this.focusIndex == 2) {
                  UiPainter.drawFrame(6, yOff, fieldWidth, lineHeight, g);
               }
            }

            g.translate(0, scrollOffset);
            title = null;
            // The title is chosen by new versus edit. Editing a folder uses a text box, so mode 2
            // has only the "add" title.
            if (this.editIndex < 0) {
               if (this.mode == 1) {
                  title = Strings.get("qtj_browser_save_as_bookmark");
               } else if (this.mode == 3) {
                  title = Strings.get("qtj_formfill_userinfo_save");
               } else if (this.mode == 2) {
                  title = Strings.get("qtj_bookmark_add_folder");
               }
            } else if (this.editIndex >= 0) {
               if (this.mode == 1) {
                  title = Strings.get("qtj_bookmark_edit_bookmark");
               } else if (this.mode == 3) {
                  title = Strings.get("qtj_formfill_userinfo_edit");
               }
            }

            UiPainter.drawListItem(title, 0, 0, this.bounds.width, UiPainter.alignCenter, g);
            // Scroll thumb sized by the whole form height against the visible height below the
            // title row.
            UiPainter.drawScrollThumb(scrollOffset, totalHeight, this.bounds.width, this.bounds.y + UiPainter.itemHeight, viewHeight, g);
      }

   }

   /**
    * Picks the soft keys from the current state. An open alert gives OK (98), plus Cancel (99) for
    * alert modes other than 1 and 3. The list gives Menu/Back, replaced by Choose/Cancel while a
    * menu or popup is open. The chooser gives OK (158)/Back, and forms give Save or Import with
    * Back.
    */
   protected final void updateState() {
      if (this.overlay != null) {
         this.leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
         int type;
         if ((type = this.overlay.getMode()) != 1 && type != 3) {
            this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
         } else {
            this.rightSoftKey = null;
         }

      } else if (this.mode == 0) {
         this.leftSoftKey = new MenuEntry(Strings.get("qtj_mi_menu"), 87, this, 0);
         this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 40, this, 0);
         if (this.dialog != null) {
            this.leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 89, this, 0);
            this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 88, this, 0);
         } else if (this.popup != null) {
            this.leftSoftKey = new MenuEntry(Strings.get("qtj_mi_choose"), 90, this, 0);
            this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_cancel"), 91, this, 0);
         }

      } else if (this.mode == 4) {
         this.leftSoftKey = new MenuEntry(Strings.get("qtj_game_ok"), 158, this, 0);
         this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 40, this, 0);
      } else {
         // Import from history
         if (this.mode == 1 && ("".equals(this.nameText) || "http://".equals(this.urlText) || "".equals(this.urlText)) && HistoryScreen.getHistory() != null && !HistoryScreen.getHistory().isEmpty()) {
            this.leftSoftKey = new MenuEntry(Strings.get("qtj_import_bookmark"), 142, this, 0);
         } else {
            this.leftSoftKey = new MenuEntry(Strings.get("qtj_mi_save"), 85, this, 0);
         }

         this.rightSoftKey = new MenuEntry(Strings.get("qtj_game_back"), 40, this, 0);
      }
   }

   /**
    * Handles only event type 257. In the list, the clear key deletes, '2' and '8' move the entry
    * when the shortcuts are on, key code 144 opens the move popup, and other keys go to the list.
    * In forms, lParam 1 and 6 move focus with wrap-around and 8 opens the editor.
    */
   protected final void onKeyAction(MessageEvent event) {
      if (event.getEventType() == 257) {
         switch(this.mode) {
            case 0:
               if (this.screen.isClearKey(event.wParam)) {
                  this.handleGameKey(42, -1);
                  return;
               }

               // Move up
               if (AppConfig.qqShortcuts && event.wParam == '2') {
                  if (this.canMoveUp()) {
                     this.moveUp(false);
                     this.screen.repaintBounds();
                  }
                  return;
               }
               // Move down
               if (AppConfig.qqShortcuts && event.wParam == '8') {
                  if (this.canMoveDown()) {
                     this.moveDown(false);
                     this.screen.repaintBounds();
                  }
                  return;
               }

               int code = DeviceUtil.lookupKeyCode(event.wParam);
               if (code != 144) {
                  this.listView.handleKey(event);
               } else if (this.popup == null) {
                  this.showMoveMenu();
               }

               return;
            case 1:
            case 2:
            case 3:
               int maxFields = this.fieldCount();
               switch(event.lParam) {
                  case 1:
                     // Adding maxFields - 1 keeps the value non-negative. Example: 3 fields with
                     // focus 0 gives (0+2)%3 = 2, the last row.
                     this.focusIndex = (this.focusIndex + maxFields - 1) % maxFields;
                     this.screen.repaintBounds();
                     return;
                  case 6:
                     this.focusIndex = (this.focusIndex + 1) % maxFields;
                     this.screen.repaintBounds();
                     return;
                  case 8:
                     // Opening the editor falls through to return.
                     this.openFieldEditor();
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  default:
                     return;
               }
            case 4:
               // The chooser forwards keys to its list and then falls through to the break.
               this.folderList.handleKey(event);
         default:
            break;
         }

      }
   }

   /**
    * Three rows for a new bookmark (name, address, folder) and for a form fill (title, username,
    * password). Two for the folder form and for a bookmark edit, whose folder is changed with Move
    * to folder instead.
    */
   private int fieldCount() {
      byte maxFields = 3;
      if (this.mode == 2 || this.mode == 1 && this.editIndex >= 0) {
         maxFields = 2;
      }

      return maxFields;
   }

   // Opens the editor of the focused field.
   private void openFieldEditor() {
      if (this.focusIndex == 0) {
         if (this.mode == 1) {
            this.showTextBox(Strings.get("qtj_bookmark_name"), this.nameText, 256, TextField.ANY);
         } else if (this.mode == 3) {
            this.showTextBox(Strings.get("qtj_formfill_title"), this.titleText, 256, TextField.ANY);
         } else if (this.mode == 2) {
            this.showTextBox(Strings.get("qtj_bookmark_folder_name"), this.folderNameText, 256, TextField.ANY);
         }
      } else if (this.focusIndex == 1) {
         if (this.mode == 1) {
            this.showTextBox(Strings.get("qtj_bookmark_address"), this.urlText, 1024, TextField.URL);
         } else if (this.mode == 3) {
            this.showTextBox(Strings.get("qtj_formfill_username"), this.usernameText, 256, TextField.ANY);
         } else if (this.mode == 2) {
            this.openFolderChooser((BookMark)null);
         }
      } else if (this.focusIndex == 2) {
         if (this.mode == 1) {
            this.openFolderChooser((BookMark)null);
         } else if (this.mode == 3) {
            this.showTextBox(Strings.get("qtj_formfill_password"), "", 256, TextField.PASSWORD | TextField.ANY);
         }
      }

   }

   // Other commands
   protected final void onCommand(int commandId) {
      // Command 144 opens the move popup only in list mode and only when no popup is already
      // shown.
      if (this.mode == 0 && commandId == 144 && this.popup == null) {
         this.showMoveMenu();
      }

   }

   /**
    * Empties the shared list in place, so open list views see the change, then writes the empty
    * list to type 2.
    */
   public static void clearBookmarks() {
      ensureBookmarksLoaded();
      bookmarks.removeAllElements();
      RecordCache.getDb1Instance().saveEntries(bookmarks, (byte)2);
   }

   /**
    * Copies the entry references into a BookmarkList and encodes it with JceStream. Returns null
    * if encoding throws.
    */
   public static byte[] serializeBookmarks() {
      ensureBookmarksLoaded();
      BookmarkList list = new BookmarkList();

      for(int i = 0; i < bookmarks.size(); ++i) {
         BookMark bm = (BookMark)bookmarks.elementAt(i);
         list.bookmarks.addElement(bm);
      }

      byte[] data = null;
      try {
         JceStream stream = new JceStream();
         list.writeTo(stream);
         data = stream.toByteArray();
      } catch (Exception e) {
         ;
      }

      return data;
   }

   /**
    * Empties the shared form fills in place and writes the empty list to type 5.
    */
   public static void clearFormFills() {
      ensureFormFillsLoaded();
      formFills.removeAllElements();
      RecordCache.getDb1Instance().saveEntries(formFills, (byte)5);
   }

   /**
    * Sets the bookmark form's name and URL buffers; the next paint and updateState read them.
    */
   public final void choose(String name, String url) {
      this.urlText = url;
      this.nameText = name;
   }
}
