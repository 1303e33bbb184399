package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * DiffReviewDialog allows to confirm or reject tracked changes.
 */

public class DiffReviewDialog {

	DocumentEditor editor;
	LangBase 		  lang;
	DiffTableModel  model;
	DiffDialog		 dialog;
	
	/**
	 * Creates a dialog for accept or reject changes. Settings are used to capture frame and language settings. Changes is a list tracked change objects
	 * @param settings
	 * @param changes
	 */
	public DiffReviewDialog( EditorSettings settings, List changes ) {
		// The frame may be null; the dialog then has no parent and is not centered.
		Frame frame = settings.getFrame();
		lang = settings.getLanguage();
		editor = settings.getCore();
		
		// Column 0 shows each change's label and column 1 its author; the headers come from
		// language keys.
		String[] columnNames = { lang.getString("DL_ACT"), lang.getString("DL_CONT") };
		// A null list falls back to the editor's recorded events; the model also turns a null list
		// into an empty one.
		if( changes == null )
			changes = editor.getRecordedEvents();
		// The model must exist before DiffDialog is built, because the dialog's constructor reads
		// it to fill the table and to set the initial button state.
		model = new DiffTableModel(changes, columnNames);
		dialog = new DiffDialog(frame, lang.getString("DIFF"));
		
		// center on parent frame dialog
		if ( frame != null )
			CustomDialogUtil.centerOnComponent(frame, dialog);
	}
	
	/**
	 * Show the dialog
	 * @return true
	 */
	public boolean showDialog() {
		dialog.setResizable(true);
		dialog.setVisible(true);
		return true;
	}
	
	/**
	 * Implementation of dialog. Escape or the close box of the window closes the dialog.
	 *
	 */
	class DiffDialog 						extends JDialog 
	                           		implements ActionListener, 
	                           						TableModelListener {
		
		// UI controls
		public 	JButton						 	acceptButton;
		public 	JButton							rejectButton;
		public 	JButton							acceptAllButton;
		public 	JButton							rejectAllButton;
		public 	JLabel						 	listLabel;
		public 	JLabel						 	filler;
		public 	JPanel							buttonPanel;
		public 	JScrollPane					 	tableScroll;
		public  JTable								table;
		
		
		
		/**
		 *  Create the scroll table dialog
		 *  
		 * @param f optional parent frame
		 * @param t	title of dialog
		 */
		public DiffDialog( Frame f, String t ) {
			// The dialog is modal, so setVisible in showDialog blocks until the dialog is closed.
			super(f, t, true);
			buildLayout();
			// With no rows all four buttons start disabled. Otherwise row 0 is selected, which
			// also fires the selection listener for that row.
			if( model.getRowCount() == 0 )
				disableButtons();
			else
				table.setRowSelectionInterval(0, 0);
		}
		
		
		/**
		 *  Set up the UI controls
		 */
		private void buildLayout() {
			
			// allocate UI controls
			listLabel   	= new JLabel();
			tableScroll 	= new JScrollPane();
			table       	= new JTable();
			buttonPanel		= new JPanel();
			acceptButton	= new JButton();
			rejectButton	= new JButton();
			filler   		= new JLabel();
			acceptAllButton	= new JButton();
			rejectAllButton = new JButton();
		
			// initialize UI controls
			getContentPane().setLayout(new GridBagLayout());
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			listLabel.setText(lang.getString("DL_LST"));
			GridBagConstraints cst = new GridBagConstraints();
			cst.insets = new Insets(0, 3, 3, 0);
			cst.gridwidth = GridBagConstraints.REMAINDER;
			cst.anchor = GridBagConstraints.NORTHWEST;
			getContentPane().add(listLabel, cst);
			table.setModel(model);
			// The dialog listens to its own model, so every row removal or clear lays the dialog
			// out again.
			table.getModel().addTableModelListener( this );
			table.setDragEnabled(false);
			table.setColumnSelectionAllowed(false);
			table.setCellSelectionEnabled(true);
			
			// set column widths to fit the longest action label and the longest tracked change string
			String longestText = model.longestChangeText();
			// This is null when there are no changes; the empty string then measures as zero width
			// below.
			if( longestText == null )
				longestText = "";
			int minColWidth = 0;
			String longestColLabel = "";
			String [] columnHeaderTexts = {
				lang.getString("DT_INS"), 
				lang.getString("DT_DEL"),
				lang.getString("DT_FMT")
			};
			// Picks the longest of the three action labels by character count, not pixel width; on
			// a tie the earlier label is kept.
			for( int i = 0; i < columnHeaderTexts.length; ++i )
				if( longestColLabel.length() < columnHeaderTexts[i].length() )
					longestColLabel = columnHeaderTexts[i];
			
			
			// Width of the longest action label in the default JLabel font. Column 0 never shrinks
			// below that width plus 5 pixels.
			minColWidth = (new JLabel(longestColLabel)).getPreferredSize().width;
			table.getColumnModel().getColumn(0).setMinWidth(minColWidth+5);
			table.getColumnModel().getColumn(0).setPreferredWidth(minColWidth);
			int minColWidth2 = (new JLabel(longestText)).getPreferredSize().width;
			
			// Column 1 is never given a smaller preferred width than column 0.
			if( minColWidth > minColWidth2 )
				minColWidth2 = minColWidth;
			
			table.getColumnModel().getColumn(1).setPreferredWidth(minColWidth2);
			
			
			// init a selection listener
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// The minimum selection index is -1 when nothing is selected, e.g. after the
					// last row is removed; then no preview is made.
					int row = table.getSelectionModel().getMinSelectionIndex();
					if( row != -1 ) {
						// preview change
						previewChange( model.getChangeId( row ));
					}
				}
			});
			tableScroll.setViewportView(table);
			GridBagConstraints cst2 = new GridBagConstraints();
			cst2.gridwidth 	 = GridBagConstraints.REMAINDER;
			cst2.fill        = GridBagConstraints.BOTH;
			cst2.anchor      = GridBagConstraints.NORTHWEST;
			cst2.weightx	 = 1.00;
			cst2.weighty     = 1.00;
			getContentPane().add(tableScroll, cst2);
			
			acceptButton.setText( lang.getString("DL_ACC") );
			acceptButton.addActionListener( this );
			buttonPanel.add( acceptButton );
			
			rejectButton.setText( lang.getString("DL_REJ"));
			rejectButton.addActionListener( this );
			buttonPanel.add( rejectButton );
			
			buttonPanel.add( filler );
			
			acceptAllButton.setText( lang.getString("ACCEPTALL") );
			acceptAllButton.addActionListener( this );
			buttonPanel.add( acceptAllButton);
			
			rejectAllButton.setText( lang.getString("REJECTALL") );
			rejectAllButton.addActionListener( this );
			buttonPanel.add( rejectAllButton );
			
			GridBagConstraints cs4 = new GridBagConstraints();
			cs4.gridwidth = GridBagConstraints.REMAINDER;
			cs4.anchor = GridBagConstraints.NORTHWEST;
			getContentPane().add( buttonPanel, cs4 );
			
			// Key Press Actions: escape closes the dialog
			AbstractAction action = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					close();
				}
			};
			// Escape is put into each control's focused input map, so it closes the dialog
			// whichever of these controls has focus.
			table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close");
			table.getActionMap().put("close", action);
			
			acceptButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close");
			acceptButton.getActionMap().put("close", action);
			
			rejectButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close");
			rejectButton.getActionMap().put("close", action);
			
			acceptAllButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close");
			acceptAllButton.getActionMap().put("close", action);
			
			rejectAllButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close");
			rejectAllButton.getActionMap().put("close", action);
			// Fixed starting size; showDialog makes the dialog resizable.
			setSize(400,300);
			
		}
		
		/**
		 * Handles the actions on the buttons accept, reject, accept all reject all 
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if( ae.getSource().equals( acceptButton )) {
				// -1 means no row is selected; then nothing is accepted or rejected and the
				// buttons keep their state.
				int rowIndex = table.getSelectedRow();
				if( rowIndex == -1 ) return;
				acceptChange( model.getChangeId( rowIndex ));
			} 
			else if( ae.getSource().equals( rejectButton )) {
				int rowIndex = table.getSelectedRow();
				if( rowIndex == -1 ) return;
				rejectChange( model.getChangeId( rowIndex ));
			}
			else if(ae.getSource().equals( acceptAllButton )) {
				// Accept all and reject all always leave the model empty, so they disable the
				// buttons and return at once.
				acceptAll();
				disableButtons();
				return;
			}
			else if(ae.getSource().equals( rejectAllButton ))	{
				rejectAll();
				disableButtons();
				return;
			}
			
			// After a single accept or reject, the buttons are disabled only once the last row is
			// gone.
			if( model.getRowCount() == 0 )
				disableButtons();
		}
		
		/**
		 * Closes the dialog
		 */
		void close() {
			dispose();
		}
		
		/**
		 * Passes the change id of the selected row to the editor
		 * @param changeId
		 */
		void previewChange( int changeId ) {
			editor.removeChangeAt( changeId );
		}
		
		/**
		 * Accept a tracked change
		 * @param changeId
		 */
		void acceptChange( int changeId ) {
			editor.acceptChangeAt( changeId );
			// The row removed is the selected one, which is the row whose id was passed in.
			removeSelectedRow();
		}
		
		/**
		 * Reject a tracked change
		 * @param changeId
		 */
		void rejectChange( int changeId ) {
			editor.rejectChangeAt( changeId );
			removeSelectedRow();			
		}
		
	
		/**
		 * Action on button Accept All 
		 */
		void acceptAll() {
			editor.acceptAllChangesInView( true );
			// The model is cleared before the completion event is queued.
			clearModel();
			editor.queueEvent("ONACCEPTALLFINISHED");
		}
		
		/**
		 * Action on button Reject All
		 * 
		 */
		void rejectAll() {
			editor.rejectAllChangesInView( true );
			clearModel();
			editor.queueEvent("ONREJECTALLFINISHED");
		}
		
		/**
		 * Removes row from table model where the change is already accepted or rejected
		 */
		void removeSelectedRow() {
			// The row at the same index is selected next, or the new last row if the last one was
			// removed. Example: with 3 rows, removing row 2 leaves 2 rows and selects row 1.
			int row = table.getSelectedRow();
			model.removeRow( row );
			if( model.getRowCount() > 0 ) {
				if( row == model.getRowCount())
					--row;
				table.setRowSelectionInterval(row,row);
			}
		}
		
		/**
		 * Removes all changes from the model.
		 */
		void clearModel() {
			model.clear();
		}
		
		/**
		 * Table changes on the dialog.
		 */
		public void tableChanged( TableModelEvent tme )
		{	
		  // Runs after every model event fired by removeRow or clear.
		  doLayout();
		}
		
		/**
		 * Disables all buttons when table is empty.
		 */
		private void disableButtons() {
			acceptButton.setEnabled(false);
			rejectButton.setEnabled(false);
			acceptAllButton.setEnabled(false);
			rejectAllButton.setEnabled(false);
		}
	}
	
	
	/**
	 * Table model for changes that are rendered in table view
	 *
	 */
	class DiffTableModel 						extends AbstractTableModel {
		
		List   		changes;
		
		String[] columnNames;
		
		/**
		 * Table model stores changes and column names
		 * @param changes
		 * @param columnNames
		 */
		DiffTableModel( List changes, String[] columnNames ) {
			super();
			if( changes == null )
			  changes = new ArrayList();
			this.changes = changes;
			this.columnNames = columnNames;
		}
		
		public int getColumnCount() {
			return columnNames.length;
		}
		
		public int getRowCount() {
			return changes.size();
		}
		
		public Object getValueAt( int row, int col )
		{
			// Column 0 returns the label; any other column returns the author.
			TrackedChange ch = (TrackedChange) changes.get(row);
			if( col == 0 )
				return ch.getLabel();
			return ch.getAuthor();
		}
		
		public String getColumnName(int column) {
			return columnNames[column];
		}
		
		public boolean isCellEditable( int row, int col )
		{
			return false;
		}
		
		public Class getColumnClass( int col ) {
			return String.class;
		}
		
		/**
		 * Removes a row from table model
		 * @param row
		 */
		public void removeRow( int row ) {
			// Indexes at or past the end are ignored and fire no event.
			if( row >= changes.size())
				return;
			changes.remove( row );
			fireTableRowsDeleted( row, row);
		}

		/**
		 * Gets the longest tracked change string
		 * @return the longest string, or null if there are no changes
		 */
		public String longestChangeText() {
			String longest = null;
			for( Iterator it = changes.iterator(); it.hasNext(); ) 	{
				TrackedChange change = (TrackedChange)it.next();
				// Measures the author text, because that is what column 1 shows.
				String txt = change.getAuthor();
				if( longest == null ) {
					longest = txt;
				} else
					if( longest.length() < txt.length())
						longest = txt;
			}
			return longest;
		}
		
		/**
		 * Clears the table model an notifies listener
		 */
		public void clear() {
			int count = changes.size();
			// No event is fired for an empty list, since a deleted range of 0 to -1 would be
			// invalid.
			if( count > 0 ) {
				changes.clear();
				fireTableRowsDeleted( 0, count - 1);
			}
		}
		
		/**
		 * Gets change id within the given change object 
		 * @param rowIndex
		 * @return id of change in tracked change object
		 */
		public int getChangeId( int rowIndex ) {
			// The id is the change's offset as reported by the editor, not its row index.
			return editor.getChangeOffset((TrackedChange) changes.get( rowIndex ));
		}
	}
}
