package app.canvas;

import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import app.vehicle.Vehicle;

import java.awt.geom.Point2D;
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
        if (ref == null && !block.getElements().isEmpty()) {
            ref = block.getElements().get(block.getElements().size() / 2);
        }
        if (ref == null) {
            train.setRawPosition(block.getGuid(), null, null, -1.0);
        } else {
            List<Point2D> line = canvas.centreLine(ref);
            double offset = line.size() < 2 ? 0.0 : TrackShapes.length(line) / 2.0;
            train.setRawPosition(block.getGuid(), ref.getElementType().name(), ref.getElementGuid(), offset);
        }
        train.setLabel(FORWARD);
        return true;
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
