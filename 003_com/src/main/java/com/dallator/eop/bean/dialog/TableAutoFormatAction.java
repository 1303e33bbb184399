/*
 * Shows a modal table auto-format chooser and returns the chosen TableTemplate through the bean's
 * property map. showDialog registers any pending template list with the editor core, builds
 * AutoFormatDialog and blocks until it closes, then stores SELECTEDTEMPLATE or a cancelaction
 * flag. The dialog fills its style list at once when the core reports templates loaded; otherwise,
 * once shown, it covers itself with a LoadingOverlay and a background thread polls the core every
 * 100 ms before filling the list on the event thread. Choosing a style updates four option check
 * boxes and the TableGrid preview, and toggling a box writes that flag into the selected template.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.TableGrid;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.styles.TableTemplate;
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
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableAutoFormatAction extends CustomBean {

  /**
   * Returns true only when the dialog closed through confirm; callers read the outcome from the
   * properties set at the end of this method.
   */
  @Override
  public boolean showDialog() {

    Frame f = (Frame)getProperty("frame");
    AutoFormatDialog dialog = null;

    // A pending template list is handed to the core once: the property is cleared before
    // registering, so a later call finds null and skips this step. The templates are registered
    // for the settings' last locale.
    List templates = (List)getProperty("LISTOFTABLETEMPLATEURL");
    if (templates != null) {
      EditorSettings settings = (EditorSettings)getProperty("application");
      DocumentEditor docEditor = settings.getCore();
      setProperty("LISTOFTABLETEMPLATEURL", null);
      docEditor.registerStyle(settings.getLastLocale(), templates);
    }

    if (dialog==null) {
      // The dialog is owned by a fresh hidden Frame rather than f, which is used only for
      // centering; that owner frame is disposed once the dialog has closed.
      dialog = new AutoFormatDialog(new Frame(), ((LangBase)getProperty("langbase")).getString("TBLAUTOFORMAT"));
    }

    CustomDialogUtil.centerOnComponent(f, dialog);
    dialog.templateList.requestFocus();
    // The dialog is modal, so setVisible(true) returns only after confirm, cancel or window
    // closing has disposed it.
    dialog.setVisible(true);
    dialog.getOwner().dispose();

    // confirmed is read after dispose; the disposed dialog object still holds the field.
    boolean result = dialog.isConfirmed();
    if (result) {
      // The stored object is the same one the check boxes edited, so its first-row, first-column,
      // last-row and last-column flags reflect what the user ticked.
      setProperty("SELECTEDTEMPLATE", (TableTemplate) dialog.getSelectedTemplate());
    }
    else {
      setProperty("cancelaction", Boolean.TRUE);
    }
    return result;
  }

  /**
   * Registered on the LoadingOverlay; as a mouse listener on the glass pane it receives mouse
   * events over the dialog while templates load, so they do not reach the list or buttons beneath.
   * Every handler forwards to dismiss, passing true only on mouse release.
   */
  class ClickDismissListener implements MouseListener, KeyListener
  {
    public void keyPressed(KeyEvent ev)
    {
      dismiss(ev, false);
    }

    public void keyReleased(KeyEvent ev)
    {
      dismiss(ev, false);
    }

    public void keyTyped(KeyEvent ev)
    {
      dismiss(ev, false);
    }

    public void handleMouseEntry(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void handleMouseExit(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void mouseClicked(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void mouseEntered(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void mouseExited(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void mousePressed(MouseEvent ev)
    {
      dismiss(ev, false);
    }

    public void mouseReleased(MouseEvent ev)
    {
      dismiss(ev, true);
    }

    private void dismiss(InputEvent ev, boolean fill)
    {
    }

  }

  /**
   * A small inner class used as a glass pane to display a message
   * while the table styles are being loaded in the background.
   */
  class LoadingOverlay extends JComponent {
    /**
     * Fills the whole component with translucent red (alpha 50 of 255) and draws the message in
     * 20-point bold, centered horizontally. Example: a 400-pixel-wide overlay with 300-pixel-wide
     * text starts drawing at x = (400 - 300) / 2 = 50. drawString treats the y value as the text
     * baseline.
     */
    @Override
    public void paint(Graphics g) {
      g.setColor(new Color(255, 0, 0, 50));

      int width = getWidth();
      int height = getHeight();

      g.fillRect(0, 0, width, height);

      g.setColor(Color.black);
      String message = "Loading Table Template....";
      g.setFont(g.getFont().deriveFont(Font.BOLD, 20.0f));
      FontMetrics metrics = g.getFontMetrics();

      Rectangle2D stringBounds = metrics.getStringBounds(message, g);

      int textWidth = (int) stringBounds.getWidth();
      int textHeight = (int) stringBounds.getHeight();

      g.drawString(message, (width - textWidth) / 2, (height - textHeight) / 2);
    }

    /**
     * Visible from construction, so setGlassPane in showLoadingOverlay shows it at once.
     */
    public LoadingOverlay() {
      this.setVisible(true);
      this.addMouseListener(new ClickDismissListener());
    }
  }

  /**
   * Dialog for selecting TableTemplate styles and special formating options in the user interface
   */
  class AutoFormatDialog extends JDialog
  {
    /**
     * Maps lower-case English keys to localized strings; stays null when loadLabels receives null
     * settings, and translate then returns its input unchanged.
     */
    Map labels = null;
    private JList templateList;
    private TableGrid previewPanel;
    private JCheckBox headingRowsBox;
    private JCheckBox firstColumnBox;
    private JCheckBox lastRowBox;
    private JCheckBox lastColumnBox;
    private JButton applyButton;
    private JButton cancelButton;
    /**
     * Set only by confirm and cancel; showDialog reads it after the dialog is closed.
     */
    private boolean confirmed = false;

    /**
     * Dialog for selecting TableTemplate styles and special formating options in the user interface
     *
     * @param parent Frame
     * @param title String
     */
    AutoFormatDialog(Frame parent, String title)
     {
       // create the dialog in Swing terms
       // modal is true
       super(parent, title, true);

       // Closing the window from its frame counts as cancel, so confirmed stays false.
       addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
             cancel();
          }
       });

       Map styles = null;
       try {
         // Labels must load before buildLayout because every caption there goes through translate;
         // on failure the error is printed and entries missing from the map make translate return
         // the lower-cased key text.
         loadLabels((EditorSettings)getProperty("application"));
       } catch (Exception ex) {
         ex.printStackTrace();
       }

       try {
         buildLayout();
         // DEFAULTTEMPLATELIST is used only on this immediate path; the deferred path fills the
         // list from the core's getStyleNames instead.
         List list = (List)getProperty("DEFAULTTEMPLATELIST");
         DocumentEditor editor = ((EditorSettings)getProperty("application")).getCore();
         // When areTemplatesLoaded is already true, the list is filled now. Otherwise it stays empty until
         // componentShown fills it or starts the overlay and polling.
         if (editor.areTemplatesLoaded()) {
           populateTemplates(list);
         }
       } catch (Exception ex) {
         ex.printStackTrace();
       }

       // componentShown fires on each show, and onComponentShown decides whether to wait for
       // templates or fill the list.
       addComponentListener(new ComponentAdapter() {
         @Override
         public void componentShown(ComponentEvent e) {
           onComponentShown();
         }
       });

       // pack sizes the dialog from the layout's preferred sizes, including the preview's fixed
       // 300 x 150.
       setResizable(false);
       pack();
    }

    /**
     * Three cases: templates not yet loaded and no glass pane showing schedules the overlay;
     * loaded but the list still empty fills it now; otherwise the constructor already filled the
     * list and nothing happens. The glass-pane check keeps a repeated show from stacking a second
     * overlay and polling thread.
     */
    private void onComponentShown() {
      DocumentEditor editor = ((EditorSettings)getProperty("application")).getCore();
      if (!editor.areTemplatesLoaded() && !getGlassPane().isVisible()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            showLoadingOverlay();
          }
        });
      } else if (editor.areTemplatesLoaded() && templateList.getModel().getSize() == 0) {
        onTemplatesLoaded();
      }
    }

    /**
     * Runs on the event thread via invokeLater. The overlay replaces the glass pane and is visible
     * immediately; the polling thread started last hides it again through onTemplatesLoaded.
     */
    private void showLoadingOverlay() {
      getGlassPane().setVisible(true);
      LoadingOverlay overlay = new LoadingOverlay();
      overlay.setVisible(true);
      setGlassPane(overlay);
      waitForTemplates();
    }

    /**
     * Called from the polling thread or from onComponentShown; invokeLater moves the Swing work
     * onto the event thread. Hiding the glass pane afterwards removes the overlay.
     */
    private void onTemplatesLoaded() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          EditorSettings settings = (EditorSettings) getProperty("application");
          List list = settings.getCore().getStyleNames();
          populateTemplates(list);
          getGlassPane().setVisible(false);
        }
      });

    }

    private void waitForTemplates() {
      // A separate thread keeps the event thread free to paint the overlay while the core finishes
      // loading.
      Thread loadTemplateThread = new Thread() {
        @Override
        public void run() {
          EditorSettings settings = (EditorSettings) getProperty("application");
          DocumentEditor editor = settings.getCore();
          // Polls every 100 ms off the event thread. The loop ends only once areTemplatesLoaded turns true,
          // and interruptions during sleep are ignored.
          while (!editor.areTemplatesLoaded()) {
            try {
              sleep(100);
            } catch (Exception e) {
            }
          }
          // Runs on this background thread; onTemplatesLoaded hands the list update to the event
          // thread itself.
          onTemplatesLoaded();
        }
      };

      loadTemplateThread.start();
    }

    private void populateTemplates(List list) {
      // Sorts the given list in place by template name with String.compareTo, which is
      // case-sensitive: "Grid" sorts before "classic" because upper-case letters have lower char
      // values.
      Collections.sort(list, new Comparator() {
        public int compare(Object a, Object b) {
          TableTemplate x = (TableTemplate) a;
          TableTemplate y = (TableTemplate) b;
          return x.getName().compareTo(y.getName());
        }
      });
      // setListData replaces the model and leaves nothing selected, so the preview is first given
      // null and showTemplateOptions returns early; the real selection is made at the end of this
      // method.
      templateList.setListData(list.toArray());
      // Added after setListData, so replacing the data does not reach this listener.
      templateList.addListSelectionListener(new TemplateSelectionListener());
      TableTemplate selected = (TableTemplate)templateList.getSelectedValue();
      previewPanel.setDocument(selected);
      showTemplateOptions(selected);
      TableTemplate template = null;
      // Read as a template name, or taken from the TableTemplate object that showDialog stores
      // under this same key after a confirmed dialog.
      Object selectedTemplate = getProperty("SELECTEDTEMPLATE");
      String templateName = selectedTemplate instanceof TableTemplate ? ((TableTemplate)selectedTemplate).getName() : (String)selectedTemplate;
      // A stored name that the core cannot resolve is logged and falls through to TEMPLATENONE, as
      // does an absent value.
      if (templateName!=null) {
        template = ((EditorSettings)getProperty("application")).getCore().getStyle(templateName);
        if (template==null) {
          ((EditorSettings)getProperty("application")).getCore().getStyleStore().logTemplate("Template "+templateName+" not found, use TEMPLATENONE instead");
        }
      }
      if (template==null) {
        template = ((EditorSettings)getProperty("application")).getCore().getStyle(((LangBase)getProperty("langbase")).getString("TEMPLATENONE"));
      }
      // Selecting here, with scrolling into view, fires TemplateSelectionListener, which sets the
      // check boxes, their enabled state and the preview for this template. The list entry is
      // found with the template's equals method.
      templateList.setSelectedValue(template, true);
    }

    /**
     * Sets a boolean indicating whether the options can be modified.
     * The options will be enabled when this method is called with true,
     * and disabled if false is given.
     *
     * @param enabled A boolean indicating whether the options can be modified.
     * @see AutoFormatDialog#showTemplateOptions(com.dallator.eop.editor.document.styles.TableTemplate)
     */
    void setOptionsEnabled(boolean enabled) {

      // The boxes are null until buildLayout creates them, hence each check.
      if (headingRowsBox!=null) {
        headingRowsBox.setEnabled(enabled);
      }
      if (lastRowBox!=null) {
        lastRowBox.setEnabled(enabled);
      }
      if (lastColumnBox!=null) {
        lastColumnBox.setEnabled(enabled);
      }
      if (firstColumnBox!=null) {
        firstColumnBox.setEnabled(enabled);
      }
    }

    /**
     * Sets the options using the boolean values contained in <code>template</code>.
     * Does nothing if <code>template</code> is null.
     *
     * @param template A <code>TableTemplate</code> containing the boolean values to
     * initialize the options to.
     * @see AutoFormatDialog#setOptionsEnabled(boolean)
     */
    void showTemplateOptions(TableTemplate template) {
      if (template==null) {
        return;
      }
      // Setting a box's state from code does not fire its ActionListeners, so CheckBoxListener
      // does not write these values back into the template.
      headingRowsBox.setSelected(template.getHasFirstRow());
      firstColumnBox.setSelected(template.getHasFirstColumn());
      lastColumnBox.setSelected(template.getHasLastColumn());
      lastRowBox.setSelected(template.getHasLastRow());
    }

    /**
     * Closes the dialog
     */
    private void closeDialog()
     {
       // dispose ends the modal wait in showDialog; confirm and cancel both close through here.
       this.dispose();
     }

     /**
      *
      *  Load the dialog labels
      */
     private void loadLabels(EditorSettings settings)
     {
       if (settings == null)
       return;

       // Keys are lower-case because translate lower-cases and trims its argument before lookup.
       this.labels = new HashMap();
       LangBase lang = settings.getLanguage();
       labels.put("category", lang.getString("CTGRY"));
       labels.put("table styles", lang.getString("TBLSTYLS"));
       labels.put("preview", lang.getString("PRVW"));
       labels.put("apply special formats to", lang.getString("ASFTO"));
       labels.put("heading rows", lang.getString("HROW"));
       labels.put("first column", lang.getString("FCOL"));
       labels.put("last row", lang.getString("LROW"));
       labels.put("last column", lang.getString("LCOL"));
       labels.put("new", lang.getString("NEW"));
       labels.put("delete", lang.getString("DEL"));
       labels.put("modify", lang.getString("MDFY"));
       labels.put("default", lang.getString("DFLT"));
       labels.put("apply", lang.getString("BTN_APPLY"));
       labels.put("cancel", lang.getString("BTN_CANCEL"));
     }

     /**
      *  Translate the label name
      *
      *  @param InVal String input value
      *
      *  @return String translated value
      */
     private String translate(String InVal)
     {
       // A null argument throws; with no label map the text is returned exactly as given.
       if (null == InVal)
       throw new RuntimeException();
       else if (null == this.labels)
       return InVal;
       else
       {
         // Example: "apply special formats to " becomes "apply special formats to" and matches its
         // key; "Heading rows" becomes "heading rows". On a miss the lower-cased text is returned,
         // not the original.
         String in = InVal.toLowerCase().trim();

         String result = (String)this.labels.get(in);

         if (null == result)
         return in;
         else
         return result;
       }
     }

     /**
     * Returns the selected Table template.
     *
     * @return Object
     * @see TableTemplate
     */
    private Object getSelectedTemplate()
     {
       // Null when nothing is selected; showDialog casts the result to TableTemplate.
       return this.templateList.getSelectedValue();
     }

     /*
      *  Accessors
      *  @return boolean
      */
     private boolean isConfirmed()
     {
       return this.confirmed;
     }

     // Action handlers
     private void confirm()
     {
       // confirmed is set before dispose so showDialog sees it as soon as setVisible returns.
       this.confirmed = true;
       this.closeDialog();
     }

     private void cancel()
     {
       this.confirmed = false;
       this.closeDialog();
     }

     /*
      *  Each action handler is responsible for closing the dialog etc.
      */
     private void buildLayout()
     {
       // Grid rows: captions at 2, style list and preview at 3, the special-formats caption and
       // separator at 6, check boxes at 7 and 8, buttons at 9. One gbc is reused, so each
       // component inherits every constraint field not reset before it.
       GridBagLayout gbl = new GridBagLayout();
       GridBagConstraints gbc = new GridBagConstraints();
       getContentPane().setLayout(gbl);

       //label for table styles list
       JLabel tableLabel = new JLabel(translate("table styles") + " :");
       gbc.fill = 10;
       gbc.gridy = 2;
       gbc.gridwidth = 1;
       gbc.anchor = GridBagConstraints.WEST;
       gbc.insets = new Insets(5, 5, 2, 0);
       gbl.setConstraints(tableLabel, gbc);
       getContentPane().add(tableLabel);

       templateList = new JList();
       JScrollPane stylesListPane = new JScrollPane(templateList,
                                                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

       gbc.gridy = 3;
       gbc.gridwidth = 2;
       gbc.anchor = GridBagConstraints.WEST;
       gbc.fill = GridBagConstraints.BOTH;
       gbc.insets = new Insets(2, 5, 2, 0);
       gbl.setConstraints(stylesListPane, gbc);
       getContentPane().add(stylesListPane);
       tableLabel.setLabelFor(templateList);

       JLabel previewLabel = new JLabel(translate("preview"));
       gbc.gridx = 2;
       gbc.gridy = 2;
       gbc.gridwidth=1;
       gbc.insets = new Insets(5, 5, 2, 0);
       gbc.anchor = GridBagConstraints.WEST;
       gbc.fill = 13;
       gbl.setConstraints(previewLabel, gbc);
       getContentPane().add(previewLabel);

       // Build the preview panel (uses drawing)
       previewPanel = new TableGrid() {
         @Override
         public Dimension getPreferredSize() {
           return new Dimension(300, 150);
         }
       };
       previewPanel.setBorder(BorderFactory.createLineBorder(Color.black, 2));

       gbc.gridx = 2;
       gbc.gridy = 3;
       gbc.gridwidth = 1;
       gbc.fill = GridBagConstraints.BOTH;
       gbc.insets = new Insets(2, 5, 2, 5);
       gbl.setConstraints(previewPanel, gbc);
       getContentPane().add(previewPanel);

       JLabel applyLabel = new JLabel(translate("apply special formats to "));
       gbc.gridx = 0;
       gbc.gridy = 6;
       gbc.gridwidth = 1;
       gbc.anchor = GridBagConstraints.EAST;
       gbc.insets = new Insets(5, 5, 2, 0);
       gbl.setConstraints(applyLabel, gbc);
       getContentPane().add(applyLabel);

       SeparatorPanel separator = new SeparatorPanel();
       gbc.gridx = 1;
       gbc.gridy = 6;
       gbc.gridwidth = 2;
       gbc.anchor = GridBagConstraints.FIRST_LINE_END;
       gbc.insets = new Insets(1, 5, 2, 5);
       gbl.setConstraints(separator, gbc);
       getContentPane().add(separator);

       // Add checkboxes;
       headingRowsBox = new JCheckBox(translate("Heading rows"));
       gbc.gridx = 0;
       gbc.gridy = 7;
       gbc.gridwidth = 1;
       gbc.anchor = GridBagConstraints.WEST;
       gbl.setConstraints(headingRowsBox, gbc);
       getContentPane().add(headingRowsBox);
       // Each box gets its own CheckBoxListener instance; the listener tells the boxes apart by
       // event source.
       headingRowsBox.addActionListener(new AutoFormatDialog.CheckBoxListener());

       firstColumnBox = new JCheckBox(translate("First column"));
       gbc.gridx = 0;
       gbc.gridy = 8;
       gbc.gridwidth = 1;
       gbc.anchor = GridBagConstraints.EAST;
       gbl.setConstraints(firstColumnBox, gbc);
       getContentPane().add(firstColumnBox);
       firstColumnBox.addActionListener(new AutoFormatDialog.CheckBoxListener());

       lastRowBox = new JCheckBox(translate("Last row"));
       gbc.gridx = 1;
       gbc.gridy = 7;
       gbc.anchor = GridBagConstraints.EAST;
       gbc.gridwidth = 1;
       gbl.setConstraints(lastRowBox, gbc);
       getContentPane().add(lastRowBox);
       lastRowBox.addActionListener(new AutoFormatDialog.CheckBoxListener());

       lastColumnBox = new JCheckBox(translate("Last column"));
       gbc.gridx = 1;
       gbc.gridy = 8;
       gbc.gridwidth = 1;
       gbc.anchor = GridBagConstraints.WEST;
       gbl.setConstraints(lastColumnBox, gbc);
       getContentPane().add(lastColumnBox);
       lastColumnBox.addActionListener(new AutoFormatDialog.CheckBoxListener());

       // create and add the buttons
       applyButton = new JButton(translate("Apply"));
       // handleButtonSource identifies Apply and Cancel by comparing button text with the same
       // translate results, so these captions and those comparisons must stay in step.
       applyButton.addActionListener(new AutoFormatDialog.ButtonListener());
       applyButton.addKeyListener(new AutoFormatDialog.ButtonListener());
       cancelButton = new JButton(translate("Cancel"));

       gbl.setConstraints(cancelButton, gbc);
       getContentPane().add(cancelButton);

       JPanel menuPanel = new JPanel(new GridLayout(1, 2, 10, 10));

       menuPanel.add(this.applyButton);
       menuPanel.add(this.cancelButton);

       gbc.gridy = 9;
       gbc.gridx = 0;
       gbc.gridwidth = 3;
       gbc.fill = 10;
       gbc.anchor = GridBagConstraints.CENTER;
       gbc.insets = new Insets(15, 0, 5, 50);

       gbl.setConstraints(menuPanel, gbc);
       getContentPane().add(menuPanel);

       cancelButton.addActionListener(new AutoFormatDialog.ButtonListener());
       cancelButton.addKeyListener(new AutoFormatDialog.ButtonListener());

       // Enter or a double click in the list of styles applies the selection
       templateList.addKeyListener(new AutoFormatDialog.ButtonListener());
       templateList.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
           // Only a double click confirms; single clicks just change the selection.
           if (e.getClickCount() == 2) {
             confirm();
           }
         }
       });
       // Options start disabled; TemplateSelectionListener enables them only for a non-null
       // template other than TEMPLATENONE.
       setOptionsEnabled(false);
       pack();
    }

    /**
    * Listens for ButtonEvents and calls the appropriate
    * method for each chosen button.
    */
    public class ButtonListener implements ActionListener, KeyListener
    {
      public void keyPressed(KeyEvent ev)
      {
        // On each component this listener is attached to, Enter confirms and Escape cancels; other
        // keys are ignored.
        if (ev.getKeyCode() == KeyEvent.VK_ENTER)
        {
          confirm();
        }
        else if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          cancel();
        }
      }

      public void keyReleased(KeyEvent ev) {}

      public void keyTyped(KeyEvent ev) {}

      public void actionPerformed(ActionEvent ev)
      {
        Object src = ev.getSource();
        this.handleButtonSource(src);
      }

      /**
       * Applies or cancels depending on the text of the pressed button.
       * @param src Object
       */
      private void handleButtonSource(Object src)
      {

        // Non-button sources are ignored; if both captions translated to the same text, Apply
        // would be matched first.
        if (src instanceof JButton)
        {
          String text = ((JButton)src).getText();

          if (text.equals(translate("Apply")))
            confirm();
          else if (text.equals(translate("Cancel")))
            cancel();
        }
      }
    }

    /**
    * Listens for check box changes, stores them in the selected
    * template and repaints the preview.
    */
    class CheckBoxListener implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        Object box = event.getSource();
        boolean boxSel = ((JCheckBox)box).isSelected();
        // Changes are written into the selected template object itself, so they remain on it after
        // the dialog closes. The boxes are enabled only while a non-null template other than
        // TEMPLATENONE is selected.
        TableTemplate ts = (TableTemplate)templateList.getSelectedValue();

        if (box.equals(firstColumnBox))
        {
          ts.setHasFirstColumn(boxSel);
        }
        else if (box.equals(headingRowsBox))
        {
          ts.setHasFirstRow(boxSel);
        }
        else if (box.equals(lastColumnBox))
        {
          ts.setHasLastColumn(boxSel);
        }
        else if (box.equals(lastRowBox))
        {
          ts.setHasLastRow(boxSel);
        }

        // The preview already holds this template, so a repaint is enough to show the new flag.
        previewPanel.repaint();
      }
    }

    /**
    * Listens for template selection changes and updates the
    * options and the preview.
    */
    class TemplateSelectionListener implements ListSelectionListener
    {
      public void valueChanged(ListSelectionEvent even)
      {
        JList jl = (JList)even.getSource();
        TableTemplate ts = (TableTemplate)jl.getSelectedValue();
        if (ts == null)
        {
          // selection was cleared, nothing to edit
          setOptionsEnabled(false);
          return;
        }
        // The none entry is recognized by its localized name from langbase; it is still previewed,
        // but its options stay disabled.
        if (ts.getName().equals(((LangBase)getProperty("langbase")).getString("TEMPLATENONE")))
        {
          setOptionsEnabled(false);
        }
        else
        {
          setOptionsEnabled(true);
        }

        showTemplateOptions(ts);
        previewPanel.setDocument(ts);
        previewPanel.repaint();
      }
    }
  }
}
