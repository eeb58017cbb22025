package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks through which a page controller drives the browser tab that shows its page: repaints,
 * load progress, messages, notices, the banner, dialogs and the focus leaving the page.
 */
public interface BrowserListener {
   void fetchInBackground(String title, String url);

   boolean offerFormFill();

   boolean askSaveLogin(String user, String password);

   void onLoadEvent(int event, Vector items);

   void startSelection();

   void showDownloadResult(int status, String fileName);

   void exitSelection();

   void showSearch();

   void showSystemInfo();

   void focusAbove();

   void openFileBrowser();

   void setBanner(int type, String text);

   void repaint();

   void editInTextBox(String title, String content, boolean isPasswordField, String format, int maxLength);

   void showMessage(String message, boolean locked);

   void showNotice(String message, int code);

   void removeItem(String name);

   void addItem(String name);

   void showCallDialog(String url);

   boolean openUrl(String url);

   void showError(int code, String message);

   void scrollToTop();

   void addHistory(String title, String url);

   void showDialog(String title, String url, String size, Hashtable headers);

   void markDirty(int x, int y, int width, int height);
}
