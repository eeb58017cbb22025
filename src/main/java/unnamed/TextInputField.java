package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputField extends BaseScreen {

    // ==========================================================================
    // Multi-tap character lookup table
    // ==========================================================================

    private static char[][] multiTapChars = {
        {'+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$', '0'},
        {'.', ' ', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };

    // ==========================================================================
    // Layout constants
    // ==========================================================================

    private static int padX = 3;
    private static int padY = 2;
    private static int repeatDelay; // ticks before committing pending character

    private static int repeatCounter; // counts ticks toward repeat delay

    // ==========================================================================
    // References and state
    // ==========================================================================

    private AppContext keys;
    public SymbolKeyboard symbolPicker;

    private Font font = DeviceUtil.getFont();
    private int fontHeight = font.getHeight();

    private int maxLength;

    private StringBuffer text;
    private String displayText;
    public int caretPos;
    private int constraint;
    private int caseMode;
    private int textWidth;
    private int caretX;

    private Rect clipRect = new Rect();
    private boolean active;
    private int scrollOffset;

    // Multi-tap cycle state
    private int lastKey = -1;
    private int cycleIndex;
    private char pendingChar = '\u0000';
    private int pendingCharWidth;
    private boolean pending; // true while a character is still being cycled
    private boolean textMode; // when true, keys are inserted directly

    // ==========================================================================
    // Construction
    // ==========================================================================

    public TextInputField(String initialText, int flags, int index) {
        keys = AppContext.getInstance();

        // Convert 300ms delay to ticks
        repeatDelay = 300 / keys.getFrameRate();

        this.bounds = new Rect(keys.getClipRect());
        this.bounds.y = 0;
        this.bounds.x = 0;

        symbolPicker = new SymbolKeyboard(this);

        text = new StringBuffer(initialText);
        caretPos = text.length();
        maxLength = 512;

        this.bounds.width = font.stringWidth(initialText) + (padX << 1);
        this.bounds.height = font.getHeight() + (padY << 1);

        constraint = 1; // default constraint
        caseMode = 1;   // default: "abc" cycling mode

        updateDisplay();
    }

    // ==========================================================================
    // Text mode toggle
    // ==========================================================================

    /**
     * Sets whether keypad input switches to text mode.
     * When true, a pressed key is inserted directly as a character.
     * When false, pressing a number key cycles through characters (multi-tap).
     */
    public final void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    // ==========================================================================
    // Layout and styling
    // ==========================================================================

    public final void setLocation(int x, int y, int width) {
        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
    }

    public final void setFont(Font font) {
        this.font = font;
        bounds.height = this.font.getHeight() + (padY << 1);
        fontHeight = this.font.getHeight();
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final int getLength() {
        return text.length();
    }

    public final String getText() {
        return text.toString();
    }

    public final int getCaseMode() {
        return caseMode;
    }

    public final void setText(String value) {
        commitPending();
        scrollOffset = 0;
        if (value == null) {
            value = "";
        }

        // If the field is numeric-only, verify the value is a valid number
        if (constraint == 0) {
            try {
                if (!value.equals("")) {
                    Long.parseLong(value);
                }
            } catch (Exception ex) {
                return;
            }
        }

        text = new StringBuffer(value);
        if (text.length() > maxLength) {
            text.setLength(maxLength);
        }

        caretPos = text.length();
        updateDisplay();
    }

    /**
     * Inserts a string at the specified position, stripping newline characters.
     */
    public final void insertText(String value, int index) {
        String input = value;

        // Strip any newline characters from the string
        int indexOf = value.indexOf("\n");
        String filtered = "";

        if (indexOf != -1) {
            for (int idx = 0; idx < input.length(); idx++) {
                if (input.charAt(idx) != '\n') {
                    filtered = (new StringBuffer()).append(filtered).append(input.charAt(idx)).toString();
                }
            }
        } else {
            filtered = input;
        }

        String toInsert = filtered;
        int length;
        if ((length = filtered.length()) + text.length() > maxLength) {
            toInsert = toInsert.substring(0, maxLength - text.length());
            length = maxLength - text.length();
        }

        text.insert(index, toInsert);
        caretPos += length;
        updateDisplay();
    }

    // ==========================================================================
    // Display / text rendering
    // ==========================================================================

    private void updateDisplay() {
        // If not password mode, show plain text
        if (constraint != 2) {
            displayText = text.toString();
        } else {
            // Password mode: replace all characters with '*'
            displayText = "";

            for (int i = 0; i < caretPos; i++) {
                displayText = (new StringBuffer()).append(displayText).append('*').toString();
            }

            int nextPos = caretPos;

            // Show the pending character in plain text even in password mode
            if (pendingChar > '\u0000') {
                displayText = (new StringBuffer()).append(displayText).append(pendingChar).toString();
                ++nextPos;
            }

            for (int i = nextPos; i < text.length(); i++) {
                displayText = (new StringBuffer()).append(displayText).append('*').toString();
            }
        }

        textWidth = font.stringWidth(displayText);

        if (pendingChar > '\u0000') {
            pendingCharWidth = font.charWidth(pendingChar);
        }

        // Calculate caret pixel offset for scrolling
        if (caretPos < text.length() + 1) {
            this.caretX = font.stringWidth(displayText.substring(0, caretPos));
        }
    }

    // ==========================================================================
    // State management
    // ==========================================================================

    public final void setActive(boolean active) {
        this.active = active;

        if (!this.active) {
            commitPending();
            updateDisplay();
            symbolPicker.active = false;
        }
    }

    public final boolean isActive() {
        return active;
    }

    // ==========================================================================
    // Painting — renders the field border, text, and caret
    // ==========================================================================

    protected final void paint(Graphics graphics) {}

    public final void paint(boolean focused, Graphics graphics) {
        // Commit pending character after repeat delay via per-frame delta tick
        if (pending) {
            ++repeatCounter;
            if (repeatCounter >= repeatDelay) {
                commitPending();
                updateDisplay();
            }
        }

        // Draw the field border and background
        if (focused) {
            UiPainter.drawFrame(bounds.x, bounds.y, bounds.width, bounds.height, graphics);
            graphics.setColor(DeviceUtil.palette[1]);
        } else {
            UiPainter.drawPanel(bounds.x, bounds.y, bounds.width, bounds.height,
                    DeviceUtil.palette[1], DeviceUtil.palette[0], graphics);
            graphics.setColor(DeviceUtil.palette[1]);
        }

        // Set clipping region for text rendering
        clipRect.setBounds(graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(bounds.x + 3, bounds.y, bounds.width - 6, bounds.height);

        // Draw the text (with or without horizontal scrolling)
        if (textWidth < bounds.width - 6) {
            // Text fits entirely — draw from start
            DeviceUtil.drawText(displayText, bounds.x + 3,
                    bounds.y + (bounds.height - fontHeight) / 2, 20, graphics);

            if (pending && active) {
                graphics.setColor(DeviceUtil.palette[1]);
                graphics.fillRect(bounds.x + 3 + caretX,
                        bounds.y + (bounds.height - fontHeight) / 2,
                        pendingCharWidth, fontHeight);
                graphics.setColor(DeviceUtil.palette[0]);
                DeviceUtil.drawChar(pendingChar, bounds.x + 3 + caretX,
                        bounds.y + (bounds.height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
            }
        } else {
            // Text is wider than the field — draw with horizontal scrolling
            int anchorX;

            // Adjust scroll offset to keep the caret visible
            if ((anchorX = (bounds.x + (bounds.width - 3)) - (textWidth - caretX)) + scrollOffset < bounds.x + 3) {
                scrollOffset += font.charWidth(text.charAt(caretPos));
            } else if (anchorX + scrollOffset > bounds.x + bounds.width - 3) {
                scrollOffset -= font.charWidth(text.charAt(caretPos - 1));
            }

            // Clamp scroll offset
            if (bounds.width - 3 + scrollOffset - textWidth > 0) {
                scrollOffset = textWidth - bounds.width + 6;
            }

            DeviceUtil.drawText(displayText,
                    bounds.x + (bounds.width - 3) + scrollOffset,
                    bounds.y + (bounds.height - fontHeight) / 2, 24, graphics);

            if (pending && active) {
                graphics.setColor(DeviceUtil.palette[1]);
                graphics.fillRect((bounds.x + (bounds.width - 3)) - (textWidth - caretX) + scrollOffset,
                        bounds.y + (bounds.height - fontHeight) / 2,
                        pendingCharWidth, fontHeight);
                graphics.setColor(DeviceUtil.palette[0]);
                DeviceUtil.drawChar(pendingChar,
                        (bounds.x + (bounds.width - 3)) - (textWidth - caretX) + scrollOffset,
                        bounds.y + (bounds.height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
            }
        }

        MiscUtils.setClipRect(clipRect, graphics);

        // Draw the caret when active and focused
        if (active && focused && !pending) {
            graphics.setColor(DeviceUtil.palette[1]);
            if (textWidth < bounds.width - 6) {
                graphics.drawLine(bounds.x + 3 + caretX,
                        bounds.y + (bounds.height - fontHeight) / 2 + 1,
                        bounds.x + 3 + caretX,
                        bounds.y + (bounds.height + fontHeight) / 2 - 1);
                return;
            }

            graphics.drawLine(bounds.x + (bounds.width - 3) - (textWidth - caretX) + scrollOffset,
                    bounds.y + (bounds.height - fontHeight) / 2 + 1,
                    bounds.x + (bounds.width - 3) - (textWidth - caretX) + scrollOffset,
                    bounds.y + (bounds.height + fontHeight) / 2 - 1);
        }
    }

    // ==========================================================================
    // Character deletion and cursor movement
    // ==========================================================================

    public final void deleteCurrent() {
        commitPending();
        if (caretPos > 0) {
            text.deleteCharAt(caretPos - 1);
            --caretPos;
            updateDisplay();
        }
    }

    private void moveLeft() {
        if (pending) {
            commitPending();
            --caretPos;
        }

        if (caretPos > 0) {
            --caretPos;
            updateDisplay();
        }
    }

    private void moveRight() {
        if (pending) {
            commitPending();
            --caretPos;
        }

        if (caretPos < text.length()) {
            ++caretPos;
            updateDisplay();
        }
    }

    // ==========================================================================
    // Multi-tap pending character handling
    // ==========================================================================

    private void commitPending() {
        if (pending) {
            pending = false;
            repeatCounter = 0;
            pendingChar = '\u0000';
            lastKey = -1;
            cycleIndex = 0;
            ++caretPos;
        }
    }

    private boolean handleDirectKey(int key) {
        int gameAction = keys.getGameAction(key);
        if (key > 0 && key < 128) {
            // Printable character — insert it directly at caretPos
            if (text.length() < maxLength) {
                commitPending();
                pendingChar = (char) key;
                text.insert(caretPos++, pendingChar);
                updateDisplay();
            }
        } else if (keys.isClearKey(key) || keys.isRightSoftKey(key)) {
            // Clear / Right soft key = backspace
            deleteCurrent();
        } else if (gameAction == 2) {
            moveLeft();
        } else if (gameAction == 5) {
            moveRight();
        } else if (keys.isLeftSoftKey(key)) {
            return false;  // don't consume — let MIDlet handle
        } else if (gameAction == 8) {
            return false;  // fire/select — let MIDlet handle
        } else if (gameAction == 1 || gameAction == 6) {
            return false;  // up/down — let MIDlet handle for navigation
        }
        return true;
    }

    public final boolean handleKey(int key) {
        if (!active) {
            return false;
        }

        // In text mode, keys are handled directly
        if (textMode) {
            return handleDirectKey(key);
        }

        int gameAction = keys.getGameAction(key);

        // # key toggles case mode
        if (key == 35) {
            if (constraint != 0) {
                caseMode = (caseMode + 1) % 3;
            }
            // * key opens the symbol picker
        } else if (key == 42) {
            if (constraint != 0 && text.length() < maxLength) {
                commitPending();
                updateDisplay();
                symbolPicker.active = true;
            }
            // 0-9 keys: multi-tap character cycling
        } else if (key >= 48 && key <= 57) {
            repeatCounter = 0;

            if (caseMode == 0) {
                // Numeric mode — simply insert the digit
                if (text.length() < maxLength) {
                    commitPending();
                    pending = true;
                    pendingChar = (char) key;
                    text.insert(caretPos, pendingChar);
                    updateDisplay();
                }
            } else if (caseMode == 1 || caseMode == 2) {
                // Multi-character cycling mode (lowercase or uppercase)
                if (text.length() < maxLength) {
                    if (pending && lastKey == key) {
                        // Same key pressed again — cycle to next character
                        cycleIndex = (cycleIndex + 1) % multiTapChars[key - 48].length;
                        pendingChar = multiTapChars[key - 48][cycleIndex];
                        if (caseMode == 2) {
                            pendingChar = Character.toUpperCase(pendingChar);
                        }
                        text.setCharAt(caretPos, pendingChar);
                        updateDisplay();
                    } else if (!pending) {
                        // First press — insert the first character for this key
                        pending = true;
                        lastKey = key;
                        pendingChar = multiTapChars[key - 48][cycleIndex];
                        if (caseMode == 2) {
                            pendingChar = Character.toUpperCase(pendingChar);
                        }
                        text.insert(caretPos, pendingChar);
                        updateDisplay();
                    } else {
                        // Different key pressed — commit the pending char and start fresh
                        commitPending();
                        pending = true;
                        lastKey = key;
                        pendingChar = multiTapChars[key - 48][cycleIndex];
                        if (caseMode == 2) {
                            pendingChar = Character.toUpperCase(pendingChar);
                        }
                        text.insert(caretPos, pendingChar);
                        updateDisplay();
                    }
                } else if (pending && lastKey == key) {
                    cycleIndex = (cycleIndex + 1) % multiTapChars[key - 48].length;
                    pendingChar = multiTapChars[key - 48][cycleIndex];
                    if (caseMode == 2) {
                        pendingChar = Character.toUpperCase(pendingChar);
                    }
                    text.setCharAt(caretPos, pendingChar);
                    updateDisplay();
                } else {
                    commitPending();
                    updateDisplay();
                }
            }
        } else if (keys.isClearKey(key) || keys.isRightSoftKey(key)) {
            // Clear/backspace
            deleteCurrent();
        } else if (gameAction == 2) {
            // Left arrow: move caret left
            moveLeft();
        } else if (gameAction == 5) {
            // Right arrow: move caret right
            moveRight();
        } else if (keys.isLeftSoftKey(key)) {
            return false;  // don't consume — let MIDlet handle
        } else if (gameAction == 8) {
            return false;  // fire/select — let MIDlet handle
        } else if (gameAction == 1 || gameAction == 6) {
            return false;  // up/down — let MIDlet handle for navigation
        } else if (key > 0 && key < 128) {
            // Other printable character (e.g. A-Z, !, @, etc.)
            // Switch to text mode so this and subsequent keys are direct
            textMode = true;
            AppConfig.setDirectInput(true);
            ClearDataForm form = ClearDataForm.instance;
            if (form != null) {
                form.applyChanges();
            }
            return handleDirectKey(key);
        }
        return true;
    }

    // ==========================================================================
    // Symbol picker integration
    // ==========================================================================

    public final boolean isSymbolPickerActive() {
        return symbolPicker.active;
    }

    public final void insertSymbol() {
        text.insert(caretPos, symbolPicker.currentSymbol());
        ++caretPos;
        updateDisplay();
        symbolPicker.active = false;
    }
}
