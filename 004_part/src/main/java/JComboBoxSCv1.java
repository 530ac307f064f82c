/*
 * AWT Choice that pairs each shown string with an object, so the current selection can be returned
 * as that object.
 */
import java.awt.Choice;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Vector;

class JComboBoxSCv1 extends Choice implements SkinComponent
{
  Vector items;

	JComboBoxSCv1()
	{
	}
	JComboBoxSCv1(String name)
	{ setName(name);
    this.items=new Vector();
	}

  public void initialize(Skin owner, ResourceParser parser) throws IOException
  { parser.readWord(); setName(parser.readQuoted());
    parser.readWord();
    Rectangle r=parser.readRectangle(); this.setBounds(r.x,r.y,r.width,r.height);
    parser.readWord(); this.setFont(parser.readFont());

    this.items=new Vector();
  }

  public void addEntry(String text, Object item)
  { items.addElement(item);
    this.add(text);
  }

  public Object getSelectedObject()
  { return items.elementAt(this.getSelectedIndex());
  }

  public void refresh()
  {
  }
}
