/*
 * Selectable list row that paints an optional icon followed by its name and takes its colours from
 * its owning JTextListSCv1. The constructor sets selected to true and then calls deselect(), which
 * applies the list's normal colours once. updateSize derives the row height from the font metrics,
 * or from the icon when that is taller.
 */
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class ListItem extends SkinButton {
  private Image icon;
  private int descent;
  private int rowHeight;
  private int textHeight;
  private JTextListSCv1 list;
  private int width;

  public void deselect() {
    if (!selected) {
      return;
    }
    selected = false;
    setBackground(list.background);
    setForeground(list.foreground);
    repaint();
  }

  public void paint(Graphics g) {
    if (icon != null) {
      g.drawImage(icon, 0, 0, this);
      // Centres the baseline vertically when the icon makes the row taller than the text.
      int i = this.textHeight - this.descent - 2 + (this.rowHeight - this.textHeight) / 2;
      g.drawString(getName(), icon.getWidth(this) + 2, i);
    } else {
      g.drawString(getName(), 2, this.textHeight - 2 - this.descent);
    }
  }

  public int preferredWidth() {
    int i = 4 + getFontMetrics(getFont()).stringWidth(getName());
    if (this.icon != null) i += this.icon.getWidth(this);
    return i;
  }

  public void select() {
    if (selected) {
      return;
    }
    selected = true;
    setBackground(list.selectedColor);
    setForeground(list.shadowColor);
    repaint();
  }

  ListItem(JTextListSCv1 list, String name, Image icon, Object data) {
    super(name, data);
    this.icon = icon;
    this.list = list;
    setFont(list.getFont());
    this.selected = true;
    deselect();
  }

  public void updateSize(int width) {
    FontMetrics fm = getFontMetrics(getFont());
    this.textHeight = (fm.getHeight() + 4);
    this.descent = fm.getDescent();
    this.rowHeight = this.textHeight;
    if ((this.icon != null) && (this.textHeight < this.icon.getHeight(null))) this.rowHeight = this.icon.getHeight(null);
    // A negative width sizes the row to its preferred width: text width plus 4 pixels, plus the
    // icon width.
    if (width < 0) width = preferredWidth();
    this.width = width;
    setSize(width, this.rowHeight);
    repaint();
  }
}
