/*
 * StyleMerger combines or removes inline CSS style text by parsing it with the Flute SAC parser.
 * merge and subtract split both strings at ';' into StyleDeclaration objects, each filled by
 * CssParseHandler. The handler records the property name and the properties expanded by
 * RuleLookup, and marks border names with borderKind. Each declaration of the second string is
 * then applied in turn to the list from the first. Border-kind ones go through a new BorderMerger,
 * which can fold all border declarations into one BorderDeclaration. toCssText joins the result
 * again. Each instance's parser is shared by every handler it creates; each parse first registers
 * its own handler, and borderProperties is static and shared by every instance.
 */
package com.dallator.eop.editor.html;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;
import org.w3c.flute.parser.Parser;

import com.dallator.eop.editor.document.AttributeSet;

/**
 * Merges and subtracts inline CSS style declarations.
 */
public class StyleMerger
 {

    /**
     * Created in the constructor and reused for every parse of this instance. Each CssParseHandler
     * sets itself as the parser's document handler before parsing.
     */
    Parser parser = null;


    InputSource scanner = null;


    /**
     * Marker stored in StyleDeclaration.kind. Declarations whose names are not in borderProperties
     * keep the default kind 0.
     */
    static int borderKind = 1;

    /**
     * Shared by every instance. A parsed declaration whose property name is in this list gets
     * borderKind (see CssParseHandler.property), and that kind routes merge and subtract through
     * BorderMerger. The first constructor call fills it.
     */
    static ArrayList borderProperties = new ArrayList();

    public StyleMerger () {
        // Later instances find the list already filled and only create their parser. The first
        // call adds 20 names: the four all-side names, the four side names, and the twelve
        // per-side longhands.
        if (!borderProperties.isEmpty()) {
            parser = new Parser();
            return;
        }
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

        parser = new Parser();
    }

    /**
     * Writes "name: value" pairs joined by "; " with no trailing separator, in the map's iteration
     * order. An empty map gives "".
     */
    public static String toCssString (Map map) {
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
     * Each ';'-separated piece is parsed on its own, with a fresh StyleDeclaration and a shared
     * handler. String.split drops trailing empty pieces, so "a: b;" yields one declaration and ";"
     * yields none. An empty text still yields one declaration, parsed from "".
     */
    public List parseDeclarations (String cssText) {
        String split[] = cssText.split(";");
        List result = new ArrayList();
        StyleDeclaration decl = null;
        CssParseHandler handler = new CssParseHandler();
        for (int i = 0; i < split.length; i++) {
            decl = new StyleDeclaration();
            handler.parseDeclaration(decl, split[i]);
            result.add(decl);
        }
        return result;
    }

    /**
     * Parses the whole text in one pass in the handler's map mode. Shorthands that RuleLookup
     * expands are stored under their longhand keys, and a later property overwrites an earlier
     * key.
     */
    public Map parseMap (String cssText) {
        Map result = new HashMap();
        CssParseHandler handler = new CssParseHandler();
        handler.parseStyleInto(cssText, result);
        return result;
    }

    /**
     * Merge two style Strings
     *
     * @param style1
     *               base style
     * @param style2
     *               style to merge into the base style
     * @return String merged style
     */
    public String merge (String style1, String style2) {
        // Declarations of style2 are applied one at a time, in order, so a later one can override
        // an earlier one. For example, merge("color: red", "margin: 0") matches nothing, appends
        // the margin declaration and returns "color: red; margin: 0".
        style1 = style1.trim();
        style2 = style2.trim();
        List lastState = parseDeclarations(style1);
        List toSet = parseDeclarations(style2);
        for (int i = 0; i < toSet.size(); i++) {
            mergeDeclaration(lastState, (StyleDeclaration) toSet.get(i));
        }
        return toCssText(lastState);
    }


    /**
     * subtract style
     *
     * @param style1
     *               base style
     * @param style2
     *               style to remove from the base style
     * @return String remaining style
     */
    public String subtract (String style1, String style2) {
        // Each declaration of style2 removes every same-named entry from the style1 list. For
        // example, subtract("color: red", "color: red") empties the list, and toCssText then
        // returns null.
        style1 = style1.trim();
        style2 = style2.trim();
        List lastState = parseDeclarations(style1);
        List toSet = parseDeclarations(style2);
        for (int i = 0; i < toSet.size(); i++) {
            removeDeclaration(lastState, (StyleDeclaration) toSet.get(i));
        }
        return toCssText(lastState);
    }

    /**
     * Each declaration contributes its getValue text, trimmed, joined by "; ". An empty list
     * returns null, not "".
     */
    String toCssText (List list) {
        StringBuffer result = null;
        for (int i = 0; i < list.size(); i++) {
            if (result == null) {
                result = new StringBuffer();
            }
            result.append(((StyleDeclaration) list.get(i)).getValue().trim());
            if (i != list.size() - 1) {
                result.append("; ");
            }
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Names are compared trimmed and without case. Every matching entry is updated, not just the
     * first. The returned value is non-null only from the border path, where it is the
     * BorderMerger's combined declaration.
     */
    private StyleDeclaration mergeDeclaration (List lastState,
            StyleDeclaration setting) {
        StyleDeclaration match = null;
        if (setting.kind == borderKind) {
            match = new BorderMerger().mergeShorthand(lastState, setting);
        } else {
            boolean found = false;
            for (int i = 0; i < lastState.size(); i++) {
                StyleDeclaration old = (StyleDeclaration) lastState.get(i);
                if (old.propertyName != null && setting.propertyName != null
                        && old.propertyName.toLowerCase().trim().equalsIgnoreCase(
                        setting.propertyName.toLowerCase().trim())) {
                    // The matching entry stays where it is in the list. Setting modified makes
                    // getValue rebuild it from its map instead of returning its raw text.
                    old.setAttributes(setting.getMap());
                    old.modified = true;
                    found = true;
                }
            }
            // if there is no previous value we simply add the new
            // one to the end of the list
            if (!found) {
                lastState.add(setting);
            }
        }
        return match;
    }

    private StyleDeclaration removeDeclaration (List lastState,
            StyleDeclaration setting) {
        StyleDeclaration match = null;
        if (setting.kind == borderKind) {
            new BorderMerger().deleteShorthand(lastState, setting);
        } else {
            // After a removal, i-- keeps the loop on the element that moved into the freed slot,
            // so adjacent matches are not skipped.
            for (int i = 0; i < lastState.size(); i++) {
                StyleDeclaration old = (StyleDeclaration) lastState.get(i);
                if (old.propertyName != null
                        && old.propertyName.toLowerCase().trim().equalsIgnoreCase(
                        setting.propertyName.toLowerCase().trim())) {
                    lastState.remove(old);
                    i--;
                }
            }
        }
        return match;
    }

    /**
     * A SAC handler with two modes. When current is set (parseDeclaration), properties fill that
     * StyleDeclaration; when current is null (parseStyleInto), they go into target. Only comment
     * and property do anything; the other callbacks are empty.
     */
    class CssParseHandler implements DocumentHandler
     {

        StyleDeclaration current = null;


        RuleLookup valueParser = null;


        Map target = null;

        /**
         * Comments attach to the declaration being parsed. In map mode, current is null and they
         * are dropped.
         */
        public void comment (String comment) throws CSSException {
            if (current == null) {
                return;
            }
            if (current.comments == null) {
                current.comments = new ArrayList();
            }
            current.comments.add(comment);
        }

        public void startDocument (InputSource source)
                throws CSSException {
        // do nothing
        }

        public void startFontFace () throws CSSException {
        // do nothing
        }

        public void startMedia (SACMediaList media) throws CSSException {
        // do nothing
        }

        public void namespaceDeclaration (String prefix, String uri) throws CSSException {
        // do nothing
        }

        public void endSelector (SelectorList selectors) throws CSSException {
        // do nothing
        }

        public void ignorableAtRule (String atRule) throws CSSException {
        // do nothing
        }

        public void importStyle (String uri, SACMediaList media,
                String defaultNamespaceURI) throws CSSException {
        // do nothing
        }

        public void startPage (String name, String pseudoPage) throws CSSException {
        // do nothing
        }

        /**
         * Here value is the property name and priori is the !important flag. If RuleLookup expands
         * the name, the longhands are stored instead of the name itself; otherwise the name is
         * stored with the serialized value text. The border check is an exact, case-sensitive list
         * lookup, so "border-top" is marked and "BORDER" is not.
         */
        public void property (String value, LexicalUnit lexicalUnit,
                boolean priori)
                throws CSSException {
            if (current != null) {
                current.propertyName = value;
                current.important = priori;
                String cssValue = serializeValue(lexicalUnit, value);
                Map attributes = valueParser.expandShorthand(value, lexicalUnit);
                if (attributes != null) {
                    Object[] objects = attributes.keySet()
                            .toArray();
                    for (int i = 0; i < objects.length; i++) {
                        current.setProperty((String) objects[i],
                                (String) attributes.get(objects[i]));
                    }
                } else {
                    current.setProperty(value, cssValue);
                }
                if (StyleMerger.borderProperties.contains(value)) {
                    current.kind = StyleMerger.borderKind;
                }
            } else {
                Map attributes = valueParser.expandShorthand(value, lexicalUnit);
                String cssValue = serializeValue(lexicalUnit, value);
                if (attributes != null) {
                    target.putAll(attributes);
                } else {
                    target.put(value, cssValue);
                }
            }
        }

        public void endDocument (InputSource source) throws CSSException {
        // do nothing
        }

        public void endFontFace () throws CSSException {
        // do nothing
        }

        public void endMedia (SACMediaList media) throws CSSException {
        // do nothing
        }

        public void endPage (String name, String pseudoPage) throws CSSException {
        // do nothing
        }

        public void startSelector (SelectorList selectors) throws CSSException {
        // do nothing
        }

        /**
         * A fresh RuleLookup is made for every parse. rawText keeps the piece untrimmed, as split
         * produced it; toCssText trims it when writing. An IOException is printed and swallowed,
         * and the declaration keeps whatever was set before the failure.
         */
        void parseDeclaration (StyleDeclaration target, String value) {
            this.current = target;
            valueParser = new RuleLookup();
            this.current.rawText = value;
            parser.setDocumentHandler(this);

            try {
                parser.parseStyleDeclaration(new InputSource(new StringReader(value)));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * current stays null because parseMap always uses a new handler, which keeps the property
         * callback in map mode.
         */
        void parseStyleInto (String cssText, Map result) {
            this.target = result;
            valueParser = new RuleLookup();
            parser.setDocumentHandler(this);
            try {
                parser.parseStyleDeclaration(new InputSource(new StringReader(cssText)));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Rebuilds value text from the lexical unit chain. Each unit's text is followed by a space,
         * except within a font-family name. For type 24, text starting with "uri(" is rewritten to start with
         * "url(", and other text of that type is not appended.
         */
        String serializeValue (LexicalUnit value, String propertyName) {
            StringBuffer back = new StringBuffer();
            LexicalUnit actual = value;
            // Each branch except the font-family one and the non-"uri(" case of type 24 appends a
            // trailing space, so the result usually ends in a space. buildShorthand trims it away.
            while (actual != null) {

                short type = actual.getLexicalUnitType();
                if (type == 13) {
                    back.append(actual.getIntegerValue() + " ");
                } else if (type == 21 || type == 17 || type == 18 || type == 15 || type == 16 || type == 20 || type == 19 || type == 22 || type == 23 || type == 28 || type == 32 || type == 28 || type == 30 || type == 29 || type == 33 || type == 34 || type == 42 || type == 0) {
                    back.append(LexicalUnits.text(actual) + " ");
                } else if (type == 24) {
                    String img = LexicalUnits.text(actual);
                    if (img.indexOf("uri(") == 0) {
                        back.append("url(" + img.substring(4) + " ");
                    }

                } else if (type == 35 && propertyName != null && propertyName.trim().equalsIgnoreCase("font-family")) {

                    // A font-family unit followed by an identifier is followed by a space so the
                    // names stay apart. The last unit gets none.
                    if (actual.getNextLexicalUnit() != null
                            && actual.getNextLexicalUnit().getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
                        back.append(LexicalUnits.text(actual) + " "); // Verdana
                        // Arial
                    } else {
                        back.append(LexicalUnits.text(actual));
                    }
                } else {
                    back.append(LexicalUnits.text(actual) + " ");
                }
                actual = actual.getNextLexicalUnit();
            }
            return back.toString();
        }

    }

    /**
     * One declaration piece. The AttributeSet holds its expanded properties and rawText keeps the
     * original piece. getValue returns the raw text while the declaration is unmodified, and
     * rebuilds it from the properties once modified is set.
     */
    class StyleDeclaration extends AttributeSet
     {

        protected List comments;


        protected String propertyName;


        protected String rawText;


        /**
         * 0 by default. CssParseHandler.property sets it to borderKind for names found in
         * borderProperties.
         */
        protected int kind;


        protected boolean important = false;


        protected boolean modified = false;

        protected void replaceAttributes (Map attributeMap) {
            setAttributes(attributeMap);
        }

        /**
         * Prints the attribute set, then the raw text, then any collected comments.
         */
        @Override
        public String toString () {
            StringBuffer result = new StringBuffer(super.toString());
            result.append("preserved : ");
            result.append(rawText);
            result.append("  ");
            if (comments != null) {
                result.append(" comment : ");
                for (int i = 0; i < comments.size(); i++) {
                    result.append((String) comments.get(i));
                }
            }
            return result.toString();
        }

        protected String getValue () {
            return modified ? buildShorthand() : rawText;
        }

        /**
         * Pairs are written as "key:value" with the value trimmed, joined by "; ". For example, a
         * map holding color -> "blue " gives "color:blue".
         */
        protected String buildShorthand () {
            StringBuffer result = new StringBuffer();
            Set<String> keys = (Set<String>) getMap().keySet();

            for (String key : keys) {
                String value = getProperty(key);
                if (result.length() > 0) {
                    result.append("; ");
                }
                result.append(key);
                result.append(":");
                result.append(value.trim());
            }
            return result.toString();
        }
    }

    /**
     * Gathers several border declarations into one set of per-side properties. getValue writes one
     * "border:" shorthand when all four sides agree on width, style and color, and otherwise four
     * side shorthands.
     */
    class BorderDeclaration extends StyleDeclaration
     {

        /**
         * Every declaration folded in through addLonghand is appended here.
         */
        List sourceDeclarations = new ArrayList();


        String borderName = "border";


        String topName = "border-top";


        String leftName = "border-left";


        String rightName = "border-right";


        String bottomName = "border-bottom";


        String topColorProp = "border-top-color";


        String topStyleProp = "border-top-style";


        String topWidthProp = "border-top-width";


        String leftColorProp = "border-left-color";


        String leftStyleProp = "border-left-style";


        String leftWidthProp = "border-left-width";


        String rightColorProp = "border-right-color";


        String rightStyleProp = "border-right-style";


        String rightWidthProp = "border-right-width";


        String bottomColorProp = "border-bottom-color";


        String bottomStyleProp = "border-bottom-style";


        String bottomWidthProp = "border-bottom-width";


        /**
         * All four arrays list the sides in the order top, left, right, bottom, so the same index
         * means the same side. buildBorderSides relies on this to pair each side with its
         * properties.
         */
        String[] colorProps = { topColorProp, leftColorProp, rightColorProp,
                bottomColorProp };


        String[] styleProps = { topStyleProp, leftStyleProp, rightStyleProp,
                bottomStyleProp };


        String[] widthProps = { topWidthProp, leftWidthProp, rightWidthProp,
                bottomWidthProp };


        String[] sideNames = { topName, leftName, rightName, bottomName };

        BorderDeclaration () {
        }

        @Override
        protected String getValue () {
            String value = buildBorderAll();
            if (value != null) {
                return value;
            } else {
                return buildBorderSides();
            }
        }

        /**
         * Sides are joined by ";" with no space. For example, with only the top width "1px" set,
         * the result is "border-top: 1px none white;border-left: 0px none white;border-right: 0px
         * none white;border-bottom: 0px none white".
         */
        String buildBorderSides () {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < sideNames.length; i++) {
                result.append(formatSide(sideNames[i], getProperty(widthProps[i]),
                        getProperty(styleProps[i]), getProperty(colorProps[i])));
                if (i != sideNames.length - 1) {
                    result.append(";");
                }
            }
            return result.toString();
        }

        /**
         * A missing width, style or color is written as "0px", "none" or "white".
         */
        String formatSide (String side, String width, String style,
                String color) {
            StringBuffer result = new StringBuffer();
            result.append(side);
            result.append(": ");
            result.append(width == null ? "0px" : width);
            result.append(" ");
            result.append(style == null ? "none" : style);
            result.append(" ");
            result.append(color == null ? "white" : color);
            return result.toString();
        }

        /**
         * All four sides are equal here, so the bottom side's values stand for all of them,
         * spelled as the bottom side has them.
         */
        String buildBorderAll () {
            StringBuffer result = new StringBuffer();
            if (allEqual(colorProps) && allEqual(styleProps)
                    && allEqual(widthProps)) {
                result.append("border: ");
                result.append(getProperty(bottomWidthProp));
                result.append(" ");
                result.append(getProperty(bottomStyleProp));
                result.append(" ");
                result.append(getProperty(bottomColorProp));
                return result.toString();
            } else {
                return null;
            }
        }

        /**
         * Neighbours are compared pairwise, ignoring case. A null anywhere fails the test, either
         * directly or through equalsIgnoreCase(null). For example, "Red", "red", "RED", "red"
         * passes.
         */
        boolean allEqual (String[] properties) {
            for (int j = 0; j < properties.length - 1; j++) {
                String value = getProperty(properties[j]);
                if (value == null) {
                    return false;
                }
                if (!value.equalsIgnoreCase(getProperty(properties[j + 1]))) {
                    return false;
                }
            }
            return true;
        }


    }

    /**
     * internal class to merge the shorthand border-property with its
     * longhand parts
     */
    class BorderMerger
     {

        /**
         * Created lazily by addLonghand. While it is null, applyMerge and removeBorderLonghands
         * use their simple append or remove paths.
         */
        BorderDeclaration borderDecl = null;


        List borderCandidates = new ArrayList();


        String colorProp = "border-color";


        String widthProp = "border-width";


        String styleProp = "border-style";


        String noneValue = "none";


        String mediumValue = "medium";


        String transparentValue = "transparent";


        /**
         * The three all-side names. collectLonghands holds these back as candidates until another
         * border declaration appears.
         */
        List shorthandProps = new ArrayList();

        BorderMerger () {
            shorthandProps.add(colorProp);
            shorthandProps.add(widthProp);
            shorthandProps.add(styleProp);
        }

        /**
         * Keeps the list's order and returns a new list, so later removals from lastState do not
         * change it.
         */
        List borderDeclarationsOf (List list) {
            List result = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                StyleDeclaration decl = (StyleDeclaration) list.get(i);
                if (decl.kind == borderKind) {
                    result.add(decl);
                }
            }
            return result;
        }

        /**
         * Returns borderDecl, which is null when every border declaration in lastState was an
         * all-side name.
         */
        StyleDeclaration mergeShorthand (List lastState,
                StyleDeclaration setting) {
            List borderDecls = borderDeclarationsOf(lastState);
            collectLonghands(borderDecls);
            applyMerge(lastState, setting, borderDecls);
            return borderDecl;
        }

        /**
         * When borderDecl exists, all earlier border declarations leave the list and the combined
         * one is appended at the end. The setting is folded in after them.
         */
        void applyMerge (List lastState, StyleDeclaration setting,
                List borderDecls) {
            if (borderDecl == null) {
                appendOrMerge(lastState, setting);
            } else {
                lastState.removeAll(borderDecls);
                lastState.add(borderDecl);
                addLonghand(setting);
            }
        }

        /**
         * A border-color, border-width or border-style declaration met before any other border
         * declaration only becomes a candidate; the first other border declaration folds the
         * candidates in before itself. Once borderDecl exists, every later one is folded into it.
         */
        void collectLonghands (List borderDecls) {
            for (int i = 0; i < borderDecls.size(); i++) {
                StyleDeclaration longhand = (StyleDeclaration) borderDecls.get(i);

                // propertyName is non-null here, because kind is only set to borderKind together
                // with a name.
                if (shorthandProps.contains(longhand.propertyName.toLowerCase()
                        .trim())) {
                    if (borderDecl == null) {
                        borderCandidates.add(longhand);
                    } else {
                        addLonghand(longhand);
                    }
                } else {
                    if (borderDecl == null) {
                        for (int j = 0; j < borderCandidates.size(); j++) {
                            addLonghand((StyleDeclaration) borderCandidates.get(j));
                        }
                        borderCandidates.clear();
                    }
                    addLonghand(longhand);
                }
            }
        }

        /**
         * Works like mergeShorthand, but removes values where that method adds them.
         */
        void deleteShorthand (List lastState,
                StyleDeclaration setting) {
            List borderDecls = borderDeclarationsOf(lastState);
            collectLonghands(borderDecls);
            removeBorderLonghands(lastState, borderDecls, setting);
        }

        void removeBorderLonghands (List lastState, List borderDecls,
                StyleDeclaration setting) {
            // With no combined declaration, same-named border declarations are removed outright.
            // If none matched, a message is printed to standard output.
            if (borderDecl == null) {
                boolean found = false;
                for (int i = 0; i < borderDecls.size(); i++) {
                    StyleDeclaration old = (StyleDeclaration) borderDecls.get(i);
                    if (old.propertyName.toLowerCase().trim().equalsIgnoreCase(
                            setting.propertyName.toLowerCase().trim())) {
                        lastState.remove(old);
                        found = true;
                    }
                }
                if (!found) {
                    System.out.println("style want to be deleted not found");
                }
            } else {
                // now split shorthand and apply to borderDecl
                Map decl = setting.getMap();
                if (!decl.isEmpty()) {
                    ArrayList list = new ArrayList(decl.keySet());
                    for (Object aList : list) {
                        String key = (String) aList;
                        // A per-side key resets that aspect on all four sides, not only the named
                        // side. For example, a border-top-color key sets every side's color to
                        // "transparent", and after that the colors may again compare equal in
                        // buildBorderAll.
                        if (key.equalsIgnoreCase("border-top-color")
                                || key.equalsIgnoreCase("border-left-color")
                                || key.equalsIgnoreCase("border-right-color")
                                || key.equalsIgnoreCase("border-bottom-color")) {
                            for (int i = 0; i < borderDecl.colorProps.length; i++) {
                                borderDecl.setProperty(borderDecl.colorProps[i],
                                        transparentValue);
                            }
                        } else if (key.equalsIgnoreCase("border-top-width")
                                || key.equalsIgnoreCase("border-left-width")
                                || key.equalsIgnoreCase("border-right-width")
                                || key.equalsIgnoreCase("border-bottom-width")) {
                            for (int i = 0; i < borderDecl.colorProps.length; i++) {
                                borderDecl.setProperty(borderDecl.widthProps[i],
                                        "0px");
                            }
                        } else if (key.equalsIgnoreCase("border-top-style")
                                || key.equalsIgnoreCase("border-left-style")
                                || key.equalsIgnoreCase("border-right-style")
                                || key.equalsIgnoreCase("border-bottom-style")) {
                            for (int i = 0; i < borderDecl.colorProps.length; i++) {
                                borderDecl.setProperty(borderDecl.styleProps[i],
                                        "none");
                            }
                        }
                    }
                }

                // As in applyMerge, the separate border declarations are replaced by the combined
                // one, now at the end of the list.
                lastState.removeAll(borderDecls);
                lastState.add(borderDecl);
            }
        }

        /**
         * Each call copies the setting's properties into the combined declaration.
         */
        void addLonghand (StyleDeclaration setting) {
            if (borderDecl == null) {
                borderDecl = new BorderDeclaration();
            }
            borderDecl.sourceDeclarations.add(setting);
            borderDecl.setAttributes(setting.getMap());
        }

        /**
         * Candidates are searched from the last one. The first border-color or border-width found
         * with the setting's own name takes the setting's attributes and raw text and nothing is
         * appended. modified stays false, so the setting's raw text is what gets written.
         */
        void appendOrMerge (List lastState, StyleDeclaration setting) {

            // Scanning from the end finds the latest candidate first.
            for (int i = borderCandidates.size() - 1; i >= 0; i--) {
                StyleDeclaration candidate = (StyleDeclaration) borderCandidates
                        .get(i);
                if (candidate.propertyName.equalsIgnoreCase(colorProp) && setting.propertyName.equalsIgnoreCase(colorProp)) {
                    candidate.setAttributes(setting.getMap());
                    candidate.rawText = setting.rawText;
                    return;
                } else if (candidate.propertyName.equalsIgnoreCase(widthProp) && setting.propertyName.equalsIgnoreCase(widthProp)) {
                    candidate.setAttributes(setting.getMap());
                    candidate.rawText = setting.rawText;
                    return;
                }
            }
            // if we didn't find any we add the shorthand
            lastState.add(setting);
        }

        /**
         * Uses only the top side's color. For example, a top color of red gives "border-color:
         * red".
         */
        String colorShorthand (StyleDeclaration setting) {
            return colorProp + ": " + setting.getProperty("border-top-color");
        }

        String widthShorthand (StyleDeclaration setting) {
            return widthProp + ": " + setting.getProperty("border-top-width");
        }

    }

}
