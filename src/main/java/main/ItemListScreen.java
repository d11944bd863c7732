/*
 * Shows search results as a scrollable list of two-line rows, a book title from
 * MainCanvas.bookTitles above a label and a value, and turns key and pointer input into selection,
 * scrolling and return codes. The constructor paints background, header and footer into an
 * off-screen image, and drawList paints the visible rows onto that same image whenever scrollY
 * changes. paint copies the image each frame, then draws the selected row, its moving second line
 * and the scroll bar on top. scrollY, the y of row 0, is shared by drawing and input: key moves,
 * taps and drags change it and then call drawList.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable two-line list. items[i][0] indexes MainCanvas.bookTitles for the first line, items[i][1] is
 * the value shown and returned, and labels[i] is drawn beside that value.
 */
public final class ItemListScreen extends SettingsStore {

    /**
     * Search hits: {book, page, match offsets...}
     */
    private int[][] items = new int[0][];


    /**
     * Height of the footer band; footer glyphs are drawn at viewHeight - footerHeight.
     */
    private int footerHeight = MainCanvas.uiFontHeight;

    /**
     * Index into items and labels of the highlighted row; key handling clamps it to 0..itemCount -
     * 1, and taps only set it to a row below itemCount.
     */
    private int selectedIndex = 0;

    private int viewHeight = 0;

    private int viewWidth = 0;

    private int scrollOffsetHint = 0;

    /**
     * Rows drawn and selectable come from this count, not from the lengths of items and labels.
     */
    private int itemCount = 0;

    /**
     * Glyph bytes per row, drawn left of the value on the second line.
     */
    private byte[][] labels = new byte[0][];

    /**
     * Replaced in the constructor by two font heights.
     */
    private int rowHeight = 40;

    /**
     * Off-screen image holding background, header, footer and rows; paint copies it before drawing
     * its overlays.
     */
    private Image canvasImage = null;

    private Graphics canvasGraphics;


    /**
     * The selected row is redrawn on every paint over the cached canvas, so its second line can
     * move with labelX without redrawing the whole list.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.canvasImage, 0, 0, 0);

        graphics.setColor(8429483);
        int x;

        if (this.scrollHint - this.viewWidth - this.labelWidth < 10 && this.labelWidth > this.viewWidth - this.footerHeight)
            this.scrollHint++;
        if (this.scrollHint - this.viewWidth - this.labelWidth == -20)
            this.scrollHint = 10;
        // Screen y of the selected row: scrollY is the y of row 0, so selectedIndex 2 with
        // rowHeight 40 and scrollY 20 gives 100.
        int y = (this.selectedIndex * this.rowHeight) + this.scrollY;
        // draw selected row
        graphics.clipRect(3, this.topMargin, this.viewWidth - 6, this.viewHeight - this.topMargin - 30);
        graphics.setColor(16119801);
        graphics.fillRect(3, y + 1, this.viewWidth - 6, this.rowHeight - 2);
        // Tiles the selection image every 36 px across the row.
        for (x = 0; x < this.viewWidth; x += 36) {
            graphics.drawImage(this.selectionImage, x, y, 0);
        }
        // Each glyph or text call returns an x that the next one uses, 2 px further left, as its
        // anchor, so the pieces line up leftwards from the given edge.
        PageNumberPad.drawGlyphRow(graphics, MainCanvas.bookTitles[items[selectedIndex][0]], y, this.viewWidth - 5, 1);
        y += MainCanvas.uiFontHeight;
        // The second line is right-aligned at labelX, which moves while the label scrolls.
        x = PageNumberPad.drawGlyphRow(graphics, new byte[]{122}, y, this.labelX, 1);
        x = PageNumberPad.drawTextRightAligned(graphics, String.valueOf(this.selectedValue), x - 2, y);

        // labels is only read when there are rows.
        if (this.itemCount > 0)
            PageNumberPad.drawGlyphRow(graphics, this.labels[this.selectedIndex], y, x - 2, 1);
        // clipRect only narrows the current clip, so the full view is restored before the scroll
        // bar is drawn.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // A label wider than viewWidth - 12 (labelWidth) scrolls one pixel per paint, except while
        // dragging, and restarts at 6 once it has passed the left edge.
        if (this.labelWidth > this.viewWidth - 12 && !this.dragging) {
            // labelX advances by one until the label's left end has moved right past viewWidth -
            // 5; with viewWidth 240 and labelWidth 300 it starts at 235 and goes back to 6 once it
            // reaches 536.
            if (this.labelX - this.labelWidth > this.viewWidth - 5)
                this.labelX = 6;
            else
                this.labelX += 1;
        }
        // scroll bar
        if (itemCount > 0) {
            graphics.setColor(7232321);
            // The track runs from topMargin to 28 px above the bottom; the thumb is one item's
            // share of it, at least 1 px, placed at the share of all rows scrolled past topMargin.
            // With viewHeight 320, topMargin 30, 10 rows of 40 and scrollY -70: track 262, thumb
            // 26, offset 100 * 262 / 400 = 65.
            int trackHeight = viewHeight - topMargin - 28;
            int thumbHeight = trackHeight / itemCount;
            int thumbOffset = ((topMargin - scrollY) * trackHeight) / (itemCount * rowHeight);
            graphics.fillRect(4, topMargin + thumbOffset, 2, (thumbHeight == 0 ? 1 : thumbHeight));
        }

        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    /**
     * Width of the selected label plus 15, set by measureLabel; paint moves the label only when
     * this exceeds viewWidth - 12.
     */
    private int labelWidth = 0;

    private int scrollHint = 0;

    /**
     * Tile drawn across the selected row; stays null if its resource fails to load.
     */
    private Image selectionImage = null;

    /**
     * Cached items[selectedIndex][1], refreshed whenever the selection changes.
     */
    private int selectedValue = 0;

    /**
     * Right-hand anchor of the selected row's second line in paint; drawList and each selection
     * change reset it to viewWidth - 5.
     */
    private int labelX = 0;


    /**
     * hits and labels are kept as given, and rows 0..count - 1 index both, so count must not
     * exceed either length.
     */
    public ItemListScreen(int[][] hits, byte[][] labels, int count, int screenWidth, int screenHeight) {
        MainCanvas.setTint(0);
        this.scrollHint = this.viewWidth - 15;
        // Two font heights per row: the book title line and the value line below it.
        this.rowHeight = (2 * MainCanvas.uiFontHeight);
        this.viewHeight = screenHeight;
        this.viewWidth = screenWidth;
        this.items = hits;
        this.labels = labels;
        this.itemCount = count;
        System.out.println("index = " + this.scrollY);
        // A missing image leaves its field null instead of failing construction.
        try {
            this.selectionImage = Image.createImage("/images/main/sib");
            Image.createImage("/images/main/iif");
        } catch (Exception e) {
            ;
        }

        // Screen-sized buffer that receives everything not redrawn per frame.
        this.canvasImage = Image.createImage(this.viewWidth, this.viewHeight);
        this.canvasGraphics = this.canvasImage.getGraphics();


        // Row 0 starts just below the header; topMargin is set by its field initializer before the
        // constructor body runs.
        this.scrollY = this.topMargin;
        // minScrollY is the lowest scrollY allowed. It is uiFontHeight when the rows fit;
        // otherwise, e.g. 320 - 20 - 10 * 40 = -100.
        this.minScrollY = (this.itemCount * this.rowHeight);

        if (this.minScrollY + MainCanvas.uiFontHeight < this.viewHeight - MainCanvas.uiFontHeight) {
            this.minScrollY = MainCanvas.uiFontHeight;
        } else {
            this.minScrollY = viewHeight - MainCanvas.uiFontHeight - this.minScrollY;
        }

        // items[0] is read here whatever count is, so hits needs at least one row.
        this.selectedValue = items[selectedIndex][1];

        PageNumberPad.drawBackground(this.canvasGraphics, screenWidth, screenHeight);


        MainCanvas.setTint(0xFFFFFF);

        int titleX = 0;
        // Header: a glyph run right-anchored at viewWidth - 6, then the item count and a second
        // run, each placed 3 px left of where the previous one ended.
        int[] windowTitle = new int[]{164, 89, 79, 64, 95, 242, 96, 117, 89, 97, 171, 3};
        titleX = PageNumberPad.drawIntGlyphs(this.canvasGraphics, windowTitle, 0, this.viewWidth - 6, (byte) 3, 1, this.viewWidth, this.viewHeight, 0, 0);

        titleX = PageNumberPad.drawText(this.canvasGraphics, String.valueOf(this.itemCount), titleX - 3, 0, this.viewWidth, this.viewHeight, 1);

        windowTitle = new int[]{242, 160, 171, 110, 106, 2};
        PageNumberPad.drawIntGlyphs(this.canvasGraphics, windowTitle, 0, titleX - 3, (byte) 3, 1, this.viewWidth, this.viewHeight, 10, 0);


        MainCanvas.setTint(0xFFFFFF);
        // The right footer run is always drawn; the left one, anchored at x 5, only when the list
        // has rows.
        int[] footerLabel = new int[]{82, 79, 112, 60, 121, 87};
        PageNumberPad.drawIntGlyphs(this.canvasGraphics, footerLabel, this.viewHeight - this.footerHeight, this.viewWidth - 5, (byte) 3, 1, this.viewWidth, this.viewHeight, 0, 0);
        if (this.itemCount > 0) {
            footerLabel = new int[]{78, 164, 89, 105, 79, 80};
            PageNumberPad.drawIntGlyphs(this.canvasGraphics, footerLabel, this.viewHeight - this.footerHeight, 5, (byte) 3, 0, this.viewWidth, this.viewHeight, 0, 0);
        }


        // Rows go onto the image last, after drawList clears the list area below the header.
        drawList();
        System.out.println("index = " + this.selectedIndex);


    }

    /**
     * y of row 0's top; drags keep it between minScrollY and topMargin.
     */
    private int scrollY = 0;

    /**
     * Lower bound for scrollY applied by pointerDragged.
     */
    private int minScrollY = 0;

    /**
     * True while drawList runs; pointerDragged spins on it before changing scrollY.
     */
    private boolean drawing = false;

    /**
     * True from press to release; keys are refused and the label stops moving meanwhile.
     */
    private boolean dragging = false;

    /**
     * y where the list area starts, below the header.
     */
    private int topMargin = MainCanvas.headerHeight;


    /**
     * With no rows labelWidth keeps its earlier value.
     */
    private void measureLabel() {
        if (this.itemCount > 0)
            this.labelWidth = PageNumberPad.measureGlyphs(this.labels[this.selectedIndex]) + 15;
    }

    /**
     * Redraws the visible rows onto the canvas. drawing stays true meanwhile and pointerDragged
     * waits on it.
     */
    private void drawList() {

        this.drawing = true;
        // Reset here and set again only for a row cut by topMargin, so pointerReleased can snap
        // just that row into view.
        this.snapIndex = -1;
        this.canvasGraphics.setColor(16119801);
        // Clears the list area from topMargin down to 28 px above the bottom before rows are
        // redrawn.
        this.canvasGraphics.fillRect(3, this.topMargin, this.viewWidth - 6, this.viewHeight - this.topMargin - 28);
        int y = this.scrollY; // position

        MainCanvas.setTint(0);

        for (int i = 0; i < this.itemCount; ++i) {
            // A null entry takes no space, since y is not advanced for it.
            if (this.items[i] != null) {
                // Rows wholly above topMargin are skipped, but y still advances.
                if (y + this.rowHeight <= this.topMargin) {
                    y += this.rowHeight;
                    continue;
                }

                // Rows whose top is below viewHeight - uiFontHeight cannot show, so drawing stops.
                if (y > this.viewHeight - MainCanvas.uiFontHeight) {
                    break;
                }

                int locY;
                int height;
                // Picks the visible band to clip to. With topMargin 30, rowHeight 40 and y 10 the
                // row shows from 30 with height 20; with viewHeight 320 and y 270 it is cut at
                // 290, again height 20.
                if (y < this.topMargin) {// if top row partly above top list margin
                    height = (y + this.rowHeight) - this.topMargin; // partial height
                    locY = this.topMargin;// top of row visible
                    this.snapIndex = i;
                }
                // if row is at line margin
                else if (y == this.topMargin) {
                    locY = this.topMargin;// top of row visible
                    height = this.rowHeight;// full height
                }
                else if (y > this.topMargin && (y + this.rowHeight) > (viewHeight - 30)) {
                    locY = y;
                    height = (viewHeight - 30) - y;
                } else {
                    locY = y;
                    height = this.rowHeight;// full height
                }

                this.canvasGraphics.clipRect(4, locY, viewWidth - 8, height);


                // Text is drawn at the row's real y, not locY, so the clip cuts rows that are
                // partly hidden.
                PageNumberPad.drawGlyphRow(this.canvasGraphics, MainCanvas.bookTitles[items[i][0]], y, this.viewWidth - 5, 1);

                int x = PageNumberPad.drawGlyphRow(this.canvasGraphics, new byte[]{122}, y + MainCanvas.uiFontHeight, this.viewWidth - 5, 1);
                x = PageNumberPad.drawTextRightAligned(this.canvasGraphics, String.valueOf(items[i][1]), x - 2, y + MainCanvas.uiFontHeight);
                PageNumberPad.drawGlyphRow(this.canvasGraphics, this.labels[i], y + MainCanvas.uiFontHeight, x - 2, 1);

                this.canvasGraphics.setColor(14213611);

                // Separator at the top of each row, 40 px in from both sides.
                this.canvasGraphics.drawLine(40, y, this.viewWidth - 40, y);


                y += this.rowHeight;

                // Restores the clip narrowed by clipRect before the next row.
                this.canvasGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);


            }
        }


        // The selected label restarts from viewWidth - 5 after every redraw.
        measureLabel();
        this.labelX = (this.viewWidth - 5);

        this.drawing = false;
    }

    /**
     * Row cut by topMargin in the last drawList, or -1 when there is none.
     */
    private int snapIndex = 0;


    public final int getKeyAction(int action) {
        // Keys are ignored while a pointer is down.
        if (this.dragging) return -1;
        this.scrollHint = this.viewWidth - 15;
        switch (action) {
            case -7:
                MainCanvas.selectedRow = 0;

                return -2;
            case -6:
            case -5:
                // Publishes the chosen book and row to MainCanvas; the value is returned offset by
                // 99000, so value 12 gives 99012.
                MainCanvas.currentBook = items[selectedIndex][0];
                MainCanvas.selectedRow = selectedIndex;

                return items[selectedIndex][1] + 99000;
            case -1: {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
                int locY;
                // If the row's top is above topMargin, scroll down by the difference: with scrollY
                // -60, topMargin 30, rowHeight 40 and index 1, locY is -20 and scrollY becomes
                // -10, putting the row at 30.
                if ((locY = (scrollY + (selectedIndex * rowHeight))) < topMargin) {
                    this.scrollY += topMargin - locY;
                    drawList();
                }

                this.selectedValue = items[selectedIndex][1];
                this.measureLabel();
                this.labelX = (this.viewWidth - 5);

                break;
            }

            case -2: {
                selectedIndex++;

                // Clamps at the last row; with no rows the second check brings it back to 0.
                if (selectedIndex >= this.itemCount) selectedIndex = this.itemCount - 1;
                if (selectedIndex < 0) selectedIndex = 0;

                int target = 0;

                // When the row's bottom passes viewHeight - 30, scroll up so the bottom sits
                // exactly there: viewHeight 320, scrollY 30, rowHeight 40 and index 7 give target
                // 310 and scrollY -30, so the row spans 250 to 290.
                if ((scrollY + (selectedIndex * rowHeight) + rowHeight) > (viewHeight - 30)) {
                    target = this.scrollY + (this.selectedIndex * this.rowHeight);
                }

                if (target + rowHeight > (viewHeight - 30)) {
                    this.scrollY = (this.scrollY - (target + rowHeight)) + (viewHeight - 30);
                    drawList();
                }


                this.selectedValue = items[this.selectedIndex][1];

                this.measureLabel();
                this.labelX = (this.viewWidth - 5);

                break;
            }


        }

        // Moves and other keys return 0.
        return 0;
    }

    /**
     * y of the last press or drag; drags and the tap test measure from it.
     */
    private int pressY = 0;


    /**
     * Row tapped last, compared with the next tap to detect a double tap.
     */
    private int pressIndex = -1;

    /**
     * Time of the first tap of a possible double tap.
     */
    private long pressTime = System.currentTimeMillis();

    /**
     * Row of a detected double tap, or -1.
     */
    private int tapIndex = -1;


    /**
     * On press, a second tap on the selected row within 500 ms sets tapIndex so that the release
     * returns -5, the same code as the select key.
     */
    public final void pointerPressed(int x, int y) {

        // Set for any press, even outside the list, so keys stay blocked until release.
        this.dragging = true;
        this.pressY = y;

        int maxY = this.scrollY + this.itemCount * this.rowHeight;
        if (y > this.topMargin && y < maxY && y < this.viewHeight - 30) {
            // Row under the pointer: y 115 with scrollY 30 and rowHeight 40 gives 85 / 40 = 2.
            int row = (y - this.scrollY) / this.rowHeight;
            this.pressIndex = this.selectedIndex;

            if (row > this.itemCount - 1) return;
            if (this.pressIndex == row && (System.currentTimeMillis() - this.pressTime) <= 500L) {
                if (this.pressIndex == row) {
                    this.tapIndex = row;
                }
            } else {
                // A tap on another row, or after 500 ms, restarts the timer and clears any pending
                // double tap.
                this.pressTime = System.currentTimeMillis();
                this.pressIndex = row;
                this.tapIndex = -1;
            }
            this.selectedIndex = row;
            this.measureLabel();
            this.selectedValue = items[this.selectedIndex][1];
        }
    }

    public final int pointerReleased(int x, int y) {
        this.dragging = false;
        int maxY = this.scrollY + this.itemCount * this.rowHeight;

        // Counts as a tap only if the pointer moved less than 5 px from pressY, which drags keep
        // updating.
        if (y > this.topMargin && y < maxY && y < this.viewHeight - 30 && Math.abs(y - this.pressY) < 5) {
            int row;
            if ((row = (y - this.scrollY) / this.rowHeight) <= this.itemCount - 1) {
                this.selectedIndex = row;
                this.measureLabel();
                this.selectedValue = items[this.selectedIndex][1];
            }
            // A tap on the row cut by the header scrolls it fully into view: topMargin 30,
            // snapIndex 3 and rowHeight 40 give scrollY -90.
            if (row == this.snapIndex) {
                this.selectedIndex = row;
                this.scrollY = this.topMargin - this.snapIndex * this.rowHeight;
                this.drawList();
            }

            if (this.tapIndex >= 0) {
                this.pressIndex = -1;
                return -5;
            }
        }
        return 0;

    }

    public final void pointerDragged(int x, int y) {
        int clamped;
        int offset;
        // Nothing scrolls when all rows fit: with viewHeight 320 and topMargin 30, that is up to 6
        // rows of 40.
        if (this.itemCount * this.rowHeight <= this.viewHeight - this.topMargin - 30) return;

        // Moves the list by the pointer's travel since the last event, clamped between minScrollY
        // and topMargin.
        offset = this.scrollY + (y - this.pressY);
        clamped = offset > this.topMargin ? this.topMargin : offset;// clamp to top limit
        clamped = clamped < this.minScrollY ? this.minScrollY : clamped;// clamp to bottom limit
        // Busy-waits until any drawList in progress finishes.
        while (this.drawing) {
        }
        // Updating pressY makes each drag step relative to the previous event.
        this.pressY = y;
        this.scrollY = clamped;
        this.drawList();
    }


    /**
     * Replaces the screen-sized buffer with a 1x1 image and empties the arrays to release memory.
     */
    public final void dispose() {
        this.canvasImage = Image.createImage(1, 1);
        this.canvasGraphics = null;
        labels = new byte[0][];
        items = new int[0][];
    }
}
