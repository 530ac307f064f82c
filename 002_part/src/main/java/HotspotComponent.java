/*
 * A component parsed entirely by Dimensions and tagged type 2.
 */
import java.io.IOException;

class HotspotComponent extends Dimensions {
	HotspotComponent (FileParser r) throws IOException {
		super(r);
		type = 2;
	}
}
