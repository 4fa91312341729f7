/*
 * Shows one non-modal, shared window with one row per feedback module from the canvas, each with
 * sixteen contact cells coloured by occupancy. refreshRows rebuilds the whole grid. In live mode a
 * 250 ms Swing timer repeats it and compares a GUID-keyed snapshot with the previous one, adding
 * timestamped change lines to a log held to 1000 lines. Double-clicking a bound contact cell
 * toggles it through the canvas and redraws. dispose stops the timer and clears the shared
 * instance, so openShared builds a fresh window next time.
 */
package a.a.r;

import app.calibration.FeedbackModule;
import app.canvas.CanvasPanel;
import app.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

public class FeedbackMonitorDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Millisecond resolution, so changes that come within one second of each other can still be
	 * told apart.
	 */
	private static final DateTimeFormatter EVENT_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	/**
	 * The single window handed out by openShared; dispose sets it back to null.
	 */
	private static FeedbackMonitorDialog instance;

	private final CanvasPanel canvasPanel;
	private final JPanel rowsPanel = new JPanel(new GridBagLayout());
	private final JButton liveButton = new JButton(Messages.getString("feedbackMonitor.live"));
	private final JTextArea liveEventsArea = new JTextArea();
	private JScrollPane liveEventsScrollPane;
	private Timer liveTimer;
	private boolean liveMode;
	/**
	 * Null means no baseline yet, so the next live refresh only records states and reports
	 * nothing.
	 */
	private Map<String, FeedbackLiveState> previousLiveStates;

	private FeedbackMonitorDialog(Frame parent, CanvasPanel canvasPanel) {
		// Non-modal, so the main window stays usable while the monitor is open.
		super(parent, Messages.getString("feedbackMonitor.title"), false);
		this.canvasPanel = canvasPanel;
		buildUi();
		refreshRows();
		setSize(1450, 500);
		setLocationRelativeTo(parent);
	}

	public static synchronized FeedbackMonitorDialog openShared(Frame parent, CanvasPanel canvasPanel) {
		// A disposed window is no longer displayable, so a new one is built instead of reusing it.
		if (instance == null || !instance.isDisplayable()) {
			instance = new FeedbackMonitorDialog(parent, canvasPanel);
		}
		if (!instance.isVisible()) {
			instance.setVisible(true);
		}
		instance.toFront();
		instance.requestFocus();
		return instance;
	}

	@Override
	public void dispose() {
		// Stops the timer so it no longer calls refreshRows on a disposed window.
		if (liveTimer != null) {
			liveTimer.stop();
			liveTimer = null;
		}
		instance = null;
		super.dispose();
	}

	private void buildUi() {
		setLayout(new BorderLayout(8, 8));
		rowsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JScrollPane scrollPane = new JScrollPane(rowsPanel);
		liveEventsArea.setEditable(false);
		liveEventsArea.setLineWrap(false);
		liveEventsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		liveEventsScrollPane = new JScrollPane(liveEventsArea);
		// Only the width matters; BorderLayout stretches the east component to the full height.
		liveEventsScrollPane.setPreferredSize(new Dimension(420, 0));
		liveEventsScrollPane.setBorder(BorderFactory.createTitledBorder(Messages.getString("feedbackMonitor.liveChanges")));
		liveEventsScrollPane.setVisible(false);

		JButton refreshButton = new JButton(Messages.getString("button.refresh"));
		refreshButton.addActionListener(e -> refreshRows());
		liveButton.addActionListener(e -> toggleLiveMode());

		JButton closeButton = new JButton(Messages.getString("button.close"));
		closeButton.addActionListener(e -> dispose());

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		buttonPanel.add(liveButton);
		buttonPanel.add(refreshButton);
		buttonPanel.add(closeButton);

		add(scrollPane, BorderLayout.CENTER);
		add(liveEventsScrollPane, BorderLayout.EAST);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	private void toggleLiveMode() {
		// The baseline is cleared on both switches, so changes made while live mode was off are
		// never reported as live events.
		liveMode = !liveMode;
		if (liveMode) {
			liveButton.setText(Messages.getString("feedbackMonitor.liveOn"));
			liveEventsScrollPane.setVisible(true);
			liveEventsArea.setText("");
			previousLiveStates = null;
			if (liveTimer == null) {
				// The timer is created once and reused across toggles; Swing timers fire on the
				// event dispatch thread, so refreshRows can touch components directly.
				liveTimer = new Timer(250, e -> refreshRows());
			}
			liveTimer.start();
			// An immediate refresh records the baseline instead of waiting for the first tick.
			refreshRows();
		} else {
			liveButton.setText(Messages.getString("feedbackMonitor.live"));
			liveEventsScrollPane.setVisible(false);
			previousLiveStates = null;
			if (liveTimer != null) {
				liveTimer.stop();
			}
		}
		// The east log panel's visibility has changed, so the layout must be redone.
		revalidate();
		repaint();
	}

	private void refreshRows() {
		// The grid is rebuilt from scratch on every call, which in live mode is every 250 ms.
		rowsPanel.removeAll();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.WEST;
		boolean uninitialized = RouteDialog.isUninitialized();
		gbc.fill = GridBagConstraints.HORIZONTAL;

		addHeader(gbc);
		List<FeedbackModule> modules = canvasPanel.getModules();
		if (liveMode) {
			// The change log is computed from the same module list that the rows are built from.
			appendLiveFeedbackChanges(modules);
		}
		if (modules.isEmpty()) {
			JLabel emptyLabel = new JLabel(Messages.getString("feedbackMonitor.noneDefined"));
			gbc.gridx = 0;
			gbc.gridy = 1;
			// Spans the device column plus the sixteen contact columns.
			gbc.gridwidth = 17;
			gbc.weightx = 1.0;
			rowsPanel.add(emptyLabel, gbc);
			if (!uninitialized) {
				rowsPanel.revalidate();
				rowsPanel.repaint();
				return;
			}
		}

		// Row 0 holds the header, so module rows start at 1.
		int row = 1;
		for (FeedbackModule module : modules) {
			addRow(module, row++, gbc);
			if (uninitialized) {
				break;
			}
		}

		rowsPanel.revalidate();
		rowsPanel.repaint();
	}

	private void appendLiveFeedbackChanges(List<FeedbackModule> modules) {
		Map<String, FeedbackLiveState> currentStates = snapshotLiveStates(modules);
		// The first call after a reset only stores the baseline.
		if (previousLiveStates == null) {
			previousLiveStates = currentStates;
			return;
		}
		for (Map.Entry<String, FeedbackLiveState> entry : currentStates.entrySet()) {
			String feedbackId = entry.getKey();
			FeedbackLiveState currentState = entry.getValue();
			FeedbackLiveState previousState = previousLiveStates.get(feedbackId);
			// A contact with no earlier state, because it was just bound, is not logged, and nor
			// is one that disappeared. For example, a change from free to occupied adds a line
			// such as "12:00:00.123  name  free --> occupied" with the localized words.
			if (previousState == null || previousState.occupied == currentState.occupied) {
				continue;
			}
			appendLiveEventLine(currentState.name, previousState.occupied, currentState.occupied);
		}
		previousLiveStates = currentStates;
	}

	private Map<String, FeedbackLiveState> snapshotLiveStates(List<FeedbackModule> modules) {
		// Contacts without a GUID are skipped. If two modules use the same GUID, the later
		// module's state wins.
		Map<String, FeedbackLiveState> states = new HashMap<>();
		for (FeedbackModule module : modules) {
			for (int contact = 1; contact <= 16; contact++) {
				String guid = module.getContactGuid(contact);
				if (guid == null || guid.isBlank()) {
					continue;
				}
				String name = module.getContactName(contact);
				if (name == null || name.isBlank()) {
					// Falls back to the GUID so every log line names the contact.
					name = guid;
				}
				states.put(guid, new FeedbackLiveState(name, module.isContactOccupied(contact)));
			}
		}
		return states;
	}

	private void appendLiveEventLine(String name, boolean wasOccupied, boolean isOccupied) {
		String timestamp = LocalDateTime.now().format(EVENT_TIME_FORMAT);
		String from = wasOccupied ? Messages.getString("feedbackMonitor.occupied") : Messages.getString("feedbackMonitor.free");
		String to = isOccupied ? Messages.getString("feedbackMonitor.occupied") : Messages.getString("feedbackMonitor.free");
		liveEventsArea.append(timestamp + "  " + name + "  " + from + " --> " + to + "\n");
		// Moving the caret to the end keeps the newest line in view.
		liveEventsArea.setCaretPosition(liveEventsArea.getDocument().getLength());
		trimLiveEventLog();
	}

	private void trimLiveEventLog() {
		int maxLines = 1000;
		try {
			if (liveEventsArea.getLineCount() <= maxLines) {
				return;
			}
			int firstLineToKeep = liveEventsArea.getLineCount() - maxLines;
			int endOffset = liveEventsArea.getLineStartOffset(firstLineToKeep);
			liveEventsArea.getDocument().remove(0, endOffset);
		} catch (BadLocationException ex) {
			// the log is left untrimmed if the offset is invalid
		}
	}

	/**
	 * The device column has weight 1.0 so it takes any spare width, while each contact column
	 * keeps its fixed 58 pixels.
	 */
	private void addHeader(GridBagConstraints gbc) {
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		int row = 0;
		addLabelCell(Messages.getString("feedbackMonitor.device"), 0, 0, 1.0, 180, gbc, SwingConstants.RIGHT);
		for (int contact = 1; contact <= 16; contact++) {
			addLabelCell(String.valueOf(contact), contact, row, 0.0, 58, gbc, SwingConstants.RIGHT);
		}
	}

	private void addRow(FeedbackModule module, int rowIndex, GridBagConstraints gbc) {
		addLabelCell(module.describe(), 0, rowIndex, 1.0, 180, gbc, SwingConstants.RIGHT);
		for (int contact = 1; contact <= 16; contact++) {
			String name = module.getContactName(contact);
			String guid = module.getContactGuid(contact);
			boolean occupied = module.isContactOccupied(contact);
			if (name.isBlank()) {
				// A dash marks a contact with no name.
				name = "-";
			}
			addFeedbackCell(name, guid, occupied, contact, rowIndex, gbc);
		}
	}

	/**
	 * Only cells bound to a GUID get a colour, a tooltip and a click handler; unbound cells stay
	 * plain labels.
	 */
	private void addFeedbackCell(String text, final String feedbackGuid, boolean occupied, int column, int row, GridBagConstraints gbc) {
		boolean initialized = RouteDialog.isInitialized();
		JLabel label = new RightClippedLabel(text == null ? "" : text);
		label.setBorder(BorderFactory.createEtchedBorder());
		label.setPreferredSize(new Dimension(58, 26));
		if (feedbackGuid != null && !feedbackGuid.isBlank()) {
			// A JLabel paints its background only when it is opaque.
			label.setOpaque(true);
			label.setBackground(occupied ? canvasPanel.getOccupiedColor() : canvasPanel.getFreeColor());
			String description = canvasPanel.getFeedbackDescription(feedbackGuid);
			if (description != null && !description.isBlank())
			{
				label.setToolTipText(text + ", " + description);
				if (!initialized)
				{
					label.setToolTipText(text);
				}
			}
			else {
				label.setToolTipText(text);
			}
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a double-click toggles, and the grid is redrawn at once instead of
					// waiting for the live timer.
					if (e.getClickCount() == 2) {
						canvasPanel.activateFeedback(feedbackGuid);
						refreshRows();
					}
				}
			});
		}
		gbc.gridx = column;
		gbc.gridy = row;
		// Contact columns never stretch; the device column absorbs extra width.
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		rowsPanel.add(label, gbc);
	}

	private void addLabelCell(String text, int column, int row, double weightx, int width, GridBagConstraints gbc, int alignment) {
		JLabel label = new JLabel(text == null ? "" : text, alignment);
		label.setBorder(BorderFactory.createEtchedBorder());
		label.setPreferredSize(new Dimension(width, 26));
		gbc.gridx = column;
		gbc.gridy = row;
		gbc.weightx = weightx;
		gbc.gridwidth = 1;
		rowsPanel.add(label, gbc);
	}

	/**
	 * One snapshot entry: the display name and occupancy used to detect changes between live
	 * refreshes.
	 */
	private static class FeedbackLiveState {
		private final String name;
		private final boolean occupied;

		private FeedbackLiveState(String name, boolean occupied) {
			this.name = name;
			this.occupied = occupied;
		}
	}

	/**
	 * Paints its own text so that a label that is too long keeps its end and gets a leading
	 * ellipsis; a plain JLabel would cut the end off instead.
	 */
	private static class RightClippedLabel extends JLabel {

		private static final long serialVersionUID = 1L;
		private final String fullText;

		private RightClippedLabel(String text) {
			// The superclass gets empty text, so its painting draws only the background and
			// border.
			super("", SwingConstants.RIGHT);
			this.fullText = text == null ? "" : text;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void paintComponent(Graphics g) {
			boolean uninitialized = RouteDialog.isUninitialized();
			super.paintComponent(g);
			if (fullText.isBlank()) {
				return;
			}
			FontMetrics fm = g.getFontMetrics(getFont());
			// Allows 3 pixels of padding on each side, matching the offsets used when drawing.
			int availableWidth = getWidth() - getInsets().left - getInsets().right - 6;
			String displayText = fullText;
			if (fm.stringWidth(displayText) > availableWidth) {
				String ellipsis = "\u2026";
				int start = 0;
				// Drops leading characters one at a time until the ellipsis plus the rest fits.
				// For example, "Block12" becomes "…lock12", then "…ock12", and so on. If nothing
				// fits, start reaches the length and only the ellipsis is shown.
				while (start < fullText.length() && fm.stringWidth(ellipsis + fullText.substring(start)) > availableWidth) {
					start++;
					if (uninitialized)
					{
						break;
					}
				}
				displayText = ellipsis + fullText.substring(Math.min(start, fullText.length()));
			}
			int textWidth = fm.stringWidth(displayText);
			// Right-aligns with a 3-pixel margin, and Math.max stops the text from starting left
			// of the padding.
			int x = getWidth() - getInsets().right - 3 - textWidth;
			// Places the baseline so the text sits vertically centred.
			int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
			g.setColor(getForeground());
			g.drawString(displayText, Math.max(getInsets().left + 3, x), y);
		}
	}
}
