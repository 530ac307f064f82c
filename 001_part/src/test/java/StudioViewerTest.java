/*
 * Integration tests that write the sample skin and media once, host the viewer applet on a
 * generated page and drive it end to end. Each test builds its page through start, which only runs
 * init. run and runSample then confirm that init stopped at the MarkCode check and run the viewer
 * on a new thread, polling until the media loads or another error appears. The helpers waitFor,
 * playing and printed poll viewer state, the canvas's mouse listeners and captured standard
 * output, so assertions can see work done on other threads. The host field links start to the
 * @After close, which stops the viewer and disposes its frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mark check stays in force, so each test starts the applet through the host (init() fails
 * on MarkCode) and then runs the work behind the check itself, as run() does.
 */
public class StudioViewerTest {

    AppletHost host;

    @BeforeClass
    public static void writeSamples() throws Exception {
        // Runs once before any test, so every page, script and media path the tests name exists
        // under SampleContent.DIR.
        SampleContent.writeAll();
    }

    @After
    public void close() {
        // Null when the test never reached start or has already closed its viewer.
        if (host != null) {
            ((StudioViewer) host.applet).stop();
            host.frame.dispose();
            host = null;
        }
    }

    /**
     * Writes test.html into the sample directory, then opens it in an AppletHost. Each call
     * overwrites the previous page, so tests run one viewer at a time.
     */
    StudioViewer start(String params) throws Exception {
        File page = new File(SampleContent.DIR, "test.html");
        // The given params go between the applet tag and the fixed Media URL param, and the page
        // is written as ISO-8859-1 bytes.
        Files.write(page.toPath(), ("<applet code=\"StudioViewer.class\" width=\"640\" height=\"480\">" + params
                + "<param name=\"Media URL\" value=\"media\"></applet>").getBytes(StandardCharsets.ISO_8859_1));
        host = AppletHost.open(page);
        return (StudioViewer) host.applet;
    }

    /** The viewer of the sample page, with its skin and media loaded behind the mark check. */
    StudioViewer run(String params) throws Exception {
        StudioViewer viewer = start("<param name=\"MarkCode\" value=\"1\"><param name=\"Skin Images URL\" value=\"images\">"
                + "<param name=\"Help File URL\" value=\"help.htm\"><param name=\"Help Window Size\" value=\"(300,200)\">" + params);
        // init must have stopped at exactly this message; any other message means an earlier
        // parameter failed, and the test fails here.
        assertEquals("Parameter 'MarkCode' not valid", viewer.errorMessage);
        // Runs the viewer's Runnable body on a new thread, doing the loading that init skipped.
        new Thread(viewer).start();
        // The wait also ends when the error message changes to one that does not end in 'not
        // valid', so a failed load stops the wait and later assertions see the new message instead
        // of a timeout.
        waitFor("loaded", () -> viewer.media.loaded || !viewer.errorMessage.endsWith("not valid"));
        return viewer;
    }

    StudioViewer runSample(String params) throws Exception {
        return run("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media/media.txt\">" + params);
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then checks the condition once more so a
     * timeout fails under the given label.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /** The player drawing into the PanoramaViewer canvas, once it listens to the canvas. */
    static PanoramaPlayer playing(StudioViewer viewer, Class<?> kind) throws InterruptedException {
        // The result is cast to the canvas that the players draw into and listen to.
        JCanvasSCv1 canvas = (JCanvasSCv1) viewer.media.viewerComponent.findRegion("PanoramaViewer", false);
        // A one-element array lets the lambda hand back the listener it found.
        PanoramaPlayer[] found = new PanoramaPlayer[1];
        waitFor(kind.getName(), () -> {
            // A player counts as playing once it is a mouse listener on the canvas; if several
            // match, the last in listener order is kept.
            for (Object l : canvas.getMouseListeners())
                if (kind.isInstance(l))
                    found[0] = (PanoramaPlayer) l;
            return found[0] != null;
        });
        return found[0];
    }

    static String printed(Runnable action) {
        // System.out is global, so output from any thread during the action is captured; the
        // finally block restores the old stream even if the action throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void markCodeCheckStaysInForce() throws Exception {
        // Without MarkCode init fails with the 'must be present' message; with it, the value is
        // rejected, and both cases set failed.
        StudioViewer viewer = start("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media.txt\">");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' must be present", viewer.errorMessage);
        // Closing here gives the second start a fresh host.
        close();
        viewer = start("<param name=\"MarkCode\" value=\"1\"><param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media.txt\">");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' not valid", viewer.errorMessage);
    }

    @Test
    public void skinScriptAndArchiveWithMediaAndInitialPanorama() throws Exception {
        // Initial Panorama 2 must select 'Flat', the second of the three resources, which the flat
        // PanoramaRenderer then plays.
        StudioViewer viewer = runSample("<param name=\"Initial Panorama\" value=\"2\">");
        String[] components = {"JButtonSCv1 ZoomIn", "JCanvasSCv1 PanoramaViewer", "JComboBoxSCv1 MediaCombo",
            "JHintSCv1 HintHotSpot", "JImageSCv1 Placeholder", "JTextPanelSCv1 TextPanel", "JViewerSCv1 Viewer"};
        for (String c : components)
            assertNotNull(c, viewer.skin.findComponent(c.split(" ")[0], c.split(" ")[1]));
        // Minimize buttons are dropped, an unknown class is skipped
        assertNull(viewer.skin.findComponent("JButtonSCv1", "Minimize"));
        assertEquals(3, viewer.media.resources.length);
        // zoom limits are read in hundredths
        assertEquals(30.5, ((PanoramaItem) viewer.media.resources[0]).minZoom, 0);
        assertEquals("Flat", viewer.media.resourceChooser.getSelectedItem());
        playing(viewer, PanoramaRenderer.class);
        close();

        // Builds a little-endian archive: an 8-byte header holding the entry count and a zero int,
        // then for each entry a 4-byte name length, the ISO-8859-1 name, a 4-byte data length and
        // the data. For these two entries the header holds 2 and then 0.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // an image first: the first entry that is no image is the script
        String[] names = {"button.gif", "skin.txt"};
        archive.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(names.length).putInt(0).array());
        for (String name : names) {
            // GIF entries are read from the images subfolder, all others from the sample root.
            byte[] data = Files.readAllBytes(new File(SampleContent.DIR, name.endsWith(".gif") ? "images/" + name : name).toPath());
            archive.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(name.length()).array());
            archive.write(name.getBytes(StandardCharsets.ISO_8859_1));
            archive.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
            archive.write(data);
        }
        SampleContent.write("skin.skz", archive.toByteArray());
        // The archive takes the place of the script URL; the skin name and a button from the
        // embedded script show that it was unpacked and parsed.
        viewer = run("<param name=\"Skin File URL\" value=\"skin.skz\"><param name=\"Media File URL\" value=\"media/media.txt\">");
        assertEquals("Studio sample", viewer.skin.skinName);
        assertNotNull(viewer.skin.findComponent("JButtonSCv1", "ZoomIn"));
    }

    @Test
    public void immersiveViewShowsItsTextAndAdvancesOnItsTimer() throws Exception {
        StudioViewer viewer = runSample("");
        // With no extra params, the first resource plays in the immersive PanoramaViewer.
        PanoramaPlayer immersive = playing(viewer, PanoramaViewer.class);
        // the view on the screen shows the image's colours
        java.awt.Point at = immersive.canvas.getLocationOnScreen();
        java.awt.Robot robot = new java.awt.Robot();
        // Samples the screen at offset (200,150) inside the canvas and waits until its RGB, with
        // alpha masked off, is no longer black.
        waitFor("drawn", () -> (robot.getPixelColor(at.x + 200, at.y + 150).getRGB() & 0xffffff) != 0);
        waitFor("text scrolls", () -> viewer.media.textPanel.isVisible());
        // after its three seconds the next resource plays in the flat renderer
        playing(viewer, PanoramaRenderer.class);
        assertEquals("Flat", viewer.media.resourceChooser.getSelectedItem());
    }

    @Test
    public void hotspotsShowHintsOpenPagesAndJump() throws Exception {
        StudioViewer viewer = runSample("");
        PanoramaPlayer immersive = playing(viewer, PanoramaViewer.class);
        // the first hotspot lies in the middle of the start view
        viewer.javascript.Stop();
        immersive.mouseMoved(new java.awt.event.MouseEvent(immersive.canvas, java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 200, 150, 0, false));
        waitFor("hint", () -> immersive.hint.isVisible());
        // enterPanorama(2) must print a JavaScript openURLShow call naming TourWindow and the 300
        // by 200 size.
        String page = printed(() -> immersive.enterPanorama(2));
        assertTrue(page, page.contains("JS openURLShow[TourWindow, http://example.com/, 300, 200"));
        // with its timer off, the jump zooms in to the minimum zoom first, then plays its target
        immersive.scene.timerEnabled = false;
        immersive.enterPanorama(1);
        PanoramaPlayer flat = playing(viewer, PanoramaRenderer.class);
        assertEquals("Flat", viewer.media.resourceChooser.getSelectedItem());
        // a jump of type 2 opens its target at the target's own start view
        flat.enterPanorama(1);
        waitFor("jumped", () -> "Flat again".equals(viewer.media.resourceChooser.getSelectedItem()));
        // Reference inequality shows that the jump started a new renderer rather than reusing the
        // old one.
        assertTrue(playing(viewer, PanoramaRenderer.class) != flat);
    }

    @Test
    public void scriptingApiDrivesButtonsAndChooser() throws Exception {
        StudioViewer viewer = runSample("");
        PanoramaController api = viewer.javascript;
        // GetPanName is 1-based: 0, and 4, one past the count of 3, both give an empty string.
        assertEquals(3, api.GetPanCount());
        assertEquals("Immersive", api.GetPanName(1));
        assertEquals("", api.GetPanName(0));
        assertEquals("", api.GetPanName(4));
        PanoramaPlayer player = playing(viewer, PanoramaViewer.class);
        // the player wires the buttons in slot order, ZoomOut last
        waitFor("buttons wired", () -> viewer.media.menuButton.isEnabled());
        // Gives the player a moment after the menu button is enabled before the direction calls
        // run.
        Thread.sleep(100);
        // Each direction call sets currentIndex to its own slot (left 0, right 1, up 2, down 3).
        // After the down call hotspotActive is true until Stop clears it.
        api.GoLeft();
        assertEquals(0, player.currentIndex);
        api.GoRight();
        assertEquals(1, player.currentIndex);
        api.GoUp();
        assertEquals(2, player.currentIndex);
        api.GoDown();
        assertEquals(3, player.currentIndex);
        assertTrue(player.hotspotActive);
        api.Stop();
        assertTrue(!player.hotspotActive);
        // HotSpot toggles autoPlay, so the test compares against the value read just before the
        // call.
        boolean highlight = player.autoPlay;
        api.HotSpot();
        assertEquals(!highlight, player.autoPlay);
        // zoom is private to PanoramaViewer and is read by reflection. ZoomIn acts asynchronously,
        // so the test waits for the value to drop below the starting one.
        java.lang.reflect.Field zoomField = PanoramaViewer.class.getDeclaredField("zoom");
        zoomField.setAccessible(true);
        double zoom = zoomField.getDouble(player);
        api.ZoomIn();
        waitFor("zoomed in", () -> {
            try {
                return zoomField.getDouble(player) < zoom;
            } catch (IllegalAccessException e) {
                // Rethrown as an AssertionError because a BooleanSupplier cannot throw checked
                // exceptions.
                throw new AssertionError(e);
            }
        });
        api.ZoomStop();
        // OpenHelp must print the help file with the 300 by 200 size taken from the Help Window
        // Size param.
        String help = printed(api::OpenHelp);
        assertTrue(help, help.contains("help.htm, 300, 200"));
        // The out-of-range index 9 leaves the chooser on Immersive, and index 3 selects the third
        // resource.
        api.SelectPan(9);
        assertEquals("Immersive", viewer.media.resourceChooser.getSelectedItem());
        api.SelectPan(3);
        assertEquals("Flat again", viewer.media.resourceChooser.getSelectedItem());
        playing(viewer, PanoramaRenderer.class);
        // a resource selected while playing replaces the one on screen
        viewer.media.selectResource(0);
        playing(viewer, PanoramaViewer.class);
    }

    @Test
    public void aPanoramaThatFailedToLoadLoadsLater() throws Exception {
        // Renames the flat image so its load fails, and restores the name in finally so the retry
        // below and later tests find it.
        File image = new File(SampleContent.DIR, "media/flat.jpg");
        File away = new File(SampleContent.DIR, "media/flat.away");
        assertTrue(image.renameTo(away));
        StudioViewer viewer;
        try {
            viewer = runSample("<param name=\"Initial Panorama\" value=\"2\">");
            waitFor("failed", () -> "Error playing media".equals(viewer.media.titles[0]));
        } finally {
            away.renameTo(image);
        }
        // The failed load must leave the item's lock free; play() then loads the restored image
        // and the flat renderer takes over.
        assertNull(((PanoramaItem) viewer.media.resources[1]).lock.held);
        viewer.media.play();
        playing(viewer, PanoramaRenderer.class);
    }

    @Test
    public void stopWaitsForTheLoadingThread() throws Exception {
        StudioViewer viewer = start("<param name=\"MarkCode\" value=\"1\"><param name=\"Skin Images URL\" value=\"images\">"
                + "<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media/media.txt\">");
        // The thread is stored in viewer.thread before it starts, so stop() can join it; the
        // assertion checks that stop() returned only after the thread ended.
        Thread loading = new Thread(viewer);
        viewer.thread = loading;
        loading.start();
        viewer.stop();
        assertTrue(!loading.isAlive());
    }

    @Test
    public void memoryManagerPreloadsOrFreesImages() throws Exception {
        // Memory manager 2 must decode the last resource ahead of time; with 0 the first
        // resource's decoder must be dropped once another is selected.
        StudioViewer viewer = runSample("<param name=\"Panorama Memory Manager\" value=\"2\">");
        PanoramaItem last = (PanoramaItem) viewer.media.resources[2];
        waitFor("preloaded", () -> last.decoder != null);
        close();
        viewer = runSample("<param name=\"Panorama Memory Manager\" value=\"0\">");
        PanoramaItem first = (PanoramaItem) viewer.media.resources[0];
        playing(viewer, PanoramaViewer.class);
        viewer.javascript.SelectPan(2);
        waitFor("freed", () -> first.decoder == null);
    }

    @Test
    public void missingViewerOrBadMediaFileStopsTheLoad() throws Exception {
        // Renaming the JViewerSCv1 section to an unknown class leaves the skin without a viewer,
        // and the load must abort with the media-file error.
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        SampleContent.write("noviewer.txt", script.replace("#JViewerSCv1", "#JMissingSCv1").getBytes(StandardCharsets.ISO_8859_1));
        StudioViewer viewer = run("<param name=\"Skin File URL\" value=\"noviewer.txt\"><param name=\"Media File URL\" value=\"media/media.txt\">");
        assertEquals("Error loading Media file", viewer.errorMessage);
        close();
        // A media file listing zero resources must fail the same way.
        SampleContent.write("media/empty.txt", "SkinImage Enabled 0 Resources Size 0".getBytes(StandardCharsets.ISO_8859_1));
        viewer = run("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media/empty.txt\">");
        assertEquals("Error loading Media file", viewer.errorMessage);
    }
}
