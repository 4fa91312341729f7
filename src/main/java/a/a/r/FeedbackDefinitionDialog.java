/*
 * Lets the user create or edit one feedback contact definition (name, S88 flag, bus, module,
 * contact and two safety flags) in a modal dialog and hands the result back to the caller. The
 * constructor copies the known definitions and builds a combo box with a manual-entry label first
 * and the command-station definitions after it. It then builds the form and prefills it from the
 * feedback being edited. Choosing a command-station entry copies its values into the fields, while
 * OK validates the input, rejects combinations already in use and builds a new FeedbackDefinition.
 * A working occupied state, which can only be toggled while editing, is kept on the root pane and
 * read back through getRequestedOccupiedState.
 */
package a.a.r;

import a.a.d.CommandStationFeedbackDefinition;
import app.i18n.Messages;
import a.a.l.FeedbackDefinition;
import app.startup.HelpBrowser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Callers construct the dialog, show it, and after setVisible returns (the dialog is application
 * modal) read getResult and getRequestedOccupiedState.
 */
public class FeedbackDefinitionDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(FeedbackDefinitionDialog.class);

    /**
     * Holds the manual-entry label at index 0 followed by CommandStationFeedbackDefinition items,
     * hence the Object element type.
     */
    private final JComboBox<Object> feedbackComboBox;
    private final JTextField nameField = new JTextField(20);
    private final JCheckBox s88CheckBox = new JCheckBox(Messages.getString("feedbackDefinition.s88Feedback"));
    /**
     * The spinner models bound what the user can pick: bus 0 to 99, module 1 to 9999, contact 1 to
     * 16.
     */
    private final JSpinner busSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
    private final JSpinner moduleSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
    private final JSpinner contactSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
    /**
     * A private copy of the caller's list, so later changes to that list do not affect duplicate
     * detection.
     */
    private final List<FeedbackDefinition> existingFeedbackDefinitions;
    private final Consumer<FeedbackDefinition> findFeedbackAction;
    /**
     * Null when creating a new feedback; non-null switches the dialog into edit mode (combo
     * hidden, toggle and find buttons enabled, GUID kept).
     */
    private final FeedbackDefinition existingFeedback;
    /**
     * Stays null until OK succeeds, so cancelling or closing the window leaves the caller with
     * null.
     */
    private FeedbackDefinition result;
    private final JCheckBox excludeFromEmergencyStopCheckBox = new JCheckBox(Messages.getString("feedbackDefinition.excludeEmergencyStop"));
    private final JCheckBox unreliableCheckBox = new JCheckBox(Messages.getString("feedbackDefinition.markUnreliable"));
    private JLabel feedbackComboBoxLabel;
    private JPanel feedbackComboBoxPanel;

    /**
     * Creates a dialog for a new feedback, starting with a free occupied state and without a find
     * action.
     */
    public FeedbackDefinitionDialog(
            final Window owner,
            final List<CommandStationFeedbackDefinition> commandStationFeedbackDefinitions,
            final List<FeedbackDefinition> existingFeedbackDefinitions) {
        this(owner, commandStationFeedbackDefinitions, existingFeedbackDefinitions, null, false);
    }

    /**
     * Edit variant without an initial occupied state or find action; the occupied state starts as
     * free.
     */
    public FeedbackDefinitionDialog(
            final Window owner,
            final List<CommandStationFeedbackDefinition> commandStationFeedbackDefinitions,
            final List<FeedbackDefinition> existingFeedbackDefinitions,
            final FeedbackDefinition existingFeedback) {
        this(owner, commandStationFeedbackDefinitions, existingFeedbackDefinitions, existingFeedback, false);
    }

    public FeedbackDefinitionDialog(
            final Window owner,
            final List<CommandStationFeedbackDefinition> commandStationFeedbackDefinitions,
            final List<FeedbackDefinition> existingFeedbackDefinitions,
            final FeedbackDefinition existingFeedback,
            final boolean initialOccupiedState) {
        this(owner, commandStationFeedbackDefinitions, existingFeedbackDefinitions, existingFeedback,
                initialOccupiedState, null);
    }

    /**
     * Full constructor that the other three delegate to; a null findFeedbackAction leaves the find
     * button disabled.
     */
    public FeedbackDefinitionDialog(
            final Window owner,
            final List<CommandStationFeedbackDefinition> commandStationFeedbackDefinitions,
            final List<FeedbackDefinition> existingFeedbackDefinitions,
            final FeedbackDefinition existingFeedback,
            final boolean initialOccupiedState,
            final Consumer<FeedbackDefinition> findFeedbackAction) {
        // The window title depends only on whether an existing feedback was passed.
        super(owner,
                existingFeedback == null
                        ? Messages.getString("feedbackDefinition.newFeedback")
                        : Messages.getString("feedbackDefinition.editFeedback"),
                ModalityType.APPLICATION_MODAL);
        this.findFeedbackAction = findFeedbackAction;

        this.existingFeedback = existingFeedback;
        // A null list is treated as empty, so the duplicate check never has to handle a null
        // collection.
        this.existingFeedbackDefinitions = existingFeedbackDefinitions != null
                ? new ArrayList<>(existingFeedbackDefinitions)
                : new ArrayList<>();

        final List<Object> comboItems = new ArrayList<>();

        // Index 0 is a plain String, so selecting it makes onFeedbackSelected return without
        // touching the fields.
        comboItems.add(Messages.getString("feedbackDefinition.manualEntry"));

        if (commandStationFeedbackDefinitions != null) {
            comboItems.addAll(commandStationFeedbackDefinitions);
        }

        this.feedbackComboBox = new JComboBox<>(comboItems.toArray());
        this.feedbackComboBox.addActionListener(e -> onFeedbackSelected());

        // Must run before buildUi, because the state label read during prefilling takes its text
        // from this root-pane property.
        setWorkingOccupiedState(initialOccupiedState);
        buildUi();
        // Runs after buildUi because it writes into the components that buildUi has placed in the
        // content pane.
        prefillFields();

        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Scans the copied definitions for another entry whose type, bus, module and contact all
     * match, skipping null entries and the feedback being edited. For example, with an existing
     * S88 feedback on bus 0, module 1, contact 3, the arguments (true, 0, 1, 3) return true, while
     * (false, 0, 1, 3) return false because the type differs.
     */
    private boolean isDuplicateFeedbackCombination(
            final boolean s88,
            final int bus,
            final int module,
            final int contact) {

        for (final FeedbackDefinition feedbackDefinition : existingFeedbackDefinitions) {
            if (feedbackDefinition == null) {
                continue;
            }

            // The feedback being edited does not collide with itself.
            if (existingFeedback != null && existingFeedback.getGuid().equals(feedbackDefinition.getGuid())) {
                continue;
            }

            if (feedbackDefinition.isS88() != s88) {
                continue;
            }

            if (feedbackDefinition.getBusNumber() != bus) {
                continue;
            }

            if (feedbackDefinition.getModuleNumber() != module) {
                continue;
            }

            if (feedbackDefinition.getContactNumber() != contact) {
                continue;
            }

            // All four fields matched a different definition, so the combination is taken.
            return true;
        }

        return false;
    }

    /**
     * Null unless OK produced a definition.
     */
    public FeedbackDefinition getResult() {
        return result;
    }

    /**
     * Lays out the form on a three-column GridBagLayout: labels in column 0, and editors spanning
     * columns 1 and 2. gridwidth is reset to 1 after each spanning row so later cells do not
     * inherit the span.
     */
    private void buildUi() {
        final JPanel formPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;

        feedbackComboBoxLabel = new JLabel(Messages.getString("feedbackDefinition.existingFeedback"));
        c.gridx = 0;
        c.gridy = row;
        formPanel.add(feedbackComboBoxLabel, c);

        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(feedbackComboBox, c);
        row++;

        // In edit mode the identity comes from the existing feedback, so the command-station
        // picker is hidden and disabled.
        final boolean isEditExisting = existingFeedback != null;

        feedbackComboBoxLabel.setVisible(!isEditExisting);
        feedbackComboBox.setVisible(!isEditExisting);
        feedbackComboBox.setEnabled(!isEditExisting);

        final JButton mouseHelpButton = new JButton("ⓘ " + Messages.getString("feedbackDefinition.mouseHelp"));
        mouseHelpButton.setBorderPainted(false);
        mouseHelpButton.setContentAreaFilled(false);
        mouseHelpButton.setFocusPainted(false);
        mouseHelpButton.setHorizontalAlignment(SwingConstants.LEFT);

        // Walks up the owner chain from this dialog until it reaches a HelpBrowser window; if none
        // is found, the click does nothing.
        mouseHelpButton.addActionListener(e -> {
            Window owner = SwingUtilities.getWindowAncestor(FeedbackDefinitionDialog.this);
            while (owner != null && !(owner instanceof HelpBrowser)) {
                owner = owner.getOwner();
            }

            if (owner instanceof HelpBrowser) {
                final HelpBrowser browser = (HelpBrowser) owner;
                browser.showHelp(
                    "mouse.md",
                    Messages.getString("dialog.mouse.title"),
                    "Mouse Feedback");
            }
        });

        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 3;
        formPanel.add(mouseHelpButton, c);
        c.gridwidth = 1;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel("Name:"), c);
        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(nameField, c);
        c.gridwidth = 1;
        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel(Messages.getString("feedbackDefinition.bus")), c);
        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(busSpinner, c);
        c.gridwidth = 1;
        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel("Type:"), c);
        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(s88CheckBox, c);
        c.gridwidth = 1;
        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel(Messages.getString("feedbackDefinition.module")), c);
        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(moduleSpinner, c);
        c.gridwidth = 1;
        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel(Messages.getString("feedbackDefinition.contact")), c);
        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(contactSpinner, c);
        c.gridwidth = 1;
        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel(Messages.getString("feedbackDefinition.state")), c);

        // The component name is the only handle updateDisplayedFeedbackState has on this label,
        // because the label is local and found later by a tree search.
        final JLabel stateValueLabel = new JLabel();
        stateValueLabel.setName("feedbackStateValueLabel");

        c.gridx = 1;
        c.weightx = 1.0;
        formPanel.add(stateValueLabel, c);

        final JButton toggleButton = new JButton(Messages.getString("feedbackDefinition.toggle"));
        // Toggling only makes sense for a feedback that already exists; onToggle repeats the
        // check.
        toggleButton.setEnabled(existingFeedback != null);
        toggleButton.addActionListener(e -> onToggle());

        c.gridx = 2;
        c.weightx = 0.0;
        formPanel.add(toggleButton, c);

        final JButton findFeedbackButton = new JButton(
                Messages.getString("feedbackDefinition.findFeedback"));

        findFeedbackButton.setEnabled(
                existingFeedback != null
                        && findFeedbackAction != null);

        // The guards repeat the enabled condition, so the callback never runs with a missing
        // feedback or action.
        findFeedbackButton.addActionListener(e -> {
            if (existingFeedback == null) {
                return;
            }

            if (findFeedbackAction == null) {
                return;
            }

            findFeedbackAction.accept(existingFeedback);
        });

        row++;

        c.gridx = 0;
        c.gridy = row;
        formPanel.add(new JLabel(Messages.getString("feedbackDefinition.safety")), c);

        c.gridx = 1;
        c.gridwidth = 2;
        formPanel.add(excludeFromEmergencyStopCheckBox, c);
        c.gridwidth = 1;

        // The unreliable checkbox and the find button go on the next two rows under the safety
        // label, in column 1, so they line up with the emergency-stop checkbox.
        c.gridx = 1;
        c.gridy = row + 1;
        c.gridwidth = 2;

        formPanel.add(unreliableCheckBox, c);

        c.gridx = 1;
        c.gridy = row + 2;
        c.gridwidth = 2;

        formPanel.add(findFeedbackButton, c);

        // The form is not the content pane yet, so the label search finds nothing and this call
        // returns early; prefillFields repeats the call after setContentPane.
        updateDisplayedFeedbackState();

        final JButton saveButton = new JButton(Messages.getString("button.ok"));
        saveButton.addActionListener(e -> onOk());

        final JButton cancelButton = new JButton(Messages.getString("button.cancel"));
        cancelButton.addActionListener(e -> onCancel());

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(saveButton);
        buttons.add(cancelButton);

        final JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(formPanel, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        setContentPane(root);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(saveButton);
    }

    /**
     * Copies every editable field from the feedback being edited; for a new feedback only the
     * state label is refreshed, showing that it does not apply.
     */
    private void prefillFields() {
        if (existingFeedback == null) {
            updateDisplayedFeedbackState();
            return;
        }

        nameField.setText(existingFeedback.getName());
        s88CheckBox.setSelected(existingFeedback.isS88());
        busSpinner.setValue(existingFeedback.getBusNumber());
        moduleSpinner.setValue(existingFeedback.getModuleNumber());
        contactSpinner.setValue(existingFeedback.getContactNumber());
        excludeFromEmergencyStopCheckBox.setSelected(existingFeedback.isExcludeFromEmergencyStop());
        unreliableCheckBox.setSelected(existingFeedback.isUnreliable());

        // Puts the combo back on the manual-entry item, whose selection does not overwrite the
        // values just copied.
        feedbackComboBox.setSelectedIndex(0);
        updateDisplayedFeedbackState();
    }

    /**
     * Copies the name, type, bus, module and contact from the chosen command-station definition;
     * the safety checkboxes are left unchanged.
     */
    private void onFeedbackSelected() {
        final Object selected = feedbackComboBox.getSelectedItem();

        if (!(selected instanceof CommandStationFeedbackDefinition)) {
            return;
        }

        final CommandStationFeedbackDefinition definition = (CommandStationFeedbackDefinition) selected;

        nameField.setText(definition.getName());
        s88CheckBox.setSelected(definition.isS88());
        busSpinner.setValue(definition.getBus());
        moduleSpinner.setValue(definition.getModule());
        contactSpinner.setValue(definition.getContact());
    }

    /**
     * Returns null for a new feedback, otherwise the state after any toggles, starting from
     * initialOccupiedState.
     */
    public Boolean getRequestedOccupiedState() {
        if (existingFeedback == null) {
            return null;
        }

        return getWorkingOccupiedState();
    }

    // The working occupied state is kept as a client property of the root pane.
    private void setWorkingOccupiedState(final boolean occupied) {
        getRootPane().putClientProperty("feedbackDialog.occupiedState", occupied);
    }

    /**
     * Shows OCCUPIED or FREE from the working state for an existing feedback; it does nothing when
     * the label is not yet reachable from the content pane.
     */
    private void updateDisplayedFeedbackState() {
        final JLabel stateValueLabel = findStateValueLabel(getContentPane());

        if (stateValueLabel == null) {
            return;
        }

        if (existingFeedback == null) {
            stateValueLabel.setText("(not applicable)");
            return;
        }

        stateValueLabel.setText(getWorkingOccupiedState() ? "OCCUPIED" : "FREE");
    }

    private void onToggle() {
        if (existingFeedback == null) {
            return;
        }

        // Flips the stored flag and refreshes the label; the new value is only reported through
        // getRequestedOccupiedState.
        setWorkingOccupiedState(!getWorkingOccupiedState());
        updateDisplayedFeedbackState();
    }

    /**
     * Depth-first search of the component tree for the label named feedbackStateValueLabel,
     * returning the first match or null.
     */
    private JLabel findStateValueLabel(final Container container) {
        if (container == null) {
            return null;
        }

        for (final Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                final JLabel label = (JLabel) component;

                if ("feedbackStateValueLabel".equals(label.getName())) {
                    return label;
                }
            }

            // JLabel is itself a Container, so labels are searched into as well; this is harmless
            // because they have no children here.
            if (component instanceof Container) {
                final JLabel result = findStateValueLabel((Container) component);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    private boolean getWorkingOccupiedState() {
        final Object value = getRootPane().getClientProperty("feedbackDialog.occupiedState");
        // A missing property counts as false, so an unset state reads as free.
        return Boolean.TRUE.equals(value);
    }

    /**
     * Checks the input in order (non-blank name, then a unique combination) and shows a warning
     * and keeps the dialog open on the first failure. On success it stores the result and disposes
     * the dialog.
     */
    private void onOk() {
        // Surrounding whitespace is removed, so a name of only spaces counts as empty and is
        // rejected.
        final String name = nameField.getText() != null ? nameField.getText().trim() : "";

        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this,
                    "Please enter a feedback name.",
                    "Invalid input",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Spinner values are read through Number, so the conversion does not depend on the boxed
        // type the model holds.
        final int bus = ((Number) busSpinner.getValue()).intValue();
        final int module = ((Number) moduleSpinner.getValue()).intValue();
        final int contact = ((Number) contactSpinner.getValue()).intValue();
        final boolean s88 = s88CheckBox.isSelected();
        final boolean excludeFromEmergencyStop = excludeFromEmergencyStopCheckBox.isSelected();
        final boolean unreliable = unreliableCheckBox.isSelected();

        if (isDuplicateFeedbackCombination(s88, bus, module, contact)) {
            JOptionPane.showMessageDialog(
                    this,
                    "A feedback with this combination already exists:\n\n"
                            + "Type   : " + (s88 ? "S88" : "CS3 direct") + "\n"
                            + "Bus    : " + bus + "\n"
                            + "Module : " + module + "\n"
                            + "Contact: " + contact + "\n\n"
                            + "Please choose a different feedback.",
                    "Duplicate feedback",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // A new definition gets a null GUID and no elements; an edited one keeps its GUID and
            // elements, so references to it stay intact.
            if (existingFeedback == null) {

                result = new FeedbackDefinition(
                        null,
                        name,
                        s88,
                        bus,
                        module,
                        contact,
                        excludeFromEmergencyStop,
                        unreliable,
                        Collections.emptyList());
            } else {
                result = new FeedbackDefinition(
                        existingFeedback.getGuid(),
                        name,
                        s88,
                        bus,
                        module,
                        contact,
                        excludeFromEmergencyStop,
                        unreliable,
                        existingFeedback.getElements());
            }

            // Runs only after result is assigned; if the constructor throws, result keeps its
            // previous value and the dialog stays open.
            dispose();

        } catch (final IllegalArgumentException ex) {
            // The constructor's own message is shown, so its validation rules decide the wording.
            JOptionPane.showMessageDialog(
                    this,
                    ex.getMessage(),
                    "Invalid input",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Clears result explicitly, so getResult returns null after Cancel.
     */
    private void onCancel() {
        result = null;
        dispose();
    }
}
