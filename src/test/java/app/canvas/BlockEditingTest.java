/*
 * Tests CanvasPanel's editing of a block generated by BlockBuilder. It covers splitting a block at
 * a track, removing end tracks, flipping direction, and the checks on where stop and brake
 * positions may go. A fresh block is generated before each test, and changes counts the calls
 * CanvasPanel makes to its change callback.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectTrackPlacement;
import a.a.l.RailKernelProject;
import app.feedback.block.BlockBuilder;
import app.feedback.block.BlockType;
import app.feedback.block.DirectionMode;

/** Four 200 mm straights s1..s4 in a row, feedback f1 on s1 and f2 on s3: one generated block s1 -> s4. */
class BlockEditingTest {

    /**
     * JUnit builds a new instance per test, so every test starts from its own project holding one
     * freshly generated block.
     */
    private final RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
    private final AtomicInteger changes = new AtomicInteger();
    private CanvasPanel canvas;
    private final LayoutElementRef s1 = ref("s1");
    private final LayoutElementRef s2 = ref("s2");
    private final LayoutElementRef s3 = ref("s3");
    private final LayoutElementRef s4 = ref("s4");

    private static LayoutElementRef ref(String guid) {
        return new LayoutElementRef(LayoutElementType.PLACED_TRACK, guid);
    }

    @BeforeEach
    void generateTheBlock() {
        RailCatalogue catalogue = new RailCatalogue("test", "H0", "C");
        TrackDefinition straight = new TrackDefinition("S200", "S200", TrackType.STRAIGHT);
        // Only the length is set, 200 mm, which matches the spacing of the placements below.
        straight.setGeometry(new TrackGeometry(200.0, null, null, null, null, null));
        catalogue.addTrack(straight);
        // The straights sit at x = 0, 200, 400 and 600, so each one ends where the next begins.
        project.setPlacedTracks(List.of(new ProjectTrackPlacement("s1", "S200", 0, 0, 0.0, 0.0, 0.0),
                new ProjectTrackPlacement("s2", "S200", 200, 0, 0.0, 0.0, 0.0),
                new ProjectTrackPlacement("s3", "S200", 400, 0, 0.0, 0.0, 0.0),
                new ProjectTrackPlacement("s4", "S200", 600, 0, 0.0, 0.0, 0.0)));
        // f1 is attached to s1 and f2 to s3, the two feedbacks the block is built from.
        project.setFeedbackDefinitions(List.of(new FeedbackDefinition("f1", "F1", true, 0, 1, 1, List.of(s1)),
                new FeedbackDefinition("f2", "F2", true, 0, 1, 2, List.of(s3))));
        // The canvas is built before the blocks because BlockBuilder reads the canvas's placed and
        // flex tracks.
        canvas = new CanvasPanel(project, catalogue, changes::incrementAndGet);
        // The generated blocks are stored back in the project, which is where block(index) reads
        // them.
        project.setBlockDefinitions(new BlockBuilder(2.0).buildBlocks(canvas.getPlacedTracks(), canvas.getFlexTracks(),
                project.getFeedbackDefinitions()));
    }

    private BlockDefinition block(int index) {
        return project.getBlockDefinitions().get(index);
    }

    @Test
    void splitKeepsTheBlockBeforeTheTrackAndMakesTheNextFreeBlockFromIt() {
        BlockDefinition whole = block(0);
        // A forward stop on s4 at 150 mm must move with s4 into the second block.
        canvas.setForwardStop(whole, s4, 150.0);
        // A block cannot be split at its first or last track, but it can be split at s3, which
        // carries f2.
        assertFalse(canvas.canSplitBlockAt(whole, s1));
        assertFalse(canvas.canSplitBlockAt(whole, s4));
        assertTrue(canvas.canSplitBlockAt(whole, s3));

        canvas.splitBlockAt(whole, s3);

        BlockDefinition first = block(0);
        BlockDefinition second = block(1);
        // The first block keeps the original guid and takes s1, s2 and f1, running from s1
        // connector A to s2 connector B.
        assertEquals(List.of(whole.getGuid(), "B001", List.of(s1, s2), List.of("f1"), s1, "A", s2, "B"),
                List.of(first.getGuid(), first.getName(), first.getElements(), first.getFeedbackGuids(),
                        first.getStartElement(), first.getStartConnectorId(), first.getEndElement(), first.getEndConnectorId()));
        // The second block gets the next name, B002, and takes s3, s4 and f2 with the same A-to-B
        // connectors.
        assertEquals(List.of("B002", List.of(s3, s4), List.of("f2"), s3, "A", s4, "B"),
                List.of(second.getName(), second.getElements(), second.getFeedbackGuids(),
                        second.getStartElement(), second.getStartConnectorId(), second.getEndElement(), second.getEndConnectorId()));
        assertNull(first.getForwardStopPosition());
        assertEquals(s4, second.getForwardStopPosition().getElementRef());
        // Two changes are counted: one from setForwardStop and one from splitBlockAt.
        assertEquals(2, changes.get());
    }

    @Test
    void onlyAnEndTrackIsRemovedAndAFeedbackMustStay() {
        // The reverse stop placed on s1 is expected to disappear when s1 is removed.
        canvas.setReverseStop(block(0), s1, 100.0);
        // A middle track such as s2 cannot be removed, while the end track s1 can.
        assertFalse(canvas.canRemoveTrackFromBlock(block(0), s2));
        assertTrue(canvas.canRemoveTrackFromBlock(block(0), s1));

        canvas.removeTrackFromBlock(block(0), s1);

        BlockDefinition rest = block(0);
        assertEquals(List.of(List.of(s2, s3, s4), List.of("f2"), s2, "A"),
                List.of(rest.getElements(), rest.getFeedbackGuids(), rest.getStartElement(), rest.getStartConnectorId()));
        assertNull(rest.getReverseStopPosition());
        // After s2 is also removed, the block is s3 and s4. Since s3 holds the only remaining
        // feedback, f2, it must stay, while s4 may go.
        canvas.removeTrackFromBlock(rest, s2);
        assertFalse(canvas.canRemoveTrackFromBlock(block(0), s3));
        assertTrue(canvas.canRemoveTrackFromBlock(block(0), s4));
    }

    @Test
    void theBrakeComesBeforeTheStopInEitherDirectionOfTravel() {
        BlockDefinition b = block(0);
        canvas.setForwardStop(b, s4, 100.0);
        canvas.setReverseStop(b, s1, 100.0);
        // The forward stop is on s4 at 100 mm, so a forward brake on s4 at 50 mm comes before it
        // and is allowed, while 150 mm lies past it.
        assertTrue(canvas.canSetForwardBrake(b, s4, 50.0));
        assertFalse(canvas.canSetForwardBrake(b, s4, 150.0));
        assertFalse(canvas.canSetForwardBrake(b, s1, 250.0));
        // In reverse travel the offsets on s1 are run through in decreasing order, so with the
        // stop at 100 mm a brake at 150 mm comes first and is allowed, while 50 mm is not.
        assertTrue(canvas.canSetReverseBrake(b, s1, 150.0));
        assertFalse(canvas.canSetReverseBrake(b, s1, 50.0));

        // after the flip s1 is run through from B to A, and the reverse stop is the forward one
        canvas.flipBlockDirection(b);
        assertEquals(List.of(s4, "B", s1, "A"), List.of(b.getStartElement(), b.getStartConnectorId(), b.getEndElement(), b.getEndConnectorId()));
        assertEquals(s1, b.getForwardStopPosition().getElementRef());
        // After the flip, the forward stop is on s1 at 100 mm and offsets on s1 are passed in
        // decreasing order, so a brake at 150 mm is allowed and one at 50 mm is not.
        assertTrue(canvas.canSetForwardBrake(b, s1, 150.0));
        assertFalse(canvas.canSetForwardBrake(b, s1, 50.0));

        // This forward-only block is built directly and never added to the project; it exists only
        // to test the direction checks.
        BlockDefinition oneWay = new BlockDefinition(null, "F", BlockType.NORMAL, DirectionMode.FORWARD_ONLY, null, null,
                List.of(s1), List.of("f1"));
        assertTrue(canvas.canSetForwardStop(oneWay, s1, 10.0));
        // A forward-only block accepts a forward stop but refuses a reverse stop.
        assertFalse(canvas.canSetReverseStop(oneWay, s1, 10.0));
    }
}
