/*
 * Shows a modal duplicate-bookmark warning with OK, Remove and Cancel buttons and reports the
 * user's choice to the caller. showDialog creates the inner dialog on its first call and reuses it
 * afterwards. It resets the two flags, then blocks in show() until the dialog disposes itself. The
 * inner dialog's button and key listeners write the outer bean's removed and cancelled flags,
 * which showDialog reads once the dialog closes. A cancel is also published as the "cancelaction"
 * entry in the bean's object store.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BookmarkDuplicateDialog
extends CustomBean
{
	/**
	 * Built on the first showDialog call and then reused; its constructor creates the three
	 * buttons below and stores them on this bean.
	 */
	protected DuplicateDialog dialog = null;
	JButton okButton = null;
	JButton cancelButton = null;
	JButton removeButton = null;
	/**
	 * Written only by the inner dialog's listeners and read by showDialog after the modal show()
	 * returns.
	 */
	boolean removed = false;
	boolean cancelled = false;


public BookmarkDuplicateDialog()
{
}


public boolean showDialog()
{
	String title = ( (LangBase) getObject("langbase") ).getString( "BOOKMARKDUPLICATE_TTL" );

	if ( dialog == null )
	{
		dialog = new DuplicateDialog( this, (Frame) getObject("frame"), title );
	}

	dialog.setVisible( false );

	// Reset on every call so a choice from an earlier showing cannot carry over to this one.
	removed = false;
	cancelled = false;

	CustomDialogUtil.centerOnComponent( (Frame) getObject("frame"), dialog );

	// The dialog is modal, so this call blocks until a button, Enter, Escape or the close box
	// disposes it.
	dialog.show();

	if ( cancelled )
	{
		putObject("cancelaction", Boolean.TRUE);
	}
	else
	{
		// Clearing the key on a non-cancel stops a "cancelaction" left by an earlier showing from
		// being read again.
		getObjects().remove( "cancelaction" );
	}

	// Remove and Cancel both return true; OK, Escape and closing the window leave both flags
	// false, so they return false.
	return removed;
}


static class DuplicateDialog
extends JDialog
implements ActionListener, KeyListener
{
	private final BookmarkDuplicateDialog outer;


DuplicateDialog( BookmarkDuplicateDialog o, final Frame frame, final String title )
{
	super( frame, title, true ); //modal

	outer = o;

	final WindowListener win2 = new WindowAdapter()
    {
       public void windowClosing(WindowEvent e)
        {
   		 	dispose();
        }
	};

	addWindowListener( win2 );

	addKeyListener( this );

	// The padding spaces on each side of the localized label widen the buttons.
	o.okButton = new JButton( "   " + ( (LangBase) o.getObject("langbase") ).getString( "BTN_OK" ) + "   " );
	o.removeButton = new JButton( "   " + ( (LangBase) o.getObject("langbase") ).getString( "BTN_REMOVE" ) + "   " );
	o.cancelButton = new JButton( "   " + ( (LangBase) o.getObject("langbase") ).getString( "BTN_CANCEL" ) + "   " );

	o.okButton.addActionListener(this);
	o.cancelButton.addActionListener(this);
	o.removeButton.addActionListener(this);

	o.okButton.addKeyListener(this);
	o.cancelButton.addKeyListener(this);
	o.removeButton.addKeyListener(this);

	GridBagLayout layout = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();


	getContentPane().setLayout(layout);
	constraints.insets = new Insets( 16, 12, 0, 12 );
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.weightx = 0.0;


	String text = ( (LangBase) o.getObject("langbase") ).getString( "BOOKMARKDUPLICATE" );
	getContentPane().add( new JLabel( text ), constraints );
	constraints.insets = new Insets( 4, 12, 0, 12 );


	String text2;

	// The optional extra line is added only when the lookup gives a non-empty string that is not
	// the same object as the key literal.
	if ( null != ( text2 = ( (LangBase) o.getObject("langbase") ).getString( "BOOKMARKDUPLICATE2" ) ) && text2 != "BOOKMARKDUPLICATE2" && 0 < text2.length() )
	{
		getContentPane().add( new JLabel( text2 ), constraints );
	}

	String text3;

	if ( null != ( text3 = ( (LangBase) o.getObject("langbase") ).getString( "BOOKMARKDUPLICATE3" ) ) && text3 != "BOOKMARKDUPLICATE3" && 0 < text3.length() )
	{
		getContentPane().add( new JLabel( text3 ), constraints );
	}

	JPanel p2 = new JPanel();
	p2.add( o.okButton );
	p2.add( o.removeButton );
	p2.add( o.cancelButton );

	constraints.weighty = 1.0;
	constraints.insets = new Insets( 16, 12, 8, 12 );
	getContentPane().add( p2, constraints );

	pack();
	setResizable( false );
}




/**
 * OK sets no flag, so closing through it reads as "keep the bookmark".
 */
public void actionPerformed( ActionEvent e )
{
	if ( e.getSource() == outer.removeButton )
	{
		outer.removed = true;
	}
	else if ( e.getSource() == outer.cancelButton )
	{
		// Cancel sets removed as well as cancelled, so showDialog returns true and also records
		// "cancelaction".
		outer.removed = true;
		outer.cancelled = true;
	}

	dispose();
}


/**
 * Enter on a focused button does what clicking it does; Escape only closes, with the flags still
 * false.
 */
public void keyPressed(KeyEvent e)
{
	if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
	{
		dispose();
	}
	else if ( e.getKeyCode() == KeyEvent.VK_ENTER )
	{
		if ( e.getSource() == outer.removeButton )
		{
			outer.removed = true;
		}
		else if ( e.getSource() == outer.cancelButton )
		{
			outer.removed = true;
			outer.cancelled = true;
		}

		dispose();
	}
}


public void keyReleased(KeyEvent e) {}
public void keyTyped(KeyEvent e) {}

}




}
