/*
 * Builds a type-0 item from the parser: after the base fields, it skips one word, reads a string
 * and wraps it in a FlagResource.
 */
import java.io.IOException;

class TextItem extends Dimensions
{   
	
	public FlagResource flagResource ;
	private String theValue;
   
	
	TextItem(FileParser fileparser)
    throws IOException
    {
        super(fileparser);
        super.type = 0;
        fileparser.readWord();
        theValue = fileparser.readString();
        flagResource = new FlagResource(theValue);
    
    }
    
}
