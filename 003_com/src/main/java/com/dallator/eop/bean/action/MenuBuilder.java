/*
 * Builds a tree of MenuNode objects from the contextmenu events that ActionsXmlParser forwards. A
 * contextmenu start creates the root, a menu start adds a submenu and descends into it, menuitem
 * and separator starts add leaves, and a menu end climbs back to the parent. The contextmenu end
 * passes the finished root to the InputHandler, which must be a SpellCheckPopup. Labels are looked
 * up in LangBase, and the key itself is used when no translation exists. Events must arrive in
 * document order beginning with contextmenu, since currentMenu is the only state.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.bean.spellcheck.SpellCheckPopup;
import com.dallator.eop.editor.InputHandler;
import com.dallator.eop.editor.util.LangBase;

import java.util.ArrayList;

import javax.swing.Action;

import org.xml.sax.Attributes;

public class MenuBuilder {

	public MenuBuilder(LangBase langBase,InputHandler actions) {
		this.actions = actions;
		this.langBase = langBase;
	}

	/**
	 * Node that new children attach to; null until a contextmenu start creates the root.
	 */
	private MenuNode currentMenu;

	private LangBase langBase;

	private InputHandler actions;

	public void openElement(String uri, String localName, String qName,
			Attributes attributes) {
		Object icon = null;

		if (qName.equals("menu")) {
			// A null action id with a non-null label makes this node a submenu in the MenuNode
			// constructor.
			MenuNode node = new MenuNode(null, localize(attributes
					.getValue("localeid")));
			currentMenu.addChild(node);
			currentMenu = node;
		} else if (qName.equals("menuitem")) {
			Action action = actions.getAction(attributes.getValue("actionid"));
			if (null != action)
				icon = action.getValue(Action.SMALL_ICON);
			// The label key is localeid when present, else the action id; e.g. actionid "copy"
			// with no localeid gives localize("copy").
			MenuNode node = new MenuNode(attributes.getValue("actionid"),
					localize(resolveLocaleId(attributes, attributes
							.getValue("actionid"))));
			currentMenu.addChild(node);
		} else if (qName.equals("separator")) {
			// Both values null marks a separator, and addChild on a separator throws, so
			// separators stay leaves.
			MenuNode node = new MenuNode(null, null);
			currentMenu.addChild(node);
		} else if (qName.equals("contextmenu")){
			currentMenu = new MenuNode();
		}
	}

	public void closeElement(String uri, String localName, String qName) {
		if (qName.equals("menu")) {
			// Returns to the enclosing node; this works because addChild set the parent link when
			// the submenu was added.
			currentMenu = currentMenu.getParent();
		}else if (qName.equals("contextmenu")){
			currentMenu.getParent();
			((SpellCheckPopup)actions).addItem(currentMenu);
		}
	}

	/**
	 * Example: if "cut" is not in langBase, the label is the key "cut" itself.
	 */
	String localize(String key) {
		if (langBase.contains(key)) {
			return langBase.getString(key);
		} else {
			return key;
		}
	}

	void printTree(MenuNode root) {
		System.out.println("ROOT localeID :" + root.localeText + " actionID:"+ root.actionId);
		Object i= null;
		if (root.hasChildren()) {
			for (int i1 = 0; i1 < root.size(); i1++) {
				this.printTree((MenuNode) root.get(i1));
			}
		}
	}
	
	private String resolveLocaleId(Attributes attributes,String actionId)
	{
		if(attributes.getValue("localeid") !=null)
			return attributes.getValue("localeid");
		else
			return actionId;
	}

	
	/**
	 * The node is its own list of children; whether it is a root, submenu, item or separator is
	 * fixed by which constructor ran and its arguments.
	 */
	public class MenuNode extends ArrayList {

		private String actionId;

		private String localeText;

		private boolean separator = false;

		private boolean menu = false;
		
		private MenuNode parent;
		
		private boolean contextMenu = false;

		public MenuNode()
		{
			this.contextMenu = true;
		}
		
		/**
		 * Non-null actionId gives a plain item; null actionId gives a submenu if localeText is
		 * set, or a separator if not.
		 */
		public MenuNode(String actionId, String localeText) {
			if (actionId == null && localeText != null) {
				this.menu = true;
			} else if (actionId == null && localeText == null) {
				this.separator = true;
			}

			this.actionId = actionId;
			this.localeText = localeText;
		}

		
		
		public boolean isMenu() {
			return menu;
		}
		
		public boolean isContextMenu() {
			return contextMenu;
		}

		void setParent(MenuNode node) {
			this.parent = node;
		}

		public MenuNode getParent(){
			return this.parent;
		}
		
		public boolean isSeparator() {
			return separator;
		}

		public String getLocaleText() {
			return localeText;
		}

		public String getActionId() {
			return actionId;
		}
		
		
		/**
		 * Setting the parent here is what getParent, getNextSibling and getFirstSibling rely on.
		 */
		public void addChild(MenuNode node) {
			if (separator) {
				throw new RuntimeException();
			}
			this.add(node);
			node.setParent(this);
		}

		/**
		 * Searches by identity because ArrayList.equals compares contents, so two empty nodes
		 * would match each other; for the last child, get(index + 1) throws and null is returned.
		 */
		public MenuNode getNextSibling() {
			MenuNode parent = this.parent;
			int index = -1;
			for (int i = 0; i < parent.size(); i++) {
				if (parent.get(i) == this) {
					index = i;
					break;
				}
			}
			try {
				return (MenuNode) parent.get(index + 1);
			} catch (Exception e) {
				return null;
			}
		}

		public MenuNode getFirstSibling() {
			MenuNode parent = this.parent;
			int thisIndex = parent.indexOf(this);
			// This is always zero, so the result is the parent's first child, which may be this
			// node itself.
			int index = thisIndex - thisIndex;
			try {
				return (MenuNode) parent.get(index);
			} catch (Exception e) {
				return null;
			}
		}

		public boolean hasChildren() {

			return (this.size() == 0) ? false : true;
		}
	}

}
