/*
 * A SizeChunk read from a ResourceParser and tagged with kind 3.
 */
import java.io.IOException;

class PanelComponent extends SizeChunk {
    PanelComponent(ResourceParser reader) throws IOException {
        super(reader);
        kind = 3;
    }
}
