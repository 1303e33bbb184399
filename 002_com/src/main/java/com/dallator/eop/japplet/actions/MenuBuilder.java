/*
 * Builds a Swing menu bar from SAX element callbacks and keeps its items in step with editor
 * state. The callbacks must arrive in document order. A menubar element creates the bar and its
 * logo menu. Each menu element pushes a submenu onto a stack whose top is the current menu.
 * Menuitem and separator elements add to that current menu. Five special action ids become
 * submenus filled from the controller and are recorded so that stateChanged can re-select or
 * rebuild them. stateChanged then refreshes the enabled and selected state of every recorded
 * button through the controller's action handler.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.StateChangedEvent;
import com.dallator.eop.bean.StateListener;
import com.dallator.eop.japplet.ui.AppletActionController;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

public class MenuBuilder implements ElementHandler, StateListener {

  /**
   * Set when the menubar element starts. It must exist before any top-level menu element, because
   * addMenu adds to this bar when no menu is open.
   */
  JMenuBar menuBar;
  EditorBean editor;
  AppletActionController controller;
  /**
   * Top of menuStack, or null when no menu is open. Menuitem and separator elements add here, so
   * they must appear inside a menu element.
   */
  JMenu currentMenu;
  Stack menuStack;
  /**
   * Holds only the special submenus whose entries stateChanged re-selects or rebuilds.
   */
  ArrayList menus;
  /**
   * Every component whose state stateChanged refreshes. Each must implement CommandSource, or
   * updateButton throws.
   */
  ArrayList buttons;
  boolean isMac = false;


  public MenuBuilder(EditorBean editor, AppletActionController controller) {
    this.editor = editor;
    this.controller = controller;
    menuStack = new Stack();
    menus = new ArrayList();
    buttons = new ArrayList();
    // Substring test on the lower-cased OS name; for example "Mac OS X" becomes "mac os x", which
    // matches. When true, mnemonics are not set on any item.
    isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
  }

  /**
   * Dispatches on qName only; uri and localName are ignored. Unknown element names change nothing.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (qName.equals("menubar")) {
      menuBar = new ThemedMenuBar(this);
      Action action = editor.getAction("INFO");
      JMenu m = new LogoMenu(this);
      menuBar.add(m);
      // The INFO item is the only entry in the logo menu, which is the first menu on the bar.
      m.add(new ActionMenuItem(this, "INFO", localize("INFO"), action));
    } else if (qName.equals("menu")) {
      // addMenu makes the new menu current, so the popup background below applies to that menu.
      addMenu(attributes);
      if (editor.isColorChanged()) {
        currentMenu.getPopupMenu().setBackground(editor.getBackgroundColor());
        currentMenu.getPopupMenu().setOpaque(true);
      }
    } else if (qName.equals("menuitem")) {
      String actionId = attributes.getValue("actionid");
      Action action = editor.getAction(actionId);
      // These ids produce a submenu instead of a single item. Its entries come from the controller
      // rather than from child elements.
      if (actionId.equals("FONTSIZE") || actionId.equals("FONTTYPE") || actionId.equals("PARAGRAPHSTYLE") || actionId.equals("STYLESHEET") || actionId.equals("ADVANCEDSTYLESHEET")) {
        addMenu(attributes);
        menus.add(currentMenu);
        // Recorded in menus for re-selection and in buttons for enabled state. OverflowMenu
        // implements CommandSource, so updateButton accepts it.
        buttons.add(currentMenu);

        if (actionId.equals("FONTSIZE")) {
          Vector strings = controller.getFontList();
          for (int i = 0; i < strings.size(); i++) {
            // A null action means these entries get no accelerator or icon. Their text is the raw
            // string, which stateChanged later compares against the current size.
            ActionCheckBoxItem item = new ActionCheckBoxItem(this, "FONTSIZE", (String) strings.elementAt(i), null);
            currentMenu.add(item);
          }
        } else if (actionId.equals("FONTTYPE")) {
          // This first entry, labelled with the localized DF key, is what stateChanged selects
          // when the handler reports no font family.
          ActionCheckBoxItem normalItem = new ActionCheckBoxItem(this, "FONTTYPE", localize("DF"), null);
          currentMenu.add(normalItem);

          //1. font list defined?
          Enumeration fonts = controller.getEditorSettings().getFontNames();
          if (fonts != null) {
            while (fonts.hasMoreElements()) {
              ActionCheckBoxItem item = new ActionCheckBoxItem(this, "FONTTYPE", (String) fonts.nextElement(), null);
              currentMenu.add(item);
            }
          } else {
            // Ten rows with the column count derived from the item count; for example, 45 families
            // give five columns. Items beyond maxItems - 1 still move into this menu's MORE
            // submenu.
            currentMenu.getPopupMenu().setLayout(new GridLayout(10, 1));
            //2. use default
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] families = environment.getAvailableFontFamilyNames();
            for (int i = 0; i < families.length; i++) {
              ActionCheckBoxItem item = new ActionCheckBoxItem(this, "FONTTYPE", families[i], null);
              currentMenu.add(item);
            }
          }
        } else if (actionId.equals("PARAGRAPHSTYLE")) {
          // If getRecentFiles returns nothing, a single PSD entry is added, so this submenu is
          // never left empty.
          Vector strings = controller.getRecentFiles(false);
          for (int i = 0; i < strings.size(); i++) {
            ActionCheckBoxItem item = new ActionCheckBoxItem(this, "PARAGRAPHSTYLE", (String) strings.elementAt(i), null);
            currentMenu.add(item);
          }
          if (currentMenu.getItemCount() == 0) {
            ActionCheckBoxItem item = new ActionCheckBoxItem(this, "PARAGRAPHSTYLE", localize("PSD"), null);
            currentMenu.add(item);
          }
        } else if (actionId.equals("STYLESHEET")) {
          // STYLESHEET starts with one NFZ entry and ADVANCEDSTYLESHEET starts empty; stateChanged
          // rebuilds both.
          ActionCheckBoxItem item = new ActionCheckBoxItem(this, "STYLESHEET", localize("NFZ"), null);
          currentMenu.add(item);
        }

        // endElement ignores menuitem closings, so the submenu pushed by addMenu is popped here at
        // once, making its parent current again.
        if (menuStack.size() != 0) {
          menuStack.pop();
        }
        currentMenu = (menuStack.size() != 0) ? (JMenu) menuStack.peek() : null;
        return;
      }

      // Ids in this list become checkbox items, whose selection updateButton also refreshes. Any
      // other id, except the one skipped below, becomes a plain item.
      if (actionId.equals("BOLD") || actionId.equals("ITALIC") || actionId.equals("UNDERLINE") || actionId.equals("STRIKETHROUGH") || actionId.equals("SUBSCRIPT") || actionId.equals("SUPERSCRIPT") || actionId.equals("AUTOSPELLCHECK") || actionId.equals("STANDALONE") || actionId.equals("INSERTSPAN") || actionId.equals("SHOWNALLCHAR") || actionId.equals("ALIGNCENTER") || actionId.equals("ALIGNJUSTIFY") || actionId.equals("ALIGNLEFT") || actionId.equals("ALIGNRIGHT") || actionId.equals("CIRCLEUNORDEREDLIST") || actionId.equals("DISCUNORDEREDLIST") || actionId.equals("LOWERALPHAORDEREDLIST") || actionId.equals("NUMERICORDEREDLIST") || actionId.equals("ORDEREDLIST") || actionId.equals("SQUAREUNORDEREDLIST") || actionId.equals("UNORDEREDLIST") || actionId.equals("UPPERALPHAORDEREDLIST") || actionId.equals("LOWERROMANORDEREDLIST") || actionId.equals("UPPERROMANORDEREDLIST") || actionId.equals("SHOWWYSIWYGVIEW") || actionId.equals("SHOWSOURCEVIEW") || actionId.equals("SOURCELINESWRAP") || actionId.equals("SOURCESYNTAXHIGHLIGHT") || actionId.equals("SHOWTABLEGRID") || actionId.equals("DIFF")) {
        // The label key is the localeid attribute when present, otherwise the action id. For
        // example, actionid BOLD with no localeid looks up "BOLD" in the resources.
        ActionCheckBoxItem item = new ActionCheckBoxItem(this, actionId, localize(localizedKey(attributes, actionId)), action);
        item.setLabelKey(localizedKey(attributes, actionId));
        currentMenu.add(item);
        buttons.add(item);
      } else if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
        // skip autospellchecksuggesion
      } else {
        ActionMenuItem item = new ActionMenuItem(this, actionId, localize(localizedKey(attributes, actionId)), action);
        item.setLabelKey(localizedKey(attributes, actionId));
        currentMenu.add(item);
        buttons.add(item);
      }
    } else if (qName.equals("separator")) {
      // Separators are not recorded, so stateChanged never touches them.
      currentMenu.add(new ThemedSeparator(this));
    }
  }

  /**
   * Only menu closings matter. The pop restores the parent menu as current, or null once the top
   * level is reached.
   */
  public void endElement(String uri, String localName, String qName) {
    if (qName.equals("menu")) {
      if (menuStack.size() != 0) {
        menuStack.pop();
      }
      currentMenu = (menuStack.size() != 0) ? (JMenu) menuStack.peek() : null;
    }
  }

  public JMenuBar getMenuBar() {
    return menuBar;
  }

  /**
   * The new menu goes into the open menu if there is one, otherwise onto the bar. It is then
   * pushed, and that push pairs with the pop in endElement or in the special-id branch.
   */
  void addMenu(Attributes attributes) {
    JMenu eomenu = new OverflowMenu(this, attributes.getValue("actionid"), localize(localizedKey(attributes, attributes.getValue("actionid"))));
    ((OverflowMenu) eomenu).setLabelKey(localizedKey(attributes, attributes.getValue("actionid")));
    if (currentMenu != null) {
      currentMenu.add(eomenu);
    } else {
      menuBar.add(eomenu);
    }
    currentMenu = eomenu;
    menuStack.push(currentMenu);
  }

  /**
   * Returns the resource string for the key, or the key itself when the resources lack it.
   */
  public String localize(String key) {
    if (editor.getResources().contains(key)) {
      return editor.getResources().getString(key);
    }
    return key;
  }

  // returns the mnemonic character from a text string with mnemonic char '&'
  public static int findMnemonic(String text) {
    // Only the first '&' counts. For example, "&File" gives 'F' as an int, while "File&" gives -1
    // because the '&' has no following character.
    int mnemonic = -1;
    int index = text.indexOf('&');
    if (index != -1 && index != text.length() - 1) {
      mnemonic = text.charAt(index + 1);
    }
    return mnemonic;
  }

  /**
   * Null buttons and a null action id leave the button untouched. Checkbox items also get their
   * selection refreshed; plain items and menus get only their enabled state.
   */
  private void updateButton(AbstractButton button) {
    if (button == null) {
      return;
    }

    if (!(button instanceof CommandSource)) {
      throw new RuntimeException();
    }

    String actionId = ((CommandSource) button).getActionId();
    if (actionId == null) {
      return;
    }

    button.setEnabled(controller.getActionHandler().isActionEnabled(actionId));
    if (button instanceof ActionCheckBoxItem) {
      button.setSelected(controller.getActionHandler().isActionSelected(actionId));
    }
  }

  private String localizedKey(Attributes attributes, String key) {
    if (attributes.getValue("localeid") != null) {
      return attributes.getValue("localeid");
    }
    return key;
  }


  /**
   * Runs in two passes. First, each special submenu re-selects or rebuilds its entries. Then every
   * recorded button gets its enabled and selected state from the action handler.
   */
  public void stateChanged(StateChangedEvent e) {
    JMenuItem item;
    int count = menus.size();
    for (int i = 0; i < count; i++) {
      JMenu menu = (JMenu) menus.get(i);
      String actionId = ((CommandSource) menu).getActionId();
      if (actionId.equals("FONTSIZE")) {
        String fontSize = controller.getActionHandler().getActionValue("FONTSIZE");
        // A null or "0" size maps to the localized NFZ label before matching. Any other value must
        // equal an item's text exactly; for example, "12" selects the item "12".
        if (fontSize == null || (fontSize != null && fontSize.equals("0"))) {
          fontSize = localize("NFZ");
        }
        for (int j = 0; j < menu.getItemCount(); j++) {
          item = menu.getItem(j);
          if (fontSize.equals(item.getText())) {
            item.setSelected(true);
          } else {
            item.setSelected(false);
          }
        }
      } else if (actionId.equals("FONTTYPE")) {
        String fontFamily = controller.getActionHandler().getActionValue("FONTTYPE");
        for (int j = 0; j < menu.getItemCount(); j++) {
          item = menu.getItem(j);
          if (fontFamily != null) {
            item.setSelected(fontFamily.equals(item.getText()));
          } else {
            // With no family reported, only the DF entry is selected.
            item.setSelected(localize("DF").equals(item.getText()));
          }
        }
      } else if (actionId.equals("PARAGRAPHSTYLE")) {
        String paragraphStyle = controller.getActionHandler().getActionValue("PARAGRAPHSTYLE");
        // Raw style codes are turned into localized labels before they are compared with item
        // text. For example, "H2" becomes localize("PH2"); an unlisted value is compared as it is.
        if (paragraphStyle == null) {
          paragraphStyle = localize("STANDARD");
        } else if (paragraphStyle.equals("H1")) {
          paragraphStyle = localize("PH1");
        } else if (paragraphStyle.equals("H2")) {
          paragraphStyle = localize("PH2");
        } else if (paragraphStyle.equals("H3")) {
          paragraphStyle = localize("PH3");
        } else if (paragraphStyle.equals("H4")) {
          paragraphStyle = localize("PH4");
        } else if (paragraphStyle.equals("H5")) {
          paragraphStyle = localize("PH5");
        } else if (paragraphStyle.equals("H6")) {
          paragraphStyle = localize("PH6");
        } else if (paragraphStyle.equals("STANDARD")) {
          paragraphStyle = localize("PSD");
        } else if (paragraphStyle.equals("PRE")) {
          paragraphStyle = localize("PRE");
        } else if (paragraphStyle.equals("NONE")) {
          paragraphStyle = localize("NONE");
        } else if (paragraphStyle.equals("DIV")) {
          paragraphStyle = localize("DIV");
        }
        for (int j = 0; j < menu.getItemCount(); j++) {
          item = menu.getItem(j);
          if (paragraphStyle.equals(item.getText())) {
            item.setSelected(true);
          } else {
            item.setSelected(false);
          }
        }
      } else if (actionId.equals("STYLESHEET")) {
        // Rebuilt on every call. The NFZ entry comes first and is selected when the title is null.
        // A title missing from the list is inserted second and selected. For example, title "c"
        // with list [a, b] gives NFZ, c, a, b.
        menu.removeAll();
        Action action = editor.getAction("STYLESHEET");
        String curr = controller.getDocumentTitle();
        Vector schemas = controller.getEditorObjects(false);
        int size = schemas.size();
        boolean isnfz = false;

        String nofl = localize("NFZ");
        ActionCheckBoxItem fileMenuItem = new ActionCheckBoxItem(this, "STYLESHEET", nofl, action);
        fileMenuItem.setLabelKey(nofl);
        menu.add(fileMenuItem);
        if (curr == null) {
          fileMenuItem.setSelected(true);
        }
        // isnfz is set only for a non-null title found in the list. That is why the later
        // curr.equals call in the loop never sees a null.
        if ((curr != null) && schemas.contains(curr)) {
          isnfz = true;
        }
        if (isnfz == false && curr != null) {
          fileMenuItem = new ActionCheckBoxItem(this, "STYLESHEET", curr, action);
          menu.add(fileMenuItem);
          fileMenuItem.setSelected(true);
        }
        for (int j = 0; j < size; j++) {
          fileMenuItem = new ActionCheckBoxItem(this, "STYLESHEET", (String) schemas.elementAt(j), action);
          menu.add(fileMenuItem);
          if (isnfz && curr.equals((String) schemas.elementAt(j))) {
            fileMenuItem.setSelected(true);
          }
        }
      } else if (actionId.equals("ADVANCEDSTYLESHEET")) {
        menu.removeAll();
        Action action = editor.getAction("ADVANCEDSTYLESHEET");
        // getEditorContent must not return null, since equals is called on it directly. The same
        // code-to-label mapping as PARAGRAPHSTYLE is applied to it.
        String curr = controller.getEditorContent();
        if (curr.equals("H1")) {
          curr = localize("PH1");
        } else if (curr.equals("H2")) {
          curr = localize("PH2");
        } else if (curr.equals("H3")) {
          curr = localize("PH3");
        } else if (curr.equals("H4")) {
          curr = localize("PH4");
        } else if (curr.equals("H5")) {
          curr = localize("PH5");
        } else if (curr.equals("H6")) {
          curr = localize("PH6");
        } else if (curr.equals("STANDARD")) {
          curr = localize("PSD");
        } else if (curr.equals("PRE")) {
          curr = localize("PRE");
        } else if (curr.equals("NONE")) {
          curr = localize("NONE");
        } else if (curr.equals("DIV")) {
          curr = localize("DIV");
        }
        Vector schemas = controller.getEditorItems(true);
        ActionCheckBoxItem fileMenuItem = null;
        boolean isncl = false;
        int size = schemas.size();
        boolean flag = false;

        for (int j = 0; j < size; j++) {
          // Each element is an Object[] whose first entry gives the label. One NFZA entry, with no
          // action, is inserted just before the first label that contains a '.'. For example, [H1,
          // p.note] gives H1, NFZA, p.note.
          if ((!flag) && (((Object[]) schemas.elementAt(j))[0].toString()).indexOf('.') != -1) {
            String nofl = localize("NFZA");
            fileMenuItem = new ActionCheckBoxItem(this, "ADVANCEDSTYLESHEET", nofl, null);
            fileMenuItem.setLabelKey(nofl);
            menu.add(fileMenuItem);
            flag = true;
          }

          fileMenuItem = new ActionCheckBoxItem(this, "ADVANCEDSTYLESHEET", ((Object[]) schemas.elementAt(j))[0].toString(), action);
          menu.add(fileMenuItem);
          if (curr != null && curr.equals(((Object[]) schemas.elementAt(j))[0].toString())) {
            fileMenuItem.setSelected(true);
            isncl = true;
          }
        }

        // When no label matches curr, curr is appended to schemas and added as the selected final
        // entry.
        if (isncl == false) {
          schemas.add(curr);
          fileMenuItem = new ActionCheckBoxItem(this, "ADVANCEDSTYLESHEET", curr, action);
          menu.add(fileMenuItem);
          fileMenuItem.setSelected(true);
        }
      }
    }
    // buttons also holds the special submenus, so they get only their enabled state here.
    count = buttons.size();
    for (int i = 0; i < count; i++) {
      updateButton((AbstractButton) buttons.get(i));
    }
  }

  /**
   * Clears every reference. The builder cannot be used after this, because its fields are null.
   */
  public void dispose() {
    editor = null;
    controller = null;
    menuBar = null;
    buttons.clear();
    buttons = null;
    menus.clear();
    menus = null;
    menuStack.removeAllElements();
    menuStack = null;
  }


  /**
   * Plain menu item. It strips the mnemonic marker, applies theme colors, adds an accelerator and
   * icon only when an action is given, and sends clicks to controller.handleAction.
   */
  public static class ActionMenuItem extends JMenuItem implements CommandSource {
    String actionId;
    String labelKey = null;
    final MenuBuilder builder;

    ActionMenuItem(final MenuBuilder builder, String actionId, String text, Action action) {
      this.builder = builder;
      this.actionId = actionId;
      int mnemonic = findMnemonic(text);
      if (mnemonic != -1) {
        StringBuffer buffer = new StringBuffer(text);
        // Removes the same first '&' that findMnemonic looked at; for example, "&Open" becomes
        // "Open" with mnemonic 'O'.
        buffer.deleteCharAt(buffer.indexOf("&"));
        text = buffer.toString();
      }
      setText(text);
      if (mnemonic != -1 && !builder.isMac) {
        setMnemonic((char)mnemonic);
      }
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }
      if (action != null) {
        KeyStroke stroke = builder.editor.getActionManager().getKeyStroke(actionId);
        if (stroke != null) {
          setAccelerator(stroke);
        }
      }
      if (action != null) {
        Icon icon = (Icon)action.getValue("SmallIcon");
        if (icon != null) {
          setIcon(icon);
        }
      }
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          builder.controller.handleAction(event);
        }
      });
    }

    public String getActionId() {
      return actionId;
    }

    public boolean isToggle() {
      return false;
    }

    public String getLabelKey() {
      return labelKey;
    }

    public void setLabelKey(String key) {
      labelKey = key;
    }
  }

  /**
   * Checkbox counterpart of ActionMenuItem. Being a JCheckBoxMenuItem is what makes updateButton
   * refresh its selection.
   */
  public static class ActionCheckBoxItem extends JCheckBoxMenuItem implements CommandSource {
    String actionId;
    String labelKey = null;
    final MenuBuilder builder;

    ActionCheckBoxItem(final MenuBuilder builder, String actionId, String text, Action action) {
      this.builder = builder;
      this.actionId = actionId;
      int mnemonic = findMnemonic(text);
      if (mnemonic != -1) {
        StringBuffer buffer = new StringBuffer(text);
        buffer.deleteCharAt(buffer.indexOf("&"));
        text = buffer.toString();
      }
      setText(text);
      if (mnemonic != -1 && !builder.isMac) {
        setMnemonic((char)mnemonic);
      }
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }
      if (action != null) {
        KeyStroke stroke = builder.editor.getActionManager().getKeyStroke(actionId);
        if (stroke != null) {
          setAccelerator(stroke);
        }
      }
      if (action != null && action.getValue("SmallIcon") != null) {
        setIcon((Icon)action.getValue("SmallIcon"));
      }
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          builder.controller.handleAction(event);
        }
      });
    }

    public String getActionId() {
      return actionId;
    }

    public boolean isToggle() {
      return false;
    }

    public String getLabelKey() {
      return labelKey;
    }

    public void setLabelKey(String key) {
      labelKey = key;
    }
  }


  public static class ThemedMenuBar extends JMenuBar {
    private final MenuBuilder builder;

    ThemedMenuBar(MenuBuilder builder) {
      this.builder = builder;
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }
    }

    /**
     * The fill runs after the look and feel has painted the background, so the editor color covers
     * it. Children are painted after paintComponent, so the menus stay visible.
     */
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (builder.editor.isColorChanged()) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(builder.editor.getBackgroundColor());
        g.fillRect(0, 0, width, height);
      }
    }
  }

  /**
   * Icon-only menu built from an image resource held by the action manager. size is the icon width
   * plus 4 by the icon height.
   */
  public static class LogoMenu extends JMenu {
    Dimension size;
    Image image;

    LogoMenu(MenuBuilder builder) {
      this.builder = builder;
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }
      image = builder.editor.getActionManager().getImage("icons/dallator16x16.gif");
      setIcon(new ImageIcon(image));
      size = new Dimension(getIcon().getIconWidth() + 4, getIcon().getIconHeight());
    }

    private final MenuBuilder builder;
  }

  public static class OverflowMenu extends JMenu implements CommandSource {
    boolean expanded;
    OverflowMenu overflow;
    int maxItems;
    String actionId;
    String labelKey;
    private final MenuBuilder builder;

    /**
     * maxItems starts at 15 and is replaced by the screen height divided by one item's height,
     * minus 2, when that is positive. For example, 1040 / 20 - 2 gives 50.
     */
    OverflowMenu(MenuBuilder builder, String what, String text) {
      this.builder = builder;
      expanded = false;
      overflow = null;
      maxItems = 15;
      labelKey = null;
      actionId = what;

      int mnemonic = MenuBuilder.findMnemonic(text);
      if (mnemonic != -1) {
        StringBuffer s = new StringBuffer(text);
        s.deleteCharAt(s.indexOf("&"));
        text = s.toString();
      }
      setText(text);
      if (mnemonic != -1 && !builder.isMac) {
        setMnemonic((char)mnemonic);
      }
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }

      // Reporting that no preferred size is set makes getPreferredSize compute a height from the
      // look and feel for this throwaway item.
      JMenuItem menuItem = new JMenuItem("Temporary") {
        public boolean isPreferredSizeSet() {
          return false;
        }
      };

      int perItem = menuItem.getPreferredSize().height;

      if (perItem > 0) {
        int max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height / perItem - 2;
        maxItems = (max > 0) ? max : maxItems;
      }
    }

    public String getActionId() {
      return actionId;
    }

    public String getLabelKey() {
      return labelKey;
    }

    public void setLabelKey(String key) {
      labelKey = key;
    }


    public boolean isToggle() {
      return false;
    }

    /*
      * Add item if maximum item count on menu not reached,
      * otherwise add it to a nested "more" submenu.
      */
    public JMenuItem add(JMenuItem item) {
      // Once an overflow menu exists, every later item goes into it, and it cascades in the same
      // way. For example, with maxItems 15, fourteen items are added directly, and the fifteenth
      // creates MORE as the fifteenth entry and goes inside it.
      if (expanded) {
        return super.add(item);
      }
      if (overflow != null) {
        return overflow.add(item);
      }
      if (getItemCount() < maxItems - 1) {
        return super.add(item);
      }

      overflow = new OverflowMenu(builder, null, builder.localize("MORE"));
      super.add(overflow);
      // Re-packs the popup so it resizes for the newly added MORE entry.
      super.getPopupMenu().pack();
      return overflow.add(item);
    }

    /*
      * Remove all items form menu.
      */
    public void removeAll() {
      super.removeAll();
      // Dropping the overflow reference lets later adds fill this menu directly again. The old
      // nested menu is removed along with the other items.
      overflow = null;
    }

    /*
      * Display menu.
      */
    public void setPopupMenuVisible(boolean value) {
      if (expanded) {
        super.setPopupMenuVisible(value);
        return;
      }

      // A disabled menu never opens. The popup is shown only when the visibility actually changes
      // and the menu is on screen.
      if (!isEnabled()) {
        return;
      }

      if (value != isPopupMenuVisible()) {
        if (isPopupMenuVisible() == true) {}

        if ((value) && (isShowing())) {
          Point p = getPopupMenuOrigin();
          getPopupMenu().show(this, p.x, p.y);
        } else {
          getPopupMenu().setVisible(false);
        }
      }
    }

    /*
      * Get menu location for display.
      */
    protected Point getPopupMenuOrigin() {
      // Returns the popup's offset relative to this menu. A submenu opens to the side that has
      // room; a bar menu drops below, or opens above if there is no room below.
      int x = 0;
      int y = 0;
      JPopupMenu popup = getPopupMenu();

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension s = getSize();
      Dimension pmSize = popup.getPreferredSize();
      Point position = getLocationOnScreen();

      if (getParent() instanceof JPopupMenu) {
        if (getComponentOrientation().isLeftToRight()) {
          // For example, at x 900 with width 150, popup 200 and screen 1024, 900 + 150 + 200 is at
          // least 1024, so the popup opens to the left at -200.
          if (position.x + s.width + pmSize.width < screenSize.width) {
            x = s.width;
          } else {
            x = 0 - pmSize.width;
          }
        } else {
          if (position.x < pmSize.width) {
            x = s.width;
          } else {
            x = 0 - pmSize.width;
          }
        }
        if (position.y + pmSize.height < screenSize.height) {
          y = 0;
        } else {
          y = s.height - pmSize.height;
          // A y below -position.y would put the popup's top above the screen. It is reset so the
          // top sits 20 pixels below the screen top; for example, position.y 100 gives y = -80.
          if (y < 0 - position.y) {
            y = 0 - position.y + 20;
          }
        }
      } else {
        if (getComponentOrientation().isLeftToRight()) {
          if (position.x + pmSize.width < screenSize.width) {
            x = 0;
          } else {
            x = s.width - pmSize.width;
          }
        } else {
          if (position.x + s.width < pmSize.width) {
            x = 0;
          } else {
            x = s.width - pmSize.width;
          }
        }
        if (position.y + s.height + pmSize.height < screenSize.height) {
          y = s.height;
        } else {
          y = 0 - pmSize.height;
          if (y < 0 - position.y) {
            y = 0 - position.y + 20;
          }
        }
      }
      return new Point(x, y);
    }
  }

  public static class ThemedSeparator extends JPopupMenu.Separator {
    /*
      * Separator used to divide sections of popupmenus into logical groupings.
      */
    private final MenuBuilder builder;

    /**
     * Theme color is applied only when the editor reports that colors have changed.
     */
    ThemedSeparator(MenuBuilder builder) {
      this.builder = builder;
      if (builder.editor.isColorChanged()) {
        setBackground(builder.editor.getBackgroundColor());
        setOpaque(true);
      }
    }
  }
}
