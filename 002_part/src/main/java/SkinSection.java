/*
 * Parses a skin section header and then its layers, in stream order. The header layout depends on
 * SkinResource.formatVersion, which must be set beforehand.
 */
import java.io.IOException;

class SkinSection {								
	String name, author;						
	SkinLayer[] layers = null;
	PanoramaImageLoader panorama = null;
	public SkinSection (FileParser r)	throws IOException { 
		int layerCount = 0;
		// V00 gives the name, author and layer count directly. Any other version places four
		// labelled integers before the name and four after the author, and these are read past.
		if (SkinResource.formatVersion.equals("V00")) {					
			String field = r.readWord();			
			name = r.readString();				
			field = r.readWord();                 			
			author = r.readString();			
			field = r.readWord();					
			layerCount = r.readInt();			
		}
		else {
			String field = r.readWord();			
			int c = r.readInt();				
			field = r.readWord();					
			c = r.readInt();					
			field = r.readWord();					
			c = r.readInt();					
			c = r.readInt();					
			field = r.readWord();					
			name = r.readString();				
			field = r.readWord();					
			author = r.readString();			
			field = r.readWord();					
			c = r.readInt();					
			field = r.readWord();					
			c = r.readInt();					
			field = r.readWord();					
			c = r.readInt();					
			field = r.readWord();					
			c = r.readInt();					
			field = r.readWord();					
			layerCount = r.readInt();			
		}
		// A zero or negative count leaves layers null.
		if (layerCount > 0) {				
			layers = new SkinLayer[layerCount];
			for (int i = 0; i < layers.length; i++) 
				layers[i] = new SkinLayer(r);
		}
	}
}
