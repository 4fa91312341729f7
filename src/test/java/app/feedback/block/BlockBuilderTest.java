/*
 * Tests BlockBuilder on small layouts laid piece by piece. next places each track with its A on
 * the current end and moves the shared position and heading to its B, so the pieces join end to
 * end and the order of calls decides the shape. Feedback definitions refer to tracks. The tests
 * check how turnouts split the layout into blocks, which tracks each block holds and in which
 * order, and which ends are its start and end.
 */
package app.feedback.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import a.a.b.TrackConnector;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import app.canvas.PlacedTrack;

class BlockBuilderTest {

    /**
     * State shared by every helper call: the tracks laid so far and the free end's position and
     * heading, starting at the origin and facing 0 degrees.
     */
    private final List<PlacedTrack> layout = new ArrayList<>();
    private double x;
    private double y;
    private double heading;

    /** Places the piece with its A on the current end and moves on to its B. */
    private PlacedTrack next(TrackType type, Double length, Double radius, Double angle) {
        // Each piece gets its own definition, named after its type.
        TrackDefinition def = new TrackDefinition(type.name(), type.name(), type);
        def.setGeometry(new TrackGeometry(length, radius, angle, null, null, null));
        // Placement coordinates are whole numbers while x and y keep their fractions, so rounding
        // does not build up along the chain.
        PlacedTrack placed = new PlacedTrack(def, (int) Math.round(x), (int) Math.round(y), heading);
        // Connector 1 is B, the end the next piece attaches to.
        TrackConnector b = def.getConnectors().get(1);
        double rad = Math.toRadians(heading);
        // Rotates B's offset by the heading and adds it to the free end; at heading 90, an offset
        // of (100, 0) moves the end by (0, 100).
        x += b.getX() * Math.cos(rad) - b.getY() * Math.sin(rad);
        y += b.getX() * Math.sin(rad) + b.getY() * Math.cos(rad);
        // The heading turns by B's angle, so a curve turns every later piece.
        heading += b.getAngle();
        layout.add(placed);
        return placed;
    }

    private PlacedTrack straight() {
        return next(TrackType.STRAIGHT, 100.0, null, null);
    }

    private PlacedTrack curve() {
        return next(TrackType.CURVE, null, 100.0, 90.0);
    }

    private PlacedTrack turnout() {
        return next(TrackType.TURNOUT_LEFT, 100.0, 400.0, 30.0);
    }

    private static LayoutElementRef ref(PlacedTrack track) {
        return new LayoutElementRef(LayoutElementType.PLACED_TRACK, track.getGuid());
    }

    private static FeedbackDefinition feedbackOn(String name, int contact, PlacedTrack track) {
        return new FeedbackDefinition(null, name, true, 0, 1, contact, List.of(ref(track)));
    }

    @Test
    void loopWithThreeTurnoutsAndThreeFeedbacksGivesThreeOrderedBlocks() {
        // square loop, counter-clockwise on screen; turnouts split it into three stretches
        turnout();
        PlacedTrack s1 = straight();
        PlacedTrack c1 = curve();
        turnout();
        PlacedTrack s2 = straight();
        PlacedTrack c2 = curve();
        turnout();
        PlacedTrack s3 = straight();
        PlacedTrack c3 = curve();
        PlacedTrack s4 = straight();
        PlacedTrack s5 = straight();
        PlacedTrack c4 = curve();
        FeedbackDefinition f1 = feedbackOn("F1", 1, s1);
        FeedbackDefinition f2 = feedbackOn("F2", 2, s2);
        FeedbackDefinition f3 = feedbackOn("F3", 3, s4);

        // No flex tracks are passed.
        List<BlockDefinition> blocks = new BlockBuilder(2.0).buildBlocks(layout, List.of(), List.of(f1, f2, f3));

        // Each of the three stretches between turnouts becomes a block holding the feedback that
        // lies on it.
        assertEquals(List.of("B001", "B002", "B003"), blocks.stream().map(BlockDefinition::getName).toList());
        assertEquals(List.of(f1.getGuid()), blocks.get(0).getFeedbackGuids());
        assertEquals(List.of(f2.getGuid()), blocks.get(1).getFeedbackGuids());
        assertEquals(List.of(f3.getGuid()), blocks.get(2).getFeedbackGuids());
        // The turnouts belong to no block; block 1 holds only the pieces between the first and the
        // second turnout.
        assertEquals(List.of(ref(s1), ref(c1)), blocks.get(0).getElements());
        // here c2.B at (200, -400) has the smaller x, so the block starts there
        assertEquals(List.of(ref(c2), ref(s2)), blocks.get(1).getElements());

        // the start is the end with the smallest x: c4.B at (0, 0), the end is s3.A at (100, -400)
        BlockDefinition b3 = blocks.get(2);
        // The pieces are listed from the start end, in reverse of the order they were laid.
        assertEquals(List.of(ref(c4), ref(s5), ref(s4), ref(c3), ref(s3)), b3.getElements());
        assertEquals(ref(c4), b3.getStartElement());
        assertEquals("B", b3.getStartConnectorId());
        assertEquals(ref(s3), b3.getEndElement());
        assertEquals("A", b3.getEndConnectorId());
    }

    @Test
    void aFeedbackOnBothSidesOfATurnoutGivesItsBlockOneSide() {
        PlacedTrack s1 = straight();
        PlacedTrack s2 = straight();
        PlacedTrack t = turnout();
        PlacedTrack s3 = straight();
        PlacedTrack s4 = straight();
        // This feedback refers to tracks on both sides of the turnout and to the turnout itself.
        FeedbackDefinition f = new FeedbackDefinition(null, "F", true, 0, 1, 1, List.of(ref(s1), ref(t), ref(s4)));

        List<BlockDefinition> blocks = new BlockBuilder(2.0).buildBlocks(layout, List.of(), List.of(f, feedbackOn("G", 2, s3)));

        // the stretch beyond the turnout is left to G's block
        assertEquals(List.of(ref(s1), ref(s2)), blocks.get(0).getElements());
        assertEquals(ref(s2), blocks.get(0).getEndElement());
        assertEquals("B", blocks.get(0).getEndConnectorId());
        // s3 and s4 make up G's block, although F also refers to s4.
        assertEquals(List.of(ref(s3), ref(s4)), blocks.get(1).getElements());
    }
}
