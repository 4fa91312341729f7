package app.canvas;

import a.a.b.TrackConnector;
import a.a.d.CommandStation;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryType;
import a.a.l.RailKernelProject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.Component;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Operates a placed turntable from the canvas menu: sends the "Operate Turntable" commands for the
 * turntable accessory defined on the track, and keeps the drawn bridge where the real one stands
 * (calibration, then one connector per step).
 *
 * <p>A turntable accessory takes 16 consecutive Motorola addresses A..A+15 (A is its address; 225
 * for the Märklin 7686/7687 turntable decoder). That decoder uses A for End/Input, A+1 for
 * Clear/Turn, A+2 for Step, A+3..A+14 for the tracks 1-24 (two per address) and leaves A+15 free.
 * Each menu command is one address and position (0 = red, 1 = green):</p>
 * <pre>
 *   step clockwise   A+2  1     step counter-clockwise  A+2  0
 *   message          A+12 0     operating sound         A+12 1
 *   short beep       A+13 0     long beep               A+13 1
 *   lamp             A+14 0     lantern                 A+14 1
 *   stop             A+15 0     go                      A+15 1
 * </pre>
 */
final class TurntableOperator {

    private static final Logger log = LogManager.getLogger(TurntableOperator.class);

    /** Address offset of the Step command from the turntable's first address. */
    static final int STEP_OFFSET = 2;

    /** D5 of the pulse; the station switches the power off again after the pulse. */
    private static final int POWER_ON = 1;

    /** The commands of the "Operate Turntable" menu: offset from the first address, and position. */
    enum Command {
        STEP_CLOCKWISE(STEP_OFFSET, 1),
        STEP_COUNTERCLOCKWISE(STEP_OFFSET, 0),
        MESSAGE(12, 0),
        OPERATING_SOUND(12, 1),
        SHORT_BEEP(13, 0),
        LONG_BEEP(13, 1),
        LAMP(14, 0),
        LANTERN(14, 1),
        STOP(15, 0),
        GO(15, 1);

        final int offset;
        final int position;

        Command(int offset, int position) {
            this.offset = offset;
            this.position = position;
        }
    }

    private TurntableOperator() {
    }

    /** The turntable accessory whose elements reference the track (or its bridge), or null. */
    static AccessoryDefinition accessoryOf(RailKernelProject project, PlacedTrack pt) {
        return project.getAccessoryDefinitions().stream()
                .filter(a -> a.getType() == AccessoryType.TURNTABLE)
                .filter(a -> a.getElements().stream().anyMatch(ref -> ref.getElementGuid().equals(pt.getGuid())))
                .findFirst().orElse(null);
    }

    /** Sends the command for the track's turntable; says why not in a message. True when sent. */
    static boolean operate(Component parent, CommandStation station, RailKernelProject project, PlacedTrack pt,
                           Command command) {
        String problem = send(station, accessoryOf(project, pt), command);
        if (problem != null) {
            JOptionPane.showMessageDialog(parent, problem, "Operate Turntable", JOptionPane.INFORMATION_MESSAGE);
        }
        return problem == null;
    }

    /**
     * Sends the command to the station: a step as {@code pulseTurntableStep} on the Step address,
     * any other command as {@code pulseTurntableTrack} on its address (track {@code offset + 1}
     * counted from the first address). The first address's UID comes from the station; without
     * one, the turntable the station itself knows is used.
     *
     * @return null when sent, otherwise why it was not sent
     */
    static String send(CommandStation station, AccessoryDefinition turntable, Command command) {
        if (turntable == null) {
            return "No turntable accessory is defined on this turntable.\n"
                    + "Define an accessory of type Turntable (16 Motorola addresses) on this track first.";
        }
        if (station == null) {
            return "No command station is connected.";
        }
        Integer uid = turntable.getAddresses().isEmpty() ? null
                : station.calculateCs3Uid(turntable.getAddresses().get(0), turntable.getProtocol());
        if (uid == null) {
            uid = station.getDiscoveredTurntableCommandUid();
        }
        if (uid == null) {
            return "The command station knows no address for turntable " + turntable.getName() + ".";
        }
        try {
            if (command.offset == STEP_OFFSET) {
                station.pulseTurntableStep(uid + STEP_OFFSET, command == Command.STEP_CLOCKWISE);
            } else {
                station.pulseTurntableTrack(uid, command.offset + 1, command.position, POWER_ON);
            }
        } catch (RuntimeException e) {
            log.warn("Turntable {} {} not sent", turntable.getName(), command, e);
            return "Sending to the command station failed: " + e.getMessage();
        }
        log.info("Turntable {} {}: address offset {} position {}", turntable.getName(), command, command.offset,
                command.position);
        return null;
    }

    /**
     * Calibration: asks which connector the real bridge stands at now. Returns that connector's
     * angle (the bridge angle to draw), or null when cancelled or the turntable has no connectors.
     */
    static Double askBridgeConnector(Component parent, PlacedTrack pt, double bridgeAngle) {
        List<TrackConnector> connectors = pt.getResolvedConnectors();
        if (connectors.isEmpty()) {
            return null;
        }
        JComboBox<String> combo = new JComboBox<>(connectors.stream()
                .map(c -> String.format(Locale.US, "%s  (%.1f°)", c.getId(), c.getAngle())).toArray(String[]::new));
        int nearest = 0;
        for (int i = 1; i < connectors.size(); i++) {
            if (distance(connectors.get(i).getAngle(), bridgeAngle) < distance(connectors.get(nearest).getAngle(), bridgeAngle)) {
                nearest = i;
            }
        }
        combo.setSelectedIndex(nearest);
        Object[] message = { "Which connector does the bridge stand at now?", combo };
        if (JOptionPane.showConfirmDialog(parent, message, "Calibrate Turntable", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        return connectors.get(combo.getSelectedIndex()).getAngle();
    }

    /**
     * The bridge angle after one step: the next connector clockwise (larger angle, as the canvas's
     * y axis points down) or counter-clockwise; the same angle when there is no other connector.
     */
    static double nextBridgeAngle(PlacedTrack pt, double bridgeAngle, boolean clockwise) {
        double next = bridgeAngle;
        double nearest = 360.0;
        for (TrackConnector c : pt.getResolvedConnectors()) {
            double delta = clockwise ? normalize(c.getAngle() - bridgeAngle) : normalize(bridgeAngle - c.getAngle());
            if (delta > 1e-6 && delta < nearest) {
                nearest = delta;
                next = c.getAngle();
            }
        }
        return next;
    }

    private static double distance(double a, double b) {
        double d = normalize(a - b);
        return Math.min(d, 360.0 - d);
    }

    private static double normalize(double angle) {
        double a = angle % 360.0;
        return a < 0.0 ? a + 360.0 : a;
    }
}
