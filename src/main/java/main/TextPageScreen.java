package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import app.records.TextCodec;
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
	private byte[] lineRecords;   //group of 6 bytes {hb, lb, length, wordspace, alignment, right space/avg interval between words}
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
		// only after redrawText() redraws it.
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();

		try {
			Image.createImage("/images/h");
		} catch (Exception ex) { }

		MainCanvas.setTint(0xffffff);

		loadText();
		// buildLayout() needs text from loadText() and sets lineRecords, which the next
		// line reads, so this order is fixed.
		buildLayout();
		// One uiFontHeight per 6-byte record; with 10 records and uiFontHeight 16 this gives 160.
		contentHeight = lineRecords.length/6*MainCanvas.uiFontHeight;
		PageNumberPad.drawBackground(graphics, width, height);

		try{
			Image tamImage = Image.createImage("/images/main/tam");
			graphics.drawImage(tamImage, width - tamImage.getWidth() - 5, 6, 0);
			graphics.drawImage(Image.createImage("/images/main/iam"), 10, 0, 0);

			// soft key backgrounds
			graphics.drawImage(MainCanvas.buttonImage, 3, height-23, 0);
			graphics.drawImage(MainCanvas.buttonImage, width-70, height-23, 0);
		} catch (Exception ex) { }

		PageNumberPad.drawIntGlyphs(graphics, new int[] {82, 79, 112, 60, 121, 87}, height - MainCanvas.uiFontHeight, (width - 1), (byte) 3, 1, width, height, 0, 0);

		MainCanvas.setTint(0x000000);

		// initial paint of the text area
		redrawText();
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
			redrawText();
		    break;
		case -2:					// down
			if ((scrollY + contentHeight) > (height - 30)) {
				scrollY -= (height - 80);
			}
			if ((scrollY + contentHeight) < (height - 30)) {
				scrollY = Math.min(contentTop, height - 30 - contentHeight);
			}
			redrawText();
		    break;
		case -7:  // right soft key
		    return -2;
	    }
	    return -1;
	}


    public final int pointerReleased(final int x, final int y) {
		return -100;
    }



	public final void pointerPressed(final int x, final int y) {
		// The drag handler measures its move from this position.
		lastY = y;
		if (y > MainCanvas.headerHeight) {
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
			// A drag that arrives during a repaint is dropped, and scrollY is left unchanged.
			if (!painting) {
				scrollY = newScrollY;
				redrawText();
			}
		}
		lastY = y;
	}


    /* loads the text resource */
	private void loadText() {
		DataInputStream is = null;
		try {
			// two-byte length prefix followed by the text bytes
			is = new DataInputStream(getClass().getResourceAsStream("/a"));
			int highByte = is.read() & 0xff;
			int lowByte = is.read() & 0xff;
			// The prefix is base 255, not 256: bytes 1, 10 give 265.
			int textLen = highByte * 255 + lowByte;
			text = new byte[textLen];

			is.readFully(text, 0, textLen);
		} catch (Exception ex) {
			// On any read failure the text becomes two word gaps.
			text = new byte[] {TextCodec.SPACE, TextCodec.SPACE};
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
	private void redrawText() {
		painting = true;
		graphics.setColor(0xf0f1f1);
		graphics.fillRect(3, contentTop, width - 6, height - contentTop - 30);
		graphics.setColor(0xc4cfd7);
		graphics.drawRect(3, contentTop, width - 6, height - contentTop - 30);

		// paint text
		int clipTop;   // top of the clip area of the line
		int clipHeight;
		lineY = scrollY;
		int to = lineRecords.length;
		try {
			for (int j = 0; j < to; j += 6) {
				// Lines above the area still advance lineY so the following lines land at the
				// right y.
				if (lineY < contentTop - MainCanvas.uiFontHeight) {
					lineY += MainCanvas.uiFontHeight;
					continue;
				} else if (lineY < contentTop) {
					clipTop = contentTop;
					// For a partly hidden top line only its lower part is shown: with contentTop
					// 40, uiFontHeight 16 and lineY 30, clipHeight is 6, so rows 40 to 45 show.
					clipHeight = MainCanvas.uiFontHeight - (contentTop - lineY);
					currentLine = j / 6;
				} else if (lineY == contentTop) {
					clipTop = contentTop;
					clipHeight = MainCanvas.uiFontHeight;
					currentLine = j / 6;
				} else if (lineY < height - 30) {
					clipTop = lineY;
					if (lineY + MainCanvas.uiFontHeight > height - 30) {
						clipHeight = height - 30 - lineY;
					} else {
						clipHeight = MainCanvas.uiFontHeight;
					}
				} else {
					break;
				}

				// Decodes the base-255 offset: bytes 2, 90 give 600.
				int i = (lineRecords[j]&0xff) * 255 + (lineRecords[j + 1]&0xff);
				// Text is laid out right to left from a 5 px margin, and x moves left.
				int x = width - 5;
				int wordSpace = lineRecords[j + 3];
				switch (lineRecords[j+4]) {
					case 0:  //right, stored word gap
						wordSpace = lineRecords[j + 3];
						break;
					case 1:  //left
						x = 5 + (lineRecords[j + 5]&0xff);
						wordSpace = 3;
						break;
					case 2:  //center
						x = (width + (lineRecords[j + 5]&0xff))/2;
						wordSpace = 3;
						break;
					case 3: //right, default word gap
						wordSpace = 3;
						break;
					default:
						break;
				}

				int end = i + lineRecords[j+2];
				while (i < end) {
					int glyph = text[i]&0xff;
					if (glyph == 251) {  // extended glyph set
						try {
							glyph = text[++i]&0xff;
							// Glyph arrays hold w * symbolFontHeight pixels, so w is the array
							// length divided by the height.
							int w = MainCanvas.symbolFont[glyph].length/MainCanvas.symbolFontHeight;
							x -= w;
							graphics.clipRect(x, clipTop, w, clipHeight);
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
							graphics.clipRect(x, clipTop, w, clipHeight);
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
			int thumbStep = (height - contentTop - 30) / (lineRecords.length / 6);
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
			lineRecords = new byte[] {0, 0, 0, 0, 0};
			return;
		}

	    int sym = 0;
	    int lastWordSpace = 3;   // word gap stored in the last record
		boolean lineHasWords = false;
		boolean inNumberRun = false;
		int lineWidth = 0;   // width of the words on the current line
	    ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
	    int wordWidth = 0;   // width of the current word
	    int wordCount = 0;   // words on the current line
	    int i = 0;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    short trailingEmpty = 0;   // trailing empty records to drop
	    ByteArrayOutputStream numberRun = new ByteArrayOutputStream();

	    for (; i < text.length; i++) {
		    sym = text[i]&0xff;
		    if (sym == 241 /* line delimiter */ || sym == 242 /* space between words */) {   // space, newline

			    lineWidth += wordWidth;
			    wordCount++;

				boolean runWrittenBack = false;
				// Example: with width 176, words of 40, 50 and 60 take 150 + 6 = 156 <= 166 and
				// fit; a fourth word of 20 needs 170 + 9 = 179 and breaks.
				if (width - 10 < lineWidth + wordCount * 3 - 3) {
				    // line overflows: the last word moves to the next line
					int pos = 0;
					byte[] lineBytes = lineBuffer.toByteArray();
					for (int j = lineBuffer.size() - 1; j >= 0; j--) {
						if ((lineBytes[j]&0xff) == 242) {  // delimiter between words
							pos = j;
							break;
						}
					}

					byte[] movedWord = new byte[lineBytes.length - pos - 1];
					System.arraycopy(lineBytes, pos + 1, movedWord, 0, movedWord.length);


					if (inNumberRun) {   // write the buffered number run back into the text
						byte[] runBytes = numberRun.toByteArray();
					    for (int j = runBytes.length - movedWord.length - 2; j >= 0; j--) {
						    text[i - j - movedWord.length-2] = runBytes[j];
					    }
					    runWrittenBack = true;
				    }

					int prevLen = lineWidth - wordWidth;   // width of the words that stay on this line
					int rightSpace = prevLen + (wordCount * 3 - 6);
					int wordSpace = 0;
				    if (wordCount > 2) {
					    // Justified gap: with width 176, prevLen 140 and wordCount 4, the two gaps
					    // get (166 - 140) / 2 = 13 px.
					    wordSpace = (width - 10 - prevLen) / (wordCount - 2);
				    }

				    wordCount = 1;
					lineWidth = wordWidth;   // the moved word starts the next line


				    // record of the finished line
					if (lineBytes.length - movedWord.length == 0) {
						trailingEmpty++;
					} else {
						trailingEmpty = 0;
					}
					// The line start is i minus the buffered byte count, so lineBuffer must hold
					// exactly one byte for each text byte consumed.
					out.write((i - lineBytes.length)/255);
					out.write((i - lineBytes.length)%255);
					out.write(lineBytes.length - movedWord.length);
				    // write() keeps only the low 8 bits of each value.
				    out.write(wordSpace);
					out.write(0);
					out.write(rightSpace);

					lineBuffer.reset();
				    numberRun.reset();
					lineHasWords = false;

					try {
						if (runWrittenBack) {
							numberRun.reset();
							numberRun.write(movedWord, 1, movedWord.length-1);
							numberRun.write((byte) 251);
						}
						lineBuffer.write(movedWord);
						lineHasWords = true;
					} catch (Exception ex) {
					}


					if (sym == 241) {  //line delimiter
						if (inNumberRun) {
							byte[] runBytes = numberRun.toByteArray();
						    for (int j = runBytes.length - 1; j >= 0; j--) {
								text[i-j-1] = runBytes[j];
							}
						}

						if (!lineHasWords) {  // empty line
							trailingEmpty++;
						} else {
							trailingEmpty = 0;
						}
					    out.write((i - lineBuffer.size())/255);
					    out.write((i - lineBuffer.size())%255);
						out.write(lineBuffer.size());
						out.write(3);   // word gap
					    out.write(0);  // alignment
					    out.write(rightSpace);

						lineBuffer.reset();
						numberRun.reset();
						inNumberRun = false;
						lineHasWords = false;
						wordCount = 0;
						lineWidth = 0;
					}
			    } else if (sym == 241) {  //line delimiter

					if (inNumberRun) {
						byte[] runBytes = numberRun.toByteArray();
						for (int j = runBytes.length - 1; j >= 0; j--) {
							text[i - j - 1] = runBytes[j];
						}
					}

					// Only the value from the last paragraph is used; it is patched into the final
					// record at the end.
					lastWordSpace = 0;
					if (wordCount > 1) {
						lastWordSpace = (width - 10 - lineWidth) / (wordCount - 1);
					}
					if (!lineHasWords) {  // empty line
				        trailingEmpty++;
					} else {
			            trailingEmpty = 0;
					}

					out.write((i - lineBuffer.size())/255);
					out.write((i - lineBuffer.size())%255);
					out.write(lineBuffer.size());
					out.write(3);   // word gap
					out.write(0);  // alignment
					out.write(lineWidth + (wordCount*3 - 3));

					lineBuffer.reset();
					numberRun.reset();
					inNumberRun = false;
					lineHasWords = false;
					wordCount = 0;
					lineWidth = 0;
				}
				if (sym == 242) {
					if (inNumberRun) {
						numberRun.write(TextCodec.SPACE);
					}
					lineBuffer.write(TextCodec.SPACE);
				}
				wordWidth = 0;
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
				inNumberRun = true;
				i++;
				lineHasWords = true;
				// The index is buffered before the 251 marker, so when the run is written back
				// reversed each pair still reads 251, index.
				numberRun.write(text[i]);
				lineBuffer.write((byte) sym);
			    numberRun.write(sym);
				byte symbolIndex = text[i];
			    wordWidth += MainCanvas.symbolFont[symbolIndex].length / MainCanvas.symbolFontHeight;   // append current data
				lineBuffer.write(symbolIndex);  // append current data
			} else if (sym < 25 && inNumberRun) {  // glyph continuing a number run
				lineHasWords = true;
				numberRun.write(sym);
				wordWidth += MainCanvas.uiFont[sym].length / MainCanvas.uiFontHeight;
				lineBuffer.write((byte) sym);
			} else if (sym <= 172) {
				if (inNumberRun) {
					byte[] runBytes = numberRun.toByteArray();
					int s = runBytes.length - 1;
					int step = 1;
					if (runBytes[runBytes.length - 1] == TextCodec.SPACE) {  // run ends with a word gap
						s = runBytes.length - 2;
						step = 2;
					}
					for (int j = s; j >= 0; j--) {
						// Element j goes to i - j - step, so the run is stored reversed and reads
						// left to right when drawn right to left; only bytes before i are written.
						text[i - j - step] = runBytes[j];
					}
					inNumberRun = false;
				}

				lineHasWords = true;
				wordWidth += MainCanvas.uiFont[sym].length / MainCanvas.uiFontHeight;

				lineBuffer.write((byte) sym);
			} else if (sym > 172 && sym < 200) {
				if (inNumberRun) {
					byte[] runBytes = numberRun.toByteArray();
					for (int j = runBytes.length - 1; j >= 0; j--) {
						text[i - j - 1] = runBytes[j];
					}
				}
				inNumberRun = false;

				lineHasWords = true;
				lineBuffer.write((byte) sym);
			} else {     // byte with one argument
				lineBuffer.write((byte) sym);
				lineBuffer.write(text[++i]&0xff);
			}
		}
	    if (lineHasWords) { // last line

			if (inNumberRun) {
				byte[] runBytes = numberRun.toByteArray();
				for (int j = runBytes.length - 1; j >= 0; j--) {
					text[i - j - 1] = runBytes[j];
				}
			}

			lastWordSpace = 0;
			if (wordCount > 1) {
				lastWordSpace = (width - 10 - lineWidth) / (wordCount - 1);
			}

			out.write((i - lineBuffer.size())/255);
			out.write((i - lineBuffer.size())%255);
			out.write(lineBuffer.size());
			out.write(3);   // word gap
			out.write(0);  // alignment
			out.write(lineWidth + (wordCount*3 - 6));
		}


	    // Trailing empty records are dropped, 6 bytes each.
	    lineRecords = new byte[out.size() - trailingEmpty * 6];
	    System.arraycopy(out.toByteArray(), 0, lineRecords, 0, out.size() - trailingEmpty * 6);

	    lineBuffer.reset();
	    out.reset();
	    try {
		    out.close();
		    // Patches the word-gap byte of the last record. If lineRecords is empty the index is
		    // negative, and the catch swallows the exception.
		    lineRecords[lineRecords.length-3] = (byte) lastWordSpace;
		    lineBuffer.close();
	    } catch (Exception ex) {
	    }

	    scrollY = contentTop;
    }
}
