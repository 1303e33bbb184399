package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.DocumentSettings;
import com.dallator.eop.editor.html.HtmlTokenizer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a helper class to make working with the clipboard (public and
 * private) easier.
 */
public final class ClipboardHelper implements ClipboardOwner {

	/**
	 * <code>true</code> if the last retrieved content came from the private
	 * clipboard, <code>false</code> if it came from the system clipboard.
	 */
	private boolean contentCopied = false;

	private EditorContext editor;

	/**
	 * The private clipboard.
	 */
	private Clipboard privateClipboard = null;

	/**
	 * The system clipboard, or <code>null</code> if it is not accessible.
	 */
	private Clipboard systemClipboard = null;

	/**
	 * The selection object that has last been added into the clipboard
	 */
	private JwDocumentSelection selection = null;

	/**
	 * Creates a new instance and retrieves access to the system clipboard and
	 * a private clipboard.
	 * 
	 * @param editor
	 *            The editor control.
	 */
	public ClipboardHelper(EditorContext editor) {
		this.editor = editor;
		try {
			// If access is denied, systemClipboard stays null, and every use checks for that.
			systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The private clipboard is created even when the system clipboard could not be obtained.
		privateClipboard = new Clipboard("Private");
	}

	/**
	 * Empties the private clipboard when the ownership of the clipboard
	 * content is lost.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable transferable) {
		this.selection = null;
		// Emptying the private clipboard makes the next read fall through to the system clipboard.
		privateClipboard.setContents(null, this);
		this.contentCopied = false;
	}

	/**
	 * Retrieves the content of the clipboard and returns it.
	 * 
	 * @param permitOffice
	 *            If <code>true</code> then for any transfer that contains
	 *            Microsoft OFFICE data on Windows the method returns
	 *            <code>true</code>
	 * 
	 * @return The content of the private or system clipboard
	 * @throws Exception
	 *             The clipboard data could not be retrieved
	 */
	public Object getClipboardContent(boolean permitOffice, boolean forRawEdit, DataFlavor imageFlavor,
			Transferable[] contents) throws Exception {
		Object content = null;

		try {
			// Content from the private clipboard takes precedence over the system clipboard.
			if (privateClipboard.getContents(this) != null) {
				content = ((JwDocumentSelection) privateClipboard.getContents(this)
						.getTransferData(JwDocumentSelection.FLAVOR)).getHTMLContent();
				// copy from within our editor
				this.contentCopied = true;
			} else if (content == null && systemClipboard != null) {
				/*
				 * The content is from the system clipboard. This flavor
				 * delivers text/html content as a Unicode string.
				 */
				DataFlavor textHtmlFlavor = new DataFlavor("text/html; class=java.lang.String; charset=Unicode",
						"text/html");

				this.contentCopied = false;
				// contents must have at least one element. The system transferable is handed back
				// to the caller through it.
				contents[0] = systemClipboard.getContents(this);

				// When the caller asks for the image flavor, only an image is taken. If none is
				// offered, the result stays null.
				if (DataFlavor.imageFlavor.equals(imageFlavor)) {
					// insert the image as image
					if (contents[0].isDataFlavorSupported(imageFlavor)) {
						content = imageToHtml(contents[0]);
					}
				} else if (contents[0].isDataFlavorSupported(textHtmlFlavor)) {
					// retrieve the HTML data
					content = (String) contents[0].getTransferData(textHtmlFlavor);

					// indexOf(0) looks for the character with code 0.
					if (((String) content).indexOf(0) != -1) {
						content = FontUtil.removeNullChars((String) content);
					}

					// This returns Boolean.TRUE instead of the content, so callers must check the
					// result type before casting.
					if (permitOffice && ((String) content).indexOf("urn:schemas-microsoft-com:office:office") != -1
							&& System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
						// Microsoft OFFICE content in the HTML format
						return Boolean.TRUE;
					}

					if (content != null && !content.equals("")) {
						String htmlData = (String) content;

						String startToken = "<!--StartFragment-->";
						String endToken = "<!--EndFragment-->";
						int fragmentStart = 0;
						int fragmentEnd = 0;

						// Both indexOf results are assigned inside the test. Since fragmentStart
						// starts at 0, the first part only holds when the start token exists, and
						// the end token is searched from that position. A missing token gives -1
						// and skips the trimming.
						if (htmlData != null && fragmentStart <= (fragmentStart = htmlData.indexOf(startToken))
								&& fragmentStart <= (fragmentEnd = htmlData.indexOf(endToken, fragmentStart))) {
							try {
								final boolean excelCompatibilityRequired = this.isExcelHtml(htmlData);
								final StringBuffer htmlTagBuf = new StringBuffer("<html>");
								// This must run before the substring below, because the body tag
								// is looked up in the full clipboard document, not in the
								// fragment.
								final String bodyOpenTag = HtmlTokenizer.findElementContent(DocumentSettings.BODY, htmlData, false,
										htmlTagBuf);
								// Cuts out the text between the tokens. With the start token at 40
								// (20 chars long) and the end token at 300, this keeps characters
								// 60 to 299.
								htmlData = htmlData.substring(fragmentStart + startToken.length(), fragmentEnd);
								if (excelCompatibilityRequired && (0 > htmlData.indexOf("table")
										|| null == HtmlTokenizer.findElementContent("table", htmlData, false, null))) {
									// wrap Excel fragments without a table
									// into a table
									htmlData = '<' + "table cellspacing=\"0\">" + htmlData + '<' + "/table>";
								}

								// The fragment is wrapped in html and body only when the source
								// document had a non-blank body tag.
								if (null != bodyOpenTag && 0 < bodyOpenTag.trim().length()) {
									htmlData = htmlTagBuf.append("<body>").append(htmlData).append("</body>")
											.append("</html>").toString();
								}
							} catch (Exception f) { // do nothing
							}
						}

						// Edit mode is disabled before the import and is not re-enabled in this
						// method.
						this.editor.getEditMode().setEnabled(false);

						try {
							if (forRawEdit) { // editing in RAW mode
								return this.editor.getHtmlImporter().importForRawEdit(htmlData, "");
							} else {
								return this.editor.getHtmlImporter().importHtml(htmlData, "");
							}
						} catch (final Exception e) {
							e.printStackTrace();
							// If the import fails, the plain-text flavor of the same transferable
							// is returned.
							return ((String) contents[0].getTransferData(DataFlavor.stringFlavor));
						}
					}
				} else if (!contents[0].isDataFlavorSupported(DataFlavor.stringFlavor)
						&& contents[0].isDataFlavorSupported(DataFlavor.imageFlavor)) {
					// insert the image as image
					content = imageToHtml(contents[0]);
				} else {
					try {
						content = (JwDocumentSelection) contents[0].getTransferData(JwDocumentSelection.FLAVOR);
					} catch (final Exception e) {
						// fall back to plain text
						if (contents[0].getTransferDataFlavors().length != 0) {
							content = (String) contents[0].getTransferData(DataFlavor.stringFlavor);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the exception is rethrown to the caller.
			throw e;
		}

		return content;
	}

	/**
	 * Transfers the image to html
	 * @param contents
	 *            the transferable holding the image
	 * @return an img tag referencing a temporary JPEG file with the image
	 */
	private String imageToHtml(Transferable contents)
			throws UnsupportedFlavorException, IOException, MalformedURLException {
		String content;
		final BufferedImage image = (BufferedImage) contents.getTransferData(DataFlavor.imageFlavor);
		// The temporary file is deleted when the JVM exits and is registered with the editor. The
		// img tag refers to it by its file URL.
		final File result = File.createTempFile("clip_image", ".jpeg");
		ImageIO.write(image, "jpeg", result);
		image.flush();
		result.deleteOnExit();
		editor.registerTempFile(result.getAbsolutePath());

		content ="<img alt=\"\""
				+ " src=\"" + result.toURI().toURL().toString() + "\" "
				+ "height=\"" + image.getHeight(null) + "\" "
				+ "width=\"" + image.getWidth(null) + "\"/>";
		return content;
	}

	/**
	 * Copies the selection into the system and private clipboard.
	 * 
	 * So we are able to display contents from the system clipboard and
	 * content from our editor.
	 * 
	 * @param selection
	 *            the selection to copy
	 */
	public void copySelection(final JwDocumentSelection selection) {
		this.selection = selection;

		// Microsoft VMs and Apple Java 1.3 get a plain string selection
		String systemType = System.getProperty("java.vendor");
		int verMajor = 0;
		int verMinor = 0;
		try {
			// For "1.3.1" this gives major 1 and minor 3. If parsing fails, any value not yet
			// parsed stays 0.
			verMajor = Integer.parseInt(System.getProperty("java.version").substring(0, 1));
			verMinor = Integer.parseInt(System.getProperty("java.version").substring(2, 3));
		} catch (RuntimeException e) {
			// version string without the "major.minor" form
		}
		try {
			/*
			 * Setting the private clipboard may fail; in that case only the
			 * system clipboard is used.
			 */
			privateClipboard.setContents(selection, this);
		} catch (Exception e) {
		}

		// Now add the selection to the system clipboard.
		try {
			if (systemClipboard != null) {
				if ((systemType.indexOf("Microsoft") >= 0)
						|| (systemType.indexOf("Apple") >= 0 && verMajor == 1 && verMinor == 3)) {
					// These VMs receive only the plain-text form of the selection.
					systemClipboard.setContents(new StringSelection(selection.toString()), this);
				} else {
					systemClipboard.setContents(this.selection, this);
				}
			}
		} catch (Exception e) {
			systemClipboard.setContents(new StringSelection(selection.toString()), this);
			e.printStackTrace();
		}
	}

	public Clipboard getSystemClipboard2() {
		return systemClipboard;
	}

	public boolean isContentCopied() {
		return contentCopied;
	}

	/**
	 * Parses the XML of a string and if it is declared as Microsoft EXCEL HTML
	 * then <b>true</b> is returned.
	 * 
	 * <p>
	 * WINDOWS is a precondition. If the OS is not Windows then one can
	 * ignore the Excel specific HTML content and we can return <b>false</b>
	 * instantly.
	 */
	private boolean isExcelHtml(String htmlData) {
		if (0 <= System.getProperty("os.name").toLowerCase().indexOf("windows")
				&& 0 <= htmlData.indexOf("urn:schemas-microsoft-com:office:excel")) {
			try {
				// parse() swallows SAX and IO errors, so HTML that is not well-formed yields false
				// unless the match was reached before the error.
				return new SaxSearchHandler() {

					@Override
					public void startElement(final String uri, final String name, final String qName,
							final Attributes atts) throws SAXException {
						if ("html".equals(qName)) {
							boolean office = false;
							boolean excel = false;
							int x = atts.getLength();
							// Visits the attribute indexes from getLength()-1 down to 0.
							while (0 < x--) {
								// Without a DTD the parser reports attribute types as CDATA.
								if ("CDATA".equals(atts.getType(x))) {
									final String value = atts.getValue(x);
									if (!office) {
										office = "urn:schemas-microsoft-com:office:office".equals(value);
									}
									if (!excel) {
										excel = "urn:schemas-microsoft-com:office:excel".equals(value);
									}
									if (excel && office) {
										// This throws to stop parsing at the first match. parse()
										// catches the exception and returns found, so the check
										// ends early without reading the rest of the document.
										this.markFound();
									}
								}
							}
						}
					}
				}.parse(new StringReader(htmlData));
			} catch (ParserConfigurationException | SAXException e) {
			}
		}
		return false;
	}

	abstract static class SaxSearchHandler extends DefaultHandler {

		protected boolean found;

		private final SAXParser parser;

		public SaxSearchHandler() throws ParserConfigurationException, SAXException {
			super();
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Without namespace awareness, the xmlns declarations come through as ordinary
			// attributes and the element name stays the plain "html".
			factory.setNamespaceAware(false);
			// do not resolve external entities or DTDs of the parsed content
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.parser = factory.newSAXParser();
		}

		public boolean parse(Reader xmlReader) {
			try {
				parser.parse(new InputSource(xmlReader), this);
			} catch (final SAXException e) {
			} catch (final IOException e) {
			}
			return found;
		}

		/**
		 * Marks the search as successful and stops parsing.
		 */
		protected void markFound() throws SAXException {
			found = true;
			throw new SAXException("found");
		}

	}
}
