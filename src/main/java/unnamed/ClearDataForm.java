/*
 * Handles the commands of two screens with one listener: a data-clearing flow and a browser
 * settings form backed by AppConfig. The clear flow shows a confirmation alert, then clears each
 * store whose entry is checked in clearDataChoices. The settings flow builds its form in fillForm,
 * writes the controls back into AppConfig on save, and on reset asks for confirmation, restores
 * defaults through the browser and refills the form. Save and reset both end in applyChanges. The
 * constructor stores the new object in the static instance field.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ClearDataForm implements CommandListener {
    /**
     * clearDataChoices is read by index in commandAction, so it needs at least seven entries;
     * parentForm is shown again when the clear confirmation is cancelled.
     */
    BrowserMain browser;
    Form parentForm;
    ChoiceGroup clearDataChoices;
    /**
     * clearCommand opens the clear confirmation alert; backCommand only navigates back.
     */
    Command clearCommand = new Command(Strings.get("qtj_mi_clear"), Command.SCREEN, 1);
    Command backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
    /**
     * okCommand and cancelCommand are the two commands of the clear confirmation alert.
     */
    private Command okCommand = new Command(Strings.get("qtj_game_ok"), Command.SCREEN, 1);
    private Command cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 1);
    Form settingsForm;
    /**
     * One control per setting, created only on the first fillForm call.
     */
    private ChoiceGroup fontSizeChoice, picViewChoice, preloadChoice, shortcutsChoice, cookiesChoice, sliceChoice, pageBufferChoice, screenBufferChoice, formFillChoice, shortcutKeyChoice;
    private Command saveDefaultCommand = new Command(Strings.get("qtj_browser_save_as_default"), Command.OK, 0);
    private Command recoverDefaultCommand = new Command(Strings.get("qtj_browser_recover_default"), Command.OK, 1);
    private Command settingsBackCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 0);
    /**
     * Separate objects from okCommand and cancelCommand despite the same labels, so commandAction
     * can tell the reset confirmation from the clear confirmation.
     */
    private Command confirmOkCommand = new Command(Strings.get("qtj_game_ok"), Command.SCREEN, 1);
    private Command confirmCancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 1);
    /**
     * Set to the most recently constructed form handler.
     */
    public static ClearDataForm instance;

    public ClearDataForm(BrowserMain browser) {
        this.browser = browser;
        instance = this;
    }

    /**
     * Builds the settings form on the first call only. Every call then copies the current
     * AppConfig values into the controls, so it also resyncs the form after a reset.
     */
    void fillForm() {
        if (settingsForm == null) {
            settingsForm = new Form(Strings.get("qtj_browser_setting"));
            fontSizeChoice = new ChoiceGroup(Strings.get("qtj_browser_font_size"), Choice.POPUP, new String[]{Strings.get("qtj_browser_small_font"), Strings.get("qtj_browser_middle_font"), Strings.get("qtj_browser_large_font")}, null);
            picViewChoice = new ChoiceGroup(Strings.get("qtj_browser_view_pic"), Choice.POPUP, new String[]{Strings.get("qtj_image_hide"), Strings.get("qtj_image_tiny"), Strings.get("qtj_image_low"), Strings.get("qtj_image_normal"), Strings.get("qtj_image_high")}, null);
            preloadChoice = new ChoiceGroup(Strings.get("qtj_browser_preload"), Choice.POPUP, new String[]{Strings.get("qtj_mi_open"), Strings.get("qtj_mi_close")}, null);
            shortcutsChoice = new ChoiceGroup(Strings.get("qtj_browser_shortcuts_setting"), Choice.POPUP, new String[]{Strings.get("qtj_browser_shortcuts_qq_style"), Strings.get("qtj_browser_shortcuts_uc_style")}, null);
            cookiesChoice = new ChoiceGroup(Strings.get("qtj_browser_cookies_setting"), Choice.POPUP, new String[]{Strings.get("qtj_mi_use"), Strings.get("qtj_mi_unuse")}, null);
            sliceChoice = new ChoiceGroup(Strings.get("qtj_slice_setting"), Choice.POPUP, new String[]{"10K", "20K", "50K", "100K", "200K", Strings.get("qtj_ibg_nopaged")}, null);
            pageBufferChoice = new ChoiceGroup(Strings.get("qtj_page_buffer_setting"), Choice.POPUP, new String[]{"0" + Strings.get("qtj_ibg_page"), "2" + Strings.get("qtj_ibg_page"), "5" + Strings.get("qtj_ibg_page"), "10" + Strings.get("qtj_ibg_page")}, null);
            screenBufferChoice = new ChoiceGroup(Strings.get("qtj_screen_buffer_setting"), Choice.POPUP, new String[]{Strings.get("qtj_screen_buffer_setting_on"), Strings.get("qtj_screen_buffer_setting_off")}, null);
            formFillChoice = new ChoiceGroup(Strings.get("qtj_formfill_setting"), Choice.POPUP, new String[]{Strings.get("qtj_mi_open"), Strings.get("qtj_mi_close")}, null);
            shortcutKeyChoice = new ChoiceGroup(Strings.get("qtj_shortcut_key_indicate"), Choice.POPUP, new String[]{Strings.get("qtj_mi_open"), Strings.get("qtj_mi_close")}, null);
            settingsForm.append(fontSizeChoice);
            settingsForm.append(picViewChoice);
            settingsForm.append(shortcutsChoice);
            settingsForm.append(cookiesChoice);
            settingsForm.append(preloadChoice);
            settingsForm.append(sliceChoice);
            settingsForm.append(formFillChoice);
            settingsForm.append(pageBufferChoice);
            settingsForm.append(screenBufferChoice);
            settingsForm.append(shortcutKeyChoice);
            settingsForm.addCommand(saveDefaultCommand);
            settingsForm.addCommand(recoverDefaultCommand);
            settingsForm.addCommand(settingsBackCommand);
            settingsForm.setCommandListener(this);
        }
        // fontSize and imageMode are used directly as indices, so they must lie in 0..2 and 0..4.
        fontSizeChoice.setSelectedIndex(AppConfig.fontSize, true);
        picViewChoice.setSelectedIndex(AppConfig.imageMode, true);
        // Boolean settings put true at index 0 and false at index 1, matching the read-back in
        // commandAction.
        preloadChoice.setSelectedIndex(!AppConfig.preloadEnabled ? 1 : 0, true);
        shortcutsChoice.setSelectedIndex(!AppConfig.qqShortcuts ? 1 : 0, true);
        cookiesChoice.setSelectedIndex(!AppConfig.cookiesEnabled ? 1 : 0, true);
        // Only 10, 20, 50, 100, 200 and 0 have a row; any other sliceSize keeps the previous
        // selection.
        switch (AppConfig.sliceSize) {
            case 10: sliceChoice.setSelectedIndex(0, true); break;
            case 20: sliceChoice.setSelectedIndex(1, true); break;
            case 50: sliceChoice.setSelectedIndex(2, true); break;
            case 100: sliceChoice.setSelectedIndex(3, true); break;
            case 200: sliceChoice.setSelectedIndex(4, true); break;
            case 0: sliceChoice.setSelectedIndex(5, true); break;
        }
        // A page buffer of -1 selects the first row; a value with no row keeps the previous
        // selection.
        switch (AppConfig.pageBufferSize) {
            case -1: pageBufferChoice.setSelectedIndex(0, true); break;
            case 2: pageBufferChoice.setSelectedIndex(1, true); break;
            case 5: pageBufferChoice.setSelectedIndex(2, true); break;
            case 10: pageBufferChoice.setSelectedIndex(3, true); break;
        }
        screenBufferChoice.setSelectedIndex(!AppConfig.screenBufferEnabled ? 1 : 0, true);
        formFillChoice.setSelectedIndex(!AppConfig.formFillEnabled ? 1 : 0, true);
        shortcutKeyChoice.setSelectedIndex(!AppConfig.shortcutKeyIndicator ? 1 : 0, true);
    }

    /**
     * Every branch ends by navigating back or by showing an alert or a form.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.equals(clearCommand)) {
            Alert a = new Alert("");
            a.setString(Strings.get("qtj_clear_record_msg"));
            a.addCommand(okCommand);
            a.addCommand(cancelCommand);
            a.setCommandListener(this);
            browser.browserCanvas.showAlert(a);
        } else if (c.equals(backCommand)) {
            browser.browserCanvas.goBack();
        } else if (c.equals(saveDefaultCommand)) {
            // Reads each control back with the inverse of the fillForm mapping; for example slice
            // row 3 gives sliceSize 100 and page buffer row 0 gives -1.
            AppConfig.fontSize = (byte)fontSizeChoice.getSelectedIndex();
            AppConfig.imageMode = (byte)picViewChoice.getSelectedIndex();
            AppConfig.preloadEnabled = preloadChoice.getSelectedIndex() == 0;
            AppConfig.qqShortcuts = shortcutsChoice.getSelectedIndex() == 0;
            AppConfig.cookiesEnabled = cookiesChoice.getSelectedIndex() == 0;
            switch (sliceChoice.getSelectedIndex()) {
                case 0: AppConfig.sliceSize = 10; break;
                case 1: AppConfig.sliceSize = 20; break;
                case 2: AppConfig.sliceSize = 50; break;
                case 3: AppConfig.sliceSize = 100; break;
                case 4: AppConfig.sliceSize = 200; break;
                case 5: AppConfig.sliceSize = 0; break;
            }
            switch (pageBufferChoice.getSelectedIndex()) {
                case 0: AppConfig.pageBufferSize = -1; break;
                case 1: AppConfig.pageBufferSize = 2; break;
                case 2: AppConfig.pageBufferSize = 5; break;
                case 3: AppConfig.pageBufferSize = 10; break;
            }
            if (screenBufferChoice.getSelectedIndex() == 0) {
                AppConfig.screenBufferEnabled = true;
            } else {
                AppConfig.screenBufferEnabled = false;
            }
            AppConfig.formFillEnabled = formFillChoice.getSelectedIndex() == 0;
            AppConfig.shortcutKeyIndicator = shortcutKeyChoice.getSelectedIndex() == 0;
            // settingsDirty is cleared before applyChanges applies and writes the new values.
            AppConfig.settingsDirty = false;
            applyChanges();
            browser.browserCanvas.goBack();
            browser.pageList.showMessage(Strings.get("qtj_browser_setting_save_success"), false);
        } else if (c.equals(confirmOkCommand)) {
            // Restores defaults, applies and saves them, closes the confirmation, then refills the
            // controls so the form shows the defaults.
            browser.resetSettings();
            applyChanges();
            browser.browserCanvas.goBack();
            fillForm();
        } else if (c.equals(confirmCancelCommand)) {
            browser.browserCanvas.goBack();
        } else if (c.equals(recoverDefaultCommand)) {
            // Builds a fresh confirmation form on each request; its commands return here as
            // confirmOkCommand or confirmCancelCommand.
            Form form = new Form("");
            form.append(Strings.get("qtj_browser_setting_recover_default_info"));
            form.addCommand(confirmOkCommand);
            form.addCommand(confirmCancelCommand);
            form.setCommandListener(this);
            browser.browserCanvas.showDisplayable(form, true);
        } else if (c.equals(settingsBackCommand)) {
            browser.browserCanvas.goBack();
        } else if (c.equals(okCommand)) {
            // getSelectedFlags fills one flag per entry; entries 0 to 6 map in order to the seven
            // clear calls below, and any combination may run.
            boolean[] flags = new boolean[clearDataChoices.size()];
            clearDataChoices.getSelectedFlags(flags);
            if (flags[0]) HistoryScreen.clearHistory();
            if (flags[1]) SessionManager.clearPageCache(1);
            if (flags[2]) ClipboardMenu.getInstance().clearAll();
            if (flags[3]) SessionManager.clearCookies();
            if (flags[4]) browser.clearTypedAddresses();
            if (flags[5]) Chooser.clearBookmarks();
            if (flags[6]) Chooser.clearFormFills();
            // Closes the confirmation before showing a success alert that dismisses itself after
            // 2000 ms.
            browser.browserCanvas.goBack();
            Alert a = new Alert("");
            a.setString(Strings.get("qtj_clear_data_success"));
            a.setTimeout(2000);
            browser.browserCanvas.showAlert(a);
        } else if (c.equals(cancelCommand)) {
            // Cancelling the clear confirmation shows parentForm instead of going back.
            browser.browserCanvas.showDisplayable(parentForm, false);
        }
    }

    /**
     * Applies the settings to the browser before writing them; both the save path and the reset
     * path use this order.
     */
    public final void applyChanges() {
        browser.applySettings();
        BrowserMain.saveSettings();
    }
}
