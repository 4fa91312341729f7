package app.canvas;

import a.a.d.CommandStation;
import a.a.d.CommandStationFeedbackDefinition;
import a.a.d.CommandStationFeedbackEvent;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.RailKernelProject;
import a.a.r.FeedbackDefinitionDialog;
import app.calibration.FeedbackChangeListener;
import app.calibration.FeedbackTracker2;
import app.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The canvas's feedback actions: edit and delete from the context menu, find on the layout, and
 * activation from the feedback monitor. Live occupancy comes from a {@link FeedbackTracker2}; an
 * activation is a contact event handed to that tracker, so it takes the path real events take.
 */
final class FeedbackActions {

    private final CanvasPanel canvas;
    private final FeedbackChangeListener occupancyListener;
    private FeedbackTracker2 tracker;

    FeedbackActions(CanvasPanel canvas) {
        this.canvas = canvas;
        this.occupancyListener = canvas::setOccupancy;
    }

    /** Shows the tracker's occupancy on the canvas from now on (null detaches). */
    void setTracker(FeedbackTracker2 tracker) {
        if (this.tracker != null) {
            this.tracker.removeListener(occupancyListener);
        }
        this.tracker = tracker;
        if (tracker != null) {
            tracker.addListener(occupancyListener);
            canvas.setOccupancy(tracker.getOccupiedFeedbackGuids(), tracker.getOccupiedBlockGuids());
        }
    }

    /** Toggles the feedback's occupancy, as if its contact had reported the other state. */
    void activate(String feedbackGuid) {
        FeedbackDefinition def = feedback(canvas.getProject(), feedbackGuid);
        if (def != null && tracker != null) {
            report(def, !tracker.isOccupied(feedbackGuid));
        }
    }

    private void report(FeedbackDefinition def, boolean occupied) {
        tracker.onFeedbackStateChange(new CommandStationFeedbackEvent(def.isS88(), def.getBusNumber(),
                def.getModuleNumber(), def.getContactNumber(), occupied));
    }

    /** Opens the feedback dialog; true when the definition was replaced in the project. */
    boolean edit(FeedbackDefinition def) {
        RailKernelProject project = canvas.getProject();
        CommandStation station = tracker == null ? null : tracker.getCommandStation();
        List<CommandStationFeedbackDefinition> contacts = station == null ? List.of()
                : station.getCommandStationFeedbackDefinitions();
        boolean occupied = tracker != null && tracker.isOccupied(def.getGuid());
        FeedbackDefinitionDialog dialog = new FeedbackDefinitionDialog(SwingUtilities.getWindowAncestor(canvas),
                contacts, project.getFeedbackDefinitions(), def, occupied, canvas::findFeedback);
        dialog.setVisible(true);
        FeedbackDefinition result = dialog.getResult();
        if (result == null) {
            return false;
        }
        List<FeedbackDefinition> definitions = new ArrayList<>(project.getFeedbackDefinitions());
        definitions.replaceAll(f -> f.getGuid().equals(result.getGuid()) ? result : f);
        project.setFeedbackDefinitions(definitions);
        if (tracker != null) {
            tracker.setProject(project);
            Boolean requested = dialog.getRequestedOccupiedState();
            if (requested != null && requested != tracker.isOccupied(result.getGuid())) {
                report(result, requested);
            }
        }
        return true;
    }

    /** The blocks that list the feedback; while there are any, it cannot be deleted. */
    static List<BlockDefinition> blocksUsing(RailKernelProject project, FeedbackDefinition def) {
        return project.getBlockDefinitions().stream().filter(b -> b.getFeedbackGuids().contains(def.getGuid())).toList();
    }

    /** Refused while a block lists the feedback, otherwise after confirmation; true when removed. */
    boolean delete(FeedbackDefinition def) {
        RailKernelProject project = canvas.getProject();
        String title = Messages.get("context.deleteFeedback");
        List<BlockDefinition> blocks = blocksUsing(project, def);
        if (!blocks.isEmpty()) {
            JOptionPane.showMessageDialog(canvas, "Feedback \"" + def.getName() + "\" is used by block "
                    + blocks.stream().map(BlockDefinition::getName).collect(Collectors.joining(", "))
                    + ".\nDelete the block first.", title, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (JOptionPane.showConfirmDialog(canvas, "Delete feedback \"" + def.getName() + "\"?", title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        List<FeedbackDefinition> definitions = new ArrayList<>(project.getFeedbackDefinitions());
        definitions.removeIf(f -> f.getGuid().equals(def.getGuid()));
        project.setFeedbackDefinitions(definitions);
        if (tracker != null) {
            tracker.setProject(project);
        }
        return true;
    }

    /** Centres the view on the feedback's tracks (says so when none of them is on the layout). */
    void find(FeedbackDefinition def) {
        if (!canvas.centerOn(def.getElements())) {
            JOptionPane.showMessageDialog(canvas, "Feedback \"" + def.getName() + "\" is not on the layout.",
                    Messages.get("feedbackDefinition.findFeedback"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    static FeedbackDefinition feedback(RailKernelProject project, String guid) {
        return project.getFeedbackDefinitions().stream().filter(f -> f.getGuid().equals(guid))
                .findFirst().orElse(null);
    }
}
