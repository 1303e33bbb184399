/*
 * Builds a Swing menu bar from SAX-style element callbacks (menubar, menu, menuitem, separator),
 * using a stack of open submenus so that nested menu tags become nested JMenus. Each menuitem
 * becomes a CheckItem, an ActionItem or a generated submenu, depending on its action id. Labels
 * come from the host's language base, and every click is forwarded to settings.handleEvent.
 * Submenus whose contents depend on editor state are kept in dynamicMenus, and onStateChanged
 * re-marks or rebuilds them, then refreshes the enabled and selected state of every recorded item.
 * A menubar element must come before any top-level menu, and after dispose the builder and its
 * menus can no longer be used.
 */
package com.dallator.eop.japplet.actions2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.EditorStateListener;
import com.dallator.eop.bean.StateEvent;
import com.dallator.eop.japplet.actions.EditorActions;

import java.awt.GraphicsEnvironment;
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
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

/**
 *
 * A menu builder class.
 *
 */
public class MenuBuilder implements MenuHandler, EditorStateListener {
    // The menu bar.
    JMenuBar menuBar;
    // The host bean.
    EditorBean host;
    // The settings holding instance.
    EditorActions settings;
    // The menu that will be used for adding items.
    JMenu currentMenu;
    // The stack to put the submenus.
    Stack menuStack;
    // The submenus to update.
    ArrayList dynamicMenus;
    // The items to update.
    ArrayList menuItems;
    /**
     * Set once in the constructor. When true, mnemonics parsed from '&' in labels are stripped
     * from the text but not installed on the items.
     */
    boolean isMac = false;

    /**
     * Creates the MenuBuilder.
     *
     * @param host the host bean.
     * @param settings the associated settings instance.
     */
    public MenuBuilder(EditorBean host, EditorActions settings) {
        // The three collections start empty and are filled only by startElement; onStateChanged
        // walks them in the order items were created.
        this.host = host;
        this.settings = settings;
        menuStack = new Stack();
        dynamicMenus = new ArrayList();
        menuItems = new ArrayList();
        // Case-insensitive substring test on os.name, so a value such as "Mac OS X" sets the flag
        // to true.
        isMac = System.getProperty("os.name").toLowerCase()
                .indexOf("mac") != -1;

    }

    /**
     * The XML start element.
     *
     * @param uri the uri
     * @param localName the local name
     * @param qName the qualified name
     * @param attributes the tag attributes
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        // Each menubar element replaces the bar and opens it with an icon-only menu holding the
        // INFO item. That menu is never pushed on the stack, so the next top-level menu element
        // still attaches to the bar itself.
        if (qName.equals("menubar")) {
            menuBar = new JMenuBar();

            if (host.isBackColorSet())
                menuBar.setBackground(host.getBackgroundColor());

            Action action = host.getAction("INFO");
            JMenu menu = new JMenu();
            menu.setIcon(new ImageIcon(host.getActionHandler().getResource(
                    "icons/dallator16x16.gif")));

            if (host.isBackColorSet())
                menu.setBackground(host.getBackgroundColor());

            menuBar.add(menu);
            // The INFO item is not added to menuItems, so onStateChanged never changes its enabled
            // state.
            menu.add(new ActionItem("INFO", localize("INFO"), action));
        } else if (qName.equals("menu")) {
            // Opens a submenu that stays current until the matching endElement pops it.
            addMenu(attributes);
        } else if (qName.equals("menuitem")) {
            // The actionid attribute must be present, because the string comparisons below are
            // called on it directly.
            String actionId = attributes.getValue("actionid");
            Action action = host.getAction(actionId);

            // These ids produce a submenu of choices instead of a single item. Since menuitem has
            // no matching endElement handling, the submenu is closed at the end of this branch.
            if (actionId.equals("FONTSIZE") || actionId.equals("FONTTYPE")
                    || actionId.equals("PARAGRAPHSTYLE")
                    || actionId.equals("STYLESHEET")
                    || actionId.equals("ADVANCEDSTYLESHEET")) {
                addMenu(attributes);
                // Recorded in both lists: dynamicMenus for content refresh in onStateChanged, and
                // menuItems so that updateState enables or disables the whole submenu.
                dynamicMenus.add(currentMenu);
                menuItems.add(currentMenu);

                if (actionId.equals("FONTSIZE")) {
                    // One check item per entry, so each entry must be a String. The null action
                    // means these items get no accelerator or icon.
                    Vector vector = settings.getSelectedItems();

                    for (int i = 0; i < vector.size(); i++) {
                        CheckItem checkItem = new CheckItem("FONTSIZE",
                                (String) vector.elementAt(i), null);
                        currentMenu.add(checkItem);
                    }
                } else if (actionId.equals("FONTTYPE")) {
                    // The localized "DF" entry comes first. onStateChanged selects it when no
                    // FONTTYPE setting exists.
                    CheckItem checkItem = new CheckItem("FONTTYPE",
                            localize("DF"), null);
                    currentMenu.add(checkItem);

                    Enumeration enumeration = settings.getEditorModel()
                            .getFontFamilies();

                    // Uses the model's font families when it supplies them. Otherwise it falls
                    // back to every font family installed on the local graphics environment.
                    if (enumeration != null) {
                        for (; enumeration.hasMoreElements();) {
                            CheckItem checkItem2 = new CheckItem("FONTTYPE",
                                    (String) enumeration.nextElement(), null);
                            currentMenu.add(checkItem2);
                        }
                    } else {
                        String[] availableFontFamilyNames = GraphicsEnvironment
                                .getLocalGraphicsEnvironment()
                                .getAvailableFontFamilyNames();

                        for (int i = 0; i < availableFontFamilyNames.length;
                                i++) {
                            CheckItem checkItem2 = new CheckItem("FONTTYPE",
                                    availableFontFamilyNames[i], null);
                            currentMenu.add(checkItem2);
                        }
                    }
                } else if (actionId.equals("PARAGRAPHSTYLE")) {
                    // Entries become labels directly. onStateChanged later matches them against
                    // localized names such as the text for "PH1".
                    Vector vector = settings.getPageResources(false);

                    for (int i = 0; i < vector.size(); i++) {
                        CheckItem checkItem = new CheckItem("PARAGRAPHSTYLE",
                                (String) vector.elementAt(i), null);
                        currentMenu.add(checkItem);
                    }

                    // An empty resource list still yields one "PSD" entry. That is the same label
                    // onStateChanged selects for a null or "STANDARD" setting.
                    if (currentMenu.getItemCount() == 0) {
                        CheckItem checkItem = new CheckItem("PARAGRAPHSTYLE",
                                localize("PSD"), null);
                        currentMenu.add(checkItem);
                    }
                } else if (actionId.equals("STYLESHEET")) {
                    // STYLESHEET starts with only the "NFZ" entry and ADVANCEDSTYLESHEET starts
                    // empty. onStateChanged fills both.
                    CheckItem checkItem = new CheckItem("STYLESHEET",
                            localize("NFZ"), null);
                    currentMenu.add(checkItem);
                }

                // Closes the generated submenu right away. Example: inside a Format menu the stack
                // [Format, FONTSIZE] becomes [Format] and Format is current again; at top level
                // the current menu becomes null.
                if (menuStack.size() != 0)
                    menuStack.pop();

                currentMenu = (menuStack.size() != 0)
                        ? ((JMenu) menuStack.peek())
                        : null;
            } else if (actionId.equals("BOLD") || actionId.equals("ITALIC")
                    || actionId.equals("UNDERLINE")
                    || actionId.equals("STRIKETHROUGH")
                    || actionId.equals("SUBSCRIPT")
                    || actionId.equals("SUPERSCRIPT")
                    || actionId.equals("AUTOSPELLCHECK")
                    || actionId.equals("STANDALONE")
                    || actionId.equals("INSERTSPAN")
                    || actionId.equals("SHOWNALLCHAR")
                    || actionId.equals("ALIGNCENTER")
                    || actionId.equals("ALIGNJUSTIFY")
                    || actionId.equals("ALIGNLEFT")
                    || actionId.equals("ALIGNRIGHT")
                    || actionId.equals("CIRCLEUNORDEREDLIST")
                    || actionId.equals("DISCUNORDEREDLIST")
                    || actionId.equals("LOWERALPHAORDEREDLIST")
                    || actionId.equals("NUMERICORDEREDLIST")
                    || actionId.equals("ORDEREDLIST")
                    || actionId.equals("SQUAREUNORDEREDLIST")
                    || actionId.equals("UNORDEREDLIST")
                    || actionId.equals("UPPERALPHAORDEREDLIST")
                    || actionId.equals("LOWERROMANORDEREDLIST")
                    || actionId.equals("UPPERROMANORDEREDLIST")
                    || actionId.equals("SHOWWYSIWYGVIEW")
                    || actionId.equals("SHOWSOURCEVIEW")
                    || actionId.equals("SHOWTABLEGRID")) {
                // Toggle-style ids become check items, and updateState later drives their checked
                // state from isActionSelected.
                CheckItem checkItem = new CheckItem(actionId,
                        localize(resolveLocaleId(attributes, actionId)),
                        action);
                // The stored locale id is the localeid attribute when given, otherwise the action
                // id. The same value is also the key used for the label.
                checkItem.setLocaleId(resolveLocaleId(attributes, actionId));
                // The current menu must be non-null, so a menuitem has to appear inside a menu
                // element.
                currentMenu.add(checkItem);
                menuItems.add(checkItem);
            } else if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
                // no menu item is created for spell check suggestions
            } else {
                // Any other id becomes a plain item that only tracks the enabled state.
                ActionItem actionItem = new ActionItem(actionId,
                        localize(resolveLocaleId(attributes, actionId)),
                        action);
                actionItem.setLocaleId(resolveLocaleId(attributes, actionId));
                currentMenu.add(actionItem);
                menuItems.add(actionItem);
            }
        } else if (qName.equals("separator")) {
            // Needs an open menu, the same as menuitem.
            currentMenu.addSeparator();
        }
    }

    /**
     * The XML end element.
     *
     * @param uri the uri
     * @param localName the local name
     * @param qName the qualified name
     */
    public void endElement(String uri, String localName, String qName) {
        // Pops the closed menu and makes its parent current. At top level the current menu becomes
        // null, so the next menu is added to the bar.
        if (qName.equals("menu")) {
            if (menuStack.size() != 0)
                menuStack.pop();

            currentMenu = (menuStack.size() != 0)
                    ? ((JMenu) menuStack.peek())
                    : null;
        }
    }

    /**
     * Gets the menu bar.
     *
     * @return the menu bar
     */
    public JMenuBar getMenuBar() {
        // Null until a menubar element has been processed.
        return menuBar;
    }

    /**
     * Creates a localized SubMenu and nests it in the current menu, or in the bar when none is
     * open, then pushes it. With no open menu, menuBar must already exist.
     */
    void addMenu(Attributes attributes) {
        SubMenu subMenu = new SubMenu(attributes.getValue("actionid"),
                localize(resolveLocaleId(attributes,
                attributes.getValue("actionid"))));
        subMenu.setLocaleId(resolveLocaleId(attributes,
                attributes.getValue("actionid")));

        if (currentMenu != null)
            currentMenu.add(subMenu);
        else
            menuBar.add(subMenu);

        currentMenu = subMenu;
        menuStack.push(subMenu);
    }

    public String localize(String key) {
        // Returns the translation when the language base knows the key, otherwise the key itself.
        // For example, an unknown "NFZ" shows as "NFZ".
        return (host.getLangBase().contains(key)
                ? host.getLangBase().getString(key)
                : key);
    }

    /**
     * Finds the mnemonic of the given string.
     *
     * @param text
     *            the string to find the mnemonic from
     * @return the mnemonic as an integer, or -1 if none
     */
    public static int findMnemonic(String text) {
        int notFound = -1;
        int ampIndex = text.indexOf('&');
        int mnemonic;

        // Uses the character after the first '&' as the mnemonic code. For example, "&File" yields
        // 'F' and "Save&" yields -1 because nothing follows the ampersand.
        if ((ampIndex == -1) || (ampIndex == text.length() - 1)) {
            mnemonic = -1;
        } else {
            mnemonic = text.charAt(ampIndex + 1);
        }

        return mnemonic;
    }

    /**
     * Sets the enabled state from the settings' action handler for any recorded component. Only
     * check items also get their checked state, and a null button or null action id is skipped.
     */
    private void updateState(AbstractButton button) {
        if (button == null)
            return;

        // Every recorded component must implement ActionComponent; SubMenu, CheckItem and
        // ActionItem all do, and anything else raises a RuntimeException.
        if ((button instanceof ActionComponent) == false)
            throw new RuntimeException();

        String actionId = ((ActionComponent) button).getActionId();

        if (actionId == null)
            return;

        button.setEnabled(
                settings.getActionHandler().isActionEnabled(actionId));

        if (button instanceof CheckItem)
            button.setSelected(
                    settings.getActionHandler().isActionSelected(actionId));
    }

    /**
     * A localeid attribute overrides the action id as the key used for label lookup.
     */
    private String resolveLocaleId(Attributes attributes, String actionId) {
        if (attributes.getValue("localeid") != null) {
            return attributes.getValue("localeid");
        } else {
            return actionId;
        }
    }

    /**
     * First updates the contents or selection of each dynamic submenu by its action id. Then it
     * refreshes the enabled and checked state of all recorded components, so the selection marks
     * set here on dynamic entries are independent of updateState.
     */
    public void onStateChanged(StateEvent event) {
        int size = dynamicMenus.size();

        for (int index = 0; index < size; index++) {
            JMenu menu = (JMenu) dynamicMenus.get(index);

            if (((ActionComponent) menu).getActionId().equals("FONTSIZE")) {
                String value = settings.getActionHandler()
                        .getSetting("FONTSIZE");

                // A missing setting or "0" maps to the localized "NFZ" label. Otherwise the item
                // whose text equals the value is checked, so "12" checks the item labelled "12"
                // and clears all others.
                if ((value == null) || ((value != null) && value.equals("0"))) {
                    value = localize("NFZ");
                }

                for (int i = 0; i < menu.getItemCount(); i++) {
                    if (value.equals(menu.getItem(i).getText())) {
                        menu.getItem(i).setSelected(true);
                    } else {
                        menu.getItem(i).setSelected(false);
                    }
                }
            } else if (((ActionComponent) menu).getActionId()
                    .equals("FONTTYPE")) {
                // With no setting, the localized "DF" entry is checked. Otherwise only the family
                // whose label equals the setting is checked.
                String value = settings.getActionHandler()
                        .getSetting("FONTTYPE");

                for (int i = 0; i < menu.getItemCount(); i++) {
                    if (value != null) {
                        menu.getItem(i)
                                .setSelected(value.equals(menu.getItem(i).getText()));
                    } else {
                        menu.getItem(i).setSelected(
                                localize("DF").equals(menu.getItem(i).getText()));
                    }
                }
            } else if (((ActionComponent) menu).getActionId()
                    .equals("PARAGRAPHSTYLE")) {
                String value = settings.getActionHandler()
                        .getSetting("PARAGRAPHSTYLE");

                // Translates block names to menu labels, so "H2" becomes localize("PH2") and null
                // or "STANDARD" becomes the "PSD" label. Unrecognized values are matched as they
                // are.
                if (value == null) {
                    value = localize("PSD");
                } else if (value.equals("H1")) {
                    value = localize("PH1");
                } else if (value.equals("H2")) {
                    value = localize("PH2");
                } else if (value.equals("H3")) {
                    value = localize("PH3");
                } else if (value.equals("H4")) {
                    value = localize("PH4");
                } else if (value.equals("H5")) {
                    value = localize("PH5");
                } else if (value.equals("H6")) {
                    value = localize("PH6");
                } else if (value.equals("STANDARD")) {
                    value = localize("PSD");
                } else if (value.equals("PRE")) {
                    value = localize("PRE");
                } else if (value.equals("NONE")) {
                    value = localize("NONE");
                } else if (value.equals("DIV")) {
                    value = localize("DIV");
                }

                for (int i = 0; i < menu.getItemCount(); i++) {
                    if (value.equals(menu.getItem(i).getText())) {
                        menu.getItem(i).setSelected(true);
                    } else {
                        menu.getItem(i).setSelected(false);
                    }
                }
            } else if (((ActionComponent) menu).getActionId()
                    .equals("STYLESHEET")) {
                // Rebuilt from scratch each time in this order: "NFZ", then the current document
                // name if it is not in the list, then the list entries. These items carry the
                // action, so they can get an accelerator and icon.
                menu.removeAll();

                Action action = host.getAction("STYLESHEET");
                String value = settings.getDocumentName();
                Vector vector = settings.getObjectList(false);
                int size1 = vector.size();
                JMenuItem item = new CheckItem("STYLESHEET", localize("NFZ"),
                        action);
                ((CheckItem) item).setLocaleId(localize("NFZ"));
                menu.add(item);

                // With no document name, the "NFZ" entry is the one checked.
                if (value == null) {
                    item.setSelected(true);
                }

                boolean found = ((value != null) && vector.contains(value));

                // A name missing from the list gets its own checked entry. Example: value "a.css"
                // with list ["b.css"] gives NFZ, a.css (checked), b.css.
                if (!found && (value != null)) {
                    item = new CheckItem("STYLESHEET", value, action);
                    menu.add(item);
                    item.setSelected(true);
                }

                for (int i = 0; i < size1; i++) {
                    item = new CheckItem("STYLESHEET",
                            (String) vector.elementAt(i), action);
                    menu.add(item);

                    if (found && value.equals((String) vector.elementAt(i))) {
                        item.setSelected(true);
                    }
                }
            } else if (((ActionComponent) menu).getActionId()
                    .equals("ADVANCEDSTYLESHEET")) {
                // Rebuilt on every state change, like STYLESHEET.
                menu.removeAll();

                Action action = host.getAction("ADVANCEDSTYLESHEET");
                // Mapped like the paragraph setting, but here the value must be non-null, because
                // equals is called on it directly.
                String value = settings.getDocumentSource();

                if (value.equals("H1")) {
                    value = localize("PH1");
                } else if (value.equals("H2")) {
                    value = localize("PH2");
                } else if (value.equals("H3")) {
                    value = localize("PH3");
                } else if (value.equals("H4")) {
                    value = localize("PH4");
                } else if (value.equals("H5")) {
                    value = localize("PH5");
                } else if (value.equals("H6")) {
                    value = localize("PH6");
                } else if (value.equals("STANDARD")) {
                    value = localize("PSD");
                } else if (value.equals("PRE")) {
                    value = localize("PRE");
                } else if (value.equals("NONE")) {
                    value = localize("NONE");
                } else if (value.equals("DIV")) {
                    value = localize("DIV");
                }

                // Each entry is an Object[] whose first element's text is the label.
                Vector vector = settings.getToolbarItems(true);
                JMenuItem item = null;
                boolean found = false;
                int size1 = vector.size();
                boolean separatorAdded = false;

                for (int i = 0; i < size1; i++) {
                    // Adds the "NFZ" entry once, just before the first label that contains a '.'.
                    // Example: labels ["H1", "main.css"] give H1, NFZ, main.css; if no label
                    // contains a dot, NFZ is never added.
                    if (!separatorAdded
                              && (((Object[]) vector.elementAt(i))[0].toString()
                            .indexOf('.') != -1)) {
                        CheckItem checkItem = new CheckItem(
                                "ADVANCEDSTYLESHEET",
                                localize("NFZ"), null);
                        checkItem.setLocaleId(localize("NFZ"));
                        menu.add(checkItem);

                        separatorAdded = true;
                    }

                    item = new CheckItem("ADVANCEDSTYLESHEET",
                            ((Object[]) vector.elementAt(i))[0].toString(),
                            action);
                    menu.add(item);

                    if ((value != null)
                            && value.equals(
                                    ((Object[]) vector.elementAt(i))[0].toString())) {
                        item.setSelected(true);
                        found = true;
                    }
                }

                // When no entry matches, the value is appended to the returned vector and shown as
                // a checked extra entry at the end.
                if (found == false) {
                    vector.add(value);
                    item = new CheckItem("ADVANCEDSTYLESHEET", value, action);
                    menu.add(item);

                    item.setSelected(true);
                }
            }
        }

        // Runs after the dynamic contents are rebuilt, so generated submenus are enabled or
        // disabled as a whole.
        size = menuItems.size();

        for (int index = 0; index < size; index++) {
            updateState((AbstractButton) menuItems.get(index));
        }
    }

    /**
     * Clears every reference. Item click listeners read settings through this builder, so the
     * built menus should not be used after this call.
     */
    public void dispose() {
        host = null;
        settings = null;
        menuBar = null;
        menuItems.clear();
        menuItems = null;
        dynamicMenus.clear();
        dynamicMenus = null;
        menuStack.removeAllElements();
        menuStack = null;
    }

    /**
     * A JMenu that carries the action id it was created for. The first '&' is removed from the
     * label and the next character becomes the mnemonic, except on macOS.
     */
    public class SubMenu extends javax.swing.JMenu implements ActionComponent {
        String actionId;
        String localeId = null;

        SubMenu(String actionId, String text) {
            this.actionId = actionId;

            int mnemonic = findMnemonic(text);

            if (mnemonic != -1) {
                StringBuffer buffer = new StringBuffer(text);
                // Only the first '&' is removed. For example, "&Edit" becomes "Edit" with mnemonic
                // 'E'.
                buffer.deleteCharAt(buffer.indexOf("&"));
                text = buffer.toString();
            }

            setText(text);

            if ((mnemonic != -1) && !isMac) {
                setMnemonic((char) mnemonic);
            }

            if (host.isBackColorSet())
                setBackground(host.getBackgroundColor());
        }

        public String getActionId() {
            return actionId;
        }

        public String getLocaleId() {
            return localeId;
        }

        public void setLocaleId(String localeId) {
            this.localeId = localeId;
        }

        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * A checkbox menu item tied to an action id. Its checked state is set by updateState or
     * onStateChanged, and every click is passed to settings.handleEvent.
     */
    public class CheckItem extends JCheckBoxMenuItem
      implements ActionComponent {
        String actionId;
        String localeId = null;

      CheckItem(String actionId, String text, Action action) {
            this.actionId = actionId;

            int mnemonic = findMnemonic(text);

            if (mnemonic != -1) {
                StringBuffer buffer = new StringBuffer(text);
                buffer.deleteCharAt(buffer.indexOf("&"));
                text = buffer.toString();
            }

            setText(text);

            if ((mnemonic != -1) && !isMac) {
                setMnemonic((char) mnemonic);
            }

            if (host.isBackColorSet())
                setBackground(host.getBackgroundColor());

            // The accelerator is looked up only when an action is supplied. The build-time dynamic
            // entries pass null, so they never get one.
            if (action != null) {
                KeyStroke stroke = host.getActionHandler().getKeyStroke(
                        actionId);

                if (stroke != null)
                    setAccelerator(stroke);
            }

            if ((action != null) && (action.getValue("SmallIcon") != null)) {
                setIcon((Icon) action.getValue("SmallIcon"));
            }

            // The listener reads the settings field when clicked, not when the item is created.
            addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        settings.handleEvent(event);
                    }
                });
        }

        public String getActionId() {
            return actionId;
        }

        public boolean isSelectable() {
            return false;
        }

        public String getLocaleId() {
            return localeId;
        }

        public void setLocaleId(String localeId) {
            this.localeId = localeId;
        }
    }

    /**
     * A plain menu item built the same way as CheckItem: mnemonic stripping, accelerator and icon
     * from the action, and clicks forwarded to settings.handleEvent.
     */
    public class ActionItem extends JMenuItem
      implements ActionComponent {
        String actionId;
        String localeId = null;

      ActionItem(String actionId, String text, Action action) {
            this.actionId = actionId;

            int mnemonic = findMnemonic(text);

            if (mnemonic != -1) {
                StringBuffer buffer = new StringBuffer(text);
                buffer.deleteCharAt(buffer.indexOf("&"));
                text = buffer.toString();
            }

            setText(text);

            if ((mnemonic != -1) && !isMac) {
                setMnemonic((char) mnemonic);
            }

            if (host.isBackColorSet())
                setBackground(host.getBackgroundColor());

            // The same as CheckItem: without an action there is no accelerator lookup and no icon,
            // as with the INFO item when its action is null.
            if (action != null) {
                KeyStroke stroke = host.getActionHandler().getKeyStroke(
                        actionId);

                if (stroke != null)
                    setAccelerator(stroke);
            }

            if ((action != null) && (action.getValue("SmallIcon") != null)) {
                setIcon((Icon) action.getValue("SmallIcon"));
            }

            addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        settings.handleEvent(event);
                    }
                });
        }

        public String getActionId() {
            return actionId;
        }

        public boolean isSelectable() {
            return false;
        }

        public String getLocaleId() {
            return localeId;
        }

        public void setLocaleId(String localeId) {
            this.localeId = localeId;
        }
    }
}
