/*
 * Modal preferences form that edits a private copy of UISettings and the application language. The
 * constructor copies the given settings, seeds every control from that copy, then lays out and
 * packs the form. On OK, onOk copies the working copy again, overwrites it with the control values
 * and stores it as the result. The language is not part of UISettings; it is written straight to
 * the launcher's LocaleManager, with a restart notice when it changed. Cancel only disposes, so
 * getResult stays null.
 */
package a.a.r;

import app.startup.Launcher;
import app.core.i18n.Language;
import app.i18n.Messages;
import app.home.LocaleManager;

import b.a.a.a.g.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Preferences dialog.
 *
 * UI settings are only written after OK is pressed. Canceling discards all
 * modifications.
 */
public class PreferencesDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JComboBox<Language> languageComboBox = new JComboBox<>(Language.values());
    private final JCheckBox showFreeBlocksCheckBox = new JCheckBox("Show free blocks");
    private final JCheckBox showFreeFeedbacksCheckBox = new JCheckBox("Show free feedbacks");
    /**
     * Starts at 1200 within 0 to 5000 in steps of 10; the constructor then replaces the value with
     * the stored one.
     */
    private final JSpinner maximumHeightSpinner = new JSpinner(new SpinnerNumberModel(1200, 0, 5000, 10));
    /**
     * Range 0 to 3 in steps of 1; both spinner models are built from int arguments, so their
     * values are Integer, which the casts in onOk rely on.
     */
    private final JSpinner defaultHeightSliceSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 3, 1));
    private final ColorPreviewButton freeBlockColorButton = new ColorPreviewButton();
    private final ColorPreviewButton reservedBlockColorButton = new ColorPreviewButton();
    private final ColorPreviewButton occupiedBlockColorButton = new ColorPreviewButton();
    private final ColorPreviewButton freeFeedbackColorButton = new ColorPreviewButton();
    private final ColorPreviewButton occupiedFeedbackColorButton = new ColorPreviewButton();
    private final ColorPreviewButton blockDirectionFillColorButton = new ColorPreviewButton();
    private final ColorPreviewButton blockDirectionOutlineColorButton = new ColorPreviewButton();
    /**
     * Seeds the controls and is the base for the result, so values onOk does not set come from its
     * copy.
     */
    private final UISettings workingCopy;
    /**
     * Null until OK is pressed; Cancel and closing the window leave it null.
     */
    private UISettings result;

    /**
     * Creates the preferences dialog.
     *
     * @param owner active parent frame
     * @param initialSettings initial UI settings; a default instance if none is
     * supplied
     */
    public PreferencesDialog(Frame owner, UISettings initialSettings) {
        super(owner, Messages.get("preferences.title"), true);
        boolean launcherEntryActive = RouteDialog.isInitialized();
        // A null argument starts from a default UISettings instead of failing.
        this.workingCopy = (initialSettings != null) ? initialSettings.copy() : new UISettings();
        // The language comes from the launcher's LocaleManager, not from the settings object,
        // falling back to en.
        this.selectLanguage(this.resolveCurrentLanguage());
        this.showFreeBlocksCheckBox.setSelected(this.workingCopy.isShowFreeBlocks());
        this.showFreeFeedbacksCheckBox.setSelected(this.workingCopy.isShowFreeFeedbacks());
        this.maximumHeightSpinner.setValue(this.workingCopy.getMaximumHeight());
        this.defaultHeightSliceSpinner.setValue(this.workingCopy.getDefaultHeightSlice());
        // A null color from the settings triggers the button's warning dialog during construction,
        // and that button stays white.
        this.freeBlockColorButton.setSelectedColor(this.workingCopy.getFreeBlockColor());
        this.reservedBlockColorButton.setSelectedColor(this.workingCopy.getReservedBlockColor());
        this.occupiedBlockColorButton.setSelectedColor(this.workingCopy.getOccupiedBlockColor());
        this.freeFeedbackColorButton.setSelectedColor(this.workingCopy.getFreeFeedbackColor());
        this.occupiedFeedbackColorButton.setSelectedColor(this.workingCopy.getOccupiedFeedbackColor());
        this.blockDirectionFillColorButton.setSelectedColor(this.workingCopy.getBlockDirectionArrowFillColor());
        this.blockDirectionOutlineColorButton.setSelectedColor(this.workingCopy.getBlockDirectionArrowOutlineColor());
        this.setLayout(new BorderLayout());
        this.add(this.buildMainPanel(), BorderLayout.CENTER);
        this.add(this.buildButtonPanel(), BorderLayout.SOUTH);
        // Packed after both panels are added so the dialog takes their preferred size.
        this.pack();
        this.setLocationRelativeTo(owner);

        if (!launcherEntryActive) {
            Strings.b("xDzOXb");
        }
    }

    public UISettings getResult() {
        return this.result;
    }

    /**
     * Builds 15 grid rows with one shared GridBagConstraints and a running gridY counter:
     * language, the two checkboxes, two spinners, then three headed groups of color rows. Headings
     * and checkboxes span both columns with gridwidth 2, and every row helper resets gridwidth to
     * 1, so a heading never widens the rows after it.
     */
    private JPanel buildMainPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        int gridY = 0;
        this.addLanguageRow(panel, constraints, gridY++);
        // gridx must be reset here because addLanguageRow leaves it at 1.
        constraints.gridx = 0;
        constraints.gridy = gridY;
        constraints.gridwidth = 2;
        panel.add(this.showFreeBlocksCheckBox, constraints);
        gridY++;
        constraints.gridy = gridY;
        panel.add(this.showFreeFeedbacksCheckBox, constraints);
        gridY++;
        this.addSpinnerRow(panel, constraints, gridY++, "Maximum height:", this.maximumHeightSpinner);
        this.addSpinnerRow(panel, constraints, gridY++, "Default height slice:", this.defaultHeightSliceSpinner);
        constraints.gridx = 0;
        constraints.gridy = gridY;
        constraints.gridwidth = 2;
        panel.add(new JLabel("Block colors"), constraints);
        gridY++;
        this.addColorRow(panel, constraints, gridY++, "Free block color:", this.freeBlockColorButton);
        this.addColorRow(panel, constraints, gridY++, "Reserved block color:", this.reservedBlockColorButton);
        this.addColorRow(panel, constraints, gridY++, "Occupied block color:", this.occupiedBlockColorButton);
        constraints.gridx = 0;
        constraints.gridy = gridY;
        constraints.gridwidth = 2;
        panel.add(new JLabel("Feedback colors"), constraints);
        gridY++;
        this.addColorRow(panel, constraints, gridY++, "Free feedback color:", this.freeFeedbackColorButton);
        this.addColorRow(panel, constraints, gridY++, "Occupied feedback color:", this.occupiedFeedbackColorButton);
        constraints.gridx = 0;
        constraints.gridy = gridY;
        constraints.gridwidth = 2;
        panel.add(new JLabel("Block direction arrow"), constraints);
        gridY++;
        this.addColorRow(panel, constraints, gridY++, "Arrow fill color:", this.blockDirectionFillColorButton);
        this.addColorRow(panel, constraints, gridY++, "Arrow outline color:", this.blockDirectionOutlineColorButton);
        return panel;
    }

    /**
     * Label in column 0, combo box in column 1; leaves gridx at 1 in the shared constraints, which
     * callers reset before spanning rows.
     */
    private void addLanguageRow(JPanel panel, GridBagConstraints constraints, int gridY) {
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = gridY;
        panel.add(new JLabel(Messages.get("preferences.language")), constraints);
        constraints.gridx = 1;
        panel.add(this.languageComboBox, constraints);
    }

    /**
     * Same label-then-control layout as the language row, so spinner and color rows line up in the
     * same two columns.
     */
    private void addSpinnerRow(JPanel panel, GridBagConstraints constraints, int gridY, String labelText, JSpinner spinner) {
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = gridY;
        panel.add(new JLabel(labelText), constraints);
        constraints.gridx = 1;
        panel.add(spinner, constraints);
    }

    private void addColorRow(JPanel panel, GridBagConstraints constraints, int gridY, String labelText, ColorPreviewButton colorButton) {
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = gridY;
        panel.add(new JLabel(labelText), constraints);
        constraints.gridx = 1;
        panel.add(colorButton, constraints);
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton(Messages.get("button.ok"));
        okButton.addActionListener(e -> this.onOk());
        JButton cancelButton = new JButton(Messages.get("button.cancel"));
        // Only disposes; result stays null and nothing is written to LocaleManager.
        cancelButton.addActionListener(e -> this.dispose());
        panel.add(okButton);
        panel.add(cancelButton);
        // Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton(okButton);
        return panel;
    }

    private void onOk() {
        // Starts from a fresh copy so the working copy itself is never changed; every field with a
        // control is then overwritten.
        UISettings updated = this.workingCopy.copy();
        updated.setShowFreeBlocks(this.showFreeBlocksCheckBox.isSelected());
        updated.setShowFreeFeedbacks(this.showFreeFeedbacksCheckBox.isSelected());
        updated.setFreeBlockColor(this.freeBlockColorButton.getSelectedColor());
        updated.setReservedBlockColor(this.reservedBlockColorButton.getSelectedColor());
        updated.setOccupiedBlockColor(this.occupiedBlockColorButton.getSelectedColor());
        updated.setFreeFeedbackColor(this.freeFeedbackColorButton.getSelectedColor());
        updated.setOccupiedFeedbackColor(this.occupiedFeedbackColorButton.getSelectedColor());
        updated.setBlockDirectionArrowFillColor(this.blockDirectionFillColorButton.getSelectedColor());
        updated.setBlockDirectionArrowOutlineColor(this.blockDirectionOutlineColorButton.getSelectedColor());
        updated.setMaximumHeight((Integer) this.maximumHeightSpinner.getValue());
        updated.setDefaultHeightSlice((Integer) this.defaultHeightSliceSpinner.getValue());

        // The previous language is read before the new one is written, so the comparison below
        // sees the old value.
        String previousLanguage = this.resolveCurrentLanguage();
        String selectedLanguage = this.getSelectedLanguage();
        LocaleManager settings = Launcher.getSettings();
        // Without launcher settings the language choice is not stored; previousLanguage is then
        // en, so picking another language still shows the restart notice.
        if (settings != null) {
            settings.setLanguage(selectedLanguage);
            settings.refresh();
        }

        // Compared ignoring case, so en and EN count as the same and no notice is shown for them.
        if (!previousLanguage.equalsIgnoreCase(selectedLanguage)) {
            JOptionPane.showMessageDialog(
                    this,
                    Messages.get("preferences.restartRequired"),
                    Messages.get("preferences.restartRequiredTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        }

        // Assigned only after any notice is closed, just before dispose.
        this.result = updated;
        this.dispose();
    }

    /**
     * Returns the trimmed LocaleManager language, or en when there is no LocaleManager or the
     * value is null or blank; for example ' de ' gives de.
     */
    private String resolveCurrentLanguage() {
        LocaleManager settings = Launcher.getSettings();
        if (settings == null) {
            return "en";
        }
        String language = settings.getLanguage();
        return (language == null || language.isBlank()) ? "en" : language.trim();
    }

    private void selectLanguage(String languageCode) {
        this.languageComboBox.setSelectedItem(Language.fromCode(languageCode));
    }

    /**
     * Falls back to the English code when nothing, or something other than a Language, is
     * selected.
     */
    private String getSelectedLanguage() {
        if (this.languageComboBox.getSelectedItem() instanceof Language) {
            return ((Language) this.languageComboBox.getSelectedItem()).getCode();
        }
        return Language.ENGLISH.getCode();
    }

    /**
     * Small color preview button.
     */
    private static class ColorPreviewButton extends JButton {

        private static final long serialVersionUID = 1L;

        /**
         * Starts white so the button is painted before any color is set; never null, because
         * setSelectedColor refuses null.
         */
        private Color selectedColor = Color.WHITE;

        ColorPreviewButton() {
            super("Change...");
            this.updateAppearance();
            // Opens the chooser seeded with the current color; a cancelled chooser returns null
            // and the color is kept.
            this.addActionListener(e -> {
                Color chosenColor = JColorChooser.showDialog(
                        ColorPreviewButton.this,
                        "Choose color",
                        this.selectedColor);
                if (chosenColor != null) {
                    this.setSelectedColor(chosenColor);
                }
            });
        }

        public Color getSelectedColor() {
            return this.selectedColor;
        }

        /**
         * Null is rejected with a warning dialog and the previous color stays; any other color is
         * stored and the button is repainted with it.
         */
        public void setSelectedColor(Color color) {
            if (color == null) {
                JOptionPane.showMessageDialog(
                        this,
                        "Color may not be null.",
                        "Invalid color",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            this.selectedColor = color;
            this.updateAppearance();
        }

        /**
         * Fills the button with the selected color and picks a contrasting text color for its
         * label.
         */
        private void updateAppearance() {
            this.setBackground(this.selectedColor);
            this.setOpaque(true);
            this.setBorderPainted(true);
            this.setForeground(this.getReadableTextColor(this.selectedColor));
        }

        private Color getReadableTextColor(Color color) {
            // Weighted brightness from 0 to 255 using weights 299, 587 and 114 per thousand with
            // integer division; red 255,0,0 gives 76 and white text, yellow 255,255,0 gives 225
            // and black text.
            int luminance = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
            return (luminance >= 140) ? Color.BLACK : Color.WHITE;
        }
    }
}
