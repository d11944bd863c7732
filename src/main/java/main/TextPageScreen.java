package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPageScreen extends SettingsStore {

	private Image buffer = null;
	private Graphics graphics = null;
	private int width;
	private int height;
	/**
	 * Each record describes one laid-out line, and the line's offset into text is stored in base
	 * 255 as {hb, lb}.
	 */
	private byte[] records;   //group of 6 bytes {hb, lb, length, wordspace, alignment, right space/avg interval between words}
	private byte[] text;   //#text file stored in a byte array

	private int lineY = 30;
	private int contentTop = MainCanvas.headerHeight;
	private int currentLine = 0;
	private int scrollY = 0;
	private boolean painting = false;
	private int contentHeight = 0;
	private int lastY;



    public TextPageScreen(final int screenW, final int screenH) {
		width = screenW;
		height = screenH;

		// All drawing goes to this off-screen image; paint() only copies it, so a change shows
		// only after hasSettingsStore() redraws it.
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();

		try {
			Image.createImage("/images/h");
		} catch (Exception ex) { }

		MainCanvas.setTint(0xffffff);

		createSettingsStore();
		// buildLayout() needs text from createSettingsStore() and sets records, which the next
		// line reads, so this order is fixed.
		buildLayout();
		// One FONT_HEIGHT per 6-byte record; with 10 records and FONT_HEIGHT 16 this gives 160.
		contentHeight = records.length/6*MainCanvas.uiFontHeight;
		PageNumberPad.drawBackground(graphics, width, height);

		try{
			Image tamImage = Image.createImage("/images/main/tam");
			graphics.drawImage(tamImage, width - tamImage.getWidth() - 5, 6, 0);
			graphics.drawImage(Image.createImage("/images/main/iam"), 10, 0, 0);

			// soft key backgrounds
			graphics.drawImage(MainCanvas.headerImage, 3, height-23, 0);
			graphics.drawImage(MainCanvas.headerImage, width-70, height-23, 0);
		} catch (Exception ex) { }

		PageNumberPad.drawIntGlyphs(graphics, new int[] {82, 79, 112, 60, 121, 87}, height - MainCanvas.uiFontHeight, (width - 1), (byte) 3, 1, width, height, 0, 0);

		MainCanvas.setTint(0x000000);

		// initial paint of the text area
		hasSettingsStore();
    }



    public final void paint(final Graphics g) {
		g.drawImage(buffer, 0, 0, 0);
    }



	public final void dispose() {
	}



    public final int getKeyAction(final int keyCode) {
	    switch(keyCode) {
		// scrollY never goes above contentTop, which is where the first line sits; scrolling down
		// makes it smaller.
		case -1:					// up
			if(scrollY < contentTop) {
				scrollY += (height - 80);
			}
			if(scrollY > contentTop) {
				scrollY = contentTop;
			}
			hasSettingsStore();
		    break;
		case -2:					// down
			if ((scrollY + contentHeight) > (height - 30)) {
				scrollY -= (height - 80);
			}
			if ((scrollY + contentHeight) < (height - 30)) {
				scrollY = Math.min(contentTop, height - 30 - contentHeight);
			}
			hasSettingsStore();
		    break;
		case -7:  // right soft key
		    return -2;
	    }
	    return -1;
	}


    public final int pointerReleased(final int keyCode, final int gameAction) {
		return -100;
    }



	public final void pointerPressed(final int x, final int y) {
		// The release handler measures its move from this last drag position.
		lastY = y;
		if (y > 30) {
			if (y < (height - 30)) {

			}
		}
	}



	public final void pointerDragged(final int x, final int y) {
		int newScrollY = scrollY + (y - lastY);
		// Top clamp is contentTop; bottom clamp keeps the last line at height - 30.
		if (newScrollY >= contentTop) {
			newScrollY = contentTop;
		} else if (newScrollY + contentHeight < height - 30) {
			newScrollY = Math.min(contentTop, height - 30 - contentHeight);
		}

		if (newScrollY != scrollY) {
			// A release that arrives during a repaint is dropped, and scrollY is left unchanged.
			if (!painting) {
				scrollY = newScrollY;
				hasSettingsStore();
			}
		}
		lastY = y;
	}


    /* loads the text resource */
	private void createSettingsStore() {
		DataInputStream is = null;
		try {
			// two-byte length prefix followed by the text bytes
			is = new DataInputStream(getClass().getResourceAsStream("/a"));
			int lb0 = is.read() & 0xff;
			int lb1 = is.read() & 0xff;
			// The prefix is base 255, not 256: bytes 1, 10 give 265.
			int textLen = lb0 * 255 + lb1;
			text = new byte[textLen];

			is.readFully(text, 0, textLen);
		} catch (Exception ex) {
			// On any read failure the text becomes two word gaps.
			text = new byte[] {(byte)242, (byte)242};
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {}
		}
	}




	/**
	 * Redraws the text area into the buffer, with the first record at y = scrollY, and raises
	 * painting while it runs.
	 */
	private void hasSettingsStore() {
		painting = true;
		graphics.setColor(0xf0f1f1);
		graphics.fillRect(3, contentTop, width - 6, height - contentTop - 30);
		graphics.setColor(0xc4cfd7);
		graphics.drawRect(3, contentTop, width - 6, height - contentTop - 30);

		// paint text
		int y0 = 0;
		int lineHeight;   // top of the clip area of the line
		int clipHeight;
		lineY = scrollY;
		int to = records.length;
		try {
			for (int j = y0; j < to; j += 6) {
				// Lines above the area still advance lineY so the following lines land at the
				// right y.
				if (lineY < contentTop - MainCanvas.uiFontHeight) {
					lineY += MainCanvas.uiFontHeight;
					continue;
				} else if (lineY < contentTop) {
					lineHeight = contentTop;
					// For a partly hidden top line only its lower part is shown: with contentTop
					// 40, FONT_HEIGHT 16 and lineY 30, clipHeight is 6, so rows 40 to 45 show.
					clipHeight = MainCanvas.uiFontHeight - (contentTop - lineY);
					currentLine = j / 6;
				} else if (lineY == contentTop) {
					lineHeight = contentTop;
					clipHeight = MainCanvas.uiFontHeight;
					currentLine = j / 6;
				} else if (lineY < height - 30) {
					lineHeight = lineY;
					if (lineY + MainCanvas.uiFontHeight > height - 30) {
						clipHeight = height - 30 - lineY;
					} else {
						clipHeight = MainCanvas.uiFontHeight;
					}
				} else {
					break;
				}

				// Decodes the base-255 offset: bytes 2, 90 give 600.
				int i = (records[j]&0xff) * 255 + (records[j + 1]&0xff);
				// Text is laid out right to left from a 5 px margin, and x moves left.
				int x = width - 5;
				int wordSpace = records[j + 3];
				switch (records[j+4]) {
					case 0:  //right, stored word gap
						wordSpace = records[j + 3];
						break;
					case 1:  //left
						x = 5 + (records[j + 5]&0xff);
						wordSpace = 3;
						break;
					case 2:  //center
						x = (width + (records[j + 5]&0xff))/2;
						wordSpace = 3;
						break;
					case 3: //right, default word gap
						wordSpace = 3;
						break;
					default:
						break;
				}

				int end = i + records[j+2];
				while (i < end) {
					int glyph = text[i]&0xff;
					if (glyph == 251) {  // extended glyph set
						try {
							glyph = text[++i]&0xff;
							// Glyph arrays hold w * FONT_HEIGHT_EX pixels, so w is the array
							// length divided by the height.
							int w = MainCanvas.symbolFont[glyph].length/MainCanvas.symbolFontHeight;
							x -= w;
							graphics.clipRect(x, lineHeight, w, clipHeight);
							graphics.drawRGB(MainCanvas.symbolFont[glyph], 0, w, x, lineY, w, MainCanvas.symbolFontHeight, true);
							// clipRect only narrows the current clip, so the clip is reset after
							// every glyph.
							graphics.setClip(0, 0, width, height);
						} catch (Exception e) {
							System.out.println("glyph = " + glyph);
						}
					} else {
						// Any other byte above 243 is skipped together with the byte after it.
						if (glyph > 243) {
							if (glyph == 254) {   // control byte with one argument, not drawn
							}
							i++;
							i++;
							continue;
						}
						else if (glyph == 242) { // word gap
							x -= wordSpace;
							i++;
							continue;
						}
						else if (glyph == 241 || glyph == 243) { // line delimiter
							i++;
							continue;
						}

						try {
							int w = MainCanvas.uiFont[glyph].length/MainCanvas.uiFontHeight;
							// Only glyphs up to 0xAC (172) move x; higher ones are drawn at the
							// current x over the previous glyph, and buildLayout gives them no
							// width either.
							if (glyph <= 0xAC) {  // glyphs drawn right to left
								x -= w;
							}
							graphics.clipRect(x, lineHeight, w, clipHeight);
							graphics.drawRGB(MainCanvas.uiFont[glyph], 0, w, x, lineY, w, MainCanvas.uiFontHeight, true);
							graphics.setClip(0, 0, width, height);
						} catch (Exception e) {
							System.out.println("glyph = " + glyph);
						}
					}
					i++;
				}

				lineY += MainCanvas.uiFontHeight;
			}
		} catch (Exception ex) {
			System.out.println("error: " + ex.toString());
		}


		// scroll bar
		if (contentHeight > height - 60) {
			graphics.setColor(0x6E5B41);
			// This branch runs only when contentHeight is non-zero, so the line count here is at
			// least one.
			int thumbStep = (height - contentTop - 30) / (records.length / 6);
			graphics.fillRect(3, (contentTop - scrollY) * (height - contentTop - 30) / contentHeight + contentTop, 2, thumbStep * ((height - 60) / MainCanvas.uiFontHeight));
		}

		painting = false;
	}











    /**
     * Splits text into lines of at most width - 10 px with 3 px between words, writes a 6-byte
     * record per line, and reverses number runs inside text.
     */
    private void buildLayout() {
		if (text == null) {
			records = new byte[] {0, 0, 0, 0, 0};
			return;
		}

	    int sym = 0;
	    int lastWordSpace = 3;   // word gap stored in the last record
		boolean isWords = false;
		boolean isSpace = false;
		int lineLen = 0;   // width of the words on the current line
	    ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
	    int lineLength = 0;   // width of the current word
	    int linesMax = 0;   // words on the current line
	    int i = 0;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    short differLine = 0;   // trailing empty records to drop
	    ByteArrayOutputStream productionBuffer = new ByteArrayOutputStream();

	    for (; i < text.length; i++) {
		    sym = text[i]&0xff;
		    if (sym == 241 /* line delimiter */ || sym == 242 /* space between words */) {   // space, newline

			    lineLen += lineLength;
			    linesMax++;

				boolean erasedPageLine = false;
				// Example: with width 176, words of 40, 50 and 60 take 150 + 6 = 156 <= 166 and
				// fit; a fourth word of 20 needs 170 + 9 = 179 and breaks.
				if (width - 10 < lineLen + linesMax * 3 - 3) {
				    // line overflows: the last word moves to the next line
					int pos = 0;
					byte[] tmp = lineBuffer.toByteArray();
					for (int j = lineBuffer.size() - 1; j >= 0; j--) {
						if ((tmp[j]&0xff) == 242) {  // delimiter between words
							pos = j;
							break;
						}
					}

					byte[] tmp2 = new byte[tmp.length - pos - 1];
					System.arraycopy(tmp, pos + 1, tmp2, 0, tmp2.length);


					if (isSpace) {   // write the buffered number run back into the text
						byte[] tmp3 = productionBuffer.toByteArray();
					    for (int j = tmp3.length - tmp2.length - 2; j >= 0; j--) {
						    text[i - j - tmp2.length-2] = tmp3[j];
					    }
					    erasedPageLine = true;
				    }

					int prevLen = lineLen - lineLength;   // width of the words that stay on this line
					int rightSpace = prevLen + (linesMax * 3 - 6);
					int wordSpace = 0;
				    if (linesMax > 2) {
					    // Justified gap: with width 176, prevLen 140 and linesMax 4, the two gaps
					    // get (166 - 140) / 2 = 13 px.
					    wordSpace = (width - 10 - prevLen) / (linesMax - 2);
				    }

				    linesMax = 1;
					lineLen = lineLength;   // the moved word starts the next line


				    // record of the finished line
					if (tmp.length - tmp2.length == 0) {
						differLine++;
					} else {
						differLine = 0;
					}
					// The line start is i minus the buffered byte count, so lineBuffer must hold
					// exactly one byte for each text byte consumed.
					out.write((i - tmp.length)/255);
					out.write((i - tmp.length)%255);
					out.write(tmp.length - tmp2.length);
				    // write() keeps only the low 8 bits of each value.
				    out.write(wordSpace);
					out.write(0);
					out.write(rightSpace);

					lineBuffer.reset();
				    productionBuffer.reset();
					isWords = false;

					try {
						if (erasedPageLine) {
							productionBuffer.reset();
							productionBuffer.write(tmp2, 1, tmp2.length-1);
							productionBuffer.write((byte) 251);
						}
						lineBuffer.write(tmp2);
						isWords = true;
					} catch (Exception ex) {
					}


					if (sym == 241) {  //line delimiter
						if (isSpace) {
							byte[] tmp3 = productionBuffer.toByteArray();
						    for (int j = tmp3.length - 1; j >= 0; j--) {
								text[i-j-1] = tmp3[j];
							}
						}

						if (!isWords) {  // empty line
							differLine++;
						} else {
							differLine = 0;
						}
					    out.write((i - lineBuffer.size())/255);
					    out.write((i - lineBuffer.size())%255);
						out.write(lineBuffer.size());
						out.write(3);   // word gap
					    out.write(0);  // alignment
					    out.write(rightSpace);

						lineBuffer.reset();
						productionBuffer.reset();
						isSpace = false;
						isWords = false;
						linesMax = 0;
						lineLen = 0;
					}
			    } else if (sym == 241) {  //line delimiter

					if (isSpace) {
						byte[] tmp = productionBuffer.toByteArray();
						for (int j = tmp.length - 1; j >= 0; j--) {
							text[i - j - 1] = tmp[j];
						}
					}

					// Only the value from the last paragraph is used; it is patched into the final
					// record at the end.
					lastWordSpace = 0;
					if (linesMax > 1) {
						lastWordSpace = (width - 10 - lineLen) / (linesMax - 1);
					}
					if (!isWords) {  // empty line
				        differLine++;
					} else {
			            differLine = 0;
					}

					out.write((i - lineBuffer.size())/255);
					out.write((i - lineBuffer.size())%255);
					out.write(lineBuffer.size());
					out.write(3);   // word gap
					out.write(0);  // alignment
					out.write(lineLen + (linesMax*3 - 3));

					lineBuffer.reset();
					productionBuffer.reset();
					isSpace = false;
					isWords = false;
					linesMax = 0;
					lineLen = 0;
				}
				if (sym == 242) {
					if (isSpace) {
						productionBuffer.write((byte) 242);
					}
					lineBuffer.write((byte) 242);
				}
				lineLength = 0;
			    /* end delimiters procesing */
		    } else if (sym == 252) {      // control sequence with three arguments
				lineBuffer.write((byte) sym);
				i++;
				lineBuffer.write(text[i++]);
				lineBuffer.write(text[i++]);
				lineBuffer.write(text[i]);
			} else if (sym == 253) {      // single control byte
				lineBuffer.write((byte) sym);
			} else if (sym == 254) {      // control byte with one argument
				lineBuffer.write((byte) sym);
				i++;
				lineBuffer.write(text[i]&0xff);
			} else if (sym == 251) {      // extended glyph
				isSpace = true;
				i++;
				isWords = true;
				// The index is buffered before the 251 marker, so when the run is written back
				// reversed each pair still reads 251, index.
				productionBuffer.write(text[i]);
				lineBuffer.write((byte) sym);
			    productionBuffer.write(sym);
				byte ex = text[i];
			    lineLength += MainCanvas.symbolFont[ex].length / MainCanvas.symbolFontHeight;   // append current data
				lineBuffer.write(ex);  // append current data
			} else if (sym < 25 && isSpace) {  // glyph continuing a number run
				isWords = true;
				productionBuffer.write(sym);
				lineLength += MainCanvas.uiFont[sym].length / MainCanvas.uiFontHeight;
				lineBuffer.write((byte) sym);
			} else if (sym <= 172) {
				if (isSpace) {
					byte[] tmp = productionBuffer.toByteArray();
					int s = tmp.length - 1;
					int step = 1;
					if (tmp[tmp.length - 1] == (byte) 242) {  // run ends with a word gap
						s = tmp.length - 2;
						step = 2;
					}
					for (int j = s; j >= 0; j--) {
						// Element j goes to i - j - step, so the run is stored reversed and reads
						// left to right when drawn right to left; only bytes before i are written.
						text[i - j - step] = tmp[j];
					}
					isSpace = false;
				}

				isWords = true;
				lineLength += MainCanvas.uiFont[sym].length / MainCanvas.uiFontHeight;

				lineBuffer.write((byte) sym);
			} else if (sym > 172 && sym < 200) {
				if (isSpace) {
					byte[] tmp = productionBuffer.toByteArray();
					for (int j = tmp.length - 1; j >= 0; j--) {
						text[i - j - 1] = tmp[j];
					}
				}
				isSpace = false;

				isWords = true;
				lineBuffer.write((byte) sym);
			} else {     // byte with one argument
				lineBuffer.write((byte) sym);
				lineBuffer.write(text[++i]&0xff);
			}
		}
	    if (isWords) { // last line

			if (isSpace) {
				byte[] tmp = productionBuffer.toByteArray();
				for (int j = tmp.length - 1; j >= 0; j--) {
					text[i - j - 1] = tmp[j];
				}
			}

			lastWordSpace = 0;
			if (linesMax > 1) {
				lastWordSpace = (width - 10 - lineLen) / (linesMax - 1);
			}

			out.write((i - lineBuffer.size())/255);
			out.write((i - lineBuffer.size())%255);
			out.write(lineBuffer.size());
			out.write(3);   // word gap
			out.write(0);  // alignment
			out.write(lineLen + (linesMax*3 - 6));
		}


	    // Trailing empty records are dropped, 6 bytes each.
	    records = new byte[out.size() - differLine * 6];
	    System.arraycopy(out.toByteArray(), 0, records, 0, out.size() - differLine * 6);

	    lineBuffer.reset();
	    out.reset();
	    try {
		    out.close();
		    // Patches the word-gap byte of the last record. If records is empty the index is
		    // negative, and the catch swallows the exception.
		    records[records.length-3] = (byte) lastWordSpace;
		    lineBuffer.close();
	    } catch (Exception ex) {
	    }

	    scrollY = contentTop;
    }
}
