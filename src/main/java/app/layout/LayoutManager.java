package app.layout;

import app.definition.BlockDefinition2;
import feedback.BlockFeedback;
import app.layout.runtime.BlockRuntimeState;
import app.layout.runtime.LayoutRuntime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Owns the active list of block definitions plus the optional
 * {@link LayoutRuntime} overlay that holds per-block occupancy state.
 */
public class LayoutManager
{
    private static final Logger log = LogManager.getLogger(LayoutManager.class);

    private List<BlockDefinition2> blocks = new ArrayList<>();
    private LayoutRuntime runtime;

    /** Replace the in-memory block list; null becomes an empty list. */
    public void setBlocks(List<BlockDefinition2> newBlocks)
    {
        this.blocks = newBlocks != null ? newBlocks : new ArrayList<>();
    }

    /** Build the runtime overlay from the current block list. Replaces
     *  any previous runtime, so call it after {@link #setBlocks(List)}. */
    public void initialize()
    {
        runtime = new LayoutRuntime();
        if (blocks == null || blocks.isEmpty())
        {
            log.info("Initialized LayoutRuntime with 0 blocks");
            return;
        }
        runtime.addDefinitions(blocks);
        log.info("Initialized LayoutRuntime with {} runtime blocks from {} total blocks",
                runtime.countBlocks(), blocks.size());
    }

    /** Runtime overlay, or null before {@link #initialize()} has run. */
    public LayoutRuntime getRuntime()
    {
        return runtime;
    }

    /**
     * Update occupancy on a feedback address and log the block's new
     * state when it changed.
     */
    public void updateOccupancy(BlockFeedback address, boolean occupied)
    {
        if (runtime == null || address == null)
        {
            return;
        }

        boolean changed = runtime.setFeedbackActive(address, occupied);
        BlockRuntimeState block = runtime.getBlockByFeedback(address);
        if (block == null)
        {
            return;
        }

        if (changed)
        {
            log.debug("Block '{}' changed to {}", block.getBlockName(), block.isOccupied() ? "OCCUPIED" : "FREE");
        }
    }

    /** Compact one-line summary: total / runtime / occupied / free. */
    public void logBlockStatus()
    {
        if (runtime == null)
        {
            log.info("Blocks: layoutRuntime not initialized");
            return;
        }

        int defined = blocks != null ? blocks.size() : 0;
        int runtimeCount = runtime.countBlocks();
        int occupied = runtime.getOccupiedBlocks().size();
        int free = runtimeCount - occupied;
        log.info("Blocks: total={} runtime={} occupied={} free={}", defined, runtimeCount, occupied, free);
    }

    /** Verbose per-block dump sorted alphabetically by name (case-insensitive). */
    public void logDefinedBlocks()
    {
        if (blocks == null || blocks.isEmpty())
        {
            log.info("No blocks defined");
            return;
        }

        log.info("========== DEFINED BLOCKS ==========");

        List<BlockDefinition2> sorted = new ArrayList<>(blocks);
        sorted.sort(Comparator.comparing(b -> b.getName() == null ? "" : b.getName().toLowerCase()));

        int index = 0;
        for (BlockDefinition2 block : sorted)
        {
            index++;
            String name      = block.getName() != null ? block.getName() : "<no name>";
            String direction = block.getDirection() != null ? block.getDirection() : "<no direction>";

            log.info(
                "#{} block='{}' length={} direction={} prev(c={}, b={}, s={}) next(c={}, b={}, s={})",
                index,
                name,
                formatLength(block.getLengthTenths()),
                direction,
                formatLength(block.getPrevClearance()),
                formatLength(block.getPrevBrake()),
                formatLength(block.getPrevStop()),
                formatLength(block.getNextClearance()),
                formatLength(block.getNextBrake()),
                formatLength(block.getNextStop())
            );
        }

        log.info("========== {} BLOCKS ==========", index);
    }

    /** Formats a length stored in tenths as a decimal value. */
    private String formatLength(int tenths)
    {
        return String.format(Locale.US, "%.1f", tenths / 10.0);
    }
}
