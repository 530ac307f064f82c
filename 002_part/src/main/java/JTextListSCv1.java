/*
 * Shows ListItem rows stacked top to bottom inside the group and scrolls them by moving every row
 * rather than a viewport. Two optional JScrollBarSCv1 bars, looked up by name in load, report
 * changes through adjustmentValueChanged, and the list pushes its own keyboard and selection
 * scrolls back to them when the update flag is set. All rows share one width, the widest preferred
 * width so far, and maxScroll is how far that width exceeds the list. Keyboard navigation changes
 * the selection, brings the selected row into view and sends an ItemEvent to the group's item
 * listeners.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

//*** Implement a list of ListItem (derived from SkinCanvas),
//*** with selection, mouse and integrated scrollbar
class JTextListSCv1 extends SkinButtonGroup implements AdjustmentListener
{
   public Color background; public Color foreground; public Color shadowColor; public Color selectedColor;

   /**
    * Name and image pairs read in load; addEntry looks up row icons here.
    */
   private NamedImage[] itemImages;
   /**
    * Pixels by which viewWidth exceeds the list width; scrollX stays between -maxScroll and 0.
    */
   private int maxScroll;

   private JScrollBarSCv1 hScrollBar,vScrollBar;
   
   /**
    * viewWidth is the shared row width; scrollX is the current horizontal offset of every row,
    * zero or negative.
    */
   private int viewWidth; private int scrollX;
      

   /**
    * The vertical bar's event carries its previous value as the adjustment type, so the difference
    * is the pixel shift: a bar moving from 10 to 30 moves rows by -20. The horizontal value maps
    * directly to a negative x. update is false so the bars are not set back.
    */
   public void adjustmentValueChanged(AdjustmentEvent event)
   {
      if(event.getSource()==vScrollBar)
          scrollVertical(false,event.getAdjustmentType()-event.getValue());
      else
      if(event.getSource()==hScrollBar)
         scrollHorizontal(false,-event.getValue());
   }

   /**
    * Linear search; an unknown or null name returns null and the row gets no image.
    */
   private Image findImage(String name)
   {
      for(int ic=0;ic<itemImages.length;ic++)
       {
         NamedImage item=itemImages[ic];
         if(item.name.equals(name))
            return item.image;
       }

       return null;  
   }

   /**
    * Vertical range is total row height minus list height, or 0 if all rows fit. Example: five
    * rows of 20 in a list 60 high give a maximum of 40. Minimum is set before maximum on both
    * bars.
    */
   private void updateScrollBars()
   {
      if(vScrollBar!=null)
       {
          int totalHeight=0,min=0,max=0;

          vScrollBar.setMinimum(min);
          for(int sc=0;sc<super.buttons.size();sc++)
            totalHeight+=((ListItem)super.buttons.elementAt(sc)).getBounds().height;
          if(totalHeight>getBounds().height)
              max=totalHeight-getBounds().height;
          vScrollBar.setMaximum(max);
        }
       
       if(hScrollBar!=null)
        {
          int min=0;
          hScrollBar.setMinimum(min);
          hScrollBar.setMaximum(maxScroll);
        }
   }

   /**
    * New rows go directly under the last row at its x, so they inherit the current horizontal and
    * vertical scroll.
    */
   private Point nextItemPosition()
   {
      Point where=new Point();
      
      if(super.buttons.size()!=0)
       {
          Component last=(ListItem)super.buttons.elementAt(super.buttons.size()-1);
          where.y=last.getBounds().y+last.getBounds().height;
          where.x=last.getBounds().x;
       }
      else { where.y=0; where.x=0; }
      return where;
   }

   //*** Add item into list, with optional image
   public void addEntry(String imageName,String text,Object value)
   {
      Image image=findImage(imageName);
      ListItem item=new ListItem(this,text,image,value);
      item.addMouseListener(this);
      item.addKeyListener(this);
      // When a new row is wider than every earlier one, all existing rows are widened so all rows
      // share one width. Example: list 150 wide and a row wanting 220 give maxScroll 70.
      int pw=item.preferredWidth();
      if(pw>viewWidth)
       {
          viewWidth=pw;
          maxScroll=viewWidth-getBounds().width;
          for(int ic=0;ic<super.buttons.size();ic++)
            ((ListItem)super.buttons.elementAt(ic)).updateSize(viewWidth);
       }
      item.updateSize(viewWidth);
      add(item);
      // The position is computed before the row joins buttons; otherwise nextItemPosition would
      // place it under itself.
      item.setLocation(nextItemPosition());
      super.buttons.addElement(item);
      // The first row added becomes the selection.
      if(super.buttons.size()==1) selectButton(item);
      updateScrollBars();
   }

   //*** Scroll the text horizontally to a given position
   public void scrollHorizontal(boolean update,int xpos)
   {
      // No horizontal scrolling while rows fit the list width. xpos is clamped to the range
      // -maxScroll..0; with maxScroll 70, -100 becomes -70.
      if(viewWidth<=getBounds().width) return;
      this.scrollX=xpos;
      if(scrollX>0) scrollX=0; else if(scrollX<-maxScroll) scrollX=-maxScroll;    
      for(int sc=0;sc<super.buttons.size();sc++)
       {
         Component item=(ListItem)super.buttons.elementAt(sc);
         item.setLocation(scrollX,item.getLocation().y);
       }
      // update is true only for scrolls started by the list itself, which then moves the bar to
      // the matching positive value.
      if(hScrollBar!=null && update) hScrollBar.setValue(-scrollX);
   }
   
   //*** Load and initialize the list from datastream   
   public void load(SkinView context,FileParser data) throws IOException
   {
      // The base reads its part of the stream first; each keyword here is read and discarded.
      super.load(context,data);
      
      int count;

      data.readWord();
      setBounds(data.readRectangle());
      data.readWord(); data.readWord(); background=data.readColor();
      data.readWord(); foreground=data.readColor();
      data.readWord(); selectedColor=data.readColor();
      data.readWord(); shadowColor=data.readColor();
      data.readWord();
      setFont(data.readFont());
      data.readWord();
      // An unresolved name leaves the bar null, and every later use checks for that.
      vScrollBar=(JScrollBarSCv1)context.findComponent("JScrollBarSCv1",data.readString());
      if(vScrollBar!=null) vScrollBar.addAdjustmentListener(this);
      data.readWord();   
      hScrollBar=(JScrollBarSCv1)context.findComponent("JScrollBarSCv1",data.readString());
      if(hScrollBar!=null) hScrollBar.addAdjustmentListener(this);   
      data.readWord();
      
      count=data.readInt();
      itemImages=new NamedImage[count];

      for(int ic=0;ic<count;ic++)
       {
          data.readWord(); String itemName=data.readString(); data.readWord();  
          Image itemImage=data.readImage(true);
          itemImages[ic]=new NamedImage(itemName,itemImage);
       }
      
      //*** Initial offset     
      viewWidth=getBounds().width;
      maxScroll=scrollX=0;
      setBackground(background); setForeground(foreground);
  }

  /**
   * Moves every row by amount pixels without clamping; negative moves rows up. With update, the
   * bar value moves the opposite way, so amount -20 takes it from 10 to 30.
   */
  public void scrollVertical(boolean update,int amount)
  {
     for(int sc=0;sc<super.buttons.size();sc++)
      {
         Component item=(ListItem)super.buttons.elementAt(sc);
         item.setLocation(item.getLocation().x,item.getLocation().y+amount);
      }
      if(vScrollBar!=null && update)
          vScrollBar.setValue(vScrollBar.getValue()-amount);
  }

  /**
   * Only the background is painted into the skin's offscreen buffer; the rows draw themselves.
   */
  public void paint(Graphics g)
  {
     refresh();
  }

   public void refresh()
   {
      super.skin.offscreenGraphics.setColor(background);
      super.skin.offscreenGraphics.fillRect(getBounds().x,getBounds().y,getBounds().width,getBounds().height);
   }

   /**
    * An already selected row is ignored. During keyboard navigation the list scrolls just enough
    * to show the row: list 100 high, row at y 90 and 20 high gives bottom 110 and a scroll of -10;
    * a row at y -15 scrolls by 15.
    */
   public void selectButton(SkinCanvas item)
   {
     if(item!=null && item.selected==true) return;
     super.selectButton(item);
     if(super.selectingByMouse && item!=null)
      {
         Rectangle ir=item.getBounds();
         int bottom=ir.y+ir.height;
         if(bottom>getBounds().height)
             scrollVertical(true,-(bottom-getBounds().height));
         else
         if(ir.y<0)
           scrollVertical(true,-ir.y);
      }
   }

   /**
    * The bars are shown, hidden, enabled and disabled together with the list.
    */
   public void setVisible(boolean visibility)
   {
      if(hScrollBar!=null) hScrollBar.setVisible(visibility);
      if(vScrollBar!=null) vScrollBar.setVisible(visibility);
      super.setVisible(visibility);
   }

   public void setEnabled(boolean able)
   {
      if(hScrollBar!=null) hScrollBar.setEnabled(able);
      if(vScrollBar!=null) vScrollBar.setEnabled(able);
      super.setEnabled(able);
   }

   public void keyPressed(KeyEvent ke)
   {
      if(super.selectedButton==null) return;
      // selectingByMouse is raised around the key handling so selectButton scrolls the new
      // selection into view.
      super.selectingByMouse=true;
      boolean select=false;
      switch(ke.getKeyCode())
       {
         case KeyEvent.VK_DOWN:
              setSelectedPosition(super.selectedIndex+1); select=true; break;
         case KeyEvent.VK_UP:
              // At the top the index stays the same but select is still set, so the ItemEvent is
              // sent again for the same row.
              if(super.selectedIndex>0) setSelectedPosition(super.selectedIndex-1); select=true; break;
         case KeyEvent.VK_RIGHT:
              // Arrow keys step the horizontal scroll by 5 pixels; right lowers scrollX so rows
              // move left.
              scrollHorizontal(true,scrollX-5); break;
         case KeyEvent.VK_LEFT:
              scrollHorizontal(true,scrollX+5); break;
       }
      super.selectingByMouse=false;
      if(select==true)
       {
          // The event carries the selected row's data as its item.
          ItemEvent ie=new ItemEvent(this,0,super.selectedButton.data,ItemEvent.SELECTED);
          for(int ic=0;ic<super.itemListeners.size();ic++)
             ((ItemListener)super.itemListeners.elementAt(ic)).itemStateChanged(ie);
       }
   }
}
