import java.io.IOException;

/**
 * Reads the viewer object's part of the skin script.
 */
interface Loader {
	/**
	 * Reads its fields in stream order; read failures propagate as IOException.
	 */
	void load(FileParser r) throws IOException;
}
