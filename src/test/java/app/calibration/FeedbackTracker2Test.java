/*
 * Tests how FeedbackTracker2 turns command-station feedback events into occupied feedbacks and
 * blocks of a project and reports them to listeners. The project holds two feedbacks at contacts 1
 * and 2, and both belong to block b-1. An event that arrives before a project is set is kept and
 * replayed once the project is set. An event that matches no feedback changes nothing and is
 * written to the driving log.
 */
package app.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import a.a.d.CommandStationFeedbackEvent;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.RailKernelProject;

class FeedbackTracker2Test {

    private static RailKernelProject project() {
        RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
        project.addFeedbackDefinition(new FeedbackDefinition("fb-1", "F1", true, 0, 1, 1));
        project.addFeedbackDefinition(new FeedbackDefinition("fb-2", "F2", true, 0, 1, 2));
        // Block b-1 is built from both feedbacks and is expected to be occupied while either of
        // them is.
        project.addBlockDefinition(new BlockDefinition("b-1", "B1", null, null, null, null, List.of(), List.of("fb-1", "fb-2")));
        return project;
    }

    private static CommandStationFeedbackEvent s88(int contact, boolean occupied) {
        // A first argument of true marks an S88 source. The 0 and 1 match the values in the
        // feedback definitions, so contact alone picks the feedback.
        return new CommandStationFeedbackEvent(true, 0, 1, contact, occupied);
    }

    @Test
    void contactEventsOccupyTheirFeedbackAndItsBlock() throws Exception {
        RailKernelProject project = project();
        FeedbackTracker2 tracker = new FeedbackTracker2();
        List<Set<String>> shownBlocks = new ArrayList<>();
        tracker.addListener((feedbacks, blocks) -> shownBlocks.add(blocks));

        tracker.onFeedbackStateChange(s88(2, true)); // before the project: kept, then replayed
        tracker.setProject(project);
        tracker.onFeedbackStateChange(s88(1, true));
        // After these events fb-2 is free again, while fb-1 still holds the block occupied.
        tracker.onFeedbackStateChange(s88(2, false));

        assertEquals(Set.of("fb-1"), tracker.getOccupiedFeedbackGuids());
        assertEquals(Set.of("b-1"), tracker.getOccupiedBlockGuids());

        // Calling setProject again must keep the occupancy states already known.
        tracker.setProject(project); // re-index after an edit keeps the states
        assertTrue(tracker.isOccupied("fb-1"));
        tracker.onFeedbackStateChange(s88(1, false));
        // Drains the Swing event queue, so any listener call posted there has run before the last
        // reported block set is read.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(Set.of(), tracker.getOccupiedBlockGuids());
        // The listener's last report shows no occupied blocks.
        assertEquals(Set.of(), shownBlocks.get(shownBlocks.size() - 1));
    }

    @Test
    void anEventForAnUnknownContactChangesNothingAndIsLogged() {
        FeedbackTracker2 tracker = new FeedbackTracker2();
        tracker.setProject(project());

        // A first argument of false marks the event as not from S88, so no S88 feedback definition
        // matches it.
        tracker.onFeedbackStateChange(new CommandStationFeedbackEvent(false, 0, 1, 1, true)); // CS3 direct, not S88

        assertEquals(Set.of(), tracker.getOccupiedFeedbackGuids());
        // DrivingLog is a shared singleton, so the newest entry is taken as the one for this
        // event.
        List<DrivingLogEntry> entries = DrivingLog.getInstance().getEntries();
        String logged = entries.get(entries.size() - 1).getDetail();
        // The logged detail is passed as the failure message so a mismatch shows what was written.
        assertTrue(logged.contains("(unresolved)") && logged.contains("source=CS3"), logged);
    }
}
