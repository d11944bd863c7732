/*
 * Shows one page of a book read from a resource. It reads the page's header and text bytes, breaks
 * the text into justified lines, and draws them right to left into an offscreen image. It also
 * handles keys and pointer input for scrolling, paging, search hits, chapters, bookmarks and an
 * option panel. loadPageData fills rawText and headerBytes, refreshPage measures the header and
 * finds sectionTitle, then resetView or redraw calls layoutLines to build the 6-byte line table
 * before renderText paints the visible lines. paint runs each frame, blitting the back buffer and
 * text image and stepping the marquee, page slide and panel animations. Navigation changes pageId,
 * hitIndex or MainCanvas.currentBook and repeats the load and refresh steps, while scrolling only
 * changes scrollY and calls renderText.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import app.records.TextCodec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextReader extends SettingsStore
  {
    // ========== Text colour stack ==========
    private int[] colorStack = new int[5];
    private int colorIndex = 0;

    // ========== UI state ==========
    private int currentLine = 0; // line marked by the cursor
    private int sideMargin = 12; // horizontal space reserved beside the text
    boolean dialogOpen = false;
    private PageNumberPad popup = null; // page jump popup
    private byte hitIndex = -1; // index into MainCanvas.hits of the shown hit, -1 if none
    /**
     * Line index of the first row the last renderText pass touched. firstVisibleLine is this line,
     * or the one after it when this row is only partly inside the text area.
     */
    private int topLine = 0;
    private int firstVisibleLine = 0; // line index of first visible line
    private int scrollY = 0; // vertical scroll offset in pixels
    /**
     * Equals scrollY plus firstVisibleLine rows as of the last pass. renderText compares it with
     * the new scrollY to learn how far the content moved, and the value 0 forces a full repaint.
     */
    private int lineOffsetY = 0; // y of the first visible line
    private boolean toggled = false;
    /**
     * Line count times row height, set by layoutLines. Key scrolling, dragging and the scrollbar
     * all measure against it.
     */
    private int contentHeight = 0; // total text content height
    private int noteIconX = 0;  // x position of note icon
    private int noteIconY = 0;  // y position of note icon
    private int bookmarkIconX = 0;  // x position of bookmark icon
    private int bookmarkIconY = 0;  // y position of bookmark icon
    private Image noteIcon = null;  // note icon
    private Image bookmarkIcon = null;  // bookmark icon
    private int topMargin = MainCanvas.headerHeight;  // top margin
    private int bottomMargin = 30;  // bottom margin
    private int headerWidth; // width of the header text
    private int headerX; // x of the scrolling header text
    private NoteStore optionsPanel = null; // option menu
    private Image backBuffer = null; // back buffer for double-buffered rendering
    private Image textImage = null; // image holding the rendered page text
    private Graphics backGraphics = null; // graphics context for back buffer
    private int pageId = 15; // current page
    /**
     * The line that layoutLines scrolls to the top. It moves to a search hit or sectionTitle, and
     * in page mode currentLine is reset to it after each scroll.
     */
    private int savedLine = 0; // first line to show after a layout
    private int lineSpacing = MainCanvas.lineSpacing; // extra pixels between lines
    private int pageCount = 0;  // number of pages in the current book
    private int screenWidth = 0;
    private int textPadding = 5;
    private int screenHeight = 0;
    /**
     * The offset is stored as offset / 255 and offset % 255 and rebuilt as hi * 255 + lo, so 600
     * is stored as 2, 90.
     */
    private byte[] lineData; // 6 bytes per line: offset (2), length, word gap, alignment, width
    private int[] lineHighlight;  // highlighted text position per line, -1 if none
    private byte[] rawText; // raw page text data
    /**
     * loadPageData points this at the same array as rawText. The run reordering that layoutLines
     * writes through either name therefore changes the bytes renderText reads.
     */
    private byte[] decodedText; // page text in display order
    /**
     * layoutLines, redraw and renderText each compute this with a different formula. After a
     * redraw, key and drag handling see the value from renderText, which runs last.
     */
    private int visibleLines = 0; // number of text lines visible at once
    private byte[] headerBytes = null; // header text scrolling at the top
    private byte fontHeight = (byte)MainCanvas.textFontHeight; // font glyph height in pixels
    private int lastColor = 0;      // last used rich text color
    private int queryLength = 0;
    private int[] hitPositions; // highlighted text positions on this page
    private int highlightWidth = 0;      // width of a highlight mark
    private byte[] sectionTitle; // text to locate in the page
    private int titlePos = 0; // position of sectionTitle in the text, -1 if absent
    private int inset = 3; // horizontal padding px
    /**
     * paint moves this 30 px per frame toward inset. Page forward starts it one image width to the
     * left, and page back starts it at the right edge.
     */
    private int slideX = inset; // x of the text image while sliding in
    private int headerMargin = MainCanvas.headerLeftImage.getWidth() + 2;
    /**
     * Field initializers run before the constructor body, so this takes screenHeight's initial 0.
     * Opening the panel sets it to the panel height.
     */
    private int panelSlideY = screenHeight;
    private int lastTouchY; // last pointer y while dragging
    private int touchStartX;
    private int touchStartY;
    private int pressedIcon = -1; // icon pressed by the pointer, -1 if none

    /**
     * hitIndex selects a MainCanvas.hits entry laid out as [book, page, positions...], and
     * a negative value means none. loadPageData must run before refreshPage, which measures the
     * header and searches the text.
     */
    public TextReader(int pageNum, int viewWidth, int viewHeight, byte[] sectionTitle, byte hitIndex)
    {
      this.screenHeight = viewHeight;
      this.screenWidth = viewWidth;
      this.pageId = pageNum;
      this.sectionTitle = sectionTitle;

      // The back buffer covers the whole view. The text image only covers the area between the top
      // and bottom margins, less inset on each side; renderText draws into it and paint blits it
      // at (slideX, topMargin).
      this.backBuffer = Image.createImage(viewWidth, viewHeight);
      this.textImage = Image.createImage(viewWidth - this.inset - this.inset,
          viewHeight - this.topMargin - this.bottomMargin);

      this.backGraphics = this.backBuffer.getGraphics();
      this.pageCount = MainCanvas.pageCounts[MainCanvas.currentBook];
      this.queryLength = MainCanvas.searchQuery.length;
      this.hitIndex = hitIndex;

      if(hitIndex >= 0)
      {
        this.hitPositions = new int[MainCanvas.hits[hitIndex].length - 2];
        System.arraycopy(MainCanvas.hits[hitIndex], 2, this.hitPositions, 0, this.hitPositions.length);
      }
      else
      {
        this.hitPositions = null;
      }
      loadPageData();
      refreshPage();
    }

    /**
     * Draws one frame and steps the animations: the back buffer at MainCanvas.slideInX, the
     * sliding text image, the header marquee, the cursor box, the option panel, the page pad and
     * the icons. Each call moves slideX, panelSlideY and headerX one step, so animation speed
     * follows how often the caller repaints.
     */
    public final void paint(Graphics graphics)
    {
      graphics.drawImage(this.backBuffer, MainCanvas.slideInX, 0, 0);

      // With a 240 px screen and inset 3, page forward starts slideX at 3 - 234 = -231. It reaches
      // inset after 8 frames: -231 + 8 * 30 = 9, which is clamped to 3.
      if (this.slideX < this.inset)
      {
        this.slideX += 30;
        if (this.slideX > this.inset) this.slideX = this.inset;
      }
      if (this.slideX > this.inset)
      {
        this.slideX -= 30;
        if (this.slideX < this.inset) this.slideX = this.inset;
      }
      graphics.drawImage(this.textImage, this.slideX, this.topMargin, 0);

      if (this.headerBytes != null)
      {
        byte[] header = this.headerBytes;
        // Header marquee: glyphs are placed right to left from headerX and clipped to the area from
        // frameX to frameX + clipW. Drawing stops once a glyph reaches frameX.
        int frameX = this.headerMargin + 8;
        int clipW = this.screenWidth - this.headerMargin - 2;
        int clipH = MainCanvas.uiFontHeight;

        int x = this.headerX;
        for (int index = 0; index < header.length; index++) {
          int code;
          // 242 and 241 move left 2 px, and codes above 243 skip the byte after them. Codes up to
          // 173 move x left by the glyph width before drawing, while 174 to 243 are drawn at the
          // current x without moving it.
          if ((code = header[index] & 0xFF) == 242) {
            x -= 2;
          } else if (code == 241) {
            x -= 2;
          } else if (code > 243) {
            index++;
          } else {
            int glyphWidth = MainCanvas.uiFont[code].length / clipH;
            if (code <= 173) {
              x -= glyphWidth;
            }
            if (x <= clipW + frameX)
            {
              // clipRect only intersects the current clip, so the header band is narrowed to the
              // part from x to its right end. The band is then restored for the next glyph.
              graphics.clipRect(x, 3, clipW + frameX - x, clipH);
              graphics.drawRGB(MainCanvas.uiFont[code], 0, glyphWidth, x, 3, glyphWidth, clipH, true);
              graphics.setClip(frameX, 3, clipW, MainCanvas.uiFontHeight);
              if (x <= frameX)
              {
                break;
              }
            }
          }
        }
        // Once the header's left end has moved past the right edge, it restarts from
        // headerMargin.
        if (x >= this.screenWidth - this.headerMargin)
        {
          this.headerX = this.headerMargin;
        }
      }

      // Resets the clip to the full screen so later drawing is not confined to the header band.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      // Reading mode 0 is line-cursor mode: a box marks currentLine, drawn at its row relative to
      // firstVisibleLine.
      if(MainCanvas.readingMode == 0)
      {
        graphics.setColor(10065551);
        graphics.drawRect(this.sideMargin / 2, (this.currentLine - this.firstVisibleLine) *
            (this.lineSpacing + MainCanvas.textFontHeight) + this.lineOffsetY, this.screenWidth - this.sideMargin, MainCanvas.textFontHeight);
      }

      if(this.optionsPanel != null)
      {
        // The option panel slides up 30 px per frame from panelHeight below its resting place,
        // snapping to 0 for the last step.
        if(this.panelSlideY <= 30) this.panelSlideY = 0;
        else this.panelSlideY -= 30;

        NoteStore panel = this.optionsPanel;
        int slide = this.panelSlideY;

        MainCanvas.setTint(0);
        int rowY = panel.panelTop + slide;

        graphics.setColor(7122137);
        graphics.fillRect(0, rowY - 2, panel.screenWidth, 2);

        graphics.setColor(16777215);
        graphics.fillRect(0, rowY, panel.screenWidth, panel.panelHeight);

        graphics.setColor(13492204);
        // Fills the selected row. The cursor is counted in rows of uiFontHeight from panelTop, the
        // same spacing pointerPressed uses to turn a y into a row.
        graphics.fillRect(0, rowY + panel.cursor * MainCanvas.uiFontHeight, panel.screenWidth, MainCanvas.uiFontHeight);

        // The labels are drawn top to bottom, one uiFontHeight apart, starting at the panel's slid
        // top edge.
        PageNumberPad.drawByteGlyphs(graphics, panel.nextLabel, rowY, panel.screenWidth - 7, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.previousLabel, rowY, panel.screenWidth - 7, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.goToPageLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.searchLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.bookmarkLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        int statusEndX = PageNumberPad.drawByteGlyphs(graphics, panel.noteLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        // The note row also gets symbolFont[0] 4 px after the end x that drawByteGlyphs returned.
        // The glyph's width is its pixel array length divided by symbolFontHeight.
        graphics.drawRGB(MainCanvas.symbolFont[0], 0, MainCanvas.symbolFont[0].length / MainCanvas.symbolFontHeight, statusEndX + 4, rowY,
            MainCanvas.symbolFont[0].length / MainCanvas.symbolFontHeight, MainCanvas.symbolFontHeight, true);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.modeLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
        rowY += MainCanvas.uiFontHeight;
        PageNumberPad.drawByteGlyphs(graphics, panel.optionsLabel, rowY, panel.screenWidth - 10, (byte)2, 1, panel.screenWidth, panel.screenHeight, 0, 0);
      }

      // The header advances 1 px per frame only while no panel or popup is open and it is wider
      // than the space between the two headerMargin margins.
      if((this.optionsPanel == null) && (this.popup == null) && this.headerWidth >
         this.screenWidth - this.headerMargin - this.headerMargin)
      {
        this.headerX += 1;
      }

      if(this.popup != null)
      {
        this.popup.paint(graphics);
        // dialogOpen follows the pad's panelVisible. While the pad is hidden, the bottom button
        // bar is drawn over it.
        this.dialogOpen = this.popup.panelVisible;

        if(!this.dialogOpen)
        {
          graphics.drawImage(MainCanvas.buttonImage, 0, this.screenHeight - 23, 0);
          PageNumberPad.drawIntGlyphs(graphics,
              new int[] { 88, 79, 64, 65, 107 }, this.screenHeight - MainCanvas.uiFontHeight, 2, (byte)2, 0, this.screenWidth, this.screenHeight, 0, 0);
        }

      }

      if(this.noteIcon != null && this.optionsPanel == null)
      {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the icon position is its top-left corner,
        // where the hit boxes start.
        graphics.drawImage(this.noteIcon, this.noteIconX, this.noteIconY, 20);
      }

      if(this.bookmarkIcon != null && this.optionsPanel == null)
      {
        graphics.drawImage(this.bookmarkIcon, this.bookmarkIconX, this.bookmarkIconY, 20);
      }

    }

    /**
     * Measures the header, looks up sectionTitle in rawText and resets the view, which lays out
     * and renders the page. It reads headerBytes and rawText as loadPageData left them.
     */
    private void refreshPage()
    {
      if(headerBytes != null)
      {
        headerWidth = PageNumberPad.measureGlyphs(headerBytes);
      }
      // redraw, reached through resetView, sets headerX again from the header's right image, so
      // this starting value is replaced before the first frame.
      headerX = screenWidth - headerWidth;
      // titlePos stays -1 when there is no text to search or nothing to find.
      this.titlePos = -1;

      if((this.sectionTitle != null) && (this.rawText != null))
      {
        this.titlePos = ResourceScanner.indexOf(this.rawText, this.sectionTitle, true);
      }
      resetView();
    }

    /**
     * Clears the cursor and the top line before redrawing. layoutLines may then move both to a
     * search hit or to sectionTitle.
     */
    public final void resetView()
    {
      this.savedLine = 0;
      this.currentLine = 0;
      this.fontHeight = (byte)MainCanvas.textFontHeight;
      redraw();
    }

    /**
     * Rebuilds the whole screen. It lays out the text for screenWidth - textPadding, paints the
     * background, page number, button labels and icons onto the back buffer, then renders the
     * text.
     */
    private void redraw()
    {
      int iconX;

      MainCanvas.setTint(16777215);
      headerX = screenWidth - MainCanvas.headerRightImage.getWidth() - 8;
      layoutLines(screenWidth - textPadding);
      visibleLines = (screenHeight - (MainCanvas.uiFontHeight + MainCanvas.uiFontHeight)) / (MainCanvas.textFontHeight + lineSpacing);
      PageNumberPad.drawBackground(backGraphics, screenWidth, screenHeight);

      MainCanvas.setTint(16777215);

      int mid = screenWidth / 2;
      int bottom = screenHeight - MainCanvas.uiFontHeight;

      PageNumberPad.drawText(backGraphics, "<< " + pageId + " >>",
          mid, bottom, screenWidth, screenHeight, 2);
      PageNumberPad.drawIntGlyphs(backGraphics, new int[] { 60, 113, 64, 165, 167, 37, 168, 79 }, bottom, 1, (byte)3, 0,
          screenWidth, screenHeight, 0, 0);
      PageNumberPad.drawIntGlyphs(backGraphics, new int[] { 82, 79, 112, 60, 121, 87 }, bottom, screenWidth - 1, (byte)3, 1,
          screenWidth, screenHeight, 0, 0);

      // The icons are cleared first so a page with no bookmark or note shows none. When both show,
      // the note icon sits 2 px right of the bookmark icon, at 12 + bookmark width + 2.
      this.bookmarkIcon = null;
      this.noteIcon = null;
      try
      {
        iconX = 12;
        if(PageNumberPad.isBookmarked(this.pageId, MainCanvas.currentBook))
        {
          this.bookmarkIcon = Image.createImage("/images/main/ihb");
          this.bookmarkIconX = 12;
          this.bookmarkIconY = (this.screenHeight - 32);
          iconX += 2 + this.bookmarkIcon.getWidth();
        }
        if(NoteStore.isMarked(this.pageId, MainCanvas.currentBook))
        {
          this.noteIcon = Image.createImage("/images/main/ihn");
          this.noteIconX = iconX;
          this.noteIconY = (this.screenHeight - 32 + 3);
        }

      }
      catch(Exception iconException)
      {
      }

      renderText();
      // Records the last page drawn. Page forward falls back to it when no later page loads.
      MainCanvas.currentPage = this.pageId;
    }

    /**
     * Reads the current page into headerBytes and rawText, and returns false when the text is
     * empty or reading fails. The resource starts with one 4-byte int per page giving the absolute
     * offset of that page's record: header length, text length, header bytes, then text bytes.
     */
    private boolean loadPageData()
    {
      boolean ok = true;
      DataInputStream pageStream = null;
      try
      {
        pageStream = new DataInputStream(getClass().getResourceAsStream("/b/m" + MainCanvas.currentBook));
        // After skipping (pageId - 1) * 4 bytes and reading the int, the stream sits at pageId *
        // 4, so skipping offset - pageId * 4 lands at the offset. For page 3 it skips 8, reads
        // bytes 8 to 11, then skips offset - 12.
        pageStream.skipBytes(pageId - 1 << 2);
        pageStream.skipBytes(pageStream.readInt() - (pageId << 2));
        short headerLength = pageStream.readShort();
        short textLength = pageStream.readShort();

        // An empty page still finishes loading with a zero-length rawText, but it reports false,
        // so the paging loops in getKeyAction step past it.
        if(textLength == 0)
        {
          ok = false;
        }
        backBuffer.getHeight();

        if(headerLength > 0)
        {
          // The header is the book's title bytes, then SPACE, 9, SPACE, then the page's own header
          // bytes. SPACE is the word-gap code.
          headerBytes = new byte[headerLength + MainCanvas.bookTitles[MainCanvas.currentBook].length + 3];
          System.arraycopy(MainCanvas.bookTitles[MainCanvas.currentBook], 0, headerBytes, 0,
              MainCanvas.bookTitles[MainCanvas.currentBook].length);
          headerBytes[MainCanvas.bookTitles[MainCanvas.currentBook].length] = TextCodec.SPACE;
          headerBytes[MainCanvas.bookTitles[MainCanvas.currentBook].length + 1] = 9;
          headerBytes[MainCanvas.bookTitles[MainCanvas.currentBook].length + 2] = TextCodec.SPACE;
          pageStream.readFully(headerBytes,
              MainCanvas.bookTitles[MainCanvas.currentBook].length + 3, headerLength);
        }
        else
        {
          headerBytes = MainCanvas.bookTitles[MainCanvas.currentBook];
        }

        rawText = new byte[textLength];
        pageStream.readFully(rawText, 0, textLength);
      }
      catch(Exception readException)
      {
        // On any exception, both arrays get the same fixed two bytes and the method returns false,
        // so layout still has bytes to process.
        headerBytes = new byte[] { -14, -14 };
        rawText = new byte[] { -14, -14 };
        ok = false;
      }
      finally
      {
        try
        {
          if(pageStream != null)
            pageStream.close();
        }
        catch(Exception closeException)
        {
        }
      }

      decodedText = rawText;

      return ok;
    }

    /**
     * Draws the lines that fall in the dirty part of the text image. After a layout (lineOffsetY
     * 0) it redraws the whole area. After a scroll it copies the previous image, held in the back
     * buffer, shifted by the scroll distance, and draws only the strip that came into view. It
     * also updates topLine, firstVisibleLine and lineOffsetY and draws the scrollbar.
     */
    private void renderText()
    {
      lineSpacing = MainCanvas.lineSpacing;
      visibleLines = (screenHeight - 70) / (MainCanvas.textFontHeight + lineSpacing);

      Graphics textGraphics = textImage.getGraphics();

      // The old text image is copied into the back buffer before it is cleared, so the shift steps
      // below can copy from it.
      backGraphics.drawImage(this.textImage, inset, topMargin, 0);
      textGraphics.setColor(15790577);
      textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());

      int y = scrollY - topMargin;
      int lineCount = this.lineData.length;
      // lineOffsetY holds the old scrollY plus firstVisibleLine rows, so delta is the old scrollY
      // minus the new one. It is negative when the content moved down and positive when it moved
      // up.
      int delta = lineOffsetY - firstVisibleLine * (MainCanvas.textFontHeight + lineSpacing) - scrollY;

      int stripTop = topMargin;
      int stripHeight = delta;
      boolean updateFirstLine = true;

      if(lineOffsetY <= 0)
      {
        stripHeight = screenHeight - bottomMargin - topMargin;
      }
      else if(delta < 0)
      {
        // only the newly exposed top strip is redrawn, the rest is shifted
        stripHeight = -delta;
        // The copy leaves out the 4 px column at the left where the scrollbar is drawn, and lands
        // stripHeight lower in the text image.
        textGraphics.drawRegion(backBuffer, inset + 4, topMargin, screenWidth - inset - inset - 4,
            screenHeight - topMargin - bottomMargin - stripHeight, 0, 4, stripHeight, 0);
      }
      else
      {
        // only the newly exposed bottom strip is redrawn, the rest is shifted
        updateFirstLine = false;
        stripTop = screenHeight - bottomMargin - delta;
        textGraphics.drawRegion(backBuffer, inset + 4, topMargin + delta, screenWidth - inset - inset - 4,
            screenHeight - topMargin - bottomMargin - delta, 0, 4, 0, 0);

        topLine = (topMargin - scrollY) / (MainCanvas.textFontHeight + lineSpacing);

        if((topMargin - scrollY) % (MainCanvas.textFontHeight + lineSpacing) > 0)
        {
          firstVisibleLine = topLine + 1;
        }
        else
        {
          firstVisibleLine = topLine;
        }
        lineOffsetY = firstVisibleLine * (MainCanvas.textFontHeight + lineSpacing) + scrollY;
      }

      int drawTop = stripTop - topMargin;
      int drawBottom = drawTop + stripHeight;

      // y is each line's top in text image coordinates. Lines wholly above the dirty strip only
      // advance y, and the loop stops at the first line that starts below the strip.
      for(int line = 0; line < lineCount; line += 6)
      {
        if(y < drawTop - (lineSpacing + MainCanvas.textFontHeight))
        {
          y += lineSpacing + MainCanvas.textFontHeight;
          continue;
        }

        int clipY;
        int clipH;
        // A line that straddles the strip's top is clipped to the strip. In a full or top-strip
        // pass it also makes the next line the first visible one, since this line is cut off.
        if(y < drawTop)
        {
          clipY = drawTop;
          int rowHeight = lineSpacing + MainCanvas.textFontHeight - (drawTop - y);
          clipH = rowHeight + clipY > drawBottom ? drawBottom - clipY : rowHeight;
          if(updateFirstLine)
          {
            topLine = line / 6;
            firstVisibleLine = topLine + 1;
            lineOffsetY = y + lineSpacing + MainCanvas.textFontHeight + topMargin;
          }
        }
        else if(y == drawTop)
        {
          clipY = drawTop;
          int rowHeight = lineSpacing + MainCanvas.textFontHeight;
          clipH = rowHeight + clipY > drawBottom ? drawBottom - clipY : rowHeight;
          if(updateFirstLine)
          {
            topLine = line / 6;
            firstVisibleLine = topLine;
            lineOffsetY = y + topMargin;
          }
        }
        else
        {
          if(y >= drawBottom)
          {
            break;
          }
          clipY = y;
          if((clipH = lineSpacing + MainCanvas.textFontHeight) + y > drawBottom)
          {
            clipH = drawBottom - y;
          }
        }

        int lineStart = (lineData[line] & 0xFF) * 255 + (lineData[line + 1] & 0xFF);
        int pos = lineStart;
        // Glyphs are placed right to left: x starts 3 px from the image's right edge and each
        // glyph subtracts its width before drawing.
        int x = textImage.getWidth() - 3;

        byte wordGap = lineData[line + 3];
        // Alignment 0 uses the justified gap stored in the record. 1 starts at usedWidth + 3, so
        // the line ends about 3 px from the left edge. 2 starts at (width + usedWidth) / 2, which
        // centres the line. 3 keeps the right edge. Cases 1 to 3 use 3 px gaps, matching how
        // usedWidth was summed.
        switch(lineData[line + 4])
        {
          case 0:
            wordGap = lineData[line + 3];
            break;
          case 1:
            x = (lineData[line + 5] & 0xFF) + 3;
            wordGap = 3;
            break;
          case 2:
            x = (textImage.getWidth() + (lineData[line + 5] & 0xFF)) / 2;
            wordGap = 3;
            break;
          case 3:
            wordGap = 3;
            break;
          default:
            break;
        }

        // Finds the mark's right end by walking from the line start to the hit position with the
        // same width rules as the text loop, skipping the operands of colour and alignment codes.
        if(this.lineHighlight != null && this.lineHighlight[line / 6] != -1)
        {
          textGraphics.setColor(11125747);
          int markX = x;
          for(int k = lineStart; k < this.lineHighlight[line / 6]; k++)
          {
            int code;
            if((code = this.decodedText[k] & 0xFF) == 252)
            {
              k += 3;
            }
            else if(code == 242)
            {
              markX -= wordGap;
            }
            else if(code <= 172)
            {
              markX -= MainCanvas.textFont[code].length / fontHeight;
            }
            else if(code == 254)
            {
              k++;
            }
          }
          int markStart;
          // If the mark would start left of x 10, the part that fits runs from 10 on this line and
          // the rest is drawn at the right end of the next row. The clip is widened by one row so
          // the second part shows. With markStart 4, highlightWidth - 6 px go here and 6 px go on
          // the next row.
          if((markStart = markX - highlightWidth) < 10)
          {
            // the mark wraps onto the following line
            textGraphics.clipRect(0, clipY, this.textImage.getWidth(), clipH + fontHeight + lineSpacing);
            textGraphics.fillRect(10, y, highlightWidth - (10 - markStart), fontHeight);
            textGraphics.fillRect(x - (10 - markStart), y + fontHeight + lineSpacing, 10 - markStart, fontHeight);
          }
          else
          {
            textGraphics.clipRect(0, clipY, this.textImage.getWidth(), clipH);
            textGraphics.fillRect(markStart, y, this.highlightWidth, this.fontHeight);
          }
          System.out.println("highlight for line : " + (line / 6 - firstVisibleLine));
          textGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        // lineEnd is an exclusive index into decodedText.
        int lineEnd = lineStart + lineData[line + 2];
        System.out.println("text of line : " + (line / 6 - firstVisibleLine));

        while(pos < lineEnd)
        {
          int code;
          // Codes above 243 are control codes with operands. Each branch consumes its operands so
          // that the shared pos++ lands on the next code.
          if((code = this.decodedText[pos] & 0xFF) > 243)
          {
            if(code == 252)
            {
              // A push from index 4 wraps to slot 0, and a pop from 0 goes back to 4 through (0 +
              // 5 - 1) % 5.
              this.colorIndex = (this.colorIndex + 1) % this.colorStack.length;
              this.colorStack[this.colorIndex] = ((this.rawText[++pos] & 0xFF) << 16) + ((this.rawText[++pos] & 0xFF) << 8) + (this.rawText[++pos] & 0xFF);
              // recolorTextFont gets the new colour and its own previous result, which is kept in
              // lastColor for the next change.
              this.lastColor = MainCanvas.recolorTextFont(this.colorStack[this.colorIndex], this.lastColor);
            }
            else if(code == 253)
            {
              this.colorStack[this.colorIndex] = 0;
              this.colorIndex = (this.colorIndex + this.colorStack.length - 1) % this.colorStack.length;
              this.lastColor = MainCanvas.recolorTextFont(this.colorStack[this.colorIndex], this.lastColor);
            }
            else if(code == 248)
            {
              // 248 and 250 move y by a fifth of the font height in opposite directions. The shift
              // is not undone at the end of the line, so it carries into later lines until the
              // opposite code. With a 15 px font each step is 3 px.
              y -= this.fontHeight / 5;
            }
            else if(code == 249)
            {
              textGraphics.setColor(0);
              // 249 draws a rule along the bottom of the glyph row, from x 40 to 4 px before the
              // right edge.
              textGraphics.drawLine(40, y + this.fontHeight, this.textImage.getWidth() - 4, this.fontHeight + y);
            }
            else if(code == 250)
            {
              y += this.fontHeight / 5;
            }
            else if(code == 254)
            {
              pos++;
            }
            else if(code == 251)
            {
              try
              {
                // 251 draws the symbolFont glyph indexed by the next byte and moves x left by that
                // glyph's width.
                pos++;
                code = this.decodedText[pos] & 0xFF;
                int glyphWidth = MainCanvas.symbolFont[code].length / MainCanvas.symbolFontHeight;

                x -= glyphWidth;

                textGraphics.clipRect(x, clipY, glyphWidth, clipH);
                textGraphics.drawRGB(MainCanvas.symbolFont[code], 0, glyphWidth, x, y, glyphWidth, MainCanvas.symbolFontHeight, true);
                textGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
              }
              catch(Exception glyphException)
              {
                System.out.println("glyph = " + code);
              }
            }
            else
            {
              pos++;
            }
            pos++;
            continue;
          }

          if(code == 242)
          {
            x -= wordGap;
          }
          else
          {
            // 241 and 243 take no space here because line breaks are already encoded in the line
            // table.
            if((code == 241) || (code == 243))
            {
              pos++;
              continue;
            }
            int glyphWidth = MainCanvas.textFont[code].length / this.fontHeight;

            // Codes above 172 that reach this point are drawn at the current x without moving it,
            // so they overlay the glyph placed just before them.
            if(code <= 172)
            {
              x -= glyphWidth;
            }
            try
            {
              textGraphics.clipRect(x, clipY, glyphWidth, clipH);
              textGraphics.drawRGB(MainCanvas.textFont[code], 0, glyphWidth, x, y, glyphWidth, this.fontHeight, true);
              textGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            catch(Exception glyphException)
            {
              System.out.println("glyph = " + code);
            }
          }
          pos++;
        }

        y += MainCanvas.textFontHeight + lineSpacing;
      }

      // The scrollbar sits in the left 4 px and only shows when the page has more lines than fit.
      // Its top is the scrolled distance scaled to the image height, and its length is
      // visibleLines times imageHeight / lineCount: 200 px and 40 lines give 5 px per line, so 50
      // px for 10 visible lines.
      if(this.lineData.length / 6 > this.visibleLines)
      {
        textGraphics.setColor(7232321);
        int barHeight = this.textImage.getHeight() / (this.lineData.length / 6);
        textGraphics.fillRect(1, (this.topMargin - this.scrollY) *
            this.textImage.getHeight() / this.contentHeight, 2,
            barHeight * this.visibleLines);
      }
    }

    /**
     * Handles a key and returns a code to the caller. It returns -1 when the key was handled here
     * or ignored, and -2, -4, -5 or -19 when the caller has to act. Input goes to the page pad
     * when it is open, otherwise to the option panel, otherwise to the page keys.
     */
    public final int getKeyAction(int key)
    {
      if (this.popup != null) {
        int chosenPage = this.popup.handleKey(key);
        // A positive result is the chosen page, and pages past the page count wrap to 0. -7
        // closes the pad without changing page.
        if (chosenPage > 0) {
          this.popup = null;
          this.pageId = chosenPage;
          currentLine = 0;
          if (this.pageId > MainCanvas.pageCounts[MainCanvas.currentBook]) {
            this.pageId = 0;
          }
          this.savedLine = 0;
          this.sectionTitle = null;
          // findHit runs before loading so the new page's hit positions are in place when
          // layoutLines marks lines.
          findHit(this.pageId, MainCanvas.currentBook);
          loadPageData();
          refreshPage();
        }
        else if (chosenPage == -7) {
          this.popup = null;
        }
      }
      else if (this.optionsPanel != null) {
        int option = this.optionsPanel.moveCursor(key);
        // moveCursor returns -1 until a row is chosen. On a choice the panel closes and the bottom
        // bar is repainted on the back buffer before the option runs.
        if (option != -1) {
          this.backGraphics.drawImage(MainCanvas.buttonImage, 0, this.screenHeight - 23, 0);
          MainCanvas.setTint(16777215);
          PageNumberPad.drawIntGlyphs(this.backGraphics,
            new int[] { 60, 113, 64, 165, 167, 37, 168, 79 }, this.screenHeight - MainCanvas.uiFontHeight, 2, (byte)2, 0, this.screenWidth, this.screenHeight, 0, 0);

          this.optionsPanel = null;
        }
        switch (option) {
        case 0:
          // With search hits, options 0 and 1 step through those hits; otherwise they step
          // through chapters.
          if (MainCanvas.hitCount > 0)
            nextHit(); else
            nextChapter();
          break;
        case 1:
          if (MainCanvas.hitCount > 0)
            previousHit(); else
            previousChapter();
          break;
        case 2:
          this.popup = new PageNumberPad(MainCanvas.pageCounts[MainCanvas.currentBook], this.screenWidth, this.screenHeight);
          break;
        case 3:
          MainCanvas.searchAllBooks = false;
          return -5;
        case 4:
          // When toggleBookmark returns true, the icon is shown after the note icon if one is
          // shown. When it returns false, the icon is removed and the note icon moves to x 12, the
          // first slot.
          if (PageNumberPad.toggleBookmark(this.pageId, MainCanvas.currentBook)) {
            try {
              this.bookmarkIcon = Image.createImage("/images/main/ihb");
              if(this.noteIcon == null) {
                this.bookmarkIconX = 12;
              }
              else {
                this.bookmarkIconX = (12 + this.noteIcon.getWidth());
              }
              this.bookmarkIconY = (this.screenHeight - 32);
            } catch (Exception iconException) {
            }
          } else {
            if(this.noteIcon != null) {
              this.noteIconX = 12;
            }
            this.bookmarkIcon = null;
          }
          break;
        case 5:
          return -4;
        // Switching mode starts the cursor at the first visible line, and the new mode is saved in
        // record 5 so it persists.
        case 6: currentLine = firstVisibleLine;
          this.savedLine = this.currentLine;
          MainCanvas.readingMode = (MainCanvas.readingMode == 0 ? (byte)1 : (byte)0);
          SettingsStore.saveRecord(5, new byte[] { MainCanvas.readingMode });
          break;
        case 7:
          return -19;
        default:
          break;
        }
      }
      else {
        System.out.println("keycode = " + key);

        // 35 and 42 are the MIDP # and * key codes, and 49, 51, 55 and 57 are keys 1, 3, 7 and 9.
        // The negative values are device-specific codes handled alongside them.
        switch (key) {
        case -102:
        case 35:
          return -4;
        case -101:
        case 42:
          if (PageNumberPad.toggleBookmark(this.pageId, MainCanvas.currentBook)) {
            try {
              this.bookmarkIcon = Image.createImage("/images/main/ihb");
              if(this.noteIcon == null) {
                this.bookmarkIconX = 12;
              }
              else {
                this.bookmarkIconX = (12 + this.noteIcon.getWidth());
              }
              this.bookmarkIconY = (this.screenHeight - 32);
            } catch (Exception iconException) {
            }
          } else {
            if(this.noteIcon != null) {
              this.noteIconX = 12;
            }
            this.bookmarkIcon = null;
          }
          break;
        case -11:
        case -7:
          return -2;
        case -6:
        case -5:
          this.backGraphics.drawImage(MainCanvas.buttonImage, 0, this.screenHeight - 23, 0);
          PageNumberPad.drawIntGlyphs(this.backGraphics,
            new int[] { 78, 164, 89, 105, 79, 80 }, this.screenHeight - MainCanvas.uiFontHeight, 2, (byte)2, 0, this.screenWidth, this.screenHeight, 0, 0);

          // panelSlideY starts one panel height down, so paint slides the panel in.
          this.optionsPanel = new NoteStore(this.screenWidth, this.screenHeight, 2, MainCanvas.hitCount > 0);
          this.panelSlideY = this.optionsPanel.panelHeight;
          break;
        case -4:
          if (this.pageId <= 1) {
            MainCanvas.toastText = new byte[] { 78, 82, 89, 107, 78, 62, -14, 56, 89, 79, 80 };
            MainCanvas.toastTime = System.currentTimeMillis();
            return -1;
          }
          this.pageId -= 1;
          // Steps back over pages that fail to load or are empty. At page 1 or below it stops
          // with a toast, restores the page and returns -1.
          while (!loadPageData()) {
            this.pageId -= 1;
            if (this.pageId <= 1) {
              MainCanvas.toastText = new byte[] { 78, 82, 89, 107, 78, 62, -14, 56, 89, 79, 80 };
              MainCanvas.toastTime = System.currentTimeMillis();
              this.pageId += 1;
              return -1;
            }
          }
          // Going back, the new page slides in from the right edge.
          this.slideX = this.screenWidth - inset;
          this.currentLine = 0;
          this.savedLine = 0;
          this.sectionTitle = null;

          // Keeps the hit positions if the current hit, or the one before it, is for
          // this page and book.
          if ((this.hitIndex >= 0) && 
            (MainCanvas.hits[this.hitIndex][1] == this.pageId) && 
            (MainCanvas.hits[this.hitIndex][0] == MainCanvas.currentBook))
          {
            this.hitPositions = new int[MainCanvas.hits[this.hitIndex].length - 2];
            System.arraycopy(MainCanvas.hits[this.hitIndex], 2, 
              this.hitPositions, 0, this.hitPositions.length);
          }
          else if ((this.hitIndex > 0) && 
            (MainCanvas.hits[(this.hitIndex - 1)][1] == this.pageId) && 
            (MainCanvas.hits[(this.hitIndex - 1)][0] == MainCanvas.currentBook))
          {
            this.hitIndex = (byte)(this.hitIndex - 1);
            this.hitPositions = new int[MainCanvas.hits[this.hitIndex].length - 2];
            System.arraycopy(MainCanvas.hits[this.hitIndex], 2, 
              this.hitPositions, 0, this.hitPositions.length);
          }
          else
          {
            this.hitPositions = null;
          }
          refreshPage();

          break;
        case -3:
          if (this.pageId >= this.pageCount) {
            MainCanvas.toastText = new byte[] { 46, 79, 64, 79, -94, -14, 56, 89, 79, 80 };
            MainCanvas.toastTime = System.currentTimeMillis();
            return -1;
          }
          this.pageId += 1;
          while (!loadPageData()) {
            this.pageId += 1;
            if (this.pageId > this.pageCount) {
              MainCanvas.toastText = new byte[] { 46, 79, 64, 79, -94, -14, 56, 89, 79, 80 };
              MainCanvas.toastTime = System.currentTimeMillis();
              // When no later page loads, the loop has already overwritten rawText, so pageId
              // returns to the last page redraw showed and that page is loaded and refreshed
              // again.
              this.pageId = MainCanvas.currentPage;
              loadPageData();
              refreshPage();
              return -1;
            }
          }
          // Going forward, the new page slides in from one image width to the left.
          this.slideX = (inset - this.textImage.getWidth());
          this.currentLine = 0;
          this.savedLine = 0;
          this.sectionTitle = null;

          // hitIndex is checked against hitCount before its entry is read. It only moves on to the
          // next hit when that hit is on this page and book.
          if ((this.hitIndex >= 0) && (this.hitIndex < MainCanvas.hitCount) && 
            (MainCanvas.hits[this.hitIndex][1] == this.pageId) && 
            (MainCanvas.hits[this.hitIndex][0] == MainCanvas.currentBook))
          {
            this.hitPositions = new int[MainCanvas.hits[this.hitIndex].length - 2];
            System.arraycopy(MainCanvas.hits[this.hitIndex], 2, 
              this.hitPositions, 0, this.hitPositions.length);
          }
          else if ((this.hitIndex >= 0) && 
            (this.hitIndex < MainCanvas.hitCount - 1) && 
            (MainCanvas.hits[(this.hitIndex + 1)][1] == this.pageId) && 
            (MainCanvas.hits[(this.hitIndex + 1)][0] == MainCanvas.currentBook))
          {
            this.hitIndex = (byte)(this.hitIndex + 1);
            this.hitPositions = new int[MainCanvas.hits[this.hitIndex].length - 2];
            System.arraycopy(MainCanvas.hits[this.hitIndex], 2, 
              this.hitPositions, 0, this.hitPositions.length);
          }
          else
          {
            this.hitPositions = null;
          }
          refreshPage();

          break;
        case -2:
          // Page mode scrolls by visibleLines rows, clamped so the last line ends at screenHeight
          // - bottomMargin. For example, scrollY 30 and 10 rows of 18 px give -150, unless that
          // would leave space below the last line.
          if (MainCanvas.readingMode != 0) {
            int newScrollY = this.scrollY - this.visibleLines * 
              (this.lineSpacing + MainCanvas.textFontHeight);
            if (newScrollY + this.contentHeight < this.screenHeight - this.bottomMargin)
            {
              newScrollY = this.screenHeight - this.bottomMargin - 
                this.contentHeight;
            }
            if (newScrollY != this.scrollY) {
              this.scrollY = newScrollY;
              renderText();
            }
            // currentLine is reset to savedLine instead of following the scroll.
            this.currentLine = this.savedLine;
          }
          else {
            // Cursor mode moves one line, and scrolls one row only when the cursor leaves the
            // visible rows.
            this.currentLine += 1;
            if (this.currentLine >= this.lineData.length / 6) {
              this.currentLine = (this.lineData.length / 6 - 1);
            }
            if (this.currentLine > this.firstVisibleLine + this.visibleLines - 1) {
              int newScrollY = this.scrollY - (this.lineSpacing + MainCanvas.textFontHeight);
              if (newScrollY + this.contentHeight < this.screenHeight - this.bottomMargin)
              {
                newScrollY = this.screenHeight - this.bottomMargin - 
                  this.contentHeight;
              }

              if (newScrollY != this.scrollY) {
                this.scrollY = newScrollY;
                renderText();
              }
            }

          }

          break;
        case -1:
          if (MainCanvas.readingMode != 0) {
            int newScrollY = this.scrollY + this.visibleLines * 
              (this.lineSpacing + MainCanvas.textFontHeight);
            if (newScrollY > this.topMargin)
              newScrollY = this.topMargin;
            if (newScrollY != this.scrollY) {
              this.scrollY = newScrollY;
              renderText();
            }
            this.currentLine = this.savedLine;
          }
          else {
            this.currentLine -= 1;
            if (this.currentLine < 0) {
              this.currentLine = 0;
            }
            if (this.currentLine < this.firstVisibleLine) {
              int newScrollY = this.scrollY + (this.lineSpacing + MainCanvas.textFontHeight);
              if (newScrollY > this.topMargin)
                newScrollY = this.topMargin;
              if (newScrollY != this.scrollY) {
                this.scrollY = newScrollY;
                renderText();
              }
            }

          }

          break;
        case 49:
          nextChapter();
          break;
        case 51:
          previousChapter();
          break;
        case 55:
          nextHit();
          break;
        case 57:
          previousHit();
          break;
        default:
          break;
        }
      }
      return -1;
    }

    /**
     * Finds the search hit for the given page and book and takes its positions; hits
     * are read up to the first null or 100. It stops at the first hit of this book with a
     * larger page and points hitIndex at the hit before it (-1 if none). It therefore relies on
     * each book's hits being in ascending page order.
     */
    private void findHit(int page, int book)
    {
      // Positions are cleared first, so a page with no hit draws no marks even when hitIndex keeps
      // its old value.
      this.hitPositions = null;

      if (MainCanvas.hitCount > 0)
        for (int i = 0; (i < 100) && (MainCanvas.hits[i] != null); i++) {
          if (MainCanvas.hits[i][0] != book)
            continue;
          if (MainCanvas.hits[i][1] > page) {
            this.hitIndex = ((byte)(i - 1)); break;
          }
          if (MainCanvas.hits[i][1] == page) {
            this.hitIndex = (byte)i;
            this.hitPositions = new int[MainCanvas.hits[i].length - 2];
            System.arraycopy(MainCanvas.hits[i], 2, this.hitPositions, 0, 
              this.hitPositions.length);

            break;
          }
        }
    }

    /**
     * MainCanvas.chapterStarts holds ascending chapter start pages. From a page in [table[k], table[k+1])
     * this jumps to table[k+1], and before table[0] it jumps to table[0]. At or past the last
     * start it stays and shows a toast.
     */
    private void nextChapter()
    {
      if (MainCanvas.chapterStarts == null) {
        return;
      }
      int target = -1;

      // With starts {1, 10, 25}: page 12 goes to 25, page 1 to 10, and page 0 to 1, while page 25
      // or later stays and shows the toast.
      for (int k = 0; k < MainCanvas.chapterStarts.length - 1; k++) {
        if ((this.pageId < MainCanvas.chapterStarts[k]) || (this.pageId >= MainCanvas.chapterStarts[(k + 1)]))
          continue;
        target = MainCanvas.chapterStarts[(k + 1)];
        break;
      }
      if (this.pageId != target) {
        if ((target == -1) && (this.pageId < MainCanvas.chapterStarts[0])) {
          target = MainCanvas.chapterStarts[0];
        }
        if ((target == -1) && (this.pageId >= MainCanvas.chapterStarts[(MainCanvas.chapterStarts.length - 1)])) {
          target = this.pageId;
        }
        this.pageId = target;
        findHit(this.pageId, MainCanvas.currentBook);
        this.sectionTitle = null;
        loadPageData();
        refreshPage();
      }

      if (this.pageId >= MainCanvas.chapterStarts[(MainCanvas.chapterStarts.length - 1)]) {
        MainCanvas.toastText = new byte[] { 106, 110, -14, -108, 125, -101, -14, 66, 104, 
          111, -14, -104, 111, 78, 110, -14, 106, 78, 110, 64, 107 };
        MainCanvas.toastTime = System.currentTimeMillis();
      }
    }

    /**
     * Mirrors nextChapter with ranges (table[k], table[k+1]], so a page at a chapter start goes to
     * the start before it. With {1, 10, 25}: page 10 goes to 1, page 12 to 10, and page 30 to 25,
     * while page 1 or lower stays and shows the toast.
     */
    private void previousChapter() {
      if (MainCanvas.chapterStarts == null) {
        return;
      }
      int target = -1;

      for (int k = 0; k < MainCanvas.chapterStarts.length - 1; k++) {
        if ((this.pageId <= MainCanvas.chapterStarts[k]) || (this.pageId > MainCanvas.chapterStarts[(k + 1)]))
          continue;
        target = MainCanvas.chapterStarts[k];
        break;
      }
      if (this.pageId != target) {
        if ((target == -1) && (this.pageId <= MainCanvas.chapterStarts[0])) {
          target = this.pageId;
        }
        if ((target == -1) && (this.pageId >= MainCanvas.chapterStarts[(MainCanvas.chapterStarts.length - 1)])) {
          target = MainCanvas.chapterStarts[(MainCanvas.chapterStarts.length - 1)];
        }
        this.pageId = target;
        findHit(this.pageId, MainCanvas.currentBook);
        this.sectionTitle = null;
        loadPageData();
        refreshPage();
      }

      if (this.pageId <= MainCanvas.chapterStarts[0]) {
        MainCanvas.toastText = new byte[] { 106, 110, -14, -108, 125, -101, -14, 78, -86, 
          -102, -14, -104, 111, 78, 110, -14, 106, 78, 110, 64, 107 };

        MainCanvas.toastTime = System.currentTimeMillis();
      }
    }

    /**
     * Moves to the previous search hit, switching page and book to it. positions is assigned
     * after loadPageData and before redraw, because redraw lays out the lines and marks them from
     * hitPositions.
     */
    private void previousHit()
    {
      // Moves only when a previous hit exists. The toast shows whenever hitIndex ends at 0,
      // including repeated presses at the first hit.
      if ((this.hitIndex > 0) && (MainCanvas.hits[this.hitIndex] != null)) {
        this.hitIndex = (byte)(this.hitIndex - 1);
        int[] positions = new int[MainCanvas.hits[this.hitIndex].length - 2];
        System.arraycopy(MainCanvas.hits[this.hitIndex], 2, positions, 0, 
          positions.length);
        this.pageId = MainCanvas.hits[this.hitIndex][1];
        // A hit can be in another book, so the current book and its page count switch with it.
        MainCanvas.currentBook = MainCanvas.hits[this.hitIndex][0];
        this.pageCount = MainCanvas.pageCounts[MainCanvas.currentBook];
        loadPageData();
        this.hitPositions = positions;
        redraw();
      }

      if (this.hitIndex == 0) {
        MainCanvas.toastText = new byte[] { 78, -86, -100, 65, -93, -14, -92, 89, 65, 97, 
          -89, -14, 96, 117, 89, 97, -85 };

        MainCanvas.toastTime = System.currentTimeMillis();
      }
    }

    /**
     * Moves to the next search hit, with the same ordering as previousHit.
     */
    private void nextHit()
    {
      // hitIndex must be non-negative and below the last counted hit. The toast shows whenever it
      // ends on the last hit.
      if ((this.hitIndex >= 0) && (this.hitIndex < MainCanvas.hitCount - 1) && 
        (MainCanvas.hits[this.hitIndex] != null)) {
        this.hitIndex = (byte)(this.hitIndex + 1);
        int[] positions = new int[MainCanvas.hits[this.hitIndex].length - 2];
        System.arraycopy(MainCanvas.hits[this.hitIndex], 2, positions, 0, 
          positions.length);
        this.pageId = MainCanvas.hits[this.hitIndex][1];
        MainCanvas.currentBook = MainCanvas.hits[this.hitIndex][0];
        this.pageCount = MainCanvas.pageCounts[MainCanvas.currentBook];
        loadPageData();
        this.hitPositions = positions;
        redraw();
      }

      if (this.hitIndex == MainCanvas.hitCount - 1) {
        MainCanvas.toastText = new byte[] { 66, 104, 111, 64, -93, -14, -92, 89, 65, 97, 
          -89, -14, 96, 117, 89, 97, -85 };

        MainCanvas.toastTime = System.currentTimeMillis();
      }
    }

    /**
     * Pointer press: records the start point for swipe and drag. Icon hit boxes are 22 px squares
     * from the icon position; pressedIcon 1 is the bookmark icon and 2 the note icon.
     */
    public final void pointerPressed(int x, int y)
    {
      this.lastTouchY = y;
      this.touchStartX = x;
      this.touchStartY = y;

      if(this.popup != null)
      {
        if(this.popup.panelVisible)
        {
          // While the pad is hidden the press is ignored here; pointerReleased decides whether to
          // show the pad.
          this.popup.handlePointerPressed(x, y);
        }
      }
      else
      {
        if((this.optionsPanel == null) && (this.bookmarkIcon != null) && (x > this.bookmarkIconX) &&
            (x < this.bookmarkIconX + 22) && (y > this.bookmarkIconY) &&
            (y < this.bookmarkIconY + 22))
        {
          this.pressedIcon = 1;
        }
        else if((this.optionsPanel == null) && (this.noteIcon != null) && (x > this.noteIconX) &&
            (x < this.noteIconX + 22) && (y > this.noteIconY) &&
            (y < this.noteIconY + 22))
        {
          this.pressedIcon = 2;
        }
        else if(this.optionsPanel != null)
        {
          // A press between panelTop and the bottom bar moves the cursor to the row under the
          // pointer. A press above the panel closes it and repaints the bottom bar.
          if((y > this.optionsPanel.panelTop) && (y < this.screenHeight - MainCanvas.uiFontHeight))
          {
            this.optionsPanel.cursor = ((y - this.optionsPanel.panelTop) / MainCanvas.uiFontHeight);
          }
          else if(y < this.optionsPanel.panelTop)
          {
            this.backGraphics.drawImage(MainCanvas.buttonImage, 0, this.screenHeight - 23, 0);
            MainCanvas.setTint(16777215);
            PageNumberPad.drawIntGlyphs(this.backGraphics, new int[]{60, 113, 64, 165, 167, 37, 168, 79}, this.screenHeight - MainCanvas.uiFontHeight, 2, (byte)2, 0, this.screenWidth, this.screenHeight, 0, 0);
            this.optionsPanel = null;
          }
        }
        else if(y < this.screenHeight - this.bottomMargin && y > this.topMargin && x > 20 && x < this.screenWidth - 20)
        {
          // A tap in the text area selects the row under it: (y - lineOffsetY) divided by the row
          // height, counted from firstVisibleLine. Above lineOffsetY it picks the partly shown
          // line before. With lineOffsetY 30, 18 px rows and y 70, it picks firstVisibleLine + 2.
          int row;
          if((row = (y - lineOffsetY)) < 0)
          {
            row = this.firstVisibleLine - 1;
          }
          else
          {
            row = this.firstVisibleLine + row / (MainCanvas.textFontHeight + lineSpacing);
          }
          if(row <= this.lineData.length / 6 - 1)
          {
            currentLine = row;
          }
        }
      }
    }

    /**
     * Pointer release. It returns 42 (*) or 35 (#) only when press and release hit the same icon,
     * so the tap does what the key does. A second tap on the selected panel row returns -5;
     * anything else returns -100.
     */
    public final int pointerReleased(int x, int y)
    {
      if(this.popup != null)
      {
        if(!this.popup.panelVisible)
        {
          // A release while the pad is hidden shows the pad only when it lands over the pad's
          // input field, and marks the dialog open.
          this.popup.panelVisible = this.popup.isOverInputField(x, y);
          this.dialogOpen = true;
        }
        else
        {
          this.popup.handlePointerReleased(x, y);
        }
      }
      else
      {
        if((this.optionsPanel == null) && (this.bookmarkIcon != null) && (x > this.bookmarkIconX) &&
            (x < this.bookmarkIconX + 22) && (y > this.bookmarkIconY) &&
            (y < this.bookmarkIconY + 22))
        {
          if(this.pressedIcon == 1)
          {
            return 42;
          }
        }
        else if((this.optionsPanel == null) && (this.noteIcon != null) && (x > this.noteIconX) &&
            (x < this.noteIconX + 22) && (y > this.noteIconY) &&
            (y < this.noteIconY + 22))
        {
          if(this.pressedIcon == 2)
          {
            return 35;
          }
        }
        else if(this.optionsPanel != null)
        {
          if((y > this.optionsPanel.panelTop) && (y < this.screenHeight - MainCanvas.uiFontHeight))
          {
            int row = (y - this.optionsPanel.panelTop) / MainCanvas.uiFontHeight;
            if(this.optionsPanel.cursor == row)
            {
              return -5;
            }
            this.optionsPanel.cursor = row;
          }
        }
        else
        {
          // horizontal swipe turns the page
          int dx = touchStartX - x;
          // A swipe needs more than 70 px of horizontal travel and less than 50 px of vertical
          // travel from the press. Moving left returns -4 and moving right returns -3.
          int dy = touchStartY - y;

          if((dx > 70) && (dy < 50) && (dy > -50))
          {
            return -4;
          }
          if((dx < -70) && (dy < 50) && (dy > -50))
          {
            return -3;
          }
        }
      }
      pressedIcon = -1;
      return -100;
    }

    //causes scrolling
    public final void pointerDragged(int x, int y)
    {
      if((this.optionsPanel == null) && (this.popup == null))
      {
        // Nothing scrolls when the whole page fits between the margins.
        if(this.contentHeight <= this.screenHeight - this.bottomMargin - this.topMargin)
        {
          return;
        }
        // The scroll follows the finger by the movement since the last event, which is why
        // lastTouchY is updated on every call.
        int dy = y - this.lastTouchY;
        int newScrollY = dy + this.scrollY;

        // Clamps so line 0 never goes below topMargin and the last line never rises above
        // screenHeight - bottomMargin.
        if(newScrollY >= this.topMargin)
        {
          newScrollY = this.topMargin;
        }
        else if(newScrollY + this.contentHeight < this.screenHeight - this.bottomMargin)
        {
          newScrollY = this.screenHeight - this.bottomMargin - this.contentHeight;
        }

        if(newScrollY != this.scrollY)
        {
          this.scrollY = newScrollY;
          renderText();

          // After scrolling, the cursor is pulled back inside the visible rows and savedLine
          // follows it. With firstVisibleLine 5 and 10 visible lines, it stays between 5 and 13.
          if(this.currentLine < this.firstVisibleLine)
            this.currentLine = this.firstVisibleLine;
          if(this.currentLine >= this.firstVisibleLine + this.visibleLines - 1)
            this.currentLine = (this.firstVisibleLine + this.visibleLines - 2);

          this.savedLine = currentLine;
        }
        this.lastTouchY = y;
        renderText();
      }
    }

    // Splits the page text into lines that fit the given width and builds lineData.
    private void layoutLines(int width)
    {
      // With no text, the table is five zero bytes, which make zero whole 6-byte records.
      if(rawText == null)
      {
        lineData = new byte[] { 0, 0, 0, 0, 0 };
        return;
      }

      // The bytes of the line being built go to lineBytes one for one with rawText, so a line's
      // start is pos minus its byte count. Word widths add up until a gap (242) or a break (241)
      // closes the word, and lineTable collects the 6-byte records.
      int alignment = 0;
      boolean hasGlyphs = false;
      int wordGap = 3;
      ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
      int wordWidth = 0;
      int lineWidth = 0;
      int wordCount = 0;
      int pos = 0;
      ByteArrayOutputStream lineTable = new ByteArrayOutputStream();
      short emptyLines = 0;
      boolean inRun = false; // inside a run of embedded glyphs that is stored reversed
      ByteArrayOutputStream runBytes = new ByteArrayOutputStream();

      for( ; pos < rawText.length; pos++)
      {
        int code;
        if(((code = rawText[pos] & 0xFF) != 241) && (code != 242))
        {
          if(code == 249)
          {
            lineBytes.write(code);
          }
          else if(code == 248)
          {
            lineBytes.write(code);
          }
          else if(code == 250)
          {
            lineBytes.write(code);
          }
          else if(code == 252)
          {
            // 252 copies its three colour bytes along with it so the operands stay on the same
            // line as the code.
            lineBytes.write(code);
            pos++;
            lineBytes.write(rawText[pos++]);
            lineBytes.write(rawText[pos++]);
            lineBytes.write(rawText[pos]);
          }
          else if(code == 253)
          {
            lineBytes.write(code);
          }
          else if(code == 254)
          {
            // 254 maps its value to the renderer's alignment case: 2 stays 2, 3 becomes 1, 1
            // becomes 3, and 0 stays 0. It applies to this line and every later one until the next
            // 254, and any other value keeps the current alignment.
            lineBytes.write(code);
            pos++;
            int value;
            if((value = rawText[pos] & 0xFF) == 2)
            {
              alignment = 2;
            }
            else if(value == 3)
            {
              alignment = 1;
            }
            else if(value == 1)
            {
              alignment = 3;
            }
            else if(value == 0)
            {
              alignment = 0;
            }
            lineBytes.write(value);
          }
          else if(code == 251)
          {
            // 251 starts a run. The glyph byte goes into runBytes before the code, so the reversed
            // write-back still reads code then glyph: raw 251, g, 5, 7 gives the run g, 251, 5, 7,
            // which is written back as 7, 5, 251, g.
            inRun = true;
            hasGlyphs = true;
            runBytes.write(rawText[++pos]);
            lineBytes.write(code);
            runBytes.write(code);
            byte glyph = rawText[pos];
            wordWidth += MainCanvas.symbolFont[glyph].length / MainCanvas.symbolFontHeight;
            lineBytes.write(glyph);
          }
          else if(code < 25 && inRun)
          {
            // Inside a run, codes below 25 are measured with uiFont instead of textFont.
            hasGlyphs = true;
            runBytes.write(code);
            lineBytes.write(code);
            wordWidth += MainCanvas.uiFont[code].length / MainCanvas.uiFontHeight;
          }
          else if(code <= 172)
          {
            if(inRun)
            {
              // A normal glyph ends the run, and the run's bytes are written back over the
              // positions just before pos in reverse order. If the run ends with TextCodec.SPACE,
              // that byte stays last and only the bytes before it are reversed.
              byte[] run;
              int k = (run = runBytes.toByteArray()).length - 1;
              int skip = 1;
              if(run[run.length - 1] == TextCodec.SPACE)
              {
                k = run.length - 2;
                skip = 2;
              }
              for( ; k >= 0; k--)
              {
                decodedText[pos - k - skip] = run[k];
              }
              inRun = false;
            }
            hasGlyphs = true;
            wordWidth += MainCanvas.textFont[code].length / fontHeight;
            lineBytes.write(code);
          }
          else if(code > 172 && code < 200)
          {
            // Codes 173 to 199 also end a run but add no width, matching renderText, which draws
            // them without moving x.
            if(inRun)
            {
              byte[] run;
              for(int k = (run = runBytes.toByteArray()).length - 1; k >= 0; k--)
              {
                decodedText[pos - k - 1] = run[k];
              }
            }
            inRun = false;
            hasGlyphs = true;
            lineBytes.write(code);
          }
          else
          {
            // Any other code is copied together with the byte after it.
            lineBytes.write(code);
            lineBytes.write(rawText[++pos] & 0xFF);
          }
        }
        else
        {
          // A gap or break closes the word. The fit test allows at least 3 px between words, so
          // the line overflows when the widths plus 3 * (wordCount - 1) exceed width - sideMargin.
          lineWidth += wordWidth;
          wordCount++;
          boolean carryRun = false;

          if(width - this.sideMargin < lineWidth + wordCount * 3 - 3)
          {
            // the last word does not fit: close the line before it
            int breakAt = 0;
            // The last word is everything after the last gap code in lineBytes. The closed line
            // keeps everything up to and including that gap.
            byte[] pending = lineBytes.toByteArray();
            for(int k = lineBytes.size() - 1; k >= 0; k--)
            {
              if((pending[k] & 0xFF) == 242)
              {
                breakAt = k;
                break;
              }
            }
            byte[] lastWord = new byte[pending.length - breakAt - 1];
            System.arraycopy(pending, breakAt + 1, lastWord, 0, lastWord.length);

            // When the break falls inside a run, the part of the run before the last word is
            // written back now. The last word's bytes after its first one start the next line's
            // run.
            if(inRun)
            {
              byte[] run;
              for(int k = (run = runBytes.toByteArray()).length - lastWord.length - 2; k >= 0; k--)
              {
                decodedText[pos - k - lastWord.length - 2] = run[k];
              }
              carryRun = true;
            }

            int previousWidth;
            // The closed line has wordCount - 1 words and wordCount - 2 gaps. With 228 px
            // available, 4 fitted words of 200 px and an overflowing fifth, gap = 28 / 3 = 9 and
            // usedWidth = 200 + 9, which is 3 px per gap.
            int usedWidth = (previousWidth = lineWidth - wordWidth) + (wordCount * 3 - 6);
            int gap = wordCount > 2 ? (width - this.sideMargin - previousWidth) / (wordCount - 2) : 0;
            wordCount = 1;
            lineWidth = wordWidth;

            if(pending.length - lastWord.length == 0)
            {
              emptyLines++;
            }
            else
            {
              emptyLines = 0;
            }

            // The record holds: start offset in base 255, byte length, gap, alignment, used width.
            lineTable.write((pos - pending.length) / 255);
            lineTable.write((pos - pending.length) % 255);
            lineTable.write(pending.length - lastWord.length);
            lineTable.write(gap);
            lineTable.write(alignment);
            lineTable.write(usedWidth);

            lineBytes.reset();
            runBytes.reset();
            hasGlyphs = false;

            try
            {
              if(carryRun)
              {
                runBytes.reset();
                runBytes.write(lastWord, 1, lastWord.length - 1);
                runBytes.write(-5);
              }
              lineBytes.write(lastWord);
              hasGlyphs = true;
            }
            catch(Exception writeException)
            {
            }

            // If the overflowing word also ended the paragraph, the carried word is closed at once
            // as its own line with 3 px gaps.
            if(code == 241)
            {
              if(inRun)
              {
                byte[] run;
                for(int k = (run = runBytes.toByteArray()).length - 1; k >= 0; k--)
                {
                  rawText[pos - k - 1] = run[k];
                }
              }
              if(!hasGlyphs)
              {
                emptyLines++;
              }
              else
              {
                emptyLines = 0;
              }

              lineTable.write((pos - lineBytes.size()) / 255);
              lineTable.write((pos - lineBytes.size()) % 255);
              lineTable.write(lineBytes.size());
              lineTable.write(3);
              lineTable.write(alignment);
              lineTable.write(lineWidth + (wordCount * 3 - 3));

              lineBytes.reset();
              runBytes.reset();
              inRun = false;
              hasGlyphs = false;
              wordCount = 0;
              lineWidth = 0;
            }
          }
          else if(code == 241)
          {
            if(inRun)
            {
              byte[] run;
              for(int k = (run = runBytes.toByteArray()).length - 1; k >= 0; k--)
              {
                rawText[pos - k - 1] = run[k];
              }
            }
            // A paragraph end writes its record with fixed 3 px gaps. The justified gap computed
            // here only reaches the table through the fix-up of the last record.
            wordGap = wordCount > 1 ? (width - this.sideMargin - lineWidth) / (wordCount - 1) : 0;

            if(!hasGlyphs)
            {
              emptyLines++;
            }
            else
            {
              emptyLines = 0;
            }

            lineTable.write((pos - lineBytes.size()) / 255);
            lineTable.write((pos - lineBytes.size()) % 255);
            lineTable.write(lineBytes.size());
            lineTable.write(3);
            lineTable.write(alignment);
            lineTable.write(lineWidth + (wordCount * 3 - 3));

            lineBytes.reset();
            runBytes.reset();
            inRun = false;
            hasGlyphs = false;
            wordCount = 0;
            lineWidth = 0;
          }

          // The gap code stays in lineBytes, and in the run if one is open, so offsets stay in
          // step with rawText.
          if(code == 242)
          {
            if(inRun)
            {
              runBytes.write(242);
            }
            lineBytes.write(242);
          }

          wordWidth = 0;
        }
      }

      // Text after the last break forms a final line, whose width uses wordCount * 3 - 6.
      if(hasGlyphs)
      {
        if(inRun)
        {
          byte[] run;
          for(int k = (run = runBytes.toByteArray()).length - 1; k >= 0; k--)
          {
            rawText[pos - k - 1] = run[k];
          }
        }
        wordGap = wordCount > 1 ? (width - this.sideMargin - lineWidth) / (wordCount - 1) : 0;

        lineTable.write((pos - lineBytes.size()) / 255);
        lineTable.write((pos - lineBytes.size()) % 255);
        lineTable.write(lineBytes.size());
        lineTable.write(3);
        lineTable.write(alignment);
        lineTable.write(lineWidth + (wordCount * 3 - 6));
      }

      // trailing empty lines are dropped
      lineData = new byte[lineTable.size() - emptyLines * 6];
      System.arraycopy(lineTable.toByteArray(), 0, this.lineData, 0, lineTable.size() - emptyLines * 6);

      lineBytes.reset();
      lineTable.reset();
      try
      {
        lineTable.close();
        // The last record's gap byte gets the last computed wordGap. With no records the index is
        // negative and the catch below takes the exception.
        lineData[(lineData.length - 3)] = (byte)wordGap;
        lineBytes.close();
      }
      catch(Exception closeException)
      {
      }

      // Every line starts unmarked (-1).
      lineHighlight = new int[this.lineData.length / 6];
      visibleLines = ((screenHeight - (MainCanvas.uiFontHeight + 40)) / (MainCanvas.textFontHeight + lineSpacing));

      for(int k = 0; k < this.lineHighlight.length; k++)
      {
        lineHighlight[k] = -1;
      }
      if(hitPositions != null)
      {
        boolean found = false;
        int next = 0;

        for(int k = 0; k < this.lineData.length; k += 6)
        {
          int lineStart = (lineData[k] & 0xFF) * 255 + (lineData[k + 1] & 0xFF);
          // A hit position marks the line whose byte range [start, start + length) contains it.
          // next only advances on a match, so the positions are expected in ascending order.
          if((hitPositions[next] - lineStart < 0) || (hitPositions[next] - lineStart >= this.lineData[k + 2]))
            continue;
          if(!found)
          {
            savedLine = (k / 6);
            this.currentLine = this.savedLine;

            if(this.savedLine > this.visibleLines / 2)
              this.savedLine -= this.visibleLines / 2;
            if(this.savedLine + this.visibleLines > this.lineData.length / 6)
              this.savedLine = (this.lineData.length / 6 - this.visibleLines);
            found = true;
          }
          lineHighlight[(k / 6)] = this.hitPositions[next];

          next++;
          if(this.hitPositions.length <= next)
            break;
        }
        this.highlightWidth = 0;
        // highlightWidth is the drawn width of MainCanvas.searchQuery: 3 px per gap code, plus the
        // glyph width for codes up to 173.
        for(int k = 0; k < this.queryLength; k++)
        {
          int code = MainCanvas.searchQuery[k] & 0xFF;

          if(code == 242)
          {
            this.highlightWidth += 3;
          }
          else if(code <= 173)
          {
            this.highlightWidth += MainCanvas.textFont[code].length / this.fontHeight;
          }
        }
      }

      // sectionTitle is handled after the hits, so when both are present its line sets savedLine
      // and currentLine.
      if(sectionTitle == null)
      {
        titlePos = -1;
      }
      if(titlePos >= 0)
      {
        for(int k = 0; k < lineData.length; k += 6)
        {
          int lineStart = (lineData[k] & 0xFF) * 255 + (lineData[k + 1] & 0xFF);
          if((titlePos - lineStart < 0) || (titlePos - lineStart >= lineData[k + 2]))
            continue;
          savedLine = (k / 6);
          currentLine = savedLine;
          if(savedLine > visibleLines / 2)
          {
            savedLine -= visibleLines / 2;
          }
          if(savedLine + visibleLines > lineData.length / 6)
          {
            savedLine = (lineData.length / 6 - visibleLines);
          }
          break;
        }
      }

      // scrollY puts savedLine at topMargin, and lineOffsetY 0 makes the next renderText repaint
      // the whole area.
      scrollY = (topMargin - savedLine * (lineSpacing + MainCanvas.textFontHeight));
      contentHeight = ((lineData.length / 6) * (lineSpacing + MainCanvas.textFontHeight));
      lineOffsetY = 0;
    }

    /**
     * Drops the images, graphics context and page data. After this call, paint and renderText have
     * no images to draw with.
     */
    public final void dispose()
    {
      backBuffer = null;
      backGraphics = null;
      rawText = null;
      lineData = null;
      textImage = null;
    }

  }
