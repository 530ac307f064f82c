/*
 * Reads a type-1 view spot from the parser as six values, each after a skipped word.
 * PanoramaPlayer uses position, enabled, direction and locked as start settings, and zoomFirst
 * with zoom when the spot is chosen.
 */
import java.awt.Point;
import java.io.IOException;

class ViewSpot extends Dimensions
{

 
    public int zoom;
 
    public int direction;
    
    public boolean enabled;
    public boolean zoomFirst;
    public Point position;
    public boolean locked;

    ViewSpot(FileParser fileparser)
        throws IOException
    {
        super(fileparser);
        super.type = 1;
        fileparser.readWord();
        zoomFirst = fileparser.readInt() == 1;
        fileparser.readWord();
        zoom = fileparser.readInt();
        fileparser.readWord();
        position = fileparser.readPoint();
        fileparser.readWord();
        enabled = fileparser.readInt() == 1;
        fileparser.readWord();
        direction = fileparser.readInt();
        fileparser.readWord();
        locked = fileparser.readInt() == 1;
    }
}
