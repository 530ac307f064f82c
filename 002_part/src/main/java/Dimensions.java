import java.io.IOException;

/**
 * Item that names a media entry by two numbers, read after one keyword.
 */
class Dimensions extends SkinComponent {
	int width, height;

	Dimensions(FileParser r) throws IOException {
		super(r);
		// The keyword before the two numbers is read but not checked.
		r.readWord();
		width = r.readInt();
		height = r.readInt();
	}
}
