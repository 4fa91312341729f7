/*
 * Checks that LayoutManager reports a block as occupied while at least one of its feedback
 * contacts is active. It also checks that a block with no feedback is left out of the runtime. The
 * blocks are given through setBlocks, initialize builds the runtime, and updateOccupancy then
 * drives it.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.definition.BlockDefinition2;
import feedback.BlockFeedback;

class LayoutManagerTest {

    @Test
    void blockIsOccupiedWhileAnyOfItsFeedbacksIsActive() {
        BlockFeedback a = new BlockFeedback(true, 0, 1, 1);
        BlockFeedback b = new BlockFeedback(true, 0, 1, 2);
        BlockDefinition2 station = new BlockDefinition2("1", "Station");
        station.addFeedbackAddress(a);
        station.addFeedbackAddress(b);
        // Has no feedback, so the runtime count below is 1, not 2.
        BlockDefinition2 noFeedback = new BlockDefinition2("2", "Siding");

        LayoutManager manager = new LayoutManager();
        manager.setBlocks(List.of(station, noFeedback));
        manager.initialize();
        assertEquals(1, manager.getRuntime().countBlocks());

        manager.updateOccupancy(a, true);
        manager.updateOccupancy(b, true);
        // Contact a is clear again but b is still active, so Station stays occupied.
        manager.updateOccupancy(a, false);
        // The lookup uses the block name "Station", not its id "1".
        assertTrue(manager.getRuntime().getBlockById("Station").isOccupied());

        manager.updateOccupancy(b, false);
        assertFalse(manager.getRuntime().getBlockById("Station").isOccupied());
    }
}
