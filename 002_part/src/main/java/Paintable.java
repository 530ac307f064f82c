/*
 * Contract for skin components that read their settings from the skin reader and refresh when
 * painted.
 */
import java.io.IOException;

interface Paintable {
	void load (SkinView v, FileParser r) throws IOException;
	void refresh();		
}
