/*
 * Asks the user, in a modal dialog, for two documents to compare and hands the answer back through
 * the bean's properties. execute builds a CompareDialog and blocks on it. It then copies the
 * source and target text, the current-document flag and a cancel flag into properties. The inner
 * dialog reads the same bean properties for its labels and settings. Its file-browse path records
 * the chosen file in lastBrowseDirectory, which execute saves to the preferences only when the
 * user confirms. Browse buttons for the file system and the repository appear or not depending on
 * the editor settings.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog to question the user for two names of two documents to compare.
 */
public class CompareDocumentsAction extends CustomBean {

    /**
     * Shared between execute and the inner dialog, which reads it for the DOC1, DOC2 and CCDOC
     * labels.
     */
    LangBase langBase;
    /**
     * Full path of the last file picked with the file-system chooser. It stays null when nothing
     * was browsed, and it is written to the pagepropbrowsefs preference only on confirm.
     */
    private String lastBrowseDirectory;

    @Override
    public boolean execute () {
        boolean confirmed;
        Frame frame = (Frame) getProperty("frame");

        // Must be assigned before the dialog is created, because buildLayout runs inside the
        // CompareDialog constructor and dereferences this field.
        langBase = ((LangBase) getProperty("langbase"));

        // Create dialog
        CompareDialog dialog = new CompareDialog(frame,
                                                  langBase.getString("DIFF"));

        // Packing first gives the dialog its laid-out size before it is centered and shown.
        dialog.pack();

        // Centering is skipped when there is no owner frame.
        if (frame != null) {
            CustomDialogUtil.centerOnComponent(frame,
                                               dialog);
        }

        dialog.setResizable(false);
        // The dialog is modal, so this call blocks until close() disposes it through OK, Cancel,
        // Escape, Enter or the window's close box.
        dialog.setVisible(true);

        // Closing with the window's close box never sets confirmed, so it counts as a cancel.
        confirmed = dialog.isConfirmed();

        // Set result into properties
        if (confirmed) {
            // Target text is stored even when comparecurrentdocument is true; the checkbox only
            // makes the field non-editable and does not clear it.
            setProperty("source",
                        dialog.getSource());
            setProperty("target",
                        dialog.getTarget());
            setProperty("comparecurrentdocument",
                        dialog.getCurrentDocumentFlag());
            setProperty("cancelaction",
                        Boolean.FALSE);
            // Any exception while storing or applying the preference is swallowed, so a confirmed
            // comparison is still reported. When nothing was browsed, the value passed is null.
            try { // Save last browse directory
                ((EditorSettings) getProperty("application")).getPreferences().setProperty("pagepropbrowsefs",
                                                                                          this.lastBrowseDirectory);
                ((EditorSettings) getProperty("application")).applyCurrentPreferences();
            } catch (Exception e) { // Ignore
            }
        } else {
            // Callers read cancelaction to recognise a cancelled dialog; source and target are not
            // set on this path.
            setProperty("cancelaction",
                        Boolean.TRUE);
        }

        return confirmed;
    }

    /**
     * Non-static inner class, so it can call the enclosing bean's getProperty and write
     * lastBrowseDirectory.
     */
    class CompareDialog
            extends JDialog
            implements ActionListener, KeyListener {

        JTextField sourceField        = null;
        JTextField targetField        = null;
        JLabel     sourceLabel        = null;
        JLabel     targetLabel        = null;
        JCheckBox  currentDocumentCheckBox = null;

        JButton    okButton           = null;
        JButton    cancelButton       = null;

        JButton    targetFsButton     = null;
        JButton    sourceFsButton     = null;
        JButton    targetRepositoryButton = null;
        JButton    sourceRepositoryButton = null;

        private boolean confirmed     = false;

        /**
         * Builds the layout without an owner; JDialog's no-argument constructor gives a non-modal
         * dialog, so execute's blocking wait depends on the other constructor.
         */
        CompareDialog() {
            buildLayout();
        }

        CompareDialog(Frame owner,
                       String title) {
            // The third argument makes the dialog modal.
            super(owner,
                    title,
                    true);

            buildLayout();
        }

        private void close() {
            dispose();
        }

        /**
         * Lays out a five-column grid. Rows 0 and 1 each hold a label, a text field spanning
         * columns 1 and 2, and optional browse buttons in columns 3 and 4. The checkbox sits on
         * row 3, a spacer on row 4, a separator on row 5 and the OK/Cancel panel on row 6.
         */
        private void buildLayout() {
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing (WindowEvent e) {
                    close();
                }
            });

            getContentPane().setLayout(new GridBagLayout());
            // One constraints object is reused for every component, so any field not reset before
            // an add keeps its previous value. For example, the (0, 2, 0, 2) insets apply to every
            // component, and targetLabel inherits fill from the last source-row component.
            GridBagConstraints constraints = new GridBagConstraints();

            // Source panel
            sourceLabel = new JLabel(langBase.getString("DOC1"));
            sourceLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(0, 2, 0, 2);
            getContentPane().add(sourceLabel,
                                 constraints);

            sourceField = new JTextField(20);
            sourceField.addKeyListener(this);
            sourceLabel.setLabelFor(sourceField);
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridwidth = 2;
            constraints.ipadx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(sourceField,
                                 constraints);

            // File browsing is offered only when isPromptOnSave() is true, and repository browsing
            // only when a LOAD node exists. Both flags are read once and captured by the checkbox
            // listener below.
            boolean canBrowseFs = ((EditorSettings) getProperty("application")).isPromptOnSave();
            boolean canBrowseRepository = ((EditorSettings) getProperty("application")).getNode("LOAD") != null;

            if (canBrowseFs) {
                sourceFsButton = new JButton(((LangBase) getProperty("langbase")).getString("BROWSE_FS"));
                constraints.gridx = 3;
                constraints.gridy = 0;
                constraints.gridwidth = 1;
                constraints.ipady = 0;
                constraints.ipadx = 0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                sourceFsButton.addActionListener(this);
                getContentPane().add(sourceFsButton,
                        constraints);
            }
            if (canBrowseRepository) {
                sourceRepositoryButton = new JButton(((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"));
                constraints.gridx = 4;
                constraints.gridy = 0;
                constraints.gridwidth = 1;
                constraints.ipady = 0;
                constraints.ipadx = 0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                sourceRepositoryButton.addActionListener(this);
                getContentPane().add(sourceRepositoryButton,
                        constraints);
            }

            // Target panel
            targetLabel = new JLabel(langBase.getString("DOC2"));
            constraints.gridwidth = 1;
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.ipadx = 10;
            getContentPane().add(targetLabel,
                                 constraints);

            targetField = new JTextField(20);
            targetField.addKeyListener(this);
            targetLabel.setLabelFor(targetField);
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 2;
            constraints.ipadx = 10;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(targetField,
                                 constraints);

            // Comparing with the current document disables the target inputs
            currentDocumentCheckBox = new JCheckBox(langBase.getString("CCDOC"), false);
            currentDocumentCheckBox.addKeyListener(this);
            // The listener touches target buttons that are created further down. It only runs on
            // later state changes, after buildLayout has finished, and its canBrowse guards match
            // the conditions under which those buttons were created, so a missing button is never
            // dereferenced.
            currentDocumentCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean enabled = !((JCheckBox)e.getSource()).isSelected();
                    
                    // setEditable rather than setEnabled, so the field keeps its text and
                    // getTarget still returns it.
                    targetField.setEditable(enabled);
                    if (canBrowseFs) targetFsButton.setEnabled(enabled);
                    if (canBrowseRepository) targetRepositoryButton.setEnabled(enabled);
                }
            });

            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(currentDocumentCheckBox,
                                 constraints);

            if (canBrowseFs) {
                targetFsButton = new JButton(((LangBase) getProperty("langbase")).getString("BROWSE_FS"));
                constraints.gridx = 3;
                constraints.gridy = 1;
                constraints.gridwidth = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                targetFsButton.addActionListener(this);
                getContentPane().add(targetFsButton,
                        constraints);
            }

            if (canBrowseRepository) {
                targetRepositoryButton = new JButton(((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"));
                constraints.gridx = 4;
                constraints.gridy = 1;
                constraints.gridwidth = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                targetRepositoryButton.addActionListener(this);
                getContentPane().add(targetRepositoryButton,
                        constraints);
                
            }

            // The spacer inherits gridx and gridwidth from the last add. It gets gridx 4 when the
            // repository button exists, gridx 3 when only the file button exists, and otherwise
            // gridx 0 with gridwidth 2 from the checkbox.
            constraints.gridy = 4;
            getContentPane().add(new Box.Filler(new Dimension(10,10),new Dimension(10,10),new Dimension(10,10)),
                                 constraints);
            constraints.gridy = 5;
            constraints.gridx = 0;
            // Five columns let the separator cover the label, field and both browse-button
            // columns.
            constraints.gridwidth = 5;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(new JSeparator(),
                                 constraints);
            // --- Button panel
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout());

            okButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_OK"));
            cancelButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_CANCEL"));

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);

            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            constraints.gridx = 0;
            constraints.gridy = 6;
            constraints.gridwidth = 5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(buttonPanel,
                                 constraints);
        }

        /*
         * --------------------- Implements the ActionListener Interface ---------------------
         */

       	public void actionPerformed (ActionEvent e) {
            // Each branch compares against a button field; a button that was not created is null,
            // and equals(null) is false, so its branch is never taken.
            if (e.getSource().equals(okButton)) {
                confirmed = true;
                close();
            } else if (e.getSource().equals(cancelButton)) {
                confirmed = false;
                close();
            } else if (e.getSource().equals(targetFsButton)) {
                browseFile(false);
            } else if (e.getSource().equals(sourceFsButton)) {
                browseFile(true);
            } else if (e.getSource() == sourceRepositoryButton) {
                browseRepository(true);
            } else if (e.getSource() == targetRepositoryButton) {
                browseRepository(false);
            }
        }

        /*
         * ---------------------------------- Implements KeyListener Interface ----------------------------------
         */

        public void keyPressed(KeyEvent e) {
            // Bound on both text fields, the checkbox and the OK and Cancel buttons. Escape
            // cancels and Enter confirms whichever of those has focus.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                confirmed = false;
                close();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmed = true;
                close();
            }
        }

        public void keyReleased(KeyEvent e) {}
        public void keyTyped(KeyEvent e) {}

        /**
         * Returns the text as typed or as filled in by a browse action, with no trimming or
         * validation.
         */
        String getSource() {
            return (sourceField != null) ? sourceField.getText() : null;
        }

        String getTarget() {
            return (targetField != null) ? targetField.getText() : null;
        }

        /**
         * Boxed so it can be passed straight to setProperty.
         */
        Boolean getCurrentDocumentFlag() {
            return (currentDocumentCheckBox.isSelected()) ? Boolean.TRUE : Boolean.FALSE;
        }

        boolean isConfirmed() {
            return confirmed;
        }
        
        /**
         * Opens the settings' chooser at the directory saved in pagepropbrowsefs, if any. On
         * approve it writes the chosen file as a URL string into the source or target field and
         * stores the file's path in the outer lastBrowseDirectory for execute to persist.
         */
        private void browseFile (boolean source) {
            JFileChooser fs = ((EditorSettings) getProperty("application")).getClassicChooser();
            String lastD = ((EditorSettings) getProperty("application")).getPreferences().getProperty("pagepropbrowsefs");
            if (lastD != null) {
                fs.setCurrentDirectory(new File(lastD));
            }
            if (fs.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                if (source) {
                    sourceField.setText(((EditorSettings) getProperty("application")).toUrlString(fs.getSelectedFile()));
                } else {
                    targetField.setText(((EditorSettings) getProperty("application")).toUrlString(fs.getSelectedFile()));
                }
                lastBrowseDirectory = fs.getSelectedFile().toString();
            }
        }
        
        /**
         * Opens a repository browser on the LOAD node, owned by this dialog, hiding it while it is
         * centered and then showing it. The selected URL is read once setVisible returns, and an
         * empty string leaves the field unchanged.
         */
        private void browseRepository (boolean source) {
            RepositoryBrowserDialog dialog = new RepositoryBrowserDialog("LOAD",
                    (EditorSettings)getProperty("application"),
                    (LangBase)getProperty("langbase"),
                    this, ((LangBase) getProperty("langbase")).getString("BROWSE_REPOSITORY"), true, false);
            dialog.setVisible(false);
            CustomDialogUtil.centerOnComponent(this, dialog);
            dialog.setVisible(true);
            if (!dialog.resolveSelectedUrl().equals("")) {
                if (source) {
                    sourceField.setText(dialog.resolveSelectedUrl());
                } else {
                    targetField.setText(dialog.resolveSelectedUrl());
                }
            }
        }
    }

}
