/*
 * Shows traffic counters, memory and record-store space on one screen, with a confirm-to-clear
 * action. loadState must run first. It reads the baselines kept in RecordCache, works out the
 * traffic since the previous load and stores the present total for next time, or calls initState
 * when no start flag is stored. openScreen then formats the traffic since load and since the last
 * clear into static strings, which renderContent draws. updateState sets soft keys whose ids (0,
 * 98, 99, 100) come back through handleGameKey, which raises the clear alert and, on OK, resets
 * every baseline through initState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows figures counted since the last load and since the last clear, plus memory and storage. The
 * counted value is always the sum of HttpCommunicator.getBytesSent() and getBytesReceived().
 */
public final class DataUsageScreen
extends MessageScreen implements EntryOwner {
    /**
     * Id given to the clear alert, so the OK branch in handleGameKey acts only while that alert is
     * the overlay.
     */
    private static final int clearAlertId=AlertPanel.nextId();
    /**
     * Height of one of the nine rows; each constructor call sets it and renderContent reads it.
     */
    private static int rowHeight;
    /**
     * Counter values at the last clear; totalSize is measured from these and baseReceived.
     */
    private static long baseSent;
    private static long baseReceived;
    /**
     * Counter values at the last load or clear; currentSize is measured from these and
     * lastReceived.
     */
    private static long lastSent;
    private static long lastReceived;
    /**
     * Display strings stay empty until loadState, initState or openScreen fills them.
     */
    private static String previousSize="";
    private static String currentSize="";
    private static String totalSize="";
    private static String lastClearText="";
    private static RecordCache settings;
    
    static {
        // Fetched once when the class loads, so the static loadState can use it before any screen
        // exists.
        settings=RecordCache.getDb3Instance();
    }
    
    /**
     * Private, so screens are made only through openScreen, which fills the size strings first.
     * Example row height: height 320, footer 30 and item 20 give 270 / 9 = 30.
     */
    private DataUsageScreen(AppContext context) {
        super(context);
        // nine rows fit between the title and the footer
        rowHeight=(bounds.height-UiPainter.footerHeight-UiPainter.itemHeight)/9;
    }
    
    public static void loadState() {
        boolean started=settings.getFlag(262149);
        // Counter total saved by the previous load or clear; its gap to the present total becomes
        // previousSize.
        long savedBase=settings.getLong(262153);
        baseSent=settings.getLong(262150);
        baseReceived=settings.getLong(262151);
        long clearTime=settings.getLong(262152);
        // Formatted before the flag check, and initState overwrites it when no start flag is
        // stored.
        lastClearText=MiscUtils.formatDateTime(clearTime);
        if(!started) {
            initState();
            return;
        }
        // openScreen takes its currentSize deltas from these load-time counters. Example:
        // savedBase 5000 and a present total of 8000 give 3000 bytes, shown as 2.9Кб.
        lastSent=HttpCommunicator.getBytesSent();
        lastReceived=HttpCommunicator.getBytesReceived();
        long now=lastSent+lastReceived;
        previousSize=formatSize(now-savedBase);
        // Storing the present total makes the next load measure only from this point.
        settings.putLong(262153, now);
    }
    
    /**
     * Subtracts the load baselines from the live counters for currentSize and the clear baselines
     * for totalSize. Before loadState or initState runs, those fields are zero, so the raw
     * counters are shown.
     */
    public static void openScreen(AppContext context) {
        DataUsageScreen view=new DataUsageScreen(context);
        long sentDelta=HttpCommunicator.getBytesSent()-lastSent;
        long receivedDelta=HttpCommunicator.getBytesReceived()-lastReceived;
        currentSize=formatSize(receivedDelta+sentDelta);
        long sentSinceBase=HttpCommunicator.getBytesSent()-baseSent;
        long receivedSinceBase=HttpCommunicator.getBytesReceived()-baseReceived;
        totalSize=formatSize(receivedSinceBase+sentSinceBase);
        context.showWidget(view, true);
    }
    
    /**
     * Dispatches the ids that the soft keys from updateState carry. 0 leaves the screen and 100
     * raises the clear alert. 99 dismisses the overlay, and 98 resets the counters only while the
     * clear alert is the overlay. Other ids do nothing.
     */
    public final void handleGameKey(int id, int param) {
        switch(id) {
        case 0:
            screen.goBack();
            return;
        case 98:
            if(overlay.getId()==clearAlertId) {
                initState();
                overlay=null;
                // Dropping the overlay sends updateState back to the Clear and Back key set.
                screen.repaintBounds();
                return;
            }
            break;
        case 99:
            overlay=null;
            screen.repaintBounds();
            return;
        case 100:
            overlay=new AlertPanel(screen, Strings.get("qtj_flux_askclear"), 2, clearAlertId, true);
            return;
        default:
            return;
        }
    }
    
    protected final void onKeyAction(MessageEvent event) {
    }
    
    protected final void onPointerAction(MessageEvent event) {
    }
    
    /**
     * With an overlay up, left is OK (98) and right is Cancel (99), except that overlay modes 1
     * and 3 get no right key. Without an overlay, left asks to clear (100) and right goes back
     * (0).
     */
    protected final void updateState() {
        if(overlay!=null) {
            int mode=overlay.getMode();
            if(mode!=1&&mode!=3) {
                rightSoftKey=new MenuEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
            }
            else {
                rightSoftKey=null;
            }
            
            leftSoftKey=new MenuEntry(Strings.get("qtj_game_ok"), 98, this, 0);
            return;
        }
        
        leftSoftKey=new MenuEntry(Strings.get("qtj_flux_cleardata"), 100, this, 0);
        rightSoftKey=new MenuEntry(Strings.get("qtj_game_back"), 0, this, 0);
    }
    
    protected final void activateSelection() {
    }
    
    /**
     * Zero or negative input gives "0Кб", and values under 1024 are shown in bytes with a B
     * suffix.
     */
    private static String formatSize(long size) {
        long fraction;
        StringBuffer buffer=new StringBuffer();
        if(size<=0) {
            buffer.append("0Кб");
        }
        else if(size<1024) {
            buffer.append(size).append("B");
        }
        else if(size<0x19000) {
            // Below 100 KB there is one decimal, since 103 is about 1024/10. Example: 1536 gives 1
            // and 512 / 103 = 4, so "1.4Кб".
            fraction=size%1024/103;
            buffer.append(size/1024).append('.');
            buffer.append(fraction).append("Кб");
        }
        else if(size<0x100000) {
            // From 100 KB up to 1 MB, whole Кб only; 102400 gives "100Кб".
            buffer.append(size/1024).append("Кб");
        }
        else if(size<0xA00000) {
            // Below 10 MB there are two decimals, since 10486 is about 1048576/100. Example:
            // 2,000,000 gives 1 and 951424 / 10486 = 90, so "1.90Мб".
            fraction=size%0x100000/10486;
            buffer.append(size/0x100000).append('.');
            // Pads single-digit hundredths; 1,100,000 gives 4 here, so "1.04Мб" rather than
            // "1.4Мб".
            if(fraction<10) {
                buffer.append("0");
            }
            
            buffer.append(fraction).append("Мб");
        }
        else {
            // From 10 MB up there is one decimal through 104858, which is about 1048576/10;
            // 20,000,000 gives "19.0Мб".
            buffer.append(size/0x100000).append('.').append(size%0x100000/104858).append("Мб");
        }
        
        return buffer.toString();
    }
    
    /**
     * Fills the background and centres the title. Each label then goes at the left of row n, at
     * itemHeight + n * rowHeight plus a centring offset. Anchor 20 is TOP | LEFT in MIDP Graphics.
     */
    protected final void renderContent(Graphics g) {
        String text;
        int fontHeight;
        try {
            g.setColor(DeviceUtil.palette[0]);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            text=Strings.get("qtj_flux_title");
            UiPainter.drawListItem(text, bounds.x, bounds.y, bounds.width, UiPainter.alignCenter, g);
            g.setFont(DeviceUtil.getFont());
            fontHeight=DeviceUtil.getFont().getHeight();
            g.setColor(DeviceUtil.palette[1]);
            text=new StringBuffer().append(Strings.get("qtj_flux_curdata")).append(currentSize).toString();
            int textX=bounds.x+5;
            int spacing=UiPainter.itemHeight;
            // Offset that centres one text line within a row; it is negative if the font is taller
            // than a row.
            int rowCenter=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX, spacing+rowCenter+bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_predata")).append(previousSize).toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight+rowCenter+bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_totaldata")).append(totalSize).toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight*2+rowCenter+bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_last_clear_time")).append(lastClearText).toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight*3+rowCenter+bounds.y, 20, g);
            // Requests a collection just before the runtime memory figures are read.
            System.gc();
            // row 4 stays blank; the memory rows start at row 5
            text=new StringBuffer().append(Strings.get("qtj_total_memory")).append(Runtime.getRuntime().totalMemory()/1024).append("K").toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight*5+rowCenter+bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_free_memory")).append(Runtime.getRuntime().freeMemory()/1024).append("K").toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight*6+rowCenter+bounds.y, 20, g);
            // Free space in the settings store, scaled by the same rules as the traffic figures.
            text=new StringBuffer().append(Strings.get("qtj_ibg_available_space")).append(formatSize(settings.getAvailableSize())).toString();
            DeviceUtil.drawText(text, textX, spacing+rowHeight*7+rowCenter+bounds.y, 20, g);
            text=Strings.get("qtj_flux_info");
            int infoX=bounds.x+4;
            // The info line sits in the last row, measured up from the footer rather than down
            // from the title.
            int bottomY=((bounds.y+bounds.height)-UiPainter.footerHeight)-rowHeight;
            DeviceUtil.drawText(text, infoX, bottomY+rowCenter, 20, g);
        }
        catch(Throwable e) {
        }
    }
    
    /**
     * Makes the present counters the baseline for both the current and total figures, zeroes all
     * three size strings and stamps the clear time. It writes all of it to the store with the
     * start flag set, so loadState won't reinitialise on the next run.
     */
    private static void initState() {
        baseSent=HttpCommunicator.getBytesSent();
        baseReceived=HttpCommunicator.getBytesReceived();
        lastSent=HttpCommunicator.getBytesSent();
        lastReceived=HttpCommunicator.getBytesReceived();
        currentSize=formatSize(0);
        totalSize=formatSize(0);
        previousSize=formatSize(0);
        long currentTimeMillis=System.currentTimeMillis();
        lastClearText=MiscUtils.formatDateTime(currentTimeMillis);
        settings.putBoolean(262149, true);
        settings.putLong(262150, lastSent);
        settings.putLong(262151, lastReceived);
        settings.putLong(262152, currentTimeMillis);
        // The summed total becomes the reference for the next load's previousSize.
        settings.putLong(262153, baseSent+baseReceived);
    }
}
