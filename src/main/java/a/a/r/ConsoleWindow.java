/*
 * Shows System.out and System.err output in a read-only monospaced window that is hidden, not
 * disposed, when closed.
 */
package a.a.r;

import app.i18n.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(ConsoleWindow.class);

	private final JTextArea textArea = new JTextArea();

	public ConsoleWindow() {
		super(Messages.get("consoleWindow.title"));

		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

		setLayout(new BorderLayout());
		add(new JScrollPane(textArea), BorderLayout.CENTER);

		setSize(950, 350);
		setLocationByPlatform(true);

		// Do not exit the application when the console is closed
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	/**
	 * Redirect System.out and System.err into this console window.
	 */
	public void redirectSystemStreams() {
		// Both streams share one autoflushing UTF-8 PrintStream, so output from either appears in
		// order in the same area. The previous streams are replaced, not kept.
		TextAreaOutputStream taos = new TextAreaOutputStream(textArea, 50_000);
		PrintStream ps = new PrintStream(taos, true, StandardCharsets.UTF_8);
		System.setOut(ps);
		System.setErr(ps);
	}

	/**
	 * Show the console window.
	 */
	public void showWindow() {
		// Re-shows a window that HIDE_ON_CLOSE only hid, then raises it.
		if (!isVisible()) {
			setVisible(true);
		}
		toFront();
		requestFocus();
	}

	/**
	 * Returns the console's text area.
	 */
	public JTextArea getTextArea() {
		return textArea;
	}
}
