package app.canvas;

import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.r.BlockDefinitionDialog;
import a.a.r.BlockManagerDialog;
import app.feedback.block.DirectionMode;
import app.graph.TrackGraphBuilder;
import app.i18n.Messages;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The block editing rules of the canvas: edit and delete, flip the direction, split at a track,
 * remove an end track, and where stop and brake positions may go.
 *
 * <p>A block's elements run from its start element/connector to its end element/connector
 * (as {@link app.feedback.block.BlockBuilder} orders them); "forward" is start to end. A position
 * is an element of the block and an offset in mm from that element's connector A (a flex track's
 * start), as {@link CanvasPanel#measureDistance} measures it. Which connectors meet at a joint comes
 * from the track graph ({@link TrackGraphBuilder}, joined within {@link TrackShapes#JOIN_TOLERANCE_MM}).</p>
 */
public final class BlockEditing {

    /** The four positions of a block. */
    enum Position { FORWARD_STOP, FORWARD_BRAKE, REVERSE_STOP, REVERSE_BRAKE }

    private final CanvasPanel canvas;

    BlockEditing(CanvasPanel canvas) {
        this.canvas = canvas;
    }

    // ---------------------------------------------------------------- edit, delete

    /** BlockDefinitionDialog on the block; true when the edited block replaced it in the project. */
    boolean edit(BlockDefinition block) {
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        BlockDefinitionDialog dialog = new BlockDefinitionDialog(owner != null ? owner : SwingUtilities.getWindowAncestor(canvas), block);
        dialog.setVisible(true);
        return dialog.getResult() != null && replace(block, List.of(dialog.getResult()));
    }

    /** As BlockManagerDialog: refused while a route uses the block, else removed after confirmation. */
    boolean delete(BlockDefinition block) {
        String usage = BlockManagerDialog.buildRouteUsageReport(canvas.getProject(), block);
        if (usage != null) {
            JOptionPane.showMessageDialog(canvas, String.format(Messages.get("blockManager.delete.usedInRoutes.message"),
                    block.getName(), usage), Messages.get("trackCanvas.deleteBlock.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (JOptionPane.showConfirmDialog(canvas, String.format(Messages.get("blockManager.delete.confirm.message"), block.getName()),
                Messages.get("trackCanvas.deleteBlock.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return false;
        }
        return replace(block, List.of());
    }

    // ---------------------------------------------------------------- direction, split, remove a track

    /** Reverses the elements, swaps start and end, and swaps the forward and reverse positions. */
    void flip(BlockDefinition block) {
        List<LayoutElementRef> reversed = new ArrayList<>(block.getElements());
        Collections.reverse(reversed);
        block.setElementsInOrder(reversed);
        block.setGeometricDirection(block.getEndElement(), block.getEndConnectorId(), block.getStartElement(), block.getStartConnectorId());
        BlockPosition stop = block.getForwardStopPosition();
        BlockPosition brake = block.getForwardBrakePosition();
        block.setForwardStopPosition(block.getReverseStopPosition());
        block.setForwardBrakePosition(block.getReverseBrakePosition());
        block.setReverseStopPosition(stop);
        block.setReverseBrakePosition(brake);
    }

    /** At a track other than the first, when both parts keep a feedback of the block. */
    boolean canSplit(BlockDefinition block, LayoutElementRef ref) {
        List<LayoutElementRef> elements = block.getElements();
        int i = elements.indexOf(ref);
        return i > 0 && !feedbacksOn(block, elements.subList(0, i)).isEmpty()
                && !feedbacksOn(block, elements.subList(i, elements.size())).isEmpty();
    }

    /**
     * The first part keeps guid and name (routes stay valid), the elements before the track and the
     * start; the second part gets the next free name "B%03d", the same settings, the elements from the
     * track on and the end. Feedbacks and positions go to the part holding their elements.
     */
    void split(BlockDefinition block, LayoutElementRef ref) {
        List<LayoutElementRef> elements = block.getElements();
        int i = elements.indexOf(ref);
        List<String[]> ends = new BlockPaths(canvas).ends(block);
        List<LayoutElementRef> first = elements.subList(0, i);
        List<LayoutElementRef> second = elements.subList(i, elements.size());
        BlockDefinition part1 = copy(block, block.getGuid(), block.getName(), first, feedbacksOn(block, first));
        part1.setGeometricDirection(block.getStartElement(), block.getStartConnectorId(), elements.get(i - 1), ends.get(i - 1)[1]);
        BlockDefinition part2 = copy(block, null, nextFreeName(canvas.getProject().getBlockDefinitions()), second,
                feedbacksOn(block, second));
        part2.setGeometricDirection(ref, ends.get(i)[0], block.getEndElement(), block.getEndConnectorId());
        keepPositions(block, part1);
        keepPositions(block, part2);
        replace(block, List.of(part1, part2));
    }

    /** The first or last of at least two tracks, when a feedback of the block stays on the others. */
    boolean canRemoveTrack(BlockDefinition block, LayoutElementRef ref) {
        List<LayoutElementRef> elements = block.getElements();
        int i = elements.indexOf(ref);
        return elements.size() >= 2 && (i == 0 || i == elements.size() - 1) && !feedbacksOn(block, without(elements, i)).isEmpty();
    }

    /** The neighbour becomes the start or end at the joint; positions on the track and feedbacks left without a track go. */
    void removeTrack(BlockDefinition block, LayoutElementRef ref) {
        List<LayoutElementRef> elements = block.getElements();
        int i = elements.indexOf(ref);
        List<String[]> ends = new BlockPaths(canvas).ends(block);
        List<LayoutElementRef> rest = without(elements, i);
        BlockDefinition shorter = copy(block, block.getGuid(), block.getName(), rest, feedbacksOn(block, rest));
        if (i == 0) {
            shorter.setGeometricDirection(elements.get(1), ends.get(1)[0], block.getEndElement(), block.getEndConnectorId());
        } else {
            shorter.setGeometricDirection(block.getStartElement(), block.getStartConnectorId(), elements.get(i - 1), ends.get(i - 1)[1]);
        }
        keepPositions(block, shorter);
        replace(block, List.of(shorter));
    }

    // ---------------------------------------------------------------- stop and brake positions

    /**
     * On a track of the block within its length; travelling in either direction the brake comes
     * before the stop; no reverse positions in a FORWARD_ONLY block.
     */
    boolean canSet(BlockDefinition block, Position which, LayoutElementRef ref, double offsetMm) {
        boolean reverse = which == Position.REVERSE_STOP || which == Position.REVERSE_BRAKE;
        if (!block.getElements().contains(ref) || offsetMm < 0.0 || offsetMm > length(ref)
                || (reverse && block.getDirectionMode() == DirectionMode.FORWARD_ONLY)) {
            return false;
        }
        BlockPosition partner = switch (which) {
            case FORWARD_STOP -> block.getForwardBrakePosition();
            case FORWARD_BRAKE -> block.getForwardStopPosition();
            case REVERSE_STOP -> block.getReverseBrakePosition();
            case REVERSE_BRAKE -> block.getReverseStopPosition();
        };
        if (partner == null) {
            return true;
        }
        BlockPaths paths = new BlockPaths(canvas);
        double here = paths.fromStart(block, new BlockPosition(ref, offsetMm));
        double there = paths.fromStart(block, partner);
        // measured from the start: forward brake < forward stop, reverse stop < reverse brake
        return which == Position.FORWARD_BRAKE || which == Position.REVERSE_STOP ? here < there : here > there;
    }

    // ---------------------------------------------------------------- helpers

    /** The lowest "B%03d" name no block has. */
    private static String nextFreeName(List<BlockDefinition> blocks) {
        Set<String> names = new HashSet<>();
        blocks.forEach(b -> names.add(b.getName()));
        int n = 1;
        while (names.contains(String.format("B%03d", n))) {
            n++;
        }
        return String.format("B%03d", n);
    }

    /**
     * The generated block as it is when its name is free among the blocks, else a copy (direction and
     * positions included) under the next free name.
     */
    public static BlockDefinition withFreeName(BlockDefinition block, List<BlockDefinition> blocks) {
        if (blocks.stream().noneMatch(b -> b.getName().equals(block.getName()))) {
            return block;
        }
        BlockDefinition renamed = copy(block, block.getGuid(), nextFreeName(blocks), block.getElements(), block.getFeedbackGuids());
        renamed.setGeometricDirection(block.getStartElement(), block.getStartConnectorId(), block.getEndElement(), block.getEndConnectorId());
        keepPositions(block, renamed);
        return renamed;
    }

    private static BlockDefinition copy(BlockDefinition block, String guid, String name, List<LayoutElementRef> elements,
                                        List<String> feedbackGuids) {
        BlockDefinition copy = new BlockDefinition(guid, name, block.getType(), block.getDirectionMode(), block.getMaximumSpeed(),
                block.getComment(), elements, feedbackGuids);
        copy.setStationDwellSeconds(block.getStationDwellSeconds());
        return copy;
    }

    /** The block's positions that lie on the target's elements. */
    private static void keepPositions(BlockDefinition from, BlockDefinition to) {
        to.setForwardStopPosition(on(from.getForwardStopPosition(), to));
        to.setForwardBrakePosition(on(from.getForwardBrakePosition(), to));
        to.setReverseStopPosition(on(from.getReverseStopPosition(), to));
        to.setReverseBrakePosition(on(from.getReverseBrakePosition(), to));
    }

    private static BlockPosition on(BlockPosition position, BlockDefinition block) {
        return position != null && block.getElements().contains(position.getElementRef()) ? position : null;
    }

    private static List<LayoutElementRef> without(List<LayoutElementRef> elements, int index) {
        List<LayoutElementRef> rest = new ArrayList<>(elements);
        if (index >= 0) {
            rest.remove(index);
        }
        return rest;
    }

    /** The block's feedbacks that have an element among these. */
    private List<String> feedbacksOn(BlockDefinition block, List<LayoutElementRef> elements) {
        Set<String> guids = new HashSet<>();
        elements.forEach(ref -> guids.add(ref.getElementGuid()));
        List<String> result = new ArrayList<>();
        for (String feedbackGuid : block.getFeedbackGuids()) {
            for (FeedbackDefinition f : canvas.getProject().getFeedbackDefinitions()) {
                if (f.getGuid().equals(feedbackGuid) && f.getElements().stream().anyMatch(ref -> guids.contains(ref.getElementGuid()))) {
                    result.add(feedbackGuid);
                }
            }
        }
        return result;
    }

    /** Puts the parts (none: removes it) in the block's place in the project's list. */
    private boolean replace(BlockDefinition block, List<BlockDefinition> parts) {
        List<BlockDefinition> blocks = new ArrayList<>(canvas.getProject().getBlockDefinitions());
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).getGuid().equals(block.getGuid())) {
                blocks.remove(i);
                blocks.addAll(i, parts);
                canvas.getProject().setBlockDefinitions(blocks);
                return true;
            }
        }
        return false;
    }

    private double length(LayoutElementRef ref) {
        return TrackShapes.length(canvas.centreLine(ref));
    }
}
