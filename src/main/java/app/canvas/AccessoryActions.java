package app.canvas;

import a.a.b.TrackType;
import a.a.d.CommandStation;
import a.a.d.CommandStationAccessoryEvent;
import a.a.d.CommandStationAccessoryListener;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryPortHalf;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.LayoutElementRef;
import a.a.l.RailKernelProject;
import a.a.r.AccessoryDefinitionDialog;
import app.i18n.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The canvas's accessory actions: switching (set state, toggle) through the command station,
 * the states the station reports, and edit, delete and find.
 *
 * <p>Accessory frames (Märklin CAN command 0x0B): D4 "stellung" 0 = round/red/off/diverging and
 * 1 = green/on/straight, D5 power, D6-7 switch time in 10 ms. A turnout, signal or relay output is
 * pulsed (power on with the switch time, then off after it); a decoupler's output stays on while
 * it is ON, on the port of its port half. A three-way turnout has two turnout addresses: the
 * first throws the left blades, the second the right ones; the address that goes straight is
 * switched first, so both sides are never diverging at once.</p>
 */
final class AccessoryActions implements CommandStationAccessoryListener {

    private static final Logger log = LogManager.getLogger(AccessoryActions.class);

    /** How long a turnout, signal or relay output is powered. */
    static final int SWITCH_TIME_MS = 200;

    private static final int DIVERGING_POSITION = 0;
    private static final int STRAIGHT_POSITION = 1;

    private final CanvasPanel canvas;
    /** Sends the frames in order, away from the Swing thread (the pulse waits for the switch time). */
    private final Executor sender;
    private volatile CommandStation station;

    AccessoryActions(CanvasPanel canvas) {
        this(canvas, new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, "accessory-sender");
            thread.setDaemon(true);
            return thread;
        }));
    }

    AccessoryActions(CanvasPanel canvas, Executor sender) {
        this.canvas = canvas;
        this.sender = sender;
    }

    /** Switches through this station and follows its accessory events from now on (null detaches). */
    void setCommandStation(CommandStation station) {
        if (this.station != null) {
            this.station.removeAccessoryListener(this);
        }
        this.station = station;
        if (station != null) {
            station.addAccessoryListener(this);
        }
    }

    // -----------------------------------------------------------------------
    // States and switching
    // -----------------------------------------------------------------------

    /** The states of the accessory in toggle order. */
    static List<AccessoryState> states(AccessoryDefinition def) {
        return switch (def.getType()) {
            case TURNOUT -> def.isThreeWayAccessory()
                    ? List.of(AccessoryState.LEFT, AccessoryState.STRAIGHT, AccessoryState.RIGHT)
                    : List.of(AccessoryState.STRAIGHT, AccessoryState.DIVERGING);
            case SIGNAL -> List.of(AccessoryState.RED, AccessoryState.GREEN);
            case RELAY, DECOUPLER -> List.of(AccessoryState.OFF, AccessoryState.ON);
            case CROSSING, TURNTABLE -> List.of(AccessoryState.OFF);
        };
    }

    /** The state after the current one (an unknown current state gives the first). */
    static AccessoryState next(AccessoryDefinition def, AccessoryState current) {
        List<AccessoryState> states = states(def);
        return states.get((states.indexOf(current) + 1) % states.size());
    }

    /** Shows the state and sends it to the station. */
    void setState(AccessoryDefinition def, AccessoryState state) {
        canvas.updateAccessoryState(def.getGuid(), state);
        send(def, state);
    }

    void toggle(AccessoryDefinition def) {
        setState(def, next(def, canvas.getAccessoryState(def)));
    }

    /** The outputs to switch for the state, in sending order: {address index, stellung}. */
    static List<int[]> positions(AccessoryDefinition def, AccessoryState state) {
        if (def.isThreeWayAccessory()) {
            return switch (state) {
                case LEFT -> List.of(new int[] { 1, STRAIGHT_POSITION }, new int[] { 0, DIVERGING_POSITION });
                case RIGHT -> List.of(new int[] { 0, STRAIGHT_POSITION }, new int[] { 1, DIVERGING_POSITION });
                case STRAIGHT -> List.of(new int[] { 0, STRAIGHT_POSITION }, new int[] { 1, STRAIGHT_POSITION });
                default -> List.of();
            };
        }
        if (def.getType() == AccessoryType.DECOUPLER) {
            return List.of(new int[] { 0, port(def) });
        }
        AccessoryState on = switch (def.getType()) {
            case TURNOUT -> AccessoryState.STRAIGHT;
            case SIGNAL -> AccessoryState.GREEN;
            case RELAY -> AccessoryState.ON;
            default -> null;
        };
        if (on == null || !states(def).contains(state)) {
            return List.of();
        }
        return List.of(new int[] { 0, state == on ? STRAIGHT_POSITION : DIVERGING_POSITION });
    }

    /** A decoupler's output: the port of its half (the first when none is set). */
    private static int port(AccessoryDefinition def) {
        return (def.getPortHalf() != null ? def.getPortHalf() : AccessoryPortHalf.FIRST).getCs3Port();
    }

    private void send(AccessoryDefinition def, AccessoryState state) {
        CommandStation cs = station;
        List<int[]> positions = positions(def, state);
        if (cs == null || positions.isEmpty()) {
            return;
        }
        sender.execute(() -> {
            try {
                for (int[] position : positions) {
                    Integer uid = position[0] < def.getAddresses().size()
                            ? cs.calculateCs3Uid(def.getAddresses().get(position[0]), def.getProtocol()) : null;
                    if (uid == null) {
                        log.warn("Accessory {} ({}) has no CS3 uid for address {}", def.getName(), def.getProtocol(),
                                position[0] < def.getAddresses().size() ? def.getAddresses().get(position[0]) : "-");
                    } else if (def.getType() == AccessoryType.DECOUPLER) {
                        if (state == AccessoryState.ON) {
                            cs.pulseAccessory(uid, position[1], 1, 0, 0);
                        } else {
                            cs.releaseAccessory(uid, position[1], 0, 0, 0);
                        }
                    } else {
                        int time = SWITCH_TIME_MS / 10;
                        cs.pulseAccessory(uid, position[1], 1, time >> 8, time & 0xFF);
                        Thread.sleep(SWITCH_TIME_MS);
                        cs.releaseAccessory(uid, position[1], 0, 0, 0);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                log.error("Switching accessory {} to {} failed", def.getName(), state, e);
            }
        });
    }

    // -----------------------------------------------------------------------
    // Events reported by the station
    // -----------------------------------------------------------------------

    @Override
    public void onAccessoryEvent(CommandStationAccessoryEvent event) {
        SwingUtilities.invokeLater(() -> apply(event));
    }

    /** Updates every accessory that has an address with the event's uid. */
    void apply(CommandStationAccessoryEvent event) {
        CommandStation cs = station;
        if (cs == null) {
            return;
        }
        for (AccessoryDefinition def : canvas.getProject().getAccessoryDefinitions()) {
            List<Integer> addresses = def.getAddresses();
            for (int i = 0; i < addresses.size(); i++) {
                if (Objects.equals(cs.calculateCs3Uid(addresses.get(i), def.getProtocol()), event.getAccessoryUid())) {
                    AccessoryState current = canvas.getAccessoryState(def);
                    AccessoryState state = stateAfter(def, i, event.getPort(), event.getState(), current);
                    if (state != null && state != current) {
                        canvas.updateAccessoryState(def.getGuid(), state);
                    }
                }
            }
        }
    }

    /** The state after output {@code position} (power {@code power}) of the address at index was switched; null: none. */
    static AccessoryState stateAfter(AccessoryDefinition def, int index, int position, int power, AccessoryState current) {
        if (def.isThreeWayAccessory()) {
            AccessoryState side = index == 0 ? AccessoryState.LEFT : AccessoryState.RIGHT;
            if (position == DIVERGING_POSITION) {
                return side;
            }
            return position == STRAIGHT_POSITION && (current == side || current == null) ? AccessoryState.STRAIGHT : null;
        }
        if (def.getType() == AccessoryType.DECOUPLER) {
            return position != port(def) ? null : power != 0 ? AccessoryState.ON : AccessoryState.OFF;
        }
        for (AccessoryState state : states(def)) {
            List<int[]> outputs = positions(def, state);
            if (!outputs.isEmpty() && outputs.get(0)[1] == position) {
                return state;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Edit, delete, find
    // -----------------------------------------------------------------------

    /** Opens the accessory dialog; true when the definition was replaced in the project. */
    boolean edit(AccessoryDefinition def) {
        RailKernelProject project = canvas.getProject();
        AccessoryDefinitionDialog dialog = new AccessoryDefinitionDialog(SwingUtilities.getWindowAncestor(canvas), def, project);
        dialog.setVisible(true);
        AccessoryDefinition result = dialog.getResult();
        if (result == null) {
            return false;
        }
        List<AccessoryDefinition> definitions = new ArrayList<>(project.getAccessoryDefinitions());
        definitions.replaceAll(a -> a.getGuid().equals(result.getGuid()) ? result : a);
        project.setAccessoryDefinitions(definitions);
        if (!states(result).contains(canvas.getAccessoryState(result))) {
            canvas.updateAccessoryState(result.getGuid(), result.getDefaultState());
        }
        return true;
    }

    /** After confirmation; true when removed. */
    boolean delete(AccessoryDefinition def) {
        if (JOptionPane.showConfirmDialog(canvas, "Delete accessory \"" + def.getName() + "\"?",
                Messages.get("context.deleteAccessory"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        RailKernelProject project = canvas.getProject();
        List<AccessoryDefinition> definitions = new ArrayList<>(project.getAccessoryDefinitions());
        definitions.removeIf(a -> a.getGuid().equals(def.getGuid()));
        project.setAccessoryDefinitions(definitions);
        return true;
    }

    /** The type of the first placed track the accessory switches, or null. */
    TrackType trackType(AccessoryDefinition def) {
        for (LayoutElementRef ref : def.getElements()) {
            PlacedTrack pt = canvas.findPlacedTrack(ref.getElementGuid());
            if (pt != null) {
                return pt.getDefinition().getType();
            }
        }
        return null;
    }

    /** Centres the view on the accessory's tracks (says so when none of them is on the layout). */
    void find(AccessoryDefinition def) {
        if (!canvas.centerOn(def.getElements())) {
            JOptionPane.showMessageDialog(canvas, "Accessory \"" + def.getName() + "\" is not on the layout.",
                    Messages.get("button.find"), JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
