/*
 * Contract for objects filled from a skin and config reader, then released.
 */
import java.io.IOException;

interface ObjectReader {
  void readFrom(Skin skin, ConfigReader reader) throws IOException;
  public void release();
}
