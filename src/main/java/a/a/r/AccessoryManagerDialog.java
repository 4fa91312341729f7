/*
 * Shows a modal, sortable table of the project's accessory definitions and lets the user edit,
 * locate or reload them. Callers pass in lookups for the computed columns (state, track type,
 * reserved) and the edit and find actions. The dialog does not change definitions itself; it hands
 * the selected one to those callbacks. The table model holds a sorted copy of the project list,
 * rebuilt by refreshTable. Because a row sorter is active, every selection lookup converts between
 * view and model row indices.
 */
package a.a.r;

import a.a.b.TrackType;
import app.i18n.Messages;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.RailKernelProject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class AccessoryManagerDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final RailKernelProject project;
	/**
	 * Each lookup or action below may be null: lookups then give an empty cell, a null reserved
	 * predicate shows "no", and a null action makes its button do nothing once a row is selected.
	 */
	private final Function<AccessoryDefinition, AccessoryState> stateProvider;
	private final Function<AccessoryDefinition, TrackType> trackTypeResolver;
	private final Predicate<AccessoryDefinition> reservedPredicate;
	private final Consumer<AccessoryDefinition> editAction;
	private final Consumer<AccessoryDefinition> findAction;
	private final Runnable changedCallback;

	private final AccessoryTableModel tableModel;
	private final JTable table;

	/**
	 * The dialog is application-modal, so setVisible blocks and this method returns only after the
	 * dialog is disposed.
	 */
	public static void open(
			Window owner,
			RailKernelProject project,
			Function<AccessoryDefinition, AccessoryState> stateProvider,
			Function<AccessoryDefinition, TrackType> trackTypeResolver,
			Predicate<AccessoryDefinition> reservedPredicate,
			Consumer<AccessoryDefinition> editAction,
			Consumer<AccessoryDefinition> findAction,
			Runnable changedCallback) {
		AccessoryManagerDialog dialog = new AccessoryManagerDialog(
				owner,
				project,
				stateProvider,
				trackTypeResolver,
				reservedPredicate,
				editAction,
				findAction,
				changedCallback);
		dialog.setVisible(true);
	}

	public AccessoryManagerDialog(
			Window owner,
			RailKernelProject project,
			Function<AccessoryDefinition, AccessoryState> stateProvider,
			Function<AccessoryDefinition, TrackType> trackTypeResolver,
			Predicate<AccessoryDefinition> reservedPredicate,
			Consumer<AccessoryDefinition> editAction,
			Consumer<AccessoryDefinition> findAction,
			Runnable changedCallback) {
		super(owner, Messages.get("dialog.accessoryManager.title"), ModalityType.APPLICATION_MODAL);

		this.project = project;
		this.stateProvider = stateProvider;
		this.trackTypeResolver = trackTypeResolver;
		this.reservedPredicate = reservedPredicate;
		this.editAction = editAction;
		this.findAction = findAction;
		this.changedCallback = changedCallback;

		this.tableModel = new AccessoryTableModel();
		this.table = new JTable(tableModel);

		// The JTable already has its nine columns from the model at this point, so buildUi can
		// size them; refreshTable fires a data change only, which keeps those columns and widths.
		buildUi();
		refreshTable();
		setSize(980, 540);
		setLocationRelativeTo(owner);
	}

	private void buildUi() {
		setLayout(new BorderLayout(8, 8));

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Sorting by header click makes view rows differ from model rows, which is why
		// getSelectedRow and selectAccessory convert indices.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);
		// Indices follow the column order in AccessoryTableModel.columns; adding or removing a
		// column needs these updated, since getColumn throws for an index past the last column.
		table.getColumnModel().getColumn(0).setPreferredWidth(170);
		table.getColumnModel().getColumn(1).setPreferredWidth(90);
		table.getColumnModel().getColumn(2).setPreferredWidth(120);
		table.getColumnModel().getColumn(3).setPreferredWidth(110);
		table.getColumnModel().getColumn(4).setPreferredWidth(110);
		table.getColumnModel().getColumn(5).setPreferredWidth(90);
		table.getColumnModel().getColumn(6).setPreferredWidth(90);
		table.getColumnModel().getColumn(7).setPreferredWidth(90);
		table.getColumnModel().getColumn(8).setPreferredWidth(260);

		JScrollPane tableScrollPane = new JScrollPane(table);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		add(tableScrollPane, BorderLayout.CENTER);

		JButton editButton = new JButton(Messages.get("button.edit.ellipsis"));
		editButton.addActionListener(e -> editSelectedAccessory());

		JButton findButton = new JButton(Messages.get("button.find"));
		findButton.addActionListener(e -> findSelectedAccessory());

		JButton refreshButton = new JButton(Messages.get("button.refresh"));
		refreshButton.addActionListener(e -> refreshTable());

		JButton closeButton = new JButton(Messages.get("button.close"));
		closeButton.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(editButton);
		buttons.add(findButton);
		buttons.add(refreshButton);
		buttons.add(closeButton);
		add(buttons, BorderLayout.SOUTH);
	}

	private void refreshTable() {
		tableModel.setAccessories(sortedAccessories());
	}

	private List<AccessoryDefinition> sortedAccessories() {
		// A missing project or definition list gives an empty table instead of failing.
		if (project == null || project.getAccessoryDefinitions() == null) {
			return List.of();
		}

		// Sorting a copy keeps the project's own list in its original order.
		List<AccessoryDefinition> accessories = new ArrayList<>(project.getAccessoryDefinitions());
		// Rows group by type in its natural order, then by name ignoring case, so "bravo" comes
		// before "Charlie" within one type.
		accessories.sort(Comparator.comparing(AccessoryDefinition::getType)
				.thenComparing(AccessoryDefinition::getName, String.CASE_INSENSITIVE_ORDER));
		return accessories;
	}

	private AccessoryDefinition getSelectedAccessory() {
		// getSelectedRow returns -1 when nothing is selected, which becomes null here.
		int viewRow = table.getSelectedRow();
		if (viewRow < 0) {
			return null;
		}
		int modelRow = table.convertRowIndexToModel(viewRow);
		return tableModel.getAccessoryAt(modelRow);
	}

	private void editSelectedAccessory() {
		AccessoryDefinition accessory = getSelectedAccessory();
		
		if (accessory == null) {
			JOptionPane.showMessageDialog(this, Messages.get("accessoryManager.selectAccessoryFirst"), Messages.get("dialog.accessoryManager.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if (editAction != null) {
			editAction.accept(accessory);
		}

		if (changedCallback != null && !project.getAccessoryDefinitions().contains(accessory)) {
			changedCallback.run();
		}

		// The rebuilt list may hold a different object or put the row elsewhere, so it is selected
		// again by guid instead of by index.
		refreshTable();
		selectAccessory(accessory.getGuid());
	}

	private void findSelectedAccessory() {
		AccessoryDefinition accessory = getSelectedAccessory();
		if (accessory == null) {
			JOptionPane.showMessageDialog(this, Messages.get("accessoryManager.selectAccessoryFirst"), Messages.get("dialog.accessoryManager.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if (findAction != null) {
			findAction.accept(accessory);
		}
	}

	/**
	 * Scans model rows in order and selects the first whose guid matches, mapping it to its view
	 * row and scrolling it into view; a null or unmatched guid changes nothing.
	 */
	private void selectAccessory(String accessoryGuid) {
		if (accessoryGuid == null) {
			return;
		}

		for (int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {
			AccessoryDefinition accessory = tableModel.getAccessoryAt(modelRow);
			if (accessory != null && accessoryGuid.equals(accessory.getGuid())) {
				int viewRow = table.convertRowIndexToView(modelRow);
				table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
				table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
				return;
			}
		}
	}

	/**
	 * An inner class so getValueAt can call the dialog's lookup functions.
	 */
	private final class AccessoryTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Order must match the getValueAt switch and the widths set in buildUi.
		 */
		private final String[] columns = {
				Messages.get("label.name"),
				Messages.get("label.type"),
				Messages.get("accessoryManager.column.trackType"),
				Messages.get("accessoryManager.column.addresses"),
				Messages.get("accessoryDefinition.protocol.label.noColon"),
				Messages.get("accessoryManager.column.state"),
				Messages.get("accessoryManager.column.default"),
				Messages.get("accessoryManager.column.reserved"),
				Messages.get("label.guid")
		};

		private List<AccessoryDefinition> accessories = new ArrayList<>();

		private void setAccessories(List<AccessoryDefinition> accessories) {
			// Copies the list so later changes to the caller's list do not reach the table; null
			// gives an empty table.
			this.accessories = accessories != null ? new ArrayList<>(accessories) : new ArrayList<>();
			fireTableDataChanged();
		}

		private AccessoryDefinition getAccessoryAt(int modelRow) {
			// Out-of-range rows give null, which getValueAt shows as an empty row instead of
			// throwing.
			if (modelRow < 0 || modelRow >= accessories.size()) {
				return null;
			}
			return accessories.get(modelRow);
		}

		@Override
		public int getRowCount() {
			return accessories.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			AccessoryDefinition accessory = getAccessoryAt(rowIndex);
			if (accessory == null) {
				return "";
			}

			return switch (columnIndex) {
				case 0 -> accessory.getName();
				case 1 -> accessory.getType();
				// Columns 2 and 5 pass lookup results through safe, so a null result shows as an
				// empty cell.
				case 2 -> trackTypeResolver == null ? "" : safe(trackTypeResolver.apply(accessory));
				case 3 -> accessory.getAddresses();
				case 4 -> accessory.getProtocol();
				case 5 -> stateProvider == null ? "" : safe(stateProvider.apply(accessory));
				case 6 -> accessory.getDefaultState();
				// Shows the localized yes only when a predicate exists and accepts the accessory.
				case 7 -> reservedPredicate != null && reservedPredicate.test(accessory)
						? Messages.get("value.yes")
						: Messages.get("value.no");
				case 8 -> accessory.getGuid();
				default -> "";
			};
		}

		private String safe(Object value) {
			return value == null ? "" : String.valueOf(value);
		}
	}
}
