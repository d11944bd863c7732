package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen extends SettingsStore {

    // Offscreen buffer for the list screen
    private Image buffer;

    // Graphics buffer used for drawing into the offscreen image
    private Graphics bufferGraphics;

    // Height of row item in pixels
    private int rowHeight = 40;

    // The external list from which this screen gets its content.
    // Each entry holds the book index in the top byte and the
    // page in the lower 24 bits.
    private int[] items = new int[0];

    // Total number of items in the list
    private int count = 0;

    // Selected item index
    private int selected = 0;

    // Page of the selected item
    private int selectedPage = 0;

    // Index of the first visible row
    private int firstRow;

    // The y position of the first fully visible row
    private int rowTop;

    // The y position of the top of the list
    private int scrollY = 0;

    // Height of the canvas
    private int height = 0;

    // Width of the canvas
    private int width = 0;

    private int pageSize = 0;

    // True if we're busy painting (creating) the list into the buffer
    private boolean painting = false;

    private int contentHeight = 0;

    private Image icon = null;
    private int topY = MainCanvas.headerHeight;

    private int bottomMargin = 25;

    private boolean confirming = false;
    private byte choice = 0;
    private boolean deleting = false;
    private int slideOffset = MainCanvas.uiFontHeight * 3;

    private Image tile = null;

    // Contain the latest point of contact (y coord)
    private int touchY = 0;

    // Contain whether the screen has been pressed or not 
    private boolean touched = false;
    private int lastRow = -1;
    private int tappedRow = -1;
    private long lastTapTime = 0;

    public final void paint(Graphics g) {

        // Copy the list buffer to the screen
        g.drawImage(buffer, 0, 0, 0);

        // Confirmation box with the two options
        if (confirming) {
            MainCanvas.setTint(0xffffff);
            g.drawImage(MainCanvas.buttonImage, 0, (height - 23), 0);

            // Print out the top row text
            int leftLabel[] = {78, 164, 89, 105, 79, 80};
            PageNumberPad.drawIntGlyphs(g, leftLabel, height - MainCanvas.uiFontHeight, 5, (byte) 3, 0, width, height, 0, 0);
            MainCanvas.setTint(0);
            g.setColor(0xffffff);

            // Background of the options and highlight of the chosen one
            g.fillRect(0, height - MainCanvas.uiFontHeight * 3, width, (MainCanvas.uiFontHeight << 1));
            g.setColor(0xa0c8f0);
            g.fillRect(0, height - MainCanvas.uiFontHeight * (3 - choice), width, MainCanvas.uiFontHeight);

            // Print out the options
            int openLabel[] = {82, 79, 112, 242, 56, 111, 106, 162, 242, 124, 149, 101, 167};
            PageNumberPad.drawIntGlyphs(g, openLabel, (height - MainCanvas.uiFontHeight * 3), width - 10, (byte) 2, 1, width, height, 0, 0);
            int deleteLabel[] = {100, 109, 146};
            PageNumberPad.drawIntGlyphs(g, deleteLabel, (height - (MainCanvas.uiFontHeight << 1)), width - 10, (byte) 2, 1, width, height, 0, 0);
            // Limits the list drawing below to the area above the confirmation box.
            g.clipRect(0, topY, width, (height - MainCanvas.uiFontHeight * 3 - 25) - topY);
        } // end of confirming

        // Deletion prompt
        else if (deleting) {
            if (slideOffset > 0) {
                // The action bar slides in by 10 px per paint until slideOffset reaches 0.
                slideOffset -= 10;
            } else {
                slideOffset = 0;
            }

            int deletePrompt[] = {100, 109, 146, 242, 120, 171, 106, 24};
            int leftLabel[] = {82, 157, 167};
            int rightLabel[] = {104, 65, 111};
            PageNumberPad.drawMessageBox(g, deletePrompt, leftLabel, rightLabel, height, width, slideOffset);
            g.clipRect(0, topY, width, ((height - MainCanvas.uiFontHeight * 3 - topY) + 10));

        } else {
            g.clipRect(0, topY, width, height - topY - bottomMargin);
        }

        // This is the screen y of the selected row, built from firstRow and rowTop left by the
        // last redrawList. Example: rowTop 30, firstRow 2, selected 4, rowHeight 25 gives 80.
        final int rowY = rowTop + (selected - firstRow) * rowHeight;

        // Draw selector for the current row
        if (count > 0 && (!confirming && !deleting)) {
            g.setColor(0xffffff);
            g.fillRect(6, rowY, width - 12, rowHeight);
        }

        // Tile the highlight image across the selected row
        if (count > 0) {
            int tileX = 0;
            while (tileX < width) {
                g.drawImage(tile, tileX, rowY, 0);
                tileX += 28;
            }
        }

        // Draw the currently selected row text
        int textX;
        if (count > 0 && (!confirming && !deleting)) {
            // The selected row is drawn straight to the screen over the highlight; the buffer
            // keeps the plain version of the row.
            g.drawImage(icon, width - 23, (rowY + 3), 0);
            // The shift is signed and takes the book index from the top byte. The mask keeps the
            // 24-bit page. Example: 0x02000123 gives book 2 and page 291.
            textX = PageNumberPad.drawGlyphRow(g, MainCanvas.bookTitles[items[selected] >> 24], (rowY + (rowHeight - MainCanvas.uiFontHeight) / 2), width - 30, 1);
            byte separator[] = {-14, 7, -14, 122};
            textX = PageNumberPad.drawGlyphRow(g, separator, (rowY + (rowHeight - MainCanvas.uiFontHeight) / 2), textX, 1);
            PageNumberPad.drawTextRightAligned(g, String.valueOf(items[selected] & 0x00ffffff), textX - 5, (rowY + (rowHeight - MainCanvas.uiFontHeight) / 2));
        }

        g.setClip(0, 0, width, height);
    }

    public ListScreen(int screenWidth, int screenHeight, int startRowNum, int[] bookmarks) {
        MainCanvas.setTint(0);
        MainCanvas.currentBook = MainCanvas.savedBook;
        selected = 0;
        // rowHeight is set to 25 before pageSize and scrollY are derived from it.
        rowHeight = 25;
        height = screenHeight;
        width = screenWidth;
        items = bookmarks;
        count = items.length;
        buffer = Image.createImage(width, height);

        try {
            tile = Image.createImage("/images/main/sif");
            icon = Image.createImage("/images/main/ihb");
        } catch (Exception e) {
        }

        bufferGraphics = buffer.getGraphics();
        int startPos = selected;
        // This counts the whole rows between topY and bottomMargin; a partial row is dropped.
        // Example: height 320, topY 30: (320 - 30 - 25) / 25 = 10.
        pageSize = (height - topY - bottomMargin) / rowHeight;

        // Start the list so that the selected row is near the middle
        startPos = (selected - pageSize / 2 > 0 ? selected - pageSize / 2 : 0);
        scrollY = topY + startPos * rowHeight;
        contentHeight = count * rowHeight;

        PageNumberPad.drawBackground(bufferGraphics, screenWidth, screenHeight);
        drawHeaderImages();
        drawFooter();

        if (count > 0) {
            selectedPage = items[selected] & 0x00ffffff;
            redrawList();
        } else {
            drawPlaceholder();
        }
    }

    private void drawPlaceholder() {
        bufferGraphics.setColor(0, 78, 133);
        bufferGraphics.fillRect(0, topY, width, (height - topY - bottomMargin));
        MainCanvas.setTint(0xffffff);
        final int[] placeholderText = {124, 149, 101, 167, 37, 78, 62, 242, 164, 121, 79, 164, 167, 242, 60, 109, 78, 110, 62, 242, 164, 121, 107, 166, 242, 78, 116, 87, 8};
        PageNumberPad.drawIntGlyphs(bufferGraphics, placeholderText, topY + 10, width / 2, (byte) 3, 2, width, height, 0, 0);
    }

    private void drawHeaderImages() {
        Image image = null;
        try {
            image = Image.createImage("/images/main/tb");
            bufferGraphics.drawImage(image, width - image.getWidth() - 10, 4, 0);
            image = Image.createImage("/images/main/ib");
            bufferGraphics.drawImage(image, 10, 4, 0);
        } catch (Exception e) {
        }
    }

    //draw the bottom text row on the list screen.
    private void drawFooter() {
        MainCanvas.setTint(0xffffff);
        final int[] rightLabel = {82, 79, 112, 60, 121, 87};
        PageNumberPad.drawIntGlyphs(bufferGraphics, rightLabel, height - MainCanvas.uiFontHeight, width - 5, (byte) 3, 1, width, height, 0, 0);
        if (count > 0) {
            final int[] leftLabel = {60, 113, 64, 165, 167, 242, 168, 79};
            PageNumberPad.drawIntGlyphs(bufferGraphics, leftLabel, height - MainCanvas.uiFontHeight, 5, (byte) 3, 0, width, height, 0, 0);
        }
    }

    //Ok, this creates the list buffer with the listed items
    //It doesn't call repaint directly
    private void redrawList() {
        MainCanvas.setTint(0);
        // pointerDragged waits while this flag is set before it changes scrollY.
        painting = true;

        /*
         * Clear the list area
         */
        bufferGraphics.setColor(0xf5f7f9);
        bufferGraphics.fillRect(3, topY, width - 6, height - topY - bottomMargin);

        byte separator[] = {-14, 7, -14, 122};
        int i = -1;
        int clipWidth = width - 8;

        int y = scrollY;
        int textX = 0;
        // Centres the text vertically in a row. Example: rowHeight 25 and a font height of 15 give
        // 5.
        byte textInset = (byte) ((rowHeight - MainCanvas.uiFontHeight) / 2);

        for (int n = 0; n < items.length; n++) {

            try {

                i++;

                // A row wholly above topY is skipped, but y still advances so the rows after it
                // land in the right place.
                if (y + rowHeight <= topY) {
                    y += rowHeight;

                } else if (y > height - topY) {
                    break;

                } else {

                    int clipY;
                    int clipHeight;

                    // Clip the first row if it's not full
                    if (y < topY) {
                        clipY = topY;
                        clipHeight = (y + rowHeight - topY);
                        firstRow = i + 1;
                        rowTop = y + rowHeight;

                    } // Row is full, use it as the starting row
                    else if (y == topY) {
                        clipY = y;
                        clipHeight = rowHeight;
                        firstRow = i;
                        rowTop = y;

                    } // Rows in the middle
                    else {

                        clipY = y;

                        // Clip the current row if it's at the bottom
                        if (y + rowHeight > height - bottomMargin) {
                            clipHeight = (height - y - bottomMargin);

                        } else {
                            clipHeight = rowHeight;
                        }
                    }

                    // clipRect intersects with the current clip, so the full clip is restored at
                    // the end of each row.
                    bufferGraphics.clipRect(6, clipY, clipWidth, clipHeight);

                    // Draw the row icon
                    bufferGraphics.drawImage(icon, width - 23, (y + 3), 0);

                    textX = PageNumberPad.drawGlyphRow(bufferGraphics, MainCanvas.bookTitles[items[n] >> 24], (y + textInset), width - 30, 1);
                    textX = PageNumberPad.drawGlyphRow(bufferGraphics, separator, (y + textInset), textX, 1);
                    PageNumberPad.drawTextRightAligned(bufferGraphics, String.valueOf(items[n] & 0x00ffffff), textX - 5, (y + textInset));

                    // The color of the row divider lines
                    bufferGraphics.setColor(0xd8e1eb);
                    bufferGraphics.drawLine(40, y, width - 40, y);

                    y += rowHeight;

                    bufferGraphics.setClip(0, 0, width, height);
                }

            } catch (Exception e) {
                System.out.print(e.toString());
            }
        } // end of for

        // the scroll bar / nub
        bufferGraphics.clipRect(4, topY, 2, height - topY - bottomMargin);

        // The bar is drawn only when the items do not fit on one page.
        if (count > pageSize) {
            int barH = (height - topY - bottomMargin) / count;
            bufferGraphics.setColor(0x6e5b41);
            // The bar's offset is proportional to how far the list has scrolled. Its length is
            // barH times pageSize. Example: an area of 265, count 20 and pageSize 10 give a bar of
            // 130 px; scrolled 250 of 500 gives an offset of 132.
            bufferGraphics.fillRect(4, topY + (topY - scrollY) * (height - topY - bottomMargin) / contentHeight, 2, barH * pageSize);
        }

        painting = false;
        bufferGraphics.setClip(0, 0, width, height);
    }

    public final int getKeyAction(int keyCode) {

        // Return immediately if the bookmark list is empty
        if (count == 0 && keyCode != -7) {
            return -1;
        }

        // Confirmation of the deletion of a bookmark
        if (deleting) {
            switch (keyCode) {
                case -7:
                    deleting = false;
                    MainCanvas.setTint(0);
                    return -1;

                case -5:
                case -6:
                    deleting = false;
                    MainCanvas.setTint(0);

                    // Clear the stored entry and drop it from the list
                    int book = items[selected] >> 24;
                    PageNumberPad.clearBookmark(selectedPage, book);

                    int[] oldItems = items;
                    count--;
                    contentHeight = count * rowHeight;

                    // Decrement count and make the array 1 less
                    items = new int[count];
                    // Copies around the removed entry. Example: with 5 entries and selected 2,
                    // entries 0..1 are kept and 3..4 move to 2..3.
                    System.arraycopy(oldItems, 0, items, 0, selected);
                    System.arraycopy(oldItems, selected + 1, items, selected, count - selected);

                    // Removing the last entry moves the selection up one.
                    if (selected >= count) {
                        selected--;
                    }

                    if (selected < 0) {
                        selected = 0;
                    }

                    // Once the list is empty, the placeholder text replaces the rows and
                    // selectedPage keeps the deleted page.
                    if (count <= 0) {
                        // The list is now empty
                        bufferGraphics.drawImage(MainCanvas.buttonImage, 0, (height - 23), 0);
                        drawPlaceholder();
                        return -1;
                    }

                    redrawList();
                    // This is the page of the entry that moved into the selected slot.
                    selectedPage = items[selected] & 0x00ffffff;
                    return -1;
            }
            return -1;
        }

        // Confirmation prompt
        if (confirming) {
            switch (keyCode) {
                case -7:
                    // ...then return to list screen
                    MainCanvas.selectedRow = 0;
                    // The background is drawn first because the footer, header images and rows are
                    // drawn over it.
                    PageNumberPad.drawBackground(bufferGraphics, width, height);
                    drawFooter();
                    drawHeaderImages();
                    redrawList();
                    confirming = false;
                    break;

                case -5:
                case -6:

                    // -- Remember the current position in the list
                    MainCanvas.selectedRow = selected;
                    // -- OPEN

                    if (choice == 0) {
                        // The previous book is kept before switching to the entry's book.
                        MainCanvas.savedBook = MainCanvas.currentBook;
                        MainCanvas.currentBook = items[selected] >> 24;
                        // The page is offset by 99000 so it cannot be confused with the -1 and -2
                        // results. Example: page 291 returns 99291.
                        return selectedPage + 99000;

                        // -- DELETE
                    } else {
                        confirming = false;
                        deleting = true;
                        slideOffset = MainCanvas.uiFontHeight * 3;
                    }

                    break;

                case -2:
                    // choice stays in the range 0..1, the two option rows.
                    choice++;
                    if (choice > 1) {
                        choice = 1;
                    }
                    break;

                case -1:
                    choice--;
                    if (choice < 0) {
                        choice = 0;
                    }
                    break;
            }
        } // END confirming
        else {
            // UP ///////////////////////////////////
            if (keyCode == -1 && count > 0) {
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                // If the selected row is above topY, the list shifts so the row's top sits exactly
                // at topY.
                int rowY = scrollY + selected * rowHeight;

                // if the list is scrolled past the point where the row is visible...
                if (rowY < topY) {
                    scrollY += topY - rowY; // scroll list down by amount
                }
                selectedPage = items[selected] & 0x00ffffff;
                redrawList();

            } // DOWN ///////////////////////////////////
            else if (keyCode == -2 && count > 0) {
                selected++;
                if (selected >= count) {
                    selected = count - 1;
                }
                // rowY stays 0 unless the bottom of the selected row passes height - 30. The list
                // then scrolls so that bottom sits at height - 30. Example:
                // height 320, scrollY 30, selected 11 gives rowBottom 330, rowY 305 and scrollY -10.
                int rowBottom = scrollY + (selected * rowHeight) + rowHeight;

                int rowY = 0;
                if (rowBottom > height - 30) {
                    rowY = scrollY + (selected * rowHeight);
                }

                if (rowY + rowHeight > height - 30) {
                    scrollY -= (rowY + rowHeight) - (height - 30);
                }

                selectedPage = items[selected] & 0x00ffffff;
                redrawList();

            } // BACK
            else if (keyCode == -7) {
                return -2;

            } // OPEN the current bookmark
            else if ((keyCode == -5 || keyCode == -6) && count > 0) {
                // Opens the confirmation with the first option highlighted.
                choice = 0;
                confirming = true;
            }

            return -1;
        }
        return -1;
    }

    public final void pointerPressed(int x, int y) {

        touchY = y;

        // -------------------------------------------
        // Confirmation box in effect...
        // -------------------------------------------
        if (confirming) {
            // Touch rows 0 and 1 below the top of the box pick the two options.
            int optionRow = (y - (height - (3 * MainCanvas.uiFontHeight))) / MainCanvas.uiFontHeight;
            if (optionRow >= 0 && optionRow <= 1) {
                choice = (byte) optionRow;
            }
            return;
        }

        // -------------------------------------------
        // Deletion view in effect 
        // -------------------------------------------
        else if (deleting) {
            return;
        }

        // -------------------------------------------
        // Ok, process the single tap/double tap
        // buttons here
        // -------------------------------------------
        // Only taps between the list top and the end of the
        // list are handled
        int listBottom = scrollY + count * rowHeight;

        if (y > topY && y < listBottom && y < height - bottomMargin && count > 0) {

            touched = true;

            // Get the row number equivalent for the current Y value...
            int row = (y - scrollY) / rowHeight;

            // Check here if the user has tapped once or twice
            // in a row *and* in the same row

            if (lastRow == row && System.currentTimeMillis() - lastTapTime <= 500) {
                if (lastRow == row) {
                    tappedRow = row;
                }
            } else {
                lastTapTime = System.currentTimeMillis();
                lastRow = row;
                tappedRow = -1;
            }

            selected = row;
            selectedPage = items[selected] & 0x00ffffff;
            redrawList();
        }
    }

    public final int pointerReleased(int x, int y) {

        // -100 signals an empty list.
        if (count == 0) {
            return -100;
        }

        // Keep the selection within the visible rows
        touched = true;
        // A selection outside the fully visible rows is first snapped to the first row or to the
        // last whole row of the page.
        int rowY = (selected - firstRow) * rowHeight + rowTop;

        if (selected < firstRow) {
            selected = firstRow;

        } else if (rowY >= height - bottomMargin) {
            selected = firstRow + pageSize - 1;

        }
        selectedPage = items[selected] & 0x00ffffff;

        if (y > topY && y < height - bottomMargin) {

            // Check first if this event is coming from the list area...
            if (!confirming) {
                int row = (y - scrollY) / rowHeight;

                // if this row is currently above the first row
                // select the first row fully
                if (row < firstRow) {
                    selected = firstRow;
                    selectedPage = items[selected] & 0x00ffffff;
                }

                // Check if the same row was tapped twice
                if (tappedRow >= 0) {
                    // -5 is the value getKeyAction treats as select.
                    return -5;
                }

                lastRow = row;

            } // Check if the user selected "OPEN" or "DELETE"
            else {
                int optionRow = (y - (height - (3 * MainCanvas.uiFontHeight))) / MainCanvas.uiFontHeight;
                if (optionRow >= 0 && optionRow <= 1) {
                    choice = (byte) optionRow;
                    return -5;
                }
            }
        }

        return 0;
    }

    public final void pointerDragged(int x, int y) {

        // Ignore any tapping/scrolling in these states...
        if (deleting || confirming || !touched) {
            return;
        }

        if (count <= 0) {
            return;
        }

        // Check if the list is smaller than the available canvas
        // area
        if (contentHeight <= height - topY - bottomMargin) {
            return;
        }

        // Adds the drag since the last touch point; touchY is updated afterwards so each move
        // counts only once.
        int newScrollY = scrollY + (y - touchY);

        if (newScrollY > topY) {
            newScrollY = topY;
        }

        // keep the list bottom from rising above the bottom margin
        if (newScrollY + contentHeight < height - bottomMargin) {
            // Example: contentHeight 500, height 320, bottomMargin 25 give a minimum of -205. The
            // check above keeps this below topY, so the two limits never conflict.
            newScrollY = (height - contentHeight - bottomMargin);
        }

        // Wait until the painting of the current content list is
        // finished before using the newScrollY and drawing again
        while (painting) {

        }

        touchY = y;
        scrollY = newScrollY;

        redrawList();
    }

    public final void dispose() {
        // Release the drawing buffer and the list data
        buffer = Image.createImage(1, 1);
        bufferGraphics = null;
        items = null;
    }

}
