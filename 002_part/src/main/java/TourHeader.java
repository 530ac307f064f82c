import java.io.IOException;

class TourHeader extends SkinResource {
	String caption;

	int openMode;

	int width;

	int height;

	String title;

	boolean muted;

	boolean reversed;

	boolean locked;

	boolean paused;

	boolean active;

	boolean hidden;

	boolean enabled;

	boolean visible;

	TourHeader(FileParser r) throws IOException {
		super(r);
		muted = false;
		reversed = false;
		locked = false;
		paused = false;
		active = false;
		visible = true;
		hidden = false;
		enabled = false;
		width = 100;
		height = 100;
		type = 0x4000;
		// Each value is preceded by a word that is read and thrown away. The defaults above are
		// all overwritten by the read values.
		r.readWord();
		path = r.readString();
		r.readWord();
		openMode = r.readInt();
		r.readWord();
		title = r.readString();
		r.readWord();
		caption = r.readString();
		r.readWord();
		width = r.readInt();
		r.readWord();
		height = r.readInt();
		r.readWord();
		muted = r.readInt() == 1;
		r.readWord();
		reversed = r.readInt() == 1;
		r.readWord();
		locked = r.readInt() == 1;
		r.readWord();
		paused = r.readInt() == 1;
		r.readWord();
		active = r.readInt() == 1;
		r.readWord();
		visible = r.readInt() == 1;
		r.readWord();
		hidden = r.readInt() == 1;
		r.readWord();
		enabled = r.readInt() == 1;
	}
}
