import java.io.IOException;

interface SkinComponent {
    void initialize(SkinLoader2 skin, ResourceParser reader) throws IOException;

    void refresh();
}
