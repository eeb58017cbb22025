/*
 * Keeps a persisted list of clipboard texts and shows it as an MIDP list from which the user
 * pastes, edits, deletes, searches or shares an entry. The singleton loads its entries from
 * RecordCache slot 3 when it is constructed, and each change to the vector is written back through
 * saveItems. show records the paste target and callback and builds the list; commandAction then
 * dispatches on the identity of the pressed Command, so the Command fields must be the same
 * objects attached to the visible screen. paste writes into the target, and dismiss drops the
 * target and list before going back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ClipboardMenu implements CommandListener {
    /**
     * Created eagerly, so the constructor, and with it the record load, runs when the class is
     * initialised.
     */
    private static ClipboardMenu instance = new ClipboardMenu();
    private AppContext screenManager;
    /**
     * Entry texts, newest at index 0; list rows use the same indices, which the delete and edit
     * paths rely on to stay aligned.
     */
    private Vector items;
    private List listView;
    /**
     * Paste target passed to show; when null the list offers Share instead of OK.
     */
    private Object targetField;
    private BrowserMain callback;
    private Command backCommand;
    private Command okCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;
    private Command backEditCommand;
    private Command okEditCommand;
    private Command shareCommand;
    private Command cancelCommand;
    private Command okClearCommand;
    private Command searchCommand;
    /**
     * Index of the entry open in the edit box, set by the edit command and read back when that
     * box's OK is pressed.
     */
    private int editIndex;
    /**
     * Number of leading characters of an entry shown in its list row.
     */
    private static byte previewLength = 15;

    private ClipboardMenu() {
        new Command(Strings.get("qtj_microblog_share"), Command.SCREEN, 1);
        this.backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
        this.okCommand = new Command(Strings.get("qtj_game_ok"), Command.SCREEN, 1);
        this.editCommand = new Command(Strings.get("qtj_mi_edit"), Command.SCREEN, 1);
        this.deleteCommand = new Command(Strings.get("qtj_mi_del"), Command.SCREEN, 1);
        this.deleteAllCommand = new Command(Strings.get("qtj_mi_del_all"), Command.SCREEN, 1);
        this.backEditCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
        this.okEditCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        this.shareCommand = new Command(Strings.get("qtj_sms_share"), Command.SCREEN, 1);
        this.cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 1);
        this.okClearCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        this.searchCommand = new Command(Strings.get("qtj_mi_search"), Command.SCREEN, 1);
        this.screenManager = AppContext.getInstance();
        if (this.items == null) {
            // Reads record slot 3, the same slot saveItems writes, so edits survive a restart.
            this.items = RecordCache.getDb4Instance().getEntries((byte) 3);
        }
    }

    public static ClipboardMenu getInstance() {
        return instance;
    }

    /**
     * False both when the vector is null and when it is empty.
     */
    public final boolean hasItems() {
        if (this.items != null && this.items.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * With ten entries stored, the oldest at index 9 is dropped before the new text goes to index
     * 0, so the count stays at ten; the result is persisted at once.
     */
    public final void addItem(String text) {
        // keep at most ten entries, newest first
        if (this.items.size() >= 10) {
            this.items.removeElementAt(9);
        }
        this.items.insertElementAt(text, 0);
        this.saveItems();
    }

    private void showAlert(String string) {
        Alert alert = new Alert(Strings.get("qtj_mi_alert_title"));
        alert.setString(string);
        // Alert stays for 2000 ms.
        alert.setTimeout(2000);
        this.screenManager.showAlert(alert);
    }

    /**
     * With entries present, builds one preview row per entry. With a target, OK is added and made
     * the select command, so picking a row pastes; without one, Edit is the default and Share is
     * offered. With no entries, an alert is shown instead and no list is built.
     */
    public final void show(Object target, BrowserMain callback) {
        this.callback = callback;
        if (this.items != null && this.items.size() > 0) {
            this.targetField = target;
            String[] arr = new String[this.items.size()];
            int len = this.items.size();

            for (int j = 0; j < len; ++j) {
                String clipText = (String) this.items.elementAt(j);
                arr[j] = formatPreview(clipText);
            }

            this.listView = new List(Strings.get("qtj_clipboard"), List.IMPLICIT, arr, null);
            // Commands are recreated on each show, so the identity checks in commandAction match
            // the ones on this list.
            this.editCommand = new Command(Strings.get("qtj_mi_edit"), Command.SCREEN, 1);
            this.okCommand = new Command(Strings.get("qtj_game_ok"), Command.SCREEN, 1);
            this.deleteCommand = new Command(Strings.get("qtj_mi_del"), Command.SCREEN, 1);
            this.deleteAllCommand = new Command(Strings.get("qtj_mi_del_all"), Command.SCREEN, 1);
            this.searchCommand = new Command(Strings.get("qtj_mi_search"), Command.SCREEN, 1);
            this.shareCommand = new Command(Strings.get("qtj_sms_share"), Command.SCREEN, 1);
            this.backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
            Command defaultCmd = this.editCommand;
            if (target != null) {
                this.listView.addCommand(this.okCommand);
                defaultCmd = this.okCommand;
            }

            this.listView.addCommand(this.editCommand);
            this.listView.addCommand(this.deleteCommand);
            this.listView.addCommand(this.deleteAllCommand);
            this.listView.addCommand(this.searchCommand);
            if (target == null) {
                this.listView.addCommand(this.shareCommand);
            }

            this.listView.addCommand(this.backCommand);
            // The select key fires defaultCmd, OK when pasting and Edit otherwise.
            this.listView.setSelectCommand(defaultCmd);
            this.listView.setCommandListener(this);
            this.screenManager.showDisplayable(this.listView, true);
        } else {
            Alert alert = new Alert("");
            alert.setString(Strings.get("qtj_clipboard_null"));
            alert.setTimeout(2000);
            this.screenManager.showAlert(alert);
            ((Canvas) (this.screenManager)).setFullScreenMode(true);
        }

    }

    /**
     * Builds "(length" + localized word label + ")" followed by the text. For example, a
     * 25-character entry gives "(25", the label, ")" and then its first 15 characters; a text of
     * 15 characters or fewer is shown whole.
     */
    private static String formatPreview(String clipText) {
        int clipLen = clipText.length();
        StringBuffer sb = new StringBuffer();
        sb.append('(').append(clipLen).append(Strings.get("qtj_ibg_word")).append(")");
        String label;
        if (clipLen > previewLength) {
            label = clipText.substring(0, previewLength);
        } else {
            label = clipText;
        }

        sb.append(label);
        return sb.toString();
    }

    /**
     * The first chain handles navigation for any state; the second acts only when entries exist
     * and compares the command against the current Command objects.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.dismiss();
        } else if (command == this.backEditCommand) {
            this.screenManager.goBack();
        } else if (command == this.cancelCommand) {
            this.screenManager.goBack();
        }

        if (this.items != null && this.items.size() > 0) {
            // Removes the same index from the list and the vector to keep them aligned, then
            // persists.
            if (command == this.deleteCommand) {
                List list = (List) displayable;
                int idx = list.getSelectedIndex();
                list.delete(idx);
                this.items.removeElementAt(idx);
                this.saveItems();
            } else if (command == this.deleteAllCommand) {
                Alert alert = new Alert(Strings.get("qtj_mi_alert_title"));
                this.cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 1);
                this.okClearCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
                alert.addCommand(this.cancelCommand);
                alert.addCommand(this.okClearCommand);
                alert.setString(Strings.get("qtj_clear_clipboard_tips"));
                alert.setCommandListener(this);
                this.screenManager.showDisplayable(alert, false);
            } else if (command == this.okClearCommand) {
                this.listView.deleteAll();
                this.clearAll();
                this.screenManager.goBack();
            } else {
                int index;
                // Pastes the selected entry into the target field given to show.
                if (command == this.okCommand) {
                    index = ((List) displayable).getSelectedIndex();
                    String clipText = (String) this.items.elementAt(index);
                    if (clipText != null) {
                        this.paste(clipText);
                    }
                } else if (command == this.shareCommand) {
                    this.dismiss();
                    List list = (List) displayable;
                    index = list.getSelectedIndex();
                    this.callback.sendMessage((String) this.items.elementAt(index));
                } else if (command == this.editCommand) {
                    this.editIndex = this.listView.getSelectedIndex();
                    String clipText = (String) this.items.elementAt(this.editIndex);
                    TextBox box = new TextBox("(" + (this.editIndex + 1) + ")", clipText, clipText.length() + 512, TextField.ANY);
                    this.backEditCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
                    this.okEditCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
                    box.addCommand(this.backEditCommand);
                    box.addCommand(this.okEditCommand);
                    box.setCommandListener(this);
                    this.screenManager.showDisplayable(box, true);
                } else if (command == this.okEditCommand) {
                    TextBox box = (TextBox) displayable;
                    this.items.setElementAt(box.getString(), this.editIndex);
                    this.saveItems();
                    String clipText = (String) this.items.elementAt(this.editIndex);
                    String text = formatPreview(clipText);
                    this.listView.set(this.editIndex, text, null);
                    this.screenManager.goBack();
                } else if (command == this.searchCommand) {
                    index = ((List) displayable).getSelectedIndex();
                    String content = (String) this.items.elementAt(index);
                    this.callback.search(content);
                    this.dismiss();
                }
            }
        }

    }

    /**
     * For TextField and TextBox targets, reads constraints, contents, caret and maximum size,
     * checks and trims the text, then inserts it at the caret. BrowserPage and TextInputField
     * targets take the text directly, other target types only close the list, and a null target
     * does nothing.
     */
    private void paste(String clipText) {
        String existing = "";
        int caretPos = 0;
        int maxLen = 0;
        int constraints = 0;
        if (this.targetField != null) {
            if (this.targetField instanceof TextField) {
                TextField tf = (TextField) this.targetField;
                constraints = tf.getConstraints();
                existing = tf.getString();
                caretPos = tf.getCaretPosition();
                maxLen = tf.getMaxSize();
            } else if (this.targetField instanceof TextBox) {
                TextBox tb = (TextBox) this.targetField;
                constraints = tb.getConstraints();
                existing = tb.getString();
                caretPos = tb.getCaretPosition();
                maxLen = tb.getMaxSize();
            } else if (this.targetField instanceof BrowserPage) {
                BrowserPage page = (BrowserPage) this.targetField;
                page.appendInput(clipText);
                this.dismiss();
                return;
            } else if (this.targetField instanceof TextInputField) {
                TextInputField field = (TextInputField) this.targetField;
                field.insertText(clipText, field.caretPos);
                this.dismiss();
                return;
            } else {
                this.dismiss();
                return;
            }

            // numeric and phone number fields only accept digits, whatever their modifier flags
            constraints &= TextField.CONSTRAINT_MASK;
            // The mask value 2 is NUMERIC and 3 is PHONENUMBER; a non-numeric text is refused with
            // an alert.
            if ((constraints == 2 || constraints == 3) && !MiscUtils.isNumeric(clipText)) {
                this.dismiss();
                String msg = Strings.get("qtj_paste_fromat_error");
                this.showAlert(msg);
                return;
            }

            boolean truncated = false;
            // Trims to the room left: with maxLen 20 and 15 characters already present, an
            // 8-character text is cut to its first 5 and an alert follows.
            if (clipText.length() > maxLen - existing.length()) {
                clipText = clipText.substring(0, maxLen - existing.length());
                truncated = true;
            }

            if (this.targetField instanceof TextField) {
                ((TextField) this.targetField).insert(clipText, caretPos);
            } else if (this.targetField instanceof TextBox) {
                ((TextBox) this.targetField).insert(clipText, caretPos);
            }

            // The list is closed before the truncation alert is shown.
            this.dismiss();
            if (truncated) {
                String msg = Strings.get("qtj_past_exceed_form_limit");
                this.showAlert(msg);
            }
        }

    }

    /**
     * Writes the whole vector to record slot 3.
     */
    private void saveItems() {
        RecordCache.getDb4Instance().saveEntries(this.items, (byte) 3);
    }

    /**
     * Clears the list and target references, so the next show starts with no leftover target.
     */
    private void dismiss() {
        this.listView = null;
        this.targetField = null;
        this.screenManager.goBack();
    }

    /**
     * Empties and persists the entries; the list screen itself is not touched here.
     */
    public final void clearAll() {
        this.items.removeAllElements();
        this.saveItems();
    }
}
