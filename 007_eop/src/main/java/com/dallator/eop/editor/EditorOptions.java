/*
 * Central store of editor state shared by the editor's parts. It holds view flags and references
 * to the document, caret, selection, command handler and undo manager. It also holds defaults
 * created on first use, such as colors, fonts and history, and the tag table that marks known HTML
 * elements as block or inline. Several methods delegate to the ColorScheme held in selection, so
 * setSelection must come first. setTags and setIgnoredTags rewrite the collections they receive
 * using the element lists below, and dispose releases owned resources and drops references.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.custom.CleanUpProcess;
import com.dallator.eop.editor.document.DocumentNode3;
import com.dallator.eop.editor.document.NodeIcons;
import com.dallator.eop.editor.document.UndoManager;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.html.License;
import com.dallator.eop.editor.resources.FontEntry;
import com.dallator.eop.editor.resources.FontRegistry;
import com.dallator.eop.editor.resources.ImageResource;
import com.dallator.eop.editor.int_.TableLayout;
import com.dallator.eop.editor.util.ClipboardHelper;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EditorOptions {
    public boolean largeFont = false;

    public boolean showGrid = true;

    public Node viewMode = null;

    boolean autoIndent = false;

    boolean showLineNumbers = false;

    /**
     * dirty, busy and locked are read and written only through synchronized accessors, so updates
     * made on one thread are seen on others.
     */
    boolean dirty = false;

    boolean busy = false;
     
    private NodeIcons document = null;
    
    private DocumentEditor dragHandler = null;
    
    private boolean wrapLines = true;
    
    private String title = null;
    
    private UndoManager paginator = null;

    private URL codeBase = null;

    private URL documentBase = null;
    
    private boolean editable = false;

    private boolean selectable = false;
    
    private boolean scrollable = false;
    
    private String fileName = null;

    private DocumentNode3 buffer = null;

    private ClipboardHelper resourceCache = null;

    private LangBase language = null;

    private int lineHeight = 21;
    
    private boolean showRuler = false;

    private String statusText = null;

    private Frame frame = null;

    private ColorScheme selection = null;

    private Model component = null;

    private Caret caret = null;

    private TableLayout commandHandler = null;

    private License licenseError = null;

    private boolean licensed = false;
        
    boolean focused = false;
    
    private String frameTarget = null;
    
    boolean smoothScroll = true;
    
    boolean titleSet = false;
    
    CleanUpProcess cleanUp = null;
    
    String currentUrl, description;
    
    Vector colors, bookmarks, history, ignoredTags;
    
    /**
     * tags starts as an empty table, so getTags does not return null before setTags is called.
     */
    Hashtable colorNames, tags = new Hashtable(), cachedValues;
    
    Boolean trueValue = Boolean.TRUE, booleanFlag = Boolean.FALSE;
    
    FontRegistry fontList;
    
    Hashtable entities;
    
    String version;
    
    StyleSheet historyBuffer;
    
    /**
     * Default indent; setIndent also passes the value on to the undo manager as its limit.
     */
    int indent = 10;
    
    boolean locked = false, autoSave = true, multiline = false, antialias = true;

    MouseInputHandler mouseHandler;

    /**
     * Void element names, each framed by underscores, so a lookup of "_col_" matches col but not
     * colgroup.
     */
    private String voidElements = "_isindex_basefont_input_col_area_img_param_br_hr_link_meta_base_frame_";
    
    /**
     * Names that setTags always puts into the tag table and marks as block.
     */
    private String [] blockElements = new String[] { "address", "dir", "dl", "fieldset", "form", "isindex", "menu", "noframes", "noscript", "dd", "dt", "frameset", "tbody", "tfoot", "thead", "table", "tr", "td", "th", "link"};
    
    /**
     * Names removed from the ignored tags and, when already in the tag table, rebuilt there as
     * non-block entries.
     */
    private String [] inlineElements = new String[] { "abbr", "acronym", "basefont", "bdo", "big", "cite", "code", "dfn", "input", "kbd", "label",
    								  "q", "s", "samp", "select", "small", "strike", "textarea", "tt", "var", "area", "param", "base", "col", "colgroup", "frame", "meta", "map", "applet", "button", "del", "iframe", "ins", "object", "script" };    
    
	public void setMouseHandler(MouseInputHandler mouseHandler) {
		this.mouseHandler = mouseHandler;
	}
    
    public MouseInputHandler getMouseHandler() {
    	return mouseHandler;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

	public boolean isEditable() {
		return editable;
	}	
	
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

	public boolean isSelectable() {
		return selectable;
	}	
    
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

	public boolean isScrollable() {
		return scrollable;
	}	
	
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

	public String getFileName() {
		return fileName;
	}

    public void setSelection(ColorScheme selection) {
        this.selection = selection;
    }

	public ColorScheme getSelection() {
		return selection;
	}
	
    public void setDragHandler(DocumentEditor dragHandler) {
        this.dragHandler = dragHandler;
    }

	public DocumentEditor getDragHandler() {
		return dragHandler;
	}

    public LangBase getLanguage() {
        return language;
    }

    public void setLanguage(LangBase language) {
        this.language = language;
    }

	public void setCodeBase(URL codeBase) {
		this.codeBase = codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}
	
	public void setDocumentBase(URL documentBase) {
		this.documentBase = documentBase;
	}

	public URL getDocumentBase() {
		return documentBase;
	}	
	
    public ClipboardHelper getResourceCache() {
        return resourceCache;
    }

    public void setResourceCache(ClipboardHelper helper) {
        this.resourceCache = helper;
    }

    public DocumentNode3 getBuffer() {
        return buffer;
    }

    public void setBuffer(DocumentNode3 node) {
        buffer = node;
    }

    public Model getComponent() {
        return component;
    }

    /**
     * Accepts an EditorPanel but stores it in a Model field, so getComponent returns it as a
     * Model.
     */
    public void setComponent(final EditorPanel model) {
        component = model;
    }

    public Caret getCaret() {
        return caret;
    }

    public void setCaret(Caret caret) {
        this.caret = caret;
    }

    public TableLayout getCommandHandler() {
        return commandHandler;
    }

    public void setCommandHandler(TableLayout commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * Never returns null: whenever the field is null, a License with an empty key and a
     * missing-key message is created and kept.
     */
    public License getLicenseError() {
        if (licenseError == null) {
            licenseError = new License("");
            licenseError.setErrorMessage("The license key is missing.");            
        }
        
        return licenseError;
    }

    public void setLicenseError(License error) {
        this.licenseError = error;
    }
    
	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}  
    
	public boolean isSmoothScroll() {
		return smoothScroll;
	}

	public void setSmoothScroll(boolean smooth) {
		smoothScroll = smooth;
		
	}
	
    /**
     * Delegates to the ColorScheme, so it needs setSelection to have been called and cannot be
     * used after dispose.
     */
    public boolean hasSelection() {
        return selection.isEnabled();
    }
    
    public void setSelectionActive(boolean selectionActive) {
        selection.setEnabled(selectionActive);
	}
	
    public String getFrameTarget() {
    	return frameTarget;
    }
    
    public void setFrameTarget(String frameTarget) {
    	this.frameTarget = frameTarget;
    }

	public String getCurrentUrl() {
		return currentUrl;
	}
	
	/**
	 * Null or empty input clears the URL; other input is resolved against the document base, so
	 * b.html becomes b.html in the document's directory, and a malformed value also gives null.
	 */
	public void setCurrentUrl(String currentUrl) {
		try {
			if (currentUrl == null || currentUrl.equals(""))
				this.currentUrl = null;
			else
				this.currentUrl = new URL(getDocumentBase(), currentUrl).toString();
		} catch (Exception e) {
			this.currentUrl = null;
		}
	}

	/**
	 * Fills thirteen default colors on first use; later calls return the same Vector, including
	 * any changes callers made to it.
	 */
	public Vector getColors() {
		if (colors == null) {
			colors = new Vector();
			colors.addElement(Color.black);
			colors.addElement(Color.white);
			colors.addElement(Color.red);
			colors.addElement(new Color(128));
			colors.addElement(Color.blue);
			colors.addElement(new Color(65535));
			colors.addElement(Color.yellow);
			colors.addElement(Color.gray);
			colors.addElement(Color.lightGray);
			colors.addElement(new Color(8388608));
			colors.addElement(new Color(8388736));
			colors.addElement(new Color(16711935));
			colors.addElement(new Color(32768));
		}
		
		return colors;
	}

	public void setColors(Vector colors) {
		this.colors = colors;
	}
	
	public Vector getBookmarks() {
		if (bookmarks == null)
			bookmarks = new Vector();
		
		return bookmarks;
	}

	public void setBookmarks(Vector bookmarks) {
		this.bookmarks = bookmarks;
	}	

	public Vector getHistory() {
		if (history == null)
			history = new Vector();
		
		return history;
	}

	/**
	 * Duplicates are kept, so the list records every call in order.
	 */
	public void addHistory(String url) {		
		if (history == null)
			history = new Vector();
		
		history.addElement(url);
	}
	
	/**
	 * removeElement drops only the first matching entry.
	 */
	public void removeHistory(String url) {
		if (history != null && url != null)
			history.removeElement(url);
	}

	public void clearHistory() {
		if (history != null)
			history.removeAllElements();
	}

	/**
	 * The new entry goes to the end rather than to the old entry's position, and the history must
	 * already exist.
	 */
	public void replaceHistory(String oldEntry, String newEntry) {
		history.removeElement(oldEntry);
		history.addElement(newEntry);
	}

	public void setColorNames(Hashtable colorNames) {
		this.colorNames = colorNames;
	}
	
	/**
	 * Both color-name lookups return null until setColorNames is called.
	 */
	public Enumeration getColorNameKeys() {
		return colorNames != null ? colorNames.keys() : null;
	}
	
	public String getColorName(Color color) {
		return colorNames != null ? (String)colorNames.get(color) : null;
	}

	public Boolean getBooleanFlag() {
		return booleanFlag;
	}

	public void setBooleanFlag(Boolean booleanFlag) {
		this.booleanFlag = booleanFlag;
	}

	public void setFontList(FontRegistry fontList) {
		this.fontList = fontList;
	}	
	
	/**
	 * Fills in three generic font families on first use, each with a list of fallback font names.
	 */
	public FontRegistry getFontList() {
		if (fontList == null) {
			fontList = new FontRegistry();
			fontList.addEntry(new FontEntry("SansSerif", "SansSerif", "Arial, Helvetica, Helv, Sans Serif"));
			fontList.addEntry(new FontEntry("Serif", "Serif", "Times New Roman, Times Roman, Times, Serif"));
			fontList.addEntry(new FontEntry("Monospaced", "Monospaced", "Courier, Courier New, Monospace"));
		}
		
		return fontList;
	}

	/**
	 * The given Vector is stored and edited in place, so the caller's own list also loses its
	 * inline names.
	 */
	public void setIgnoredTags(Vector ignoredTags) {
		this.ignoredTags = ignoredTags;		
		
		// inline element names are taken out of the list
		for (int i = this.ignoredTags.size() - 1; i >= 0; i--) {
			Object o = this.ignoredTags.elementAt(i);

			if (o instanceof String) {
				String tag = (String)o;
				
				for (int k = 0; k < inlineElements.length; k++) {
					if (tag.equals(inlineElements[k])) 
						this.ignoredTags.removeElement(o);					
				}				
			}
		}
	}
	
	public Vector getIgnoredTags() {
		return ignoredTags;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}
	
    /**
     * Reuses the cached frame only while it is showing; otherwise it searches upward from the
     * canvas's parent for an enclosing Frame and, if none is found, returns a new Frame that is
     * not attached to anything. component must be set first.
     */
    public Frame getFrame() {
        if(frame == null || !frame.isShowing()) {
            frame = new Frame();
            Container cont = component.getCanvas().getParent();
            
            // look for an enclosing frame, else keep the new one
            while(!frame.getClass().isInstance(cont) && cont != null) {
                cont = cont.getParent();
                if(cont == null) break;
            }
            
            frame = (cont != null) ? (Frame)cont : frame;
        }
        
        return frame;
    }	

    /**
     * The given table is kept and changed in place, and its keys must be Strings. For example,
     * link is both block and void, so its entry is rebuilt with the single-tag flag set to true.
     */
    public void setTags(Hashtable tags) {
        this.tags = tags;
        
        // block elements are always registered, keeping existing entries' settings
        for (int i = 0; i < blockElements.length; i++) {
        	// singleTag is worked out again from voidElements and replaces whatever the old entry
        	// held.
        	boolean singleTag = false;
        	
        	if (voidElements.indexOf("_" + blockElements[i] + "_") != -1)        	
        		singleTag = true;        	

        	boolean found = false;
        	for (Enumeration e = this.tags.keys(); e.hasMoreElements();) {
        		if (((String)e.nextElement()).equals(blockElements[i])) 
        			found = true;
        	}
        	
        	ImageResource tmp = null;
        	
        	// Existing entries keep their paths, description and display flags; only the
        	// single-tag and block arguments change.
        	if (found) {
        		tmp = (ImageResource)this.tags.get(blockElements[i]);
        		this.tags.put(blockElements[i], new ImageResource(blockElements[i], tmp.getImagePath(), tmp.getActivePath(), tmp.getDescription(), singleTag, tmp.isScaled(), tmp.isTransparent(), tmp.isHidden(), true, this));
        	} else
        		this.tags.put(blockElements[i], new ImageResource(blockElements[i], null, null, null, singleTag, false, false, false, true, this));
        }
        
        // inline elements are only updated when already present
        for (int i = 0; i < inlineElements.length; i++) {
        	boolean singleTag = false;
        	
        	if (voidElements.indexOf("_" + inlineElements[i] + "_") != -1) 
        		singleTag = true;        	
        	
        	boolean found = false;        	

        	for (Enumeration e = this.tags.keys(); e.hasMoreElements();) {
        		if (((String)e.nextElement()).equals(inlineElements[i])) 
        			found = true;
        	}
        	
        	ImageResource tmp = null;
        	
        	// Unlike block names, an inline name that is missing from the table is not added.
        	if (found) {
        		tmp = (ImageResource)this.tags.get(inlineElements[i]);
        		this.tags.put(inlineElements[i], new ImageResource(inlineElements[i], tmp.getImagePath(), tmp.getActivePath(), tmp.getDescription(), singleTag, tmp.isScaled(), tmp.isTransparent(), tmp.isHidden(), false, this));
        	}
        }
    }
	
	public Hashtable getTags() {
		return tags;
	}
	
	/**
	 * The selection position is stored in the ColorScheme's timeout value.
	 */
	public void setSelectionPosition(long position) {
		selection.setTimeout(position);
	}
	
	public long getSelectionPosition() {
		return selection.getTimeout();
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}
	
    public int getLineHeight() {
        return lineHeight;
    }

	public void setShowRuler(boolean showRuler) {
		this.showRuler = showRuler;
	}
	
	public boolean isShowRuler() {
		return showRuler;
	}
	
	/**
	 * Extend state and emptiness share the ColorScheme's paused flag, so after
	 * setSelectionExtend(true), isSelectionEmpty returns true.
	 */
	public void setSelectionExtend(boolean extend) {
        selection.setPaused(extend);
	}
	
    public boolean isSelectionEmpty() {
        return selection.isPaused();
    }

    public boolean selectionContains(long pos) {
        return selection.checkTimeout(pos);
    }	
    
	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;		
	}
	
	public boolean isAutoSave() {
		return autoSave;
	}
	
    /**
     * Releases the document buffer and the undo manager, disposes the history style sheet and
     * revalidates the command handler before dropping the references. Getters that create their
     * values on first use build new ones if called afterwards.
     */
    public void dispose() {
        if (buffer != null) {
            buffer.release();
        }
        buffer = null;
        resourceCache = null;
        language = null;
        frame = null;
        selection = null;

        if (component != null) {
            component = null;
        }
        caret = null;
        if (commandHandler != null) {
            commandHandler.revalidate();
            commandHandler = null;
        }
        
        if (paginator != null) {
            paginator.release();
            paginator = null;
        }
        
        licenseError = null;
        colors = null;
        bookmarks = null;        
        
        dragHandler = null;
        component = null;
        commandHandler = null;
        
        if (historyBuffer != null) {
        	historyBuffer.dispose();
        	historyBuffer = null;
        }
        
        selection = null;
    }

    public void setPaginator(UndoManager pag) {
        paginator = pag;
    }

    public UndoManager getPaginator() {
        return paginator;
    }
    
    /**
     * Created on first use, so it exists even if it was never set.
     */
    public StyleSheet getHistoryBuffer() {
        if (historyBuffer == null)
            historyBuffer = new StyleSheet();
        
        return historyBuffer;
    }

	public void setHistoryBuffer(StyleSheet buffer) {
		this.historyBuffer = buffer;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}	

	public boolean isAutoIndent() {
		return autoIndent;
	}

	public void setAutoIndent(boolean autoIndent) {
		this.autoIndent = autoIndent;
	}	

	public boolean isAntialias() {
		return antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}	
	
	public boolean isWrapLines() {
		return wrapLines;
	}

	public void setWrapLines(boolean wrapLines) {
		this.wrapLines = wrapLines;
	}

	public Hashtable getCachedValues() {
		return cachedValues;
	}

	public void setCachedValues(Hashtable cachedValues) {
		this.cachedValues = cachedValues;
	}

	public boolean isTitleSet() {
		return titleSet;
	}

	/**
	 * Marks the title as set even when the title is null, so isTitleSet can tell a deliberate null
	 * from no call at all.
	 */
	public void setTitle(String title) {
		this.titleSet = true;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * The undo manager must be set first, because the value is passed on to it.
	 */
	public void setIndent(int indent) {
		this.indent = indent;
		paginator.setLimit(indent);
	}
	
	public int getIndent() {
		return indent;
	}

	public void setVersion(String version) {
		this.version = version;
	}	
	
	public String getVersion() {
		return version;
	}

	public Hashtable getEntities() {
		return entities;
	}

	public void setEntities(Hashtable entities) {
		this.entities = entities;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setDocument(NodeIcons document) {
		this.document = document;
	}

	public NodeIcons getDocument() {
		return document;
	}

	public synchronized boolean isDirty() {
		return dirty;
	}

	public synchronized void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public synchronized boolean isBusy() {
		return busy;
	}

	public synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isShowLineNumbers() {
		return showLineNumbers;
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		this.showLineNumbers = showLineNumbers;
	}
	
	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setCleanUp(CleanUpProcess cleanUp) {
		this.cleanUp = cleanUp;
	}

	public CleanUpProcess getCleanUp() {
		return cleanUp;
	}	
}
