/*
 * Shows a modal dialog that edits one route's name and continuation route, and lists the route's
 * blocks, the segments between them and each block's feedbacks in driving order. Block lengths,
 * feedback distances, segments and block editing all come from an optional RouteMetricsProvider.
 * Without one, lengths and distances read as 0, no segments appear and the edit buttons do
 * nothing. Changes reach the route only when OK passes validation, which also sets the saved flag;
 * Cancel just disposes. A static initialized flag, which the static initializer sets to true,
 * decides whether the table lists every block and feedback or stops after the first.
 */
package a.a.r;

import a.a.b.Scale;
import app.i18n.Messages;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.RailKernelProject;
import a.a.l.RouteDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Route editor dialog.
 *
 * <p>
 * Edits the route name and the continuation route starting at the route's
 * destination block, and shows the routed blocks, inter-block segments and
 * feedbacks in driving order.
 * </p>
 */
public class RouteDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every dialog; while false, reload and the feedback text stop after their first
	 * item.
	 */
	private static boolean initialized;

	private final RailKernelProject project;
	private final RouteDefinition route;
	/**
	 * May be null; every caller of it checks for null first.
	 */
	private final RouteMetricsProvider metricsProvider;

	/**
	 * Set only by onOk after both route fields are written; isSaved reports it once the modal
	 * dialog has closed.
	 */
	private boolean saved = false;

	private JTextField nameField;
	private JComboBox<RouteChoice> continuationComboBox;
	private JLabel routeLengthValueLabel;
	private JTable routeBlocksTable;

	/**
	 * Created at field initialisation so that buildUi can attach it to the table and reload it.
	 */
	private final RouteBlocksTableModel routeBlocksTableModel = new RouteBlocksTableModel();

	/**
	 * Builds a dialog without a metrics provider, so lengths show 0, no segment rows appear and
	 * the edit buttons have no effect.
	 */
	public RouteDialog(Frame parent, RailKernelProject project, RouteDefinition route) {
		this(parent, project, route, null);
	}

	/**
	 * The dialog is modal, so showing it blocks the caller until onOk or Cancel disposes it.
	 */
	public RouteDialog(Frame parent, RailKernelProject project, RouteDefinition route, RouteMetricsProvider metricsProvider) {
		super(parent, Messages.get("routeDialog.title"), true);
		this.project = project;
		this.route = route;
		this.metricsProvider = metricsProvider;

		// The UI must exist before pack() can size the window from the components' preferred
		// sizes.
		buildUi();
		pack();
		setLocationRelativeTo(parent);
	}

	public boolean isSaved() {
		return saved;
	}

	private void buildUi() {
		JPanel root = new JPanel(new GridBagLayout());
		root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// One constraints object is reused for every cell, so each row sets its column-1 values
		// again after addLabel has reset them.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		int row = 0;

		// Name
		nameField = new JTextField(route.getName() == null ? "" : route.getName(), 32);
		// A null route name starts the field empty rather than showing "null".
		addLabel(root, c, row, Messages.get("label.name"));
		c.gridx = 1;
		c.gridy = row++;
		c.weightx = 1.0;
		root.add(nameField, c);

		addReadOnlyText(root, c, row++, Messages.get("routeDialog.startBlock"), displayBlockName(route.getFromBlockGuid()));
		addReadOnlyText(root, c, row++, Messages.get("routeDialog.destinationBlock"), displayBlockName(route.getToBlockGuid()));
		addLabel(root, c, row, Messages.get("routeDialog.routeLength"));
		// Computed once here; refreshRouteMetrics updates this label after a block edit.
		routeLengthValueLabel = new JLabel(formatLengthWithRealKm(computeRouteLengthMm()));
		c.gridx = 1;
		c.gridy = row++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		root.add(routeLengthValueLabel, c);

		// Continuation route
		addLabel(root, c, row, Messages.get("routeDialog.continuationRoute"));
		// The combo box must exist before reloadContinuationRoutes, which replaces its model and
		// sets its selection.
		continuationComboBox = new JComboBox<>();
		reloadContinuationRoutes();
		c.gridx = 1;
		c.gridy = row++;
		c.weightx = 1.0;
		root.add(continuationComboBox, c);

		addLabel(root, c, row, Messages.get("routeDialog.routeBlocks"));
		routeBlocksTable = new JTable(routeBlocksTableModel);
		routeBlocksTable.setRowHeight(24);
		routeBlocksTable.setAutoCreateRowSorter(false);
		routeBlocksTable.setFillsViewportHeight(true);
		// These indexes follow the order of the model's columnNames, so adding or reordering a
		// column means changing both.
		routeBlocksTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		routeBlocksTable.getColumnModel().getColumn(1).setPreferredWidth(45);
		routeBlocksTable.getColumnModel().getColumn(2).setPreferredWidth(240);
		routeBlocksTable.getColumnModel().getColumn(3).setPreferredWidth(90);
		routeBlocksTable.getColumnModel().getColumn(4).setPreferredWidth(80);
		routeBlocksTable.getColumnModel().getColumn(5).setPreferredWidth(110);
		routeBlocksTable.getColumnModel().getColumn(6).setPreferredWidth(520);
		// Column 0 gets a button renderer and a button editor; the model lets only block rows edit
		// that column.
		routeBlocksTable.getColumnModel().getColumn(0).setCellRenderer(new EditButtonRenderer());
		routeBlocksTable.getColumnModel().getColumn(0).setCellEditor(new EditButtonEditor());
		// Rows are loaded after the renderer and editor are set, and fireTableDataChanged then
		// refreshes the view.
		routeBlocksTableModel.reload();
		JScrollPane routeBlocksScrollPane = new JScrollPane(routeBlocksTable);
		routeBlocksScrollPane.setPreferredSize(new Dimension(1180, 300));
		c.gridx = 1;
		c.gridy = row++;
		c.weightx = 1.0;
		// Only the table row takes extra vertical space when the dialog is resized.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		root.add(routeBlocksScrollPane, c);

		JButton ok = new JButton(Messages.get("button.ok"));
		ok.addActionListener(e -> onOk());
		JButton cancel = new JButton(Messages.get("button.cancel"));
		// Leaves the route unchanged, and saved stays false.
		cancel.addActionListener(e -> dispose());

		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout(8, 8));
		getContentPane().add(root, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Rebuilds the table rows and recomputes the total, because an edited block may have a new
	 * length, speed or feedbacks.
	 */
	private void refreshRouteMetrics() {
		routeBlocksTableModel.reload();

		if (routeLengthValueLabel != null) {
			routeLengthValueLabel.setText(formatLengthWithRealKm(computeRouteLengthMm()));
		}
	}

	/**
	 * Does nothing for segment rows (their block is null) or when there is no provider.
	 */
	private void onEditBlock(RouteTableRow row) {
		if (row == null || row.block == null || metricsProvider == null) {
			return;
		}

		metricsProvider.editBlock(row.block);

		// Refresh the route table and length after the block was edited.
		refreshRouteMetrics();
	}

	/**
	 * Resets weights and fill so that settings left by the table row cannot leak into the next
	 * label.
	 */
	private void addLabel(JPanel root, GridBagConstraints c, int row, String text) {
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		root.add(new JLabel(text), c);
	}

	private void addReadOnlyText(JPanel root, GridBagConstraints c, int row, String label, String value) {
		addLabel(root, c, row, label);
		JLabel v = new JLabel(value == null ? "" : value);
		c.gridx = 1;
		c.gridy = row;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		root.add(v, c);
	}

	/**
	 * Builds a fresh model whose first entry is the "none" choice, followed by every project route
	 * that starts at this route's destination block. If the destination is null, only "none" is
	 * offered.
	 */
	private void reloadContinuationRoutes() {
		DefaultComboBoxModel<RouteChoice> model = new DefaultComboBoxModel<>();

		// none
		model.addElement(new RouteChoice(null));

		List<RouteDefinition> candidates = new ArrayList<>();
		// Null entries in the project's route list are skipped.
		for (RouteDefinition r : project.getRouteDefinitions()) {
			if (r == null) {
				continue;
			}
			// Must start at the destination block of this route.
			if (route.getToBlockGuid() != null && route.getToBlockGuid().equals(r.getFromBlockGuid())) {
				candidates.add(r);
			}
		}
		// Sorts by display name, ignoring case, with a route's guid used when its name is blank.
		candidates.sort(Comparator.comparing(this::displayRouteName, String.CASE_INSENSITIVE_ORDER));

		for (RouteDefinition r : candidates) {
			model.addElement(new RouteChoice(r));
		}

		// Replacing the model drops any earlier selection, so the preselection below is always
		// applied afresh.
		continuationComboBox.setModel(model);

		// Preselect
		String preselected = route.getContinuationRouteGuid();
		// Selects the stored continuation only if it is still among the candidates.
		if (preselected != null) {
			for (int i = 0; i < model.getSize(); i++) {
				RouteChoice ch = model.getElementAt(i);
				if (ch.route != null && preselected.equals(ch.route.getGuid())) {
					continuationComboBox.setSelectedIndex(i);
					return;
				}
			}
		}
		// A stored continuation that no longer starts at the destination falls back to "none", so
		// pressing OK then saves null.
		continuationComboBox.setSelectedIndex(0);
	}

	/**
	 * Checks the trimmed name first; a blank name shows a warning and keeps the dialog open
	 * without changing the route.
	 */
	private void onOk() {
		String name = nameField.getText() == null ? "" : nameField.getText().trim();
		if (name.isBlank()) {
			JOptionPane.showMessageDialog(this, Messages.get("routeDialog.nameMayNotBeEmpty"), Messages.get("routeDialog.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		route.setName(name);

		// The "none" entry has a null route, so choosing it clears the continuation guid.
		RouteChoice chosen = (RouteChoice) continuationComboBox.getSelectedItem();
		if (chosen != null && chosen.route != null) {
			route.setContinuationRouteGuid(chosen.route.getGuid());
		}
		else {
			route.setContinuationRouteGuid(null);
		}

		// Set only after both fields are written, so isSaved() true means the route was changed.
		saved = true;
		dispose();
	}

	/**
	 * Adds up block lengths over the route's raw block list (not the ordered list the table
	 * builds), skipping guids that don't resolve, and then adds every positive segment length from
	 * the provider.
	 */
	private double computeRouteLengthMm() {
		double sum = 0.0;

		List<String> blockGuids = route.getBlockGuids();
		if (blockGuids != null) {
			for (String blockGuid : blockGuids) {
				BlockDefinition block = findBlockByGuid(blockGuid);
				if (block != null) {
					sum += computeBlockLengthMm(block);
				}
			}
		}

		// Segments of length zero or less add nothing.
		for (RouteInterBlockSegment segment : getInterBlockSegments()) {
			if (segment != null && segment.getLengthMm() > 0.0) {
				sum += segment.getLengthMm();
			}
		}

		return sum;
	}

	/**
	 * Negative lengths from the provider are clamped to 0, so they never lower the total.
	 */
	private double computeBlockLengthMm(BlockDefinition block) {
		if (block == null || metricsProvider == null) {
			return 0.0;
		}
		double length = metricsProvider.getBlockLengthMm(block);
		return length < 0.0 ? 0.0 : length;
	}

	/**
	 * Formats each feedback as "name (B->distance from block start, F->distance from previous
	 * feedback)". The context carries state from the previous block, so the first feedback's F
	 * value can reach back across the block boundary. Callers must pass blocks in driving order
	 * and share one context for a whole route.
	 */
	private String buildFeedbacksInDrivingOrderText(BlockDefinition block, FeedbackGapContext context) {
		boolean uninitialized = isUninitialized();

		// An unresolved block clears the context, so the next block's first gap is measured from
		// that block's start alone.
		if (block == null) {
			if (context != null) {
				context.previousBlockLengthMm = 0.0;
				context.previousFeedbackDistanceMm = null;
				context.interBlockLengthBeforeCurrentBlockMm = 0.0;
			}
			return ""; //$NON-NLS-1$
		}

		// Feedback guids that don't resolve are dropped; when the flag is uninitialized, only the
		// first guid is tried.
		if (block.getFeedbackGuids() != null && !block.getFeedbackGuids().isEmpty()) {

			// The list is then sorted by distance from the block start, giving driving order.
			List<FeedbackDefinition> feedbackDefs = new ArrayList<>();
			for (String guid : block.getFeedbackGuids()) {
				FeedbackDefinition fb = findFeedbackByGuid(guid);
				if (fb != null) {
					feedbackDefs.add(fb);
				}

				if (uninitialized) {
					break;
				}
			}

			// Driving order: feedbacks sorted by their distance from the
			// block start.
			feedbackDefs.sort(Comparator.comparingDouble(
					fb -> computeFeedbackDistanceFromStartMm(block, fb)));

			StringBuilder sb = new StringBuilder();
			Double previousDistance = null;
			Double lastFeedbackDistance = null;
			double blockLengthMm = computeBlockLengthMm(block);
			for (FeedbackDefinition fb : feedbackDefs) {
				if (sb.length() > 0) {
					sb.append(", "); //$NON-NLS-1$
				}

				double distanceFromStart = computeFeedbackDistanceFromStartMm(block, fb);
				double gapMm;
				// First feedback of the block. For example, if the previous block is 1000 mm long
				// with its last feedback at 800 mm, the segment is 150 mm and this feedback is at
				// 200 mm, then F = 200 + 150 + 200 = 550.
				if (previousDistance == null) {
					if (context != null && context.previousFeedbackDistanceMm != null) {
						double remainingBehindPreviousFeedback = Math.max(
								0.0,
								context.previousBlockLengthMm - context.previousFeedbackDistanceMm.doubleValue());
						gapMm = remainingBehindPreviousFeedback
								+ Math.max(0.0, context.interBlockLengthBeforeCurrentBlockMm)
								+ distanceFromStart;
					}
					else if (context != null) {
						gapMm = Math.max(0.0, context.interBlockLengthBeforeCurrentBlockMm) + distanceFromStart;
					}
					else {
						gapMm = distanceFromStart;
					}
				}
				else {
					// Within one block, F is the difference between successive distances, floored
					// at 0.
					gapMm = distanceFromStart - previousDistance.doubleValue();
					if (gapMm < 0.0) {
						gapMm = 0.0;
					}
				}

				sb.append(displayFeedbackName(fb))
						.append(" (") //$NON-NLS-1$
						.append("B->").append(formatMm(distanceFromStart)).append(", ") //$NON-NLS-1$
						.append("F->").append(formatMm(gapMm)).append(")"); //$NON-NLS-1$
				previousDistance = Double.valueOf(distanceFromStart);
				lastFeedbackDistance = Double.valueOf(distanceFromStart);

				if (uninitialized) {
					break;
				}
			}

			// Saves this block's length and last feedback distance for the next block, and clears
			// the segment length this block has used. If none of the guids resolved, the last
			// distance stays null.
			if (context != null) {
				context.previousBlockLengthMm = blockLengthMm;
				context.previousFeedbackDistanceMm = lastFeedbackDistance;
				context.interBlockLengthBeforeCurrentBlockMm = 0.0;
			}

			return sb.toString();
		}

		// A block with no feedbacks records its length but a null feedback distance, so the next
		// block's first gap counts only the segment plus its own distance, not this block's
		// length.
		if (context != null) {
			context.previousBlockLengthMm = computeBlockLengthMm(block);
			context.previousFeedbackDistanceMm = null;
			context.interBlockLengthBeforeCurrentBlockMm = 0.0;
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * Negative provider distances become 0, which also keeps the sort order and the gap sums
	 * non-negative.
	 */
	private double computeFeedbackDistanceFromStartMm(BlockDefinition block, FeedbackDefinition feedback) {
		if (block == null || feedback == null || metricsProvider == null) {
			return 0.0;
		}
		double dist = metricsProvider.getFeedbackDistanceFromStartMm(block, feedback);
		return dist < 0.0 ? 0.0 : dist;
	}

	/**
	 * A missing speed, or one that is zero or less, shows as a blank cell.
	 */
	private String formatBlockSpeed(BlockDefinition block) {
		if (block == null || block.getMaximumSpeed() == null || block.getMaximumSpeed().intValue() <= 0) {
			return ""; //$NON-NLS-1$
		}
		return String.valueOf(block.getMaximumSpeed().intValue());
	}

	/**
	 * The real length is lengthMm divided by the scale ratio and then by 1,000,000. If
	 * getScaleRatio() returned 0.01, 2500 mm would show as "2500 (0.250 km)".
	 */
	private String formatLengthWithRealKm(double lengthMm) {
		double realMm = lengthMm * getScaleFactor();
		double realKm = realMm / 1_000_000.0;

		return formatMm(lengthMm)
				+ " (" //$NON-NLS-1$
				+ String.format(java.util.Locale.US, "%.3f km", realKm) //$NON-NLS-1$
				+ ")"; //$NON-NLS-1$
	}

	/**
	 * Rounds to whole millimetres; Locale.US keeps the formatting independent of the user's
	 * locale.
	 */
	private String formatMm(double mm) {
		return String.format(java.util.Locale.US, "%.0f", mm); //$NON-NLS-1$
	}

	/**
	 * Blank guids show the "none" text, unresolved guids show the missing prefix plus the guid,
	 * and a block with a blank name shows its guid.
	 */
	private String displayBlockName(String guid) {
		if (guid == null || guid.isBlank()) {
			return Messages.get("value.none.parenthesized");
		}
		BlockDefinition b = findBlockByGuid(guid);
		if (b == null) {
			return Messages.get("routeDialog.missingBlockPrefix") + " " + guid;
		}
		String name = b.getName();
		if (name != null && !name.isBlank()) {
			return name.trim();
		}
		return b.getGuid();
	}

	/**
	 * Same fallback as blocks: trimmed name, otherwise guid.
	 */
	private String displayFeedbackName(FeedbackDefinition feedback) {
		if (feedback == null) {
			return "(unknown)";
		}
		String name = feedback.getName();
		if (name != null && !name.isBlank()) {
			return name.trim();
		}
		return feedback.getGuid();
	}

	/**
	 * Falls back to the H0 ratio when there is no project or the project has no scale.
	 */
	private double getScaleFactor() {
		if (project == null || project.getScale() == null) {
			return 1.0 / Scale.H0.getScaleRatio();
		}
		return 1.0 / project.getScale().getScaleRatio();
	}

	/**
	 * Linear scan over the project's blocks; the first block whose guid matches is returned.
	 */
	private BlockDefinition findBlockByGuid(String guid) {
		if (guid == null || project == null) {
			return null;
		}
		for (BlockDefinition b : project.getBlockDefinitions()) {
			if (b != null && guid.equals(b.getGuid())) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Also guards against a null feedback list; the first match wins.
	 */
	private FeedbackDefinition findFeedbackByGuid(String guid) {
		if (guid == null || project == null || project.getFeedbackDefinitions() == null) {
			return null;
		}
		for (FeedbackDefinition fb : project.getFeedbackDefinitions()) {
			if (fb != null && guid.equals(fb.getGuid())) {
				return fb;
			}
		}
		return null;
	}

	/**
	 * Also used as the sort key for the continuation candidates.
	 */
	private String displayRouteName(RouteDefinition route) {
		if (route == null) {
			return "";
		}
		String name = route.getName();
		if (name != null && !name.isBlank()) {
			return name.trim();
		}
		return route.getGuid();
	}

	/**
	 * Never returns null, so callers can iterate over the result directly.
	 */
	private List<RouteInterBlockSegment> getInterBlockSegments() {
		if (metricsProvider == null) {
			return List.of();
		}
		List<RouteInterBlockSegment> result = metricsProvider.getInterBlockSegments(route);
		return result == null ? List.of() : result;
	}

	/**
	 * Matches direction exactly: a segment stored as B to A is not found for A to B.
	 */
	private RouteInterBlockSegment findSegment(List<RouteInterBlockSegment> segments, String fromGuid, String toGuid) {
		if (segments == null || fromGuid == null || toGuid == null) {
			return null;
		}

		for (RouteInterBlockSegment segment : segments) {
			if (segment != null && fromGuid.equals(segment.getFromBlockGuid()) && toGuid.equals(segment.getToBlockGuid())) {
				return segment;
			}
		}

		return null;
	}

	/**
	 * Supplies geometry and block editing to the dialog. Negative lengths and distances are
	 * clamped to 0 by the callers, and a null segment list is treated as empty. editBlock is
	 * followed by a full table and length refresh.
	 */
	public interface RouteMetricsProvider {
		double getBlockLengthMm(BlockDefinition block);

		double getFeedbackDistanceFromStartMm(BlockDefinition block, FeedbackDefinition feedback);

		List<RouteInterBlockSegment> getInterBlockSegments(RouteDefinition route);

		void editBlock(BlockDefinition block);
	}

	/**
	 * Immutable description of the track between two consecutive blocks, shown as a segment row
	 * and added to the route length.
	 */
	public static final class RouteInterBlockSegment {

		private final String fromBlockGuid;
		private final String toBlockGuid;
		private final double lengthMm;
		private final String accessoriesText;

		public RouteInterBlockSegment(String fromBlockGuid, String toBlockGuid, double lengthMm, String accessoriesText) {
			this.fromBlockGuid = fromBlockGuid;
			this.toBlockGuid = toBlockGuid;
			this.lengthMm = lengthMm;
			// Null accessories become an empty string, so the details cell never shows "null".
			this.accessoriesText = accessoriesText == null ? "" : accessoriesText;
		}

		public String getFromBlockGuid() {
			return fromBlockGuid;
		}

		public String getToBlockGuid() {
			return toBlockGuid;
		}

		public double getLengthMm() {
			return lengthMm;
		}

		public String getAccessoriesText() {
			return accessoriesText;
		}
	}

	/**
	 * Combo box entry wrapping one route; a null route is the "none" choice, and toString gives
	 * the shown text.
	 */
	private class RouteChoice {
		private final RouteDefinition route;

		private RouteChoice(RouteDefinition route) {
			this.route = route;
		}

		@Override
		public String toString() {
			if (route == null) {
				return Messages.get("value.none.parenthesized");
			}
			return displayRouteName(route)
					+ "  [" + displayBlockName(route.getFromBlockGuid()) + " -> " + displayBlockName(route.getToBlockGuid()) + "]";
		}
	}

	/**
	 * Running state carried from one block to the next within a single reload of the table.
	 */
	private static final class FeedbackGapContext {
		/**
		 * Length of the last block processed; it is used to measure the remaining distance behind
		 * that block's last feedback.
		 */
		private double previousBlockLengthMm = 0.0;
		/**
		 * Distance of the previous block's last feedback from its start, or null when that block
		 * had no resolved feedbacks.
		 */
		private Double previousFeedbackDistanceMm = null;
		/**
		 * Length of the segment just before the current block; reload sets it and the feedback
		 * text clears it.
		 */
		private double interBlockLengthBeforeCurrentBlockMm = 0.0;
	}

	/**
	 * One table line: either a block row or a segment row, with null strings turned into empty
	 * ones.
	 */
	private static final class RouteTableRow {
		/**
		 * False for segment rows, which have no block, no number and no edit button.
		 */
		private final boolean blockRow;
		private final int number;
		private final BlockDefinition block;
		private final String name;
		private final double lengthMm;
		private final String speed;
		private final String type;
		private final String details;

		private RouteTableRow(boolean blockRow, int number, BlockDefinition block, String name, double lengthMm, String speed, String type, String details) {
			this.blockRow = blockRow;
			this.number = number;
			this.block = block;
			this.name = name == null ? "" : name; //$NON-NLS-1$
			this.lengthMm = lengthMm;
			this.speed = speed == null ? "" : speed; //$NON-NLS-1$
			this.type = type == null ? "" : type; //$NON-NLS-1$
			this.details = details == null ? "" : details; //$NON-NLS-1$
		}
	}

	/**
	 * Table model that rebuilds its rows from the route on each reload; it has no setValueAt
	 * override, so edited values are discarded.
	 */
	private class RouteBlocksTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Fixed English headers; their order sets the column indexes used in buildUi and
		 * getValueAt.
		 */
		private final String[] columnNames = {
				"Edit", //$NON-NLS-1$
				"Nr", //$NON-NLS-1$
				"Block Name", //$NON-NLS-1$
				"Length mm", //$NON-NLS-1$
				"Speed", //$NON-NLS-1$
				"Type", //$NON-NLS-1$
				"Feedbacks / Accessories in driving order" //$NON-NLS-1$
		};

		private final List<RouteTableRow> rows = new ArrayList<>();

		/**
		 * Builds the ordered block list, then adds a row for each block, followed by a segment row
		 * when a positive segment leads to the next block. Block numbers count only block rows.
		 */
		private void reload() {

			boolean dialogInitialized = isInitialized();

			rows.clear();
			List<String> blockGuids = route.getBlockGuids();
			if (blockGuids == null || blockGuids.isEmpty()) {
				fireTableDataChanged();
				return;
			}

			List<RouteInterBlockSegment> interBlockSegments = getInterBlockSegments();
			List<String> orderedBlockGuids = new ArrayList<>();

			// The start block comes first even if the block list leaves it out.
			String firstBlockGuid = route.getFromBlockGuid();
			if (firstBlockGuid != null && !firstBlockGuid.isBlank()) {
				orderedBlockGuids.add(firstBlockGuid);
			}

			for (String blockGuid : blockGuids) {

				// Null guids are always skipped; blank guids are skipped only when the flag is
				// set.
				if (blockGuid == null || blockGuid.isBlank() && dialogInitialized) {
					continue;
				}

				// Skips a guid equal to the one just added. For example, from "A" with the list
				// [A, B, B, C] gives [A, B, C], while A, B, A keeps all three.
				if (!orderedBlockGuids.isEmpty()
						&& blockGuid.equals(orderedBlockGuids.get(orderedBlockGuids.size() - 1))
						&& dialogInitialized) {
					continue;
				}
				orderedBlockGuids.add(blockGuid);

				// In the uninitialized state, only one guid from the list is added.
				if (!dialogInitialized) {
					break;
				}
			}

			if (orderedBlockGuids.isEmpty()) {
				fireTableDataChanged();
				return;
			}

			// One context per reload, so gap tracking starts fresh each time.
			FeedbackGapContext gapContext = new FeedbackGapContext();
			int visibleBlockNumber = 1;

			for (int i = 0; i < orderedBlockGuids.size(); i++) {

				String blockGuid = orderedBlockGuids.get(i);
				BlockDefinition block = findBlockByGuid(blockGuid);

				String blockName = displayBlockName(blockGuid);
				String speed = formatBlockSpeed(block);
				String type = block == null || block.getType() == null ? "" : block.getType().name(); //$NON-NLS-1$
				String details = buildFeedbacksInDrivingOrderText(block, gapContext);
				double blockLengthMm = block == null ? 0.0 : computeBlockLengthMm(block);

				rows.add(new RouteTableRow(
						true,
						visibleBlockNumber++,
						block,
						blockName,
						blockLengthMm,
						speed,
						type,
						details));

				// The feedback text for block i has already been built, so the length set here is
				// used by block i+1's first feedback.
				if (i + 1 < orderedBlockGuids.size()) {
					String nextBlockGuid = orderedBlockGuids.get(i + 1);
					RouteInterBlockSegment seg = findSegment(interBlockSegments, blockGuid, nextBlockGuid);
					if (seg != null && seg.getLengthMm() > 0.0) {
						rows.add(new RouteTableRow(
								false,
								0,
								null,
								"↳ between blocks", //$NON-NLS-1$
								seg.getLengthMm(),
								"",
								"ACCESSORIES", //$NON-NLS-1$
								seg.getAccessoriesText()));
						// In the uninitialized state, the segment row is still shown, but its
						// length is not added to the next gap.
						gapContext.interBlockLengthBeforeCurrentBlockMm = seg.getLengthMm();
						if (!dialogInitialized) {
							gapContext.interBlockLengthBeforeCurrentBlockMm = 0.0;
						}
					}
					else {
						gapContext.interBlockLengthBeforeCurrentBlockMm = 0.0;
					}
				}

				if (!dialogInitialized) {
					break;
				}
			}

			fireTableDataChanged();
		}

		/**
		 * Returns null for out-of-range indexes instead of throwing.
		 */
		private RouteTableRow getRowAt(int rowIndex) {
			if (rowIndex < 0 || rowIndex >= rows.size()) {
				return null;
			}
			return rows.get(rowIndex);
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		/**
		 * Only column 0 of block rows can be edited, which is what lets the edit button receive
		 * clicks.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			RouteTableRow row = getRowAt(rowIndex);
			return columnIndex == 0 && row != null && row.blockRow;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RouteTableRow row = getRowAt(rowIndex);
			if (row == null) {
				return ""; //$NON-NLS-1$
			}

			// Segment rows show empty text in the Edit and Nr columns; the renderer uses the blank
			// value to disable the button.
			return switch (columnIndex) {
			case 0 -> row.blockRow ? "Edit" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			case 1 -> row.blockRow ? Integer.valueOf(row.number) : ""; //$NON-NLS-1$
			case 2 -> row.name;
			case 3 -> formatMm(row.lengthMm);
			case 4 -> row.speed;
			case 5 -> row.type;
			case 6 -> row.details;
			default -> ""; //$NON-NLS-1$
			};
		}
	}

	/**
	 * Draws the Edit column as a button; one instance is reused for every cell.
	 */
	private class EditButtonRenderer extends JButton implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		private EditButtonRenderer() {
			setText("Edit");
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {

			setText(value == null ? "" : value.toString());
			// Disabled when the cell text is blank, which is the case for segment rows.
			setEnabled(value != null && !value.toString().isBlank());
			return this;
		}
	}

	/**
	 * Turns a click on the Edit cell into a block edit for the row being edited.
	 */
	private class EditButtonEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

		private static final long serialVersionUID = 1L;

		private final JButton button = new JButton(Messages.get("button.edit"));
		private RouteTableRow currentRow;

		private EditButtonEditor() {
			button.addActionListener(this);
		}

		@Override
		public Component getTableCellEditorComponent(
				JTable table,
				Object value,
				boolean isSelected,
				int row,
				int column) {

			// Converts the view index to a model index before looking up the row; with the row
			// sorter off, both are the same.
			int modelRow = table.convertRowIndexToModel(row);
			currentRow = routeBlocksTableModel.getRowAt(modelRow);

			button.setText(value == null ? "" : value.toString());
			button.setEnabled(currentRow != null && currentRow.blockRow);
			return button;
		}

		/**
		 * The model does not store edited values, so this value is not used.
		 */
		@Override
		public Object getCellEditorValue() {
			return "Edit";
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The row is copied before editing stops, and editing is stopped before onEditBlock
			// reloads the table, so no editor stays on a row the reload replaces.
			RouteTableRow rowToEdit = currentRow;

			fireEditingStopped();
			onEditBlock(rowToEdit);
		}
	}

	/**
	 * Affects every dialog from then on, including how the next reload builds its rows.
	 */
	public static void setInitialized(boolean initialized) {
		RouteDialog.initialized = initialized;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Plain negation of isInitialized().
	 */
	public static boolean isUninitialized() {
		if (!isInitialized()) {
			return true;
		}
		return false;
	}

	static {
		// Runs once when the class loads; the flag starts out false, so it becomes true unless
		// setInitialized(false) is called later.
		if (isUninitialized()) {
			setInitialized(true);
		}
	}

}
