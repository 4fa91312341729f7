/*
 * Exercises CanvasPanel against small projects built in memory: the static helpers make a
 * catalogue of four track definitions, wrap placements and flex tracks in a project, and fix both
 * heights of a plain placement at zero. Each test hands a fresh project to a new canvas and checks
 * either what the canvas holds or what it writes back into that same project after an edit. Screen
 * hits are found by mapping model millimetres through the canvas view transform and truncating to
 * whole pixels.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectFlexTrack;
import a.a.l.ProjectTrackPlacement;
import a.a.l.RailKernelProject;

class CanvasPanelTest {

    /**
     * The curve R30 is the one measureDistance later treats as an arc of radius 360 mm, so its
     * second geometry value must stay 360.0 for that test's arithmetic to hold.
     */
    private static RailCatalogue catalogue() {
        RailCatalogue catalogue = new RailCatalogue("test", "H0", "C");
        catalogue.addTrack(track("S200", TrackType.STRAIGHT, new TrackGeometry(200.0, null, null, null, null, null)));
        catalogue.addTrack(track("R30", TrackType.CURVE, new TrackGeometry(null, 360.0, 30.0, null, null, null)));
        catalogue.addTrack(track("BS", TrackType.BUFFER_STOP, new TrackGeometry(80.0, null, null, null, null, null)));
        catalogue.addTrack(track("TT", TrackType.TURNTABLE, new TrackGeometry(null, 190.0, null, null, 8, 310.0)));
        return catalogue;
    }

    /**
     * The id doubles as the definition's name.
     */
    private static TrackDefinition track(String id, TrackType type, TrackGeometry geometry) {
        TrackDefinition def = new TrackDefinition(id, id, type);
        def.setGeometry(geometry);
        return def;
    }

    private static RailKernelProject project(List<ProjectTrackPlacement> placed, List<ProjectFlexTrack> flex) {
        RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
        project.setPlacedTracks(placed);
        project.setFlexTracks(flex);
        return project;
    }

    /**
     * The two trailing zeros are the A and B heights, the values the round-trip test reads back
     * through getHeightAMm and getHeightBMm.
     */
    private static ProjectTrackPlacement placement(String guid, String trackId, int x, int y, double rotation) {
        return new ProjectTrackPlacement(guid, trackId, x, y, rotation, 0.0, 0.0);
    }

    private static LayoutElementRef ref(LayoutElementType type, String guid) {
        return new LayoutElementRef(type, guid);
    }

    @Test
    void projectTracksRoundTripThroughTheCanvas() {
        // Uses the constructor that also takes connector overrides and a set of shed connectors,
        // so the test can check that both survive the trip onto the canvas and back.
        ProjectTrackPlacement turntable = new ProjectTrackPlacement("tt", "TT", 500, 400, 90.0, 10.0, 20.0,
                Map.of("T01", "A", "T03", "S1"), Set.of("S1"));
        // A track id absent from the catalogue: the canvas does not show it, which is why only two
        // tracks are counted below, yet it must still be written back.
        ProjectTrackPlacement unknown = placement("u", "NOT-IN-CATALOGUE", 0, 0, 0.0);
        ProjectFlexTrack flex = new ProjectFlexTrack("f", 1.0, 2.0, 30.0, 300.0, 40.0, 200.0, 0.4, 5.0, 15.0);
        RailKernelProject project = project(List.of(turntable, placement("s", "S200", 0, 0, 0.0), unknown), List.of(flex));
        CanvasPanel canvas = new CanvasPanel(project, catalogue(), null);

        PlacedTrack shown = canvas.findPlacedTrack("tt");
        assertEquals(Map.of("T01", "A", "T03", "S1"), shown.getConnectorOverrides());
        assertTrue(shown.isConnectorDisabled("S1"));
        assertEquals(2, canvas.getPlacedTracks().size());

        // Deleting a track makes the canvas write its tracks back into the project; the saved list
        // keeps "u" after "tt", so tracks the canvas could not show are kept in their place rather
        // than dropped.
        canvas.deleteTrack(canvas.findPlacedTrack("s"));

        List<ProjectTrackPlacement> saved = project.getPlacedTracks();
        assertEquals(List.of("tt", "u"), saved.stream().map(ProjectTrackPlacement::getGuid).toList());
        ProjectTrackPlacement back = saved.get(0);
        assertEquals("TT", back.getTrackId());
        // Position, rotation and both heights must come back exactly as given to the constructor.
        assertEquals(List.of(500, 400, 90.0, 10.0, 20.0), List.of(back.getX(), back.getY(), back.getRotationDegrees(),
                back.getHeightAMm(), back.getHeightBMm()));
        assertEquals(turntable.getTurntableConnectorIds(), back.getTurntableConnectorIds());
        assertEquals(Set.of("S1"), back.getTurntableShedConnectorIds());
        ProjectFlexTrack flexBack = project.getFlexTracks().get(0);
        // All ten flex values, handle factor and end heights included, must be written back
        // unchanged.
        assertEquals(List.of("f", 1.0, 2.0, 30.0, 300.0, 40.0, 200.0, 0.4, 5.0, 15.0),
                List.of(flexBack.getGuid(), flexBack.getStartX(), flexBack.getStartY(), flexBack.getStartAngleDeg(),
                        flexBack.getEndX(), flexBack.getEndY(), flexBack.getEndAngleDeg(), flexBack.getHandleFactor(),
                        flexBack.getStartHeightMm(), flexBack.getEndHeightMm()));
    }

    @Test
    void clickHitsThePlacedOrFlexTrackUnderIt() {
        // A flex track from (0, 300) to (200, 300); the straight "s" lies along y = 0 from x = 0
        // to 200, so y = 150 falls between the two.
        ProjectFlexTrack flex = new ProjectFlexTrack("f", 0.0, 300.0, 0.0, 200.0, 300.0, 180.0, 0.3);
        CanvasPanel canvas = new CanvasPanel(project(List.of(placement("s", "S200", 0, 0, 0.0)), List.of(flex)), catalogue(), null);

        // Each model point lies 4 mm off a centre line and is converted to screen coordinates,
        // since elementAt takes pixel positions.
        Point2D onStraight = canvas.getView().transform(new Point2D.Double(120.0, 4.0), null);
        Point2D onFlex = canvas.getView().transform(new Point2D.Double(100.0, 296.0), null);
        Point2D between = canvas.getView().transform(new Point2D.Double(100.0, 150.0), null);

        // The casts truncate the screen coordinates, so a hit depends on the element's hit width
        // covering the point's offset plus that rounding.
        assertSame(canvas.findPlacedTrack("s"), canvas.elementAt((int) onStraight.getX(), (int) onStraight.getY()));
        assertSame(canvas.findFlexTrack("f"), canvas.elementAt((int) onFlex.getX(), (int) onFlex.getY()));
        assertNull(canvas.elementAt((int) between.getX(), (int) between.getY()));
    }

    @Test
    void measureDistanceGoesAlongTheElementFromItsStart() {
        // A straight flex track along y = 1000 from x = 0 to 400, so the point at x = 250 lies 250
        // mm from its start.
        ProjectFlexTrack flex = new ProjectFlexTrack("f", 0.0, 1000.0, 0.0, 400.0, 1000.0, 180.0, 0.3);
        // the curve turned by 90°: it starts at (1000, 0) heading down, bending towards +x
        CanvasPanel canvas = new CanvasPanel(project(List.of(placement("c", "R30", 1000, 0, 90.0)), List.of(flex)), catalogue(), null);
        // Worked example: 20° is about 0.349 rad, so the point 20° along the arc lies about 360 ×
        // 0.349 ≈ 125.7 mm from the curve's start.
        double t = Math.toRadians(20.0);
        // The point on a circle of radius 360 centred at (1360, 0), reached by turning t from the
        // start at (1000, 0).
        Point2D onCurve = canvas.getView().transform(new Point2D.Double(1000.0 + 360.0 * (1.0 - Math.cos(t)), 360.0 * Math.sin(t)), null);
        Point2D onFlex = canvas.getView().transform(new Point2D.Double(250.0, 1000.0), null);

        double alongCurve = canvas.measureDistance(ref(LayoutElementType.PLACED_TRACK, "c"), (int) onCurve.getX(), (int) onCurve.getY());
        double alongFlex = canvas.measureDistance(ref(LayoutElementType.FLEX_TRACK, "f"), (int) onFlex.getX(), (int) onFlex.getY());

        // The 3 mm tolerance absorbs the truncation of the screen point to whole pixels.
        assertEquals(360.0 * t, alongCurve, 3.0);
        assertEquals(250.0, alongFlex, 3.0);
    }

    @Test
    void tracksUsedByFeedbacksOrBlocksAreNotDeletedAndADeletedTrackLeavesTheSelection() {
        ProjectFlexTrack flex = new ProjectFlexTrack("f", 0.0, 300.0, 0.0, 200.0, 300.0, 180.0, 0.3);
        // "used" is referenced by a feedback and the flex track by a block; only "free" is
        // referenced by neither.
        RailKernelProject project = project(List.of(placement("used", "S200", 0, 0, 0.0), placement("free", "S200", 200, 0, 0.0)),
                List.of(flex));
        project.addFeedbackDefinition(new FeedbackDefinition("g", "FB1", true, 0, 1, 1,
                List.of(ref(LayoutElementType.PLACED_TRACK, "used"))));
        project.addBlockDefinition(new BlockDefinition("b", "B001", null, null, null, null,
                List.of(ref(LayoutElementType.FLEX_TRACK, "f")), List.of()));
        AtomicInteger changes = new AtomicInteger();
        // The third argument is called once for each change the canvas makes to the project, and
        // the counter records how often.
        CanvasPanel canvas = new CanvasPanel(project, catalogue(), changes::incrementAndGet);
        PlacedTrack used = canvas.findPlacedTrack("used");
        FlexTrack flexTrack = canvas.findFlexTrack("f");
        // "free" is selected first and "used" is then added, so deleting "free" must leave exactly
        // "used" selected.
        canvas.select(canvas.findPlacedTrack("free"), false);
        canvas.select(used, true);

        assertFalse(canvas.isTrackDeletable(used));
        assertFalse(canvas.isFlexTrackDeletable(flexTrack));
        // Both calls are refused by the same checks as above: neither the project nor the change
        // counter moves.
        canvas.deleteTrack(used);
        canvas.deleteFlexTrack(flexTrack);
        canvas.deleteTrack(canvas.findPlacedTrack("free"));

        assertEquals(List.of("used"), project.getPlacedTracks().stream().map(ProjectTrackPlacement::getGuid).toList());
        assertEquals(1, project.getFlexTracks().size());
        // Only the deletion of "free" counts as a change.
        assertEquals(1, changes.get());
        assertEquals(List.of(ref(LayoutElementType.PLACED_TRACK, "used")), canvas.getSelection());
    }

    @Test
    void automaticDrivingNeedsEveryTrackEndJoined() {
        // straight A at (0,0), B at (200,0) meets the buffer stop's A; the buffer stop's B is its dead end
        RailKernelProject project = project(List.of(placement("s", "S200", 0, 0, 0.0), placement("bs", "BS", 200, 0, 0.0),
                placement("bs2", "BS", 0, 0, 180.0)), List.of());
        // With both buffer stops in place every track end is joined, so a train may move.
        CanvasPanel canvas = new CanvasPanel(project, catalogue(), null);
        assertTrue(canvas.canMoveTrain());

        // Removing "bs" leaves the straight's end at (200, 0) open, which is the one open
        // connector the message reports.
        canvas.deleteTrack(canvas.findPlacedTrack("bs"));

        assertFalse(canvas.canMoveTrain());
        assertEquals("Automatic driving disabled: layout is not consistent. Open connectors=1, unreachable objects=0.",
                canvas.getCannotMoveTrainReason());
    }
}
