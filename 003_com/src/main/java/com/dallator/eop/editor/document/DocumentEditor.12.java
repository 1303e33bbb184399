package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlParser;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Edits the HTML document tree behind the editor: links, inline formatting commands, table range
 * bookkeeping and tracked changes.
 */
public class DocumentEditor implements DocumentContext {
	protected boolean modified = false;

	// editor reference
	protected EditorSettings editor;

	// document context
	protected HtmlDocument context;

	// list of text nodes
	protected CharacterList text2;

	// list of blocks
	protected BlockList blocks;

	// list of table entries
	protected Vector entries;

	protected Hashtable attributeCache;

	protected Hashtable defaults;

	protected TextAttributes builder;

	protected DocumentEditor2 helper;

	protected HtmlBlockBuilder listener;

	protected ListFormatter caret;

	protected BlockquoteFormatter positionIndex;

	// static format codes
	public static final Integer ZERO = new Integer(0);

	public static final Integer ONE = new Integer(1);

	public static final Integer CODE_TWO = new Integer(2);

	public static final Integer BOLD = new Integer(3);

	public static final Integer CODE_FOUR = new Integer(4);

	public static final Integer FIVE = new Integer(5);

	public static final Integer CODE_SIX = new Integer(6);

	public static final Integer SEVEN = new Integer(7);

	public static final Integer CODE_EIGHT = new Integer(8);

	public static final Integer CODE_NINE = new Integer(9);

	public static final Integer BACKGROUND_COLOR = new Integer(10);

	public Element2 rootNode = null;

	public Vector pendingElements = null;

	DiffTracker clipboard;

	private HeaderIndex headerIndex;

	protected HtmlParser renderer2;

	protected String text = new String();

	protected String title;

	public boolean changed = false;

	// commands that may be applied to a span range
	List fontCommands = new ArrayList();

	private HeaderStatus formatter;

	// ------------------------------------------------------------------------
	// Hyperlinks Support
	// ------------------------------------------------------------------------

	public ItemGroup insertLink(int offset, int length, Hashtable attributes, boolean undoEdit) {
		String href = (String) attributes.get("href");
		String target = (String) attributes.get("target");
		int location = offset;
		Hashtable data = new Hashtable();
		Selectable undo = null;
		Element2 link = null;
		boolean markDelete = false;
		ItemGroup range = null;
		boolean modelChanged = editor.getModel().isModified();
		// A new inline anchor is inserted only when the model reports no modification and length
		// is zero or negative. Otherwise the given range is wrapped in a new a element.
		boolean newLink = !modelChanged && length <= 0;

		// no selection, regular inline anchor
		if (newLink) {
			// With undoEdit set, no history entry is recorded for this insert.
			if (!undoEdit) {
				undo = EditOps.createCommand(8, 1, editor, location, 0, data);
				editor.getHistory().add(undo);
			}
			range = insertAnchor(com.dallator.eop.editor.TextUtils.escapeText(href), href, target, location);

			// look for new item
			CharacterNode node = getChar(location);
			if (node instanceof AnchorNode) {
				AnchorNode link2 = (AnchorNode) node;
				link = link2.getAnchorElement();
				if (editor.isTrackChanges()) {
					String diffType = getDiffType(link);
					// markDelete is set when the new link lies inside no ins or del change, so it
					// gets flagged with rodiff:insert below.
					markDelete = null == diffType || 0 >= diffType.length();
				}
			}
		}

		if (!undoEdit) {
			// gets valid attribs for a tag:
			Collection validAtts = getAllowedChildren("a");

			// drop empty attributes and those not allowed for the a element
			Iterator itAtts = attributes.entrySet().iterator();
			// Modifies the caller's map: entries with empty values, and entries whose names are
			// absent from the allowed collection, are removed. Values must be Strings.
			while (itAtts.hasNext()) {
				Map.Entry me = (Map.Entry) itAtts.next();
				if (0 < ((String) me.getValue()).length()) {
					String attName = (String) me.getKey();
					if (!validAtts.contains(attName)) {
						System.out.println(attName + " attribute is not allowed for a element");
					} else {
						continue;
					}
				}
				itAtts.remove();
			}

			if (markDelete) {
				// Added after filtering, so the marker is never dropped by the allowed-name check.
				attributes.put("rodiff:insert", "true");
			}

		}

		if (!newLink) {
			// wrap the selected range in a new anchor
			link = new Element2("a");
			AttributeSet2 aSet = link.getAttributes();
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry me = (Map.Entry) i.next();
				aSet.setProperty((String) me.getKey(), (String) me.getValue());
			}
			RangeEditor expandor = new RangeEditor(this, link, null);
			Selectable selection = null;
			if (!undoEdit && null == undo) {
				Point selectionRange = new Point(offset, offset + length);
				// The Point holds start and end, e.g. offset 5 and length 3 give (5, 8). It is
				// stored with the command after any expansion.
				expandor.expandSelection(selectionRange);
				Hashtable data2 = new Hashtable();
				data2.put("linkselection", selectionRange);
				selection = EditOps.createCommand(8, 2, editor, offset, length, data2);
			}

			range = processRange(location, length, expandor);

			// push selection command on pending stack
			if (null != selection && null != expandor.getSelection()) {
				editor.getHistory().pending().add(selection);
			}

			if (modelChanged) {
				editor.getModel().setOffset(location);
			}
		} else if (null != link) {
			// update link styles
			AttributeSet2 aSet = link.getAttributes();
			boolean updateStyles = false;
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry me = (Map.Entry) i.next();
				String attVal = (String) me.getValue();
				String attName = (String) me.getKey();
				// These attributes can change which style rules match the link, so styles are
				// reapplied to its subtree once, after all values are set.
				if (!updateStyles && (attName.equals("style") || attName.equals("class") || attName.equals("name") || attName.equals("id") || attName.startsWith("rodiff:"))) {
					updateStyles = true;
				}
				aSet.setProperty(attName, attVal);
			}
			if (updateStyles) {
				DocumentUtils.applyStyleRecursive(link, context.getIds(), context.getNames(), editor);
			}
		}

		return range;
	}

	// ------------------------------------------------------------------------
	// Table Cell Range support
	// ------------------------------------------------------------------------

	/**
	 * Inserts the range in offset order; a range overlapping the last one is not added
	 * @param range TableGrid
	 */
	protected void insertRange(TableGrid range) {
		if (!entries.isEmpty()) {
			int startMarker = range.getTopOffset();
			int endMarker = range.getBottomOffset();
			int insertPos = 0;
			int span1 = 0;
			int count1 = 0;
			boolean inserted = false;
			boolean appended = false;
			// Inserts before the first entry whose top offset is at or past the new bottom offset.
			// Example: with entries 0-10 and 20-30, a new 12-18 goes to index 1, since 18 <= 20.
			for (Enumeration e = entries.elements(); e.hasMoreElements();) {
				TableGrid current = (TableGrid) e.nextElement();
				span1 = current.getTopOffset();
				count1 = current.getBottomOffset();
				if (endMarker <= span1) {
					// insert before
					entries.insertElementAt(range, insertPos);
					inserted = true;
					break;
				}
				insertPos++;
			}
			// After a full pass, count1 holds the bottom of the last entry. The range is appended
			// only if it starts at or after that bottom, so a range overlapping the last entry is
			// left out.
			if (!inserted && count1 <= startMarker) {
				// append
				entries.addElement(range);
				appended = true;
			}
		} else {
			// append
			entries.addElement(range);
		}
	}

	/**
	 * Rebuilds the range list in offset order
	 */
	public void reindexRanges() {
		// insertRange reads and modifies entries, so the old contents are copied first and then
		// re-added one by one into the emptied list.
		Vector allEntries = (Vector) entries.clone();
		entries.removeAllElements();
		for (Enumeration e = allEntries.elements(); e.hasMoreElements();) {
			insertRange((TableGrid) e.nextElement());
		}
	}

	/**
	 * Verifies range existence
	 * @param pos Cursor offset in document
	 * @return Flag indicating that a table range exists at location
	 */
	public boolean hasRange(int pos) {
		return lookupRange(pos) != null;
	}

	/**
	 * Looks for range object at pos
	 * @param pos Cursor offset in document
	 * @return Instance of TableGrid at pos
	 */
	public TableGrid getRangeAt(int pos) {
		return findRangeForNode(getChar(pos).getDefaultFont());
	}

	/**
	 * Finds the range of the outermost table containing the node
	 * @param node Tree node within table tag
	 * @return Range of the outermost enclosing table, or of the node itself
	 */
	public TableGrid findRangeForNode(TreeNode2 node) throws NullPointerException {
		boolean directMatch = false;
		TreeNode2 child = node;
		if (null != child && 0 < entries.size()) {
			// The node must be an Element2. A table node is matched from itself; any other node
			// first climbs to the nearest StyledElement.
			directMatch = "table".equals(((Element2) child).getTagName());
			if (!directMatch) {
				while (!(child instanceof StyledElement)) {
					child = child.getParent();
				}
			}
			Element2 element = (Element2) child;
			// Keeps climbing through enclosing tables so the outermost one wins. If no table is
			// found, the node itself is looked up.
			do {
				child = element;
				element = element.findAncestor("table", null, !directMatch, context.getHead());
				if (null == element) {
					break;
				}
				directMatch = true;
			} while (true);
		}
		return findRangeByNode(directMatch ? child : node);
	}

	private TableGrid findRangeByNode(TreeNode2 node) {
		if (0 < entries.size()) {
			// Searches newest first and matches by identity, so among duplicates the last added
			// range wins.
			for (int i = entries.size() - 1; i >= 0; i--) {
				TableGrid range2 = (TableGrid) entries.get(i);
				if (null != range2 && range2.getTableNode() == node) {
					return range2;
				}
			}
		}
		return null;
	}

	/**
	 * Collects all table-related items from document tree between parent and parent2 elements
	 * @param parent TreeNode2 Leaf tag for search path
	 * @param parent2 TreeNode2 Root tag for search path
	 * @param r ArrayList Optional result object to reuse
	 * @throws NullPointerException
	 * @return ArrayList, or null if parent == parent2 or parent is null
	 */
	public ArrayList collectNodes(TreeNode2 parent, TreeNode2 parent2, ArrayList r) throws NullPointerException {
		if (parent == parent2 || null == parent) {
			return null;
		}
		// A null root means the search runs up to the document head. A supplied list is cleared
		// and reused.
		if (null == parent2) {
			parent2 = context.getHead();
		}
		boolean make = null == r;
		if (make) {
			r = new ArrayList();
		} else {
			r.clear();
		}
		r = ((Element2) parent).collectByTags(TableGrid.tableTagNames, true, parent2, r);
		return r;
	}

	/**
	 * Sequentially resolve each leaf to a range object, from top tag owner to table lowest
	 * @param nodes ArrayList Row of tag nodes
	 * @param range Selected row, cell or topmost table range to match lowest tag
	 * @return TableGrid
	 */
	public TableGrid resolveTableRange(ArrayList nodes, Object range) throws NullPointerException {
		// initialization
		TableGrid table2 = null;
		if (null != nodes) {
			if (0 >= nodes.size()) {
				return null;
			}
			boolean fail = false;
			TableGrid.Row row = null;
			TableGrid.Cell cell = null;
			// Step records the last resolved level: 0 none, 1 table, 2 row, 3 cell. A range of any
			// other type leaves it at 0.
			int step = 0;
			// setup temporary variable based on range data
			if (null != range) {
				if (range instanceof TableGrid.Cell) {
					cell = (TableGrid.Cell) range;
					step = 3;
				} else if (range instanceof TableGrid) {
					table2 = (TableGrid) range;
					step = 1;
				} else if (range instanceof TableGrid.Row) {
					row = (TableGrid.Row) range;
					step = 2;
				}
			}
			// iterate over matching path
			for (int i = nodes.size() - 1; i >= 0; i--) {
				Element2 node = (Element2) nodes.get(i);
				fail = false;
				// retrieve range corresponding to focused node
				String tag = node.getTagName();
				if (1 == step && null != table2 && "tr".equals(tag)) {
					row = table2.findRowByBody(node);
					range = row;
					step = 2;
				} else if (2 == step && null != row && ("td".equals(tag) || "th".equals(tag))) {
					cell = row.findCell(node);
					range = cell;
					step = 3;
				} else if ("table".equals(tag)) {
					if (0 == step) {
						table2 = findRangeByNode(node);
					} else if (3 == step && null != cell) {
						table2 = cell.findInnerTable(node);
					} else {
						fail = true;
					}
					range = table2;
					step = 1;
				} else {
					fail = true;
				}
				if (null == range || fail) {
					StringBuffer msg = new StringBuffer("Can't find " + node.toString() + " inside ");
					if (null == range) {
						msg.append("null");
					} else {
						switch (step) {
							case 1:
								msg.append(table2.toString());
								break;
							case 2:
								msg.append(row.toString());
								break;
							case 3:
								msg.append(cell.toString());
								break;
						}
					}
					throw new NullPointerException(msg.toString());
				} else {
					nodes.set(i, range);
				}
			}
		}
		// Returns the innermost table reached along the path, or null for a null or empty list.
		return table2;
	}

	/**
	 * Search for topmost range owner by focused tree node
	 * @param node TreeNode2 Cursor position in document
	 * @param range Object Optional matching owner to refine
	 * @param parent TreeNode2 Root parent node to start search up
	 * @param path ArrayList Optional array to reuse
	 * @return Object Topmost owner for offset node
	 */
	public Object resolveRangeOwner(TreeNode2 node, Object range, TreeNode2 parent, ArrayList path) throws NullPointerException {
		if (null == node) {
			return null;
		}
		if (null == parent) {
			parent = context.getHead();
			// Without an explicit parent, the search root is taken from the range's own node. A
			// range of any other type is ignored.
			if (null != range) {
				if (range instanceof TableGrid.Cell) {
					parent = ((TableGrid.Cell) range).getParentElement();
				} else if (range instanceof TableGrid.Row) {
					parent = ((TableGrid.Row) range).getOwner();
				} else if (range instanceof TableGrid) {
					parent = ((TableGrid) range).getTableNode();
				} else {
					range = null;
				}
			}
		}
		ArrayList tags;
		if (node != parent && node.isDescendant(parent) && null != (tags = collectNodes(node, parent, path))) {
			resolveTableRange(tags, range);
			// Index 0 holds the resolved owner nearest the leaf node. A caller-supplied path is
			// left filled; an internal one is cleared.
			Object owner = tags.get(0);
			if (null == path) {
				tags.clear();
			}
			return owner;
		}
		return null;
	}

	/**
	 * Resolves the table path at the offset
	 * @param offset Offset from Document Start
	 * @return Array of path nodes from top table tag to leaf
	 */
	public final ArrayList getRangeNodes(int offset) throws Exception {
		ArrayList nodes = null;
		try {
			TreeNode2 start = getChar(offset).getDefaultFont();
			nodes = collectNodes(start, null, null);
			resolveTableRange(nodes, null);
			return nodes;
		} catch (IndexOutOfBoundsException ie) {
			return null;
		} catch (Exception e) {
			if (null != nodes) {
				nodes.clear();
			}
			throw e;
		}
	}

	/**
	 * Resolve table layout containing the offset node
	 * @param offset int Offset in document
	 * @return TableGrid Table structure, or null if offset does not fall on a table
	 */
	public TableGrid lookupRange(int offset) {
		ArrayList nodes = null;
		TableGrid range2 = null;
		try {
			TreeNode2 start = getChar(offset).getDefaultFont();
			nodes = collectNodes(start, null, null);
			range2 = resolveTableRange(nodes, null);
		} catch (IndexOutOfBoundsException ie) {
			return null;
		} catch (Exception e) {
			if (null != nodes) {
				nodes.clear();
			}
			// Failures from path resolution are rethrown unchecked. The list is cleared afterwards
			// since only the table is returned.
			throw new RuntimeException(e);
		}
		if (null != nodes) {
			nodes.clear();
			nodes = null;
		}
		return range2;
	}

	/**
	 * Finds start offset of next range from position
	 * @param curPos Cursor offset in document
	 * @return integer Next element start offset, or -1 if not found
	 */
	public int nextRangeStart(int curPos) {
		int start = -1;
		TableGrid next = null;
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			next = (TableGrid) e.nextElement();
			start = next.getTopOffset();
			// Relies on entries being kept in top-offset order by insertRange. Example: tops 0, 40
			// and 90 with curPos 41 give 90.
			if (start >= curPos) {
				return start;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------------
	// Internal
	// ------------------------------------------------------------------------

	public void release() {
		if (text2 != null) {
			for (int i = 0; i < text2.size(); i++) {
				Cloneable_Node node = (Cloneable_Node) text2.get(i);
				NodeKind kind = node.getKind2();
				// Image, unsupported, link-image and custom-tag nodes are reset or disposed before
				// the text list is dropped.
				if (kind == NodeKind.IMAGE || kind == NodeKind.UNSUPPORTED_TAG) {
					((ImageElement) node).reset();
				} else if (kind == NodeKind.LINK_IMAGE) {
					((ImageElement2) node).reset();
				} else if (kind == NodeKind.CUSTOM_TAG) {
					((ElementItem) node).dispose();
				}
			}
			text2.clear();
			text2 = null;
		}
		editor = null;
		if (blocks != null && blocks.items != null) {
			blocks.items.clear();
			blocks.items = null;
			blocks = null;
		}
		if (defaults != null) {
			defaults.clear();
		}
		if (attributeCache != null) {
			attributeCache.clear();
		}
		if (entries != null) {
			entries.removeAllElements();
			entries = null;
		}
		if (renderer2 != null) {
			renderer2.dispose();
			renderer2 = null;
		}
		context = null;
		attributeCache = null;
		formatter = null;
		if (helper != null) {
			helper.release();
			helper = null;
		}
		if (caret != null) {
			caret.release();
			caret = null;
		}
		if (positionIndex != null) {
			positionIndex.releaseModel();
			positionIndex = null;
		}
		if (headerIndex != null) {
			headerIndex.reset();
			headerIndex = null;
		}
	}

	/**
	 * Creates the helper on first use
	 */
	void ensureSelectionHandler() {
		if (helper == null) {
			helper = new DocumentEditor2(this);
		}
	}

	public void commitChanges() {
		// Styles are reapplied to the whole tree only when a head and a name table exist; only
		// then is changed set.
		if (context.getHead() != null && context.getNames() != null) {
			DocumentUtils.applyStyleRecursive((Element2) context.getHead(), context.getIds(), context.getNames(), editor);
			changed = true;
		}
	}

	public HtmlDocument getDocumentTree() {
		return context;
	}

	// ------------------------------------------------------------------------------
	// Application commands
	// ------------------------------------------------------------------------------

	public ItemGroup applyCommand(String command, String attribute, TextAttributes documentAttributes) {
		return applyCommandInternal(command, attribute, false, documentAttributes, null);
	}

	public ItemGroup applyToggleCommand(String command, boolean attribute, TextAttributes documentAttributes) {
		// Toggle commands carry their state in the boolean, and the attribute string is the
		// literal "null".
		return applyCommandInternal(command, "null", attribute, documentAttributes, null);
	}

	public ItemGroup applyCommandWithData(String command, String attribute, TextAttributes documentAttributes, Object data) {
		return applyCommandInternal(command, attribute, false, documentAttributes, data);
	}

	public void dumpDocumentTree() {
		System.out.println(context);
	}

	private ItemGroup applyCommandInternal(String command, String attribute, boolean bBold, TextAttributes documentAttributes, Object keepSelected) {
		String newStyle = attribute;
		Boolean bAdd = new Boolean(bBold);
		int commandType = 0;
		Element2 element = null;
		boolean addAttributes = false;
		boolean modelChanged = editor.getModel().isModified();
		EditorModel model = editor.getModel();
		int selStart = model.getOffset();
		int selLength = model.getAnchor();
		changed = true;
		boolean keepAttributes = false;

		int[] spanRange;
		// Inside a span range, font commands take the span's extent as the selection and treat the
		// model as modified. Example: a span range of {10, 25} gives selStart 10 and selLength 15.
		if ((spanRange = editor.getEditor().getSpanRange(selStart, selLength)) != null) {
			if (fontCommands.contains(command)) {
				modelChanged = true;
				selStart = spanRange[0];
				selLength = spanRange[1] - spanRange[0];
				keepAttributes = true;
			}
		}

		// Without the modified flag, only the format code is recorded. The codes pair with the
		// static constants, e.g. BOLD for bold and FIVE for italic.
		if (!modelChanged) {
			// font attributes commands
			if (command.equalsIgnoreCase("CmdFontSelect")) {
				setFormat(CODE_TWO, newStyle);
			} else if (command.equalsIgnoreCase("CmdFontSize")) {
				setFormat(ONE, newStyle);
			} else if (command.equalsIgnoreCase("CmdFontBold")) {
				setFormat(BOLD, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontItalic")) {
				setFormat(FIVE, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontUnderline")) {
				setFormat(CODE_FOUR, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontSubScript")) {
				setFormat(CODE_SIX, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontSuperScript")) {
				setFormat(SEVEN, bAdd);
			} else if (command.equalsIgnoreCase("cmdFontStrikeThrough")) {
				setFormat(CODE_NINE, bAdd);
			}
		}

		// color, background and diff commands
		if (!command.equalsIgnoreCase("CmdColorSelect") & !command.equalsIgnoreCase("CmdBackgroundColor")) {
			if (!modelChanged && !command.equalsIgnoreCase("CmdDiff")) {
				return null;
			}
		}

		// The branches below compare command names case-sensitively, unlike the setFormat block
		// above.
		if (command.equals("CmdColorSelect")) {
			// color command
			commandType = 4;
			setFormat(ZERO, newStyle);
			if (!modelChanged) {
				return null;
			}
			element = new Element2("span");
			String attVal = newStyle;
			element.getAttributes().setProperty("style", "color:" + attVal);
			Rule rule = editor.getRuleFactory().newRule();
			rule.setProperty("color", attVal);
			element.addRule(rule);
			addAttributes = keepSelected != null;
		} else if (command.equals("CmdFontSelect")) {
			// Font select
			commandType = 5;
			element = new Element2("span");
			String attVal = editor.getFontRegistry().resolve(newStyle);
			element.getAttributes().setProperty("style", "font-family:" + attVal);
			Rule rule = editor.getRuleFactory().newRule();
			rule.setProperty("font-family", attVal);
			element.addRule(rule);
			// No span attributes are added when the resolved family equals the resource string
			// keyed DF.
			addAttributes = !attVal.equalsIgnoreCase(editor.getResources().getString("DF"));
		} else if (command.equals("CmdFontSize")) {
			// Font size
			commandType = 6;
			element = new Element2("span");
			String attVal = newStyle;
			// The value "0" or the resource string keyed NFZ turns attribute adding off.
			addAttributes = !attVal.equalsIgnoreCase(editor.getResources().getString("NFZ")) && !attVal.trim().equalsIgnoreCase("0");
			// A unit is appended only when the first language-info entry is empty. With a CSS unit
			// of "pt", a value of "12" becomes "font-size:12pt".
			String unit = editor.getEditor().getLanguageInfo()[0].length() < 1 ? editor.getEditor().getCssUnit() : "";
			element.getAttributes().setProperty("style", "font-size:" + attVal + unit);
			Rule rule = editor.getRuleFactory().newRule();
			rule.setProperty("font-size", attVal + unit);
			element.addRule(rule);
		} else if (command.equals("CmdFontBold")) {
			// Font bold
			commandType = 1;
			if (editor.isXhtml()) {
				element = new Element2("b");
			} else {
				element = new Element2("strong");
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontItalic")) {
			// Font italic
			commandType = 2;
			if (editor.isXhtml()) {
				element = new Element2("i");
			} else {
				element = new Element2("em");
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontUnderline")) {
			//Font underline
			commandType = 3;
			if (editor.isXhtml()) {
				element = new Element2("u");
			} else {
				element = new Element2("span");
				element.getAttributes().setProperty("style", "text-decoration:underline");
				Rule rule = editor.getRuleFactory().newRule();
				rule.setProperty("text-decoration", "underline");
				element.addRule(rule);
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontStrikeThrough")) {
			// Font strike through
			commandType = 10;
			if (editor.isXhtml()) {
				element = new Element2("strike");
			} else {
				element = new Element2("span");
				element.getAttributes().setProperty("style", "text-decoration:line-through");
				Rule rule = editor.getRuleFactory().newRule();
				rule.setProperty("text-decoration", "line-through");
				element.addRule(rule);
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontSubScript")) {

			// Font - subscript
			commandType = 7;
			element = new Element2("sub");
			addAttributes = bBold;
		} else if (command.equals("CmdFontSuperScript")) {
			// Font - superscript
			element = new Element2("sup");
			commandType = 8;
			addAttributes = bBold;
		} else if (command.equals("CmdBackgroundColor")) {
			commandType = 11;
			setFormat(BACKGROUND_COLOR, newStyle);
			if (!modelChanged) {
				return null;
			}
			element = new Element2("span");
			String attVal = newStyle;
			element.getAttributes().setProperty("style", "background-color:" + attVal);
			Rule rule = editor.getRuleFactory().newRule();
			rule.setProperty("background-color", attVal);
			element.addRule(rule);
			addAttributes = keepSelected != null;
		}

		// apply to model
		Selectable undoRecord = null;
		ArrayList range = model.getLines();
		ItemGroup oldRange = null;
		// A non-null line list means a table cell selection. One undo record covers the whole
		// table found at the model's flag offset, which must resolve to a table.
		if (range != null) {
			// apply to each selected table cell
			int code = 12;
			TableGrid range0 = lookupRange(model.getFlags());
			undoRecord = EditOps.createCommand(1, code, editor, range0.getTopOffset(), range0.getTableHeight(), documentAttributes);
			editor.getHistory().add(undoRecord);

			for (int i = 0; i < range.size(); i++) {
				Point range1 = editor.getEditor().getCellLocation(model.getFlags(), (Point) range.get(i));
				if (range1 != null) {
					// Each cell wraps a separate clone, so no two cells share one element node.
					// The Point holds start in x and end in y, so 4..9 wraps 5 characters.
					wrapInline(range1.x, range1.y - range1.x, (Element2) element.clone(), addAttributes);
				}
			}
			oldRange = new ItemGroup(range0.getTopOffset(), range0.getTableHeight(), getCellRange(range0.getTopOffset(), range0.getTableHeight()), ItemGroup.INTERMEDIATE);
		} else {
			if (command.equals("CmdFontSize")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				editor.getHistory().add(undoRecord);
			} else if (command.equals("CmdFontSelect")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				editor.getHistory().add(undoRecord);
			} else if (!command.equals("CmdDiff")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				// When the selection was widened to a span range, the undo record goes to the
				// pending stack instead of the history.
				if (!keepAttributes) {
					editor.getHistory().add(undoRecord);
				} else {
					editor.getHistory().pending().add(undoRecord);
				}
			}
			if (command.equals("CmdDiff")) {
				int cell = model.getFlags();
				Element2 node = (Element2) getChar(cell).getDefaultFont();
				TrackedChange deletion = clipboard.findDiff(node);
				if (deletion != null) {
					// The tracked change is wrapped only when the tracker reports a non-negative
					// index for it.
					if (0 <= clipboard.computeIndex(deletion, this, false)) {
						int start = deletion.computeIndex(this);
						int len = deletion.computeOffset(this);
						undoRecord = EditOps.createCommand(1, 13, editor, start, len, getStyleAt2(cell));
						editor.getHistory().pending().add(undoRecord);
						oldRange = wrapInline(start, len, deletion.getCursor(), false);
					}
				}
			} else {
				oldRange = wrapInlineRange(selStart, selLength, element, addAttributes, keepAttributes);
			}
		}

		if (undoRecord != null) {
			undoRecord.setData((Object) null);
		}

		return oldRange;
	}

	/**
	 * Find a common parent element spanning from start to end
	 * @param start absolute start offset in document
	 * @param end absolute end offset in document
	 * @return Common parent element, or null inside a table or when a neighbouring character shares it
	 */
	public Element2 findCommonElement(int start, int end) {
		// table ranges have no common element
		if (lookupRange(start) != null) {
			return null;
		}
		TreeNode2 start2 = (TreeNode2) getChar(start).getDefaultFont();
		TreeNode2 end2 = (TreeNode2) getChar(end).getDefaultFont();
		TreeNode2 match = start2.commonAncestor(end2), before = null, after = null, beforeMatch = null, afterMatch = null;
		boolean hasBefore = false, hasAfter = false;
		// A neighbouring character under the same common ancestor means no element covers exactly
		// this range, so null is returned.
		if (start > 0) {
			before = (TreeNode2) getChar(start - 1).getDefaultFont();
			beforeMatch = before.commonAncestor(start2);
			hasBefore = beforeMatch.equals(match);
		}
		if ((TreeNode2) getChar(end + 1).getDefaultFont() != null) {
			// A newline right after end is stepped over, so the line break is not taken as the
			// following neighbour.
			if (getChar(end + 1).character == '\n') {
				end++;
			}
			after = (TreeNode2) getChar(end + 1).getDefaultFont();
			afterMatch = after.commonAncestor(end2);
			hasAfter = afterMatch.equals(match);
		}
		// Climbs while the parent still lies inside both neighbours' shared ancestors, yielding
		// the highest ancestor that holds the range and neither neighbour.
		if (!hasBefore && !hasAfter) {
			TreeNode2 newMatch = (TreeNode2) match.getParent();
			boolean checkBefore = before == null ? true : newMatch.isDescendant(beforeMatch);
			boolean checkAfter = after == null ? true : newMatch.isDescendant(afterMatch);
			while (checkBefore && checkAfter) {
				match = newMatch;
				newMatch = (TreeNode2) newMatch.getParent();
				if (newMatch == null) {
					break;
				}
				checkBefore = before == null ? true : newMatch.isDescendant(beforeMatch);
				checkAfter = after == null ? true : newMatch.isDescendant(afterMatch);
			}
			return (Element2) match;
		} else {
			return null;
		}
	}

	/**
	 * Finds whether the element lies inside an inserted or deleted change
	 * @param element node
	 * @return "ins" or "del" for the nearest changed ancestor, else an empty string
	 */
	public String getDiffType(Element2 element) {
		String diffNode = "";
		while (element != null) {
			// The nearest changed ancestor decides. On a single element, ins is checked before
			// del.
			if (element.getTagName().equals("ins") || element.getAttributes().getProperty("rodiff:insert") != null) {
				diffNode = "ins";
				break;
			} else if (element.getTagName().equals("del") || element.getAttributes().getProperty("rodiff:delete") != null) {
				diffNode = "del";
				break;
			}
			element = (Element2) element.getParent();
		}
		return diffNode;
	}

}
