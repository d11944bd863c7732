/*
 * Shows a scrollable list, either the top-level book list or one chapter of the current book, and
 * reports the user's choice back to the caller. loadChapter reads the entries from a resource
 * stream into textBytes, itemCodes and itemOffsets, then has drawHeader and drawList render them
 * into the off-screen backBuffer. paint copies that buffer to the screen and draws the selected
 * row, its number column and an optional word-wrapped hint over it. The key and pointer handlers
 * move currentIndex and scrollY and redraw the list; their return values tell the caller what to
 * open. drawList sets visibleStartIndex, visibleStartY and firstIndex, and paint and the pointer
 * handlers read them. A thread started by the constructor sets hintVisible from idle time until
 * dispose drops the buffer.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Driven from outside through paint, getKeyAction and the pointer methods. Its run loop ticks on a
 * separate thread and shares hintVisible and lastInputTime with them.
 */
public final class BookReader extends SettingsStore implements Runnable {

    /**
     * Top of the list area below the header. scrollY is reset to it and never dragged above it.
     */
    private int viewTop = MainCanvas.headerHeight;
    private Image pageIconImage = null;
    private Image chapterIconImage = null;
    private Image bookIconImage = null;

    private Image backIconImage = null;
    private Image backIconSelectedImage = null;

    /**
     * Every item's text concatenated, each preceded by a -15 separator byte, plus one trailing -15
     * sentinel.
     */
    private byte[] textBytes = new byte[0];
    private int currentIndex = 0;
    private int viewHeight = 0;
    private int viewWidth = 0;

    /**
     * One code per list row. -9 marks the back entry that loadChapter adds to chapters, and codes
     * above 99000 get a number column showing code - 99000.
     */
    private int[] itemCodes = new int[0];
    /**
     * Index in textBytes of each item's first byte, just after its -15 separator. It has the same
     * length as itemCodes.
     */
    private int[] itemOffsets = new int[0];
    private int fontHeight = MainCanvas.uiFontHeight;
    /**
     * Set by drawList: firstIndex is the row cut off by the top edge, visibleStartIndex the first
     * fully visible row, and visibleStartY that row's y.
     */
    private int firstIndex = 0;
    private int visibleStartIndex = 0;
    /**
     * Y of row 0 inside the buffer. It stays between minScrollY and viewTop when dragged.
     */
    private int scrollY = 0;
    private int visibleStartY = 0;

    private int rowHeight;
    private Image selectionImage = null;
    private Image backBuffer = null;
    private Image bookListTitleImage = null;
    private Image bookListIconImage = null;
    private Image chapterListIconImage = null;
    private Graphics bufferGraphics;

    private int minScrollY = 0;
    /**
     * Read by paint and pointerDragged while drawList redraws the buffer.
     */
    private boolean painting = false;
    private boolean hintVisible = false;

    /**
     * -1 means the top-level list read from "/bl"; any other value is a chapter of
     * MainCanvas.currentBook.
     */
    private int chapter = -1;
    /**
     * Updated on every key or pointer input. run compares it with the clock to decide hintVisible.
     */
    private long lastInputTime = System.currentTimeMillis();
    /**
     * textWidth and reservedWidth come from measureSelectedItem. paint shows the hint only when
     * textWidth exceeds viewWidth - reservedWidth.
     */
    private int textWidth = 0;
    private int reservedWidth = 0;

    /**
     * Y of the last press or drag step. Drags scroll by the difference, and a release within 5 px
     * of it counts as a tap.
     */
    private int pointerY = 0;
    /**
     * Double-tap state: a second press on pendingIndex within 500 ms sets tapIndex, which
     * pointerReleased turns into -5.
     */
    private int pendingIndex = -1;
    private int tapIndex = -1;
    private long pendingTime = System.currentTimeMillis();

    public final void paint(Graphics g) {
        // The buffer is drawn shifted by MainCanvas.slideInX. Everything after this is drawn over
        // it for the selected row only.
        g.drawImage(this.backBuffer, MainCanvas.slideInX, 0, 0);
        // Rows are rowHeight apart from the first fully visible row, so visibleStartY 40, row
        // height 25 and 3 rows below it give selectedY = 115.
        int selectedY = this.visibleStartY + ((this.currentIndex) - visibleStartIndex) * rowHeight;

        // List area: from viewTop down to 28 px above the bottom, so the labels drawn in that
        // strip by the constructor stay untouched.
        g.setClip(4, this.viewTop, this.viewWidth - 6,
                this.viewHeight - this.viewTop - 28);
        // uiFont[c].length / uiFontHeight is used as glyph c's width in pixels. Three widths of
        // glyph 32 make the number column.
        int numberWidth = (MainCanvas.uiFont[32].length / MainCanvas.uiFontHeight) * 3;

        // The back entry gets no selection tiles. The others get selectionImage repeated every 28
        // px across the row.
        if (this.itemCodes[this.currentIndex] != -9) {
            for (int x = 0; x < this.viewWidth; x += 28) {
                g.drawImage(this.selectionImage, x, selectedY, 0);
            }
        }

        // Centres text in a 25 px row. For example, a 15 px font gives a 5 px offset.
        int textOffset = (25 - this.fontHeight) / 2;
        // Numbered items (code 99000 and up) narrow the clip with clipRect so the text starts
        // after the number column.
        if (this.itemCodes[this.currentIndex] < 99000) {
            g.setClip(4, this.viewTop, this.viewWidth - 6,
                    this.viewHeight - this.viewTop - 28);
        } else {
            g.clipRect(numberWidth, this.viewTop, this.viewWidth - numberWidth,
                    this.viewHeight - this.viewTop - 28);
        }
        if (this.chapter == -1) {
            g.drawImage(this.bookIconImage, this.viewWidth - 26,
                    selectedY + 4, 0);
        } else if (this.itemCodes[this.currentIndex] > 99000) {
            g.drawImage(this.pageIconImage, this.viewWidth - 26,
                    selectedY + 4, 0);
        } else if (this.itemCodes[this.currentIndex] == -9) {
            g.drawImage(this.backIconImage, this.viewWidth - 26,
                    selectedY + 4, 0);
        } else {
            g.drawImage(this.chapterIconImage, this.viewWidth - 26,
                    selectedY + 4, 0);
        }
        // The item runs from its offset to the byte before the next item's -15. For the last item
        // it runs to the byte before the sentinel. For example, offsets 1 and 6 give end 5 and
        // four bytes.
        int start = this.itemOffsets[this.currentIndex];
        int end;
        if (this.currentIndex >= this.itemOffsets.length - 1) {
            end = this.textBytes.length - 1;
        } else {
            end = this.itemOffsets[this.currentIndex + 1] - 1;
        }
        byte[] bytes = new byte[end - start];
        System.arraycopy(this.textBytes, start, bytes, 0, bytes.length);
        PageNumberPad.drawGlyphRow(g, bytes, selectedY + textOffset, this.viewWidth - 30, 1);
        // Divider drawn along the top edge of the row.
        g.setColor(0xD8E1EB);
        g.drawLine(40, selectedY, this.viewWidth - 40, selectedY);

        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        // Number column for codes above 99000. For example, 99012 is drawn as 12, with a vertical
        // line separating it from the text.
        if (this.itemCodes[this.currentIndex] > 99000) {
            g.clipRect(4, this.viewTop, numberWidth, this.viewHeight
                    - this.viewTop - 28);
            g.drawLine(numberWidth + 2, selectedY + 8, numberWidth + 2, selectedY
                    + this.rowHeight - 8);
            PageNumberPad.drawNumber(g,
                    this.itemCodes[this.currentIndex] - 99000, 4, selectedY + textOffset, 0);
        }

        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        // item text too wide for its row: show it word-wrapped as a hint
        if ((this.itemCodes[this.currentIndex] >= 0) && this.hintVisible
                && !this.painting
                && this.textWidth > (this.viewWidth - this.reservedWidth)) {
            // Hint starts two rows below the selected row, counted from firstIndex. For example,
            // currentIndex 3, firstIndex 0 and row height 25 give 125.
            int startY = (this.currentIndex - this.firstIndex) * this.rowHeight
                    + this.rowHeight + this.rowHeight;

            // If four hint lines would reach past viewHeight - 20, the hint moves up by four
            // lines.
            if (startY + 4 * MainCanvas.uiFontHeight > this.viewHeight - 20) {
                startY -= 4 * MainCanvas.uiFontHeight;
            }

            int hintEnd;
            if (this.currentIndex == this.itemOffsets.length - 1) {
                hintEnd = this.textBytes.length - 1;
            } else {
                hintEnd = this.itemOffsets[this.currentIndex + 1] - 1;
            }
            int hintStart = this.itemOffsets[this.currentIndex];
            byte[] hintBytes = new byte[hintEnd - hintStart];
            System.arraycopy(this.textBytes, hintStart, hintBytes, 0, hintBytes.length);

            int wordWidth = 0;
            int lineWidth = 0;
            int lastBreak = 0;
            int lineY = startY;
            int lineStart = 0;

            g.setColor(0xDBE130);

            // Byte 242 or the last byte closes a word. If the open line plus the word and a 2 px
            // gap exceeds viewWidth - 25, the line up to lastBreak is drawn on a filled bar and
            // the next line starts there. Otherwise the word joins the line. Only the else branch
            // clears wordWidth, so after a line is drawn the word that did not fit keeps its
            // width.
            for (int i = 0; i < hintBytes.length; i++) {
                int curr = (hintBytes[i] & 0xFF);

                if (curr == 242 || i == hintBytes.length - 1) {
                    if (((lineWidth + wordWidth) + 2) > ((this.viewWidth - 20) - 5)) {
                        g.fillRect(10, lineY, this.viewWidth - 20,
                                MainCanvas.uiFontHeight);
                        byte[] line = new byte[lastBreak - lineStart];
                        System.arraycopy(hintBytes, lineStart, line, 0, (lastBreak - lineStart));
                        PageNumberPad.drawByteGlyphs(g, line, lineY, (this.viewWidth - 20) + 10 - 5, (byte) 2, 1, this.viewWidth, this.viewHeight, 0, 0);
                        lineWidth = 0;
                        lineY += MainCanvas.uiFontHeight;
                        lineStart = lastBreak;
                    } else {
                        lineWidth += wordWidth + 2;
                        wordWidth = 0;
                        lastBreak = i;
                    }
                }

                // 0xFE introduces a two-byte sequence: its following byte is skipped and adds no
                // width. Bytes above 173 have no glyph in uiFont and add no width either.
                if (curr == 0xFE) {
                    i++;
                } else if (curr <= 173) {
                    wordWidth += MainCanvas.uiFont[curr].length / MainCanvas.uiFontHeight;
                }
            }

            // Whatever follows the last drawn line goes on one more bar, even if it is empty.
            g.fillRect(10, lineY, this.viewWidth - 20, MainCanvas.uiFontHeight);
            byte[] rest = new byte[(hintBytes.length - lineStart)];
            System.arraycopy(hintBytes, lineStart, rest, 0, (hintBytes.length - lineStart));

            PageNumberPad.drawByteGlyphs(g, rest, lineY, (this.viewWidth - 20) + 10 - 5, (byte) 2, 1, this.viewWidth, this.viewHeight, 0, 0);
        }

        // Drawn on g after the clip was reset, so the back icon is not cut by the list clip.
        if (this.itemCodes[this.currentIndex] == -9) {
            g.drawImage(this.backIconSelectedImage, this.viewWidth - 26, selectedY + (this.rowHeight - 16) / 2, 0);
        }
    }

    /**
     * Builds the buffer, loads the icons, draws the bottom labels once, loads the requested list
     * and starts the idle thread. Chapter -1 means the top-level list.
     */
    public BookReader(int chapter, int width, int height) {
        super();

        System.currentTimeMillis();

        MainCanvas.setTint(0);
        // Keeps the book index in savedBook. activateItem updates both fields when a book is
        // picked.
        MainCanvas.savedBook = MainCanvas.currentBook;

        this.chapter = chapter;
        this.currentIndex = 0;

        // Row height 25 for font size 0, otherwise 33. Scrolling, hit-testing and the hint all
        // derive from it.
        if (MainCanvas.uiFontSize == 0) {
            this.rowHeight = 25;
        } else {
            this.rowHeight = 33;
        }

        this.viewHeight = height;
        this.viewWidth = width;

        // All list drawing goes to this buffer. paint only copies it and adds the selection.
        this.backBuffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.bufferGraphics = this.backBuffer.getGraphics();
        PageNumberPad.drawBackground(this.bufferGraphics, width, height);

        // Any image that fails to load is left null, and the exception is ignored.
        try {
            this.pageIconImage = Image.createImage("/images/main/indexp");
            this.chapterIconImage = Image.createImage("/images/main/indexf");
            this.bookIconImage = Image.createImage("/images/main/indexb");

            this.backIconImage = Image.createImage("/images/main/i07");
            this.backIconSelectedImage = Image.createImage("/images/main/i07s");

            this.bookListTitleImage = Image.createImage("/images/main/tbl");
            Image.createImage("/images/main/ti");
            this.bookListIconImage = Image.createImage("/images/main/ibl");
            this.chapterListIconImage = Image.createImage("/images/main/ii");
            this.selectionImage = Image.createImage("/images/main/sif");
        } catch (Exception e) {
        }

        // begin draw
        MainCanvas.setTint(0xFFFFFF);

        int[] menuLabel = {60, 113, 64, 165, 167, 37, 168, 79};
        // Drawn once into the bottom strip. drawList's fill stops 28 px above the bottom, so
        // redraws keep these labels.
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, menuLabel, this.viewHeight - this.fontHeight, this.viewWidth - 5, (byte) 3, 1, this.viewWidth, this.viewHeight, 0, 0);

        int[] selectLabel = {78, 164, 89, 105, 79, 80};
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, selectLabel, this.viewHeight - this.fontHeight, 5, (byte) 3, 0, this.viewWidth, this.viewHeight, 0, 0);

        // end draw
        MainCanvas.setTint(0);

        // The list is loaded and drawn before the thread starts, and run loops only while
        // backBuffer is set.
        loadChapter(chapter);

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Measures the selected item's text width in pixels into textWidth, counting break bytes
     * (0xF2) as 3 px. reservedWidth gets the 33 px reserved for the icon, plus the number column
     * for numbered items.
     */
    private void measureSelectedItem() {
        // Same item bounds as in paint: up to the next -15 separator, or up to the sentinel for
        // the last item.
        int position = this.itemOffsets[this.currentIndex];
        int end;

        if (this.currentIndex == this.itemOffsets.length - 1) {
            end = this.textBytes.length - 1;
        } else {
            end = this.itemOffsets[this.currentIndex + 1] - 1;
        }

        int width = 0;

        while (position < end) {
            int glyph = (this.textBytes[position] & 0xFF);
            // Bytes above 243 add no width. 0xF2 adds 3 px and glyph bytes up to 173 add their
            // font width.
            if (glyph > 243) {
                position++;
                continue;
            }
            if (glyph == 0xF2) {
                width += 3;
            } else if (glyph <= 173) {
                width += (MainCanvas.uiFont[glyph].length / this.fontHeight);
            }

            position++;
        }

        this.textWidth = width;
        // The number column is added for numbered items. For example, a 6 px glyph 32 gives 18 +
        // 33 = 51.
        if (this.itemCodes[this.currentIndex] < 99000) {
            this.reservedWidth = 33;
        } else {
            this.reservedWidth = (MainCanvas.uiFont[32].length / MainCanvas.uiFontHeight) * 3
                    + 33;
        }
    }

    /**
     * Draws the header: left cap at x = 0, middle tiles up to the width, right cap over the last
     * tile. The top-level list shows the book list title image, and a chapter shows the book's
     * title.
     */
    private void drawHeader() {
        // Header images are drawn 7 px above the buffer top. Tiles fill from the left cap's width
        // up to viewWidth, and the right cap overwrites the end.
        this.bufferGraphics.drawImage(MainCanvas.headerLeftImage, 0, -7, 0);

        int tileX = MainCanvas.headerLeftImage.getWidth(); // tile x offset
        while (tileX < this.viewWidth) {
            this.bufferGraphics.drawImage(MainCanvas.headerTileImage, tileX, -7, 0);

            tileX += MainCanvas.headerTileImage.getWidth();
        }

        this.bufferGraphics.drawImage(MainCanvas.headerRightImage, this.viewWidth - MainCanvas.headerRightImage.getWidth(), -7, 0);

        if (this.chapter < 0) {
            this.bufferGraphics.drawImage(this.bookListTitleImage, this.viewWidth
                    - this.bookListTitleImage.getWidth() - 5, -5, 0);
            this.bufferGraphics.drawImage(this.bookListIconImage, 10, 3, 0);
        } else {
            MainCanvas.setTint(0xFFFFFF);
            PageNumberPad.drawGlyphRow(this.bufferGraphics, MainCanvas.bookTitles[MainCanvas.currentBook], 2, this.viewWidth - 5, 1);
            this.bufferGraphics.drawImage(this.chapterListIconImage, 10, 3, 0);
        }
    }

    /**
     * Redraws every row that overlaps the list area into the buffer. It records which row is cut
     * by the top edge and where the first whole row starts.
     */
    private void drawList() {
        MainCanvas.setTint(0);
        // While this is true, paint skips the hint and pointerDragged waits.
        this.painting = true;

        this.bufferGraphics.setColor(0xF1F1F1);
        this.bufferGraphics.fillRect(3, this.viewTop, this.viewWidth - 6,
                this.viewHeight - this.viewTop - 28);

        int textOffset = (this.rowHeight - this.fontHeight) / 2;
        // Row n starts at scrollY + n * rowHeight. Rows that end at or above viewTop only advance
        // y.
        int y = this.scrollY;
        this.bufferGraphics.setColor(150, 170, 180);

        int iconOffset = (this.rowHeight - 16) / 2;
        int numberWidth = (MainCanvas.uiFont[32].length / MainCanvas.uiFontHeight) * 3;

        for (int item = 0; item < this.itemCodes.length; ++item) {
            if (y + this.rowHeight <= this.viewTop) {
                y += this.rowHeight;
            } else {
                // Drawing stops at the first row starting below viewHeight - uiFontHeight.
                if (y > this.viewHeight - MainCanvas.uiFontHeight) {
                    break;
                }

                int clipY;
                int clipHeight;

                // The row crossing viewTop is clipped to its visible part. It becomes firstIndex,
                // and the next row is the first fully visible one.
                if (y < this.viewTop) {
                    clipY = this.viewTop;
                    clipHeight = y + this.rowHeight - this.viewTop;
                    this.firstIndex = item;
                    this.visibleStartIndex = item + 1;
                    this.visibleStartY = y + this.rowHeight;
                } else if (y == this.viewTop) {
                    clipY = this.viewTop;
                    clipHeight = this.rowHeight;
                    this.visibleStartIndex = item;
                    this.visibleStartY = y;
                } else if (y > this.viewTop
                        && y + this.rowHeight > this.viewHeight - 28) {
                    clipY = y;
                    clipHeight = this.viewHeight - 28 - y;
                } else {
                    clipHeight = this.rowHeight;
                    clipY = y;
                }
                // This clip leaves out the number column. For codes below 99000 it is widened to
                // the full row just before the text is drawn.
                this.bufferGraphics.setClip(numberWidth + 4, clipY, this.viewWidth - 8 - numberWidth, clipHeight);
                if (this.chapter == -1) {
                    this.bufferGraphics.drawImage(this.bookIconImage,
                            this.viewWidth - 26, y + iconOffset, 0);
                } else if (this.itemCodes[item] > 99000) {
                    this.bufferGraphics.drawImage(this.pageIconImage,
                            this.viewWidth - 26, y + iconOffset, 0);
                } else if (this.itemCodes[item] == -9) {
                    this.bufferGraphics.drawImage(this.backIconImage,
                            this.viewWidth - 26, y + iconOffset, 0);
                } else {
                    this.bufferGraphics.drawImage(this.chapterIconImage,
                            this.viewWidth - 26, y + iconOffset, 0);
                }

                int start = this.itemOffsets[item];
                int end;

                if (item >= this.itemOffsets.length - 1) {
                    end = this.textBytes.length - 1;
                } else {
                    end = this.itemOffsets[item + 1] - 1;
                }

                byte[] bytes = new byte[end - start];
                System.arraycopy(this.textBytes, start, bytes, 0, bytes.length);

                if (this.itemCodes[item] < 99000) {
                    this.bufferGraphics.setClip(4, clipY, this.viewWidth - 6, clipHeight);
                }

                PageNumberPad.drawGlyphRow(this.bufferGraphics, bytes, y + textOffset, this.viewWidth - 30, 1);
                this.bufferGraphics.setColor(0xD8E1EB);
                this.bufferGraphics.drawLine(40, y, this.viewWidth - 40, y);

                this.bufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                // Numbered rows draw the separator line and code - 99000 in the number column,
                // clipped to the row's visible height.
                if (this.itemCodes[item] > 99000) {
                    this.bufferGraphics.clipRect(3, clipY, numberWidth, clipHeight);
                    this.bufferGraphics.drawLine(numberWidth + 2, y + 8, numberWidth + 2, y
                            + this.rowHeight - 8);
                    PageNumberPad.drawNumber(this.bufferGraphics, this.itemCodes[item] - 99000, 4, y + textOffset, 0);
                }

                this.bufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                y += this.rowHeight;
            }
        }
        this.painting = false;
    }

    /**
     * Resets scroll and hint, then acts on the selected code. Negative codes go back to the
     * caller, except in chapter 0. Codes below 99000 open a list. Higher codes hand the item's
     * bytes to MainCanvas.sectionTitle.
     */
    private int activateItem() {
        // Scroll and hint state are reset before acting, so the new list starts at the top.
        this.scrollY = this.viewTop;
        this.visibleStartIndex = 0;
        this.firstIndex = 0;
        this.hintVisible = false;
        this.lastInputTime = System.currentTimeMillis();

        // Negative codes are returned as they are, except in chapter 0, where they lead to the
        // top-level list below.
        if (this.itemCodes[this.currentIndex] < 0 && this.chapter != 0) {
            return this.itemCodes[this.currentIndex];
        }

        if (this.itemCodes[this.currentIndex] < 99000) {
            int code = this.itemCodes[this.currentIndex];

            // At the top level the code picks the book, and its chapter 0 opens. In chapter 0 a
            // negative code (the back entry) becomes -1, the top-level list.
            if (this.chapter == -1) {
                MainCanvas.currentBook = code;
                MainCanvas.savedBook = code;
                code = 0;
            } else if (this.chapter == 0 && code < 0) {
                code = -1;
            }

            // Loading the new list also resets currentIndex, scrollY and minScrollY and redraws.
            this.chapter = code;
            loadChapter(code);
            // Pushes the opened list on screenStack. The top-level list (-1) is stored as 0.
            MainCanvas.screenStack.addElement(new Integer(code < 0 ? 0 : code));
            measureSelectedItem();
            return code;
        }

        int len;

        if (this.currentIndex != this.itemOffsets.length - 1) {
            // The length includes the item's closing separator, or the trailing sentinel for the
            // last item, so sectionTitle always ends in -15.
            len = (this.itemOffsets[this.currentIndex + 1] - this.itemOffsets[this.currentIndex]);
        } else {
            len = (this.textBytes.length - this.itemOffsets[this.currentIndex]);
        }

        // Two fixed lead bytes come first, then the item's own bytes.
        byte[] bytes = new byte[len + 2];
        bytes[0] = -2;
        bytes[1] = 104;
        System.arraycopy(this.textBytes, this.itemOffsets[this.currentIndex], bytes, 2, len);

        MainCanvas.sectionTitle = bytes;
        // Codes from 99000 up are returned to the caller, which finds the item's bytes in
        // MainCanvas.sectionTitle.
        return this.itemCodes[this.currentIndex];
    }

    /**
     * Handles action codes -2 (next row), -1 (previous row), -7 and -5/-6 (activate). Moves return
     * -1, -7 returns -10 and activation returns activateItem's result.
     */
    public final int getKeyAction(int action) {
        switch (action) {
        case -2: {
            this.currentIndex++;
            if (this.currentIndex > this.itemCodes.length - 1) {
                this.currentIndex = this.itemCodes.length - 1;
            } else {
                // Bottom of the selected row. If it passes viewHeight - 28 the list scrolls up by
                // the overflow. For example, scrollY 40, index 10 and row 25 give 315; with
                // viewHeight 320 the limit is 292, so scrollY becomes 17.
                int bottom = this.scrollY + this.currentIndex * this.rowHeight
                        + this.rowHeight;

                if (bottom > this.viewHeight - 28) {
                    this.scrollY -= bottom - this.viewHeight + 28;
                    drawList();
                }

                // At the last row the index is clamped, and the hint and width are left unchanged.
                this.hintVisible = false;
                measureSelectedItem();
                this.lastInputTime = System.currentTimeMillis();
            }
            break;
        }
        case -1: {
            this.currentIndex--;

            if (this.currentIndex < 0) {
                this.currentIndex = 0;
            }

            // Moving above the first fully visible row scrolls so the selected row sits at
            // viewTop.
            if (this.currentIndex < this.visibleStartIndex) {
                this.scrollY = this.viewTop - this.currentIndex * this.rowHeight;
                drawList();
            }

            this.hintVisible = false;
            this.lastInputTime = System.currentTimeMillis();
            measureSelectedItem();
            break;
        }

        case -7: {
            return -10;
        }
        case -6:
        case -5: {
            return activateItem();
        }
        default: {
            break;
        }
        }
        // -1 is returned for row moves and unknown actions alike.
        return -1;
    }

    public final void pointerPressed(int touchX, int touchY) {
        this.pointerY = touchY;
        this.hintVisible = false;
        this.lastInputTime = System.currentTimeMillis();

        // Lower edge of the list rows. Touches below it, or on the label strip, only update
        // pointerY and the idle timer.
        int listBottom = this.scrollY + (this.itemOffsets.length * this.rowHeight);

        if ((touchY > this.viewTop) && (touchY < listBottom) && (touchY < this.viewHeight - 28)) {
            // Touches above visibleStartY hit the partly hidden top row.
            int index = (touchY - this.visibleStartY);

            if (index < 0) {
                index = this.visibleStartIndex - 1;
            } else {
                index = (index / this.rowHeight) + this.visibleStartIndex;
            }

            // A second press on the same row within 500 ms arms tapIndex. Any other press restarts
            // the timer and clears it.
            if ((this.pendingIndex == index) && ((System.currentTimeMillis() - this.pendingTime) <= 500)) {
                if (this.pendingIndex == index) {
                    this.tapIndex = index;
                }
            } else {
                this.pendingTime = System.currentTimeMillis();
                this.pendingIndex = index;
                this.tapIndex = -1;
            }

            // The selection moves to the touched row before the release is seen.
            this.currentIndex = index;
            measureSelectedItem();
            if (index <= this.itemCodes.length - 1) {
                this.currentIndex = index;
            }
        }
    }

    /**
     * Returns -5 when a release within 5 px of the press completes a double tap, otherwise 0.
     */
    public final int pointerReleased(int touchX, int touchY) {
        // A selection left on the partly hidden top row is moved to the first fully visible row.
        if (this.currentIndex < this.visibleStartIndex) {
            this.currentIndex = this.visibleStartIndex;
        }

        if ((touchY > this.viewTop) && (touchY < (this.viewHeight - 28))) {
            if (Math.abs(touchY - this.pointerY) < 5) {
                int index = (touchY - this.visibleStartY);

                if (index < 0) {
                    index = this.visibleStartIndex - 1;
                } else {
                    index = (index / this.rowHeight) + this.visibleStartIndex;
                }

                // A tap on the partly hidden top row reselects it and scrolls so firstIndex sits
                // at viewTop.
                if (index < this.visibleStartIndex) {
                    this.currentIndex = index;
                    this.scrollY = this.viewTop - (this.firstIndex * this.rowHeight);
                    drawList();
                }

                if (this.tapIndex >= 0) {
                    this.pendingIndex = -1;
                    return -5;
                }
            }

            return 0;
        }

        return 0;
    }

    /**
     * Scrolls by the drag distance since the last press or drag, clamped to [minScrollY, viewTop],
     * then redraws.
     */
    public final void pointerDragged(int touchX, int touchY) {
        int newScrollY = (this.scrollY + (touchY - this.pointerY));

        if (newScrollY > this.viewTop) {
            newScrollY = this.viewTop;
        }

        if (newScrollY < this.minScrollY) {
            newScrollY = this.minScrollY;
        }

        // wait until the list is no longer being drawn
        while (true) {
            if (!this.painting) {
                break;
            }
        }

        this.pointerY = touchY;
        this.scrollY = newScrollY;
        drawList();
    }

    /**
     * Public entry to loadChapter: -1 loads the top-level list, other values a chapter of the
     * current book.
     */
    public final void openChapter(int index) {
        loadChapter(index);
    }

    /**
     * Reads one list from a resource. A chapter file starts with a count byte and that many shorts
     * of chapter starts. Then comes a table of ints, each an offset to a list block holding an
     * entry count, a total length and entries of int code, short length and text bytes.
     */
    private void loadChapter(int index) {
        DataInputStream stream = null;
        this.chapter = index;
        boolean fillBookTitles = MainCanvas.bookTitles == null;

        try {
            if (index == -1) {
                stream = new DataInputStream(this.getClass().getResourceAsStream(
                        "/bl"));
                index = 0;
                // Clearing chapterStarts makes the next chapter load read the table of the newly
                // chosen book.
                MainCanvas.chapterStarts = null;
            } else {
                stream = new DataInputStream(this.getClass().getResourceAsStream(
                        "/b/i" + MainCanvas.currentBook));

                // The book's chapter start table is read once. Later loads skip its count * 2
                // bytes.
                if (MainCanvas.chapterStarts == null) {
                    MainCanvas.chapterStarts = new short[stream.readByte()];

                    for (int entry = 0; entry < MainCanvas.chapterStarts.length; ++entry) {
                        MainCanvas.chapterStarts[entry] = stream.readShort();
                    }
                } else {
                    // The table entries are shorts, so count << 1 bytes are skipped.
                    stream.skipBytes(stream.readByte() << 1);
                }
            }

            // Jumps to table entry index, reads it, then skips the rest of the distance. For
            // example, index 2 skips 8 bytes, reads bytes 8 to 11, then skips value - 12, landing
            // value bytes past the table start.
            stream.skipBytes(index << 2);
            stream.skipBytes(stream.readInt() - (index << 2) - 4);
            int count = stream.readShort();

            // MainCanvas.bookTitles is filled only when it was null on entry.
            if (fillBookTitles) {
                MainCanvas.bookTitles = new byte[count][];
            }

            // The stored length less 5 per entry. The loop below fills it with one -15 separator
            // plus the text of each entry.
            int textLength = stream.readShort() - 5 * count;

            // With no entries the method returns here after the stream closes. The previous list,
            // offsets and buffer contents stay as they were.
            if (count == 0) {
                return;
            }

            // Chapters get one extra row and 7 extra bytes for the back entry written next.
            if (this.chapter != -1) {
                ++count;
                textLength += 7;
            }

            this.textBytes = new byte[textLength + 1];
            this.textBytes[textLength] = -15;
            this.itemCodes = new int[count];
            int item = 0;
            int offset = 0;

            // chapters start with an extra entry leading back
            if (this.chapter != -1) {
                this.itemCodes[0] = -9;
                ++item;
                // The back entry's separator and label bytes, at the start of textBytes.
                System.arraycopy(new byte[] { -15, 82, 79, 112, 60, 121, 87 }, 0, this.textBytes, 0, 7);
                offset += 7;
            }

            for (; item < count; ++item) {
                this.itemCodes[item] = stream.readInt();
                short length = stream.readShort();
                byte[] entry = new byte[length];

                stream.read(entry, 0, length);
                if (fillBookTitles) {
                    MainCanvas.bookTitles[item] = entry;
                }

                this.textBytes[offset++] = -15;
                System.arraycopy(entry, 0, this.textBytes, offset, length);
                offset += length;
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }

                stream = null;
            } catch (Exception ignore) {
            }
        }

        // Offsets are rebuilt by scanning for -15 before the sentinel. Each separator gives the
        // index after it, one per item.
        this.itemOffsets = new int[this.itemCodes.length];
        int next = 0;

        for (int position = 0; position < this.textBytes.length - 1; ++position) {
            if (this.textBytes[position] == -15) {
                this.itemOffsets[next++] = position + 1;
            }
        }

        this.currentIndex = 0;

        // The initial selection skips leading negative codes, such as the -9 back entry.
        while (this.itemCodes[this.currentIndex] < 0) {
            this.currentIndex = this.currentIndex + 1;
        }

        this.scrollY = this.viewTop;

        // minScrollY is viewTop when the list fits above viewHeight - uiFontHeight. Otherwise it is
        // negative enough to bring the last row to that line. For example, 20 rows of 25 px with
        // viewHeight 320 and a 12 px font gives 308 - 500 = -192.
        this.minScrollY = (this.itemCodes.length * this.rowHeight);

        if (this.minScrollY + this.viewTop < this.viewHeight
                - MainCanvas.uiFontHeight) {
            this.minScrollY = this.viewTop;
        } else {
            this.minScrollY = this.viewHeight - MainCanvas.uiFontHeight
                    - this.minScrollY;
        }

        // The header is drawn before the list, which then paints the area below viewTop.
        drawHeader();
        drawList();
    }

    /**
     * Drops the buffer and list data. With backBuffer null, run's loop ends.
     */
    public final void dispose() {
        this.chapterIconImage = null;
        this.backIconImage = null;
        this.pageIconImage = null;
        this.selectionImage = null;
        this.backBuffer = null;
        this.bufferGraphics = null;
        this.textBytes = null;
        this.itemCodes = null;
        this.itemOffsets = null;
    }

    public final void run() {
        // dispose() drops the buffer, which ends this thread.
        while (this.backBuffer != null) {
            try {
                Thread.sleep(30L);
            } catch (Exception ignore) {
            }

            // The hint shows while input has been idle for 1 to 5 seconds and is hidden after 5
            // seconds. paint reads the flag on its next call.
            long idle = System.currentTimeMillis() - this.lastInputTime;

            if ((idle > 1000) && (idle < 5000)) {
                this.hintVisible = true;
            } else if (idle > 5000) {
                this.hintVisible = false;
            }
        }
    }
}
