package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks through which a file browser view is driven: items addressed by index or name, labels,
 * icons, dialogs and show, hide and resume notifications.
 */
public interface BrowserListener {
   void fetchInBackground(String source, String target);

   boolean offerFormFill();

   boolean askSaveLogin(String name, String path);

   void onLoadEvent(int index, Vector items);

   void startSelection();

   void showDownloadResult(int index, String label);

   void exitSelection();

   void showSearch();

   void showSystemInfo();

   void focusAbove();

   void openFileBrowser();

   void setBanner(int index, String icon);

   void repaint();

   void editInTextBox(String name, String path, boolean flag, String type, int index);

   void showMessage(String key, boolean enabled);

   void showNotice(String key, int value);

   void removeItem(String name);

   void addItem(String name);

   void showCallDialog(String name);

   boolean openUrl(String url);

   void showError(int index, String label);

   void scrollToTop();

   void addHistory(String oldName, String newName);

   void showDialog(String title, String text, String action, Hashtable params);

   void markDirty(int x, int y, int width, int height);
}
