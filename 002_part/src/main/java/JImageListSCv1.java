/*
 * A scrolling strip of thumbnail buttons, horizontal or vertical, built on SkinButtonGroup's
 * buttons, selectedButton and selectedIndex. addItem places each ThumbnailFrame after the previous
 * one with itemSpacing between them. Scrolling moves every button by an offset: a forward scroll
 * pushes the coordinate of the first button that sticks out past the far edge onto offsetStack and
 * shifts all buttons back by it, and a backward scroll pops and reverses the last such shift. The
 * prev and next buttons, found by name in load, trigger scrolls, arrow keys move the selection,
 * and the counter label shows the position.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

class JImageListSCv1 extends SkinButtonGroup implements ActionListener
{
  private JButtonSCv1 prevButton, nextButton;
  private JLabelSCv1 counterLabel;
  private int itemSpacing;
  public int orientation, padding;
  public Color color;
  Vector offsetStack;
  /**
   * Scrolls forward while the selected button sticks out past the far edge and back while it
   * starts before zero.
   */
  private void ensureVisible()
  { if (selectedButton==null) return;
    // The loop ends once a scroll no longer moves the selected button, as when the selection is
    // larger than the list.
    while (!isInBounds(selectedButton))
    { Point before=selectedButton.getLocation();
      if (orientation==0)
      { if ((selectedButton.getLocation().x+selectedButton.getBounds().width)>this.getBounds().width) scroll(true);
        else if (selectedButton.getLocation().x<0) scroll(false);
      }
      else
      { if ((selectedButton.getLocation().y+selectedButton.getBounds().height)>this.getBounds().height) scroll(true);
        else if (selectedButton.getLocation().y<0) scroll(false);
      }
      if (selectedButton.getLocation().equals(before)) break;
    }
  }

  public void setVisible(boolean flag)
  { if (prevButton!=null) prevButton.setVisible(flag);
    if (nextButton!=null) nextButton.setVisible(flag);
    super.setVisible(flag);
  }

  public void setEnabled(boolean flag)
  { if (prevButton!=null) prevButton.setEnabled(flag);
    if (nextButton!=null) nextButton.setEnabled(flag);
    super.setEnabled(flag);
  }

  private boolean isInBounds(SkinCanvas btn)
  { Rectangle bounds=btn.getBounds();
    if (orientation==0)
    { if (bounds.x+bounds.width>this.getBounds().width) return false;
      if (bounds.x<0) return false;
    }
    else
    { if (bounds.y+bounds.height>this.getBounds().height) return false;
      if (bounds.y<0) return false;
    }
    return true;
  }

  /**
   * Horizontal example: buttons 100 wide at x 0, 110 and 220 in a list 250 wide. A forward scroll
   * finds the button at 220 sticking out, pushes 220 and moves every button by -220, to -220, -110
   * and 0. A backward scroll pops 220 and adds it back, restoring 0, 110 and 220.
   */
  private void scroll(boolean down)
  { int i=0;
    int offset=0;
    if (down)
    { for (i=0; i<buttons.size();)
      { SkinCanvas btn=(SkinCanvas)buttons.elementAt(i);
        Rectangle bounds=btn.getBounds();
        // Buttons already scrolled before zero are skipped, so the first button past the far edge
        // sets the offset.
        if (bounds.x<0||bounds.y<0) { i++; continue; }
        if (!isInBounds(btn))
        { if (orientation==0) offset=bounds.x; else offset=bounds.y;
          offsetStack.addElement(new Integer(offset));
          break;
        }

        i++;
      }
    }
    else
    { if (offsetStack.size()!=0)
      { offset=((Integer)offsetStack.elementAt(offsetStack.size()-1)).intValue();
        offsetStack.removeElementAt(offsetStack.size()-1);
      }
    }
    if (offset==0) return;
    if (down) offset=-offset;

    for (i=0; i<buttons.size(); i++)
    { SkinCanvas btn=(SkinCanvas)buttons.elementAt(i);
      if (orientation==0)
      { btn.setLocation(btn.getLocation().x+offset,0);
      }
      else
      { btn.setLocation(0,btn.getLocation().y+offset);
      }
    }
  }

  private Point nextItemPosition()
  { Point p=new Point(0,0);
    if (buttons.size()!=0)
    { ThumbnailFrame btn=(ThumbnailFrame)buttons.elementAt(buttons.size()-1);
      if (orientation==1)
      { p.y=btn.getBounds().y+btn.getBounds().height+itemSpacing;
      }
      else
      { p.x=btn.getBounds().x+btn.getBounds().width+itemSpacing;
      }
    }
    return p;
  }

	JImageListSCv1()
	{ super();
  }

  public void load(SkinView owner, FileParser parser) throws IOException
  { super.load(owner,parser);
    offsetStack=new Vector();
    parser.readWord(); setBackground(parser.readColor());
    parser.readWord(); color=parser.readColor();
    parser.readWord(); padding=parser.readInt();
    parser.readWord(); itemSpacing=parser.readInt();
    parser.readWord(); this.setBounds(parser.readRectangle());
    parser.readWord(); String ori=parser.readWord();
      // Any word other than vertical, in any case, gives horizontal.
      orientation=0; if (ori.toLowerCase().equals("vertical")) orientation=1;
    parser.readWord(); prevButton=(JButtonSCv1)owner.findComponent("JButtonSCv1",parser.readString());
      if (prevButton!=null) prevButton.addListener(this);
    parser.readWord(); nextButton=(JButtonSCv1)owner.findComponent("JButtonSCv1",parser.readString());
      if (nextButton!=null) nextButton.addListener(this);
    parser.readWord(); counterLabel=(JLabelSCv1)owner.findComponent("JLabelSCv1",parser.readString());
  }

  public void clearSelection()
  { super.clearSelection();
    if (counterLabel!=null) counterLabel.setText("");
  }

  public void actionPerformed(ActionEvent e)
  { if (e.getActionCommand().equals("ReleaseButton"))
    { if (e.getSource()==nextButton) scroll(true);
      else scroll(false);
    }
    // Focus returns to the selected button so that arrow keys keep reaching keyPressed through its
    // key listener.
    if (selectedButton!=null) selectedButton.requestFocus();
  }

  public void keyPressed(KeyEvent e)
  { boolean processed=false;
    // selectingByMouse is raised during the key move so that selectButton scrolls the new
    // selection into view; arrows across the orientation are ignored.
    selectingByMouse=true;
    int key=e.getKeyCode();
    switch (key)
    { case KeyEvent.VK_UP     : if (orientation==1) { setSelectedPosition(selectedIndex-1); processed=true; }
                                break;
      case KeyEvent.VK_LEFT   : if (orientation==0) { setSelectedPosition(selectedIndex-1); processed=true; }
                                break;
      case KeyEvent.VK_DOWN   : if (orientation==1) { setSelectedPosition(selectedIndex+1); processed=true; }
                                break;
      case KeyEvent.VK_RIGHT  : if (orientation==0) { setSelectedPosition(selectedIndex+1); processed=true; }
                                break;
    }
    selectingByMouse=false;
    // Item listeners hear of a change only when an arrow key matched, and the item they receive is
    // the selected button's data.
    if (processed)
    { ItemEvent i_e=new ItemEvent(this, 0, selectedButton.data, ItemEvent.SELECTED);
      for (int i=0; i<itemListeners.size(); i++) ((ItemListener)itemListeners.elementAt(i)).itemStateChanged(i_e);
    }
  }

  public void mousePressed(MouseEvent e)
  { super.mousePressed(e);
  }

  /**
   * Paints into the skin's offscreen buffer: first the list rectangle in the background colour,
   * then each thumbnail over it.
   */
  public void refresh()
  { super.skin.offscreenGraphics.setColor(this.getBackground());
    super.skin.offscreenGraphics.fillRect(this.getBounds().x,this.getBounds().y,this.getBounds().width,this.getBounds().height);
    for (int i=0; i<buttons.size(); i++)
    { ((ThumbnailFrame)buttons.elementAt(i)).paintToView();
    }
  }

  public void paint(Graphics g)
  { refresh();
  }

  protected void selectButton(SkinCanvas btn)
  { super.selectButton(btn);
    // With selectedIndex 2 and five buttons the counter reads 3 of 5.
    if (counterLabel!=null) if (selectedIndex!=-1) counterLabel.setText((selectedIndex+1)+" of "+buttons.size());
    if (selectingByMouse)
    { ensureVisible();
    }
  }

  public void addItem(String text, Image thumbnail, Object value)
  { ThumbnailFrame newButton=new ThumbnailFrame(this,text,thumbnail,value);
    newButton.addMouseListener(this);
    newButton.addKeyListener(this);
    // The position is taken before the button joins the vector, since nextItemPosition reads the
    // last entry.
    newButton.setLocation(nextItemPosition());
    buttons.addElement(newButton);
    this.add(newButton);
    newButton.repaint();
  }

}
