package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.BeanEventListener;
import com.dallator.eop.bean.EditorEvent;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.japplet.config.ActionsHandler;
import com.dallator.eop.japplet.config.ToolbarEntry;
import com.dallator.eop.japplet.constants.EditorController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The tool bar of the applet. The toolbar section of the UI configuration is read by the item
 * source (an ActionsHandler), which hands its entries back through loadItems; each entry becomes a
 * button, a button group (a button that lists its sub buttons), a choice combo or a separator.
 * Buttons and combos send their action to the applet's controller; the listener classes beside
 * this one (ToolButtonActionListener, MenuItemActionListener, ComboPopupListener and the others)
 * are their listeners.
 */
public class EditorToolBar implements BeanEventListener {

  /**
   * Action ids whose buttons show a selected state, the same as the check items of the menu bar.
   */
  static final String TOGGLE_IDS = " BOLD ITALIC UNDERLINE STRIKETHROUGH SUBSCRIPT SUPERSCRIPT AUTOSPELLCHECK"
      + " STANDALONE INSERTSPAN SHOWNALLCHAR ALIGNCENTER ALIGNJUSTIFY ALIGNLEFT ALIGNRIGHT CIRCLEUNORDEREDLIST"
      + " DISCUNORDEREDLIST LOWERALPHAORDEREDLIST NUMERICORDEREDLIST ORDEREDLIST SQUAREUNORDEREDLIST UNORDEREDLIST"
      + " UPPERALPHAORDEREDLIST LOWERROMANORDEREDLIST UPPERROMANORDEREDLIST SHOWWYSIWYGVIEW SHOWSOURCEVIEW"
      + " SOURCELINESWRAP SOURCESYNTAXHIGHLIGHT SHOWTABLEGRID DIFF ";

  /**
   * Action ids of the uiconfig's choice elements: the parser marks only a custom choice as a choice.
   */
  static final String CHOICE_IDS = " FONTSIZE FONTTYPE PARAGRAPHSTYLE STYLESHEET ADVANCEDSTYLESHEET ";

  JToolBar toolBar;

  EditorController actionController;

  /**
   * Finishes the controller's event popup once a combo action has been handled.
   */
  EditorController popupHelper;

  EditorBean2 editor;

  LangBase resources;

  String uiConfig;

  ActionsHandler itemSource;

  /**
   * Sub button entries of each button group, by the group's action id.
   */
  Hashtable actionVectors = new Hashtable();

  /**
   * Items (tables of actionid and localeid) of each custom choice, by the choice's locale id.
   */
  Hashtable labelVectors = new Hashtable();

  /**
   * When set, button and menu actions are posted to the event queue instead of being run at once.
   */
  boolean deferEvents = false;

  boolean forceCollapse = false;

  boolean customBorders = false;

  /**
   * Cleared by the controller once a colour has been picked through a colour button.
   */
  public boolean applyColor = true;

  /**
   * Every button and combo, whose state handleEvent refreshes by its action id.
   */
  ArrayList items = new ArrayList();

  public EditorToolBar(EditorController controller, String uiConfig, LangBase resources, EditorBean2 editor) {
    this.actionController = controller;
    this.popupHelper = controller;
    this.uiConfig = uiConfig;
    this.resources = resources;
    this.editor = editor;
    toolBar = new JToolBar();
    itemSource = new ActionsHandler(this, editor);
  }

  public MenuXmlHandler getItemSource() {
    return itemSource;
  }

  public JToolBar getToolBar() {
    return toolBar;
  }

  public void setForceCollapse(boolean forceCollapse) {
    this.forceCollapse = forceCollapse;
  }

  public void setCustomBorders(boolean customBorders) {
    this.customBorders = customBorders;
  }

  public void putActionVector(String groupId, Vector entries) {
    actionVectors.put(groupId, entries);
  }

  public Vector getActionVector(String groupId) {
    return (Vector) actionVectors.get(groupId);
  }

  public void putLabelVector(String choiceId, Vector choiceItems) {
    labelVectors.put(choiceId, choiceItems);
  }

  /**
   * Builds one component per entry the item source collected, in document order.
   */
  public void loadItems() {
    Vector entries = itemSource.getItems();
    for (int i = 0; i < entries.size(); i++) {
      ToolbarEntry entry = (ToolbarEntry) entries.elementAt(i);
      if (entry.getType() == ToolbarEntry.TYPE_SEPARATOR) {
        toolBar.addSeparator();
      } else if (entry.getType() == ToolbarEntry.TYPE_ENDROW) {
        // one row only: the end of a row is not marked
      } else if (entry.getType() == ToolbarEntry.TYPE_CHOICE || CHOICE_IDS.indexOf(" " + entry.getActionId() + " ") != -1) {
        addCombo(entry);
      } else {
        addButton(entry);
      }
    }
  }

  void addButton(ToolbarEntry entry) {
    String actionId = entry.getActionId();
    Action action = editor.getAction(actionId);
    AbstractButton button;
    // The table picker opens below its toggle button (TablePicker takes the event's JToggleButton).
    if (TOGGLE_IDS.indexOf(" " + actionId + " ") != -1 || actionId.equals("INSERTTABLEWIZARD")) {
      button = new ToolToggleButton(actionId, entry.getLocaleId());
      button.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          actionController.handleActionEvent(e);
        }
      });
    } else if (actionId.equals("COLOR") || actionId.equals("HIGHLIGHTTEXT")) {
      button = new ColorButton(this, actionId, entry.isGroup(), entry.getLocaleId());
    } else {
      button = new ToolButton(this, actionId, entry.isGroup(), entry.getLocaleId());
    }
    if (action != null && action.getValue(Action.SMALL_ICON) != null) {
      button.setIcon((Icon) action.getValue(Action.SMALL_ICON));
    } else {
      button.setText(localize(entry.getLocaleId()));
    }
    button.setToolTipText(localize(entry.getLocaleId()));
    button.setFocusable(false);
    button.setBorderPainted(customBorders);
    toolBar.add(button);
    items.add(button);
  }

  void addCombo(ToolbarEntry entry) {
    String actionId = entry.getActionId();
    DropdownCombo combo = new DropdownCombo(this, actionId, entry.getLocaleId());
    if (actionId.equals("FONTSIZE")) {
      combo.addItem(localize("NFZ"));
      Vector sizes = actionController.getParagraphStyles();
      for (int i = 0; i < sizes.size(); i++) {
        combo.addItem(sizes.elementAt(i));
      }
    } else if (actionId.equals("FONTTYPE")) {
      combo.addItem(localize("DF"));
      FontRegistry registry = actionController.getEditorSettings();
      if (!registry.isEmpty()) {
        for (Enumeration e = registry.getRegisteredNames(); e.hasMoreElements();) {
          combo.addItem(e.nextElement());
        }
      } else {
        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < fonts.length; i++) {
          combo.addItem(fonts[i]);
        }
      }
    } else if (actionId.equals("PARAGRAPHSTYLE")) {
      combo.styleKind = actionId;
      Vector styles = actionController.getTableList(false);
      for (int i = 0; i < styles.size(); i++) {
        combo.addItem(styles.elementAt(i));
      }
    } else if (actionId.equals("STYLESHEET") || actionId.equals("ADVANCEDSTYLESHEET")) {
      combo.styleKind = actionId;
      combo.addItem(localize(actionId.equals("STYLESHEET") ? "NFZ" : "NFZA"));
    } else if (labelVectors.get(entry.getLocaleId()) != null) {
      // a custom choice: each item keeps its action and locale id and shows its label
      Vector choiceItems = (Vector) labelVectors.get(entry.getLocaleId());
      for (int i = 0; i < choiceItems.size(); i++) {
        Hashtable item = (Hashtable) choiceItems.elementAt(i);
        LabelledChoiceItem labelled = new LabelledChoiceItem(this, localize((String) item.get("localeid")));
        labelled.putAll(item);
        combo.addItem(labelled);
      }
    }
    if (entry.getWidth() > 0) {
      Dimension size = new Dimension(entry.getWidth(), combo.getPreferredSize().height);
      combo.setPreferredSize(size);
      combo.setMaximumSize(size);
    }
    if (entry.getFontSize() > 0) {
      combo.setFont(combo.getFont().deriveFont(Font.PLAIN, entry.getFontSize()));
    }
    combo.setToolTipText(localize(entry.getLocaleId()));
    toolBar.add(combo);
    items.add(combo);
  }

  /**
   * Looks a key up in the language file; a key that is not there is returned as it is.
   */
  String localize(String key) {
    if (resources != null && resources.contains(key)) {
      return resources.getString(key);
    }
    return key;
  }

  /**
   * Updates the enabled and selected state of every button and the selection of the font combos
   * after an editor event.
   */
  public void handleEvent(EditorEvent event) {
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      String actionId = ((ActionDescriptor) item).getDisplayName();
      if (item instanceof AbstractButton) {
        ((AbstractButton) item).setEnabled(actionController.getActionHandler().isActionEnabled(actionId));
        if (item instanceof ToolToggleButton) {
          ((AbstractButton) item).setSelected(actionController.getActionHandler().isActionChecked(actionId));
        }
      } else if (actionId.equals("FONTSIZE") || actionId.equals("FONTTYPE")) {
        String current = actionController.getActionHandler().getAttributeValue(actionId);
        if (current == null || current.equals("0")) {
          current = localize(actionId.equals("FONTSIZE") ? "NFZ" : "DF");
        }
        ((JComboBox) item).setSelectedItem(current);
      } else if (actionId.equals("STYLESHEET")) {
        // the style sheet's classes that fit the caret, as the menu bar's STYLESHEET menu lists them
        JComboBox combo = (JComboBox) item;
        Vector styles = actionController.getObjectList(false);
        String current = actionController.getDocumentUrl();
        combo.removeAllItems();
        combo.addItem(localize("NFZ"));
        for (int s = 0; styles != null && s < styles.size(); s++) {
          combo.addItem(styles.elementAt(s));
        }
        if (current != null && (styles == null || !styles.contains(current))) {
          combo.addItem(current);
        }
        combo.setSelectedItem(current == null ? localize("NFZ") : current);
      }
    }
  }

  /**
   * Lays the tool bar out again, e.g. after the language or the look and feel changed.
   */
  public void refresh() {
    toolBar.revalidate();
    toolBar.repaint();
  }

  public void dispose() {
    toolBar.removeAll();
    items.clear();
    if (itemSource != null) {
      itemSource.release();
    }
    itemSource = null;
    actionController = null;
    popupHelper = null;
    editor = null;
  }

  /**
   * A tool bar button; its action id goes to the controller, or for a button group the list of
   * its sub buttons is shown.
   */
  public static class ToolButton extends JButton implements ActionDescriptor {

    EditorToolBar toolbar;

    String command;

    boolean listAction;

    String toolTipKey;

    ToolButton(EditorToolBar toolbar, String command, boolean listAction, String toolTipKey) {
      this.toolbar = toolbar;
      this.command = command;
      this.listAction = listAction;
      this.toolTipKey = toolTipKey;
      addActionListener(new ToolButtonActionListener(this, toolbar));
      addKeyListener(new ToolButtonKeyListener(this, toolbar));
    }

    public String getDisplayName() {
      return command;
    }

    public boolean isEnabled2() {
      return isEnabled();
    }

    public String getToolTipKey() {
      return toolTipKey;
    }

    /**
     * The component under which a popup of this button is shown.
     */
    public Object getHoverHandler() {
      return this;
    }
  }

  /**
   * A button for a colour action; it shows the colour last picked under its icon.
   */
  public static class ColorButton extends ToolButton {

    Color fillColor = null;

    ColorButton(EditorToolBar toolbar, String command, boolean listAction, String toolTipKey) {
      super(toolbar, command, listAction, toolTipKey);
    }

    public void setFillColor(Color color) {
      fillColor = color;
      repaint();
    }

    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (fillColor != null) {
        g.setColor(fillColor);
        g.fillRect(4, getHeight() - 6, getWidth() - 8, 3);
      }
    }
  }

  /**
   * A menu item of the tool bar; its action id goes to the controller (MenuItemActionListener), Enter sends it
   * at once (MenuItemKeyListener).
   */
  public static class MenuItem extends JMenuItem implements ActionDescriptor {

    EditorToolBar toolbar;

    String command;

    MenuItem(EditorToolBar toolbar, String command, String text) {
      super(text);
      this.toolbar = toolbar;
      this.command = command;
      addActionListener(new MenuItemActionListener(this, toolbar));
      addKeyListener(new MenuItemKeyListener(this, toolbar));
    }

    public String getDisplayName() {
      return command;
    }

    public boolean isEnabled2() {
      return isEnabled();
    }
  }

  /**
   * A text field of the tool bar; Enter (TextItemKeyListener) sends its action id to the controller with
   * the text as the event's command.
   */
  public static class TextItem extends JTextField implements ActionDescriptor {

    EditorToolBar toolbar;

    String command;

    TextItem(EditorToolBar toolbar, String command) {
      this.toolbar = toolbar;
      this.command = command;
      addKeyListener(new TextItemKeyListener(this));
    }

    void enterText(TextItem item) {
      toolbar.actionController.handleActionEvent(new java.awt.event.ActionEvent(item,
          java.awt.event.ActionEvent.ACTION_PERFORMED, item.getText()));
    }

    public String getDisplayName() {
      return command;
    }

    public boolean isEnabled2() {
      return isEnabled();
    }
  }

  /**
   * A button that shows whether its action is on.
   */
  public static class ToolToggleButton extends JToggleButton implements ActionDescriptor {

    String command;

    String toolTipKey;

    ToolToggleButton(String command, String toolTipKey) {
      this.command = command;
      this.toolTipKey = toolTipKey;
    }

    public String getDisplayName() {
      return command;
    }

    public boolean isEnabled2() {
      return isEnabled();
    }

    public String getToolTipKey() {
      return toolTipKey;
    }
  }

  /**
   * A combo of the tool bar.
   */
  public static class ToolComboBox extends JComboBox implements ActionDescriptor {

    String command;

    String toolTipKey;

    ToolComboBox(String command, String toolTipKey) {
      this.command = command;
      this.toolTipKey = toolTipKey;
    }

    public String getDisplayName() {
      return command;
    }

    public boolean isEnabled2() {
      return isEnabled();
    }

    public String getToolTipKey() {
      return toolTipKey;
    }
  }

  /**
   * A choice combo; the item picked in its popup is sent to the controller when the popup closes.
   */
  public static class DropdownCombo extends ToolComboBox {

    EditorToolBar toolbar;

    boolean canceled = false;

    /**
     * The action id of a style combo, whose popup is laid out as a grid; null for other combos.
     */
    String styleKind = null;

    DropdownCombo(EditorToolBar toolbar, String command, String toolTipKey) {
      super(command, toolTipKey);
      this.toolbar = toolbar;
      addPopupMenuListener(new ComboPopupListener(this, toolbar));
      addComponentListener(new ComboResizeListener(this));
    }
  }
}
