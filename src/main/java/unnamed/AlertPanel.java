package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up message panel drawn above a given y-coordinate.
 *
 * <p>Provides keyboard and touch scrolling when the text exceeds the visible
 * row count, optional secondary text with a checkbox (mode 5), and a
 * scrollbar drawn on the right edge.
 */
public final class AlertPanel {
  /**
   * Wrapped primary lines as char arrays. Null until the first paint wraps pendingText. It is
   * replaced under lock, and every reader in this class checks it for null.
   */
  private Vector lines = null;
  private final Font font;
  private final int fontHeight;
  private final int rowHeight;
  private int id = -1;
  private AppContext screen;
  private int panelY;
  private int dragY = -1;
  /**
   * Index of the first visible row. Primary lines are counted first, then secondary lines. It is a
   * byte, so the offset is kept in -128..127.
   */
  private byte scrollOffset = 0;
  /**
   * Bounds on the panel's row count. The text wrapping, the panel height and both scroll limits
   * read these.
   */
  private byte maxVisible = 5;
  private byte minVisible = 2;
  private String pendingText = null;
  private boolean backgroundDrawn = false;
  /**
   * Replaced on each paint that draws the checkbox. Until then it is the Rect created in the
   * constructor, which pointer hits and checkbox repaints use.
   */
  private Rect touchArea;
  private static int idCounter = 0;
  private boolean showBackground = true;
  private int mode = 1;
  private Object lock = new Object();
  public boolean checked = false;
  private boolean pressed = false;
  private boolean hasSecondary = false;
  private String secondaryText = null;
  private Vector secondaryLines = null;

  /**
   * Returns the next unique ID.
   */
  public static final int nextId() {
    // Returns the current value, then increments it, so the first ID is 0.
    int id = idCounter;
    idCounter = id + 1;
    return id;
  }

  /**
   * Creates a panel with the background drawn and empty secondary text.
   *
   * @param screen     the screen that owns this panel
   * @param text       primary text
   * @param mode       display mode (see {@link #getMode()})
   * @param id             ID returned by {@link #getId()}
   * @param showBackground ignored
   */
  public AlertPanel(AppContext screen, String text, int mode, int id, boolean showBackground) {
    // showBackground is ignored: the background is always drawn and the secondary text is "".
    this(screen, text, mode, id, true, "");
  }

  /**
   * Creates a panel with optional secondary text.
   *
   * @param screen        the screen that owns this panel
   * @param text          primary text
   * @param mode          display mode; mode 5 shows a checkbox with its own
   *                      label; mode 6 shows the given secondary text
   * @param id             ID returned by {@link #getId()}
   * @param showBackground if {@code false}, the background is not drawn
   * @param secondaryText  secondary text (replaced in mode 5)
   */
  public AlertPanel(AppContext screen, String text, int mode, int id, boolean showBackground, String secondaryText) {
    this.font = DeviceUtil.getFont();
    this.fontHeight = this.font.getHeight();
    // Each row gets 2 px of spacing. Every row position, the panel height and the drag step use
    // rowHeight, not fontHeight.
    this.rowHeight = this.fontHeight + 2;
    this.touchArea = new Rect();
    this.hasSecondary = false;
    this.showBackground = true;
    this.mode = 1;
    this.secondaryText = null;
    this.checked = false;
    this.pressed = false;
    this.screen = screen;
    // The text is set and lines is cleared in one locked step. This way paint always sees new text
    // together with lines == null, and wraps it.
    synchronized (this.lock) {
      this.pendingText = text;
      this.lines = null;
      this.scrollOffset = 0;
    }
    this.id = id;
    this.backgroundDrawn = false;
    this.mode = mode;
    this.showBackground = showBackground;
    this.secondaryText = secondaryText;
    // Mode 5 replaces secondaryText with a localized string and starts the checkbox at
    // BrowserMain.saveOnExit.
    if (mode == 5) {
      this.checked = BrowserMain.saveOnExit;
      this.hasSecondary = true;
      if (this.hasSecondary) {
        this.secondaryText = Strings.get("otj_exit_check");
      }
    } else if (mode == 6) {
      this.hasSecondary = true;
    }
    // Text is not wrapped here; that happens on the first paint.
    screen.repaintBounds();
  }

  /**
   * Draws the popup panel into {@code g}.
   *
   * <p>Layout:
   * <ol>
   *   <li>Optional background (entire screen above the footer)</li>
   *   <li>Filled rectangle with a border</li>
   *   <li>Primary text lines</li>
   *   <li>Secondary text lines and a checkbox</li>
   *   <li>Scrollbar when total lines exceed the visible rows</li>
   * </ol>
   *
   * @param footerY  y-coordinate of the panel's bottom edge
   * @param g        Graphics context
   */
  private void drawPanel(int footerY, Graphics g) {
    boolean secondaryMode = this.hasSecondary;
    // The pattern background is drawn once, then again only after invalidate() clears
    // backgroundDrawn. Later paints redraw just the panel over it.
    if (!this.backgroundDrawn && this.showBackground) {
      UiPainter.drawPatternBackground(g, 0, 0, this.screen.getClipRect().width, this.screen.getClipRect().height - UiPainter.footerHeight);
      this.backgroundDrawn = true;
    }
    synchronized (this.lock) {
      int primaryCount = this.lines == null ? 0 : this.lines.size();
      int n = primaryCount + (this.secondaryLines == null ? 0 : this.secondaryLines.size());
      int displayCount = n;
      // The panel always has between minVisible (2) and maxVisible (5) rows. panelH = rows *
      // rowHeight + 8, so 3 rows of 16 px give 56 px above footerY.
      if (n < this.minVisible) {
        displayCount = this.minVisible;
      } else if (displayCount > this.maxVisible) {
        displayCount = this.maxVisible;
      }
      int screenW = this.screen.getWidth();
      int panelH = displayCount * this.rowHeight + 8;
      // Kept so that a drag with no recorded press measures its distance from the panel's top
      // edge.
      int panelY = footerY - panelH;
      this.panelY = panelY;
      g.setColor(DeviceUtil.palette[7]);
      g.fillRect(0, panelY, screenW, panelH);
      g.setColor(6118749);
      g.setColor(DeviceUtil.palette[48]);
      g.drawLine(0, panelY + 1, 0, panelY + panelH - 1);
      g.drawLine(0 + screenW - 1, panelY + 1, 0 + screenW - 1, panelY + panelH - 1);
      g.drawLine(0 + 1, panelY, 0 + screenW - 2, panelY);
      g.drawLine(0, panelY + panelH - 1, 0 + screenW - 1, panelY + panelH - 1);
      g.drawLine(0 + 1, panelY + 1, 0 + 1, panelY + 1);
      g.drawLine(0 + screenW - 2, panelY + 1, 0 + screenW - 2, panelY + 1);
      g.setColor(DeviceUtil.palette[8]);
      // The text block is centred vertically in the panel. With rowHeight 16 and one line, panelH
      // is 2*16+8 = 40, so the text starts at panelY + (40-16)/2 = panelY + 12.
      int textYStart = panelY + (panelH - Math.min(this.maxVisible, n) * this.rowHeight) / 2;
      int textX = 12;
      // A single primary line with no secondary text is centred horizontally; otherwise text
      // starts 12 px from the left.
      if (n == 1 && !secondaryMode) {
        // Here n == 1 and there are no secondary lines, so lines holds exactly one element.
        char[] line = (char[])this.lines.elementAt(0);
        textX = 0 + (screenW - this.font.charsWidth(line, 0, line.length)) / 2;
      }
      // The window shows displayCount rows from scrollOffset. Only the primary lines that fall
      // inside it are drawn here.
      for (int i = this.scrollOffset; i < primaryCount && i < this.scrollOffset + displayCount; ++i) {
        char[] line = (char[])this.lines.elementAt(i);
        DeviceUtil.drawChars(line, 0, line.length, textX, textYStart + (i - this.scrollOffset) * this.rowHeight, Graphics.TOP | Graphics.LEFT, g);
      }
      // Secondary lines sit 20 px right of the checkbox and are drawn only once the window reaches
      // past the primary lines.
      if (this.hasSecondary && this.scrollOffset + displayCount > primaryCount) {
        for (int i = 0; i < this.secondaryLines.size() && i + primaryCount < this.scrollOffset + displayCount; ++i) {
          char[] line = (char[])this.secondaryLines.elementAt(i);
          DeviceUtil.drawChars(line, 0, line.length, textX + 20, textYStart + this.rowHeight * (i + primaryCount - this.scrollOffset), Graphics.TOP | Graphics.LEFT, g);
        }
        // The checkbox sits on the first secondary row and is centred in it assuming a 16 px box.
        // With rowHeight 16 the extra offset is 0.
        SessionManager.getPainter().drawCheckbox(true, this.checked, textX,
            textYStart + this.rowHeight * (primaryCount - this.scrollOffset) + (this.rowHeight - 16) / 2, g);
        // A 36x36 area starting 10 px left of and above the checkbox row; it is used for pointer
        // hit tests and partial repaints.
        this.touchArea = new Rect(textX - 10, textYStart + (primaryCount - this.scrollOffset) * this.rowHeight - 10, 36, 36);
      }
      // scrollbar on the right edge, shown only when not all rows fit
      byte offset = this.scrollOffset;
      int barHeight = panelH - 8;
      int barY = panelY + 4;
      // The bar is 4 px wide and starts 9 px from the right edge. On a 240 px screen it covers x
      // 231..234.
      int barX = 0 + screenW - 12 + 3;
      // positions is the number of distinct scroll offsets, and the bar is drawn only when it is
      // above 1. For example, with n=8 and 5 visible rows, positions is 4. The thumb is
      // barHeight/4 clamped to 8..12 px, and at offset 3 it sits at barY + barHeight -
      // thumbHeight.
      int positions = n - displayCount + 1;
      if (offset >= 0 && offset <= positions - 1 && positions != 1) {
        g.setColor(DeviceUtil.palette[16]);
        g.fillRect(barX, barY, 4, barHeight);
        int thumbHeight;
        if ((thumbHeight = barHeight / positions) < 8) {
          thumbHeight = 8;
        } else if (thumbHeight > 12) {
          thumbHeight = 12;
        }
        // With 5 rows of 16 px, barHeight is 80 and the thumb is clamped to 12. At offset 1 of 4
        // positions, thumbY is barY + 68*1/3 = barY + 22 (integer division).
        int thumbY = barY + (barHeight - thumbHeight) * offset / (positions - 1);
        g.setColor(DeviceUtil.palette[17]);
        g.fillRect(barX, thumbY, 4, thumbHeight);
        g.setColor(DeviceUtil.palette[48]);
        UiPainter.drawFrame(barX, thumbY, 4, thumbHeight, g);
      }
    }
  }

  /**
   * Paints the popup onto {@code g}.
   *
   * <p>On the first call after {@code pendingText} was set, wraps the text
   * into line lists (primary and optionally secondary), wrapping narrower if
   * the line count exceeds {@link #maxVisible}.
   *
   * @param footerY  y-coordinate of the panel's bottom edge
   * @param g        Graphics context
   */
  public final void paint(int footerY, Graphics g) {
    int maxWidth;
    g.setFont(this.font);
    synchronized (this.lock) {
      // maxWidth is first used as a flag: 1 means text is waiting to be wrapped.
      maxWidth = this.pendingText != null && this.lines == null ? 1 : 0;
    }
    if (maxWidth != 0) {
      synchronized (this.lock) {
        // This is re-checked under the lock because pendingText may have changed since the first
        // locked check.
        if (this.pendingText == null) {
          // An empty list marks the text as handled, so the panel draws with no lines and is not
          // wrapped again.
          this.lines = new Vector();
        } else {
          // 24 px matches the 12 px text inset on each side. Secondary lines lose another 20 px
          // for the checkbox.
          maxWidth = this.screen.getWidth() - 24;
          this.lines = MiscUtils.wrapText(this.pendingText, this.font, maxWidth, -1);
          if (this.hasSecondary) {
            // hasSecondary is true only in modes 5 and 6. Otherwise secondaryLines stays null and
            // counts as zero lines everywhere.
            this.secondaryLines = MiscUtils.wrapText(this.secondaryText, this.font, this.screen.getWidth() - 24 - 20, -1);
          }
          int totalLines = this.lines.size();
          if (this.secondaryLines != null) {
            totalLines += this.secondaryLines.size();
          }
          // When the text needs more than maxVisible rows, both texts are rewrapped 4 px narrower.
          if (totalLines > this.maxVisible) {
            this.lines.removeAllElements();
            if (this.secondaryLines != null) {
              this.secondaryLines.removeAllElements();
            }
            maxWidth = this.screen.getWidth() - 24 - 4;
            this.lines = MiscUtils.wrapText(this.pendingText, this.font, maxWidth, -1);
            if (this.hasSecondary) {
              this.secondaryLines = MiscUtils.wrapText(this.secondaryText, this.font, this.screen.getWidth() - 24 - 20 - 4, -1);
            }
          }
          // Both texts are cleared after wrapping, so later paints reuse the existing lines. New
          // text needs a new panel.
          this.pendingText = null;
          this.secondaryText = null;
        }
      }
    }
    // Runs on every paint, whether or not wrapping happened above.
    this.drawPanel(footerY, g);
    // Afterwards the font is set to fontPlain8 rather than restored to the caller's font.
    g.setFont(DeviceUtil.fontPlain8);
  }

  /**
   * Handles keyboard and pointer events for the pop-up:
   * <ul>
   *   <li>UP/DOWN: scroll the visible window by one row</li>
   *   <li>KEY_NUM5 / FIRE: toggle the checkbox</li>
   *   <li>Pointer drag: scroll by the number of dragged rows</li>
   *   <li>Pointer tap on checkbox (mode 5): toggle</li>
   * </ul>
   *
   * @param evt  the routed keyboard or pointer event
   */
  public final void handleEvent(MessageEvent evt) {
    switch (evt.getEventType()) {
      case 257: {
        // For event 257, wParam carries the key code.
        int keyCode = evt.wParam;
        int gameAction;
        // Game actions 1, 6 and 8 are Canvas UP, DOWN and FIRE; keyCode 53 is KEY_NUM5.
        if ((gameAction = this.screen.getGameAction(keyCode)) == 1) {
          // At the top, UP does nothing and no repaint is requested.
          if (this.scrollOffset > 0) {
            this.scrollOffset--;
            this.screen.repaintBounds();
            break;
          }
        } else {
          if (gameAction == 6) {
            int totalLines;
            synchronized (this.lock) {
              totalLines = (this.lines == null ? 0 : this.lines.size()) + (this.secondaryLines == null ? 0 : this.secondaryLines.size());
            }
            // Scrolling down stops once the maxVisible-row window reaches the last line.
            if (this.scrollOffset + this.maxVisible < totalLines) {
              this.scrollOffset++;
              this.screen.repaintBounds();
            }
            break;
          }
          // This toggle runs in every mode. Only touchArea is repainted, not the whole panel.
          if (gameAction == 8 || keyCode == 53) {
            this.checked = !this.checked;
            this.screen.repaint(this.touchArea.x, this.touchArea.y, this.touchArea.width, this.touchArea.height);
            break;
          }
          if (gameAction == 8 || keyCode == 53) {
            this.checked = !this.checked;
            this.screen.repaint(this.touchArea.x, this.touchArea.y, this.touchArea.width, this.touchArea.height);
          }
        }
        return;
      }
      case 260:
      case 261:
      case 262: {
        MessageEvent me = evt;
        int et = me.getEventType();
        // In mode 5, pointer events only toggle the checkbox. A toggle needs the press and the
        // release both inside touchArea, and leaving the area cancels the press.
        if (this.mode == 5) {
          if (260 == et) {
            if (this.touchArea.contains(me.wParam, me.lParam)) {
              this.pressed = true;
            } else {
              this.pressed = false;
            }
          } else if (261 == et) {
            if (!this.touchArea.contains(me.wParam, me.lParam)) {
              this.pressed = false;
            }
          } else if (262 == et && this.touchArea.contains(me.wParam, me.lParam) && this.pressed) {
            this.checked = !this.checked;
            this.screen.repaint(this.touchArea.x, this.touchArea.y, this.touchArea.width, this.touchArea.height);
          }
          break;
        }
        // A press starts a new drag from where the pointer went down.
        if (et == 260) {
          // Drag positions use lParam, the pointer's y-coordinate.
          this.dragY = me.lParam;
        }
        if (et == 261) {
          if (this.dragY == -1) {
            this.dragY = this.panelY;
          }
          // et now holds the drag distance, positive when the pointer moved up. With rowHeight 16,
          // a 40 px move scrolls 40/16 = 2 rows.
          et = this.dragY - me.lParam;
          if (Math.abs(et) >= this.rowHeight) {
            // Division truncates toward zero: a 47 px move with rowHeight 16 gives 2 rows. The 15
            // px remainder is not consumed, because dragY is reset to the current y below.
            byte rows = (byte)(et / this.rowHeight);
            if (et > 0) {
              synchronized (this.lock) {
                et = (this.lines == null ? 0 : this.lines.size()) + (this.secondaryLines == null ? 0 : this.secondaryLines.size());
              }
              // The forward limit counts primary and secondary lines, as the keys do, and the
              // offset never goes below 0.
              if (this.scrollOffset + rows + this.maxVisible < et) {
                this.scrollOffset = (byte)(this.scrollOffset + rows);
              } else {
                // This clamps to the last start that still fills the window. With 8 lines, offset
                // 2 and 2 rows, 2+2+5 is not below 8, so the offset becomes 3. With maxVisible or
                // fewer lines it becomes 0.
                this.scrollOffset = (byte) Math.max(0, et - this.maxVisible);
              }
            } else {
              // A negative distance means the pointer moved down. rows is negated here, so it
              // counts rows to scroll back.
              rows = (byte)(-rows);
              if (this.scrollOffset - rows > 0) {
                this.scrollOffset = (byte)(this.scrollOffset - rows);
              } else {
                this.scrollOffset = 0;
              }
            }
            // dragY moves only after at least one whole row has been scrolled, so smaller
            // movements add up across drag events.
            this.dragY = me.lParam;
            this.screen.repaintBounds();
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Returns the ID assigned at construction.
   */
  public final int getId() {
    return this.id;
  }

  /**
   * Invalidates the background so it will be redrawn on the next paint.
   *
   * @param bl ignored
   */
  public final void invalidate(boolean bl) {
    // Only the background is reset. The wrapped lines and the scroll position are kept.
    this.backgroundDrawn = false;
  }

  /**
   * Returns the display mode assigned at construction.
   */
  public final int getMode() {
    return this.mode;
  }
}
