/*
 * An AWT canvas used as a selectable button with a hand cursor, a name and an attached value;
 * subclasses define select and deselect.
 */
import java.awt.Canvas;
import java.awt.Cursor;

abstract class SkinButton extends Canvas {
    public boolean selected;
    public Object value;

    public abstract void deselect();

    public abstract void select();
    
    SkinButton(String name, Object value) {
        setName(name);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.value = value;
    }
}
