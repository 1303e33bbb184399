/*
 * Shows a popup under the toolbar button that raised the event. The popup lists up to 20 of the
 * given values, plus a cancel button and a status label. Hovering an entry paints it and every
 * entry above it blue and shows that count. Pressing an entry calls owner.undo or owner.redo with
 * the entry's 1-based position, depending on selectMode. The inner ItemMenu constructor fills the
 * shared fields items, itemCount, statusLabel and cancelButton, which the listeners then read. The
 * owner's refresh is switched off while the popup is visible and restored when it hides.
 */
package com.dallator.eop.japplet.about;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.japplet.actions2.FormatToolBar;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ChoicePicker 
{
	final int 					maxItems = 100;
	final int 					padX = 3;
	final int 					padY = 3;
	/**
	 * Created once per picker, in the constructor, after lang and values have been assigned.
	 */
	protected ItemMenu 			popup=null;
	java.util.Hashtable			cache;
	LangBase					lang;
	JButton 					cancelButton = null;
	JLabel 						statusLabel = null;
	boolean 					selected = false;
	ItemLabel[] 				items;
	/**
	 * lastHovered and selectedIndex hold 1-based entry positions, while itemCount is the number of
	 * labels actually built, at most 20.
	 */
	int							lastHovered, selectedIndex, itemCount;
	Dimension					size;
	Vector						values;
	AWTEvent					event;
	EditorBean					owner;
	boolean						selectMode;
	
	public ChoicePicker(EditorBean owner, JToolBar bar, AWTEvent event, LangBase lang, Vector values, boolean selectMode) {
		this.event = event;
		this.owner = owner;
		this.selectMode = selectMode;
		this.lang = lang;
		// These assignments must come before the ItemMenu is created, because its constructor
		// reads lang and values.size().
		this.values = values;
				
		if (popup==null)
			popup = new ItemMenu();

		// The event source must be a FormatToolBar.ToolBarButton whose host is a JButton;
		// otherwise these casts throw ClassCastException.
		FormatToolBar.ToolBarButton source = (FormatToolBar.ToolBarButton)this.event.getSource();
		JButton jb = (JButton)source.getHost();
		Point loc = jb.getLocation();
		
		// If the menu would run past the owner's right edge, it is shifted left so its right edge
		// lines up with the owner's. For example, with owner x=0, width 400 and menu width 160, a
		// button at x=300 exceeds the limit of 240, so loc.x becomes 240.
		int menuwidth = new Double(popup.getPreferredSize().getWidth()).intValue();
		if(loc.x > (owner.getX()+owner.getWidth()-menuwidth))
			loc.x = (owner.getX() + owner.getWidth()) - menuwidth;
		
		// Places the popup just below the button.
		loc.y += jb.getHeight();
		
		popup.show(bar, loc.x, loc.y);
		
	}

    /**
     * Repaints every built entry white whenever the pointer enters or leaves the component it is
     * attached to.
     */
    protected class HoverResetListener extends MouseAdapter 
	{  	    
        public HoverResetListener() {}		
        
        ItemLabel lastItem;
        
        public void mouseExited(MouseEvent e){
			for (int i=0; i<itemCount; i++)
				items[i].highlight(Color.white,i);
        }

        public void mouseEntered(MouseEvent e){
			for (int i=0; i<itemCount; i++)
				items[i].highlight(Color.white,i);
        }

        public void mouseReleased(MouseEvent e){
        }
    }

	/**
	 * Draws one value in a fixed 151x15 cell. index is 1-based, so it reads
	 * values.elementAt(index-1).
	 */
	public class ItemLabel extends JLabel {
		public int index;
		public void paint(Graphics g)
		{
			Dimension d = getPreferredSize();

			g.setColor(Color.white);
	    	g.fillRect  (0,0,d.width-1,d.height-1);

	    	g.setColor (Color.black);
			g.setFont (new Font ("SansSerif", Font.PLAIN, 10));
			g.drawString ((String)values.elementAt(this.index-1), 2 , 11);
		}
		
		public Dimension getPreferredSize() {
			return new Dimension(151, 15);
		}
		
		/**
		 * Paints straight through getGraphics instead of scheduling a repaint, so the colour lasts
		 * only until the next paint() redraws the cell white. It also writes this label's index
		 * into the status label, so whichever label is highlighted last sets the displayed count.
		 */
		public void highlight(Color c, int ind)
		{
	    	Dimension d = getSize ();
			Graphics g = this.getGraphics ();
			
	    	g.setColor (c);
	    	g.fillRect  (0,0,d.width-1,d.height-1);
	    	g.setColor (Color.black);
			g.setFont (new Font ("SansSerif", Font.PLAIN, 10));
			g.drawString ((String)values.elementAt(this.index-1), 2 , 11);
			g.dispose ();
			statusLabel.setText(new Integer(index).toString() + " " + lang.getString("URAS"));
		}
	}
	  
	protected class ItemMouseListener extends MouseAdapter 
	{  	    
        ItemLabel item;
        
        public ItemMouseListener (ItemLabel i) {
            super();
            item = i;
        }  
        
        /**
         * When the pointer moves upward (lastHovered above this entry), every entry below this one
         * is whitened, and then this entry and all entries above it turn blue. For example, moving
         * from entry 5 to entry 3 whitens items[3] onward, blues items[0..2], and the status label
         * ends at "3" because items[2] is painted last.
         */
        public void mouseEntered(MouseEvent e){
			if (lastHovered>item.index)
				for (int i=0; i<itemCount; i++)
					if (i>=item.index)
						items[i].highlight(Color.white,i);
			
			for (int i=0; i<item.index; i++)
				items[i].highlight(Color.blue,i);
        }
        
        public void onClick (MouseEvent me){
        }
        
        /**
         * Hiding the popup first fires MenuVisibilityListener, which restores refresh before the
         * undo or redo of selectedIndex steps runs.
         */
        public void mousePressed(MouseEvent e){
        	selectedIndex = item.index;
        	selected = true;
        	popup.setVisible(false);
        	if (selectMode)
	        	owner.undo(selectedIndex);
	        else
	        	owner.redo(selectedIndex);
	        owner.refreshView();
	    	
        }
        
        public void mouseExited(MouseEvent e){
			// Remembered so that the next mouseEntered can tell whether the pointer is moving up.
			lastHovered = item.index;
        }

        public void mouseReleased(MouseEvent e){}
	}
    

    /**
     * Builds the popup's content and sets the outer fields cache, cancelButton, statusLabel,
     * itemCount and items, which the listeners rely on.
     */
    class ItemMenu extends JPopupMenu implements ActionListener, KeyListener
    {   
        ItemMenu ()
        {              
        	cache = new java.util.Hashtable();
            addKeyListener (this);        
            addPopupMenuListener (new MenuVisibilityListener());        
            
            cancelButton = new JButton (lang.getString("BTN_CANCEL"));
            statusLabel = new JLabel("0 " + lang.getString("URAS"));
            cancelButton.addKeyListener (this);
			cancelButton.addActionListener (this);
			
			GridBagLayout gb = new GridBagLayout ();            
            GridBagConstraints gbc = new GridBagConstraints ();  
            
			setLayout (new BorderLayout ());            
            JPanel itempanel = new JPanel ();            
            itempanel.setLayout (gb);
            
            // Caps the list: 35 values give 20 labels, 7 give 7, and an empty Vector leaves only
            // the cancel row.
            if (values.size()>20)
				itemCount = 20;
            else
				itemCount = values.size ();
			
				// The array must exist before buildItems fills it.
				items = new ItemLabel [itemCount];
			                         
            buildItems (itemCount, gb ,gbc ,itempanel);
                        
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.WEST; 

            gb.setConstraints (itempanel, gbc);
            add (itempanel, BorderLayout.NORTH);
            JPanel cancelLabels = new JPanel();
            
            cancelLabels.add(cancelButton);
            cancelLabels.add(statusLabel);
            
            gbc.weighty = 1.0;  
            gbc.insets = new Insets (0, 0, 0, 0);

            gb.setConstraints (cancelLabels, gbc);  
            add (cancelLabels, BorderLayout.SOUTH); 
                       
            this.pack ();

        }
        
        /**
         * Handles the cancel button: hides the popup and puts back the owner's refresh and
         * wrapping settings.
         */
        public void actionPerformed(ActionEvent ae) {
				setVisible (false);				
				owner.setRefreshEnabled(true);
				owner.setWrapping(false);
				owner.refreshView();
        }
        
        /**
         * Each label gets its own ItemMouseListener and a 1-based index. Setting gridwidth to
         * REMAINDER puts each label on its own row.
         */
        public void buildItems (int itemCount, GridBagLayout gb, GridBagConstraints gbc, JPanel itempanel) 
        {
            for (int i=0; i<itemCount; i++) {

                gbc.weightx = 0.0;                 
                gbc.anchor = GridBagConstraints.WEST; 
                gbc.gridwidth = GridBagConstraints.REMAINDER; 
                gbc.insets = new Insets (0, 0, 0, 0);  

                items[i] = new ItemLabel ();
                items[i].addMouseListener(new ItemMouseListener (items[i]));
                items[i].index = i+1;
                gb.setConstraints (items[i] ,gbc);
                itempanel.add (items[i]);

            }
        }
        
        /**
         * Enter, unless the cancel button has focus, applies undo or redo using selectedIndex, the
         * last entry pressed, and leaves the popup as it is.
         */
        public void keyPressed (KeyEvent e)
        {        
            int keyCode = e.getKeyCode();        
            Component comp = e.getComponent ();

            if (keyCode == KeyEvent.VK_ENTER && !comp.equals(cancelButton)) {
            	if (selectMode)
	            	owner.undo(selectedIndex);
	            else
	            	owner.redo(selectedIndex);
	        }
        }

        public void keyReleased (KeyEvent e)
        {                
        }

        public void keyTyped (KeyEvent e)
        {        
        }      
    }

	/**
	 * Turns the owner's refresh off and wrapping on while the popup shows, then reverses both and
	 * refreshes once it hides.
	 */
	class MenuVisibilityListener implements PopupMenuListener
	{
		public void popupMenuWillBecomeInvisible (PopupMenuEvent event)
		{					 	
			owner.setRefreshEnabled(true);
			owner.setWrapping(false);
			owner.refreshView();
		}
		
		public void popupMenuWillBecomeVisible (PopupMenuEvent event)
		{
			owner.setRefreshEnabled(false);
			owner.setWrapping(true);
	    }
		
		public void popupMenuCanceled (PopupMenuEvent e)
		{	
		}		
	}
}
