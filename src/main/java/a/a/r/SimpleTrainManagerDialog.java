/*
 * Shows the project's simple-train roster in a modal list where trains can be added, edited,
 * unplaced and deleted. The JList model mirrors project.getTrains(): onAdd and onDelete change
 * both lists together, while edits and unplacing act on the Vehicle objects and then only repaint.
 * A placed train's entry shows the name of its block, looked up in the project's block
 * definitions. After each action and each settled selection change, updateTrainActionButtons finds
 * the Edit, Unplace and Delete buttons by component name and enables them from the selected
 * train's placement. Adding is capped by the license edition read from a HelpBrowser owner.
 */
package a.a.r;

import app.startup.HelpBrowser;
import app.calibration.CalibrationManager;
import app.i18n.Messages;
import a.a.k.LicenseService;
import a.a.l.BlockDefinition;
import a.a.l.RailKernelProject;
import app.vehicle.Vehicle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SimpleTrainManagerDialog extends JDialog
{

    private static final long serialVersionUID = 1L;
	private final RailKernelProject project;
    private DefaultListModel<Vehicle> listModel = new DefaultListModel<>();
    /**
     * Built on listModel at field initialization, before the constructor body runs buildUI.
     */
    private JList<Vehicle> trainList = new JList<>(listModel);

	// Injected service
	private final CalibrationManager calibrationManager;

	// Optional handler: when set, "Unplace" delegates to this handler instead of
	// unplacing the train directly. Trains are NOT removed from the roster.
	private final Consumer<Vehicle> unplaceTrainHandler;

	public SimpleTrainManagerDialog(Window parent, RailKernelProject project, CalibrationManager calibrationManager)
	{
		// With no handler, Unplace falls back to calling clear() on the selected train.
		this(parent, project, calibrationManager, null);
	}

	public SimpleTrainManagerDialog(Window parent,
			RailKernelProject project, CalibrationManager calibrationManager, Consumer<Vehicle> unplaceTrainHandler)
	{
		// APPLICATION_MODAL blocks every other window of the application while the roster is open.
		super(parent, Messages.text("simpleTrainManager.title"), Dialog.ModalityType.APPLICATION_MODAL);
		this.project = project;
		this.calibrationManager = calibrationManager;
		this.unplaceTrainHandler = unplaceTrainHandler;

		buildUI();
		loadData();
		updateTrainActionButtons();

		setSize(480, 400);
		setLocationRelativeTo(parent);
	}

	/**
	 * Reads the license edition of the owner window's license service and returns the maximum number
	 * of simple trains allowed for it. Returns 0 if no license information is available.
	 */
	private int getMaximumAllowedSimpleTrains()
	{
		// Try to get HelpBrowser instance (owner) and query its LicenseService
		Window owner = this.getOwner();
        
		// An owner that is not a HelpBrowser ends at return 0, and onAdd then refuses every
		// addition.
		if (owner instanceof HelpBrowser)
		{
			HelpBrowser hb = (HelpBrowser) owner;
			LicenseService license = hb.getLicenseService();

			if (license == null) return 0;

			var result = license.getCurrentResult();

			// A missing or invalid license result also caps the roster at 0.
			if (result == null || !result.isValid()) return 0;

			var info = result.getLicenseInfo();

			if (info == null) return 0;
            
            var ed = info.getEdition();
            
            if (ed == null) return 0;
            
            // Map edition -> max trains
            return switch (ed) {
              case DEMO       -> 1;
              case STANDARD   -> 3;
              case PLUS       -> 6;
              // With Integer.MAX_VALUE, the size check in onAdd in practice never trips.
              case ENTERPRISE -> Integer.MAX_VALUE;
            };
		}

		return 0;
	}

	private void buildUI()
	{

		setLayout(new BorderLayout(8, 8));

		trainList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Custom renderer shows optional "(BlockName)" suffix for placed trains
		trainList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// The super call applies the default colors, font and selection highlight before
				// the text is replaced.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if (value instanceof Vehicle)
				{
					Vehicle t = (Vehicle) value;
					setText(formatTrainListEntry(t));
				} else
				{
					setText("");
				}

				return this;
			}
		});

		// Update Edit/Unplace/Delete button state on selection changes
		trainList.addListSelectionListener(e -> {
			// Intermediate events during a mouse drag are ignored, so buttons update once per
			// settled selection.
			if (!e.getValueIsAdjusting())
				updateTrainActionButtons();
		});

		add(new JScrollPane(trainList), BorderLayout.CENTER);

		JButton btnAdd = new JButton(Messages.text("button.add"));
		btnAdd.addActionListener(e -> onAdd());

		JButton btnEdit = new JButton(Messages.text("button.edit"));
		// These names must match the strings in updateTrainActionButtons; if they differ,
		// findButtonByName returns null and that button's enabled state is no longer updated.
		btnEdit.setName("simpleTrainEditButton");
		btnEdit.addActionListener(e -> onEdit());

		JButton btnUnplace = new JButton(Messages.text("simpleTrain.unplace"));
		btnUnplace.setName("simpleTrainUnplaceButton");
		btnUnplace.addActionListener(e -> onUnplace());

		JButton btnDelete = new JButton(Messages.text("button.delete"));
		btnDelete.setName("simpleTrainDeleteButton");
		btnDelete.addActionListener(e -> onDelete());

		JButton btnClose = new JButton(Messages.text("button.close"));
		btnClose.addActionListener(e -> dispose());

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnAdd);
		buttonPanel.add(btnEdit);
		buttonPanel.add(btnUnplace);
		buttonPanel.add(btnDelete);
		buttonPanel.add(btnClose);

		add(buttonPanel, BorderLayout.SOUTH);
	}

	private void loadData()
	{
		// Clearing first keeps a reload from listing trains twice.
		listModel.clear();
        
        List<Vehicle> trains = project.getTrains();
		
        if (trains != null)
        {
            for (Vehicle train : trains)
            {
                listModel.addElement(train);
            }
        }

		// Ensure initial button state + repaint for placed-train name resolution
		updateTrainActionButtons();
		trainList.repaint();
	}

	private void onAdd()
	{
		// Example: STANDARD gives 3, so with 3 trains already present 3 >= 3 and the add is
		// refused; with no license data maxAllowed is 0 and even an empty roster cannot grow.
		int maxAllowed = getMaximumAllowedSimpleTrains();

		if (project.getTrains().size() >= maxAllowed)
		{
			JOptionPane.showMessageDialog(
					this,
					"Your current license allows a maximum of " + maxAllowed + " simple train(s).",
					"License Limit",
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		// Pass calibrationManager into nested dialog
		SimpleTrainDialog dlg = new SimpleTrainDialog(this, project.getLocomotives(), calibrationManager);
		dlg.setVisible(true);

		// A null result leaves both the project list and the list model unchanged.
		Vehicle result = dlg.getResult();

		if (result != null)
		{
			// The new train goes into both the project list and the list model so they stay in
			// step.
			project.getTrains().add(result);
			listModel.addElement(result);
			// Passing true scrolls the new entry into view; the selection change also reaches the
			// listener that updates the buttons.
			trainList.setSelectedValue(result, true);
		}

		updateTrainActionButtons();
		trainList.repaint();
	}

	private void onEdit()
	{
		Vehicle selected = trainList.getSelectedValue();

		if (selected == null)
			return;

		// Pass calibrationManager into nested dialog
		SimpleTrainDialog dlg = new SimpleTrainDialog(this, project.getLocomotives(), calibrationManager, selected);
		dlg.setVisible(true);

		// Edits happen in-place on a reference, so we only need to refresh optional suffix rendering.
		trainList.repaint();
		updateTrainActionButtons();
	}

	private void onDelete()
	{
		Vehicle selected = trainList.getSelectedValue();

		if (selected == null)
			return;

		// Placed trains may not be deleted. Unplace first.
		if (selected.hasBlockId())
		{
			JOptionPane.showMessageDialog(
					this,
					"Placed trains cannot be deleted.\n\nUnplace the train first.",
					"Delete Train",
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		// This prompt is reached only for unplaced trains, because placed ones returned above.
		int choice = JOptionPane.showConfirmDialog(
				this,
				"Are you sure you want to permanently delete train:\n\n" + selected.getName() + " ?",
				"Confirm Delete Train",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);

		if (choice != JOptionPane.YES_OPTION)
			return;

		// Removing from both lists keeps them in step; removeElement drops only the first matching
		// entry.
		project.getTrains().remove(selected);
		listModel.removeElement(selected);

		updateTrainActionButtons();
		trainList.repaint();
	}

	private void onUnplace()
	{
		Vehicle selected = trainList.getSelectedValue();

		if (selected == null)
			return;

		// An unplaced train needs no unplacing; the Unplace button is normally disabled in this
		// case anyway.
		if (selected.hasBlockId() == false)
			return;

		int choice = JOptionPane.showConfirmDialog(
				this,
				"Unplace train '" + selected.getName() + "'?",
				"Confirm",
				JOptionPane.YES_NO_OPTION);

		if (choice != JOptionPane.YES_OPTION)
			return;

		// If available, delegate to the unplace handler.
		if (unplaceTrainHandler != null)
		{
			unplaceTrainHandler.accept(selected);
		} 
		else
		{
			// Fallback: unplace the train directly.
			selected.clear();
		}

		// Update labels + button states
		trainList.repaint();
		updateTrainActionButtons();
	}

private void updateTrainActionButtons()
{
	// The buttons are looked up by name on each call rather than held in fields. Example: a placed
	// train selected gives Edit on, Delete off and Unplace on; no selection turns all three off.
	Vehicle selected = trainList.getSelectedValue();

	// Edit: always allowed when a train is selected (placed or unplaced).
	JButton btnEdit = findButtonByName(getContentPane(), "simpleTrainEditButton");

	if (btnEdit != null)
	{
		btnEdit.setEnabled(selected != null);
	}

	// Delete: only allowed for unplaced trains.
	JButton btnDelete = findButtonByName(getContentPane(), "simpleTrainDeleteButton");

	if (btnDelete != null)
	{
		boolean allowDelete = (selected != null) && !selected.hasBlockId();
		btnDelete.setEnabled(allowDelete);
	}
    
	// Unplace: only allowed when selected train has blockId (is placed).
	JButton btnUnplace = findButtonByName(getContentPane(), "simpleTrainUnplaceButton");

	// A missing Unplace button just ends the update; Edit and Delete have already been set.
	if (btnUnplace == null)
		return;

	boolean allowUnplace = (selected != null) && selected.hasBlockId();
	btnUnplace.setEnabled(allowUnplace);
}

	/**
	 * Example: "Freight 1" placed in a block named "Yard A" shows as "Freight 1 (Yard A)"; an
	 * unknown block GUID or a blank block name gives "Freight 1 (?)".
	 */
	private String formatTrainListEntry(Vehicle t)
	{
		if (t == null)
			return "";

		String baseName = t.getName();

		// Unplaced: just show identity
		if (t.hasBlockId() == false)
			return baseName;

		String blockName = findBlockNameByGuid(t.getBlockId());

		if (blockName == null || blockName.isBlank())
			return baseName + " (?)";

		return baseName + " (" + blockName + ")";
	}

	/**
	 * Returns the name of the first block whose GUID matches, or null when the project, its block
	 * list or a match is missing.
	 */
	private String findBlockNameByGuid(String blockGuid)
	{
		if (blockGuid == null || project == null || project.getBlockDefinitions() == null)
			return null;

		for (BlockDefinition bd : project.getBlockDefinitions())
		{
			if (bd == null)
				continue;

			if (blockGuid.equals(bd.getGuid()))
				return bd.getName();
		}

		return null;
	}

	/**
	 * Depth-first search in component order that returns the first match. A JButton is itself a
	 * Container, so the search also descends into a button's children when its name does not
	 * match.
	 */
	private JButton findButtonByName(java.awt.Container root, String buttonName)
	{
		if (root == null || buttonName == null)
			return null;

		for (java.awt.Component c : root.getComponents())
		{
			if (c instanceof JButton)
			{
				JButton b = (JButton) c;

				if (buttonName.equals(b.getName()))
					return b;
			}

			if (c instanceof java.awt.Container)
			{
				JButton found = findButtonByName((java.awt.Container) c, buttonName);

				if (found != null)
					return found;
			}
		}

		return null;
	}

}
