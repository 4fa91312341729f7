/*
 * Shows a modal dialog where a Base64 license text is pasted and handed to LicenseService for
 * import. showDialog builds the dialog, and because it is application-modal, setVisible blocks
 * until the dialog is disposed; only then is the imported flag read and returned. Import trims the
 * text and rejects blank input with a warning. A call that does not throw reports the service's
 * status summary and closes the dialog, while any exception keeps it open with the error message.
 * Cancel disposes without touching the flag, so showDialog returns false.
 */
package a.a.r;

import app.i18n.Messages;
import a.a.k.LicenseService;
import a.a.k.LicenseVerificationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

/**
 * Dialog allowing the user to paste a Base64-encoded license.
 */
public final class ImportLicenseDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final LicenseService licenseService;
    private final JTextArea licenseTextArea = new JTextArea();
    /**
     * Set only by onImport after a call that did not throw; stays false on cancel, on blank input
     * and on any failure.
     */
    private boolean imported = false;

    /**
     * Returns whether the pasted license was imported and reported valid; the caller is blocked
     * until the dialog closes.
     */
    public static boolean showDialog(Window owner, LicenseService licenseService) {
        ImportLicenseDialog dialog = new ImportLicenseDialog(owner, licenseService);
        dialog.setVisible(true);
        return dialog.imported;
    }

    /**
     * Private, so the only entry is showDialog, which reads the result after the modal loop ends;
     * pack runs after buildUi so the size comes from the 760x320 scroll pane plus the button row.
     */
    private ImportLicenseDialog(Window owner, LicenseService licenseService) {
        super(owner, Messages.get("importLicense.title"), ModalityType.APPLICATION_MODAL);
        this.licenseService = licenseService;
        buildUi();
        pack();
        setLocationRelativeTo(owner);
    }

    private void buildUi() {
        setLayout(new BorderLayout(8, 8));

        licenseTextArea.setLineWrap(true);
        licenseTextArea.setWrapStyleWord(true);
        licenseTextArea.setRows(16);
        licenseTextArea.setColumns(72);
        licenseTextArea.setToolTipText(Messages.get("importLicense.tooltip.pasteBase64"));
        installTextContextMenu(licenseTextArea);

        JScrollPane scrollPane = new JScrollPane(licenseTextArea);
        scrollPane.setPreferredSize(new Dimension(760, 320));
        scrollPane.setBorder(BorderFactory.createTitledBorder(Messages.get("importLicense.base64License")));
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton importButton = new JButton(Messages.get("button.import"));
        importButton.addActionListener(event -> onImport());
        buttonPanel.add(importButton);

        JButton cancelButton = new JButton(Messages.get("button.cancel"));
        cancelButton.addActionListener(event -> dispose());
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }


    /**
     * Adds a right-click menu; cut, copy and paste use the editor kit's text actions, which act on
     * the focused text component, while select-all is bound to this area directly. Does nothing
     * for null.
     */
    private void installTextContextMenu(JTextArea textArea) {
        if (textArea == null) {
            return;
        }
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem cutItem = new JMenuItem(new DefaultEditorKit.CutAction());
        cutItem.setText(Messages.get("button.cut"));
        popupMenu.add(cutItem);

        JMenuItem copyItem = new JMenuItem(new DefaultEditorKit.CopyAction());
        copyItem.setText(Messages.get("button.copy"));
        popupMenu.add(copyItem);

        JMenuItem pasteItem = new JMenuItem(new DefaultEditorKit.PasteAction());
        pasteItem.setText(Messages.get("button.paste"));
        popupMenu.add(pasteItem);

        popupMenu.addSeparator();

        JMenuItem selectAllItem = new JMenuItem(Messages.get("button.selectAll"));
        selectAllItem.addActionListener(event -> textArea.selectAll());
        popupMenu.add(selectAllItem);

        textArea.setComponentPopupMenu(popupMenu);
    }
    private void onImport() {
        // Leading and trailing whitespace is trimmed so a paste with extra blank lines still
        // reaches the service as one block; inner line breaks are kept.
        String remoteBase64Text = licenseTextArea.getText() == null ? "" : licenseTextArea.getText().trim();
        if (remoteBase64Text.isBlank()) {
            JOptionPane.showMessageDialog(
                    this,
                    Messages.get("importLicense.message.pasteFirst"),
                    Messages.get("importLicense.title"),
                    JOptionPane.WARNING_MESSAGE);
            // Focus goes back to the text area so the user can paste at once; the dialog stays
            // open.
            licenseTextArea.requestFocusInWindow();
            return;
        }

        try {
            LicenseVerificationResult result = licenseService.importBase64License(remoteBase64Text);
            JOptionPane.showMessageDialog(
                    this,
                    Messages.get("importLicense.message.success") + "\n\n" + licenseService.getStatusSummary(),
                    Messages.get("importLicense.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            // The success message is shown whatever the result says; only a non-null, valid result
            // makes showDialog return true, and the dialog closes in both cases.
            imported = result != null && result.isValid();
            dispose();
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(
                    this,
                    Messages.get("importLicense.message.failed")
                            + "\n\n"
                            + exception.getMessage(),
                    Messages.get("importLicense.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
