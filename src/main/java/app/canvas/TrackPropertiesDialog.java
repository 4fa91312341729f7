/*
 * Holds two static modal dialogs shown with JOptionPane: editHeights returns the two spinner
 * values, and editTurntable fills a table from the turntable's catalogue connectors and the
 * placement's current overrides, then builds a new PlacedTrack from the edited rows. Neither keeps
 * state between calls, and both return null when the user does not press OK.
 */
package app.canvas;

import a.a.b.TrackConnector;
import app.i18n.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * The canvas's small modal dialogs for what a placement holds that the user may change:
 * the heights of a track, and a turntable's connections (spoke labels) and sheds.
 */
final class TrackPropertiesDialog {

    private TrackPropertiesDialog() {
    }

    /** The two heights in mm, or null when cancelled. */
    static double[] editHeights(Component parent, String info, String labelA, String labelB, double a, double b) {
        // The starting heights must lie within -1000 to 5000, since SpinnerNumberModel rejects a
        // value outside its bounds.
        JSpinner spinnerA = new JSpinner(new SpinnerNumberModel(a, -1000.0, 5000.0, 1.0));
        JSpinner spinnerB = new JSpinner(new SpinnerNumberModel(b, -1000.0, 5000.0, 1.0));
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel(info));
        // The empty label fills the second grid cell, so the info text gets a row of its own.
        panel.add(new JLabel());
        panel.add(new JLabel(labelA));
        panel.add(spinnerA);
        panel.add(new JLabel(labelB));
        panel.add(spinnerB);
        if (JOptionPane.showConfirmDialog(parent, panel, Messages.get("context.properties"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        return new double[] { ((Number) spinnerA.getValue()).doubleValue(), ((Number) spinnerB.getValue()).doubleValue() };
    }

    /**
     * Edits which spokes of a turntable are connected, the label each connection gets and which are
     * sheds. Returns the changed placement (same guid), or null when cancelled. With no spoke
     * connected the turntable has no explicit connections (every spoke counts).
     */
    static PlacedTrack editTurntable(Component parent, PlacedTrack pt) {
        Map<String, String> overrides = pt.getConnectorOverrides();
        // The Boolean column classes make JTable draw checkboxes for Connected and Shed; column 0,
        // the spoke id, stays read-only.
        DefaultTableModel model = new DefaultTableModel(new Object[] { "Spoke", "Connected", "Label", "Shed" }, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == 1 || column == 3 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column > 0;
            }
        };
        for (TrackConnector spoke : pt.getDefinition().getConnectors()) {
            String id = spoke.getId();
            // A label stored under "A" belongs to spoke T01: with overrides {A: "Main"}, T01 shows
            // "Main" and is ticked as connected.
            boolean first = "T01".equalsIgnoreCase(id) && overrides.containsKey("A");
            String label = overrides.getOrDefault(id, first ? overrides.get("A") : null);
            // A missing or blank label, or one that is just "A", falls back to the spoke's own id.
            if (label == null || label.isBlank() || "A".equalsIgnoreCase(label)) {
                label = id;
            }
            // A spoke is ticked only when the placement has explicit connections and one of them
            // covers this spoke; the Shed tick is looked up by label, not by id.
            model.addRow(new Object[] { id, pt.hasConnectorOverrides() && (overrides.containsKey(id) || first),
                    label, pt.isConnectorDisabled(label) });
        }
        JTable table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(380, 360));
        if (JOptionPane.showConfirmDialog(parent, scroll, Messages.get("context.turntableConnections"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        // Ends any cell edit still open, so a value typed without pressing Enter is read below.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        Map<String, String> connected = new LinkedHashMap<>();
        Set<String> sheds = new LinkedHashSet<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            String id = (String) model.getValueAt(row, 0);
            String label = String.valueOf(model.getValueAt(row, 2)).trim();
            label = label.isEmpty() ? id : label;
            if (Boolean.TRUE.equals(model.getValueAt(row, 1))) {
                connected.put(id, label);
            }
            if (Boolean.TRUE.equals(model.getValueAt(row, 3))) {
                // Sheds are stored by label, the same key that isConnectorDisabled is checked
                // against when the table is filled.
                sheds.add(label);
            }
        }
        // No ticked spoke gives null connections, meaning every spoke counts; the sheds are kept
        // even then.
        return new PlacedTrack(pt.getGuid(), pt.getDefinition(), pt.getX(), pt.getY(), pt.getRotationDegrees(),
                pt.getHeightAMm(), pt.getHeightBMm(), connected.isEmpty() ? null : connected, sheds);
    }
}
