/*
 * Holds the editor's shared settings and dialog values in one mutable object created around an
 * EditorBean. Most members are plain getter/setter pairs over fields with empty-string, null or
 * small numeric defaults, while several others forward straight to the DocumentEditor.
 * setEditorCore must therefore be called before setLangBase, getFrame, setMenuItems,
 * setClonedAttributes, sendStatus or any other method that reaches editorCore, or a
 * NullPointerException follows. The default colour, font-size and paragraph-style lists are built
 * lazily on first read and cached. The table setters mirror their values into a string map.
 */
package com.dallator.eop.bean.state;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.ToolbarProxy;
import com.dallator.eop.bean.cleanup.CleanUpConfig;
import com.dallator.eop.bean.tabs.EditorTabbedPane;
import com.dallator.eop.bean.tabs.SpellCheckController;
import com.dallator.eop.bean.tabs.SpellCheckResultPane;
import com.dallator.eop.bean.tidy.TidyCleanUp;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.CursorModel;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.FlagChangedListener;
import com.dallator.eop.editor.PagePanel;
import com.dallator.eop.editor.resources.FontRegistry;
import com.dallator.eop.editor.resources.FontStyle;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EditorState {

	/**
	 * Created on demand by getStateBinder; setCaption reaches the clean-up process through it.
	 */
	private CleanUpConfig stateBinder = null;
	private EditorBean editorBean = null;

	private ToolbarProxy toolbar = null;

	private PagePanel navigator = null;
	private DocumentEditor editorCore = null;
	private LangBase langBase = null;

	private boolean readOnly = false;

	private CursorModel spellChecker = null;
	private SpellCheckController printer = null;

	private Vector menuItems = null;
	private Vector colors = null;
	private Vector fontNames = null;
	private Vector fontSizes = null;
	private Vector paragraphStyles = null;
	private Hashtable colorNames = null;

	protected FlagChangedListener documentHandler = null;
	private ColorScheme findHandler = null;

	/**
	 * query and replacement start as empty strings and visible as FALSE, so their getters return
	 * non-null values until a caller stores null.
	 */
	private String currentKey = null; private Boolean visible =
			Boolean.FALSE; private String query = new String(); private String
			replacement = new String();

	private EditorTabbedPane styleHandler = null;

	public EditorState(EditorBean editorBean) {
		this.editorBean = editorBean;
	}

	public EditorBean getEditorBean() {
		return editorBean;
	}

	public DocumentEditor getEditorCore() {
		return editorCore;
	}

	public void setEditorCore(DocumentEditor editorCore) {
		this.editorCore = editorCore;
	}

	public ToolbarProxy getToolbar() {
		return toolbar;
	}

	public void setToolbar(ToolbarProxy toolbar) {
		this.toolbar = toolbar;
	}

	public LangBase getLangBase() {
		return langBase;
	}

	/**
	 * Forwards the language base to the editor core, which must already be set; getFontSizes and
	 * getParagraphStyles later read their localized entries from this object.
	 */
	public void setLangBase(LangBase langBase) {
		this.langBase = langBase;
		editorCore.setLanguage(langBase);
	}

	public PagePanel getNavigator() {
		return navigator;
	}

	public void setNavigator(PagePanel navigator) {
		this.navigator = navigator;
	}

	public CursorModel getSpellChecker() {
		return spellChecker;
	}

	public void setSpellChecker(CursorModel spellChecker) {
		this.spellChecker = spellChecker;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public SpellCheckController getPrinter() {
		return printer;
	}

	public void setPrinter(SpellCheckController printer) {
		this.printer = printer;
	}

	public Frame getFrame() {
		return editorCore.getFrame();
	}

	public void setFindHandler(ColorScheme findHandler) {
		this.findHandler = findHandler;
	}

	public ColorScheme getFindHandler() {
		return findHandler;
	}

	/**
	 * Forwards the flag to editorCore.setModified; no field here records it.
	 */
	public void setEditorEnabled(boolean editorEnabled) {
		editorCore.setModified(editorEnabled);
	}

	public Vector getColors() {

		// Built once and cached, so every caller receives the same Vector and sees changes made to
		// it. The packed RGB values split by bytes: new Color(128) is red 0, green 0, blue 128,
		// and 255 * 256 + 255 = 65535 gives green 255 and blue 255.
		if(colors == null) {
			colors = new Vector();
			colors.addElement(java.awt.
					Color.black);
			colors.addElement(java.awt.
					Color.white);
			colors.addElement(java.awt.
					Color.red);
			colors.addElement(new java.awt.Color(128));
			colors.addElement(java.awt.
					Color.blue);
			colors.addElement(new java.awt.Color(255 * 256 + 255));
			colors.addElement(java.awt.Color.yellow);
			colors.addElement(java.awt.
					Color.gray);
			colors.addElement(java.awt.
					Color.lightGray);
			// 128 * 256 * 256 puts 128 in the red byte; adding 128 also sets blue to 128, 255 *
			// 65536 + 255 gives red and blue 255, and 128 * 256 gives green 128.
			colors.addElement(new java.awt.Color(128 * 256 * 256));
			colors.addElement(new java.awt.Color(128 * 256 * 256 + 128));
			colors.addElement(new java.awt.Color(255 * 256 * 256 + 255));
			colors.addElement(new java.awt.Color(128 * 256));
		}
		return colors;
	}

	public void setColors(Vector colors) {
		this.colors = colors;
	}

	public Vector getFontNames() {

		// Unlike the colour list, the default font-name list starts empty.
		if(fontNames == null) {
			fontNames = new Vector();
		}

		return fontNames;
	}

	public void setFontNames(Vector fontNames) {
		this.fontNames = fontNames;
	}

	public void setColorNames(Hashtable colorNames) {
		this.colorNames = colorNames;
	}

	/**
	 * Both colour-name readers return null until setColorNames has been called; names are looked
	 * up with the Color itself as the key.
	 */
	public Enumeration getColorKeys() {
		return colorNames != null ? colorNames.keys() : null;
	}

	public Hashtable getColorNames() {
		return colorNames;
	}

	public String getColorName(Color color) {
		return colorNames != null ? (String) colorNames.get(color) : null;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public String getReplacement() {
		return replacement;
	}

	public EditorTabbedPane getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(EditorTabbedPane styleHandler) {
		this.styleHandler = styleHandler;
	}

	/**
	 * Reports editorCore.isActive() rather than a stored flag.
	 */
	public boolean isEditorModified() {
		return editorCore.isActive();
	}

	/**
	 * Forwards to editorCore.setLocked; nothing is stored here.
	 */
	public void setEditorModified(boolean editorModified) {
		editorCore.setLocked(editorModified);
	}

	String caption = "";

	String url = "";

	public String getCaption() {
		return caption;
	}

	/**
	 * Besides storing the caption, this passes the same string to the clean-up process as its
	 * encoding when that process is a TidyCleanUp, where it is used as a Java charset name.
	 * Calling getStateBinder here creates the CleanUpConfig if none exists yet.
	 */
	public void setCaption(String caption) {
		this.caption = caption;

//		Tidy -encoding
		if(getStateBinder().getCleaner() != null) {
			if(getStateBinder().getCleaner() instanceof TidyCleanUp)
				((TidyCleanUp) getStateBinder().getCleaner()).setEncoding(caption);
		}
	}

	public FontStyle getCurrentKeyEditor() {
		return editorCore.getFormatter();
	}

	public void setDocumentHandler(FlagChangedListener flagChangedListener) {
		this.documentHandler = flagChangedListener;
	}

	public FlagChangedListener getDocumentHandler() {
		return documentHandler;
	}

	public SpellCheckResultPane getFormatState() {
		return formatState;
	}

	public void setFormatState(SpellCheckResultPane formatState) {
		this.formatState = formatState;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getAlt() {
		return alt;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getHint() {
		return hint;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Stored only; unlike setCaption, setting this does not reach the Tidy clean-up.
	 */
	private String charset = null;

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	SpellCheckResultPane formatState = null;

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getFontName() {
		return fontName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setBorderWidth(String borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getBorderWidth() {
		return borderWidth;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public String getAnchor() {
		return anchor;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Hashtable getKeyMap() {
		return keyMap;
	}

	public void setKeyMap(Hashtable keyMap) {
		this.keyMap = keyMap;
	}

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public String getCurrentKey() {
		return currentKey;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getTooltip() {
		return tooltip;
	}

	/**
	 * Lazily creates a CleanUpConfig bound to this state and enables it. A config supplied through
	 * setStateBinder is returned as given, without being enabled here.
	 */
	public CleanUpConfig getStateBinder() {

		if(stateBinder == null) {

			stateBinder = new CleanUpConfig(this);
			stateBinder.setEnabled(true);

		}
		return stateBinder;
	}

	public void setStateBinder(CleanUpConfig stateBinder) {
		this.stateBinder = stateBinder;
	}

	/**
	 * Like the other fields declared below the methods, these defaults are assigned during
	 * construction, before any method can run.
	 */
	String alignment = "";

	String html = "";

	String fontName = "";

	String styleName = "";

	String borderWidth = "";

	String cssClass = "";

	String anchor = "";

	String description = "";

	String language = "";

	String summary = "";

	String placeholder = "";

	String tagName = "";

	String target = "";

	String script = "";

	String src = "";

	String alt = "";

	String hint = "";

	String fileName = "";

	private String profile;

	private boolean enabled = true;

	String tooltip = null;

	/**
	 * Maps keys to string values; getCurrentValue reads it with currentKey.
	 */
	Hashtable keyMap;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	String label = null;

	/**
	 * Returns null while keyMap is unset. Once keyMap is set, currentKey must be non-null, because
	 * Hashtable.get rejects a null key with a NullPointerException.
	 */
	public String getCurrentValue() {

		if(keyMap != null)
			return (String) keyMap.get(currentKey);

		return null;

	}

	public String getProfile() {
		return profile;
	}

	/**
	 * Keeps a shallow copy for getClonedAttributes but hands the caller's own table to the editor
	 * core. Later changes the caller makes to that table therefore reach the editor but not the
	 * stored copy. A null argument throws before the editor is updated.
	 */
	public void setClonedAttributes(Hashtable clonedAttributes) {
		this.clonedAttributes = (Hashtable)
				clonedAttributes.clone();
		editorCore.setAttributes(clonedAttributes);
	}

	/**
	 * Reads the editor's live table, not the copy kept by setClonedAttributes.
	 */
	public Hashtable getEditorAttributes() {
		return editorCore.getAttributes();
	}

	public Hashtable getClonedAttributes() {
		return clonedAttributes;
	}

	public void setItems(Vector items) {
		this.items = items;
	}

	public Vector getItems() {
		return items;
	}

//	table props

	public Hashtable getTableAttributes() {
		return tableAttributes;
	}

	public int getNumRows() {
		return numRows;
	}

	/**
	 * Updates the field and the attribute map together; for example setNumRows(3) stores 3 and the
	 * string "3" under table_numrows.
	 */
	public void setNumRows(int numRows) {
		this.numRows = numRows;
		tableAttributes.put("table_numrows", String.valueOf(numRows));
	}

	public int getNumCols() {
		return numCols;
	}

	public void setNumCols(int numCols) {
		this.numCols = numCols;
		tableAttributes.put("table_numcols", String.valueOf(numCols));
	}

	public String getOverallWidth() {
		return overallWidth;
	}

	/**
	 * The field keeps the value as given while the map receives it trimmed. So setOverallWidth("
	 * 100% ") leaves getOverallWidth() returning the padded text and table_overallwidth holding
	 * "100%". A null argument throws from trim().
	 */
	public void setOverallWidth(String overallWidth) {
		this.overallWidth = overallWidth;
		tableAttributes.put("table_overallwidth", overallWidth.trim());
	}

	public String getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
		tableAttributes.put("table_rowheight", this.rowHeight.trim());
	}

	public String getColWidth() {
		return colWidth;
	}

	public void setColWidth(String colWidth) {
		this.colWidth = colWidth;
		tableAttributes.put("table_colwidth", this.colWidth.trim());
	}

	int numRows = 2;

	int numCols = 2;

	/**
	 * Holds string copies of table settings under keys such as table_numrows. Only values passed
	 * through the setters appear here, so the default 2 by 2 size is absent until setNumRows or
	 * setNumCols runs.
	 */
	Hashtable tableAttributes = new Hashtable();

	String overallWidth = "";

	String rowHeight = "";

	String colWidth = "";

	Hashtable clonedAttributes = new Hashtable();

	Vector items = new Vector();

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	boolean dirty = false;

	/**
	 * Only stores the string; the editor core's language is set through setLangBase instead.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Not stored here; the template lives in the editor core, and getEditorAction reads it back
	 * from there.
	 */
	public void setEditorAction(FontRegistry editorAction) {
		editorCore.setTemplate(editorAction);
	}

	public FontRegistry getEditorAction() {
		return editorCore.getTemplate();
	}

	public void setFontSizes(Vector fontSizes) {
		this.fontSizes = fontSizes;
	}

	/**
	 * On first use this builds a default list: the localized entry for key NFZ followed by sizes 8
	 * to 36. A list supplied through setFontSizes gets that entry inserted at index 0 only if it
	 * is absent, so an entry already further down stays where it is. langBase must be set before
	 * either path runs.
	 */
	public Vector getFontSizes() {

		if(fontSizes == null) {

			fontSizes = new Vector();

			fontSizes.addElement(langBase.getString("NFZ"));
			fontSizes.addElement("8");
			fontSizes.addElement("10");
			fontSizes.addElement("12");
			fontSizes.addElement("14");
			fontSizes.addElement("18");
			fontSizes.addElement("24");
			fontSizes.addElement("36");


		} else {
			if(!fontSizes.contains(langBase.getString("NFZ")))
				fontSizes.insertElementAt(langBase.getString("NFZ"), 0);
		}
		return fontSizes;
	}

	/**
	 * Stores the list and also hands it to the editor core as its tags.
	 */
	public void setMenuItems(Vector menuItems) {
		this.menuItems = menuItems;
		editorCore.setTags(menuItems);
	}

	public Vector getMenuItems() {
		return menuItems;
	}

	public void setParagraphStyles(Vector paragraphStyles) {
		this.paragraphStyles = paragraphStyles;
	}

	/**
	 * Follows the same pattern as getFontSizes, with the localized PSD entry first and then the
	 * PH1 to PH6, PRE and DIV entries. A supplied list gains the PSD entry at index 0 only when it
	 * is missing.
	 */
	public Vector getParagraphStyles() {

		if(paragraphStyles == null) {

			paragraphStyles = new Vector();

			paragraphStyles.addElement(langBase.getString("PSD"));

			paragraphStyles.addElement(langBase.getString("PH1"));

			paragraphStyles.addElement(langBase.getString("PH2"));
			paragraphStyles.addElement(langBase.getString("PH3"));
			paragraphStyles.addElement(langBase.getString("PH4"));
			paragraphStyles.addElement(langBase.getString("PH5"));
			paragraphStyles.addElement(langBase.getString("PH6"));
			paragraphStyles.addElement(langBase.getString("PRE"));
			paragraphStyles.addElement(langBase.getString("DIV"));

		} else {
			if(!paragraphStyles.contains(langBase.getString("PSD")))
				paragraphStyles.insertElementAt(langBase.getString("PSD"), 0);
		}
		return paragraphStyles;
	}

	/**
	 * Replaces the map that the table setters write into; values held in the previous map are not
	 * carried over.
	 */
	public void setTableAttributes(Hashtable tableAttributes) {
		this.tableAttributes = tableAttributes;
	}

	/**
	 * Forwards the status text to editorCore.setUnit.
	 */
	public void sendStatus(String status) {
		editorCore.setUnit(status);
	}

	public void setAcceptChanges(boolean acceptChanges) {
		this.acceptChanges = acceptChanges;
	}

	public boolean isAcceptChanges() {
		return acceptChanges;
	}

	boolean acceptChanges = false;

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	boolean hidden = false;

}
