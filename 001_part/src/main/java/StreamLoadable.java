/*
 * Contract for objects that fill themselves from a configuration reader.
 */
import java.io.IOException;

interface StreamLoadable {
  void load(ConfigReader reader) throws IOException;
}
