/*
 * Runs the tour player end to end against sample content written before the tests. One test
 * scrolls and stops the map, clicks a map spot and checks that its action jumps to another item,
 * with and without the one-action popup; the other plays a slide show and checks the timed
 * advance, thumbnail selection, and the link and zoom pages sent to named frames. Players are
 * started through ShowViewerTest and closed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapAndSlidesTest {

    ShowViewerTest viewers = new ShowViewerTest();

    @BeforeClass
    public static void writeSamples() throws Exception {
        // Runs once for the class, before any test.
        SampleContent.writeAll();
    }

    @After
    public void close() {
        // Runs after each test, so a player is closed even when an assertion failed first.
        viewers.close();
    }

    static MouseEvent click(Component on, int x, int y) {
        // A release at (x, y) with click count 1, no modifiers and no popup trigger.
        return new MouseEvent(on, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false);
    }

    /** The map player of the playing tour, once its spot is placed on the map. */
    static MapPlayer mapShowing(TourPlayer player) throws InterruptedException {
        // An x of at least 0 means the first spot has been given a screen position.
        ShowViewerTest.waitFor("map showing", () -> !player.mapViewer.items.isEmpty()
                && ((MapPlayer) player.mapViewer.items.get(0)).screenPositions != null
                && ((MapPlayer) player.mapViewer.items.get(0)).screenPositions[0].x >= 0);
        return (MapPlayer) player.mapViewer.items.get(0);
    }

    @Test
    public void mapSpotRunsItsActionThroughThePopup() throws Exception {
        TourPlayer player = viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">").player;
        // Buttons are driven by calling their mouse handlers directly with a null event.
        player.playButton.mousePressed(null);
        MapPlayer map = mapShowing(player);
        // StopMap ends the scrolling that RightMap started
        double start = map.projection.centerX;
        player.rightMapButton.mousePressed(null);
        ShowViewerTest.waitFor("scrolling", () -> map.projection.centerX > start);
        player.stopMapButton.mousePressed(null);
        // After 100 ms for the stop to take effect, the centre must not move at all over the next
        // 300 ms, hence the zero tolerance.
        Thread.sleep(100);
        double stopped = map.projection.centerX;
        Thread.sleep(300);
        assertEquals(stopped, map.projection.centerX, 0.0);
        Point spot = map.screenPositions[0];
        // Released at the spot's own screen position.
        map.mouseReleased(click(player.mapViewer, spot.x, spot.y));
        // the popup lists the spot's one action; choosing it plays the item it names
        assertTrue(player.popupMenu.active);
        // Two pixels inside the popup's top-left corner land on its first row.
        Point row = player.popupMenu.bounds.getLocation();
        player.popupMenu.mousePressed(click(player.mapViewer, row.x + 2, row.y + 2));
        // Index 1 is the item the spot's action names.
        ShowViewerTest.waitFor("jumped", () -> player.mediaCombo.getSelectedIndex() == 1);
        // Closed here so the second player starts alone; @After closes again.
        viewers.close();

        // without unique action popups, a spot's only action runs at once
        TourPlayer direct = viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">"
                + "<param name=\"Show Unique Action Popup\" value=\"no\">").player;
        direct.playButton.mousePressed(null);
        spot = mapShowing(direct).screenPositions[0];
        mapShowing(direct).mouseReleased(click(direct.mapViewer, spot.x, spot.y));
        ShowViewerTest.waitFor("jumped at once", () -> direct.mediaCombo.getSelectedIndex() == 1);
    }

    @Test
    public void slideShowAdvancesAndFollowsThumbnails() throws Exception {
        TourPlayer player = viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">"
                + "<param name=\"Sliding Show Image URL Frame\" value=\"links\">"
                + "<param name=\"Sliding Show Zoomed Image Frame\" value=\"zoom\">").player;
        // Selecting index 4 is followed by a hand-made ItemEvent so the player reacts to the new
        // item.
        player.mediaCombo.select(4);
        player.itemStateChanged(new ItemEvent(player.mediaCombo, 0, null, ItemEvent.SELECTED));
        player.playButton.mousePressed(null);
        JImageListSCv1 thumbnails = player.imageList;
        // Two slides give two thumbnails, with the first selected.
        ShowViewerTest.waitFor("thumbnails", () -> thumbnails.buttons.size() == 2 && thumbnails.getSelectedIndex() == 0);
        // each slide shows for a second, then the next one follows
        ShowViewerTest.waitFor("second slide", () -> thumbnails.getSelectedIndex() == 1
                && player.statusLabel.getText().equals("Showing image Slide 2"));
        // a thumbnail click brings back the first slide
        thumbnails.mouseClicked(click((Component) thumbnails.buttons.elementAt(0), 1, 1));
        ShowViewerTest.waitFor("first slide", () -> player.statusLabel.getText().equals("Showing image Slide 1"));
        // a click on the slide opens its link, ZoomIn its zoomed page, each in its frame
        JCanvasSCv1 canvas = (JCanvasSCv1) player.viewer.getComponentByName("SlideViewer", false);
        // printed captures what the click writes; the canvas's first mouse listener handles the
        // slide click.
        String link = ShowViewerTest.printed(() -> ((java.awt.event.MouseListener) canvas.getMouseListeners()[0])
                .mouseClicked(click(canvas, 5, 5)));
        assertTrue(link, link.contains("http://example.com/1") && link.contains("links"));
        String zoom = ShowViewerTest.printed(() -> player.zoomInButton.mousePressed(null));
        assertTrue(zoom, zoom.contains("slide1-z.htm") && zoom.contains("zoom"));
    }
}
