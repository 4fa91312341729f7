/*
 * Shows a modal table of the project's route definitions and lets the user edit or delete the
 * selected one. reloadRoutes copies the project's route list, sorts it by display name and hands
 * it to the inner table model. Each time a cell is drawn, the model turns block and continuation
 * GUIDs into names through the dialog's display helpers. Edits go through RouteDialog. A deletion
 * removes the route from the project's list unless another route names it as its continuation.
 * After any saved edit or deletion the dirty callback runs and the table is rebuilt from the
 * project.
 */
package a.a.r;

import app.i18n.Messages;
import a.a.l.BlockDefinition;
import a.a.l.RailKernelProject;
import a.a.l.RouteDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class RouteManagerDialog
extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final RailKernelProject project;

	// Callback to mark the project dirty when routes are updated or deleted
	private final Runnable dirtyCallback;

	/**
	 * Created with the dialog, so buildUi can bind the JTable to it before reloadRoutes fills it.
	 */
	private final RouteTableModel tableModel = new RouteTableModel();
	private JTable table;

	// Optional metrics provider passed down to RouteDialog
	private final RouteDialog.RouteMetricsProvider metricsProvider;

	/**
	 * Because the dialog is constructed modal, setVisible here returns only once the dialog has
	 * been closed.
	 */
	public static void open(Frame owner, RailKernelProject project, Runnable dirtyCallback, RouteDialog.RouteMetricsProvider metricsProvider)
	{
		RouteManagerDialog dialog = new RouteManagerDialog(
				owner,
				project,
				dirtyCallback,
				metricsProvider
				);
		dialog.setVisible(true);
	}

	public RouteManagerDialog(Frame owner,
			RailKernelProject project,
			Runnable dirtyCallback,
			RouteDialog.RouteMetricsProvider metricsProvider)
	{
		// The true argument makes the dialog modal, blocking the owner frame while routes are
		// managed.
		super(owner, Messages.text("routeManager.title"), true);

		this.project = project;
		this.dirtyCallback = dirtyCallback;
		this.metricsProvider = metricsProvider;

		buildUi();
		reloadRoutes();

		setSize(new Dimension(820, 420));
		setLocationRelativeTo(owner);
	}

	private void buildUi()
	{
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The row sorter lets the user reorder rows by any column, which is why getSelectedRoute
		// converts view indexes to model indexes.
		table.setAutoCreateRowSorter(true);

		JScrollPane scrollPane = new JScrollPane(table);

		JButton btnEdit = new JButton(Messages.text("button.edit"));
		btnEdit.addActionListener(e -> onEdit());

		JButton btnDelete = new JButton(Messages.text("button.delete"));
		btnDelete.addActionListener(e -> onDelete());

		JButton btnClose = new JButton(Messages.text("button.close"));
		btnClose.addActionListener(e -> dispose());

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnEdit);
		buttonPanel.add(btnDelete);
		buttonPanel.add(btnClose);

		getContentPane().setLayout(new BorderLayout(8, 8));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	private void reloadRoutes()
	{
		// Routes are copied into a fresh list so the sort below never reorders the project's own
		// list; a null project or null list yields an empty table.
		List<RouteDefinition> routes = new ArrayList<>();

		if (project != null && project.getRouteDefinitions() != null)
			routes.addAll(project.getRouteDefinitions());

		// Sort A-Z by displayed name (fallback to GUID)
		routes.sort(Comparator.comparing(this::displayRouteName, String.CASE_INSENSITIVE_ORDER));

		// setRoutes fires a full data-change event, so the table and its sorter re-read every row.
		tableModel.setRoutes(routes);
	}

	private RouteDefinition getSelectedRoute()
	{
		int viewRow = table.getSelectedRow();

		if (viewRow < 0)
			return null;

		// Example: after the user sorts by # Blocks, view row 0 may be model row 4; reading the
		// model with the view index would return the wrong route.
		int modelRow = table.convertRowIndexToModel(viewRow);

		return tableModel.getRouteAt(modelRow);
	}

	private void onEdit()
	{
		RouteDefinition route = getSelectedRoute();

		if (route == null)
		{
			JOptionPane.showMessageDialog(
					this,
					Messages.text("routeManager.selectRouteFirst"),
					Messages.text("routeManager.title"),
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		// The cast holds because the constructor accepts only a Frame owner, and getOwner returns
		// that frame.
		RouteDialog dialog = new RouteDialog(
				(Frame)this.getOwner(),
				project,
				route,
				metricsProvider
				);

		dialog.setVisible(true);

		// Only a saved edit marks the project dirty and rebuilds the table, since a renamed route
		// can move to a different sorted position.
		if (dialog.isSaved())
		{
			markDirty();
			reloadRoutes();
		}
	}

	private void onDelete()
	{
		RouteDefinition route = getSelectedRoute();

		if (route == null)
		{
			JOptionPane.showMessageDialog(
					this,
					Messages.text("routeManager.selectRouteFirst"),
					Messages.text("routeManager.title"),
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		// Do not allow deleting a route that is referenced by another route as a continuation.
		RouteDefinition usedBy = findRouteUsingAsContinuation(route);

		if (usedBy != null)
		{
			JOptionPane.showMessageDialog(
					this,
					Messages.text("routeManager.cannotDeleteUsedAsContinuation")
					+ "\n\n" + displayRouteName(usedBy),
					Messages.text("routeManager.deleteRouteTitle"),
					JOptionPane.WARNING_MESSAGE
					);

			return;
		}

		// The confirmation is asked only after the continuation check, so a blocked route never
		// reaches the yes/no prompt.
		int choice = JOptionPane.showConfirmDialog(
				this,
				Messages.text("routeManager.deleteRouteQuestion")
				+ "\n\n" + displayRouteName(route),
				Messages.text("routeManager.deleteRouteTitle"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE
				);

		if (choice != JOptionPane.YES_OPTION)
			return;

		// The route is removed from the project's list itself, not from the table's sorted copy,
		// and the table is then rebuilt from the project.
		project.getRouteDefinitions().remove(route);

		markDirty();
		reloadRoutes();
	}

	/**
	 * Returns the first route that references targetRoute as "next route in chain" (continuationRouteGuid).
	 */
	private RouteDefinition findRouteUsingAsContinuation(RouteDefinition targetRoute)
	{
		// A route without a GUID cannot be referenced by any continuation, so its deletion is
		// never blocked.
		if (targetRoute == null || targetRoute.getGuid() == null)
			return null;

		if (project == null)
			return null;

		for (RouteDefinition r : project.getRouteDefinitions())
		{
			if (r == null)
				continue;

			// Skipping the route itself lets a route that names itself as continuation still be
			// deleted.
			if (r == targetRoute)
				continue;

			if (targetRoute.getGuid().equals(r.getContinuationRouteGuid()))
				return r;
		}

		return null;
	}

	private void markDirty()
	{
		if (dirtyCallback != null)
			dirtyCallback.run();
	}

	// ======================================================================
	// Display helpers
	// ======================================================================

	private String displayRouteName(RouteDefinition route)
	{
		if (route == null)
			return "";

		// Example: the name "  Yard loop " shows as "Yard loop"; a null or all-whitespace name
		// falls back to the GUID.
		String name = route.getName();

		if (name != null && !name.isBlank())
			return name.trim();

		return route.getGuid();
	}

	/**
	 * Yields one of three forms: a localized none marker when no GUID is set, the missing-block
	 * prefix plus the GUID when no block matches, or the block's trimmed name, falling back to the
	 * block GUID when that name is blank.
	 */
	private String displayBlockName(String blockGuid)
	{
		if (blockGuid == null || blockGuid.isBlank())
			return Messages.text("value.none.parenthesized");

		BlockDefinition bd = findBlockByGuid(blockGuid);

		if (bd == null)
			return Messages.text("routeDialog.missingBlockPrefix") + " " + blockGuid;

		String name = bd.getName();

		if (name == null || name.isBlank())
			return bd.getGuid();

		return name.trim();
	}

	/**
	 * Linear scan that returns the first block whose GUID matches, skipping null entries.
	 */
	private BlockDefinition findBlockByGuid(String guid)
	{
		if (guid == null || project == null)
			return null;

		for (BlockDefinition b : project.getBlockDefinitions())
		{
			if (b == null)
				continue;

			if (guid.equals(b.getGuid()))
				return b;
		}

		return null;
	}

	/**
	 * Empty text means the route has no continuation; a GUID that matches no route is shown with a
	 * "(missing route)" prefix so the dangling link stays visible.
	 */
	private String displayContinuation(RouteDefinition route)
	{
		if (route == null)
			return "";

		String continuationGuid = route.getContinuationRouteGuid();

		if (continuationGuid == null)
			return "";

		for (RouteDefinition r : project.getRouteDefinitions())
		{
			if (r == null)
				continue;

			if (continuationGuid.equals(r.getGuid()))
				return displayRouteName(r);
		}

		return "(missing route) " + continuationGuid;
	}

	// ======================================================================
	// Table model
	// ======================================================================

	private class RouteTableModel
	extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Column order must match the cases in getValueAt and the index 3 checked in
		 * getColumnClass.
		 */
		private final String[] columns =
			{
					"Name",
					"Start block",
					"Destination block",
					"# Blocks",
					"Continuation"
					};

		private List<RouteDefinition> routes = new ArrayList<>();

		private void setRoutes(List<RouteDefinition> routes)
		{
			// A null list becomes an empty one, so getRowCount and getRouteAt never see null.
			this.routes = (routes != null) ? routes : new ArrayList<>();

			fireTableDataChanged();
		}

		private RouteDefinition getRouteAt(int row)
		{
			// Out-of-range rows give null, which getValueAt turns into an empty cell.
			if (row < 0 || row >= routes.size())
				return null;

			return routes.get(row);
		}

		@Override
		public int getRowCount()
		{
			return routes.size();
		}

		@Override
		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return columns[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Declaring Integer for # Blocks makes the sorter compare numbers, so 10 sorts after 9
			// instead of before it as text would.
			return (columnIndex == 3) ? Integer.class : Object.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			RouteDefinition route = getRouteAt(rowIndex);

			if (route == null)
				return "";

			switch (columnIndex)
			{
			case 0:
				return displayRouteName(route);

			case 1:
				return displayBlockName(route.getFromBlockGuid());

			case 2:
				return displayBlockName(route.getToBlockGuid());

			case 3:
				// A route with no block list counts as 0 blocks.
				return (route.getBlockGuids() != null) ? route.getBlockGuids().size() : 0;

			case 4:
				return displayContinuation(route);

			default:
				return "";
			}
		}
	}
}
