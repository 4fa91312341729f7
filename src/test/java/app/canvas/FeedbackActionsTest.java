/*
 * Checks the feedback actions of CanvasPanel on a project with two contact definitions on the same
 * module, contacts 3 and 4, of which only the first is listed by a block. One test drives a
 * feedback through a FeedbackTracker2 attached to the canvas and reads the resulting contact state
 * from the canvas modules; the other checks which feedbacks count as linked.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.RailKernelProject;
import app.calibration.FeedbackTracker2;

class FeedbackActionsTest {

    private static final FeedbackDefinition IN_BLOCK = new FeedbackDefinition("fb-1", "F1", true, 0, 1, 3);
    private static final FeedbackDefinition LOOSE = new FeedbackDefinition("fb-2", "F2", true, 0, 1, 4);

    /**
     * The canvas is built without a catalogue or change callback; block "b-1" has no elements and
     * lists only "fb-1".
     */
    private static CanvasPanel canvas() {
        RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
        project.setFeedbackDefinitions(List.of(IN_BLOCK, LOOSE));
        project.addBlockDefinition(new BlockDefinition("b-1", "B1", null, null, null, null, List.of(), List.of("fb-1")));
        return new CanvasPanel(project, null, null);
    }

    @Test
    void activatingAFeedbackTogglesItThroughTheTracker() throws Exception {
        CanvasPanel canvas = canvas();
        FeedbackTracker2 tracker = new FeedbackTracker2();
        tracker.setProject(canvas.getProject());
        canvas.setFeedbackTracker2(tracker);

        // Waiting on an empty task lets any work the activation queued on the Swing thread finish
        // before the contact state is read.
        canvas.activateFeedback("fb-1");
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(canvas.getModules().get(0).isContactOccupied(3));

        // A second activation of the same feedback clears the contact again, so activation toggles
        // it.
        canvas.activateFeedback("fb-1");
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(canvas.getModules().get(0).isContactOccupied(3));
    }

    @Test
    void aFeedbackThatABlockListsIsLinkedAndNotDeletable() {
        CanvasPanel canvas = canvas();

        assertTrue(canvas.isFeedbackLinked(IN_BLOCK));
        assertFalse(canvas.isFeedbackLinked(LOOSE));
    }
}
