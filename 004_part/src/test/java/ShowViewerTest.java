/*
 * Starts ShowViewer as an applet through AppletHost on a generated HTML page beside the sample
 * files, then checks the start sequence from the branding pack and splash to a playing tour, the
 * reading of skin scripts and .skz archives, and the player's buttons, lists and page windows. The
 * helpers start, startLoaded, waitFor and printed are also used by MediaTest and PanoramaTest:
 * startLoaded waits until the tour is initialised or an error is set, and waitFor polls a
 * condition against a time limit. The host field is the one piece of state shared with close,
 * which must run before another start in the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShowViewerTest {

    /**
     * The parameters every loaded tour needs; each caller adds its own Skin File URL after them,
     * and a test can change a value with replace, as brokenBrandingPackStopsTheStart does.
     */
    static final String PARAMS = "<param name=\"Branding File\" value=\"splash.bra\">"
            + "<param name=\"Skin Images URL\" value=\"images\"><param name=\"Media URL\" value=\"media\">"
            + "<param name=\"Media File URL\" value=\"media/tour.txt\">"
            + "<param name=\"Help File URL\" value=\"help.htm\"><param name=\"Tour Info File URL\" value=\"info.htm\">"
            + "<param name=\"Help Window Size\" value=\"(400,300)\">";

    /**
     * Set by start and stays null until then; if a test calls start twice, only the newest host is
     * kept here.
     */
    AppletHost host;

    @BeforeClass
    public static void writeSamples() throws Exception {
        SampleContent.writeAll();
    }

    @After
    public void close() {
        // The check skips tests that never started a viewer.
        if (host != null) {
            // Stops the applet before its frame is disposed, so the applet's own stop runs while
            // its window still exists.
            host.applet.stop();
            host.frame.dispose();
        }
    }

    /** Starts ShowViewer through the host on a page beside the sample files. */
    ShowViewer start(String params) throws Exception {
        // Writing the page into SampleContent.DIR lets the relative values in PARAMS, such as
        // media/tour.txt and images, resolve against the sample files.
        File page = new File(SampleContent.DIR, "test.html");
        Files.write(page.toPath(), ("<applet code=\"ShowViewer.class\" width=\"640\" height=\"480\">"
                + params + "</applet>").getBytes(StandardCharsets.ISO_8859_1));
        host = AppletHost.open(page);
        return (ShowViewer) host.applet;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 seconds in all, and stops early once the
        // condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // Checks once more after the loop, so a timeout fails with the given description.
        assertTrue(what, condition.getAsBoolean());
    }

    ShowViewer startLoaded(String params) throws Exception {
        ShowViewer viewer = start(PARAMS + params);
        // Waits for either outcome; on error, the assertion below fails and shows the viewer's own
        // message.
        waitFor("tour loaded", () -> viewer.error || (viewer.player != null && viewer.player.initialized));
        assertFalse(viewer.errorMessage, viewer.error);
        return viewer;
    }

    /** What the host's stand-ins print while the action runs. */
    static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to a buffer while the action runs, and the finally block restores System.out
        // even if the action throws.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void missingSkinFileUrlPaintsItsMessage() throws Exception {
        // There is no Skin File URL, so the start must fail during start itself, without a wait.
        ShowViewer viewer = start("<param name=\"Branding File\" value=\"splash.bra\">"
                + "<param name=\"Media URL\" value=\"media\"><param name=\"Media File URL\" value=\"tour.txt\">");
        assertTrue(viewer.error);
        assertEquals("Parameter 'Skin File URL' not corret", viewer.errorMessage);
        BufferedImage screen = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        viewer.paint(screen.getGraphics());
        int dark = 0;
        // Counts black pixels in rows 230 to 249 across the whole width, the band where the
        // message is expected; more than 20 means text was drawn.
        for (int y = 230; y < 250; y++)
            for (int x = 0; x < 640; x++)
                if ((screen.getRGB(x, y) & 0xffffff) == 0)
                    dark++;
        assertTrue("message drawn", dark > 20);
        // A corner pixel stays white, so the failed applet's background is white rather than
        // black.
        assertEquals(0xffffff, screen.getRGB(2, 2) & 0xffffff);
    }

    @Test
    public void startsFromSplashToPlayingTour() throws Exception {
        ShowViewer viewer = start(PARAMS + "<param name=\"Skin File URL\" value=\"skin.txt\">"
                + "<param name=\"Play On Start\" value=\"yes\"><param name=\"Loop\" value=\"no\">"
                + "<param name=\"Flat Frame Rate\" value=\"12\">");
        // the pack's splash: its background and, at 100 %, the last cell of the progress strip
        SplashScreenLoader splash = new SplashScreenLoader(viewer);
        // A second loader reads the same pack, so the splash can be painted into an image off
        // screen.
        assertTrue(splash.loadFromUrl(new File(SampleContent.DIR, "splash.bra").toURI().toURL()));
        BufferedImage screen = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        splash.paintBackground(screen.getGraphics());
        splash.paintProgress(100, screen.getGraphics());
        assertEquals(0xffffff, screen.getRGB(0, 0) & 0xffffff);
        // The progress strip is red, orange, yellow and green from left to right, so at 100 % the
        // pixel at (320, 255) must show the green last cell.
        assertEquals(0x00ff00, screen.getRGB(320, 255) & 0xffffff);
        splash.dispose();
        // Play On Start is yes, so the player must reach state 0 without a press.
        waitFor("playing", () -> viewer.player != null && viewer.player.state == 0);
        TourPlayer player = viewer.player;
        assertEquals("Sample tour", player.tourNameLabel.getText());
        // the flat viewer runs at the page's frame rate
        waitFor("flat viewer", () -> PanoramaPlayer.frameRate == 12);
        waitFor("panorama shown", () -> player.statusLabel.getText().equals("Showing panorama Colours"));
        // the item's text panel scrolls its ticker, the company panel its pages
        waitFor("ticker", () -> player.textPanel.isScrolling());
        assertTrue(player.companyTextPanel.isScrolling());
        // after its 3 seconds the first panorama hands on to the next one, as it does not loop
        waitFor("advanced", () -> player.mediaCombo.getSelectedIndex() == 1);
    }

    @Test
    public void brokenBrandingPackStopsTheStart() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("splash.ski", Files.readAllBytes(new File(SampleContent.DIR, "splash.ski").toPath()));
        // broken flips one bit of the 16-byte checksum, and the pack's contents are otherwise
        // intact.
        SampleContent.write("broken.bra", SampleContent.brandingPack(entries, true));
        ShowViewer viewer = start(PARAMS.replace("splash.bra", "broken.bra")
                + "<param name=\"Skin File URL\" value=\"skin.txt\">");
        assertTrue(viewer.error);
        // The start must fail at once with the branding error.
        assertEquals("Error loading .bra file", viewer.errorMessage);
    }

    @Test
    public void readsSkinScriptAndArchive() throws Exception {
        ShowViewer viewer = startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">");
        Skin skin = viewer.skin;
        assertEquals("Sample", skin.skinName);
        String[] components = {"JButtonSCv1 Play", "JCanvasSCv1 PanoramaViewer", "JComboBoxSCv1 MediaCombo",
            "JHintSCv1 HintHotSpot", "JImageListSCv1 ImageList", "JImageSCv1 CompanyLogo", "JLabelSCv1 Status",
            "JMapSCv1 Map", "JPopupMenuSCv1 Popup", "JScrollBarSCv1 VScroll", "JTextListSCv1 MediaList",
            "JTextPanelSCv1 TextPanel", "JViewerSCv1 Viewer"};
        // Each entry is a class name and a component name, split at the space.
        for (String c : components)
            assertNotNull(c, skin.findComponent(c.split(" ")[0], c.split(" ")[1]));
        assertTrue(skin.loadPercent > 0);
        // Close buttons are read but not kept; an unknown class is skipped to the next '#' line
        assertNull(skin.findComponent("JButtonSCv1", "Close"));
        // Components are added directly to the applet.
        assertEquals(skin.applet, skin.findComponent("JButtonSCv1", "Play").getParent());
        // Closes the first host by hand, since the second start would replace the host field and
        // the @After method would close only that one.
        close();

        // the same script packed with its images in a .skz archive
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // an image first: the first entry that is no image is the script
        String[] names = {"button.gif", "skin.txt", "icon.gif"};
        // Archive header: the entry count, then a zero word, both little-endian; each entry is a
        // name length, the name, a data length and the data.
        archive.write(SampleContent.le(names.length));
        archive.write(SampleContent.le(0));
        for (String name : names) {
            // GIF entries come from the images folder, and the script comes from the top of the
            // directory.
            byte[] data = Files.readAllBytes(new File(SampleContent.DIR, name.endsWith(".gif") ? "images/" + name : name).toPath());
            archive.write(SampleContent.le(name.length()));
            archive.write(name.getBytes(StandardCharsets.ISO_8859_1));
            archive.write(SampleContent.le(data.length));
            archive.write(data);
        }
        SampleContent.write("skin.skz", archive.toByteArray());
        viewer = startLoaded("<param name=\"Skin File URL\" value=\"skin.skz\">");
        assertEquals("Sample", viewer.skin.skinName);
        assertNotNull(viewer.skin.findComponent("JButtonSCv1", "Play"));
    }

    @Test
    public void skinWithoutViewerFailsTheTour() throws Exception {
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        // Renaming the viewer's class makes the parser skip that entry, so the skin has no viewer.
        SampleContent.write("noviewer.txt", script.replace("#JViewerSCv1", "#JMissingSCv1").getBytes(StandardCharsets.ISO_8859_1));
        ShowViewer viewer = start(PARAMS + "<param name=\"Skin File URL\" value=\"noviewer.txt\">");
        waitFor("failed", () -> viewer.error);
        // The skin still loads, so the failure shows up when the tour's media file is loaded.
        assertEquals("Error loading Media file", viewer.errorMessage);
    }

    @Test
    public void playlistControlsDriveThePlayer() throws Exception {
        ShowViewer viewer = startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Loop\" value=\"no\">");
        TourPlayer player = viewer.player;
        // After loading with Loop set to no, the player waits in state 1 with looping off.
        assertEquals(1, player.state);
        assertFalse(player.loop);
        // while stopped, Forward and the list only move the selection
        player.forwardButton.mousePressed(null);
        assertEquals(1, player.mediaList.getSelectedIndex());
        assertEquals(1, player.mediaCombo.getSelectedIndex());
        player.backwardButton.mousePressed(null);
        assertEquals(0, player.mediaCombo.getSelectedIndex());
        player.mediaCombo.select(1);
        // The event is built by hand because Choice.select fires none; the list must follow the
        // combo's new index.
        player.itemStateChanged(new java.awt.event.ItemEvent(player.mediaCombo, 0, null, java.awt.event.ItemEvent.SELECTED));
        assertEquals(1, player.mediaList.getSelectedIndex());

        // Play gives state 0, the first Pause gives 2, a second Pause returns to 0, and Stop gives
        // 1.
        player.playButton.mousePressed(null);
        assertEquals(0, player.state);
        player.pauseButton.mousePressed(null);
        assertEquals(2, player.state);
        player.pauseButton.mousePressed(null);
        assertEquals(0, player.state);
        player.stopButton.mousePressed(null);
        assertEquals(1, player.state);

        // Each of these buttons toggles its flag; continuous starts on, so one press turns it off.
        player.loopButton.mousePressed(null);
        assertTrue(player.loop);
        player.continuousButton.mousePressed(null);
        assertFalse(player.continuous);
        player.muteButton.mousePressed(null);
        assertTrue(player.audioPlayer.isMuted());
    }

    @Test
    public void stopWaitsForTheLoadingThread() throws Exception {
        ShowViewer viewer = start(PARAMS + "<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Play On Start\" value=\"yes\">");
        // The loading thread is captured before stop, since stop must not return until that thread
        // has ended.
        Thread loading = viewer.thread;
        viewer.stop();
        assertFalse(loading.isAlive());
        // After the stop, the player is left in state 1.
        assertEquals(1, viewer.player.state);
    }

    @Test
    public void skinPartsCopeWithMissingButtonsAndNarrowPanels() throws Exception {
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        // Renames the Backward button, gives the image list a Next button, and inserts a button
        // named Next before the image list entry.
        SampleContent.write("partial.txt", script.replace("Name \"Backward\"", "Name \"Unused\"").replace("Next \"\"", "Next \"Next\"")
                .replace("#JImageListSCv1", "#JButtonSCv1 Name \"Next\" Image \"button.gif\" Mode PressAndRelease Position (0,0) Hint \"\" Text \"\"\n#JImageListSCv1")
                .getBytes(StandardCharsets.ISO_8859_1));
        ShowViewer viewer = startLoaded("<param name=\"Skin File URL\" value=\"partial.txt\">");
        TourPlayer player = viewer.player;
        player.forwardButton.mousePressed(null);
        // Forward still moves the selection when the skin has no Backward button.
        assertEquals(1, player.mediaCombo.getSelectedIndex());
        // a panel narrower than one character wraps a character a line
        player.textPanel.setSize(1, 40);
        player.textPanel.setText(new String[] {"ab"}, 1, 0, -1);
        // a button read without its skin still takes its hint's name
        ResourceParser parser = new ResourceParser(viewer, "images", new ByteArrayInputStream(("Name \"B\" Image \"button.gif\""
                + " Mode PressAndRelease Position (0,0) Hint \"HintHotSpot\" Text \"Tip\" End").getBytes(StandardCharsets.ISO_8859_1)));
        // With a null skin, initialize must read exactly the button's fields and leave End as the
        // next word in the stream.
        new JButtonSCv1().initialize(null, parser);
        assertEquals("End", parser.readWord());
        // the image list's Next button brings the thumbnail past its edge into view
        JImageListSCv1 thumbnails = player.imageList;
        thumbnails.addItem("A", new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), null);
        thumbnails.addItem("B", new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), null);
        // The box is 30 wide and each thumbnail is 20, so the second thumbnail starts past the
        // visible edge.
        thumbnails.setSize(30, 30);
        Component second = (Component) thumbnails.buttons.elementAt(1);
        thumbnails.actionPerformed(new ActionEvent(viewer.skin.findComponent("JButtonSCv1", "Next"), 0, "ReleaseButton"));
        // After Next is released, the second thumbnail must have moved to x = 0.
        assertEquals(0, second.getX());
        // in an image list smaller than its thumbnails, key navigation still returns
        thumbnails.setSize(1, 1);
        // Runs the key press on a daemon thread so that a loop which never returns fails the
        // assertion after 5 seconds instead of blocking the run.
        Thread keys = new Thread(() -> thumbnails.keyPressed(new KeyEvent(thumbnails, KeyEvent.KEY_PRESSED, 0, 0,
                KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
        keys.setDaemon(true);
        keys.start();
        keys.join(5000);
        assertFalse(keys.isAlive());
    }

    @Test
    public void windowsOpenThroughThePageScript() throws Exception {
        ShowViewer viewer = startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">");
        TourPlayer player = viewer.player;
        // Each page window is opened by a script call that the host prints, so the printed text
        // shows the URL and size that were passed on.
        String help = printed(() -> player.helpButton.mousePressed(null));
        // The help window takes the Help Window Size parameter, 400 by 300.
        assertTrue(help, help.contains("JS openURLShow[TourViewer, ") && help.contains("help.htm, 400, 300"));
        String info = printed(() -> player.infoButton.mousePressed(null));
        // The info window uses 640 by 480, the same size as the applet.
        assertTrue(info, info.contains("info.htm, 640, 480"));
        String mail = printed(() -> player.mailButton.mousePressed(null));
        assertTrue(mail, mail.contains("mailto:info@example.com"));
        // A press on the player itself, the company logo, opens the about page at 800 by 600.
        String logo = printed(() -> player.mousePressed(null));
        assertTrue(logo, logo.contains("about.htm, 800, 600"));
    }
}
