import java.io.IOException;

/**
 * Action node of a hotspot or scene: the type word picks the subclass.
 */
class Node {
	int kind;
	String label;

	static Node readNode(ResourceParser r) throws IOException {
		r.readWord();
		r.readWord();
		// An unknown type value returns null, so callers must handle a null node.
		switch (r.readInt()) {
			case 0:
				return new NamedResource(r);
			case 1:
				return new ViewSpot(r);
			case 2:
				// Type 2 has no subclass of its own, so it is a plain SizeChunk marked as kind 2.
				SizeChunk jump = new SizeChunk(r);
				jump.kind = 2;
				return jump;
			case 3:
				return new PanelComponent(r);
			case 4:
				return new PanoramaWindowLauncher(r);
			default:
				return null;
		}
	}

	Node() {
	}

	Node(ResourceParser r) throws IOException {
		r.readWord();
		label = r.readQuoted();
	}
}
