/*
 * Our own stand-in for MicroEmulator's class of the same name, so that drawRGB blends by alpha and
 * honours translate and clip as a phone does (the library's sets the pixels straight into the opaque
 * target image). It shadows the jar's class because the project's classes come first on the class
 * path. Everything else is handed to the AWT Graphics2D, whose translation and clip follow the MIDP ones.
 */
package org.microemu.device.j2se;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.DisplayGraphics;
import org.microemu.device.MutableImage;

public class J2SEDisplayGraphics extends Graphics implements DisplayGraphics {

    private final Graphics2D g;
    private final MutableImage image;
    private int color;
    private Font font = Font.getDefaultFont();

    public J2SEDisplayGraphics(Graphics2D g, MutableImage image) {
        this.g = g;
        this.image = image;
        g.setColor(Color.BLACK);
    }

    public MutableImage getImage() {
        return image;
    }

    public Graphics2D getGraphics() {
        return g;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int rgb) {
        color = rgb & 0xffffff;
        g.setColor(new Color(color));
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f == null ? Font.getDefaultFont() : f;
    }

    public void translate(int x, int y) {
        super.translate(x, y);
        g.translate(x, y);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public int getClipX() {
        return g.getClipBounds().x;
    }

    public int getClipY() {
        return g.getClipBounds().y;
    }

    public int getClipWidth() {
        return g.getClipBounds().width;
    }

    public int getClipHeight() {
        return g.getClipBounds().height;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public void drawArc(int x, int y, int w, int h, int start, int angle) {
        g.drawArc(x, y, w, h, start, angle);
    }

    public void fillArc(int x, int y, int w, int h, int start, int angle) {
        g.fillArc(x, y, w, h, start, angle);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    public void drawString(String s, int x, int y, int anchor) {
        J2SEFontManager fm = (J2SEFontManager) DeviceFactory.getDevice().getFontManager();
        g.setFont(((J2SEFont) fm.getFont(font)).getFont());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, fm.getAntialiasing()
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        int base = font.getBaselinePosition();
        // The anchor is not checked here, whereas MIDP's Graphics throws IllegalArgumentException
        // for an invalid anchor.
        int top = (anchor & BASELINE) != 0 ? y - base : top(y, font.getHeight(), anchor);
        g.drawString(s, left(x, font.stringWidth(s), anchor), top + base);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /** transform is one of Sprite's TRANS_* codes; bit 4 marks those that swap width and height. */
    public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int xd, int yd, int anchor) {
        int dw = (transform & 4) != 0 ? h : w;
        int dh = (transform & 4) != 0 ? w : h;
        AffineTransform t;
        switch (transform) {
        case 1: t = new AffineTransform(1, 0, 0, -1, 0, h); break; // TRANS_MIRROR_ROT180
        case 2: t = new AffineTransform(-1, 0, 0, 1, w, 0); break; // TRANS_MIRROR
        case 3: t = new AffineTransform(-1, 0, 0, -1, w, h); break; // TRANS_ROT180
        case 4: t = new AffineTransform(0, 1, 1, 0, 0, 0); break; // TRANS_MIRROR_ROT270
        case 5: t = new AffineTransform(0, 1, -1, 0, h, 0); break; // TRANS_ROT90
        case 6: t = new AffineTransform(0, -1, 1, 0, 0, w); break; // TRANS_ROT270
        case 7: t = new AffineTransform(0, -1, -1, 0, h, w); break; // TRANS_MIRROR_ROT90
        // Any transform other than 1..7 is drawn untransformed, whereas MIDP throws
        // IllegalArgumentException for an invalid transform. MIDP also throws when the region
        // exceeds the source image, and this stub has no such check.
        default: t = new AffineTransform(); // TRANS_NONE
        }
        AffineTransform saved = g.getTransform();
        g.translate(left(xd, dw, anchor), top(yd, dh, anchor));
        g.transform(t);
        java.awt.Image awt = src instanceof J2SEMutableImage
                ? ((J2SEMutableImage) src).getImage() : ((J2SEImmutableImage) src).getImage();
        g.drawImage(awt, 0, 0, w, h, xs, ys, xs + w, ys + h, null);
        g.setTransform(saved);
    }

    /** Alpha is blended when processAlpha is set and ignored (opaque) otherwise, as on a phone. */
    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage img = new BufferedImage(w, h, processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, offset, scanlength);
        g.drawImage(img, x, y, null);
    }

    public void copyArea(int xs, int ys, int w, int h, int xd, int yd, int anchor) {
        g.copyArea(xs, ys, w, h, left(xd, w, anchor) - xs, top(yd, h, anchor) - ys);
    }

    private static int left(int x, int w, int anchor) {
        return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
    }
}
