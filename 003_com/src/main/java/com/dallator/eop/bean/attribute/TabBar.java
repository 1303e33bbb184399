package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TabBar paints a strip of tabs and notifies listeners when a tab is selected by click
 */
public class TabBar 					extends Component 
						 	 implements MouseListener {

	// ui related members
	Dimension 						preferredSize = null;

	final int 							inset =  6;
	final int 							padding = 7;
	final int             borderWidth = 1;
	/**
	 * Each tab is a four-point polygon: top left, bottom left, bottom right, top right.
	 */
	final int							pointCount = 4;

	// tab rendering 
	private int[][] 				tabPoints 	= null;
	/**
	 * All tabs share these y values because every tab has the same height.
	 */
	private int[]   				yPoints 		= null;
	private String[]				tabTitles 	= null;
	private int[]				 		tabWidths		= null;
	private int[]   				tabIds	   	= null;
	private int             tabHeight   = 0;
	private int				 			tabCount	  = 0;
	/**
	 * This is a position in the tab arrays, not a tab id; -1 means no tab.
	 */
	private int				 			selectedIndex = -1;

	private Vector 					listeners = null; 

	EditorSettings 					context = null;
	Font								font = null;
	FontMetrics					metrics = null;

	final int margin = 5;	// extra height below the tabs

	public TabBar( EditorSettings context ) {
		addMouseListener( this );
		this.context = context;
		font = new Font( "Helvetica", Font.PLAIN, 10 );
		metrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
   	// Fixed tab height, independent of the font metrics.
   	tabHeight = 13;
	}
	/**
	 * Removes the mouse listener of the tab bar.
	 */
	public void detach() {
		removeMouseListener( this );
	}
	/**
	 * Computes the polygon points of the newest tab.
	 */
	private void layoutPoints() {
		/* initialize points of the default tab */
		if( tabCount == 1 )	{
	  	// The first tab is a trapezoid, wide at y 0 and narrower at the bottom. Example: width 40
	  	// gives x of 0, 7, 47, 54 and y of 0, 15, 15, 0.
	  	tabPoints[0][0] = 0;
			tabPoints[0][1] = padding;
			tabPoints[0][2] = padding + tabWidths[0];
			tabPoints[0][3] = tabPoints[0][2] + padding;
			
			yPoints[0] = 0; 
			yPoints[1] = tabHeight + 2;
			yPoints[2] = yPoints[1];
			yPoints[3] = 0;
		} else
			if( tabCount > 1 ) {
	
			/* indicates the position of the new tab */
			int i = 0;
			int j = 0;
	
			/* increase size of arrays to compensate for the new tab */
			int[][] tmp = new int[tabCount][pointCount];
			for( i = 0; i < tabCount - 1; i++ )
				for( j = 0;j < pointCount; j++ )
					tmp[i][j] = tabPoints[i][j];
			tabPoints = tmp;
					
			/* tab drawing coordinates */
			i = tabCount - 1;
			// The new tab starts at the previous tab's bottom-right x, so neighbours overlap by
			// padding. Example: after 0, 7, 47, 54, a width of 30 gives 47, 54, 84, 91.
			tabPoints[i][0] = tabPoints[i-1][2];
			tabPoints[i][1] = tabPoints[i][0] + padding;
			tabPoints[i][2] = tabPoints[i][1] + tabWidths[i];
			tabPoints[i][3] = tabPoints[i][2] + padding;
		}
	}
	/**
	 * Stores title, width and id of the newest tab and updates the preferred size.
	 */
	public void storeTab( String title, int id ) {
		/* initialize the default tab */
		if( tabCount == 1 )	{
			tabPoints 	= new int[1][pointCount];
			yPoints     = new int[4];
			tabWidths 	= new int[1];
			tabTitles   = new String[1];
			tabIds      = new int[1];

			tabTitles[0] = title;
			// The extra 12 pixels leave room for the text, which paint draws 6 pixels after
			// tab[1].
			tabWidths[0] = metrics.stringWidth( title ) + 12;
			tabIds[0] = id;
			// For the first tab the preferred width is 7 + width + 7 + 1, and each later tab adds
			// its width + 8. Height is 13 + 5 = 18.
			preferredSize = new Dimension(padding + tabWidths[0] + padding + 1, tabHeight + margin );
		} else
			if( tabCount > 1 ) {
	
			/* indicates the position of the new tab */
			int i = 0;
			int j = 0;
			
			/* grow the arrays for the new tab */
			String[] newTitles = new String[tabCount];
			int[] newWidths = new int[tabCount];
			int[] newIds = new int[tabCount];
	 		for( i = 0; i < tabCount - 1; i++ ) {
				newTitles[i] = tabTitles[i];
				newWidths[i] = tabWidths[i];
				newIds[i] = tabIds[i];
			}
			tabWidths = newWidths;
			tabTitles = newTitles;
			tabIds = newIds;
		
			tabWidths[tabCount-1] = metrics.stringWidth( title ) + 12;
			/* dimensions */
			preferredSize = new Dimension( preferredSize.width + tabWidths[tabCount-1] + padding + 1, tabHeight + margin );

			tabTitles[tabCount-1] = title;
			tabIds[tabCount-1] = id;
		}
	}
	/**
	 * Appends a tab and selects it.
	 */
	public void addTab( String title, int id ) {
		// tabCount is incremented before storeTab and layoutPoints, which read it to size the
		// arrays; the new tab becomes selected.
		tabCount++;
		selectedIndex = tabCount - 1;
		storeTab( title, id );
		layoutPoints();
		repaint();
	}
	/**
	 * Removes the tab with the given id and rebuilds the remaining tabs.
	 */
	public void removeTab( int id ) {
		int i;
		boolean isIdInArray = false;
		for( i = 0; i < tabCount; i++ )
			if( id == tabIds[i] ) {
				isIdInArray = true;
				break;
			}
		if( isIdInArray == false )
			return;
		int removedIndex = i;

		// Rebuilds by replaying storeTab and layoutPoints for each remaining tab in order; the
		// first one replayed reallocates all arrays.
		String[] tempTabTitles = tabTitles;
		int[] tempTabIds = tabIds;
		tabTitles = null;
		tabIds = null;
		tabWidths = null;
		tabCount = 0;

		for( i = 0; i < tempTabTitles.length; i++ ) {
			if( id != tempTabIds[i] ) {
				tabCount++;
				storeTab( tempTabTitles[i], tempTabIds[i] );
				layoutPoints();
			}
		}

		// Shifts the index when a tab before the selected one was removed, and clamps when the
		// last tab was the selected one. Removing the only tab leaves -1.
		if( selectedIndex > removedIndex )
			selectedIndex--;
		if( selectedIndex == tabCount )
			selectedIndex = tabCount - 1;
		
		this.validate();
		this.repaint();
	}

	/**
	 * Renames the tab with the given id and recomputes all tab positions.
	 */
	public void renameTab( int id, String title ) {
		int i;
		boolean isIdInArray = false;
		for( i = 0; i < tabCount; i++ )
			if( id == tabIds[i] ) {
				tabTitles[i] = title;
				tabWidths[i] = metrics.stringWidth( title ) + 12;
				isIdInArray = true;
				break;
			}
		if( isIdInArray == false )
			return;

		int tabBarWidth = 0;

			// Every position is recomputed from the first tab, because a changed width shifts all
			// the tabs after it.
			tabBarWidth = padding + tabWidths[0] + padding + 1;
			tabPoints[0][0] = 0;
			tabPoints[0][1] = padding;
			tabPoints[0][2] = padding + tabWidths[0];
			tabPoints[0][3] = tabPoints[0][2] + padding;
			yPoints[0] = 0; 
			yPoints[1] = tabHeight + 2;
			yPoints[2] = yPoints[1];
			yPoints[3] = 0;

		for( i = 1; i < tabCount; i++ ) {
			tabPoints[i][0] = tabPoints[i-1][2];
			tabPoints[i][1] = tabPoints[i][0] + padding;
			tabPoints[i][2] = tabPoints[i][1] + tabWidths[i];
			tabPoints[i][3] = tabPoints[i][2] + padding;
			tabBarWidth += tabWidths[i] + padding + 1;
		}
		preferredSize = new Dimension(tabBarWidth,tabHeight + margin );

		this.validate();
		this.repaint();
	}
	/**
	 * Selects the tab with the given id.
	 */
	public void selectTab( int id ) {
		// An unknown id leaves the selection unchanged, but the bar still repaints.
		if( tabCount == 0 )
			return;
			
		int i;
		for( i = 0; i < tabCount; i++ )
			if( tabIds[i] == id ) {
				selectedIndex = i;
				break;
			}
		this.repaint();
	}

	public void paint( Graphics g ) {
		if( tabCount == 0 )
			return;
		// Ends up as the last unselected tab drawn, or the first tab, and is used for the closing
		// line.
		int[] tab = tabPoints[0];						// necessary for the final border
																					// closing of tabstrip
		/* set font */
		g.setFont( font );
		
		/* paint default(unselected) tab */
		for( int i = 0; i < tabCount; i++ ) {
			if( tabTitles[i] != null ) {
				// Unselected tabs are drawn first, so the selected tab, painted last, overlaps its
				// neighbours.
				if( i != selectedIndex )	{
					/* set color of default tab */
					tab = tabPoints[i];
				 	g.setColor( context.getSpellView().getLightestColor());
					/* tab body */
					g.fillPolygon(tab, yPoints, 4);
					/* outer borders */
					g.setColor( Color.black );
					g.drawLine( tab[0], yPoints[0], tab[1], yPoints[1] );
					g.drawLine( tab[2], yPoints[2], tab[3], yPoints[3] );
					/* inner bottom border */
					g.setColor( context.getSpellView().getFocusColor());
					g.drawLine( tab[1] + 1, yPoints[1], tab[2] - 1, yPoints[2] );
					/* inner right border */
					g.drawLine( tab[2] - 1, yPoints[2], tab[3] - 1, yPoints[3] );
					/* inner top border */
					g.drawLine( tab[0] + 1, 0, tab[3] - 1, 0 );
					/* inner left border */
					g.setColor(  context.getSpellView().getLightPanel());
					g.drawLine( tab[0]+1, yPoints[0]+1, tab[1]+1, yPoints[1]-1 );
					/* text in the tab */
					g.setColor( context.getSpellView().getTextColor());
					g.drawString( tabTitles[i], tab[1] + 6, g.getFontMetrics().getAscent() + 1 );
				}
			}
		}
		
		/* paint the final border closing the tabstrip */
		g.setColor( Color.black );
		g.drawLine( tab[3], 0, tab[3] + 1, 0 );

		/* paint selected tab */
		paintSelected( g );
	}

	/**
	 * Paints without clearing the background first.
	 */
	public void update( Graphics g ) {
		paint( g );
	}

	private void paintSelected( Graphics g )
	{
		if( selectedIndex == -1 )
			return;
		
		/* set color */
		int[] tab = tabPoints[selectedIndex];
		g.setColor( context.getSpellView().getSelectedTabColor());
		/* tab body */
		g.fillPolygon(tab, yPoints, pointCount);
		/* outer borders */
	 	g.setColor(Color.black);
	 	g.drawLine( tab[0], yPoints[0], tab[1], yPoints[1] );
		g.drawLine( tab[2], yPoints[2], tab[3], yPoints[3] );
		/* inner bottom border */
		g.setColor( context.getSpellView().getFocusColor());
		g.drawLine( tab[1] + 1, yPoints[1], tab[2] - 1, yPoints[2] );
		/* text in the selected tab */
		g.setColor( context.getSpellView().getTextColor());
		g.drawString( tabTitles[selectedIndex], tab[1] + 6, g.getFontMetrics().getAscent() + 1 );
	}

	/**
	 * Returns the id of the selected tab, or -1 if no tab is selected.
	 */
	public int getSelectedId()
	{
		if( selectedIndex == -1 )
			return -1;
		
		return tabIds[selectedIndex];
	}

	public String getSelectedTitle() {
		return tabTitles[ selectedIndex ];
	}

	public Dimension getPreferredSize() {
		return this.preferredSize;
	}

	public void mousePressed( MouseEvent evt ) {
		// if click occures in selected tab, no action;
		if( selectedIndex == -1 )
			return;
		// The selected tab is tested first because tabs overlap at their slanted edges, and it is
		// drawn on top. Among unselected tabs the lowest index wins.
		if( StyleImageUtil.isPointInPolygon( tabPoints[selectedIndex], yPoints, evt.getPoint()))
			return;
		int i;
		for( i = 0; i < tabCount; i++ ) {
			if( StyleImageUtil.isPointInPolygon( tabPoints[i], yPoints, evt.getPoint()))
				break;
		}
		
		if( i < tabCount ) {
			// The selection and repaint happen before listeners are notified.
			selectedIndex = i;
			repaint();
			fireTabSelected( tabIds[ selectedIndex ] );
		}
	}

	public void mouseClicked	( MouseEvent evt ) {}
	public void mouseEntered ( MouseEvent evt ) {}
	public void mouseExited  ( MouseEvent evt ) {}
	public void mouseReleased( MouseEvent evt ) {}

	public void addTabSelectionListener( TabSelectionListener x ) {
		if( listeners == null )
			listeners = new Vector();
		listeners.addElement( x );
	}

	public void removeTabSelectionListener( TabSelectionListener x ) {
		if( listeners == null || listeners.isEmpty())
			return;
		while( listeners.removeElement( x ));
	}

	/**
	 * Notifies the listeners with the id of the selected tab.
	 */
	protected void fireTabSelected( int id ) {
		if( listeners == null )
			return;
		if( listeners.isEmpty())
			return;
		// The handler is marked busy while the listeners run.
		context.getCore().setUpdatesSuspended( true );
		for( Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
			((TabSelectionListener)enumeration.nextElement()).onTabSelected( id );
		context.getCore().setUpdatesSuspended( false );
	}

	public void release()	{
		try	{
			if( context != null )	{
				context = null;
			}
		} catch( Exception x )	{
			x.printStackTrace();
			context = null;
		}
	}
}
