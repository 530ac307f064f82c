/*
 * Reads a tour header from a FileParser in a fixed order: path, open mode, title, target, width,
 * height, then eight window options. Each value is preceded by a word that is read and discarded,
 * and each option is true only when its integer is exactly 1.
 */
import java.io.IOException;

class TourHeader extends SkinResource {
	String target;

	int openMode;

	int width;

	int height;

	String title;

	boolean scrollbars;

	boolean toolbar;

	boolean locationBar;

	boolean statusBar;

	boolean menuBar;

	boolean fullscreen;

	boolean directories;

	boolean resizable;

	/**
	 * Every default set here is replaced by the reads that follow.
	 */
	TourHeader(FileParser r) throws IOException {
		super(r);
		scrollbars = false;
		toolbar = false;
		locationBar = false;
		statusBar = false;
		menuBar = false;
		resizable = true;
		fullscreen = false;
		directories = false;
		width = 100;
		height = 100;
		type = 0x4000;
		r.readWord();
		path = r.readString();
		r.readWord();
		openMode = r.readInt();
		r.readWord();
		title = r.readString();
		r.readWord();
		target = r.readString();
		r.readWord();
		width = r.readInt();
		r.readWord();
		height = r.readInt();
		r.readWord();
		scrollbars = r.readInt() == 1;
		r.readWord();
		toolbar = r.readInt() == 1;
		r.readWord();
		locationBar = r.readInt() == 1;
		r.readWord();
		statusBar = r.readInt() == 1;
		r.readWord();
		menuBar = r.readInt() == 1;
		r.readWord();
		resizable = r.readInt() == 1;
		r.readWord();
		fullscreen = r.readInt() == 1;
		r.readWord();
		directories = r.readInt() == 1;
	}
}
