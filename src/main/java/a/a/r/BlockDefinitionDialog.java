/*
 * Modal form that creates or edits a block definition with name, type, direction mode, maximum
 * speed, station dwell seconds and comment. The constructor builds the form and, in edit mode,
 * fills it from the given block. The caller shows the dialog and then reads getResult, which stays
 * null after cancel or closing the window. OK checks the text fields and builds a new
 * BlockDefinition. In edit mode it carries over the original's guid, elements, feedback guids,
 * geometric direction and stop and brake positions. The given block is only read, never changed.
 */
package a.a.r;

import app.feedback.block.BlockType;
import app.feedback.block.DirectionMode;
import app.i18n.Messages;
import a.a.l.BlockDefinition;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class BlockDefinitionDialog
extends JDialog {

	/** Creates the dialog; loads the given block's values when it is not null. */
	public BlockDefinitionDialog(Window owner, BlockDefinition block) {
		// A null block means creating a new one, which gets a different title from editing.
		super(owner, block == null ? Messages.get("trackCanvas.blockProperties.title") : Messages.get("blockDefinition.edit.title"), Dialog.ModalityType.APPLICATION_MODAL);
		this.originalBlock = block;
		buildUi();
		if (block != null) {
			loadBlock(block);
		}
		// Packing after loading lets the window size to the loaded values.
		pack();
		setLocationRelativeTo(owner);
	}

	/** Returns the resulting block, or null if cancelled. */
	public BlockDefinition getResult() {
		return result;
	}

	// ---- private ----

	private static final long serialVersionUID = 1L;

	private final javax.swing.JTextField	nameField					= new javax.swing.JTextField(20);
	private final javax.swing.JComboBox<BlockType> typeComboBox = new javax.swing.JComboBox<>(BlockType.values());
	private final javax.swing.JComboBox<DirectionMode> directionModeComboBox = new javax.swing.JComboBox<>(DirectionMode.values());
	private final javax.swing.JTextField	maximumSpeedField			= new javax.swing.JTextField(10);
	private final javax.swing.JTextArea		commentArea					= new javax.swing.JTextArea(5, 20);
	private final javax.swing.JTextField	stationDwellSecondsField	= new javax.swing.JTextField(10);
	/**
	 * Null in create mode; in edit mode it supplies the values the form does not show.
	 */
	private final BlockDefinition			originalBlock;
	private BlockDefinition result;



	private void buildUi() {
		javax.swing.JPanel formPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
		// One constraints object is reused for every cell, so each setting stays in force for all
		// later adds until changed.
		java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.insets = new java.awt.Insets(4, 4, 4, 4);
		gbc.anchor = java.awt.GridBagConstraints.WEST;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;

		int row = 0;

		// Name
		gbc.gridx = 0;
		gbc.gridy = row;
		formPanel.add(new javax.swing.JLabel(Messages.get("label.name.colon")), gbc);
		gbc.gridx = 1;
		formPanel.add(nameField, gbc);
		row++;

		// Type
		gbc.gridx = 0;
		gbc.gridy = row;
		formPanel.add(new javax.swing.JLabel(Messages.get("label.type.colon")), gbc);
		gbc.gridx = 1;
		formPanel.add(typeComboBox, gbc);
		row++;

		// Direction mode
		gbc.gridx = 0;
		gbc.gridy = row;
		formPanel.add(new javax.swing.JLabel(Messages.get("blockDefinition.directionMode.label")), gbc);
		gbc.gridx = 1;
		formPanel.add(directionModeComboBox, gbc);
		row++;

		// Maximum speed
		gbc.gridx = 0;
		gbc.gridy = row;
		formPanel.add(new javax.swing.JLabel(Messages.get("blockDefinition.maximumSpeed.label")), gbc);
		gbc.gridx = 1;
		formPanel.add(maximumSpeedField, gbc);
		row++;

		gbc.gridx = 0;
		gbc.gridy = row;
		formPanel.add(new javax.swing.JLabel(Messages.get("blockDefinition.stationDwellSeconds.label")), gbc);
		gbc.gridx = 1;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		formPanel.add(stationDwellSecondsField, gbc);
		row++;

		// Comment
		gbc.gridx = 0;
		gbc.gridy = row;
		// Anchor NORTHWEST and fill BOTH stay set from here on and apply only to the comment row
		// because it is added last.
		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		formPanel.add(new javax.swing.JLabel(Messages.get("label.comment.colon")), gbc);
		gbc.gridx = 1;
		gbc.fill = java.awt.GridBagConstraints.BOTH;
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		formPanel.add(commentArea, gbc);

		// Buttons
		javax.swing.JButton okButton = new javax.swing.JButton(Messages.get("button.ok"));
		okButton.addActionListener(e -> onOk());
		javax.swing.JButton cancelButton = new javax.swing.JButton(Messages.get("button.cancel"));
		cancelButton.addActionListener(e -> onCancel());

		javax.swing.JPanel buttonPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		javax.swing.JPanel mainPanel = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
		mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(formPanel, java.awt.BorderLayout.CENTER);
		mainPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		setContentPane(mainPanel);
		// Pressing Enter in the form triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	private void loadBlock(BlockDefinition block) {
		nameField.setText(block.getName());
		typeComboBox.setSelectedItem(block.getType());
		directionModeComboBox.setSelectedItem(block.getDirectionMode());
		// A null value shows as an empty field, which onOk turns back into null, so unset values
		// survive an unchanged OK.
		maximumSpeedField.setText(block.getMaximumSpeed() == null ? "" : String.valueOf(block.getMaximumSpeed()));
		stationDwellSecondsField.setText(block.getStationDwellSeconds() == null ? "" : String.valueOf(block.getStationDwellSeconds()));
		commentArea.setText(block.getComment() == null ? "" : block.getComment());
	}

	private void onOk() {
		String name = nameField.getText() != null ? nameField.getText().trim() : "";
		// A blank or whitespace-only name shows a warning and keeps the dialog open with result
		// unchanged.
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this, Messages.get("blockDefinition.validation.nameRequired"),
					Messages.get("dialog.invalidInput.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		BlockType type = (BlockType)typeComboBox.getSelectedItem();
		DirectionMode dirMode = (DirectionMode)directionModeComboBox.getSelectedItem();

		Integer maxSpeed = null;
		String maxSpeedText = maximumSpeedField.getText() != null ? maximumSpeedField.getText().trim() : "";
		// Trimmed text such as " 45 " parses to 45, while "4.5" or "fast" triggers the
		// whole-number warning; the sign is not checked here.
		if (!maxSpeedText.isEmpty()) {
			try {
				maxSpeed = Integer.valueOf(maxSpeedText);
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, Messages.get("blockDefinition.validation.maximumSpeedWholeNumber"),
						Messages.get("dialog.invalidInput.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		Integer stationDwellSeconds = null;
		String dwellText = stationDwellSecondsField.getText() != null ? stationDwellSecondsField.getText().trim() : "";
		if (!dwellText.isEmpty()) {
			try {
				stationDwellSeconds = Integer.valueOf(dwellText);
				// "0" is accepted, but "-1" parses and is then rejected with its own message.
				if (stationDwellSeconds.intValue() < 0) {
					JOptionPane.showMessageDialog(this, Messages.get("blockDefinition.validation.stationDwellNonNegative"),
							Messages.get("dialog.invalidInput.title"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, Messages.get("blockDefinition.validation.stationDwellWholeNumber"),
						Messages.get("dialog.invalidInput.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// The comment is stored as typed, without trimming.
		String comment = commentArea.getText();

		// If the BlockDefinition constructor throws IllegalArgumentException, its message is shown
		// and the dialog stays open with result unchanged.
		try {
			// In create mode the guid, elements and feedback guids are passed as null.
			BlockDefinition b = new BlockDefinition(
					originalBlock == null ? null : originalBlock.getGuid(),
					name,
					type,
					dirMode,
					maxSpeed,
					comment,
					originalBlock == null ? null : originalBlock.getElements(),
					originalBlock == null ? null : originalBlock.getFeedbackGuids());

			b.setStationDwellSeconds(stationDwellSeconds);
			// Edit mode copies the geometric direction and the forward and reverse stop and brake
			// positions unchanged from the original.
			if (originalBlock != null) {
				b.setGeometricDirection(originalBlock.getStartElement(), originalBlock.getStartConnectorId(),
						originalBlock.getEndElement(), originalBlock.getEndConnectorId());
				b.setForwardStopPosition(originalBlock.getForwardStopPosition());
				b.setForwardBrakePosition(originalBlock.getForwardBrakePosition());
				b.setReverseStopPosition(originalBlock.getReverseStopPosition());
				b.setReverseBrakePosition(originalBlock.getReverseBrakePosition());
			}

			// The result is set only after the new block is fully built, before the window closes.
			result = b;
			dispose();
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(),
					Messages.get("dialog.invalidInput.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void onCancel() {
		result = null;
		dispose();
	}
}
