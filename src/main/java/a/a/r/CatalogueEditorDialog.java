/*
 * Lets a user browse, add, edit and delete the track entries of a RailCatalogue and write the
 * catalogue back to an XML file. Each button handler changes the catalogue object in place through
 * addTrackToCatalogue or removeTrackFromCatalogue. After that, reloadRows copies and re-sorts the
 * tracks into the table model, and notifyCatalogueChanged sets the dirty flag and schedules the
 * owner's callback. The dirty flag and a known file together decide whether Save is enabled, and
 * onSave clears the flag only after writeCatalogueXml returns. The static XML helpers, including
 * formatDouble, also feed the table's Geometry column.
 */
package a.a.r;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import app.i18n.Messages;

import b.a.a.a.g.a_2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Modeless GUI editor for RailCatalogue.
 *
 * <p>The dialog lists the catalogue entries in a sortable JTable and forwards add/edit requests
 * to TrackEditorDialog. Changes are applied immediately to the in-memory RailCatalogue, marked dirty,
 * and persisted only when the user presses Save.</p>
 *
 * <p>Whenever the catalogue changes, the dialog notifies the owner through an optional Runnable.</p>
 */
public final class CatalogueEditorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the owner and changed directly, so the owner sees edits before any save. May be
	 * null, in which case the table stays empty and add or delete report failure.
	 */
	private final RailCatalogue catalogue;
	/**
	 * Target of Save. When null, the Save button stays disabled and the header shows a placeholder
	 * path.
	 */
	private final File catalogueFile;
	/**
	 * Optional owner callback, run later on the event thread after each successful change.
	 */
	private final Runnable afterCatalogueChanged;
	private final CatalogueTableModel tableModel = new CatalogueTableModel();

	private JTable table;
	private JButton saveButton;
	/**
	 * Set by every successful change and cleared only by a successful save.
	 */
	private boolean dirty = false;

	/**
	 * Builds a new dialog on every call. Because the dialog is modeless, setVisible returns at
	 * once, and several editors can be open on the same catalogue.
	 */
	public static void open(Window owner, RailCatalogue catalogue, File catalogueFile, Runnable afterCatalogueChanged) {

		CatalogueEditorDialog dialog = new CatalogueEditorDialog(owner, catalogue, catalogueFile, afterCatalogueChanged);
		dialog.setVisible(true);
	}

	private CatalogueEditorDialog(Window parent, RailCatalogue catalogue, File catalogueFile,
			Runnable afterCatalogueChanged) {

		super(parent, Messages.get("catalogueEditor.title"), Dialog.ModalityType.MODELESS);

		this.catalogue = catalogue;
		this.catalogueFile = catalogueFile;
		this.afterCatalogueChanged = afterCatalogueChanged;

		// The table must exist before reloadRows fills its model. The header text is computed
		// once, inside buildUi.
		buildUi();
		reloadRows();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(900, 560);
		setLocationRelativeTo(parent);
	}

	private void buildUi() {

		setLayout(new BorderLayout(8, 8));

		JLabel header = new JLabel(buildHeaderText());
		add(header, BorderLayout.NORTH);

		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Clicking a column header re-sorts only the view, so view row indexes stop matching model
		// indexes; getSelectedTrack converts between them.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);
		table.setPreferredScrollableViewportSize(new Dimension(860, 420));
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton addButton = new JButton(Messages.get("button.add"));
		addButton.addActionListener((ActionEvent e) -> onAdd());
		buttons.add(addButton);

		JButton editButton = new JButton(Messages.get("button.edit"));
		editButton.addActionListener((ActionEvent e) -> onEdit());
		buttons.add(editButton);

		JButton deleteButton = new JButton(Messages.get("button.delete"));
		deleteButton.addActionListener((ActionEvent e) -> onDelete());
		buttons.add(deleteButton);

		saveButton = new JButton(Messages.get("button.save"));
		// Starts disabled because nothing is unsaved yet; updateSaveButtonState enables it later.
		saveButton.setEnabled(false);
		saveButton.addActionListener((ActionEvent e) -> onSave());
		buttons.add(saveButton);

		JButton closeButton = new JButton(Messages.get("button.close"));
		closeButton.addActionListener((ActionEvent e) -> dispose());
		buttons.add(closeButton);

		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Name, scale and system each fall back to a placeholder when the catalogue is null or the
	 * value is null or blank; for example, a scale of "  " shows as (unknown).
	 */
	private String buildHeaderText() {
		String catalogueName = catalogue != null && catalogue.getName() != null && !catalogue.getName().isBlank()
				? catalogue.getName()
				: "(unnamed)";

		String scale = catalogue != null && catalogue.getScale() != null && !catalogue.getScale().isBlank()
				? catalogue.getScale()
				: "(unknown)";

		String system = catalogue != null && catalogue.getSystem() != null && !catalogue.getSystem().isBlank()
				? catalogue.getSystem()
				: "(unknown)";

		String path = catalogueFile == null ? "(no catalogue file)" : catalogueFile.getAbsolutePath();
		return "Catalogue: " + catalogueName + " | Scale: " + scale + " | System: " + system + " | File: " + path;
	}

	private void reloadRows() {

		// Copies the tracks so that sorting never reorders the catalogue's own list. The sort
		// ignores case, so ids "b1" and "A2" list as A2, then b1.
		List<TrackDefinition> rows = new ArrayList<>();

		if (catalogue != null && catalogue.getTracks() != null)
			rows.addAll(catalogue.getTracks());

		rows.sort(Comparator.comparing(TrackDefinition::getId, String.CASE_INSENSITIVE_ORDER));
		tableModel.setRows(rows);
	}

	private TrackDefinition getSelectedTrack() {

		int selectedViewRow = table.getSelectedRow();
		if (selectedViewRow < 0)
			return null;

		// With the sorter active, view row 0 after sorting by Name may be model row 3; reading the
		// model without converting would return the wrong track.
		int selectedModelRow = table.convertRowIndexToModel(selectedViewRow);
		return tableModel.getTrackAt(selectedModelRow);
	}

	private void onAdd() {

		TrackDefinition newTrack = TrackEditorDialog.showAddDialog(this);
		if (newTrack == null)
			return;

		// The id check ignores case, so adding "g231" is refused when "G231" already exists.
		if (findTrackById(newTrack.getId()) != null) {
			JOptionPane.showMessageDialog(this,
					"A catalogue entry with id '" + newTrack.getId() + "' already exists.",
					"Add Catalogue Entry", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// False when the catalogue is null or its addTrack throws.
		boolean added = addTrackToCatalogue(newTrack);
		if (!added) {
			JOptionPane.showMessageDialog(this,
					"Could not add the catalogue entry to the catalogue.",
					"Add Catalogue Entry", JOptionPane.WARNING_MESSAGE);
			return;
		}

		reloadRows();
		notifyCatalogueChanged();
	}

	private void onEdit() {

		TrackDefinition selectedTrack = getSelectedTrack();
		if (selectedTrack == null) {
			JOptionPane.showMessageDialog(this,
					"Select a catalogue entry first.",
					"Edit Catalogue Entry", JOptionPane.WARNING_MESSAGE);
			return;
		}

		TrackDefinition editedTrack = TrackEditorDialog.showEditDialog(this, selectedTrack);
		if (editedTrack == null)
			return;

		// A different object coming back from the editor replaces the old one. Its id may clash
		// only with some other entry, so the selected entry itself is excluded from the check.
		// When the same object comes back, only the table and the owner are refreshed.
		if (editedTrack != selectedTrack) {
			TrackDefinition existingTrack = findTrackById(editedTrack.getId());
			if (existingTrack != null && existingTrack != selectedTrack) {
				JOptionPane.showMessageDialog(this,
						"A catalogue entry with id '" + editedTrack.getId() + "' already exists.",
						"Edit Catalogue Entry", JOptionPane.WARNING_MESSAGE);
				return;
			}
			removeTrackFromCatalogue(selectedTrack);
			addTrackToCatalogue(editedTrack);
		}

		reloadRows();
		notifyCatalogueChanged();
	}

	private void onDelete() {

		TrackDefinition selectedTrack = getSelectedTrack();
		if (selectedTrack == null) {
			JOptionPane.showMessageDialog(this,
					"Select a catalogue entry first.",
					"Delete Catalogue Entry", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Only OK proceeds; Cancel or closing the prompt leaves the catalogue untouched.
		int choice = JOptionPane.showConfirmDialog(this,
				"Delete catalogue entry " + selectedTrack.getId() + " - " + selectedTrack.getName() + "?",
				"Delete Catalogue Entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

		if (choice != JOptionPane.OK_OPTION)
			return;

		boolean removed = removeTrackFromCatalogue(selectedTrack);
		if (!removed) {
			JOptionPane.showMessageDialog(this,
					"Could not delete the catalogue entry from the catalogue.",
					"Delete Catalogue Entry", JOptionPane.WARNING_MESSAGE);
			return;
		}

		reloadRows();
		notifyCatalogueChanged();
	}

	/**
	 * Linear scan that compares ids ignoring case. Null entries are skipped, and a null id, null
	 * catalogue or null track list yields null.
	 */
	private TrackDefinition findTrackById(String id) {

		if (id == null || catalogue == null || catalogue.getTracks() == null)
			return null;

		for (TrackDefinition track: catalogue.getTracks()) {
			if (track != null && id.equalsIgnoreCase(track.getId()))
				return track;
		}

		return null;
	}

	/**
	 * Any exception from addTrack becomes false, so callers get a failure flag instead of an
	 * exception.
	 */
	private boolean addTrackToCatalogue(TrackDefinition newTrack) {

		if (catalogue == null || newTrack == null)
			return false;

		try {
			catalogue.addTrack(newTrack);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * First tries a public one-argument method on the catalogue's runtime class, then falls back
	 * to the tracks field. A Boolean result is passed through; any other result, such as the null
	 * a void method yields, counts as success.
	 */
	private boolean removeTrackFromCatalogue(TrackDefinition track) {

		if (catalogue == null || track == null)
			return false;

		try {
			Class<?> catalogueType = catalogue.getClass();
			Class<?>[] parameterTypes = { TrackDefinition.class };
			// The method name comes from a_2.b given "removeTrack", the runtime class and the
			// parameter types. The lookup needs a parameter of exactly TrackDefinition.
			java.lang.reflect.Method method = catalogueType.getMethod(
					a_2.b("removeTrack", catalogueType, parameterTypes), parameterTypes);
			Object result = method.invoke(catalogue, track);
			if (result instanceof Boolean)
				return ((Boolean)result).booleanValue();
			return true;
		} catch (NoSuchMethodException e) {
			// Fall back to removing the entry from the tracks field directly.
		} catch (Exception e) {
			// Any failure other than a missing method, such as an exception thrown inside the
			// invoked method, returns here without trying the field.
			return false;
		}

		try {
			// getDeclaredField looks only at the runtime class itself, so a tracks field declared
			// in a superclass is not found and the method returns false.
			Field tracksField = catalogue.getClass().getDeclaredField("tracks");
			tracksField.setAccessible(true);
			Object value = tracksField.get(catalogue);

			if (value instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<TrackDefinition> tracks = (List<TrackDefinition>)value;
				// List.remove matches by equals and reports whether an element was removed. An
				// exception such as an unsupported remove is swallowed and ends in false.
				return tracks.remove(track);
			}
		} catch (Exception ignored) {
		}

		return false;
	}

	private void notifyCatalogueChanged() {

		// Called only after a change succeeded.
		dirty = true;
		updateSaveButtonState();

		// invokeLater runs the owner's callback after the current event finishes, so this dialog's
		// table refresh and button update come first.
		if (afterCatalogueChanged != null)
			SwingUtilities.invokeLater(afterCatalogueChanged);
	}

	private void updateSaveButtonState() {

		// saveButton is null until buildUi has run.
		if (saveButton != null)
			saveButton.setEnabled(dirty && catalogueFile != null);
	}

	private void onSave() {

		if (catalogueFile == null) {
			JOptionPane.showMessageDialog(this,
					"No catalogue file is known, so the catalogue cannot be saved.",
					"Save Catalogue", JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// The dirty flag is reset only when this returns normally, so a save that throws keeps
			// Save enabled.
			writeCatalogueXml(catalogue, catalogueFile);
			dirty = false;
			updateSaveButtonState();

			JOptionPane.showMessageDialog(this,
					"Catalogue saved:\n" + catalogueFile.getAbsolutePath(),
					"Save Catalogue", JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Could not save catalogue:\n\n" + e.getMessage(),
					"Save Catalogue", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Overwrites the file with a UTF-8 document. The root element carries name, scale and system,
	 * with null values written as empty strings, and the tracks follow in case-insensitive id
	 * order. Try-with-resources closes the stream even when a track write throws.
	 */
	static void writeCatalogueXml(RailCatalogue catalogue, File file) throws Exception {

		try (PrintWriter out = new PrintWriter(
				new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {

			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			out.print("<railCatalogue");
			out.print(" name=\"" + xml(catalogue.getName()) + "\"");
			out.print(" scale=\"" + xml(catalogue.getScale()) + "\"");
			out.print(" system=\"" + xml(catalogue.getSystem()) + "\"");
			out.println(">");

			// Sorts a copy, leaving the catalogue's own order untouched.
			List<TrackDefinition> tracks = new ArrayList<>();
			if (catalogue.getTracks() != null)
				tracks.addAll(catalogue.getTracks());

			tracks.sort(Comparator.comparing(TrackDefinition::getId, String.CASE_INSENSITIVE_ORDER));

			for (TrackDefinition track: tracks)
				writeTrackXml(out, track);

			out.println("</railCatalogue>");
		}
	}

	/**
	 * Writes a self-closing track element when no geometry value is set; otherwise it nests an
	 * optional geometry element and an optional bridge element. For example, a geometry holding
	 * only a bridge length of 200 yields an open track tag, a bridge element with length="200",
	 * and no geometry element.
	 */
	private static void writeTrackXml(PrintWriter out, TrackDefinition track) {

		if (track == null)
			return;

		out.print("  <track");
		out.print(" id=\"" + xml(track.getId()) + "\"");
		out.print(" name=\"" + xml(track.getName()) + "\"");
		// A null type becomes an empty attribute; otherwise the value of name() is written.
		out.print(" type=\"" + xml(track.getType() == null ? "" : track.getType().name()) + "\"");

		TrackGeometry g = track.getGeometry();
		boolean hasGeometryValue = hasAnyGeometryValue(g);

		if (!hasGeometryValue) {
			out.println("/>");
			return;
		}

		out.println(">");

		if (hasGeometryAttributes(g)) {
			out.print("    <geometry");
			// Each helper omits null values, so the element carries only the attributes that are
			// set.
			writeDoubleAttribute(out, "length", g.getLength());
			writeDoubleAttribute(out, "radius", g.getRadius());
			writeDoubleAttribute(out, "angle", g.getAngle());
			writeDoubleAttribute(out, "crossingAngle", g.getCrossingAngle());
			writeIntegerAttribute(out, "positions", g.getPositions());
			out.println("/>");
		}

		if (g != null && g.getBridgeLength() != null) {
			out.print("    <bridge");
			writeDoubleAttribute(out, "length", g.getBridgeLength());
			out.println("/>");
		}

		out.println("  </track>");
	}

	private static boolean hasAnyGeometryValue(TrackGeometry g) {
		return hasGeometryAttributes(g) || (g != null && g.getBridgeLength() != null);
	}

	private static boolean hasGeometryAttributes(TrackGeometry g) {

		if (g == null)
			return false;

		return g.getLength() != null
				|| g.getRadius() != null
				|| g.getAngle() != null
				|| g.getCrossingAngle() != null
				|| g.getPositions() != null;
	}

	private static void writeDoubleAttribute(PrintWriter out, String name, Double value) {

		if (value != null)
			out.print(" " + name + "=\"" + formatDouble(value) + "\"");
	}

	private static void writeIntegerAttribute(PrintWriter out, String name, Integer value) {

		if (value != null)
			out.print(" " + name + "=\"" + value.intValue() + "\"");
	}

	private static String formatDouble(Double value) {

		if (value == null)
			return "";

		// Whole numbers drop the fraction, so 168.0 gives "168". Other values use Double's own
		// text form, so 22.5 gives "22.5".
		if (Math.rint(value.doubleValue()) == value.doubleValue())
			return Long.toString(Math.round(value.doubleValue()));

		return String.format(Locale.US, "%s", value);
	}

	private static String xml(String text) {

		if (text == null)
			return "";

		// The ampersand is replaced first so that ampersands added by the later entities are not
		// escaped again: "<" becomes "&lt;", not "&amp;lt;". Single quotes stay as they are, since
		// attributes are written in double quotes.
		return text
				.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Builds the table's Geometry column. Each set value is followed by two spaces, and trim drops
	 * the trailing ones; for example, length 168 and positions 2 give "length 168  positions 2".
	 */
	private static String geometryText(TrackGeometry g) {

		if (g == null)
			return "";

		StringBuilder text = new StringBuilder();
		if (g.getLength() != null) text.append("length ").append(formatDouble(g.getLength())).append("  ");
		if (g.getRadius() != null) text.append("radius ").append(formatDouble(g.getRadius())).append("  ");
		if (g.getAngle() != null) text.append("angle ").append(formatDouble(g.getAngle())).append("  ");
		if (g.getCrossingAngle() != null) text.append("crossing ").append(formatDouble(g.getCrossingAngle())).append("  ");
		if (g.getPositions() != null) text.append("positions ").append(g.getPositions()).append("  ");
		if (g.getBridgeLength() != null) text.append("bridge ").append(formatDouble(g.getBridgeLength()));
		return text.toString().trim();
	}

	/**
	 * Holds its own copy of the rows in the order produced by reloadRows; every index here is a
	 * model index.
	 */
	private static final class CatalogueTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String[] columns = {
			"Id", "Name", "Type", "Connectors", "Geometry"
		};

		private final List<TrackDefinition> rows = new ArrayList<>();

		private void setRows(List<TrackDefinition> newRows) {

			rows.clear();

			if (newRows != null)
				rows.addAll(newRows);

			// A full data change also makes the row sorter rebuild its view.
			fireTableDataChanged();
		}

		private TrackDefinition getTrackAt(int modelRow) {

			// Out-of-range indexes return null, which callers treat as no selection.
			if (modelRow < 0 || modelRow >= rows.size())
				return null;

			return rows.get(modelRow);
		}

		@Override
		public int getRowCount() {
			return rows.size();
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

			TrackDefinition track = rows.get(rowIndex);
			// A null entry renders as an empty cell in every column.
			if (track == null)
				return "";

			switch (columnIndex) {
				case 0: return track.getId();
				case 1: return track.getName();
				case 2: return track.getType();
				// Number of connectors, or 0 when the list is null.
				case 3: return track.getConnectors() == null ? 0 : track.getConnectors().size();
				case 4: return geometryText(track.getGeometry());
				default: return "";
			}
		}
	}
}
