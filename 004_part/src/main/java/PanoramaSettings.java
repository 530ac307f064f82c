import java.io.IOException;

/**
 * Window settings, kind 0x4000: URL (name), open mode, title, target, size and eight flags.
 */
class PanoramaSettings extends Resource {
	int speed;

	String caption;

	String tooltip;

	int width;

	int height;

	boolean flipped;

	boolean looped;

	boolean hidden;

	boolean locked;

	boolean reversed;

	boolean enabled;

	boolean paused;

	boolean fixed;

	PanoramaSettings(ResourceParser r) throws IOException {
		super(r);
		kind = 0x4000;
		// Each value is preceded by a word that is read and thrown away.
		r.readWord();
		name = r.readQuoted();
		r.readWord();
		speed = r.readInt();
		r.readWord();
		caption = r.readQuoted();
		r.readWord();
		tooltip = r.readQuoted();
		r.readWord();
		width = r.readInt();
		r.readWord();
		height = r.readInt();
		r.readWord();
		flipped = r.readInt() == 1;
		r.readWord();
		looped = r.readInt() == 1;
		r.readWord();
		hidden = r.readInt() == 1;
		r.readWord();
		locked = r.readInt() == 1;
		r.readWord();
		reversed = r.readInt() == 1;
		r.readWord();
		enabled = r.readInt() == 1;
		r.readWord();
		paused = r.readInt() == 1;
		r.readWord();
		fixed = r.readInt() == 1;
	}
}
