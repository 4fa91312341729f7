package app.canvas;

import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import app.vehicle.Vehicle;
import java.util.List;

/**
 * Simple trains placed in blocks (the canvas's train actions). A train is placed on a feedback into
 * that feedback's block, one train per block, at the middle of the feedback's track in the block; the
 * position (block, element, offset) is stored in the {@link Vehicle} and saved with the project.
 *
 * <p>The train's label tells which way it faces in its block: {@link #FORWARD} towards the block's
 * end (the block's direction arrow), {@link #REVERSED} towards its start. Placing makes it face
 * forward; reversing swaps the two.</p>
 */
final class TrainPlacement {

    static final String FORWARD = "\u25B6";
    static final String REVERSED = "\u25C0";

    private final CanvasPanel canvas;

    TrainPlacement(CanvasPanel canvas) {
        this.canvas = canvas;
    }

    /** True when the train faces the start of its block. */
    static boolean isReversed(Vehicle train) {
        return REVERSED.equals(train.getLabel());
    }

    /** The block that reports this feedback, or null. */
    BlockDefinition blockOf(FeedbackDefinition feedback) {
        for (BlockDefinition block : canvas.getProject().getBlockDefinitions()) {
            if (block.getFeedbackGuids().contains(feedback.getGuid())) {
                return block;
            }
        }
        return null;
    }

    /** The train placed in the block, or null. */
    Vehicle trainIn(BlockDefinition block) {
        for (Vehicle train : canvas.getProject().getTrains()) {
            if (block.getGuid().equals(train.getBlockId())) {
                return train;
            }
        }
        return null;
    }

    /** Why no train may be placed on the feedback, or null when one may. */
    String cannotPlaceReason(FeedbackDefinition feedback) {
        BlockDefinition block = blockOf(feedback);
        if (block == null) {
            return "Feedback '" + feedback.getName() + "' is not linked to a block.";
        }
        Vehicle placed = trainIn(block);
        if (placed != null) {
            return "Block '" + block.getName() + "' is occupied by train '" + placed.getName() + "'.";
        }
        return null;
    }

    /** The trains not placed on the layout. */
    List<Vehicle> unplacedTrains() {
        return canvas.getProject().getTrains().stream().filter(t -> !t.hasBlockId()).toList();
    }

    boolean place(FeedbackDefinition feedback, Vehicle train) {
        if (train == null || cannotPlaceReason(feedback) != null) {
            return false;
        }
        BlockDefinition block = blockOf(feedback);
        LayoutElementRef ref = feedback.getElements().stream().filter(block.getElements()::contains).findFirst()
                .orElse(feedback.getElements().isEmpty() ? null : feedback.getElements().get(0));
        place(train, block, ref == null ? null : middle(ref), true);
        return true;
    }

    /** Places the train in the block facing its end or start, at the position or else in the middle of its middle track. */
    void place(Vehicle train, BlockDefinition block, BlockPosition at, boolean facesEnd) {
        List<LayoutElementRef> elements = block.getElements();
        BlockPosition p = at != null ? at : elements.isEmpty() ? null : middle(elements.get(elements.size() / 2));
        if (p == null) {
            train.setRawPosition(block.getGuid(), null, null, -1.0);
        } else {
            train.setRawPosition(block.getGuid(), p.getElementRef().getElementType().name(), p.getElementRef().getElementGuid(),
                    p.getOffsetMmOnElement());
        }
        train.setLabel(facesEnd ? FORWARD : REVERSED);
    }

    private BlockPosition middle(LayoutElementRef ref) {
        return new BlockPosition(ref, TrackShapes.length(canvas.centreLine(ref)) / 2.0);
    }

    boolean reverse(BlockDefinition block) {
        Vehicle train = trainIn(block);
        if (train == null) {
            return false;
        }
        train.setLabel(isReversed(train) ? FORWARD : REVERSED);
        return true;
    }

    /** Takes every train out of the block. */
    boolean remove(BlockDefinition block) {
        boolean removed = false;
        for (Vehicle train : canvas.getProject().getTrains()) {
            if (block.getGuid().equals(train.getBlockId())) {
                train.clear();
                removed = true;
            }
        }
        return removed;
    }
}
