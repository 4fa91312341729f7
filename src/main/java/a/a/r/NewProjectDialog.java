/*
 * Modal form that collects a project name and a catalogue XML file chosen through a file chooser.
 * The constructor only builds and sizes the form; the caller shows it and, after it closes, reads
 * isConfirmed, getProjectName and getCatalogueFile. OK closes the form only when the name is
 * non-blank and a file has been chosen, and otherwise silently keeps it open. Cancel and closing
 * the window both leave confirmed false.
 */
package a.a.r;

import app.home.RailKernelHome;
import app.i18n.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class NewProjectDialog extends JDialog {

    private static final Logger log = LogManager.getLogger(NewProjectDialog.class);

    private JTextField projectNameField;
    private JTextField catalogueField;
    /**
     * Set only through onBrowse, because the catalogue text field is read-only; null until a file
     * is approved in the chooser.
     */
    private File selectedCatalogue;
    private boolean confirmed = false;

    public NewProjectDialog(Frame parent) {
        super(parent, Messages.get("newProject.title"), true);

        buildUI();

        setSize(550, 200);
        setLocationRelativeTo(parent);
    }

    /**
     * Two-column grid: labels in column 0 with weight 0, fields in column 1 with weight 1 so they
     * take extra width; the browse button sits in column 2 of the catalogue row.
     */
    private void buildUI() {

        setLayout(new BorderLayout());

        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Project Name:"), gbc);

        gbc.gridx = 1; gbc.weightx = 1;
        projectNameField = new JTextField();
        formPanel.add(projectNameField, gbc);

        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        formPanel.add(new JLabel("Rail Catalogue:"), gbc);

        gbc.gridx = 1; gbc.weightx = 1;
        catalogueField = new JTextField();
        catalogueField.setEditable(false);
        formPanel.add(catalogueField, gbc);

        gbc.gridx = 2; gbc.weightx = 0;
        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> onBrowse());
        formPanel.add(browseButton, gbc);

        add(formPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> onOk());

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> onCancel());

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Opens in the catalogue directory with an XML filter; a cancelled chooser leaves the previous
     * selection and text unchanged.
     */
    private void onBrowse() {

        JFileChooser chooser = new JFileChooser(getDefaultCatalogueDir());

        FileNameExtensionFilter filter =
                new FileNameExtensionFilter("XML files", "xml");
        chooser.setFileFilter(filter);

        int result = chooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            selectedCatalogue = chooser.getSelectedFile();
            catalogueField.setText(selectedCatalogue.getAbsolutePath());
        }
    }

    /**
     * No message is shown for a blank name or a missing catalogue; the dialog just stays open
     * until both are given.
     */
    private void onOk() {

        if (projectNameField.getText().trim().isEmpty()) {
            return;
        }

        if (selectedCatalogue == null) {
            return;
        }

        confirmed = true;
        dispose();
    }

    private void onCancel() {
        confirmed = false;
        dispose();
    }

    /**
     * Creates the catalogues directory first when it is missing so the chooser opens inside it.
     */
    private File getDefaultCatalogueDir() {

        File dir = RailKernelHome.getCataloguesDir();

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Trimmed the same way as the check in onOk, so after a confirmed close this is never blank.
     */
    public String getProjectName() {
        return projectNameField.getText().trim();
    }

    public File getCatalogueFile() {
        return selectedCatalogue;
    }
}
