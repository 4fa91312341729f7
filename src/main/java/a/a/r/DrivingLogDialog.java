/*
 * Shows the shared DrivingLog as text lines in one reusable, non-modal window that keeps in sync
 * by registering itself as a log listener. openShared creates the window on first use or after
 * disposal. The constructor renders the existing entries before subscribing, and closing
 * unsubscribes and clears the shared reference. Listener callbacks are moved onto the event thread
 * whenever they arrive on another thread, before they touch the text area.
 */
package a.a.r;

import app.i18n.Messages;
import app.calibration.DrivingLog;
import app.calibration.DrivingLogEntry;
import app.calibration.DrivingLogListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Non-modal dialog that displays the current contents of the driving log.
 */
public class DrivingLogDialog extends JDialog implements DrivingLogListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The single shared dialog; the window listener resets it to null on close.
	 */
	private static DrivingLogDialog instance;

	private final JTextArea textArea = new JTextArea();
	private JScrollPane scrollPane;

	private DrivingLogDialog(Frame owner) {
		super(owner, Messages.get("drivingLog.title"), false);
		buildUi();
		// Existing entries are rendered first; entries added after subscription arrive through
		// onDrivingLogEntryAdded.
		loadExistingEntries();
		DrivingLog.getInstance().addListener(this);

		// Both events unsubscribe. The title-bar close fires windowClosing and then windowClosed,
		// while dispose() from the Close button fires only windowClosed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				DrivingLog.getInstance().removeListener(DrivingLogDialog.this);
				instance = null;
			}

			@Override
			public void windowClosing(WindowEvent e) {
				DrivingLog.getInstance().removeListener(DrivingLogDialog.this);
				instance = null;
			}
		});

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(950, 420);
		setLocationRelativeTo(owner);
	}

	private String buildHeaderLine() {
		String seqnr = Messages.get("drivingLog.seqnr");
		String timestamp = Messages.get("drivingLog.timestamp");
		String action = Messages.get("drivingLog.action");
		String data = Messages.get("drivingLog.data");
		// Left-pads the column titles to widths 6, 12 and 10; for example, a title "Nr" becomes
		// "Nr" followed by four spaces.
		return String.format("%-6s  %-12s  %-10s  %s", seqnr, timestamp, action, data);
	}

	public static synchronized DrivingLogDialog openShared(Frame owner) {
		// A disposed dialog is no longer displayable, so a fresh one is built instead of reusing
		// it.
		if (instance == null || !instance.isDisplayable())
			instance = new DrivingLogDialog(owner);

		if (!instance.isVisible())
			instance.setVisible(true);

		instance.toFront();
		instance.requestFocus();
		return instance;
	}

	private void buildUi() {
		setLayout(new BorderLayout(8, 8));

		textArea.setEditable(false);
		textArea.setLineWrap(false);
		textArea.setWrapStyleWord(false);
		textArea.setCaretPosition(0);
		textArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		scrollPane = new JScrollPane(textArea);

		JButton btnClear = new JButton(Messages.get("button.clear"));
		JButton btnCopy = new JButton(Messages.get("button.copy"));
		JButton btnClose = new JButton(Messages.get("button.close"));

		// Clears only the shared log; this dialog's text is reset in onDrivingLogCleared.
		btnClear.addActionListener((ActionEvent e) -> DrivingLog.getInstance().clearEntries());
		btnCopy.addActionListener((ActionEvent e) -> copyAllToClipboard());
		btnClose.addActionListener((ActionEvent e) -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		buttons.add(btnClear);
		buttons.add(btnCopy);
		buttons.add(btnClose);

		add(scrollPane, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	private void loadExistingEntries() {
		List<DrivingLogEntry> entries = DrivingLog.getInstance().getEntries();

		textArea.setText("");
		textArea.append(buildHeaderLine());
		textArea.append(System.lineSeparator());
		textArea.append(System.lineSeparator());

		for (DrivingLogEntry e: entries)
			appendEntry(e);
	}

	private void appendEntry(DrivingLogEntry e) {
		if (e == null)
			return;

		textArea.append(e.toLogLine());
		textArea.append(System.lineSeparator());

		// Scrolling is deferred so it runs after the appended text has updated the scroll bar
		// ranges, then shows the newest line at the left edge.
		SwingUtilities.invokeLater(() -> {
			if (scrollPane == null)
				return;
			scrollPane.getVerticalScrollBar()
					.setValue(scrollPane.getVerticalScrollBar().getMaximum());
			scrollPane.getHorizontalScrollBar()
					.setValue(scrollPane.getHorizontalScrollBar().getMinimum());
		});
	}

	private void copyAllToClipboard() {
		StringSelection sel = new StringSelection(textArea.getText());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
	}

	@Override
	public void onDrivingLogEntryAdded(DrivingLogEntry entry) {
		// Swing components are touched only on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			appendEntry(entry);
		else SwingUtilities.invokeLater(() -> appendEntry(entry));
	}

	@Override
	public void onDrivingLogCleared() {
		// Rebuilds the same header that loadExistingEntries writes, with no entries below it.
		Runnable r = () -> {
			textArea.setText("");
			textArea.append(buildHeaderLine());
			textArea.append(System.lineSeparator());
			textArea.append(System.lineSeparator());
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else SwingUtilities.invokeLater(r);
	}
}
