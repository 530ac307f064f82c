/*
 * Base for skin components. create reads two words and a type code, then builds the matching
 * subclass, whose constructor reads the name here first.
 */
import java.io.IOException;

class SkinComponent  {
	int type;
	String name;     
	static SkinComponent create (FileParser r) throws IOException {
		String field = r.readWord();			
		field = r.readWord();					
		int typeCode = r.readInt();
		switch (typeCode) {
			case 0:
				return new TextItem(r);
			case 1:
				return new ViewSpot(r);
			case 2:
				return new HotspotComponent(r);
			case 3:
				return new PanelComponent(r);
			case 4:
				return new OpenUrlComponent(r);
			// Unknown codes return null after only the code has been read.
			default:
				return null;
		}
	}
	SkinComponent() {
	}
	SkinComponent(FileParser r) throws IOException { 
		String field = r.readWord();
		name = r.readString();	
	}	
}
