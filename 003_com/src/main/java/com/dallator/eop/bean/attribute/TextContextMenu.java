package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.action.MenuBuilder.MenuNode;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.bean.ActionID;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu built from a menu definition tree.
 */
public class TextContextMenu
  extends JPopupMenu {

  ActionListener listener;

  EditorSettings context = null;

  boolean hasItems = false;

  /**
   * True once any item has been added during the current refresh.
   */
  boolean hasPendingItems = false;

  /**
   * True while the last entry added to the current menu is a separator.
   */
  boolean separatorAdded = false;

  MenuNode rootNode = null;

  JMenu currentMenu = null;

  /**
   * Keys allowed at the caret; rebuilt on every refresh and checked before any item is added.
   */
  Vector visibleKeys = null;

  int thesaurusBudget; // Number of overflow submenus still allowed in the current thesaurus submenu

  int maxThesaurusSuggestions = 30; // Maximum number of suggestions shown for one thesaurus entry

  /**
   * Creates the context menu.
   * @param aContext editor settings
   * @param aListener listener for the action commands of the menu items
   */
  public TextContextMenu(EditorSettings aContext, ActionListener aListener) {
    context = aContext;
    listener = aListener;
    hasItems = false;
    hasPendingItems = false;
  }

  /**
   * Builds up the menu.
   * @param menu reference to the menu that will be built
   */
  public void buildItems(MenuNode menu) {

    if (menu == null) {
      return;
    }

    if (!menu.isContextMenu()) {
      addSubMenu(menu.getLocaleText());
    }

    for (int i = 0; i < menu.size(); i++) {
      MenuNode mi = (MenuNode) menu.get(i);
      if (mi.isMenu()) {
        JMenu save = currentMenu;
        buildItems(mi);
        // A separator left as the last entry of the finished submenu is dropped.
        if (separatorAdded && currentMenu != null) {
          currentMenu.remove(currentMenu.getItemCount() - 1);
          separatorAdded = false;
        }

        // If there are no items in this menu, remove the menu.
        if (currentMenu.getItemCount() == 0) {
          if (save != null) {
            save.remove(currentMenu);
          } else {
            remove(currentMenu);
          }
        }
        currentMenu = save;
      } else {
        String actionId = mi.getActionId();
        String label = mi.getLocaleText();
        if (!mi.isContextMenu()) {
          if (actionId == null && label == null) {
            if (currentMenu != null) {
              // Separators never start a submenu and never follow another separator.
              if (currentMenu.getItemCount() > 0 && !separatorAdded) {
                currentMenu.addSeparator();
                separatorAdded = true;
              }
            } else if (hasItems && !separatorAdded && hasPendingItems) {
              addSeparator();
              separatorAdded = true;
            }
          } else if (actionId.equals("FONTSIZE") || actionId.equals("FONTTYPE") ||
              actionId.equals("PARAGRAPHSTYLE") || actionId.equals("STYLESHEET") ||
              actionId.equals("ADVANCEDSTYLESHEET") || actionId.equals("AUTOSPELLCHECKSUGGESTION") ||
              actionId.equals("THESAURUSSUGGESTION")) {

            // If a menu item is not available in visibleKeys, do not add it to the menu
            if (!visibleKeys.contains(actionId)) {
              continue;
            }

            // Spelling suggestions need auto spell check and a word at the caret position.
            if (actionId.equals("AUTOSPELLCHECKSUGGESTION") &&
                (!context.isAutoSpell() || context.getCore().getWordBounds(context.getDisplay().getOffset()) == null)) {
              continue;
            }

            OverflowMenu jmi = new OverflowMenu(label, null);

            if (currentMenu != null) {
              currentMenu.add(jmi);
            } else {
              add(jmi);
            }

            // The submenu is current while its entries are added and is restored afterwards.
            JMenu save = currentMenu;
            currentMenu = jmi;
            boolean enabled = false;
            enabled = context.getFilters().isActionEnabled(actionId);

            jmi.setEnabled(enabled);

            String mitem = null;

            if (actionId.equals("FONTSIZE")) {
              Vector values = context.getWidths();
              mitem = context.getFilters().getAttributeValue("FONTSIZE");
              // A filter value of "0" is shown as the localized "NFZ" entry so it can match one of
              // the listed sizes.
              if (mitem.equals("0")) {
                mitem = context.getLanguage().getString("NFZ");
              }
              for (int j = 0; j < values.size(); j++) {
                addCheckItem((String) values.elementAt(j), actionId, mitem.equals((String) values.elementAt(j)));
              }
            } else if (actionId.equals("FONTTYPE")) {
              mitem = context.getFilters().getAttributeValue("FONTTYPE");
              if (mitem.equals(context.getLanguage().getString("DF"))) {
                addCheckItem(context.getLanguage().getString("DF"), actionId, true);
              } else {
                addCheckItem(context.getLanguage().getString("DF"), actionId, false);
              }

              Enumeration families = context.getEditorPanel().getRegisteredNames();

              if (families != null) {
                while (families.hasMoreElements()) {
                  String family = (String) families.nextElement();
                  addCheckItem(family, actionId, mitem.equals(family));
                }

              } else {
                // If families are not found in the renderer, find them using the java.awt method
                String[] values = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                for (int j = 0; j < values.length; j++) {
                  addCheckItem(values[j], actionId, mitem.equals(values[j]));
                }
              }

            } else if (actionId.equals("PARAGRAPHSTYLE")) {
              mitem = context.getFilters().getAttributeValue("PARAGRAPHSTYLE");

              // Internal style names are mapped to their localized labels so they can be compared
              // with the labels in getFontChoices.
              if (mitem.equals("H1")) {
                mitem = context.getLanguage().getString("PH1");
              } else if (mitem.equals("H2")) {
                mitem = context.getLanguage().getString("PH2");
              } else if (mitem.equals("H3")) {
                mitem = context.getLanguage().getString("PH3");
              } else if (mitem.equals("H4")) {
                mitem = context.getLanguage().getString("PH4");
              } else if (mitem.equals("H5")) {
                mitem = context.getLanguage().getString("PH5");
              } else if (mitem.equals("H6")) {
                mitem = context.getLanguage().getString("PH6");
              } else if (mitem.equals("STANDARD")) {
                mitem = context.getLanguage().getString("PSD");
              } else if (mitem.equals("PRE")) {
                mitem = context.getLanguage().getString("PRE");
              } else if (mitem.equals("NONE")) {
                mitem = context.getLanguage().getString("NONE");
              } else if (mitem.equals("DIV")) {
                mitem = context.getLanguage().getString("DIV");
              }

              Vector values = context.getFontChoices();

              for (int j = 0; j < values.size(); j++) {
                // Choices are either all Strings or all Object[] whose element 0 is the label; the
                // first element decides for all.
                if (values.firstElement() instanceof String) {
                  addCheckItem((String) values.elementAt(j), actionId, mitem.equals((String) values.elementAt(j)));
                } else {
                  addCheckItem(((Object[]) values.elementAt(j))[0].toString(), actionId, mitem.equals(((Object[]) values.elementAt(j))[0].toString()));
                }
              }

              // An empty choice list still gets a checked standard-paragraph entry.
              if (currentMenu.getItemCount() == 0) {
                addCheckItem(context.getLanguage().getString("PSD"), actionId, true);
              }
            } else if (actionId.equals("STYLESHEET")) {
              //  Add listing of Stylesheets to the menu.
              //  Get the name of the currently applied stylesheet.
              mitem = context.getContext().getStyleAtCaret();
              //  Add a "None" choice at the top of the stylesheets menu,
              //  checked only if no stylesheet is applied.
              //  Query for available stylesheets
              Vector stylesheets = context.getContext().getStylesAtCaret(false);
              //  Add all the new items.
              int size = stylesheets.size();
              // The "NFZ" entry is checked only when no stylesheet is applied.
              addCheckItem(context.getLanguage().getString("NFZ"), actionId, mitem == null ? true : false);
              boolean stylesheetNotInDocument = true;
              if (mitem != null) {
                stylesheetNotInDocument = stylesheets.contains(mitem) ? false : true;
              }
              // An applied stylesheet missing from the list is added checked, and then no listed
              // entry is checked.
              if (stylesheetNotInDocument && mitem != null) {
                addCheckItem(mitem, actionId, true);
              }
              for (int j = 0; j < size; j++) {
                // Check the entry of the currently applied stylesheet.
                addCheckItem((String) stylesheets.elementAt(j), actionId,
                             stylesheetNotInDocument ? false : mitem.equals((String) stylesheets.elementAt(j)));
              }
            } else if (actionId.equals("ADVANCEDSTYLESHEET")) {
              //  Get the name of the currently applied style
              mitem = context.getContext().getEffectiveStyleAtCaret();

              if (mitem == null) {
                // No style applies at the caret; the none entry is checked below.
              } else if (mitem.equals("H1")) {
                mitem = context.getLanguage().getString("PH1");
              } else if (mitem.equals("H2")) {
                mitem = context.getLanguage().getString("PH2");
              } else if (mitem.equals("H3")) {
                mitem = context.getLanguage().getString("PH3");
              } else if (mitem.equals("H4")) {
                mitem = context.getLanguage().getString("PH4");
              } else if (mitem.equals("H5")) {
                mitem = context.getLanguage().getString("PH5");
              } else if (mitem.equals("H6")) {
                mitem = context.getLanguage().getString("PH6");
              } else if (mitem.equals("STANDARD")) {
                mitem = context.getLanguage().getString("PSD");
              } else if (mitem.equals("PRE")) {
                mitem = context.getLanguage().getString("PRE");
              } else if (mitem.equals("NONE")) {
                mitem = context.getLanguage().getString("NONE");
              } else if (mitem.equals("DIV")) {
                mitem = context.getLanguage().getString("DIV");
              }
              //  Add listing of Stylesheet Entries to the menu.
              //  Query stylesheet entires
              Vector stylesheetEntries = context.getContext().getAvailableStyles(true);
              //  Add all the new items.
              int size = stylesheetEntries.size();
              boolean internalStyles = false;
              boolean externalStyleFound = false;
              for (int j = 0; j < size; j++) {
                //  Add the "None" choice before the first entry whose name contains a dot
                if (!internalStyles) {
                  // Each entry is an Object[] with the name at index 0; the "NFZA" entry is placed
                  // once, before the first name containing a dot.
                  if (((Object[]) stylesheetEntries.elementAt(j))[0].toString().indexOf(".") != -1) {
                    addCheckItem(context.getLanguage().getString("NFZA"), actionId, mitem == null ? true : false);
                    internalStyles = true;
                  }
                }
                boolean stylesheetChoice = false;
                // Only the first entry whose name matches the current style is checked.
                if (!externalStyleFound && mitem != null) {
                  if (mitem.equals(((Object[]) stylesheetEntries.elementAt(j))[0].toString())) {
                    externalStyleFound = true;
                    stylesheetChoice = true;
                  }
                }
                addCheckItem(((Object[]) stylesheetEntries.elementAt(j))[0].toString(), actionId,
                             stylesheetChoice);
              }
              // A current style not found among the entries is appended as a checked item.
              if (externalStyleFound == false && mitem != null) {
                addCheckItem(mitem, actionId, true);
              }

            }

            else if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
              Vector correctSpelling = null;
              correctSpelling = context.getCore().getSuggestions(context.getDisplay().getOffset(), context.getRealtimeSuggestionCount());
              for (int j = 0; j < correctSpelling.size(); j++) {
                addItem((String) correctSpelling.elementAt(j), actionId);
              }
              if (correctSpelling.size() > 0) {
                currentMenu.addSeparator();
              }
              JMenuItem miNewWord = addActionItem(context.getLanguage().getString("ADDWORD_CONTEXT"), com.dallator.eop.editor.EditorSettings.ACTION_ADD_WORD);
              if (!context.isAllowAddWords()) {
                miNewWord.setEnabled(false);
              }
              addItem(context.getLanguage().getString("IGNORE_CONTEXT"), ActionID.ACTION_IGNOREALL);
              // Passing the visibility of AUTOSPELLCHECKSUGGESTION forces this item on, because
              // that key passed the check at the top of this branch.
              addCommandItem(context.getLanguage().getString("SPELLING_CONTEXT"), "SPELLCHECK", visibleKeys.contains("AUTOSPELLCHECKSUGGESTION"));

            } else if (actionId.equals("THESAURUSSUGGESTION")) {
              Vector words = null;
              words = context.getCore().getThesaurusSuggestions();

              if (words != null) {
                JMenu saveOuter = currentMenu;
                for (int j = 0; j < words.size(); j++) {
                  // A budget of 1 allows each entry one "MORE" submenu; that submenu fills past
                  // its limit instead of nesting again.
                  thesaurusBudget = 1; // Reset the thesaurus submenu limit marker to 1 for the next submenu
                  //  Create a submenu for each thesaurus entry
                  Vector instances = (Vector) words.elementAt(j);
                  OverflowMenu miParent = new OverflowMenu((String) instances.elementAt(0), "THESAURUSSUGGESTION");
                  currentMenu.add(miParent);
                  currentMenu = miParent;
                  //  Add entries to the submenu
                  int limit = instances.size() > maxThesaurusSuggestions + 1 ? maxThesaurusSuggestions + 1 : instances.size();
                  for (int k = 1; k < limit; k++) {
                    addItem((String) instances.elementAt(k), actionId);
                  }
                  // Up to 15 suggestions (30 / 2) get a separator before the link; longer lists
                  // always overflow, and OverflowMenu.add then puts its own separator before the
                  // link.
                  if (limit - 1 <= maxThesaurusSuggestions / 2) {
                    currentMenu.addSeparator();
                  }

                  //  Add a link to thesaurus functionality as the last item on the submenu.
                  addCommandItem(context.getLanguage().getString("THESAURUS"), "THESAURUS", visibleKeys.contains(THESAURUS));

                  currentMenu = saveOuter;
                }
                if (words.size() > 0) {
                  currentMenu.addSeparator();
                }
                // Add a link to thesaurus functionality after all entries.
                addCommandItem(context.getLanguage().getString("THESAURUS"), "THESAURUS", visibleKeys.contains(THESAURUS));
              } else {
                // If there are no thesaurus results remove the thesaurus suggestion menu
                if (save != null) {
                  save.remove(currentMenu);
                } else {
                  remove(currentMenu);
                }
              }
            }
            currentMenu = save;
          } else if (actionId.equals("BOLD") || actionId.equals("ITALIC") || actionId.equals("UNDERLINE") || actionId.equals("STRIKETHROUGH") ||
                     actionId.equals("SUBSCRIPT") || actionId.equals("SUPERSCRIPT") ||
                     actionId.equals("AUTOSPELLCHECK") || actionId.equals("STANDALONE") || actionId.equals("INSERTSPAN") ||
                     actionId.equals("SHOWNALLCHAR") || actionId.equals("SHOWWYSIWYGAREAONLY") ||
                     actionId.equals("ALIGNCENTER") || actionId.equals("ALIGNJUSTIFY") || actionId.equals("ALIGNLEFT") ||
                     actionId.equals("ALIGNRIGHT") || actionId.equals("CIRCLEUNORDEREDLIST") ||
                     actionId.equals("DISCUNORDEREDLIST") || actionId.equals("LOWERALPHAORDEREDLIST") ||
                     actionId.equals("NUMERICORDEREDLIST") || actionId.equals("ORDEREDLIST") || actionId.equals("SQUAREUNORDEREDLIST") ||
                     actionId.equals("UNORDEREDLIST") || actionId.equals("UPPERALPHAORDEREDLIST") ||
                     actionId.equals("LOWERROMANORDEREDLIST") || actionId.equals("UPPERROMANORDEREDLIST")) {
            addCheckItem(label, actionId, context.getFilters().isActionChecked(actionId));
          } else {
            addItem(label, actionId);
          }
        }
      }
    }
  }

  /**
   * Rebuilds the menu for the current caret position.
   * @return true if items have been added to the menu
   */
  public boolean refresh(DocumentEditor editor, int outOfDateRefreshCycle, boolean isContext) {
    // Clean out the old menu.
    removeAll();

    // Marks that no item has been added yet during this rebuild.
    hasPendingItems = false;
    hasItems = false;
    separatorAdded = false;

    // Query the keys that may be shown at the caret position.
    visibleKeys = context.getCore().getAvailableActions(context.getDisplay().getOffset());
    if (context.isSelectionValuesEnabled()) {
      Vector selectionValues = context.getCore().getNodeActions(context.getDisplay().getOffset());
      if (null != selectionValues) {
        visibleKeys.addAll(selectionValues);
      }
    }
    currentMenu = null;

    buildItems(rootNode);

    // A trailing separator at top level is dropped.
    if (separatorAdded) {
      remove(getComponentCount() - 1);
    }

    return hasItems;
  }

  /**
   * Sets the root of the menu definition.
   * @param menu reference to the MenuNode structure
   */
  public void setRootNode(MenuNode menu) {
    rootNode = menu;
  }

  /**
   * Adds an item bound to the action registered under the given key.
   */
  JMenuItem addActionItem(String label, Integer menuKey) {

    JMenuItem mi = null;
    if (visibleKeys.contains("AUTOSPELLCHECKSUGGESTION")) {
      if (mnemonicIndex(label) != -1) {
        StringBuffer buf = new StringBuffer(label);
        buf.deleteCharAt(buf.indexOf("&"));
        label = buf.toString();
      }

      mi = new JMenuItem(label);
      // setAction takes the text from the action, so the label is set again afterwards.
      mi.setAction(context.getCore().findAction(menuKey));
      mi.setText(label);
      // The icon is taken from the SPELLCHECK action whatever action the item runs.
      mi.setIcon((Icon) context.getCore().getActionOrFail("SPELLCHECK").getValue(Action.SMALL_ICON));

      if (currentMenu != null) {
        currentMenu.add(mi);
      } else {
        add(mi);
      }
      hasItems = true;
      separatorAdded = false;
      hasPendingItems = true;
      boolean enabled = false;
      enabled = context.getFilters().isActionEnabled("AUTOSPELLCHECKSUGGESTION");
      mi.setEnabled(enabled);
    }

    return mi;
  }

  /**
   * Adds an item to the menu.
   * @param command the action command of the item
   */
  void addItem(String label, String command) {
    addCommandItem(label, command, false);
  }

  /**
   * Adds a plain item when its command is allowed at the caret or force is true; enabled state
   * follows the filters.
   */
  void addCommandItem(String label, String command, boolean force) {
    boolean visible = visibleKeys.contains(command) ? true : false;
    if (!visible && force) {
      visible = true;
    }

    // SAVE is hidden unless the getHTMLDataURL attribute holds a non-empty string, even when
    // forced.
    if (command.equals("SAVE")) {
      String saveURL = null;
      if (context.getAttributes().get("getHTMLDataURL") != null) {
        saveURL = (String) context.getAttributes().get("getHTMLDataURL");
      }

      if (saveURL == null || (saveURL != null && saveURL.equals(""))) {
        visible = false;
      }
    }

    // The first '&' marks the mnemonic and is stripped from the shown label.
    if (visible) {
      if (mnemonicIndex(label) != -1) {
        StringBuffer buf = new StringBuffer(label);
        buf.deleteCharAt(buf.indexOf("&"));
        label = buf.toString();
      }

      JMenuItem mi = new JMenuItem(label);

      if (context.getCore().getActionOrFail(command) != null && context.getCore().getActionOrFail(command).getValue(Action.SMALL_ICON) != null) {
        mi.setIcon((Icon) context.getCore().getActionOrFail(command).getValue(Action.SMALL_ICON));
      }

      mi.setActionCommand(command);
      mi.addActionListener(listener);
      if (currentMenu != null) {
        currentMenu.add(mi);
      } else {
        add(mi);
      }
      hasItems = true;
      separatorAdded = false;
      hasPendingItems = true;
      boolean enabled = false;
      
      enabled = context.getFilters().isActionEnabled(command);
      
      mi.setEnabled(enabled);
    }
  }

  /**
   * Adds a sub-menu to the main menu.
   * @param label label of the menu
   */
  void addSubMenu(String label) {
    if (mnemonicIndex(label) != -1) {
      StringBuffer buf = new StringBuffer(label);
      buf.deleteCharAt(buf.indexOf("&"));
      label = buf.toString();
    }

    JMenu menuItem = new JMenu(label);

    if (currentMenu != null) {
      currentMenu.add(menuItem);
    } else {
      add(menuItem);
    }
    hasItems = true;
    currentMenu = menuItem;
    separatorAdded = false;
  }

  /**
   * Adds a check menu item.
   */
  void addCheckItem(String label, String command, boolean checked) {
    boolean visible = visibleKeys.contains(command) ? true : false;

    if (visible == true) {
      if (mnemonicIndex(label) != -1) {
        StringBuffer buf = new StringBuffer(label);
        buf.deleteCharAt(buf.indexOf("&"));
        label = buf.toString();
      }

      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(label);
      mi.setIcon((Icon) context.getCore().getActionOrFail(command).getValue(Action.SMALL_ICON));
      mi.setActionCommand(command);
      mi.addActionListener(listener);

      if (currentMenu != null) {
        currentMenu.add(mi);
      } else {
        add(mi);
      }
      hasItems = true;
      separatorAdded = false;
      hasPendingItems = true;
      boolean enabled = false;
      enabled = context.getFilters().isActionEnabled(command);
      mi.setEnabled(enabled);
      mi.setSelected(checked);
    }
  }

  /**
   * Helper method to find the mnemonic character following the first '&amp;' in the text.
   * @param text the text to find the mnemonic in
   * @return the mnemonic character, or -1 if there is none
   */
  int mnemonicIndex(String text) {
    int mnemonicIndex = -1;
    int mnemonicChar;

    int index = text.indexOf('&');
    if (index != -1 && index != (text.length() - 1)) {
      mnemonicChar = (int) text.charAt(index + 1);
    } else {
      mnemonicChar = -1;
    }
    return mnemonicChar;
  }

  /* This is an overflow menu that is designed to be used by the TextContextMenu
   * that allows the ability to create menus nested into a cascading series of
   * recursive Menu entries.
   */
  public class OverflowMenu
    extends JMenu {
    /**
     * When set, items are added without a limit and the popup opens with the default JMenu
     * behaviour.
     */
    boolean passThrough = false;
    OverflowMenu overflowMenu = null;
    int maxVisibleItems = 15;
    String itemKind = null;
    String tag = null;

    OverflowMenu(String title, String kind) {
      itemKind = kind;

      if (mnemonicIndex(title) != -1) {
        StringBuffer buf = new StringBuffer(title);
        buf.deleteCharAt(buf.indexOf("&"));
        title = buf.toString();
      }

      this.setText(title);

      // Overriding isPreferredSizeSet makes getPreferredSize ask the look and feel, so offset is
      // the height of a plain menu row.
      JMenuItem oFake = new JMenuItem("Temporary") {
        public boolean isPreferredSizeSet() {
          return false;
        }
      };
      int offset = oFake.getPreferredSize().height;
      if (offset > 0) { //guard against divide by zero
        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Rows that fit the usable screen height, less two for margins; e.g. 1040 px of window
        // bounds and 20 px rows give 1040 / 20 - 2 = 50.
        int nMax = (r.height / offset) - 2;
        // Thesaurus menus only ever shrink below the default 15; other kinds take the
        // screen-derived count whenever it is positive.
        if (itemKind != "THESAURUSSUGGESTION" || nMax < this.maxVisibleItems) {
          maxVisibleItems = nMax > 0 ? nMax : maxVisibleItems;
        }
      }
    }

    public void setTag(String tag) {
      this.tag = tag;
    }

    public boolean canTearOff() {
      return false;
    }

    public JMenuItem add(JMenuItem jmi) {
      // In pass-through mode items are added directly.

      if (this.passThrough) {
        return super.add(jmi);
      }

      // Once an overflow menu exists, simply pass on to it.
      if (this.overflowMenu != null) {
        // The THESAURUS link is set apart by a separator when it lands in the overflow menu.
        if (jmi.getActionCommand() == "THESAURUS") {
          this.overflowMenu.addSeparator();
        }
        return this.overflowMenu.add(jmi);
      }

      // Are we at the maximum number of visible items?
      if (this.getItemCount() < this.maxVisibleItems) {
        return super.add(jmi);
      }

      //  A full thesaurus menu takes the item itself when no further overflow
      //  menu is allowed or when the item is the thesaurus action command.

      if ( (this.itemKind == "THESAURUSSUGGESTION") &&
          ( (this.itemKind != "THESAURUSSUGGESTION") ||
           (thesaurusBudget <= 0) ||
           (jmi.getActionCommand() == THESAURUS)
              )) {

        if (this.itemKind == "THESAURUSSUGGESTION") {
          return super.add(jmi);
        } else {
          return jmi;
        }
      }

      // A nested "MORE" menu takes this item and every later one; for thesaurus menus it uses up
      // one unit of the budget.
      overflowMenu = new OverflowMenu(context.getLanguage().getString("MORE"),
                                      itemKind);
      if (this.itemKind == "THESAURUSSUGGESTION") {
        thesaurusBudget--;
      }

      super.add(overflowMenu);

      // When we hit the overflow point, force a recalculation of
      // the pack to force the repaint to happen.
      super.getPopupMenu().pack();
      return overflowMenu.add(jmi);
    }

    /**
     * Clearing the overflow reference lets later adds fill this menu again.
     */
    public void removeAll() {
      super.removeAll();
      this.overflowMenu = null;
    }

    /**
     * A disabled menu never opens; otherwise the popup opens at the origin worked out by
     * getPopupMenuOrigin.
     */
    public void setPopupMenuVisible(boolean bVisible) {
      if (passThrough) {
        super.setPopupMenuVisible(bVisible);
        return;
      }

      boolean isVisible = isEnabled();
      if (!isVisible) {
        return;
      }

      if (bVisible != isPopupMenuVisible()) {
        isVisible = isPopupMenuVisible();
        if (bVisible == true && isShowing()) {
          Point p = getPopupMenuOrigin();
          getPopupMenu().show(this, p.x, p.y);
          return;
        } else {
          getPopupMenu().setVisible(false);
        }
      }
    }

    /**
     * Keeps the popup on screen; e.g. a submenu at x 900, 100 wide, with a 200 wide popup on a
     * 1024 wide screen gives 900 + 100 + 200 = 1200, so it opens to the left at x = -200.
     */
    protected Point getPopupMenuOrigin() {
      int x = 0;
      int y = 0;

      JPopupMenu popup = getPopupMenu();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension size = getSize();
      Dimension popupSize = popup.getPreferredSize();
      Point position = getLocationOnScreen();

      if (getParent() instanceof JPopupMenu) {
        if (getComponentOrientation().isLeftToRight()) {
          // First determine x:
          if (position.x + size.width + popupSize.width < screenSize.width) {
            x = size.width; // Position popup to the right
          } else {
            x = 0 - popupSize.width; // Position popup to the left
          }
        } else { // RTL Java LAYOUT
          // First determine x:
          if (position.x < popupSize.width) { // Not enought room for popup
            x = size.width; // Position popup to the right
          } else {
            x = 0 - popupSize.width; // Position popup to the left
          }
        }
        // Then determine y:
        if (position.y + popupSize.height < screenSize.height) {
          y = 0; // Align top
        } else {
          y = size.height - popupSize.height; // Align bottom
          // If bottom alignment would push the popup above the screen top, it starts 20 px below
          // the screen top instead.
          if (y < 0 - position.y) {
            y = 0 - position.y + 20; // Staircase
          }
        }
      } else { // on JMenuBar
        if (getComponentOrientation().isLeftToRight()) {
          // First determine x:
          if (position.x + popupSize.width < screenSize.width) {
            x = 0; // Align left
          } else {
            x = (size.width) - popupSize.width; // Align right
          }
        } else { // RTL Java LAYOUT
          if (position.x + size.width < popupSize.width) { // Not enough room
            x = 0; // Align left side of menu and popup
          } else {
            x = (size.width) - popupSize.width; // Align right
          }
        }
        // Then determine y:
        if (position.y + size.height + popupSize.height < screenSize.height) {
          y = size.height; // Align bottom lip of menu
        } else {
          y = 0 - popupSize.height; // Align top lip of menu
          // Same 20 px step down from the screen top when opening upward would leave the screen.
          if (y < 0 - position.y) {
            y = 0 - position.y + 20; // Staircase
          }
        }
      }
      return new Point(x, y);
    }
  }

  /**
   * Release this class to avoid memory leak.
   */
  public void release() {
    super.removeAll();
    listener = null;
  }

  private static final String THESAURUS = "THESAURUS";

}
