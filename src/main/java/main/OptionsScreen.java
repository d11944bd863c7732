/*
 * Shows a settings page with rows for textFontFace, textFontSize and MainCanvas.lineSpacing, each
 * pairing a label with a cell that holds left and right arrows around the current value. The
 * constructor paints background, header, footer, row labels and separators into a screen-sized
 * buffer and renders each value into its own small cell image; paint copies the buffer, draws the
 * cells at fixed row positions and outlines the selected row. Keys -3 and -4 step the selected
 * row's value and re-render only that cell, and pointerReleased maps taps on the arrows to those
 * same codes. -5 or -6 saves through SettingsStore and returns -17, -7 reloads line spacing from
 * record 3 and returns -18, and other keys return -1.
 */
package main;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen extends SettingsStore {

    private int screenHeight = 0;

    private int screenWidth = 0;

    /**
     * Screen-sized image with every part that does not change while the page is open.
     */
    private Image buffer = null;

    private Graphics bufferGraphics = null;

    /**
     * Each cell image is cellWidth by uiFontHeight and is redrawn only when its value changes.
     */
    private Image fontFaceCell;

    private Image fontSizeCell;

    private Image lineSpacingCell;

    private Image uiFontSizeCell;

    private int rowHeight = 40;

    /**
     * Replaced in the constructor by a width derived from the arrow image.
     */
    private int cellWidth = 65;

    /**
     * Highlighted row, 0..rowCount - 1, wrapping at both ends under the up and down keys.
     */
    private int selectedRow = 0;

    /**
     * Three glyph runs read from a resource, indexed by textFontFace.
     */
    private byte[][] fontFaceNames;

    /**
     * Glyph codes shown for textFontSize values 0 to 2.
     */
    private int[][] fontSizeNames = new int[][]{{110, 64, 113}, {160, 89, 171, 116, 131}, {106, 110, 120, 87}};

    /**
     * Glyph runs for uiFontSize values 0 and 1.
     */
    private byte[][] uiFontSizeNames = new byte[][]{{56, ((byte) 171), 50, 55}, {82, 113, 110, 58}};

    /**
     * Working copy of MainCanvas.textFontFace, cycled through 0..2.
     */
    private byte textFontFace;

    /**
     * Working copy of MainCanvas.textFontSize, cycled through 0..2.
     */
    private byte textFontSize;

    /**
     * Working copy of MainCanvas.uiFontSize, cycled through 0 and 1.
     */
    private byte uiFontSize;

    /**
     * Rows reachable by keys and taps.
     */
    private int rowCount = 3;

    private Image leftArrow = null;

    private Image rightArrow = null;

    /**
     * x of the value box inside a cell, set to the arrow width.
     */
    private int valueX = 10;

    /**
     * Arrow height used for vertical centring: (uiFontHeight - 20) / 2, e.g. 2 when the font is 24
     * tall.
     */
    private int arrowSize = 20;

    /**
     * Left x of every cell on screen, and the base of the tap hit tests.
     */
    private int marginX = 10;

    private int valueWidth = 40;

    /**
     * Width of the left arrow image, which also sets the tap zone of each arrow.
     */
    private int arrowWidth = 0;

    /**
     * y of the first row, 5 px below the header.
     */
    private int topOffset = MainCanvas.headerHeight + 5;


    /**
     * textFontFace, textFontSize and uiFontSize are working copies that are written back to MainCanvas only
     * on -5/-6. MainCanvas.lineSpacing is edited in place by the spacing row and read back on -7.
     */
    public OptionsScreen(int width, int height) {

        this.screenWidth = width;
        this.screenHeight = height;
        this.textFontFace = MainCanvas.textFontFace;
        this.textFontSize = MainCanvas.textFontSize;
        this.uiFontSize = MainCanvas.uiFontSize;

        int i;

        this.fontFaceNames = new byte[3][];

        InputStream stream = null;
        try {


            // The resource holds three entries, each a count byte followed by that many bytes,
            // read in order into fontFaceNames[0..2]. If the stream is missing or ends early, the
            // exception is swallowed and the remaining entries stay null.
            stream = getClass().getResourceAsStream("/fonts/1/fi");
            byte[] first = new byte[stream.read()];
            for (i = 0; i < first.length; ++i)
                first[i] = (byte) stream.read();
            this.fontFaceNames[0] = first;
            byte[] second = new byte[stream.read()];
            for (i = 0; i < second.length; ++i)
                second[i] = (byte) stream.read();
            this.fontFaceNames[1] = second;
            byte[] third = new byte[stream.read()];
            for (i = 0; i < third.length; ++i)
                third[i] = (byte) stream.read();
            this.fontFaceNames[2] = third;


        } catch (Exception e) {
        } finally {
            // The stream is closed in finally whether or not reading succeeded.
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }


        }

        // A failure in this block skips the rest of it; a missing arrow image, for example, leaves
        // cellWidth at 65 and the cell images null.
        try {
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.leftArrow = Image.createImage("/images/main/al");
            this.rightArrow = Image.createImage("/images/main/ar");
            // The cells take the arrows' width: a 20 px arrow gives 20 + 20 + 40 + 4 = 84, with the
            // value box after the left arrow and the right arrow at the cell's end, where taps seek it.
            this.arrowWidth = this.leftArrow.getWidth();
            this.cellWidth = this.arrowWidth + this.arrowWidth + this.valueWidth + 4;
            this.valueX = this.arrowWidth;
            this.fontFaceCell = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
            this.fontSizeCell = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
            this.lineSpacingCell = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
        } catch (Exception e) {
        }


        // Background goes first so header, footer and rows draw over it.
        PageNumberPad.drawBackground(this.bufferGraphics, this.screenWidth, this.screenHeight);

        drawHeaderAndFooter();

        int rowY = this.topOffset;
        // Inset that centres a uiFontHeight-tall cell in a row, e.g. (40 - 20) / 2 = 10.
        int cellInset = (this.rowHeight - MainCanvas.uiFontHeight) / 2;

        // Row labels are right-anchored 5 px from the right edge, while the cells sit at marginX
        // on the left.
        int labelRight = this.screenWidth - 5;

        // Same colour the cell images use for their own background, so the cells blend into the
        // rows.
        this.bufferGraphics.setColor(16119801);
        this.bufferGraphics.fillRect(3, rowY, this.screenWidth - 6, this.screenHeight - 60);
        // Colour for the row separators drawn below.
        this.bufferGraphics.setColor(14213611);


        // drawHeaderAndFooter leaves the tint white, so it must be reset here before the row labels.
        MainCanvas.setTint(0);
        // Row 0 label, moved down by cellInset so it is centred like the cell.
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{148, 171, 164, 87}, rowY + cellInset, labelRight, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, 0);

        // Renders the value into the row's cell image only; paint places the cell each frame, so
        // nothing of it goes into buffer.
        drawFontFaceCell();
        rowY += this.rowHeight;
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{78, 164, 107, 78, 112, 166, 242, 152, 157, 159}, rowY + cellInset, labelRight, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, 0);

        drawFontSizeCell();
        // Separator at the boundary between rows 0 and 1, as rowY has already advanced; row 0 gets
        // none at its top.
        this.bufferGraphics.drawLine(40, rowY, this.screenWidth - 40, rowY); //bottom
        rowY += this.rowHeight;

        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{148, 79, 124, 157, 167, 37, 62, 242, 104, 133, 171, 130}, rowY + cellInset, labelRight, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, 0);


        drawLineSpacingCell();
        this.bufferGraphics.drawLine(40, rowY, this.screenWidth - 40, rowY); //bottom
        rowY += this.rowHeight;


    }

    /**
     * Cells are drawn over the buffer each frame at marginX, centred in their rows with the same
     * inset as the labels.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, 0);

        int rowY = this.topOffset;

        graphics.drawImage(this.fontFaceCell, this.marginX, rowY + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        rowY += this.rowHeight;
        graphics.drawImage(this.fontSizeCell, this.marginX, rowY + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        rowY += this.rowHeight;
        graphics.drawImage(this.lineSpacingCell, this.marginX, rowY + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        rowY += this.rowHeight;

        graphics.setColor(0x438DC0);
        // The outline spans marginX - 5 to screenWidth - marginX + 5 and is inset 1 px top and
        // bottom; on a 240 px wide screen that is x 5 to 235.
        graphics.drawRect(this.marginX - 5, this.topOffset + (this.selectedRow * this.rowHeight) + 1, this.screenWidth - this.marginX - this.marginX + 10, this.rowHeight - 2);
    }

    private void drawHeaderAndFooter() {

        // A failed image load skips any remaining image but not the footer.
        try {
            Image image = Image.createImage("/images/main/ts");
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the image's right edge sits at
            // screenWidth - 5.
            this.bufferGraphics.drawImage(image, this.screenWidth - 5, 1, 24);

            image = Image.createImage("/images/main/is");
            this.bufferGraphics.drawImage(image, 10, 3, 0);
        } catch (Exception e) {
        }

        // The white tint applies to both footer runs and stays set after this returns.
        MainCanvas.setTint(0xFFFFFF);

        int[] leftGlyphs = new int[]{88, 69, 64, 65, 107};

        // Footer runs sit in the bottom uiFontHeight band, one at x 12 and one at screenWidth -
        // 12.
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, leftGlyphs, this.screenHeight - MainCanvas.uiFontHeight, 12, (byte) 3, 0, this.screenWidth, this.screenHeight, 0, 0);

        int[] rightGlyphs = new int[]{156, 145, 171};

        PageNumberPad.drawIntGlyphs(this.bufferGraphics, rightGlyphs, this.screenHeight - MainCanvas.uiFontHeight, this.screenWidth - 12, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, 0);

    }


    /**
     * Drops the buffer and cell images so their memory can be reclaimed.
     */
    public final void dispose() {
        this.buffer = null;
        this.fontFaceCell = null;
        this.fontSizeCell = null;
        this.lineSpacingCell = null;
        this.uiFontSizeCell = null;

    }


    public final int getKeyAction(int keyCode) {
        switch (keyCode) {
            case -1:
                // Up from row 0 goes to row 2, and down from row 2 goes back to row 0.
                if (--this.selectedRow < 0)
                    this.selectedRow = this.rowCount - 1;
                break;
            case -2:
                if (++this.selectedRow > this.rowCount - 1)
                    this.selectedRow = 0;
                break;
            case -6:
            case -5:
                // Each setting is stored as a one-byte record under ids 1 to 4 and mirrored into
                // MainCanvas so readers see it without reloading.
                SettingsStore.saveRecord(1, new byte[]{this.textFontFace});
                MainCanvas.textFontFace = this.textFontFace;
                SettingsStore.saveRecord(2, new byte[]{this.textFontSize});
                MainCanvas.textFontSize = this.textFontSize;
                // Line spacing is saved from MainCanvas itself, since the spacing row edits it in
                // place.
                SettingsStore.saveRecord(3, new byte[]{MainCanvas.lineSpacing});
                SettingsStore.saveRecord(4, new byte[]{this.uiFontSize});
                MainCanvas.uiFontSize = this.uiFontSize;
                return -17;
            case -7:
                // Cancelling reloads the saved spacing over any in-place edits; the working copies
                // of the other settings are just dropped.
                MainCanvas.lineSpacing = SettingsStore.loadRecord(3);
                return -18;
            case -4:
                switch (this.selectedRow) {
                    case 0:
                        // Right steps the value forward and redraws only that row's cell, e.g.
                        // face 2 wraps to 0.
                        ++this.textFontFace;
                        if (this.textFontFace > 2)
                            this.textFontFace = 0;
                        drawFontFaceCell();
                        break;
                    case 1:
                        ++this.textFontSize;
                        if (this.textFontSize > 2)
                            this.textFontSize = 0;
                        drawFontSizeCell();
                        break;
                    case 2:
                        ++MainCanvas.lineSpacing;
                        // The spacing value clamps at +10 rather than wrapping like the other rows.
                        if (MainCanvas.lineSpacing > 10)
                            MainCanvas.lineSpacing = 10;
                        drawLineSpacingCell();
                        break;
                    case 3:
                        ++this.uiFontSize;
                        if (this.uiFontSize > 1)
                            this.uiFontSize = 0;
                        drawUiFontSizeCell();
                        break;
                }
                break;
            case -3:
                switch (this.selectedRow) {
                    case 0:
                        // Left steps backward, e.g. face 0 wraps to 2.
                        --this.textFontFace;
                        if (this.textFontFace < 0)
                            this.textFontFace = 2;
                        drawFontFaceCell();
                        break;
                    case 1:
                        --this.textFontSize;
                        if (this.textFontSize < 0)
                            this.textFontSize = 2;
                        drawFontSizeCell();
                        break;
                    case 2:
                        --MainCanvas.lineSpacing;
                        // Clamps at -10, giving the spacing value a range of -10..10.
                        if (MainCanvas.lineSpacing < -10)
                            MainCanvas.lineSpacing = -10;
                        drawLineSpacingCell();
                        break;
                    case 3:
                        --this.uiFontSize;
                        if (this.uiFontSize < 0)
                            this.uiFontSize = 1;
                        drawUiFontSizeCell();
                        break;
                }
                break;

        }
        // Moves, edits and unknown keys all return -1.
        return -1;

    }

    /**
     * Presses do nothing; taps are handled on release.
     */
    public final void pointerPressed(int x, int y) {
    }


    public final int pointerReleased(int x, int y) {
        // Taps in the top and bottom uiFontHeight bands are ignored.
        if (y > MainCanvas.uiFontHeight && y < this.screenHeight - MainCanvas.uiFontHeight) {
            // Row from y: with topOffset 35 and rowHeight 40, y 100 gives 65 / 40 = 1.
            int selection = (y - this.topOffset) / this.rowHeight;

            if (selection <= this.rowCount - 1) {
                this.selectedRow = selection;
                // The tap zones reach 2 or 3 px past each arrow: with marginX 10, arrowWidth 20
                // and cellWidth 84, the left zone is x 8 to 31 and returns -3, and the right zone
                // is x 72 to 95 and returns -4, the codes getKeyAction uses to step values. Other
                // taps only select the row and return 0.
                if (x < this.marginX + this.arrowWidth + 2 && x >= this.marginX - 2)
                    return -3;
                else if (x > this.marginX + this.cellWidth - this.arrowWidth - 3 && x < this.marginX + this.cellWidth + 2)
                    return -4;
            }
        }
        return 0;
    }

    /**
     * Renders the row 0 cell: background, left arrow, a 40-wide value box at valueX + 2, right
     * arrow at valueX + 44, then fontFaceNames[textFontFace].
     */
    private void drawFontFaceCell() {
        Graphics gfx = this.fontFaceCell.getGraphics();

        gfx.setColor(16119801);
        gfx.fillRect(0, 0, this.cellWidth, fontFaceCell.getHeight());
        // Arrows are centred vertically in the cell, e.g. offset 2 for a 24 px font.
        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        gfx.setColor(16317434);
        gfx.fillRect(valueX + 2, 0, valueWidth, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        // drawRect covers width + 1 pixels, so 39 and uiFontHeight - 1 outline exactly the 40 px
        // box.
        gfx.drawRect(valueX + 2, 0, 39, MainCanvas.uiFontHeight - 1);

        // The right arrow follows a 2 px gap, the 40 px box and another 2 px gap.
        gfx.drawImage(this.rightArrow, valueX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);


        // The value glyphs are laid over the whole cell width after the frame is drawn.
        PageNumberPad.drawByteGlyphs(gfx, this.fontFaceNames[this.textFontFace], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }


    /**
     * Same frame as the font face cell, showing fontSizeNames[textFontSize].
     */
    private void drawFontSizeCell() {
        Graphics gfx = fontSizeCell.getGraphics();


        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, fontSizeCell.getHeight());

        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);
        gfx.setColor(16317434);
        gfx.fillRect(valueX + 2, 0, valueWidth, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(valueX + 2, 0, 39, MainCanvas.uiFontHeight - 1);
        gfx.drawImage(this.rightArrow, valueX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        PageNumberPad.drawIntGlyphs(gfx, this.fontSizeNames[this.textFontSize], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }


    /**
     * Same frame, showing MainCanvas.lineSpacing as signed decimal text, e.g. -3.
     */
    private void drawLineSpacingCell() {
        Graphics gfx = lineSpacingCell.getGraphics();


        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, lineSpacingCell.getHeight());


        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);
        gfx.setColor(16317434);
        gfx.fillRect(valueX + 2, 0, valueWidth, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(valueX + 2, 0, 39, MainCanvas.uiFontHeight - 1);

        gfx.drawImage(this.rightArrow, valueX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        PageNumberPad.drawText(gfx, String.valueOf(MainCanvas.lineSpacing), 0, 0, this.cellWidth, MainCanvas.uiFontHeight, 2);
    }

    /**
     * Same frame in uiFontSizeCell, showing uiFontSizeNames[uiFontSize].
     */
    private void drawUiFontSizeCell() {
        Graphics gfx = this.uiFontSizeCell.getGraphics();

        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, this.uiFontSizeCell.getHeight());


        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        gfx.setColor(16317434);
        gfx.fillRect(valueX + 2, 0, valueWidth, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(valueX + 2, 0, 39, MainCanvas.uiFontHeight - 1);
        gfx.drawImage(this.rightArrow, valueX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);


        PageNumberPad.drawByteGlyphs(gfx, this.uiFontSizeNames[this.uiFontSize], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }

}
