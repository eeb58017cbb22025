package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows figures counted since the last load and since the last clear, plus memory and storage. The
 * counted value is always the sum of HttpCommunicator.getBytesSent() and getBytesReceived().
 */
public final class DataUsageScreen
extends MessageScreen implements EntryOwner {
    private static final int alertId=Alert2.nextId();
    /**
     * Shared by every instance; each constructor recomputes it from its own bounds.
     */
    private static int rowHeight;
    /**
     * Counter values at the last clear. The total is measured from these.
     */
    private static long baseClock;
    private static long baseTicks;
    /**
     * Counter values at the last loadState or clear. The current figure is measured from these.
     */
    private static long lastClock;
    private static long lastTicks;
    private static String previousSize="";
    private static String currentSize="";
    private static String totalSize="";
    private static String lastClearText="";
    private static RecordCache settings;
    
    static {
        settings=RecordCache.getDb3Instance();
    }
    
    /**
     * For example, height 320, footerHeight 30 and itemHeight 20 give a rowHeight of 30.
     */
    private DataUsageScreen(AppContext context) {
        super(context);
        // nine rows fit between the title and the footer
        rowHeight=(((BaseScreen) this).bounds.height-UiPainter.footerHeight-UiPainter.itemHeight)/9;
    }
    
    /**
     * Must run before openScreen, or the stored counters stay 0 and the full counter values are
     * shown. The previous figure is the sum now minus the sum stored under 262153. The current sum
     * is then stored there, so each call measures from the one before.
     */
    public static void loadState() {
        boolean started=settings.getFlag(262149);
        long savedBase=settings.getLong(262153);
        baseClock=settings.getLong(262150);
        baseTicks=settings.getLong(262151);
        long clearTime=settings.getLong(262152);
        lastClearText=MiscUtils.formatDateTime(clearTime);
        // Without the start flag, begin fresh as after a clear.
        if(!started) {
            initState();
            return;
        }
        lastClock=HttpCommunicator.getBytesSent();
        lastTicks=HttpCommunicator.getBytesReceived();
        long now=lastClock+lastTicks;
        previousSize=formatSize(now-savedBase);
        settings.putLong(262153, now);
    }
    
    /**
     * The current figure counts from loadState and the total from the last clear. Both are fixed
     * when the screen opens and are not refreshed while it is shown.
     */
    public static void openScreen(AppContext context) {
        DataUsageScreen view=new DataUsageScreen(context);
        long clockDelta=HttpCommunicator.getBytesSent()-lastClock;
        long ticksDelta=HttpCommunicator.getBytesReceived()-lastTicks;
        currentSize=formatSize(ticksDelta+clockDelta);
        long clockSinceBase=HttpCommunicator.getBytesSent()-baseClock;
        long ticksSinceBase=HttpCommunicator.getBytesReceived()-baseTicks;
        totalSize=formatSize(ticksSinceBase+clockSinceBase);
        context.showWidget(view, true);
    }
    
    public final void handleGameKey(int command, int extra) {
        switch(command) {
        case 0:
            ((BaseScreen) this).screen.goBack();
            return;
        case 98:
            // OK on the clear alert resets all counters. OK on any other overlay falls through
            // without closing it.
            if(((MessageScreen) this).overlay.getType()==alertId) {
                initState();
                ((MessageScreen) this).overlay=null;
                ((BaseScreen) this).screen.repaintBounds();
                return;
            }
            break;
        case 99:
            ((MessageScreen) this).overlay=null;
            ((BaseScreen) this).screen.repaintBounds();
            return;
        // Asks first; the reset itself happens on command 98.
        case 100:
            String question=Strings.get("qtj_flux_askclear");
            ((MessageScreen) this).overlay=new Alert2(((BaseScreen) this).screen, question, 2, alertId, true);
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
     * While an overlay is shown, the soft keys answer it: 98 is OK and 99 is cancel, with no
     * cancel in modes 1 and 3. Otherwise they offer clear (100) and back (0).
     */
    protected final void updateState() {
        if(((MessageScreen) this).overlay!=null) {
            int mode=((MessageScreen) this).overlay.getMode();
            if(mode!=1&&mode!=3) {
                ((MessageScreen) this).rightSoftKey=new FileEntry(Strings.get("qtj_game_cancel"), 99, this, 0);
            }
            else {
                ((MessageScreen) this).rightSoftKey=null;
            }
            
            ((MessageScreen) this).leftSoftKey=new FileEntry(Strings.get("qtj_game_ok"), 98, this, 0);
            return;
        }
        
        ((MessageScreen) this).leftSoftKey=new FileEntry(Strings.get("qtj_flux_cleardata"), 100, this, 0);
        ((MessageScreen) this).rightSoftKey=new FileEntry(Strings.get("qtj_game_back"), 0, this, 0);
    }
    
    protected final void activateSelection() {
    }
    
    /**
     * Decimals are truncated. Under 1024 it shows bytes, under 100 KB one decimal, under 1 MB
     * whole KB, under 10 MB two decimals, then one decimal. Zero or negative gives "0Кб".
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
            // 103 is about a tenth of 1024, so the digit is 0 to 9. For example, 3000 gives
            // "2.9Кб".
            fraction=size%1024/103;
            buffer.append(size/1024).append('.');
            buffer.append(fraction).append("Кб");
        }
        else if(size<0x100000) {
            buffer.append(size/1024).append("Кб");
        }
        else if(size<0xA00000) {
            // 10486 is about a hundredth of 1 MB, so the value is 0 to 99. For example, 0x110000
            // gives "1.06Мб" through the leading zero.
            fraction=size%0x100000/10486;
            buffer.append(size/0x100000).append('.');
            if(fraction<10) {
                buffer.append("0");
            }
            
            buffer.append(fraction).append("Мб");
        }
        else {
            // 104858 is about a tenth of 1 MB, so this gives one digit from 0 to 9.
            buffer.append(size/0x100000).append('.').append(size%0x100000/104858).append("Мб");
        }
        
        return buffer.toString();
    }
    
    protected final void renderContent(Graphics g) {
        String text;
        int fontHeight;
        try {
            g.setColor(DeviceUtil.palette[0]);
            g.fillRect(((BaseScreen) this).bounds.x, ((BaseScreen) this).bounds.y, ((BaseScreen) this).bounds.width, ((BaseScreen) this).bounds.height);
            text=Strings.get("qtj_flux_title");
            int align=UiPainter.alignCenter;
            UiPainter.drawListItem(text, ((BaseScreen) this).bounds.x, ((BaseScreen) this).bounds.y, ((BaseScreen) this).bounds.width, align, g);
            g.setFont(DeviceUtil.getFont());
            fontHeight=DeviceUtil.getFont().getHeight();
            g.setColor(DeviceUtil.palette[1]);
            text=new StringBuffer().append(Strings.get("qtj_flux_curdata")).append(currentSize).toString();
            int textX=((BaseScreen) this).bounds.x+5;
            int spacing=UiPainter.itemHeight;
            int rowCenter=(rowHeight-fontHeight)/2;
            // Rows sit below the title at itemHeight + n*rowHeight, with text centred vertically
            // in the row. Anchor 20 is Graphics.TOP|LEFT.
            DeviceUtil.drawText(text, textX, spacing+rowCenter+((BaseScreen) this).bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_predata")).append(previousSize).toString();
            int textX2=((BaseScreen) this).bounds.x+5;
            int spacing2=UiPainter.itemHeight;
            int rowCenter2=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX2, spacing2+rowHeight+rowCenter2+((BaseScreen) this).bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_totaldata")).append(totalSize).toString();
            int textX3=((BaseScreen) this).bounds.x+5;
            int spacing3=UiPainter.itemHeight;
            int rowCenter3=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX3, spacing3+rowHeight*2+rowCenter3+((BaseScreen) this).bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_flux_last_clear_time")).append(lastClearText).toString();
            int textX4=((BaseScreen) this).bounds.x+5;
            int spacing4=UiPainter.itemHeight;
            int rowCenter4=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX4, spacing4+rowHeight*3+rowCenter4+((BaseScreen) this).bounds.y, 20, g);
            // Collects first so that freeMemory reflects reclaimable heap.
            System.gc();
            // row 4 stays blank; the memory rows start at row 5
            text=new StringBuffer().append(Strings.get("qtj_total_memory")).append(Runtime.getRuntime().totalMemory()/1024).append("K").toString();
            int textX5=((BaseScreen) this).bounds.x+5;
            int spacing5=UiPainter.itemHeight;
            int rowCenter5=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX5, spacing5+rowHeight*5+rowCenter5+((BaseScreen) this).bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_free_memory")).append(Runtime.getRuntime().freeMemory()/1024).append("K").toString();
            int textX6=((BaseScreen) this).bounds.x+5;
            int spacing6=UiPainter.itemHeight;
            int rowCenter6=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX6, spacing6+rowHeight*6+rowCenter6+((BaseScreen) this).bounds.y, 20, g);
            text=new StringBuffer().append(Strings.get("qtj_ibg_available_space")).append(formatSize(((long) settings.getAvailableSize()))).toString();
            int textX7=((BaseScreen) this).bounds.x+5;
            int spacing7=UiPainter.itemHeight;
            int rowCenter7=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX7, spacing7+rowHeight*7+rowCenter7+((BaseScreen) this).bounds.y, 20, g);
            text=Strings.get("qtj_flux_info");
            int textX8=((BaseScreen) this).bounds.x+4;
            // The info line takes the last row, directly above the footer.
            int bottomY=((((BaseScreen) this).bounds.y+((BaseScreen) this).bounds.height)-UiPainter.footerHeight)-rowHeight;
            int rowCenter8=(rowHeight-fontHeight)/2;
            DeviceUtil.drawText(text, textX8, bottomY+rowCenter8, 20, g);
        }
        catch(Throwable e) {
        }
    }
    
    /**
     * Takes the current counter values as the new zero for all three figures and saves them with
     * the clear time. The next loadState then reports only growth since this clear.
     */
    private static void initState() {
        baseClock=HttpCommunicator.getBytesSent();
        baseTicks=HttpCommunicator.getBytesReceived();
        lastClock=HttpCommunicator.getBytesSent();
        lastTicks=HttpCommunicator.getBytesReceived();
        currentSize=formatSize(0);
        totalSize=formatSize(0);
        previousSize=formatSize(0);
        long currentTimeMillis=System.currentTimeMillis();
        lastClearText=MiscUtils.formatDateTime(currentTimeMillis);
        settings.putBoolean(262149, true);
        settings.putLong(262150, lastClock);
        settings.putLong(262151, lastTicks);
        settings.putLong(262152, currentTimeMillis);
        settings.putLong(262153, baseClock+baseTicks);
    }
}
