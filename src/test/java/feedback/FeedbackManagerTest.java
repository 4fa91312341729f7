/*
 * Checks that FeedbackManager passes each state change to every registered listener, drops a
 * report that repeats the current state, and keeps the last state of each contact for later
 * queries.
 */
package feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedbackManagerTest {

    @Test
    void stateChangesReachEveryListenerAndRepeatsDoNot() {
        FeedbackManager manager = new FeedbackManager();
        List<FeedbackStateChange> first = new ArrayList<>();
        List<FeedbackStateChange> second = new ArrayList<>();
        manager.addListener(first::add);
        manager.addListener(second::add);

        manager.processFeedback(new Feedback(true, 0, 1, 3, 3, true));
        // A repeat of the same state causes no event, so each listener gets only 2 changes:
        // occupied, then free.
        manager.processFeedback(new Feedback(true, 0, 1, 3, 3, true));
        FeedbackStateChange freed = manager.processFeedback(new Feedback(true, 0, 1, 3, 3, false));

        assertEquals(2, first.size());
        assertEquals(2, second.size());
        // The first change for a contact is marked initial.
        assertTrue(first.get(0).isInitial() && first.get(0).isCurrent());
        assertTrue(freed.isBecameFree());
        assertFalse(manager.isOccupied(new BlockFeedback(true, 0, 1, 3)));
        // After a report, the stored state is Boolean.FALSE rather than null.
        assertEquals(Boolean.FALSE, manager.getStateAt(true, 0, 1, 3));
    }
}
