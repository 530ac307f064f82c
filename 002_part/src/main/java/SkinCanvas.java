import java.awt.Canvas;
import java.awt.Cursor;

abstract class SkinCanvas extends Canvas {
	public Object data;
	public boolean selected;

	SkinCanvas(String name, Object depth) {
		setName(name);
		setCursor(new Cursor (Cursor.HAND_CURSOR));
		data = depth;
	}

	public abstract void reset();

    public abstract void redraw();
}
