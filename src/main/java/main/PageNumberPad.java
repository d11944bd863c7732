/*
 * Draws a numeric page-entry pad and bitmap-font text, and keeps per-page bookmarks as bit sets in
 * a record store. The static drawing helpers render glyphs from MainCanvas.uiFont, where a glyph's
 * width is its pixel array length divided by uiFontHeight. A pad instance draws its prompt into an
 * off-screen buffer once, in the constructor, and paint copies that buffer to the screen each
 * time. handleKey and the pointer handlers build the typed page number one digit at a time, and
 * refuse any digit that would push it past maxPage. The bookmark methods open the "bookmarks"
 * store, creating it first when it is absent, and hold MainCanvas.inputEnabled false while the
 * store is open.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PageNumberPad {


	/**
	 * Upper limit for input. A digit that would make input larger than this is dropped.
	 */
	private int maxPage = 0;
	/**
	 * The page number being typed. It starts at 0, and handleKey returns it on confirm only when
	 * it is above 0.
	 */
	private int input = 0;
	
	/**
	 * Screen size given to the constructor. Every screen layout in paint and the pointer handlers
	 * uses it.
	 */
	int width = 0, height = 0;

	/**
	 * Holds the prompt drawn by the constructor. It is 160 pixels wide, and bufferY is its top
	 * edge on screen, which paint recomputes.
	 */
	Image buffer = null;
	Graphics bufferGraphics;
	int bufferY = 0;
	
	/**
	 * When true, paint draws the 3-by-4 number grid in the bottom 123 pixels and moves the buffer
	 * above it. Tapping cell 9 clears it.
	 */
	public boolean panelVisible = false;
	/**
	 * Index of the grid cell under the pointer, numbered row * 3 + column. paint highlights it
	 * unless it is -1.
	 */
	public int selectedCell = -1;

	
	/**
	 * Turns a raw key code into the numbering handleKey expects. The characters '0' to '9', '#'
	 * and '*' come back as their own character codes. The device keys held in MainCanvas map to
	 * fixed negative codes, and raw -50 maps to -207. Game actions map to UP -1, DOWN -2, LEFT -3,
	 * RIGHT -4 and FIRE -5. Any other code gives 254.
	 */
	public static int mapKeyCode (int keyCode) {
		switch (keyCode) {
			case '0': return 48;
			case '1': return 49;
			case '2': return 50;
			case '3': return 51;
			case '4': return 52;
			case '5': return 53;
			case '6': return 54;
			case '7': return 55;
			case '8': return 56;
			case '9': return 57;
			case '#': return 35;
			case '*': return 42;	
		}
		// These checks run after the character switch. If a MainCanvas key has the same code as a
		// digit, '#' or '*', it therefore maps as that character.
		if (keyCode == MainCanvas.leftSoftKey) return -6;
		if (keyCode == MainCanvas.rightSoftKey) return -7;
		if (keyCode == MainCanvas.clearKey) return -8;
		if (keyCode == MainCanvas.backKey) return -205;
		if (keyCode == MainCanvas.optionKey) return -203;
		if (keyCode == -50) return -207;
		int gameAction;
		// getGameAction throws IllegalArgumentException for a code that is not a valid key, and
		// that case also returns 254.
		try {
			gameAction = MainCanvas.getInstance().getGameAction(keyCode);
			if (gameAction == Canvas.UP) return -1;
			if (gameAction == Canvas.LEFT) return -3;
			if (gameAction == Canvas.DOWN) return -2;
			if (gameAction == Canvas.RIGHT) return -4;
			if (gameAction == Canvas.FIRE) return -5;
		}
		catch (IllegalArgumentException e) {
			return 254;
		}
		return 254;
	}


	
	
	/**
	 * Draws unsigned byte glyph codes and returns the final pen x. With align 0, x is the left
	 * edge: the array is walked backwards and the pen moves right. Any other align treats posX as
	 * the right edge: the array is walked forwards and the pen moves left before each glyph. Each
	 * glyph is clipped to its own cell, and the clip is then reset to 0,0,maxX,maxY.
	 */
	public static int drawByteGlyphs (Graphics g, byte[] chars, int posY, int posX, byte gap, int align, int maxX, int maxY, int minX, int minY) {
		int charHeight = MainCanvas.uiFontHeight;
		if (align == 0) {
			for (int index = (chars.length - 1); index >= 0; index -= 1) {
				int c;
				// Code 242 draws nothing and moves the pen by gap.
				if ((c = (chars[index] & 0xFF)) == 242) {
					posX += gap;
					continue;
				}
				if (c > 243) continue;
				int charWidth = MainCanvas.uiFont[c].length / charHeight;
				if (posX <= maxX){
					g.clipRect(posX, posY, charWidth, charHeight);
					g.drawRGB(MainCanvas.uiFont[c], 0, charWidth, posX, posY, charWidth, charHeight, true);
					g.setClip(0, 0, maxX, maxY);
					// Codes above 173 are drawn but do not move the pen, so the next glyph is
					// drawn at the same x.
					if (c <= 173) posX += charWidth;
					// Drawing stops once the pen reaches x 0 or goes left of it.
					if (posX <= 0) return posX;
				}	
			}
		}
		else {
			if (align == 2 || align == 3) {
				int sumWidth = 0;
				for (int index = 0; index < chars.length; index += 1) {
					int c;
					// Measuring counts 242 as 3 pixels whatever gap is, and counts every other
					// code at its full glyph width.
					if ((c = (chars[index] & 0xFF)) == 242) sumWidth += 3;
					else sumWidth += (MainCanvas.uiFont[c].length / charHeight);
				}
				// align 2 centres the text in 0..maxX. For example, maxX 160 and sumWidth 40 give
				// a right edge of 100, so the text spans 60..100. align 3 centres the text on the
				// posX passed in.
				if (align == 2) posX = (maxX + sumWidth) / 2;
				else posX += (sumWidth / 2);
			}
			for (int index = 0; index < chars.length; index += 1) {
				int c;
				if ((c = (chars[index] & 0xFF)) == 242) {
					posX -= gap;
					continue;
				}
				// In this branch, code 241 also moves the pen by gap without drawing.
				if (c == 241) {
					posX -= gap;
					continue;
				}
				// codes above 243 take the following byte as well
				if (c > 243) {
					index++;
					continue;
				}
				int charWidth = MainCanvas.uiFont[c].length / charHeight;
				// Here the pen moves before drawing. A code above 173 therefore lands on the glyph
				// drawn just before it.
				if (c <= 173) posX -= charWidth;
				if (posX <= maxX) {
					g.clipRect(posX, posY, charWidth, charHeight);
					g.drawRGB(MainCanvas.uiFont[c], 0, charWidth, posX, posY, charWidth, charHeight, true);
					g.setClip(0, 0, maxX, maxY);
					if (posX <= 0) return posX;
				}
			}
		}
		return posX;
	}

	
	/**
	 * Same layout as drawByteGlyphs, but for int codes. It has three differences: it stops early
	 * at minX instead of 0, it skips codes above 243 one at a time, and it has no 241 case.
	 */
	public static int drawIntGlyphs (Graphics g, int[] chars, int posY, int posX, byte gap, int align, int maxX, int maxY, int minX, int minY) {
		int charHeight = MainCanvas.uiFontHeight;
		if (align == 0) {
			for (int index = (chars.length - 1); index >= 0; index -= 1) {
				if (chars[index] == 242) {
					posX += gap;
					continue;
				}
				if (chars[index] > 243) continue;
				int charWidth = MainCanvas.uiFont[chars[index]].length / charHeight;
				if (posX <= maxX) {
					g.clipRect(posX, posY, charWidth, charHeight);
					g.drawRGB(MainCanvas.uiFont[chars[index]], 0, charWidth, posX, posY, charWidth, charHeight, true);
					g.setClip(0, 0, maxX, maxY);
					if (chars[index] <= 173) posX += charWidth;
					if (posX <= minX) return posX;
				}
			}
		}
		else {
			if (align == 2 || align == 3) {
				int sumWidth = 0;
				for (int index = 0; index < chars.length; index += 1) {
					if (chars[index] == 242) sumWidth += 3;
					else sumWidth += (MainCanvas.uiFont[chars[index]].length / charHeight);
				}
				if (align == 2) posX = (maxX + sumWidth) / 2;
				else posX += (sumWidth / 2);
			}
			for (int index = 0; index < chars.length; index += 1) {
				if (chars[index] == 242) {
					posX -= gap;
					continue;
				}
				if (chars[index] > 243) {
					continue;
				}
				int charWidth = MainCanvas.uiFont[chars[index]].length / charHeight;
				if (chars[index] <= 173) posX -= charWidth;
				if (posX <= maxX) {
					g.clipRect(posX, posY, charWidth, charHeight);
					g.drawRGB(MainCanvas.uiFont[chars[index]], 0, charWidth, posX, posY, charWidth, charHeight, true);
					g.setClip(0, 0, maxX, maxY);
					if (posX <= minX) return posX;
				}
			}
		}
		return posX;
	}

	
	/**
	 * Same layout as drawByteGlyphs, but with no clipping and a fixed 2-pixel step for code 242.
	 * align 2 sets x to half the measured width, measured from 0. Returns the final pen x, which
	 * for right-anchored text is its left edge.
	 */
	public static int drawGlyphRow (Graphics g, byte chars[], int y, int x, int align) {
		int charHeight = MainCanvas.uiFontHeight;
		if (align == 0) {
			for (int index = (chars.length - 1); index >= 0; index -= 1) {
				int c;
				if ((c = (chars[index] & 0xFF)) == 242) {
					x += 2;
					continue;
				}
				if (c > 243) continue;
				int width = MainCanvas.uiFont[c].length / charHeight;
				g.drawRGB(MainCanvas.uiFont[c], 0, width, x, y, width, charHeight, true);
				if (c <= 173) x += width;
			}
		}
		else {
			if (align == 2 || align == 3) {
				int sumWidth = 0;
				for (int index = 0; index < chars.length; index += 1) {
					int c;
					if ((c = (chars[index] & 0xFF)) == 242) sumWidth += 3;
					else sumWidth += (MainCanvas.uiFont[c].length / charHeight);
				}
				if (align == 2) x = sumWidth / 2;
				else x += sumWidth / 2;
			}
			for (int index = 0; index < chars.length; index += 1) {
				int c;
				if ((c = (chars[index] &0xFF)) == 242) {
					x -= 2;
					continue;
				}
				if (c > 243) continue;
				int width = MainCanvas.uiFont[c].length / charHeight;
				if (c <= 173) x -= width;
				g.drawRGB(MainCanvas.uiFont[c], 0, width, x, y, width, charHeight ,true);
			}
		}
		return x;
	}

	
	/**
	 * Draws a small set of characters: digits, '/', '%', '<', '>' and '-'. Any other character
	 * uses glyph 27. With align 0, x is the left edge. With aligns 1 to 3, x is the right edge,
	 * and align 2 or 3 first centres the text as drawByteGlyphs does.
	 */
	public static int drawText (Graphics g, String text, int x, int y, int maxX, int maxY, int align) {
		if (align == 2 || align == 3) {
			int sumWidth = 0;
			for (int i = 0; i < text.length(); i += 1) {
				int index = 27;
				switch (text.charAt(i)) {
					case '0': index = 27; break;
					case '1': index = 28; break;
					case '2': index = 29; break;
					case '3': index = 30; break;
					case '4': index = 31; break;
					case '5': index = 32; break;
					case '6': index = 33; break;
					case '7': index = 34; break;
					case '8': index = 35; break;
					case '9': index = 36; break;
					case '/': index = 9; break;
					case '%': index = 1; break;
					case '>': index = 43; break;
					case '<': index = 42; break;
					case '-': index = 7; break;
				}
				sumWidth += (MainCanvas.uiFont[index].length / MainCanvas.uiFontHeight);
			}
			if (align == 2) x = (maxX + sumWidth) / 2;
			else x += (sumWidth / 2);
		}
		for (int i = 0; i < text.length(); i += 1) {
			int index = 27;
			char character;
			// Right-anchored aligns read the string from its end. For "12" with x at 100, '2' is
			// drawn at 100 minus its width, then '1' to the left of it.
			if (align != 1 && align != 2 && align != 3) character = text.charAt(i);
			else character = text.charAt(text.length() - i - 1);
			// A space draws nothing and moves the pen 3 pixels in the direction of travel.
			if (character == ' ') {
				if (align == 0) x += 3;
				else x -= 3;
				continue;
			}
		switch (character) {
			case '0': index = 27; break;
			case '1': index = 28; break;
			case '2': index = 29; break;
			case '3': index = 30; break;
			case '4': index = 31; break;
			case '5': index = 32; break;
			case '6': index = 33; break;
			case '7': index = 34; break;
			case '8': index = 35; break;
			case '9': index = 36; break;
			case '/': index = 9; break;
			case '%': index = 1; break;
			case '>': index = 43; break;
			case '<': index = 42; break;
			case '-': index = 7; break;
			case ' ': index = 0; break;
		}
			int charWidth = MainCanvas.uiFont[index].length / MainCanvas.uiFontHeight;
			if (align == 1 || align == 2 || align == 3) x -= charWidth;
			g.clipRect(x, y, charWidth, MainCanvas.uiFontHeight);
			g.drawRGB(MainCanvas.uiFont[index], 0, charWidth, x, y, charWidth, MainCanvas.uiFontHeight, true);
			g.setClip(0, 0, maxX, maxY);
			if (align == 0) x += charWidth;
		}
		return x;
	}

	
	/**
	 * Draws the string so that it ends at x and returns its left edge. There is no clipping, and
	 * there is no mapping for '<' or '>', so those use glyph 27.
	 */
	public static int drawTextRightAligned (Graphics g, String text, int x, int y) {
		for (int i = (text.length() - 1); i >= 0; i--) {
			int index = 27;
			char character = text.charAt(i);
			switch (character) {
				case '0': index = 27; break;
				case '1': index = 28; break;
				case '2': index = 29; break;
				case '3': index = 30; break;
				case '4': index = 31; break;
				case '5': index = 32; break;
				case '6': index = 33; break;
				case '7': index = 34; break;
				case '8': index = 35; break;
				case '9': index = 36; break;
				case '/': index = 9; break;
				case '%': index = 1; break;
				case '-': index = 7; break;
			}
			int charWidth = MainCanvas.uiFont[index].length / MainCanvas.uiFontHeight;
			x -= charWidth;
			g.drawRGB(MainCanvas.uiFont[index], 0, charWidth, x, y, charWidth, MainCanvas.uiFontHeight, true);
		}
		return x;
	}

	
	/**
	 * Draws a number using glyph d + 27 for digit d, the same mapping drawText uses. With align 1,
	 * x is the right edge. With align 0, the digit widths are first added to x so the number
	 * starts at x. Returns x unchanged, and a number of 0 draws nothing.
	 */
	public static int drawNumber (Graphics g, int number, int x, int y, int align) {
		int rest = number; 
		int penX = x;
		if (align == 0 || align == 2) {
			while (rest != 0) {
				int index = (rest % 10) + 27;
				int digitWidth = MainCanvas.uiFont[index].length / MainCanvas.uiFontHeight;
				penX += digitWidth;
				rest /= 10;
			}
			rest = number; 
			// align 2 uses half the total digit width as the right edge, measured from 0 rather
			// than from x.
			if (align == 2) penX = (penX - x) / 2;
		}
		// digits are drawn from the last one leftwards
		while (rest != 0) {
			int index = (rest % 10) + 27;
			int digitWidth = MainCanvas.uiFont[index].length / MainCanvas.uiFontHeight;
			penX -= digitWidth;
			g.drawRGB(MainCanvas.uiFont[index], 0, digitWidth, penX, y, digitWidth, MainCanvas.uiFontHeight, true);
			rest /= 10;
		}
		return x;
	}


	
	/**
	 * Draws the glyphs right to left, starting 10 pixels in from posEndX with 10 pixels between
	 * glyphs, over a filled box that has an outline. The first glyph in the array ends up
	 * rightmost.
	 */
	public static void drawSelectableGlyphs (Graphics g, byte[] chars, int posX, int posY, int posEndX, int posEndY, int selectedIndex) {
		int glyphX = posEndX - 10;
		int width = 0;
		for (int i = 0; i < chars.length; i += 1) {
			int c;
			if ((c = (chars[i] & 0xFF)) == 242) width += 3;
			else width += MainCanvas.uiFont[c].length / MainCanvas.uiFontHeight;
		}
		// Glyph widths plus one 10-pixel gap between each pair. Three glyphs 8 pixels wide give 24
		// + 20 = 44, so the box starts at posEndX - 54.
		int sumWidth = width + (((chars.length * 10) - 10));
		g.setColor(0xC5D7EC);
		g.fillRect(posEndX - sumWidth - 10, posY, sumWidth, MainCanvas.uiFontHeight);
		for (int i = 0; i < chars.length; i += 1) {
			int c;
			int charWidth;
			if ((c = (chars[i] & 0xFF)) == 242) charWidth = 3;
			else charWidth = MainCanvas.uiFont[c].length / MainCanvas.uiFontHeight;
			glyphX -= charWidth;
			// Only the glyph at position selectedIndex gets the highlight. Code 242 is 3 pixels wide and
			// draws no glyph.
			if (selectedIndex == i) {
				g.setColor(0x28A2C1);
				g.fillRect(glyphX, posY, charWidth, MainCanvas.uiFontHeight);
			}
			if (c != 242) {
				g.clipRect(glyphX, posY, charWidth, MainCanvas.uiFontHeight);
				g.drawRGB(MainCanvas.uiFont[c], 0, charWidth, glyphX, posY, charWidth, MainCanvas.uiFontHeight, true);
				g.setClip(0, 0, posEndX, posEndY);
			}
			glyphX -= 10;
		}
		g.setColor(0x21424A);
		g.drawRect(posEndX - sumWidth - 10, posY, sumWidth, MainCanvas.uiFontHeight);
	}		


	
	/**
	 * Returns the width the pen advances for these codes. 242 counts 3 pixels, codes up to 173
	 * count their glyph width, and higher codes count nothing, since the draw methods do not move
	 * the pen for them.
	 */
	public static int measureGlyphs (byte[] chars) {
		int sumWidth = 0;
		for (int i = 0; i < chars.length; i += 1) {
			int c;
			if ((c = (chars[i] & 0xFF)) == 242) sumWidth += 3;
			else if (c <= 173) sumWidth += (MainCanvas.uiFont[c].length / MainCanvas.uiFontHeight);
		}
		return sumWidth;
	}


	/**
	 * Fills the screen and tiles a header strip at y -7. It then draws a footer strip in the
	 * bottom 23 pixels, with separators at x 60 and width - 62 and a centred image.
	 */
	public static void drawBackground (Graphics g, int width, int height) {
		g.setColor(0, 78, 133);
		g.fillRect(0, 0, width, height);
		g.drawImage(MainCanvas.headerLeftImage, 0, -7, Graphics.LEFT | Graphics.TOP);
		// Tiles headerTileImage from the end of headerLeftImage. headerRightImage is then drawn over
		// the right end.
		for (int x = MainCanvas.headerLeftImage.getWidth(); x < width; x += MainCanvas.headerTileImage.getWidth()) {
			g.drawImage(MainCanvas.headerTileImage, x, -7, Graphics.LEFT | Graphics.TOP);
		}
		g.drawImage(MainCanvas.headerRightImage, width - MainCanvas.headerRightImage.getWidth(), -7, Graphics.LEFT | Graphics.TOP);
		// The footer tiles start 23 pixels above the bottom. The separators are placed 1 pixel
		// lower than that.
		int y = height - 23;
		for (int x = 0; x < width; x += MainCanvas.footerTileImage.getWidth()) {
			g.drawImage(MainCanvas.footerTileImage, x, y, Graphics.LEFT | Graphics.TOP);
		}
		y += 1;
		g.drawImage(MainCanvas.footerSeparatorImage, 60, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.footerSeparatorImage, width - 62, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.footerCenterImage, (width - MainCanvas.footerCenterImage.getWidth()) / 2, height - 24, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Tiles the footer image across x 0..59 at y 0. This matches the space left of the first
	 * footer separator in drawBackground.
	 */
	public static void drawButtonBackground (Graphics g, int width) {
		int x;
		for (x = 0; x < 60; x += MainCanvas.footerTileImage.getWidth()) {
			g.drawImage(MainCanvas.footerTileImage, x, 0, Graphics.LEFT | Graphics.TOP);
		}
	}


	/**
	 * Draws an 11-column, 4-row keypad in the bottom 4 font rows. Entry i of the chosen table goes
	 * to column i % 11 and row i / 11, so each row takes 11 entries. Entries below 0 or above 200
	 * leave their cell without a glyph.
	 */
	public static void drawKeypad (Graphics g, boolean numbersOn, int width, int height) {
		int[] chars;
		int rows = 4;
		if (numbersOn) {
			chars = new int[] {
				28, 29, 30, 31, 32, 33, 34, 35, 36, 27, -1, -1, -1,
				2, 3, -1, -1, -1,
				84, -1, -1, -1, -2, 68, 72, -1, -1,
				66, 25, 70, -1, 10,
				-8, -5, -5, 0, -1,
				242, 242, 242, 242, 24,
				-3, -4
			};
		}
		else {
			chars = new int[] {
				126, 122, 90, 150, 146, 142, 138, 166, 102, 98, 94,
				118, 114, 62, 80, 154, 78,
				86, 162, 158, 54, 58,
				-2, 134, 130, 112, 110, 108,
				106, 74, 170, 48,
				-8, -5, -5, 44,
				52, 242, 242, 242, 242, 8,
				-3, -4
			};
		}
		final int cellWidth = width / 11;
		final int cellHeight = MainCanvas.uiFontHeight;
		final int totalHeight = cellHeight * rows;
		
		
		g.setColor(0xF0E8D4);
		g.fillRect(0, height - totalHeight, width, totalHeight);
		
		g.setColor(0xB36900);
		
		for (int i = 0; i < 12; i += 1) {
			int x = i * width / 11;
			int bottomGap = 0;
			if (i == 1 || (i > 4 && i < 8)) bottomGap = MainCanvas.uiFontHeight;
			g.drawLine(x, height - totalHeight, x, height - bottomGap);
		}
		for (int i = 0; i < rows; i += 1) {
			int y = height - (i * cellHeight) - cellHeight;
			g.drawLine(0, y, width, y);
		}

		for (int i = 0; i < chars.length; i += 1) {
			int c;
			if ((c = chars[i]) < 0 || c > 200) continue;
			int charWidth = MainCanvas.uiFont[c].length / cellHeight;
			// Column left edge, plus half a column (width / 22), minus half the glyph width, so
			// the glyph is centred in its cell.
			int x = (i % 11) * width / 11 + (width / 22) - (charWidth / 2);
			int y = height - totalHeight + (i / 11) * cellHeight;
			g.drawRGB(MainCanvas.uiFont[c], 0, charWidth, x, y, charWidth, cellHeight, true);
		}

		g.drawImage(MainCanvas.imageKeyDown, width - width / 22 - 8, height - cellHeight - cellHeight + (cellHeight - 11) / 2, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.imageKeySoft, width / 22 - 6, height - cellHeight - cellHeight + (cellHeight - 15) / 2, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.imageKeyRight, width - width / 22 - 6, height - cellHeight + (cellHeight - 9) / 2, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.imageKeyLeft, width - cellWidth - width / 22 - 6, height - cellHeight + (cellHeight - 9) / 2, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.imageKeyEnter, cellWidth - 12, height - cellHeight + (cellHeight - 15) / 2, Graphics.LEFT | Graphics.TOP);
	}
	
	
	
	/**
	 * Sets the pad's size and page limit, then draws the prompt into the buffer once. The buffer
	 * gets a dark fill and two glyph rows right-anchored 10 pixels from its edge. Between them go
	 * a short glyph row and the page count of MainCanvas.currentBook. All this drawing happens
	 * between setTint(0xFFFFFF) and setTint(0).
	 */
	public PageNumberPad(int maxPage, int width, int height) {
		this.maxPage = maxPage;
		this.width = width;
		this.height = height;

		// The buffer is a fixed 160 pixels wide. paint centres it with (width - 160) / 2.
		buffer = Image.createImage(160, MainCanvas.uiFontHeight * 3 + 20);
		bufferGraphics = buffer.getGraphics();

		try {
			// If the image cannot be loaded, the exception is ignored and icon stays null.
			icon = Image.createImage("/images/main/k");
		} catch (Exception e) { }

		// Same formula paint uses while the panel is hidden.
		bufferY = (this.height - MainCanvas.uiFontHeight - MainCanvas.uiFontHeight) / 2;
		
		MainCanvas.setTint(0xFFFFFF);
		bufferGraphics.setColor(0x222222);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		drawIntGlyphs(bufferGraphics, new int []{120, 161, 79, 110, 166, 242, 124, 149, 101, 167, 10}, 5, buffer.getWidth() - 10, (byte) 3, 1, this.width, this.height, 0, 0);
		drawIntGlyphs(bufferGraphics, new int []{46, 79, 54, 242, 56, 111, 106, 162, 10, 242, 56, 157, 65, 107, 242, 116, 89, 79, 110, 166}, MainCanvas.uiFontHeight + MainCanvas.uiFontHeight + 15, buffer.getWidth() - 10, (byte) 2, 1, this.width, this.height, 0, 0);
		// With align 1, drawGlyphRow returns the left edge of the two glyphs. The page count is
		// right-anchored 3 pixels left of that edge.
		int x = drawGlyphRow(bufferGraphics, new byte[] { 78, 112 }, MainCanvas.uiFontHeight + 10, buffer.getWidth() / 2 - 6, 1);
		drawNumber(bufferGraphics, MainCanvas.pageCounts[MainCanvas.currentBook], x - 3, MainCanvas.uiFontHeight + 10, 1);
		
		MainCanvas.setTint(0);
	}

	
	/**
	 * Draws the buffer, then a white 60-pixel input field starting at the screen centre, with icon
	 * at its right end and the typed number inside it. When panelVisible is set, it also draws the
	 * number grid.
	 */
	public void paint (Graphics g) {

		g.drawImage(buffer, (width - 160) / 2, bufferY, Graphics.LEFT | Graphics.TOP);

		g.setColor(0xFFFFFF);
		g.fillRect(width / 2, bufferY + MainCanvas.uiFontHeight + 10, 60, MainCanvas.uiFontHeight);
		g.drawImage(icon, width / 2 + 40, bufferY + MainCanvas.uiFontHeight + 10, Graphics.LEFT | Graphics.TOP);
		// input is always drawn, so an empty entry shows as 0.
		drawText(g, String.valueOf(input), width / 2 + 5, MainCanvas.uiFontHeight + bufferY + 10, width, height, 0);
		
		int index = selectedCell;
		if (!panelVisible) {
			// bufferY is set after the buffer has been drawn, so a change of panelVisible moves
			// the buffer on the next paint.
			bufferY = (height - MainCanvas.uiFontHeight - MainCanvas.uiFontHeight) / 2;
			return;
		}
		// the number panel occupies the bottom 123 pixels
		bufferY = height - 123 - buffer.getHeight() - 20;
		
		g.setColor(0xF0E8D4);
		g.fillRect(0, height - 123, width, 123);

		if (index != -1) {
			g.setColor(0xD5EBEE);
			// Fills the selected cell: column index % 3, row index / 3, each row 30 pixels high
			// starting 1 pixel below the panel top.
			g.fillRect((index % 3) * width / 3, (index / 3) * 30 + height - 123 + 1, width / 3, 30);
		}
		
		g.setColor(0xB36900);
		final int cellHeight = 30;
		// The top margin that centres a glyph row in a 30-pixel cell.
		final int glyphInset = (cellHeight - MainCanvas.uiFontHeight) / 2;
		// Row lines sit 31 pixels apart, matching the / 31 row arithmetic in the pointer handlers.
		g.drawLine(0, height - 93, width, height - 93);
		g.drawLine(0, height - 62, width, height - 62);
		g.drawLine(0, height - 31, width, height - 31);
		g.drawLine(width / 3, height - 123, width / 3, height);
		g.drawLine((width / 3) << 1, height - 123, (width / 3) << 1, height);
		
		// Digits 1 to 9 fill cells 0 to 8, and 0 is the centre of the bottom row (cell 10). Each
		// is centred with align 3 on x width/6, width/2 or 5*width/6.
		drawText(g, "1", width / 6, height - 123 + glyphInset, width, height, 3);
		drawText(g, "2", width / 2, height - 123 + glyphInset, width, height, 3);
		drawText(g, "3", width / 6 * 5, height - 123 + glyphInset, width, height, 3);
		drawText(g, "4", width / 6, height - 92 + glyphInset, width, height, 3);
		drawText(g, "5", width / 2, height - 92 + glyphInset, width, height, 3);
		drawText(g, "6", width / 6 * 5, height - 92 + glyphInset, width, height, 3);
		drawText(g, "7", width / 6, height - 61 + glyphInset, width, height, 3);
		drawText(g, "8", width / 2, height - 61 + glyphInset, width, height, 3);
		drawText(g, "9", width / 6 * 5, height - 61 + glyphInset, width, height, 3);
		drawText(g, "0", width / 2, height - 30 + glyphInset, width, height, 3);

		// Marks cell 11, which deletes a digit on release. The enter image below marks cell 9,
		// which closes the panel.
		g.drawImage(MainCanvas.imageKeyDown, 5 * width / 6 - 8, height - 21, Graphics.LEFT | Graphics.TOP);
		
		g.drawImage(MainCanvas.imageKeyEnter, width / 6 - 12, height - 23, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Returns -1 when a key is consumed or ignored, the page number on confirm, and -7 for key -7.
	 * For example, with maxPage 150 and input 12, key '5' gives 125. A following '7' would make
	 * 1257, so it is dropped.
	 */
	public int handleKey (int key) {
		if (key > 0x2F && key < 0x3A) {
			int newInput = input * 10 + key - 0x30;
			if (newInput <= maxPage) input = newInput;
			return -1;
		}
		// Key -8 or '*' (42) drops the last digit. At 0 it stays 0.
		if (key == -8 || key == 42) {
			input = input / 10;
			return -1;
		}
		// Key -6 or -5 confirms, but only when a page above 0 has been typed.
		if (key == -6 || key == -5) {
			if (input > 0) return input;
			return -1;
		}
		if (key == -7) {
			return -7;
		}
		return -1;
	}


	/**
	 * Loaded in the constructor and drawn at the right end of the input field.
	 */
	private Image icon = null;


	/**
	 * The hit area spans the field's width, from the screen centre to 60 pixels right of it.
	 * Vertically it runs from one font row below bufferY to 10 pixels past two rows. The field
	 * itself is drawn 10 pixels lower than where this area starts.
	 */
	public boolean isOverInputField (int x, int y) {
		if (y > bufferY + MainCanvas.uiFontHeight && y < bufferY + MainCanvas.uiFontHeight + MainCanvas.uiFontHeight + 10 && x < width / 2 + 60 && x > width / 2) {
			return true;
		}
		return false;
	}		


	/**
	 * Only presses inside the panel set the cell. For example, width 240, x 170 and y 40 below the
	 * panel top give row 1 and column 2, which is cell 5.
	 */
	public void handlePointerPressed(int x, int y) {
		if (y > height - 123) selectedCell = 3 * ((y - (height - 123)) / 31) + 3 * x / width;
	}
	
	
	/**
	 * Acts only when the release lands in the same cell as the press. The column is recomputed as
	 * x / (width / 3).
	 */
	public void handlePointerReleased(int x, int y) {
		if (y > height - 123) {
			int cell = 3 * ((y - (height - 123)) / 31) + x / (width / 3);
			if (cell == selectedCell) {
				// Cells 0 to 8 append digits 1 to 9, and cell 10 appends 0. Each append is kept
				// only while the result stays within maxPage.
				if (cell < 9 || cell == 10) {
					int newInput;
					if (cell == 10) newInput = input * 10;
					else newInput = input * 10 + (cell + 1);
					if (newInput <= maxPage) input = newInput;
				}
				else if (cell == 9) {
					panelVisible = false;
				}
				else input /= 10;
			}
		}
		// Runs on every release, inside the panel or not.
		selectedCell = -255;
	}


	/**
	 * Draws a rounded dark box 3 font rows tall, with its top at height - 3 rows + 10 + y. The
	 * message sits 10 pixels below the top, and both labels sit on the bottom row. Tint is set to
	 * white before drawing and is not reset here.
	 */
	public static void drawMessageBox (Graphics g, int[] message, int[] leftLabel, int[] rightLabel, int height, int width, int y) {
		MainCanvas.setTint(0xFFFFFF);
		g.setColor(0x222222);
		g.fillRoundRect(2, height - 3 * MainCanvas.uiFontHeight + 10 + y, width - 4, 3 * MainCanvas.uiFontHeight, 10, 10);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(2, height - 3 * MainCanvas.uiFontHeight + 10 + y, width - 4, 3 * MainCanvas.uiFontHeight, 10, 10);
		// The message is centred. The left label starts at x 5 and the right label ends at width - 5.
		PageNumberPad.drawIntGlyphs(g, message, height - 3 * MainCanvas.uiFontHeight + 10 + 10 + y, width / 2, (byte) 2, 2, width, height, 0, 0);
		PageNumberPad.drawIntGlyphs(g, leftLabel, height - MainCanvas.uiFontHeight + y, 5, (byte) 2, 0, width, height, 0, 0);
		PageNumberPad.drawIntGlyphs(g, rightLabel, height - MainCanvas.uiFontHeight + y, width - 5, (byte) 2, 1, width, height, 0, 0);
	}



	/**
	 * Creates the store with one record per book. Any exception ends the loop silently, and the
	 * store is closed in finally. Input stays disabled until the method returns.
	 */
	public static void createBookmarkStore () {
		MainCanvas.inputEnabled = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("bookmarks", true);
			for (int i = 0; i < MainCanvas.pageCounts.length; i += 1) {
				// One zeroed record per book, one bit per page: 20 pages need 20 / 8 + 1 = 3
				// bytes. Records are added in order, so in a new store book b gets record ID b + 1.
				byte[] record = new byte [MainCanvas.pageCounts[i] / 8 + 1];
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
		MainCanvas.inputEnabled = true;
	}


	/**
	 * Reads the bit for a page from the record of book book + 1. Any failure returns false.
	 */
	public static boolean isBookmarked (final int page, final int book) {
		boolean isOn = false;
		if (!bookmarkStoreExists()) createBookmarkStore();
		MainCanvas.inputEnabled = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("bookmarks", false);
			byte[] record = store.getRecord(book + 1);
			// Bit page % 8 of byte page / 8, e.g. page 11 tests mask 8 in byte 1. Any failure leaves
			// isOn false.
			isOn = ((record[page / 8] & 1 << (page % 8)) != 0);
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
		MainCanvas.inputEnabled = true;
		return isOn;
	}


	/**
	 * Flips the page's bit with XOR, writes the record back and returns the new state. For page
	 * 11, byte 1 changes from 0x00 to 0x08 and the method returns true. If the write fails, it
	 * returns the flipped state, but the stored record is left unchanged.
	 */
	public static boolean toggleBookmark (final int page, final int book) {
		boolean isOn = false;
		if (!bookmarkStoreExists()) createBookmarkStore();
		MainCanvas.inputEnabled = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("bookmarks", false);
			byte[] record = store.getRecord(book + 1);
			record[page / 8] = (byte) (record[page / 8] ^ (1 << (page % 8)));
			isOn = ((record[page / 8] & 1 << (page % 8)) != 0);
			store.setRecord(book + 1, record, 0, record.length);
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
		MainCanvas.inputEnabled = true;
		return isOn;
	}


	/**
	 * Clears the page's bit. Returns 0 on success, 1 when the book has no record, and -1 for any
	 * other failure. Both error paths restore input before returning, and finally still closes the
	 * store.
	 */
	public static int clearBookmark (final int page, final int book) {
		if (!bookmarkStoreExists()) createBookmarkStore();
		MainCanvas.inputEnabled = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("bookmarks", false);
			byte[] record = store.getRecord(book + 1);
			record[page / 8] = (byte) (record[page / 8] & ~(1 << (page % 8)));
			store.setRecord(book + 1, record, 0, record.length);
		} catch (InvalidRecordIDException e) {
			MainCanvas.inputEnabled = true;
			return 1;
		} catch (Exception e) {
			MainCanvas.inputEnabled = true;
			return -1;
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) { }
		}
		MainCanvas.inputEnabled = true;
		return 0;
	}


	/**
	 * Collects every set bit into one int per bookmark, computed as (book << 24) + byte * 8 + bit.
	 * Book 2, page 11 gives 33554432 + 11 = 33554443. The result is trimmed to the number found.
	 * If anything throws before the copy, the untrimmed 200-entry array is returned, holding the
	 * entries found so far and zeros after them.
	 */
	public static int[] listBookmarks () {
		if (!bookmarkStoreExists()) createBookmarkStore();
		MainCanvas.inputEnabled = false;
		RecordStore store = null;
		int count = 0;
		int[] marks = new int[200];
		try {
			store = RecordStore.openRecordStore("bookmarks", false);
			// each entry holds the record index in the high byte and the bit position below it
			for (int i = 0; i < MainCanvas.pageCounts.length; i += 1) {
				byte[] record = store.getRecord(i + 1);
				for (int j = 0; j < record.length; j += 1) {
					if ((record[j] & 1) != 0) marks[count++] = (i << 24) + ((j) << 3);
					if ((record[j] & 2) != 0) marks[count++] = (i << 24) + ((j) << 3) + 1;
					if ((record[j] & 4) != 0) marks[count++] = (i << 24) + ((j) << 3) + 2;
					if ((record[j] & 8) != 0) marks[count++] = (i << 24) + ((j) << 3) + 3;
					if ((record[j] & 16) != 0) marks[count++] = (i << 24) + ((j) << 3) + 4;
					if ((record[j] & 32) != 0) marks[count++] = (i << 24) + ((j) << 3) + 5;
					if ((record[j] & 64) != 0) marks[count++] = (i << 24) + ((j) << 3) + 6;
					if ((record[j] & 128) != 0) marks[count++] = (i << 24) + ((j) << 3) + 7;
				}
			}
			int[] trimmed = new int[count];
			System.arraycopy(marks, 0, trimmed, 0, count);
			marks = trimmed;
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException e) { }
		}
		MainCanvas.inputEnabled = true;
		return marks;
	}



	/**
	 * Scans the store names for "bookmarks". listRecordStores returns null when the suite has no
	 * record stores, which counts as absent.
	 */
	public static boolean bookmarkStoreExists () {
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames == null) return false;
		for (int i = 0; i < storeNames.length; i += 1) {
			if (storeNames[i].equals("bookmarks")) {
				return true;
			}
		}
		return false;
	}




}
