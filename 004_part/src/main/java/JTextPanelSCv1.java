import java.awt.Canvas;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

//*** JTextPanelSCv1 implement rolling text panel
class JTextPanelSCv1 extends Canvas implements ActionListener,SkinComponent
{
   private Skin context;
   private int verticalGap; private int horizontalGap;
   private int alignment;
   
   private boolean tickPending;
   
   private TimerThread scrollThread;
   private String[] items;
   private int scrollDelay;
   private int scrollMode;

   private Vector lines;
   
   private int offsetY,offsetX;
   private int pageLineCount,pageStart;   
   private int contentWidth,contentHeight;
   private int textWidth;
   
   private Image buffer;

  public void actionPerformed(ActionEvent e)
  {
     // Timer ticks only mark that one step is due; paint advances the offset, so plain repaints do
     // not move the text.
     tickPending=true; repaint();     
  }

   //*** Stop scrolling and clear the panel
   public void reset()
   {
      if(scrollThread!=null) scrollThread.terminate();
      scrollThread=null; repaint();      
   }
   
   //*** Create a rendering buffer for text
   private void layoutText()
   {
      FontMetrics fm=getFontMetrics(getFont());
      Graphics g; String item; int x,y;
      
      splitLines();
      //*** Mode 0: text scrolls to the left
      if(scrollMode==0)
      {
        //*** Render the list to a buffer having the size of all texts
        contentHeight=getBounds().height;
        y=fm.getHeight()+fm.getLeading();
        contentWidth=0;
        for(int sc=0;sc<lines.size();sc++)
         {
           contentWidth+=fm.stringWidth((String)lines.elementAt(sc));
           contentWidth+=horizontalGap;
         }
        // Removes the gap added after the last string; with no lines this leaves contentWidth at
        // minus the gap before the view width is added.
        contentWidth-=horizontalGap;
        
        //*** Add the viewport width as blank space so the text
        //*** enters from the right hand side of the screen
        contentWidth+=getBounds().width;
        
        //*** Create the buffer and get its graphics
        buffer=createImage(contentWidth,contentHeight);
        g=buffer.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0,0,buffer.getWidth(this),buffer.getHeight(this));
        g.setColor(getForeground());
        g.setFont(getFont());
        x=0;
        // Vertically centres one text line, keeping the glyph top at least 1 pixel below the edge.
        y=(contentHeight-y)/2+fm.getAscent();
        if(y-fm.getAscent()<1) y=1+fm.getAscent();
        for(int sc=0;sc<lines.size();sc++)
         {
           item=(String)lines.elementAt(sc);
           g.drawString(item,x,y);
           x+=fm.stringWidth(item)+horizontalGap;
         }
         // Starts scrolled to the end of the buffer; the next tick wraps offset to 0, the blank
         // lead-in.
         offsetX=buffer.getWidth(this)-getBounds().width;
         offsetY=0;
      }
      else
      //*** Mode 1: wrapped text scrolls upward
      if(scrollMode==1)
       {
         //*** Render the list to a buffer having the size of all texts
         contentWidth=getBounds().width;
         contentHeight=(verticalGap+fm.getHeight())*lines.size();
         //*** Cut the trailing gap
         contentHeight=contentHeight-verticalGap;
         //*** The size of the viewport is used at the end of text
         contentHeight=contentHeight+getBounds().height;
         y=fm.getHeight();
         
         //*** Create the buffer and get its graphics
         buffer=createImage(contentWidth,contentHeight);
         g=buffer.getGraphics();
         g.setColor(getBackground());
         g.fillRect(0,0,buffer.getWidth(this),buffer.getHeight(this));
         g.setColor(getForeground());
         g.setFont(getFont());
         x=(getBounds().width-textWidth)/2;
         y=y-fm.getDescent();
         for(int sc=0;sc<lines.size();sc++)
          {
              item=(String)lines.elementAt(sc);
              switch(alignment)
              {
               // Alignment 0 is left with a 1-pixel margin, 1 right, 2 centred; other values keep
               // the previous x.
               case 0: x=1; break;
               case 1: x=getBounds().width-fm.stringWidth(item)-1; break;
               case 2: x=(getBounds().width-fm.stringWidth(item))/2; break;
              }
              g.drawString(item,x,y);
              y+=fm.getHeight()+verticalGap;
          }
					offsetX=0;
					offsetY=buffer.getHeight(this)-getBounds().height;
      }
      else
      //*** Mode 2: wrapped text shown page by page
      if(scrollMode==2)
      {
        //*** Render the list to a buffer having the height of component
        contentWidth=getBounds().width;
        contentHeight=getBounds().height;
        buffer=createImage(contentWidth,contentHeight);

        //*** Determine how many lines fit to component height
        int usedHeight=0;
        pageLineCount=0;
        for(int sc=0;sc<lines.size();sc++)        
        {
          usedHeight=usedHeight+fm.getHeight();
          // Counts lines that fit inside height minus 2; each line adds font height plus gap, the
          // gap only after a line fits.
          if(usedHeight>contentHeight-2) break;
          pageLineCount++;
          usedHeight=usedHeight+verticalGap;
        }
        
        pageStart=0;
      }
   }

   //*** Perform actual rendering
   public void paint(Graphics g)
   {
      if(scrollThread==null)
      {
         g.setColor(getBackground());
         g.fillRect(0,0,getBounds().width,getBounds().height);
         return;
      }
      switch(scrollMode)
      {
        case 0:      
          // The offset wraps modulo the buffer size; once the buffer's end is within the view, a
          // second copy is drawn right after it to fill the rest.
          if(tickPending) offsetX=(offsetX+1)%contentWidth;
          if(contentWidth-offsetX<getBounds().width)
            {
              //*** Render twice so the text wraps around
              g.drawImage(buffer,-offsetX,0,this); 
              g.drawImage(buffer,contentWidth-offsetX,0,this);
            }
          else g.drawImage(buffer,-offsetX,0,this);
          break;
        case 1:         
          if(tickPending) offsetY=(offsetY+1)%contentHeight;
          if(contentHeight-offsetY<getBounds().height)
            {
              //*** Render twice so the text wraps around
              g.drawImage(buffer,0,-offsetY,this);     
              g.drawImage(buffer,0,contentHeight-offsetY,this);
            }
          else g.drawImage(buffer,0,-offsetY,this);
          break;
        case 2:                        
          if(tickPending)
             {
                // Advances a whole page per tick and returns to the first page after the last.
                pageStart+=pageLineCount; 
                if(pageStart>=lines.size()) pageStart=0;
             }    
          
          //*** Render the snapshot
          int firstLine=pageStart;
          Graphics pg=buffer.getGraphics();
          String item; int y;
          int end=pageStart+pageLineCount;
          
          pg.setColor(getBackground());
          pg.fillRect(0,0,getBounds().width,getBounds().height);
          pg.setColor(getForeground());
          FontMetrics fm=getFontMetrics(pg.getFont());
          y=0;
          for(int sc=firstLine;sc<lines.size();sc++)
           {
             if(sc>=end) break;
             y+=fm.getHeight()+verticalGap; 
           }
          // Height of the current page's block without the trailing gap, used to centre the page
          // vertically.
          offsetY=y-verticalGap-
                  fm.getLeading();
          
          offsetY=(getBounds().height-offsetY)/2+
                  fm.getAscent();
          if(offsetY-fm.getAscent()<1) offsetY=1+fm.getAscent();
          
          for(int sc=firstLine;sc<lines.size();sc++)
           {
             if(sc>=end) break;
             item=(String)lines.elementAt(sc);
              switch(alignment)
              {
               case 0: offsetX=1; break;
               case 1: offsetX=getBounds().width-fm.stringWidth(item)-1; break;
               case 2: offsetX=(getBounds().width-fm.stringWidth(item))/2; break;
              }
             pg.drawString((String)lines.elementAt(sc),offsetX,offsetY);
             offsetY+=fm.getHeight()+verticalGap;
           }
          g.drawImage(buffer,0,0,this);
          break;
        default:
           g.setColor(getBackground());
           g.fillRect(0,0,getBounds().width,getBounds().height);
           break; 
      }
      tickPending=false;
      refresh();      
   }

   private void wrapText(String input)
   {
      String item=input;
      FontMetrics fm=getFontMetrics(getFont());
      int width;
      boolean trail=true;
      do
      {
        //*** Using the fixed size, crop until the string fits
        width=fm.stringWidth(item);
        // Trims to the last space that fits within width minus 2; if a line has no space, the
        // one-character-shorter cut is kept instead, breaking mid-word. A single character always
        // makes a line, so a panel narrower than one character still consumes the text.
        if(width>getBounds().width-2 && item.length()>1)
        {
           String cut=item=item.substring(0,item.length()-1);
           while(item.length()!=0 && item.charAt(item.length()-1)!=' ')
              item=item.substring(0,item.length()-1);
           if(item.length()==0) item=cut;       
        }
        else { trail=false; lines.addElement(item); 
               if(width>textWidth) textWidth=width;  }        
      }
      while(trail);

      // The remainder after the fitted piece is wrapped recursively until the whole input is
      // consumed.
      if(item.length()!=input.length())
       wrapText(input.substring(item.length()));   
   }

   //*** Paint directly without clearing the background first
   public void update(Graphics g)
   { paint(g); }
   
   //*** Start progressive scrolling of entire text buffer
   public void startScrolling()
   {
      // Nothing starts without text, in static mode 3, or with a negative delay.
      if(items==null || items.length==0 || scrollMode==3 || scrollDelay<0) return;
      scrollThread=new TimerThread(getName());
      scrollThread.setPeriod(scrollDelay);
      scrollThread.setPriority(Thread.NORM_PRIORITY);
      scrollThread.addListener(this);
      tickPending=false; repaint();
      scrollThread.restart();
   }
   
   //*** Pause progressive scrolling
   public void pauseScrolling(boolean state)
   {
     if(scrollThread!=null) scrollThread.setPaused(state);
   }
   
   //*** Load and initialize component from datastream
   public void initialize(Skin context,ResourceParser data) throws IOException
   {
      //*** Initialize default parameters
			scrollThread=null; buffer=null; items=null;
      // Defaults to static mode until setText supplies a mode.
      scrollMode=3; scrollDelay=0x28;
        
      this.context=context;

      data.readWord(); setName(data.readQuoted());
      data.readWord(); setBackground(data.readColor());
      data.readWord(); setForeground(data.readColor());
      data.readWord(); setFont(data.readFont());
      data.readWord();
      data.readWord();
      horizontalGap=data.readInt();
      data.readWord();
      verticalGap=data.readInt();
      data.readWord(); setBounds(data.readRectangle());  
  }

  //*** Split lines into preformated text
   private void splitLines()
   {
     lines=new Vector();   
     
     if(items==null || items.length==0) return;
     
     if(scrollMode==1 || scrollMode==2)
      {
         textWidth=0;
         for(int sc=0;sc<items.length;sc++)
            wrapText(items[sc]);
         return;           
      }
     else
      {
         for(int sc=0;sc<items.length;sc++)
            lines.addElement(items[sc]);
      }
   }
   
   public boolean isScrolling()
   {
     if(scrollThread!=null) return true; else return false;
   }
   
  //*** Set new text to be displayed
  public void setText(String[] items,int mode,int align,int delay)
  {
    // Stops any running timer before the text and layout are replaced; callers must call
    // startScrolling again.
    reset();
    this.items=items; scrollMode=mode; scrollDelay=delay;
		alignment=align;
    layoutText();
  }

  public void refresh()
    {
       context.offscreenGraphics.setColor(getBackground());
       context.offscreenGraphics.fillRect(getBounds().x,getBounds().y,getBounds().width,getBounds().height);
    }
}
