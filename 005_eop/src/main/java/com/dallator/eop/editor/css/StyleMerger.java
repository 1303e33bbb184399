/*
 * Edits inline CSS style strings. mergeStyle and removeStyle split each string at ";", parse every
 * piece into a StyleEntry through a DeclarationHandler, add, update or drop entries by property
 * name, and then joinEntries writes them back. Entries whose property is in borderProperties get
 * kind borderKind and are handled by a fresh BorderMerger. BorderMerger can fold several border
 * declarations into one BorderEntry, written as a "border:" shorthand or as four side
 * declarations. parseStyle and toCssString convert between a style string and a name-to-value map.
 * The parser belongs to the instance and is reused by every handler, while borderProperties is
 * static.
 */
package com.dallator.eop.editor.css;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.SACMediaList;

/**
 * Utility methods to merge and remove CSS declarations in style strings,
 * and to convert declarations between strings and maps.
 */
public class StyleMerger {

    /**
     * One parser per instance, and each parse call first passes the current handler to it.
     */
    org.w3c.flute.parser.Parser parser = null;
    org.w3c.css.sac.InputSource scanner = null;

    /**
     * Marks entries whose property is a border property; all other entries keep the int default 0.
     */
    static int borderKind = 1;
    static ArrayList borderProperties = new ArrayList();

    /**
     * Each call adds the twenty border names to the static list that DeclarationHandler reads to
     * set borderKind.
     */
    public StyleMerger() {
        borderProperties.add("border");
        borderProperties.add("border-color");
        borderProperties.add("border-style");
        borderProperties.add("border-width");
        borderProperties.add("border-top");
        borderProperties.add("border-left");
        borderProperties.add("border-right");
        borderProperties.add("border-bottom");
        borderProperties.add("border-top-color");
        borderProperties.add("border-top-style");
        borderProperties.add("border-top-width");
        borderProperties.add("border-left-color");
        borderProperties.add("border-left-style");
        borderProperties.add("border-left-width");
        borderProperties.add("border-right-color");
        borderProperties.add("border-right-style");
        borderProperties.add("border-right-width");
        borderProperties.add("border-bottom-color");
        borderProperties.add("border-bottom-style");
        borderProperties.add("border-bottom-width");
        parser = new org.w3c.flute.parser.Parser();
    }

    /**
     * Writes "name: value" pairs joined by "; " in the map's key order, with no trailing
     * separator. An empty map gives "". Keys and values must be Strings, or the casts fail.
     */
    public static String toCssString(Map map) {
        Object[] keys = map.keySet().toArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            sb.append((String) keys[i]);
            sb.append(": ");
            sb.append((String) map.get(keys[i]));
            if (i != keys.length - 1) {
                sb.append("; ");
            }
        }
        return sb.toString();
    }

    /**
     * Splits the given string at ";" and parses each declaration.
     * @return List of StyleEntry, one per declaration
     */
    public List parseDeclarations(String value) {
        // String.split drops trailing empty pieces, so "a:1;" gives one entry, while "a:1; " gives
        // two, the second from a blank piece. Each entry keeps its raw piece as its text.
        String[] declarations = value.split(";");
        
        List list = new ArrayList();
        List parsedValues = null;
        // One handler serves all pieces, and parseEntry points it at a new entry each time.
        DeclarationHandler dh = new DeclarationHandler();
        for (int i = 0; i < declarations.length; i++) {
            StyleEntry entry = new StyleEntry();
            dh.parseEntry(entry, declarations[i]);
            list.add(entry);
        }
        return list;
    }

    /**
     * Parses the declarations of a css string into a map of
     * property names and values.
     */
    public Map parseStyle(String value) {
        // The whole string is parsed at once. The handler's entry is null, so every declaration
        // goes into the map, and a later one overwrites an earlier one of the same name.
        HashMap map = new HashMap();
        DeclarationHandler dh = new DeclarationHandler();
        dh.parseValue(value, map);
        return map;
    }

    /**
     * Merges the declarations of additionValue into old.
     * @return the merged declarations, or null if there are none
     */
    public String mergeStyle(String old, String additionValue) {
        // Neither argument may be null. Existing entries keep their place, new names are appended
        // at the end, and unchanged entries are written back from their original text.
        List oldStyle = parseDeclarations(old.trim());
        List newStyle = parseDeclarations(additionValue.trim());
        for (int i = 0; i < newStyle.size(); i++) {
            addOrMerge(oldStyle, (StyleEntry) newStyle.get(i));
        }
        String result = joinEntries(oldStyle);
        return result;
    }

    /**
     * Removes the declarations of focus from old.
     * @return the remaining declarations, or null if there are none
     */

    public String removeStyle(String old, String focus) {
        // For entries that are not border entries, only the names in focus matter; their values
        // are ignored.
        List oldStyle = parseDeclarations(old.trim());
        List newStyle = parseDeclarations(focus.trim());
        for (int i = 0; i < newStyle.size(); i++) {
            removeEntry(oldStyle, (StyleEntry) newStyle.get(i));
        }
        String result = joinEntries(oldStyle);
        return result;
    }

    /**
     * Returns null, not "", for an empty list. Each entry's text is trimmed, so the spacing
     * between entries always becomes "; ".
     */
    String joinEntries(List entryList) {
        StringBuffer sb = null;
        for (int i = 0; i < entryList.size(); i++) {
            if (sb == null)
                sb = new StringBuffer();
            sb.append(((StyleEntry) entryList.get(i)).getEffectiveValue().trim());
            if (i != entryList.size() - 1) {
                sb.append("; ");
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * The result is the merged BorderEntry for border entries and null otherwise. The name match
     * ignores case and surrounding spaces, and every matching entry is updated, so duplicates all
     * receive addon's values.
     */
    private StyleEntry addOrMerge(List inTable, StyleEntry addon) {
        StyleEntry result = null;
        if (addon.kind == borderKind) {
            result = new BorderMerger().mergeBorder(inTable, addon);
        }
        else {
            boolean found = false;
            for (int i = 0; i < inTable.size(); i++) {
                StyleEntry ap = (StyleEntry) inTable.get(i);
                if (ap.name != null && ap.name.toLowerCase().trim().equalsIgnoreCase(addon.name.toLowerCase().trim())) {
                    // addon's values replace attributes of the same name, and modified makes the
                    // entry be written from its attributes instead of its original text.
                    ap.putAll(addon.getAttributes());
                    ap.modified = true;
                    found = true;
                }
            }
            if (!found) {
                // An unknown name is appended as is, and since addon is not modified it is written
                // from its own text.
                inTable.add(addon);
            }
        }
        return result;
    }
    
    private StyleEntry removeEntry(List inTable, StyleEntry addon) {
        StyleEntry result = null;
        if (addon.kind == borderKind) {
            new BorderMerger().removeBorder(inTable, addon);        
        }
        else {
            for (int i = 0; i < inTable.size(); i++) {
                StyleEntry ap = (StyleEntry) inTable.get(i);
                // Entries with a null name are skipped.
                if(ap.name != null && ap.name.toLowerCase().trim().equalsIgnoreCase(addon.name.toLowerCase().trim())){
                    inTable.remove(ap);
                    // Stepping back keeps i on the element that moved into the removed slot.
                    i--;
                }
            }
        }
        return result;
    }

    
    /**
     * Holds one declaration. text is the raw piece as split, the inherited attributes hold the
     * parsed values, and name is the last property name received. kind is borderKind or 0,
     * important is the parsed priority, and comments holds the strings passed to b(String).
     */
    class StyleEntry extends com.dallator.eop.editor.document.AttributeList{
        protected List comments;
        protected String name;
        protected String text;
        protected int kind;
        protected boolean important = false;
        protected boolean modified = false;

        protected void loadFromTable (Hashtable elements) {
            putAll(elements);
        }

        public String toString () {
            StringBuffer sb = new StringBuffer(super.toString());
            sb.append("preserved : ");
            sb.append(text);
            sb.append("  ");
            if (comments != null) {
                sb.append(" comment : ");
                for (int i = 0; i < comments.size(); i++) {
                    sb.append((String) comments.get(i));
                }
            }
            return sb.toString();
        }

        /**
         * An entry that was not modified reproduces its original text exactly, including spacing
         * and comments.
         */
        protected String getEffectiveValue() {
            if (modified) {
                return buildFromProperties();
            }
            return text;
        }

        /**
         * Writes each attribute as "name:value" in the order given by names().
         */
        protected String buildFromProperties() {
            StringBuffer sb = new StringBuffer();
            Enumeration names = names();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = getAttribute(name);
                sb.append(name);
                sb.append(":");
                sb.append(value.trim());
            }
            return sb.toString();
        }

    }

    /**
     * A combined border built from several border entries, with children listing the absorbed
     * entries. The four String arrays use the same side order: top, left, right, bottom.
     */
    class BorderEntry extends StyleEntry {
        List children = new ArrayList();
        String borderName = "border";
        String borderTop = "border-top";
        String borderLeft = "border-left";
        String borderRight = "border-right";
        String borderBottom = "border-bottom";
        String borderTopColor = "border-top-color";
        String borderTopStyle = "border-top-style";
        String borderTopWidth = "border-top-width";
        String borderLeftColor = "border-left-color";
        String borderLeftStyle = "border-left-style";
        String borderLeftWidth = "border-left-width";
        String borderRightColor = "border-right-color";
        String borderRightStyle = "border-right-style";
        String borderRightWidth = "border-right-width";
        String borderBottomColor = "border-bottom-color";
        String borderBottomStyle = "border-bottom-style";
        String borderBottomWidth = "border-bottom-width";

        String[] colorProps = { borderTopColor, borderLeftColor, borderRightColor, borderBottomColor };
        String[] styleProps = { borderTopStyle, borderLeftStyle, borderRightStyle, borderBottomStyle };
        String[] widthProps = { borderTopWidth, borderLeftWidth, borderRightWidth, borderBottomWidth };
        String[] sideNames = { borderTop, borderLeft, borderRight, borderBottom };

        /**
         * The shorthand is used when every side has the same color, style and width; otherwise the
         * four sides are written out.
         */
        protected String getEffectiveValue() {
            String shortcut = buildShorthand();
            if (shortcut != null) {
                return shortcut;
            }
            return buildLonghand();
        }

        /**
         * Writes one "side: width style color" per side, joined by ";" without a space.
         * StringBuffer writes an absent side value as the text null.
         */
        String buildLonghand() {
            StringBuffer result = new StringBuffer();
            // build four sides of a border, like "Border-top: 1px solid Red"
            for (int i = 0; i < sideNames.length; i++) {
                String width = getAttribute(widthProps[i]);
                String style = getAttribute(styleProps[i]);
                String color = getAttribute(colorProps[i]);
                result.append(formatSide(sideNames[i], width, style, color));
                if (i != sideNames.length - 1) {
                    result.append(";");
                }
            }
            return result.toString();
        }

        /**
        * @return a declaration like "side: width style color"
        */
        String formatSide(String side, String width, String style, String color) {
            StringBuffer sb = new StringBuffer();
            sb.append(side);
            sb.append(": ");
            sb.append(width);
            sb.append(" ");
            sb.append(style);
            sb.append(" ");
            sb.append(color);
            return sb.toString();
        }

        String buildShorthand() {
            StringBuffer sb = new StringBuffer();
            // Because all four sides are equal, the bottom values stand for all of them. With
            // width "1px", style "solid" and color "red" on every side, the result is "border: 1px
            // solid red".
            boolean canmerge = allEqual(colorProps) && allEqual(styleProps) && allEqual(widthProps);
            if ( canmerge) {
                sb.append("border: ");
                sb.append(getAttribute(borderBottomWidth));
                sb.append(" ");
                sb.append(getAttribute(borderBottomStyle));
                sb.append(" ");
                sb.append(getAttribute(borderBottomColor));
                return sb.toString();
            }
            return null;
        }

        /**
        * @return true if all given properties have the same value, ignoring case
        */
        boolean allEqual(String[] psroups) {
            // Comparison ignores case, so "Red" and "red" count as equal and the bottom side's
            // spelling is written. A missing value counts as equal only to another missing value.
            for (int i = 0; i < psroups.length - 1; i++) {
                String c1 = getAttribute(psroups[i]);
                String c2 = getAttribute(psroups[i + 1]);
                if (c1 == null ? c2 != null : !c1.equalsIgnoreCase(c2)) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Created fresh for each merge or remove call, so merged and pendingEntries hold state only
     * for that call.
     */
    class BorderMerger {

        // take ap and merge into it, if other components of the border has not been merged yet, put into pending list
        BorderEntry merged = null;
        /**
         * Holds border-color, border-width and border-style entries seen before the first other
         * border entry. They are absorbed once such an entry appears, or stay here if none does.
         */
        List pendingEntries = new ArrayList();
        String colorName = "border-color";
        String widthName = "border-width";
        String styleName = "border-style";
        String noneValue = "none";
        String mediumValue = "medium";
        String transparentValue = "transparent";
        List mergeableNames = new ArrayList();
        {
            mergeableNames.add(colorName);
            mergeableNames.add(widthName);
            mergeableNames.add(styleName);
        }

        List filterBorderEntries(List oldTable) {
            List borderEntries = new ArrayList();
            for (int i = 0; i < oldTable.size(); i++) {
                StyleEntry ap = (StyleEntry) oldTable.get(i);
                if (ap.kind == borderKind) {
                    borderEntries.add(ap);
                }
            }
            return borderEntries;
        }

        StyleEntry mergeBorder(List oldTable, StyleEntry addOn) {
            // collectMergeable must run first, because mergeInto decides its path by whether a
            // merged entry was produced.
            List borderEntries = filterBorderEntries(oldTable);
            collectMergeable(borderEntries);
            mergeInto(oldTable, addOn, borderEntries);
            return this.merged;
        }

        void mergeInto(List oldTable, StyleEntry addOn, List borderEntries) {
            // if all others has not been merged yet, keep this one
            if (this.merged == null) {
                replaceColorOrWidth(oldTable, addOn);
            }
            else {
                // All old border entries are replaced by the single merged entry at the end of the
                // table. addOn is absorbed last, so its values override. BorderEntry always
                // rebuilds its text, so the merged values are what get written.
                oldTable.removeAll(borderEntries);
                oldTable.add(merged);
                absorb(addOn);
            }
        }

        void collectMergeable(List borderEntries) {
            for (int i = 0; i < borderEntries.size(); i++) {
                StyleEntry ap = (StyleEntry) borderEntries.get(i);
                // Entries are visited in table order and absorbed with putAll, so a later entry
                // overrides the same attribute of an earlier one. For "border-color: red" followed
                // by "border: 1px solid", the color entry waits in pendingEntries until the
                // "border" entry comes, and then both are absorbed, the color first.
                if (mergeableNames.contains(ap.name.toLowerCase().trim())) {
                    if (this.merged == null) {
                        pendingEntries.add(ap);
                    }
                    else {
                        absorb(ap);
                    }
                }
                // combine old shortcuts
                else {
                    if (this.merged == null) {
                        for (int j = 0; j < pendingEntries.size(); j++) {
                            absorb((StyleEntry) pendingEntries.get(j));
                        }
                        pendingEntries.clear();
                    }
                    absorb(ap);
                }
            }
        }

        void removeBorder(List oldTable, StyleEntry addOn) {
            // As in mergeBorder, collectMergeable decides whether entries are removed one by one
            // or the border is rewritten as one merged entry.
            List borderEntries = filterBorderEntries(oldTable);
            collectMergeable(borderEntries);
            removeFromBorder(oldTable, borderEntries, addOn);
        }

        void removeFromBorder(List oldTable, List borderEntries, StyleEntry addOn) {
            boolean find = false;
            // Without a merged entry, every border entry whose name matches addOn's, ignoring case
            // and spaces, is removed.
            if (this.merged == null) {
                for (int i = 0; i < borderEntries.size(); i++) {
                    StyleEntry ap = (StyleEntry) borderEntries.get(i);
                    if (ap.name.toLowerCase().trim().equalsIgnoreCase(addOn.name.toLowerCase().trim())) {
                        oldTable.remove(ap);
                        find = true;
                    }
                }
                if (!find) {
                    System.out.println("style want to be deleted not found");
                }
            }
            else {
                // removing a side color makes all border colors transparent
                for (Enumeration names = addOn.names(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    // Only attribute names of addOn that equal a side color name trigger this.
                    // Other names are ignored, but the table is still rewritten with the merged
                    // entry below.
                    if (name.equalsIgnoreCase(merged.borderTopColor) || name.equalsIgnoreCase(merged.borderLeftColor) || name.equalsIgnoreCase(merged.borderRightColor)
                            || name.equalsIgnoreCase(merged.borderBottomColor)) {
                        for (int i = 0; i < merged.colorProps.length; i++) {
                            merged.setAttribute(merged.colorProps[i], transparentValue);
                        }
                    }
                }
                oldTable.removeAll(borderEntries);
                oldTable.add(merged);
            }
        }

        /**
         * Creates the merged entry on first use. Values copied in later replace earlier values of
         * the same name.
         */
        void absorb(StyleEntry entry) {
            if (this.merged == null) {
                this.merged = new BorderEntry();
            }
            merged.children.add(entry);
            merged.putAll(entry.getAttributes());
        }

        void replaceColorOrWidth(List oldTable, StyleEntry addOn) {
            boolean merged = false;
            // Scans from the end, so the last pending border-color or border-width entry takes
            // addOn when addOn has the same name. border-style entries are never the
            // target.
            for (int i = pendingEntries.size() - 1; i >= 0; i--) {
                StyleEntry compID = (StyleEntry) pendingEntries.get(i);
                if (compID.name.equalsIgnoreCase(colorName) && addOn.name.equalsIgnoreCase(colorName)) {
                    compID.putAll(addOn.getAttributes());
                    // text is copied too, because a pending entry that is not modified is written
                    // from its text, not from its attributes.
                    compID.text = addOn.text;
                    merged = true;
                    break;
                }
                else if (compID.name.equalsIgnoreCase(widthName) && addOn.name.equalsIgnoreCase(widthName)) {
                    compID.putAll(addOn.getAttributes());
                    compID.text = addOn.text;
                    merged = true;
                    break;
                }
            }
            // Without a matching pending color or width entry, addOn is appended as a separate declaration.
            if (!merged) {
                oldTable.add(addOn);
            }
        }

        /**
         * @return a border-color declaration with the top color of ap
         */
        String colorDeclaration(StyleEntry ap) {
            // Reads only the top color, and a missing value is written as null.
            StringBuffer dcStr = new StringBuffer();
            Object value = ap.getAttribute("border-top-color");
            dcStr.append("border-color: ").append(value);
            return dcStr.toString();
        }

        /**
         * @return a border-width declaration with the top width of ap
         */
        String widthDeclaration(StyleEntry ap) {
            // Reads only the top width, and a missing value is written as null.
            StringBuffer dcStr = new StringBuffer();
            Object value = ap.getAttribute("border-top-width");
            dcStr.append("border-width: ").append(value);
            return dcStr.toString();
        }

    }

    /**
     * Fills either a StyleEntry, set up by parseEntry, or a map, set up by parseValue; which
     * target is used depends on whether currentEntry is set.
     */
    class DeclarationHandler implements org.w3c.css.sac.DocumentHandler {
        StyleEntry currentEntry = null;
        ValueMapper valueMapper = null;
        Map targetMap = null;

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(java.lang.String, org.w3c.css.sac.LexicalUnit, boolean)
         */
        public void b(String name, org.w3c.css.sac.LexicalUnit values, boolean isImportant) throws CSSException {
            // When the ValueMapper result is not null, it gives the entry's attributes; otherwise
            // the serialized value is stored under the property name. A later declaration in the
            // same piece overwrites name and important.
            if (currentEntry != null) {
                currentEntry.name = name;
                currentEntry.important = isImportant;
                String valueString = serializeValue(values, name);
                Map valueMap = valueMapper.mapValue(name, values);
                Object[] keys;
                if (valueMap != null) {
                    keys = valueMap.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        currentEntry.setAttribute((String) keys[i], (String) valueMap.get(keys[i]));
                    }
                }
                else {
                    currentEntry.setAttribute(name, valueString);
                }
                // contains uses equals, so kind is set only when the name matches a listed name
                // exactly, including case.
                if (borderProperties.contains(name)) {
                    currentEntry.kind = borderKind;
                }
            }
            else {
                // Map mode works the same way but writes into targetMap, so a later declaration
                // replaces an earlier one with the same key.
                Map valueMap = valueMapper.mapValue(name, values);
                String valueString = serializeValue(values, name);
                if (valueMap != null) {
                    targetMap.putAll(valueMap);
                }
                else {
                    targetMap.put(name, valueString);
                }
            }
        }

        /**
         * text is set before parsing, so the raw piece is kept even if parsing yields no
         * declaration. A new ValueMapper is made per piece. An IOException is printed, and the
         * entry keeps whatever was set so far.
         */
        void parseEntry(StyleEntry refStyleEntry, String refId) {
            currentEntry = refStyleEntry;
            this.valueMapper = new ValueMapper();
            this.currentEntry.text = refId;
            StyleMerger.this.parser.b(this);
            try {
                StyleMerger.this.parser.e(new org.w3c.css.sac.InputSource(new StringReader(refId)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void parseValue(String refId, Map refMap) {
            // currentEntry is left as it is; parseStyle uses a new handler whose currentEntry is
            // null, so map mode is taken.
            this.targetMap = refMap;
            this.valueMapper = new ValueMapper();
            StyleMerger.this.parser.b(this);
            try {
                StyleMerger.this.parser.e(new org.w3c.css.sac.InputSource(new StringReader(refId)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Serializes a chain of lexical units back to css text.
         * Units of the listed types are followed by a space, "uri(" is written
         * as "url(", and "font-family" identifiers are trimmed unless another
         * identifier follows.
         */
        String serializeValue(org.w3c.css.sac.LexicalUnit vals, String name) {
            // Units of type 13 write val.b() followed by a space, while type 0 and the types in
            // the listed set write their text followed by a space. Every other unit is written
            // without a separator, so it joins the next unit's text directly.
            StringBuffer buf = new StringBuffer();
            org.w3c.css.sac.LexicalUnit val = vals;
            while (val != null) {
                final short type = val.k();
                if (type == 13) {
                    buf.append(val.b() + " ");
                } else if (type != 21 && type != 17 && type != 18 && type != 15 && type != 16 && type != 20
                        && type != 19 && type != 22 && type != 23 && type != 28 && type != 32 && type != 28
                        && type != 30 && type != 29 && type != 33 && type != 34 && type != 42 && type != 0) {
                    if (type == 24) {
                        final String s = val.toString().trim();
                        if(s.indexOf("uri(") == 0){
                            buf.append("url(" + s.substring("uri(".length()));
                        }
                    } else if (type == 35 && name != null && name.trim().equalsIgnoreCase("font-family")) {
                        if(val.f() != null && val.f().k() == 35){
                            buf.append(val.toString());
                        }else{
                            buf.append(val.toString().trim());
                        }
                    } else {
                        buf.append(val);
                    }
                } else {
                    buf.append(val + " ");
                }
                val = val.f();
            }
            return buf.toString();
        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c(java.lang.String, java.lang.String)
         */
        public void c(String arg0, String arg1) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c()
         */
        public void c() throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(java.lang.String)
         */
        public void b(String arg0) throws CSSException {
            // Only entry mode keeps these strings, and the list is created on the first one.
            if (currentEntry.comments == null) {
                currentEntry.comments = new ArrayList();
            }
            currentEntry.comments.add(arg0);

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#d(java.lang.String, java.lang.String)
         */
        public void d(String name, String mediumOrRule2) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c(java.lang.String)
         */
        public void c(String rule) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c(org.w3c.css.sac.InputSource)
         */
        public void c(org.w3c.css.sac.InputSource node) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(org.w3c.css.sac.InputSource)
         */
        public void b(org.w3c.css.sac.InputSource node) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(org.w3c.css.sac.SACMediaList)
         */
        public void b(SACMediaList rule) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c(org.w3c.css.sac.SACMediaList)
         */
        public void c(SACMediaList rule) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#c(org.w3c.css.sac.SelectorList)
         */
        public void c(org.w3c.css.sac.SelectorList rule) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(org.w3c.css.sac.SelectorList)
         */
        public void b(org.w3c.css.sac.SelectorList rule) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(java.lang.String, org.w3c.css.sac.SACMediaList, java.lang.String)
         */
        public void b(String name, SACMediaList rule, String base) throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b()
         */
        public void b() throws CSSException {

        }

        /* (non-Javadoc)
         * @see org.w3c.css.sac.DocumentHandler#b(java.lang.String, java.lang.String)
         */
        public void b(String name, String base) throws CSSException {

        }
    }
}
