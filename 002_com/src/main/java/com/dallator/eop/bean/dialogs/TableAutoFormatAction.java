/*
 * Shows a modal dialog for choosing a table style. selectTemplate first passes any pending list of
 * template URLs to the document editor for loading. It then builds TemplateDialog, blocks while
 * the dialog is visible, and stores the chosen TableTemplate or a cancel flag as bean properties.
 * The dialog sorts the templates by name into a list, shows the selected one in a preview panel,
 * and mirrors its four special-format flags in check boxes, which write back into the template
 * when toggled. If the templates are not loaded when the dialog appears, a translucent
 * LoadingOverlay covers it while a background thread polls every 100 ms, then fills the list on
 * the event thread. Apply, Enter and a double click accept; Cancel, Escape and closing the window
 * cancel.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.textpane.TemplatePreviewPanel;
import com.dallator.eop.bean.attribute.editor.HeaderPanel;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.tabletemplate.TableTemplate;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Bean action whose settings and results travel through its property map: it reads frame,
 * application, langbase, LISTOFTABLETEMPLATEURL and DEFAULTTEMPLATELIST, and writes
 * SELECTEDTEMPLATE or cancelaction.
 */
public class TableAutoFormatAction
    extends CustomBean {

  public TableAutoFormatAction() {
  }

  /**
   * Returns true when the user accepted a template, in which case SELECTEDTEMPLATE holds it;
   * otherwise it sets cancelaction to TRUE and returns false.
   */
  public boolean selectTemplate() {
    Frame frame = (Frame) getProperty("frame");
    TemplateDialog dialog = null;
    List tableTemplates = (List) getProperty("LISTOFTABLETEMPLATEURL");
    if (tableTemplates != null) {
      EditorApplication app = (EditorApplication) getProperty("application");
      DocumentEditor documentEditor = app.getDocumentEditor();
      // The URL list property is cleared before loading, so a later call with no new list skips
      // this branch and reuses what the editor already loaded.
      setProperty("LISTOFTABLETEMPLATEURL", null);
      documentEditor.loadTableTemplates(app.getBaseUrl(),
                                              tableTemplates);
    }
    if (dialog == null) {
      // The dialog is owned by a fresh hidden Frame rather than the application frame, and is only
      // placed relative to the application frame below.
      dialog = new TemplateDialog(this, new Frame(),
                                  ((LangBase) getProperty("langbase")).getString(
          "TBLAUTOFORMAT"));
    }

    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.templateList.requestFocus();
    // The dialog is modal, so this call blocks until accept or cancel disposes it; the result is
    // read only afterwards.
    dialog.setVisible(true);

    boolean accepted = dialog.isAccepted();
    // Disposes the throwaway Frame created as the dialog's owner, so each call releases its own
    // frame.
    dialog.getOwner().dispose();

    if (accepted) {
      setProperty("SELECTEDTEMPLATE",
            (TableTemplate) dialog.getSelectedTemplate());
    }
    else {
      setProperty("cancelaction", Boolean.TRUE);
    }

    return accepted;
  }

  static class TemplateDialog extends JDialog {

    /**
     * Maps lower-case label keys such as "heading rows" to text from the language bundle; stays
     * null when no application is available, which makes localize return its input unchanged.
     */
    Map labels;
    private JList templateList;
    private TemplatePreviewPanel previewPanel;
    private JCheckBox headingRowsBox;
    private JCheckBox firstColumnBox;
    private JCheckBox lastRowBox;
    private JCheckBox lastColumnBox;
    private JButton applyButton;
    private JButton cancelButton;

    /**
     * Set by accept or cancel just before the dialog closes and read by selectTemplate once the
     * modal call returns.
     */
    private boolean accepted;

    final TableAutoFormatAction owner;

    TemplateDialog(final TableAutoFormatAction owner,
                   Frame frame,
                   String title) {
      // The true flag makes the dialog modal.
      super(frame, title, true);

      this.owner = owner;
      labels = null;
      accepted = false;

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          // Treats closing the window like the Cancel button, so a closed dialog is never reported
          // as accepted.
          cancel();
        }
      });

      // set the labels from the resource bundle
      try {
        EditorApplication a = (EditorApplication) owner.
            getProperty("application");

        // Labels must be loaded before buildLayout, because every caption and the Apply/Cancel
        // text comparison go through localize.
        loadLabels(a);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      try {
        buildLayout();
        List listOfTemplates = (List) owner.
            getProperty("DEFAULTTEMPLATELIST");
        // The list is filled here only when loading has already finished; otherwise it stays empty
        // until the overlay path fills it after the dialog is shown.
        if (((EditorApplication) owner.getProperty("application")).getDocumentEditor().areTemplatesLoaded()) {
          populateTemplates(listOfTemplates);
        }
      }
      catch (Exception e) {
        // A failure in layout or filling is printed and the dialog is still packed and shown.
        e.printStackTrace();
      }

      addComponentListener(new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
          // Runs on every show, so loading is checked only once the dialog is on screen.
          loadIfNeeded();
        }
      });

      setResizable(false);
      pack();
    }

    final void loadIfNeeded() {
      if (!((EditorApplication) owner.getProperty("application")).
          getDocumentEditor().areTemplatesLoaded()
          && !getGlassPane().isVisible()) {
        SwingUtilities.invokeLater(new java.lang.Runnable() {
          public void run() {
            showLoadingOverlay();
          }
        });
      }
    }

    final void showLoadingOverlay() {
      // Makes the current glass pane visible first; the new overlay then replaces it and is itself
      // visible, which is what loadIfNeeded and onDataReady test.
      getGlassPane().setVisible(true);
      JComponent overlay = new LoadingOverlay(owner);
      overlay.setVisible(true);
      setGlassPane(overlay);
      waitForData();
    }

    /**
     * Called from the polling thread. It posts the Swing work back to the event thread, then fills
     * the list from the editor's loaded templates and hides the overlay.
     */
    final void onDataReady() {
      SwingUtilities.invokeLater(new java.lang.Runnable() {
        public void run() {
          List listOfTemplates = ((EditorApplication) owner.getProperty("application")).getDocumentEditor().getTableTemplates();
          populateTemplates(listOfTemplates);
          getGlassPane().setVisible(false);
        }
      });
    }

    /**
     * Polls the editor flag every 100 ms on its own thread so the event thread stays free to paint
     * the overlay; interruptions are ignored and polling continues until the flag turns true.
     */
    private void waitForData() {
      Thread t = new Thread() {
        public void run() {
          DocumentEditor de = ((EditorApplication) owner.getProperty("application")).getDocumentEditor();
          while (!de.areTemplatesLoaded()) {
            try {
              Thread.sleep(100);
            }
            catch (Exception e) {}
          }
          onDataReady();
        }
      };
      t.start();
    }

    /**
     * Sorts the given list in place by template name, so the caller's list order changes too.
     */
    private void populateTemplates(List listOfTemplates) {
      // get and set the list of templates
      java.util.Collections.sort(listOfTemplates,
                                 new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          return ( (TableTemplate) o1).getName().
              compareTo( ( (TableTemplate) o2).getName());
        }
      });
      // Replacing the list data clears the selection, so the value read below is null at this
      // point. The real selection is made at the end through setSelectedValue, which fires the
      // listener added here.
      templateList.setListData(listOfTemplates.toArray());
      TemplateSelectionListener listener = new TemplateSelectionListener();
      templateList.addListSelectionListener(listener);

      // use the first table template,
      // or if there is a previously selected one or the default one, use that
      TableTemplate selectedTemplate = (TableTemplate) templateList.getSelectedValue();
      previewPanel.setTemplate(selectedTemplate);
      updateCheckBoxes(selectedTemplate);

      // SELECTEDTEMPLATE may hold either a TableTemplate, as stored by selectTemplate, or a plain
      // name. Both are reduced to a name and looked up again in the editor.
      Object stored = owner.getProperty("SELECTEDTEMPLATE");
      String previouslySelected = stored instanceof TableTemplate
          ? ((TableTemplate) stored).getName() : (String) stored;
      TableTemplate selectedOne = null;
      if (previouslySelected != null) {
        selectedOne = ( (EditorApplication) owner.getProperty("application")).getDocumentEditor().getTableTemplate(previouslySelected);
        if (selectedOne == null)
          ( (EditorApplication) owner.getProperty("application")).getDocumentEditor().getLogger().
              warn("Template " +
                                           previouslySelected + " not found, use TEMPLATENONE instead");
      }
      // Falls back to the template whose name is the localized TEMPLATENONE text when nothing was
      // stored or the stored name was not found.
      if (selectedOne == null)
        selectedOne = ( (EditorApplication) owner.getProperty("application")).getDocumentEditor().
            getTableTemplate( ( (LangBase) owner.getProperty("langbase")).
                getString("TEMPLATENONE"));
      // The true flag scrolls the list so the chosen entry is visible.
      templateList.setSelectedValue(selectedOne, true);
    }

    /**
     * Muster für Komponenten ein/ausschalten
     * @param enabled boolean
     */
    void setFormatOptionsEnabled(boolean enabled) {
      // Each box is checked for null because the boxes exist only after buildLayout has run.
      if (headingRowsBox != null)
        headingRowsBox.setEnabled(enabled);
      if (lastRowBox != null)
        lastRowBox.setEnabled(enabled);
      if (lastColumnBox != null)
        lastColumnBox.setEnabled(enabled);
      if (firstColumnBox != null)
        firstColumnBox.setEnabled(enabled);
    }

    /**
     * A null template, such as an empty selection, leaves the boxes as they were.
     */
    void updateCheckBoxes(TableTemplate template) {
      if (template == null)
        return;
      headingRowsBox.setSelected(template.
                                 isFirstRow());
      firstColumnBox.setSelected(template.
                                 isFirstColumn());
      lastColumnBox.setSelected(template.
                                isLastColumn());
      // Setting the selection in code does not fire the boxes' action listeners, so this does not
      // write the values back into the template.
      lastRowBox.setSelected(template.isLastRow());
    }

    private void closeDialog() {
      dispose();
    }

    /**
     * Without an application the map stays null and every caption falls back to its raw key.
     */
    private void loadLabels(EditorApplication application) {
      if (application == null)
        return;
      labels = new HashMap();
      LangBase bundle = application.getLangBase();
      labels.put("category", bundle.getString("CTGRY"));
      labels.put("table styles", bundle.getString("TBLSTYLS"));
      labels.put("preview", bundle.getString("PRVW"));
      labels.put("apply special formats to",
                 bundle.getString("ASFTO"));
      labels.put("heading rows", bundle.getString("HROW"));
      labels.put("first column", bundle.getString("FCOL"));
      labels.put("last row", bundle.getString("LROW"));
      labels.put("last column", bundle.getString("LCOL"));
      labels.put("new", bundle.getString("NEW"));
      labels.put("delete", bundle.getString("DEL"));
      labels.put("modify", bundle.getString("MDFY"));
      labels.put("default", bundle.getString("DFLT"));
      labels.put("apply", bundle.getString("BTN_APPLY"));
      labels.put("cancel", bundle.getString("BTN_CANCEL"));
    }

    /**
     * Keys are lower-cased and trimmed before lookup. For example "Apply special formats to "
     * becomes "apply special formats to", which matches the ASFTO entry. A key with no entry comes
     * back in that lower-cased form, and a null id throws.
     */
    private String localize(String stringID) {
      if (stringID == null) {
        throw new RuntimeException();
      }
      if (labels == null)
        return stringID;
      String labelID = stringID.toLowerCase().trim();
      String l = (String) labels.get(labelID);
      return (l == null ? labelID : l);
    }

    /**
     * Returns the list's current selection, or null when nothing is selected.
     */
    private Object getSelectedTemplate() {
      return templateList.getSelectedValue();
    }

    private boolean isAccepted() {
      return accepted;
    }

    final void accept() {
      accepted = true;
      closeDialog();
    }

    final void cancel() {
      accepted = false;
      closeDialog();
    }

    /**
     * One GridBagConstraints object is reused, so any field not reassigned carries over from the
     * previous component. For example, fill BOTH set for the preview also applies to the header
     * label and check boxes, and the check boxes inherit the header's insets of 1,5,2,5. Rows 2
     * and 3 hold the list and preview, row 6 the header, rows 7 and 8 the four boxes, and row 9
     * the buttons.
     */
    private void buildLayout() {
      final GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      getContentPane().setLayout(layout);

      // The left hand side
      JLabel labelTemplates = new JLabel(localize(
          "table styles") +
                                         " :");
      constraints.fill = GridBagConstraints.CENTER;
      constraints.gridy = 2;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(5, 5, 2, 0);
      layout.setConstraints(labelTemplates, constraints);
      getContentPane().add(labelTemplates);

      templateList = new JList();
      JScrollPane tableScrollPane = new JScrollPane(templateList,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      constraints.gridy = 3;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets = new Insets(2, 5, 2, 0);
      layout.setConstraints(tableScrollPane, constraints);
      getContentPane().add(tableScrollPane);

      labelTemplates.setLabelFor(templateList);

      // the right hand side
      JLabel previewLabel = new JLabel(localize("preview"));

      constraints.gridx = 2;
      constraints.gridy = 2;
      constraints.gridwidth = 1;
      constraints.insets = new Insets(5, 5, 2, 0);
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.EAST;
      layout.setConstraints(previewLabel, constraints);
      getContentPane().add(previewLabel);

      // A fixed preferred size of 300 by 150 sets the preview's share of the packed, non-resizable
      // dialog.
      previewPanel = new TemplatePreviewPanel() {
        public Dimension getPreferredSize() {
          return new Dimension(300, 150);
        }

      };
      previewPanel.setBorder(BorderFactory.createLineBorder(Color.black, 2));

      constraints.gridx = 2;
      constraints.gridy = 3;
      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets = new Insets(2, 5, 2, 5);
      layout.setConstraints(previewPanel, constraints);
      getContentPane().add(previewPanel);

      // header panel
      JLabel applySpecialFormatsToLabel = new JLabel(localize(
          "apply special formats to "));
      constraints.gridx = 0;
      constraints.gridy = 6;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets = new Insets(5, 5, 2, 0);
      layout.setConstraints(applySpecialFormatsToLabel, constraints);
      getContentPane().add(applySpecialFormatsToLabel);

      HeaderPanel header = new HeaderPanel();
      constraints.gridx = 1;
      constraints.gridy = 6;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.FIRST_LINE_END;
      constraints.insets = new Insets(1, 5, 2, 5);
      layout.setConstraints(header, constraints);
      getContentPane().add(header);


      // checkboxes
      headingRowsBox = new JCheckBox(localize("Heading rows"));
      constraints.gridx = 0;
      constraints.gridy = 7;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.WEST;
      layout.setConstraints(headingRowsBox,
                            constraints);
      getContentPane().add(headingRowsBox);
      // Each box gets its own listener instance; the listener tells the boxes apart by event
      // source.
      headingRowsBox.addActionListener(new CheckBoxListener());

      firstColumnBox = new JCheckBox(localize("First column"));

      constraints.gridx = 0;
      constraints.gridy = 8;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.EAST;
      layout.setConstraints(firstColumnBox,
                            constraints);
      getContentPane().add(firstColumnBox);
      firstColumnBox.addActionListener(new CheckBoxListener());

      lastRowBox = new JCheckBox(localize("Last row"));

      constraints.gridx = 1;
      constraints.gridy = 7;
      constraints.anchor = GridBagConstraints.EAST;
      constraints.gridwidth = 1;
      layout.setConstraints(lastRowBox, constraints);
      getContentPane().add(lastRowBox);
      lastRowBox.addActionListener(new CheckBoxListener());

      lastColumnBox = new JCheckBox(localize(
          "Last column"));

      constraints.gridx = 1;
      constraints.gridy = 8;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.WEST;
      layout.setConstraints(lastColumnBox,
                            constraints);
      getContentPane().add(lastColumnBox);
      lastColumnBox.addActionListener(new CheckBoxListener());

      // apply and cancel
      applyButton = new JButton(localize("Apply"));
      applyButton.addActionListener(new DialogButtonListener());
      applyButton.addKeyListener(new DialogButtonListener());

      cancelButton = new JButton(localize("Cancel"));
      layout.setConstraints(cancelButton, constraints);
      getContentPane().add(cancelButton);

      JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 10));
      buttonPanel.add(applyButton);
      buttonPanel.add(cancelButton);

      constraints.gridy = 9;
      constraints.gridx = 0;
      constraints.gridwidth = 3;
      constraints.fill = GridBagConstraints.CENTER;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.insets = new Insets(15, 0, 5, 50);
      layout.setConstraints(buttonPanel, constraints);
      getContentPane().add(buttonPanel);

      cancelButton.addActionListener(new DialogButtonListener());
      cancelButton.addKeyListener(new DialogButtonListener());
      // Enter and Escape work on the template list as well as on both buttons.
      templateList.addKeyListener(new DialogButtonListener());

      templateList.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          // A double click accepts whatever entry the click selected.
          if (e.getClickCount() == 2) {
            accept();
          }
        }
      });
      pack();
    }

    /**
     * Handles both button clicks and keys: Enter accepts and Escape cancels on whichever component
     * it is attached to.
     */
    public class DialogButtonListener
        implements ActionListener, KeyListener {

      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          accept();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          cancel();
        }
      }

      public void keyReleased(KeyEvent e) {
      }

      public void keyTyped(KeyEvent e) {
      }

      public void actionPerformed(ActionEvent e) {
        dispatchButton(e.getSource());
      }

      /**
       * Identifies the button by comparing its text with the localized captions, so a button
       * labelled with anything else does nothing.
       */
      private void dispatchButton(Object button) {
        if (button instanceof JButton) {
          String buttonText = ( (JButton) button).getText();

          if (buttonText.equals(localize("Apply"))) {
            accept();
          }
          else if (buttonText.equals(localize("Cancel"))) {
            cancel();
          }
        }
      }

    }

    // a format check box was toggled
    class CheckBoxListener
        implements ActionListener {

      /**
       * Writes the toggled flag into the template object held by the list, then repaints the
       * preview to show the change. Nothing happens when no template is selected.
       */
      public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        boolean checked = ( (JCheckBox) source).
            isSelected();
        TableTemplate template = ( (TableTemplate)
                                  templateList.getSelectedValue());
        if (template == null)
          return;

        if (source.equals(firstColumnBox)) {
          template.setFirstColumn(checked
              );
        }
        else if (source.equals(headingRowsBox)) {
          template.setFirstRow(checked);
        }
        else if (source.equals(lastColumnBox)) {
          template.setLastColumn(checked
              );
        }
        else if (source.equals(lastRowBox)) {
          template.setLastRow(checked);
        }
        previewPanel.repaint();
      }

    }

    class TemplateSelectionListener
        implements javax.swing.event.ListSelectionListener {
      /**
       * Runs for each selection change, including those made from code. It turns the four boxes
       * off for the template named "(none)", and otherwise refreshes them and the preview from the
       * new selection.
       */
      public void valueChanged(javax.swing.event.ListSelectionEvent e) {
        TableTemplate selectedTemplate = (TableTemplate) ( (JList)
            e.getSource()).getSelectedValue();
        if (selectedTemplate != null && selectedTemplate.getName().equals(
            "(none)")) { // if template none is selected disable the special buttons
          setFormatOptionsEnabled(false);
        }
        else {
          setFormatOptionsEnabled(true);
        }
        updateCheckBoxes(selectedTemplate);
        previewPanel.setTemplate(selectedTemplate);
        previewPanel.repaint();
      }

    }

  }

  /**
   * Implements both mouse and key listener interfaces and sends every event to handleInput. It is
   * an inner class of the action, so it is created through an action instance.
   */
  class InputEventListener
      implements MouseListener, KeyListener {
    public InputEventListener() {
    }

    private void handleInput(InputEvent e,
                             boolean isMouse) {

    }

    public void keyPressed(KeyEvent e) {
      handleInput(e, false);
    }

    public void keyReleased(KeyEvent e) {
      handleInput(e, false);
    }

    public void keyTyped(KeyEvent e) {
      handleInput(e, false);
    }

    public void mouseMoved(MouseEvent e) {
      handleInput(e, false);
    }

    public void mouseDragged(MouseEvent e) {
      handleInput(e, false);
    }

    public void mouseClicked(MouseEvent e) {
      handleInput(e, false);
    }

    public void mouseEntered(MouseEvent e) {
      handleInput(e, false);
    }

    public void mouseExited(MouseEvent e) {
      handleInput(e, false);
    }

    public void mousePressed(MouseEvent e) {
      handleInput(e, false);
    }

    public void mouseReleased(MouseEvent e
        ) {
      handleInput(e, true);
    }

  }

  // Glass pane blocking user interaction while the
  // table templates are being loaded in the background

  static class LoadingOverlay
      extends JComponent {

    private final TableAutoFormatAction owner;

    public LoadingOverlay(TableAutoFormatAction owner) {
      this.owner = owner;
      setVisible(true);
      // Registering a mouse listener makes the overlay receive mouse events, so clicks do not
      // reach the dialog's controls underneath while it is shown.
      addMouseListener(owner.new InputEventListener());
    }

    public void paint(Graphics g) {
      // Red with alpha 50 of 255, a light tint over the dialog.
      g.setColor(new Color(255, 0, 0, 50));
      int width = getWidth();
      int height = getHeight();
      g.fillRect(0, 0, width, height);
      g.setColor(Color.black);

      String msg = "Loading Table Template....";
      Font f = g.getFont();
      g.setFont(f.deriveFont(Font.BOLD,
                             20f));
      FontMetrics fm = g.getFontMetrics();
      Rectangle2D space = fm.getStringBounds(msg,
          g);
      int w = (int) space.getWidth();
      int h = (int) space.getHeight();
      // Centers the text by subtracting the measured bounds. For example, a width of 400 and a
      // text width of 260 give x = 70; the y value is used as the text baseline.
      g.drawString(msg, (width - w) / 2, (height - h) / 2);
    }

  }

}
