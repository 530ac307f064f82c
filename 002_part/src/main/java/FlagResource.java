/*
 * Holds one on/off flag, read after the common resource fields or created from a name with the
 * flag off; only a stored 1 turns it on.
 */
import java.io.IOException;

class FlagResource extends SkinResource {
	public boolean enabled = false;
	
	public FlagResource(FileParser r) throws IOException {
		super(r);
		type = 12288;
		String field = r.readWord();							
		int value = r.readInt();								
		if (value == 1) 	
			enabled = true;		
		else					
			enabled = false;
	}
	public FlagResource(String name) throws IOException {
		super(name);
		type = 12288;
	}
}
