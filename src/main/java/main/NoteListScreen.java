package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * NoteListScreen.java
 * Lists the saved notes and lets the user open or delete one.
 */
public final class NoteListScreen extends SettingsStore
{

    /**
     * Screen Height
     */
    private int height = 0;

    /**
     * Screen Width
     */
    private int width = 0;

    /**
     * Visible rows held on screen at one time
     */
    private int visibleRows = 0;

    /**
     * Number of items in the list
     */
    private int itemCount = 0;

    /**
     * Height of each row
     */
    private int rowHeight = 40;

    /**
     * The double-buffered image to display
     */
    private Image buffer = null;
    private Graphics bufferGraphics;

    /**
     * The listed notes.
     * Book index in the top byte, page in the low 24 bits
     */
    private int[] items = {};

    /**
     * Page of the selected item
     */
    private int selectedPage = 0;

    /**
     * First visible row
     */
    private int firstVisible = 0;

    /**
     * Height to first visible row
     */
    private int topOffset = 0;

    /**
     * Currently redrawing the list?
     */
    private boolean painting = false;

    /**
     * The current top Y position of the whole item list
     */
    private int scrollY = 0;

    /**
     * The content height of the whole list
     */
    private int contentHeight = 0;

    /**
     * Selected item in the list
     * selectedValue = items[selected]
     */
    private int selected = 0;

    /**
     * Top and Bottom Margin
     *     Areas where the list is not drawn
     */
    private int topMargin = MainCanvas.headerHeight;
    private int bottomMargin = 25;

    /**
     * Key Down the 'menu'
     */
    private boolean menuOpen = false;
    private byte menuIndex = 0;
    private boolean deleting = false;
    private int slideOffset = MainCanvas.uiFontHeight * 3;

    //Row highlight image
    private Image rowHighlight = null;

    //Stylus previous position
    private int lastY = 0;
    private boolean touched = false;
    private int lastTappedRow = -1;
    private int doubleTapRow = -1;
    private long lastTapTime = 0;

    /**
     * Creates and initializes a new screen
     *
     * @param displayWidth  Screen width
     * @param displayHeight Screen height
     * @param unused        Unused
     * @param allItems      Notes to list, book index in the top byte and page in the low 24 bits
     */
    public NoteListScreen(int displayWidth, int displayHeight, int unused, int[] allItems)
    {
        // Restores the book saved before a note was opened; the open actions in getKeyAction
        // store it in MainCanvas.savedBook.
        MainCanvas.setTint(0);
        MainCanvas.currentBook = MainCanvas.savedBook;
        selected = 0;
        // Overrides the field default of 40; every row position below depends on this 25.
        rowHeight = 25;
        // Initial setup
        height = displayHeight;
        width = displayWidth;
        items = allItems;
        itemCount = items.length;
        buffer = Image.createImage(width, height);
        try
        {
            rowHighlight = Image.createImage("/images/main/sif");
            Image.createImage("/images/main/ihb");
        } catch (Exception ignored)
        {
        }
        bufferGraphics = buffer.getGraphics();
        // Integer division keeps whole rows only, e.g. height 320, topMargin 30: (320 - 30 - 25) /
        // 25 = 10.
        visibleRows = (height - topMargin - bottomMargin) / rowHeight;
        // Since selected was just set to 0, this evaluates to topMargin, so row 0 starts right
        // under the top margin.
        scrollY = (selected > visibleRows / 2 ? selected - visibleRows / 2 : 0) * rowHeight + topMargin;
        contentHeight = itemCount * rowHeight;
        //Draw background
        PageNumberPad.drawBackground(bufferGraphics, width, height);

        // The header icons and footer go into the buffer once; drawList only repaints the list
        // area.
        drawHeaderIcons();
        drawFooter();
        if (itemCount > 0)
        {
            // The low 24 bits give the page; items[i] >> 24 gives the book index, and >> keeps
            // the sign, so only indexes below 128 come back positive.
            selectedPage = items[selected] & 0xffffff;
            drawList();
        } else
        {
            // With no notes the list area gets the empty message instead of rows.
            drawEmptyMessage();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Painting">

    private void drawEmptyMessage()
    {
        bufferGraphics.setColor(0, 78, 133);
        bufferGraphics.fillRect(0, topMargin, width, height - topMargin - bottomMargin);
        MainCanvas.setTint(16777215);
        int[] message = {64, 79, 106, 106, 78, 120, 89, 63, 242, 170, 96, 171, 106, 242, 164, 107, 78, 110, 106, 8};
        PageNumberPad.drawIntGlyphs(bufferGraphics, message, topMargin + 10, width / 2, (byte) 3, 2, width, height, 0, 0);
    }

    private void drawFooter()
    {
        MainCanvas.setTint(16777215);
        // Right footer label
        int[] rightLabel = {82, 79, 112, 60, 121, 87};
        // The right label is always drawn; the left one only when there is something to act on.
        PageNumberPad.drawIntGlyphs(bufferGraphics, rightLabel, height - MainCanvas.uiFontHeight, width - 5, (byte) 3, 1, width, height, 0, 0);
        // Left footer label
        if (itemCount > 0)
        {
            int[] leftLabel = {60, 113, 64, 165, 167, 242, 168, 79};
            PageNumberPad.drawIntGlyphs(bufferGraphics, leftLabel, height - MainCanvas.uiFontHeight, 5, (byte) 3, 0, width, height, 0, 0);
        }
    }

    private void drawHeaderIcons()
    {
        try
        {
            Image tn = Image.createImage("/images/main/tn");
            bufferGraphics.drawImage(tn, width - tn.getWidth() - 10, 4, 0);

            //Draw secondary icons
            Image in = Image.createImage("/images/main/in");
            bufferGraphics.drawImage(in, 10, 4, 0);

        } catch (Exception ignored)
        {
            // If either icon fails to load the header is left without it and the screen still
            // opens.
            return;
        }
    }

    /**
     * Paints every row that overlaps the area between topMargin and height - bottomMargin into the
     * buffer. Clips rows that are cut off at either edge. Records firstVisible and topOffset,
     * which paint and pointerReleased use to place the selection.
     */
    private void drawList()
    {
        MainCanvas.setTint(0);
        // Read by pointerDragged, which waits while this is true.
        painting = true;
        bufferGraphics.setColor(16119801);
        bufferGraphics.fillRect(3, topMargin, width - 6, height - topMargin - bottomMargin);
        byte[] suffix = {-14, 7, -14, 122};
        int row = -1;
        int thumbHeight = 0;
        int clipHeight = width - 8;
        int clipTop = 0;
        int top = scrollY;
        byte textPadding;

        // Vertical padding that centres one line of text in a row, e.g. (25 - 15) / 2 = 5.
        textPadding = (byte) ((rowHeight - MainCanvas.uiFontHeight) / 2);
        for (int i = 0; i < items.length; i++)
        {
            try
            {
                row++;
                // The row ends at or above topMargin, so it is hidden; only advance the position.
                if (!(top + rowHeight > topMargin))
                {
                    top += rowHeight;
                } else if (top > height - topMargin)
                {
                    // Stops at the first row that starts below the list area; later rows are
                    // further down.
                    break;
                } else
                {
                    // For a row cut by the top margin, e.g. top 20, margin 30, row 25, the clip is
                    // y 30 with height 15.
                    if (top < topMargin)
                    {
                        clipTop = topMargin;
                        clipHeight = top + rowHeight - topMargin;
                        // A partly hidden row does not count; the first fully shown row is the
                        // next one, starting at this row's bottom.
                        firstVisible = row + 1;
                        topOffset = top + rowHeight;
                    } else if (top == topMargin)
                    {
                        clipTop = top;
                        clipHeight = rowHeight;
                        firstVisible = row;
                        topOffset = top;
                    } else
                    {
                        clipTop = top;
                        if (top + rowHeight > height - bottomMargin)
                        {
                            // A row crossing the bottom margin is clipped to what fits, e.g.
                            // height 320, top 285: 320 - 285 - 25 = 10.
                            clipHeight = height - top - bottomMargin;
                        } else
                        {
                            clipHeight = rowHeight;
                        }
                    }
                    // clipRect only narrows the clip, so it is reset after each row.
                    bufferGraphics.clipRect(6, clipTop, width - 8, clipHeight);

                    // Each draw returns the position the next run continues from, so the suffix
                    // and the number follow the title.
                    int nextX = PageNumberPad.drawGlyphRow(bufferGraphics, MainCanvas.bookTitles[items[i] >> 24], top + textPadding, width - 6, 1);
                    nextX = PageNumberPad.drawGlyphRow(bufferGraphics, suffix, top + textPadding, nextX, 1);
                    //Draw number
                    PageNumberPad.drawTextRightAligned(bufferGraphics, String.valueOf(items[i] & 0xffffff), nextX - 5, top + textPadding);
                    bufferGraphics.setColor(14213611);
                    bufferGraphics.drawLine(40, top, width - 40, top);
                    top += rowHeight;
                    bufferGraphics.setClip(0, 0, width, height);
                }
            } catch (Exception ex)
            {
                // A failing row is logged and skipped; the remaining rows still draw.
                System.out.print(ex.toString());
            }
        }
        //Draw scroll bar
        bufferGraphics.clipRect(4, topMargin, 2, height - topMargin - bottomMargin);
        // Only drawn when the list overflows; this also keeps itemCount and contentHeight above
        // zero in the divisions.
        if (itemCount > visibleRows)
        {
            // Thumb height is the list area split per item times visible rows, e.g. 265 / 20 = 13,
            // times 10 rows = 130.
            thumbHeight = (height - topMargin - bottomMargin) / itemCount;
            bufferGraphics.setColor(7232321);
            // The thumb moves down as scrollY goes below topMargin; at scrollY == topMargin it
            // sits at the top.
            bufferGraphics.fillRect(4, topMargin + ((topMargin - scrollY) * (height - topMargin - bottomMargin) / contentHeight), 2, thumbHeight * visibleRows);
        }
        painting = false;
        bufferGraphics.setClip(0, 0, width, height);
    }

    public final void paint(Graphics g)
    {
        //Draw buffer
        // The buffer holds the static list; everything below is drawn over it each frame.
        g.drawImage(buffer, 0, 0, 0);
        if (menuOpen)
        {
            MainCanvas.setTint(16777215);
            g.drawImage(MainCanvas.buttonImage, 0, height - 23, 0);
            //Draw footer label
            int[] label = {78, 164, 89, 105, 79, 80};
            PageNumberPad.drawIntGlyphs(g, label, height - MainCanvas.uiFontHeight,
                    5, (byte) 3, 0, width, height, 0, 0);
            MainCanvas.setTint(0);
            //Draw Toggle Box
            g.setColor(16777215);
            g.fillRect(0, height - (MainCanvas.uiFontHeight << 2),
                    width, MainCanvas.uiFontHeight * 3);
            g.setColor(160, 200, 240);
            // Highlights menu row menuIndex. Rows start 4, 3 and 2 font heights above the bottom,
            // the same layout the pointer handlers map back from.
            g.fillRect(0, height - MainCanvas.uiFontHeight * (4 - menuIndex),
                    width, MainCanvas.uiFontHeight);
            //Draw menu rows
            int[] firstRow = {170, 64, 111, 78, 64, 119, 9, 104, 171, 78, 164, 107, 162};
            PageNumberPad.drawIntGlyphs(g, firstRow, height - (MainCanvas.uiFontHeight << 2),
                    width - 10, (byte) 2, 1, width, height, 0, 0);
            int[] secondRow = {82, 79, 112, 242, 56, 111, 106, 162, 242, 124, 149, 101, 167};
            PageNumberPad.drawIntGlyphs(g, secondRow, height - MainCanvas.uiFontHeight * 3,
                    width - 10, (byte) 2, 1, width, height, 0, 0);
            int[] thirdRow = {100, 109, 146};
            PageNumberPad.drawIntGlyphs(g, thirdRow, height - (MainCanvas.uiFontHeight << 1),
                    width - 10, (byte) 2, 1, width, height, 0, 0);
            //Clip items
            g.clipRect(0, topMargin, width, height - 3 * MainCanvas.uiFontHeight - 25 - topMargin);
        } else if (deleting)
        {
            if (slideOffset > 0)
            {
                // Slides the delete prompt in by 10 pixels per paint until it reaches 0.
                slideOffset -= 10;
            } else
            {
                slideOffset = 0;
            }

            int[] message1 = {100, 109, 146, 242, 120, 171, 106, 24};
            int[] message2 = {82, 157, 167};
            int[] message3 = {104, 65, 111};
            PageNumberPad.drawMessageBox(g, message1, message2, message3, height, width, slideOffset);

            //Clip items
            g.clipRect(0, topMargin, width, height - 3 * MainCanvas.uiFontHeight - topMargin + 10);
        } else
        {
            //Clip items
            g.clipRect(0, topMargin, width, height - topMargin - bottomMargin);
        }
        //Selected
        int selectedY = topOffset + (selected - firstVisible) * rowHeight;
        if (itemCount > 0)
        {
            if (!menuOpen && !deleting)
            {
                g.setColor(16777215);
                g.fillRect(6, selectedY, width - 12, rowHeight);
            }
        }
        //Draw icon
        if (itemCount > 0)
        {
            // The highlight image is tiled every 28 pixels across the selected row.
            for (int i = 0; i < width; i += 28)
            {
                g.drawImage(rowHighlight, i, selectedY, 0);
            }
        }
        //Text Entry
        if (itemCount > 0)
        {
            if (!menuOpen && !deleting)
            {
                // The white fill covered the buffered text, so the selected row's text is drawn
                // again on top.
                int titleEndX = PageNumberPad.drawGlyphRow(g, MainCanvas.bookTitles[items[selected] >> 24], selectedY + (rowHeight - MainCanvas.uiFontHeight) / 2, width - 6, 1);
                byte[] suffix = {-14, 7, -14, 122};
                int suffixEndX = PageNumberPad.drawGlyphRow(g, suffix, selectedY + (rowHeight - MainCanvas.uiFontHeight) / 2, titleEndX, 1);
                PageNumberPad.drawTextRightAligned(g, String.valueOf(items[selected] & 0xffffff), suffixEndX - 5, selectedY + (rowHeight - MainCanvas.uiFontHeight) / 2);
            }
        }
        // Clears the clip set above so the next paint starts unclipped.
        g.setClip(0, 0, width, height);
    }
    //</editor-fold>

    // <editor-fold desc="Mutator" defaultstate="collapsed">

    public final int getKeyAction(int key)
    {

        // With no notes only key -7 is handled. Returns -1 when the key was consumed, -2 to leave,
        // or the note's page, plus 99000 for the second menu entry.
        if (itemCount == 0 && key != -7)
        {
            return -1;
        }
        if (deleting)
        {
            switch (key)
            {
                case -5:
                case -6:
                    deleting = false;
                    MainCanvas.setTint(0);
                    //Delete selected
                    NoteStore.clearMark(selectedPage, items[selected] >> 24);
                    // itemCount is decremented first, so it is already the new length below.
                    int[] remaining = new int[--itemCount];
                    contentHeight = itemCount * rowHeight;

                    //Remove selected item
                    System.arraycopy(items, 0, remaining, 0, selected);
                    // Copies the tail past the removed row, e.g. 5 items, selected 2: old items
                    // 3..4 move to 2..3, count 4 - 2 = 2.
                    System.arraycopy(items, selected + 1, remaining, selected, itemCount - selected);
                    items = remaining;
                    // Deleting the last row moves the selection up one.
                    if (selected >= itemCount)
                    {
                        selected--;
                    }
                    if (selected < 0)
                    {
                        selected = 0;
                    }
                    // When the last note is gone the buffer shows the empty message; drawList must
                    // not run on an empty list.
                    if (itemCount <= 0)
                    {
                        bufferGraphics.drawImage(MainCanvas.buttonImage, 0, height - 23, 0);
                        drawEmptyMessage();
                        return -1;
                    }
                    //Redraw items
                    drawList();
                    // Taken after the array shrank so it names the row that now sits at selected.
                    selectedPage = items[selected] & 0xffffff;
                    return -1;
                case -7:
                    deleting = false;
                    MainCanvas.setTint(0);
                    return -1;
            }
            return -1;
        }
        if (menuOpen)
        {
            switch (key)
            {
                case -1:
                    // Menu index is held within 0..2, matching the three menu rows.
                    menuIndex--;
                    if (menuIndex < 0)
                    {
                        menuIndex = 0;
                    }
                    break;
                case -2:
                    menuIndex++;
                    if (menuIndex > 2)
                    {
                        menuIndex = 2;
                    }
                    break;
                case -5:
                case -6:
                    {
                        // The selected row index is kept in MainCanvas.selectedRow before acting;
                        // cancelling the menu resets it to 0.
                        MainCanvas.selectedRow = selected;
                        if (menuIndex == 0)
                        {
                            // The current book is saved before switching to the note's book; the
                            // constructor restores it on return.
                            MainCanvas.savedBook = MainCanvas.currentBook;
                            MainCanvas.currentBook = items[selected] >> 24;
                            return selectedPage;
                        } else if (menuIndex == 1)
                        {
                            MainCanvas.savedBook = MainCanvas.currentBook;
                            MainCanvas.currentBook = items[selected] >> 24;
                            return selectedPage + 99000;
                        } else
                        {
                            menuOpen = false;
                            deleting = true;
                            slideOffset = MainCanvas.uiFontHeight * 3;
                            return -1;
                        }
                    }
                case -7:
                    MainCanvas.selectedRow = 0;
                    // Cancelling rebuilds the whole buffer, since the menu was drawn over it.
                    PageNumberPad.drawBackground(bufferGraphics, width, height);
                    drawFooter();
                    drawHeaderIcons();
                    drawList();
                    menuOpen = false;
                    break;
            }
        } else
        {
            if (key == -1 && itemCount > 0)
            {
                selected--;
                if (selected < 0)
                {
                    selected = 0;
                }
                int selectedY = 0;
                // Scrolls down just enough that the selected row's top sits at topMargin.
                if ((selectedY = scrollY + selected * rowHeight) < topMargin)
                {
                    scrollY = scrollY + topMargin - selectedY;
                }
                selectedPage = items[selected] & 0xffffff;
                drawList();
            } else if (key == -2 && itemCount > 0)
            {
                selected++;
                if (selected >= itemCount)
                {
                    selected = itemCount - 1;
                }
                int selectedY = 0;
                // selectedY is only nonzero when the row's bottom passes height - 30. E.g.
                // height 320, scrollY 30, selected 11: selectedY 305, bottom 330, new scrollY 30 - 330
                // + 290 = -10.
                if (scrollY + selected * rowHeight + rowHeight > height - 30)
                {
                    selectedY = scrollY + selected * rowHeight;
                } else
                {
                    selectedY = 0;
                }
                if (selectedY + rowHeight > height - 30)
                {
                    scrollY = scrollY - (selectedY + rowHeight) + (height - 30);
                }
                selectedPage = items[selected] & 0xffffff;
                drawList();
            } else if ((key == -6 || key == -5) && itemCount > 0)
            {
                menuIndex = 0;
                menuOpen = true;
            } else if (key == -7)
            {
                return -2;
            }


        }
        return -1;
    }

    public final void pointerPressed(int x, int y)
    {
        //Remember the position for dragging
        lastY = y;
        if (menuOpen)
        {
            // Same row layout as the menu drawing in paint; taps outside rows 0..2 leave menuIndex
            // unchanged.
            int index = (y - (height - 4 * MainCanvas.uiFontHeight)) / MainCanvas.uiFontHeight;
            if (index >= 0 && index <= 2)
            {
                menuIndex = (byte) index;
            }
        } else if (deleting)
        {
            //Ignore taps while the delete prompt is shown
        } else if (y > topMargin && y < scrollY + itemCount * rowHeight && y < height - bottomMargin && itemCount > 0)
        {
            touched = true;
            //Get the tapped row
            int tappedRow = (y - scrollY) / rowHeight;
            // A second tap on the same row within 500 ms sets doubleTapRow to that row; any other tap
            // starts over with -1.
            if (lastTappedRow != tappedRow || System.currentTimeMillis() - lastTapTime > 500)
            {
                lastTapTime = System.currentTimeMillis();
                lastTappedRow = tappedRow;
                doubleTapRow = -1;
            } else if (lastTappedRow == tappedRow)
            {
                doubleTapRow = tappedRow;
            }
            selected = tappedRow;
            selectedPage = items[selected] & 0xffffff;
            drawList();
        }
    }

    /**
     * Returns -100 for an empty list, -5 for a double tap or a tapped menu row, and 0 otherwise.
     */
    public final int pointerReleased(int x, int y)
    {
        //Do all selection, return key action
        if (itemCount == 0)
        {
            return -100;
        }
        touched = true;
        int selectedY = topOffset + (selected - firstVisible) * rowHeight;
        // Keeps the selection inside the rows shown on screen.
        if (selected < firstVisible)
        {
            selected = firstVisible;
        } else if (selectedY >= height - bottomMargin)
        {
            selected = firstVisible + visibleRows - 1;
        }
        selectedPage = items[selected] & 0xffffff;
        if (y > topMargin && y < height - bottomMargin)
        {
            //Inside draw region
            if (!menuOpen)
            {
                int tappedRow = 0;
                //Just set item selection
                if ((tappedRow = (y - scrollY) / rowHeight) < firstVisible)
                {
                    selected = firstVisible;
                    selectedPage = items[selected] & 0xffffff;
                }
                // doubleTapRow was set by pointerPressed on a repeated tap of the same row.
                if (doubleTapRow >= 0)
                {
                    return -5;
                } else
                {
                    lastTappedRow = tappedRow;
                }
            } else
            {
                //Select
                int index = (y - (height - 4 * MainCanvas.uiFontHeight)) / MainCanvas.uiFontHeight;
                if (index >= 0 && index <= 2)
                {
                    menuIndex = (byte) index;
                    return -5;
                }
            }
        }
        return 0;
    }

    public final void pointerDragged(int x, int y)
    {
        //Scroll
        if (deleting || menuOpen || !touched || itemCount <= 0)
        {
            return;
        }
        // Lists that fit the area are not scrolled.
        int listHeight = height - topMargin - bottomMargin;
        if (contentHeight <= listHeight)
        {
            return;
        }
        // Drags by the distance moved since the last pointer position.
        int newY = scrollY + (y - lastY);
        // The first row may not move below topMargin.
        if (newY > topMargin)
        {
            newY = topMargin;
        }
        // The last row may not rise above the bottom margin, e.g. height 320, content 500: newY is
        // held at 320 - 500 - 25 = -205.
        if (newY + contentHeight < height - bottomMargin)
        {
            newY = height - contentHeight - bottomMargin;
        }
        // Spins until any drawList in progress finishes before scrollY changes.
        while (painting)
        {
        }
        lastY = y;
        scrollY = newY;
        drawList();
    }

    // </editor-fold>

    public final void dispose()
    {
        // Frees memory
        buffer = Image.createImage(1, 1);
        // After this, items and bufferGraphics are null, so the screen can no longer draw its list
        // or handle keys.
        bufferGraphics = null;
        items = null;
    }
}
