package main;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings screen whose rows each pick a value with left and right arrows. The labels sit on a
 * pre-rendered background buffer, and each value is drawn into its own cell image so that a change
 * redraws only that cell.
 */
public final class OptionsScreen extends SettingsStore {

    private int screenHeight = 0;

    private int screenWidth = 0;

    private Image buffer = null;

    private Graphics bufferGraphics = null;

    private Image cellImageOne;

    private Image cellImageTwo;

    private Image cellImageThree;

    private Image cellImageFour;

    private int rowHeight = 40;

    private int cellWidth = 65;

    private int selectedRow = 0;

    private byte[][] fontData;

    private int[][] styleNames = new int[][]{{110, 64, 113}, {160, 89, 171, 116, 131}, {106, 110, 120, 87}};

    private byte[][] modeNames = new byte[][]{{56, ((byte) 171), 50, 55}, {82, 113, 110, 58}};

    private byte fontIndex;

    private byte styleIndex;

    private byte modeIndex;

    private int rowCount = 3;

    private Image leftArrow = null;

    private Image rightArrow = null;

    private int labelX = 10;

    private int arrowSize = 20;

    private int marginX = 10;

    private int buttonWidth = 40;

    private int arrowWidth = 0;

    private int topOffset = MainCanvas.headerHeight + 5;


    /**
     * fontIndex, styleIndex and modeIndex are working copies that are written back to MainCanvas only
     * on -5/-6. MainCanvas.lineSpacing is edited in place by the size row and read back on -7.
     */
    public OptionsScreen(int width, int height) {

        this.screenWidth = width;
        this.screenHeight = height;
        this.fontIndex = MainCanvas.textFontFace;
        this.styleIndex = MainCanvas.textFontSize;
        this.modeIndex = MainCanvas.uiFontSize;

        int i;

        this.fontData = new byte[3][];

        InputStream stream = null;
        try {


            // The resource holds three entries, each a count byte followed by that many bytes,
            // read in order into fontData[0..2]. If the stream is missing or ends early, the
            // exception is swallowed and the remaining entries stay null.
            stream = getClass().getResourceAsStream("/fonts/1/fi");
            byte[] first = new byte[stream.read()];
            for (i = 0; i < first.length; ++i)
                first[i] = (byte) stream.read();
            this.fontData[0] = first;
            byte[] second = new byte[stream.read()];
            for (i = 0; i < second.length; ++i)
                second[i] = (byte) stream.read();
            this.fontData[1] = second;
            byte[] third = new byte[stream.read()];
            for (i = 0; i < third.length; ++i)
                third[i] = (byte) stream.read();
            this.fontData[2] = third;


        } catch (Exception e) {
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }


        }

        // A failed load skips every later line of this block, leaving those fields null.
        try {
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.leftArrow = Image.createImage("/images/main/al");
            this.rightArrow = Image.createImage("/images/main/ar");
            // The cells take the arrows' width: a 20 px arrow gives 20 + 20 + 40 + 4 = 84, with the
            // value box after the left arrow and the right arrow at the cell's end, where taps seek it.
            this.arrowWidth = this.leftArrow.getWidth();
            this.cellWidth = this.arrowWidth + this.arrowWidth + this.buttonWidth + 4;
            this.labelX = this.arrowWidth;
            this.cellImageOne = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
            this.cellImageTwo = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
            this.cellImageThree = Image.createImage(this.cellWidth, MainCanvas.uiFontHeight);
        } catch (Exception e) {
        }


        // Draw order matters: background, then header and footer, then the panel, then the row
        // labels, each overlaying the previous.
        PageNumberPad.drawBackground(this.bufferGraphics, this.screenWidth, this.screenHeight);

        hasSettingsStore();

        int i1 = this.topOffset;
        // Inset that centres a fontHeightA-tall cell in a row, e.g. (40 - 20) / 2 = 10.
        int i2 = (this.rowHeight - MainCanvas.uiFontHeight) / 2;

        int i3 = this.screenWidth - 5;

        this.bufferGraphics.setColor(16119801);
        this.bufferGraphics.fillRect(3, i1, this.screenWidth - 6, this.screenHeight - 60);
        this.bufferGraphics.setColor(14213611);


        // hasSettingsStore leaves the tint white, so it must be reset here before the row labels.
        MainCanvas.setTint(0);
        int pos = 0;
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{148, 171, 164, 87}, i1 + i2, i3, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, pos);

        // Renders the row 0 cell image; paint only blits it.
        createSettingsStore();
        i1 += this.rowHeight;
        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{78, 164, 107, 78, 112, 166, 242, 152, 157, 159}, i1 + i2, i3, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, pos);

        drawStyleCell();
        // Separator drawn along the top edge of this row.
        this.bufferGraphics.drawLine(40, i1, this.screenWidth - 40, i1); //bottom
        i1 += this.rowHeight;

        PageNumberPad.drawIntGlyphs(this.bufferGraphics, new int[]{148, 79, 124, 157, 167, 37, 62, 242, 104, 133, 171, 130}, i1 + i2, i3, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, pos);


        drawSizeCell();
        this.bufferGraphics.drawLine(40, i1, this.screenWidth - 40, i1); //bottom
        i1 += this.rowHeight;


    }

    /**
     * Composes the static buffer, then the three cell images at marginX, then the highlight around
     * selectedRow.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, 0);

        int x = this.topOffset;

        graphics.drawImage(this.cellImageOne, this.marginX, x + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        x += this.rowHeight;
        graphics.drawImage(this.cellImageTwo, this.marginX, x + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        x += this.rowHeight;
        graphics.drawImage(this.cellImageThree, this.marginX, x + (this.rowHeight - MainCanvas.uiFontHeight) / 2, 0);
        x += this.rowHeight;

        graphics.setColor(0x438DC0);
        // Spans marginX - 5 to screenWidth - marginX + 5 and is inset 1 px at the top and bottom
        // of the row.
        graphics.drawRect(this.marginX - 5, this.topOffset + (this.selectedRow * this.rowHeight) + 1, this.screenWidth - this.marginX - this.marginX + 10, this.rowHeight - 2);
    }

    /**
     * Draws the header images and both footer labels, and leaves the tint white.
     */
    private void hasSettingsStore() {

        try {
            Image image = Image.createImage("/images/main/ts");
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the image hangs from the right edge.
            this.bufferGraphics.drawImage(image, this.screenWidth - 5, 1, 24);

            image = Image.createImage("/images/main/is");
            this.bufferGraphics.drawImage(image, 10, 3, 0);
        } catch (Exception e) {
        }

        MainCanvas.setTint(0xFFFFFF);

        int[] leftGlyphs = new int[]{88, 69, 64, 65, 107};

        PageNumberPad.drawIntGlyphs(this.bufferGraphics, leftGlyphs, this.screenHeight - MainCanvas.uiFontHeight, 12, (byte) 3, 0, this.screenWidth, this.screenHeight, 0, 0);

        int[] rightGlyphs = new int[]{156, 145, 171};

        PageNumberPad.drawIntGlyphs(this.bufferGraphics, rightGlyphs, this.screenHeight - MainCanvas.uiFontHeight, this.screenWidth - 12, (byte) 3, 1, this.screenWidth, this.screenHeight, 0, 0);

    }


    /**
     * Drops the image references; nothing may be drawn after this.
     */
    public final void dispose() {
        this.buffer = null;
        this.cellImageOne = null;
        this.cellImageTwo = null;
        this.cellImageThree = null;
        this.cellImageFour = null;

    }


    /**
     * Returns -17 after saving, -18 on cancel and -1 otherwise. The up and down keys wrap
     * selectedRow within 0..rowCount-1.
     */
    public final int getKeyAction(int keyCode) {
        switch (keyCode) {
            case -1:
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
                SettingsStore.saveRecord(1, new byte[]{this.fontIndex});
                MainCanvas.textFontFace = this.fontIndex;
                SettingsStore.saveRecord(2, new byte[]{this.styleIndex});
                MainCanvas.textFontSize = this.styleIndex;
                SettingsStore.saveRecord(3, new byte[]{MainCanvas.lineSpacing});
                SettingsStore.saveRecord(4, new byte[]{this.modeIndex});
                MainCanvas.uiFontSize = this.modeIndex;
                return -17;
            case -7:
                MainCanvas.lineSpacing = SettingsStore.loadRecord(3);
                return -18;
            case -4:
                switch (this.selectedRow) {
                    case 0:
                        ++this.fontIndex;
                        if (this.fontIndex > 2)
                            this.fontIndex = 0;
                        createSettingsStore();
                        break;
                    case 1:
                        ++this.styleIndex;
                        if (this.styleIndex > 2)
                            this.styleIndex = 0;
                        drawStyleCell();
                        break;
                    case 2:
                        ++MainCanvas.lineSpacing;
                        // The size value clamps at +10 rather than wrapping like the other rows.
                        if (MainCanvas.lineSpacing > 10)
                            MainCanvas.lineSpacing = 10;
                        drawSizeCell();
                        break;
                    case 3:
                        ++this.modeIndex;
                        if (this.modeIndex > 1)
                            this.modeIndex = 0;
                        drawModeCell();
                        break;
                }
                break;
            case -3:
                switch (this.selectedRow) {
                    case 0:
                        --this.fontIndex;
                        if (this.fontIndex < 0)
                            this.fontIndex = 2;
                        createSettingsStore();
                        break;
                    case 1:
                        --this.styleIndex;
                        if (this.styleIndex < 0)
                            this.styleIndex = (byte) 2;
                        drawStyleCell();
                        break;
                    case 2:
                        --MainCanvas.lineSpacing;
                        // Clamps at -10, giving the size value a range of -10..10.
                        if (MainCanvas.lineSpacing < -10)
                            MainCanvas.lineSpacing = -10;
                        drawSizeCell();
                        break;
                    case 3:
                        --this.modeIndex;
                        if (this.modeIndex < 0)
                            this.modeIndex = 1;
                        drawModeCell();
                        break;
                }
                break;

        }
        return -1;

    }

    public final void pointerPressed(int x, int y) {
    }


    /**
     * Maps a tap to a row and returns the same code as the matching arrow key: -3 for left, -4 for
     * right, otherwise 0. Only taps between the header and footer bands count.
     */
    public final int pointerReleased(int x, int y) {
        if (y > MainCanvas.uiFontHeight && y < this.screenHeight - MainCanvas.uiFontHeight) {
            // With rowHeight 40, y = topOffset + 85 selects row 2.
            int selection = (y - this.topOffset) / this.rowHeight;

            if (selection <= this.rowCount - 1) {
                this.selectedRow = selection;
                if (x < this.marginX + this.arrowWidth + 2 && x >= this.marginX - 2)
                    return -3;
                else if (x > this.marginX + this.cellWidth - this.arrowWidth - 3 && x < this.marginX + this.cellWidth + 2)
                    return -4;
            }
        }
        return 0;
    }

    /**
     * Renders the row 0 cell: background, left arrow, a 40-wide value box at labelX + 2, right
     * arrow at labelX + 44, then fontData[fontIndex].
     */
    private void createSettingsStore() {
        Graphics gfx = this.cellImageOne.getGraphics();

        gfx.setColor(16119801);
        gfx.fillRect(0, 0, this.cellWidth, cellImageOne.getHeight());
        // Centres the arrow vertically, e.g. (30 - 20) / 2 = 5.
        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        gfx.setColor(16317434);
        gfx.fillRect(labelX + 2, 0, 40, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        // Width 39 and height - 1, because drawRect covers width + 1 by height + 1 pixels and must
        // stay inside the 40-wide fill.
        gfx.drawRect(labelX + 2, 0, 39, MainCanvas.uiFontHeight - 1);

        gfx.drawImage(this.rightArrow, labelX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);


        PageNumberPad.drawByteGlyphs(gfx, this.fontData[this.fontIndex], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }


    private void drawStyleCell() {
        Graphics gfx = cellImageTwo.getGraphics();


        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, cellImageTwo.getHeight());

        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);
        gfx.setColor(16317434);
        gfx.fillRect(labelX + 2, 0, 40, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(labelX + 2, 0, 39, MainCanvas.uiFontHeight - 1);
        gfx.drawImage(this.rightArrow, labelX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        PageNumberPad.drawIntGlyphs(gfx, this.styleNames[this.styleIndex], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }


    private void drawSizeCell() {
        Graphics gfx = cellImageThree.getGraphics();


        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, cellImageThree.getHeight());


        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);
        gfx.setColor(16317434);
        gfx.fillRect(labelX + 2, 0, 40, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(labelX + 2, 0, 39, MainCanvas.uiFontHeight - 1);

        gfx.drawImage(this.rightArrow, labelX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        // Shows the signed number as text, e.g. "-3".
        PageNumberPad.drawText(gfx, String.valueOf(MainCanvas.lineSpacing), 0, 0, this.cellWidth, MainCanvas.uiFontHeight, 2);
    }

    private void drawModeCell() {
        Graphics gfx = this.cellImageFour.getGraphics();

        gfx.setColor(16119801);
        gfx.fillRect(0, 0, cellWidth, this.cellImageFour.getHeight());


        gfx.drawImage(this.leftArrow, 0, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);

        gfx.setColor(16317434);
        gfx.fillRect(labelX + 2, 0, 40, MainCanvas.uiFontHeight);
        gfx.setColor(0x9FB7A7);
        gfx.drawRect(labelX + 2, 0, 39, MainCanvas.uiFontHeight - 1);
        gfx.drawImage(this.rightArrow, labelX + 44, (MainCanvas.uiFontHeight - this.arrowSize) / 2, 0);


        PageNumberPad.drawByteGlyphs(gfx, this.modeNames[this.modeIndex], 0, 0, (byte) 3, 2, this.cellWidth, MainCanvas.uiFontHeight, 0, 0);
    }

}
