/*
 * Callback that handles a ResourceParser and may throw IOException.
 */
import java.io.IOException;

interface ChunkVisitor {
  void visit(ResourceParser parser) throws IOException;
}
