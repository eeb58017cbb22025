package unnamed;

/**
 * Receiver of a command id: soft keys pass param -1, menu entries their MenuEntry.param.
 */
public interface EntryOwner {
   /**
    * BrowserMain.showBrightnessSetting sends ids this way with param -1 to walk the menu.
    */
   void handleGameKey(int id, int param);
}
