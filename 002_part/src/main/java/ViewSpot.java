import java.awt.Point;
import java.io.IOException;

/**
 * View spot, type 1. The fields are read in fixed order, each after a keyword, and flags are true
 * only when the stored int is 1.
 */
class ViewSpot extends Dimensions
{

 
    public int yawIndex;
 
    public int pitchIndex;
    
    public boolean enabled;
    public boolean flagged;
    public Point point;
    public boolean visible;

    ViewSpot(FileParser fileparser)
        throws IOException
    {
        super(fileparser);
        super.type = 1;
        fileparser.readWord();
        flagged = fileparser.readInt() == 1;
        fileparser.readWord();
        yawIndex = fileparser.readInt();
        fileparser.readWord();
        point = fileparser.readPoint();
        fileparser.readWord();
        enabled = fileparser.readInt() == 1;
        fileparser.readWord();
        pitchIndex = fileparser.readInt();
        fileparser.readWord();
        visible = fileparser.readInt() == 1;
    }
}
