/*
 * Builds context-menu trees from forwarded SAX events and hands each finished tree to the editor.
 * A contextmenu start creates a root node. A menu start adds a submenu and descends into it, and a
 * menu end climbs back to its parent. menuitem and separator add leaves to the current menu, and
 * each menuitem also registers its action id with the editor. Labels come from localeid attributes
 * or action ids and are translated through the LangBase when it holds the key. The currentMenu
 * field carries the insertion point between calls, so a contextmenu element must open before any
 * menu content.
 */
package com.dallator.eop.bean.actionxml;

import com.dallator.eop.bean.contextmenu.ContextMenuHandler;
import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.util.LangBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MenuTreeBuilder {
    private Editor editor;
    
    private String localeId;

    /**
     * Insertion point for new nodes. It is null until the first contextmenu start, so menu content
     * before that start would fail on addChild.
     */
    private MenuNode currentMenu;

    private LangBase lang;
    
    /**
     * A node is also the list of its own children, stored as MenuNode entries of the ArrayList.
     */
    public static class MenuNode extends ArrayList {
        private String localeId;
        
        private String actionId;
        
        private boolean separator;
        
        private boolean menu;
        
        private MenuNode parent;
        
        private boolean root;
        
        private final MenuTreeBuilder builder;
        
        public MenuNode(MenuTreeBuilder builder) {
            this.builder = builder;
            separator = false;
            menu = false;
            root = false;
            root = true;
        }
        
        /**
         * The kind is derived from which values are present: (null, "File") gives a submenu,
         * (null, null) gives a separator, and any non-null action gives an item, even with a null
         * label.
         */
        public MenuNode(MenuTreeBuilder builder, String action, String label) {
            this.builder = builder;
            separator = false;
            menu = false;
            root = false;
            if (action == null && label != null) {
                menu = true;
            } else if (action == null && label == null) {
                separator = true;
            }
            this.actionId = action;
            this.localeId = label;            
        }
        
        public boolean isMenu() {
            return menu;
        }
        
        public boolean isRoot() {
            return root;
        }
        
        void setParent(MenuNode p) {
            parent = p;
        }
        
        public MenuNode getParent() {
            return parent;
        }
        
        public boolean isSeparator() {
            return separator;
        }
        
        public String getLocaleId() {
            return localeId;
        }
        
        public String getActionId() {
            return actionId;
        }
        
        /**
         * Separators cannot hold children, so adding to one throws. The child's parent link is set
         * so that endElement can climb back up.
         */
        public void addChild(MenuNode c) {
            if (separator) {
                throw new RuntimeException();
            }
            add(c);
            c.setParent(this);
        }
        
        /**
         * Searches the parent by identity. For children [a, b, c], b yields c, while c yields null
         * because get(3) throws and the exception is turned into null.
         */
        public MenuNode getNextSibling() {
            int index = -1;
            for (int i = 0; i < parent.size(); i++) {
                if (parent.get(i) == this) {
                    index = i;
                    break;
                }
            }
            try {
                return (MenuNode)parent.get(index + 1);
            } catch (Exception e) {
                return null;
            }
        }
        
        /**
         * Always reads index 0, so it returns the parent's first child, or null if that get
         * throws.
         */
        public MenuNode getFirstSibling() {
            int index = parent.indexOf(this);
            index = index - index;
            try {
                return (MenuNode)parent.get(index);
            } catch (Exception e) {
                return null;
            }
        }
        
        public boolean hasChildren() {
            return size() != 0;
        }
    }
    
    public MenuTreeBuilder(LangBase lang, Editor editor) {
        this.editor = editor;
        this.lang = lang;
    }    
    
    public void startElement(String nsURI, String localName, String rawName,
        Attributes attributes) {
        MenuNode node = null;
        if (rawName.equals("menu")) {
            String localeId = attributes.getValue("localeid");                                                
            localeId = localize(localeId);
            node = new MenuNode(this, null, localeId);
            currentMenu.addChild(node);
            currentMenu = node;
        } else if (rawName.equals("menuitem")) {
            // Every menuitem registers its action with the editor. The label falls back to the
            // action id when no localeid attribute is present.
            editor.registerAction(attributes.getValue("actionid"));
            String label = resolveLocaleId(attributes, attributes
                .getValue("actionid"));
            label = localize(label);
            node = new MenuNode(this, attributes.getValue("actionid"), label);
            currentMenu.addChild(node);
        } else if (rawName.equals("separator")) {
            node = new MenuNode(this, null, null);
            currentMenu.addChild(node);
        } else if (rawName.equals("contextmenu")) {
            currentMenu = new MenuNode(this);
        }
    }

    public void endElement(String namespaceURI, String localName, String rawName) {
        if (rawName.equals("menu")) {
            currentMenu = currentMenu.getParent();
        } else if (rawName.equals("contextmenu")) {
            // The editor must implement ContextMenuHandler, otherwise the cast throws
            // ClassCastException. currentMenu stays pointing at the finished root.
            currentMenu.getParent();
            ((ContextMenuHandler)editor).addMenuItem(currentMenu);
        }
    }

    /**
     * Returns the translated text when the language base holds the key, and otherwise the key
     * itself, so untranslated ids show as raw labels.
     */
    String localize(String key) {
        if (lang.contains(key)) {
            return lang.getString(key);
        }
        return key;
    }
    
    /**
     * Prints each node depth first, one line per node, all with the same ROOT prefix regardless of
     * depth.
     */
    void printTree(MenuNode root) {
        System.out.println("ROOT localeID :" + root.localeId + " actionID:" + root.actionId);
        MenuNode child = null;
        if (root.hasChildren()) {
            for (int i = 0; i < root.size(); i++) {
                printTree((MenuNode)root.get(i));                
            }
        }
    }
    
    private String resolveLocaleId(Attributes attributes, String actionsId) {
        if (attributes.getValue("localeid") != null) {
            return attributes.getValue("localeid");
        }
        return actionsId;
    }
}
