/*
 * Shows a modal dialog in which the user picks one of four paste modes, and reports the choice
 * back through the bean's attributes. showDialog reads the frame, application settings and
 * language base from the bean's attributes, then builds PasteSpecialDialog, which maps each
 * localized list text both to an action id and to a description. The dialog writes its widgets
 * into the outer bean's fields. On confirmation it stores the chosen id under "pasteactionid" and
 * remembers the selected index in the application's property store. When the bean's "actionid"
 * attribute is "DRAGNDROP", the ids take their drag-and-drop forms instead of the plain paste ids.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lets the user choose how the content is to be pasted.
 */
public class PasteSpecialAction extends CustomBean
 {
 /**
  * Handle of panel holding the type list & its description.
  *
  */
 JPanel tablePanel;
 /**
  * Handle of list to select the type of insertion.
  *
  */
 JList typeList;
 /**
  * Label to hold the description of the insertion
  * that currently is selected.
  *
  */
 JLabel resultLabel;
 /**
  * Handle to the label above the type list.
  *
  */
 JLabel actionsLabel;
 /**
  * Holding the parameter for this action.
  *
  */
 Hashtable attributes;
 /**
  * Holding a reference to the current application.
  *
  */
 EditorSettings application;
 /**
  * Holding the reference for the language base.
  *
  */
 LangBase langBase;

 public boolean showDialog()
  {
  // These fields must be filled before the dialog is built, because its constructor reads langBase
  // and application through this bean.
  Frame frame = (Frame)getAttribute("frame");
  attributes = (Hashtable)getAttribute("attributes");
  application = (EditorSettings)getAttribute("application");
  langBase = (LangBase)getAttribute("langbase");

  // The dialog is modal, so setVisible below blocks until it is disposed. confirmed is then true
  // only if OK, Enter or a double click went through confirmSelection.
  PasteSpecialDialog d = new PasteSpecialDialog(this, frame, langBase.getString("PASTESPECIAL"), true);
  CustomDialogUtil.centerOnComponent(frame, d);
  d.setVisible(true);
  return d.confirmed;
  }

 /**
  * This class produces a dialog to select the type
  * of content to be inserted.
  *
  */
 static public class PasteSpecialDialog extends JDialog
  {
  /**
   * After sucessfull closing, confirmed is true.
   *
   */
  protected boolean confirmed;

  /**
   * Holding a map with the id of menu listed entries.
   *
   */
  private HashMap listActionIds;
  /**
   * Holding a map with the description of each insert-type.
   *
   */
  private HashMap listDescriptions;
  
  /**
   * Outer bean whose fields receive the dialog's list and labels, and whose attributes carry the
   * result.
   */
  final PasteSpecialAction pasteAction;

  public PasteSpecialDialog(PasteSpecialAction action, Frame parent, String title, boolean modal)
   {
   super(parent, title, modal);
   this.pasteAction = action;
   
   confirmed = false;

   // Closing the window only disposes it, leaving confirmed false so showDialog reports a cancel.
   addWindowListener(new WindowAdapter()
    {
    public void windowClosing(WindowEvent e)
     {
     dispose();
     }
    });

   getContentPane().setLayout(new BorderLayout());

   setResizable(false);

   //setting action id map
   listActionIds = new HashMap();
   String o = (String) action.getAttribute("actionid");
   // Any other value, including a missing attribute, yields the plain paste ids. For example, the
   // PASTE_LISTINFO text maps to "DRAGNDROP" here and to "PASTE" in the else branch.
   if (o != null && o.equals("DRAGNDROP"))
    {
	// Drag and drop
	listActionIds.put(action.langBase.getString("PASTE_LISTINFO"), "DRAGNDROP");
    listActionIds.put(action.langBase.getString("PASTEPLAINTEXT_LISTINFO"), "DRAGNDROPPLAINTEXT");
	listActionIds.put(action.langBase.getString("PASTEWITHFILTER_LISTINFO"), "DRAGNDROPWITHFILTER");
	listActionIds.put(action.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"), "DRAGNDROPWITHSTYLEDEFS");
    }
   else
    {
	// Paste
	listActionIds.put(action.langBase.getString("PASTE_LISTINFO"), "PASTE");
	listActionIds.put(action.langBase.getString("PASTEPLAINTEXT_LISTINFO"), "PASTEPLAINTEXT");
	listActionIds.put(action.langBase.getString("PASTEWITHFILTER_LISTINFO"), "PASTEWITHFILTER");
	listActionIds.put(action.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"), "PASTEWITHSTYLEDEFS");
    }

   //setting description map
   listDescriptions = new HashMap();
   // Keys are the displayed list texts, the same keys as listActionIds, so both maps and the list
   // rely on the four localized texts being distinct. The descriptions do not depend on the action
   // id.
   listDescriptions.put(action.langBase.getString("PASTE_LISTINFO"), action.langBase.getString("PASTE_DESC"));
   listDescriptions.put(action.langBase.getString("PASTEPLAINTEXT_LISTINFO"), action.langBase.getString("PASTEPLAINTEXT_DESC"));
   listDescriptions.put(action.langBase.getString("PASTEWITHFILTER_LISTINFO"), action.langBase.getString("PASTEWITHFILTER_DESC"));
   listDescriptions.put(action.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO"), action.langBase.getString("PASTEWITHSTYLEDEFS_DESC"));

   layoutPanels();

   pack();
   }

  protected JRootPane createRootPane()
   {
   JRootPane rootPane = new JRootPane();
   // Escape anywhere in the dialog runs the "dispose" action, closing it without confirming.
   // JDialog creates its root pane during its own construction, so this binding is in place before
   // the constructor body runs.
   rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
   rootPane.getActionMap().put("dispose", new AbstractAction()
           {
           public void actionPerformed(ActionEvent e)
            {
            dispose();
            }
           });
   return rootPane;
   }

  //adds the list panel and the button panel to the content pane
  private void layoutPanels()
   {
   getContentPane().add(createListPanel(), BorderLayout.CENTER);
   getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
   }

  //returns panel for list selection
  private JPanel createListPanel()
   {
   pasteAction.tablePanel = new JPanel();

   // The list order fixes the indexes stored under "pastespecialdlg": 0 is plain text, 1 is with
   // filter, 2 is normal paste and 3 is with style definitions.
   Object[] types = {pasteAction.langBase.getString("PASTEPLAINTEXT_LISTINFO"), pasteAction.langBase.getString("PASTEWITHFILTER_LISTINFO"),
                     pasteAction.langBase.getString("PASTE_LISTINFO"), pasteAction.langBase.getString("PASTEWITHSTYLEDEFS_LISTINFO")};
   pasteAction.typeList = new JList(types);
   pasteAction.typeList.addListSelectionListener(new ListSelectionListener()
           {
           public void valueChanged(ListSelectionEvent lse)
            {
            // Skips intermediate events during a mouse drag and events from a cleared selection,
            // so showDescription always receives a real entry text.
            if (!lse.getValueIsAdjusting() && pasteAction.typeList.getSelectedIndex() != -1)
             {
             showDescription((pasteAction.typeList.getSelectedValue()).toString());
             }
            }

           });
   pasteAction.typeList.addMouseListener(new MouseAdapter()
           {
           public void mouseClicked(MouseEvent e)
            {
            // A double click confirms the current selection just like OK.
            if (e.getClickCount() == 2)
             {
             confirmSelection();
             }
            }
           });

   // The label is created before any entry is selected further down, because selecting fires the
   // listener that writes into it.
   pasteAction.resultLabel = new JLabel();
   Border emptyBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4);
   CompoundBorder newBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(pasteAction.langBase.getString("PASTESPECIALRESULT")), emptyBorder);
   pasteAction.resultLabel.setBorder(newBorder);
   pasteAction.resultLabel.setVerticalAlignment(SwingConstants.TOP);

   //find the longest text
   FontMetrics fmt = pasteAction.resultLabel.getFontMetrics(pasteAction.resultLabel.getFont());
   int i = 0;
   String longestText = "";
   // Measures each description in pixels with the label's font and keeps the widest. i ends as
   // that width, or 0 when every description is empty.
   for (Iterator it = listDescriptions.entrySet().iterator(); it.hasNext();)
    {
    Map.Entry entry = (Map.Entry)it.next();
    String text = (String)entry.getValue();
    if (i < SwingUtilities.computeStringWidth(fmt, text))
     {
     i = SwingUtilities.computeStringWidth(fmt, text);
     longestText = text;
     }
    }
   // Placeholder text only; the selection made further down replaces it through showDescription.
   pasteAction.resultLabel.setText(longestText);

   // The width is the list's preferred width plus 20, but at least 300: a 200-pixel list gives
   // 300, and a 320-pixel list gives 340.
   int prefWidth = Math.max((int)pasteAction.typeList.getPreferredSize().getWidth() + 20, 300);
   // The layout box is as wide as the label and one fifth of the widest text's width tall, so a
   // 1000-pixel description with a 300 width gives a 300 by 200 box.
   Rectangle paintTextR = new Rectangle(prefWidth, i / 5);
   Rectangle textR = new Rectangle();
   // With vertical CENTER alignment, textR.y lands about halfway down the box minus half a text
   // line, so the height set below grows with the widest description. showDescription later sets
   // HTML text, which wraps inside this fixed width.
   SwingUtilities.layoutCompoundLabel(pasteAction.resultLabel, pasteAction.resultLabel.getFontMetrics(
     pasteAction.resultLabel.getFont()), longestText, null,
     SwingConstants.CENTER, SwingConstants.CENTER,
     SwingConstants.TOP, SwingConstants.LEFT,
     paintTextR, new Rectangle(), textR, 0);
   pasteAction.resultLabel.setPreferredSize(new Dimension(prefWidth, textR.y + 20));

   pasteAction.actionsLabel = new JLabel(pasteAction.langBase.getString("PASTESPECIALACTIONS"));

   GridBagLayout gbLayout = new GridBagLayout();
   GridBagConstraints gbConstraints = new GridBagConstraints();

   pasteAction.tablePanel.setLayout(gbLayout);

   gbConstraints.fill = GridBagConstraints.HORIZONTAL;

   // description for selection list
   gbConstraints.insets = new Insets(4, 6, 4, 6);
   // Every cell uses the default column and fills horizontally. The rows are gridy 0 for this
   // label, 1 for the list and 2 for the description.
   gbLayout.setConstraints(pasteAction.actionsLabel, gbConstraints);
   pasteAction.tablePanel.add(pasteAction.actionsLabel);

   // selection list
   gbConstraints.gridy = 1;
   JScrollPane scrollPane = new JScrollPane(pasteAction.typeList);
   scrollPane.setPreferredSize(new Dimension(250, 75));
   gbLayout.setConstraints(scrollPane, gbConstraints);
   pasteAction.tablePanel.add(scrollPane);

   int lastInsert = 0; //default is paste as text
   // A remembered index from the property store wins. Otherwise the entry whose key is the
   // document base name plus "_LISTINFO" is tried, with index 0 as the fallback.
   if (pasteAction.application.getStoreProperties() != null && pasteAction.application.getStoreProperties().getProperty("pastespecialdlg") != null)
    {
    // The stored value is the index written by confirmSelection, so it refers to the list order
    // above.
    lastInsert = Integer.parseInt(pasteAction.application.getStoreProperties().getProperty("pastespecialdlg"));
    pasteAction.typeList.setSelectedIndex(lastInsert);
    }
   else
    {
    if (pasteAction.application.getDocumentBase() != null && pasteAction.application.getDocumentBase().length() != 0)
     {
     // This looks up getDocumentBase() plus "_LISTINFO", so "PASTE" gives the key
     // "PASTE_LISTINFO". If the resulting text matches no entry, the default index is selected.
     pasteAction.typeList.setSelectedValue(pasteAction.langBase.getString(pasteAction.application.getDocumentBase() + "_LISTINFO"), true);
     if (pasteAction.typeList.getSelectedIndex() == -1)
      {
      pasteAction.typeList.setSelectedIndex(lastInsert);
      }
     }
    else
     {
     pasteAction.typeList.setSelectedIndex(lastInsert);
     }
    }

   // description for selected item from selection list
   gbConstraints.gridy = 2;
   gbLayout.setConstraints(pasteAction.resultLabel, gbConstraints);
   pasteAction.tablePanel.add(pasteAction.resultLabel);

   return pasteAction.tablePanel;
   }

  //returns panel containing buttons (ok,cancel)
  private JPanel createButtonPanel()
   {
   JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));

   JButton button;
   button = new JButton(pasteAction.langBase.getString("BTN_OK"));
   button.addActionListener(new ActionListener()
           {
           public void actionPerformed(ActionEvent ae)
            {
            confirmSelection();
            }
           });
   // Makes Enter in the dialog press OK when the focused component does not use the key itself.
   getRootPane().setDefaultButton(button);
   panel.add(button);

   JButton cancelButton = new JButton(pasteAction.langBase.getString("BTN_CANCEL"));
   cancelButton.addActionListener(new ActionListener()
           {
           public void actionPerformed(ActionEvent ae)
            {
            dispose();
            }
           });
   panel.add(cancelButton);

   // pressing "enter" on a focused button closes the dialog
   button.addKeyListener(new KeyAdapter()
           {
           public void keyPressed(KeyEvent ke)
            {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER)
             {
             // The press is consumed after confirming so it is not processed further by other
             // handlers.
             ke.consume();
             confirmSelection();
             }
            }
           });

   cancelButton.addKeyListener(new KeyAdapter()
           {
           public void keyPressed(KeyEvent ke)
            {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER)
             {
             // Enter on a focused Cancel button closes the dialog without confirming.
             dispose();
             }
            }
           });

   return panel;
   }

  // update the display
  final void showDescription(String actionkey)
   {
   // The "<html>" prefix makes the label render the description as HTML. This lets long text wrap
   // within the label's preferred width instead of being cut to one line.
   this.pasteAction.resultLabel.setText("<html>" + listDescriptions.get(actionkey).toString());
   }


  private void applyAction()
   {
   // Converts the selected display text back to its action id, for example the PASTE_LISTINFO text
   // to "PASTE" or "DRAGNDROP", and leaves it in the bean for the caller of showDialog.
   String actionId = (listActionIds.get(pasteAction.typeList.getSelectedValue().toString())).toString();
   this.pasteAction.setAttribute("pasteactionid", actionId);
   }

  // stores the chosen action, closes the dialog and remembers the selected entry
  final void confirmSelection()
   {
   // The result is stored and confirmed is set before dispose, because dispose ends the modal wait
   // in showDialog, which then reads confirmed.
   applyAction();
   confirmed = true;
   dispose();
   // Saving the selected index is best effort. Any exception, for example from a missing property
   // store, is swallowed, and the paste choice still counts as confirmed.
   try
    {
    pasteAction.application.getStoreProperties().setProperty("pastespecialdlg", Integer.toString(pasteAction.typeList.getSelectedIndex()));
    pasteAction.application.saveProperties();
    }
   catch(Exception e)
    {
    }
   }

  }

 }
