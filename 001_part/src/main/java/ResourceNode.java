import java.io.IOException;

class ResourceNode
{
  int type;
  String title;
  static ResourceNode readNode(ConfigReader reader) throws IOException
  {
    // Skips the title keyword and its value, then reads the numeric node type; types 2 and 3 hold
    // a target pair, unknown types give null.
    reader.readWord();
    reader.readWord();
    // the node type selects the subclass
    int kind = reader.readInt();
    switch (kind) {
      case 0:
        return new NamedImage(reader);
      case 1:
        return new Hotspot(reader);
      case 2:
      case 3:
        ResourceNode jump = new CoordinatePair(reader);
        jump.type = kind;
        return jump;
      case 4:
        return new ExternalViewer(reader);
    }
    return null;
  }
  ResourceNode(ConfigReader reader) throws IOException
  {
    reader.readWord(); //Read Title
    title=reader.readString();
  }
  ResourceNode(){}
}
