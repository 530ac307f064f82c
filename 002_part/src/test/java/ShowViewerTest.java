import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShowViewerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts ShowViewer through the host on a page that holds the given param tags. */
    ShowViewer start(String params) throws Exception {
        File page = folder.newFile();
        Files.write(page.toPath(), ("<applet code=\"ShowViewer.class\" width=\"300\" height=\"200\">"
                + params + "<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media URL\" value=\"media\">"
                + "<param name=\"Media File URL\" value=\"tour.txt\"></applet>").getBytes("ISO-8859-1"));
        AppletHost host = AppletHost.open(page);
        host.frame.dispose();
        return (ShowViewer) host.applet;
    }

    @Test
    public void markCodeCheckStaysInForce() throws Exception {
        ShowViewer viewer = start("");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' must be present", viewer.message);
        viewer = start("<param name=\"MarkCode\" value=\"1\">");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' not valid", viewer.message);
    }
}
