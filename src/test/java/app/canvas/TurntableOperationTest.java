/*
 * Checks turntable operation on the canvas against a command station built as a dynamic proxy,
 * which turns each turntable call back into a Motorola address and a position and records it in
 * sent. A helper places one 48-connector turntable track "tt". The first test links an accessory
 * on address 225 to it and runs every menu command. The second calls TurntableOperator with no
 * accessory, and the third checks where a bridge step lands among the connected connectors. JUnit
 * creates a new instance for each test, so sent starts empty every time.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import a.a.d.CommandStation;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryProtocol;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.l.ProjectTrackPlacement;
import a.a.l.RailKernelProject;

/** A 48-position turntable "tt" with a turntable accessory on Motorola addresses 225-240. */
class TurntableOperationTest {

    /** "address:position" of each command the station got, with the CS3 rule (target = uid + track - 1). */
    private final List<String> sent = new ArrayList<>();

    /**
     * Only the methods named in the switch do anything; every other call, such as listener
     * registration, gets null.
     */
    private final CommandStation station = (CommandStation) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CommandStation.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "calculateCs3Uid":
                        // Follows the CS3 rule with a base of 0x3000, so address 225 gives 0x3000
                        // + 224.
                        return 0x3000 + (int) args[0] - 1;
                    case "pulseTurntableTrack":
                        // Reverses that rule to get the address back: base uid 0x3000 + 224 with
                        // track 3 gives 0x3000 + 226, recorded as 227, with the third argument as
                        // the position.
                        sent.add(((int) args[0] + (int) args[1] - 1 - 0x3000 + 1) + ":" + args[2]);
                        return null;
                    case "pulseTurntableStep":
                        // A step records the address of the uid it gets, with position 1 for true
                        // and 0 for false.
                        sent.add(((int) args[0] - 0x3000 + 1) + ":" + ((boolean) args[1] ? 1 : 0));
                        return null;
                    default:
                        return null;   // add/removeAccessoryListener
                }
            });

    /**
     * The turntable definition has 48 connectors, as the class comment says; connections is the
     * placement's connection map, and null means nothing is connected.
     */
    private static CanvasPanel canvas(RailKernelProject project, Map<String, String> connections) {
        RailCatalogue catalogue = new RailCatalogue("test", "H0", "C");
        TrackDefinition turntable = new TrackDefinition("7286", "Turntable", TrackType.TURNTABLE);
        turntable.setGeometry(new TrackGeometry(null, 190.0, 7.5, null, 48, 310.0));
        catalogue.addTrack(turntable);
        project.setPlacedTracks(List.of(new ProjectTrackPlacement("tt", "7286", 0, 0, 0.0, 0.0, 0.0, connections)));
        return new CanvasPanel(project, catalogue, () -> { });
    }

    @Test
    void eachMenuCommandPulsesItsAddressAndPosition() {
        RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
        CanvasPanel canvas = canvas(project, null);
        // The accessory starts at address 225 and refers to the placed track "tt", which lets the
        // canvas find it for pt.
        project.setAccessoryDefinitions(List.of(new AccessoryDefinition("ds", "Drehscheibe", AccessoryType.TURNTABLE,
                List.of(225), List.of(), AccessoryProtocol.MM, AccessoryState.OFF, null, false, "",
                List.of(new LayoutElementRef(LayoutElementType.PLACED_TRACK, "tt")))));
        canvas.setCommandStation(station);
        PlacedTrack pt = canvas.getPlacedTracks().get(0);
        assertTrue(canvas.isTurntable(pt));

        canvas.turntableStepClockwise(pt);
        canvas.turntableStepCounterclockwise(pt);
        canvas.turntableMessage(pt);
        canvas.turntableOperatingSound(pt);
        canvas.turntableShortBeep(pt);
        canvas.turntableLongBeep(pt);
        canvas.turntableLamp(pt);
        canvas.turntableLantern(pt);
        canvas.turntableStop(pt);
        canvas.turntableGo(pt);

        // Each address carries two commands, told apart by position. The steps use 227, the third
        // address from 225. Message and operating sound share 237, the beeps 238, lamp and lantern
        // 239, and stop and go 240.
        assertEquals(List.of("227:1", "227:0", "237:0", "237:1", "238:0", "238:1", "239:0", "239:1", "240:0", "240:1"),
                sent);
    }

    @Test
    void aTurntableWithoutAccessorySaysSoAndSendsNothing() {
        String problem = TurntableOperator.send(station, null, TurntableOperator.Command.GO);

        assertNotNull(problem);
        assertTrue(problem.startsWith("No turntable accessory"));
        // Nothing reached the station, so the list is still empty.
        assertEquals(List.of(), sent);
    }

    @Test
    void aStepMovesTheBridgeToTheNextConnectorInItsDirection() {
        // Taking the geometry's 7.5 degrees as the step between connectors, the connected T01, T05
        // and T13 lie at 0, 30 and 90 degrees.
        CanvasPanel canvas = canvas(new RailKernelProject("p", new File("c.xml")),
                Map.of("T01", "1", "T05", "2", "T13", "3"));
        PlacedTrack pt = canvas.getPlacedTracks().get(0);

        // true moves to the next higher connected angle, so 30 goes to 90 and passes the
        // unconnected connectors in between.
        assertEquals(90.0, TurntableOperator.nextBridgeAngle(pt, 30.0, true), 1e-9);
        // From the highest connected angle it wraps round to 0.
        assertEquals(0.0, TurntableOperator.nextBridgeAngle(pt, 90.0, true), 1e-9);
        // false goes the other way, so from 0 it wraps back to 90.
        assertEquals(90.0, TurntableOperator.nextBridgeAngle(pt, 0.0, false), 1e-9);
    }
}
