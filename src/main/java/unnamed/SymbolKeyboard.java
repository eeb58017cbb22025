/*
 * Draws a grid of 33 punctuation symbols at the bottom of the screen and lets the user pick one
 * with keys or the pointer. layout fits as many cells of font height plus 4 pixels as the width
 * allows and sizes the panel from the row count. onPointer and onKey move the cursor; a selection
 * clears active, calls the owner's insertSymbol and triggers a repaint. currentSymbol returns the
 * symbol under the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SymbolKeyboard extends BaseScreen {
    private char[] symbols = {' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$'};
    /**
     * Index into symbols; starts at 1, the '.'.
     */
    private int cursor = 1;
    private int rows;
    private int columns;
    /**
     * Static, so the value that layout recomputes to centre the grid is shared by every instance.
     */
    private static int margin = 4;
    private static final int cellSize = DeviceUtil.fontPlain.getHeight() + 4;
    private Rect gridBounds = new Rect();
    private boolean dragged;
    public boolean active;
    private AppContext screenManager;
    private TextInputField owner;

    /**
     * The bounds start as the clip rectangle; layout then replaces y and height so the panel sits
     * at the bottom.
     */
    public SymbolKeyboard(TextInputField owner) {
        super();
        this.screenManager = AppContext.getInstance();
        this.bounds = new Rect(this.screenManager.getClipRect());
        this.bounds.y = 0;
        this.bounds.x = 0;
        this.bounds.y = this.screenManager.getClipRect().height / 2;
        this.owner = owner;
        this.layout();
    }

    /**
     * With width 240 and a font height of 16, cellSize is 20, columns is (240 - 8) / 20 = 11 and
     * rows is 3 for 33 symbols. margin is (240 - 220) / 2 = 10 and the height is 60 + 20 + 24 =
     * 104, so with a clip height of 320, y becomes 216.
     */
    public final void layout() {
        this.columns = (this.bounds.width - 8) / cellSize;
        this.rows = this.symbols.length / this.columns;
        if (this.symbols.length % this.columns > 0) {
            ++this.rows;
        }

        margin = (this.bounds.width - cellSize * this.columns) / 2;
        int height = this.rows * cellSize + margin * 2;
        // Adds 24 pixels below the grid and its margins.
        height += 24;
        this.bounds.y = this.bounds.height - height;
        this.bounds.height = height;
        // Ceiling division gives the same height as rows * cellSize, so taps below the last row
        // fall outside the grid.
        this.gridBounds = new Rect(this.bounds.x + margin, this.bounds.y + margin, this.columns * cellSize, (this.symbols.length + this.columns - 1) / this.columns * cellSize);
    }

    /**
     * Type 260 moves the cursor to the touched cell and 261 marks the gesture as dragged. 262
     * inserts only if the gesture was not dragged and the point is on the cursor cell. With
     * cellSize 20 and 11 columns, a point 45 right and 25 down from the grid corner is row 1,
     * column 2, so index 13.
     */
    public final void onPointer(MessageEvent ev) {
        if (this.gridBounds.contains(ev.wParam, ev.lParam)) {
            if (260 == ev.getEventType()) {
                int row = (ev.lParam - this.gridBounds.y) / cellSize;
                int column = (ev.wParam - this.gridBounds.x) / cellSize;
                int index = row * this.columns + column;
                // Cells past the last symbol in the bottom row are ignored.
                if (index < this.symbols.length) {
                    this.cursor = index;
                }
            } else if (261 == ev.getEventType()) {
                this.dragged = true;
            } else if (262 == ev.getEventType()) {
                // a release only selects when it lands on the highlighted cell
                if (!this.dragged) {
                    int row = (ev.lParam - this.gridBounds.y) / cellSize;
                    int column = (ev.wParam - this.gridBounds.x) / cellSize;
                    int index = row * this.columns + column;
                    if (index == this.cursor) {
                        this.active = false;
                        this.owner.insertSymbol();
                        this.close();
                    }
                }

                // Reset after each 262 so the next gesture starts undragged.
                this.dragged = false;
            }
        }

    }

    /**
     * Game actions 1, 6, 2, 5 and 8 are the MIDP UP, DOWN, LEFT, RIGHT and FIRE. Up and down move
     * a whole row only when the result stays in range; left and right wrap through the array, so
     * left from 0 goes to 32.
     */
    public final void onKey(int key) {
        int action = this.screenManager.getGameAction(key);
        if (action == 1) {
            if (this.cursor >= this.columns) {
                this.cursor -= this.columns;
            }

        } else if (action == 6) {
            if (this.cursor + this.columns < this.symbols.length) {
                this.cursor += this.columns;
            }

        } else if (action == 2) {
            this.cursor = (this.cursor + this.symbols.length - 1) % this.symbols.length;
        } else if (action == 5) {
            this.cursor = (this.cursor + 1) % this.symbols.length;
        } else if (action == 8) {
            this.active = false;
            this.owner.insertSymbol();
            this.close();
        }

    }

    /**
     * Draws the panel and every symbol, then a highlight cell over the cursor and that symbol
     * again on top of it.
     */
    public final void paint(Graphics g) {
        g.setFont(DeviceUtil.fontPlain);
        UiPainter.drawPanel(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 2, 0, 4079166, g);
        g.setColor(14281687);

        int index;
        for (index = 0; index < this.symbols.length; ++index) {
            DeviceUtil.drawChar(this.symbols[index], this.bounds.x + margin + index % this.columns * cellSize + cellSize / 2, this.bounds.y + margin + index / this.columns * cellSize, Graphics.HCENTER | Graphics.TOP, g);
        }

        UiPainter.drawPanel(this.bounds.x + margin + this.cursor % this.columns * cellSize, this.bounds.y + margin + this.cursor / this.columns * cellSize, cellSize, cellSize, 94413, 94413, g);
        g.setColor(14281687);
        DeviceUtil.drawChar(this.symbols[this.cursor], this.bounds.x + margin + this.cursor % this.columns * cellSize + cellSize / 2, this.bounds.y + margin + this.cursor / this.columns * cellSize, Graphics.HCENTER | Graphics.TOP, g);
    }

    /**
     * Only requests a repaint; callers clear active themselves before calling this.
     */
    private void close() {
        this.screenManager.repaintBounds();
    }

    public final char currentSymbol() {
        return this.symbols[this.cursor];
    }
}
