import java.io.IOException;

/**
 * Window settings, kind 0x4000: URL (name), open mode, title, target, size and eight flags.
 */
class PanoramaSettings extends Resource {
	int openMode;

	String title;

	String target;

	int width;

	int height;

	boolean showBorder;

	boolean showMenu;

	boolean showScrollbars;

	boolean showStatusBar;

	boolean autoSize;

	boolean showNavigation;

	boolean fullscreen;

	boolean showPanel;

	/**
	 * Reads fourteen values in a fixed order, each preceded by one key word.
	 */
	PanoramaSettings(ResourceParser r) throws IOException {
		super(r);
		kind = 0x4000;
		// Each value is preceded by a word that is read and thrown away.
		r.readWord();
		// The URL is kept in the inherited name field.
		name = r.readQuoted();
		r.readWord();
		openMode = r.readInt();
		r.readWord();
		title = r.readQuoted();
		r.readWord();
		target = r.readQuoted();
		r.readWord();
		width = r.readInt();
		r.readWord();
		height = r.readInt();
		r.readWord();
		// Only exactly 1 counts as true, so 2 or -1 read as false, unlike the nonzero test used in
		// Panorama.
		showBorder = r.readInt() == 1;
		r.readWord();
		showMenu = r.readInt() == 1;
		r.readWord();
		showScrollbars = r.readInt() == 1;
		r.readWord();
		showStatusBar = r.readInt() == 1;
		r.readWord();
		autoSize = r.readInt() == 1;
		r.readWord();
		showNavigation = r.readInt() == 1;
		r.readWord();
		fullscreen = r.readInt() == 1;
		r.readWord();
		showPanel = r.readInt() == 1;
	}
}
