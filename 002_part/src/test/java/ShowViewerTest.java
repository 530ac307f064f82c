import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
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
public class ShowViewerTest {

    AppletHost host;

    @BeforeClass
    public static void writeSamples() throws Exception {
        SampleContent.writeAll();
    }

    @After
    public void close() {
        // Tests that call close() themselves leave host null, so the @After call then does
        // nothing.
        if (host != null) {
            ((ShowViewer) host.applet).stop();
            host.frame.dispose();
            host = null;
        }
    }

    ShowViewer start(String params) throws Exception {
        File page = new File(SampleContent.DIR, "test.html");
        // The page sits in DIR, so the relative "media" and "images" values resolve against the
        // sample files. Each start rewrites it.
        Files.write(page.toPath(), ("<applet code=\"ShowViewer.class\" width=\"640\" height=\"480\">" + params
                + "<param name=\"Media URL\" value=\"media\"></applet>").getBytes(StandardCharsets.ISO_8859_1));
        host = AppletHost.open(page);
        return (ShowViewer) host.applet;
    }

    /** The viewer of the sample page, with its skin and tour loaded behind the mark check. */
    MediaPlayerController run(String params) throws Exception {
        ShowViewer viewer = start("<param name=\"MarkCode\" value=\"1\"><param name=\"Skin Images URL\" value=\"images\">"
                + "<param name=\"Help File URL\" value=\"help.htm\"><param name=\"Loop\" value=\"no\">" + params);
        // With MarkCode 1, init stops at this message. The thread below then does the loading that
        // the check holds back.
        assertEquals("Parameter 'MarkCode' not valid", viewer.message);
        new Thread(viewer).start();
        // A message no longer ending in "not valid" means loading reported an error, so failure
        // tests return here too.
        waitFor("loaded", () -> viewer.player.loaded || !viewer.message.endsWith("not valid"));
        return viewer.player;
    }

    MediaPlayerController runSample(String params) throws Exception {
        return run("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media/tour.txt\">" + params);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds, then one final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /** The player of the given kind that listens to the named canvas. */
    static <T> T playing(MediaPlayerController player, String canvasName, Class<T> kind) throws InterruptedException {
        JCanvasSCv1 canvas = (JCanvasSCv1) player.viewerCanvas.getCanvas(canvasName, false);
        // A one-element array because the lambda cannot assign a local. The last matching listener
        // wins.
        Object[] found = new Object[1];
        waitFor(kind.getName(), () -> {
            for (Object l : canvas.getMouseListeners())
                if (kind.isInstance(l))
                    found[0] = l;
            return found[0] != null;
        });
        return kind.cast(found[0]);
    }

    static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes printed text land in out before it is read. The finally restores
        // System.out even if action throws.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static MouseEvent mouse(Component on, int x, int y) {
        // A release at (x,y) with one click and no modifiers.
        return new MouseEvent(on, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false);
    }

    void choose(MediaPlayerController player, int index) {
        player.mediaCombo.select(index);
        // The selection event is delivered by hand after select.
        player.itemStateChanged(new ItemEvent(player.mediaCombo, 0, null, ItemEvent.SELECTED));
    }

    @Test
    public void markCodeCheckStaysInForce() throws Exception {
        ShowViewer viewer = start("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"tour.txt\">");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' must be present", viewer.message);
        // The first host is disposed before the second page is opened.
        close();
        viewer = start("<param name=\"MarkCode\" value=\"1\"><param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"tour.txt\">");
        assertTrue(viewer.failed);
        assertEquals("Parameter 'MarkCode' not valid", viewer.message);
    }

    @Test
    public void skinAndBothMediaFormatsLoad() throws Exception {
        MediaPlayerController player = runSample("");
        SkinView skin = player.viewer.skin;
        String[] components = {"JButtonSCv1 Play", "JCanvasSCv1 SlideViewer", "JComboBoxSCv1 MapCombo",
            "JHintSCv1 HintHotSpot", "JImageListSCv1 ImageList", "JImageSCv1 CompanyLogo", "JLabelSCv1 Status",
            "JMapSCv1 Map", "JPopupMenuSCv1 Popup", "JScrollBarSCv1 VScroll", "JTextListSCv1 MediaList",
            "JTextPanelSCv1 CompanyTextPanel", "JViewerSCv1 Viewer"};
        for (String c : components)
            assertNotNull(c, skin.findComponent(c.split(" ")[0], c.split(" ")[1]));
        // The sample skin defines no Close button.
        assertNull(skin.findComponent("JButtonSCv1", "Close"));
        // V10: the video entry is left out; maps, flag, company text, logo and mail are read
        assertEquals(3, player.mediaItems.length);
        assertEquals("Ground floor", player.mapCombo.getSelectedItem());
        assertNotNull(player.hotSpots);
        assertNotNull(player.companyTextPanel);
        String mail = printed(() -> player.mailButton.mousePressed(null));
        assertTrue(mail, mail.contains("mailto:info@example.com"));
        String logo = printed(() -> player.mousePressed(null));
        assertTrue(logo, logo.contains("about.htm, 800, 600"));
        close();

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        String[] names = {"skin.txt", "button.gif", "icon.gif"};
        // The archive header is the entry count and a zero int, both little-endian. Each entry is
        // name length, name, data length and data, so "skin.txt" begins 08 00 00 00.
        archive.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(names.length).putInt(0).array());
        for (String name : names) {
            // The gifs are read from images/, skin.txt from DIR itself.
            byte[] data = Files.readAllBytes(new File(SampleContent.DIR, name.endsWith(".gif") ? "images/" + name : name).toPath());
            archive.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(name.length()).array());
            archive.write(name.getBytes(StandardCharsets.ISO_8859_1));
            archive.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
            archive.write(data);
        }
        SampleContent.write("skin.skz", archive.toByteArray());
        // V00: the older layout, one map and the mail address as a plain string
        SampleContent.write("media/old.txt", ("V00 Media 1 Resource 4096 Children 0 Id 1 1 Title \"Flat\" File \"flat.jpg\" Level 3"
                + " Kind 3 Width 640 Height 160 Flat 1 Bounded 0 MinZoom 100 MaxZoom 100 Zoom 100 Start (320,80)"
                + " AutoPan 0 Direction 0 Highlight 0 Spots 0"
                + " Map Present 1 Name \"Plan\" Image \"plan.jpg\" Layers 0 Company Info 0 Logo 0 Mail 1 Address \"me@example.com\"")
                .getBytes(StandardCharsets.ISO_8859_1));
        MediaPlayerController old = run("<param name=\"Skin File URL\" value=\"skin.skz\"><param name=\"Media File URL\" value=\"media/old.txt\">");
        // The skin name comes from the skin.txt packed in the archive.
        assertEquals("Show sample", old.viewer.skin.skinName);
        assertEquals(1, old.mediaItems.length);
        assertEquals("me@example.com", old.mailAddress);
    }

    @Test
    public void panoramasRenderNavigateAndJump() throws Exception {
        MediaPlayerController player = runSample("");
        player.playButton.mousePressed(null);
        SphericalPanoramaRenderer immersive = playing(player, "PanoramaViewer", SphericalPanoramaRenderer.class);
        java.awt.Point at = immersive.canvas.getLocationOnScreen();
        java.awt.Robot robot = new java.awt.Robot();
        // Robot reads the screen, so this needs a visible display. Alpha is masked off and any
        // non-black pixel counts as drawn.
        waitFor("drawn", () -> (robot.getPixelColor(at.x + 200, at.y + 150).getRGB() & 0xffffff) != 0);
        // The field is read by reflection with setAccessible.
        java.lang.reflect.Field zoomField = SphericalPanoramaRenderer.class.getDeclaredField("zoomLevel");
        zoomField.setAccessible(true);
        double zoom = zoomField.getDouble(immersive);
        player.zoomInButton.mousePressed(null);
        // Zooming in makes zoomLevel smaller.
        waitFor("zoomed in", () -> {
            try {
                return zoomField.getDouble(immersive) < zoom;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        player.zoomInButton.mouseReleased(null);
        player.leftButton.mousePressed(null);
        assertEquals(0, immersive.selectedIndex);
        // with its timer off, the hotspot's view spot zooms in to the minimum zoom, then leads to the
        // flat panorama
        immersive.config.timerEnabled = false;
        immersive.loadHotspot(1);
        CylindricalPanoramaRenderer flat = playing(player, "PanoramaViewer", CylindricalPanoramaRenderer.class);
        assertEquals("Flat", player.mediaCombo.getSelectedItem());
        // a jump of type 2 opens its target at the target's own start view
        flat.loadHotspot(1);
        waitFor("jumped", () -> "Immersive".equals(player.mediaCombo.getSelectedItem()));
        // Identity shows that the jump built a new renderer.
        assertTrue(playing(player, "PanoramaViewer", SphericalPanoramaRenderer.class) != immersive);
    }

    @Test
    public void memoryManagerPreloadsPanoramas() throws Exception {
        MediaPlayerController player = runSample("<param name=\"Panorama Memory Manager\" value=\"2\">");
        player.playButton.mousePressed(null);
        SceneObject flat = (SceneObject) player.mediaItems[1];
        // Item 1 is the flat panorama; with the manager set to 2 its secondary is filled without
        // it being chosen.
        waitFor("preloaded", () -> flat.secondary != null);
    }

    @Test
    public void slideShowAdvancesAndFollowsThumbnails() throws Exception {
        MediaPlayerController player = runSample("<param name=\"Sliding Show Image URL Frame\" value=\"links\">"
                + "<param name=\"Sliding Show Zoomed Image Frame\" value=\"zoom\">");
        // a show without a fade
        ((PlainObject) player.mediaItems[2]).crossFade = false;
        choose(player, 2);
        player.playButton.mousePressed(null);
        JImageListSCv1 thumbnails = player.imageList;
        // Two thumbnails appear with the first selected, then the show advances to the second by
        // itself.
        waitFor("thumbnails", () -> thumbnails.buttons.size() == 2 && thumbnails.getSelectedPosition() == 0);
        waitFor("second slide", () -> thumbnails.getSelectedPosition() == 1);
        // The click lands at (1,1) of the first thumbnail.
        thumbnails.mouseClicked(mouse((Component) thumbnails.buttons.elementAt(0), 1, 1));
        waitFor("first slide", () -> player.statusLabel.getText().equals("Showing image Slide 1"));
        SlideShowPlayer slides = playing(player, "SlideViewer", SlideShowPlayer.class);
        // the red slide is painted in the middle of the canvas
        java.awt.Point at = slides.canvas.getLocationOnScreen();
        java.awt.Robot robot = new java.awt.Robot();
        waitFor("slide painted", () -> robot.getPixelColor(at.x + 200, at.y + 150).getRed() > 200);
        String link = printed(() -> slides.mouseClicked(null));
        assertTrue(link, link.contains("http://example.com/1") && link.contains("links"));
        String zoom = printed(() -> player.zoomInButton.mousePressed(null));
        assertTrue(zoom, zoom.contains("slide1-z.htm") && zoom.contains("zoom"));
    }

    @Test
    public void mapLayerPopupPlaysTheChosenItem() throws Exception {
        MediaPlayerController player = runSample("");
        waitFor("map", () -> player.mapView.isVisible());
        // the layer lies at (80,30)-(120,70) of the 200x100 map, drawn over 210x110
        player.mapView.mouseReleased(mouse(player.mapView, 105, 55));
        JPopupMenuSCv1 popup = (JPopupMenuSCv1) player.viewer.skin.findComponent("JPopupMenuSCv1", "Popup");
        assertTrue(popup.isVisible());
        assertEquals(2, popup.getComponentCount());
        // The popup's second entry is the slide show; it is clicked at its own (2,2).
        TintCanvas slides = (TintCanvas) popup.getComponent(1);
        popup.mouseReleased(mouse(slides, 2, 2));
        assertTrue(!popup.isVisible());
        // playState 0 is playing, as the playlist test shows.
        waitFor("slides playing", () -> player.playState == 0 && "Slides".equals(player.mediaCombo.getSelectedItem()));
    }

    @Test
    public void playlistControlsDriveThePlayer() throws Exception {
        MediaPlayerController player = runSample("");
        player.forwardButton.mousePressed(null);
        assertEquals(1, player.mediaList.getSelectedPosition());
        player.backwardButton.mousePressed(null);
        assertEquals("Immersive", player.mediaCombo.getSelectedItem());
        player.playButton.mousePressed(null);
        // Play sets 0, pause sets 2, a second pause returns to 0, and stop sets 1.
        assertEquals(0, player.playState);
        player.pauseButton.mousePressed(null);
        assertEquals(2, player.playState);
        player.pauseButton.mousePressed(null);
        assertEquals(0, player.playState);
        player.stopButton.mousePressed(null);
        assertEquals(1, player.playState);
        player.loopButton.mousePressed(null);
        assertTrue(player.loop);
        // One press turns continuous playing off, so it starts on.
        player.continuousButton.mousePressed(null);
        assertTrue(!player.continuousPlaying);
        String help = printed(() -> player.helpButton.mousePressed(null));
        assertTrue(help, help.contains("help.htm"));
    }

    @Test
    public void playlistCopesWithAMissingRegionAndUnlistedItems() throws Exception {
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        // Renaming the PanoramaViewer canvas to SlideViewer leaves the skin without a
        // PanoramaViewer region.
        SampleContent.write("partial.txt", script.replace("Canvas \"PanoramaViewer\"", "Canvas \"SlideViewer\"").getBytes(StandardCharsets.ISO_8859_1));
        String tour = new String(Files.readAllBytes(new File(SampleContent.DIR, "media/tour.txt").toPath()), StandardCharsets.ISO_8859_1);
        // This relies on tour.txt containing "Media 4" and a newline; it raises the count to 5 and
        // adds a note item.
        SampleContent.write("media/note.txt", tour.replace("Media 4\n", "Media 5\nResource 1024 Children 0 Id 0 0 Title \"Note\" File \"\" Level 0"
                + " Compressed 0 Variant 0 Primary 0 Secondary 0 Columns 0 Lines 1 \"A note\"\n").getBytes(StandardCharsets.ISO_8859_1));
        MediaPlayerController player = run("<param name=\"Skin File URL\" value=\"partial.txt\"><param name=\"Media File URL\" value=\"media/note.txt\">");
        // the note has no list entry, so the list's second entry is the flat panorama
        player.mediaList.setSelectedPosition(1);
        player.itemStateChanged(new ItemEvent(player.mediaList, 0, null, ItemEvent.SELECTED));
        assertEquals("Flat", player.mediaCombo.getSelectedItem());
        // a panorama cannot play without its region, and the player is left stopped
        player.playButton.mousePressed(null);
        assertEquals(1, player.playState);
    }

    @Test
    public void missingViewerOrBadMediaFileStopsTheLoad() throws Exception {
        String script = new String(Files.readAllBytes(new File(SampleContent.DIR, "skin.txt").toPath()), StandardCharsets.ISO_8859_1);
        // Renaming the viewer's type leaves the skin with no JViewerSCv1.
        SampleContent.write("noviewer.txt", script.replace("#JViewerSCv1", "#JMissingSCv1").getBytes(StandardCharsets.ISO_8859_1));
        MediaPlayerController player = run("<param name=\"Skin File URL\" value=\"noviewer.txt\"><param name=\"Media File URL\" value=\"media/tour.txt\">");
        assertEquals("Error loading Media file", player.viewer.message);
        close();
        // A tour with no media items also fails the load.
        SampleContent.write("media/empty.txt", "V10 Tour Media 0".getBytes(StandardCharsets.ISO_8859_1));
        player = run("<param name=\"Skin File URL\" value=\"skin.txt\"><param name=\"Media File URL\" value=\"media/empty.txt\">");
        assertEquals("Error loading Media file", player.viewer.message);
    }
}
