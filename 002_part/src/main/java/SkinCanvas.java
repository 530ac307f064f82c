/*
 * An abstract clickable AWT canvas with a hand cursor, a name, an attached data object and a
 * selection state.
 */
import java.awt.Canvas;
import java.awt.Cursor;

abstract class SkinCanvas extends Canvas {
	public Object data;
	public boolean selected;

	SkinCanvas(String name, Object data) {
		setName(name);
		setCursor(new Cursor (Cursor.HAND_CURSOR));
		this.data = data;
	}

	public abstract void deselect();

    public abstract void select();
}
