/*
 * Node of type 0 that reads a name after its coordinate pair and wraps it in a ToggleItem.
 */
import java.io.IOException;

class NamedImage extends CoordinatePair
{
  private String name;
  public ToggleItem image;

  NamedImage(ConfigReader reader) throws IOException
  {
    super(reader);
    super.type=0;
    reader.readWord(); //Read Name
    name=reader.readString();
    image=new ToggleItem(name);
  }
}
