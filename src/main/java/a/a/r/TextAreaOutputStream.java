/*
 * Collects written bytes and, at each newline or explicit flush, decodes them as UTF-8 and appends
 * the text to a JTextArea on the Swing event thread. It then trims the oldest text beyond maxChars
 * and keeps the caret at the end so the view follows new output.
 */
package a.a.r;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TextAreaOutputStream extends OutputStream 
{

    private static final Logger log = LogManager.getLogger(TextAreaOutputStream.class);

	private final JTextArea textArea;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final int maxChars;

	public TextAreaOutputStream(JTextArea textArea, int maxChars) {
		this.textArea = textArea;
		this.maxChars = maxChars;
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);

		// flush at line end (most logs are line-based)
		if (b == '\n') {
			flushBuffer();
		}
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
	}

	private void flushBuffer() {
		if (buffer.size() == 0)
			return;

		String chunk = buffer.toString(StandardCharsets.UTF_8);
		// The decoded chunk is captured before the reset, so the buffer can refill while the
		// append is still queued.
		buffer.reset();

		// ensure UI thread
		SwingUtilities.invokeLater(() -> {
			textArea.append(chunk);

			// cap log length
			int doc = textArea.getDocument().getLength();
			if (doc > maxChars) {
				int rm = doc - maxChars;
				// Example: with maxChars 1000 and a length of 1200, the first 200 characters are
				// removed, keeping the newest text.
				textArea.replaceRange("", 0, rm);
			}

			textArea.setCaretPosition(textArea.getDocument().getLength());
		});
	}
}
