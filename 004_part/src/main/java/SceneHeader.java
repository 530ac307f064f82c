/*
 * Reads a scene header from a ResourceParser. After two labels and two ignored integers it reads
 * title, frame rate, width, height, background colour, author and bounds, each behind a label,
 * then a count and that many item Nodes.
 */
import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

class SceneHeader {
	Color backgroundColor;
	Rectangle bounds = null;
	static Resource[] resourceTypes = (Resource[]) null;

	int frameRate, width, height;

	Node[] items = ((Node[]) null);

	String title, author;

	public SceneHeader(ResourceParser reader)
			throws IOException {
		reader.readWord();
		reader.readWord();
		reader.readInt();
		reader.readInt();
		reader.readWord();
		this.title = reader.readQuoted();

		reader.readWord();
		this.frameRate = reader.readInt();
		reader.readWord();
		this.width = reader.readInt();
		reader.readWord();
		this.height = reader.readInt();
		reader.readWord();
		this.backgroundColor = reader.readColor();
		reader.readWord();
		this.author = reader.readQuoted();
		reader.readWord();
		this.bounds = reader.readRectangle();
		reader.readWord();
		int i = reader.readInt();
		// With a count of zero or less, items stays null rather than an empty array.
		if (i > 0) {
			this.items = new Node[i];
			for (int j = 0; j < i; j++)
				this.items[j] = Node.readNode(reader);
		}
	}
}
