/*
 * Shows a scrollable text page. The constructor loads a length-prefixed byte resource and breaks
 * it into six-byte line records that fit the screen width. It then paints the fixed decorations
 * once into an off-screen image. repaint redraws only the text panel into that image from
 * contentTop, drawing glyphs right to left from the uiFont pixel tables, and paint copies the
 * image to the screen. Key and drag handlers move contentTop within bounds and call repaint.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import app.records.TextCodec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BookPageScreen extends SettingsStore{
  /**
   * paint only copies bufferImg, so every visible change must first be drawn through bufferGrf.
   */
  private Image bookImg=null,bufferImg=null;
  private Graphics bufferGrf=null;
  private int width,height,lastPointerY;
  /**
   * Each layout record has six bytes: start in rawData as high*255+low, byte length, justify gap,
   * alignment, pixel width.
   */
  private byte[] rawData,layout;
  /**
   * contentTop is the y where the content (the book image, then the text lines) begins; scrolling
   * keeps it at or above panelTop.
   */
  private int panelTop=MainCanvas.headerHeight,firstVisibleLine=0,contentTop=0;
  /**
   * Set while repaint runs so that pointerDragged does not start another redraw.
   */
  private boolean repainting=false;
  private int bookImgHeight=0,contentHeight=0;

  
  
  public BookPageScreen(int w,int h){
    super();
    width=w;
    height=h;
    
    bufferImg=Image.createImage(w,h);
    bufferGrf=bufferImg.getGraphics();
    // If loading fails, bookImg stays null and bookImgHeight stays 0, so the text starts right at
    // contentTop.
    try{
      bookImg=Image.createImage("/images/book.png");
      bookImgHeight=bookImg.getHeight();
    }catch(Exception e){
    }
    
    loadText();
    // buildLayout needs rawData from loadText; lines are broken at w-16 pixels.
    buildLayout(rawData,w-16);
    
    MainCanvas.setTint(0xffffff);
    
    // For example, a 240-byte layout is 40 lines; at font height 12 with a 50 px image, this gives
    // 40*12+50=530.
    contentHeight=(layout.length/6)*MainCanvas.uiFontHeight + bookImgHeight;
    PageNumberPad.drawBackground(bufferGrf, width, height);
    try{
      Image im=Image.createImage("/images/main/tab");
      bufferGrf.drawImage(im,width-im.getWidth()-5, -8, Graphics.TOP|Graphics.LEFT);
      im=Image.createImage("/images/main/iab");
      bufferGrf.drawImage(im,10, 5, Graphics.TOP|Graphics.LEFT);
      bufferGrf.drawImage(MainCanvas.buttonImage, 3, height-23, Graphics.TOP|Graphics.LEFT);
      bufferGrf.drawImage(MainCanvas.buttonImage, width-70, height-23, Graphics.TOP|Graphics.LEFT);
    }catch(Exception e){}

    int[] backLabel={82,79,112,60,121,87} ;
    PageNumberPad.drawIntGlyphs(bufferGrf,backLabel,height-MainCanvas.uiFontHeight,width-1,(byte)3,1, width, height,0,0);
    
    MainCanvas.setTint(0);
    
    // Draws the panel now so that the buffer is complete before the first paint.
    repaint();
  }

  
  public final void paint(Graphics grf){
    grf.drawImage(bufferImg, 0, 0, Graphics.TOP|Graphics.LEFT);
  }
  
  
  /**
   * Key -7 returns -2; the two scroll keys and every other code return -1.
   */
  public final int getKeyAction(int keyCode){
    switch(keyCode){
    case -7:
      return -2;
    case -2:
      //scroll the text up by a screen
    	if(contentTop+contentHeight > height-30)	contentTop-=(height-80);
        // Example: with height 320, contentHeight 600 and contentTop -200, the first step gives
        // -440; 160<290, so contentTop becomes 260-600=-340.
        if(contentTop+contentHeight <height-30)	contentTop=height-60-contentHeight;
        repaint();
      break;
    case -1:
      //scroll the text down by a screen, not past the top
    	if(contentTop<panelTop)   contentTop+=(height-80);
        // Clamps so that the content top never drops below the panel top.
        if(contentTop>panelTop)	contentTop=panelTop;
      repaint();
      break;
    default:
      return -1;
    }
    return -1;
  }

  
  private void loadText(){
	  DataInputStream stream=null;
      try{
    	  // On any failure, rawData becomes two 0xf2 bytes instead of the text.
    	  stream=new DataInputStream(getClass().getResourceAsStream("/prop/about"));
    	  // The length is high*255+low, so bytes 1 and 10 give 265.
    	  int textLength=(stream.read()&0xff)*255+(stream.read()&0xff);
          rawData=new byte[textLength+1];
          stream.readFully(rawData,0,textLength);
          // The extra final byte is a TextCodec.SPACE after the text.
          rawData[textLength]=TextCodec.SPACE;
      }catch(Exception e){rawData=new byte[]{(byte)0xf2,(byte)0xf2};}
      // Closing is done in its own try, so a failed close leaves rawData as read.
      try{
    	  if(stream!=null)	stream.close();
      }catch(Exception e){}
  }
    
    
  public final void dispose(){
  }
    
  
  
  private void repaint(){
    repainting=true;
    bufferGrf.setColor(0xF0F1F1);
    // The text panel spans from panelTop down to 30 px above the bottom edge.
    bufferGrf.fillRect(3, panelTop, width-6, height-panelTop-30);
    bufferGrf.setColor(0xC4CFD7);
    bufferGrf.drawRect(3, panelTop, width-6, height-panelTop-30);
    // lineY is the y of the next item, starting at the content top.
    int lineY=contentTop,layoutLength=0;
    
    // The image is drawn only while its bottom is still below the panel top.
    if(lineY+bookImgHeight>panelTop && bookImg!=null){
        bufferGrf.clipRect(10, panelTop,width-20,height-60);
        bufferGrf.drawImage(bookImg,(width-bookImg.getWidth())/2, lineY, Graphics.TOP|Graphics.LEFT);
    }
    // lineY moves past the image even when it is not drawn, so the text rows keep their positions.
    lineY+=bookImgHeight;

    layoutLength=layout.length;
    try{
    	for(int k=0;k<layoutLength;k+=6){

    		// Rows wholly above the panel only advance lineY; rows cut by the top edge are clipped to
    		// their visible part.
    		if(lineY<panelTop-MainCanvas.uiFontHeight){
    			lineY+=MainCanvas.uiFontHeight;
    			continue;
    		}
    		int clipTop,clipHeight;
    		if(lineY<panelTop){	//line partly above the visible area
    			clipTop=panelTop;
    			clipHeight=MainCanvas.uiFontHeight-(panelTop-lineY);
    			firstVisibleLine=k/6;
    		}else if(lineY==panelTop){
    			clipTop=panelTop;
    			clipHeight=MainCanvas.uiFontHeight;
    			firstVisibleLine=k/6;
    		}else if(lineY>=height-30){
    			// Later rows are only lower, so the first row at the panel's bottom edge ends the
    			// loop.
    			break;
    		}else{
    			clipTop=lineY;
    			clipHeight=MainCanvas.uiFontHeight;
    			// Trims the clip of a row that crosses the panel's bottom edge.
    			if(lineY+clipHeight>height-30)	clipHeight=height-30-lineY;
    		}
    		
    		// Start of this line in rawData, e.g. bytes 2 and 5 give 515.
    		int drawPos=(layout[k]&0xff)*255+(layout[k+1]&0xff);
     		// x starts at the panel's right edge, and each glyph is drawn left of the one before.
     		int currentX=width-6-3;
    		byte spaceBetween=layout[k+3];

    		// Case 1 starts at 6+width, so the line ends at x 6. Case 2 starts at
    		// (width+lineWidth)/2; with 240 and 100 this is 170, ending at 70, centred. Case 0
    		// spaces by the stored gap, the others by 3 px.
    		switch(layout[k+4]){
    		case 0://not aligned: justify
    			spaceBetween=layout[k+3];
    			break;
    		case 1:	//left aligned
    			currentX=6+(layout[k+5]&0xff);
    			spaceBetween=3;
    			break;
    		case 2:	//middle aligned
    			currentX=(width+(layout[k+5]&0xff))/2;
    			spaceBetween=3;
    			break;
    		case 3://right aligned
    			spaceBetween=3;
    		}

    		int end=drawPos+layout[k+2];

    		for(int c=drawPos; c<end; c++){
    			int glyph=rawData[c]&0xff;
    			// Codes above 0xf3 take two bytes; c++ skips the second, as buildLayout copied the
    			// byte after them.
    			if(glyph>0xf3)	{c++;continue;}
    			else if(glyph==0xf2){currentX-=spaceBetween;continue;}
    			else if(glyph==0xf1 || glyph==0xf3)	{continue;}//f1=newline
    			else	//normal glyph
    				try{
    					// Width is the pixel count over the font height; e.g. 96 pixels at height
    					// 12 gives 8 px.
    					int w=MainCanvas.uiFont[glyph].length/MainCanvas.uiFontHeight;
    					// Glyphs above 172 are drawn at the current x without moving it, so they
    					// overlay the previous glyph.
    					if(glyph<=172)	currentX-=w;
    					bufferGrf.clipRect(currentX, clipTop,w,clipHeight);
    					bufferGrf.drawRGB(MainCanvas.uiFont[glyph],0,w,currentX, lineY, w, MainCanvas.uiFontHeight, true);
    					// clipRect only narrows the clip, so it is reset after each glyph.
    					bufferGrf.setClip(0, 0, width,height);
    				}catch(Exception ex){
    					System.out.println("glyph = "+glyph);
    				}
    		}

			lineY+=MainCanvas.uiFontHeight;
    	}
    }catch(Exception e){System.out.println("error: "+e.toString());}
    // A scroll bar is drawn only when the content is taller than height-60.
    if(contentHeight>height-60){
      bufferGrf.setColor(0x6E5B41);
      // Each line gets a slice of the panel height, e.g. 240 px over 60 lines is 4 px. The bar
      // spans one screenful of lines, e.g. 20 lines make 80 px.
      int lineBarHeight=(height-panelTop-30)/(layout.length/6);
      bufferGrf.fillRect(4,(panelTop-contentTop)*(height-panelTop-30)/contentHeight+panelTop,2, lineBarHeight*((height-60)/MainCanvas.uiFontHeight));
    }
    repainting=false;
  }
   
  

  public final void pointerPressed(int x,int y){
    // Keeps y as the starting point for the next pointerDragged delta.
    lastPointerY=y;
    if(y>30){
      int bottom=height;
    }
  }
  
  
  public final int pointerReleased(int x,int y){
    // Returns -100 for every release.
    return -100;
  }
  
  
  public final void pointerDragged(int x,int y){
    // Example: lastPointerY 200, y 180 and contentTop 40 give 20, which is then clamped to the
    // panel bounds.
    int newTop=y-lastPointerY+contentTop;
    if(newTop>=panelTop)    newTop=panelTop;
    else if(newTop+contentHeight<height-30)
      newTop=height-30-contentHeight;
    // Skips the redraw when nothing moved or a repaint is already running.
    if(newTop!=contentTop && !repainting){
      contentTop=newTop;
      repaint();
    }
    lastPointerY=y;
  }
 

  /**
   * Walks rawData once, summing glyph widths per word in wordWidth and mirroring the bytes in
   * lineBuffer. At each space or newline, it writes six-byte line records to recs.
   */
  private void buildLayout(byte[] rawData,int maxWidth){
    if(rawData==null){
      layout=new byte[]{0,0,0,0,0};
      return;
    }
    int alignment=0,lineWidth=0,wordWidth=0,spaceCount=0,
    	pos=0,glyph=0,fullWidth=0,recordWidth=0;
    boolean buffered=false;
    
    ByteArrayOutputStream lineBuffer=new ByteArrayOutputStream();
    ByteArrayOutputStream recs=new ByteArrayOutputStream();
    
    short emptyRecords=0;
      for(pos=0; pos<rawData.length; pos++){
        glyph=rawData[pos]&0xff;
        if(glyph==0xf2||glyph==0xf1){	//f2=space f1=newline
          lineWidth+=wordWidth;
          spaceCount++;
          // A line is full when word widths plus 3 px per gap exceed maxWidth.
          if(maxWidth<lineWidth+spaceCount*3-3){	//line is full: write a record without the last word
            fullWidth=lineWidth-wordWidth;	//fullWidth holds the line width without the last word
            recordWidth=fullWidth+(spaceCount*3-6);	//added by the spaces' width
            int gapWidth=0;
            // Example: maxWidth 160, fullWidth 130 and spaceCount 5 give (160-130)/3=10 px per
            // space.
            if(spaceCount<3)	gapWidth=0;
            else	gapWidth=(maxWidth-fullWidth)/(spaceCount-2);
            // The separator just read is counted as the new line's first gap.
            spaceCount=1;
            int lastSpace=0;
            byte[] lineBytes=null;
            lineBytes=lineBuffer.toByteArray();
            // The bytes after the last space in the buffer form the word carried to the next line.
            for(int k=lineBuffer.size()-1; k>=0; k--)	if((lineBytes[k]&0xff)==0xf2){lastSpace=k;break;}
            byte[] nextWord=new byte[lineBytes.length-lastSpace-1];
            System.arraycopy(lineBytes,lastSpace+1,nextWord,0,nextWord.length);
            lineWidth=wordWidth;	//the last word starts the next line
            // emptyRecords counts consecutive empty records so that trailing ones can be cut at
            // the end.
            if(lineBytes.length-nextWord.length==0)emptyRecords++;
            else emptyRecords=0;
            
            // lineBuffer mirrors the raw bytes just before pos, so pos minus its size is the
            // line's start offset.
            recs.write((pos-lineBytes.length)/255);
            recs.write((pos-lineBytes.length)%255);
            recs.write(lineBytes.length-nextWord.length);
            recs.write(gapWidth);
            buffered=false;
            recs.write(alignment);
            recs.write(recordWidth);
            lineBuffer=null;
            lineBuffer=new ByteArrayOutputStream();
            
            try{
              lineBuffer.write(nextWord);
              buffered=true;
            }catch(Exception e){}
            
            // A newline right after a wrap gives the carried word its own record and starts the
            // next line empty.
            if(glyph==0xf1){
              if(!buffered)	emptyRecords++;
              else emptyRecords=0;
              
              recs.write((pos-lineBuffer.size())/255);
              recs.write((pos-lineBuffer.size())%255);
              recs.write(lineBuffer.size());
              recs.write(3);
              buffered=false;
              recs.write(alignment);
              recs.write(recordWidth);
              lineBuffer=null;
              lineBuffer=new ByteArrayOutputStream();
              buffered=false;
              spaceCount=0;
              lineWidth=0;
            }
          }else if(glyph==0xf1){
            // A newline without overflow writes the buffered line, with a width of its word widths
            // plus 3 px per gap.
            if(!buffered)	++emptyRecords;
            else emptyRecords=0;
            
            recs.write((pos-lineBuffer.size())/255);
            recs.write((pos-lineBuffer.size())%255);
            recs.write(lineBuffer.size());
            recs.write(3);
            buffered=false;
            recs.write(alignment);
            recs.write(lineWidth+(spaceCount*3-3));
            lineBuffer=null;
            lineBuffer=new ByteArrayOutputStream();
            buffered=false;
            spaceCount=0;
            lineWidth=0;
          }
          // Spaces are kept in the line, but newlines are not.
          if(glyph==0xf2)	lineBuffer.write(0xf2);
          wordWidth=0;
          continue;
        }else if(glyph==0xfe)	{	//alignment marker followed by its value
          // Both marker bytes stay in the line so the renderer skips them. Values 2, 3, 1 and 0
          // map to alignments 2, 1, 3 and 0 for the records that follow.
          lineBuffer.write(glyph);
          glyph=rawData[++pos]&0xff;
          if(glyph==2)	alignment=2;
          else if(glyph==3)	alignment=1;
          else if(glyph==1)	alignment=3;
          else if(glyph==0)	alignment=0;
          lineBuffer.write(glyph);
        }else if(glyph<=172)	{buffered=true;			//normal glyph
          wordWidth+=MainCanvas.uiFont[glyph].length/MainCanvas.uiFontHeight;
          lineBuffer.write(glyph);
        }else if(glyph>172 && glyph<200)	{buffered=true; lineBuffer.write(glyph);}		//glyph without width
        else{	//two-byte code
          // Any other code is copied together with the byte after it.
          lineBuffer.write(glyph);
          lineBuffer.write(rawData[++pos]&0xff);
        }
      }
    // Writes the last line when it holds glyphs and no separator closed it.
    if(buffered)	{
      
      recs.write((pos-lineBuffer.size())/255);
      recs.write((pos-lineBuffer.size())%255);
      recs.write(lineBuffer.size());
      recs.write(3);
      recs.write(alignment);
      recs.write(lineWidth+(spaceCount*3-6));
    }
    //keep the records, without the trailing empty ones
    layout=new byte[recs.size()-(emptyRecords*6)];
    System.arraycopy(recs.toByteArray(),0,layout,0,recs.size()-(emptyRecords*6));
    lineBuffer.reset();
    recs.reset();
    try{
      recs.close();
      lineBuffer.close();
    }catch(Exception e){}
    // Puts the page's start at the panel top.
    contentTop=panelTop;
    
  }

 
}
