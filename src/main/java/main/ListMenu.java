/*
 * Draws a nine-row scrolling menu into an offscreen background image and turns keys and pointer
 * events into integer result codes for the caller. The constructor builds the row tiles and the
 * static screen parts. redrawMenu then repaints the list strip, rows and scrollbar into that
 * buffer whenever selectedIndex or scrollOffset changes. paint only copies the buffer to the
 * screen and overlays either a PageNumberPad popup or a word-wrapped notice box. While popup is
 * set it takes key input and taps; while showingNotice is set the notice takes the keys.
 * scrollOffset, the y of row 0, is shared by drawing, key navigation and dragging.
 */
package main;

import app.records.TextCodec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu extends SettingsStore {

    /**
     * normalTile and selectedTile are prebuilt row backgrounds, each viewWidth - 50 wide and 30
     * high, filled by repeating a narrow strip image. background is the full-view offscreen buffer
     * that bufferGraphics draws into.
     */
    private Image normalTile = null, selectedTile = null, background = null;
    /**
     * Set from popup.panelVisible on each paint while a popup exists, and set true when a release
     * opens the panel; it keeps its last value once popup is cleared.
     */
    public boolean padOpen = false;
    private Graphics bufferGraphics = null;
    /**
     * Non-null while the page pad is open; keys and taps then go to it and drags are ignored, and
     * getKeyAction clears it on a positive result or on -7.
     */
    private PageNumberPad popup = null;
    /**
     * Geometry in pixels: the list lives between topMargin and viewHeight - bottomMargin, and
     * contentSize is the height of all nine rows. scrollOffset is the y of row 0, kept between
     * topMargin and the bottom limit minus contentSize, so it drops below topMargin as the list
     * scrolls up.
     */
    private int viewWidth = 0, viewHeight = 0, visibleCount = 0, rowHeight = 0, selectedIndex = 0,
            topMargin = 5, bottomMargin = 18, scrollOffset = 0, snapY = 0, snapSteps = 0, contentSize = 0;
    /**
     * painting is true for the whole of redrawMenu; pointerPressed skips its redraw and
     * pointerDragged waits while it is set. showingNotice switches paint and key handling to the
     * notice box.
     */
    private boolean painting = false, showingNotice = false;
    /**
     * lastPointerY is the previous pointer y and the origin for drag deltas. lastTapIndex and
     * lastTapTime record the row and time of the tap that began the current tap sequence;
     * doubleTapIndex stays -1 unless a tap repeated that row in time.
     */
    private int lastPointerY = 0, lastTapIndex = 0, doubleTapIndex = -1;
    private long lastTapTime = System.currentTimeMillis();

    /**
     * Images are built before anything is drawn, because every later step draws through
     * bufferGraphics, which exists only once background has been created.
     */
    public ListMenu(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        try {
            Image.createImage("/images/main/tmm");
            Image rowImage = Image.createImage("/images/m/ib");
            normalTile = Image.createImage(this.viewWidth - 50, 30);
            Graphics g = normalTile.getGraphics();
            // The strip is repeated left to right until it covers the tile width; the last copy
            // may be cut off at the right edge.
            for (int x = 0; x < normalTile.getWidth(); x += rowImage.getWidth()) {
                g.drawImage(rowImage, x, 0, 0);
            }
            Image selectedRowImage = Image.createImage("/images/m/ibs");
            selectedTile = Image.createImage(this.viewWidth - 50, 30);
            g = selectedTile.getGraphics();
            for (int x = 0; x < selectedTile.getWidth(); x += selectedRowImage.getWidth()) {
                g.drawImage(selectedRowImage, x, 0, 0);
            }

            background = Image.createImage(this.viewWidth, this.viewHeight);
            bufferGraphics = background.getGraphics();

        } catch (Exception ex) {
        }

        // The static parts are drawn once into the buffer: the background, two labels on the last
        // text line, and a 40-pixel band across the top. redrawMenu repaints only the list strip
        // from topMargin down to viewHeight - 24, so the labels below it stay as drawn.
        PageNumberPad.drawBackground(bufferGraphics, viewWidth, viewHeight);
        MainCanvas.setTint(0xffffff);
        int[] leftLabel = {78, 164, 89, 105, 79, 80};
        // The left label is anchored at x 2 and the right one at viewWidth - 2, both on the line
        // starting at viewHeight - uiFontHeight.
        PageNumberPad.drawIntGlyphs(bufferGraphics, leftLabel, this.viewHeight - MainCanvas.uiFontHeight, 2, (byte) 3, 0, viewWidth, viewHeight, 0, 0);
        int[] rightLabel = {82, 79, 112, 60, 121, 87};
        PageNumberPad.drawIntGlyphs(bufferGraphics, rightLabel, this.viewHeight - MainCanvas.uiFontHeight, this.viewWidth - 2, (byte) 3, 1, this.viewWidth, this.viewHeight, 0, 0);

        bufferGraphics.setColor(0, 78, 133);
        bufferGraphics.fillRect(0, 0, viewWidth, 40);

        // Nine rows of 32 pixels give contentSize 288. visibleCount is how many whole rows fit in
        // the list area: for viewHeight 240 that is (240 - 5 - 18) / 32 = 6.
        rowHeight = 32;
        contentSize = (rowHeight) * 9;
        // The list starts with row 0 at the top of the list area.
        scrollOffset = topMargin;
        visibleCount = (viewHeight - topMargin - bottomMargin) / rowHeight;

        redrawMenu();

    }

    public void paint(Graphics g) {
        // The buffer is drawn at MainCanvas.slideInY, so the whole menu shifts while that value is
        // non-zero, and the list clip is applied only once it reaches 0. The popup and the notice
        // are drawn on top afterwards and are never part of the buffer.
        g.drawImage(background, 0, MainCanvas.slideInY, 0);
        if (MainCanvas.slideInY == 0) {
            g.clipRect(10, topMargin, viewWidth - 20, (viewHeight - bottomMargin - topMargin));
        }
        if (popup != null) {
            popup.paint(g);
            // padOpen is true exactly while the popup's panel is visible.
            padOpen = popup.panelVisible ? true : false;
        }
        // The notice is laid out in two passes over the same bytes: the first counts lines to size
        // the box, the second draws them. Both passes use the same width rule, so the box fits the
        // drawn lines.
        if (showingNotice) {
            g.setClip(0, 0, viewWidth, viewHeight);
            byte[] noticeText = {-100, -123, -107, 79, -14, 106, 110, -14, 124, -107, 101, -89, -14, 62, -14, -108, -87, 111,
                    116, 87, -14, 56, 89, 79, 82, -87, 79, -14, 64, 55, -14, 56, 89, 79, 80, -14, 110, 78, -14, 78, -92,
                    89, 105, 79, 80, -14, -92, -95, 79, 64, 65, 107, 8};
            byte[] leftLabel = {88, 79, 64, 65, 107};
            byte[] rightLabel = {};
            int textHeight = 0, lineY;
            // softKeyY is the top of the last text line. maxWidth leaves 4 pixels on each side,
            // for example 232 for a 240-pixel view.
            int start = 0, end = 0, rowWidth = 0, rowWordWidth = 0, softKeyY = viewHeight - MainCanvas.uiFontHeight, maxWidth = viewWidth - 8, i;
            int noticeLength = noticeText.length;

            int k = 0;
            int lineWidth = 0, wordWidth = 0;

            // A glyph's width is taken as its uiFont entry length divided by uiFontHeight. Byte
            // 254 also consumes the byte after it without adding width, and codes above 173 add no
            // width.
            for (k = 0; k < noticeText.length; k++) {
                if (noticeText[k] == TextCodec.SPACE) {
                    // When the word does not fit, the line count grows and lineWidth restarts at
                    // 0, while wordWidth is kept and goes on growing with the next word.
                    if ((lineWidth + wordWidth + 2) > maxWidth) {
                        lineWidth = 0;
                        textHeight += MainCanvas.uiFontHeight;
                    } else {
                        lineWidth += wordWidth + 2;
                        wordWidth = 0;

                    }
                }
                // Byte 242 closes a word: the word plus a 2-pixel gap stays on the current line if
                // it fits within maxWidth, otherwise a new line starts. This pass only counts lines, so
                // the box height is known before any text is drawn.
                if ((noticeText[k] & 0xff) == 254) {
                    k++;
                } else {
                    if ((noticeText[k] & 0xff) > 173) continue;
                    wordWidth += MainCanvas.uiFont[noticeText[k] & 0xff].length / MainCanvas.uiFontHeight;
                }

            }
            // After the loop the pending word may still need room: one more line if it would not
            // fit after the current line, and one more for the text still held in wordWidth.
            if (lineWidth > 0 && lineWidth + wordWidth + 2 > maxWidth) textHeight += MainCanvas.uiFontHeight;
            if (wordWidth > 0) textHeight += MainCanvas.uiFontHeight;
            // The box top sits textHeight plus 10 pixels above softKeyY; for example, 3 lines of a
            // 12-pixel font at softKeyY 228 give 228 - 36 - 10 = 182. The box runs 5 pixels past
            // the screen bottom, so only its top corners show rounded.
            lineY = softKeyY - textHeight - 10;
            MainCanvas.setTint(0xffffff);
            g.setColor(0x222222);
            g.fillRoundRect(2, lineY, viewWidth - 4, viewHeight - lineY + 5, 10, 10);
            g.setColor(0xffffff);
            g.drawRoundRect(2, lineY, viewWidth - 4, viewHeight - lineY + 5, 10, 10);
            // In the drawing pass, start and end bound the current line in bytes, with end at the
            // last word break that still fit. A break is tested at each TextCodec.SPACE and at the
            // final byte; on overflow, bytes from start up to end are drawn and start moves to
            // end, so the break byte begins the next line.
            for (i = 0; i < noticeLength; i++) {
                if (noticeText[i] == TextCodec.SPACE || i == noticeLength - 1) {
                    if ((rowWidth + rowWordWidth + 2) > (viewWidth - 8)) {
                        byte[] line = new byte[end - start];
                        System.arraycopy(noticeText, start, line, 0, end - start);
                        PageNumberPad.drawGlyphRow(g, line, lineY, viewWidth - 4, 1);
                        rowWidth = 0;
                        start = end;
                        lineY += MainCanvas.uiFontHeight;
                    } else {
                        rowWidth = rowWidth + (rowWordWidth) + 2;
                        end = i;
                        rowWordWidth = 0;
                    }
                }
                if ((noticeText[i] & 0xff) == 254) {
                    i++;
                } else {
                    if ((noticeText[i] & 0xff) > 173) continue;
                    rowWordWidth += MainCanvas.uiFont[noticeText[i] & 0xff].length / MainCanvas.uiFontHeight;
                }

            }
            // Whatever follows the last drawn break becomes the final line.
            byte[] line = new byte[noticeLength - start];
            System.arraycopy(noticeText, start, line, 0, noticeLength - start);
            PageNumberPad.drawGlyphRow(g, line, lineY, viewWidth - 4, 1);

            // The labels are drawn over the box on the last text line; rightLabel is empty.
            PageNumberPad.drawByteGlyphs(g, leftLabel, softKeyY, 5, (byte) 2, 0, viewWidth, viewHeight, 0, 0);
            PageNumberPad.drawByteGlyphs(g, rightLabel, softKeyY, viewWidth - 5, (byte) 2, 1, viewWidth, viewHeight, 0, 0);
        }
    }

    /**
     * Repaints the list strip into the buffer: it clears the strip to the menu blue, draws each of
     * the nine rows at scrollOffset + index * rowHeight, then draws the scrollbar. A row is
     * skipped only when its bottom is at or above topMargin; rows below the strip are still drawn
     * and cut off by the clip. The row at selectedIndex uses selectedTile and its selected icon,
     * the others normalTile and the plain icon, and a third image sits 6 pixels left of the icon
     * at viewWidth - 45.
     */
    private void redrawMenu() {
        painting = true;
        // clipRect intersects with the current clip, which the setClip calls at the end reset to
        // the whole view, so each call starts from the full screen.
        bufferGraphics.clipRect(1, topMargin, viewWidth - 4, (viewHeight - topMargin - 24));
        bufferGraphics.setColor(0, 78, 133);
        bufferGraphics.fillRect(3, topMargin, viewWidth - 6, (viewHeight - topMargin - 24));

        // Row 0 is drawn while scrollOffset + rowHeight > topMargin; with scrollOffset -27 its
        // bottom is exactly at 5, so it is skipped and row 1 starts at 5.
        if (scrollOffset + rowHeight > topMargin) {
            if (selectedIndex == 0) {
                bufferGraphics.drawImage(selectedTile, 6, scrollOffset, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageFis, ((viewWidth - 45)), scrollOffset, 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, scrollOffset, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageFi, ((viewWidth - 45)), scrollOffset, 0);
            }
            // The image is centred vertically with (rowHeight - image height) / 2, so a 20-pixel
            // image in a 32-pixel row sits 6 pixels down.
            bufferGraphics.drawImage(MainCanvas.imageF, ((viewWidth - 45)) - MainCanvas.imageF.getWidth() - 6, scrollOffset + (rowHeight - MainCanvas.imageF.getHeight()) / 2, 0);
        }
        if ((scrollOffset + rowHeight) + rowHeight > topMargin) {
            if (selectedIndex == 1) {
                bufferGraphics.drawImage(selectedTile, 6, scrollOffset + rowHeight, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageSis, ((viewWidth - 45)), scrollOffset + rowHeight, 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, scrollOffset + rowHeight, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageSi, ((viewWidth - 45)), scrollOffset + rowHeight, 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageS, ((viewWidth - 45)) - MainCanvas.imageS.getWidth() - 6, scrollOffset + rowHeight + (rowHeight - MainCanvas.imageS.getHeight()) / 2, 0);
        }
        if ((scrollOffset + rowHeight + rowHeight) + rowHeight > topMargin) {
            if (selectedIndex == 2) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageGois, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight), 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageGoi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight), 0);

            }
            bufferGraphics.drawImage(MainCanvas.imageGo, (((viewWidth - 45)) - MainCanvas.imageGo.getWidth() - 6), (scrollOffset + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageGo.getHeight()) / 2, 0);
        }
        if (((scrollOffset + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {
            if (selectedIndex == 3) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageBis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight), 0);

            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageBi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight), 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageB, (((viewWidth - 45)) - MainCanvas.imageB.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageB.getHeight()) / 2, 0);
        }

        if (((scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {
            if (selectedIndex == 4) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageNis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageNi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageN, (((viewWidth - 45)) - MainCanvas.imageN.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageN.getHeight()) / 2, 0);
        }
        if (((scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {
            if (selectedIndex == 5) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageAmis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageAmi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageAm, (((viewWidth - 45)) - MainCanvas.imageAm.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageAm.getHeight()) / 2, 0);
        }
        if (((scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {

            if (selectedIndex == 6) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageAbis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageAbi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageAb, (((viewWidth - 45)) - MainCanvas.imageAb.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageAb.getHeight()) / 2, 0);
        }
        if (((scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {
            if (selectedIndex == 7) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageRis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageRi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);
            }
            bufferGraphics.drawImage(MainCanvas.imageR, (((viewWidth - 45)) - MainCanvas.imageR.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageR.getHeight()) / 2, 0);
        }
        if (((scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + rowHeight) > topMargin) {

            if (selectedIndex == 8) {
                bufferGraphics.drawImage(selectedTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageEis, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);

            } else {
                bufferGraphics.drawImage(normalTile, 6, (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(MainCanvas.imageEi, ((viewWidth - 45)), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight), 0);

            }
            bufferGraphics.drawImage(MainCanvas.imageE, (((viewWidth - 45)) - MainCanvas.imageE.getWidth() - 6), (scrollOffset + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight) + (rowHeight - MainCanvas.imageE.getHeight()) / 2, 0);
        }
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        // The scrollbar appears only when the rows are taller than viewHeight - bottomMargin. Its
        // thumb is rowShare * visibleCount high and moves down in proportion to the scroll
        // distance: with viewHeight 240, rowShare is 217 / 9 = 24, the thumb is 144 high, and
        // scrollOffset -27 puts its top at 5 + 32 * 217 / 288 = 29.
        if (contentSize > (viewHeight - bottomMargin)) {
            bufferGraphics.setColor(0xB8E3F3);
            int rowShare = ((viewHeight - topMargin - bottomMargin) / 9);

            bufferGraphics.fillRect(1, topMargin + ((topMargin - scrollOffset) * (viewHeight - topMargin - bottomMargin)) / contentSize, 2, rowShare * visibleCount);
        }
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        // snapY becomes scrollOffset plus snapSteps rows. rem is the scroll distance beyond whole
        // rows: scrollOffset -27 gives distance 32 and rem 0, and scrollOffset -20 gives 25 and
        // rem 25. snapSteps is then taken from the previous snapY, with one added when rem is not
        // 0.
        snapSteps = (topMargin - scrollOffset) / rowHeight;
        int rem = (topMargin - scrollOffset) % rowHeight;
        if (rem == 0) {
            snapSteps = this.snapY;
        } else {
            snapSteps = this.snapY + 1;
        }
        snapY = scrollOffset + snapSteps * rowHeight;
        painting = false;
    }

    /**
     * Returns a result code for the caller. Navigation, and any key that matches nothing, gives
     * -1; popup results come back above 99000, and each menu row has its own negative code. Keys
     * go to the popup first, then to the notice, and reach the menu only when neither is active.
     */
    public int getKeyAction(int keyCode) {
        if (popup != null) {
            int result;
            // A positive result from the pad closes it. -7 also closes it but yields -1, and any
            // other value keeps it open.
            if ((result = popup.handleKey(keyCode)) > 0) {
                popup = null;
                // popup results are passed on offset by 99000
                return (result + 99000);
            } else if ((result == -7)) popup = null;
        } else if (showingNotice) {

            // Only -6 and -5 dismiss the notice; every other key is swallowed.
            if (keyCode == -6 || keyCode == -5) {
                showingNotice = false;
                return -1;
            }
        } else
            switch (keyCode) {
                // Moving up from row 0 wraps to row 8 and scrolls until the list bottom meets the
                // bottom limit: with viewHeight 240 the limit is 222 and scrollOffset becomes 222
                // - 288 = -66, so row 8 spans 190 to 222. Otherwise the view scrolls only when the
                // new row's top is above topMargin, and then by exactly that gap.
                case -1: {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 8;
                        scrollOffset = contentSize < ((viewHeight - topMargin - bottomMargin)) ? topMargin + contentSize : (viewHeight - bottomMargin);
                        scrollOffset = scrollOffset - contentSize;
                    } else {
                        int rowTop = scrollOffset + selectedIndex * rowHeight;
                        if (rowTop < topMargin) {
                            scrollOffset += topMargin - rowTop;
                        }
                    }
                    redrawMenu();
                    break;
                }
                // Moving down past row 8 wraps to row 0 and resets the list to the top. Otherwise
                // a row whose bottom would pass viewHeight - bottomMargin is scrolled up until it
                // ends there: at scrollOffset 5 with viewHeight 240, row 7 spans 229 to 261, so
                // scrollOffset becomes 5 - 261 + 222 = -34.
                case -2: {
                    selectedIndex++;
                    if (selectedIndex > 8) {
                        selectedIndex = 0;
                        scrollOffset = topMargin;
                    } else {
                        int rowTop = scrollOffset + selectedIndex * rowHeight;
                        if ((rowTop + rowHeight) > (viewHeight - bottomMargin)) {
                            scrollOffset = scrollOffset - (rowTop + (rowHeight)) + ((viewHeight - bottomMargin));
                        }
                    }
                    redrawMenu();
                    break;
                }
                // -6 and -5 both activate the selected row. Row 0 copies currentBook into
                // savedBook and sets searchAllBooks before returning its code. A selectedIndex of
                // 9 or more, possible after a tap, matches no case and ends as -1.
                case -6:
                case -5: {
                    switch (selectedIndex) {
                        case 0: {
                            MainCanvas.searchAllBooks = true;
                            MainCanvas.savedBook = MainCanvas.currentBook;
                            return -5;
                        }
                        case 1: {
                            return -19;
                        }
                        case 2: {
                            // Without MainCanvas.chapterStarts this row shows the notice instead of the
                            // popup.
                            if (MainCanvas.chapterStarts == null) showingNotice = true;
                            else popup = new PageNumberPad(MainCanvas.pageCounts[MainCanvas.currentBook], viewWidth, viewHeight);

                            // Row 2 returns -1 because the notice or pad it opens is painted and
                            // fed keys by this menu.
                            return -1;
                        }
                        case 3: {
                            return -20;
                        }
                        case 4: {
                            return -21;
                        }
                        case 5: {
                            return -24;
                        }
                        case 6: {
                            return -23;
                        }
                        case 7: {
                            return -25;
                        }
                        case 8: {
                            return -22;
                        }
                    }
                    break;
                }
                case -7: {

                    // 0 is pushed onto MainCanvas.screenStack before -2 is returned.
                    MainCanvas.screenStack.push(new Integer(0));
                    return -2;
                }
            }

        return -1;
    }

    public void pointerPressed(int x, int y) {
        // Taps go to the popup only when its panel is visible. Otherwise the tapped row is (y -
        // scrollOffset) / rowHeight, so y 70 at scrollOffset 5 gives 65 / 32 = 2, and a tap below
        // row 8 gives 9 or more, which highlights no row.
        if (popup != null) {
            if (popup.panelVisible) popup.handlePointerPressed(x, y);
        } else if (!showingNotice) {
            selectedIndex = ((y - scrollOffset) / rowHeight);
            // A second tap on the same row within 500 ms marks it in doubleTapIndex. Any other tap
            // restarts the timer and clears doubleTapIndex.
            if ((lastTapIndex != selectedIndex)
                    || (System.currentTimeMillis() - lastTapTime) > 500) {
                lastTapTime = System.currentTimeMillis();
                lastTapIndex = selectedIndex;
                doubleTapIndex = -1;
            } else if (lastTapIndex == selectedIndex) {
                doubleTapIndex = selectedIndex;
            }
            // The redraw is skipped while one is already running.
            if (!painting) redrawMenu();
        }

        // lastPointerY is stored in every case, so a following drag measures from this point.
        lastPointerY = y;

    }

    /**
     * With the popup's panel hidden, a release shows the panel only if it lands on the input
     * field, and padOpen is set either way. Over the menu, a release between topMargin and
     * viewHeight - bottomMargin returns -5 when the press was a double tap. Every other case
     * returns -255.
     */
    public int pointerReleased(int x, int y) {
        if (popup != null) {
            if (!popup.panelVisible) {
                popup.panelVisible = popup.isOverInputField(x, y);
                padOpen = true;
            } else popup.handlePointerReleased(x, y);
        } else if (!showingNotice) {
            if (y > topMargin && y < viewHeight - bottomMargin && doubleTapIndex >= 0) {
                return -5;
            }
        }
        return -255;
    }

    public void pointerDragged(int x, int y) {
        if (!showingNotice && popup == null) {
            // The list moves by the pointer delta since the last press or drag, and the result is
            // clamped to the scroll range.
            int newOffset = scrollOffset + (y - lastPointerY);
            // bottomLimit is the y that the bottom of the list may not rise above. The dragged
            // offset is clamped between it and topMargin.
            int bottomLimit = contentSize < ((viewHeight - topMargin - bottomMargin)) ? topMargin + contentSize : (viewHeight - bottomMargin);
            // With viewHeight 240 the limit is 222, so the offset stays between 5 and -66. When
            // all rows fit, as with viewHeight 320 (area 297 against 288), the limit is 5 + 288,
            // both bounds are 5, and the list cannot move.
            if (newOffset > topMargin) {
                newOffset = topMargin;
            } else if ((newOffset + (contentSize)) < ((bottomLimit))) {
                newOffset = bottomLimit - contentSize;
            }
            // Waits for any redraw in progress to finish before scrollOffset changes.
            while (painting) {
            }

            lastPointerY = y;
            scrollOffset = newOffset;
            redrawMenu();
        }
    }

    /**
     * Drops the buffer and the tiles; paint and redrawMenu draw through them, so neither should
     * run after this.
     */
    public void dispose() {
        normalTile = null;
        selectedTile = null;
        background = null;
        bufferGraphics = null;

    }

}
