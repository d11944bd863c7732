package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text page drawn into an off-screen buffer; paint only copies that buffer, so every scroll must
 * call repaint() to show.
 */
public final class BookPageScreen extends SettingsStore{
  private Image bookImg=null,bufferImg=null;
  private Graphics bufferGrf=null;
  private int width,height,lastPointerPressY;
  private byte[] rawData,layout;
  private int dropDownTopLimit=MainCanvas.headerHeight,currentPageNumberInPage=0,currentTopInPage=0;
  private boolean repainting=false;
  private int bookImgHeight=0,totalPageViewHeight=0;

  
  
  public BookPageScreen(int w,int h){
    super();
    width=w;
    height=h;
    
    bufferImg=Image.createImage(w,h);
    bufferGrf=bufferImg.getGraphics();
    try{
      bookImg=Image.createImage("/images/book.png");
      bookImgHeight=bookImg.getHeight();
    }catch(Exception e){
    }
    
    populate();
    buildLayout(rawData,w-16);
    
    MainCanvas.setTint(0xffffff);
    
    // Content height is one font row per 6-byte layout record plus the book image above the text.
    totalPageViewHeight=(layout.length/6)*MainCanvas.uiFontHeight + bookImgHeight;
    PageNumberPad.drawBackground(bufferGrf, width, height);
    try{
      Image im=Image.createImage("/images/main/tab");
      bufferGrf.drawImage(im,width-im.getWidth()-5, -8, Graphics.TOP|Graphics.LEFT);
      im=Image.createImage("/images/main/iab");
      bufferGrf.drawImage(im,10, 5, Graphics.TOP|Graphics.LEFT);
      bufferGrf.drawImage(MainCanvas.headerImage, 3, height-23, Graphics.TOP|Graphics.LEFT);
      bufferGrf.drawImage(MainCanvas.headerImage, width-70, height-23, Graphics.TOP|Graphics.LEFT);
    }catch(Exception e){}

    int[] menu={82,79,112,60,121,87} ;
    PageNumberPad.drawIntGlyphs(bufferGrf,menu,height-MainCanvas.uiFontHeight,width-1,(byte)3,1, width, height,0,0);
    
    MainCanvas.setTint(0);
    
    repaint();
  }

  
  public final void paint(Graphics grf){
    grf.drawImage(bufferImg, 0, 0, Graphics.TOP|Graphics.LEFT);
  }
  
  
  public final int getKeyAction(int keyCode){
    switch(keyCode){
    case -7:
      return -2;
    case -2:
      //scroll the text up by a screen
    	if(currentTopInPage+totalPageViewHeight > height-30)	currentTopInPage-=(height-80);
        if(currentTopInPage+totalPageViewHeight <height-30)	currentTopInPage=height-60-totalPageViewHeight;
        repaint();
      break;
    case -1:
      //scroll the text down by a screen, not past the top
    	if(currentTopInPage<dropDownTopLimit)   currentTopInPage+=(height-80);
        if(currentTopInPage>dropDownTopLimit)	currentTopInPage=dropDownTopLimit;
      repaint();
      break;
    default:
      return -1;
    }
    return -1;
  }

  
  private void populate(){
	  DataInputStream dis=null;
      try{
    	  dis=new DataInputStream(getClass().getResourceAsStream("/prop/about"));
    	  // Length is read as high*255+low, the same base used for the layout offsets; the
    	  // appended 0xf2 acts as a final space so the last word is flushed into a line.
    	  int l=(dis.read()&0xff)*255+(dis.read()&0xff);
          rawData=new byte[l+1];
          dis.readFully(rawData,0,l);
          rawData[l]=(byte)0xf2;
      }catch(Exception e){rawData=new byte[]{(byte)0xf2,(byte)0xf2};}
      try{
    	  if(dis!=null)	dis.close();
      }catch(Exception e){}
  }
    
    
  public final void dispose(){
  }
    
  
  
  private void repaint(){
    repainting=true;
    bufferGrf.setColor(0xF0F1F1);
    // The text panel spans from dropDownTopLimit down to 30 px above the bottom edge.
    bufferGrf.fillRect(3, dropDownTopLimit, width-6, height-dropDownTopLimit-30);
    bufferGrf.setColor(0xC4CFD7);
    bufferGrf.drawRect(3, dropDownTopLimit, width-6, height-dropDownTopLimit-30);
    int yt=currentTopInPage,byt=0;
    
    if(yt+bookImgHeight>dropDownTopLimit && bookImg!=null){
        bufferGrf.clipRect(10, dropDownTopLimit,width-20,height-60);
        bufferGrf.drawImage(bookImg,(width-bookImg.getWidth())/2, yt, Graphics.TOP|Graphics.LEFT);
    }
    yt+=bookImgHeight;

    byt=layout.length;
    try{
    	for(int k=0;k<byt;k+=6){

    		// Rows wholly above the panel only advance yt; rows cut by the top edge are clipped to
    		// their visible part.
    		if(yt<dropDownTopLimit-MainCanvas.uiFontHeight){
    			yt+=MainCanvas.uiFontHeight;
    			continue;
    		}
    		int clipTop,clipHeight;
    		if(yt<dropDownTopLimit){	//line partly above the visible area
    			clipTop=dropDownTopLimit;
    			clipHeight=MainCanvas.uiFontHeight-(dropDownTopLimit-yt);
    			currentPageNumberInPage=k/6;
    			int firstLine=currentPageNumberInPage;
    			int lineHeight=MainCanvas.uiFontHeight;
    		}else if(yt==dropDownTopLimit){
    			clipTop=dropDownTopLimit;
    			clipHeight=MainCanvas.uiFontHeight;
    			currentPageNumberInPage=k/6;
    			int firstLine=currentPageNumberInPage;
    		}else if(yt>=height-30){
    			break;
    		}else{
    			clipTop=yt;
    			clipHeight=MainCanvas.uiFontHeight;
    			if(yt+clipHeight>height-30)	clipHeight=height-30-yt;
    		}
    		
    		int y=yt;
    		byte[] line=layout;
    		byte[] page=rawData;
    		// Start offset in rawData, base 255: bytes 1 and 10 give 265.
    		int drawPos=(line[k]&0xff)*255+(line[k+1]&0xff);
     		// Glyphs are placed right to left, each one moving currentX left by its width.
     		int currentX=width-6-3;
    		byte spaceBetween=line[k+3];

    		switch(line[k+4]){
    		case 0://not aligned: justify
    			spaceBetween=line[k+3];
    			break;
    		case 1:	//left aligned
    			currentX=6+(line[k+5]&0xff);
    			spaceBetween=3;
    			break;
    		case 2:	//middle aligned
    			currentX=(width+(line[k+5]&0xff))/2;
    			spaceBetween=3;
    			break;
    		case 3://right aligned
    			spaceBetween=3;
    		}

    		int end=drawPos+line[k+2];

    		for(int c=drawPos; c<end; c++){
    			int glyph=page[c]&0xff;
    			// Codes above 0xf3 carry a value byte, which is skipped here.
    			if(glyph>0xf3)	{if(glyph==0xfe){byte[] data=rawData;}c++;continue;}
    			else if(glyph==0xf2){currentX-=spaceBetween;continue;}
    			else if(glyph==0xf1 || glyph==0xf3)	{continue;}//f1=newline
    			else	//normal glyph
    				try{
    					// Width is the pixel array length over the font height: 60 pixels at
    					// height 12 give 5.
    					int w=MainCanvas.uiFont[glyph].length/MainCanvas.uiFontHeight;
    					// Codes above 172 draw at the current x without taking width.
    					if(glyph<=172)	currentX-=w;
    					bufferGrf.clipRect(currentX, clipTop,w,clipHeight);
    					bufferGrf.drawRGB(MainCanvas.uiFont[glyph],0,w,currentX, y, w, MainCanvas.uiFontHeight, true);
    					bufferGrf.setClip(0, 0, width,height);
    				}catch(Exception ex){
    					System.out.println("glyph = "+glyph);
    				}
    		}

			yt+=MainCanvas.uiFontHeight;
    	}
    }catch(Exception e){System.out.println("error: "+e.toString());}
    if(totalPageViewHeight>height-60){
      bufferGrf.setColor(0x6E5B41);
      // Scroll bar position and length are scaled from the scroll offset and line count to the
      // panel height.
      int a=(height-dropDownTopLimit-30)/(layout.length/6);
      bufferGrf.fillRect(4,(dropDownTopLimit-currentTopInPage)*(height-dropDownTopLimit-30)/totalPageViewHeight+dropDownTopLimit,2, a*((height-60)/MainCanvas.uiFontHeight));
    }
    repainting=false;
  }
   
  

  public final void pointerPressed(int x,int y){
    lastPointerPressY=y;
    if(y>30){
      int bottom=height;
    }
  }
  
  
  public final int pointerReleased(int x,int y){
    return -100;
  }
  
  
  public final void pointerDragged(int x,int y){
    // The drag distance moves the text, clamped like the key scrolling; a redraw already in
    // progress is not restarted.
    int newTop=y-lastPointerPressY+currentTopInPage;
    if(newTop>=dropDownTopLimit)    newTop=dropDownTopLimit;
    else if(newTop+totalPageViewHeight<height-30)
      newTop=height-30-totalPageViewHeight;
    if(newTop!=currentTopInPage && !repainting){
      currentTopInPage=newTop;
      repaint();
    }
    lastPointerPressY=y;
  }
 

  /**
   * Splits rawData into 6-byte line records: start offset (two bytes, base 255), byte count, gap
   * spacing, alignment, and line width.
   */
  private void buildLayout(byte[] rawData,int width){
    if(rawData==null){
      layout=new byte[]{0,0,0,0,0};
      return;
    }
    int alignment=0,cnt=0,currentPageChunkWidth=0,lastPageChunkWidth=0,spaceCount=0,
    	a=0,b=0,c=0,d=0;
    boolean buffered=false;
    
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    ByteArrayOutputStream recs=new ByteArrayOutputStream();
    
    short zeroRec=0;
      for(a=0; a<rawData.length; a++){
        b=rawData[a]&0xff;
        if(b==0xf2||b==0xf1){	//f2=space f1=newline
          currentPageChunkWidth+=lastPageChunkWidth;
          spaceCount++;
          // A line is full when word widths plus 3 px per gap exceed width.
          if(width<currentPageChunkWidth+spaceCount*3-3){	//line is full: write a record without the last word
            c=currentPageChunkWidth-lastPageChunkWidth;	//c holds the line width without the last word
            d=c+(spaceCount*3-6);	//added by the spaces' width
            int dis=0;
            if(spaceCount<3)	dis=0;
            else	dis=(width-c)/(spaceCount-2);
            spaceCount=1;
            int n=0;
            byte[] bytesRaw=null;
            bytesRaw=baos.toByteArray();
            // Bytes after the last space are the overflowing word, carried into the next line.
            for(int k=baos.size()-1; k>=0; k--)	if((bytesRaw[k]&0xff)==0xf2){n=k;break;}
            byte[] b2=new byte[bytesRaw.length-n-1];
            System.arraycopy(bytesRaw,n+1,b2,0,b2.length);
            currentPageChunkWidth=lastPageChunkWidth;	//the last word starts the next line
            // zeroRec counts consecutive empty records so that trailing ones can be cut at the
            // end.
            if(bytesRaw.length-b2.length==0)zeroRec++;
            else zeroRec=0;
            
            recs.write((a-bytesRaw.length)/255);
            recs.write((a-bytesRaw.length)%255);
            recs.write(bytesRaw.length-b2.length);
            recs.write(dis);
            buffered=false;
            recs.write(alignment);
            recs.write(d);
            baos=null;
            baos=new ByteArrayOutputStream();
            
            try{
              baos.write(b2);
              buffered=true;
            }catch(Exception e){}
            
            if(b==0xf1){
              if(!buffered)	zeroRec++;
              else zeroRec=0;
              
              recs.write((a-baos.size())/255);
              recs.write((a-baos.size())%255);
              recs.write(baos.size());
              // A line ending in a newline is not justified and uses the fixed 3 px gap.
              recs.write(3);
              buffered=false;
              recs.write(alignment);
              recs.write(d);
              baos=null;
              baos=new ByteArrayOutputStream();
              buffered=false;
              spaceCount=0;
              currentPageChunkWidth=0;
            }
          }else if(b==0xf1){
            if(!buffered)	++zeroRec;
            else zeroRec=0;
            
            recs.write((a-baos.size())/255);
            recs.write((a-baos.size())%255);
            recs.write(baos.size());
            recs.write(3);
            buffered=false;
            recs.write(alignment);
            recs.write(currentPageChunkWidth+(spaceCount*3-3));
            baos=null;
            baos=new ByteArrayOutputStream();
            buffered=false;
            spaceCount=0;
            currentPageChunkWidth=0;
          }
          if(b==0xf2)	baos.write(0xf2);
          lastPageChunkWidth=0;
          continue;
        }else if(b==0xfe)	{	//alignment marker followed by its value
          baos.write(b);
          b=rawData[++a]&0xff;
          // Marker values map to render cases 1 left, 2 middle, 3 right, so raw 3 means left and
          // raw 1 means right.
          if(b==2)	alignment=2;
          else if(b==3)	alignment=1;
          else if(b==1)	alignment=3;
          else if(b==0)	alignment=0;
          baos.write(b);
        }else if(b<=172)	{buffered=true;			//normal glyph
          lastPageChunkWidth+=MainCanvas.uiFont[b].length/MainCanvas.uiFontHeight;
          baos.write(b);
        }else if(b>172 && b<200)	{buffered=true; baos.write(b);}		//glyph without width
        else{	//two-byte code
          baos.write(b);
          baos.write(rawData[++a]&0xff);
        }
      }
    if(buffered)	{
      
      recs.write((a-baos.size())/255);
      recs.write((a-baos.size())%255);
      recs.write(baos.size());
      recs.write(3);
      recs.write(alignment);
      recs.write(currentPageChunkWidth+(spaceCount*3-6));
    }
    //keep the records, without the trailing empty ones
    layout=new byte[recs.size()-(zeroRec*6)];
    System.arraycopy(recs.toByteArray(),0,layout,0,recs.size()-(zeroRec*6));
    baos.reset();
    recs.reset();
    try{
      recs.close();
      baos.close();
    }catch(Exception e){}
    // The view starts with the first line at the panel top.
    currentTopInPage=dropDownTopLimit;
    
  }

 
}
