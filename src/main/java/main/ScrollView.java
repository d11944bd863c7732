/*
 * Shows one tall image in a framed strip that scrolls vertically, by keys in 30-pixel steps or by
 * dragging. The constructor paints the frame, title, icon, button images and a label into an
 * offscreen buffer once. After that, redrawContent repaints only the content strip and its
 * scrollbar, and paint just copies the buffer. scrollY is the screen y of the image top; it starts
 * at topY and decreases as the view scrolls down.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollView extends SettingsStore {

    private Image contentImage = null, buffer = null;
    private Graphics bufferGraphics = null;
    private int width, height;
    /**
     * topY is the top of the content strip and the largest value scrollY may take.
     */
    private int topY = MainCanvas.headerHeight;
    private int scrollY = MainCanvas.headerHeight;
    /**
     * True while redrawContent runs; pointerDragged skips its redraw during that time.
     */
    private boolean redrawing = false;
    private int contentHeight = 0;
    private int lastY;

    public ScrollView(int width, int height) {
        this.width = width;
        this.height = height;
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        try {
            contentImage = Image.createImage("/images/h2");
        } catch (Exception ex) {
        }
        contentHeight = contentImage.getHeight();

        PageNumberPad.drawBackground(bufferGraphics, this.width, this.height);
        try {
            Image titleImage = Image.createImage("/images/main/th");
            bufferGraphics.drawImage(titleImage, this.width - titleImage.getWidth() - 5, 5, 0);
            Image icon = Image.createImage("/images/main/ih2");
            bufferGraphics.drawImage(icon, 12, 4, 0);
            bufferGraphics.drawImage(MainCanvas.buttonImage, 3, this.height - 23, 0);
            bufferGraphics.drawImage(MainCanvas.buttonImage, this.width - 70, this.height - 23, 0);
        } catch (Exception ex) {
        }
        int[] backLabel = {82, 79, 112, 60, 121, 87};
        PageNumberPad.drawIntGlyphs(bufferGraphics, backLabel, this.height - MainCanvas.uiFontHeight, this.width - 1, (byte) 3, 1, this.width, this.height,0,0);

        redrawContent();

    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    public int getKeyAction(int keyCode) {
        switch (keyCode) {
            case -1: //yukarı tuş
            {
                // Each step adds 30 and then clamps to topY, so from topY - 10 one press lands
                // exactly on topY.
                if (scrollY < topY) {
                    scrollY += 30;
                }
                if (scrollY > topY) {
                    scrollY = topY;
                }
                redrawContent();
                break;
            }
            case -2: {
                // Scrolling stops once the content bottom would pass height - 30; the second check
                // snaps it to exactly there, or to topY for content shorter than the view.
                if (scrollY + contentHeight > height - 30) {
                    scrollY -= 30;
                }
                if ((scrollY + contentHeight) < (height - 30)) {
                    scrollY = Math.min(topY, (height - 30) - contentHeight);
                }

                redrawContent();
                break;
            }
            case -7: {
                return -2;
            }
        }
        return -1;
    }

    /**
     * Clears the strip from topY to 25 pixels above the bottom and draws the image slice that
     * starts topY - scrollY rows down, right-aligned 6 pixels from the edge. The slice is height -
     * 60 tall, shortened at the image end: with height 320, topY 40 and scrollY -60 it starts at
     * 100 and is 260 tall, or 200 tall for a 300-pixel image.
     */
    private void redrawContent() {
        redrawing = true;
        bufferGraphics.clipRect(3, topY, width - 6, height - topY - 25);
        bufferGraphics.setColor(0xf5f7f9);
        bufferGraphics.fillRect(3, topY, width - 6, height - topY - 25);
        int regionHeight = height - 60;
        if (((topY - scrollY) + (height - 60)) > contentImage.getHeight()) {
            regionHeight = contentImage.getHeight() - (topY - scrollY);

        }
        bufferGraphics.drawRegion(contentImage, 0, topY - scrollY, contentImage.getWidth(), regionHeight, 0, width - 6 - contentImage.getWidth(), topY, 0);
        bufferGraphics.setClip(0, 0, width, height);

        // The scrollbar shows only when the image is taller than height - 60. The thumb is (height
        // - 60) squared divided by the image height, for example 260 * 260 / 520 = 130, and its
        // top moves down in proportion to topY - scrollY.
        if (contentHeight > height - 60) {
            bufferGraphics.setColor(0x6E5B41);
            int thumbHeight = (((height - 60) * (height - 60)) / contentImage.getHeight());
            bufferGraphics.fillRect(4, topY + ((topY - scrollY) * (height - topY - 30)) / contentHeight, 2, thumbHeight);
        }

        redrawing = false;
    }

    public void dispose() {
    }

    public void pointerPressed(int x, int y) {
        lastY = y;
        if (y > 30) {

        }

    }

    public int pointerReleased(int x, int y) {
        return -100;
    }

    /**
     * scrollY moves by the pointer delta since the last press or drag. Values at or above topY
     * snap to topY, and a value that would lift the image bottom above height - 30 is clamped to
     * that limit. The redraw happens only when the value changed and no redraw is running, but
     * lastY always advances.
     */
    public void pointerDragged(int x, int y) {
        int dif = y - lastY;
        int newScrollY = dif + scrollY;
        if (newScrollY < topY) {
            if ((newScrollY + contentHeight) < (height - 30)) {
                newScrollY = Math.min(topY, (height - 30) - contentHeight);
            }
        } else {
            newScrollY = topY;
        }
        if (newScrollY != scrollY && !redrawing) {
            scrollY = newScrollY;
            redrawContent();
        }
        lastY = y;
    }

}
