package app.canvas;

import a.a.d.CommandStation;
import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.Locomotive;
import a.a.l.ProjectQueuedTrainMove;
import a.a.l.RouteDefinition;
import app.calibration.CalibrationManager;
import app.calibration.DrivingLog;
import app.calibration.StationBlocks;
import app.i18n.Messages;
import app.vehicle.Vehicle;

import java.awt.GridLayout;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Automatic driving: simple moves, route moves and the project's queued moves, one {@link Run}
 * per driving train. Everything runs on the Swing thread: the user's actions, the occupancy the
 * feedback tracker reports ({@link #occupancyChanged}) and a timer ({@link #tick}).
 *
 * <p>A move reserves its blocks, sets the turnouts between them, sets the locomotive's direction
 * (forward when the train leaves its block on the side it faces) and its speed, and follows the
 * feedbacks of the blocks ahead. Each feedback reached fixes where the train's front is; from there
 * the brake and stop positions of the destination are timed with the calibrated speed. At the brake
 * position the train slows to the brake step, at the stop position it stops and is placed in the
 * destination. A destination without a stop position stops the train when its first feedback
 * reports. Blocks behind the train are freed once their feedbacks are free.</p>
 *
 * <p>Speeds are steps in km/h at scale (the calibration's 50, 70, 90, 110); the station gets
 * step × 1000 / the locomotive's tachomax (CS3 speed 0..1000, direction 1 forward, 2 backward).
 * A move that ends in its final station and is recycled waits there for the dwell time and then
 * drives back to where it started, until a stop of the cycle is requested.</p>
 */
final class TrainMoves {

    /** The speed steps the calibration counts. */
    static final int[] STEPS = { 50, 70, 90, 110 };
    /**
     * Used by simple moves, by queued moves with no speed above 0, and as the dialog's preselected
     * step.
     */
    static final int DEFAULT_STEP = 70;
    /** The step driven from the brake position to the stop position. */
    static final int BRAKE_STEP = 50;
    /** km/h at the station's full speed when the locomotive has no tachomax. */
    static final int DEFAULT_TACHOMAX = 200;
    static final int DEFAULT_DWELL_SECONDS = 30;

    /**
     * RUNNING lasts until the brake deadline and BRAKING until the stop deadline. WAITING is the
     * dwell between cycles, when no command goes to the locomotive.
     */
    enum State { RUNNING, BRAKING, WAITING }

    /** One driving (or, between two cycles, waiting) train. */
    static final class Run {
        Vehicle train;
        Locomotive loco;
        /** The whole move: source, final destination, step and recycling (WAITING: the next cycle). */
        ProjectQueuedTrainMove move;
        /**
         * A new id for each Run, so each cycle's calibration samples are grouped apart.
         */
        final String moveId = UUID.randomUUID().toString();
        /**
         * True means direction 2 (backward) at the station.
         */
        boolean backward;
        int step;
        double mmPerS;
        int brakeStep;
        /**
         * When the brake step has no calibrated speed, braking keeps the driving step and speed.
         */
        double brakeMmPerS;
        /**
         * blocks[0] is the source, and legs[i - 1] leads into blocks[i], so legs.size() ==
         * blocks.size() - 1.
         */
        List<BlockDefinition> blocks = new ArrayList<>();
        List<BlockPaths.Leg> legs = new ArrayList<>();
        /** Feedback guid to {block index, distance from leaving the source to where the front reaches it}. */
        final Map<String, double[]> triggers = new LinkedHashMap<>();
        /**
         * Both are NaN when the destination has no stop position in the direction of entry.
         * Otherwise brakeAt ≤ stopAt.
         */
        double brakeAt = Double.NaN;
        double stopAt = Double.NaN;
        BlockPosition stopPosition;
        /**
         * A feedback moves the front forward only once per run.
         */
        final Set<String> reached = new HashSet<>();
        final Set<String> reserved = new LinkedHashSet<>();
        /**
         * Track guids of legs not yet released. Other moves may not use them.
         */
        final Set<String> tracks = new HashSet<>();
        /**
         * Index into blocks of the block the front last reached. It is 0 until the first feedback
         * ahead reports.
         */
        int head;
        State state = State.RUNNING;
        int speed;
        /**
         * A time on clock. Long.MAX_VALUE means nothing is timed.
         */
        long deadline = Long.MAX_VALUE;
        /**
         * Distance at the last feedback reached, NaN before the first. It is negative when the
         * sample starts at the train's place in the source block.
         */
        double lastFix = Double.NaN;
        boolean stopRequested;
        /**
         * The last reason logged, so the same reason is not logged again on every retry.
         */
        String waitReason;
    }

    private final CanvasPanel canvas;
    private final TrainPlacement placement;
    private final Supplier<CommandStation> station;
    private final Supplier<CalibrationManager> calibration;
    /** Run when a train was placed elsewhere, or routes or the queue changed (marks the project changed). */
    private final Runnable changed;
    private final Map<String, Run> runs = new LinkedHashMap<>();
    /**
     * The last report, kept to find the feedbacks that became occupied.
     */
    private Set<String> occupied = Set.of();
    /** The time in ms the timing is measured in (tests set their own). */
    LongSupplier clock = System::currentTimeMillis;
    /**
     * A Swing timer, so tick() runs on the Swing thread like everything else. start() starts it,
     * and tick() stops it when no run is left.
     */
    private final Timer timer = new Timer(50, e -> tick());

    TrainMoves(CanvasPanel canvas, Supplier<CommandStation> station, Supplier<CalibrationManager> calibration, Runnable changed) {
        this.canvas = canvas;
        this.placement = new TrainPlacement(canvas);
        this.station = station;
        this.calibration = calibration;
        this.changed = changed;
    }

    // ---------------------------------------------------------------- starting

    /** Why no move may start with the train in the block (none there, moving, layout, station, locomotive); null if one may. */
    String trainReason(BlockDefinition block) {
        Vehicle train = placement.trainIn(block);
        if (train == null) {
            return "No train in block '" + block.getName() + "'.";
        }
        if (runs.containsKey(train.getGuid())) {
            return "Train '" + train.getName() + "' is already moving.";
        }
        if (!canvas.canMoveTrain()) {
            return canvas.getCannotMoveTrainReason();
        }
        if (station.get() == null) {
            return "No command station is connected.";
        }
        if (locomotive(train) == null) {
            return "Train '" + train.getName() + "' has no locomotive of the project.";
        }
        return null;
    }

    /** The simple move of the block's train to the next block in its direction, the turnouts as they stand; null when started (or, dryRun, possible). */
    String simpleMove(BlockDefinition block, boolean dryRun) {
        String reason = trainReason(block);
        if (reason != null) {
            return reason;
        }
        Vehicle train = placement.trainIn(block);
        BlockPaths paths = new BlockPaths(canvas);
        // Only the first leg is used, which leads to the next block.
        List<BlockPaths.Leg> legs = paths.legsFrom(block, !TrainPlacement.isReversed(train), true);
        if (legs.isEmpty()) {
            return "No block follows block '" + block.getName() + "' in the direction of train '" + train.getName() + "'.";
        }
        return start(train, paths, legs.subList(0, 1), move(train, block, legs.get(0).to(), DEFAULT_STEP, false, legs.get(0).leaveAtEnd()), dryRun);
    }

    /** A route move of the train along the blocks (the first is its block); null when started. */
    String routeMove(Vehicle train, List<BlockDefinition> blocks, int step, boolean recycle) {
        String reason = trainReason(blocks.get(0));
        if (reason != null) {
            return reason;
        }
        BlockPaths paths = new BlockPaths(canvas);
        List<BlockPaths.Leg> legs = paths.along(blocks, null);
        // paths.along stops at the first block it cannot reach, so legs.size() is the index of the
        // block where it stopped. For example, with blocks A, B, C and only the leg A→B, the
        // message names B to C.
        if (legs.size() < blocks.size() - 1) {
            return "No track leads from block '" + blocks.get(legs.size()).getName() + "' to block '" + blocks.get(legs.size() + 1).getName() + "'.";
        }
        return start(train, paths, legs, move(train, blocks.get(0), blocks.get(blocks.size() - 1), step, recycle, legs.get(0).leaveAtEnd()), false);
    }

    /** Starts a queued (or next-cycle) move: by a route of the project from its source to its final destination, else the shortest chain of blocks. */
    String startMove(ProjectQueuedTrainMove move) {
        Vehicle train = train(move.getTrainGuid());
        BlockDefinition source = canvas.findBlock(move.getSourceBlockGuid());
        BlockDefinition target = canvas.findBlock(move.getFinalDestinationBlockGuid());
        if (train == null || source == null || target == null) {
            return "The queued move names a train or block that is not in the project.";
        }
        if (!source.getGuid().equals(train.getBlockId())) {
            return "Train '" + train.getName() + "' is not in block '" + source.getName() + "'.";
        }
        String reason = trainReason(source);
        if (reason != null) {
            return reason;
        }
        // "END" means TRUE and "START" means FALSE. Any other value, including null (as in
        // next-cycle moves), means either side.
        Boolean side = "END".equals(move.getSourceExitSide()) ? Boolean.TRUE : "START".equals(move.getSourceExitSide()) ? Boolean.FALSE : null;
        BlockPaths paths = new BlockPaths(canvas);
        List<BlockDefinition> blocks = chain(paths, source, target, side);
        List<BlockPaths.Leg> legs = blocks == null ? List.of() : paths.along(blocks, side);
        if (blocks == null || legs.size() < blocks.size() - 1) {
            return "No way leads from block '" + source.getName() + "' to block '" + target.getName() + "'.";
        }
        return start(train, paths, legs, move, false);
    }

    /** The blocks from source to target: a route of the project from the source (followed by its continuations), else the shortest chain. */
    private List<BlockDefinition> chain(BlockPaths paths, BlockDefinition source, BlockDefinition target, Boolean side) {
        // The first project route from the source that has the target at index 1 or later is used,
        // but only when every guid up to the target resolves to a block. Otherwise the shortest
        // reachable chain is used, or null when the target cannot be reached.
        for (RouteDefinition route : canvas.getProject().getRouteDefinitions()) {
            if (source.getGuid().equals(route.getFromBlockGuid())) {
                List<String> guids = followed(route);
                int end = guids.indexOf(target.getGuid());
                List<BlockDefinition> blocks = end < 1 ? List.of()
                        : StationBlocks.resolveBlocks(guids.subList(0, end + 1), canvas.getProject().getBlockDefinitions());
                if (end >= 1 && blocks.size() == end + 1) {
                    return blocks;
                }
            }
        }
        return paths.reachable(source, side).get(target.getGuid());
    }

    /** The route's blocks followed by those of its continuation routes. */
    List<String> followed(RouteDefinition route) {
        List<String> guids = new ArrayList<>(BlockPaths.blockGuids(route));
        Set<String> seen = new HashSet<>();
        RouteDefinition r = route;
        // The seen set ends the loop when continuations come back to a route already followed. A
        // continuation guid that no route has also ends it.
        while (r.getContinuationRouteGuid() != null && seen.add(r.getGuid())) {
            String next = r.getContinuationRouteGuid();
            r = canvas.getProject().getRouteDefinitions().stream().filter(x -> next.equals(x.getGuid())).findFirst().orElse(null);
            if (r == null) {
                break;
            }
            List<String> more = BlockPaths.blockGuids(r);
            // A shared joint block is not repeated. For example, A, B, C followed by C, D gives A,
            // B, C, D.
            guids.addAll(more.isEmpty() || guids.isEmpty() || !more.get(0).equals(guids.get(guids.size() - 1)) ? more : more.subList(1, more.size()));
        }
        return guids;
    }

    private static ProjectQueuedTrainMove move(Vehicle train, BlockDefinition source, BlockDefinition target, int step, boolean recycle, boolean leaveAtEnd) {
        ProjectQueuedTrainMove move = new ProjectQueuedTrainMove();
        move.setTrainGuid(train.getGuid());
        move.setSourceBlockGuid(source.getGuid());
        move.setFinalDestinationBlockGuid(target.getGuid());
        move.setSourceExitSide(leaveAtEnd ? "END" : "START");
        move.setSelectedSpeed(step);
        move.setRecycleAtFinalStation(recycle);
        return move;
    }

    /** Checks the way and the speeds; unless dryRun, reserves, sets the turnouts and sets the train going. */
    private String start(Vehicle train, BlockPaths paths, List<BlockPaths.Leg> legs, ProjectQueuedTrainMove move, boolean dryRun) {
        List<BlockDefinition> blocks = new ArrayList<>();
        blocks.add(legs.get(0).from());
        // The way is the first leg's from block, followed by each leg's to block.
        legs.forEach(leg -> blocks.add(leg.to()));
        String reason = wayReason(train, blocks, legs);
        if (reason != null) {
            return reason;
        }
        // Backward when the side it leaves by is not the side it faces: leaving at the end while
        // reversed, or at the start while not.
        boolean backward = legs.get(0).leaveAtEnd() == TrainPlacement.isReversed(train);
        // The step is capped by the lowest maximum speed of any block on the way, the source
        // included. For example, 90 with a block maximum of 60 drives at 60, which then needs a
        // speed known at 60.
        int step = move.getSelectedSpeed() > 0 ? move.getSelectedSpeed() : DEFAULT_STEP;
        for (BlockDefinition block : blocks) {
            if (block.getMaximumSpeed() != null && block.getMaximumSpeed() > 0) {
                step = Math.min(step, block.getMaximumSpeed());
            }
        }
        Double mmPerS = speed(train, step, backward);
        // Checked before the dry-run return, so a dry run reports a missing speed too.
        if (mmPerS == null || mmPerS <= 0.0) {
            return "Train '" + train.getName() + "' has no calibrated speed at step " + step + ".";
        }
        if (dryRun) {
            return null;
        }
        Run run = new Run();
        run.train = train;
        run.loco = locomotive(train);
        run.move = move;
        run.backward = backward;
        run.step = step;
        run.mmPerS = mmPerS;
        Double brake = speed(train, Math.min(step, BRAKE_STEP), backward);
        run.brakeStep = brake == null || brake <= 0.0 ? step : Math.min(step, BRAKE_STEP);
        run.brakeMmPerS = brake == null || brake <= 0.0 ? mmPerS : brake;
        run.legs = new ArrayList<>(legs);
        run.blocks = blocks;
        aim(run, paths, blocks.size() - 1);
        // The run is registered before publish() so its reservations show at once.
        runs.put(train.getGuid(), run);
        publish();
        log("MOVE", "train=" + train.getName() + "  from=" + blocks.get(0).getName() + "  to=" + blocks.get(blocks.size() - 1).getName()
                + "  via=" + names(blocks) + "  step=" + step + "  dir=" + direction(run) + (move.isRecycleAtFinalStation() ? "  recycle" : ""));
        // The turnouts are set, then the direction, then the speed, so the locomotive starts off
        // in the new direction.
        for (BlockPaths.Leg leg : legs) {
            for (BlockPaths.Switch sw : leg.switches()) {
                canvas.setAccessoryState(sw.accessory(), sw.state());
                log("TURNOUT", "train=" + train.getName() + "  " + sw.accessory().getName() + "=" + sw.state());
            }
        }
        CommandStation cs = station.get();
        if (cs != null) {
            cs.setLocomotiveDirection(run.loco, backward ? 2 : 1);
        }
        observe(run, 0);
        measureFromHere(run, paths);
        drive(run, step);
        timer.start();
        return null;
    }

    /** Why the way along the blocks is not free: a block holds another train, is reserved or occupied, or a track between is in use. */
    private String wayReason(Vehicle train, List<BlockDefinition> blocks, List<BlockPaths.Leg> legs) {
        // The source is skipped because it holds this train.
        for (BlockDefinition block : blocks.subList(1, blocks.size())) {
            Vehicle other = placement.trainIn(block);
            Run holder = runs.values().stream().filter(r -> r.reserved.contains(block.getGuid())).findFirst().orElse(null);
            if (other != null && other != train) {
                return "Block '" + block.getName() + "' holds train '" + other.getName() + "'.";
            }
            if (holder != null) {
                return "Block '" + block.getName() + "' is reserved for train '" + holder.train.getName() + "'.";
            }
            if (canvas.getFeedbackTracker().isBlockOccupied(block.getGuid())) {
                return "Block '" + block.getName() + "' is occupied.";
            }
        }
        // Two ways may share blocks' approach tracks, so a track still held by another run blocks
        // the way.
        for (BlockPaths.Leg leg : legs) {
            for (Run run : runs.values()) {
                if (leg.trackGuids().stream().anyMatch(run.tracks::contains)) {
                    return "The way to block '" + leg.to().getName() + "' is in use by train '" + run.train.getName() + "'.";
                }
            }
        }
        return null;
    }

    /**
     * Makes the block at index last the run's destination: drops the blocks after it, and works out
     * where each feedback ahead is reached and where to brake and stop, as distances from leaving the source.
     */
    private void aim(Run run, BlockPaths paths, int last) {
        // Everything is recomputed for the shortened way. reserved is refilled with every block up
        // to last.
        run.blocks = new ArrayList<>(run.blocks.subList(0, last + 1));
        run.legs = new ArrayList<>(run.legs.subList(0, last));
        run.triggers.clear();
        run.reserved.clear();
        run.tracks.clear();
        run.blocks.forEach(b -> run.reserved.add(b.getGuid()));
        run.legs.forEach(leg -> run.tracks.addAll(leg.trackGuids()));
        double s = 0.0;
        // s is the distance from leaving the source to the start of block i. It adds each leg's
        // gap, then the block's length.
        for (int i = 1; i <= last; i++) {
            BlockPaths.Leg leg = run.legs.get(i - 1);
            BlockDefinition block = run.blocks.get(i);
            boolean forward = leg.enterAtStart();
            double length = paths.length(block);
            s += leg.gapMm();
            for (String guid : block.getFeedbackGuids()) {
                FeedbackDefinition def = FeedbackActions.feedback(canvas.getProject(), guid);
                double[] span = def == null ? new double[] { Double.NaN, Double.NaN } : paths.feedbackSpan(block, def);
                // The front reaches the near end of the feedback span. For example, with a gap of
                // 120, a block length of 800 and a span of [100, 300], entering at the start
                // triggers at 220 and entering at the end triggers at 120 + 800 - 300 = 620. An
                // unknown feedback triggers on entering the block.
                double along = Double.isNaN(span[0]) ? 0.0 : forward ? span[0] : length - span[1];
                run.triggers.put(guid, new double[] { i, s + along });
            }
            if (i == last) {
                BlockPosition stop = forward ? block.getForwardStopPosition() : block.getReverseStopPosition();
                BlockPosition brake = forward ? block.getForwardBrakePosition() : block.getReverseBrakePosition();
                run.stopPosition = stop;
                run.stopAt = stop == null ? Double.NaN : s + along(paths, block, stop, forward, length);
                // Without a brake position, braking starts at the stop position. A brake position
                // past the stop is moved to the stop. Math.min with a NaN stopAt gives NaN, so
                // both are NaN.
                run.brakeAt = brake == null ? run.stopAt : Math.min(run.stopAt, s + along(paths, block, brake, forward, length));
            }
            s += length;
        }
    }

    /**
     * The position's distance from the block's start, mirrored when the block is driven from its
     * end. For example, a length of 800 and 650 from the start give 150.
     */
    private static double along(BlockPaths paths, BlockDefinition block, BlockPosition position, boolean forward, double length) {
        double fromStart = paths.fromStart(block, position);
        return forward ? fromStart : length - fromStart;
    }

    // ---------------------------------------------------------------- progress

    /** The feedbacks now occupied (the tracker's report): the newly occupied ones move the trains on. */
    void occupancyChanged(Set<String> occupiedFeedbackGuids) {
        Set<String> added = new LinkedHashSet<>(occupiedFeedbackGuids);
        added.removeAll(occupied);
        // occupied is updated even when no run exists, so a feedback occupied before a move starts
        // never counts as reached.
        occupied = Set.copyOf(occupiedFeedbackGuids);
        if (runs.isEmpty()) {
            return;
        }
        for (String guid : added) {
            // A feedback can end or clear the runs (arrival, emergency stop). Once none are left,
            // the remaining feedbacks are ignored.
            if (!runs.isEmpty()) {
                reached(guid);
            }
        }
        releaseBehind();
        publish();
    }

    private void reached(String feedbackGuid) {
        // A copy, because arriving removes the run. The first run that takes the feedback consumes
        // it. Feedbacks of blocks behind its front, and waiting runs, are passed over.
        for (Run run : new ArrayList<>(runs.values())) {
            double[] trigger = run.triggers.get(feedbackGuid);
            if (run.state != State.WAITING && trigger != null && !run.reached.contains(feedbackGuid) && trigger[0] >= run.head) {
                fix(run, feedbackGuid, trigger);
                return;
            }
        }
        FeedbackDefinition def = FeedbackActions.feedback(canvas.getProject(), feedbackGuid);
        // An unknown feedback, or one excluded from emergency stops, never stops the layout.
        if (!expected(feedbackGuid) && def != null && !def.isExcludeFromEmergencyStop()) {
            emergencyStop("unexpected occupancy  feedback=" + def.getName());
        }
    }

    /** On the way of a driving train or in a block that holds a train. */
    private boolean expected(String feedbackGuid) {
        FeedbackDefinition def = FeedbackActions.feedback(canvas.getProject(), feedbackGuid);
        for (Run run : runs.values()) {
            // This counts every block of a run's way, released ones and a waiting run's block
            // included, and feedbacks lying on a run's unreleased tracks.
            if (run.blocks.stream().anyMatch(b -> b.getFeedbackGuids().contains(feedbackGuid))
                    || (def != null && def.getElements().stream().anyMatch(ref -> run.tracks.contains(ref.getElementGuid())))) {
                return true;
            }
        }
        return canvas.getProject().getTrains().stream().map(t -> t.hasBlockId() ? canvas.findBlock(t.getBlockId()) : null)
                .anyMatch(b -> b != null && b.getFeedbackGuids().contains(feedbackGuid));
    }

    /** The train's front has reached the feedback: measure, and time the brake and stop from here. */
    private void fix(Run run, String feedbackGuid, double[] trigger) {
        long now = clock.getAsLong();
        double s = trigger[1];
        run.reached.add(feedbackGuid);
        run.head = (int) trigger[0];
        CalibrationManager cm = calibration.get();
        if (cm != null) {
            // The sample is the distance since the previous feedback, or 0 when there was none.
            // For example, lastFix = -150 and a trigger at 220 give 370 mm.
            cm.recordMeasurement(run.train, run.moveId, feedbackGuid, Double.isNaN(run.lastFix) ? 0.0 : s - run.lastFix);
        }
        run.lastFix = s;
        log("FEEDBACK", "train=" + run.train.getName() + "  reached=" + FeedbackActions.feedback(canvas.getProject(), feedbackGuid).getName()
                + "  block=" + run.blocks.get(run.head).getName() + String.format(Locale.US, "  at=%.0f mm", s));
        // A destination without a stop position stops at the first of its feedbacks that reports.
        // Before that block, no deadline is set.
        if (run.head == run.blocks.size() - 1 && Double.isNaN(run.stopAt)) {
            arrive(run);
        } else if (!Double.isNaN(run.stopAt)) {
            // Each feedback restarts the timing from the front's known place: to the brake
            // position at driving speed, or to the stop at brake speed. For example, brakeAt 1500,
            // s = 1000 and 250 mm/s give 2000 ms. A position already passed gives 0, so the next
            // tick acts.
            run.deadline = now + (run.state == State.RUNNING ? millis(run.brakeAt - s, run.mmPerS) : millis(run.stopAt - s, run.brakeMmPerS));
        }
    }

    /** The calibration sample that the first feedback ahead ends starts where the train stands (its source block's feedback). */
    private void measureFromHere(Run run, BlockPaths paths) {
        CalibrationManager cm = calibration.get();
        BlockDefinition source = run.blocks.get(0);
        if (cm == null || source.getFeedbackGuids().isEmpty() || !run.train.isComplete()) {
            return;
        }
        BlockPosition here = new BlockPosition(
                new LayoutElementRef(LayoutElementType.valueOf(run.train.getElementType()), run.train.getElementGuid()), run.train.getOffset());
        // measured from the side it leaves by: along as if travelling the other way
        double toExit = along(paths, source, here, !run.legs.get(0).leaveAtEnd(), paths.length(source));
        if (!Double.isNaN(toExit)) {
            cm.recordMeasurement(run.train, run.moveId, source.getFeedbackGuids().get(0), 0.0);
            run.lastFix = -toExit;
        }
    }

    private static long millis(double mm, double mmPerS) {
        // Negative distances count as 0. For example, 500 mm at 250 mm/s gives 2000 ms. start()
        // only creates runs whose speeds are above 0.
        return Math.round(Math.max(0.0, mm) / mmPerS * 1000.0);
    }

    /** The timer: brake, stop and the next cycle when their time has come. */
    void tick() {
        long now = clock.getAsLong();
        for (Run run : new ArrayList<>(runs.values())) {
            if (now < run.deadline) {
                continue;
            }
            switch (run.state) {
                case RUNNING -> {
                    run.state = State.BRAKING;
                    // Braking runs from the brake position, or from the last feedback if the front
                    // was already past it, to the stop. For example, stop 1800, brake 1500, last
                    // 1000 and 100 mm/s give 3000 ms.
                    run.deadline = now + millis(run.stopAt - Math.max(run.brakeAt, run.lastFix), run.brakeMmPerS);
                    log("BRAKE", "train=" + run.train.getName() + "  step=" + run.brakeStep);
                    // Braking only slows the train and never speeds it up.
                    if (run.brakeStep < run.speed) {
                        drive(run, run.brakeStep);
                    }
                }
                case BRAKING -> arrive(run);
                case WAITING -> nextCycle(run);
            }
        }
        // A waiting run that failed to start stays in runs, so the timer keeps retrying.
        if (runs.isEmpty()) {
            timer.stop();
        }
    }

    /** Frees the blocks behind each train's front that report free, and the tracks before them. */
    private void releaseBehind() {
        for (Run run : runs.values()) {
            // Only blocks behind the front are freed, and never while waiting. The leg into block
            // i is freed with block i, and the source has no leg.
            for (int i = 0; i < run.head && run.state != State.WAITING; i++) {
                BlockDefinition block = run.blocks.get(i);
                if (run.reserved.contains(block.getGuid()) && !canvas.getFeedbackTracker().isBlockOccupied(block.getGuid())) {
                    run.reserved.remove(block.getGuid());
                    if (i > 0) {
                        run.tracks.removeAll(run.legs.get(i - 1).trackGuids());
                    }
                }
            }
        }
    }

    /** Stops the train at its destination and places it there; a recycled move then waits for its next cycle. */
    private void arrive(Run run) {
        // The train is stopped before it is placed. The run is removed before a waiting run may
        // take its place.
        drive(run, 0);
        int last = run.blocks.size() - 1;
        BlockDefinition destination = run.blocks.get(last);
        placement.place(run.train, destination, run.stopPosition, facesEnd(run, last));
        runs.remove(run.train.getGuid());
        log("ARRIVED", "train=" + run.train.getName() + "  block=" + destination.getName());
        ProjectQueuedTrainMove move = run.move;
        // A run recycles only at its final destination, only in a station block, and only when no
        // stop was requested. The next cycle drives back to the original source at the selected
        // step, not the capped one, leaving by either side.
        if (move.isRecycleAtFinalStation() && !run.stopRequested && destination.getGuid().equals(move.getFinalDestinationBlockGuid())
                && StationBlocks.isStation(destination)) {
            Run wait = new Run();
            wait.train = run.train;
            wait.loco = run.loco;
            wait.state = State.WAITING;
            wait.move = move(run.train, destination, canvas.findBlock(move.getSourceBlockGuid()), move.getSelectedSpeed(), true, true);
            wait.move.setSourceExitSide(null);
            wait.blocks = List.of(destination);
            wait.reserved.add(destination.getGuid());
            Integer dwell = destination.getStationDwellSeconds();
            wait.deadline = clock.getAsLong() + 1000L * (dwell == null ? DEFAULT_DWELL_SECONDS : dwell);
            runs.put(run.train.getGuid(), wait);
            log("WAIT", "train=" + run.train.getName() + "  block=" + destination.getName() + "  seconds=" + (dwell == null ? DEFAULT_DWELL_SECONDS : dwell));
        }
        publish();
        changed.run();
    }

    private void nextCycle(Run wait) {
        // The run is removed first so its own reservation and entry don't block startMove(). On
        // failure it goes back and retries every second. On success start() has put a new run in
        // its place.
        runs.remove(wait.train.getGuid());
        String reason = startMove(wait.move);
        if (reason != null) {
            runs.put(wait.train.getGuid(), wait);
            wait.deadline = clock.getAsLong() + 1000L;
            if (!reason.equals(wait.waitReason)) {
                log("WAIT", "train=" + wait.train.getName() + "  " + reason);
            }
            wait.waitReason = reason;
        }
        publish();
    }

    // ---------------------------------------------------------------- the monitor's controls

    /** A driving train goes no further than its destination; a waiting one ends; a queued move is no longer recycled. */
    void requestStopCycle(String trainGuid) {
        // A driving train ends at its destination without recycling. A waiting one ends now and
        // its block is freed. Without a run, the train's queued moves stop recycling.
        Run run = runs.get(trainGuid);
        if (run != null) {
            run.stopRequested = true;
            if (run.state == State.WAITING) {
                runs.remove(trainGuid);
                publish();
            }
            log("STOP", "train=" + run.train.getName() + "  at the end of the cycle");
            return;
        }
        canvas.getProject().getQueuedTrainMoves().stream().filter(m -> trainGuid.equals(m.getTrainGuid()))
                .forEach(m -> m.setRecycleAtFinalStation(false));
        changed.run();
    }

    /** Stops the train at once and places it in the block its front last reached; a queued move is dropped. */
    void abort(String trainGuid) {
        Run run = runs.remove(trainGuid);
        if (run == null) {
            if (canvas.getProject().getQueuedTrainMoves().removeIf(m -> trainGuid.equals(m.getTrainGuid()))) {
                changed.run();
            }
            return;
        }
        CommandStation cs = station.get();
        // Waiting trains are standing, so no command goes to them.
        if (cs != null && run.state != State.WAITING) {
            cs.stopLocomotive(run.loco);
            observe(run, 0);
        }
        settle(run);
        publish();
        log("ABORT", "train=" + run.train.getName() + "  block=" + run.blocks.get(run.head).getName());
    }

    void stopAll() {
        // Keys are copied because the calls remove runs.
        new ArrayList<>(runs.keySet()).forEach(this::requestStopCycle);
    }

    void abortAll() {
        new ArrayList<>(runs.keySet()).forEach(this::abort);
    }

    /**
     * Queues every train's move: a driving train stops at the next block it reaches and the rest of its
     * move (or, at its final station, the next cycle) goes into the project's queue; a waiting train's
     * next cycle goes there at once.
     */
    void queueAll() {
        BlockPaths paths = null;
        for (Run run : new ArrayList<>(runs.values())) {
            ProjectQueuedTrainMove rest = run.move;
            if (run.state == State.WAITING) {
                runs.remove(run.train.getGuid());
            } else {
                // The run is cut at the block after its front, or at its destination if that is
                // nearer. For example, head 1 of blocks 0..4 gives last 2. The deadline is cleared
                // so the next feedback times the new stop.
                int last = Math.min(run.blocks.size() - 1, run.head + 1);
                if (last < run.blocks.size() - 1) {
                    paths = paths == null ? new BlockPaths(canvas) : paths;
                    aim(run, paths, last);
                    run.deadline = Long.MAX_VALUE;
                }
                run.stopRequested = true;
                BlockDefinition end = run.blocks.get(last);
                BlockDefinition source = canvas.findBlock(rest.getSourceBlockGuid());
                BlockDefinition target = canvas.findBlock(rest.getFinalDestinationBlockGuid());
                boolean atFinal = end.getGuid().equals(rest.getFinalDestinationBlockGuid());
                // The train arrives at its final block without a valid recycle: nothing is queued.
                // It arrives at a recycled final station: the drive back is queued, with either
                // exit side. Otherwise the rest of the way is queued, leaving on the side opposite
                // the one it entered by.
                rest = atFinal && !(rest.isRecycleAtFinalStation() && StationBlocks.isStation(end) && source != null) ? null
                        : atFinal ? move(run.train, end, source, rest.getSelectedSpeed(), true, true)
                        : move(run.train, end, target, rest.getSelectedSpeed(), rest.isRecycleAtFinalStation(), run.legs.get(last - 1).enterAtStart());
                if (rest != null && atFinal) {
                    rest.setSourceExitSide(null);
                }
            }
            if (rest != null) {
                canvas.getProject().getQueuedTrainMoves().add(rest);
                log("QUEUE", "train=" + run.train.getName() + "  from=" + canvas.findBlock(rest.getSourceBlockGuid()).getName()
                        + "  to=" + canvas.findBlock(rest.getFinalDestinationBlockGuid()).getName());
            }
        }
        publish();
        changed.run();
    }

    /** Starts the queued moves whose trains stand in their source blocks; the others stay queued. */
    void startQueued() {
        List<ProjectQueuedTrainMove> queue = canvas.getProject().getQueuedTrainMoves();
        boolean started = false;
        // A copy, because started moves are removed from the queue. Trains already driving are
        // skipped, and moves that fail stay queued.
        for (ProjectQueuedTrainMove move : new ArrayList<>(queue)) {
            if (runs.containsKey(move.getTrainGuid())) {
                continue;
            }
            String reason = startMove(move);
            if (reason == null) {
                started = queue.remove(move);
            } else {
                Vehicle train = train(move.getTrainGuid());
                log("QUEUE", "train=" + (train == null ? move.getTrainGuid() : train.getName()) + "  not started: " + reason);
            }
        }
        if (started) {
            changed.run();
        }
    }

    /** Every train stops at once and the track power goes off. */
    void emergencyStop(String why) {
        CommandStation cs = station.get();
        // Each driving train is stopped and placed first. The station's stop follows, and it turns
        // off the track power.
        for (Run run : runs.values()) {
            if (cs != null && run.state != State.WAITING) {
                cs.stopLocomotive(run.loco);
                observe(run, 0);
            }
            settle(run);
        }
        runs.clear();
        publish();
        if (cs != null) {
            cs.stop();
        }
        timer.stop();
        log("EMERGENCY", why);
    }

    // ---------------------------------------------------------------- the monitor's rows

    List<CanvasPanel.TrainRow> rows() {
        List<CanvasPanel.TrainRow> rows = new ArrayList<>();
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
        for (Run run : runs.values()) {
            BlockDefinition target = canvas.findBlock(run.move.getFinalDestinationBlockGuid());
            // A waiting run shows its next cycle's destination. A driving one shows the end of its
            // way, which queueAll() may have shortened.
            String destination = run.state == State.WAITING ? (target == null ? "" : target.getName()) : run.blocks.get(run.blocks.size() - 1).getName();
            String state = switch (run.state) {
                case RUNNING -> "Running";
                case BRAKING -> "Braking";
                case WAITING -> "Waiting";
            };
            String tooltip = run.state == State.WAITING
                    ? "Waits until " + LocalTime.now().plusNanos(Math.max(0L, run.deadline - clock.getAsLong()) * 1_000_000L).format(hms)
                    + (run.waitReason == null ? "" : "; " + run.waitReason)
                    : String.format(Locale.US, "Step %d (%.0f mm/s), %s", run.speed, run.speed == run.brakeStep ? run.brakeMmPerS : run.mmPerS, direction(run).toLowerCase(Locale.ROOT));
            rows.add(new CanvasPanel.TrainRow(run.train.getGuid(), run.train.getName(), state, tooltip, String.valueOf(run.speed),
                    run.blocks.get(run.head).getName(), destination, names(run.blocks) + (run.move.isRecycleAtFinalStation() ? " (recycled)" : ""),
                    run.reserved.stream().map(canvas::findBlock).filter(Objects::nonNull).map(BlockDefinition::getName).collect(Collectors.joining(", ")),
                    run.stopRequested || !run.move.isRecycleAtFinalStation()));
        }
        for (ProjectQueuedTrainMove move : canvas.getProject().getQueuedTrainMoves()) {
            Vehicle train = train(move.getTrainGuid());
            BlockDefinition source = canvas.findBlock(move.getSourceBlockGuid());
            BlockDefinition target = canvas.findBlock(move.getFinalDestinationBlockGuid());
            // Queued moves of trains that are driving, or that are not in the project, get no row.
            if (train != null && !runs.containsKey(train.getGuid())) {
                rows.add(new CanvasPanel.TrainRow(train.getGuid(), train.getName(), "Queued", "Starts with 'Start queued'",
                        String.valueOf(move.getSelectedSpeed()), source == null ? "" : source.getName(), target == null ? "" : target.getName(),
                        move.isRecycleAtFinalStation() ? "Recycled at the final station" : "", "", !move.isRecycleAtFinalStation()));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- route move dialog

    /** Asks for a route from the block (the project's, or a new one to a reachable block), the speed and recycling, then starts. */
    void routeMoveDialog(BlockDefinition block) {
        String reason = trainReason(block);
        if (reason != null) {
            JOptionPane.showMessageDialog(canvas, reason, Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Vehicle train = placement.trainIn(block);
        List<String> labels = new ArrayList<>();
        List<List<BlockDefinition>> chains = new ArrayList<>();
        for (RouteDefinition route : canvas.getProject().getRouteDefinitions()) {
            if (block.getGuid().equals(route.getFromBlockGuid())) {
                List<BlockDefinition> blocks = StationBlocks.resolveBlocks(followed(route), canvas.getProject().getBlockDefinitions());
                labels.add("Route " + route.getName() + ": " + names(blocks));
                chains.add(blocks);
            }
        }
        // Entries from index known on are new chains. They are saved as project routes before the
        // start, even when the start then fails.
        int known = chains.size();
        for (List<BlockDefinition> blocks : new BlockPaths(canvas).reachable(block, null).values()) {
            labels.add("New route to " + blocks.get(blocks.size() - 1).getName() + ": " + names(blocks));
            chains.add(blocks);
        }
        if (chains.isEmpty()) {
            JOptionPane.showMessageDialog(canvas, "No block can be reached from block '" + block.getName() + "'.",
                    Messages.get("context.routeMove"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JComboBox<String> routeBox = new JComboBox<>(labels.toArray(new String[0]));
        JComboBox<Integer> stepBox = new JComboBox<>(Arrays.stream(STEPS).boxed().toArray(Integer[]::new));
        stepBox.setSelectedItem(DEFAULT_STEP);
        JCheckBox recycle = new JCheckBox("Drive back from the final station and repeat");
        JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
        panel.add(new JLabel("Train '" + train.getName() + "'"));
        panel.add(routeBox);
        panel.add(new JLabel("Speed step (km/h):"));
        panel.add(stepBox);
        panel.add(recycle);
        if (JOptionPane.showConfirmDialog(canvas, panel, Messages.get("context.routeMove"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        List<BlockDefinition> blocks = chains.get(routeBox.getSelectedIndex());
        if (routeBox.getSelectedIndex() >= known) {
            RouteDefinition route = new RouteDefinition();
            route.setName(block.getName() + " -> " + blocks.get(blocks.size() - 1).getName());
            route.setFromBlockGuid(block.getGuid());
            route.setToBlockGuid(blocks.get(blocks.size() - 1).getGuid());
            route.setBlockGuids(StationBlocks.collectGuids(blocks));
            canvas.getProject().getRouteDefinitions().add(route);
            changed.run();
        }
        String result = routeMove(train, blocks, (Integer) stepBox.getSelectedItem(), recycle.isSelected());
        if (result != null) {
            JOptionPane.showMessageDialog(canvas, result, Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Sets the locomotive's speed step (0 stops it) and records the observation. */
    private void drive(Run run, int step) {
        CommandStation cs = station.get();
        if (cs != null) {
            cs.setLocomotiveSpeed(run.loco, value(run.loco, step));
        }
        observe(run, step);
        // speed is stored even without a station. Only changes to a step above 0 are logged.
        if (step > 0 && step != run.speed) {
            log("SPEED", "train=" + run.train.getName() + "  step=" + step);
        }
        run.speed = step;
    }

    private void observe(Run run, int step) {
        CalibrationManager cm = calibration.get();
        if (cm != null) {
            cm.recordObservation(run.train, step, direction(run), step > 0);
        }
    }

    /** The station's speed (0..1000) for the step in km/h. */
    static int value(Locomotive loco, int step) {
        // For example, tachomax 200 and step 70 give 350, and tachomax 80 and step 110 give 1375,
        // held at 1000.
        int tachomax = loco.getMaxSpeed() > 0 ? loco.getMaxSpeed() : DEFAULT_TACHOMAX;
        return Math.max(0, Math.min(1000, Math.round(step * 1000.0f / tachomax)));
    }

    private static String direction(Run run) {
        return run.backward ? "REVERSE" : "FORWARD";
    }

    /** Speed in mm/s at the step: the measured average, else the train's own speeds. */
    private Double speed(Vehicle train, int step, boolean backward) {
        CalibrationManager cm = calibration.get();
        // A measured average wins over the train's own speeds for the direction.
        Double measured = cm == null ? null : cm.averageSpeed(train, step);
        return measured != null ? measured : backward ? train.getReverseSpeed(step) : train.getForwardSpeed(step);
    }

    /** After an abort or emergency stop: the train is in the block its front last reached. */
    private void settle(Run run) {
        // With the front still in the source, the train stays where it stands. Otherwise it is
        // placed in the reached block, without a stop position.
        if (run.head > 0 && run.state != State.WAITING) {
            placement.place(run.train, run.blocks.get(run.head), null, facesEnd(run, run.head));
            changed.run();
        }
    }

    /** Whether the train faces the end of block i of its way. */
    private boolean facesEnd(Run run, int i) {
        // In the source it faces as it stands. Elsewhere, entering at the start while driving
        // forward, or at the end while driving backward, means it faces the end.
        return i == 0 ? !TrainPlacement.isReversed(run.train) : run.legs.get(i - 1).enterAtStart() != run.backward;
    }

    private void publish() {
        Set<String> reserved = new LinkedHashSet<>();
        // The union of all runs' reservations replaces the canvas's reserved set.
        runs.values().forEach(run -> reserved.addAll(run.reserved));
        canvas.setReservedBlocks(reserved);
    }

    private Vehicle train(String guid) {
        return canvas.getProject().getTrains().stream().filter(t -> t.getGuid().equals(guid)).findFirst().orElse(null);
    }

    /** The locomotive the train's code names (its guid). */
    private Locomotive locomotive(Vehicle train) {
        return canvas.getProject().getLocomotives().stream().filter(l -> Objects.equals(l.getGuid(), train.getCode())).findFirst().orElse(null);
    }

    private static String names(List<BlockDefinition> blocks) {
        return blocks.stream().map(BlockDefinition::getName).collect(Collectors.joining(" \u2192 "));
    }

    private static void log(String action, String text) {
        DrivingLog.getInstance().addEntry(action, text);
    }
}
