import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class ListItem extends SkinCanvas {
  private Image icon;
  private int descent;
  private int rowHeight;
  private int textHeight;
  private JTextListSCv1 list;
  private int width;

  public void reset() {
    if (!selected) {
      return;
    }
    selected = false;
    setBackground(list.background);
    setForeground(list.foreground);
    repaint();
  }

  public void paint(Graphics paramGraphics) {
    if (icon != null) {
      paramGraphics.drawImage(icon, 0, 0, this);
      int i = this.textHeight - this.descent - 2 + (this.rowHeight - this.textHeight) / 2;
      paramGraphics.drawString(getName(), icon.getWidth(this) + 2, i);
    } else {
      paramGraphics.drawString(getName(), 2, this.textHeight - 2 - this.descent);
    }
  }

  public int preferredWidth() {
    int i = 4 + getFontMetrics(getFont()).stringWidth(getName());
    if (this.icon != null) i += 0 + this.icon.getWidth(this);
    return i;
  }

  public void redraw() {
    if (selected) {
      return;
    }
    selected = true;
    setBackground(list.selectedColor);
    setForeground(list.shadowColor);
    repaint();
  }

  ListItem(JTextListSCv1 paramJTextListSCv1, String name, Image icon, Object paramObject) {
    super(name, paramObject);
    this.icon = icon;
    this.list = paramJTextListSCv1;
    setFont(paramJTextListSCv1.getFont());
    this.selected = true;
    reset();
  }

  public void updateSize(int paramInt) {
    FontMetrics localFontMetrics = getFontMetrics(getFont());
    this.textHeight = (localFontMetrics.getHeight() + 4);
    this.descent = localFontMetrics.getDescent();
    this.rowHeight = this.textHeight;
    if ((this.icon != null) && (this.textHeight < this.icon.getHeight(null))) this.rowHeight = this.icon.getHeight(null);
    if (paramInt < 0) paramInt = preferredWidth();
    this.width = paramInt;
    setSize(paramInt, this.rowHeight);
    repaint();
  }
}
