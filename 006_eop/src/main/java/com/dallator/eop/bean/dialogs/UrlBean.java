/*
 * Prompts for a URL in a modal dialog, which can be filled from a repository browser, and writes
 * the field's text back to the "url" attribute. showDialog creates a new dialog on every call, so
 * only what the "url" attribute pre-fills carries over. The dialog sets its accepted flag only on
 * OK, or on Enter anywhere except Cancel and Browse; the bean returns that flag once the modal
 * show ends.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.ui.NameKeyFilter;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlBean extends BeanBase
{
    
    public boolean showDialog()
    {
        Frame f = (Frame)getAttribute( "frame" );
        // The modal flag means setVisible(true) below returns only after the dialog is disposed.
        UrlDialog dialog = new UrlDialog( f, dialogTitle(), true );
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(f, dialog);
        dialog.setVisible(true);
        
        // The field's text is written on cancel as well; only the return value tells whether it
        // was confirmed.
        setAttribute("url", dialog.urlField.getText());

        return dialog.accepted;
    }

    protected String dialogTitle() {
        // Uses the OPENFILE title when no "insert" attribute is set, otherwise INSHACP.
        return (getAttribute("insert") == null) ? ((LangBase)getAttribute("langbase")).getString("OPENFILE") : ((LangBase)getAttribute("langbase")).getString("INSHACP"); 
    }
    
    protected class UrlDialog extends JDialog implements ActionListener, KeyListener
    {
        private JButton okButton = null;     
        private JButton cancelButton = null;
        private JButton browseButton = null;
        
        protected JTextField urlField = null;           
        
        /**
         * Stays false unless OK is clicked or Enter is pressed on the URL field or the OK button.
         */
        protected boolean accepted = false;
        
        public UrlDialog(Frame parent, String title, boolean modal)
        {
        	super(parent, title, modal);
        	getContentPane().setLayout( new BorderLayout( 0, 10 ) );
        	addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					dispose();
				}
        	});
        	// text panel
        	JPanel textPanel = new JPanel();
        	GridBagLayout gridbag = new GridBagLayout();
        	GridBagConstraints constraints = new GridBagConstraints();
        	textPanel.setLayout( gridbag );
        	
        	JLabel titleLabel = new JLabel( "  " + ((LangBase)getAttribute("langbase")).getString("TTUT") );	

        	constraints.anchor = GridBagConstraints.WEST;
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	gridbag.setConstraints( titleLabel, constraints );
        	textPanel.add( titleLabel );
        	
        	JLabel label1 = new JLabel("  " + ((LangBase)getAttribute("langbase")).getString("URL") +"  " );       	
        	constraints.anchor = GridBagConstraints.WEST;
        	constraints.gridwidth = 1;   	
        	gridbag.setConstraints( label1, constraints );
        	textPanel.add( label1 );
         
        	urlField = new JTextField( 50 );
        	urlField.addKeyListener(new NameKeyFilter());
        	
        	gridbag.setConstraints( urlField, constraints );
        	textPanel.add( urlField );
        	
        	// The Browse button appears only when the application has a LOAD action.
        	if(((Application)getAttribute("application")).getAction("LOAD") != null)
        	{
        		browseButton = new JButton(((LangBase)getAttribute("langbase")).getString("BROWSE_REPOSITORY"));
        		browseButton.addActionListener(this);
        		browseButton.addKeyListener(this);
        		gridbag.setConstraints( browseButton, constraints );
        		textPanel.add( browseButton );
        	}
        
        	getContentPane().add("Center", textPanel );
        	
        	// button panel
        	JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );         	        	
        	okButton = new JButton( ((LangBase)getAttribute("langbase")).getString("BTN_OK") );
        	okButton.addActionListener( this );
        	buttonPanel.add( okButton );
        	cancelButton = new JButton( ((LangBase)getAttribute("langbase")).getString("BTN_CANCEL") );
        	cancelButton.addActionListener( this );
        	buttonPanel.add( cancelButton );
        	getContentPane().add( "South", buttonPanel );
        	
        	pack();
        	setResizable(false);
        	// Pre-fills an existing URL and puts the caret at its end, so typing appends to it.
        	String url = (String)getAttribute("url");
        	if(url != null)
        	{
        		urlField.setText(url);
        		urlField.setCaretPosition(url.length());
        	}
	
        	// Added after the pre-fill so that keyPressed handles Enter and Escape in the field.
        	urlField.addKeyListener( this  );
        	okButton.addKeyListener(this);
        	cancelButton.addKeyListener(this);
        }
        
        public void actionPerformed(ActionEvent e)
        {
        	//show RepositoryBrowser for url input
		 
        	if(e.getActionCommand().equalsIgnoreCase(((LangBase)getAttribute("langbase")).getString("BROWSE_REPOSITORY")))
        	{
        		// Checks the LOAD action again at click time and does nothing if it is absent.
        		if(((Application)getAttribute("application")).findAction("LOAD") == null)
        			return;
        		RepositoryBrowser browser = new RepositoryBrowser("LOAD", (Application)getAttribute("application"),(LangBase)getAttribute("langbase"), this, ((LangBase)getAttribute("langbase")).getString("BROWSE_REPOSITORY"), true, false);
        		browser.setVisible(false);
        		CustomDialogUtil.centerOnComponent(this, browser);
        		browser.setVisible(true);
        		// The field changes only when the selection is non-null and non-empty; otherwise
        		// the current text stays.
        		if(browser.getSelection()!=null && browser.getSelection().length()>0)
        			urlField.setText(browser.getSelection());

        		// Returns without disposing so the user can still edit the URL and confirm.
        		return;	
			
        	}
        	else if ( e.getActionCommand().equalsIgnoreCase( ((LangBase)getAttribute("langbase")).getString("BTN_OK") ) )   
        	{
        		accepted = true;
        		dispose();
        	}
        	else
        		dispose();
        }
        
        public void keyPressed(KeyEvent e){
        	if (e.getKeyCode()==KeyEvent.VK_ENTER){
        		// Without a Browse button, browseButton is null, so this test is false and Enter
        		// goes on to the Cancel/accept choice.
        		if(e.getSource().equals(browseButton))
        		{	if(((Application)getAttribute("application")).findAction("LOAD") == null)
        			return;
        		RepositoryBrowser browser = new RepositoryBrowser("LOAD", (Application)getAttribute("application"),(LangBase)getAttribute("langbase"), this, ((LangBase)getAttribute("langbase")).getString("BROWSE_REPOSITORY"), true, false);
        		browser.setVisible(false);
        		CustomDialogUtil.centerOnComponent(this, browser);
        		browser.setVisible(true);
        		if(browser.getSelection()!=null && browser.getSelection().length()>0)
        			urlField.setText(browser.getSelection());
        		return;	
        	}
        		else if(e.getSource().equals(cancelButton))
        			accepted = false;
        		else accepted = true;
        		dispose();
        	}
        	else 
        		if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
        			dispose();
        }
        
        public void keyReleased(KeyEvent e){}
        public void keyTyped(KeyEvent e){}
    } 
}
