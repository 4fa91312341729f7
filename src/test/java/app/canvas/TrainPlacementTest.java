/*
 * Walks one train through placement on a canvas: it is placed on a feedback linked to a block,
 * reversed, saved and reloaded through ProjectIO, and removed again on a canvas built from the
 * reloaded project. A feedback only counts as a place for a train when some block lists it, and a
 * block holding a train refuses a second one. The change callback counts each change the canvas
 * makes, and the counts are checked along the way.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectFlexTrack;
import a.a.l.ProjectIO;
import a.a.l.RailKernelProject;
import app.feedback.block.BlockType;
import app.feedback.block.DirectionMode;
import app.vehicle.Vehicle;
import app.vehicle.VehicleType;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainPlacementTest {

    /**
     * JUnit creates this directory for each run, so both the project file and the saved copy stay
     * out of the working tree.
     */
    @TempDir
    File dir;

    @Test
    void trainIsPlacedOnAFreeFeedbackReversedSavedAndRemoved() throws Exception {
        LayoutElementRef flex = new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f-1");
        RailKernelProject project = new RailKernelProject("p", new File(dir, "c.xml"));
        // A straight flex track 600 mm long along the x axis.
        project.setFlexTracks(List.of(new ProjectFlexTrack("f-1", 0.0, 0.0, 0.0, 600.0, 0.0, 180.0, 0.4, 0.0, 0.0)));
        FeedbackDefinition linked = new FeedbackDefinition("fb-1", "S1", true, 0, 1, 1, List.of(flex));
        // Both feedbacks cover the same flex track, but only "fb-1" is listed by the block, so
        // only it is linked.
        FeedbackDefinition unlinked = new FeedbackDefinition("fb-2", "S2", true, 0, 1, 2, List.of(flex));
        project.addFeedbackDefinition(linked);
        project.addFeedbackDefinition(unlinked);
        BlockDefinition block = new BlockDefinition("b-1", "Station 1", BlockType.STATION, DirectionMode.BOTH, null, null,
                List.of(flex), List.of("fb-1"));
        project.addBlockDefinition(block);
        Vehicle ic = new Vehicle("v-1", "IC 1", "l-1", 800.0, VehicleType.PASSENGER, null, null, true);
        Vehicle freight = new Vehicle("v-2", "Freight", "l-2", 600.0, VehicleType.FREIGHT, null, null, true);
        project.getTrains().add(ic);
        project.getTrains().add(freight);
        AtomicInteger changes = new AtomicInteger();
        // No catalogue is given; the change callback counts project changes.
        CanvasPanel canvas = new CanvasPanel(project, null, changes::incrementAndGet);

        assertFalse(canvas.canPlaceTrain(unlinked));
        assertEquals("Feedback 'S2' is not linked to a block.", canvas.getCannotPlaceReason(unlinked));
        assertEquals(block, canvas.getBlockOfFeedback(linked));
        assertTrue(canvas.canPlaceTrain(linked));

        // Places the train in the block of the chosen feedback, on that block's element.
        canvas.placeTrainAt(linked, ic);

        assertEquals("b-1", ic.getBlockId());
        assertEquals("FLEX_TRACK", ic.getElementType());
        assertEquals("f-1", ic.getElementGuid());
        // The train is set at the middle of the element's centre line; for this 600 mm track that
        // is near 300 mm, compared with a tolerance of 1e-9.
        assertEquals(TrackShapes.length(canvas.centreLine(flex)) / 2.0, ic.getOffset(), 1e-9);
        // The list of trains still free to place now holds only the freight.
        assertEquals(List.of(freight), canvas.getSimpleTrains());
        assertFalse(canvas.canPlaceTrain(linked));
        assertEquals("Block 'Station 1' is occupied by train 'IC 1'.", canvas.getCannotPlaceReason(linked));

        assertTrue(canvas.canReverseTrain(block));
        canvas.reverseTrain(block);
        assertTrue(TrainPlacement.isReversed(ic));
        // One change for placing and one for reversing.
        assertEquals(2, changes.get());

        // Saved to a separate file, not the project's own c.xml, and then loaded back.
        File file = new File(dir, "p.xml");
        ProjectIO.save(project, file);
        RailKernelProject reopened = ProjectIO.load(file);
        Vehicle back = reopened.getTrains().get(0);
        // The offset, completeness and reversed state all survive the save and load.
        assertEquals(ic.getOffset(), back.getOffset());
        assertTrue(back.isComplete());
        assertTrue(TrainPlacement.isReversed(back));

        // A new canvas over the reloaded project finds the block again through its first feedback.
        CanvasPanel reopenedCanvas = new CanvasPanel(reopened, null, null);
        BlockDefinition reopenedBlock = reopenedCanvas.getBlockOfFeedback(reopened.getFeedbackDefinitions().get(0));
        assertTrue(reopenedCanvas.canRemoveTrainFromBlock(reopenedBlock));
        reopenedCanvas.removeTrainFromBlock(reopenedBlock);

        // Removal clears the train's block, so reversing is no longer allowed, both trains are
        // free again, and the feedback can take a train once more.
        assertNull(back.getBlockId());
        assertFalse(reopenedCanvas.canReverseTrain(reopenedBlock));
        assertEquals(2, reopenedCanvas.getSimpleTrains().size());
        assertTrue(reopenedCanvas.canPlaceTrain(reopened.getFeedbackDefinitions().get(0)));
    }
}
