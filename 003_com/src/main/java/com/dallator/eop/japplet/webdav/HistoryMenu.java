/*
 * Builds and shows a pop-up list of up to twenty history entries below a toolbar button, so the
 * user can pick how many steps to undo (replaceMode true) or redo (false) in the editor. The
 * constructor creates a HistoryPopupMenu, which fills rows of HistoryItem labels plus a cancel
 * button and a count label, then places the popup under the button that raised the event. Hovering
 * a row paints it and every row above it blue and writes the step count into the shared count
 * label. Pressing a row hides the popup and calls undoTo or redoTo with that row's 1-based index.
 * While the popup is visible, spell checking is off and tracking on; hiding it reverses both and
 * notifies the editor.
 */
package com.dallator.eop.japplet.webdav;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.japplet.actions.EditorToolBar.ToolButton;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Shows and implements the operation for a pop-up menu entry. Those entries are
 * the navigation step for undo and redo.
 */
public class HistoryMenu {
	final int paddingX = 3;
	final int paddingY = 3;
	final int minWidth = 100;
	protected HistoryPopupMenu popup = null;
	Hashtable lookup;
	LangBase lang;
	JButton cancelButton = null;
	JLabel countLabel = null;
	boolean selectionMade = false;
	HistoryItem[] items;
	/**
	 * 1-based index of the row the mouse last left; a later mouseEntered compares against it to
	 * tell whether the pointer moved up, so rows below can be cleared.
	 */
	int lastHovered;
	/**
	 * Set only by a row's mousePressed; before any click it holds 0, and that is what an Enter key
	 * press then passes to undoTo or redoTo.
	 */
	int selectedIndex;
	int itemCount;
	Dimension preferredSize;
	Vector entries;
	AWTEvent event;
	EditorBean2 editor;
	boolean replaceMode;


	public HistoryMenu(
		EditorBean2 editor,
		JToolBar ctlBar,
		AWTEvent event,
		LangBase lang,
		Vector entries,
		boolean replaceMode) {
			this.event = event;
			this.editor = editor;
			this.replaceMode = replaceMode;
			this.lang = lang;
			this.entries = entries;
			
			// The popup's constructor reads lang and entries, so the fields above must be assigned
			// before this line.
			if ( popup == null )
				popup = new HistoryPopupMenu();

			// The event source must be a ToolButton whose hover handler is a JButton; that
			// button's location anchors the popup, which is shown relative to ctlBar.
			JButton btn = (JButton)((ToolButton)this.event.getSource()).getHoverHandler();
			Point p = btn.getLocation();
			int ppW = new Double(popup.getPreferredSize().getWidth()).intValue();
		
			// keep the popup inside the editor's right edge
			if(p.x > editor.getX()+editor.getWidth() - ppW ) {
				// Example: with the editor at x 0, width 500 and a 160-wide popup, a p.x of 400 is
				// moved back to 340.
				p.x = editor.getX()+editor.getWidth() - ppW;
			}
			
			// Drop the popup just below the button rather than over it.
			p.y += btn.getHeight();
			popup.show(ctlBar, p.x, p.y);
			
	}

	/**
	 * One row of the list; index is 1-based and selects entries element index-1, so row 1 shows
	 * the first entry.
	 */
	public class HistoryItem extends JLabel {
		StringBuffer text = new StringBuffer();
		boolean truncated = false;
		FontMetrics metrics;
		public int index;


		/**
		 * Draws the plain, unhighlighted row: white background and the entry text at a fixed
		 * baseline of 11 in a 10-point font.
		 */
		public void paint(Graphics g) {
			Dimension d = getPreferredSize();
			g.setColor(Color.white);
			
			g.fillRect(0, 0, d.width-1, d.height-1);
			g.setColor(Color.black);
			g.setFont(new Font("SansSerif",Font.PLAIN,10));
			g.drawString((String)entries.elementAt(index-1),2,11);
		}


		public Dimension getPreferredSize() {
			return new Dimension(151, 15);
		}


		/**
		 * Repaints the row at once through getGraphics in the given colour and also rewrites the
		 * shared count label from this row's index; when a loop refreshes several rows, the last
		 * one refreshed decides the label.
		 */
		public void refresh(Color cPaint, int count) {
			Dimension d = getSize();
			Graphics g = getGraphics();
			
			g.setColor(cPaint);
			
			g.fillRect(0, 0, d.width-1, d.height-1);
			g.setColor(Color.black);
			g.setFont(new Font("SansSerif",Font.PLAIN,10));
			g.drawString((String)entries.elementAt(index-1),2,11);
			
			text.delete( 0, text.length() );
			text.append( (new Integer(index)).toString() + " " + lang.getString("URAS") );
			metrics = g.getFontMetrics();
			// shorten the count text until it fits beside the cancel button
			truncated = false;
			// Example: with a 71-pixel cancel button the text may use at most 151 - 71 - 20 = 60
			// pixels, and characters are removed from the end until it fits.
			while (metrics.stringWidth(text.toString()) > 151 - HistoryMenu.this.cancelButton.getPreferredSize().width - 20 ) {
				text.deleteCharAt(text.length() - 1);
				truncated = true;
			}
			if (truncated == true) {
				// A cut text keeps its length with its last three characters turned into an
				// ellipsis; a cut text shorter than three characters is emptied.
				if (text.length() >= 3) {
					int orgLength = text.length();
					text.replace(orgLength - 3, orgLength, "...");
				} else
					text.delete(0, text.length());
			}
			HistoryMenu.this.countLabel.setText( text.toString() );
			g.dispose();
		}

	}


	/**
	 * Repaints every row white whenever the mouse enters or leaves the component it is attached
	 * to; since the last row refreshed sets the label, the count then shows itemCount.
	 */
	protected class HighlightResetListener extends MouseAdapter {
		HistoryItem item;

		public HighlightResetListener() {
		}
		public void mouseExited( MouseEvent e ) {
			for ( int i = 0; i < HistoryMenu.this.itemCount; i++ )
				HistoryMenu.this.items[i].refresh(Color.white,i);
		}
		public void mouseEntered( MouseEvent e ) {
			for ( int i = 0; i < HistoryMenu.this.itemCount; i++ )
				HistoryMenu.this.items[i].refresh(Color.white,i);
		}
		public void	mouseReleased( MouseEvent e ) {
		}

	}

	/**
	 * Per-row listener: hover highlights the rows from the first one down to this one, and a press
	 * applies that many undo or redo steps.
	 */
	protected class ItemMouseListener
		extends MouseAdapter {
		HistoryItem item;


		public ItemMouseListener( HistoryItem item ) {
			this.item = item;
		}


		public void mouseEntered( MouseEvent e ) {
			// Moving up from a lower row: array slots from item.index on, the rows below this one,
			// go back to white. Example: going from row 8 to row 5 whitens slots 5 onward, then
			// slots 0 to 4 turn blue.
			if ( lastHovered > item.index ) {
				for ( int i = 0; i < HistoryMenu.this.itemCount; i++ ) {
					if ( i >= item.index )
						HistoryMenu.this.items[i].refresh(Color.white,i);
				}
			}
			for ( int i = 0; i < item.index; i++ )
				HistoryMenu.this.items[i].refresh(Color.blue,i);
		}
		
		public void ignoreMove( MouseEvent e) {
		}


		/**
		 * Hiding the popup first fires VisibilityListener, which turns spell checking back on and
		 * tracking off before the undo or redo runs.
		 */
		public void	mousePressed( MouseEvent e ) {
			selectedIndex = item.index;
			selectionMade = true;
			popup.setVisible(false);
			if(replaceMode)
				editor.undoTo(selectedIndex);
			else
				editor.redoTo(selectedIndex);
			
			editor.notifyChanged();
		}


		public void	mouseExited( MouseEvent e ) {
			lastHovered = item.index;
		}


		public void	mouseReleased( MouseEvent e ) {
		}

	}


	class HistoryPopupMenu
		extends JPopupMenu
		implements ActionListener, KeyListener {

			HistoryPopupMenu() {
				super();
				lookup = new Hashtable();
				this.addKeyListener(this);
				this.addPopupMenuListener(new VisibilityListener());

				cancelButton = new JButton( lang.getString("BTN_CANCEL") );
				countLabel = new JLabel("0 " + lang.getString("URAS"));
				cancelButton.addKeyListener( this );
				cancelButton.addActionListener( this );

				GridBagLayout gbl = new GridBagLayout();
				GridBagConstraints c = new GridBagConstraints();
				setLayout( new BorderLayout() );
				JPanel iMenu = new JPanel();
				iMenu.setLayout( gbl );

				// Cap the list at twenty rows: 35 entries show only the first 20, while 3 entries
				// show three rows.
				if ( entries.size() > 20 )
					itemCount = 20;
				else
					itemCount = entries.size();

				items = new HistoryItem[itemCount];
				this.addItemRows( itemCount, gbl, c, iMenu );

				c.gridwidth = GridBagConstraints.REMAINDER;
				c.anchor = GridBagConstraints.WEST;
				gbl.setConstraints( iMenu, c );
				this.add( iMenu, BorderLayout.NORTH );

				JPanel cButton = new JPanel();
				cButton.add( cancelButton );
				cButton.add(countLabel);
	
				c.weighty = 1.0f;
				c.insets = new Insets( 0, 0, 0, 0 );
				gbl.setConstraints( cButton, c );
				this.add( cButton, BorderLayout.SOUTH );
				this.pack();

			}

			/**
			 * Reached only from the cancel button: closes without undoing or redoing and restores
			 * the editor state as VisibilityListener also does on hide.
			 */
			public void actionPerformed( ActionEvent e ) {
				setVisible( false );
				editor.setSpellCheck(true);
				editor.setTracking(false);
				editor.notifyChanged();
			}

			public void addItemRows( int itemCount, GridBagLayout gbl, GridBagConstraints c, JPanel iMenu ) {
				for ( int i = 0; i < itemCount; i++ ) {
					c.weightx = 0.0f;
					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.insets = new Insets( 0, 0, 0, 0 );
					items[i] = new HistoryItem();
					items[i].addMouseListener( new ItemMouseListener( items[i] ) );
					// Indexes start at 1 so that a row's index equals the number of steps it
					// stands for.
					items[i].index = i+1;
					gbl.setConstraints( items[i], c );
					iMenu.add( items[i] );
				}
			}

			
			public void keyPressed( KeyEvent e ) {
				// Enter on any component except the cancel button applies selectedIndex steps,
				// without hiding the popup.
				if ( e.getKeyCode() == KeyEvent.VK_ENTER &&
					!e.getComponent().equals( cancelButton ) ) {
						if(replaceMode)
							editor.undoTo(selectedIndex);
						else
							editor.redoTo(selectedIndex);
				}
			}

			public void keyReleased( KeyEvent e ) {
			}
			public void keyTyped( KeyEvent e ) {
			}

	}


	/**
	 * Ties the editor's modes to the popup's visibility: spell check off and tracking on while it
	 * is shown, reversed and a change notice sent when it is hidden.
	 */
	class VisibilityListener implements PopupMenuListener {

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			editor.setSpellCheck(true);
			editor.setTracking(false);
			editor.notifyChanged();
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			editor.setSpellCheck(false);
			editor.setTracking(true);
		}
	}

}
