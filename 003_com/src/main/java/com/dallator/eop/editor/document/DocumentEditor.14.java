package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.TableHeaderSupport;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.util.FontNames;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentEditor implements DocumentContext {
	protected boolean modified = false;
	protected EditorSettings editor;
	protected CharacterList text2;
	protected TextAttributes builder;
	protected ListFormatter caret;
    public final static Integer FIVE = new Integer(5);
    public final static Integer SEVEN = new Integer(7);
    public final static Integer BACKGROUND_COLOR = new Integer(10);
	public int anchor = 0;
	private HeaderIndex cursor;
	protected HtmlParser renderer2;
	protected String text = new String();
	protected String title;

	public class HeaderStatus {
		public int comparison = -1;
		public int headerCount = -1;
		public boolean active = false;
		private String text = null;
		private int lastStructure = -9;
		private long lastModified;
		public int getComparison()
		{
			if (active) {
				refresh();
				return comparison;
			}
			return -1;
		}
		/**
		 * Hands out the text once and then clears it.
		 */
		public String takeText()
		{
			refresh();
			final String result = text;
			text = null;
			return result;
		}
		private boolean refresh()
		{
			// A negative headerCount turns the status off. The recount is skipped while both the
			// size and the modification stamp are unchanged.
			if (0 > headerCount) {
				return false;
			}
			final int size = getSize();
			final long stamp = editor.getChangeTracker().getModificationStamp();
			if (lastStructure == size && lastModified == stamp) {
				return false;
			}
			final int count = countHeaderCells();
			lastStructure = size;
			lastModified = stamp;
			if (count > headerCount) {
				comparison = 1;
			}
			else if (count < headerCount) {
				comparison = -1;
			}
			else {
				comparison = 0;
			}
			// Shows the counted cells against the expected count, e.g. "3/5".
			text = "" + count + "/" + headerCount;
			return true;
		}
		private int countHeaderCells()
		{
			int count = 0;
			final int extra = 0;
			final int last = getSize() - 1;
			// Scanning starts just after the current index and wraps round to the start, so the
			// ranges are start..last-1 and then 0..start-1.
			final int start = null == text2 ? 0 : 1 + text2.currentIndex;
			// first the entries after the current index, then those before it
			final int[] from = {
				start,
				0
			};
			final int[] to = {
				last,
				start
			};
			for (int range = 0; range < 2; ++range) {
				for (int index = from[range]; index < to[range]; ++index) {
					if (MarginCalculator.isWordChar(text2.get(index))) {
						++count;
					}
				}
			}
			return count + extra;
		}
	}

	/**
	 * Keeps the names held in the ID attributes (and in the names of "a"
	 * elements) of the document unique, generates ids where needed and finds
	 * elements by name.
	 */
	public static class HeaderIndex {
		private HashMap elementsByType;
		private WeakReference owner;
		/**
		 * A HashMap returns null both for "not cached" and for a null value. This marker caches
		 * "this type has no ID attribute".
		 */
		private static final Object absentMarker = Boolean.FALSE;
		private int lastCount = -1;
		private ArrayList pendingCells;
		private HashMap entriesByName;
		private HashMap idTexts;
		private HashMap savedNames;
		private static final String ID_ATTR = "id";
		private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+\\z");
		private HashMap counters;
		private static final boolean SKIP_NESTED = false;
		private static final boolean KEEP_LINKS = true;
		private static final boolean CHECK_PARENTS = false;
		private static final boolean CASE_INSENSITIVE = true;
		HeaderIndex(final DocumentEditor document)
		{
			// A weak reference so the index does not keep the document alive. Callers rely on
			// owner.get() being non-null.
			owner = new WeakReference(document);
			elementsByType = new HashMap();
			entriesByName = new HashMap();
			idTexts = new HashMap();
			savedNames = new HashMap();
			counters = new HashMap();
			pendingCells = new ArrayList();
		}
		void reset()
		{
			elementsByType.clear();
			idTexts.clear();
			savedNames.clear();
			pendingCells.clear();
			entriesByName = new HashMap();
			counters = new HashMap();
		}
		/**
		 * Returns the DTD attribute of type ID of the given element type; the
		 * result, also its absence, is cached per element type.
		 */
		protected DTDAttribute findIdAttribute(final Object tagName)
		{
			Object found = elementsByType.get(tagName);
			DTD dtd;
			DTDElement element;
			if (null == found) {
				final DocumentEditor document = (DocumentEditor)owner.get();
				// The cache is written only when a DTD entry exists, so types lacking an editor,
				// DTD or declaration are looked up again on every call.
				if (null != document.editor && null != (dtd = (DTD)document.editor.getDtd()) && null != (element = (DTDElement)dtd.elements.get(tagName))) {
					final Enumeration enumeration = element.attributes.elements();
					while (enumeration.hasMoreElements()) {
						final DTDAttribute attribute = (DTDAttribute)enumeration.nextElement();
						if ("ID".equals(attribute.getType())) {
							found = attribute;
							break;
						}
					}
					elementsByType.put(tagName, null == found ? absentMarker : found);
				}
			}
			else if (absentMarker == found) {
				found = null;
			}
			return (DTDAttribute)found;
		}
		/**
		 * Returns the registered names, optionally only those of "a" elements
		 * and optionally in document order.
		 */
		public Vector takeIdAttributes(final boolean onlyLinks, final boolean documentOrder)
		{
			// Looking up every name first drops entries whose element is gone or renamed. The keys
			// are copied to an array because lookupElement removes from entriesByName while this
			// runs.
			if (!entriesByName.isEmpty()) {
				final String[] names = new String[entriesByName.size()];
				int length = entriesByName.keySet().toArray(names).length;
				while (true) {
					final int current = length;
					length = current - 1;
					if (0 >= current) {
						break;
					}
					lookupElement(names[length], false, false);
				}
			}
			processPending(true);
			final Vector vector = new Vector();
			if (!entriesByName.isEmpty()) {
				// Keyed by identity so each element node counts once. collectMapped then emits the
				// names in tree order and stops as soon as the map is empty.
				final IdentityHashMap map = documentOrder ? new IdentityHashMap() : null;
				for (final PendingEntry entry : (Collection<PendingEntry>)entriesByName.values()) {
					if (onlyLinks && !entry.getElement().getTagName().equals("a")) {
						continue;
					}
					if (null != map) {
						map.put(entry.getElement(), entry.name);
						continue;
					}
					vector.add(entry.name);
				}
				if (null != map && !map.isEmpty()) {
					try {
						if (!map.isEmpty()) {
							collectMapped((Element2)currentRoot(), map, vector);
						}
					}
					catch (final NullPointerException ex) {}
				}
			}
			return vector;
		}
		private static void collectMapped(final Element2 element, final Map map, final List list)
		{
			final Object remove;
			if (null != (remove = map.remove(element))) {
				list.add(remove);
			}
			int index = 0;
			final int childCount = element.getChildCount();
			while (childCount > index && !map.isEmpty()) {
				collectMapped((Element2)element.getChildAt(index), map, list);
				++index;
			}
		}
		@SuppressWarnings("unchecked")
		public HashMap filterMap(final HashMap map)
		{
			return null;
		}
		public void clearNames()
		{
			idTexts.clear();
		}
		public int nameCount()
		{
			return idTexts.size();
		}
		public HashMap namesByElement()
		{
			HashMap map = null;
			final int size = idTexts.size();
			if (0 < size) {
				map = new HashMap(size);
				final Iterator iterator = idTexts.entrySet().iterator();
				while (iterator.hasNext()) {
					final String key = (String)((Map.Entry)iterator.next()).getKey();
					final Element2 element = lookupElement(key, false, false);
					if (null == element) {
						iterator.remove();
					}
					else {
						if (!((PendingEntry)entriesByName.get(key)).ownsName) {
							continue;
						}
						map.put(element, key);
					}
				}
			}
			return map;
		}
		/**
		 * Returns the pending "a" elements, dropping the entries whose element
		 * is gone.
		 */
		@SuppressWarnings("unchecked")
		public Collection collectLinks()
		{
			Collection collection = null;
			int size = pendingCells.size();
			if (0 < size) {
				while (true) {
					final int current = size;
					size = current - 1;
					if (0 >= current) {
						break;
					}
					// Walking from the end lets remove(size) drop dead entries without shifting
					// the indices still to visit.
					final Element2 element = ((PendingEntry)pendingCells.get(size)).release();
					if (null == element) {
						pendingCells.remove(size);
					}
					else {
						if (!"a".equals(element.getTagName())) {
							continue;
						}
						if (null == collection) {
							collection = new ArrayList(1 + size);
						}
						collection.add(element);
					}
				}
			}
			return collection;
		}

		/**
		 * With force set, ids are generated for the pending entries and the
		 * number of generated names is returned. Otherwise the pending entries
		 * are processed, the generated names are forgotten and the number of
		 * entries left pending is returned.
		 */
		@SuppressWarnings("unchecked")
		public int commitPending(final boolean force)
		{
			final int count;
			if (force) {
				lastCount = -1;
				count = processPending(true);
			}
			else {
				if ((pendingCells.isEmpty()) && idTexts.isEmpty()) {
					count = pendingCells.size();
					lastCount = count;
				}
				else {
					lastCount = -1;
					processPending(true);
					idTexts.clear();
					savedNames.clear();
					count = pendingCells.size();
					lastCount = count;
				}
			}
			return count;
		}
		/**
		 * Registers the names of the pending entries. When generate is set, on a
		 * first pass and unless ids are disabled in the editor, entries without a
		 * free name get a generated id and the table headers are updated; the
		 * number of generated names is returned. Otherwise the number of entries
		 * kept pending is returned.
		 */
		@SuppressWarnings("unchecked")
		public int processPending(boolean generate)
		{
			final TreeNode2 root = currentRoot();
			if (null != root && !pendingCells.isEmpty()) {
				StringBuffer buffer = null;
				ArrayList list = null;
				// The assignments inside the condition leave generate false when an earlier
				// non-forced commitPending recorded a count (lastCount >= 0) or automatic ids are
				// disabled. In that case entries are gathered into list and stay pending instead
				// of getting ids.
				if (generate && (generate = 0 > lastCount) && (generate = !((DocumentEditor)owner.get()).editor.isAutoIdDisabled())) {
					buffer = new StringBuffer(14);
				}
				else {
					list = new ArrayList();
				}
				PendingEntry entry = null;
				int index = 0;
				// index advances only when entry is null. An entry handed back by registerName
				// (one it displaced) is processed in the next pass without taking a new pending
				// cell.
				while (pendingCells.size() > index) {
					boolean implied = false;
					if (null == entry) {
						entry = (PendingEntry)pendingCells.get(index++);
						if (null == entry.reload(root)) {
							entry = PendingEntry.resolve(null, entry, this, false);
						}
					}
					if (null == entry) {
						continue;
					}
					String name;
					if (null == (name = entry.getName())) {
						implied = entry.isImplied();
					}
					else {
						final PendingEntry registered = registerName(entry, null);
						// registerName returns null once everything is registered. It returns a
						// different entry when it displaced one, and that entry is handled next.
						// When the same entry comes back, its name is held by another live
						// element, so it falls through to get a generated id.
						if (entry != registered) {
							entry = registered;
							continue;
						}
					}
					if (null != entry) {
						// An unnamed entry with an #IMPLIED ID attribute needs no generated id.
						// release() strips the attribute unless the element is an "a" with an href
						// or owns a "name", and the entry is then dropped.
						if (implied && null == entry.release()) {
							savedNames.put(entry.getElement(), name);
							entry = null;
							continue;
						}
						if (generate) {
							buffer.setLength(0);
							Counter counter;
							String baseName;
							if (null == (baseName = entry.getName())) {
								buffer.append(ID_ATTR);
								if (counters.isEmpty() || null == (counter = (Counter)counters.get(ID_ATTR))) {
									counter = new Counter(ID_ATTR);
									counters.put(ID_ATTR, counter);
								}
							}
							else {
								int start = 0;
								final Matcher matcher = TRAILING_DIGITS.matcher(baseName);
								if (!matcher.find()) {
									buffer.append(baseName);
								}
								else {
									buffer.append(baseName.substring(0, matcher.start()));
									// A trailing number seeds the counter, so "sec07" yields
									// prefix "sec" and first tries "sec8". Digits beyond int range
									// make Integer.parseInt throw NumberFormatException.
									start = Integer.parseInt(baseName.substring(matcher.start()));
								}
								// The counter is keyed by the lower-cased prefix, but the buffer
								// keeps the original case. "Sec07" and "sec3" therefore share one
								// counter and produce "Sec8" and "sec9".
								final String prefix = buffer.toString().toLowerCase();
								counter = (Counter)counters.get(prefix);
								if (null == counter) {
									(counter = new Counter(prefix)).count = start;
									counters.put(counter.prefix, counter);
								}
							}
							final int length = buffer.length();
							String generated;
							PendingEntry next;
							// counts up until the name is free
							while (true) {
								generated = buffer.append(counter.next()).toString();
								if (entry != (next = registerName(entry, generated))) {
									break;
								}
								// Cuts the buffer back to the bare prefix so the next number
								// replaces the last one, e.g. "id1" then "id2".
								buffer.setLength(length);
							}
							// Records the generated name, lower-cased like every key, with its
							// base name (null for plain "id"). assignIds and namesByElement
							// iterate these records.
							idTexts.put(generated.toLowerCase(), baseName);
							entry = next;
							continue;
						}
						list.add(entry);
						entry = null;
					}
				}
				pendingCells.clear();
				int size;
				if (!generate) {
					pendingCells = list;
					size = list.size();
				}
				else if (0 < (size = idTexts.size())) {
					assignIds();
				}
				// Counters live for one run only, so the next run seeds them again from the names'
				// own digits.
				counters.clear();
				return size;
			}
			return 0;
		}
		@SuppressWarnings("unchecked")
		private void assignIds()
		{
			Set tables = null;
			for (final Map.Entry entry : (Set<Map.Entry>)idTexts.entrySet()) {
				final Element2 element = lookupElement((String)entry.getKey(), false, false);
				if (null == element) {
					continue;
				}
				tables = collectHeaderTables(element, tables);
			}
			if (null != tables) {
				final DocumentEditor document = (DocumentEditor)owner.get();
				final TableHeaderSupport headerSupport = document.editor.getTableHeaderSupport();
				for (final Element2 table : (Set<Element2>)tables) {
					if (hasHeaderContent(table)) {
						final TableGrid grid = (TableGrid)document.createTable(table, null, null, null);
						applyHeaders(grid, headerSupport.buildTableInfo(grid));
					}
				}
			}
		}
		@SuppressWarnings("unchecked")
		private static Set collectHeaderTables(Element2 element, Set set)
		{
			// Only "th" cells lead to a table, namely their nearest "table" ancestor. The set is
			// created lazily, so null means no table was found.
			if (!"th".equals(element.getTagName())) {
				return set;
			}
			while (null != element) {
				if ("table".equals(element.getTagName())) {
					if (null == set) {
						set = new HashSet();
					}
					set.add(element);
					break;
				}
				element = (Element2)element.getParentElement();
			}
			return set;
		}
		@SuppressWarnings("unchecked")
		private static boolean hasHeaderContent(final Element2 element)
		{
			final String tagName = element.getTagName();
			// Non-cell elements are searched through their children, which are cast to Element2. A
			// cell counts only if it carries a "headers" attribute.
			if (!"td".equals(tagName) && !"th".equals(tagName)) {
				final Enumeration enumeration = element.getChildNodes().elements();
				while (enumeration.hasMoreElements()) {
					if (hasHeaderContent((Element2)enumeration.nextElement())) {
						return true;
					}
				}
			}
			else {
				final AttributeSet2 attributes = element.getAttributes();
				if (null != attributes && 0 < attributes.size() && null != attributes.getProperty("headers")) {
					return true;
				}
			}
			return false;
		}
		private static void applyHeaders(final TableGrid grid, final Map map)
		{
			final String[][] cellIds = (String[][])map.get("cellids");
			final int[] headerCounts = (int[])map.get("rowcolheader");
			String[][] rowHeaders = (String[][])null;
			int headerRows;
			// The row headers take the first headerRows rows of every column, and blank ids stay
			// null. With 2 header rows on a 5x4 grid this gives a 2x4 array. Every row is taken to
			// be as long as row 0.
			if (0 < (headerRows = headerCounts[0])) {
				int length;
				final String[][] rowTarget = rowHeaders = new String[headerRows][length = cellIds[0].length];
				int row = headerRows;
				while (true) {
					final int currentRow = row;
					row = currentRow - 1;
					if (0 >= currentRow) {
						break;
					}
					int column = length;
					while (true) {
						final int currentColumn = column;
						column = currentColumn - 1;
						if (0 >= currentColumn) {
							break;
						}
						final String cellId = cellIds[row][column];
						String trimmed;
						if (null == cellId || 0 >= (trimmed = cellId.trim()).length()) {
							continue;
						}
						rowTarget[row][column] = trimmed;
					}
				}
			}
			String[][] columnHeaders = (String[][])null;
			int headerColumns;
			// The column headers take the first headerColumns cells of each row below the header
			// rows. With 2 header rows and 1 header column on a 5x4 grid this gives a 5x1 array
			// whose rows 0 and 1 stay null.
			if (0 < (headerColumns = headerCounts[1])) {
				int length;
				final String[][] columnTarget = columnHeaders = new String[length = cellIds.length][headerColumns];
				for (int row = headerRows; length > row; ++row) {
					int column = headerColumns;
					while (true) {
						final int currentColumn = column;
						column = currentColumn - 1;
						if (0 >= currentColumn) {
							break;
						}
						final String cellId = cellIds[row][column];
						String trimmed;
						if (null == cellId || 0 >= (trimmed = cellId.trim()).length()) {
							continue;
						}
						columnTarget[row][column] = trimmed;
					}
				}
			}
			grid.setHeaders(headerRows, headerColumns, rowHeaders, columnHeaders, (String)map.get("summary"));
		}
		/**
		 * Adds an element to the pending entries. With force set, the element's
		 * position and attributes are not checked.
		 */
		@SuppressWarnings("unchecked")
		public HeaderIndex addElement(final Element2 element, final boolean force)
		{
			PendingEntry entry = null;
			// While other entries are pending, a new one is only queued so that order is kept.
			// Otherwise it is registered at once, and queued only if its name is taken by another
			// element. With force it is queued unchecked.
			if (null != element && null != (entry = PendingEntry.resolve(element, null, this, force)) && (!pendingCells.isEmpty() || (force || null != (entry = registerName(entry, null))))) {
				pendingCells.add(entry);
			}
			return this;
		}
		/**
		 * Registers the entry under its own name, or under the given one, and then
		 * any entry it displaced. Returns null when done, otherwise the entry that
		 * could not be registered.
		 */
		private PendingEntry registerName(PendingEntry entry, String name)
		{
			// A given name applies only to the first entry. Entries it displaces are re-registered
			// under their own names.
			int renaming = (null != name) ? 1 : 0;
			PendingEntry existing;
			for (; null != entry; entry = existing) {
				if (renaming == 0) {
					name = entry.getName();
				}
				if (null == name) {
					break;
				}
				boolean sameElement = false;
				final String key = name.toLowerCase();
				if (null != (existing = (PendingEntry)entriesByName.get(key))) {
					if (existing == entry) {
						if (renaming != 0) {
							existing.rename(name);
						}
						return null;
					}
					// A new entry for the same element replaces the old one, and its
					// generated-name record is kept.
					if (sameElement = (existing.getElement() == entry.getElement())) {
						existing = null;
					}
					else {
						if (null == existing.reload(currentRoot())) {
							existing = PendingEntry.resolve(null, existing, this, false);
						}
						// The holder of the key is still a live element with that name, so this
						// entry loses. A stale holder is overwritten instead and re-registered in
						// the next pass under its current name.
						if (null != existing && existing.nameMatches(name)) {
							return entry;
						}
					}
				}
				if (renaming != 0) {
					renaming = 0;
					entry.rename(name);
				}
				else if (!sameElement && !idTexts.isEmpty()) {
					// A name read from the document takes the key over from a generated one, so it
					// stops counting as generated.
					idTexts.remove(key);
				}
				entriesByName.put(key, entry);
			}
			return entry;
		}
		/**
		 * Returns the element registered under the given name, or null. With
		 * process set, the pending entries are processed first.
		 */
		public Element2 lookupElement(final String name, final boolean process, final boolean generate)
		{
			if (process) {
				processPending(generate);
			}
			Element2 element = null;
			String key;
			PendingEntry entry;
			if (null != name && 0 < name.length() && !entriesByName.isEmpty() && null != (entry = (PendingEntry)entriesByName.get(key = name.toLowerCase()))) {
				if (null == entry.reload(currentRoot())) {
					entry = PendingEntry.resolve(null, entry, this, false);
				}
				if (null == entry) {
					entriesByName.remove(key);
				}
				else if (!entry.nameMatches(key)) {
					entriesByName.remove(key);
					if (null != entry.getName() && (!pendingCells.isEmpty() || null != (entry = registerName(entry, null)))) {
						pendingCells.add(entry);
						if (process) {
							processPending(generate);
						}
					}
				}
				else if (null == (element = entry.getElement())) {
					entriesByName.remove(key);
				}
			}
			return element;
		}
		final TreeNode2 currentRoot()
		{
			return ((DocumentEditor)owner.get()).getDocumentTree().getRoot();
		}
		PendingEntry findEntry(final Object target)
		{
			final ArrayList entries = pendingCells;
			PendingEntry pendingEntry = null;
			if (null != entries && null != target) {
				int size = entries.size();
				Object candidate;
				do {
					final int current = size;
					size = current - 1;
					if (0 >= current) {
						return pendingEntry;
					}
					candidate = entries.get(size);
				} while (candidate != target && !candidate.equals(target));
				pendingEntry = (PendingEntry)candidate;
			}
			return pendingEntry;
		}
		private static class PendingEntry {
			boolean attrWritten;
			boolean ownsName;
			private String name;
			private String tagName;
			private WeakReference elementRef;
			private DTDAttribute attrDef;
			Element2 getElement()
			{
				return (Element2)elementRef.get();
			}
			boolean refersTo(final Object other)
			{
				return elementRef.get() == other;
			}
			boolean isImplied()
			{
				return DTDDecl.IMPLIED == attrDef.decl;
			}
			boolean nameMatches(final String other)
			{
				return other == name || (null != other && other.equalsIgnoreCase(name));
			}
			Element2 release()
			{
				Element2 element = getElement();
				if (null == element) {
					tagName = null;
				}
				else if (!"a".equals(element.getTagName()) || !FontNames.hasText(element.getAttributes().getProperty("href"))) {
					if (!ownsName && DTDDecl.IMPLIED == attrDef.decl) {
						element.getAttributes().remove2(attrDef.name);
						element = null;
						attrWritten = false;
					}
				}
				return element;
			}
			String getName()
			{
				return (null != name && 0 < name.length()) ? name : null;
			}
			PendingEntry rename(final String newName)
			{
				final Element2 element = getElement();
				if (null == element) {
					tagName = null;
				}
				else if (null != newName && 0 < newName.length()) {
					final AttributeSet2 attributes = element.getAttributes();
					if (ownsName) {
						attributes.setProperty("name", newName);
					}
					if (attrWritten) {
						attributes.setProperty(attrDef.name, newName);
					}
					name = newName;
				}
				else {
					release();
				}
				return this;
			}
			PendingEntry reload(final TreeNode2 root)
			{
				PendingEntry pendingEntry = null;
				Element2 element;
				if (null != tagName && null != (element = getElement()) && element.getTagName().equals(tagName) && null != attrDef) {
					if (null == root || element.isDescendantOf(root)) {
						pendingEntry = this;
						final AttributeSet2 attributes = element.getAttributes();
						// The id attribute wins. The "name" of an owning "a" is used only when the
						// id is empty, and is otherwise rewritten to match the id.
						name = attributes.getProperty(attrDef.name);
						attrWritten = (null != name && 0 < name.length());
						if (ownsName) {
							final String property = attributes.getProperty("name");
							ownsName = (null != property);
							if (!attrWritten) {
								name = property;
							}
							else if (ownsName && property != name && !property.equals(name)) {
								attributes.setProperty("name", name);
							}
						}
					}
				}
				else {
					tagName = null;
				}
				return pendingEntry;
			}
			static PendingEntry resolve(Element2 element, PendingEntry pendingEntry, final HeaderIndex index, final boolean force)
			{
				final TreeNode2 root = index.currentRoot();
				if (null == root) {
					return null;
				}
				String tagName = null;
				String idValue = null;
				DTDAttribute attrDef = null;
				if (null == element) {
					if (null == pendingEntry || null == (element = pendingEntry.getElement())) {
						return null;
					}
					tagName = pendingEntry.tagName;
					attrDef = pendingEntry.attrDef;
				}
				String linkName = null;
				AttributeSet2 attributes = null;
				if (!force && !element.isDescendantOf(root)) {
					pendingEntry = null;
				}
				else if (null == tagName && (null == (tagName = element.getTagName()) || null == (attrDef = index.findIdAttribute(tagName))) || !force && (null == (attributes = element.getAttributes()) || (null == attrDef && null == (attrDef = index.findIdAttribute(tagName))) || 0 >= attributes.size() || (null == (idValue = attributes.getProperty(attrDef.name)) && null == (linkName = nameOf(element)) && DTDDecl.IMPLIED == attrDef.decl))) {
					pendingEntry = null;
				}
				else if (null != pendingEntry || null == index.findEntry(element)) {
					PendingEntry target = null;
					boolean attrWritten = false;
					boolean ownsName = force;
					if (!force) {
						attrWritten = (null != idValue && 0 < idValue.length());
						ownsName = (null != linkName || null != (linkName = nameOf(element)));
						if (!attrWritten) {
							idValue = linkName;
						}
						else if (ownsName && linkName != idValue && !linkName.equals(idValue)) {
							final String previous = idValue;
							attributes.setProperty("name", idValue);
						}
						if (null == pendingEntry && null != index && null != idValue) {
							target = (PendingEntry)index.entriesByName.get(idValue.toLowerCase());
						}
					}
					// The element is already registered under this name, so no new entry is made.
					if (null != target && element == target.getElement()) {
						pendingEntry = null;
					}
					else if (null == pendingEntry) {
						target = pendingEntry = new PendingEntry();
					}
					else {
						target = pendingEntry;
					}
					target.attrDef = attrDef;
					target.name = idValue;
					target.tagName = tagName;
					target.attrWritten = attrWritten;
					target.ownsName = ownsName;
					// Keeps the existing weak reference while it still points to this element.
					if (null == target.elementRef || target.getElement() != element) {
						target.elementRef = new WeakReference(element);
					}
				}
				return pendingEntry;
			}

            @Override
            public boolean equals(
                Object other)
            {
                if (other instanceof String) {
                    return nameMatches((String)other);
                }
                else if (other instanceof TreeNode2) {
                    return refersTo(other);
                }
                return super.equals(other);
            }

			static String nameOf(final Element2 element)
			{
			    String property = null;
				if ("a".equals(element.getTagName())) {
					property = element.getAttributes().getProperty("name");
				}
				return property;
			}
		}
		@SuppressWarnings("unused")
		private class Counter {
			static final int STEP = 1;
			final String prefix;
			int count;
			Counter(final String namePrefix)
			{
				prefix = namePrefix;
				count = 0;
			}
			int next()
			{
				// Post-increment: returns the count after adding one. A negative start restarts at
				// 1, and so does a count that wrapped past Integer.MAX_VALUE on the previous call.
				if (0 > count++) {
					count = 1;
				}
				return count;
			}
		}
	}
}
