package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.BeanEventListener;
import com.dallator.eop.bean.EditorEvent;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.japplet.constants.EditorController;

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

/**
 * This class is the XML handler for building the menu system of the Editor. It
 * takes the menu XML elements and creates the appropriate menus.
 */
public class MenuBuilder implements MenuXmlHandler, BeanEventListener {

	/**
	 * Built on the "menubar" start element; null until then, so every other element must come
	 * inside it.
	 */
	JMenuBar menuBar;

	EditorBean2 app;

	EditorController state;

	/**
	 * Always the top of menuStack, or null when the stack is empty, in which case a new menu goes
	 * straight onto the menu bar.
	 */
	JMenu currentMenu;

	Stack menuStack;

	/**
	 * Menus whose entries handleEvent refills or reselects: font size, font type, paragraph style
	 * and both style sheet menus.
	 */
	ArrayList submenus;

	/**
	 * Every component whose enabled and selected state handleEvent refreshes by its action id;
	 * each one must be an ActionDescriptor, or updateState throws.
	 */
	ArrayList buttons;

	/**
	 * Mnemonics are still stripped from labels on a Mac, but never set there.
	 */
	boolean isMac = false;
	
	/**
	 * Constructor
	 */
	public MenuBuilder(EditorBean2 app, EditorController state) {
		this.app = app;
		this.state = state;
		menuStack = new Stack();
		submenus = new ArrayList();
		buttons = new ArrayList();

		// Get the OS default and decide if it is Macintosh. Used for
		// displaying the mnemonic keys of the menus.
		isMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);
	}

	/**
	 * Called per XML element in document order; nesting of "menu" elements becomes the submenu
	 * hierarchy.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equals("menubar")) {
			menuBar = new ThemedMenuBar(); // Use the new menu bar class
			
			// Add the logo icon menu to the menu bar.
			Action a = app.getAction("INFO");
			JMenu iconMenu = new IconMenu();
			menuBar.add(iconMenu);
			iconMenu.add(new ActionMenuItem("INFO", localize("INFO"), a));

		} else if (qName.equals("menu")) {
			addMenu(attributes);
			if (app.isColorOverridden()) {
				currentMenu.getPopupMenu()
						.setBackground(app.getBackgroundColor());
				currentMenu.getPopupMenu().setOpaque(true);
			}

		} else if (qName.equals("menuitem")) {
			// Since certain action ids are actually submenus we have to
			// handle those as menus, create them, populate them from
			// editor configuration options etc and save them for later
			// when the GUI state is changed we will update their states.
			String actionId = attributes.getValue("actionid");
			Action action = app.getAction(actionId);

			// These ids are declared as "menuitem" but become submenus, so no matching "menu" end
			// element will pop them.
			if ((actionId.equals("FONTSIZE")) || (actionId.equals("FONTTYPE"))
					|| (actionId.equals("PARAGRAPHSTYLE"))
					|| (actionId.equals("STYLESHEET"))
					|| (actionId.equals("ADVANCEDSTYLESHEET"))) {
				// Create it, we'll populate it and save it's reference
				addMenu(attributes);
				submenus.add(currentMenu);
				buttons.add(currentMenu);
				
				// Add sub menu items
				if (actionId.equals("FONTSIZE")) {
					Vector sizes = state.getParagraphStyles();
					for (int i = 0; i < sizes.size(); i++) {
						JMenuItem item = new CheckMenuItem(
								"FONTSIZE", (String) sizes
										.elementAt(i), null);
						currentMenu.add(item);
					}
				} else if (actionId.equals("FONTTYPE")) {
					JMenuItem item = new CheckMenuItem(
							"FONTTYPE", localize("DF"), null);
					currentMenu.add(item);
					Enumeration e = state.getEditorSettings().getRegisteredNames();
					if (e != null) {
						for (; e.hasMoreElements();) {
							JMenuItem result = new CheckMenuItem(
									"FONTTYPE",
									(String) e.nextElement(), null);
							currentMenu.add(result);
						}
					} else {
						// No configured font families: list the system fonts
						// in a grid of ten rows.
						currentMenu.getPopupMenu().setLayout(
								new GridLayout(10, 1));
						String[] _fonts = GraphicsEnvironment
								.getLocalGraphicsEnvironment()
								.getAvailableFontFamilyNames();
						for (int i = 0; i < _fonts.length; i++) {
							JMenuItem result = new CheckMenuItem(
									"FONTTYPE", _fonts[i],
									null);
							currentMenu.add(result);
						}
					}
				} else if (actionId.equals("PARAGRAPHSTYLE")) {

					Vector styles = state.getTableList(false);

					for (int i = 0; i < styles.size(); i++) {
						JMenuItem item = new CheckMenuItem(
								"PARAGRAPHSTYLE",
								(String) styles.elementAt(i), null);
						currentMenu.add(item);
					}
					if (currentMenu.getItemCount() == 0) {
						JMenuItem item = new CheckMenuItem(
								"PARAGRAPHSTYLE",
								localize("PSD"), null);
						currentMenu.add(item);
					}
				} else if (actionId.equals("STYLESHEET")) {
					JMenuItem item = new CheckMenuItem(
							"STYLESHEET", localize("NFZ"),
							null);
					currentMenu.add(item);
				}
				// Closes the submenu here, since its end element is "menuitem" and endElement only
				// pops on "menu".
				if (menuStack.size() != 0) {
					menuStack.pop();
				}
				currentMenu = (menuStack.size() != 0 ? (JMenu) menuStack.peek()
						: null);
			} else if ((actionId.equals("BOLD")) || (actionId.equals("ITALIC"))
					|| (actionId.equals("UNDERLINE"))
					|| (actionId.equals("STRIKETHROUGH"))
					|| (actionId.equals("SUBSCRIPT"))
					|| (actionId.equals("SUPERSCRIPT"))
					|| (actionId.equals("AUTOSPELLCHECK"))
					|| (actionId.equals("STANDALONE"))
					|| (actionId.equals("INSERTSPAN"))
					|| (actionId.equals("SHOWNALLCHAR"))
					|| (actionId.equals("ALIGNCENTER"))
					|| (actionId.equals("ALIGNJUSTIFY"))
					|| (actionId.equals("ALIGNLEFT"))
					|| (actionId.equals("ALIGNRIGHT"))
					|| (actionId.equals("CIRCLEUNORDEREDLIST"))
					|| (actionId.equals("DISCUNORDEREDLIST"))
					|| (actionId.equals("LOWERALPHAORDEREDLIST"))
					|| (actionId.equals("NUMERICORDEREDLIST"))
					|| (actionId.equals("ORDEREDLIST"))
					|| (actionId.equals("SQUAREUNORDEREDLIST"))
					|| (actionId.equals("UNORDEREDLIST"))
					|| (actionId.equals("UPPERALPHAORDEREDLIST"))
					|| (actionId.equals("LOWERROMANORDEREDLIST"))
					|| (actionId.equals("UPPERROMANORDEREDLIST"))
					|| (actionId.equals("SHOWWYSIWYGVIEW"))
					|| (actionId.equals("SHOWSOURCEVIEW"))
					|| (actionId.equals("SOURCELINESWRAP"))
					|| (actionId.equals("SOURCESYNTAXHIGHLIGHT"))
					|| (actionId.equals("SHOWTABLEGRID")) || (actionId.equals("DIFF"))) {

				// These are checkbox items and thier GUI state needs
				// updating when the menu is shown
				String localeID = resolveLocaleId(attributes, actionId);
				JMenuItem item = new CheckMenuItem(actionId, localize(localeID), action);
				((CheckMenuItem)item).setArgument(localeID);
				currentMenu.add(item);
				buttons.add(item);
			} else if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
				// these are not added to the menu
			} else {
				String localeID = resolveLocaleId(attributes, actionId);
				ActionMenuItem item = new ActionMenuItem(actionId, localize(localeID), action);
				item.setArgument(localeID);
				currentMenu.add(item);
				buttons.add(item);
			}

		} else if (qName.equals("separator")) {
			// Requires an open menu; a separator directly under "menubar" finds currentMenu null.
			currentMenu.add(new ThemedSeparator());
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("menu")) {
			if (menuStack.size() != 0) {
				menuStack.pop();
			}
			currentMenu = ((menuStack.size() != 0) ? (JMenu) menuStack.peek()
					: null);
		}
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * Pushes the new menu and makes it current; the caller or endElement must pop it to return to
	 * the parent.
	 */
	void addMenu(Attributes attributes) {

		String localeID = resolveLocaleId(attributes, attributes.getValue("actionid"));
		OverflowMenu menu = new OverflowMenu(attributes.getValue("actionid"), localize(localeID));
		menu.setArgument(localeID);

		// If there is no current menu we'll create it on the
		// menubar,
		// otherwise we'll create it as a submenu of the current
		if (currentMenu != null) {
			currentMenu.add(menu);
		} else {
			menuBar.add(menu);
		}
		currentMenu = menu;
		menuStack.push(menu);
	}

	/**
	 * Localize a string looking for a key in the language file. If it is not
	 * found just return the passed in string.
	 */
	public String localize(String key) {
		if (app.getLangBase().contains(key)) {
			return app.getLangBase().getString(key);
		} else {
			return key;
		}
	}

	/**
	 * Get the mnemonic out of an string. The string could be something like:
	 * "&Bold" and this should be interpreted as '&' is the stand in character
	 * for a mnemonic, in this case "B" is the character used as the mnemonic.
	 */
	public static int mnemonicOf(String buttonString) {
		// default, no mnemonic
		int mnemonic = -1; 

		// look for the mnemonic marker and get the mnemonic
		int found = buttonString.indexOf('&');
		if (found != -1) {
			// is the mnemonic at the end or premature end of the
			// string, if so return -1 to indicate no mnemonic
			if (found == buttonString.length() - 1) {
				return -1; 
			}
			// correct location of mnemonic, return it
			mnemonic = buttonString.charAt(found + 1);
		}
		return mnemonic;
	}

	/**
	 * This is the callback that accepts the state change notification from the
	 * various state system keepers. It then updates all of the menu items that
	 * respond to that event.
	 */
	public void handleEvent(EditorEvent event) {

		// Update any custom sub-menu entries such as
		// font-size, font-type, paragraph style.
		int count = submenus.size();
		for (int idx = 0; idx < count; idx++) {
			JMenu menu = (JMenu) submenus.get(idx);

			if (((ActionDescriptor)menu).getDisplayName().equals("FONTSIZE")) {

				// A missing or zero font size is shown as the default entry.
				String currentSetting = state.getActionHandler()
						.getAttributeValue("FONTSIZE");
				// A size of "0" and an absent size both select the NFZ entry.
				if ((currentSetting == null)
						|| (currentSetting != null && currentSetting
								.equals("0"))) {
					currentSetting = localize("NFZ");
				}
				for (int i = 0; i < menu.getItemCount(); i++) {
					if (currentSetting.equals(menu.getItem(i).getText())) {
						menu.getItem(i).setSelected(true);
					} else {
						menu.getItem(i).setSelected(false);
					}
				}
			} else if (((ActionDescriptor)menu).getDisplayName().equals("FONTTYPE")) {
				String currentFont = state.getActionHandler().getAttributeValue(
						"FONTTYPE");
				for (int i = 0; i < menu.getItemCount(); i++) {
					// With no font in the state, only the default DF entry is selected.
					if (currentFont != null) {
						menu.getItem(i).setSelected(
								currentFont.equals(menu.getItem(i).getText()));
					} else {
						menu.getItem(i).setSelected(
								localize("DF").equals(menu.getItem(i).getText()));
					}
				}

			} else if (((ActionDescriptor)menu).getDisplayName().equals("PARAGRAPHSTYLE")) {
				String currentParaStyle = state.getActionHandler()
						.getAttributeValue("PARAGRAPHSTYLE");
				// Recognized codes are mapped to their localized labels; any other value is
				// compared as it stands.
				if (currentParaStyle == null) {
					currentParaStyle = localize("PSD");
				} else if (currentParaStyle.equals("H1")) {
					currentParaStyle = localize("PH1");
				} else if (currentParaStyle.equals("H2")) {
					currentParaStyle = localize("PH2");
				} else if (currentParaStyle.equals("H3")) {
					currentParaStyle = localize("PH3");
				} else if (currentParaStyle.equals("H4")) {
					currentParaStyle = localize("PH4");
				} else if (currentParaStyle.equals("H5")) {
					currentParaStyle = localize("PH5");
				} else if (currentParaStyle.equals("H6")) {
					currentParaStyle = localize("PH6");
				} else if (currentParaStyle.equals("STANDARD")) {
					currentParaStyle = localize("PSD");
				} else if (currentParaStyle.equals("PRE")) {
					currentParaStyle = localize("PRE");
				} else if (currentParaStyle.equals("NONE")) {
					currentParaStyle = localize("NONE");
				} else if (currentParaStyle.equals("DIV")) {
					currentParaStyle = localize("DIV");
				}
				for (int i = 0; i < menu.getItemCount(); i++) {
					if (currentParaStyle.equals(menu.getItem(i).getText())) {
						menu.getItem(i).setSelected(true);
					} else {
						menu.getItem(i).setSelected(false);
					}
				}
			} else if (((ActionDescriptor)menu).getDisplayName().equals("STYLESHEET")) {
				// This menu is rebuilt on every event; removeAll also drops its overflow submenu
				// so new entries start on the menu itself.
				menu.removeAll();
				Action action = app.getAction("STYLESHEET");

				String activeUrl = state.getDocumentUrl();
				Vector linkSheets = state.getObjectList(false);
				int count2 = linkSheets.size();

				String dummy = localize("NFZ");
				JMenuItem item = new CheckMenuItem(
						"STYLESHEET", dummy, action);
				((CheckMenuItem)item).setArgument(dummy);
				menu.add(item);
				// The NFZ entry is selected only when the document has no URL.
				if(activeUrl==null){
				    item.setSelected(true);
				}
				boolean found = false;
				if (activeUrl != null) {
					if (linkSheets.contains(activeUrl)) {
						found = true;
					}
				}
				// A document URL that is not among the linked sheets gets its own selected entry
				// right after NFZ.
				if(!found){
				    if(activeUrl!=null){
				        item = new CheckMenuItem(
							"STYLESHEET", activeUrl, action);
						menu.add(item);
						item.setSelected(true);
				    }
				}
				for (int j = 0; j < count2; j++) {
					item = new CheckMenuItem(
							"STYLESHEET",
							(String) linkSheets.elementAt(j), action);
					menu.add(item);
					// The found check comes first, so equals is never reached with a null
					// activeUrl.
					if(found&&activeUrl.equals((String) linkSheets.elementAt(j))){
					    item.setSelected(true);
					}
				}
			} else if (((ActionDescriptor)menu).getDisplayName().equals("ADVANCEDSTYLESHEET")) {
				menu.removeAll();// remove all menuitems on the poped menu
				Action action = app.getAction("ADVANCEDSTYLESHEET");
				String activeUrl = state.getEditorState();
				if (activeUrl.equals("H1")) {
					activeUrl = localize("PH1");
				} else if (activeUrl.equals("H2")) {
					activeUrl = localize("PH2");
				} else if (activeUrl.equals("H3")) {
					activeUrl = localize("PH3");
				} else if (activeUrl.equals("H4")) {
					activeUrl = localize("PH4");
				} else if (activeUrl.equals("H5")) {
					activeUrl = localize("PH5");
				} else if (activeUrl.equals("H6")) {
					activeUrl = localize("PH6");
				} else if (activeUrl.equals("STANDARD")) {
					activeUrl = localize("PSD");
				} else if (activeUrl.equals("PRE")) {
					activeUrl = localize("PRE");
				} else if (activeUrl.equals("NONE")) {
					activeUrl = localize("NONE");
				} else if (activeUrl.equals("DIV")) {
					activeUrl = localize("DIV");
				}

				Vector styleSheet = state.getLinkList(true);// update the
															// stylesheet table,
															// then get the
															// stylesheet table
				JMenuItem curr = null;
				boolean found = false;
				int count3 = styleSheet.size();
				boolean external=false;
				for (int k = 0; k < count3; k++) {
					// Entries are Object arrays with the name at index 0; the NFZA heading is
					// inserted once, before the first name that contains a dot.
					if(!external&&((Object[]) styleSheet
								.elementAt(k))[0].toString().indexOf('.')!=-1){
							String dummy = localize("NFZA");
							JMenuItem item= new CheckMenuItem(
									"ADVANCEDSTYLESHEET", dummy, null);
							((CheckMenuItem)item).setArgument(dummy);
							menu.add(item);
						external=true;
					}
					JMenuItem item = new CheckMenuItem(
							"ADVANCEDSTYLESHEET",
							((Object[]) styleSheet
									.elementAt(k))[0].toString(), action);
					
					menu.add(item);
					if ((activeUrl!=null)&&(activeUrl.equals(((Object[]) styleSheet
							.elementAt(k))[0].toString(  )))) {
						item.setSelected(true);
						found = true;
					}
				}
				// A state matching no listed entry is appended as an extra selected item.
				if (!found) {
				    styleSheet.add(activeUrl);
				    curr = new CheckMenuItem(
						    "ADVANCEDSTYLESHEET", activeUrl, action);
				    menu.add(curr);
				    curr.setSelected(true);
				}
				  
			}
		}

		// Update enablement and select state on all of the menu items that need
		// to do that.
		count = buttons.size();
		for (int idx = 0; idx < count; idx++) {
			updateState((AbstractButton) buttons.get(idx));
		}
	}

	/**
	 * Update the state of the button given the actionID attached to the button.
	 */
	private void updateState(AbstractButton button) {
		if (button == null) {
			return;
		}
		// only action descriptors are expected here
		if (!(button instanceof ActionDescriptor)) {
			throw new RuntimeException();
		}
		ActionDescriptor descriptor = (ActionDescriptor) button;
		String actionId = descriptor.getDisplayName();
		if (actionId == null) {
			return; // we have a unparsable button
		}
		// now update its state
		button.setEnabled(state.getActionHandler().isActionEnabled(actionId));
		if (button instanceof CheckMenuItem) {
			button.setSelected(state.getActionHandler().isActionChecked(actionId));
		}
	}
	
	private String resolveLocaleId(Attributes a, String defaultLocaleId){
		if(a.getValue("localeid")!=null){
			return a.getValue("localeid");
		}else{
			return defaultLocaleId;
		}
	}

	/**
	 * Our overflow menu items are action descriptors which also are menu items.
	 * <P>
	 */
	public class OverflowMenu extends JMenu implements ActionDescriptor {
		boolean bypassOverflow = false;

		OverflowMenu overflowMenu = null;

		/**
		 * Replaced in the constructor by the screen height in menu items minus two, e.g. 1000 / 20
		 * - 2 = 48.
		 */
		int maxItems = 15;

		String actionId;

		String argument=null;

		OverflowMenu(String actionId, String name) {
			this.actionId = actionId;

			// Handle menu mnemonics on non-macintosh platforms
			boolean foundMnemonic = false;
			int mnemonic = mnemonicOf(name);

			if (mnemonic != -1) {
				foundMnemonic = true;
				StringBuffer buf = new StringBuffer(name);
				buf.deleteCharAt(buf.indexOf("&"));
				name = buf.toString();
			}

			setText(name);
			if (foundMnemonic) {
				if (!isMac) {
					setMnemonic((char) mnemonic);
				}
			}

			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}

			// Query how tall menu items are, using a JMenuItem. Limit the
			// number of visible items to what fits in the user's screen
			// real estate available.
			JMenuItem temp = new JMenuItem("Temporary") {
				@Override
				public boolean isPreferredSizeSet() {
					// Always let the UI derive the preferred size.
					return false;
				}
			};
			Dimension size = temp.getPreferredSize();
			if (size.height > 0) {
				temp = null;
				int count = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getMaximumWindowBounds().height
						/ size.height - 2;
				if (count > 0) {
					maxItems = count;
				}
			}
		}

		public String getDisplayName() {
			return actionId;
		}

		public String getArgument(){
			return argument;
		}
		
		public void setArgument(String arg){
			argument=arg;
		}
		
		public boolean isEnabled2() {
			return false;
		}

		/**
		 * With maxItems 48, items 1 to 47 go here, the 48th creates the MORE menu as this menu's
		 * last entry, and that and every later item goes there.
		 */
		@Override
		public JMenuItem add(JMenuItem item) {

			if (bypassOverflow) {
				return super.add(item);
			} else if (overflowMenu != null) {
				return overflowMenu.add(item);
			} else if (getItemCount() < maxItems - 1) {
				return (super.add(item));
			} else {
				overflowMenu = new OverflowMenu(null, localize("MORE"));
				super.add(overflowMenu);
				// Let the popup know we changed the size.
				super.getPopupMenu().pack();
				return overflowMenu.add(item);
			}
		}

		@Override
		public void removeAll() {
			super.removeAll();
			overflowMenu = null;
		}

		/**
		 * Shows the popup at the origin computed below instead of the default placement; a
		 * disabled menu never opens or closes its popup.
		 */
		@Override
		public void setPopupMenuVisible(boolean b) {
			if (bypassOverflow) {
				super.setPopupMenuVisible(b);
				return;
			}

			if (isEnabled()) {
				boolean isVisible = isPopupMenuVisible();
				if (b != isPopupMenuVisible()) {
					if ((b == true) && isShowing()) {
						Point p = getPopupMenuOrigin();
						getPopupMenu().show(this, p.x, p.y);
					} else {
						getPopupMenu().setVisible(false);
					}
				}
			}
		}

		/**
		 * Computes the origin for the receiver's popup menu
		 */
		@Override
		protected Point getPopupMenuOrigin() {
			int x = 0;
			int y = 0;
			JPopupMenu pm = getPopupMenu();

			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension m = this.getSize();
			Dimension pmSize = pm.getPreferredSize();

			Point position = getLocationOnScreen();

			if (getParent() instanceof JPopupMenu) {
				if (getComponentOrientation().isLeftToRight()) {
					// First determine x:
					if (position.x + m.width + pmSize.width < s.width)
						x = m.width; // Position on right
					else
						x = 0 - pmSize.width; // Position on left
				} else {
					if (position.x < pmSize.width) {
						x = m.width; // Position on right
					} else
						x = 0 - pmSize.width; // Position on left
				}

				// Determine y:
				if (position.y + pmSize.height < s.height) {
					y = 0; // Align tops
				} else {
					y = m.height - pmSize.height; // Align bottoms
					// Keeps the popup top on screen, e.g. position.y 100 and y -300 become y -80,
					// putting the top at screen row 20.
					if (y < 0 - position.y) { // Except don't go off the top
						y = 0 - position.y + 20;
					}
				}
			} else {
				if (getComponentOrientation().isLeftToRight()) {
					// First determine x:
					if (position.x + pmSize.width < s.width)
						x = 0; // Align left sides
					else
						x = m.width - pmSize.width; // Align right sides
				} else {
					// First determine x:
					if (position.x + m.width < pmSize.width)
						x = 0; // Align left sides
					else
						x = m.width - pmSize.width; // Align right sides
				}

				// Determine y:
				if (position.y + m.height + pmSize.height < s.height)
					y = m.height; // Align top of popup with bottom of menu
				else {
					y = 0 - pmSize.height; // Align bottom of menu with bottom
											// of popup
					if (y < 0 - position.y) { // Except don't go off the top
						y = 0 - position.y + 20;
					}
				}

			}
			return new Point(x, y);
		}
	}

	/**
	 * Our menu items are action descriptors which also are menu items.
	 * <P>
	 */
	public class ActionMenuItem extends JMenuItem implements ActionDescriptor {
		String actionId;
		String argument=null;
		ActionMenuItem(String actionId, String name, Action action) {
			this.actionId = actionId;
			// Handle menu mnemonics on non-macintosh platforms
			boolean foundMnemonic = false;
			int mnemonic = mnemonicOf(name);

			if (mnemonic != -1) {
				foundMnemonic = true;
				StringBuffer buf = new StringBuffer(name);
				buf.deleteCharAt(buf.indexOf("&"));
				name = buf.toString();
			}

			setText(name);

			if (foundMnemonic) {
				if (!isMac) {
					setMnemonic((char) mnemonic);
				}
			}

			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}

			if (action != null) {
				KeyStroke key = app.getController().getKeyStroke(actionId);
				if (key != null) {
					setAccelerator(key);
				}
			}

			if (action != null) {
				Object icon = action.getValue("SmallIcon");
				if (icon != null) {
					setIcon((Icon) icon);
				}
			}

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					state.handleActionEvent(ae);
				}
			});
		}

		public String getDisplayName() {
			return actionId;
		}

		public boolean isEnabled2() {
			return false;
		}

		public String getArgument(){
			return argument;
		}
		
		public void setArgument(String arg){
			argument=arg;
		}

	}

	/**
	 * Our menu items are action descriptors which also are menu items.
	 * <P>
	 */
	public class CheckMenuItem extends JCheckBoxMenuItem implements
			ActionDescriptor {

		String actionId;
		String argument=null;

		CheckMenuItem(String actionId, String name, Action action) {
			this.actionId = actionId;

			// Handle menu mnemonics on non-macintosh platforms
			boolean foundMnemonic = false;
			int mnemonic = mnemonicOf(name);

			if (mnemonic != -1) {
				foundMnemonic = true;
				StringBuffer buf = new StringBuffer(name);
				buf.deleteCharAt(buf.indexOf("&"));
				name = buf.toString();
			}

			setText(name);

			if (foundMnemonic) {
				if (!isMac) {
					setMnemonic((char) mnemonic);
				}
			}

			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}

			// Set keystroke if it exists
			if (action != null) {
				KeyStroke key = app.getController().getKeyStroke(actionId);

				if (key != null) {
					setAccelerator(key);
				}

			}

			if (action != null) {
				Object icon = action.getValue("SmallIcon");
				if (icon != null) {
					setIcon((Icon) action.getValue("SmallIcon"));
				}
			}

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					state.handleActionEvent(ae);
				}
			});
		}

		public String getDisplayName() {
			return actionId;
		}

		public boolean isEnabled2() {
			return false;
		}

		public String getArgument(){
			return argument;
		}
		
		public void setArgument(String arg){
			argument=arg;
		}
	}

	public class IconMenu extends JMenu {
		Dimension preferredSize;

		Image logo;

		IconMenu() {
			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}

			// The icon is loaded from the action manager's resources; the logo menu has no text.
			logo = app.getController().loadImage("icons/dallator16x16.gif");
			setIcon(new ImageIcon(logo));

			preferredSize = new Dimension(getIcon().getIconWidth() + 4,
					getIcon().getIconHeight());
		}
	}

	public class ThemedSeparator extends JPopupMenu.Separator {
		ThemedSeparator() {
			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}
		}
	}

	public class ThemedMenuBar extends JMenuBar {
		ThemedMenuBar() {
			if (app.isColorOverridden()) {
				setBackground(app.getBackgroundColor());
				setOpaque(true);
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			// The fill runs after the look and feel paints, so the override colour covers its
			// background.
			super.paintComponent(g);
			if (app.isColorOverridden()) {
				int width = getWidth();
				int height = getHeight();
				g.setColor(app.getBackgroundColor());
				g.fillRect(0, 0, width, height);
			}
		}
	}

	/**
	 * Clean up the xml handler so that the objects are not strongly referenced
	 * anymore.
	 */
	public void release() {
		app = null;
		state = null;
		menuBar = null;

		buttons.clear();
		buttons = null;

		submenus.clear();
		submenus = null;

		menuStack.removeAllElements();
		menuStack = null;
	}
}
