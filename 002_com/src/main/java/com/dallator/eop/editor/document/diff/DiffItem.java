/*
 * Represents one difference found between two versions of a document and lets it be accepted,
 * rejected or cleaned up. The static factory picks a subclass from the target's type and the
 * requested type code. MarkupDiff and TextDiff read a marker word ("insert", "delete" or
 * "unchanged") at the start of the target's raw text. ElementPairDiff and AttributeDiff read
 * "rodiff:" attributes on nodes, and CaptionDiff reads caption text and caption attributes. Every
 * subclass derives its kind from that stored state when asked, changes the state in apply or
 * revert, and uses cleanup to strip marker words left on unchanged content.
 */
package com.dallator.eop.editor.document.diff;

import com.dallator.eop.editor.license.AttributeFormatter;
import com.dallator.eop.editor.license.StyleParser2;
import com.dallator.eop.editor.document.AttributeUtil;
import com.dallator.eop.editor.document.AttributeValues;
import com.dallator.eop.editor.document.ChangeTracker;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.EditorContext;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.css.Style;
import com.dallator.eop.editor.document.node.DocumentNode;
import com.dallator.eop.editor.document.node.ElementNode;
import com.dallator.eop.editor.util.LangBase;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DiffItem {
  Object target;
  /**
   * Stays -1 until a subclass constructor stores the value passed to the factory; AttributeDiff
   * always stores TYPE_ATTRIBUTE.
   */
  int subKind = -1;
  /**
   * Holds whatever getKind last computed; subclasses overwrite it, so it is a cache and not an
   * input. It starts at 0 (KIND_UNCHANGED) unless a constructor sets it.
   */
  int kind;
  Comparable key;

  public static final int KIND_UNCHANGED = 0;
  public static final int KIND_INSERT = 1;
  public static final int KIND_DELETE = 2;
  public static final int KIND_EXCHANGE = 3;

  public static final int KIND_MOVE = 4;

  /**
   * These are passed as the kind argument of create, which tests only TYPE_TEXT, TYPE_NODE and
   * TYPE_ATTRIBUTE by name and sends every other value to MarkupDiff.
   */
  public static final int TYPE_ELEMENT = 0;
  public static final int TYPE_COMMENT = 1;
  public static final int TYPE_CDATA = 2;
  public static final int TYPE_PI = 3;
  public static final int TYPE_TEXT = 4;
  public static final int TYPE_NODE = 5;
  public static final int TYPE_ATTRIBUTE = 6;

  public static final int SIDE_NONE = 0;
  public static final int SIDE_NEW = 1;
  public static final int SIDE_OLD = 2;
  public static final int SIDE_BOTH = 3;
  public static final int SIDE_UNSET = -1;

  public abstract String[] getValues();
  public abstract String getDescription();
  public abstract int getKind();

  public Comparable getKey() {
    return key;
  }

  public Object getTarget() {
    return target;
  }

  public int getSubKind() {
    return subKind;
  }

  public void setSubKind(int subKind) {
    this.subKind = subKind;
  }

  public abstract String toString();

  public abstract boolean isApplicable();
  public abstract void apply(TextDocument document);
  public abstract void revert(TextDocument document);
  public abstract void cleanup();

  /**
   * Returns null for a target that is none of the three handled types, so callers must check. A
   * TextNode target always yields a TextDiff whatever kind says, because that test comes first.
   */
  public static DiffItem create(Comparable key, Object target, int kind, int subKind, LangBase strings) {
    if (target instanceof TextNode) {
      return new TextDiff(key, (TextNode) target);
    }
    else if (target instanceof DocumentNode) {
      if(kind == DiffItem.TYPE_TEXT || kind == DiffItem.TYPE_NODE)
        return new ElementPairDiff(key, (DocumentNode) target, kind, subKind, strings);
      else if(kind == DiffItem.TYPE_ATTRIBUTE)
        return new AttributeDiff(key, (DocumentNode) target, strings);
      else {
        // The arguments shift here: the factory's kind becomes MarkupDiff's subKind (which picks
        // the prefix) and the factory's subKind becomes its mode (which picks the accessor).
        return new MarkupDiff(key, (DocumentNode) target, kind, subKind, strings);
      }
    }
    else if (target instanceof EditorContext) {
      // An EditorContext with subKind 3 gives a MarkupDiff whose mode is 3, so it reads and writes
      // its raw string through the EditorContext instead of a DocumentNode.
      if (3 == subKind)
        return new MarkupDiff(key, (EditorContext) target, kind, subKind, strings);
      return new CaptionDiff(key, (EditorContext) target, kind, subKind, strings);
    }
    return null;
  }


  /**
   * Handles a raw markup string whose text right after its prefix starts with a marker word and a
   * space, for example "<!--insert abc-->".
   */
  static class MarkupDiff extends DiffItem {
    LangBase strings;

    /**
     * Stays -2 for a subKind other than 0, 1 or 2. String.startsWith then returns false for the
     * negative offset, so no marker word is ever recognised.
     */
    int prefixLength = -2;
    boolean applicable = true;

    int mode;

    MarkupDiff(Comparable key, EditorContext node, int subKind, int mode, LangBase strings) {
      this.target = node;
      init(key, subKind, mode, strings);
    }

    MarkupDiff(Comparable key, DocumentNode node, int subKind, int mode, LangBase strings) {
      this.target = node;
      init(key, subKind, mode, strings);
    }

    private void init(Comparable key, int subKind, int mode, LangBase strings) {
      this.key = key;
      this.strings = strings;
      this.subKind = subKind;
      // Example lengths: subKind 0 gives 4 for "<!--", subKind 2 gives 9 for "<![CDATA[", and
      // subKind 1 gives 2 for "<?".
      if (subKind == 0) {
        prefixLength = "<!--".length();
      }
      else if (subKind == 2) {
        prefixLength = "<![CDATA[".length();
      }
      else if (subKind == 1) {
        prefixLength = "<?".length();
      }
      this.mode = mode;
    }

    public String[] getValues() {
      StringBuffer sb = new StringBuffer(getRaw());
      // Removes the marker word together with the space after it. For "<!--insert abc-->"
      // prefixLength is 4 and the first space is at 10, so delete(4, 11) leaves "<!--abc-->".
      sb.delete(prefixLength, sb.indexOf(" ") + 1);
      String values[] = new String[1];
      values[0] = sb.toString();
      return values;
    }

    public String getDescription() {
      String raw = getRaw();
      StringBuffer sb = new StringBuffer();
      // The label joins the localised marker word with the localised markup type. A raw string
      // without a marker gives just the type name.
      if (raw.startsWith("insert", prefixLength))
        sb.append(strings.getString("DT_INS")).append(" ");
      else if (raw.startsWith("delete", prefixLength))
        sb.append(strings.getString("DT_DEL")).append(" ");
      else if (raw.startsWith("unchanged", prefixLength))
        sb.append(strings.getString("DT_UNCHANGED")).append(" ");

      if (subKind == 0)
        sb.append(strings.getString("DT_COMMENT"));
      else if (subKind == 2)
        sb.append(strings.getString("DT_CDATA"));
      else if (subKind == 1)
        sb.append(strings.getString("DT_PI"));
      return sb.toString();
    }

    /**
     * The raw string is read again on every call. If it is null or carries no known marker, the
     * previously cached kind is returned, which starts as KIND_UNCHANGED.
     */
    public int getKind() {
      String raw = getRaw();
      if (raw != null) {
        if (raw.startsWith("insert", prefixLength))
          kind = DiffItem.KIND_INSERT;
        else if (raw.startsWith("delete", prefixLength))
          kind = DiffItem.KIND_DELETE;
        else if (raw.startsWith("unchanged", prefixLength))
          kind = DiffItem.KIND_UNCHANGED;
      }
      return kind;
    }

    public String toString() {
      return getDescription();
    }

    String getRaw() {
      String raw = null;
      // Mode 0, 1 or 2 casts the target to DocumentNode and mode 3 to EditorContext; any other
      // mode gives null.
      if (mode == 1)
        raw = ((DocumentNode) target).d(key);
      else if (mode == 0)
        raw = ((DocumentNode) target).c(key);
      else if (mode == 2)
        raw = ((DocumentNode) target).e(key);
      else if (mode == 3) {
        raw = ((EditorContext) target).c(key);
      }
      return raw;
    }


    private void setRaw(String raw) {
      // Reading and writing use different accessors for the same mode: mode 1 reads via d and
      // writes via c, mode 0 reads via c and writes via d, and mode 2 reads via e and writes via
      // b.
      if (mode == 1)
        ((DocumentNode) target).c(key, raw);
      else if (mode == 0)
        ((DocumentNode) target).d(key, raw);
      else if (mode == 2)
        ((DocumentNode) target).b(key, raw);
      else if (mode == 3) {
        ((EditorContext) target).b(key, raw);
      }
    }

    public void apply(TextDocument doc) {
      // An action with code 3 is queued on the change tracker before the raw string is altered;
      // revert queues code 4 at the same point.
      if (null != doc)
        doc.w().he().q().b(
                EditActions.b(19, 3,
                        doc.w(),-1,mode, this));

      if (getKind() == KIND_INSERT) {
        StringBuffer sb = new StringBuffer(getRaw());
        // Overwrites the insert marker span that follows the prefix with "unchanged". This keeps
        // the content and leaves the marker form that cleanup later strips.
        sb.replace(prefixLength, AttributeReader.INSERT_MARKER_LENGTH + prefixLength, "unchanged");
        setRaw(sb.toString());
      }
      else if (getKind() == KIND_DELETE) {
        // An accepted deletion clears the raw string. The item then becomes permanently
        // inapplicable, since isApplicable never sets the flag back to true.
        setRaw((String) null);
        applicable = false;
      }
    }

    public void revert(TextDocument doc) {
      if (null != doc)
        doc.w().he().q().b(
                EditActions.b(19, 4,
                        doc.w(),-1,mode, this));

      // Mirrors apply: rejecting a deletion keeps the content under an unchanged marker, and
      // rejecting an insertion clears it.
      if (getKind() == KIND_DELETE) {
        StringBuffer sb = new StringBuffer(getRaw());
        sb.replace(prefixLength, AttributeReader.DELETE_MARKER_LENGTH + prefixLength, "unchanged");
        setRaw(sb.toString());
      }
      else if (getKind() == KIND_INSERT) {
        setRaw((String) null);
        applicable = false;
      }
    }

    public boolean isApplicable() {
      // Once the flag is false it stays false. While true, it is recomputed on each call from
      // whether the node's c() is non-null or its qb() is "html".
      if (applicable) {
        DocumentNode parent;
        if (mode != 3)
          parent = (DocumentNode) target;
        else if (null == (parent = ((EditorContext) target).j()))
          return applicable = false;
        applicable = null != parent.c() || "html".equals(parent.qb());
      }
      return applicable;
    }

    public void cleanup() {
      // Only unchanged items are rewritten, using the same marker-and-space deletion as getValues.
      // Insert and delete markers are left for apply or revert to settle.
      if (isApplicable()) {
        if (getKind() == KIND_UNCHANGED)
        {
          StringBuffer sb = new StringBuffer(getRaw());
          sb.delete(prefixLength, sb.indexOf(" ") + 1);
          setRaw(sb.toString());
        }
      }
    }
  }

  /**
   * Every query and update goes straight to the wrapped TextNode: tc gives the kind, vc the single
   * value and sc the description.
   */
  static class TextDiff extends DiffItem {
    TextDiff(Comparable key, TextNode node) {
      this.target = node;
      this.key = key;
    }

    public String[] getValues() {
      String values[] = new String[1];
      values[0] = ((TextNode) target).vc();
      return values;
    }

    public String getDescription() {
      return ((TextNode) target).sc();
    }

    public int getKind() {
      return ((TextNode) target).tc();
    }

    public String toString() {
      return getDescription();
    }

    public void apply(TextDocument doc) {
      // A negative index from the document means the node is no longer there, and then nothing is
      // changed.
      int index = doc.b((TextNode) target);
      if (0 <= index) {
        if (getKind() == KIND_INSERT) {
          StringBuffer sb = new StringBuffer();
          // Builds the replacement comment by swapping the leading word. A pc() value of "insert
          // 12" becomes "unchanged 12", which is then set on the node at that index under the
          // "comment" key.
          sb.append("unchanged").append(
                  ((TextNode) target).pc().substring("insert".length()));
          Hashtable attrs = new Hashtable();
          attrs.put("comment", sb.toString());
          doc.w().ed().d(index, attrs);
        }
        else if (getKind() == KIND_DELETE) {
          // An accepted deletion passes the index, a count of 1 and the node's c() to the
          // document's bb() helper.
          doc.bb().b(index, 1,(DocumentNode) ((TextNode) target).c());
        }
      }
    }

    public void revert(TextDocument doc) {
      // Mirror of apply: rejecting a deletion swaps "delete" for "unchanged", and rejecting an
      // insertion goes through the same bb() call as an accepted deletion.
      int index = doc.b((TextNode) target);
      if (0 <= index) {
        if (getKind() == KIND_DELETE) {
          StringBuffer sb = new StringBuffer();
          sb.append("unchanged").append(
                  ((TextNode) target).pc().substring(
                          "delete".length()));
          Hashtable attrs = new Hashtable();
          attrs.put("comment", sb.toString());
          doc.w().ed().d(index, attrs);
        }
        else if (getKind() == KIND_INSERT) {
          doc.bb().b(index, 1, (DocumentNode) ((TextNode) target).c());
        }
      }
    }

    public boolean isApplicable() {
      return !(((TextNode) target).f());
    }

    public void cleanup() {
      if (isApplicable()) {
        // Keeps what follows the first space, so "unchanged 12" becomes "12". With no space,
        // indexOf gives -1 and substring(0) leaves the value as it was.
        if (getKind() == KIND_UNCHANGED) {
          String n = ((TextNode) target).pc();
          ((TextNode) target).n(((TextNode) target).pc().substring(n.indexOf(' ') + 1));
        }
      }
    }
  }

    /**
     * Compares two captions of an EditorContext, each paired with its caption attributes.
     * Everything is worked out lazily on the first getDescription call and cached in text. apply
     * and revert read fields that only getDescription fills, so getDescription, getKind or
     * getValues must run first.
     */
    static class CaptionDiff extends DiffItem {
      private LangBase strings;
      String text;
      String[] values;

      /**
       * Pairing follows the code, not the names: oldCaption comes from b(true) and goes with
       * newAttributes from d(false), and newCaption comes from c() and goes with oldAttributes
       * from d(true).
       */
      String oldCaption;
      String newCaption;
      Map newAttributes;
      Map oldAttributes;

      CaptionDiff(Comparable key, EditorContext node, int subKind, int mode, LangBase strings) {
        this.key = key;
        this.strings = strings;
        this.subKind = subKind;
        target = node;
      }

      public boolean isApplicable() {
        ElementNode node;
        // A cleared target, a missing element from j(), or an element whose c() is null all make
        // the item inapplicable, and the target is dropped for good.
        if (null != target && null != (node = ((EditorContext)target).j()) && null != node.c())
          return true;
        target = null;
        return false;
      }

      public void apply(TextDocument document) {
        // Sets the b(true) caption with its d(false) attributes. Clearing target afterwards makes
        // isApplicable false, so the item cannot be applied twice.
        document.w().ed().b((EditorContext) target, buildAttributes(oldCaption, newAttributes));
        target = null;
      }

      public void revert(TextDocument document) {
        document.w().ed().b((EditorContext) target, buildAttributes(newCaption, oldAttributes));
        target = null;
      }

      public void cleanup() {
      }

      public String toString() {
        return getDescription();
      }

      public int getKind() {
        // getKind and getValues call getDescription only to make sure the lazy fields are filled.
        getDescription();
        return kind;
      }

      public String[] getValues() {
        getDescription();
        return values;
      }

      public String getDescription() {
        if (null == text && null != target) {
          StringBuffer sb = new StringBuffer();
          EditorContext node = (EditorContext)target;
          // oldAttributes is read only when c() returns a caption. A null caption therefore rules
          // out both the exchange and the delete cases.
          if (null != (newCaption = node.c()))
            oldAttributes = node.d(true);
          if (null != (oldCaption = node.b(true)) && null!= (newAttributes = node.d(false))) {
            // With a b(true) caption and d(false) attributes but no d(true) attributes, the item
            // counts as an insertion only if "rodiff:insert" is present. Otherwise it is not a
            // difference at all.
            if (null == oldAttributes) {
              if (null == newAttributes || null == newAttributes.get("rodiff:insert")) {
                target = null;
                return null;
              }
              kind = KIND_INSERT;
              values = new String[1];
              // The filtered map replaces the stored one, so apply later sets attributes without
              // any "rodiff:" keys. It may become null if every key was a marker.
              values[0] = buildCaption(oldCaption, newAttributes = filterAttributes(newAttributes));
              sb.append(strings.getString("DT_INS"));
            }
            else {
              kind = KIND_EXCHANGE;
              values = new String[2];
              values[1] = buildCaption(oldCaption, newAttributes = filterAttributes(newAttributes));
              values[0] = buildCaption(newCaption, oldAttributes = filterAttributes(oldAttributes));
              sb.append(strings.getString("DT_EXCHANGED"));
            }
          }
          else if (null != oldAttributes && null != oldAttributes.get("rodiff:delete")) {
            kind = KIND_DELETE;
            values = new String[1];
            values[0] = buildCaption(newCaption, oldAttributes = filterAttributes(oldAttributes));
            sb.append(strings.getString("DT_DEL"));
          }
          else {
            target = null;
            return null;
          }
          sb.append(" ").append(strings.getString("DT_CAPTION"));
          text = sb.toString();
        }
        return text;
      }

      /**
       * Null and empty inputs are skipped because Hashtable rejects null values. The attribute map
       * itself, not a string, is stored under "captionalign".
       */
      private static Hashtable buildAttributes(String caption, Map attributes) {
        Hashtable result = new Hashtable();
        if (null != caption)
          result.put("caption", caption);
        if (null != attributes && !attributes.isEmpty())
          result.put("captionalign", attributes);
        return result;
      }

      /**
       * For caption "Sales" this produces "<caption", then whatever AttributeFormatter appends for
       * the map, then ">Sales</caption>". A null map adds no attributes.
       */
      private static String buildCaption(String caption, Map attributes) {
        StringBuffer sb = new StringBuffer();
        sb.append("<caption");
        if (null != attributes)
          AttributeFormatter.b(attributes, sb, true, null);
        sb.append(">").append(caption).append("</caption>");
        return sb.toString();
      }

      /**
       * Returns null rather than an empty map when no key survives, including for an empty input.
       * For {rodiff:insert=1, align=top} it returns {align=top}, in the source's iteration order.
       * Keys must be Strings or the cast fails.
       */
      public static Map filterAttributes(Map attributes) {
        Map result = null;
        for (Iterator iterator = attributes.entrySet().iterator();iterator.hasNext();) {
          Map.Entry entry = (Map.Entry)iterator.next();
          String key = (String)entry.getKey();
          if (!key.startsWith("rodiff:")) {
            if (null == result)
              result = new LinkedHashMap(attributes.size());
            result.put(key, entry.getValue());
          }
        }
        return result;
      }
    }

  /**
   * Pairs a node marked "rodiff:delete" with a node marked "rodiff:insert". The constructor fills
   * one side and recordNode the other, and having both sides makes the item an exchange.
   */
  public static class ElementPairDiff extends DiffItem {
    Comparable oldKey;
    Comparable newKey;
    LangBase strings;

    int cachedKind = -2;
    boolean applicable = true;

    int mode;

    DocumentNode oldNode;
    DocumentNode newNode;

    static final int STATE_INSERTED = 1;
    static final int STATE_DELETED = 2;

    /**
     * A node with neither marker fills no side. getKind then keeps returning the -1 set below.
     */
    ElementPairDiff(Comparable key, DocumentNode node, int subKind,
                    int mode, LangBase strings) {
      this.key = key;
      this.target = node;
      AttributeValues attrs = node.v();
      if (attrs.d("rodiff:delete")) {
        oldNode = node;
        oldKey = key;
      }
      else if (attrs.d("rodiff:insert")) {
        newNode = node;
        newKey = key;
      }

      this.strings = strings;
      this.subKind = subKind;
      this.mode = mode;
      // Starting at -1 instead of the default 0 is needed because getKind treats KIND_UNCHANGED as
      // final and would never look at the nodes.
      kind = -1;
    }

    /**
     * The side taken from this call gets a Long key built from its "rodiff:index" value, not the
     * constructor's key. A second node with the same marker replaces the first.
     */
    public void recordNode(DocumentNode node) {
      AttributeValues attrs = node.v();
      if (attrs.d("rodiff:delete")) {
        oldNode = node;
        oldKey = new Long(attrs.b("rodiff:index"));
      }
      else if (attrs.d("rodiff:insert")) {
        newNode = node;
        newKey = new Long(attrs.b("rodiff:index"));
      }
    }


    public String[] getValues() {
      StringBuffer sb1;
      try {
        // A missing side makes getText return null, so trim throws and the catch turns that side
        // into an empty buffer.
        sb1 = new StringBuffer(getText(1).trim());
      }
      catch (Exception ex) {
        sb1 = new StringBuffer();
      }
      StringBuffer sb2;
      try {
        sb2 = new StringBuffer(getText(2).trim());
      }
      catch (Exception ex) {
        sb2 = new StringBuffer();
      }
      int currentKind = getKind();
      if (sb1.indexOf("<!--unchanged") == 0 ||
              sb1.indexOf("<!--delete") == 0 ||
              sb1.indexOf("<!--insert") == 0) {
        // Unlike MarkupDiff this keeps the space: "<!--insert body{}-->" becomes "<!-- body{}-->".
        sb1.delete("<!--".length(), sb1.indexOf(" "));
      }
      if (sb2.indexOf("<!--unchanged") == 0 ||
              sb2.indexOf("<!--delete") == 0 ||
              sb2.indexOf("<!--insert") == 0) {
        sb2.delete("<!--".length(), sb2.indexOf(" "));
      }

      String values[] = null;
      // The order is [old, new] for an exchange, only the new text for an insert, and only the old
      // text for a delete. An unchanged or -1 kind gives null.
      if (currentKind == KIND_EXCHANGE) {
        values = new String[2];
        values[0] = sb1.toString();
        values[1] = sb2.toString();
      }
      else if (currentKind == KIND_INSERT) {
        values = new String[1];
        values[0] = sb2.toString();
      }
      else if (currentKind == KIND_DELETE) {
        values = new String[1];
        values[0] = sb1.toString();
      }
      return values;
    }

    /**
     * Applies the same trim and marker removal to any string; a null input gives null.
     */
    public static String stripMarker(String markedStr) {
      if(markedStr == null) return null;
      StringBuffer sb1 = new StringBuffer(markedStr.trim());
      if (sb1.indexOf("<!--unchanged") == 0 ||
              sb1.indexOf("<!--delete") == 0 ||
              sb1.indexOf("<!--insert") == 0) {
        sb1.delete("<!--".length(), sb1.indexOf(" "));
      }
      return sb1.toString();
    }

    public String getDescription() {
      int currentKind = getKind();
      StringBuffer sb = new StringBuffer();
      if (currentKind == KIND_INSERT)
        sb.append(strings.getString("DT_INS")).append(" ");
      else if (currentKind == KIND_DELETE)
        sb.append(strings.getString("DT_DEL")).append(" ");
      else if (currentKind == KIND_UNCHANGED)
        sb.append(strings.getString("DT_UNCHANGED")).append(" ");
      else if (currentKind == KIND_EXCHANGE)
        sb.append(strings.getString("DT_EXCHANGE")).append(" ");

      // Only "style" and "title" nodes add a type word to the label.
      if (((DocumentNode) target).qb().equals("style"))
        sb.append(strings.getString("DT_STYLE"));
      else if (((DocumentNode) target).qb().equals("title"))
        sb.append(strings.getString("DT_TITLE"));
      return sb.toString();
    }

    public int getKind() {
      // KIND_UNCHANGED, which apply and revert set at the end, is never replaced. Before that the
      // kind follows which sides are filled, and if neither is, the cached value stays.
      if (kind == KIND_UNCHANGED)
        kind = KIND_UNCHANGED;
      else if (null != oldNode && null != newNode)
        kind = KIND_EXCHANGE;
      else if (null != oldNode && null == newNode)
        kind = KIND_DELETE;
      else if (null == oldNode && null != newNode)
        kind = KIND_INSERT;
      return kind;
    }

    public String toString() {
      return getDescription();
    }

    // side 2 selects the inserted node, any other side the deleted one
    String getText(int side) {
      DocumentNode node;
      Comparable key;
      if (side == 2) {
        node = newNode;
        key = newKey;
      }
      else {
        node = oldNode;
        key = oldKey;
      }

      // Returns null for a side that was never filled, which getValues and cleanup rely on.
      if(node == null) return null;

      String value = null;
      if (mode == 1)
        value = node.d(key);
      else if (mode == 0)
        value = node.c(key);
      else if (mode == 2)
        value = node.e(key);
      return value;
    }

    /**
     * Has no null check on the node. cleanup calls it only for a side whose getText succeeded,
     * which implies that side's node exists.
     */
    void setText(String text, int side) {
      DocumentNode node;
      Comparable key;
      if (side == 2) {
        node = newNode;
        key = newKey;
      }
      else {
        node = oldNode;
        key = oldKey;
      }
      if (mode == 1)
        node.c(key, text);
      else if (mode == 0)
        node.d(key, text);
      else if (mode == 2)
        node.b(key, text);
    }


    public void apply(TextDocument doc) {
      // Accepting an insertion queues action code 1 and then removes the three "rodiff:"
      // attributes, leaving the new node as ordinary content.
      if (getKind() == KIND_INSERT) {
        doc.w().he().q().b(
                EditActions.b(19, 1,
                        doc.w(),-1,-1, this));
        newNode.v().e("rodiff:index");
        newNode.v().e("rodiff:insert");
        newNode.v().e("rodiff:group");
      }
      else if (getKind() == KIND_DELETE) {
        // Accepting a deletion queues action code 2 before the old node is passed to b on its own
        // c(), and the item stops being applicable.
        doc.w().he().q().b(
                EditActions.b(19, 2,
                        doc.w(),-1,-1, this));
        oldNode.c().b(oldNode, true);
        applicable = false;
      }
      else if (getKind() == KIND_EXCHANGE) {
        // The tracker's c(true) and c(false) bracket both halves of the exchange. target is
        // switched before each queued action so that each is built while pointing at the node it
        // concerns, and it is left on oldNode afterwards.
        ChangeTracker tracker = doc.w().he();
        tracker.c(true);
        target = newNode;
        doc.w().he().q().b(
                EditActions.b(19, 1,
                        doc.w(),-1,-1, this));
        newNode.v().e("rodiff:index");
        newNode.v().e("rodiff:insert");
        newNode.v().e("rodiff:group");
        target = oldNode;
        doc.w().he().q().b(
                EditActions.b(19, 2,
                        doc.w(),-1,-1, this));
        oldNode.c().b(oldNode, true);
        tracker.c(false);
      }
      kind = KIND_UNCHANGED;
    }

    public void revert(TextDocument doc) {
      // Rejecting a deletion keeps the old node by removing its markers. For a style node the
      // marker-stripped old text is also handed to ed().e.
      if (getKind() == KIND_DELETE) {
        doc.w().he().q().b(
                EditActions.b(19, 1,
                        doc.w(),-1,-1, this));
        oldNode.v().e("rodiff:index");
        oldNode.v().e("rodiff:delete");
        oldNode.v().e("rodiff:group");
        
        if(oldNode.qb().equalsIgnoreCase("style")) {
          String strippedStyle = stripMarker(getText(1));
          doc.w().ed().e(strippedStyle);
        }

      }
      else if (getKind() == KIND_INSERT) {
        // Rejecting an insertion removes the new node. For a style node its stripped text is
        // parsed into Style objects, each passed to fc().c, followed by the cb, vd().h(true) and
        // ad().f calls.
        doc.w().he().q().b(
                EditActions.b(19, 2,
                        doc.w(),-1,-1, this));
        newNode.c().b(newNode, true);

        if(newNode.qb().equalsIgnoreCase("style")) {
          StyleParser2 p = new StyleParser2();
          String strippedStyle = stripMarker(getText(2));
          List styles = p.d(strippedStyle);
          for (Iterator i = styles.iterator(); i.hasNext();)
            doc.w().fc().c((Style) i.next());
          doc.cb();
          doc.w().vd().h(true);
          doc.w().ad().f();

        }

        applicable = false;
      }
      else if (getKind() == KIND_EXCHANGE) {
        ChangeTracker tracker = doc.w().he();
        tracker.c(true);
        target = oldNode;
        doc.w().he().q().b(
                EditActions.b(19, 1,
                        doc.w(),-1,-1, this));
        oldNode.v().e("rodiff:index");
        oldNode.v().e("rodiff:delete");
        oldNode.v().e("rodiff:group");

        // Both style branches of an exchange are chosen by the new node's name, and the old node's
        // text is read with side 1.
        if(newNode.qb().equalsIgnoreCase("style")) {
          String strippedStyle = stripMarker(getText(1));
          doc.w().ed().e(strippedStyle);
        }

        target = newNode;
        doc.w().he().q().b(
                EditActions.b(19, 2,
                        doc.w(),-1,-1, this));
        newNode.c().b(newNode, true);

        if(newNode.qb().equalsIgnoreCase("style")) {
          StyleParser2 p = new StyleParser2();
          String strippedStyle = stripMarker(getText(2));
          List styles = p.d(strippedStyle);
          for (Iterator i = styles.iterator(); i.hasNext();)
            doc.w().fc().c((Style) i.next());
          doc.cb();
          doc.w().vd().h(true);
          doc.w().ad().f();
        }


        tracker.c(false);
      }
      kind = KIND_UNCHANGED;
    }

    public boolean isApplicable() {
      // Only an accepted deletion or a rejected insertion clears this flag; an exchange leaves it
      // set.
      return applicable;
    }

    public void cleanup() {
        StringBuffer sb1 = null;
        StringBuffer sb2 = null;
        try {
          // new StringBuffer(null) throws, so a missing side leaves its buffer null and is skipped
          // below.
          sb1 = new StringBuffer(getText(1));
        } catch (Exception ex1) {
        }
        try {
          sb2 = new StringBuffer(getText(2));
        } catch (Exception ex2) {
        }

        if (sb1 != null && (sb1.indexOf("<!--unchanged") == 0 ||
                sb1.indexOf("<!--delete") == 0 ||
                sb1.indexOf("<!--insert") == 0)) {
          // The marker word is removed but the space is kept, as in getValues, and the result is
          // written back through the mode's setter.
          sb1.delete("<!--".length(), sb1.indexOf(" "));
          setText(sb1.toString(), 1);
        }
        if (sb2 != null && (sb2.indexOf("<!--unchanged") == 0 ||
                sb2.indexOf("<!--delete") == 0 ||
                sb2.indexOf("<!--insert") == 0)) {
          sb2.delete("<!--".length(), sb2.indexOf(" "));
          setText(sb2.toString(), 2);
        }
    }
  }

  /**
   * The changed attribute set is kept on the node itself as serialized strings under
   * "rodiff:new-attributes" and "rodiff:old-attributes".
   */
  static class AttributeDiff extends DiffItem {
    LangBase strings;
    int cachedKind = -2;
    boolean applicable = true;

    int spare;
    AttributeValues attributes;

    AttributeDiff(Comparable key, DocumentNode node, LangBase strings) {
      this.target = node;
      // The attribute object is captured once at construction, and every later kind check reads
      // from it.
      this.attributes = ((DocumentNode)this.target).v();
      this.key = key;
      this.strings = strings;
      this.subKind = DiffItem.TYPE_ATTRIBUTE;
    }

    public String[] getValues() {
      String[] values = null;
      String newStr = null;
      String oldStr = null;

      int currentKind = getKind();
      // One HashMap is reused and cleared between the new and old strings so the two values do not
      // mix. HashMap does not keep insertion order, so attributes may be formatted in any order.
      Map attributes = new HashMap();

      if (currentKind == DiffItem.KIND_EXCHANGE) {
        AttributeReader.b(this.attributes.b("rodiff:new-attributes"), attributes, true);
        newStr = AttributeFormatter.b(attributes, null, true, null).toString();
        attributes.clear();
        AttributeReader.b(this.attributes.b("rodiff:old-attributes"), attributes, true);
        oldStr = AttributeFormatter.b(attributes, null, true, null).toString();

        values = new String[2];
        values[0] = oldStr.trim();
        values[1] = newStr.trim();
      }
      else if (currentKind == DiffItem.KIND_INSERT) {
        AttributeReader.b(this.attributes.b("rodiff:new-attributes"), attributes, true);
        newStr = AttributeFormatter.b(attributes, null, true, null).toString();

        values = new String[1];
        values[0] = newStr.trim();
      }
      else if (currentKind == DiffItem.KIND_DELETE) {
        AttributeReader.b(this.attributes.b("rodiff:old-attributes"), attributes, true);
        oldStr = AttributeFormatter.b(attributes, null, true, null).toString();

        values = new String[1];
        values[0] = oldStr.trim();
      }

      return values;
    }

    public String getDescription() {
      int currentKind = getKind();
      StringBuffer sb = new StringBuffer();
      if (currentKind == KIND_INSERT)
        sb.append(strings.getString("DT_INS")).append(" ");
      else if (currentKind == KIND_DELETE)
        sb.append(strings.getString("DT_DEL")).append(" ");
      else if (currentKind == KIND_EXCHANGE)
        sb.append(strings.getString("DT_EXCHANGE")).append(" ");

      sb.append(strings.getString("DT_ATTRIBUTE"));
      sb.append(" (").append(((DocumentNode)target).qb()).append(")");
      return sb.toString();
    }

    public int getKind() {
      if(this.attributes != null) {
        // Both strings present means an exchange. Once apply or revert has removed both, no branch
        // matches and the last computed kind is returned, not KIND_UNCHANGED.
        if (this.attributes.d("rodiff:new-attributes") &&
            this.attributes.d("rodiff:old-attributes"))
           kind = KIND_EXCHANGE;
        else if (this.attributes.d("rodiff:new-attributes"))
           kind = KIND_INSERT;
        else if (this.attributes.d("rodiff:old-attributes"))
           kind = KIND_DELETE;
      }
      return kind;
    }

    public String toString() {
      return getDescription();
    }

    /**
     * The marker strings must be read before they are removed. With r false the node keeps its
     * current attributes and only loses the markers. With r true the new set is parsed into yd()
     * with flag false and then the old set with flag true, before the markers go.
     */
    private void revertAttributes(DocumentNode node, boolean r, TextDocument doc) {
      doc.w().he().q().b(
              EditActions.b(19, 5,
                      doc.w(),-1,-1, this));

      AttributeValues attrs = node.v();
      String snew;
      if(r) {
        if(null != (snew = attrs.b("rodiff:new-attributes"))) {
          AttributeReader.b(snew, attrs.yd(), false);
        }
        String sold = null;
        if(null != (sold = attrs.b("rodiff:old-attributes"))) {
          AttributeReader.b(sold, attrs.yd(), true);
        }
      }
      attrs.e("rodiff:new-attributes");
      attrs.e("rodiff:old-attributes");

      // After the markers are removed, AttributeUtil.b runs on the attributes, ed().b is called
      // with the node and a null string, and then ed().y is called.
      AttributeUtil.b(attrs);
      doc.w().ed().b(node, (String)null);
      doc.w().ed().y();
    }

    public void apply(TextDocument doc) {
      revertAttributes((DocumentNode)target, false, doc);
      // The item is inapplicable after a single apply or revert.
      applicable = false;
    }

    public void revert(TextDocument doc) {
      revertAttributes((DocumentNode)target, true, doc);
      applicable = false;
    }

    public boolean isApplicable() {
      // Uses the same rule as MarkupDiff: still applicable only while the node's c() is non-null
      // or its qb() is "html", and never applicable again once false.
      if (applicable) {
        DocumentNode parent = (DocumentNode)this.target;
        applicable = null != parent.c() || "html".equals(parent.qb());
      }
      return applicable;
    }

    public void cleanup() {
    }
  }
}
