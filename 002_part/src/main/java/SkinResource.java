/*
 * Base type for resources read from the skin stream, with a factory that maps type codes to
 * subclasses. Each record is a labelled type code followed by the subclass's data, which begins
 * with this class's common fields. Children are nested records read recursively. The static
 * formatVersion selects which code table and which field layouts apply.
 */
import java.io.IOException;

class SkinResource {
	/**
	 * A global parse mode shared by all the parsers shown here, which must be set before any
	 * reading starts.
	 */
	static String formatVersion = "V00";      
	public int type;
	public int order;
	public String label;
	protected String path;
	public int flags;
	protected int duration;
	protected SkinResource[] children;
	
	/**
	 * Returns the first child whose type is 16384, or null; it needs children, which the name-only
	 * constructor leaves null.
	 */
	public TourHeader findSettings() {					
		for (int i = 0; i < children.length; i++) {
			if (children[i].type == 16384)
				return (TourHeader)children[i];
		}
		return null;
	}
	/**
	 * Children are read before this resource's own fields, so a record's flags, order, label, path
	 * and duration follow its whole subtree.
	 */
	public SkinResource(FileParser r) throws IOException { 
		String field = r.readWord();            
		children = new SkinResource[r.readInt()];
		for (int i = 0; i < children.length; i++)
			children[i] = SkinResource.readResource(r);
		field = r.readWord();                    
		flags = r.readInt();                    
		order = r.readInt();
		field = r.readWord();                
		label = r.readString();			     
		field = r.readWord();                
		path = r.readString();                
		field = r.readWord();                
		duration = r.readInt();                  
	}
	public SkinResource (String name) throws IOException { 
		path = name;	                       
	}
	public SceneDataHeader findTextHeader() {           
		for (int i = 0; i < children.length; i++) {
			if (children[i].type == 16384)
				return (SceneDataHeader)children[i];
		}
		return null;
	}
	/**
	 * Example: in V00, code 12288 gives a FlagResource; in any other version code 512 does, and
	 * 12288 is rejected with an IOException.
	 */
	public static SkinResource readResource(FileParser r) throws IOException {
		SkinResource res = null;
		String field = r.readWord();		
		int typeCode = r.readInt();			
		if (formatVersion.equals("V00")) { 	
			switch (typeCode) {
				case 4096:
					res = new SceneObject(r);
					break;
				case 8192:
					res = new BranchObject(r);
					break;
				case 12288:
					res = new FlagResource(r);
					break;
				case 16384:
					res = new SceneDataHeader(r);
					break;
				case 20480:
					res = new PlainObject(r);
					break;
				default:
					throw new IOException ("Error reading resource type");
			}
		}
		else { 					
			// All three codes 256, 257 and 258 build a SceneObject, which receives the code.
			switch (typeCode) {
				case 256:
					res = new SceneObject(r, typeCode);
					break;
				case 257:
					res = new SceneObject(r, typeCode);
					break;
				case 258:
					res = new SceneObject(r, typeCode);
					break;
				case 512:
					res = new FlagResource(r);
					break;
				case 1024:
					res = new SceneDataHeader(r);
					break;
				case 2049:
					res = new PlainObject(r);
					break;
				case 8192:
					res = new BranchObject(r);
					break;
				case 16384:
					res = new TourHeader(r);
					break;
				default:
					throw new IOException ("Error reading resource type");
			}
		}
		return res;
	}
}
