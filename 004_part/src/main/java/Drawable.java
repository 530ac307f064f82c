/*
 * Contract for objects that paint themselves onto a supplied AWT Graphics context.
 */
import java.awt.Graphics;

interface Drawable
{
  public abstract void draw(Graphics g);
}
