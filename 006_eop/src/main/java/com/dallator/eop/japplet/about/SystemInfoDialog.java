/*
 * Builds a modal dialog showing Java runtime, operating-system and separator system properties,
 * together with the document and code bases. These appear as two parallel 12-row columns:
 * localized captions on the left and values on the right. The constructor also assembles infoText,
 * a plain-text report that adds the version, licence data, library versions and the bean's config
 * texts; the copy button places this report on the system clipboard. The dialog closes through the
 * OK button, Escape or Enter on a button, or the window close control. After packing, it is
 * centred over the parent and kept on screen.
 */
package com.dallator.eop.japplet.about;

import com.wintertree.ssce.PropSpellingSession;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.gui.panels.LicensePanel;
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

import org.w3c.tidy.Report;

public class SystemInfoDialog extends JDialog implements
		java.awt.event.ActionListener, KeyListener, ClipboardOwner {
	com.dallator.eop.editor.util.LangBase lang;

	Font font = null;

	String eopVersion = "", licensee = "", licenseType = "",
			serialNumber = "";

	Frame parent;

	/**
	 * Filled once in the constructor and copied as-is by the clipboard action.
	 */
	String infoText = "";
	
	public SystemInfoDialog(Frame parent, EditorBean bean, String docbase, String codebase,
			String eopVersion, String licensee, String licenseType,
			String serial) {
		// The title comes from the localized SYSIT string, and true makes the dialog modal.
		super(parent, bean.getLangBase().getString("SYSIT"), true);

		this.eopVersion = eopVersion;
		this.licenseType = licenseType;
		this.licensee = licensee;
		serialNumber = serial;
		this.parent = parent;

		lang = bean.getLangBase();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		getContentPane().setLayout(new BorderLayout());		

		JPanel textpnl = new LicensePanel(5, 5, 5, 5);
		// Both columns are 12-row grids filled in pairs, so row n on the left captions row n on
		// the right. Adding a row therefore needs one add to each panel.
		textpnl.setLayout(new GridLayout(12, 1, 0, 0));

		JPanel infopnl = new LicensePanel(5, 0, 5, 5);
		infopnl.setLayout(new GridLayout(12, 1, 0, 0));

		font =new Font("Dialog", Font.BOLD, 12);
		
		// A width of -1 lets InfoLabel take its width from the text, while the height is fixed at
		// 18.
		InfoLabel jver = new InfoLabel(lang.getString("JVER") + " :", -1, 18, font);
		InfoLabel jvend = new InfoLabel(lang.getString("JVEN") + " :", -1, 18, font);
		InfoLabel jvu = new InfoLabel(lang.getString("JVU") + " :", -1, 18, font);
		InfoLabel jcv = new InfoLabel(lang.getString("JCV") + " :", -1, 18, font);
		InfoLabel osnm = new InfoLabel(lang.getString("OSNM") + " :", -1, 18, font);
		InfoLabel osver = new InfoLabel(lang.getString("OSVER") + " :", -1, 18, font);
		InfoLabel osarc = new InfoLabel(lang.getString("OSARC") + " :", -1, 18, font);
		InfoLabel fsep = new InfoLabel(lang.getString("FSPRT") + " :", -1, 18, font);
		InfoLabel psep = new InfoLabel(lang.getString("PSPRT") + " :", -1, 18, font);
		InfoLabel lsep = new InfoLabel(lang.getString("LSPRT") + " :", -1, 18, font);
		InfoLabel docb = new InfoLabel(lang.getString("DOCBS") + " :", -1, 18, font);
		InfoLabel codeb = new InfoLabel(lang.getString("CDBS") + " :", -1, 18, font);

		textpnl.add(jver);
		infopnl.add(new InfoLabel(systemProperty("java.version"), -1, 18));

		textpnl.add(jvend);
		infopnl.add(new InfoLabel(systemProperty("java.vendor"), -1, 18));

		textpnl.add(jvu);
		infopnl.add(new InfoLabel(systemProperty("java.vendor.url"), -1, 18));

		textpnl.add(jcv);
		infopnl.add(new InfoLabel(systemProperty("java.class.version"), -1, 18));

		textpnl.add(osnm);
		infopnl.add(new InfoLabel(systemProperty("os.name"), -1, 18));

		textpnl.add(osver);
		infopnl.add(new InfoLabel(systemProperty("os.version"), -1, 18));
		
		textpnl.add(osarc);
		infopnl.add(new InfoLabel(systemProperty("os.arch"), -1, 18));
		
		textpnl.add(fsep);
		infopnl.add(new InfoLabel(systemProperty("file.separator"), -1, 18));
		
		textpnl.add(psep);
		infopnl.add(new InfoLabel(systemProperty("path.separator"), -1, 18));	
		
		textpnl.add(lsep);								
		
		// Unless systemProperty returned its "null" marker, each character is shown as hex. For
		// example, a carriage return plus line feed becomes "0xd0xa".
		String lineSeparator = systemProperty("line.separator");
		
		// show the line separator characters as hex codes
		if(!lineSeparator.equals("null")) {
			String sep = "";
			
			for(int i = 0; i < lineSeparator.length(); i++) {
				sep += "0x" + Integer.toHexString(lineSeparator.charAt(i));
			}	
			
			lineSeparator = sep;
		}
		
		infopnl.add(new InfoLabel(lineSeparator, -1, 18));
		
		textpnl.add(docb);
		infopnl.add(new InfoLabel(docbase, -1, 18));
		
		textpnl.add(codeb);
		infopnl.add(new InfoLabel(codebase, -1, 18));
		
		// The report uses fixed English headings rather than lang, and reuses the hex form of the
		// line separator.
		infoText = infoText.concat("EOP Version : ").concat(eopVersion.concat("\n\n"));
		infoText = infoText.concat("Java Version : ").concat(systemProperty("java.version").concat("\n"));
		infoText = infoText.concat("Java Vendor : ").concat(systemProperty("java.vendor").concat("\n"));
		infoText = infoText.concat("Java Vendor Url : ").concat(systemProperty("java.vendor.url").concat("\n"));
		infoText = infoText.concat("Java Class Version : ").concat(systemProperty("java.class.version").concat("\n"));
		infoText = infoText.concat("OS Name : ").concat(systemProperty("os.name").concat("\n"));
		infoText = infoText.concat("OS Version : ").concat(systemProperty("os.version").concat("\n"));
		infoText = infoText.concat("OS Architecture : ").concat(systemProperty("os.arch").concat("\n"));
		infoText = infoText.concat("File Separator : ").concat(systemProperty("file.separator").concat("\n"));
		infoText = infoText.concat("Path Separator : ").concat(systemProperty("path.separator").concat("\n"));
		infoText = infoText.concat("Line Separator : ").concat(lineSeparator.concat("\n"));
		infoText = infoText.concat("Document Base : ").concat(docbase.concat("\n"));
		infoText = infoText.concat("Code Base : ").concat(codebase.concat("\n\n"));
		infoText = infoText.concat("Image Base : ").concat(bean.getImageBase().concat("\n\n"));
		
		// The Base line is written only when the bean reports one.
		if(bean.getBase()!=null)
			infoText = infoText.concat("Base : ").concat(bean.getBase().concat("\n\n"));
		
		infoText = infoText.concat("Licensed for : ").concat(licensee.concat("\n"));
		infoText = infoText.concat("Serial Number : ").concat(serial.concat("\n"));
		infoText = infoText.concat("Type of License : ").concat(licenseType.concat("\n"));
		infoText = infoText.concat("Wintertree Spelling Checker Version : ").concat(PropSpellingSession.version()).concat("\n");
		// String.valueOf writes "null" when the DTDParser package has no implementation version,
		// rather than failing.
		infoText = infoText.concat("Wutka DTD Parser Version : ").concat(String.valueOf(DTDParser.class.getPackage().getImplementationVersion())).concat("\n");
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		
        // The writer autoflushes on println, so text written that way is already in the byte
        // buffer when toString decodes it with the platform charset.
        Report.showVersion(new PrintWriter(result, true));
        
        infoText = infoText.concat("JTidy Version : ").concat(result.toString()).concat("\n\n");
       
        // valueOrNA writes "N/A" in place of a null or empty text, so every section has a body.
        infoText = infoText.concat("================= Content of config file : =================\n").concat(valueOrNA(bean.getConfigText()).concat("\n\n"));
        infoText = infoText.concat("================= Content of uiconfig file : =================\n").concat(valueOrNA(bean.getSourceText()).concat("\n\n"));
        infoText = infoText.concat("================= Param Applet used : =================\n").concat(valueOrNA(bean.getFileList().toString()).concat("\n\n"));
                		
		JPanel btnpnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		// Both buttons share this object as action and key listener. actionPerformed tells them
		// apart by action command, which is the button text.
		JButton ok = new JButton(lang.getString("BTN_OK"));
		ok.addKeyListener(this);
		ok.addActionListener(this);
		
		JPanel btnp = new JPanel(new BorderLayout());
		btnp.add(ok);
		
		btnpnl.add(btnp);
		
		JButton ctc = new JButton(lang.getString("COPYTOCLIPBOARD"));
		ctc.addKeyListener(this);
		ctc.addActionListener(this);
		
		Panel btnp2 = new Panel(new BorderLayout());
		btnp2.add(ctc);
		
		btnpnl.add(btnp2);
	
		getContentPane().add(textpnl, BorderLayout.WEST);
		getContentPane().add(infopnl, BorderLayout.CENTER);
		getContentPane().add(btnpnl, BorderLayout.SOUTH);
		
		pack();
		setResizable(false); 
		
    	// Centres the dialog over the parent. For example, a parent at (100,50) sized 800x600 with
    	// a 400x300 dialog gives (300,200). The position is then clamped to the screen: x is
    	// checked against 0 before the right edge, and y against the bottom before 0. So on an
    	// oversized dialog x may end negative while y ends at 0.
    	Point		location = parent.getLocation();
		Point		pos = new Point();
		Dimension	size_pt = parent.getSize(); 
		Dimension	sc = Toolkit.getDefaultToolkit(). getScreenSize();
		Dimension	sz = this.getSize(); 

		pos.x = (int) location.x + (size_pt.width - sz.width)/2; 
		pos.y = (int) location.y + (size_pt.height - sz.height)/2; 

		if (pos.x < 0) 
		{ 			
			pos.x = 0; 
		}
		if (pos.x > sc.width - sz.width) 
		{
			pos.x = sc.width - sz.width; 
		}
		if (pos.y > sc.height - sz.height) 
		{ 			
			pos.y = sc.height - sz.height; 
		}
		if (pos.y < 0) 
		{
			pos.y = 0; 
		}
		
		setLocation(pos);
		
	}
	
	/**
	 * Returns "N/A" for null or zero-length input; otherwise returns the input unchanged.
	 */
	private String valueOrNA(String val) {
		if(val==null || val.length()==0)
			return "N/A";
		return val;
	}
	
	/**
	 * Returns the "null" marker string when a security manager refuses access. Otherwise it
	 * returns whatever System.getProperty gives.
	 */
	protected String systemProperty(String prop) {
		try {
			return System.getProperty(prop);
		} catch (SecurityException se) {
			return "null";
		}
	}

	public void actionPerformed(ActionEvent ae) {
		// Any command other than the localized copy label, which means OK, closes the dialog.
		// Clipboard failures are ignored and leave the dialog open.
		if (ae.getActionCommand().equals(lang.getString("COPYTOCLIPBOARD"))) {
			Clipboard clipboard = null;
			try {
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection content = new StringSelection(infoText);
				clipboard.setContents(content, this);
			} catch (SecurityException se) {
				// clipboard access not permitted; ignored
			} catch (Exception e) {
				// copying failed; ignored
			}
		} else 
			dispose();
	}

	public void keyPressed(KeyEvent e) {
		// Escape or Enter on either button closes the dialog, whichever button has focus.
		if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER)) {
			dispose();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Nothing needs doing when another owner replaces the copied text.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/**
	 * A label with a fixed preferred size; a non-positive width or height is taken from the
	 * label's natural size the first time it is asked.
	 */
	public class InfoLabel extends JLabel {
		Dimension cachedSize = null;

		int width, height;

		public InfoLabel(String label, int width, int height) {
			this(label, width, height, null);
		}

		public InfoLabel(String label, int width, int height, Font f) {
			super(label);

			if (f != null )
				setFont(f);

			this.width = width;
			this.height = height;
		}

		public Dimension getPreferredSize() {

			if (cachedSize == null) {
				if (width <= 0)
					width = super.getPreferredSize().width;

				if (height <= 0)
					height = super.getPreferredSize().height;

				// Once both dimensions are positive the size is cached, so later text or font
				// changes leave it unchanged. If one is still zero, the natural size is returned
				// without caching and is asked for again on the next call.
				if (width > 0 && height > 0)
					cachedSize = new Dimension(width, height);
				else
					return super.getPreferredSize();
			}
			return cachedSize;
		}		
	}

}
