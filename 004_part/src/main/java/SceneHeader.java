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

	public SceneHeader(ResourceParser paramResourceFactory)
			throws IOException {
		paramResourceFactory.readWord();
		paramResourceFactory.readWord();
		paramResourceFactory.readInt();
		paramResourceFactory.readInt();
		paramResourceFactory.readWord();
		this.title = paramResourceFactory.readQuoted();

		paramResourceFactory.readWord();
		this.frameRate = paramResourceFactory.readInt();
		paramResourceFactory.readWord();
		this.width = paramResourceFactory.readInt();
		paramResourceFactory.readWord();
		this.height = paramResourceFactory.readInt();
		paramResourceFactory.readWord();
		this.backgroundColor = paramResourceFactory.readColor();
		paramResourceFactory.readWord();
		this.author = paramResourceFactory.readQuoted();
		paramResourceFactory.readWord();
		this.bounds = paramResourceFactory.readRectangle();
		paramResourceFactory.readWord();
		int i = paramResourceFactory.readInt();
		if (i > 0) {
			this.items = new Node[i];
			for (int j = 0; j < i; j++)
				this.items[j] = Node.readNode(paramResourceFactory);
		}
	}
}
