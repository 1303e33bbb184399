package com.dallator.eop.editor;

import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.AttributeSet2;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.DocumentModel;
import com.dallator.eop.editor.document.DefaultDocumentModel;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.parser.HtmlEntities;
import com.dallator.eop.editor.attributes.NamedTable;
import com.dallator.eop.editor.util.TextLoader;

import java.awt.Color;
import java.awt.Toolkit;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentEditor {
	EditorSettings settings;
	EditorView selectionController;
	EditorModel selection;
	DocumentModel model;

	private String text = "", url = null, lastInput;
	com.base.dom.WinterTreeEngine handler;
	private String buffer = new String(), defaultAttributes[] = { "", "" };

	private boolean isEncodable(char c, Map map) {
		CharsetEncoder encoder;
		// ASCII is written as is, except the five markup characters, which fall through to false.
		// Non-ASCII depends on the current encoding, and with no encoding name it is always false.
		if ('\u0080' > c) {
			switch (c) {
			case '<':
			case '>':
			case '"':
			case '\'':
			case '&':
				break;
			default:
				return true;
			}
		} else {
			String encodingName;
			if (null != (encodingName = getEncoding()) && 0 < encodingName.length()) {
				Charset charset;
				boolean isEncoder = true;
				// encoders are cached per charset name in the given map
				if ((null != map && (isEncoder = null != (encoder = (CharsetEncoder) map.get(encodingName))))
						|| (null != (charset = Charset.forName(encodingName))
								&& null != (encoder = charset.newEncoder()))) {
					if (!isEncoder) {
						map.put(encodingName, encoder);
					}
					return encoder.canEncode(c);
				}
			}
		}
		return false;
	}

	private String encodeEntity(String s, Map map) {
		if (null != s) {
			char c;
			Object n;
			// Only the first character is used and the rest of s is dropped. Control characters
			// other than tab, LF and CR, and empty input, give null. For example, with entities
			// disabled '&' becomes "&#38;", and 'é' becomes "&#233;" unless the encoding can hold
			// it.
			if (0 < s.length() && (' ' <= (c = s.charAt(0)) || '\t' == c || '\n' == c || '\r' == c)) {
				if (isEncodable(c, map)) {
					s = s.substring(0, 1);
				} else if (!settings.isEntityDisabled() && null != (n = HtmlEntities.namesByChar.get(new Character(c)))) {
					s = "&" + (String) n + ';';
				} else {
					s = "&#" + (int) c + ';';
				}
			} else {
				s = null;
			}
		}
		return s;
	}

	public void insertText(String text, String[] fontData, int modifiers, Map charsetEncoders) {
		String data;
		if (1 == modifiers) {
			if (null != (data = encodeEntity(text, charsetEncoders))) {
				getFontSettings().appendText(data);
			}
		} else {
			// Only the first character of text is inserted, so text must be non-empty on this
			// path.
			insertCharStyled(selection.getOffset(), selection.getAnchor(), text.charAt(0), fontData, true);
			if (isTracking()) {
				// The caret has already moved past the new character, so it sits at offset - 1.
				markInserted(selection.getOffset() - 1, 1);
				repaintAll();
			}
		}
	}

	public void insertChar(int offset, int anchor, char c) {
		insertChar(offset, anchor, c, true);
	}

	public void insertChar(int offset, int anchor, char c, boolean record) {
		insertCharStyled(offset, anchor, c, (String[]) null, record);
	}

	public void insertCharStyled(int offset, int anchor, char c, String[] fontData, boolean record) {
		if (!isEditableRange(offset, anchor, ('\n' == c))) {
			return;
		}
		Object n;
		Selectable s = null;
		Object o, o2 = null;
		char cGroup[] = { c };
		int off = 0;
		ItemGroup group;
		if (record) {
			// The undo command is recorded before the model changes. With a modified selection it
			// spans offset..anchor; otherwise it is a single-character insert at offset.
			if (selection.isModified()) {
				s = EditOps.createCommand(3, 1, settings, offset, anchor, new String(cGroup));
			} else {
				s = EditOps.createCommand(2, 2, settings, offset, 1, new String(cGroup));
			}
			settings.getUndoHistory().add(s);
		}
		if (selection.isModified()) {
			group = model.findGroup(offset, anchor);
			ItemGroup altGroup = null;
			// An Integer tag on the found group is subtracted from offset before the caret is
			// placed.
			if (null != group && null != (n = group.getTag()) && n instanceof Integer) {
				off = ((Integer) n).intValue();
			}
			offset -= off;
			selection.setOffset(offset);
			selectionController.setDocumentFull(group, true, false, false);
		}
		group = model.insertGroup(offset, c, model.getGroupBefore(offset));
		TextStyle newStyle = null;
		newStyle = resolveFontChange(offset, fontData);
		if (null != s) {
			s.setData((Object) null);
		}
		selectionController.setDocumentFull(group, true, false, false);
		CaretPainter highlightNode = null;
		if (selectionController.isModified()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setPending(true);
		}
		// The caret ends one past its current position, just after the inserted character.
		selection.setSelected(settings.getCaret().getPosition() + 1, true);
		selectionController.setDocumentFull(group, false, true, true);
		if (null != highlightNode) {
			highlightNode.commitPending();
		}
		// resolveFontChange returns the style at offset whenever one exists, even if its name
		// already equals fontData[0], so this reset to the "DF" font runs whenever fontData[1]
		// differs from fontData[0], not only after a switch. A non-null style implies fontData is
		// non-null here.
		if (null != newStyle && null != fontData[1] && !fontData[1].equals(fontData[0])) {
			insertNode("CmdFontSelect", settings.getResources().getString("DF"), newStyle);
		}
	}

	private TextStyle resolveFontChange(int offset, String[] fontData) {
		TextStyle newStyle = null;
		String name;
		if (null != fontData && null != (newStyle = getTextStyleAt(offset))
				&& (null == (name = newStyle.getName()) ? null != fontData[0] : !name.equals(fontData[0]))) {
			String oldFont = null;
			// If the enclosing span's lone font-family matches neither requested font, it is first
			// reset to "DF", and only then is fontData[0] applied.
			if (null != (oldFont = fontFamilyAt(offset)) && !oldFont.equals(fontData[0])
					&& !oldFont.equals(fontData[1])) {
				insertNode("CmdFontSelect", settings.getResources().getString("DF"), newStyle);
				model.applyFontFamily(offset, null, false);
			}
			insertNode("CmdFontSelect", fontData[0], newStyle);
			model.applyFontFamily(offset, null, false);
		}
		return newStyle;
	}

	// font family of a span that carries nothing but a single font-family style
	private String fontFamilyAt(int offset) {
		CharacterNode node = model.getNodeAt(offset);
		Element2 element;
		AttributeSet2 attributes, styleAttrs;
		if (null != node && null != (element = (Element2) node.getDefaultFont()) && "span".equals(element.getNodeName())
				&& null != (attributes = element.getAttributes()) && 1 == attributes.size()
				&& attributes.hasKey("style") && null != (styleAttrs = element.getStyleAttributes())
				&& 1 == styleAttrs.size()) {
			return styleAttrs.getProperty("font-family");
		}
		return null;
	}

	public void focusSection(int offset) {
		CaretPainter highlightNode = null;
		ItemGroup group = model.getGroupFor(offset);
		if (group != null) {
			selectionController.setDocumentFull(group, true, false, false);
		} else {
			// With no group at offset, the method beeps and leaves the caret unchanged.
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		if (selectionController.isModified()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setPending(true);
		}
		selection.setSelected(settings.getCaret().getPosition() + 1, true);
		selectionController.setDocumentFull(group, false, true, true);
		if (null != highlightNode) {
			highlightNode.commitPending();
		}
	}

	public void reset() {
		clearDocument(false);
	}

	public void clearDocument(boolean hide) {
		repaintView();
		settings.setDocument((DefaultStylesheet) null);
		if (url != null) {
			setStylesheet(url, hide);
		}
		if (settings.isUserEditing()) {
			try {
				new CssHandler(settings, settings.getStylesheet()).parseByMode(TextLoader.readText(settings,
						settings.getDocumentProperties()), (byte) 2);
				settings.getActiveEditor().commitChanges();
				queueEvent("ONCURRENTSTYLEMODIFIED");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		model.resetModel();
		ItemGroup group = null;
		if (selection.isModified()) {
			selection.setOffset(0);
		}
		ItemGroup group2 = model.getRootGroup();
		// With hide, the model is still rebuilt, but the view is not refreshed.
		if (!hide) {
			selectionController.setDocumentFull(group2, true, false, false);
		}
		ItemGroup group3 = model.appendGroup(model.getSize(), 0, 1);
		if (!hide) {
			selectionController.setDocumentFull(group3, true, false, false);
		}
		ItemGroup group4 = model.insertStyledGroup(0, 1, null,
				new TextAttributes("valid", 1, true, true, true, Color.white));
		if (!hide) {
			selectionController.setDocumentFull(group4, true, false, false);
		}
		CaretPainter highlightNode = null;
		if (selectionController.isModified()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setPending(true);
		}
		selection.setSelected(0, selectionController.isModified());
		if (!hide) {
			selectionController.setDocumentAndReset(group4, false);
		}
		if (!hide) {
			selection.clearSelection();
		}
		((DefaultDocumentModel) model).dirty = false;
	}

	// values from table win; missing ones are taken from default_table
	private void applyFontAttributes(Rule rule, Hashtable table, Hashtable default_table) {

		if (table.get("font-weight") != null) {
			rule.setProperty("font-weight", ((String) table.get("font-weight")));
		} else {
			rule.setProperty("font-weight", ((String) default_table.get("font-weight")));
		}
		if (table.get("color") != null) {
			rule.setProperty("color", ((String) table.get("color")));
		} else {
			rule.setProperty("color", ((String) default_table.get("color")));
		}
		if (table.get("background-color") != null) {
			rule.setProperty("background-color", ((String) table.get("background-color")));
		} else {
			rule.setProperty("background-color", ((String) default_table.get("background-color")));
		}
		if (table.get("font-style") != null) {
			rule.setProperty("font-style", ((String) table.get("font-style")));
		} else {
			rule.setProperty("font-style", ((String) default_table.get("font-style")));
		}
		if (table.get("text-decoration") != null) {
			rule.setProperty("text-decoration", ((String) table.get("text-decoration")));
		} else {
			rule.setProperty("text-decoration", ((String) default_table.get("text-decoration")));
		}
		if (table.get("font-family") != null) {
			rule.setProperty("font-family", ((String) table.get("font-family")));
		} else {
			rule.setProperty("font-family", ((String) default_table.get("font-family")));
		}

		// Only a size taken from table gets the CSS unit appended, for example "12" plus the unit.
		// Default values are used unchanged, and a key missing from both tables sets null.
		if (table.get("font-size") != null) {

			String unit = getCssUnit();

			rule.setProperty("font-size", (String) table.get("font-size") + unit);
		} else {
			rule.setProperty("font-size", ((String) default_table.get("font-size")));
		}
	}

	public void applyStyleTable(Hashtable table) {
		Vector styleNames = new Vector();

		Hashtable fontTable = null;
		Hashtable properties;
		Enumeration keys;
		DefaultStylesheet ssheet = settings.getStylesheet();
		Rule rule = null, rule1;

		keys = table.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			Vector styleEntry = (Vector) table.get(k);
			// Each entry is a Vector: [0] Integer action, [1] NamedTable of the old style, [2]
			// font table, [3] optional properties. An unknown action is skipped without touching
			// the stylesheet.
			fontTable = (Hashtable) styleEntry.elementAt(2);
			if (styleEntry.size() >= 4) {
				properties = (Hashtable) styleEntry.elementAt(3);
			} else
				properties = new Hashtable();

			switch (((Integer) styleEntry.elementAt(0)).intValue()) {
			case 1:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				try {
					ssheet.removeStyle(rule1);
				} catch (Exception e) {
				}
				rule = ssheet.parseRule(k);
				Enumeration keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				// The font table is applied after the plain properties, so its values override
				// them. The properties themselves serve as the fallback values.
				applyFontAttributes(rule, fontTable, properties);
				break;
			// Action 4 creates the rule without removing any old style first.
			case 4:
				rule = ssheet.parseRule(k);
				keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				applyFontAttributes(rule, fontTable, properties);
				break;
			// Action 3 only removes the style. Unlike actions 1 and 2, a failed removal
			// propagates, and continue skips parseDeclarations.
			case 3:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				ssheet.removeStyle(rule1);
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				continue;
			case 2:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				try {
					ssheet.removeStyle(rule1);
				} catch (Exception e) {
				}
				rule = ssheet.parseRule(k);
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				// Action 2 also tracks the selector's own name, so both names reach
				// setTrackedNames.
				if (!styleNames.contains(rule.getSelector().getName()))
					styleNames.addElement(rule.getSelector().getName());
				keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				applyFontAttributes(rule, fontTable, properties);
				break;
			default:
				continue;
			}
			if (rule != null)
				ssheet.parseDeclarations(rule.getSelector().toString());
		}

		model.setTrackedNames(styleNames);

		ItemGroup ig = new ItemGroup(model.getStart(), model.getEnd(),
				model.getGroupBetween(model.getStart(), model.getEnd()), ItemGroup.INTERMEDIATE);

		refreshEmbeddedObjects();
		applySelection(ig, -1, model.getHighlight());

		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	public void restoreSectionAt(int flags) throws Exception {
		restoreSection(flags, null);
	}

	public void restoreSection(int offset, Object bounds) throws Exception {
		Element2 element;
		TableGrid table = null;
		ArrayList lines = null;
		ItemGroup group;

		if (null != bounds) {
			if (bounds instanceof TableGrid) {
				table = (TableGrid) bounds;
			} else if (null != (element = ((Element2) bounds).findParent("table", null, true, null))) {
				// A failed table lookup is ignored and handled by the fallback below.
				try {
					table = (TableGrid) model.getTableFrom(element, null, null, null);
				} catch (Exception ex) {
					table = null;
				}
			}
		}
		// The table must contain offset, with the top bound inclusive and the bottom exclusive.
		// Otherwise the selection's table and lines are used, then the table at offset, and
		// without one nothing changes.
		if (null == table || offset < table.getTopOffset() || offset >= table.getBottomOffset()) {
			if (null != (table = selection.getDocumentNode(false))) {
				lines = selection.getLines();
			} else if (null == (table = model.getTableAt(offset))) {
				return;
			}
		}
		int row = table.findRowAt(offset).getRowIndexValue();
		selection.setSelection(-1, -1);
		selection.setOffset(-1);
		if (null != (group = model.getCellGroup(offset, table, lines))) {
			applySelection(group, row, null);
		}
	}

	public void deleteAt(int flags) throws Exception {

		TableGrid table = null;
		ArrayList lines = null;
		TreeNode2 node;
		ItemGroup group;
		int row;
		boolean even = false;
		if (null != (table = selection.getDocumentNode(false))) {
			lines = selection.getLines();
		} else {
			table = model.getTableAt(flags);
		}
		row = table.getTopOffset();
		selection.setSelection(-1, -1);
		selection.setOffset(-1);
		even = table.hasEvenColumnPercents();
		if (null != (group = model.getColumnGroup(flags, table, lines))) {
			applySelection(group, row, null);
		}
		// With even column percents, the whole table node is refreshed as well, but only while the
		// node still has a parent.
		if (even && null != (node = table.getTableNode()) && null != node.getParent()) {
			applySelection(table.getNodeGroup(), flags, null);
		}
	}

	public void removeNext(int flags) throws Exception {
		// The top offset is read before deleting, since the table no longer exists afterwards.
		int startPos = model.getTableAt(flags).getTopOffset();
		ItemGroup group = null;

		if (null != (group = model.deleteTableAt(flags))) {
			applySelection(group, startPos, null);
		} else {
			// When nothing was deleted, only the caret is shown again.
			selectionController.setShowCaret(true);
		}
	}

	public void removePrevious(int flags) {
		int startPos = model.getTableAt(flags).getTopOffset();
		ItemGroup group = null;

		if (null != (group = model.deleteRowAt(flags))) {
			applySelection(group, startPos, null);
		} else {
			selectionController.setShowCaret(true);
		}
	}

	public void insertElement(int flags, Vector columns, Hashtable styles) {
		ItemGroup group;

		TableGrid table = settings.getDocumentEditor().getLastCell();
		group = model.formatRows(table, flags, columns, styles);
		applySelection(group, flags, null);
	}

	public void replaceElement(int flags, Hashtable styles) {
		ItemGroup group = null;
		TableGrid table = settings.getDocumentEditor().getLastCell();
		// An empty selection applies the styles to every cell.
		if (!selection.isEmpty()) {
			group = model.updateCells(table, flags, styles);
		} else {
			group = model.updateAllCells(styles);
		}
		applySelection(group, flags, null);
	}

	public void mergeElement(int flags, Hashtable styles) {
		ItemGroup group = null;
		TableGrid table = settings.getDocumentEditor().getLastCell();
		if (!selection.isEmpty()) {
			group = model.mergeCells(table, flags, styles);
		} else {
			group = model.mergeAllCells(styles);
		}
		applySelection(group, flags, null);
	}

	public boolean selectElements(Collection nodes, int flags) {
		// LinkedHashMap keeps the given order and merges duplicates. Null values with recurse mean
		// only the names are checked.
		Map attributes = new LinkedHashMap(nodes.size());
		for (Iterator i = nodes.iterator(); i.hasNext();) {
			attributes.put(i.next(), null);
		}
		return applyAttributes(-1, null, attributes, flags, true);
	}

	public boolean applyMap(Map attributes, int flags, boolean recurse) {
		return applyAttributes(-1, null, attributes, flags, recurse);
	}

	public boolean applyAttributes(int flags, TableGrid table, Map attributes, int mode, boolean recurse) {
		ItemGroup group = null;
		Hashtable styles;
		// A negative flags value means "use the selection's flags".
		if (0 > flags) {
			flags = selection.getFlags();
		}
		// Nothing is applied, and false is returned, while tracking, when insertion is not
		// allowed, or when no attribute passed.
		if (!isTracking() && canInsertAt(flags, 1) && null != (styles = collectAttributes(flags, attributes, mode,
				recurse))) {
			switch (mode) {
			case 0:
				group = model.updateCells(table, flags, styles);
				break;
			case 2:
				group = model.formatRows(table, flags, null, styles);
				break;
			default:
				group = model.mergeCells(table, flags, styles);
				break;
			}
			applySelection(group, flags, null);
			return true;
		}
		return false;
	}

	private Hashtable collectAttributes(int flags, Map attributes, int mode, boolean recurse) {
		Vector entryValue;
		Element2 font, parent;
		Hashtable styles = null;

		if (null != attributes && null != (font = (Element2) model.getNodeAt(flags).getDefaultFont())
				&& null != (parent = font.findParent(null, TableGrid.TABLE_TAGS, true, null))) {
			List names = model.getTagNames("td");
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Object key, value;
				Map.Entry entry;
				entry = (Map.Entry) i.next();
				value = null;
				// only non-empty String keys are taken
				if (null == (key = entry.getKey()) || key != key.toString() || "".equals(key)) {
					continue;
				}
				// With recurse, or with a null value, only the key's name is checked against the
				// td attribute names, and the value stays null. Otherwise the value must be a
				// String. "id" is taken only in mode 2, and DTD errors are logged but the value is
				// still kept.
				if (recurse || null == (value = entry.getValue())) {
					if (!names.contains(key)) {
						continue;
					}
				} else {
					if ("id".equals(key) && 2 != mode) {
						continue;
					}
					if (!(value instanceof String)) {
						continue;
					}
					try {

						com.dallator.eop.editor.util.DtdAttributeValidator.validateAttribute(settings, parent,
								(String) key, (String) value);
					} catch (EditorException ex) {
						settings.getErrorLog().logError(ex.getMessage());
					}
				}
				// Each entry is [value, Boolean.TRUE]. The table is created lazily, so null means
				// no key passed or no table ancestor was found.
				entryValue = new Vector(2);
				entryValue.add(value);
				entryValue.add(Boolean.TRUE);
				if (null == styles) {
					styles = new Hashtable(attributes.size());
				}
				styles.put(key, entryValue);
			}
		}
		return styles;
	}

	public Hashtable[] getCellAttributes(int flags) {
		Map map, attributes;
		ArrayList cells;
		StyledElement element;
		AttributeSet2 attr;
		List names;
		int i;

		Hashtable[] rowFlags = null;
		cells = model.getCellsInRange(selection.getFlags(), flags);
		if (null != cells && 0 < (i = cells.size())) {
			names = model.getTagNames("td");
			rowFlags = new Hashtable[i];
			// Cells are filled from last to first. A cell without attributes gets an empty table.
			// The result is null when the range holds no cells.
			while (0 < i--) {
				attributes = rowFlags[i] = new Hashtable();
				TableGrid.Cell cell = (TableGrid.Cell) cells.get(i);
				element = cell.getParentElement();
				if (null != element && null != (attr = element.getAttributes())) {
					if (null != (map = attr.getMap())) {
						attributes.putAll(map);
						attributes.keySet().retainAll(names);

					}
				}

			}
		}

		return rowFlags;
	}

	public void applyDocumentStyle(TableGrid table, Hashtable styles) {
		applySelection(model.setDocumentStyle(table, -1, styles), -1, null);
	}

	public void applyTableStyle(int flags, Hashtable styles) {
		TableGrid table = settings.getDocumentEditor().getLastCell();
		applySelection(model.setTableStyle(table, flags, styles), flags, null);
	}

	public TableGrid getDocumentAt(int flags, boolean mode) {
		return null;
	}

	public TableGrid getDocumentFor(TableGrid table, int flags) {
		return null;
	}

	public void setCellContent(TableGrid table, int pos, int topRow, int leftCol, String content[][],
			String attributes[][], String style) {
		table.writeCells(topRow, leftCol, content, attributes, style);
		Hashtable inlineStyles = model.getStyleContext().getInlineStyles();
		Hashtable blockStyles = model.getStyleContext().getBlockStyles();
		// Styles are reapplied after the cells are written, so new content picks up inline and
		// block rules.
		com.dallator.eop.editor.document.DocumentUtils.applyStyleRecursive(table.getTableNode(), inlineStyles,
				blockStyles, settings);
		applySelection(new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(),
				ItemGroup.GROUP), pos, null);
	}

	public void setCellContentAt(int flags, int rows, int cols, String offset[][], String styles[][], String tag) {
		setCellContent(model.getTableAt(flags), flags, rows, cols, offset, styles, tag);
	}

	public void updateAt(int flags) {

		TableGrid table;
		ItemGroup group = null;

		table = settings.getDocumentEditor().getLastCell();
		if (null == table) {
			table = model.getTableAt(flags);
		}
		group = model.updateCellGroup(table, flags);
		applySelection(group, flags, null);
	}

	public void setSectionStyle(int flags, Hashtable table) {
		ItemGroup group = null;
		if (null != (group = model.setSectionGroup(flags, table))) {
			applySelection(group, -1, null);
		}
	}

}
