/*
 * Models single entries of a marked-up document comparison, each of which can be described,
 * accepted with apply or rejected with revert in a DocumentContext. The static create factory
 * picks one of five concrete entry classes from the target's class, the node type constant and the
 * value mode, and returns null for any other target. Each entry reads its change from diff markers
 * stored on the target, either as rodiff: attributes or as an action word ("insert", "delete",
 * "unchanged") at the front of a stored string. Apply and revert remove or rewrite those markers.
 * ElementDiff, CommentDiff and AttributeDiff also push an undo command built from the entry onto
 * the settings' undo history.
 */
package com.dallator.eop.editor.document.diff;

import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.html.AttributeWriter;
import com.dallator.eop.editor.util.LangBase;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclass constructors fill these base fields. kind keeps its default 0 (ACTION_UNCHANGED) unless
 * a subclass sets or derives it, and several getKind overrides store their answer in it.
 */
public abstract class DiffEntry {
    Object target;
    /**
     * Stays -1 until a constructor or setType stores a type.
     */
    int type = -1;
    Comparable sortKey;
    int kind;

    /**
     * Action kinds reported by getKind. getValues uses them to decide how many strings to return:
     * one for insert or delete, and old then new for an exchange.
     */
    public static final int ACTION_UNCHANGED = 0;
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_EXCHANGE = 3;
    public static final int ACTION_MOVE = 4;

    /**
     * Node type constants passed to create; they select the entry class, and in CommentDiff they
     * also select the type label.
     */
    public static final int NODE_UNKNOWN = 0;
    public static final int NODE_COMMENT = 1;
    public static final int NODE_CDATA = 2;
    public static final int NODE_ATTRIBUTE = 3;
    public static final int NODE_TEXT = 4;
    public static final int NODE_PROCESSING = 5;
    public static final int NODE_ELEMENT = 6;

    /**
     * Value modes choose which HtmlElement accessor holds an entry's marked string: MODE_INSERTED
     * the text, MODE_ALL the comment and MODE_DELETED the CDATA. MODE_EXCHANGED means the target
     * is a TableGrid and its cell text is used.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_INSERTED = 1;
    public static final int MODE_DELETED = 2;
    public static final int MODE_EXCHANGED = 3;
    public static final int MODE_NONE = -1;


    public Comparable getSortKey() {
        return sortKey;
    }

    public Object getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Returns the marked values shown for the change: one string for insert or delete, or old then
     * new for an exchange. Implementations may return null for other kinds.
     */
    public abstract String[] getValues();

    public abstract String getDescription();

    public abstract int getKind();

    public abstract boolean isApplicable();

    /**
     * Accepts the change in the document, while revert rejects it. Callers should check
     * isApplicable first, since several implementations mark themselves inapplicable, reset their
     * kind or drop their target afterwards.
     */
    public abstract void apply(DocumentContext context);

    public abstract void revert(DocumentContext context);

    public abstract String toString();

    /**
     * Strips leftover action markers from values that are already settled; CaptionDiff and
     * AttributeDiff do nothing here.
     */
    public abstract void normalize();


    /**
     * Example traces: an HtmlElement with NODE_COMMENT or NODE_ATTRIBUTE becomes a CommentDiff. A
     * TableGrid with MODE_EXCHANGED becomes a CommentDiff that reads cell text, while any other
     * mode gives a CaptionDiff. A null target or any other class yields null.
     */
    public static DiffEntry create(Comparable sortKey, Object target, int type, int mode, LangBase langBase) {
        if (target instanceof ElementNode) {
            return new TextDiff(sortKey, (ElementNode) target);
        } else if (target instanceof HtmlElement) {
            // NODE_TEXT and NODE_PROCESSING both become an ElementDiff, which pairs an inserted
            // and a deleted element. NODE_ELEMENT means attribute changes on the element itself.
            if (type == NODE_TEXT || type == NODE_PROCESSING) {
                return new ElementDiff(sortKey, (HtmlElement) target, type, mode, langBase);
            } else if (type == NODE_ELEMENT) {
                return new AttributeDiff(sortKey, (HtmlElement) target, langBase);
            } else {
                return new CommentDiff(sortKey, (HtmlElement) target, type, mode, langBase);
            }
        } else if (target instanceof TableGrid) {
            if (MODE_EXCHANGED == mode) {
                return new CommentDiff(sortKey, (TableGrid) target, type, mode, langBase);
            }
            return new CaptionDiff(sortKey, (TableGrid) target, type, mode, langBase);
        }

        return null;
    }


    /**
     * Change recorded on an ElementNode, which itself supplies the value, label and kind. Apply
     * and revert look up the node's position in the context and do nothing when indexOf is
     * negative.
     */
    static class TextDiff extends DiffEntry {
        TextDiff(Comparable sortKey, ElementNode target) {
            this.target = target;
            this.sortKey = sortKey;
        }

        public String[] getValues() {
            String change = ((ElementNode) target).getChangeValue();
            return new String[]{change};
        }

        public String getDescription() {
            return ((ElementNode) target).getChangeLabel();
        }

        public int getKind() {
            return ((ElementNode) target).getChangeKind();
        }

        /** A text change inside read-only content (its element or one above is locked) is not applied. */
        public boolean isApplicable() {
            return !((HtmlElement) ((ElementNode) target).getParent()).isLocked();
        }

        public String toString() {
            return getDescription();
        }

        public void apply(DocumentContext context) {
            int location = context.indexOf((ElementNode) target);
            if (0 <= location) {
                // Accepting an insert keeps the content: the text after the 6-character "insert"
                // word becomes a "comment" attribute at that location, so "insert abc" yields "
                // abc" with its leading space. Accepting a delete passes the node's HtmlElement
                // value to applyNode with NODE_COMMENT.
                if (getKind() == ACTION_INSERT) {
                    String actionText = "" + ((ElementNode) target).getChangeText().substring("insert".length());
                    Hashtable attributes = new Hashtable();
                    attributes.put("comment", actionText);
                    context.setCommentAttributes(location, attributes);
                } else if (getKind() == ACTION_DELETE) {
                    context.applyNode((HtmlElement) ((ElementNode) target).getValue(), location, NODE_COMMENT);
                }
            }
        }

        /**
         * Mirror of apply: rejecting a delete keeps the text after the 6-character "delete" word
         * as the comment attribute, and rejecting an insert goes through applyNode.
         */
        public void revert(DocumentContext context) {
            int location = context.indexOf((ElementNode) target);
            if (0 <= location) {
                if (getKind() == ACTION_DELETE) {
                    String actionText = "" + ((ElementNode) target).getChangeText().substring("delete".length());
                    Hashtable attributes = new Hashtable();
                    attributes.put("comment", actionText);
                    context.setCommentAttributes(location, attributes);
                } else if (getKind() == ACTION_INSERT) {
                    context.applyNode((HtmlElement) ((ElementNode) target).getValue(), location, NODE_COMMENT);
                }
            }
        }

        /**
         * Drops the action word and the space after it, so "unchanged abc" becomes "abc". A text
         * with no space stays whole, because indexOf returns -1 and substring(0) is the full
         * string.
         */
        public void normalize() {
            if (isApplicable() && getKind() == ACTION_UNCHANGED) {
                String text = ((ElementNode) target).getChangeText();
                ((ElementNode) target).setChangeText(((ElementNode) target).getChangeText().substring(text.indexOf(' ') + 1));
            }
        }
    }


    /**
     * Pairs the deleted and the inserted version of one element, such as a style or title element,
     * using its rodiff:delete and rodiff:insert attributes. With only one side the entry is a
     * delete or an insert; with both it is an exchange.
     */
    public static class ElementDiff extends DiffEntry {
        HtmlElement inserted;
        HtmlElement deleted;
        /**
         * Each side has its own sort key, under which getValue and setValue read and write that
         * element's marked string.
         */
        Comparable insertSortKey;
        Comparable deleteSortKey;
        int valueMode;
        LangBase langBase;
        int lastKind = -2;
        /**
         * Cleared after an accepted delete or a rejected insert, once the element has been removed
         * from its parent.
         */
        boolean applicable = true;

        static final int FLAG_ONE = 0x00000001;
        static final int FLAG_TWO = 0x00000002;

        /**
         * The first element fills whichever side its marker attribute names; an element with
         * neither marker leaves both sides null. kind starts at -1 rather than 0 so that getKind
         * derives it instead of treating the entry as already unchanged.
         */
        ElementDiff(Comparable sortKey, HtmlElement target, int type, int mode, LangBase langBase) {
            this.sortKey = sortKey;
            this.target = target;
            AttributeSet resolver = target.getAttributes();
            if (resolver.hasKey("rodiff:delete")) {
                this.deleted = target;
                deleteSortKey = sortKey;
            } else if (resolver.hasKey("rodiff:insert")) {
                inserted = target;
                insertSortKey = sortKey;
            }
            this.langBase = langBase;
            this.type = type;
            this.valueMode = mode;
            this.kind = -1;
        }

        /**
         * Fills the deleted or inserted side, chosen by the element's own marker attribute, with
         * its sort key parsed from rodiff:index as a Long. A missing or non-numeric index throws
         * NumberFormatException, and an element with neither marker is ignored.
         */
        public void setDeleted(HtmlElement target) {
            AttributeSet resolver = target.getAttributes();
            if (resolver.hasKey("rodiff:delete")) {
                this.deleted = target;
                deleteSortKey = new Long(resolver.getProperty("rodiff:index"));
            } else if (resolver.hasKey("rodiff:insert")) {
                inserted = target;
                insertSortKey = new Long(resolver.getProperty("rodiff:index"));
            }
        }


        /**
         * A missing side yields an empty string: getValue returns null, the trim call throws, and
         * the catch turns that into an empty buffer.
         */
        public String[] getValues() {
            StringBuffer oldValue;
            StringBuffer newValue;

            try {
                oldValue = new StringBuffer(getValue(1).trim());
            } catch (Exception x) {
                oldValue = new StringBuffer();
            }
            try {
                newValue = new StringBuffer(getValue(2).trim());
            } catch (Exception x) {
                newValue = new StringBuffer();
            }

            int kind = getKind();
            String[] result = null;

            // Marker removal keeps "<!--" and everything from the first space onward, so
            // "<!--insert body{}-->" becomes "<!-- body{}-->".
            if (oldValue.indexOf("<!--unchanged") == 0 || oldValue.indexOf("<!--delete") == 0 || oldValue.indexOf("<!--insert") == 0) {
                // strip the diff marker word that follows "<!--"
                oldValue.delete("<!--".length(), oldValue.indexOf(" "));
            }
            if (newValue.indexOf("<!--unchanged") == 0 || newValue.indexOf("<!--delete") == 0 || newValue.indexOf("<!--insert") == 0) {
                // strip the diff marker word that follows "<!--"
                newValue.delete("<!--".length(), newValue.indexOf(" "));
            }

            // ACTION_UNCHANGED and the initial -1 kind match no branch, so the result is null.
            if (kind == ACTION_EXCHANGE) {
                result = new String[]{oldValue.toString(), newValue.toString()};
            } else if (kind == ACTION_INSERT) {
                result = new String[]{newValue.toString()};
            } else if (kind == ACTION_DELETE) {
                result = new String[]{oldValue.toString()};
            }

            return result;
        }

        /**
         * Applies the same stripping as getValues to one trimmed string; revert uses it for values
         * passed to the editor's style handling. A null input returns null.
         */
        public static String stripUnchangedMarker(String toStrip) {
            if (toStrip == null) return null;
            StringBuffer newValue = new StringBuffer(toStrip.trim());
            if (newValue.indexOf("<!--unchanged") == 0 || newValue.indexOf("<!--delete") == 0 || newValue.indexOf("<!--insert") == 0) {
                // strip the diff marker word that follows "<!--"
                newValue.delete("<!--".length(), newValue.indexOf(" "));
            }

            return newValue.toString();
        }

        /**
         * Builds the action text, followed by a style or title label for those tags; any other tag
         * gets only the action part.
         */
        public String getDescription() {
            int kind = getKind();
            StringBuffer result = new StringBuffer();

            if (kind == ACTION_INSERT) {
                result.append(langBase.getString("")).append(" ");
            } else if (kind == ACTION_DELETE) {
                result.append(langBase.getString("DT_DEL")).append(" ");
            } else if (kind == ACTION_UNCHANGED) {
                result.append(langBase.getString("DT_UNCHANGED")).append(" ");
            } else if (kind == ACTION_EXCHANGE) {
                result.append(langBase.getString("DT_EXCHANGE")).append(" ");
            }

            if (((HtmlElement) target).getTagName().equals("style")) {
                result.append(langBase.getString("DT_STYLE"));
            } else if (((HtmlElement) target).getTagName().equals("title")) {
                result.append(langBase.getString("DT_TITLE"));
            }

            return result.toString();
        }

        /**
         * Once kind is 0, as set after apply or revert, it sticks and the entry reports unchanged
         * even though its element fields are still set. Otherwise the kind is recomputed from
         * which sides are present: both give EXCHANGE, and neither keeps the previous value,
         * initially -1.
         */
        public int getKind() {
            if (kind == ACTION_UNCHANGED) {
                kind = ACTION_UNCHANGED;
            } else if (deleted != null && inserted != null) {
                kind = ACTION_EXCHANGE;
            } else if (deleted != null && inserted == null) {
                kind = ACTION_DELETE;
            } else if (deleted == null && inserted != null) {
                kind = ACTION_INSERT;
            }
            return kind;
        }

        public boolean isApplicable() {
            return applicable;
        }

        public String toString() {
            return getDescription();
        }

        // 2 selects the inserted node, any other value the deleted one
        String getValue(int type) {
            HtmlElement target;
            Comparable sortKey;
            if (type == 2) {
                target = inserted;
                sortKey = insertSortKey;
            } else {
                target = deleted;
                sortKey = deleteSortKey;
            }
            if (target == null) {
                return null;
            }
            // For MODE_EXCHANGED or any unlisted mode the result stays null, just as it does for a
            // missing side.
            String result = null;
            if (valueMode == MODE_INSERTED) {
                result = target.getText(sortKey);
            } else if (valueMode == MODE_ALL) {
                result = target.getComment(sortKey);
            } else if (valueMode == MODE_DELETED) {
                result = target.getCdata(sortKey);
            }
            return result;
        }

        /**
         * Precondition: the chosen side must be set, because it is dereferenced. Each mode uses
         * the setter that matches getValue's getter, so values round-trip through the same slot.
         */
        void setValue(String value, int type) {
            HtmlElement target;
            Comparable sortKey;
            if (type == 2) {
                target = inserted;
                sortKey = insertSortKey;
            } else {
                target = deleted;
                sortKey = deleteSortKey;
            }
            if (valueMode == MODE_INSERTED) {
                target.setText(sortKey, value);
            } else if (valueMode == MODE_ALL) {
                target.setComment(sortKey, value);
            } else if (valueMode == MODE_DELETED) {
                target.setCdata(sortKey, value);
            }
        }

        /**
         * Accepting an insert turns the inserted element into plain content by deleting its three
         * rodiff attributes; accepting a delete removes the deleted element from its parent. Each
         * path first adds an undo command created from this entry.
         */
        public void apply(DocumentContext context) {
            if (getKind() == ACTION_INSERT) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 1, context.getSettings(), -1, -1, this));
                inserted.getAttributes().remove("rodiff:index");
                inserted.getAttributes().remove("rodiff:insert");
                inserted.getAttributes().remove("rodiff:group");
            } else if (getKind() == ACTION_DELETE) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 2, context.getSettings(), -1, -1, this));
                deleted.getParent().removeNode(deleted, true);
                applicable = false;
            } else if (getKind() == ACTION_EXCHANGE) {
                // Batching spans both undo commands of an exchange and is switched off at the end.
                // target is pointed at inserted and then at deleted before each command is created
                // from this entry, and it stays at deleted afterwards.
                UndoHistory undo = context.getSettings().getUndoHistory();
                undo.setBatching(true);
                target = inserted;
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 1, context.getSettings(), -1, -1, this));
                inserted.getAttributes().remove("rodiff:index");
                inserted.getAttributes().remove("rodiff:insert");
                inserted.getAttributes().remove("rodiff:group");
                target = deleted;
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 2, context.getSettings(), -1, -1, this));
                deleted.getParent().removeNode(deleted, true);
                undo.setBatching(false);
            }
            // Resetting kind to 0 makes later getKind calls report unchanged, so a repeated apply
            // or revert matches no branch and does nothing.
            kind = 0;
        }

        /**
         * Rejecting a delete keeps the old element by stripping its markers; rejecting an insert
         * removes the new element. For style elements, the editor's styles are then updated from
         * the marker-stripped value: applyStyleSheet with the deleted side's value,
         * applyStyleFragment with the inserted side's.
         */
        public void revert(DocumentContext context) {
            if (getKind() == ACTION_DELETE) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 1, context.getSettings(), -1, -1, this));
                deleted.getAttributes().remove("rodiff:index");
                deleted.getAttributes().remove("rodiff:delete");
                deleted.getAttributes().remove("rodiff:group");
                String newText;
                if (deleted.getTagName().equalsIgnoreCase("style")) {
                    newText = stripUnchangedMarker(getValue(1));
                    context.getSettings().getEditor().applyStyleSheet(newText);
                }
            } else if (getKind() == ACTION_INSERT) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 2, context.getSettings(), -1, -1, this));
                inserted.getParent().removeNode(inserted, true);
                if (inserted.getTagName().equalsIgnoreCase("style")) {
                    context.getSettings().getEditor().applyStyleFragment(stripUnchangedMarker(getValue(2)));
                }
                applicable = false;
            } else if (getKind() == ACTION_EXCHANGE) {
                // The exchange revert runs in one batch: the deleted element is kept first, then
                // the inserted element is removed. target is switched before each command as in
                // apply and ends at inserted.
                UndoHistory undo = context.getSettings().getUndoHistory();
                undo.setBatching(true);
                target = deleted;
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 1, context.getSettings(), -1, -1, this));
                deleted.getAttributes().remove("rodiff:index");
                deleted.getAttributes().remove("rodiff:delete");
                deleted.getAttributes().remove("rodiff:group");
                String newText;
                if (inserted.getTagName().equalsIgnoreCase("style")) {
                    newText = stripUnchangedMarker(getValue(1));
                    context.getSettings().getEditor().applyStyleSheet(newText);
                }
                target = inserted;
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 2, context.getSettings(), -1, -1, this));
                inserted.getParent().removeNode(inserted, true);
                if (inserted.getTagName().equalsIgnoreCase("style")) {
                    context.getSettings().getEditor().applyStyleFragment(stripUnchangedMarker(getValue(2)));
                }
                undo.setBatching(false);
            }
            kind = 0;
        }

        /**
         * new StringBuffer(null) throws, so an absent side leaves its buffer null and is skipped.
         * Present values lose their marker word and are written back through setValue.
         */
        public void normalize() {
            StringBuffer oldValue = null, newValue = null;

            try {
                oldValue = new StringBuffer(getValue(1));
            } catch (Exception x) {
            }
            try {
                newValue = new StringBuffer(getValue(2));
            } catch (Exception x) {
            }
            if (oldValue != null && (oldValue.indexOf("<!--unchanged") == 0 || oldValue.indexOf("<!--delete") == 0 || oldValue.indexOf("<!--insert") == 0)) {
                // strip the diff marker word that follows "<!--"
                oldValue.delete("<!--".length(), oldValue.indexOf(" "));
                setValue(oldValue.toString(), 1);
            }

            if (newValue != null && (newValue.indexOf("<!--unchanged") == 0 || newValue.indexOf("<!--delete") == 0 || newValue.indexOf("<!--insert") == 0)) {
                // strip the diff marker word that follows "<!--"
                newValue.delete("<!--".length(), newValue.indexOf(" "));
                setValue(newValue.toString(), 2);
            }
        }

    }


    /**
     * Change stored as a marked string in one slot of an HtmlElement, or in a TableGrid cell when
     * the mode is MODE_EXCHANGED. The action word sits at prefixLength in that string, and getKind
     * reads it again on every call.
     */
    static class CommentDiff extends DiffEntry {
        /**
         * Offset of the action word in the raw value. init sets it only for NODE_UNKNOWN,
         * NODE_CDATA and NODE_COMMENT; otherwise it stays -2, an offset at which String.startsWith
         * returns false.
         */
        int prefixLength = -2;
        boolean applicable = true;
        int valueMode;
        LangBase langBase;

        CommentDiff(Comparable sortKey, TableGrid target, int type, int mode, LangBase langBase) {
            this.target = target;
            init(sortKey, type, mode, langBase);
        }

        CommentDiff(Comparable sortKey, HtmlElement target, int type, int mode, LangBase langBase) {
            this.target = target;
            init(sortKey, type, mode, langBase);
        }

        private void init(Comparable sortKey, int type, int mode, LangBase langBase) {
            this.sortKey = sortKey;
            this.langBase = langBase;
            this.type = type;
            if (type == NODE_UNKNOWN) {
                prefixLength = "".length();
            } else if (type == NODE_CDATA) {
                prefixLength = "".length();
            } else if (type == NODE_COMMENT) {
                prefixLength = "".length();
            }
            this.valueMode = mode;
        }

        /**
         * Deletes from prefixLength through the first space, so a raw value "insert abc" with the
         * word at the start becomes "abc".
         */
        public String[] getValues() {
            StringBuffer value = new StringBuffer(getRawValue());
            value.delete(prefixLength, value.indexOf(" ") + 1);
            return new String[]{value.toString()};
        }

        /**
         * The action label and the type label are both derived from this entry: the action from
         * the word in the raw string, the type from the stored node type. No action text is added
         * when no known word is found.
         */
        public String getDescription() {
            String action = getRawValue();
            StringBuffer result = new StringBuffer();

            if (action.startsWith("insert", prefixLength)) {
                result.append(langBase.getString("")).append(" ");
            } else if (action.startsWith("delete", prefixLength)) {
                result.append(langBase.getString("DT_DEL")).append(" ");
            } else if (action.startsWith("unchanged", prefixLength)) {
                result.append(langBase.getString("DT_UNCHANGED")).append(" ");
            }

            if (type == NODE_UNKNOWN) {
                result.append(langBase.getString("DT_COMMENT"));
            } else if (type == NODE_CDATA) {
                result.append(langBase.getString("DT_CDATA"));
            } else if (type == NODE_COMMENT) {
                result.append(langBase.getString(""));
            }

            return result.toString();
        }

        /**
         * A null raw value leaves kind at its last stored value, which starts as the default 0.
         */
        public int getKind() {
            String action = getRawValue();

            if (action != null) {
                if (action.startsWith("insert", prefixLength)) {
                    kind = ACTION_INSERT;
                } else if (action.startsWith("delete", prefixLength)) {
                    kind = ACTION_DELETE;
                } else if (action.startsWith("unchanged", prefixLength)) {
                    kind = ACTION_UNCHANGED;
                }
            }
            return kind;
        }

        /**
         * Once false it stays false. In MODE_EXCHANGED the table node is checked instead, and a
         * null table node disables the entry for good. Otherwise the entry is applicable while the
         * node has a parent or is the root html element.
         */
        public boolean isApplicable() {
            if (applicable) {
                HtmlElement node;
                if (MODE_EXCHANGED != valueMode) {
                    node = (HtmlElement) target;
                } else {
                    node = ((TableGrid) target).getTableNode();

                    if (null == node) {
                        applicable = false;
                        return false;
                    }
                }
                applicable = null != node.getParent() || "html".equals(node.getTagName());
            }
            return applicable;
        }

        public String toString() {
            return getDescription();
        }

        /**
         * Modes map to the same accessors as ElementDiff.getValue; MODE_NONE or any unlisted mode
         * returns null.
         */
        String getRawValue() {
            String result = null;

            if (valueMode == MODE_INSERTED) {
                result = ((HtmlElement) target).getText(sortKey);
            } else if (valueMode == MODE_ALL) {
                result = ((HtmlElement) target).getComment(sortKey);
            } else if (valueMode == MODE_DELETED) {
                result = ((HtmlElement) target).getCdata(sortKey);
            } else if (valueMode == MODE_EXCHANGED) {
                result = ((TableGrid) target).getCellText(sortKey);
            }
            return result;
        }

        private void setRawValue(String value) {
            if (valueMode == MODE_INSERTED) {
                ((HtmlElement) target).setText(sortKey, value);
            } else if (valueMode == MODE_ALL) {
                ((HtmlElement) target).setComment(sortKey, value);
            } else if (valueMode == MODE_DELETED) {
                ((HtmlElement) target).setCdata(sortKey, value);
            } else if (valueMode == MODE_EXCHANGED) {
                ((TableGrid) target).setCellText(sortKey, value);
            }
        }

        /**
         * With a null context no undo command is recorded, but the change is still made. Accepting
         * an insert overwrites RodiffUtils.insertPrefixLength characters from prefixLength with
         * "unchanged", keeping the content. Accepting a delete clears the slot and disables the
         * entry.
         */
        public void apply(DocumentContext context) {
            if (null != context) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 3, context.getSettings(), -1, valueMode, this));
            }
            if (getKind() == ACTION_INSERT) {
                StringBuffer action = new StringBuffer(getRawValue());
                action.replace(prefixLength, RodiffUtils.insertPrefixLength + prefixLength, "unchanged");
                setRawValue(action.toString());
            } else if (getKind() == ACTION_DELETE) {
                setRawValue(null);
                applicable = false;
            }
        }

        /**
         * Mirror of apply: a rejected delete is rewritten to "unchanged" over deletePrefixLength
         * characters, and a rejected insert clears the slot.
         */
        public void revert(DocumentContext context) {
            if (null != context) {
                context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 4, context.getSettings(), -1, valueMode, this));
            }
            if (getKind() == ACTION_DELETE) {
                StringBuffer action = new StringBuffer(getRawValue());
                action.replace(prefixLength, RodiffUtils.deletePrefixLength + prefixLength, "unchanged");
                setRawValue(action.toString());
            } else if (getKind() == ACTION_INSERT) {
                setRawValue(null);
                applicable = false;
            }
        }

        /**
         * Once the change is settled, only the content after the action word is kept, so
         * "unchanged abc" with the word at the start becomes "abc". Entries that are no longer
         * applicable are left as they are.
         */
        public void normalize() {
            if (isApplicable() && getKind() == ACTION_UNCHANGED) {
                StringBuffer value = new StringBuffer(getRawValue());
                value.delete(prefixLength, value.indexOf(" ") + 1);
                setRawValue(value.toString());
            }
        }

    }


    /**
     * Caption change of a table. Every field is derived lazily in getDescription, which getKind
     * and getValues call first. That method drops target, making the entry inapplicable, when the
     * caption shows no insert, delete or exchange marker.
     */
    static class CaptionDiff extends DiffEntry {
        private LangBase langBase;
        String captionText;
        String oldCaptionText;
        String description;
        String[] values;
        Map newAttributes;
        Map oldAttributes;

        CaptionDiff(Comparable sortKey, TableGrid target, int type, int mode, LangBase langBase) {
            super();
            this.sortKey = sortKey;
            this.langBase = langBase;
            this.type = type;
            this.target = target;
        }

        /**
         * Applicable while the table node exists and is attached; otherwise target is dropped so
         * every later check returns false at once.
         */
        public boolean isApplicable() {
            if (null != target) {
                StyledElement tableElem;
                if (null != (tableElem = ((TableGrid) target).getTableNode()) && null != tableElem.getParent()) {
                    return true;
                }
                target = null;
            }
            return false;
        }

        /**
         * Precondition: getDescription must have run while target was set, because captionText and
         * newAttributes are filled there. Clearing target afterwards makes the entry inapplicable.
         */
        public void apply(DocumentContext context) {
            context.setCaption((TableGrid) target, ((TableGrid) target).getTopOffset(), buildCaptionAttributes(captionText, newAttributes));
            target = null;
        }

        /**
         * Same as apply, but sets the old caption text and attributes instead.
         */
        public void revert(DocumentContext context) {
            context.setCaption((TableGrid) target, ((TableGrid) target).getTopOffset(), buildCaptionAttributes(oldCaptionText, oldAttributes));
            target = null;
        }

        public void normalize() {
        }

        public String toString() {
            return getDescription();
        }

        /**
         * kind is set only as a side effect of getDescription; when no marker is found it keeps
         * its default 0.
         */
        public int getKind() {
            getDescription();
            return kind;
        }

        public String[] getValues() {
            getDescription();
            return values;
        }

        /**
         * Case choice: new text and attributes without old attributes give INSERT, which requires
         * rodiff:insert in the new attributes. Both sets present give EXCHANGE, and no new caption
         * gives DELETE, which requires rodiff:delete in the old attributes. Any other combination
         * clears target and returns null, and later calls also return null because description
         * stays null.
         */
        public String getDescription() {
            if (null == description && null != target) {
                StringBuffer descriptionBuffer = new StringBuffer();
                TableGrid table = (TableGrid) target;

                // Old caption text comes from getId and old attributes from getAttributes(true);
                // the old attributes are read only when an old text exists.
                if (null != (oldCaptionText = table.getId())) {
                    oldAttributes = table.getAttributes(true);
                }
                // These assignments store captionText and newAttributes even on the delete path,
                // where either may be null.
                if (null != (captionText = table.getText(true)) && null != (newAttributes = table.getAttributes(false))) {
                    if (null == oldAttributes) {
                        if (null == newAttributes || null == newAttributes.get("rodiff:insert")) {
                            target = null;
                            return null;
                        }
                        kind = ACTION_INSERT;

                        values = new String[1];

                        // rodiff: keys are filtered out before the caption HTML is built, and the
                        // filtered map replaces the stored one, so apply passes attributes without
                        // markers.
                        newAttributes = filterRodiffKeys(newAttributes);
                        values[0] = wrapCaption(captionText, newAttributes);
                        descriptionBuffer.append(langBase.getString(""));
                    } else {
                        kind = ACTION_EXCHANGE;
                        values = new String[2];
                        newAttributes = filterRodiffKeys(newAttributes);
                        values[1] = wrapCaption(captionText, newAttributes);
                        oldAttributes = filterRodiffKeys(oldAttributes);
                        values[0] = wrapCaption(oldCaptionText, oldAttributes);
                        descriptionBuffer.append(langBase.getString("DT_EXCHANGED"));
                    }
                } else {
                    if ((null == oldAttributes) || (null == oldAttributes.get("rodiff:delete"))) {
                        target = null;
                        return null;
                    }
                    kind = ACTION_DELETE;
                    values = new String[1];

                    oldAttributes = filterRodiffKeys(oldAttributes);
                    values[0] = wrapCaption(oldCaptionText, oldAttributes);
                    descriptionBuffer.append(langBase.getString("DT_DEL"));
                }
                descriptionBuffer.append(" ").append(langBase.getString("DT_CAPTION"));
                description = descriptionBuffer.toString();
            }
            return description;
        }

        /**
         * Hashtable rejects null values, so text and attributes are added only when present, and
         * an empty map is left out too. Example: text "Q1" with null attributes gives a table
         * holding only caption="Q1".
         */
        private static Hashtable buildCaptionAttributes(String text, Map attributes) {
            Hashtable result = new Hashtable();
            if (null != text) {
                result.put("caption", text);
            }
            if (null != attributes && !attributes.isEmpty()) {
                result.put("captionalign", attributes);
            }
            return result;
        }

        /**
         * Example: text "Q1" with null attributes gives "<caption>Q1</caption>"; when attributes
         * are given, AttributeWriter appends them to the buffer right after "<caption".
         */
        private static String wrapCaption(String text, Map attributes) {
            StringBuffer result = new StringBuffer();
            result.append("<caption");
            if (null != attributes) {
                AttributeWriter.writeAttributes(attributes, result, true, null);
            }
            result.append(">").append(text).append("</caption>");
            return result.toString();
        }

        /**
         * Copies only keys that do not start with "rodiff:", in the source's iteration order,
         * creating the map on the first kept key. It returns null rather than an empty map when no
         * key is kept, including for an empty source. Every key is cast to String.
         */
        public static Map filterRodiffKeys(Map source) {
            Map result = null;
            Map.Entry entry;
            String key;
            for (Iterator entries = source.entrySet().iterator(); entries.hasNext();) {
                entry = (Map.Entry) entries.next();
                key = (String) entry.getKey();
                if (!key.startsWith("rodiff:")) {
                    if (null == result) {
                        result = new LinkedHashMap(source.size());
                    }
                    result.put(key, entry.getValue());
                }
            }
            return result;
        }

    }


    /**
     * Attribute change recorded on the element itself as rodiff:new-attributes and/or
     * rodiff:old-attributes strings. The attribute set is fetched once in the constructor and read
     * on every getKind call.
     */
    static class AttributeDiff extends DiffEntry {
        int unusedIndex;
        AttributeSet attributes;
        LangBase langBase;
        int lastKind = -2;
        boolean applicable = true;

        AttributeDiff(Comparable sortKey, HtmlElement target, LangBase langBase) {
            this.target = target;
            this.attributes = ((HtmlElement) this.target).getAttributes();
            this.sortKey = sortKey;
            this.langBase = langBase;
            this.type = NODE_ELEMENT;
        }

        /**
         * Each stored string is parsed into a scratch map by RodiffUtils.updateAttributeMap,
         * written out by AttributeWriter and trimmed. The map is cleared between the new and the
         * old set so an exchange keeps them apart; the result order is old, new.
         */
        public String[] getValues() {
            String[] result = null;
            String oldValue = null, newValue = null;

            int kind = getKind();

            Map map = new HashMap();

            if (kind == ACTION_EXCHANGE) {
                RodiffUtils.updateAttributeMap(attributes.getProperty("rodiff:new-attributes"), map, true);
                newValue = AttributeWriter.writeAttributes(map, null, true, null).toString();
                map.clear();
                RodiffUtils.updateAttributeMap(attributes.getProperty("rodiff:old-attributes"), map, true);
                oldValue = AttributeWriter.writeAttributes(map, null, true, null).toString();
                result = new String[]{oldValue.trim(), newValue.trim()};
            } else if (kind == ACTION_INSERT) {
                RodiffUtils.updateAttributeMap(attributes.getProperty("rodiff:new-attributes"), map, true);
                newValue = AttributeWriter.writeAttributes(map, null, true, null).toString();
                result = new String[]{newValue.trim()};
            } else if (kind == ACTION_DELETE) {
                RodiffUtils.updateAttributeMap(attributes.getProperty("rodiff:old-attributes"), map, true);
                oldValue = AttributeWriter.writeAttributes(map, null, true, null).toString();
                result = new String[]{oldValue.trim()};
            }

            return result;
        }

        /**
         * The label ends with the tag name in parentheses; an entry of no matching kind gets only
         * the attribute label and the tag.
         */
        public String getDescription() {
            int kind = getKind();
            StringBuffer result = new StringBuffer();

            if (kind == ACTION_INSERT) {
                result.append(langBase.getString("")).append(" ");
            } else if (kind == ACTION_DELETE) {
                result.append(langBase.getString("DT_DEL")).append(" ");
            } else if (kind == ACTION_EXCHANGE) {
                result.append(langBase.getString("DT_EXCHANGE")).append(" ");
            }
            result.append(langBase.getString("DT_ATTRIBUTE"));
            result.append(" (").append(((HtmlElement) target).getTagName()).append(")");
            return result.toString();
        }

        /**
         * Both markers give EXCHANGE, only the new one INSERT, only the old one DELETE. With
         * neither, kind keeps its last value, initially 0.
         */
        public int getKind() {
            if (attributes != null) {
                if (attributes.hasKey("rodiff:new-attributes") && attributes.hasKey("rodiff:old-attributes")) {
                    kind = ACTION_EXCHANGE;
                } else if (attributes.hasKey("rodiff:new-attributes")) {
                    kind = ACTION_INSERT;
                } else if (attributes.hasKey("rodiff:old-attributes")) {
                    kind = ACTION_DELETE;
                }
            }
            return kind;
        }


        /**
         * Uses the same attachment rule as CommentDiff.isApplicable; once false it stays false.
         */
        public boolean isApplicable() {
            if (applicable) {
                HtmlElement node = ((HtmlElement) target);
                applicable = null != node.getParent() || "html".equals(node.getTagName());
            }
            return applicable;
        }

        public String toString() {
            return getDescription();
        }

        /**
         * Removes the diff markers from the element; when reverting, the recorded
         * attribute changes are rolled back first.
         */
        private void applyAttributes(HtmlElement node, boolean revert, DocumentContext context) {

            // The undo command is recorded before any attribute is touched.
            context.getSettings().getUndoHistory().withMerge().add(EditOps.createCommand(19, 5, context.getSettings(), -1, -1, this));

            AttributeSet attrs = node.getAttributes();
            String attributes;

            // On revert, the two recorded strings are replayed into the element's live attribute
            // map, the new set with false and then the old set with true. This must happen before
            // the markers are removed, because those markers hold the only copy of the recorded
            // values.
            if (revert) {
                if (null != (attributes = attrs.getProperty("rodiff:new-attributes"))) {
                    RodiffUtils.updateAttributeMap(attributes, attrs.getMap(), false);
                }
                if (null != (attributes = attrs.getProperty("rodiff:old-attributes"))) {
                    RodiffUtils.updateAttributeMap(attributes, attrs.getMap(), true);
                }
            }

            attrs.remove("rodiff:new-attributes");
            attrs.remove("rodiff:old-attributes");

            // DiffTracker.clearAttributes runs after the two markers are removed. Then the element
            // name is reset to null and the view is refreshed so the editor shows the result.
            DiffTracker.clearAttributes(attrs);

            context.getSettings().getEditor().setElementName(node, (String) null);
            context.getSettings().getEditor().refreshView();
        }

        /**
         * Both apply and revert disable the entry after one call.
         */
        public void apply(DocumentContext context) {
            applyAttributes((HtmlElement) target, false, context);
            applicable = false;
        }

        public void revert(DocumentContext context) {
            applyAttributes((HtmlElement) target, true, context);
            applicable = false;
        }

        public void normalize() {
        }
    }
}
