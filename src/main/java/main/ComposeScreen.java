package main;

import java.io.ByteArrayOutputStream;

import app.records.TextCodec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen allowing for text composition.
 * Extends SettingsStore and implements the Runnable 
 * interface.
 */
public final class ComposeScreen
	extends SettingsStore
	implements Runnable
{
	// Arrays containing the characters on each text keypad key.
	static char[] key1Chars = {'.', '\u060c', '\u061f', '!', ':', '\u0661'};
	static char[] key2Chars = {'\u0628', '\u067e', '\u062a', '\u062b', '\u0629', '\u0662'};
	static char[] key3Chars = {'\u0627', '\u0622', '\u0623', '\u0625', '\u0624', '\u0626', '\u0663'};
	static char[] key4Chars = {'\u0633', '\u0634', '\u0635', '\u0636', '\u0664'};
	static char[] key5Chars = {'\u062f', '\u0630', '\u0631', '\u0632', '\u0698', '\u0665'};
	static char[] key6Chars = {'\u062c', '\u0686', '\u062d', '\u062e', '\u0666'};
	static char[] key7Chars = {'\u0646', '\u0648', '\u0647', '\u06cc', '\u0667'};
	static char[] key8Chars = {'\u0641', '\u0642', '\u06a9', '\u06af', '\u0644', '\u0645', '\u0668'};
	static char[] key9Chars = {'\u0637', '\u0638', '\u0639', '\u063a', '\u0669'};
	private static char[] key0Chars = {' ', '\u0660'};
	// Arrays containing the keypad glyphs' character codes on each text keypad key.
	static byte[] key1Codes = {8, 25, 24, 0, 10, 28};
	static byte[] key2Codes = {80, 44, 86, 90, 84, 29};
	static byte[] key3Codes = {78, 66, 68, 72, 70, 74, 30};
	static byte[] key4Codes = {114, 118, 122, 126, 31};
	static byte[] key5Codes = {106, 108, 110, 112, 52, 32};
	static byte[] key6Codes = {94, 48, 98, 102, 33};
	static byte[] key7Codes = {-94, -86, -90, 62, 34};
	static byte[] key8Codes = {-110, -106, 54, 58, -102, -98, 35};
	static byte[] key9Codes = {-126, -122, -118, -114, 36};
	private static byte[] key0Codes = {-14, 27};

	static int[] shiftKeyGlyphs = {
		28, 29, 30, 31, 32, 33, 34, 35, 36, 27, 255,
		255, 255, 2, 3, 255, 255, 255, 84, 255, 255, 255,
		255, 68, 72, 255, 255, 66, 25, 70, 255, 10, 255,
		255, 255, 0, 255, 242, 242, 242, 242, 24, 255, 255
	};
	static int[] keyGlyphs = {
		126, 122, 90, 150, 146, 142, 138, 166, 102, 98, 94,
		118, 114, 62, 80, 154, 78, 86, 162, 158, 54, 58,
		255, 134, 130, 112, 110, 108, 106, 74, 170, 48, 255,
		255, 255, 44, 52, 242, 242, 242, 242, 8, 255, 255
	};

	// Characters on the shifted touch keyboard.
	static char[][] shiftKeyGrid = {
		{'\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668', '\u0669', '\u0660', '\u1000'},
		{'\u1000', '\u1000', ')', '(', '\u1000', '\u1000', '\u1000', '\u0629', '\u1000', '\u1000', '\u1000'},
		{'\u0004', '\u0623', '\u0625', '\u1000', '\u1000', '\u0622', '\u060c', '\u0624', '\u1000', ':', '\b'},
		{'\u0001', '\u0001', '!', '\u1000', ' ', ' ', ' ', ' ', '\u061f', '\u0002', '\u0003'}
	};

	// Characters on the touch keyboard
	static char[][] keyGrid = {
		{'\u0636', '\u0635', '\u062b', '\u0642', '\u0641', '\u063a', '\u0639', '\u0647', '\u062e', '\u062d', '\u062c'},
		{'\u0634', '\u0633', '\u06cc', '\u0628', '\u0644', '\u0627', '\u062a', '\u0646', '\u0645', '\u06a9', '\u06af'},
		{'\u0004', '\u0638', '\u0637', '\u0632', '\u0631', '\u0630', '\u062f', '\u0626', '\u0648', '\u0686', '\b'},
		{'\u0001', '\u0001', '\u067e', '\u0698', ' ', ' ', ' ', ' ', '.', '\u0002', '\u0003'}
	};

	// Note being edited
	private byte[] text = new byte[0];

	// Glyph codes of the key currently being pressed
	private byte[] pendingKeys = new byte[0];

	// Height of one character from a text glyph image
	private int lineHeight = MainCanvas.uiFontHeight;

	// Buffer
	private Image buffer = null;
	private Graphics g = null;

	// Screen's height and width
	private int screenHeight = 0;
	private int screenWidth = 0;

	// Text lines with offsets and spacing
	private byte[] layout;

	// Flag that determines when the text needs to be redrawn
	private boolean redraw = true;

	// Blinking of the cursor
	private boolean cursorVisible = false;
	private long blinkTime = 0L;

	private int cursorX = 5;
	private int cursorPos = 0;

	// Time of the last keypress
	private long lastKeyTime = 0L;

	// Last key used
	private int lastKey = Integer.MIN_VALUE;

	// Current position in the retrieved character array
	private int keyRepeat = 0;

	private StringBuffer textBuffer = null;

	// True if the cursor is on a new character.
	private boolean newKeyPress = true;

	// Cursor line, after the cursor is moved
	private int cursorLine = 0;

	// Characters inserted or removed from the note
	// since it was opened
	private short charCount = 0;
	
	// Glyph widths
	private byte[] charWidths;
	
	// Display mode, selects the icon positions
	private byte mode = 0;
	
	private int page = 0x00000000;
	
	private int slideOffset = 3 * MainCanvas.uiFontHeight;

	private int maxLength = 0;
	
	private boolean menuOpen = false;
	
	private boolean modified = false;

	private Image keyIcon = null;
	private Image titleImage = null;
	private Image iconImage = null;
	
	private int previewGlyph = -1;
	
	private int keyboardWidth = 0;
	private int keyboardHeight = 0;
	private int keyboardTop = 0;
	private int topMargin = MainCanvas.headerHeight;
	private boolean shiftMode = false;

	private boolean keyboardVisible = false;

	private int pendingAction = -1;
	
	/**
	 * Paints the text input buffer to the graphics 
	 * context.
	 */
	public final void paint(Graphics g) {
		g.drawImage(this.buffer, 0,0, 0);

		// Calculate Y position of cursor
		int currentPosY = this.cursorLine * this.lineHeight + 2 + this.topMargin;
		
		// Draw current character pending, if any
		if (!this.newKeyPress) {
			PageNumberPad.drawSelectableGlyphs(g, this.pendingKeys, 10,
							   currentPosY - MainCanvas.uiFontHeight,
							   this.screenWidth, this.screenHeight, this.keyRepeat);
		}

		// Draw cursor
		if (this.cursorVisible && this.newKeyPress && !this.menuOpen) {
			int cursorY = currentPosY;
			if(this.keyboardVisible) {
				//Interface is shifted the number of pixels indicated by topMargin
				cursorY = cursorY - this.topMargin + 5;
			}
			g.setColor(0);
			g.drawLine(this.cursorX, cursorY, this.cursorX,
				cursorY + this.lineHeight - 4);
		}
		
		if (this.menuOpen) {
			if (slideOffset > 0)
				slideOffset-=10;
			else
				slideOffset=0;
			
			int[][] messageRows = {{82, 107, 170, 162, 242, 108, 104, 65, 111, 166, 242, 104, 79, 110, 94, 242, 160, 63, 37, 120, 171, 64, 107, 24}};
			int[] leftLabel = {0x52,0x9D,0xA7};
			int[] rightLabel = {0x68, 0x41,0x6F};
			MainCanvas.setTint(0xFFFFFF);
			g.setColor(0x222222);
			g.fillRoundRect(2, this.screenHeight - ((2 + messageRows.length) * MainCanvas.uiFontHeight) + 10 + slideOffset,
				this.screenWidth - 4, (2 + messageRows.length) * MainCanvas.uiFontHeight, 10, 10);
			g.setColor(0xFFFFFF);
			g.drawRoundRect(2, this.screenHeight - ((2 + messageRows.length) * MainCanvas.uiFontHeight) + 10 + slideOffset,
				this.screenWidth - 4, (2 + messageRows.length) * MainCanvas.uiFontHeight, 10, 10);

		
			for (int i = 0; i < messageRows.length; i++) {
				PageNumberPad.drawIntGlyphs(g, messageRows[i], this.screenHeight - ((2 + messageRows.length - i) * MainCanvas.uiFontHeight) + 20 + slideOffset,
											(this.screenWidth / 2), (byte)2,
											2, this.screenWidth, this.screenHeight,0,0);	
			}
			PageNumberPad.drawIntGlyphs(g, leftLabel, this.screenHeight - MainCanvas.uiFontHeight + slideOffset,
										6, (byte)2, 0, this.screenWidth, this.screenHeight,0,0);
			PageNumberPad.drawIntGlyphs(g, rightLabel, this.screenHeight - MainCanvas.uiFontHeight + slideOffset,
										this.screenWidth - 6, (byte)2, 1, this.screenWidth, this.screenHeight,0,0);
		}
		
		if (previewGlyph >= 0 && previewGlyph < 0xC8) {
		g.setColor(0xD5EBEE);
		g.fillRoundRect((this.screenWidth / 2) - 15, this.keyboardTop - 30, 30, 30, 3, 3);
		g.setColor(0x83999C);
		g.drawRoundRect((this.screenWidth / 2) - 15, this.keyboardTop - 30, 30, 30, 3, 3);
		int glyphWidth = MainCanvas.uiFont[previewGlyph & 0xFF].length / MainCanvas.uiFontHeight;
		g.drawRGB(MainCanvas.uiFont[previewGlyph & 0xFF], 0, glyphWidth, ((this.screenWidth - glyphWidth) / 2),
 					this.keyboardTop + (30 - MainCanvas.uiFontHeight) / 2 - 30, glyphWidth, this.lineHeight, true);
	}
	}

	/**
	 * Constructor, which inialises the screen for user 
	 * input and also creates the buffer image to store 
	 * text data on screen.
	 */
	public ComposeScreen(int page, byte[] text,
			     int width, int height,
			     byte mode, int maxLength) 
	{		
		this.keyboardVisible = false;
		if (text.length == 1 && text[0] == (byte)0xFF)
			text = new byte[0];
		this.maxLength = 250;
		
		this.mode = 0;	
		
		this.screenHeight = height;
		this.screenWidth = width;
		this.keyboardWidth = width;
		this.keyboardHeight = MainCanvas.uiFontHeight << 2;
		this.keyboardTop = height - (MainCanvas.uiFontHeight << 2);
		this.cursorX = this.screenWidth - 6;
		
		// Buffer height == fullHeight
		// Where fullHeight is the height of the
		// canvas.
		this.buffer = Image.createImage(screenWidth,
						screenHeight);
		this.g = this.buffer.getGraphics();

		// Store note text in a StringBuffer
		this.textBuffer = new StringBuffer();

		try {
			this.keyIcon = Image.createImage("/images/main/k");
			this.titleImage = Image.createImage("/images/main/tin");
			this.iconImage = Image.createImage("/images/main/iin");
		} catch(Exception e) {}

		// Open note
		this.page = page;
		this.text = text;
		this.cursorPos = text.length;
		
		if (this.text.length > 0) {
			this.redrawText();
			this.textBuffer.append(TextCodec.decode(text));			
		}

		if (!this.keyboardVisible)
			PageNumberPad.drawBackground(g, width, height);
		this.drawFrame();
		this.redrawText();
		
		// Start thread that blinks the cursor
		new Thread(this).start();
	}

	private void redrawText() {
		MainCanvas.setTint(0);
		
		// Format text into separate lines
		int wordWidth = 0;
		int lineWidth = 0;		int wordCount = 0;		int glyph = 0;
		int textPos = 0;
		ByteArrayOutputStream lineBytes =
			new ByteArrayOutputStream();
		ByteArrayOutputStream layoutBytes =
			new ByteArrayOutputStream();
		short emptyLines = 0;		
		
		// Retrieve all characters
		for (textPos = 0; textPos < this.text.length; textPos++) {
			glyph = this.text[textPos] & 0xFF;	

			// Check if the separator character was found
			if (glyph == (TextCodec.SPACE & 0xFF) || textPos == this.text.length - 1) {
				lineWidth += wordWidth;
				wordCount++;
				// If the screen width was exceeded handle the current line
				if ((this.screenWidth - 12) < lineWidth + wordCount * 3 - 3) {
					// Determine end of line, after which text is moved
					int lastSpace = 0;

					// Determine how much we have to distribute
					int justifyWidth =
						(wordCount > 2) ?
						((this.screenWidth - 12) - 
							(lineWidth - wordWidth)) /
						(wordCount - 2) :
						0;
	// Obtain the buffer for the current line and create a new
	// buffer containing the text on the next line
	// that was cut off
					wordCount = 1;
					byte[] line = lineBytes.toByteArray();
					for (int i = lineBytes.size() - 1; i >= 0; i--) {
						if ((line[i] & 0xFF) == (TextCodec.SPACE & 0xFF)) {
							lastSpace = i;
							break;
						}
					}
					byte[] 
						carried =
							new byte[line.length - lastSpace - 1];
					
					System.arraycopy(line, lastSpace + 1, carried, 0,
						carried.length);

					// Set new extents for both on-screen text elements
					lineWidth = wordWidth;
					
					if (line.length - carried.length == 0)
						emptyLines++;
					else
						emptyLines = 0;

					// Write character range and justification width
					// for this line
					layoutBytes.write((textPos - line.length) / 0xFF);
					layoutBytes.write((textPos - line.length) % 0xFF);
					layoutBytes.write(line.length - carried.length);
					layoutBytes.write(justifyWidth);
					layoutBytes.write(0);
					
					// Start the next line
					lineBytes = new ByteArrayOutputStream();					
					try {
						lineBytes.write(carried);
					}
					catch(Exception e) {}
				}
				lineBytes.write(TextCodec.SPACE);
				wordWidth = 0;
			}
			else {
				if (glyph <= 0xAD) {
					wordWidth += (MainCanvas.uiFont[glyph].length) / this.lineHeight;
				}
				lineBytes.write(glyph);
			}
		}
		
		if (lineBytes.size() > 0) {
			layoutBytes.write((textPos - lineBytes.size()) / 0xFF);
			layoutBytes.write((textPos - lineBytes.size()) % 0xFF);
			layoutBytes.write(lineBytes.size());
			layoutBytes.write(3);
			layoutBytes.write(0);			
		}
		
		this.layout = new byte[layoutBytes.size() - emptyLines * 5];
		System.arraycopy(layoutBytes.toByteArray(), 0, this.layout, 0,
						 layoutBytes.size() - emptyLines * 5);
		lineBytes.reset();
		layoutBytes.reset();
		try {
			layoutBytes.close();
			lineBytes.close();
		} catch(Exception e) {}
		
		// Record character widths and draw each line
		this.charWidths = new byte[this.text.length];
		int layoutPos = 0;
		int charPos;
		int currentWidth;
		int lineEnd;
		int glyphCount;
		
		int posY = this.topMargin;
		
		int layoutLength = this.layout.length;
		if (this.keyboardVisible) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight - this.keyboardHeight - MainCanvas.uiFontHeight);
			posY = 5;
			
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight - this.keyboardHeight);
		g.setColor(0x94715D);
		g.drawLine(0,5,screenWidth, 5);
		} else {
			g.setColor(0xF0F1F1);
			g.fillRect(4, topMargin, this.screenWidth-8, this.screenHeight - topMargin - 30);
			g.setColor(0x9FB7A7);
			g.drawRect(4, topMargin, this.screenWidth-8, this.screenHeight - 30 - topMargin);
		}
		while (layoutPos < layoutLength) {
			// Calculate the extents for the current line
			// based on the current width available
			charPos = ((this.layout[layoutPos] & 0xFF) * 0xFF) + (this.layout[layoutPos + 1] & 0xFF);
			currentWidth = this.screenWidth - 5;
			lineEnd = charPos + this.layout[layoutPos + 2];
			int[] lineGlyphs = new int[this.layout[layoutPos + 2]];
			glyphCount = 0;
			while (charPos < lineEnd) {
				glyph = (this.text[charPos] & 0xFF);
				lineGlyphs[glyphCount++] = glyph;
				if (glyph == (TextCodec.SPACE & 0xFF)) {
					this.charWidths[charPos] = this.layout[layoutPos + 3];
					currentWidth -=  this.layout[layoutPos + 3];
				}
				else if (glyph >= 0xF1) {
					charPos++;
					continue;
				}
				else {					
				// Determine the width of the retrieved character					
				int charWidth = (byte)((MainCanvas.uiFont[glyph].length) / this.lineHeight);
				
				// Cache the width of the current character
				if (glyph <= 0xAD)
					this.charWidths[charPos] = (byte)charWidth;
				// Subtract width from the remaining width
				currentWidth -=charWidth;
				}
				
				// Check if the current character is at the
				// cursor position and change cursor 
				// coordinates accordingly if necessary
				if (this.cursorPos == charPos + 1) {
					this.cursorLine = layoutPos / 5;
					this.cursorX = currentWidth;
				}
				charPos++;
			}

			PageNumberPad.drawIntGlyphs(g, lineGlyphs, posY, this.screenWidth - 6,
						this.layout[layoutPos + 3],
						1, this.screenWidth, this.screenHeight,0,0);
			
			
			posY += lineHeight;
			layoutPos += 5;
		}
		
			if (this.keyboardVisible) {
				g.setColor(0xFFFFFF);			
				g.fillRect(0,this.screenHeight-this.keyboardHeight-MainCanvas.uiFontHeight,this.screenWidth,MainCanvas.uiFontHeight);
				PageNumberPad.drawText(g,this.text.length+"/"+this.maxLength,10, this.screenHeight-this.keyboardHeight-MainCanvas.uiFontHeight, 
							this.screenWidth, this.screenHeight, 0);	
			} else {
				g.setColor(0xFFFFFF);			
				g.fillRect(8,this.screenHeight-32-MainCanvas.uiFontHeight,50,MainCanvas.uiFontHeight);
				PageNumberPad.drawText(g,this.text.length+"/"+this.maxLength,25, this.screenHeight-32-MainCanvas.uiFontHeight, 
							this.screenWidth, this.screenHeight, 3);	
				g.drawImage(this.keyIcon,this.screenWidth-30,this.screenHeight-50,0);
			}
		
		if (modified)
			this.modified = true;
		else 
			this.modified = false;
	}

	private void drawFrame() {
		MainCanvas.setTint(0xFFFFFF);
		if (this.mode==0) {
			g.drawImage(this.titleImage,this.screenWidth-this.titleImage.getWidth() - 5, 1, 0);
			g.drawImage(this.iconImage, 10, 3, 0);			
		} else {
			g.drawImage(this.titleImage,this.screenWidth-this.titleImage.getWidth() - 5, 4, 0);
			g.drawImage(this.iconImage, 10, 6, 0);			
		}
		if (!this.redraw)
			return;

		if (!this.keyboardVisible) {
			PageNumberPad.drawIntGlyphs(g, new int[] {82, 79, 112, 60, 121, 87}, this.screenHeight - MainCanvas.uiFontHeight,
								this.screenWidth - 5, (byte)3, 1, this.screenWidth, this.screenHeight,0,0);
			PageNumberPad.drawIntGlyphs(g, new int[] {108, 104, 65, 111, 166}, this.screenHeight - MainCanvas.uiFontHeight,
								5, (byte)3, 0, this.screenWidth, this.screenHeight,0,0);
		}
		
		PageNumberPad.drawText(g,String.valueOf(this.page),0, (this.screenHeight - 23), this.screenWidth, this.screenHeight, 2);

	}
	
	/**
	 * Process key input and insert characters
	 * into note. Also allow for the typing of 
	 * capital letters and symbols and change the
	 * the character if the same key is 
	 * pressed again.
	 **/
	public final int getKeyAction(int key) {
		if (this.menuOpen) {
			switch (key) {
				case -7:					
					this.menuOpen = false;				
					MainCanvas.setTint(0);
				break;
				case -5:
				case -6:
					MainCanvas.setTint(0);
				return -2;
			}
		}
		else if (key >= 48 && key <= 57) {
			// Do not insert any new characters if the maximum length has 
			// been exceeded
			if (this.text.length < this.maxLength) {				
				if (!this.modified) {
					this.modified = true;
				}	

				// Same key pressed again before the timeout cycles
				// through its characters
				if (!this.newKeyPress && key == this.lastKey) {
					++this.keyRepeat;
				} else {
					this.newKeyPress = true;
					this.lastKey = key;
					this.keyRepeat = 0;
				}
				if (this.cursorPos >= 250) {
					this.newKeyPress = false;
				}
				char[] keyChars = null;
				// Determine next character and change note
				// if necessary

				switch (key) {
			case 49:
				this.pendingKeys = key1Codes;
				keyChars = key1Chars;
				break;
			case 50:
				this.pendingKeys = key2Codes;
				keyChars = key2Chars;
				break;
			case 51:
				this.pendingKeys = key3Codes;
				keyChars = key3Chars;
				break;
			case 52:
				this.pendingKeys = key4Codes;
				keyChars = key4Chars;
				break;
			case 53:
				this.pendingKeys = key5Codes;
				keyChars = key5Chars;
				break;
			case 54:
				this.pendingKeys = key6Codes;
				keyChars = key6Chars;
				break;
			case 55:
				this.pendingKeys = key7Codes;
				keyChars = key7Chars;
				break;
			case 56:
				this.pendingKeys = key8Codes;
				keyChars = key8Chars;
				break;
			case 57:
				this.pendingKeys = key9Codes;
				keyChars = key9Chars;
				break;
			case 48:
				this.pendingKeys = key0Codes;
				keyChars = key0Chars;
			}
				if(keyChars != null) {
				// Wrap around to the first character of the key
				if (this.keyRepeat >= keyChars.length)
					this.keyRepeat -= keyChars.length;

				// Insert or modify character at cursor position
				if (this.newKeyPress) {
					// If the new character, insert
					this.textBuffer.insert(this.cursorPos,
						keyChars[this.keyRepeat]);
					this.redraw = true;
					++this.cursorPos;
					++this.charCount;
				}
				else {
				// Otheriwse change
					this.textBuffer.setCharAt(this.cursorPos - 1,
						keyChars[this.keyRepeat]);
					this.redraw = true;
				}
				
				this.text =
					TextCodec.encode(
						TextCodec.normalize(
							this.textBuffer.toString()).toCharArray());

				//  Remember the current time
				// to determine at which time to
				// insert a new character
				this.redrawText();
				this.lastKeyTime = System.currentTimeMillis();

				// The user hasn't seen the new character yet
				this.newKeyPress = false;
			}
			}
		} else {
			switch(key) {
				case 42:
				case -8:
				deleteChar();					
					if (!this.modified) {
						this.modified = true;
					}				
				return -1;
				case -6:
				case -5:
					if (this.keyboardVisible) {
						this.keyboardVisible = false;
						PageNumberPad.drawBackground(g, this.screenWidth, this.screenHeight);
						this.drawFrame();
						this.redrawText();
					} else {
						if (this.text.length == 0)
							NoteStore.clearMark(this.page, MainCanvas.currentBook);
						else
							NoteStore.saveNote(this.page,MainCanvas.currentBook,this.text);
						return -2;
					}
					break;
				case -7:
					if (this.keyboardVisible) {
						this.keyboardVisible = false;
						PageNumberPad.drawBackground(g, this.screenWidth, this.screenHeight);
						this.drawFrame();
						this.redrawText();
					} else {
						if (this.modified) {
							this.menuOpen = true;
							slideOffset=3 * MainCanvas.uiFontHeight;
						} else {
							return -2;
						}
					}
					break;
				case -3:							
							// Move right
							if (this.cursorPos < this.text.length) {
								this.cursorX -= this.charWidths[this.cursorPos];
								++this.cursorPos;
								// Change line if necessary
								if (this.cursorX <= 10) {
									this.cursorX = this.screenWidth - 5;
									++this.cursorLine;		
								}
								this.newKeyPress = true;
							}	
						
				break;
				case -4:
					// Move left
					if (this.cursorPos > 0) {
						--this.cursorPos;
						this.cursorX += this.charWidths[this.cursorPos];
						if (this.cursorX >= this.screenWidth - 10) {
							this.cursorX = 15;
							--this.cursorLine;
						}
						this.newKeyPress = true;
					}
				break;
			}
		}
		return -1;
		
	}
	
	private void deleteChar() {
		if (this.text.length > 0 && this.cursorPos > 0) {
			this.cursorPos -= 1;
			this.charCount -= 1;
			this.textBuffer.deleteCharAt(this.cursorPos);
			this.text =
				TextCodec.encode(
					TextCodec.normalize(
						this.textBuffer.toString()).toCharArray());
			this.redrawText();
		}
	}
	
	public final void pointerPressed(int px, int py) {
		int keyY = py - this.keyboardTop;
		if (this.screenHeight - py < this.lineHeight && !this.keyboardVisible) {
			// Peripheral menu keys
			if (px < this.screenWidth / 3) {
				this.pendingAction = -6;
			}
			else if (px > (this.screenWidth * 2) / 3) {
				this.pendingAction = -7;
			}
		} else if(this.keyboardVisible && keyY > 0) {
			// Character keys
			if (this.shiftMode)
				this.previewGlyph = this.shiftKeyGlyphs[((4 * keyY) / this.keyboardHeight) * 11 + ((px * 11) / this.keyboardWidth)];
			else
				this.previewGlyph = this.keyGlyphs[((4 * keyY) / this.keyboardHeight) * 11 + ((px * 11) / this.keyboardWidth)];
			
		} else if (!this.keyboardVisible) {
			if (py > this.topMargin && py < this.screenHeight - 30 && px > 10 && px < this.screenWidth - 10) {
				this.pendingAction = -2;
			}
		}
	}
	
	public final void pointerDragged(int px, int py) {
		int keyY = py - (this.screenHeight - this.keyboardHeight);
		if(this.keyboardVisible && keyY > 0) {
			// Character keys
			if (this.shiftMode)
				this.previewGlyph = this.shiftKeyGlyphs[((4 * keyY) / this.keyboardHeight) * 11 + ((px * 11) / this.keyboardWidth)];
			else
				this.previewGlyph = this.keyGlyphs[((4 * keyY) / this.keyboardHeight) * 11 + ((px * 11) / this.keyboardWidth)];
		}
	}
	
	public final int pointerReleased(int px, int py) {
		int keyY = py - this.keyboardTop;
		if (this.screenHeight - py < this.lineHeight && !this.keyboardVisible) {
			// Peripheral menu keys
			if (px < this.screenWidth / 3) {
				if (this.pendingAction == -6)
					return -6;
			}
			else if (px > (this.screenWidth * 2) / 3) {
				if (this.pendingAction == -7)
					return -7;
			}
			return -100;
		} else if(this.keyboardVisible && keyY > 0) {// Normal character keys
			// Character keys
			char pressedKey;
			
			if (this.shiftMode)
				pressedKey = this.shiftKeyGrid[((4 * keyY) / this.keyboardHeight)][((px * 11) / this.keyboardWidth)];
			else
				pressedKey = this.keyGrid[((4 * keyY) / this.keyboardHeight)][((px * 11) / this.keyboardWidth)];
			
		// The next keypress starts a new character
		this.newKeyPress = true;

		switch (pressedKey) {
			case '\u1000':
			break;
			case '\u0001':
				this.keyboardVisible = false;
				PageNumberPad.drawBackground(g, this.screenWidth, this.screenHeight);
				this.drawFrame();
				this.redrawText();
				break;
			case '\u0002':
				// Move right
				if (this.cursorPos < this.text.length) {
					this.cursorX -= this.charWidths[this.cursorPos];
					++this.cursorPos;
					// Change line if necessary
					if (this.cursorX <= 10) {
						this.cursorX = this.screenWidth - 5;
						++this.cursorLine;		
					}
				}	
			break;
			case '\u0003':
				// Move left
				if (this.cursorPos > 0) {
					--this.cursorPos;
					this.cursorX += this.charWidths[this.cursorPos];
					if (this.cursorX >= this.screenWidth - 10) {
						this.cursorX = 15;
						--this.cursorLine;
					}
				}
			break;
			case '\u0004':
				this.shiftMode = (!this.shiftMode);
				PageNumberPad.drawKeypad(g,shiftMode,this.screenWidth,this.screenHeight);
				break;
			case '\b':
				deleteChar();
					
					if (!this.modified) {
						this.modified = true;
						this.drawFrame();
					}
			break;
			default:
				// Insert character at cursor position
				
				// Do not insert any new characters if the maximum length has 
				// been exceeded
				if (this.text.length < this.maxLength) {	
					if (!this.modified) {
						this.modified = true;
						this.drawFrame();
					}
					
					// Insert new character
					this.textBuffer.insert(this.cursorPos,	pressedKey);
					this.redraw = true;
					++this.cursorPos;
					++this.charCount;
					
					this.text =
						TextCodec.encode(
							TextCodec.normalize(
								this.textBuffer.toString()).toCharArray());

					//  Remember the current time
					// to determine at which time to
					// insert a new character
					this.redrawText();
					this.lastKeyTime = System.currentTimeMillis();
				}
			break;
		}
			
			this.newKeyPress = true;

		} else if (!this.keyboardVisible) {
			if (py > this.topMargin && py < this.screenHeight - 30 && px > 10 && px < this.screenWidth - 10) {
				this.shiftMode = false;
				this.keyboardVisible = true;
				g.setColor(0xFFFFFF);
				g.fillRect(0, this.keyboardTop, this.screenWidth, this.keyboardHeight);
				PageNumberPad.drawKeypad(g, this.shiftMode, this.screenWidth, this.screenHeight);
				this.redrawText();
			}
		}
		this.previewGlyph = -1;
		return -250;
	}
	

	/**
	 * Set members to null objects in order to clean
	 * up heap space.
	 */
	public final void dispose() {
		this.buffer = Image.createImage(1, 1);
		this.buffer = null;
		
		this.text = new byte[0];
		this.charWidths = new byte[0];
		this.g = null;
	}

	/**
	 * Cursor blink logic, which is executed on a
	 * separate thread until dispose() drops the graphics.
	 */
	public final void run() {
		while (this.g != null) {
			long currentTime = System.currentTimeMillis();
			
			// Blink cursor
			if (this.blinkTime + 800 < currentTime) {
				this.cursorVisible = (!this.cursorVisible);
				this.blinkTime = currentTime;
			}

	// Show a new symbol once we have gotten no response on 
	// repeating the
	// key for a certain amount of time (about 800ms)
			if (!this.newKeyPress &&
			    this.lastKeyTime + 800 < currentTime) {
				this.newKeyPress = true;
			}

			try {
				synchronized(this) {
					// Sleeping for a maximum of 50ms
					wait(50);
				}
			}
			catch(Exception e) {}
		}
	}
}
