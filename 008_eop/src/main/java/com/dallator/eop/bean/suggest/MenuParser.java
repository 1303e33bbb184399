/*
 * Builds a context menu tree from the elements of a contextmenu section, received one SAX event at
 * a time, and hands the finished tree to the InputHandler, which must be a SpellCheckPopup.
 * currentMenu tracks the node that new children attach to. A contextmenu element starts a root, a
 * menu element adds a submenu and descends into it, menuitem and separator elements add leaves,
 * and closing a menu climbs back through the parent link. Labels are localized through LangBase,
 * falling back to the id itself.
 */
package com.dallator.eop.bean.suggest;

import com.dallator.eop.bean.spellcheck.SpellCheckPopup;
import com.dallator.eop.editor.InputHandler;
import com.dallator.eop.editor.util.LangBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MenuParser {

    private InputHandler menuEditor;
    private String pendingLocale;
    /**
     * The node that new children are added to. It is null until a contextmenu element opens, so
     * that element must come first.
     */
    private MenuNode currentMenu;
    private LangBase resources;

    public MenuParser(LangBase resources, InputHandler menuEditor){
        this.menuEditor = menuEditor;
        this.resources = resources;
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts)
    {
        MenuNode mn = null;
        if (qName.equals("menu")){
            // A submenu's label comes only from its localeid attribute, with no action-id
            // fallback.
            mn = new MenuNode (this, null, localize(atts.getValue("localeid")));
            currentMenu.addChild(mn);
            currentMenu = mn;
        } else if (qName.equals("menuitem")) {
            menuEditor.getAction((String)atts.getValue("actionid"));
            /*
                Support handling to localize the MenuItem presentation-text. If localeid is not specified
                the actionid is used to resolve a label (text + menu image).
             */
            mn = new MenuNode(this, atts.getValue("actionid"),localize(resolveLocaleId(atts, atts.getValue("actionid"))));
            currentMenu.addChild(mn);
        } else if (qName.equals("separator")) {
            mn = new MenuNode(this, null, null);
            currentMenu.addChild(mn);
        } else if (qName.equals("contextmenu")) {
            currentMenu = new MenuNode(this);
        }
    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qName)
    {
        if (qName.equals("menu")){
            currentMenu = currentMenu.getParent();
        } else if (qName.equals("contextmenu")) {
            // Closing the section hands the root to the popup; the cast throws ClassCastException
            // for any other InputHandler.
            currentMenu.getParent();
            ((SpellCheckPopup)menuEditor).addItem(currentMenu);
        }
    }

    /**
     * Returns the localized text for the id, or the id itself if none exists.
     */
    String localize(String id) {
        if (resources.contains(id))
        return resources.getString(id);
        else {return id;}
    }

    /**
     * Prints each node depth-first, parent before children, with every line labelled ROOT.
     */
    void printTree(MenuNode menuNode){
        System.out.println("ROOT localeID :"+menuNode.localeId+" actionID:"+menuNode.actionId);
        MenuNode aktMenu = null;
        if (menuNode.hasChildren()){
            for (int i=0; i<menuNode.size(); i++){
                printTree((MenuNode)menuNode.get(i));
            }
        }
    }

    private String resolveLocaleId(Attributes atts, String actionId) {
        if (atts.getValue("localeid") != null){
            return atts.getValue("localeid");
        } else {
            return actionId;
        }
    }

/**
 * A tree node that is also the list of its own children. Its kind is fixed at construction, and
 * addChild sets the parent link.
 */
public static class MenuNode extends ArrayList {

    private String actionId;
    private String localeId;
    private boolean separator = false;
    private boolean submenu = false;
    private MenuNode parent;
    private boolean root = false;
    private final MenuParser parser;


    /**
     * A root has no action, label or parent.
     */
    public MenuNode(MenuParser parser) {
        this.parser = parser;
        root = true;
    }

    public MenuNode(MenuParser parser, String actionid, String localeid) {
        this.parser = parser;
        // The kind is inferred from the nulls: a label without an action makes a submenu, neither
        // makes a separator, and an action id makes a plain item.
        if (actionid == null && localeid != null){
            submenu = true;
        } else if (actionid == null && localeid == null) {
            separator=true;
        }
        actionId = actionid;
        localeId = localeid;
    }

    public boolean isSubmenu() {
        return submenu;
    }

    public boolean isRoot() {
        return root;
    }

    void setParent(MenuNode parent) {
        this.parent = parent;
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

    public void addChild(MenuNode child) {
        //no children allowed
        if (separator) { throw new RuntimeException(); }
        // Separators reject children with a RuntimeException. The back-link set here is the one
        // that endElement climbs.
        add(child);
        child.setParent(this);
    }

    public MenuNode nextSibling() {
        int pos = positionInParent();
        try {
            // Past the last child, get throws and null is returned.
            return (MenuNode)parent.get(pos + 1);
        } catch (Exception e) {
            return null;
        }
    }

    public MenuNode previousSibling() {
        int pos = positionInParent();
        // For the first child this gives -1, which get rejects, so null is returned.
        pos -= 1;
        try {
            return (MenuNode)parent.get(pos);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasChildren() {
        return size() == 0 ? false : true;

    }

    private int positionInParent() {
        for (int i = 0; i < parent.size(); i++) {
            // Identity is compared rather than equals, because ArrayList.equals compares contents,
            // and two childless nodes such as separators would match each other.
            if (parent.get(i) == this) {
                return i;
            }
        }
        return -1;
    }
}

}
