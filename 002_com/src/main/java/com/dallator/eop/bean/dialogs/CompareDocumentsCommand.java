/*
 * Shows a modal dialog that collects two document locations and a check box, and hands them back
 * to the caller through bean parameters. A location can be typed, picked from the file system, or
 * picked from the LOAD repository. execute builds a fresh CompareDialog and blocks until it
 * closes. It then writes source, target, comparecurrentdocument and cancelaction, and returns
 * whether the user confirmed. While building, the dialog reads the application and langbase
 * parameters through its owner. It also records the last file-system pick in the owner's
 * browseDirectory, which execute saves to the settings only when the user confirms.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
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

public class CompareDocumentsCommand extends CustomBean {

    /**
     * Set by execute before the dialog is built, because buildLayout reads it through owner for
     * the label texts.
     */
    LangBase langBase;

    /**
     * Path of the last file chosen in browseFileSystem, or null if none was chosen. execute stores
     * it as pagepropbrowsefs, and browseFileSystem reads that setting back as the chooser's
     * starting point.
     */
    private String browseDirectory = null;

    public boolean execute() {
        Frame frame = (Frame) getParameter("frame");

        // Must be assigned before CompareDialog is constructed, because its buildLayout reads
        // owner.langBase for the DOC1, DOC2 and CCDOC texts.
        langBase = (LangBase) getParameter("langbase");
        CompareDialog dialog = new CompareDialog(this, frame, langBase.getString("DIFF"));

        dialog.pack();
        if (frame != null)
            CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setResizable(false);
        // The dialog is modal, so this call blocks until closeDialog disposes it; only then are
        // its results read.
        dialog.setVisible(true);

        boolean confirmed = dialog.isConfirmed();

        if (confirmed) {
            setParameter("source", dialog.getSourceText());
            setParameter("target", dialog.getTargetText());
            setParameter("comparecurrentdocument", dialog.getCompareCurrentDocument());
            // cancelaction is set on both branches, so a caller can tell a confirmed run from a
            // cancelled one.
            setParameter("cancelaction", Boolean.FALSE);
            // store latest browse directory once OK'ed
            try {
                ((EditorApplication) getParameter("application")).getSettings().setProperty("pagepropbrowsefs", browseDirectory);
                ((EditorApplication) getParameter("application")).saveSettings();
            } catch (Exception e) {
            }

        } else {
            setParameter("cancelaction", Boolean.TRUE);
        }
        return confirmed;
    }

    /**
     * Form with two text fields, optional browse buttons and a check box. confirmed records
     * whether OK or Enter closed it, and execute reads it after the dialog is disposed.
     */
    static class CompareDialog extends JDialog implements ActionListener, KeyListener {

        private final CompareDocumentsCommand owner;

        JTextField sourceField = null;

        JTextField targetField = null;

        JLabel sourceLabel = null;

        JLabel targetLabel = null;

        JCheckBox currentDocumentCheck = null;

        JButton okButton = null;

        JButton cancelButton = null;

        JButton targetBrowseFsButton = null;

        JButton sourceBrowseFsButton = null;

        JButton targetBrowseRepoButton = null;

        JButton sourceBrowseRepoButton = null;

        /**
         * Starts false, so closing by the window frame or by Escape leaves the dialog unconfirmed.
         */
        private boolean confirmed = false;

        /**
         * Builds a dialog with no parent that is not modal, so setVisible(true) would not block;
         * execute uses the other constructor.
         */
        CompareDialog(CompareDocumentsCommand owner) {
            super();
            this.owner = owner;
            buildLayout();
        }

        /**
         * The true argument makes the dialog modal, which execute relies on to read results after
         * setVisible returns.
         */
        CompareDialog(CompareDocumentsCommand owner, Frame parent, String title) {
            super(parent, title, true);
            this.owner = owner;
            buildLayout();
        }

        final void closeDialog() {
            dispose();
        }

        /**
         * Lays out a grid. Row 0 holds the source label, the field (spanning two columns), and
         * optional file-system and repository buttons in columns 3 and 4. Row 1 repeats this for
         * the target, and row 3 holds the check box. Row 4 is a spacer, row 5 a separator, and row
         * 6 the OK and Cancel panel, with the separator and the panel each spanning all five
         * columns.
         */
        private void buildLayout() {

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closeDialog();
                }
            });
            getContentPane().setLayout(new GridBagLayout());
            // One constraints object is reused for every component, so any field not reset keeps
            // its last value. For example, the (0, 2, 0, 2) insets apply to every cell, and ipadx
            // stays 10 from the target label onward, including the check box and the target browse
            // buttons.
            GridBagConstraints constraints = new GridBagConstraints();

            // sourceLabel
            sourceLabel = new JLabel(owner.langBase.getString("DOC1"));
            sourceLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(0, 2, 0, 2);
            getContentPane().add(sourceLabel, constraints);

            // sourceField
            sourceField = new JTextField(20);
            sourceField.addKeyListener(this);
            sourceLabel.setLabelFor(sourceField);
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridwidth = 2;
            constraints.ipadx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(sourceField, constraints);

            // These two flags decide which browse buttons exist; when a flag is false, the
            // matching button fields stay null and nothing is added in that column.
            boolean browseFs = ((EditorApplication) owner.getParameter("application")).isFileSystemBrowsingEnabled();
            boolean browseRepo = ((EditorApplication) owner.getParameter("application")).getRepository("LOAD") != null;

            // sourceFS button
            if (browseFs) {
                sourceBrowseFsButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BROWSE_FS"));
                constraints.gridx = 3;
                constraints.gridy = 0;
                constraints.gridwidth = 1;
                constraints.ipady = 0;
                constraints.ipadx = 0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                sourceBrowseFsButton.addActionListener(this);
                getContentPane().add(sourceBrowseFsButton, constraints);
            }

            if (browseRepo) {
                // browse repository button
                sourceBrowseRepoButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"));
                constraints.gridx = 4;
                constraints.gridy = 0;
                constraints.gridwidth = 1;
                constraints.ipady = 0;
                constraints.ipadx = 0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                sourceBrowseRepoButton.addActionListener(this);
                getContentPane().add(sourceBrowseRepoButton, constraints);
            }

            // targetLabel
            targetLabel = new JLabel(owner.langBase.getString("DOC2"));
            constraints.gridwidth = 1;
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.ipadx = 10;
            getContentPane().add(targetLabel, constraints);

            // targetField
            targetField = new JTextField(20);
            targetField.addKeyListener(this);
            targetLabel.setLabelFor(targetField);
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 2;
            constraints.ipadx = 10;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(targetField, constraints);

            // current document check box
            currentDocumentCheck = new JCheckBox(owner.langBase.getString("CCDOC"), false);
            currentDocumentCheck.addKeyListener(this);
            // Ticking the box makes the target field read-only and disables the target browse
            // buttons; unticking restores them. The browseFs and browseRepo guards skip buttons
            // that were never created. The listener only runs on state changes after construction,
            // by which time the target buttons have been built.
            currentDocumentCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean selected = !((JCheckBox) e.getSource()).isSelected();
                    targetField.setEditable(selected);
                    if (browseFs)
                        targetBrowseFsButton.setEnabled(selected);
                    if (browseRepo)
                        targetBrowseRepoButton.setEnabled(selected);
                }
            });
            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(currentDocumentCheck, constraints);

            // targetFS Button
            if (browseFs) {
                targetBrowseFsButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BROWSE_FS"));
                constraints.gridx = 3;
                constraints.gridy = 1;
                constraints.gridwidth = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                targetBrowseFsButton.addActionListener(this);
                getContentPane().add(targetBrowseFsButton, constraints);
            }

            // target browse repository button
            if (browseRepo) {
                targetBrowseRepoButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"));
                constraints.gridx = 4;
                constraints.gridy = 1;
                constraints.gridwidth = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                targetBrowseRepoButton.addActionListener(this);
                getContentPane().add(targetBrowseRepoButton, constraints);
            }

            // empty filler
            constraints.gridy = 4;
            // A fixed 10 by 10 filler in row 4 keeps a gap above the separator. It takes gridx 0
            // and gridwidth 2 left over from the check box.
            getContentPane().add(new javax.swing.Box.Filler(new Dimension(10, 10), new Dimension(10, 10), new Dimension(10, 10)), constraints);

            // separator
            constraints.gridy = 5;
            constraints.gridx = 0;
            constraints.gridwidth = 5;
            constraints.fill = GridBagConstraints.BOTH;
            getContentPane().add(new JSeparator(), constraints);

            // button panel
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout());

            okButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BTN_OK"));
            cancelButton = new JButton(((LangBase) owner.getParameter("langbase")).getString("BTN_CANCEL"));

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);

            panel.add(okButton);
            panel.add(cancelButton);

            constraints.gridx = 0;
            constraints.gridy = 6;
            constraints.gridwidth = 5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(panel, constraints);

        }

        /**
         * Routes clicks by source: OK and Cancel set confirmed and close, and each browse button
         * fills its own field. Browse buttons that were not built are null, and equals(null) is
         * false, so they never match.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(okButton)) {
                confirmed = true;
                closeDialog();

            } else if (e.getSource().equals(cancelButton)) {
                confirmed = false;
                closeDialog();

            } else if (e.getSource().equals(targetBrowseFsButton)) {
                browseFileSystem(false);

            } else if (e.getSource().equals(sourceBrowseFsButton)) {
                browseFileSystem(true);
            } else if (e.getSource() == sourceBrowseRepoButton) {
                browseRepository(true);
            } else if (e.getSource() == targetBrowseRepoButton) {
                browseRepository(false);
            }
        }

        /**
         * Escape cancels and Enter confirms from every component this listener is attached to:
         * both text fields, the check box, and the OK and Cancel buttons.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                confirmed = false;
                closeDialog();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmed = true;
                closeDialog();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        String getSourceText() {
            return (sourceField != null) ? sourceField.getText() : null;
        }

        String getTargetText() {
            return (targetField != null) ? targetField.getText() : null;
        }

        Boolean getCompareCurrentDocument() {
            return ((currentDocumentCheck.isSelected()) ? Boolean.TRUE : Boolean.FALSE);
        }

        boolean isConfirmed() {
            return confirmed;
        }

        /**
         * Opens the application's file chooser at the location stored under pagepropbrowsefs. On
         * approval it converts the chosen file with fileToUrl and writes it into the source or
         * target field. The file's path is kept in owner.browseDirectory, but it reaches the
         * settings only if the dialog is later confirmed.
         */
        private void browseFileSystem(boolean source) {
            JFileChooser fc = ((EditorApplication) owner.getParameter("application")).getFileChooser();
            String dir = ((EditorApplication) owner.getParameter("application")).getSettings().getProperty("pagepropbrowsefs");
            if (dir != null) {
                fc.setCurrentDirectory(new File(dir));
            }
            // Cancelling the chooser leaves both the field and browseDirectory unchanged.
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                if (source) {
                    sourceField.setText(((EditorApplication) owner.getParameter("application")).fileToUrl(fc.getSelectedFile()));
                } else {
                    targetField.setText(((EditorApplication) owner.getParameter("application")).fileToUrl(fc.getSelectedFile()));
                }
                owner.browseDirectory = fc.getSelectedFile().toString();
            }
        }

        /**
         * Shows a repository picker centred on this dialog and copies its resolved URL into the
         * source or target field; an empty result leaves the field as it was.
         */
        private void browseRepository(boolean source) {
            RepositoryDialog dialog = new RepositoryDialog("LOAD", (EditorApplication) owner.getParameter("application"), (LangBase) owner.getParameter("langbase"), this, ((LangBase) owner.getParameter("langbase")).getString("BROWSE_REPOSITORY"), true, false);
            // Hidden first so it can be centred before it becomes visible.
            dialog.setVisible(false);
            CustomDialogUtil.centerOnComponent(this, dialog);
            dialog.setVisible(true);
            if (!dialog.resolveUrl().equals("")) {
                if (source) {
                    sourceField.setText(dialog.resolveUrl());
                } else {
                    targetField.setText(dialog.resolveUrl());
                }
            }
        }

    }
}
