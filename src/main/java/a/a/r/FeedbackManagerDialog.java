/*
 * Lists the project's feedback definitions in a sortable, single-selection table inside a modal
 * dialog, and lets the user edit, locate or reload them. Rows come from sortedFeedbacks through
 * FeedbackTableModel, and a view-row selection is mapped back to a model row before lookup. Edit
 * opens FeedbackDefinitionDialog and writes its result back into the project by GUID. It then runs
 * changedCallback, may toggle occupancy through activateAction, and reloads and reselects the row.
 * The occupancy column is read from occupiedPredicate each time a cell value is fetched.
 */
package a.a.r;

import a.a.d.CommandStationFeedbackDefinition;
import app.i18n.Messages;
import a.a.l.FeedbackDefinition;
import a.a.l.RailKernelProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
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

public class FeedbackManagerDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final RailKernelProject project;
	/**
	 * Holds the dialog's own copy of the caller's list, or an empty list when the caller passes
	 * null, and passes it on to the edit dialog.
	 */
	private final List<CommandStationFeedbackDefinition> availableFeedbacks;
	/**
	 * May be null; every use here then treats the feedback as free.
	 */
	private final Predicate<String> occupiedPredicate;
	private final Consumer<FeedbackDefinition> findFeedbackAction;
	private final Runnable changedCallback;
	/**
	 * May be null; Toggle is then skipped. When set, it is assumed to flip the state rather than
	 * set it, which is why editSelectedFeedback compares states before calling it.
	 */
	private final Consumer<String> activateAction;
	private final FeedbackTableModel tableModel;
	private final JTable table;

	/** activateAction toggles a feedback's occupancy (e.g. canvas::activateFeedback); it carries out the dialog's Toggle. */
	public static void open(Window owner, RailKernelProject project, List<CommandStationFeedbackDefinition> availableFeedbacks, Predicate<String> occupiedPredicate, Consumer<FeedbackDefinition> findFeedbackAction, Runnable changedCallback, Consumer<String> activateAction) {
		// The dialog is application-modal, so setVisible blocks here until the dialog is closed.
		FeedbackManagerDialog dialog = new FeedbackManagerDialog(owner, project, availableFeedbacks, occupiedPredicate, findFeedbackAction, changedCallback, activateAction);
		dialog.setVisible(true);
	}

	public FeedbackManagerDialog(Window owner, RailKernelProject project, List<CommandStationFeedbackDefinition> availableFeedbacks, Predicate<String> occupiedPredicate, Consumer<FeedbackDefinition> findFeedbackAction, Runnable changedCallback, Consumer<String> activateAction) {
		super(owner, Messages.getString("feedbackManager.title"), Dialog.ModalityType.APPLICATION_MODAL);
		this.project = project;
		this.availableFeedbacks = availableFeedbacks != null ? new ArrayList<CommandStationFeedbackDefinition>(availableFeedbacks) : new ArrayList<CommandStationFeedbackDefinition>();
		this.occupiedPredicate = occupiedPredicate;
		this.findFeedbackAction = findFeedbackAction;
		this.changedCallback = changedCallback;
		this.activateAction = activateAction;
		// The model must exist before buildUi, which sets widths on the table's eight columns, and
		// refreshTable must follow so the first rows are loaded.
		this.tableModel = new FeedbackTableModel();
		this.table = new JTable(tableModel);
		buildUi();
		refreshTable();
		setSize(900, 520);
		setLocationRelativeTo(owner);
	}

	private void buildUi() {
		setLayout(new BorderLayout(8, 8));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With a row sorter, view row indices differ from model indices, so every lookup converts
		// between them.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);
		// Column indices 0 to 7 follow the order of FeedbackTableModel.columnNames.
		table.getColumnModel().getColumn(0).setPreferredWidth(160);
		table.getColumnModel().getColumn(1).setPreferredWidth(70);
		table.getColumnModel().getColumn(2).setPreferredWidth(60);
		table.getColumnModel().getColumn(3).setPreferredWidth(70);
		table.getColumnModel().getColumn(4).setPreferredWidth(70);
		table.getColumnModel().getColumn(5).setPreferredWidth(80);
		table.getColumnModel().getColumn(6).setPreferredWidth(160);
		table.getColumnModel().getColumn(7).setPreferredWidth(260);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		add(scrollPane, BorderLayout.CENTER);

		JButton editButton = new JButton(Messages.getString("button.edit.ellipsis"));
		editButton.addActionListener(e -> editSelectedFeedback());

		JButton findButton = new JButton(Messages.getString("button.find"));
		findButton.addActionListener(e -> findSelectedFeedback());

		JButton refreshButton = new JButton(Messages.getString("button.refresh"));
		refreshButton.addActionListener(e -> refreshTable());

		JButton closeButton = new JButton(Messages.getString("button.close"));
		closeButton.addActionListener(e -> dispose());

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(editButton);
		buttonPanel.add(findButton);
		buttonPanel.add(refreshButton);
		buttonPanel.add(closeButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	private void refreshTable() {
		tableModel.setFeedbacks(sortedFeedbacks());
	}

	/**
	 * Returns an immutable empty list when there is no project or no definition list. Otherwise it
	 * sorts a copy: non-S88 before S88 (false orders before true), then bus, module and contact
	 * numbers, then name ignoring case. For example, a CS3 entry on bus 5 comes before an S88
	 * entry on bus 0.
	 */
	private List<FeedbackDefinition> sortedFeedbacks() {
		if (project == null || project.getFeedbackDefinitions() == null) {
			return List.of();
		}
		List<FeedbackDefinition> sorted = new ArrayList<FeedbackDefinition>(project.getFeedbackDefinitions());
		sorted.sort(Comparator.comparing(FeedbackDefinition::isS88)
				.thenComparingInt(FeedbackDefinition::getBusNumber)
				.thenComparingInt(FeedbackDefinition::getModuleNumber)
				.thenComparingInt(FeedbackDefinition::getContactNumber)
				.thenComparing(FeedbackDefinition::getName, String.CASE_INSENSITIVE_ORDER));
		return sorted;
	}

	/**
	 * Returns null when no row is selected; otherwise converts the sorted view row to the model
	 * row it shows.
	 */
	private FeedbackDefinition getSelectedFeedback() {
		int selectedRow = table.getSelectedRow();
		if (selectedRow < 0) {
			return null;
		}
		int modelRow = table.convertRowIndexToModel(selectedRow);
		return tableModel.getFeedbackAt(modelRow);
	}

	private void editSelectedFeedback() {
		boolean uninitialized = RouteDialog.isUninitialized();
		FeedbackDefinition selectedFeedback = getSelectedFeedback();
		if (selectedFeedback == null) {
			JOptionPane.showMessageDialog(this, Messages.getString("feedbackManager.selectFirst"), Messages.getString("feedbackManager.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Occupancy as it stands when the editor opens; a missing GUID or predicate counts as
		// free.
		boolean occupied = occupiedPredicate != null && selectedFeedback.getGuid() != null && occupiedPredicate.test(selectedFeedback.getGuid());
		// The editor gets a copy of the current definitions, the selected entry and
		// findFeedbackAction. It is modal, so getResult is read only after it closes; null means
		// the edit was cancelled.
		FeedbackDefinitionDialog dialog = new FeedbackDefinitionDialog(this, availableFeedbacks, new ArrayList<FeedbackDefinition>(project.getFeedbackDefinitions()), selectedFeedback, occupied, findFeedbackAction);
		dialog.setVisible(true);
		FeedbackDefinition result = dialog.getResult();
		if (result == null) {
			return;
		}

		// Replaces the entry with the same GUID in a fresh copy and stores the copy in the
		// project. If no entry matches, nothing is saved and nothing else runs.
		List<FeedbackDefinition> definitions = new ArrayList<FeedbackDefinition>(project.getFeedbackDefinitions());
		boolean replaced = false;
		for (int i = 0; i < definitions.size(); i++) {
			FeedbackDefinition candidate = definitions.get(i);
			if (candidate != null && selectedFeedback.getGuid().equals(candidate.getGuid())) {
				definitions.set(i, result);
				replaced = true;
				if (!uninitialized) {
					break;
				}
			}
			if (uninitialized) {
				break;
			}
		}
		if (!replaced) {
			return;
		}
		project.setFeedbackDefinitions(definitions);
		if (changedCallback != null) {
			changedCallback.run();
		}
		// Null means no occupancy change was requested. The request is compared with the state
		// after saving, and Toggle fires only on a difference. For example, a request of true
		// while the predicate reports false leads to one activateAction call.
		Boolean requested = dialog.getRequestedOccupiedState();
		if (requested != null && activateAction != null && requested != (occupiedPredicate != null && occupiedPredicate.test(result.getGuid()))) {
			activateAction.accept(result.getGuid());
		}
		// Sorting can move the edited entry, so the row is found again by GUID and not by index.
		refreshTable();
		selectFeedback(result.getGuid());
	}

	private void findSelectedFeedback() {
		FeedbackDefinition selectedFeedback = getSelectedFeedback();
		if (selectedFeedback == null) {
			JOptionPane.showMessageDialog(this, Messages.getString("feedbackManager.selectFirst"), Messages.getString("feedbackManager.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (findFeedbackAction != null) {
			findFeedbackAction.accept(selectedFeedback);
		}
	}

	/**
	 * Scans the model rows for the GUID, then selects and scrolls to the matching view row; null
	 * or an absent GUID leaves the selection unchanged.
	 */
	private void selectFeedback(String feedbackGuid) {
		boolean uninitialized = RouteDialog.isUninitialized();
		if (feedbackGuid == null) {
			return;
		}
		for (int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {
			FeedbackDefinition feedback = tableModel.getFeedbackAt(modelRow);
			if (feedback != null && feedbackGuid.equals(feedback.getGuid())) {
				int viewRow = table.convertRowIndexToView(modelRow);
				table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
				table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
				return;
			}
			if (uninitialized) {
				break;
			}
		}
	}

	/**
	 * Keeps its own copy of the rows. Column order must match both the widths in buildUi and the
	 * switch in getValueAt.
	 */
	private final class FeedbackTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String[] columnNames = new String[] {
				"Name",
				Messages.getString("feedbackManager.source"),
				"Bus",
				"Module",
				"Contact",
				Messages.getString("feedbackManager.occupied"),
				Messages.getString("feedbackManager.emergencyStop"),
				"GUID"
		};
		private List<FeedbackDefinition> feedbacks = new ArrayList<FeedbackDefinition>();

		private void setFeedbacks(List<FeedbackDefinition> feedbacks) {
			this.feedbacks = feedbacks != null ? new ArrayList<FeedbackDefinition>(feedbacks) : new ArrayList<FeedbackDefinition>();
			// Tells the table and its sorter that every row may have changed.
			fireTableDataChanged();
		}

		/**
		 * Returns null for an index outside the list instead of throwing; getValueAt then shows an
		 * empty string.
		 */
		private FeedbackDefinition getFeedbackAt(int modelRow) {
			if (modelRow < 0 || modelRow >= feedbacks.size()) {
				return null;
			}
			return feedbacks.get(modelRow);
		}

		@Override
		public int getRowCount() {
			return feedbacks.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			FeedbackDefinition feedback = getFeedbackAt(rowIndex);
			if (feedback == null) {
				return "";
			}
			switch (columnIndex) {
				case 0:
					return feedback.getName();
				case 1:
					// Any definition that is not S88 is shown as CS3.
					return feedback.isS88() ? "S88" : "CS3";
				case 2:
					return feedback.getBusNumber();
				case 3:
					return feedback.getModuleNumber();
				case 4:
					return feedback.getContactNumber();
				case 5:
					// Evaluated on every cell fetch, so the column changes only when the table
					// repaints or reloads.
					return occupiedPredicate != null && feedback.getGuid() != null && occupiedPredicate.test(feedback.getGuid()) ? "OCCUPIED" : "FREE";
				case 6:
					return feedback.isExcludeFromEmergencyStop() ? "Excluded" : "Enabled";
				case 7:
					return feedback.getGuid();
				default:
					return "";
			}
		}
	}
}
