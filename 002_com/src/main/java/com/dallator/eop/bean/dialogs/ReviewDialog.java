/*
 * Shows tracked changes for review in a modal dialog. The constructor copies the TreeMap's values,
 * in key order, into a JList. Each selection change runs valueChanged, which fills shared text
 * components and swaps the right-hand panel between a two-column and a one-column layout, each
 * built once and cached. Button clicks reach actionPerformed, which dispatches on the localized
 * button text, hands the entry to the application's core, removes it from the list, moves the
 * selection and queues a finished event. Escape and the window close box both dispose the dialog
 * through small helper classes.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.document.diff.DiffEntry;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog listing tracked changes (DiffEntry) for review. Selecting an item shows it in one or
 * two text columns. Accept and Reject pass the item to the application's change handler, drop it
 * from the list and fire a matching event.
 */
public class ReviewDialog
    extends JDialog 
    implements ActionListener, ListSelectionListener
{

	/**
	 * Its model is a DefaultListModel of DiffEntry objects; actionPerformed casts the model back
	 * to DefaultListModel to remove entries.
	 */
	JList		list;
	/**
	 * Holds at most two panels, under "doublecolumn" and "singlecolumn", so switching layouts
	 * reuses the panels built earlier instead of building new ones.
	 */
	Hashtable	panelCache		= new Hashtable();
	/**
	 * Root panel from buildContent; its child at index 1 is the column panel that valueChanged
	 * replaces.
	 */
	JPanel		contentPanel;

	/**
	 * These components exist once and are shared by whichever cached column panel is shown;
	 * clearDetails blanks all of them.
	 */
	JTextArea	singleText		= new JTextArea();
	JLabel		typeLabel		= new JLabel();
	JTextArea	originalText	= new JTextArea();
	JTextArea	revisedText		= new JTextArea();

	JButton		acceptAllButton;
	JButton		rejectAllButton;
	/**
	 * Reassigned each time buildColumns builds a new panel, so they refer to the buttons of the
	 * panel built most recently.
	 */
	JButton		acceptButton;
	JButton		rejectButton;
	
	EditorSettings app 	= null;
	LangBase     lang 		= null;
	
	/**
	 * Records which column panel sits at index 1 of contentPanel; it starts true because
	 * buildContent installs the two-column panel.
	 */
	boolean      doubleColumn	= true;



	/**
	 * diffItems may be null, which leaves the list empty and the detail buttons disabled.
	 */
	public ReviewDialog(EditorSettings app, TreeMap diffItems)
	{
		super(app.getFrame(), app.getLanguage().getString("UE_TITLE"), true);
		addWindowListener(new WindowCloseAdapter(this));
		this.app = app;
		this.lang = app.getLanguage();
		DefaultListModel model = new DefaultListModel();
		if(diffItems != null)
		{
			Iterator iter = diffItems.values().iterator();
			while(iter.hasNext())
			{
				model.addElement(iter.next());
			}
		}
		list  = new JList(model);
		list.addListSelectionListener(this);
		


		getContentPane().setLayout(new BorderLayout());
		// The list must exist before this call, because buildContent wraps it in a scroll pane.
		getContentPane().add(contentPanel = buildContent());
		
		
		// Packing first gives the dialog its size, which centering needs.
		pack();

        if (app.getFrame() != null)
        {
            CustomDialogUtil.centerOnComponent(app.getFrame(), this);
        }
		
		// Selecting index 0 fires valueChanged, which fills the details and picks the layout for
		// the first entry; an empty list instead disables the buttons and blanks the text.
		if(model.getSize() > 0)
		{
			list.setSelectedIndex(0);
		} else {
			clearDetails();
		}
	}

	
	public void valueChanged(ListSelectionEvent e)
	{
		// The selection is null when it has been cleared, for example after removeAllElements, so
		// there is nothing to show.
		if(list.getSelectedValue() == null)
		{
			return;
		}
		
		String[] values = ((DiffEntry)(list.getSelectedValue())).getValues();
		// Two values are the original and revised text; one value is the inserted or deleted text
		// alone, and its kind picks the label. Any other kind leaves the label unchanged.
		if(values.length == 2)
		{
			originalText.setText(values[0]);
			revisedText.setText(values[1]);
		} else {
			if(values.length == 1)
			{
				singleText.setText(values[0]);
				int kind = ((DiffEntry)(list.getSelectedValue())).getKind();
				// kind 1 marks an insertion, kind 2 a deletion
				if(kind == 1)
				{
					typeLabel.setText(lang.getString("DT_INS"));
				} else if (kind == 2)
				{
					typeLabel.setText(lang.getString("DT_DEL"));
				}
			}
		}
		// Example: moving from a two-value entry to a one-value entry while doubleColumn is true
		// installs the single-column panel and sets doubleColumn to false.
		if(((values.length == 2) && (! doubleColumn)))
		{
			contentPanel.remove(1);
			contentPanel.add(buildColumns(true),1);
			contentPanel.validate();
			contentPanel.repaint();
			doubleColumn = true;
		} else {	
			if((values.length == 1) && (doubleColumn))
			{
				contentPanel.remove(1);
				contentPanel.add(buildColumns(false),1);
				
				doubleColumn = false;
			}
		}
		contentPanel.validate();
		contentPanel.repaint();
	}


	/**
	 * JDialog calls this while it is being constructed, before this class's fields are set, so it
	 * only needs this; Escape anywhere in the window disposes the dialog.
	 */
	protected JRootPane createRootPane()
	{
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(
          KeyEvent.VK_ESCAPE, 0);
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, "dispose");
		ActionMap actionMap = rootPane.getActionMap();
		actionMap.put("dispose", new DisposeAction(this));
		return rootPane;
	}

	 
    public void actionPerformed(ActionEvent e)
	{
		// Commands are the button labels, compared case-insensitively with the same localized
		// strings the buttons were created with.
		if(e.getActionCommand().equalsIgnoreCase(lang.getString("CLOSE")))
		{
			dispose();
		} else {		
			DiffEntry toModify = (DiffEntry) list.getSelectedValue();
			// This returns before any other command is checked, so Accept All and Reject All also
			// do nothing while no entry is selected.
			if(toModify == null)
			{
				return;
			}
			DefaultListModel model = (DefaultListModel) list.getModel();
			if(e.getActionCommand().equalsIgnoreCase(lang.getString("DL_ACC")))
			{
				app.getCore().addChangeObserver(toModify);
			} else {
				if(e.getActionCommand().equalsIgnoreCase(lang.getString("DL_REJ")))
				{
					app.getCore().removeChangeObserver(toModify);
				} else {
					if(e.getActionCommand().equalsIgnoreCase(lang.getString("ACCEPTALL")))
					{
						// The bulk paths empty the whole list and return early, so the
						// single-entry removal and event code below is skipped.
						app.getCore().acceptAllChanges();
						model.removeAllElements();
						clearDetails();
						app.getCore().queueEvent("ONACCEPTALLFINISHED");
						return;
					} else {
						if(e.getActionCommand().equalsIgnoreCase(lang.getString("REJECTALL")))
						{
							app.getCore().rejectAllChanges();
							model.removeAllElements();
							clearDetails();
							app.getCore().queueEvent("ONREJECTALLFINISHED");
							return;
						}
					}
				}
			}
			// Example: with three entries and index 2 removed, the size becomes 2, which equals
			// the index, so index 1 (the new last entry) is selected. Selecting it fires
			// valueChanged, which refreshes the details.
			int index = list.getSelectedIndex();
			model.remove(index);
			if(model.getSize() != 0)
			{
				if(index == model.getSize())
				{
					index--;
				}
				list.setSelectedIndex(index);			
				list.ensureIndexIsVisible(index);
			} else {
				clearDetails();
			}
			// The event is chosen by kind: kinds 1 and 3 queue the insertion event and kind 2 the
			// deletion event. Any other kind queues nothing.
			if(e.getActionCommand().equalsIgnoreCase(lang.getString("DL_ACC")))
			{
				switch (toModify.getKind())
				{
					case 1 :
						app.getCore().queueEvent("ONACCEPTINSERTIONFINISHED");
						break;
					case 2 :
						app.getCore().queueEvent("ONACCEPTDELETIONFINISHED");
						break;
					case 3 :
						app.getCore().queueEvent("ONACCEPTINSERTIONFINISHED");
						break;
				}
			} else {
				if(e.getActionCommand().equalsIgnoreCase(lang.getString("DL_REJ")))
				{
					switch (toModify.getKind())
					{
						case 1 :
							app.getCore().queueEvent("ONREJECTINSERTIONFINISHED");
							break;
						case 2 :
							app.getCore().queueEvent("ONREJECTDELETIONFINISHED");
							break;
						case 3 :
							app.getCore().queueEvent("ONREJECTINSERTIONFINISHED");
							break;
					}
				}
			}	
		}
	}

	/**
	 * Disables the bulk buttons and the Accept and Reject buttons held in the fields, and blanks
	 * every shared text component.
	 */
	private void clearDetails()
	{
		acceptAllButton.setEnabled(false);
		rejectAllButton.setEnabled(false);
		acceptButton.setEnabled(false);
		rejectButton.setEnabled(false);
		
		typeLabel.setText("");
		singleText.setText("");
		originalText.setText("");
		revisedText.setText("");	
	}


	/**
	 * Children are added in the order list panel, column panel, Close row, so the column panel is
	 * at index 1, which valueChanged relies on when it swaps panels.
	 */
	private JPanel buildContent()
	{
		JPanel main = new JPanel(new BorderLayout(2,2));

		JPanel middle = buildColumns(true);
	

			

		JPanel bottom = new JPanel(new GridBagLayout());

		JPanel bLast = new JPanel(new FlowLayout(FlowLayout.TRAILING));


		JScrollPane scrollingList = new JScrollPane(list);
		scrollingList.setPreferredSize(new Dimension(230,200));
		
		acceptAllButton  = new JButton(lang.getString("ACCEPTALL"));
		rejectAllButton  = new JButton(lang.getString("REJECTALL"));
		
		acceptAllButton.addActionListener(this);
		rejectAllButton.addActionListener(this);
		
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		gbc.insets  = new Insets(0,5,10,5);
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridwidth  = 2;
		bottom.add(scrollingList,gbc);

		gbc.gridy = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridwidth  = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		bottom.add(acceptAllButton,gbc);

		gbc.anchor = GridBagConstraints.EAST;
		bottom.add(rejectAllButton,gbc);



		bottom.setBorder(BorderFactory.createTitledBorder(lang.getString("UE_ELEMENTS")));


		JButton close = new JButton(lang.getString("CLOSE"));
		close.addActionListener(    this);
	
	
		bLast.add(close);

		main.add(bottom,   BorderLayout.WEST);
		main.add(middle, BorderLayout.EAST);
		main.add(bLast,  BorderLayout.SOUTH);


	
		return main;
	}

	/**
	 * Builds the requested layout on first use, caches it under its key and returns the cached
	 * panel on later calls. Each first build creates a fresh pair of Accept and Reject buttons
	 * wired to this dialog.
	 */
	private JPanel buildColumns(boolean doubleColumn)
	{
		if(doubleColumn)
		{
			if(panelCache.get("doublecolumn") != null)
			{
				return (JPanel) panelCache.get("doublecolumn");
			}
			JPanel middle = new JPanel(new GridBagLayout());

			JPanel col1 = new JPanel(new GridBagLayout());
			JPanel bMiddle = new JPanel(new FlowLayout(FlowLayout.TRAILING));
 			JPanel col2 = new JPanel(new GridBagLayout());


			JLabel label1 = new JLabel(lang.getString("DOC1"));
			label1.setHorizontalAlignment(JLabel.CENTER);
			JLabel label2 = new JLabel(lang.getString("DOC2"));
			label2.setHorizontalAlignment(JLabel.CENTER);


			originalText.setEditable(false);
			revisedText.setEditable(false);

			JScrollPane pane1 = new JScrollPane(    originalText);
			pane1.setPreferredSize(new Dimension(200,150));
			JScrollPane pane2 = new JScrollPane(revisedText);
			pane2.setPreferredSize(new Dimension(200,150));

			acceptButton  = new JButton(  lang.getString("DL_ACC"));
			rejectButton  = new JButton(lang.getString("DL_REJ"));

			acceptButton.addActionListener(this);
			rejectButton.addActionListener(this);

			bMiddle.add(acceptButton);
			bMiddle.add(rejectButton);


			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(0,5,0,0);
		
			col1.add(label1,gbc);
			col2.add(label2,gbc);

			gbc.gridy = 1;
			gbc.weighty = 1;
			gbc.weightx = 1;
			gbc.insets = new Insets(1,2,1,2);
			gbc.fill = GridBagConstraints.BOTH;
			col1.add(pane1,gbc);
			col2.add(pane2,gbc);


			// Fill BOTH and weight 1 carry over from the text panes, so the two columns sit side
			// by side in row 0 and share the extra space.
			gbc.gridy = 0;

			middle.add(col1,gbc);
			middle.add(col2,gbc);

 
			// A gridwidth of 2 spans the button row under both columns.
			gbc.gridy = 1;
			gbc.weighty =0;
			gbc.weightx =0;
			gbc.insets = new Insets(5,5,5,5);
			gbc.gridwidth = 2;
			middle.add(bMiddle,gbc);

			middle.setBorder(BorderFactory.createTitledBorder(lang.getString("UE_AR")));
			panelCache.put("doublecolumn",middle);

			return middle; 
		} else {
			if(panelCache.get("singlecolumn") != null)
			{
				return (JPanel) panelCache.get("singlecolumn");
			}

			// Stacks the kind label, the scrolling text and the button row in rows 0 to 2.
			JPanel bMiddle = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			JPanel middle = new JPanel(new GridBagLayout());
			typeLabel.setHorizontalAlignment(JLabel.CENTER);
			singleText.setEditable(false);
			JScrollPane pane1 = new JScrollPane(    singleText);
			pane1.setPreferredSize(new Dimension(200,150));
		
			acceptButton  = new JButton(  lang.getString("DL_ACC"));
			rejectButton  = new JButton(lang.getString("DL_REJ"));

			acceptButton.addActionListener(this);
			rejectButton.addActionListener(this);

			bMiddle.add(acceptButton);
			bMiddle.add(rejectButton);


			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(1,5,1,5);
			

			middle.add(typeLabel,gbc);
			gbc.gridy = 1;
			gbc.weighty = 1;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.BOTH;
			middle.add(pane1,gbc);

			gbc.gridy = 2;
			gbc.weighty = 0;
			middle.add(bMiddle,gbc);

			middle.setBorder(BorderFactory.createTitledBorder(lang.getString("UE_AR")));
			panelCache.put("singlecolumn", middle);
			return middle;
		}
	} 

}
