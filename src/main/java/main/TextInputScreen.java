/*
 * Builds a search query on a text entry screen, either by multi-tap on the digit keys or by
 * tapping an on-screen keypad of 11 columns and 4 rows, and shows the query as font glyphs
 * right-aligned in a white input field. The constructor draws the static parts (background, icons,
 * title and soft-key labels) once into an offscreen image, and paint copies that image before
 * overlaying the text, cursor, pending multi-tap choices, keypad, message boxes and key preview.
 * Each edit changes the character buffer, which is then normalized and re-encoded into the byte
 * array that is drawn, measured for the cursor and handed over as the query. A thread started by
 * the constructor blinks the cursor and commits a pending multi-tap character after 800 ms without
 * a key, until dispose is called. getKeyAction returns -11 after storing a query of at least two
 * bytes, -2 after restoring the saved book, -12 for key -7 while a search runs, and -1 otherwise.
 */
package main;

import app.records.TextCodec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ===================================================================================
// صفحه ورودی متن فارسی
// ===================================================================================
public final class TextInputScreen extends SettingsStore implements Runnable {

    private int width = 0;
    private int height = 0;
    private Graphics graphics = null;
    private Image buffer = null;
    /**
     * Set when fewer than two encoded bytes are submitted; while this or notFoundVisible is set,
     * keys do nothing but dismiss the message box.
     */
    private boolean tooShortVisible = false;
    private boolean notFoundVisible = false;
    /**
     * Height of the cursor line and of the tap band that toggles the keypad; the constructor sets
     * it from rowHeight.
     */
    private byte lineHeight = 30;
    /**
     * Starts at Integer.MIN_VALUE so the first digit key is never taken as a repeat.
     */
    private int lastKey = Integer.MIN_VALUE;
    /**
     * Index into the current key's character list; it wraps back to zero by subtracting the list
     * length.
     */
    private int repeatCount = 0;
    /**
     * False right after a multi-tap insert, so that another press of the same key replaces that
     * character instead of inserting a new one; the run loop, a cursor key or a delete sets it
     * back to true.
     */
    private boolean newKeyPress = true;
    /**
     * Normalized, encoded form of textBuffer; it is what paint draws, what updateCursor measures
     * and what is stored as the search query.
     */
    private byte[] encodedText = new byte[0];
    private boolean drawFrame = true;
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Set on the first edit and never cleared here, so from then on paint redraws the field on
     * every frame, even after all text is deleted.
     */
    private boolean textDirty = false;
    private long lastKeyTime = 0L;
    private boolean cursorVisible = false;
    private long cursorBlinkTime = 0L;
    /**
     * Counted leftward from width - 11, the right edge where the text starts, so the cursor moves
     * left as characters are added.
     */
    private int cursorX = 0;
    /**
     * Used as an index into both textBuffer and encodedText.
     */
    private byte cursorPos = 0;
    /**
     * Encoded choices of the last digit key, drawn while a character is pending, with repeatCount
     * marking the current choice.
     */
    private byte[] pendingKeys = new byte[0];
    private Image keyIcon = null;
    private int rowHeight = MainCanvas.uiFontHeight;
    /**
     * Font glyph shown in the preview box while a keypad key is held; -1 means none, and paint
     * draws only values from 0 to 199.
     */
    private int previewGlyph = -1;
    /**
     * Keypad tables are shared by reference with ComposeScreen; the glyph arrays are indexed as
     * column + 11 × row, and the grids as [row][column].
     */
    private int[] shiftKeyGlyphs = ComposeScreen.shiftKeyGlyphs;
    private int[] keyGlyphs = ComposeScreen.keyGlyphs;
    private static char[][] shiftKeyGrid = ComposeScreen.shiftKeyGrid;
    private static char[][] keyGrid = ComposeScreen.keyGrid;
    private boolean shiftMode = false;

    /**
     * Characters that multi-tap cycles through for keys 1 to 9; getKeyAction inserts from these,
     * and the byte lists below only feed the pending-choice display.
     */
    private static char[] digitChars1 = ComposeScreen.key1Chars;
    private static char[] digitChars2 = ComposeScreen.key2Chars;
    private static char[] digitChars3 = ComposeScreen.key3Chars;
    private static char[] digitChars4 = ComposeScreen.key4Chars;
    private static char[] digitChars5 = ComposeScreen.key5Chars;
    private static char[] digitChars6 = ComposeScreen.key6Chars;
    private static char[] digitChars7 = ComposeScreen.key7Chars;
    private static char[] digitChars8 = ComposeScreen.key8Chars;
    private static char[] digitChars9 = ComposeScreen.key9Chars;
    /**
     * Key 0 cycles between a space and the Arabic-Indic digit zero.
     */
    private static char[] zeroChars   = new char[]{' ', '\u0660'};

    private static byte[] digitBytes1 = ComposeScreen.key1Codes;
    private static byte[] digitBytes2 = ComposeScreen.key2Codes;
    private static byte[] digitBytes3 = ComposeScreen.key3Codes;
    private static byte[] digitBytes4 = ComposeScreen.key4Codes;
    private static byte[] digitBytes5 = ComposeScreen.key5Codes;
    private static byte[] digitBytes6 = ComposeScreen.key6Codes;
    private static byte[] digitBytes7 = ComposeScreen.key7Codes;
    private static byte[] digitBytes8 = ComposeScreen.key8Codes;
    private static byte[] digitBytes9 = ComposeScreen.key9Codes;
    /**
     * Encoded choices for key 0, drawn in the same order as zeroChars.
     */
    private static byte[] zeroBytes   = new byte[]{-14, 27};

    private int keyboardWidth = 0;
    private int keyboardHeight = 0;
    public boolean keyboardVisible = false;

    public TextInputScreen(int width, int height) {
        MainCanvas.setTint(0);
        this.height = height;
        this.width = width;
        this.keyboardWidth = this.width;
        // The keypad is four font rows tall at the bottom of the screen; with a font height of 20
        // that is 80 pixels.
        this.keyboardHeight = MainCanvas.uiFontHeight << 2;
        this.buffer = Image.createImage(this.width, this.height);
        this.graphics = this.buffer.getGraphics();
        this.lineHeight = (byte) this.rowHeight;
        this.cursorX = width - 11;
        
        PageNumberPad.drawBackground(this.graphics, this.width, this.height);
        
        try {
            // If any load fails, the remaining loads and draws are skipped; the exception is
            // printed and construction goes on.
            this.keyIcon = Image.createImage("/images/main/k");
            Image titleImage = Image.createImage("/images/main/tf");
            // Anchor 24 is TOP|RIGHT, so the title image ends 10 pixels from the right edge.
            this.graphics.drawImage(titleImage, this.width - 10, 4, 24);
            Image icon = Image.createImage("/images/main/if");
            this.graphics.drawImage(icon, 10, 4, 0);
        } catch (Exception e) {
            System.out.println("payam ===  " + e.toString());
        }

        // White input field at y = 39 + font height, one row plus two pixels tall; paint refills
        // the same rectangle before it redraws the text.
        this.graphics.setColor(16777215);
        this.graphics.fillRect(10, 10 + 2 + 2 + 25 + MainCanvas.uiFontHeight, this.width - 20, this.rowHeight + 2);
        
        if (this.drawFrame) {
            MainCanvas.setTint(16777215);
            // Clips to the title row so a long book title cannot spill past the margins.
            this.graphics.clipRect(10, 10 + 2 + 2 + 18, this.width - 20, this.rowHeight);
            if (MainCanvas.searchAllBooks) {
                PageNumberPad.drawGlyphRow(this.graphics, new byte[]{96, 117, 89, 97, -85, -14, 106, 110, -14, -88, -95, -89, -14, 56, 89, 79, 80, 37, -88, 79}, 10 + 2 + 2 + 18, this.width - 10, 1);
            } else {
                // The returned x is passed as the right edge for the book title, so the title
                // continues leftward from where the fixed words end.
                int titleX = PageNumberPad.drawGlyphRow(this.graphics, new byte[]{96, 117, 89, 97, -85, -14, 106, 110, -14, 56, 89, 79, 80, -14}, 10 + 2 + 2 + 18, this.width - 10, 1);
                PageNumberPad.drawGlyphRow(this.graphics, MainCanvas.bookTitles[MainCanvas.currentBook], 10 + 2 + 2 + 18, titleX, 1);
            }
            // Restores the full clip so that later drawing into the buffer is not cut off.
            this.graphics.setClip(0, 0, this.width, this.height);
            // encodedText is still empty at this point, so the first label is drawn;
            // drawRightSoftKey switches it as text comes and goes.
            PageNumberPad.drawIntGlyphs(this.graphics,
                this.encodedText.length == 0 ? new int[]{82, 79, 112, 60, 121, 87}
                                             : new int[]{100, 109, 146},
                this.height - MainCanvas.uiFontHeight,
                this.width - 5,
                (byte) 3,
                1,
                this.width,
                this.height,
                0,
                0);
            // Left soft-key label, anchored 5 pixels from the left edge.
            PageNumberPad.drawIntGlyphs(this.graphics,
                new int[]{96, 117, 89, 97, 171},
                this.height - MainCanvas.uiFontHeight,
                5,
                (byte) 3,
                0,
                this.width,
                this.height,
                0,
                0);
        }

        MainCanvas.setTint(0);
        // Started last, because run loops only while graphics is non-null.
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, 0);
        if (this.textDirty) {
            MainCanvas.setTint(0);
            g.setColor(16777215);
            g.fillRect(10, 10 + 2 + 2 + 25 + MainCanvas.uiFontHeight, this.width - 20, this.rowHeight + 2);
            // Drawn from width - 11, the same edge that updateCursor measures from.
            PageNumberPad.drawByteGlyphs(g, this.encodedText,
                40 + MainCanvas.uiFontHeight,
                this.width - 11,
                (byte) 2,
                1,
                this.width,
                this.height,
                0,
                0);
        }

        g.drawImage(this.keyIcon, 12, this.rowHeight / 2 + this.rowHeight + 31, 0);
        // While a multi-tap character is pending, its key's choices are shown instead of the
        // cursor.
        if (!this.newKeyPress) {
            MainCanvas.setTint(0);
            PageNumberPad.drawSelectableGlyphs(g, this.pendingKeys, 10, 40, this.width, this.height, this.repeatCount);
        }

        // The cursor is hidden while a choice is pending or a search runs.
        if (this.cursorVisible && this.newKeyPress && !MainCanvas.searching) {
            g.setColor(0);
            g.drawLine(this.cursorX,
                MainCanvas.uiFontHeight + 40,
                this.cursorX,
                40 + this.lineHeight + MainCanvas.uiFontHeight);
        }

        if (this.keyboardVisible) {
            PageNumberPad.drawKeypad(g, this.shiftMode, this.width, this.height);
        }

        if (this.tooShortVisible) {
            PageNumberPad.drawMessageBox(g,
                new int[]{100, 107, 78, 152, 155, 242, 106, 170, 242, 100, 111, 146, 242, 170, 78, 110, 106, 242, 56, 165, 65, 107},
                new int[]{88, 79, 64, 65, 107},
                new int[0],
                this.height,
                this.width,
                0);
        }

        if (this.notFoundVisible) {
            PageNumberPad.drawMessageBox(g,
                new int[]{160, 171, 110, 106, 62, 242, 64, 79, 148, 87, 242, 164, 121, 107},
                new int[]{88, 79, 64, 65, 107},
                new int[0],
                this.height,
                this.width,
                0);
        }

        // The preview box spans x from width - 40 to width - 10, so its centre is at width - 25.
        if (this.previewGlyph >= 0 && this.previewGlyph < 200) {
            MainCanvas.setTint(0);
            g.setColor(14019566);
            g.fillRoundRect(this.width - 40, 5, 30, 30, 3, 3);
            g.setColor(8624540);
            g.drawRoundRect(this.width - 40, 5, 30, 30, 3, 3);
            // Font entries are pixel arrays of width × font height, so the array length divided by
            // the height gives the width; for example, 240 pixels at height 20 is 12 wide.
            int glyphWidth = MainCanvas.uiFont[this.previewGlyph].length / MainCanvas.uiFontHeight;
            // x = width - 25 - glyphWidth / 2 centres the glyph in the box; with a width of 240
            // and a glyph 12 wide, it starts at 209 and ends at 221.
            g.drawRGB(MainCanvas.uiFont[this.previewGlyph],
                0,
                glyphWidth,
                this.width - (glyphWidth + 50) / 2,
                (30 - MainCanvas.uiFontHeight) / 2 + 5,
                glyphWidth,
                this.rowHeight,
                true);
        }
    }

    /**
     * Repaints the right soft key into the offscreen image, so the label persists across paints;
     * it is called after each cursor update and whenever the text becomes empty.
     */
    private void drawRightSoftKey() {
        MainCanvas.setTint(16777215);
        this.graphics.drawImage(MainCanvas.buttonImage,
            this.width - MainCanvas.buttonImage.getWidth(),
            this.height - MainCanvas.buttonImage.getHeight(),
            0);
        if (this.encodedText.length > 0) {
            PageNumberPad.drawIntGlyphs(this.graphics,
                new int[]{100, 109, 146},
                this.height - MainCanvas.uiFontHeight,
                this.width - 1,
                (byte) 1,
                1,
                this.width,
                this.height,
                0,
                0);
        } else {
            PageNumberPad.drawIntGlyphs(this.graphics,
                new int[]{82, 79, 112, 60, 121, 87},
                this.height - MainCanvas.uiFontHeight,
                this.width - 1,
                (byte) 1,
                1,
                this.width,
                this.height,
                0,
                0);
        }
    }

    public final int getKeyAction(int key) {
        // While a search runs, only key -7 is reported, as -12.
        if (MainCanvas.searching) {
            return key == -7 ? -12 : -1;
        }

        // While a message box is shown, keys -6 and -5 close it and every key returns -1.
        if (this.notFoundVisible || this.tooShortVisible) {
            if ((key == -6 || key == -5)) {
                if (this.notFoundVisible) {
                    this.notFoundVisible = false;
                }
                if (this.tooShortVisible) {
                    this.tooShortVisible = false;
                }
            }
            return -1;
        }

        switch (key) {
            // 42 is the '*' character code.
            case -8:
            case 42:
                this.deleteChar();
                this.updateCursor();
                this.newKeyPress = true;
                break;
            case -7:
                // Key -7 first closes the keypad, then deletes, and leaves only when there is
                // nothing left to delete.
                if (this.keyboardVisible) {
                    this.keyboardVisible = false;
                    break;
                }
                if (this.encodedText.length > 0) {
                    this.deleteChar();
                    this.updateCursor();
                    this.newKeyPress = true;
                } else {
                    MainCanvas.currentBook = MainCanvas.savedBook;
                    return -2;
                }
                break;
            case -6:
            case -5:
                if (this.keyboardVisible) {
                    this.keyboardVisible = false;
                    break;
                }
                // Queries need at least two encoded bytes; shorter ones show the message box
                // instead.
                if (this.encodedText.length < 2) {
                    this.tooShortVisible = true;
                    break;
                }
                MainCanvas.searchQuery = this.encodedText;
                return -11;
            // The cursor moves back one character; cursorPos never drops below zero.
            case -4:
            case -1:
                if (this.cursorPos > 0) {
                    this.cursorPos = (byte) (this.cursorPos - 1);
                    this.updateCursor();
                    this.newKeyPress = true;
                }
                return -1;
            case -3:
            case -2:
                if (this.cursorPos < this.encodedText.length) {
                    // When a choice is pending, cursorPos already sits after it, so this only
                    // commits the choice without moving.
                    if (this.newKeyPress) {
                        this.cursorPos = (byte) (this.cursorPos + 1);
                    }
                    this.updateCursor();
                    this.newKeyPress = true;
                }
                return -1;
        }

        // Character codes '0' to '9'.
        if (key >= 48 && key <= 57) {
            char[] chars;

            // A press counts as a repeat only if the same key comes back while its character is
            // still pending.
            if (!this.newKeyPress && key == this.lastKey) {
                this.repeatCount++;
            } else {
                this.newKeyPress = true;
                this.lastKey = key;
                this.repeatCount = 0;
            }

            // انتخاب توالی متناظر بر اساس رقم وارد شده
            switch (key) {
                case 49: this.pendingKeys = digitBytes1; chars = digitChars1; break;
                case 50: this.pendingKeys = digitBytes2; chars = digitChars2; break;
                case 51: this.pendingKeys = digitBytes3; chars = digitChars3; break;
                case 52: this.pendingKeys = digitBytes4; chars = digitChars4; break;
                case 53: this.pendingKeys = digitBytes5; chars = digitChars5; break;
                case 54: this.pendingKeys = digitBytes6; chars = digitChars6; break;
                case 55: this.pendingKeys = digitBytes7; chars = digitChars7; break;
                case 56: this.pendingKeys = digitBytes8; chars = digitChars8; break;
                case 57: this.pendingKeys = digitBytes9; chars = digitChars9; break;
                case 48: this.pendingKeys = zeroBytes;   chars = zeroChars;   break;
                default: chars = null;
            }

            if (chars != null) {
                // repeatCount grows by one at a time, so a single subtraction brings it back into
                // range; for example, a third press on key 0 gives 2, which becomes 0, a space
                // again.
                if (this.repeatCount >= chars.length) {
                    this.repeatCount -= chars.length;
                }
                // The first press inserts at the cursor; repeats overwrite the character just
                // before it.
                if (this.newKeyPress) {
                    this.textBuffer.insert(this.cursorPos, chars[this.repeatCount]);
                    this.cursorPos = (byte) (this.cursorPos + 1);
                } else {
                    this.textBuffer.setCharAt(this.cursorPos - 1, chars[this.repeatCount]);
                }
                // Every edit rebuilds encodedText from the whole buffer.
                this.encodedText = TextCodec.encode(TextCodec.normalize(this.textBuffer.toString()).toCharArray());
                this.textDirty = true;
                this.updateCursor();
                // Opens the 800 ms window in which the same key replaces the character; run ends
                // the window by setting newKeyPress.
                this.lastKeyTime = System.currentTimeMillis();
                this.newKeyPress = false;
            }
        }

        return -1;
    }

    public final void pointerPressed(int x, int y) {
        // Distance of the touch below the keypad's top edge; zero or less means the touch is above
        // the keypad.
        int rowOffset = y - (this.height - this.keyboardHeight);
        // Touches inside the input field are left to pointerReleased, which toggles the keypad.
        if ((y >= 39 + this.rowHeight + this.lineHeight || y <= 39 + this.rowHeight
             || x <= 10 || x >= this.width - 11)
            && this.keyboardVisible && rowOffset > 0) {

            if (this.shiftMode) {
                // Column = 11x / keyboardWidth and row = 4 × rowOffset / keyboardHeight; with a
                // width of 240, a height of 80, x 120 and rowOffset 50, that gives column 5, row
                // 2, index 27.
                this.previewGlyph = this.shiftKeyGlyphs[(11 * x / this.keyboardWidth) + 11 * (4 * rowOffset / this.keyboardHeight)];
            } else {
                this.previewGlyph = this.keyGlyphs[(11 * x / this.keyboardWidth) + 11 * (4 * rowOffset / this.keyboardHeight)];
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        int rowOffset = y - (this.height - this.keyboardHeight);
        if (this.keyboardVisible && rowOffset > 0) {
            if (this.shiftMode) {
                this.previewGlyph = this.shiftKeyGlyphs[(11 * x / this.keyboardWidth) + 11 * (4 * rowOffset / this.keyboardHeight)];
            } else {
                this.previewGlyph = this.keyGlyphs[(11 * x / this.keyboardWidth) + 11 * (4 * rowOffset / this.keyboardHeight)];
            }
        }
    }

    public final int pointerReleased(int x, int y) {
        char keyChar = 0;
        int rowOffset = y - (this.height - this.keyboardHeight);
        // A tap inside the input field shows or hides the keypad.
        if (y < 39 + this.rowHeight + this.lineHeight
            && y > 39 + this.rowHeight
            && x > 10 && x < this.width - 11) {
            this.keyboardVisible = !this.keyboardVisible;
        } else if (this.keyboardVisible && rowOffset > 0) {
            if (this.shiftMode) {
                // Same column and row arithmetic as pointerPressed, looked up in the character
                // grid.
                keyChar = shiftKeyGrid[4 * rowOffset / this.keyboardHeight][11 * x / this.keyboardWidth];
            } else {
                keyChar = keyGrid[4 * rowOffset / this.keyboardHeight][11 * x / this.keyboardWidth];
            }

            // Set before the switch, so the forward case below always advances, and a tap ends any
            // pending multi-tap choice.
            this.newKeyPress = true;
            switch (keyChar) {
                // Small codes in the grid are control keys: 4 toggles shift, 1 hides the keypad, 8
                // deletes, and 2 and 3 move the cursor.
                case 4: this.shiftMode = !this.shiftMode; break;
                case 1: this.keyboardVisible = false; break;
                case 8: this.deleteChar(); this.updateCursor(); break;
                case 2:
                    if (this.cursorPos < this.encodedText.length) {
                        if (this.newKeyPress) this.cursorPos = (byte) (this.cursorPos + 1);
                        this.updateCursor();
                    }
                    break;
                case 3:
                    if (this.cursorPos > 0) {
                        this.cursorPos = (byte) (this.cursorPos - 1);
                        this.updateCursor();
                    }
                    break;
                // Keys with code 4096 do nothing.
                case 4096:
                    break;
                default:
                    // Any other grid character is inserted at the cursor, with no multi-tap
                    // pending.
                    this.textBuffer.insert(this.cursorPos, keyChar);
                    this.cursorPos = (byte) (this.cursorPos + 1);
                    this.encodedText = TextCodec.encode(TextCodec.normalize(this.textBuffer.toString()).toCharArray());
                    this.textDirty = true;
                    this.updateCursor();
            }
        }

        // The preview always ends on release, and -250 is returned in every case.
        this.previewGlyph = -1;
        return -250;
    }

    private void deleteChar() {
        // Removes the character before the cursor; at position zero nothing changes.
        if (this.encodedText.length > 0 && this.cursorPos > 0) {
            this.cursorPos = (byte) (this.cursorPos - 1);
            this.textBuffer.deleteCharAt(this.cursorPos);
            this.encodedText = TextCodec.encode(TextCodec.normalize(this.textBuffer.toString()).toCharArray());
            this.textDirty = true;
        }
        // Once the text is empty, the right soft-key label is switched back.
        if (this.encodedText.length == 0) {
            this.drawRightSoftKey();
        }
    }

    private void updateCursor() {
        int offset = 0;
        // Sums the pixel widths of the encoded bytes before the cursor.
        for (int index = 0; index < this.cursorPos; index++) {
            // A space is drawn 3 pixels wide
            if ((this.encodedText[index] & 255) == (TextCodec.SPACE & 255)) {
                offset += 3;
            } else {
                // Glyph width is the pixel count divided by the row height; for example, widths 8
                // and 6 with cursorPos 2 give an offset of 14 and cursorX = width - 25.
                offset += MainCanvas.uiFont[this.encodedText[index] & 255].length / this.rowHeight;
            }
        }
        this.cursorX = this.width - 11 - offset;
        // Also refreshes the soft-key label, since each edit path ends here.
        this.drawRightSoftKey();
    }

    public final void run() {
        // Blinks until dispose() drops the screen's graphics.
        while (this.graphics != null) {
            long now = System.currentTimeMillis();
            // Toggles the cursor every 800 ms, checked in 50 ms steps.
            if (this.cursorBlinkTime + 800L < now) {
                this.cursorVisible = !this.cursorVisible;
                this.cursorBlinkTime = now;
            }
            // Commits a pending multi-tap character once 800 ms pass after the last digit key.
            if (!this.newKeyPress && this.lastKeyTime + 800L < now) {
                this.newKeyPress = true;
            }
            try {
                // Object.wait needs the monitor, so it is held here just to pause for 50 ms.
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception e) { }
        }
    }

    public final void showNotFound() {
        // Shown until key -6 or -5 dismisses it in getKeyAction.
        this.notFoundVisible = true;
    }

    public final void dispose() {
        // Clearing graphics ends the run loop.
        this.graphics = null;
    }
}
