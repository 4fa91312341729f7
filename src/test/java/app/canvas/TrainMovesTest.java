/*
 * Drives CanvasPanel's train moves end to end on a fresh project that buildProject rebuilds before
 * each test. The command station is a dynamic proxy that records every speed, direction and stop
 * call into the sent list, so tests assert on the exact command sequence. Contacts enter only
 * through the FeedbackTracker2 handed to the canvas, and the canvas's move clock reads a
 * one-element array that tick advances, so braking and stopping are timed deterministically. All
 * canvas work and assertions run inside onEdt, on the Swing thread.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.b.RailCatalogue;
import a.a.b.TrackConnector;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import a.a.d.CommandStation;
import a.a.d.CommandStationFeedbackEvent;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryProtocol;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.Locomotive;
import a.a.l.ProjectFlexTrack;
import a.a.l.ProjectQueuedTrainMove;
import a.a.l.ProjectTrackPlacement;
import a.a.l.RailKernelProject;
import a.a.l.RouteDefinition;
import app.calibration.CalibrationManager;
import app.calibration.FeedbackTracker2;
import app.calibration.ProjectInfo;
import app.feedback.block.BlockType;
import app.feedback.block.DirectionMode;
import app.vehicle.Vehicle;
import app.vehicle.VehicleType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A project as a saved one holds it: buffer | s1 (block A) | turnout W1 | s2 (block B) | buffer, and
 * from W1's branch a flex track (block C) to a buffer. Train IC 1 (locomotive l-1, tachomax 200) stands
 * in A facing B, not calibrated: its own speeds are 350 mm/s at every step. The station records what
 * it is sent; contacts come in as the station reports them, through the feedback tracker. Everything
 * runs on the Swing thread, as in the program.
 */
class TrainMovesTest {

    private final RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
    /**
     * Synchronized because the proxy appends to it on the Swing thread, while the last test also
     * reads it from the test thread.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private final CalibrationManager calibration = new CalibrationManager();
    private final FeedbackTracker2 tracker = new FeedbackTracker2();
    /**
     * A one-element array so the clock lambda handed to the canvas can read a value that tick
     * later changes; time starts at 1000 ms.
     */
    private final long[] now = { 1000L };
    private CanvasPanel canvas;
    private Vehicle train;
    private BlockDefinition a;
    private BlockDefinition b;
    private BlockDefinition c;
    private AccessoryDefinition w1;

    private static LayoutElementRef placed(String guid) {
        return new LayoutElementRef(LayoutElementType.PLACED_TRACK, guid);
    }

    /**
     * Returns the definition after registering it so the caller can read its connectors.
     */
    private static TrackDefinition track(RailCatalogue catalogue, String id, TrackType type, TrackGeometry geometry) {
        TrackDefinition def = new TrackDefinition(id, id, type);
        def.setGeometry(geometry);
        catalogue.addTrack(def);
        return def;
    }

    /**
     * A one-element block whose geometric direction runs from the element's connector A to its
     * connector B.
     */
    private static BlockDefinition block(String guid, LayoutElementRef ref, String feedback) {
        BlockDefinition block = new BlockDefinition(guid, guid, BlockType.NORMAL, DirectionMode.BOTH, null, "", List.of(ref), List.of(feedback));
        block.setGeometricDirection(ref, "A", ref, "B");
        return block;
    }

    @BeforeEach
    void buildProject() throws Exception {
        RailCatalogue catalogue = new RailCatalogue("test", "H0", "C");
        track(catalogue, "S200", TrackType.STRAIGHT, new TrackGeometry(200.0, null, null, null, null, null));
        track(catalogue, "BUF", TrackType.BUFFER_STOP, new TrackGeometry(20.0, null, null, null, null, null));
        // The turnout's branch connector C is looked up so the flex track can start exactly at its
        // position.
        TrackConnector branch = track(catalogue, "W", TrackType.TURNOUT_LEFT, new TrackGeometry(188.0, 437.5, 24.3, null, null, null))
                .getConnectors().stream().filter(con -> con.getId().equals("C")).findFirst().orElseThrow();
        // s1 runs from x = 0 to 200, the turnout W from 200 to 388 (its 188 mm length), s2 from
        // 388 to 588; bufL, rotated 180°, closes s1's other end, and bufR closes s2's.
        project.setPlacedTracks(new ArrayList<>(List.of(new ProjectTrackPlacement("bufL", "BUF", 0, 0, 180.0),
                new ProjectTrackPlacement("s1", "S200", 0, 0, 0.0), new ProjectTrackPlacement("w", "W", 200, 0, 0.0),
                new ProjectTrackPlacement("s2", "S200", 388, 0, 0.0), new ProjectTrackPlacement("bufR", "BUF", 588, 0, 0.0),
                new ProjectTrackPlacement("bufC", "BUF", 700, -150, 0.0))));
        // The branch connector's position is relative to the turnout, so the turnout's x of 200 is
        // added; the flex track ends at (700, -150), where bufC is placed.
        project.setFlexTracks(List.of(new ProjectFlexTrack("fx", 200 + branch.getX(), branch.getY(), 155.7, 700.0, -150.0, 180.0, 0.4, 0.0, 0.0)));
        LayoutElementRef flex = new LayoutElementRef(LayoutElementType.FLEX_TRACK, "fx");
        // Five contacts on module 1: fA to fC sit in blocks A to C, fX on bufR is in no block, and
        // fE carries an extra true flag that the abort test relies on to keep its contact from
        // stopping everything.
        project.setFeedbackDefinitions(List.of(new FeedbackDefinition("fA", "FA", true, 0, 1, 1, List.of(placed("s1"))),
                new FeedbackDefinition("fB", "FB", true, 0, 1, 2, List.of(placed("s2"))),
                new FeedbackDefinition("fC", "FC", true, 0, 1, 3, List.of(flex)),
                new FeedbackDefinition("fX", "FX", true, 0, 1, 4, List.of(placed("bufR"))),
                new FeedbackDefinition("fE", "FE", true, 0, 1, 5, true, List.of(placed("bufL")))));
        a = block("A", placed("s1"), "fA");
        b = block("B", placed("s2"), "fB");
        c = block("C", flex, "fC");
        project.setBlockDefinitions(List.of(a, b, c));
        // Turnout W1 on address 1, starting STRAIGHT and linked to placement "w", so a move from A
        // to B needs no switching.
        w1 = new AccessoryDefinition(null, "W1", AccessoryType.TURNOUT, List.of(1), List.of(), AccessoryProtocol.MM,
                AccessoryState.STRAIGHT, null, false, "", List.of(placed("w")));
        project.setAccessoryDefinitions(List.of(w1));
        project.addLocomotive(new Locomotive("l-1", "BR 86", "mfx", "H0", null, null, null, null, null, null, 6, "MFX", 126, 20.0,
                null, 0, 0x4006, "BR 86", null, 200, 0, 0, false, null, null, 200, 0, 0));
        train = new Vehicle("v-1", "IC 1", "l-1", 800.0, VehicleType.PASSENGER, null, null, true);
        // The train stands 100 mm into s1, which is 200 mm long, so its front is 100 mm from the
        // turnout.
        train.setRawPosition("A", "PLACED_TRACK", "s1", 100.0);
        train.setLabel(TrainPlacement.FORWARD);
        project.getTrains().add(train);
        // The four setters cover speed steps 50, 70, 90 and 110.
        train.setForwardSpeed50(350.0);
        train.setForwardSpeed70(350.0);
        train.setForwardSpeed90(350.0);
        train.setForwardSpeed110(350.0);
        // Methods that return a value fall to default and get null, except calculateCs3Uid; speed
        // and direction calls are logged as "method guid value".
        CommandStation station = (CommandStation) Proxy.newProxyInstance(CommandStation.class.getClassLoader(),
                new Class<?>[] { CommandStation.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "calculateCs3Uid" -> 0x3000 + (Integer) args[0] - 1;
                    case "setLocomotiveSpeed", "setLocomotiveDirection" -> {
                        sent.add(method.getName() + " " + ((Locomotive) args[0]).getGuid() + " " + args[1]);
                        yield null;
                    }
                    case "stopLocomotive" -> sent.add("stopLocomotive " + ((Locomotive) args[0]).getGuid());
                    case "stop" -> sent.add("stop");
                    default -> null;
                });
        // The canvas is built and wired on the Swing thread; the tracker gets the project before
        // it is handed to the canvas.
        onEdt(() -> {
            canvas = new CanvasPanel(project, catalogue, null);
            canvas.setCalibrationManager(calibration);
            canvas.setCommandStation(station);
            tracker.setProject(project);
            canvas.setFeedbackTracker2(tracker);
            canvas.trainMoves.clock = () -> now[0];
        });
    }

    /**
     * Lets a test body throw checked exceptions such as those from Thread.sleep.
     */
    interface EdtBlock {
        void run() throws Exception;
    }

    /**
     * Runs the block on the Swing thread and waits; checked exceptions are wrapped in
     * IllegalStateException, while an Error cause, which includes a failed assertion, is rethrown
     * as it is so JUnit reports the real failure.
     */
    private static void onEdt(EdtBlock block) throws Exception {
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    block.run();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /** The contact as the station reports it (S88 bus 0, module 1). */
    private void contact(int number, boolean occupied) {
        tracker.onFeedbackStateChange(new CommandStationFeedbackEvent(true, 0, 1, number, occupied));
    }

    /**
     * Moves the fake clock first so the single tick sees the new time.
     */
    private void tick(long millis) {
        now[0] += millis;
        canvas.trainMoves.tick();
    }

    @Test
    void simpleMoveReservesTheNextBlockDrivesAndBrakesAndStopsAtTheStopPosition() throws Exception {
        // Brake position 100 mm and stop position 150 mm into s2.
        b.setForwardBrakePosition(new BlockPosition(placed("s2"), 100.0));
        b.setForwardStopPosition(new BlockPosition(placed("s2"), 150.0));
        onEdt(() -> {
            contact(1, true);   // the train stands on A's contact
            assertTrue(canvas.canSimpleMove(a), canvas.getCannotMoveReason(a));
            // Reserves A and the next block B, sends direction then speed, and leaves the turnout
            // straight.
            canvas.simpleMoveBlock(a);

            assertTrue(canvas.isBlockReserved("A") && canvas.isBlockReserved("B"));
            assertEquals(List.of("setLocomotiveDirection l-1 1", "setLocomotiveSpeed l-1 350"), sent);
            assertEquals(AccessoryState.STRAIGHT, canvas.getAccessoryState(w1));
            assertEquals("Running", canvas.getTrainRows().get(0).getState());

            Thread.sleep(5);   // the calibration times its samples by the wall clock and rejects 0 ms
            // Worked example: 100 mm at 350 mm/s takes about 285.7 ms, so after 280 ms nothing is
            // sent and after 290 ms the brake command follows; the sleep only serves the
            // calibration and does not move the fake clock.
            contact(2, true);   // the front reaches s2: 100 mm to the brake position at 350 mm/s
            assertEquals("B", canvas.getTrainRows().get(0).getCurrentBlock());
            assertTrue(canvas.isBlockReserved("A"));   // its tail is still in A
            tick(280);
            assertEquals(2, sent.size());
            tick(10);
            assertEquals("setLocomotiveSpeed l-1 250", sent.get(2));   // brake step 50
            contact(1, false);   // A is left behind
            assertFalse(canvas.isBlockReserved("A"));
            // 50 mm at 350 mm/s takes about 142.9 ms, so 150 ms passes the stop position.
            tick(150);   // 50 mm more at 350 mm/s

            assertEquals("setLocomotiveSpeed l-1 0", sent.get(3));
            assertTrue(canvas.getTrainRows().isEmpty());
            assertFalse(canvas.isBlockReserved("B"));
            assertEquals(List.of("B", "s2", 150.0, TrainPlacement.FORWARD),
                    List.of(train.getBlockId(), train.getElementGuid(), train.getOffset(), train.getLabel()));
            // The sample's distance is the 100 mm left in s1 plus the turnout's 188 mm, from
            // contact fA to contact fB.
            ProjectInfo sample = calibration.measurementsFor("v-1").get(0);   // from where it stood, 100 mm before s1's end, over W
            assertEquals(List.of("fA", "fB", 288.0, 70), List.of(sample.getLabel(), sample.getTag(), sample.getDistance(), sample.getCount()));
        });
    }

    @Test
    void aFeedbackPastTheBrakePositionTimesTheStopFromTheTrainsFront() throws Exception {
        // B begins at the turnout: its brake position lies before FB, its stop position 150 mm past FB's start
        BlockDefinition longB = new BlockDefinition("B", "B", BlockType.NORMAL, DirectionMode.BOTH, null, "",
                List.of(placed("w"), placed("s2")), List.of("fB"));
        longB.setGeometricDirection(placed("w"), "A", placed("s2"), "B");
        longB.setForwardBrakePosition(new BlockPosition(placed("w"), 50.0));
        longB.setForwardStopPosition(new BlockPosition(placed("s2"), 150.0));
        // The project's blocks are replaced after the canvas was built, so the canvas has to
        // reload before moving.
        project.setBlockDefinitions(List.of(a, longB));
        onEdt(() -> {
            canvas.reloadFromProject();
            canvas.simpleMoveBlock(a);
            // s2 starts 188 mm into the turnout, so on reaching fB the front is already 138 mm
            // past the brake position at 50 mm, and the next tick brakes at once.
            contact(2, true);   // the front reaches s2, 138 mm past the brake position
            tick(1);
            assertEquals("setLocomotiveSpeed l-1 250", sent.get(2));
            // 150 mm at 350 mm/s takes about 428.6 ms, so 430 ms reaches the stop position.
            tick(430);   // 150 mm at 350 mm/s
            assertEquals("setLocomotiveSpeed l-1 0", sent.get(3));
        });
    }

    @Test
    void queuedRouteMoveSwitchesTheTurnoutAndStopsWhenTheDestinationReports() throws Exception {
        RouteDefinition route = new RouteDefinition();
        route.setName("A to C");
        route.setFromBlockGuid("A");
        route.setToBlockGuid("C");
        // The route lists only A and C; the turnout between them is found from the track geometry,
        // not from the route.
        route.setBlockGuids(List.of("A", "C"));
        project.getRouteDefinitions().add(route);
        ProjectQueuedTrainMove move = new ProjectQueuedTrainMove();
        move.setTrainGuid("v-1");
        move.setSourceBlockGuid("A");
        move.setFinalDestinationBlockGuid("C");
        move.setSelectedSpeed(70);
        // A queued move at speed step 70 for train v-1 from A to C.
        project.getQueuedTrainMoves().add(move);
        onEdt(() -> {
            assertEquals(200.0, canvas.getBlockLengthMm(a), 1e-6);
            List<a.a.r.RouteDialog.RouteInterBlockSegment> segments = canvas.getInterBlockSegments(route);
            assertEquals("W1 DIVERGING", segments.get(0).getAccessoriesText());
            // The segment between A and C is the flex track from the turnout's branch, so its
            // length must fall between 180 and 190 mm.
            assertTrue(segments.get(0).getLengthMm() > 180.0 && segments.get(0).getLengthMm() < 190.0, "" + segments.get(0).getLengthMm());
            assertEquals("Queued", canvas.getTrainRows().get(0).getState());

            // Starting the queue switches W1 to DIVERGING and reserves C, never B.
            canvas.startQueuedTrains();

            assertFalse(canvas.hasQueuedTrains());
            assertEquals(AccessoryState.DIVERGING, canvas.getAccessoryState(w1));
            assertTrue(canvas.isBlockReserved("C") && !canvas.isBlockReserved("B"));
            assertEquals(List.of("setLocomotiveDirection l-1 1", "setLocomotiveSpeed l-1 350"), sent);

            // C has no brake or stop position, so the destination's contact stops the train at
            // once.
            contact(3, true);

            assertEquals("setLocomotiveSpeed l-1 0", sent.get(2));
            assertEquals("C", train.getBlockId());
            assertTrue(canvas.getTrainRows().isEmpty());
        });
    }

    @Test
    void aTurnoutInABlockIsTakenOnTheRouteToItsNeighbour() throws Exception {
        LayoutElementRef flex = new LayoutElementRef(LayoutElementType.FLEX_TRACK, "fx");
        // Block D holds the turnout together with the flex track, covered by contact fC.
        BlockDefinition d = new BlockDefinition("D", "D", BlockType.NORMAL, DirectionMode.BOTH, null, "", List.of(placed("w"), flex), List.of("fC"));
        d.setGeometricDirection(placed("w"), "A", flex, "B");
        // The two-element arrays from ends are flattened and compared in order with the fixed
        // expected list.
        onEdt(() -> assertEquals(List.of("A", "C", "A", "B"),
                new BlockPaths(canvas).ends(d).stream().flatMap(Arrays::stream).toList()));
    }

    @Test
    void abortAndEmergencyStopStopTheTrainAtOnceAndAnUnexpectedContactStopsEverything() throws Exception {
        onEdt(() -> {
            // Each simpleMoveBlock adds two commands, so after the first move the abort's stop
            // lands at index 2.
            canvas.simpleMoveBlock(a);
            canvas.abortTrain("v-1");
            assertEquals("stopLocomotive l-1", sent.get(2));
            assertTrue(canvas.getTrainRows().isEmpty());
            assertFalse(canvas.isBlockReserved("B"));
            // An aborted train stays recorded in its start block A and B is released.
            assertEquals("A", train.getBlockId());

            canvas.simpleMoveBlock(a);
            canvas.emergencyStop();
            // The second move adds entries 3 and 4, so the emergency stop's train stop and station
            // stop are entries 5 and 6.
            assertEquals(List.of("stopLocomotive l-1", "stop"), sent.subList(5, 7));

            canvas.simpleMoveBlock(a);
            contact(5, true);   // excluded from the emergency stop
            // The third move brings the count to 9; fE's contact adds nothing.
            assertEquals(9, sent.size());
            contact(4, true);   // nothing expects the buffer stop's contact
            // fX lies in no block, so its contact during a move sends a train stop and a station
            // stop.
            assertEquals(List.of("stopLocomotive l-1", "stop"), sent.subList(9, 11));
            assertTrue(canvas.getTrainRows().isEmpty());
        });
    }

    @Test
    void movesAreRefusedOnAnOccupiedDestinationATrainWithoutSpeedsAndAnInconsistentLayout() throws Exception {
        Vehicle freight = new Vehicle("v-2", "Freight", "l-1", 600.0, VehicleType.FREIGHT, null, null, true);
        // The freight stands 50 mm into the flex track of C, reversed, and shares IC 1's
        // locomotive.
        freight.setRawPosition("C", "FLEX_TRACK", "fx", 50.0);
        freight.setLabel(TrainPlacement.REVERSED);
        project.getTrains().add(freight);
        onEdt(() -> {
            contact(2, true);
            assertFalse(canvas.canSimpleMove(a));
            assertEquals("Block 'B' is occupied.", canvas.getCannotMoveReason(a));
            // Moving from C is refused because IC 1 stands in A.
            assertEquals("Block 'A' holds train 'IC 1'.", canvas.getCannotMoveReason(c));
            project.getTrains().remove(train);
            // With IC 1 gone the refusal moves on to the freight: it has neither calibration
            // samples nor speeds of its own.
            assertEquals("Train 'Freight' has no calibrated speed at step 70.", canvas.getCannotMoveReason(c));   // no samples, no speeds of its own

            // Removing bufR leaves s2's end open, one open connector, and the reason also counts
            // one unreachable object.
            project.setPlacedTracks(project.getPlacedTracks().stream().filter(p -> !p.getGuid().equals("bufR")).toList());
            canvas.reloadFromProject();
            assertEquals("Automatic driving disabled: layout is not consistent. Open connectors=1, unreachable objects=1.",
                    canvas.getCannotMoveReason(c));
        });
        // Checked after the Swing work has finished: none of the refused moves sent anything to
        // the station.
        assertTrue(sent.isEmpty());
    }
}
