/*
 * Plays the sample tour's panoramas through a loaded ShowViewer and checks what they draw and how
 * they react. The helper showing waits until the skin's PanoramaViewer canvas holds a ready
 * PanoramaPlayer, and screen renders that player into a 400x300 image, so the tests can check
 * pixel colour, zooming, hotspot jumps between the flat and cube items, and the memory manager's
 * loading and release of textures. Other tests cover a load that fails and is retried, the cube
 * view's field arithmetic, an image without the smart trailer, and a skin that has no panorama
 * region.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PanoramaTest {

    /**
     * Holds the host of the viewer that play starts; it is closed after each test, and
     * memoryManagerKeepsOrPreloadsImages also closes it between its two runs.
     */
    ShowViewerTest viewers = new ShowViewerTest();

    @BeforeClass
    public static void writeSamples() throws Exception {
        SampleContent.writeAll();
    }

    @After
    public void close() {
        viewers.close();
    }

    /** The player that draws into the skin's PanoramaViewer canvas once it is showing. */
    static PanoramaPlayer showing(TourPlayer player) throws InterruptedException {
        JCanvasSCv1 canvas = (JCanvasSCv1) player.viewer.getComponentByName("PanoramaViewer", false);
        // The canvas can exist before anything is drawn into it, so the wait requires a first
        // drawable that also reports ready.
        ShowViewerTest.waitFor("panorama showing", () -> !canvas.drawables.isEmpty()
                && ((PanoramaPlayer) canvas.drawables.get(0)).ready);
        return (PanoramaPlayer) canvas.drawables.get(0);
    }

    static BufferedImage screen(PanoramaPlayer panorama) {
        // The size of this image is the area the panorama is asked to fill, so (200, 150) is its
        // centre pixel.
        BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        panorama.draw(screen.getGraphics());
        return screen;
    }

    ShowViewer play(String params) throws Exception {
        ShowViewer viewer = viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">" + params);
        // Starts playback at once, as every caller here wants the first item shown.
        viewer.player.playButton.mousePressed(null);
        return viewer;
    }

    @Test
    public void flatPanoramaIsDrawnAndZoomedByItsButton() throws Exception {
        TourPlayer player = play("").player;
        PanoramaPlayer panorama = showing(player);
        assertTrue(panorama instanceof PanoramaView);
        // the view is cut from the four coloured quarters of the image
        int colour = screen(panorama).getRGB(200, 150) & 0xffffff;
        assertTrue(Integer.toHexString(colour), colour != 0);
        double zoom = panorama.zoomLevel;
        player.zoomInButton.mousePressed(null);
        // A smaller zoomLevel is what counts as zoomed in; holding the button is expected to lower
        // it within the wait.
        ShowViewerTest.waitFor("zoomed in", () -> panorama.zoomLevel < zoom);
        player.zoomInButton.mouseReleased(null);
        // a view wider than 2048 pixels is filled too
        ImageScaler scaler = ((PanoramaView) panorama).renderer;
        // Asks for a viewport 2100 pixels wide and 10 high, with a buffer of 2100 * 10 ints; the
        // test passes if this completes without throwing.
        scaler.computeViewport(scaler.centerX, scaler.centerY, panorama.zoomLevel, 2100, 10, new int[2100 * 10]);
    }

    @Test
    public void aPanoramaThatFailedToLoadLoadsLater() throws Exception {
        File image = new File(SampleContent.DIR, "media/pano.jpg");
        File away = new File(SampleContent.DIR, "media/pano.away");
        // Moving the image aside makes the first panorama's load fail; the finally block puts it
        // back even if the wait fails.
        assertTrue(image.renameTo(away));
        TourPlayer player;
        try {
            player = play("").player;
            // The player's state of 1 here is the one it reaches after the failed load.
            ShowViewerTest.waitFor("failed", () -> player.state == 1);
        } finally {
            away.renameTo(image);
        }
        // The failed load must leave its lock free; otherwise the second attempt below could not
        // take it.
        assertNull(((Panorama) player.mediaItems[0]).loadLock.held);
        // Pressing Play again must retry the load, now with the image back in place.
        player.playButton.mousePressed(null);
        showing(player);
    }

    @Test
    public void cubeViewNarrowsToFitItsVerticalRange() throws Exception {
        // 60 degrees of height around 10 degrees up, seen through a 90 degree field on 400x300
        CubeMapView view = new CubeMapView(true, 360, 60, 10, Color.black);
        // rollDeg is expected to become the 10-degree centre of the range, and pitchDeg the
        // horizontal field narrowed so that the vertical field spans exactly 60 degrees.
        view.updateView(0, 0, 90, 400, 300, new int[400 * 300]);
        assertEquals(10, view.rollDeg, 1e-9);
        // Converts the horizontal field to a vertical one through the 300/400 aspect; for 60
        // degrees of height, pitchDeg must be about 75.2, since 2 * atan(tan(37.6 deg) * 300 /
        // 400) is 60.
        double height = 2 * Math.atan(300 * Math.tan(Math.toRadians(view.pitchDeg) / 2) / 400);
        assertEquals(60, Math.toDegrees(height), 1e-9);
    }

    @Test
    public void hotspotJumpsToTheCubePanorama() throws Exception {
        TourPlayer player = play("").player;
        PanoramaPlayer flat = showing(player);
        // Hotspot 1 of the flat panorama leads to tour item 2, the cube panorama.
        flat.activateHotspot(1);
        ShowViewerTest.waitFor("jumped", () -> player.mediaCombo.getSelectedIndex() == 2);
        PanoramaPlayer cube = showing(player);
        assertTrue(cube instanceof PanoramaViewer);
        int colour = screen(cube).getRGB(200, 150) & 0xffffff;
        assertTrue(Integer.toHexString(colour), colour != 0);
        // a jump of type 2 opens its target at the target's own start view
        cube.activateHotspot(1);
        ShowViewerTest.waitFor("jumped back", () -> player.mediaCombo.getSelectedIndex() == 1);
        // The jump back must build a new player for item 1 rather than reuse the cube's player.
        assertTrue(showing(player) != cube);
    }

    @Test
    public void memoryManagerKeepsOrPreloadsImages() throws Exception {
        // 2: the background loader decodes every panorama of the tour
        TourPlayer player = play("<param name=\"Panorama Memory Manager\" value=\"2\">").player;
        Panorama cube = (Panorama) player.mediaItems[2];
        // With value 2, the cube at index 2 gets its texture even though only the first item is
        // shown.
        ShowViewerTest.waitFor("preloaded", () -> cube.texture != null);
        viewers.close();
        // 0: a panorama's image is dropped once it is left
        player = play("<param name=\"Panorama Memory Manager\" value=\"0\">").player;
        Panorama first = (Panorama) player.mediaItems[0];
        showing(player);
        assertNotNull(first.texture);
        player.forwardButton.mousePressed(null);
        // With value 0, leaving the first item by Forward must set its texture back to null.
        ShowViewerTest.waitFor("released", () -> first.texture == null);
    }

    @Test
    public void imageWithoutTrailerIsRefused() throws Exception {
        try {
            // plain.jpg is a valid JPEG with no smart trailer written after it, so the loader has
            // to refuse it with this exact message.
            new SmartPanoramaImage().load(false, new java.awt.Canvas(), new File(SampleContent.DIR, "media/plain.jpg").toURI().toURL());
            fail("loaded");
        } catch (IOException e) {
            assertEquals("Error loading smart image", e.getMessage());
        }
    }

    @Test
    public void skinWithoutPanoramaRegionCannotPlay() throws Exception {
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        // Replacing the entry that declares the PanoramaViewer canvas leaves the skin without a
        // panorama region.
        SampleContent.write("noregion.txt", script.replace("Count 3 Entry Image \"\" Canvas \"PanoramaViewer\"", "Count 2")
                .getBytes(StandardCharsets.ISO_8859_1));
        ShowViewer viewer = viewers.startLoaded("<param name=\"Skin File URL\" value=\"noregion.txt\">");
        viewer.player.playButton.mousePressed(null);
        // The message is checked as the end of the status text, since the label can carry text
        // before it.
        assertTrue(viewer.player.statusLabel.getText(), viewer.player.statusLabel.getText().endsWith("The skin hasn't panorama region"));
        // No PanoramaViewer component may be created when the region is missing.
        assertNull(viewer.player.viewer.getComponentByName("PanoramaViewer", false));
    }
}
