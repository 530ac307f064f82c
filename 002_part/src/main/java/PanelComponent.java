/*
 * A component parsed entirely by Dimensions and tagged type 3.
 */
import java.io.IOException;

class PanelComponent extends Dimensions {
	PanelComponent (FileParser r) throws IOException {
		super(r);
		type = 3;
	}
}
