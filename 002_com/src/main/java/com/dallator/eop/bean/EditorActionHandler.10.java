package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.SelectionRange;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

public class EditorActionHandler implements ActionHandler,
		MouseListener,
		MouseMotionListener,
		KeyListener,
		PropertyProvider,
		DialogListener,
		EditorCallback {

	EditorApplication context;

	private Vector listeners;

	private SelectionRange selection;

	Vector clipboardItems = new Vector();

	Vector actionQueue = new Vector();

	private boolean dirty = false;
	/**
	 * Built during field initialization with this handler. Its description reads handler.context,
	 * so it must only be asked for it once context is set.
	 */
	public XmlFileFilter xmlFilter = new XmlFileFilter(this);
	public void installDefaultKeyBindings() {
		installKeyBindings(false);
	}

	/**
	 * forceDefault uses Ctrl on every platform; otherwise the toolkit's menu shortcut mask is
	 * used, which differs by platform. Ctrl+Alt+Enter for ENDENCLOSINGBLOCK always uses the fixed
	 * Ctrl mask in both branches.
	 */
	public void installKeyBindings(boolean forceDefault) {
		int defaultModifierMask;
		if (forceDefault) {
			defaultModifierMask = InputEvent.CTRL_MASK;
		} else {
			defaultModifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		}
		if (context.usesExtendedKeyBindings()) {
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, defaultModifierMask),
				"CUT",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),
				"CUT",
				false,
				true);

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, defaultModifierMask),
				"COPY",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT,
					defaultModifierMask),
				"COPY",
				false,
				true);

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, defaultModifierMask),
				"PASTE",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),
				"PASTE",
				false,
				true);

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, defaultModifierMask),
				"UNDO",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, defaultModifierMask),
				"REDO",
				true,
				true);

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_H, defaultModifierMask),
				"FIND",
				true,
				true);

			// H and F both trigger FIND.
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, defaultModifierMask),
				"FIND",
				false,
				true);

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_B, defaultModifierMask),
				"BOLD",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultModifierMask),
				"ITALIC",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_U, defaultModifierMask),
				"UNDERLINE",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, defaultModifierMask),
				"INCINDENT",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_M,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"DECINDENT",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_8,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"SHOWNALLCHAR",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_SPACE,
					defaultModifierMask),
				"CLEAN",
				true,
				true);
			// Shift+F10 and F11 use fixed modifiers, independent of the platform mask.
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),
				"CONTEXTMENU",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_A, defaultModifierMask),
				"SELECTALL",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
				"SHOWWYSIWYGAREAONLY",
				true,
				true);
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_ENTER,
					InputEvent.CTRL_MASK | InputEvent.ALT_MASK),
				"ENDENCLOSINGBLOCK",
				true,
				true);

		} else {
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, defaultModifierMask),
				"CUT");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK),
				"CUT");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, defaultModifierMask),
				"COPY");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_INSERT,
					defaultModifierMask),
				"COPY");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, defaultModifierMask),
				"PASTE");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK),
				"PASTE");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, defaultModifierMask),
				"UNDO");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, defaultModifierMask),
				"REDO");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_H, defaultModifierMask),
				"FIND");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, defaultModifierMask),
				"FIND");

			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_B, defaultModifierMask),
				"BOLD");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultModifierMask),
				"ITALIC");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_U, defaultModifierMask),
				"UNDERLINE");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, defaultModifierMask),
				"INCINDENT");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_M,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"DECINDENT");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_8,
					defaultModifierMask | InputEvent.SHIFT_MASK),
				"SHOWNALLCHAR");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_SPACE,
					defaultModifierMask),
				"CLEAN");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),
				"CONTEXTMENU");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_A, defaultModifierMask),
				"SELECTALL");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
				"SHOWWYSIWYGAREAONLY");
			context.getEditorPane().bindKey(
				KeyStroke.getKeyStroke(
					KeyEvent.VK_ENTER,
					InputEvent.CTRL_MASK | InputEvent.ALT_MASK),
				"ENDENCLOSINGBLOCK");

		}
		// Runs only after all editor pane bindings are in place, and is skipped when no source
		// editor exists.
		if (context.getSourceEditor() != null) {
			context.getSourceEditor().updateKeyBindings();
		}
	}

	public void addMessage(String message) {
		// Messages are only appended; nothing here removes them.
		actionQueue.add(message);
	}


	/**
	 * After release, context and clipboardItems are null, so any method reaching through them
	 * throws. The handler must not be used again.
	 */
	public void release() {
		if (context != null) {
			context = null;
		}
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (clipboardItems != null) {
			clipboardItems.clear();
			clipboardItems = null;
		}
		selection = null;
	}


	// view 1 is edited in the source editor
	boolean canCut() {
		return context.getViewSelector().getSelectedView() == 1
				? context.getSourceEditor().canCut()
				: context.getEditorPane().canCut();
	}


	/**
	 * Same view rule as canCut: view 1 asks the source editor, any other view the editor pane.
	 */
	boolean canPaste() {
		return context.getViewSelector().getSelectedView() == 1
				? context.getSourceEditor().canPaste()
				: context.getEditorPane().canPaste();
	}

	public void setEnabled(boolean enabled) {
		this.dirty = enabled;
	}

	void autoFormatTable(ActionEvent ae) {
		if (context.isReadOnly()) {
			return;
		}
		// The caret position, despite the variable's name, is what decides whether the caret sits
		// in a table. Outside a table the method returns silently.
		int viewType = context.getCaret().getPosition();
		if (!context.getEditorPane().isInTable(viewType)) {
			return;
		}
		context.setModalDialogActive(true);

		Action formatTable = context.getEditorPane().getAction("TABLEAUTOFORMAT");
		//check if a template is selected
		Hashtable data = new Hashtable();
		// putAll copies the entries, so the template name put below goes into this copy and not
		// into the map returned by getTableProperties.
		data.putAll(context.getEditorPane().getTableProperties());
		String selectedTemplate = context.getEditorPane().getSelectedTemplateName();
		if (selectedTemplate != null) {
			data.put("SELECTEDTEMPLATE", selectedTemplate);
		}

		formatTable.putValue("EOPDATA", data);
		formatTable.actionPerformed(ae);

		context.setModalDialogActive(false);

		// The action hands its result back under the same "EOPDATA" key it was given; a null
		// result means nothing is applied.
		Hashtable cdata = (Hashtable) formatTable.getValue("EOPDATA");
		if (cdata == null) {
			return;
		}
		// The value is cast to TableTemplate without a check. If the key is absent, null is passed
		// to applyTableTemplate.
		Object templateName = cdata.get("SELECTEDTEMPLATE");

		com.dallator.eop.editor.document.tabletemplate.TableTemplate tableTemplate =
				(com.dallator.eop.editor.document.tabletemplate.TableTemplate)
				templateName;
		context.getEditorPane().applyTableTemplate(tableTemplate);
	}

	private void editQuoteAttributes(ActionEvent anEvent) {
		if (context.isReadOnly()) {
			return;
		}
		// Requires selection to be set; after release() it is null and this call throws.
		Hashtable typeData =
				context.getEditorPane().getInlineQuoteData(
					selection.getStart(),
					selection.getEnd());

		if (typeData != null) {
			typeData.put("allowedAttributes", getAttributeNames("q"));
			// Without an "attributes" entry the dialog gets an empty table and no "edit" flag. An
			// existing entry marks the data as an edit.
			if (null == typeData.get("attributes")) {
				typeData.put("attributes", new Hashtable());
			} else {
				typeData.put("edit", "true");
			}
			Action qp = context.getEditorPane().getAction("INLINEQUOTEPROPERTIES");
			qp.putValue("EOPDATA", typeData);
			context.setModalDialogActive(true);
			// The finally block clears the modal flag even if the dialog action throws.
			try {
				qp.actionPerformed(anEvent);
			} finally {
				context.setModalDialogActive(false);
			}
			// A cancelled dialog leaves the quote data untouched.
			if (Boolean.TRUE.equals(qp.getValue("cancelaction")))
				return;

			Hashtable data = (Hashtable)qp.getValue("EOPDATA");
			if (data != null) {
				this.context.getEditorPane().setInlineQuoteData(data);
			}
		}
	}

	static class AboutAction extends AbstractAction {
		private final EditorActionHandler handler;

		AboutAction(EditorActionHandler handler, String name) {
			super(name);
			this.handler = handler;
		}

		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent ae) {
			Component about = handler.context.getDialogFactory().createAboutDialog(
					handler.context,
					"Examplesoft Composer\u00AE JavaBean SDK",
					"2000-2011");
			// Kept hidden while it is centred, then shown at its final position.
			about.setVisible(false);
			CustomDialogUtil.centerOnComponent(handler.context.getParentComponent(), about);
			about.setVisible(true);
		}
	}
	class ExtensionReader {
		// Image file extensions
		public final static String JPEG = "jpeg";
		public final static String JPG = "jpg";
		public final static String GIF = "gif";
		public final static String TIFF = "tiff";
		public final static String TIF = "tif";
		public final static String PNG = "png";

		/*
		 * Get the extension/type of a file.
		 */
		public String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			// i > 0 rejects names that only start with a dot, and i < length - 1 rejects a
			// trailing dot. "photo.JPG" gives "jpg"; ".gif" and "photo." give null.
			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext;
		}
	}


	public static class ImageFileFilter extends javax.swing.filechooser.FileFilter {
		ExtensionReader extensionReader;
		private final EditorActionHandler handler;

		ImageFileFilter(EditorActionHandler handler) {
			this.handler = handler;
			// ExtensionReader is an inner class, so it needs an enclosing handler instance to be
			// created.
			extensionReader = this.handler.new ExtensionReader();
		}

		public boolean accept(File f) {
			// Directories always pass, so the chooser can still navigate into them.
			if (f.isDirectory()) {
				return true;
			}
			// A file without an extension is rejected, as is any extension outside the six listed.
			String extension = extensionReader.getExtension(f);
			if (extension != null) {
				if (extension.equals(ExtensionReader.TIFF)
						|| extension.equals(ExtensionReader.TIF)
						|| extension.equals(ExtensionReader.GIF)
						|| extension.equals(ExtensionReader.JPEG)
						|| extension.equals(ExtensionReader.JPG)
						|| extension.equals(ExtensionReader.PNG)) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
		}

		//The description of this filter
		public String getDescription() {
			// Reads handler.context, so it fails once the handler has been released.
			return handler.context.getResources().getString("FCFILTER_IMAGE");
		}

	}

	public static class ImagePreview extends JComponent
			implements PropertyChangeListener {
		ImageIcon icon = null;
		File file = null;

        public ImagePreview(JFileChooser fc) {
			// The 100x50 size leaves room for the 90-pixel scaled icon plus the 5-pixel left
			// margin used in paintComponent.
			setPreferredSize(new Dimension(100, 50));
			fc.addPropertyChangeListener(this);
        }
        public void loadIcon() {
		    if(file==null){
                icon = null;
                return;
            }

            ImageIcon tmpIcon = new ImageIcon(file.getPath());
            if (tmpIcon != null) {
                // Icons wider than 90 pixels are scaled to width 90. Height -1 keeps the aspect
                // ratio, so 180x120 becomes 90x60.
                if (tmpIcon.getIconWidth() > 90) {
                    icon = new ImageIcon(tmpIcon.getImage().
                                         getScaledInstance(90, -1,
                            Image.SCALE_DEFAULT));

                }
                else { //no need to resize
                    icon = tmpIcon;
                }
            }
        }

		public void propertyChange(PropertyChangeEvent e) {
			boolean update = false;
			String prop = e.getPropertyName();

			//If the directory changed, don't show an image.
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
				file = null;
				update = true;

				//If a file became selected, find out which one.
			} else
			if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
				file = (File) e.getNewValue();
				update = true;
			}

			//Update the preview accordingly.
			if (update) {
				// The old icon is always dropped. Loading happens at once only while showing;
				// otherwise paintComponent loads it on the next paint.
				icon = null;
				if (isShowing()) {
					loadIcon();
					repaint();
				}
			}
		}


		protected void paintComponent(Graphics g) {
			// A null icon is retried on every paint. When no file is selected, loadIcon leaves it
			// null and nothing is drawn.
			if (icon == null) {
				loadIcon();
            }
			if (icon != null) {
				// The icon is centred, then clamped so y is at least 0 and x at least 5. In the
				// 100-wide preview a 90-wide icon gets x = 5, and a 40-wide one gets x = 30.
				int x = getWidth()/2 - icon.getIconWidth()/2;
				int y = getHeight()/2 - icon.getIconHeight()/2;
				if (y < 0) {
					y = 0;
				}
				if (x < 5) {
					x = 5;
				}
				icon.paintIcon(this, g, x,y);
			}
		}
	}

	public static class MultimediaFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		MultimediaFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		public boolean accept(File f) {
			// The check uses the lowercased name, so ".MP3" matches as well. Directories always
			// pass.
			return (f.getName().toLowerCase().endsWith(".swf")
					|| f.getName().toLowerCase().endsWith(".mov")
					|| f.getName().toLowerCase().endsWith(".qt")
					|| f.getName().toLowerCase().endsWith(".wma")
					|| f.getName().toLowerCase().endsWith(".wav")
					|| f.getName().toLowerCase().endsWith(".mp3")
					|| f.getName().toLowerCase().endsWith(".avi")
					|| f.isDirectory());
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getResources().getString("FCFILTER_MULTIMEDIA");
		}

	}

	public static class HtmlOnlyFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		HtmlOnlyFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		public boolean accept(File f) {
			// Case-insensitive suffix check; ".xhtml" is not accepted here, unlike HtmlFileFilter.
			return (
					f.getName().toLowerCase().endsWith(".htm")
							|| f.getName().toLowerCase().endsWith(".html")
							|| f.isDirectory());
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getResources().getString("FCFILTER_HTMLONLY");
		}
	}

	/** XML filter */
	public static class XmlFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		XmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".xml")
							|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getResources().getString("FCFILTER_XMLONLY");
		}
	}

	/** XHTML filter */
	public static class XhtmlFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		XhtmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".xhtml")
							|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getResources().getString("FCFILTER_XHTMLONLY");
		}
	}

	/** HTML and XHTML filter */
	public static class HtmlFileFilter extends javax.swing.filechooser.FileFilter {
		private final EditorActionHandler handler;

		HtmlFileFilter(EditorActionHandler handler) {
			this.handler = handler;
		}

		public boolean accept(File f) {
			// Accepts the union of the HTML-only and XHTML suffixes, case-insensitively, plus
			// directories.
			return f.getName().toLowerCase().endsWith(".htm")
					|| f.getName().toLowerCase().endsWith(".html")
					|| f.getName().toLowerCase().endsWith(".xhtml")
					|| f.isDirectory();
		}

		//The description of this filter
		public String getDescription() {
			return handler.context.getResources().getString("FCFILTER_HTML");
		}
	}

}
