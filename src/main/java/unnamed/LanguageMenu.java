package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form letting the user pick one of three languages; choice index 0, 1, 2 maps to language ids 1,
 * 6, 11.
 */
public final class LanguageMenu implements CommandListener
{
    private BrowserMain owner;
    private Form form;
    private ChoiceGroup languageChoice;
    private Strings resources;
    private Command cancelCommand;
    private Command okCommand;
    /**
     * Last id chosen with OK; stays -1 until then and is shared by all instances.
     */
    public static short languageId = -1;
    /**
     * Choice index matching the language active when the form was last shown.
     */
    private short selectedIndex;
    private String tipText;

    public LanguageMenu(final BrowserMain owner)
    {
        this.cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 0);
        this.okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 0);
        this.tipText = Strings.get("qtj_ibg_language_setting_tips");
        this.owner = owner;
        this.resources = Strings.getInstance();
    }

    /**
     * Both OK and Cancel end by restoring the previous screen; only OK changes languageId.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command.equals(this.okCommand))
        {
            // Index to id: 0 gives 1, 1 gives 6, 2 gives 11, anything else falls back to 1; keep
            // this in step with the mapping in show.
            final short index = (short)this.languageChoice.getSelectedIndex();
            switch (index)
            {
                case 0:
                {
                    LanguageMenu.languageId = 1;
                    break;
                }
                case 1:
                {
                    LanguageMenu.languageId = 6;
                    break;
                }
                case 2:
                {
                    LanguageMenu.languageId = 11;
                    break;
                }
                default:
                {
                    LanguageMenu.languageId = 1;
                    break;
                }
            }
            // a different language is first shown as a sample notice; the current one is applied directly
            if (index != this.selectedIndex)
            {
                final String sample = Strings.get("qtj_language_sample");
                String notice;
                switch (index)
                {
                    case 0:
                    {
                        notice = sample + "This is English.";
                        break;
                    }
                    case 1:
                    {
                        notice = sample + "\u092f\u0939 \u0939\u093f\u0902\u0926\u0940 \u0939\u0948.";
                        break;
                    }
                    case 2:
                    {
                        notice = sample + "Ini adalah bahasa Indonesia.";
                        break;
                    }
                    default:
                    {
                        notice = sample + "This is English.";
                        break;
                    }
                }
                // The sample sentence is followed by the setting tip on its own line.
                this.owner.showNotice(notice + "\n" + this.tipText, 2, BrowserMain.errorCodeS);
            }
            else
            {
                Strings.setLanguage(LanguageMenu.languageId);
            }
        }
        this.owner.browserCanvas.goBack();
    }

    /**
     * The form is built once and reused; every call re-selects the entry for the current language.
     */
    public final void show()
    {
        if (this.form == null)
        {
            this.form = new Form(Strings.get("qtj_ibg_language_select_language"));
            // Item order must match the index-to-id switches in commandAction and below.
            this.languageChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, new String[]{"English", "\u092d\u093e\u0930\u0924", "Indonesia"}, null);
            this.form.append(this.languageChoice);
            this.form.addCommand(this.okCommand);
            this.form.addCommand(this.cancelCommand);
            this.form.setCommandListener(this);
        }
        // Id to index, the reverse of commandAction; unknown ids select the first entry.
        switch (Strings.currentLanguage)
        {
            case 1:
            {
                this.selectedIndex = 0;
                break;
            }
            case 6:
            {
                this.selectedIndex = 1;
                break;
            }
            case 11:
            {
                this.selectedIndex = 2;
                break;
            }
            default:
            {
                this.selectedIndex = 0;
                break;
            }
        }
        this.languageChoice.setSelectedIndex(this.selectedIndex, true);
        this.owner.browserCanvas.showDisplayable(this.form, true);
    }
}
