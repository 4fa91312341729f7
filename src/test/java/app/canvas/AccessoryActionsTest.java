/*
 * Tests how CanvasPanel and AccessoryActions keep accessory states. Toggling steps each kind
 * through its states. Setting a three-way turnout sends pulse and release frames to its two
 * addresses in a fixed order. Station accessory events set the states of the accessories whose
 * uids they carry. The command station is a dynamic proxy that records frames, and the executor
 * Runnable::run runs each action on the calling thread.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import a.a.d.CommandStation;
import a.a.d.CommandStationAccessoryEvent;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryPortHalf;
import a.a.l.AccessoryProtocol;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.RailKernelProject;

class AccessoryActionsTest {

    private static AccessoryDefinition accessory(AccessoryType type, List<Integer> addresses, AccessoryState defaultState,
                                                 AccessoryPortHalf half) {
        // Every accessory uses the MM protocol, so its uids follow the proxy's MM formula; the
        // guid is null and the name is built from type and addresses.
        return new AccessoryDefinition(null, type + " " + addresses, type, addresses, List.of(), AccessoryProtocol.MM,
                defaultState, half, false, "", List.of());
    }

    private static CanvasPanel canvas(AccessoryDefinition... accessories) {
        RailKernelProject project = new RailKernelProject("p", new File("c.xml"));
        project.setAccessoryDefinitions(List.of(accessories));
        // No catalogue or change callback is passed, since these tests touch only accessory
        // states.
        return new CanvasPanel(project, null, null);
    }

    /** A station that records the accessory frames; MM uids as the CS3 counts them. */
    private static CommandStation recordingStation(List<String> frames) {
        // Only calculateCs3Uid, pulseAccessory and releaseAccessory do anything; every other
        // method returns null.
        return (CommandStation) Proxy.newProxyInstance(CommandStation.class.getClassLoader(),
                new Class<?>[] { CommandStation.class }, (proxy, method, args) -> switch (method.getName()) {
                    // MM address n maps to uid 0x3000 + n - 1, so address 10 gives 0x3009 and
                    // address 11 gives 0x300A; any other protocol gets null.
                    case "calculateCs3Uid" -> args[1] == AccessoryProtocol.MM ? 0x3000 + (Integer) args[0] - 1 : null;
                    case "pulseAccessory", "releaseAccessory" -> {
                        // Each frame is recorded as the method name, the uid in hex and the four
                        // remaining arguments, for example "pulseAccessory 0x300A 1 1 0 20".
                        frames.add(String.format("%s 0x%X %d %d %d %d", method.getName(), args[0], args[1], args[2], args[3], args[4]));
                        yield null;
                    }
                    default -> null;
                });
    }

    @Test
    void toggleStepsThroughTheStatesOfEachKind() {
        AccessoryDefinition turnout = accessory(AccessoryType.TURNOUT, List.of(1), AccessoryState.STRAIGHT, null);
        AccessoryDefinition threeWay = accessory(AccessoryType.TURNOUT, List.of(2, 3), AccessoryState.LEFT, null);
        AccessoryDefinition signal = accessory(AccessoryType.SIGNAL, List.of(4), AccessoryState.RED, null);
        AccessoryDefinition relay = accessory(AccessoryType.RELAY, List.of(5), AccessoryState.OFF, null);
        AccessoryDefinition decoupler = accessory(AccessoryType.DECOUPLER, List.of(6), AccessoryState.OFF, AccessoryPortHalf.FIRST);
        AccessoryDefinition crossing = accessory(AccessoryType.CROSSING, List.of(), AccessoryState.OFF, null);
        CanvasPanel canvas = canvas(turnout, threeWay, signal, relay, decoupler, crossing);

        List<List<AccessoryState>> seen = new ArrayList<>();
        // Each accessory is toggled three times, starting from its default state.
        for (AccessoryDefinition def : List.of(turnout, threeWay, signal, relay, decoupler, crossing)) {
            List<AccessoryState> states = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                canvas.toggleAccessory(def);
                states.add(canvas.getAccessoryState(def));
            }
            seen.add(states);
        }

        // Two-state kinds alternate. The three-way turnout cycles from LEFT to STRAIGHT, RIGHT and
        // back to LEFT. The crossing has no addresses and stays OFF.
        assertEquals(List.of(
                List.of(AccessoryState.DIVERGING, AccessoryState.STRAIGHT, AccessoryState.DIVERGING),
                List.of(AccessoryState.STRAIGHT, AccessoryState.RIGHT, AccessoryState.LEFT),
                List.of(AccessoryState.GREEN, AccessoryState.RED, AccessoryState.GREEN),
                List.of(AccessoryState.ON, AccessoryState.OFF, AccessoryState.ON),
                List.of(AccessoryState.ON, AccessoryState.OFF, AccessoryState.ON),
                List.of(AccessoryState.OFF, AccessoryState.OFF, AccessoryState.OFF)), seen);
    }

    @Test
    void threeWayTurnoutSwitchesTheStraightSideFirst() {
        AccessoryDefinition threeWay = accessory(AccessoryType.TURNOUT, List.of(10, 11), AccessoryState.STRAIGHT, null);
        CanvasPanel canvas = canvas(threeWay);
        List<String> frames = new ArrayList<>();
        // Runnable::run executes each action immediately, so all frames are recorded before the
        // assertions run.
        AccessoryActions actions = new AccessoryActions(canvas, Runnable::run);
        actions.setCommandStation(recordingStation(frames));

        actions.setState(threeWay, AccessoryState.LEFT);
        actions.setState(threeWay, AccessoryState.RIGHT);

        // Going to LEFT pulses 0x300A port 1, then 0x3009 port 0. Going to RIGHT pulses 0x3009
        // port 1, then 0x300A port 0. Each pulse is followed by a release of the same uid and
        // port.
        assertEquals(List.of(
                "pulseAccessory 0x300A 1 1 0 20", "releaseAccessory 0x300A 1 0 0 0",
                "pulseAccessory 0x3009 0 1 0 20", "releaseAccessory 0x3009 0 0 0 0",
                "pulseAccessory 0x3009 1 1 0 20", "releaseAccessory 0x3009 1 0 0 0",
                "pulseAccessory 0x300A 0 1 0 20", "releaseAccessory 0x300A 0 0 0 0"), frames);
        assertEquals(AccessoryState.RIGHT, canvas.getAccessoryState(threeWay));
    }

    @Test
    void stationEventsSetTheStatesOfTheAccessoriesTheyName() {
        AccessoryDefinition turnout = accessory(AccessoryType.TURNOUT, List.of(5), AccessoryState.STRAIGHT, null);
        AccessoryDefinition threeWay = accessory(AccessoryType.TURNOUT, List.of(10, 11), AccessoryState.STRAIGHT, null);
        AccessoryDefinition decoupler = accessory(AccessoryType.DECOUPLER, List.of(7), AccessoryState.OFF, AccessoryPortHalf.SECOND);
        CanvasPanel canvas = canvas(turnout, threeWay, decoupler);
        AccessoryActions actions = new AccessoryActions(canvas, Runnable::run);
        // The recorded frames are discarded here; the station is needed only to resolve uids.
        actions.setCommandStation(recordingStation(new ArrayList<>()));

        List<AccessoryState> seen = new ArrayList<>();
        // Each row holds a uid followed by the event's next two arguments. 0x3004 is address 5
        // (the turnout), 0x3009 and 0x300A are addresses 10 and 11 (the three-way turnout), and
        // 0x3006 is address 7 (the decoupler).
        for (int[] event : new int[][] { { 0x3004, 0, 1 }, { 0x300A, 0, 1 }, { 0x3009, 1, 1 }, { 0x3009, 0, 1 },
                { 0x300A, 1, 1 }, { 0x3009, 1, 0 }, { 0x3006, 0, 1 }, { 0x3006, 1, 1 } }) {
            actions.apply(new CommandStationAccessoryEvent(event[0], event[1], event[2], 0, 0));
            // The accessory to read is picked by the event's uid.
            seen.add(canvas.getAccessoryState(event[0] == 0x3004 ? turnout : event[0] == 0x3006 ? decoupler : threeWay));
        }

        // Port 0 on 0x3004 gives DIVERGING. On the three-way turnout, 0x300A port 0 gives RIGHT
        // and 0x3009 port 0 gives LEFT, while 0x3009 port 1 with a third value of 0 gives
        // STRAIGHT. On the decoupler, port 0 gives OFF and port 1 gives ON.
        assertEquals(List.of(AccessoryState.DIVERGING, AccessoryState.RIGHT, AccessoryState.RIGHT, AccessoryState.LEFT,
                AccessoryState.LEFT, AccessoryState.STRAIGHT, AccessoryState.OFF, AccessoryState.ON), seen);
    }
}
