/*
 * Paints the shared parts of a MIDP screen: a bottom bar with soft-key labels and either a timed
 * status message or a clock, plus buttons, list rows, text fields, dropdowns, download rows,
 * gradients and brightness-adjusted images. All state is static. Font-derived sizes are set at
 * class load and must be refreshed through updateFontMetrics whenever the font changes.
 * showMessage and updateTip store the current footer message with its start time and duration, and
 * drawBottomBar reads that message, centres or scrolls it, and clears it once it has expired. Most
 * drawing methods save the Graphics clip, narrow it, draw, and restore it, and image drawing goes
 * through drawImageRows so AppConfig.brightness is applied.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter {

    /**
     * Height of one list row: font height plus 2 pixels of padding above and below, so a 16 px
     * font gives 20 px rows. drawListItem lays out its lines and gradient inside this height.
     */
    public static int itemHeight = DeviceUtil.fontPlain.getHeight() + 4;

    /**
     * Height of the bottom bar. showMessage marks a strip this tall at the bottom of the clip rect
     * as dirty, and drawBottomBar places the bar this far above the bottom of its bounds.
     */
    public static int footerHeight = DeviceUtil.fontPlain.getHeight() + 4;

    /**
     * Used by drawBottomBar to centre the status message vertically inside the message band.
     */
    private static int fontHeight = DeviceUtil.fontPlain.getHeight();

    /**
     * Width of a narrow digit. drawTextField divides the text area by it for a cheap upper
     * estimate of how many characters can fit before it measures the text exactly.
     */
    private static int digitWidth = DeviceUtil.fontPlain.charWidth('1');

    /**
     * Twice the width of a wide letter. drawTextField casts it to byte and passes it as the last
     * argument of MiscUtils.truncateText.
     */
    private static int doubleCharWidth = DeviceUtil.fontPlain.charWidth('Z') << 1;

    static {
        DeviceUtil.fontPlain.stringWidth("...");
    }

    public static int topMargin = 0;

    /**
     * drawListItem compares its align argument against this and alignCenter; any other value
     * right-aligns the text.
     */
    public static int alignLeft = 0;

    public static int alignCenter = 1;

    /**
     * When false, drawPatternBackground returns at once and draws nothing.
     */
    public static boolean patternEnabled = false;

    /**
     * Shared scratch rectangle that drawGradient and drawTextField use to save the Graphics clip
     * before narrowing it. Because both use the same object, nothing that also saves into it may
     * run between one method's save and its restore.
     */
    private static Rect clipState = new Rect();

    /**
     * Current footer message; null means the bar shows the clock instead. It is set only through
     * showMessage, apart from updateTip clearing it when leaving tip type 5.
     */
    private static String message;

    /**
     * Pixel width of message, measured once in showMessage and compared with the band width to
     * choose between centring and scrolling.
     */
    private static int messageWidth;

    private static long messageStartTime;

    /**
     * Lifetime in milliseconds. -1 never expires and schedules no repaints. A positive value
     * expires on the first bar repaint after it has elapsed, and 0 expires on the first repaint at
     * least one millisecond later.
     */
    private static long messageDuration;

    /**
     * When true and no message is showing, drawBottomBar draws the time in the middle of the bar.
     */
    private static boolean dateVisible = true;

    public static boolean isDateVisible() {
        return dateVisible;
    }

    /**
     * Stores a footer message and requests a repaint of the footer strip. The width is measured
     * with DeviceUtil.getFont(), the same font drawBottomBar sets before drawing, so the
     * centring-versus-scrolling choice matches what is drawn.
     */
    public static void showMessage(String s, long duration) {
        message = s;

        // A null message clears the bar state and returns without marking anything dirty. The old
        // text therefore stays on screen until something else repaints the footer. The stale width
        // and timing values are harmless because drawBottomBar checks message first.
        if (s == null) {
            return;
        }
        messageWidth = DeviceUtil.getFont().stringWidth(s);
        messageStartTime = System.currentTimeMillis();
        messageDuration = duration;

        AppContext app = AppContext.getInstance();
        // Dirty region is the full-width strip of footerHeight rows at the bottom of the current
        // clip rect, for example y = 300 - 20 = 280 for a 300 px tall clip and a 20 px footer.
        app.markDirty(0,
                app.getClipRect().height - footerHeight,
                app.getClipRect().width, footerHeight);

        // Only positive durations start a delayed repaint, so a timed message gets a later paint
        // in which it can expire. drawBottomBar keeps requesting repaints while such a message is
        // shown.
        if (duration > 0) {
            app.requestRepaintLater(); // Start repaint timer
        }
    }

    // The argument is ignored; the next window list tip is always allowed.
    public static void setTipPending(boolean pending) {
        tipPending = true;
    }

    /**
     * Receives the message band rectangle (x, y, width, height) every time drawBottomBar draws a
     * message.
     */
    private static int[] clipBounds = new int[4];

    /**
     * Number of consecutive updateTip calls with the same type since the last change or the last
     * shown tip.
     */
    private static int repeatCount;

    /**
     * Type of the previous counted tip. Type 11 never becomes this value.
     */
    private static byte lastTipType;

    /**
     * Shows a key-shortcut tip in the footer once an event of the same type has repeated exactly
     * num times in a row, then restarts the count. For example, with num = 3 and repeated type 1,
     * the first call sets the count to 1, the next raises it to 2, and the third reaches 3, shows
     * the tip and resets the count to 0. The sixth call shows it again. Nothing happens unless
     * AppConfig.shortcutKeyIndicator is set.
     */
    public static void updateTip(byte type, int num) {
        if (!AppConfig.shortcutKeyIndicator) {
            return;
        }

        if (type == lastTipType) {
            repeatCount++;
        } else {
            // Leaving type 5 removes its edit hint at once, whatever the new type is, even 11. The
            // message is nulled directly, without showMessage, so no repaint is requested here.
            if (lastTipType == 5) {
                message = null;
            }
            // type 11 only clears a pending edit tip, it never becomes the current tip
            if (type != 11) {
                lastTipType = type;
                repeatCount = 1;
            }
        }

        // Only an exact match fires. Because the count is at least 1 when checked, a num of 0 or
        // less never shows anything.
        if (num != repeatCount || type == 11) {
            return;

        }
        // The window-list tip (type 9) is shown only while tipPending is set. Otherwise its count
        // restarts, so it needs another num repeats after setTipPending is called.
        if (type == 9 && !tipPending) {
            repeatCount = 0;
            return;
        }
        // Each case pairs a string key with a key code for buildKeyTip. When buildKeyTip finds no
        // character for the key, it returns null and showMessage clears the bar instead of showing
        // a tip. Most tips last 2000 ms. Type -1 shows nothing but still runs the resets below,
        // and an unknown type clears the message.
        switch (type) {
            case -1:
                break;
            case 12:
                showMessage(Strings.get("qtj_free_copy_start"),
                        2000);
                break;
            case 13:
                showMessage(
                        Strings.get("qtj_browser_tip_copy_suc"),
                        2000);
                break;
            case 1:
                showMessage(buildKeyTip(20,
                        "qtj_browser_up_scroll"), 2000);
                break;
            case 2:
                showMessage(buildKeyTip(19,
                        "qtj_browser_down_scroll"), 2000);
                break;
            case 14:
                showMessage(buildKeyTip(23,
                        "qtj_browser_up_focus"), 2000);
                break;
            case 15:
                showMessage(buildKeyTip(24,
                        "qtj_browser_down_focus"), 2000);
                break;
            case 20:
                showMessage(buildKeyTip(10,
                        "qtj_browser_next_page"), 2000);
                break;
            case 3:
                showMessage(buildKeyTip(22,
                        "qtj_browser_to_top_page"), 2000);

                break;
            case 4:
                showMessage(buildKeyTip(21,
                        "qtj_browser_to_bottom_page"), 2000);
                break;
            case 6:
                showMessage(
                        buildKeyTip(10,
                                "qtj_browser_forward"), 2000);
                break;
            case 7:
                showMessage(
                        buildKeyTip(52,
                                "qtj_browser_next_tab"), 2000);
                break;
            case 8:
                showMessage(buildKeyTip(51,
                                "qtj_browser_pre_tab"),
                        2000);
                break;
            case 9:
                showMessage(buildKeyTip(68,
                        "qtj_browser_window_list"), 2000);

                break;
            case 16:
                showMessage(buildKeyTip(144,
                        "qtj_pop_menu"), 2000);
                break;
            case 17:
                showMessage(buildKeyTip(1,
                        "qtj_browser_open_fullscreen_mode"), 2000);
                break;
            case 18:
                showMessage(buildKeyTip(156,
                        "qtj_luminance_adjust"), 2000);
                break;
            case 19:
                // Integer.MAX_VALUE milliseconds is about 24.8 days, so this message stays until
                // another showMessage call replaces or clears it.
                showMessage(Strings.get("qtj_ibg_key_close_selected"), Integer.MAX_VALUE);
                break;
            case 22:
                // Literal digits are used here rather than a key code passed through buildKeyTip.
                showMessage((new StringBuffer()).append(
                        Strings.get("qtj_ibg_key")).append("2").append(" ")
                        .append(Strings.get("qtj_bookmark_moveup")).toString(), 2000);
                break;
            case 23:
                showMessage((new StringBuffer()).append(
                        Strings.get("qtj_ibg_key")).append("8").append(" ")
                        .append(Strings.get("qtj_bookmark_movedown")).toString(), 2000);
                break;
            case 5:
                showMessage(Strings.get("qtj_ibg_press_ok_to_edit"),2000);
                break;
            default:
                showMessage(null, 0);
                break;
        }
        // Any shown or suppressed tip, including -1 and the default case, uses up the pending
        // window-list permission and restarts the count.
        tipPending = false;
        repeatCount = 0;
    }

    /**
     * Turns a key code into the text "<key label> <char> <action text>" using
     * DeviceUtil.keyToChar, where 255 means the key has no printable character. In that case it
     * returns null, which showMessage treats as a request to clear the bar.
     */
    public static String buildKeyTip(int keyCode, String action) {
        char c = DeviceUtil.keyToChar(keyCode);
        if (c != 255) {
            StringBuffer sb = new StringBuffer();
            sb.append(Strings.get("qtj_ibg_key")).append(" ").append(c).append(" ").append(Strings.get(action));
            return sb.toString();
        }
        return null;
    }

    /**
     * Allows one window-list tip (type 9). updateTip clears it after any tip fires, and
     * setTipPending sets it again.
     */
    private static boolean tipPending = false;

    /**
     * Draws the footer bar at the bottom of bounds, from top to bottom: a 1 px line, a 1 px
     * top-edge line, and then a gradient with a tiled image filling the remaining footerHeight - 2
     * rows. Soft-key labels sit 2 px from the left and right edges. The message, or the clock when
     * there is none, sits in a centred band. The Graphics font and colour are left changed.
     */
    public static void drawBottomBar(Rect bounds, String left, String right, Graphics g) {
        int fontColor = DeviceUtil.palette[4];
        int bgColor = DeviceUtil.palette[44];

        int topEdge = DeviceUtil.palette[45];
        int gradientTop = DeviceUtil.palette[46];
        int gradientBottom = DeviceUtil.palette[47];

        g.setFont(DeviceUtil.getFont());

        int y = bounds.y + bounds.height - footerHeight;
        // Centres the text vertically; with footerHeight equal to font height + 4, the offset is
        // 2.
        int textOffset = (footerHeight - DeviceUtil.getFont().getHeight()) / 2;

        g.setColor(bgColor);
        g.drawLine(bounds.x, y, bounds.x + bounds.width, y);
        g.setColor(topEdge);
        g.drawLine(bounds.x, y + 1, bounds.x + bounds.width, y + 1);

        drawGradient(bounds.x, y + 2, bounds.width, footerHeight - 2, gradientTop, gradientBottom, 1, false, g);
        drawRepeatedImage(DeviceUtil.images[0], bounds.x, y + 2, bounds.width, footerHeight - 2, true, true, g);

        g.setColor(fontColor);

        int textPadding = 5;
        // Side margin of the message band: width of the menu label plus 5 px on each side of it.
        // The same margin is applied on both sides, so with a 240 px bar and a 30 px label,
        // msgLeftBound is 40 and the band is 160 px wide.
        int msgLeftBound = DeviceUtil.getFont().stringWidth(Strings.get("qtj_mi_menu")) + (textPadding << 1);

        if (left != null) {
            DeviceUtil.drawText(left, 2, y + textOffset, Graphics.LEFT | Graphics.TOP, g);
        }

        if (right != null) {
            DeviceUtil.drawText(right, bounds.width - 2, y + textOffset, Graphics.RIGHT
                    | Graphics.TOP, g);
        }

        if (message != null) {
            int msgWidth = bounds.width - (msgLeftBound << 1);
            int msgHeight = footerHeight - 2;
            int msgTop = y + 2;
            int msgLeft = msgLeftBound;

            // The caller's clip is saved so it can be restored after the band has been clipped for
            // the message.
            Rect clip = MiscUtils.getClipRect(g);

            g.setClip(msgLeft, msgTop, msgWidth, msgHeight);

            clipBounds[0] = msgLeft;
            clipBounds[1] = msgTop;
            clipBounds[2] = msgWidth;
            clipBounds[3] = msgHeight;

            int msgY = msgTop + (msgHeight - fontHeight) / 2;
            long now = System.currentTimeMillis();

            g.setColor(DeviceUtil.palette[61]);

            if (message != null) {
                // Expiry is detected while painting. Clearing the message here lets the clock
                // branch below run in this same call, because message is null by then.
                if (messageDuration != -1 && now - messageStartTime > messageDuration) {
                    showMessage(null, 0);
                } else {

                    // Timed messages keep scheduling repaints so the expiry check runs again; a -1
                    // message stays static without repainting.
                    if (messageDuration != -1) {
                        AppContext.getInstance().requestRepaintLater();
                    }

                    if (messageWidth < msgWidth) {
                        DeviceUtil.drawText(message, msgLeft + msgWidth / 2, msgY, Graphics.HCENTER
                                | Graphics.TOP, g);
                    } else {
                        // too wide: scroll the text, drawing it twice for a seamless loop
                        int elapsed = (int) (now - messageStartTime);
                        int spacing = 50;
                        int scrollPeriod = 500;
                        // Scroll step per half second is a quarter of the overflow plus the gap,
                        // plus one. For a 300 px message in a 160 px band, the distance is 190 and
                        // the speed 48 px. At 1600 ms elapsed, 3 steps give 144, which stays 144
                        // modulo 350 and becomes an offset of -144. The text moves in jumps, not
                        // smoothly.
                        int scrollDistance = messageWidth - msgWidth + spacing;
                        int scrollSpeed = scrollDistance / 4 + 1;

                        int offset = (elapsed / scrollPeriod) * scrollSpeed;

                        // A product this far below zero can only come from int overflow on a very
                        // long-lived message; it restarts the scroll from zero.
                        if (offset < -2147483548) {
                            offset = 0;
                        }

                        // The modulo wraps the offset every messageWidth + spacing pixels. The
                        // second copy drawn one period to the right fills the gap, so the loop
                        // appears seamless.
                        offset = -(offset % (messageWidth + spacing));

                        DeviceUtil.drawText(message, msgLeft + offset + (spacing >> 1), msgY,
                                Graphics.LEFT | Graphics.TOP, g);

                        DeviceUtil.drawText(message, msgLeft + offset + messageWidth + spacing
                                        + (spacing >> 1),
                                msgY, Graphics.LEFT | Graphics.TOP, g);

                        // Keeps the scrolling animation running by asking for another paint.
                        AppContext.getInstance().requestRepaintAfterWait();
                    }
                }

            }

            g.setClip(clip.x, clip.y, clip.width, clip.height);
        }

        // formatTime may return null, in which case the centre of the bar is left empty.
        if (message == null) {
            if (dateVisible) {
                String timeText = MiscUtils.formatTime(System.currentTimeMillis());
                if (timeText != null) {
                    g.setColor(DeviceUtil.palette[3]);
                    DeviceUtil.drawText(timeText, bounds.x + (bounds.width / 2), y + textOffset,
                            Graphics.HCENTER | Graphics.TOP, g);
                }
            }
        }
    }

    /**
     * Draws a bevelled button with an optional focus frame and centred text. When the text is too
     * wide for the current font, it tries AppConfig font size 1, then size 0, and finally
     * truncates with the original font. The font and colour are restored afterwards.
     */
    public static void drawButton(boolean selected, int x, int y, int width, int height, String text, Graphics g) {
        int savedColor = g.getColor();
        int gradientStart = DeviceUtil.palette[55];
        int gradientEnd = DeviceUtil.palette[56];

        int innerHighlight = DeviceUtil.palette[58];
        int mainBorder = DeviceUtil.palette[57];

        drawGradient(x + 1, y + 1, width - 2, height - 2, gradientStart, gradientEnd, 1, false, g);
        // With drawOutline's one-pixel outward offset, the outer call traces the button's own edge
        // pixels at x, x+width-1, y and y+height-1, and the inner call traces the ring one pixel
        // further in.
        drawOutline(x + 2, y + 2, width - 5, height - 5, innerHighlight, g);
        drawOutline(x + 1, y + 1, width - 3, height - 3, mainBorder, g);

        if (selected) {
            drawFrame(x, y, width, height, g);
        }

        g.setColor(DeviceUtil.palette[1]);
        Font savedFont = g.getFont();

        if (savedFont.stringWidth(text) > width) {
            if (AppConfig.getFontForSize(1).stringWidth(text) <= width) {
                g.setFont(AppConfig.getFontForSize(1));
            } else if (AppConfig.getFontForSize(0).stringWidth(text) <= width) {
                g.setFont(AppConfig.getFontForSize(0));
            } else {
                text = MiscUtils.truncateText(text, width, savedFont, AppConfig.getDefaultFontHeight());
            }
        }

        g.drawString(text, x + width / 2, y + (height - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);

        g.setFont(savedFont);
        g.setColor(savedColor);
    }

    /**
     * Draws a rectangle one pixel outside the box (x, y, width, height), leaving out its four
     * corner pixels, and then dots the box's own four corners. The result looks like a one-pixel
     * rounded border.
     */
    private static void drawOutline(int x, int y, int width, int height, int color, Graphics g) {
        g.setColor(color);

        g.drawLine(x, y - 1, x + width, y - 1);
        g.drawLine(x, y + height + 1, x + width, y + height + 1);
        g.drawLine(x - 1, y, x - 1, y + height);
        g.drawLine(x + width + 1, y, x + width + 1, y + height);

        g.drawLine(x, y, x, y);
        g.drawLine(x + width, y, x + width, y);
        g.drawLine(x, y + height, x, y + height);
        g.drawLine(x + width, y + height, x + width, y + height);
    }

    /**
     * Draws a 4 px wide rounded thumb against the right edge. top is the scroll position, total is
     * the content height and height is the track height. Nothing is drawn when everything fits.
     * For example, with height 200 and total 800, the length is 50; top 300 gives y + 150*300/601
     * = y + 74, and the largest top, 600, gives y + 149.
     */
    public static void drawScrollThumb(int top, int total, int right, int y, int height, Graphics g) {
        if (total <= height) {
            return;
        }

        int length = height * height / total;

        // Minimum length keeps the thumb visible for very long content.
        if (length < 14) {
            length = 14;
        }

        int offset = y + (height - length) * top / (total - height + 1);

        // Keeps the thumb inside the track, which matters when the 14 px minimum is applied or top
        // goes past total - height.
        if (offset + length > y + height) {
            offset = y + height - length;
        }

        g.setColor(DeviceUtil.palette[14]);
        g.fillRoundRect(right - 4, offset, 4, length, 4, 4);
    }

    /**
     * Draws the focus frame in one colour: an outer ring without corner pixels, a full inner ring
     * from drawBorder, and one dot inset diagonally at each corner, giving a thick rounded
     * outline. The colour stays set on g.
     */
    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        int color = DeviceUtil.palette[15];
        g.setColor(color);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);

        drawBorder(x + 1, y + 1, width - 2, height - 2, g);

        g.drawLine(x + 2, y + 2, x + 2, y + 2);
        g.drawLine(x + width - 3, y + 2, x + width - 3, y + 2);
        g.drawLine(x + 2, y + height - 3, x + 2, y + height - 3);
        g.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
    }

    /**
     * Outlines exactly width by height pixels in the current colour, with the top and bottom lines
     * skipping the columns the side lines already draw, so each pixel is drawn once.
     */
    public static void drawBorder(int x, int y, int width, int height, Graphics g) {
        g.drawLine(x, y, x, y + height - 1);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    }

    /**
     * Leaves the highlight colour set on g; callers such as drawMenuList set their text colour
     * afterwards.
     */
    public static void fillBackground(int x, int y, int width, int height, Graphics g) {
        int bgColor = DeviceUtil.palette[26];
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws one itemHeight-tall row: a border line at y, a second line at y+1, a gradient and a
     * tiled image from y+2 for itemHeight-3 rows, and a closing border at the last row. The text
     * is vertically centred with a 4 px inset, and g's font is left changed.
     */
    public static void drawListItem(String text, int x, int y, int width, int align, Graphics g) {
        final int borderColor = DeviceUtil.palette[35];
        final int lineColor = DeviceUtil.palette[42];
        final int gradientStart = DeviceUtil.palette[33];
        final int gradientEnd = DeviceUtil.palette[34];
        final int textColor = DeviceUtil.palette[43];

        g.setColor(lineColor);
        g.drawLine(x, y + 1, x + width, y + 1);
        drawGradient(x, y + 2, width, itemHeight - 3, gradientStart, gradientEnd, 1, false, g);
        drawRepeatedImage(DeviceUtil.images[1], x, y + 2, width, itemHeight - 3, true, true, g);

        g.setColor(borderColor);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + itemHeight - 1, x + width, y + itemHeight - 1);

        g.setColor(textColor);
        g.setFont(DeviceUtil.getFont());

        int textHeight = DeviceUtil.getFont().getHeight();
        int textTop = (itemHeight - textHeight) / 2;
        if (align == alignLeft) {
            DeviceUtil.drawText(text, x + 4, y + textTop, Graphics.LEFT | Graphics.TOP, g);
        } else if (align == alignCenter) {
            DeviceUtil.drawText(text, x + width / 2, y + textTop, Graphics.HCENTER | Graphics.TOP, g);
        } else {
            DeviceUtil.drawText(text, x + width - 4, y + textTop, Graphics.RIGHT | Graphics.TOP, g);
        }
    }

    /**
     * Draws an input box and fits its text to the inner area, which starts at x+3 and is width-6
     * wide. When the field is empty and unfocused, the hint is shown in the hint colour.
     * Scrollable fields drop leading characters so the text before the cursor stays visible.
     * Precondition: cursorPos lies between 0 and the length of the text actually shown, which is
     * the hint when that replaces empty text. Otherwise substring throws.
     */
    public static void drawTextField(String text, String hint, Font font, int x, int y, int width, int height, int cursorPos, boolean focused, boolean parse, boolean rightAlign, boolean scrollable, Graphics g) {
        int fontHeight = font.getHeight();

        int fieldBg = DeviceUtil.palette[11];
        int fieldBorder = DeviceUtil.palette[12];
        int innerShadow = DeviceUtil.palette[27];
        int innerHighlight = DeviceUtil.palette[28];
        int fontColor = DeviceUtil.palette[13];

        drawPanel(x, y, width, height, fieldBorder, fieldBg, g);
        // A 4 px gradient just inside the top edge gives the field an inset shadow.
        drawGradient(x + 1, y + 1, width - 2, 4, innerShadow, innerHighlight, 1, false, g);

        if (focused) {
            drawFrame(x, y, width, height, g);
        }

        int textOffsetX = x + 3;

        if (text == null || text.length() <= 0) {
            if (focused || hint == null) {
                text = "";
            } else {
                text = hint;
                fontColor = DeviceUtil.palette[10];
            }
        }

        int scrollAreaWidth = width - 6;

        if (!scrollable) {
            text = MiscUtils.truncateText(text, scrollAreaWidth, font, (byte) doubleCharWidth);
            // A non-scrollable field always puts the cursor at the end of the truncated text.
            cursorPos = text.length();
        } else {
            // Cheap filter before measuring: with a 114 px area and 6 px digits, only text longer
            // than 18 characters is measured. Narrower text may still be wider than the area; in
            // that case it is drawn right-aligned below.
            if (text.length() > scrollAreaWidth / digitWidth - 1) {
                int textWidth = font.stringWidth(text.substring(0, cursorPos));

                // drop leading characters until the text before the cursor fits
                if (textWidth > scrollAreaWidth) {
                    int offset = 0;
                    String visibleText = "";
                    // Ends at the latest when offset reaches cursorPos, where the substring is
                    // empty and its width 0.
                    while (textWidth > scrollAreaWidth) {
                        offset++;
                        visibleText = text.substring(offset, cursorPos);
                        textWidth = font.stringWidth(visibleText);
                    }
                    text = visibleText;
                    cursorPos -= offset;
                }
            }
        }

        // Caret position in pixels from the left inner edge. Fitted text keeps this within the
        // area, while text that skipped the trimming can exceed it.
        int cursorX = font.stringWidth(text.substring(0, cursorPos));

        // Saves the caller's clip into the shared clipState. It is restored at the end, after
        // clipRect has narrowed drawing to the text area.
        clipState.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        g.setColor(fontColor);

        // The caret is drawn before the text clip is set, so the right-edge caret at x+width-3 is
        // not cut off.
        if (parse && scrollable && focused) {
            if (rightAlign) {
                g.drawLine(textOffsetX + cursorX, y + 2, textOffsetX + cursorX, y + height - 3);
            } else {
                if (cursorX <= scrollAreaWidth) {
                    g.drawLine(textOffsetX + cursorX, y + 2, textOffsetX + cursorX, y + height - 3);
                } else {
                    int cursorOffsetX = x + width - 3;
                    g.drawLine(cursorOffsetX, y + 2, cursorOffsetX, y + height - 3);
                }
            }
        }

        g.clipRect(textOffsetX, y, scrollAreaWidth, height);

        // With rightAlign set, the text always starts at the left inner edge and the caret follows
        // cursorX without the overflow fallback.
        if (rightAlign) {
            DeviceUtil.drawText(text, textOffsetX, y + (height - fontHeight) / 2, Graphics.LEFT | Graphics.TOP, g);
        } else {
            // When the text before the cursor is wider than the area, it is right-anchored at the
            // inner right edge so its end, where the caret sits, stays visible.
            if (cursorX <= scrollAreaWidth) {
                DeviceUtil.drawText(text, textOffsetX, y + (height - fontHeight) / 2, Graphics.LEFT | Graphics.TOP, g);
            } else {
                DeviceUtil.drawText(text, x + width - 3, y + (height - fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, g);
            }
        }

        MiscUtils.setClipRect(clipState, g);
    }

    /**
     * Fills the box inset by one pixel and draws the four edges without their corner pixels, so
     * the corners keep whatever was underneath and the box looks rounded.
     */
    public static void drawPanel(int x, int y, int width, int height, int edgeColor, int fillColor, Graphics g) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(edgeColor);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }
    
    /**
     * Draws one row of the download list, which is either a group header or a file. Headers,
     * marked by status -1 or -2, show a label with the count from flags and an arrow reflecting
     * ItemList's open flags. File rows show a progress bar, the display name cached in
     * downloadFile.note, a size text and a right-aligned state text. Status 0 and 2 use their own
     * bar colours.
     */
    public static void drawDownloadItem(Graphics g, String strName, int nCompleted, int nFileSize, boolean bSelected, int y, int width, int height, Image imgIcon, DownloadFile downloadFile) {
        Font previousFont = DeviceUtil.getFont();
        int topColor, bottomColor, textColor;

        if (bSelected) {
            topColor = DeviceUtil.palette[2];
            bottomColor = DeviceUtil.palette[2];
            textColor = DeviceUtil.palette[65];
        } else {
            topColor = DeviceUtil.palette[67];
            bottomColor = DeviceUtil.palette[68];
            textColor = DeviceUtil.palette[66];
        }

        g.setColor(bottomColor);

        // status -1 and -2 mark the group header rows
        if (downloadFile.status == -2 || downloadFile.status == -1) {
            if (bSelected) {
                fillBackground(0, y, width, height, g);
            } else {
                drawGradient(0, y, width, height, topColor, bottomColor, 1, false, g);
            }

            g.setColor(textColor);
            g.setFont(previousFont);

            if (downloadFile.status == -1) {
                g.drawString(Strings.get("qtj_download_downing") + " (" + downloadFile.flags + ")", 2, y + 6, 0);
            } else {
                g.drawString(Strings.get("qtj_download_downed") + " (" + downloadFile.flags + ")", 2, y + 6, 0);
            }

            g.setColor(DeviceUtil.palette[71]);
            g.drawLine(0, y + height - 1, width, y + height - 1);

            int lineColor = g.getColor();
            {
                int arrowColor = g.getColor();
                g.setColor((bSelected) ? lineColor : arrowColor);
            }

            // The header arrow is drawn pointing down when its group is open and pointing right
            // when it is closed.
            if (downloadFile.status == -1 ? ItemList.topGroupOpen : ItemList.bottomGroupOpen) {
                g.fillTriangle(width - 16 - 5, y + 8 + 3, width - 16 - 5 + 10, y + 8 + 3, width - 16, y + 8 + 5 + 3);
            } else {
                g.fillTriangle(width - 16, y + 8, width - 16 + 5, y + 8 + 5, width - 16, y + 8 + 10);
            }
            return;
        }
        if (nCompleted < nFileSize) {
            topColor = DeviceUtil.palette[69];
            bottomColor = DeviceUtil.palette[70];

            if (downloadFile.status == 2 || downloadFile.status == 0) {
                topColor = DeviceUtil.palette[82];
                bottomColor = DeviceUtil.palette[83];
            }

            // Progress is rounded down to whole percent before scaling, so the bar moves in 1 %
            // steps. The long cast keeps nCompleted*100 from overflowing for files over about 21
            // MB. For example, 300000 of 1000000 bytes gives 30 %, which is 72 px on a 240 px row.
            int barWidth = (int) (((long) nCompleted * 100 / nFileSize) * width / 100);
            drawGradient(0, y, barWidth, height, topColor, bottomColor, 1, false, g);
        } else {
            if (nFileSize == 0 && nCompleted > 0) {
                topColor = DeviceUtil.palette[69];
                bottomColor = DeviceUtil.palette[70];

                if (downloadFile.status == 2 || downloadFile.status == 0) {
                    topColor = DeviceUtil.palette[82];
                    bottomColor = DeviceUtil.palette[83];
                }

                // For unknown sizes, the bar grows 1 % of the width per completed KB and is capped
                // at 90 %. On a 240 px row, 50 KB gives 120 px, and the 216 px cap is reached at
                // 90 KB.
                int barWidth = (nCompleted / 1024 * width / 100);
                int maxWidth = (int) (width * 0.9);

                if (barWidth > maxWidth) {
                    barWidth = maxWidth;
                }

                drawGradient(0, y, barWidth, height, topColor, bottomColor, 1, false, g);
            }
        }
        if (bSelected) {
            g.setColor(DeviceUtil.palette[63]);
            g.drawRect(0, y, width - 1, height - 1);
            g.drawRect(1, y, width - 2, height - 2);
            g.drawRect(1, y + 1, width - 3, height - 4);
        }

        g.setColor(DeviceUtil.palette[71]);
        g.drawLine(0, y + height - 1, width, y + height - 1);

        int yPos = y + 2;

        // Space left for the name after the icon column: icon width plus 8, or 16 when there is no
        // icon.
        int maxFileNameWidth = width - (imgIcon == null ? 16 : imgIcon.getWidth() + 8);
        // note caches the display name. It is recomputed only when it is empty or no longer fits,
        // so one row's layout carries over to later paints of the same file.
        if (downloadFile.note.equals("") || previousFont.stringWidth(downloadFile.note) > maxFileNameWidth) {
            if (previousFont.stringWidth(strName) > maxFileNameWidth) {
                String[] data = FileUtil.splitNameExtension(strName);
                int prefixLength = data[0].length() - 4;
                int maxWidth = maxFileNameWidth;
                // The kept tail starts 4 + data[1].length() characters before the end of strName.
                // The loop shortens the data[0] prefix one character at a time until prefix,
                // "...", and tail fit. If nothing fits, the last attempt with a one-character
                // prefix is kept, and when data[0] has 4 or fewer characters the loop does not run
                // and note is left as it was.
                int endIndex = strName.length() - 4 - data[1].length();

                for (; prefixLength > 0; prefixLength--) {
                    downloadFile.note = data[0].substring(0, prefixLength) + "..." + strName.substring(endIndex);

                    if (previousFont.stringWidth(downloadFile.note) < maxWidth) {
                        break;
                    }
                }
            } else {
                downloadFile.note = strName;
            }
        }

        g.setFont(previousFont);
        g.setColor(DeviceUtil.palette[66]);
        g.drawString(downloadFile.note, (imgIcon == null ? 16 : imgIcon.getWidth() + 8), yPos, 0);

        yPos += (5 + previousFont.getHeight());
        int fileSizeHeight = (previousFont.getHeight() + 2);

        if (imgIcon != null) {
            int offset = (height - imgIcon.getHeight()) / 2;
            g.drawImage(imgIcon, 4, yPos - offset, 0);


            drawImageRows(imgIcon, g, 4, yPos - offset, new Rect(4, yPos - offset, imgIcon.getWidth(), imgIcon.getHeight()));
        }

        g.setColor(DeviceUtil.palette[66]);

        // With fileSizeHeight equal to font height + 2, this works out to 2/2 - 4 = -3, so the
        // size line is drawn 3 px above yPos.
        int fontSpace = (fileSizeHeight - previousFont.getHeight()) / 2 - 4;
        String strTemp = "";

        // Chooses the size text. 512000 of 1024000 gives "500K/1000K", a complete 2048-byte file
        // gives "2K", a complete 800-byte file gives "800B", 300 of 900 bytes gives "300B/900B",
        // and a zero file size shows the unknown-size label.
        if (nFileSize > 1024 || (nCompleted > 1024 && nFileSize == 0)) {
            if (nCompleted < nFileSize || nFileSize == 0) {
                if (nFileSize == 0) {
                    strTemp += Strings.get("qtj_download_unknown_size");
                } else {
                    strTemp += (nCompleted / 1024);
                    strTemp += "K/" + (nFileSize == 0 ? (Strings.get("qtj_download_unknown_size")) : ((nFileSize / 1024) + "K"));
                }
            } else {
                strTemp += (nFileSize / 1024) + "K";
            }
        } else {
            if (nCompleted >= nFileSize && nFileSize != 0) {
                strTemp += nFileSize + "B";
            } else if (nFileSize == 0) {
                strTemp += Strings.get("qtj_download_unknown_size");
            }

            else {
                strTemp += nCompleted + "B/" + (nFileSize == 0 ? (Strings.get("qtj_download_unknown_size")) : (nFileSize + "B"));
            }
        }

        int iconWidth = (imgIcon == null ? 16 : imgIcon.getWidth() + 8);
        g.setFont(previousFont);
        g.drawString(strTemp, iconWidth, yPos + fontSpace, 0);

        // Maps status to a label: 3 complete, 2 paused, 0 ready, 1 downloading, and any other
        // value failed.
        String strState = (downloadFile.status == 3 ? Strings.get("qtj_download_file_state_complete") : (downloadFile.status == 2 ? Strings.get("qtj_download_pause") : (downloadFile.status == 0 ? Strings.get("qtj_download_ready") : (downloadFile.status == 1 ? Strings.get("qtj_download_downing_now") : Strings.get("qtj_download_failed")))));

        // The state is cut one character at a time, down to "..." when the size text fills the row.
        while (strState.length() > 3 && previousFont.stringWidth((strTemp + strState)) > width - 12 - iconWidth) {
            strState = (strState.substring(0, strState.length() - 4) + "...");
        }

        g.drawString(strState, width - 4, yPos + fontSpace, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Darkens the area from the origin to width by height with 16x16 tiles of black at alpha 0xAF,
     * about 69 % opaque, blended through drawRGB with alpha processing. The tile counts are
     * rounded up, for example width 100 gives 7 columns covering 112 px, and clipRect trims the
     * excess.
     */
    public static void drawPatternBackground(Graphics g, int x, int y, int width, int height) {
        if (!patternEnabled) {
            return;
        }

        if (patternPixels == null) {
            patternPixels = new int[16 * 16];

            for (int i = 0; i < patternPixels.length; i++) {
                patternPixels[i] = 0xAF000000;
            }
        }

        Rect originalClip = MiscUtils.getClipRect(g);

        g.clipRect(0, 0, width, height);

        int cols = (width + 16 - 1) / 16;
        int rows = (height + 16 - 1) / 16;

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                int cellX = col << 4;
                int cellY = row << 4;
                g.drawRGB(patternPixels, 0, 16, cellX, cellY,
                        16, 16, true);
            }
        }

        MiscUtils.setClipRect(originalClip, g);
    }

    /**
     * Tile pixel buffer, created on the first call that draws the pattern and reused afterwards.
     */
    private static int[] patternPixels = null;

    /**
     * Fills the box with a vertical gradient, interpolating each ARGB channel per row as
     * (top*(height-i) + bottom*i) / height with integer division. For a channel going from 255 to
     * 0 over 4 rows, the rows get 255, 191, 127 and 63. The last row never reaches the bottom
     * colour exactly, and a height of 0 draws nothing.
     */
    public static void drawGradient(int x, int y, int width, int height,
                                    int topColor, int bottomColor, int direction,
                                    boolean transparent, Graphics g) {
        g.setColor(topColor);
        g.fillRect(x, y, width, height);
        // The clip is saved into the shared clipState and restored at the end, so a caller that is
        // itself holding a clip in clipState must not call this in between.
        clipState.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.clipRect(x, y, width, height);

        for (int i = 0; i < height; i++) {
            int ratio = i;
            int total = height;

            int a1 = (topColor >>> 24) * (total - ratio);
            int r1 = ((topColor >> 16) & 0xFF) * (total - ratio);
            int g1 = ((topColor >> 8) & 0xFF) * (total - ratio);
            int b1 = (topColor & 0xFF) * (total - ratio);

            int a2 = (bottomColor >>> 24) * ratio;
            int r2 = ((bottomColor >> 16) & 0xFF) * ratio;
            int g2 = ((bottomColor >> 8) & 0xFF) * ratio;
            int b2 = (bottomColor & 0xFF) * ratio;

            int rColor = ((a1 + a2) / total << 24) & 0xFF000000 |
                    (((r1 + r2) / total << 16) & 0x00FF0000) |
                    (((g1 + g2) / total << 8) & 0x0000FF00) |
                    ((b1 + b2) / total & 0x000000FF);

            g.setColor(rColor);
            g.fillRect(x, y + i, width, 1);
        }

        MiscUtils.setClipRect(clipState, g);
    }

    /**
     * Recomputes every font-derived size from the given font so row, footer and text-field layout
     * match it. For example, a 14 px font gives 18 px rows and an 18 px footer.
     */
    public static void updateFontMetrics(Font font) {
        itemHeight = font.getHeight() + 4;
        footerHeight = font.getHeight() + 4;
        fontHeight = font.getHeight();
        digitWidth = font.charWidth('1');
        doubleCharWidth = font.charWidth('Z') << 1;
        font.stringWidth("...");
    }

    /**
     * Draws the srcX, srcY, width by height part of src at x, y. It shifts the whole image so the
     * source corner lands at x, y and clips to the destination box, while drawImageRows applies
     * brightness. A null image draws nothing.
     */
    public static void drawImageClipped(Image src, int x, int y, int srcX,
                                        int srcY, int width, int height, Graphics g) {
        if (src == null) {
            return;
        }

        Rect originalClip = MiscUtils.getClipRect(g);
        int drawX = x - srcX;
        int drawY = y - srcY;
        g.clipRect(x, y, width, height);
        drawImageRows(src, g, drawX, drawY, null);
        g.setClip(originalClip.x, originalClip.y, originalClip.width, originalClip.height);
    }

    /**
     * Maximum number of pixels read per getRGB batch. A 40 px wide image is read 64 rows at a
     * time.
     */
    static final int BUFFER_SIZE = 2560;

    /**
     * Draws the image with AppConfig.brightness applied, unless brightness is 10, where it is
     * drawn directly. Rows are read in batches of BUFFER_SIZE / width, with a final shorter batch,
     * so a 40x100 image takes one 64-row pass and one 36-row pass. Precondition: width at most
     * BUFFER_SIZE, since a zero batch size would divide by zero. A non-null clipRect skips batches
     * outside it.
     */
    public static void drawImageRows(Image img, Graphics g, int x, int y, Rect clipRect) {

        if (AppConfig.brightness == 10) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int w = img.getWidth();

        int rowsPerBatch = BUFFER_SIZE / img.getWidth();

        int passes = img.getHeight() / rowsPerBatch;

        int[] rgbBuffer = new int[w * rowsPerBatch];

        for (int i = 0; i < passes; i++) {
            drawImageRow(img, g, x, y, i * rowsPerBatch, rowsPerBatch, rgbBuffer, clipRect);
        }

        int remainingRows = img.getHeight() % rowsPerBatch;
        if (remainingRows > 0) {
            drawImageRow(img, g, x, y, img.getHeight() - remainingRows, remainingRows, rgbBuffer, clipRect);
        }
    }

    private static void drawImageRow(Image img, Graphics g, int imgX, int imgY, int rowStartY, int rowCount, int[] rgbBuffer, Rect clipRect) {
        int width = img.getWidth();
        // With a clip rectangle, a batch is read only when its screen rows overlap that rectangle;
        // a null rectangle draws every batch.
        if (clipRect == null || MiscUtils.rectsIntersect(imgX, imgY + rowStartY, width, rowCount, clipRect.x, clipRect.y, clipRect.width, clipRect.height)) {
            img.getRGB(rgbBuffer, 0, width, 0, rowStartY, width, rowCount);
            // The scaled pixels are drawn from whatever array scaleColors returns, which then
            // takes the place of the batch buffer for this draw.
            rgbBuffer = MiscUtils.scaleColors(rgbBuffer, AppConfig.brightness);

            // the x coordinate is drawn untranslated, only y keeps the translation
            int translateY = g.getTranslateY();
            int translateX = g.getTranslateX();
            g.translate(-translateX, -translateY);
            g.drawRGB(rgbBuffer, 0, width, imgX, imgY + translateY + rowStartY, width, rowCount, false);
            g.translate(translateX, translateY);
        }
    }

    /**
     * Draws a select box: the field body one pixel narrower than width, a focus frame over the
     * full width, a 10x5 down arrow 5 px from the right at a fixed y+7, and the selected text
     * truncated to leave room for the arrow. The colour is restored afterwards.
     */
    public static void drawDropdown(String selectedText, boolean focused, int x, int y, int width, int height, byte fontSize, Graphics g) {
        int savedColor = g.getColor();

        int bgColor = DeviceUtil.palette[11];

        g.setColor(bgColor);
        g.fillRect(x, y, width - 1, height);

        int borderColor = DeviceUtil.palette[12];
        drawPanel(x, y, width - 1, height, borderColor, bgColor, g);

        if (focused) {
            drawFrame(x, y, width, height, g);
        }
        g.setColor(DeviceUtil.palette[1]);

        int arrowSize = 10;
        int arrowMargin = 5;

        int arrowLeft = x + width - arrowMargin - arrowSize;
        int arrowRight = x + width - arrowMargin;
        int arrowTop = y + 7;
        int arrowBottom = y + 7 + 5;

        g.fillTriangle(arrowLeft, arrowTop, arrowRight, arrowTop, arrowLeft + arrowSize / 2, arrowBottom);

        int fontHeight = AppConfig.getFontHeightFor(fontSize);
        // The negated offset from AppConfig shifts the text up or down for this font size on top
        // of vertical centring.
        int verticalOffset = -AppConfig.getTextYOffset(fontSize);
        String truncatedText = MiscUtils.truncateText(selectedText, width - arrowMargin - arrowSize, AppConfig.getFontForSize(fontSize), (byte) fontHeight
        );
        g.setColor(DeviceUtil.palette[1]);
        g.drawString(truncatedText, x + 2, y + (height - fontHeight) / 2 + verticalOffset, Graphics.LEFT | Graphics.TOP);

        g.setColor(savedColor);
    }

    /**
     * Draws the image right-aligned in the box, top-aligned when fromRight is true and
     * bottom-aligned otherwise. With drawBoth, copies are repeated leftwards until the left edge
     * is covered. For a 240 px box at x 0 and a 50 px image, copies are drawn at 190, 140, 90, 40
     * and -10, and the clip trims the last one.
     */
    public static void drawRepeatedImage(Image src, int x, int y, int width, int height, boolean fromRight, boolean drawBoth, Graphics g) {
        if (src != null) {
            Rect savedClip = MiscUtils.getClipRect(g);

            g.clipRect(x, y, width, height);
            int startX = x + width - src.getWidth();
            int startY = (fromRight ? y : y + (height - src.getHeight()));

            drawImageRows(src, g, startX, startY, null);

            if (drawBoth) {
                while (startX > x) {
                    startX -= src.getWidth();
                    drawImageRows(src, g, startX, startY, null);
                }
            }

            MiscUtils.setClipRect(savedClip, g);
        }
    }

    /**
     * Cuts the 16x16 cell at column col and row row, that is pixel (col*16, row*16), out of the
     * sheet at path. The sheet is loaded again on every call, and the method returns null when it
     * cannot be loaded.
     */
    public static Image loadIcon(String path, int col, int row, int width, int height) {
        Image loadedImage = null;
        Image fullImage = MiscUtils.loadImage(path);

        if (fullImage != null) {
            loadedImage = Image.createImage(fullImage, col << 4, row << 4, 16, 16, 0);
        }

        return loadedImage;
    }

    /**
     * Draws a popup menu of font-sized rows with the current item highlighted. A null or empty
     * array draws nothing. The local row height comes from the given font and hides the itemHeight
     * field.
     */
    public static void drawMenuList(String[] items, Font font, int current, int x, int y, int width, Graphics g) {
        if (items == null || items.length == 0) {
            return;
        }
        int itemHeight = font.getHeight() + 4;
        int totalHeight = items.length * itemHeight;

        g.setColor(DeviceUtil.palette[0]);
        g.fillRect(x, y, width, totalHeight);

        g.setColor(DeviceUtil.palette[1]);
        g.drawRect(x, y, width - 1, totalHeight);

        g.setFont(font);

        for (int i = 0; i < items.length; i++) {
            int yOffset = y + itemHeight * i;

            if (current == i) {
                fillBackground(x + 2, yOffset + 2, width - 4, itemHeight - 2, g);
                g.setColor(DeviceUtil.palette[2]);
            } else {
                g.setColor(DeviceUtil.palette[1]);
            }
            DeviceUtil.drawText(items[i], x + 4, yOffset + 2, Graphics.LEFT | Graphics.TOP, g);
        }

    }

    /**
     * Scales an icon to 20x20 by nearest-neighbour sampling in 16.16 fixed point, horizontally
     * into an intermediate image and then vertically. An icon already 20x20 is returned unchanged.
     * For a 40 px wide source, the step is 2.0 and the start is 1.0, so target columns 0, 1, 2 and
     * so on take source columns 1, 3, 5 and so on.
     */
    public static Image scaleIcon(Image src, int newWidth, int newHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        final int TARGET_WIDTH = 20;
        final int TARGET_HEIGHT = 20;

        if (srcWidth == TARGET_WIDTH && srcHeight == TARGET_HEIGHT) {
            return src;
        }

        // nearest-neighbour scaling, first horizontally, then vertically
        Image intermediateImage = Image.createImage(TARGET_WIDTH, srcHeight);
        Graphics g = intermediateImage.getGraphics();
        int scaleWidth = (srcWidth << 16) / TARGET_WIDTH;
        int accumulator = scaleWidth / 2;

        for (int i = 0; i < TARGET_WIDTH; i++) {
            g.setClip(i, 0, 1, srcHeight);
            // Clipped to one target column, the source is shifted left so that source column
            // accumulator>>16 lands on column i.
            g.drawImage(src, i - (accumulator >> 16), 0, Graphics.TOP | Graphics.LEFT);
            accumulator += scaleWidth;
        }

        Image finalImage = Image.createImage(TARGET_WIDTH, TARGET_HEIGHT);
        Graphics g2 = finalImage.getGraphics();
        int scaleHeight = (srcHeight << 16) / TARGET_HEIGHT;
        accumulator = scaleHeight / 2;

        for (int i = 0; i < TARGET_HEIGHT; i++) {
            g2.setClip(0, i, TARGET_WIDTH, 1);
            // Same one-row sampling vertically, reading from the already width-scaled intermediate
            // image.
            g2.drawImage(intermediateImage, 0, i - (accumulator >> 16), Graphics.TOP | Graphics.LEFT);
            accumulator += scaleHeight;
        }
        return finalImage;
    }
}
