/*
 * Shows a modal dialog listing Java and operating-system properties with the applet's document and
 * code bases, and builds a longer plain-text report for the clipboard. The constructor fills two
 * twelve-row grids, bold localized captions on the left and values on the right, then assembles
 * reportText from the same properties plus version, license, base URLs, library versions and
 * config contents. The OK and copy buttons share this class as action and key listener: copy puts
 * reportText on the system clipboard, while OK, Enter, Escape or closing the window disposes the
 * dialog. The dialog is packed, made fixed-size and centred over its parent, clamped to the
 * screen.
 */
package com.dallator.eop.japplet.webdav;

import com.wintertree.ssce.PropSpellingSession;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.tidy.Report;
import com.wutka.dtd.DTDParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows information about the currently used runtime environment: System 
 * properties, license data and library versions.
 */
public class SystemInfoDialog
	extends JDialog
	implements ActionListener, KeyListener,
		ClipboardOwner {
	/**
	 * Bold font for the caption column only; value labels keep the default font.
	 */
	Font font = null;
	Frame parent;
	String eopVersion = "";
	/**
	 * After construction the license fields are never null: null arguments become empty strings,
	 * so the report concatenations below can use them directly.
	 */
	String licensee = "";
	String licenseType = "";
	String serialNumber = "";
	LangBase lang;
	/**
	 * Plain-text report built once in the constructor and copied unchanged by the clipboard
	 * button; its captions are fixed English, unlike the localized dialog labels.
	 */
	String reportText="";

	public SystemInfoDialog(
	Frame parent,
	EditorBean2 eb,
	String lDocumentBase,
	String lCodeBase,
	String lVersion,
	String lLicensee,
	String lLicenseType,
	String lSerialNumber) {
			// Modal dialog titled with the localized SYSIT string; eb supplies the language, paths
			// and config data used below.
			super( parent, eb.getLangBase().getString("SYSIT"), true );
			eopVersion = lVersion;
			licenseType = lLicenseType == null ? "" : lLicenseType;
			licensee = lLicensee == null ? "" : lLicensee;
			serialNumber = lSerialNumber == null ? "" : lSerialNumber;
			this.parent = parent;
			this.lang = eb.getLangBase();

			this.addWindowListener(
				new WindowAdapter() {
					public void windowClosing( WindowEvent e ) {
						dispose();
					}
				});

			getContentPane().setLayout( new BorderLayout() );
			JPanel infoIndex = new PaddedPanel( 5, 5, 5, 5 );
			// Both grids have twelve rows, one per caption, so each caption lines up with the
			// value added to infoContent in the same order.
			infoIndex.setLayout( new GridLayout( 12, 1, 0, 0 ) );
			JPanel infoContent = new PaddedPanel( 5, 0, 5, 5 );
			infoContent.setLayout( new GridLayout( 12, 1, 0, 0 ) );

			font = new Font( "Dialog", Font.BOLD, 12 );
			// A width of -1 leaves the width to the label's text, while 18 fixes every row's
			// height; see InfoLabel.getPreferredSize.
			InfoLabel lbl1_1 = new InfoLabel( lang.getString("JVER") + " :", -1, 18, font );
			InfoLabel lbl2_1 = new InfoLabel( lang.getString("JVEN") + " :", -1, 18, font );
			InfoLabel lbl3_1 = new InfoLabel( lang.getString("JVU") + " :", -1, 18, font );
			InfoLabel lbl4_1 = new InfoLabel( lang.getString("JCV") + " :", -1, 18, font );
			InfoLabel lbl5_1 = new InfoLabel( lang.getString("OSNM") + " :", -1, 18, font );
			InfoLabel lbl6_1 = new InfoLabel( lang.getString("OSVER") + " :", -1, 18, font );
			InfoLabel lbl7_1 = new InfoLabel( lang.getString("OSARC") + " :", -1, 18, font );
			InfoLabel lbl8_1 = new InfoLabel( lang.getString("FSPRT") + " :", -1, 18, font );
			InfoLabel lbl9_1 = new InfoLabel( lang.getString("PSPRT") + " :", -1, 18, font );
			InfoLabel lbl10_1 = new InfoLabel( lang.getString("LSPRT") + " :", -1, 18, font );
			InfoLabel lbl11 = new InfoLabel( lang.getString("DOCBS") + " :", -1, 18, font );
			InfoLabel lbl12 = new InfoLabel( lang.getString("CDBS") + " :", -1, 18, font );

			infoIndex.add( lbl1_1 );
			String lStr = getSystemProperty( "java.version" );
			InfoLabel lbl1_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl1_2 );

			infoIndex.add( lbl2_1 );
			lStr = getSystemProperty( "java.vendor" );
			InfoLabel lbl2_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl2_2 );

			infoIndex.add( lbl3_1 );
			lStr = getSystemProperty( "java.vendor.url" );
			InfoLabel lbl3_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl3_2 );

			infoIndex.add( lbl4_1 );
			lStr = getSystemProperty( "java.class.version" );
			InfoLabel lbl4_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl4_2 );

			infoIndex.add( lbl5_1 );
			lStr = getSystemProperty( "os.name" );
			InfoLabel lbl5_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl5_2 );

			infoIndex.add( lbl6_1 );
			lStr = getSystemProperty( "os.version" );
			InfoLabel lbl6_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl6_2 );

			infoIndex.add( lbl7_1 );
			lStr = getSystemProperty( "os.arch" );
			InfoLabel lbl7_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl7_2 );

			infoIndex.add( lbl8_1 );
			lStr = getSystemProperty( "file.separator" );
			InfoLabel lbl8_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl8_2 );

			infoIndex.add( lbl9_1 );
			lStr = getSystemProperty( "path.separator" );
			InfoLabel lbl9_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl9_2 );

			infoIndex.add( lbl10_1 );
			lStr = getSystemProperty( "line.separator" );
			// show the line separator characters as hex codes
			if ( !lStr.equals( "null" ) ) {
				String lLine = "";
				for ( int i = 0; i < lStr.length(); i++ )
					lLine += ("0x" + Integer.toHexString( lStr.charAt(i) ) );
				lStr = lLine;
			}
			InfoLabel lbl10_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl10_2 );
			// Kept so the report shows the same hex form as the dialog.
			String lineSeparator = lStr;

			infoIndex.add( lbl11 );
			lStr = lDocumentBase;
			InfoLabel lbl11_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl11_2 );

			infoIndex.add( lbl12 );
			lStr = lCodeBase;
			InfoLabel lbl12_2 = new InfoLabel( lStr, -1, 18 );
			infoContent.add( lbl12_2 );

			// Each concat returns a new string, so reportText is reassigned on every line, and the
			// order here is the order of the copied report.
			reportText = reportText.concat("EOP Version : ").concat(lVersion.concat("\n\n"));
			reportText = reportText.concat("Java Version : ").concat(getSystemProperty("java.version").concat("\n"));
			reportText = reportText.concat("Java Vendor : ").concat(getSystemProperty("java.vendor").concat("\n"));
			reportText = reportText.concat("Java Vendor Url : ").concat(getSystemProperty("java.vendor.url").concat("\n"));
			reportText = reportText.concat("Java Class Version : ").concat(getSystemProperty("java.class.version").concat("\n"));
			reportText = reportText.concat("OS Name : ").concat(getSystemProperty("os.name").concat("\n"));
			reportText = reportText.concat("OS Version : ").concat(getSystemProperty("os.version").concat("\n"));
			reportText = reportText.concat("OS Architecture : ").concat(getSystemProperty("os.arch").concat("\n"));
			reportText = reportText.concat("File Separator : ").concat(getSystemProperty("file.separator").concat("\n"));
			reportText = reportText.concat("Path Separator : ").concat(getSystemProperty("path.separator").concat("\n"));
			reportText = reportText.concat("Line Separator : ").concat(lineSeparator.concat("\n"));
			reportText = reportText.concat("Document Base : ").concat(lDocumentBase.concat("\n"));
			reportText = reportText.concat("Code Base : ").concat(lCodeBase.concat("\n\n"));
			reportText = reportText.concat("Image Base : ").concat(eb.getImageBase().concat("\n\n"));

			// The Base line appears only when the editor has a base URL.
			if(eb.getBaseUrl()!=null)
				reportText = reportText.concat("Base : ").concat(eb.getBaseUrl().concat("\n\n"));

			reportText = reportText.concat("Licensed for : ").concat(licensee.concat("\n"));
			reportText = reportText.concat("Serial Number : ").concat(serialNumber.concat("\n"));
			reportText = reportText.concat("Type of License : ").concat(licenseType.concat("\n"));
			reportText = reportText.concat("Wintertree Spelling Checker Version : ").concat(PropSpellingSession.version()).concat("\n");
			// The DTD parser's version comes from its package's manifest data, and String.valueOf
			// turns a missing value into the text null instead of failing.
			reportText = reportText.concat("Wutka DTD Parser Version : ").concat(String.valueOf(DTDParser.class.getPackage().getImplementationVersion())).concat("\n");

			// Captures the text Report prints into a byte buffer; toString then decodes it with
			// the platform default charset.
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
            Report.printVersion(new PrintWriter(ba, true));

			reportText = reportText.concat("JTidy Version : ").concat(ba.toString()).concat("\n\n");
			// orNotAvailable turns a null or empty value into N/A, so each of these three sections
			// always has a body.
			reportText = reportText.concat("================= Content of config file : =================\n").concat(orNotAvailable(eb.getConfigFile())).concat("\n\n");
			reportText = reportText.concat("================= Content of uiconfig file : =================\n").concat(orNotAvailable(eb.getDocumentPath())).concat("\n\n");
			reportText = reportText.concat("================= Param Applet used : =================\n").concat(orNotAvailable(eb.getRecentFiles().toString())).concat("\n\n");


			// OK and copy buttons both report to this dialog; actionPerformed tells them apart by
			// action command.
			JPanel cmd = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
			JButton btnOK = new JButton( lang.getString("BTN_OK") );
			btnOK.addKeyListener( this );
			btnOK.addActionListener( this );

			JPanel btnLyt = new JPanel( new BorderLayout() );
			btnLyt.add( btnOK );
			cmd.add( btnLyt );

			//Add copy info to clipboard button here
			JButton btnCopy = new JButton( lang.getString("COPYTOCLIPBOARD") );
			btnCopy.addKeyListener( this );
			btnCopy.addActionListener( this );
			Panel btnLyt_cTc = new Panel(new BorderLayout());
			btnLyt_cTc.add( btnCopy );

			cmd.add( btnLyt_cTc );

			getContentPane().add( infoIndex, BorderLayout.WEST );
			getContentPane().add( infoContent, BorderLayout.CENTER );
			getContentPane().add( cmd, BorderLayout.SOUTH );

			pack();
			setResizable( false );

			Point parentLocation = parent.getLocation();
			Point popupLocation = new Point();
			Dimension parentSize = parent.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension popupSize = getSize();

			//center the dialog over the parent frame
			popupLocation.x = parentLocation.x + ((parentSize.width - popupSize.width) / 2);
			popupLocation.y = parentLocation.y + ((parentSize.height - popupSize.height) / 2);

			//now do edge checking... can't push window off-screen
			if (popupLocation.x < 0)
				popupLocation.x = 0;
			if (popupLocation.x > (screenSize.width - popupSize.width))
				popupLocation.x = (screenSize.width - popupSize.width);
			if (popupLocation.y > (screenSize.height - popupSize.height))
				popupLocation.y = screenSize.height - popupSize.height;
			if (popupLocation.y < 0)
				popupLocation.y = 0;

			setLocation( popupLocation );
	}

	/**
	 * Returns N/A for null or empty text, otherwise the value itself.
	 */
	private String orNotAvailable(String todrop)
	{	
		String ret = todrop;
		if(todrop==null|| todrop.length()==0)
			ret="N/A";
		return ret;
	}

	/**
	 * Returns the literal string null when the security manager blocks the read, which the
	 * line-separator code checks for; a property that is simply absent yields a Java null instead.
	 */
	protected String getSystemProperty( String name ) {
		try {
			return System.getProperty( name );
		} catch ( SecurityException exc ) {
			return "null";
		}
	}

	public void actionPerformed(ActionEvent e) {
		// A JButton's action command defaults to its label, so only the copy button matches the
		// localized COPYTOCLIPBOARD text; any other action, which here is OK, closes the dialog.
		if(e.getActionCommand().equals(lang.getString("COPYTOCLIPBOARD"))) {
			
			Transferable t = null;
			// Any failure, such as a SecurityException when clipboard access is denied, is caught
			// and ignored, and the dialog stays open.
			try{
				
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection ss = new StringSelection(reportText);
				cb.setContents(ss,this);
				
			}catch(SecurityException se){
			}catch(Exception ae){
			}
		}else
			dispose();
	}

	/**
	 * Registered on both buttons, so Escape or Enter closes the dialog whichever button has focus,
	 * the copy button included.
	 */
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER)
			dispose();
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Label with an optional fixed preferred size: a positive width or height is used as given,
	 * and a non-positive one is taken from the label's own size on first use.
	 */
	public class InfoLabel
		extends JLabel {
		Dimension cachedSize = null;
		int prefWidth, prefHeight;
		public InfoLabel( String value, int prefWidth, int prefHeight ) {
			this( value, prefWidth, prefHeight, null );
		}

		public InfoLabel( String value, int prefWidth, int prefHeight, Font font ) {
			super( value );
			if ( font != null )
				this.setFont( font );
			this.prefWidth = prefWidth;
			this.prefHeight = prefHeight;
		}

		public Dimension getPreferredSize() {
			// The first call fills in missing dimensions and caches the result, so later text
			// changes keep the old size; example: width -1 and height 18 become the text's width
			// by 18. If either is still not positive, the plain JLabel size is returned uncached
			// and the check repeats next call.
			if ( cachedSize == null ) {
				if ( prefWidth <= 0 )
					prefWidth = super.getPreferredSize().width;
				if ( prefHeight <= 0 )
					prefHeight = super.getPreferredSize().height;
				if ( prefWidth <= 0 || prefHeight <= 0 )
					return super.getPreferredSize();
				else
					cachedSize = new Dimension( prefWidth, prefHeight );
			}
			return cachedSize;
		}

	}

	/**
	 * Nothing is done when another application takes over the clipboard; reportText stays
	 * available for another copy.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

}
