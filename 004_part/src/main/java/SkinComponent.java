/*
 * Skin parts implement this: initialize reads their settings from the parser, and Skin calls
 * refresh on visible parts when painting.
 */
import java.io.IOException;

interface SkinComponent {
    void initialize(Skin skin, ResourceParser reader) throws IOException;

    void refresh();
}
