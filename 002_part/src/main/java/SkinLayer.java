/*
 * Parses one layer record: caption, size, flags, background colour, bounds and its components,
 * each built by SkinComponent.create. The static resources array is a single slot shared by every
 * layer.
 */
import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

class SkinLayer {
	int width, height, flags;   
	String caption, subtitle;
	Color background;   
	Rectangle bounds = null;
	SkinComponent[] items = null;
	static SkinResource[] resources = null;
	public SkinLayer (FileParser r)	throws IOException {								
		String field = r.readWord();		
		field = r.readWord();				
		int c = r.readInt();				
		c = r.readInt();
		field = r.readWord();				
		caption = r.readString();			
		field = r.readWord();				
		width = r.readInt();				
		field = r.readWord();				
		height = r.readInt();				
		field = r.readWord();				
		flags = r.readInt();				
		field = r.readWord();				
		background = r.readColor();			
		// The subtitle exists only in V10 streams, so formatVersion must be set before parsing.
		if (SkinResource.formatVersion.equals("V10")) {
			field = r.readWord();			
			subtitle = r.readString();
		}
		field = r.readWord();				
		bounds = r.readRectangle();			
		field = r.readWord();				
		int componentCount = r.readInt();	   
		// A count of zero or less leaves items null, and unknown component codes leave null
		// entries.
		if (componentCount > 0) {			   
			items = new SkinComponent [componentCount];
			for (int i = 0; i < componentCount; i++) 
				items[i] = SkinComponent.create(r);
		}
	}	
}
