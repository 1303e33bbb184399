/*
 * Shows a modal dialog that lists class names in a combo box and, once it closes, stores the
 * chosen name under "class" and returns whether the user confirmed. The dialog reads the frame,
 * the language strings, the editor bean and the "classes" vector from the enclosing bean's values,
 * so these must be set before execute is called. OK, or Enter anywhere but on Cancel, sets
 * confirmed. Cancel, Escape and closing the window leave it false.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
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
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * InsertSpanAction shows a dropdown list of the available classes and stores the selected one for the span to insert.
 *
 */
public class InsertSpanAction extends CustomBean
{

	@Override
	public boolean execute()
	{
		Frame frame = (Frame) getValue( "frame" );
		SpanClassDialog dialog = new SpanClassDialog( frame, ((LangBase) getValue( "langbase" )).getString( "INSERTSPAN" ), true );
		dialog.setVisible( false );
		// The dialog is centered before the modal show so it appears at its final position.
		// setVisible(true) then blocks until the dialog is disposed, and only after that are the
		// selection and the flag read.
		CustomDialogUtil.centerOnComponent( frame, dialog );
		dialog.setVisible( true );

		// "class" is set whether or not the user confirmed, so callers must check the returned
		// flag. The selection is null only when no class names survived filtering, because the
		// first item added to an empty combo becomes selected.
		if ( dialog.classCombo.getSelectedItem() != null )
		{
			setValue( "class", ((EditorBean) getValue( "bean" )).formatText( ( (String) dialog.classCombo.getSelectedItem() ).trim() ) );
		}
		else
		{
			setValue( "class", "" );
		}
		return dialog.confirmed;
	}

	protected class SpanClassDialog extends JDialog implements ActionListener, KeyListener
	{
		private JButton okButton = null;
		private JButton cancelButton = null;
		protected JComboBox classCombo = null;
		/**
		 * Starts false and is set true only by OK or Enter, so every other way of closing counts
		 * as a cancel.
		 */
		protected boolean confirmed = false;

		public SpanClassDialog( Frame parent, String title, boolean modal )
		{
			super( parent, title, modal );

			GridBagLayout layout = new GridBagLayout();
			getContentPane().setLayout( layout );
			GridBagConstraints constraints = new GridBagConstraints();

			// Closing the window disposes without touching confirmed, so it stays false.
			addWindowListener( new WindowAdapter()
			{
				public void windowClosing( WindowEvent evt )
				{
					dispose();
				}
			} );

			JLabel classLabel = new JLabel( ( (LangBase) getValue( "langbase" )).getString( "" ) );
			constraints.insets = new Insets( 5, 5, 1, 0 );
			// RELATIVE makes the label next-to-last in its row, and the combo then ends the row
			// with REMAINDER.
			constraints.gridwidth = GridBagConstraints.RELATIVE;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			layout.setConstraints( classLabel, constraints );
			getContentPane().add( classLabel );

			classCombo = new JComboBox();
			constraints.insets = new Insets( 5, 5, 1, 5 );
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			layout.setConstraints( classCombo, constraints );
			getContentPane().add( classCombo );

			JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
			okButton = new JButton( ( (LangBase) getValue( "langbase" )).getString( "BTN_OK" ) );
			okButton.addActionListener( this );
			buttonPanel.add( okButton );

			cancelButton = new JButton( ( (LangBase) getValue( "langbase" )).getString( "BTN_CANCEL" ) );
			cancelButton.addActionListener( this );
			buttonPanel.add( cancelButton );

			// The constraints object still carries the combo's settings, so each field the button
			// row needs is set again here.
			constraints.insets = new Insets( 3, 0, 0, 0 );
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 2;
			constraints.weighty = 1;
			layout.setConstraints( buttonPanel, constraints );
			getContentPane().add( buttonPanel );

			// Each name is escaped by the editor bean, and names that come out empty are skipped,
			// so the combo may stay empty.
			Vector classes = (Vector) getValue( "classes" );
			if ( classes.size() > 0 )
			{
				Enumeration e = classes.elements();
				while ( e.hasMoreElements() )
				{
					String cName = ( (EditorBean) getValue( "bean" )).escapeText( (String) e.nextElement() );
					if (cName.length() > 0)
					{
						classCombo.addItem( cName);
					}
				}
			}

			// pack runs after the items are added so the combo is wide enough for the longest
			// name.
			pack();
			setResizable( false );
			// The key listener is attached to every focusable part so Enter and Escape work
			// whichever one has focus.
			classCombo.addKeyListener( this );
			okButton.addKeyListener( this );
			cancelButton.addKeyListener( this );
			addKeyListener( this );
		}

		public void actionPerformed( ActionEvent ev )
		{
			// The button's action command defaults to its label text, so OK is recognized by
			// comparing it with the localized OK string. Any other command closes unconfirmed.
			if ( ev.getActionCommand().equalsIgnoreCase( ( (LangBase) getValue( "langbase" )).getString( "BTN_OK" ) ) )
			{
				confirmed = true;
				dispose();
			}
			else
			{
				dispose();
			}
		}

		public void keyPressed( KeyEvent event )
		{
			// Enter on Cancel closes unconfirmed, while Enter on the combo, OK or the dialog
			// confirms. The event is consumed so the key press goes no further.
			if ( event.getKeyCode() == KeyEvent.VK_ENTER )
			{
				if ( event.getSource().equals( cancelButton ) )
				{
					confirmed = false;
				}
				else
				{
					confirmed = true;
				}
				event.consume();
				dispose();
			}
			else if ( event.getKeyCode() == KeyEvent.VK_ESCAPE )
			{
				// Escape closes without changing confirmed.
				dispose();
			}
		}

		public void keyReleased( KeyEvent event )
		{
		}

		public void keyTyped( KeyEvent event )
		{
		}
	}
}
