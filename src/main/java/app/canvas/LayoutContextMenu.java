/*
 * Builds Swing popup menus for a right-clicked placed track or flex track. It asks a LayoutActions
 * callback what sits on that track and what may be done there, then wires each menu item to the
 * matching callback action. showTrackMenu and showFlexTrackMenu first add the element's own items,
 * then derive a LayoutElementRef and a measured click value. They pass both through the shared
 * feedback, accessory and block sections in that fixed order, and a section adds a leading
 * separator only when its lookup returns something. Query methods run while the menu is built,
 * whereas actions, reason texts and the train list are fetched only when an item is clicked. Most
 * labels come from Messages, but turntable, double-slip/turnout and some feedback texts are fixed
 * English strings.
 */
package app.canvas;

import a.a.b.TrackType;
import app.i18n.Messages;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import app.vehicle.Vehicle;

import java.awt.Component;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Builds and shows the right-click context menus for the layout canvas.
 *
 * <p>All menus are built fresh on each right-click.  A single element produces
 * flat items at the top level; two or more elements nest items under a submenu.</p>
 *
 * <p>This class only constructs menu structure and delegates back via the
 * {@link LayoutActions} interface.</p>
 */
public class LayoutContextMenu {

    // -----------------------------------------------------------------------
    // Callback interface
    // -----------------------------------------------------------------------

    /**
     * Callback interface that carries out the actions chosen in the menus.
     */
    public interface LayoutActions {

        // Track operations
        void editTrackProperties(PlacedTrack pt);
        /**
         * The query methods (is, can, has and get) are called while a menu is being built and
         * decide which items appear. The void methods run only from item listeners after the user
         * clicks. An implementation can therefore change state between the build and the click
         * without the menu noticing.
         */
        void editFlexTrackProperties(FlexTrack ft);
        /**
         * Decides only whether the Delete item is added to a placed track's menu. The properties
         * item is added whatever this returns.
         */
        boolean isTrackDeletable(PlacedTrack pt);
        /**
         * Same role as isTrackDeletable, but for flex tracks; flex tracks have no turntable items.
         */
        boolean isFlexTrackDeletable(FlexTrack ft);
        void deleteTrack(PlacedTrack pt);
        void deleteFlexTrack(FlexTrack ft);

        // Feedback operations
        List<FeedbackDefinition> getFeedbacksAt(LayoutElementRef ref);
        /**
         * The list from getFeedbacksAt picks the layout: an empty list adds nothing, one entry
         * gives flat items, and two or more give submenus whose items are labelled with feedback
         * names.
         */
        void editFeedback(FeedbackDefinition def);
        /**
         * Consulted only for placed tracks. A linked feedback on a placed track gets no delete
         * entry, while feedbacks on flex tracks are always deletable from the menu.
         */
        boolean isFeedbackLinked(FeedbackDefinition def);
        void deleteFeedback(FeedbackDefinition def);

        // Accessory operations
        List<AccessoryDefinition> getAccessoriesAt(LayoutElementRef ref);
        /**
         * Opened from the accessory properties item, which every accessory gets whatever its type
         * or in-use status.
         */
        void editAccessory(AccessoryDefinition def);
        /**
         * Called with LEFT, STRAIGHT or RIGHT for three-way tracks and with STRAIGHT or DIVERGING
         * for turnouts. Any other non-crossing accessory goes through toggleAccessory instead.
         */
        void setAccessoryState(AccessoryDefinition def, AccessoryState state);
        void toggleAccessory(AccessoryDefinition def);
        void deleteAccessory(AccessoryDefinition def);

        // Block operations
        List<BlockDefinition> getBlocksAt(LayoutElementRef ref);
        /**
         * Each block returned by getBlocksAt always gets properties, flip-direction and delete
         * entries, and every other block entry is gated by a can method.
         */
        void editBlock(BlockDefinition block);
        void deleteBlock(BlockDefinition block);
        /**
         * Queried with the same element reference the menu was opened for, so the answer can
         * differ per clicked track within one block.
         */
        boolean canRemoveTrackFromBlock(BlockDefinition block, LayoutElementRef ref);
        void removeTrackFromBlock(BlockDefinition block, LayoutElementRef ref);
        /**
         * The returned track type is compared against THREE_WAY and DOUBLE_SLIP to choose state
         * items and the turnout label. It is fetched for every accessory, even one that then gets
         * no state items.
         */
        TrackType getAccessoryTrackType(AccessoryDefinition def);
        boolean canSplitBlockAt(BlockDefinition block, LayoutElementRef ref);
        void splitBlockAt(BlockDefinition block, LayoutElementRef ref);
        void flipBlockDirection(BlockDefinition block);
        void resetBlock(BlockDefinition block);
        /**
         * When this is false the menu shows an item that displays getCannotPlaceReason in an
         * information dialog instead of offering placement.
         */
        boolean canPlaceTrain(FeedbackDefinition feedback);
        /**
         * Fetched inside the click listener, not while building, so the candidate list reflects
         * the layout at the moment the user chooses to place a train.
         */
        List<Vehicle> getSimpleTrains();
        void placeTrainAt(FeedbackDefinition feedback, Vehicle v);
        /**
         * A true result adds both the simple-move and the route-move entries for the block; there
         * is no separate check for route moves.
         */
        boolean canSimpleMove(BlockDefinition block);
        void simpleMoveBlock(BlockDefinition block);
        BlockDefinition getBlockOfFeedback(FeedbackDefinition feedback);
        boolean canReverseTrain(BlockDefinition block);
        boolean canRemoveTrainFromBlock(BlockDefinition block);
        void removeTrainFromBlock(BlockDefinition block);
        /**
         * clickPx is the value measureDistance returned for this right-click. The matching set
         * method later receives the same block, ref and value, so the check and the action see the
         * same position.
         */
        boolean canSetForwardStop(BlockDefinition block, LayoutElementRef ref, double clickPx);
        void setForwardStop(BlockDefinition block, LayoutElementRef ref, double clickPx);
        boolean canRemoveForwardStop(BlockDefinition block);
        void removeForwardStop(BlockDefinition block);
        boolean canSetForwardBrake(BlockDefinition block, LayoutElementRef ref, double clickPx);
        void setForwardBrake(BlockDefinition block, LayoutElementRef ref, double clickPx);
        boolean canRemoveForwardBrake(BlockDefinition block);
        void removeForwardBrake(BlockDefinition block);
        boolean canSetReverseStop(BlockDefinition block, LayoutElementRef ref, double clickPx);
        void setReverseStop(BlockDefinition block, LayoutElementRef ref, double clickPx);
        boolean canRemoveReverseStop(BlockDefinition block);
        void removeReverseStop(BlockDefinition block);
        boolean canSetReverseBrake(BlockDefinition block, LayoutElementRef ref, double clickPx);
        void setReverseBrake(BlockDefinition block, LayoutElementRef ref, double clickPx);
        boolean canRemoveReverseBrake(BlockDefinition block);
        void removeReverseBrake(BlockDefinition block);
        /**
         * Called exactly once per menu with the raw pixel coordinates. Its result is reused for
         * every stop and brake check and action, even when the element has no blocks.
         */
        double measureDistance(LayoutElementRef ref, int pixelX, int pixelY);
        /**
         * An in-use accessory keeps its properties and delete items but loses all state-setting
         * items.
         */
        boolean isAccessoryInUse(AccessoryDefinition def);
        /**
         * Evaluated only when the cannot-place item is clicked, so the text reflects state at
         * click time.
         */
        String getCannotPlaceReason(FeedbackDefinition feedback);

        // Turntable operations
        boolean hasTurntableConnections(PlacedTrack pt);
        /**
         * Offered only when hasTurntableConnections is true for the clicked track.
         */
        void editTurntableConnections(PlacedTrack pt);
        /**
         * Shown in a dialog from the per-block cannot-move item, which is reached when the block
         * cannot be simple-moved.
         */
        String getCannotMoveReason(BlockDefinition block);
        void routeMoveBlock(BlockDefinition block);
        void reverseTrain(BlockDefinition block);
        /**
         * Evaluated once per block while building. A false result adds an item whose dialog shows
         * getCannotMoveTrainReason, which takes no block argument.
         */
        boolean canMoveTrain();
        String getCannotMoveTrainReason();

        // High-level turntable operations
        boolean isTurntable(PlacedTrack pt);
        /**
         * Offered together with the Operate Turntable submenu, and only when isTurntable is true
         * for the track.
         */
        void calibrateTurntable(PlacedTrack pt);

        // Turntable movement (low-level commands)
        void turntableMessage(PlacedTrack pt);
        /**
         * Each low-level turntable command has exactly one item in the Operate Turntable submenu,
         * bound to the track the menu was opened for.
         */
        void turntableOperatingSound(PlacedTrack pt);
        void turntableShortBeep(PlacedTrack pt);
        void turntableLongBeep(PlacedTrack pt);
        void turntableStepClockwise(PlacedTrack pt);
        void turntableStepCounterclockwise(PlacedTrack pt);
        void turntableLamp(PlacedTrack pt);
        void turntableLantern(PlacedTrack pt);
        void turntableStop(PlacedTrack pt);
        void turntableGo(PlacedTrack pt);
    }

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    private final Component component;
    /**
     * Serves both as the invoker the popup is shown relative to and as the parent of every
     * information and selection dialog the items open.
     */
    private final LayoutActions actions;

    /**
     * Both arguments are kept for the object's lifetime. Menus are rebuilt from them on every
     * call, so the instance holds no per-menu state and can be reused for any number of
     * right-clicks.
     */
    public LayoutContextMenu(Component component, LayoutActions actions) {
        this.component = component;
        this.actions = actions;
    }

    // -----------------------------------------------------------------------
    // Public entry points
    // -----------------------------------------------------------------------

    /** Shows the context menu for a PlacedTrack element. */
    public void showTrackMenu(PlacedTrack pt, int x, int y,
                              int pixelX, int pixelY) {
        // Top-level order is fixed: properties, turntable connections, calibration, the Operate
        // Turntable submenu and Delete, then the feedback, accessory and block sections.
        JPopupMenu menu = new JPopupMenu();

        JMenuItem propItem = new JMenuItem(Messages.get("context.properties"));
        // The lambda captures pt, so the item acts on the track that was right-clicked even if the
        // canvas selection changes before the click.
        propItem.addActionListener(e -> actions.editTrackProperties(pt));
        menu.add(propItem);

        // Connections and the high-level turntable items are checked independently, so a track can
        // show either, both or neither.
        if (actions.hasTurntableConnections(pt)) {
            JMenuItem connItem = new JMenuItem(Messages.get("context.turntableConnections"));
            connItem.addActionListener(e -> actions.editTurntableConnections(pt));
            menu.add(connItem);
        }

        // High-level turntable operations
        if (actions.isTurntable(pt)) {
            // Calibrate Turntable
            JMenuItem calibrateItem = new JMenuItem("Calibrate Turntable");
            // Calibration is a direct item and is not part of the operate submenu below.
            calibrateItem.addActionListener(e -> actions.calibrateTurntable(pt));
            menu.add(calibrateItem);

            // Operate Turntable submenu
            JMenu operateMenu = new JMenu("Operate Turntable");

            // The operate submenu holds ten command items in a fixed order. None is gated by a
            // state check, so whether a command may run is left to the callback.
            JMenuItem stepCwItem = new JMenuItem("Move 1 step clockwise");
            stepCwItem.addActionListener(e -> actions.turntableStepClockwise(pt));
            operateMenu.add(stepCwItem);

            JMenuItem stepCcwItem = new JMenuItem("Move 1 step counterclockwise");
            stepCcwItem.addActionListener(e -> actions.turntableStepCounterclockwise(pt));
            operateMenu.add(stepCcwItem);

            JMenuItem msgItem = new JMenuItem("Message");
            msgItem.addActionListener(e -> actions.turntableMessage(pt));
            operateMenu.add(msgItem);

            JMenuItem soundItem = new JMenuItem("Operating Sound");
            soundItem.addActionListener(e -> actions.turntableOperatingSound(pt));
            operateMenu.add(soundItem);

            JMenuItem shortBeepItem = new JMenuItem("Short beep");
            shortBeepItem.addActionListener(e -> actions.turntableShortBeep(pt));
            operateMenu.add(shortBeepItem);

            JMenuItem longBeepItem = new JMenuItem("Long beep");
            longBeepItem.addActionListener(e -> actions.turntableLongBeep(pt));
            operateMenu.add(longBeepItem);

            JMenuItem lampItem = new JMenuItem("Lamp");
            lampItem.addActionListener(e -> actions.turntableLamp(pt));
            operateMenu.add(lampItem);

            JMenuItem lanternItem = new JMenuItem("Lantern");
            lanternItem.addActionListener(e -> actions.turntableLantern(pt));
            operateMenu.add(lanternItem);

            JMenuItem stopItem = new JMenuItem("Stop");
            stopItem.addActionListener(e -> actions.turntableStop(pt));
            operateMenu.add(stopItem);

            JMenuItem goItem = new JMenuItem("Go");
            goItem.addActionListener(e -> actions.turntableGo(pt));
            operateMenu.add(goItem);

            // The submenu is added only after all ten items are in it, and it sits below the
            // calibrate item.
            menu.add(operateMenu);
        }

        // Delete is gated by the callback, while properties above is added unconditionally.
        if (actions.isTrackDeletable(pt)) {
            JMenuItem removeItem = new JMenuItem(Messages.get("context.delete"));
            removeItem.addActionListener(e -> actions.deleteTrack(pt));
            menu.add(removeItem);
        }

        // The reference built from the track's GUID is the key that all three shared sections use
        // to look up feedbacks, accessories and blocks on this element.
        LayoutElementRef ref = new LayoutElementRef(LayoutElementType.PLACED_TRACK, pt.getGuid());
        // x and y only position the popup on the component, while pixelX and pixelY go only to
        // measureDistance. The result is computed even if no block section follows.
        double clickPx = actions.measureDistance(ref, pixelX, pixelY);

        // true marks a placed track, which turns on the isFeedbackLinked check that can hide
        // Delete feedback.
        addFeedbackItems(menu, ref, true);
        addAccessoryItems(menu, ref);
        addBlockItems(menu, ref, clickPx);
        // Shown only after all sections are built; nothing is added after this call.
        menu.show(component, x, y);
    }

    /** Shows the context menu for a FlexTrack element. */
    public void showFlexTrackMenu(FlexTrack ft, int x, int y,
                                  int pixelX, int pixelY) {
        // Has the same structure as the placed-track menu but no turntable items, and the element
        // reference uses FLEX_TRACK.
        JPopupMenu menu = new JPopupMenu();

        JMenuItem propItem = new JMenuItem(Messages.get("context.properties"));
        propItem.addActionListener(e -> actions.editFlexTrackProperties(ft));
        menu.add(propItem);

        if (actions.isFlexTrackDeletable(ft)) {
            JMenuItem removeItem = new JMenuItem(Messages.get("context.delete"));
            removeItem.addActionListener(e -> actions.deleteFlexTrack(ft));
            menu.add(removeItem);
        }

        LayoutElementRef ref = new LayoutElementRef(LayoutElementType.FLEX_TRACK, ft.getGuid());
        double clickPx = actions.measureDistance(ref, pixelX, pixelY);

        // false skips isFeedbackLinked, so every feedback on a flex track gets a delete entry.
        addFeedbackItems(menu, ref, false);
        addAccessoryItems(menu, ref);
        addBlockItems(menu, ref, clickPx);
        menu.show(component, x, y);
    }

    // -----------------------------------------------------------------------
    // Shared menu sections
    // -----------------------------------------------------------------------

    private void addFeedbackItems(JPopupMenu menu, LayoutElementRef ref, boolean isPlacedTrack) {
        // Adds properties, train placement and deletion for the feedbacks on the element. It uses
        // flat items for one feedback and per-action submenus for several.
        List<FeedbackDefinition> feedbacks = actions.getFeedbacksAt(ref);
        // Returning before the separator keeps an empty section from leaving a stray divider.
        if (feedbacks.isEmpty()) return;
        menu.addSeparator();
        if (feedbacks.size() == 1) {
            FeedbackDefinition fb = feedbacks.get(0);
            JMenuItem propItem = new JMenuItem(Messages.get("context.feedbackProperties"));
            // Each lambda captures its own FeedbackDefinition, so the item stays bound to the
            // feedback it was built for.
            propItem.addActionListener(e -> actions.editFeedback(fb));
            menu.add(propItem);

            // Exactly one of place or cannot-place is added, so the user always gets a
            // train-related entry for a single feedback.
            if (actions.canPlaceTrain(fb)) {
                JMenuItem placeItem = new JMenuItem(Messages.get("context.placeTrainHere"));
                placeItem.addActionListener(e -> {
                    // The list is fetched inside the listener. An empty list shows an information
                    // dialog, one train is placed without asking, and two or more open a chooser.
                    List<Vehicle> candidates = actions.getSimpleTrains();
                    if (candidates.isEmpty()) {
                        JOptionPane.showMessageDialog(component,
                            "No available simple trains.\nDefine a train first, or remove one from the layout.",
                            Messages.get("context.placeTrain"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // Example: with trains A and B available, the chooser opens with A
                    // preselected; with only A available, A is placed directly with no dialog.
                    if (candidates.size() == 1) {
                        actions.placeTrainAt(fb, candidates.get(0));
                        return;
                    }
                    // showInputDialog returns the selected option object, or null when the user
                    // cancels. The cast holds because the options array contains only Vehicle
                    // elements.
                    Vehicle chosen = (Vehicle) JOptionPane.showInputDialog(
                        component, Messages.get("context.selectSimpleTrain"),
                        Messages.get("context.placeTrain"), JOptionPane.PLAIN_MESSAGE,
                        null, candidates.toArray(), candidates.get(0));
                    // A cancelled chooser places nothing and shows no message.
                    if (chosen != null) {
                        actions.placeTrainAt(fb, chosen);
                    }
                });
                menu.add(placeItem);
            } else {
                JMenuItem cannotPlaceItem = new JMenuItem(Messages.get("context.cannotPlaceTrain"));
                // The reason text is requested only on click, from getCannotPlaceReason for this
                // feedback.
                cannotPlaceItem.addActionListener(e ->
                    JOptionPane.showMessageDialog(component, actions.getCannotPlaceReason(fb),
                        Messages.get("context.cannotPlaceTrain"), JOptionPane.INFORMATION_MESSAGE));
                menu.add(cannotPlaceItem);
            }

            // The condition short-circuits, so isFeedbackLinked is called only for placed tracks.
            if (!isPlacedTrack || !actions.isFeedbackLinked(fb)) {
                JMenuItem deleteItem = new JMenuItem(Messages.get("context.deleteFeedback"));
                deleteItem.addActionListener(e -> actions.deleteFeedback(fb));
                menu.add(deleteItem);
            }
        } else {
            // For several feedbacks, each action gets its own submenu whose items are labelled
            // with feedback names instead of the message texts.
            JMenu propMenu = new JMenu(Messages.get("context.feedbackProperties"));
            JMenu placeMenu = new JMenu(Messages.get("context.placeTrainHere"));
            JMenu deleteMenu = new JMenu(Messages.get("context.deleteFeedback"));
            // Each feedback adds one entry to the properties submenu and one to the place submenu,
            // either place or cannot-place, plus a delete entry when allowed.
            for (FeedbackDefinition fb : feedbacks) {
                JMenuItem propItem = new JMenuItem(fb.getName());
                propItem.addActionListener(e -> actions.editFeedback(fb));
                propMenu.add(propItem);

                if (actions.canPlaceTrain(fb)) {
                    JMenuItem placeItem = new JMenuItem(fb.getName());
                    // The listener repeats the single-feedback placement flow: no trains shows a
                    // dialog, one is placed directly, and more open a chooser.
                    placeItem.addActionListener(e -> {
                        List<Vehicle> candidates = actions.getSimpleTrains();
                        if (candidates.isEmpty()) {
                            JOptionPane.showMessageDialog(component,
                                "No available simple trains.\nDefine a train first, or remove one from the layout.",
                                Messages.get("context.placeTrain"), JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        if (candidates.size() == 1) {
                            actions.placeTrainAt(fb, candidates.get(0));
                            return;
                        }
                        Vehicle chosen = (Vehicle) JOptionPane.showInputDialog(
                            component, Messages.get("context.selectSimpleTrain"),
                            Messages.get("context.placeTrain"), JOptionPane.PLAIN_MESSAGE,
                            null, candidates.toArray(), candidates.get(0));
                        if (chosen != null) {
                            actions.placeTrainAt(fb, chosen);
                        }
                    });
                    placeMenu.add(placeItem);
                } else {
                    // Feedbacks where no train can be placed still go into the place submenu,
                    // marked with an English suffix. The submenu can therefore hold a mix of place
                    // and reason items.
                    JMenuItem cannotPlaceItem = new JMenuItem(fb.getName() + " - Cannot place train");
                    cannotPlaceItem.addActionListener(e ->
                        JOptionPane.showMessageDialog(component, actions.getCannotPlaceReason(fb),
                            Messages.get("context.cannotPlaceTrain"), JOptionPane.INFORMATION_MESSAGE));
                    placeMenu.add(cannotPlaceItem);
                }

                // Linked feedbacks on a placed track are left out of the delete submenu.
                if (!isPlacedTrack || !actions.isFeedbackLinked(fb)) {
                    JMenuItem deleteItem = new JMenuItem(fb.getName());
                    deleteItem.addActionListener(e -> actions.deleteFeedback(fb));
                    deleteMenu.add(deleteItem);
                }
            }
            // The properties submenu has one item per feedback, so it is added unconditionally.
            menu.add(propMenu);
            if (placeMenu.getItemCount() > 0) {
                menu.add(placeMenu);
            }
            // The delete submenu stays empty when every feedback is a linked one on a placed
            // track, and is then left out.
            if (deleteMenu.getItemCount() > 0) {
                menu.add(deleteMenu);
            }
        }
    }

    private void addAccessoryItems(JPopupMenu menu, LayoutElementRef ref) {
        // Adds properties, state-setting and deletion for accessories on the element. It uses flat
        // items for one accessory and submenus for several.
        List<AccessoryDefinition> accessories = actions.getAccessoriesAt(ref);
        // An empty accessory list adds neither items nor a separator.
        if (accessories.isEmpty()) return;
        menu.addSeparator();
        if (accessories.size() == 1) {
            AccessoryDefinition acc = accessories.get(0);
            // Track type and in-use status are read once here and drive which state items follow.
            TrackType ttype = actions.getAccessoryTrackType(acc);
            boolean inUse = actions.isAccessoryInUse(acc);
            JMenuItem propItem = new JMenuItem(Messages.get("context.accessoryProperties"));
            propItem.addActionListener(e -> actions.editAccessory(acc));
            menu.add(propItem);
            // Crossings never get state items; they keep properties and delete.
            boolean isCrossing = acc.getType() == AccessoryType.CROSSING;
            // Both branches end with a delete item, so delete is offered whether the accessory is
            // in use or a crossing.
            if (!inUse && !isCrossing) {
                // The three-way check uses the track type before the accessory type is tested. A
                // three-way track therefore gets left, straight and right items whatever its
                // accessory type.
                if (ttype == TrackType.THREE_WAY) {
                    JMenuItem leftItem = new JMenuItem(Messages.get("context.setTurnoutLeft"));
                    leftItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.LEFT));
                    menu.add(leftItem);
                    JMenuItem straightItem = new JMenuItem(Messages.get("context.setTurnoutStraight"));
                    straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                    menu.add(straightItem);
                    JMenuItem rightItem = new JMenuItem(Messages.get("context.setTurnoutRight"));
                    rightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.RIGHT));
                    menu.add(rightItem);
                } else if (acc.getType() == AccessoryType.TURNOUT) {
                    // Only the wording differs between double slips and turnouts; straight maps to
                    // STRAIGHT and bent to DIVERGING in both. Example: a DOUBLE_SLIP track yields
                    // the text "Set double slip straight".
                    String label = (ttype == TrackType.DOUBLE_SLIP) ? "double slip" : "turnout";
                    JMenuItem straightItem = new JMenuItem("Set " + label + " straight");
                    straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                    menu.add(straightItem);
                    JMenuItem bentItem = new JMenuItem("Set " + label + " bent");
                    bentItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.DIVERGING));
                    menu.add(bentItem);
                } else {
                    // Any other non-crossing accessory that is not in use gets a single toggle
                    // item instead of explicit states.
                    JMenuItem setItem = new JMenuItem(Messages.get("context.toggleAccessory"));
                    setItem.addActionListener(e -> actions.toggleAccessory(acc));
                    menu.add(setItem);
                }
                JMenuItem deleteItem = new JMenuItem(Messages.get("context.deleteAccessory"));
                deleteItem.addActionListener(e -> actions.deleteAccessory(acc));
                menu.add(deleteItem);
            } else {
                JMenuItem deleteItem = new JMenuItem(Messages.get("context.deleteAccessory"));
                deleteItem.addActionListener(e -> actions.deleteAccessory(acc));
                menu.add(deleteItem);
            }
        } else {
            // With several accessories, the state items are grouped under a set submenu, and
            // three-way and turnout entries nest one level deeper under the accessory name.
            JMenu propMenu = new JMenu(Messages.get("context.accessoryProperties"));
            JMenu setMenu = new JMenu(Messages.get("context.setAccessory"));
            JMenu deleteMenu = new JMenu(Messages.get("context.deleteAccessory"));
            for (AccessoryDefinition acc : accessories) {
                TrackType ttype = actions.getAccessoryTrackType(acc);
                boolean inUse = actions.isAccessoryInUse(acc);
                JMenuItem propItem = new JMenuItem(acc.getName());
                propItem.addActionListener(e -> actions.editAccessory(acc));
                propMenu.add(propItem);
                boolean isCrossing = acc.getType() == AccessoryType.CROSSING;
                // In-use and crossing accessories add nothing to the set submenu, so it can stay
                // empty and be left out.
                if (!inUse && !isCrossing) {
                    if (ttype == TrackType.THREE_WAY) {
                        JMenu accSubMenu = new JMenu(acc.getName());
                        // Inside the per-accessory submenu the shorter left, straight and right
                        // labels are used, since the accessory name is already the submenu title.
                        JMenuItem leftItem = new JMenuItem(Messages.get("context.left"));
                        leftItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.LEFT));
                        accSubMenu.add(leftItem);
                        JMenuItem straightItem = new JMenuItem(Messages.get("context.straight"));
                        straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                        accSubMenu.add(straightItem);
                        JMenuItem rightItem = new JMenuItem(Messages.get("context.right"));
                        rightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.RIGHT));
                        accSubMenu.add(rightItem);
                        setMenu.add(accSubMenu);
                    } else if (acc.getType() == AccessoryType.TURNOUT) {
                        // Same label choice as the single-accessory case, placed under a submenu
                        // named after the accessory.
                        String label = (ttype == TrackType.DOUBLE_SLIP) ? "double slip" : "turnout";
                        JMenu accSubMenu = new JMenu(acc.getName());
                        JMenuItem straightItem = new JMenuItem("Set " + label + " straight");
                        straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                        accSubMenu.add(straightItem);
                        JMenuItem bentItem = new JMenuItem("Set " + label + " bent");
                        bentItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.DIVERGING));
                        accSubMenu.add(bentItem);
                        setMenu.add(accSubMenu);
                    } else {
                        // A toggle accessory needs no submenu; its name alone is the item.
                        JMenuItem setItem = new JMenuItem(acc.getName());
                        setItem.addActionListener(e -> actions.toggleAccessory(acc));
                        setMenu.add(setItem);
                    }
                }
                // Every accessory gets a delete entry regardless of use or type, so the delete
                // submenu always has items on this path.
                JMenuItem deleteItem = new JMenuItem(acc.getName());
                deleteItem.addActionListener(e -> actions.deleteAccessory(acc));
                deleteMenu.add(deleteItem);
            }
            // The properties submenu has one item per accessory and is added unconditionally.
            menu.add(propMenu);
            if (setMenu.getItemCount() > 0) {
                menu.add(setMenu);
            }
            if (deleteMenu.getItemCount() > 0) {
                menu.add(deleteMenu);
            }
        }
    }

    /**
     * Adds block entries for the clicked element: properties, flip direction, train moves, train
     * removal, the stop and brake positions at clickPx, and block deletion, removal and splitting.
     */
    private void addBlockItems(JPopupMenu menu, LayoutElementRef ref, double clickPx) {
        // Read once per call and consulted in both the single-block and the multi-block path, so
        // both paths follow the same move-entry rules.
        int fallback = PlacedTrack.getFallbackValue();
        List<BlockDefinition> blocks = actions.getBlocksAt(ref);
        // An empty block list adds no separator and ignores clickPx.
        if (blocks.isEmpty()) return;
        menu.addSeparator();
        if (blocks.size() == 1) {
            // A single block gets flat items labelled with message texts, in a fixed order ending
            // with delete, remove track and split.
            BlockDefinition block = blocks.get(0);
            JMenuItem propItem = new JMenuItem(Messages.get("context.blockProperties"));
            propItem.addActionListener(e -> actions.editBlock(block));
            menu.add(propItem);

            // Flip Block Direction (always visible)
            JMenuItem flipItem = new JMenuItem(Messages.get("context.flipBlockDirection"));
            flipItem.addActionListener(e -> actions.flipBlockDirection(block));
            menu.add(flipItem);

            // Move entries; a fallback value of 0 stops after the first matching case
            moveItems:
            {
                // With fallback 0, exactly one outcome is shown. The global cannot-move item
                // appears if moving is blocked; otherwise simple and route move appear if the
                // block allows it; otherwise the block-specific reason item appears. Any other
                // fallback value lets the later checks run as well, so more than one outcome can
                // appear.
                if (!actions.canMoveTrain()) {
                    JMenuItem cannotItem = new JMenuItem(Messages.get("context.cannotMoveTrain"));
                    cannotItem.addActionListener(e ->
                            JOptionPane.showMessageDialog(component, actions.getCannotMoveTrainReason(), Messages.get("context.cannotMoveTrain"),
                                    JOptionPane.INFORMATION_MESSAGE));
                    menu.add(cannotItem);
                    if (fallback == 0) {
                        break moveItems;
                    }
                }
                // One check gates both the simple-move and the route-move items, so they appear
                // together or not at all.
                if (actions.canSimpleMove(block)) {
                    JMenuItem simpleMoveItem = new JMenuItem(Messages.get("context.simpleMove"));
                    simpleMoveItem.addActionListener(e -> actions.simpleMoveBlock(block));
                    menu.add(simpleMoveItem);

                    JMenuItem routeMoveItem = new JMenuItem(Messages.get("context.routeMove"));
                    routeMoveItem.addActionListener(e -> actions.routeMoveBlock(block));
                    menu.add(routeMoveItem);
                    if (fallback == 0) {
                        break moveItems;
                    }
                }
                // Reached when no earlier case breaks out of the labelled block. Its dialog asks
                // for the reason specific to this block.
                JMenuItem cannotReasonItem = new JMenuItem(Messages.get("context.cannotMoveTrain"));
                cannotReasonItem.addActionListener(e ->
                        JOptionPane.showMessageDialog(component, actions.getCannotMoveReason(block), Messages.get("context.cannotMoveTrain"),
                                JOptionPane.INFORMATION_MESSAGE));
                menu.add(cannotReasonItem);
            }
            // Reverse train is offered on this single-block path only.
            if (actions.canReverseTrain(block)) {
                JMenuItem reverseItem = new JMenuItem(Messages.get("context.reverseTrain"));
                reverseItem.addActionListener(e -> actions.reverseTrain(block));
                menu.add(reverseItem);
            }
            if (actions.canRemoveTrainFromBlock(block)) {
                JMenuItem removeTrainItem = new JMenuItem(Messages.get("context.removeTrainFromBlock"));
                removeTrainItem.addActionListener(e -> actions.removeTrainFromBlock(block));
                menu.add(removeTrainItem);
            }
            // Each stop or brake position has separate set and remove checks. A block can
            // therefore offer both setting a new position at the click and removing an existing
            // one.
            if (actions.canSetForwardStop(block, ref, clickPx)) {
                JMenuItem setFwdStopItem = new JMenuItem(Messages.get("context.setForwardStopPosition"));
                setFwdStopItem.addActionListener(e -> actions.setForwardStop(block, ref, clickPx));
                menu.add(setFwdStopItem);
            }
            if (actions.canRemoveForwardStop(block)) {
                JMenuItem removeFwdStopItem = new JMenuItem(Messages.get("context.removeForwardStopPosition"));
                removeFwdStopItem.addActionListener(e -> actions.removeForwardStop(block));
                menu.add(removeFwdStopItem);
            }
            if (actions.canSetForwardBrake(block, ref, clickPx)) {
                JMenuItem setFwdBrakeItem = new JMenuItem(Messages.get("context.setForwardBrakePosition"));
                setFwdBrakeItem.addActionListener(e -> actions.setForwardBrake(block, ref, clickPx));
                menu.add(setFwdBrakeItem);
            }
            if (actions.canRemoveForwardBrake(block)) {
                JMenuItem removeFwdBrakeItem = new JMenuItem(Messages.get("context.removeForwardBrakePosition"));
                removeFwdBrakeItem.addActionListener(e -> actions.removeForwardBrake(block));
                menu.add(removeFwdBrakeItem);
            }
            if (actions.canSetReverseStop(block, ref, clickPx)) {
                JMenuItem setRevStopItem = new JMenuItem(Messages.get("context.setReverseStopPosition"));
                setRevStopItem.addActionListener(e -> actions.setReverseStop(block, ref, clickPx));
                menu.add(setRevStopItem);
            }
            if (actions.canRemoveReverseStop(block)) {
                JMenuItem removeRevStopItem = new JMenuItem(Messages.get("context.removeReverseStopPosition"));
                removeRevStopItem.addActionListener(e -> actions.removeReverseStop(block));
                menu.add(removeRevStopItem);
            }
            if (actions.canSetReverseBrake(block, ref, clickPx)) {
                JMenuItem setRevBrakeItem = new JMenuItem(Messages.get("context.setReverseBrakePosition"));
                setRevBrakeItem.addActionListener(e -> actions.setReverseBrake(block, ref, clickPx));
                menu.add(setRevBrakeItem);
            }
            if (actions.canRemoveReverseBrake(block)) {
                JMenuItem removeRevBrakeItem = new JMenuItem(Messages.get("context.removeReverseBrakePosition"));
                removeRevBrakeItem.addActionListener(e -> actions.removeReverseBrake(block));
                menu.add(removeRevBrakeItem);
            }
            // Delete block is always offered for a single block. Removing this track and splitting
            // here depend on the element reference as well as the block.
            JMenuItem deleteItem = new JMenuItem(Messages.get("context.deleteBlock"));
            deleteItem.addActionListener(e -> actions.deleteBlock(block));
            menu.add(deleteItem);
            // The check gets the clicked element's reference, so the callback decides per track
            // whether it may leave the block.
            if (actions.canRemoveTrackFromBlock(block, ref)) {
                JMenuItem removeTrackItem = new JMenuItem(Messages.get("context.removeTrackFromBlock"));
                removeTrackItem.addActionListener(e -> actions.removeTrackFromBlock(block, ref));
                menu.add(removeTrackItem);
            }
            // Splitting is likewise evaluated at the clicked element's reference.
            if (actions.canSplitBlockAt(block, ref)) {
                JMenuItem splitItem = new JMenuItem(Messages.get("context.splitBlockHere"));
                splitItem.addActionListener(e -> actions.splitBlockAt(block, ref));
                menu.add(splitItem);
            }
        } else {
            // For several blocks, every action gets its own submenu, created up front and filled
            // per block with items labelled by block name.
            JMenu propMenu = new JMenu(Messages.get("context.blockProperties"));
            JMenu flipMenu = new JMenu(Messages.get("context.flipBlockDirection"));
            JMenu simpleMoveMenu = new JMenu(Messages.get("context.simpleMove"));
            JMenu routeMoveMenu = new JMenu(Messages.get("context.freeMove"));
            JMenu cannotMenu = new JMenu(Messages.get("context.cannotMoveTrain"));
            JMenu removeTrainMenu = new JMenu(Messages.get("context.removeTrainFromBlock"));
            JMenu deleteMenu = new JMenu(Messages.get("context.deleteBlock"));
            JMenu removeTrackMenu = new JMenu(Messages.get("context.removeTrackFromBlock"));
            JMenu splitMenu = new JMenu(Messages.get("context.splitBlockHere"));
            // These flags record whether the matching submenu received any item; the other
            // optional submenus are checked with getItemCount instead.
            boolean hasRemoveTrack = false;
            boolean hasSplit = false;
            boolean hasRemoveTrain = false;
            JMenu setFwdStopMenu = new JMenu(Messages.get("context.setForwardStopPosition"));
            JMenu removeFwdStopMenu = new JMenu(Messages.get("context.removeForwardStopPosition"));
            JMenu setFwdBrakeMenu = new JMenu(Messages.get("context.setForwardBrakePosition"));
            JMenu removeFwdBrakeMenu = new JMenu(Messages.get("context.removeForwardBrakePosition"));
            JMenu setRevStopMenu = new JMenu(Messages.get("context.setReverseStopPosition"));
            JMenu removeRevStopMenu = new JMenu(Messages.get("context.removeReverseStopPosition"));
            JMenu setRevBrakeMenu = new JMenu(Messages.get("context.setReverseBrakePosition"));
            JMenu removeRevBrakeMenu = new JMenu(Messages.get("context.removeReverseBrakePosition"));
            // Each block is evaluated with the same ref and clickPx, so stop and brake checks
            // compare every block against the one click position.
            for (BlockDefinition block : blocks) {
                JMenuItem propItem = new JMenuItem(block.getName());
                propItem.addActionListener(e -> actions.editBlock(block));
                propMenu.add(propItem);

                // Flip Block Direction (always visible)
                JMenuItem flipItem = new JMenuItem(block.getName());
                flipItem.addActionListener(e -> actions.flipBlockDirection(block));
                flipMenu.add(flipItem);

                // Same three-way decision as the single-block path, but the items land in shared
                // submenus labelled by block name.
                moveItems:
                {
                    if (!actions.canMoveTrain()) {
                        // A block blocked by the global move check is listed in the shared
                        // cannot-move submenu; its dialog shows the global reason.
                        JMenuItem cannotItem = new JMenuItem(block.getName());
                        cannotItem.addActionListener(e ->
                                JOptionPane.showMessageDialog(component, actions.getCannotMoveTrainReason(), Messages.get("context.cannotMoveTrain"),
                                        JOptionPane.INFORMATION_MESSAGE));
                        cannotMenu.add(cannotItem);
                        if (fallback == 0) {
                            break moveItems;
                        }
                    }
                    if (actions.canSimpleMove(block)) {
                        JMenuItem simpleItem = new JMenuItem(block.getName());
                        simpleItem.addActionListener(e -> actions.simpleMoveBlock(block));
                        simpleMoveMenu.add(simpleItem);

                        JMenuItem routeItem = new JMenuItem(block.getName());
                        routeItem.addActionListener(e -> actions.routeMoveBlock(block));
                        routeMoveMenu.add(routeItem);
                        if (fallback == 0) {
                            break moveItems;
                        }
                    }
                    JMenuItem cannotReasonItem = new JMenuItem(block.getName());
                    cannotReasonItem.addActionListener(e ->
                            JOptionPane.showMessageDialog(component, actions.getCannotMoveReason(block), Messages.get("context.cannotMoveTrain"),
                                    JOptionPane.INFORMATION_MESSAGE));
                    cannotMenu.add(cannotReasonItem);
                }
                // hasRemoveTrain is set together with the item, so removeTrainMenu is added
                // exactly when it has an entry.
                if (actions.canRemoveTrainFromBlock(block)) {
                    JMenuItem removeTrainItem = new JMenuItem(block.getName());
                    removeTrainItem.addActionListener(e -> actions.removeTrainFromBlock(block));
                    removeTrainMenu.add(removeTrainItem);
                    hasRemoveTrain = true;
                }
                if (actions.canSetForwardStop(block, ref, clickPx)) {
                    JMenuItem setFwdStopItem = new JMenuItem(block.getName());
                    setFwdStopItem.addActionListener(e -> actions.setForwardStop(block, ref, clickPx));
                    setFwdStopMenu.add(setFwdStopItem);
                }
                if (actions.canRemoveForwardStop(block)) {
                    JMenuItem removeFwdStopItem = new JMenuItem(block.getName());
                    removeFwdStopItem.addActionListener(e -> actions.removeForwardStop(block));
                    removeFwdStopMenu.add(removeFwdStopItem);
                }
                if (actions.canSetForwardBrake(block, ref, clickPx)) {
                    JMenuItem setFwdBrakeItem = new JMenuItem(block.getName());
                    setFwdBrakeItem.addActionListener(e -> actions.setForwardBrake(block, ref, clickPx));
                    setFwdBrakeMenu.add(setFwdBrakeItem);
                }
                if (actions.canRemoveForwardBrake(block)) {
                    JMenuItem removeFwdBrakeItem = new JMenuItem(block.getName());
                    removeFwdBrakeItem.addActionListener(e -> actions.removeForwardBrake(block));
                    removeFwdBrakeMenu.add(removeFwdBrakeItem);
                }
                if (actions.canSetReverseStop(block, ref, clickPx)) {
                    JMenuItem setRevStopItem = new JMenuItem(block.getName());
                    setRevStopItem.addActionListener(e -> actions.setReverseStop(block, ref, clickPx));
                    setRevStopMenu.add(setRevStopItem);
                }
                if (actions.canRemoveReverseStop(block)) {
                    JMenuItem removeRevStopItem = new JMenuItem(block.getName());
                    removeRevStopItem.addActionListener(e -> actions.removeReverseStop(block));
                    removeRevStopMenu.add(removeRevStopItem);
                }
                if (actions.canSetReverseBrake(block, ref, clickPx)) {
                    JMenuItem setRevBrakeItem = new JMenuItem(block.getName());
                    setRevBrakeItem.addActionListener(e -> actions.setReverseBrake(block, ref, clickPx));
                    setRevBrakeMenu.add(setRevBrakeItem);
                }
                if (actions.canRemoveReverseBrake(block)) {
                    JMenuItem removeRevBrakeItem = new JMenuItem(block.getName());
                    removeRevBrakeItem.addActionListener(e -> actions.removeReverseBrake(block));
                    removeRevBrakeMenu.add(removeRevBrakeItem);
                }
                // Every processed block gets a delete entry without any check.
                JMenuItem deleteItem = new JMenuItem(block.getName());
                deleteItem.addActionListener(e -> actions.deleteBlock(block));
                deleteMenu.add(deleteItem);
                if (actions.canRemoveTrackFromBlock(block, ref)) {
                    JMenuItem removeTrackItem = new JMenuItem(block.getName());
                    removeTrackItem.addActionListener(e -> actions.removeTrackFromBlock(block, ref));
                    removeTrackMenu.add(removeTrackItem);
                    hasRemoveTrack = true;
                }
                if (actions.canSplitBlockAt(block, ref)) {
                    JMenuItem splitItem = new JMenuItem(block.getName());
                    splitItem.addActionListener(e -> actions.splitBlockAt(block, ref));
                    splitMenu.add(splitItem);
                    hasSplit = true;
                }
                // When fallback is nonzero, the loop stops after the first block, so the submenus
                // hold only that block's entries. With 0, every block is listed.
                if (fallback != 0) {
                    break;
                }
            }
            // The properties, flip and delete submenus get one entry per processed block, so they
            // are added unconditionally.
            menu.add(propMenu);
            menu.add(flipMenu);
            if (simpleMoveMenu.getItemCount() > 0) {
                menu.add(simpleMoveMenu);
            }
            if (routeMoveMenu.getItemCount() > 0) {
                menu.add(routeMoveMenu);
            }
            // One shared cannot-move submenu gathers both the global and the per-block reason
            // items. Their dialogs differ only in which reason method they call.
            if (cannotMenu.getItemCount() > 0) {
                menu.add(cannotMenu);
            }
            // Optional submenus are added in the same relative order as the single-block items,
            // and each one only when it is non-empty.
            if (hasRemoveTrain) {
                menu.add(removeTrainMenu);
            }
            if (setFwdStopMenu.getItemCount() > 0) {
                menu.add(setFwdStopMenu);
            }
            if (removeFwdStopMenu.getItemCount() > 0) {
                menu.add(removeFwdStopMenu);
            }
            if (setFwdBrakeMenu.getItemCount() > 0) {
                menu.add(setFwdBrakeMenu);
            }
            if (removeFwdBrakeMenu.getItemCount() > 0) {
                menu.add(removeFwdBrakeMenu);
            }
            if (setRevStopMenu.getItemCount() > 0) {
                menu.add(setRevStopMenu);
            }
            if (removeRevStopMenu.getItemCount() > 0) {
                menu.add(removeRevStopMenu);
            }
            if (setRevBrakeMenu.getItemCount() > 0) {
                menu.add(setRevBrakeMenu);
            }
            if (removeRevBrakeMenu.getItemCount() > 0) {
                menu.add(removeRevBrakeMenu);
            }
            // Delete, remove track and split come last, matching the single-block layout.
            menu.add(deleteMenu);
            if (hasRemoveTrack) {
                menu.add(removeTrackMenu);
            }
            // Split here appears only when at least one block can be split at the clicked element.
            if (hasSplit) {
                menu.add(splitMenu);
            }
        }
    }
}
