import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShowViewerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts ShowViewer through the host on a page that holds the given param tags. */
    AppletHost start(String params) throws Exception {
        File page = folder.newFile("page.html");
        Files.write(page.toPath(), ("<applet code=\"ShowViewer.class\" width=\"300\" height=\"200\">"
                + params + "</applet>").getBytes("ISO-8859-1"));
        return AppletHost.open(page);
    }

    @Test
    public void missingSkinFileUrlPaintsItsMessage() throws Exception {
        AppletHost host = start("<param name=\"Branding File\" value=\"splash.bra\">"
                + "<param name=\"Media URL\" value=\"media\"><param name=\"Media File URL\" value=\"tour.txt\">");
        try {
            ShowViewer viewer = (ShowViewer) host.applet;
            assertTrue(viewer.error);
            assertEquals("Parameter 'Skin File URL' not corret", viewer.errorMessage);
            BufferedImage screen = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            viewer.paint(screen.getGraphics());
            int dark = 0;
            for (int y = 80; y < 100; y++)
                for (int x = 0; x < 300; x++)
                    if ((screen.getRGB(x, y) & 0xffffff) == 0)
                        dark++;
            assertTrue("message drawn", dark > 20);
            assertEquals(0xffffff, screen.getRGB(2, 2) & 0xffffff);
        } finally {
            host.frame.dispose();
        }
    }
}
