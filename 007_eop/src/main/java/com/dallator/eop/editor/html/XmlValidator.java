package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.util.LangBase;

import java.io.StringReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Checks that an HTML document is well-formed XML and follows the basic HTML structure rules.
 */
public class XmlValidator {

    /**
     * Tags (besides block tags) that are not allowed inside 'pre', each enclosed in underscores.
     */
    public static String PRE_EXCLUDED_TAGS = "_img_object_applet_big_small_font_basefont_";

    /**
     * This stack holds the open, non-empty elements in document order. Its top is the innermost
     * open element.
     */
    static class XmlElementStack extends Stack {
        LangBase messages;

        public XmlElementStack(LangBase messages) {
            this.messages = messages;
        }

        /**
         * Checks the nesting of a start tag and pushes it unless it is an empty element.
         *
         * @param tag      to check.
         * @param ignoredTags tags passed on to the block tag check
         * @throws Exception If the tag is nested where it is not allowed.
         */
        public void pushElement(MarkupTag tag, Vector ignoredTags) throws Exception {
            // A block tag may only sit directly inside a block container that is not a text block,
            // and 'li' may not sit directly inside 'li'.
            if (StyledElement.isBlockTag(tag.getName(), ignoredTags)) //if it is block tag
            {
                if (!isEmpty()) { //if container not empty
                    MarkupTag prevTag = (MarkupTag) peek();
                    if (!StyledElement.isBlockTag(prevTag.getName(), ignoredTags) //if container is not block element
                            || StyledElement.isParagraphTag(prevTag.getName()) //or container is text block tag
                            ) {
                        throw new Exception("block tag '" + tag.getName() + "' inside inline tag or non block container tag '" + prevTag.getName() + "'");
                    } else {
                        if (tag.getName().equals("li") && prevTag.getName().equals("li")) //nested list element
                        {
                            throw new Exception("'" + tag.getName() + "' inside other '" + prevTag.getName() + "'");
                        }
                    }
                }
            }
            // Empty elements get no end tag, so pushing one would leave it open forever.
            if(!tag.isEmptyTag()){
                push(tag);
            }
        }

        public void closeElement(MarkupTag tag) throws Exception {

            // Popping happens before the compare, so a mismatch has already removed the element.
            // An end tag with nothing open makes Stack.pop throw EmptyStackException.
            MarkupTag lastTag = (MarkupTag) pop();
            if (!(tag.getName().equals(lastTag.getName()) && tag.isClosing())) { //if opened tag isn't equal to the last tag
                throw new Exception(messages.getString("TAG") + " \"" +
                        lastTag.getName() + "\" " + messages.getString("CLOSED_TAG") + " \"" + tag.getName() + "\"");
            }
        }
    }

    /**
     * Returns true or throws; it never returns false. The exception message says which rule
     * failed.
     */
    public static boolean validate(String html, LangBase _messages, Vector ignoredTags, EditorSettings options) throws Exception {

        StringReader reader = null;
        HtmlTokenizer tokenizer = null;
        StringBuffer tagBuffer = null;

        reader = new StringReader(html);
        tokenizer = new HtmlTokenizer(reader, false);

        XmlElementStack tokenStack = new XmlElementStack(_messages);

        boolean bodyTagExists = false;
        boolean headTagExists = false;
        boolean titleTagExists = false;
        boolean htmlTagExists = false;

        boolean isInsidePre = false;

        boolean isInsideProlog = true;
        boolean isFirstElement = true;
        boolean isDocumentElementExists = false;
        boolean isDocumentElementClosed = false;
        String documentElementType = "";

        boolean shouldSkip = false;

        for (; tokenizer.next() != -1;) { //while tokens exist

            int type = tokenizer.getTokenType();

            if (isDocumentElementClosed) {
                if (type == -2) { //if html text exists inside content
                    char[] content = tokenizer.getTokenText().toString().toCharArray();
                    for (int i = 0; i < content.length; i++) { //check if there is something else then whitespace chars
                        // The only chars allowed after the root is closed are space, tab, CR and
                        // LF.
                        if (!(((content[i]) == 32) | (content[i]) == 9 | (content[i]) == 13 | (content[i]) == 10)) {
                            throw new Exception("root element already closed, no more text allowed");
                        }
                    }
                } else {
                    throw new Exception("root element already closed, no more text allowed");
                }
            } else {
                if (type == -3) { //tag

                    MarkupTag t = new MarkupTag();

                    HtmlTokenizer.parseTag(tokenizer.getTokenText(), t);

                    // The continue skips the isFirstElement reset at the end of the loop. A
                    // DOCTYPE or '?' tag read as a tag token therefore still lets a following xml
                    // declaration count as first.
                    if (t.getName().equals("!DOCTYPE") || t.getName().startsWith("?")) {
                        if (t.getName().startsWith("?")) {
                            validateProcessingInstruction(tokenizer.getTokenText().toString(), t, tokenStack, isFirstElement);
                        }
                        continue;
                    }

                    // shouldSkip is a single flag, not a count. The end tag of any of these five
                    // names clears it, even inside another of them. While it is set, other start
                    // tags are not pushed and other end tags are not popped. The structure rules
                    // below still run for them.
                    if (t.getName().equals("script") //if it is script tag
                            || t.getName().equals("applet")
                            || t.getName().equals("object")
                            || t.getName().equals("iframe")
                            || t.getName().equals("map")
                            ) {
                        if (!t.isClosing()) { //if it is start tag
                            shouldSkip = true;
                        } else {
                            shouldSkip = false;
                        }
                    }
                    if (t.getName().equals("pre")) { //if it is pre tag
                        if (!t.isClosing()) { //if it is start tag
                            if (isInsidePre) {
                                throw new Exception("Nested 'pre'");
                            }
                            isInsidePre = true;
                        } else {
                            isInsidePre = false;
                        }
                    }

                    if (t.isClosing()) {
                        if (!(shouldSkip)) {
                            // Once the root's end tag is seen, every later token fails the check
                            // at the top of the loop except whitespace-only text, including
                            // comments and PIs.
                            if (t.getName().equals(documentElementType)) { //if main doc element is closed
                                isDocumentElementClosed = true;
                            }
                            tokenStack.closeElement(t);
                        }
                    } else {
                        // Only a start tag ends the prolog. End tags, comments and PIs leave it
                        // open.
                        isInsideProlog = false;

                        // The skip tags themselves are always pushed, and their end tag arrives
                        // with shouldSkip already cleared, so each one is popped again.
                        if (!shouldSkip
                                || t.getName().equals("script") //if it is script tag
                                || t.getName().equals("applet")
                                || t.getName().equals("object")
                                || t.getName().equals("iframe")
                                || t.getName().equals("map")) {
                            tokenStack.pushElement(t, ignoredTags);

                            if (!isDocumentElementExists) {
                                isDocumentElementExists = true;
                                documentElementType = t.getName();


                                // This check runs after the push, so a rejected root is already on
                                // the stack when the exception leaves.
                                if (!documentElementType.equals("html")) {
                                    throw new Exception("root must be 'html' tag");
                                }
                                // An empty root ends the document at once, so only whitespace may
                                // follow.
                                if (t.isEmptyTag()) {
                                    isDocumentElementClosed = true;
                                }
                            }
                        }

                        //////HTML STRUCTURE RULES
                        if (t.getName().equals("html")) { //if "html" element
                            if (htmlTagExists) {
                                throw new Exception("2nd 'html' tag found ");
                            }
                            htmlTagExists = true;
                        } else if (t.getName().equals("head")) {
                            if (!htmlTagExists) {
                                throw new Exception("'html' tag " + _messages.getString("IS_NOT_FOUND"));
                            }
                            if (headTagExists) {
                                throw new Exception("2nd 'head' tag found");
                            }
                            headTagExists = true;
                        } else if (t.getName().equals("title")) {
                            if (!htmlTagExists) {
                                throw new Exception("'html' tag " + _messages.getString("IS_NOT_FOUND"));
                            }
                            if (!headTagExists) {
                                throw new Exception("'head' tag " + _messages.getString("IS_NOT_FOUND"));
                            }
                            titleTagExists = true;
                        } else if (t.getName().equals("body")) {
                            if (!htmlTagExists) {
                                throw new Exception("'html' tag " + _messages.getString("IS_NOT_FOUND"));
                            }
                            if (bodyTagExists) {
                                throw new Exception("2nd body tag found");
                            }
                            if (t.isEmptyTag()) {
                                throw new Exception("'body' tag can not be an empty tag");
                            } else {
                                bodyTagExists = true;
                            }
                        }

                        ////////////////////END OF HTML STRUCTURE RULES

                        //check if doctyped structure elements are not inside 'body'
                        if (bodyTagExists && !t.getName().equals("body")) {
                            if (HtmlDocument.isStructuralTag(t.getName())) {
                                throw new Exception("'" + t.getName() + "'" + " can not be located inside 'body'");
                            }
                        }

                        if (isInsidePre
                                && !t.getName().equals("pre")) {
                            // The underscores keep the search to whole names. "_img_" matches only
                            // the tag "img", not a name that merely contains it.
                            if (StyledElement.isBlockTag(t.getName(), ignoredTags) || PRE_EXCLUDED_TAGS.indexOf("_" + t.getName() + "_") != -1) {

                                throw new Exception("'" + t.getName() + "'" + " is not allowed within 'pre'");
                            }
                        }
                    }

                    validateName(t.getName()); //first check tag's element
                    Enumeration e = Collections.enumeration(t.getAttributes().values());
                    Enumeration k = Collections.enumeration(t.getAttributes().keySet());
                    for (; k.hasMoreElements();) { //check them for validity
                        String attKey = (String) k.nextElement();
                        validateName(attKey);
                    }


                    // Names are checked before uniqueness, so a bad attribute name is reported
                    // first even when duplicates exist.
                    if (!t.isUnique()) {
                        throw new Exception("attribute name is not unique in tag '" + t.getName() + "'");
                    }
                    for (; e.hasMoreElements(); ) {
                        String attVal = (String) e.nextElement();
                        // Values are checked as attribute content, so "]]>" is allowed there.
                        validateContent(attVal, true);
                    }
                } else if (type == -4) { //comment
                    // A comment whose text contains "<!--" is rejected before its chars are
                    // checked.
                    if (tokenizer.getTokenText().toString().indexOf("<!--") != -1) {
                        throw new Exception("Nested comments");
                    }
                    validateComment(tokenizer.getTokenText().toString());
                } else if (type == -2 && isInsideProlog && tokenizer.getTokenText().toString().matches("[ \t\r\n]*")) {
                    // Whitespace between the prolog items and the root element is allowed.
                } else if (type == -2) { //if html text exists inside content
                    if (isInsideProlog) {
                        throw new Exception("Can not have a content text inside prolog");
                    }

                    String htmlText = tokenizer.getTokenText().toString();
                    String firstTag =  ((MarkupTag) tokenStack.peek()).getName();
                    // Text inside a replaced element other than script is wrapped in a minimal
                    // html/head/title/body skeleton and validated as a whole document, using the
                    // option's language and ignored tags. Any markup in it must therefore nest on
                    // its own. An exception from the nested call ends this validation.
                    if (!firstTag.equals("script") && HtmlElement.isEmbeddedName(firstTag)) {
                        htmlText = "<html><head><title></title></head><body>"+htmlText+"</body></html>";
                        validate(htmlText, options.getLangBase(), options.getTagList(), options);
                    }

                    // Text inside skipped elements skips the escape and char checks.
                    if (!shouldSkip) {
                        validateContent(htmlText, false);
                    }
                } else if (type == -6) { //DOCTYPE declaration
                    if (!isInsideProlog) {
                        throw new Exception("Can not have a DOCTYPE declaration outside prolog");
                    }
                } else if (type == -5) { //CDATA section
                    if (isInsideProlog) {
                        throw new Exception("Can not have a CDATA inside prolog");
                    }
                } else if (type == -7) { //if PI declaration exists
                    MarkupTag t = new MarkupTag();
                    HtmlTokenizer.parseTag(tokenizer.getTokenText(), t, true);
                    t.getName();
                    validateProcessingInstruction(tokenizer.getTokenText().toString(), t, tokenStack, isFirstElement);
                }
            }
            isFirstElement = false;
        }
        // Every element opened must be closed by the end, in nesting order.
        if (!tokenStack.isEmpty()) {
            throw new Exception(_messages.getString("TAGS_NOT_CLOSED"));
        }
        if (htmlTagExists && !headTagExists) {
            throw new Exception("'head' tag " + _messages.getString("IS_NOT_FOUND"));
        }
        // A title is required only once a head exists. A missing head is already reported above.
        if (htmlTagExists && headTagExists && !titleTagExists) {
            throw new Exception("'title' tag " + _messages.getString("IS_NOT_FOUND"));
        }
        if (htmlTagExists && !bodyTagExists) {
            throw new Exception("'body' tag " + _messages.getString("IS_NOT_FOUND"));
        }
        if (!isDocumentElementExists) {
            throw new Exception("document must have a root element");
        }
        return true;
    }

    /**
     * Validate contained in the comment text.
     *
     * @param comment text to check.
     * @return <code>true</code> if all the symbols of the comment are valid.
     * @throws Exception If detected any that the <code>comment</code> is not valid.
     */
    private static boolean validateComment(String comment) throws Exception {
        // Any "--" in a comment is rejected, and so is a trailing '-'. The remaining chars must
        // each pass validateChar.
        if (comment.indexOf("--") != -1) { //if there is invalid substring
            throw new Exception("Comment can't contain \'--\' ");
        }
        if (comment.endsWith("-")) { //if last char is wrong
            throw new Exception("Comment can't end with \'-\' ");
        }
        char[] chars = comment.toCharArray();
        for (int i = 0; i < chars.length; i++) { //check each char for validity
            i = validateCharAt(chars, i);
        }
        return true;
    }


    /**
     * Validate contained in the Processing Instruction text.
     *
     * @param pi text to check.
     * @return <code>true</code> if all the symbols of the processing instruction are valid.
     * @throws Exception If detected any that the <code>processing instruction</code> is not valid.
     */
    private static boolean validateProcessingInstruction(String pi, MarkupTag t, XmlElementStack stack, boolean isFirstElement) throws Exception {
        String xml = pi;
        String piName = t.getName();
        validateName(piName); // check the correctness of the PI name

        // A PI name passes validateName with ':' but is rejected here.
        if (piName.indexOf(":") != -1) { //if PI name contains :
            throw new Exception("PI name can't contain \':\' ");
        }

        if (piName.equalsIgnoreCase("xml")) {

            if (!(stack.isEmpty())) {
                throw new Exception("invalid xml declaration ");
            }

            // The xml declaration must be the very first token. Any token that reaches the end of
            // the loop body clears isFirstElement.
            if (!isFirstElement) {
                throw new Exception("invalid xml declaration ");
            }

            if (!piName.equals("xml")) {
                throw new Exception("the name 'xml' is reserved and must be lower case ");
            }

            if (t.getAttribute("version") == null) {
                throw new Exception("attribute 'version' not found ");
            }


            if (!t.isUnique()) {
                throw new Exception("there are duplicate attributes ");
            }

            Enumeration e = Collections.enumeration(t.getAttributes().keySet());

            int versionIndex = -1;
            int encodingIndex = -1;
            int standaloneIndex = -1;

            for (; e.hasMoreElements();) {

                String attName = (String) e.nextElement();

                if (attName.equals("version")) {
                    // Order is judged by the first occurrence of each keyword anywhere in the raw
                    // declaration text. For '<?xml version="1.0" encoding="UTF-8"?>', version is
                    // at 6 and encoding at 20, so the order is accepted. An absent attribute keeps
                    // -1 and skips its comparisons.
                    versionIndex = xml.indexOf("version");
                } else if (attName.equals("encoding")) {
                    encodingIndex = xml.indexOf("encoding");
                } else if (attName.equals("standalone")) {
                    // The standalone value must match "yes" or "no" exactly, in lower case.
                    if (!(t.getAttribute("standalone").equals("yes") | t.getAttribute("standalone").equals("no"))) {
                        throw new Exception("standalone must have value 'yes' or 'no'");
                    } else {
                        standaloneIndex = xml.indexOf("standalone");
                    }
                } else {
                    throw new Exception("attribute '" + attName + "' was not expected");
                }
            }

            if (versionIndex > encodingIndex && encodingIndex != -1) {
                throw new Exception("invalid syntax for xml declaration");
            }

            if (encodingIndex > standaloneIndex && standaloneIndex != -1) {
                throw new Exception("invalid syntax for xml declaration");
            }

            if (versionIndex > standaloneIndex && standaloneIndex != -1) {
                throw new Exception("invalid syntax for xml declaration");
            }

        }


        char[] chars = xml.toCharArray();
        for (int i = 0; i < chars.length; i++) { //check each char for validity
            i = validateCharAt(chars, i);
        }
        return true;
    }


    /**
     * Xml element form check-up of the <code>name</code> 's string
     * validity.
     *
     * @param name name to check
     * @return <code>true</code> if <code>name</code> fulfill all name tag specifications.
     * @throws Exception If <code>name</code> includes tag specifications violations.
     */
    private static boolean validateName(String name) throws Exception {
        // A name must start with a letter or '_'. After that, letters, digits, '.', '-', '_' and
        // ':' are allowed, so "1abc" is rejected.
        if (name.length() == 0) { //if name is empty
            throw new Exception("name is empty");
        }
        char[] chars = name.toCharArray();
        if (!((chars[0] == '_') | Character.isLetter(chars[0]))) {
            throw new Exception("a name '" + name + "' was started with invalid char " + chars[0]);
        }
        for (int i = 1; i < chars.length; i++) {
            char ch = chars[i];
            if (!(ch == '.' || ch == '-' || ch == '_' || ch == ':' || Character.isLetterOrDigit(ch))) {
                throw new Exception("a name contains the invalid character " + ch);
            }
        }
        return true;
    }

    /**
     * content's string  validity.
     *
     * @param content content to check
     * @return <code>true</code> if <code>content</code> fulfill all HTML specifications.
     * @throws Exception If <code>content</code> includes HTML violations.
     */
    private static boolean validateContent(String content, boolean isInAttribute) throws Exception {

        char[] chars = content.toCharArray();

        int i = 0;
        boolean entityFound = false;

        // Empty content always passes.
        if (content.length() == 0) {
            return true;
        }

        for (; (i < chars.length); i++) {

            if (chars[i] == '&') { //search for an entity reference
                for (int j = i + 1; (j < chars.length); j++) {
                    if (chars[j] == ';') {
                        String entity = content.substring(i, j + 1);
                        String unescapedEntity = HtmlTokenizer.unescape(entity);
                        if (entity.startsWith("&#")) {
                            if (entity.substring(2, 3).equals("x")) {
                                char[] _chars = entity.substring(3).toCharArray();
                                // The loop stops one short of the end so the trailing ';' is not
                                // tested. For "&#x41;", substring(3) is "41;" and only '4' and '1'
                                // are checked.
                                for (int _i = 0; _i < _chars.length - 1; _i++) {
                                    if (!((_chars[_i]) >= '0' & (_chars[_i]) <= '9') & //not a digit
                                            !((_chars[_i]) >= 'A' & (_chars[_i]) <= 'F') & //not in hexa range
                                            !((_chars[_i]) >= 'a' & (_chars[_i]) <= 'f')) { //not in hexa range
                                        throw new Exception("an invalid character : " + _chars[_i] + " was found inside an entity reference ");
                                    }

                                }
                            } else {
                                char[] _chars = entity.substring(2).toCharArray();
                                for (int _i = 0; _i < _chars.length - 1; _i++) {
                                    if (!((_chars[_i]) >= '0' & (_chars[_i]) <= '9')) { //not in decimal range
                                        throw new Exception("an invalid character : " + _chars[_i] + " was found inside an entity reference ");
                                    }

                                }
                            }
                        }

                        if (entity.startsWith("&#x")) {
                            // These length checks reject number references with no digits: "&#x;"
                            // has length 4 (under 5), and "&#;" has length 3 (under 4).
                            if (entity.length() < 5) {
                                throw new Exception("unknown entity : " + entity);
                            }
                        } else if (entity.charAt(1) == '#') {
                            if (entity.length() < 4) {
                                throw new Exception("unknown entity : " + entity);
                            }
                        }

                        // Each entity runs from '&' to the first ';', and the scan stops early at
                        // any char that is not a letter, digit or '#'. A match moves i to just
                        // past the ';', and the i-- below cancels the loop's i++. For "a&amp;b",
                        // '&' is at 1 and ';' at 5, so i becomes 6, then 5, then 6 again at 'b'.
                        // An '&' with no such ';' falls through to the unescape-character error.
                        validateChar(unescapedEntity.charAt(0));
                        // An entity that unescapes to itself, ignoring case, is treated as unknown
                        // rather than passed through.
                        if (!entity.equalsIgnoreCase(unescapedEntity)) {
                            i = j + 1;
                            entityFound = true;
                        } else {
                            throw new Exception("unknown entity : " + entity);
                        }

                        break;
                    } else if (!(Character.isLetterOrDigit(chars[j])) && chars[j] != '#') {
                        break;
                    }
                }
            }

            if (i >= chars.length) {
                break;
            } else {
                if (entityFound) {
                    entityFound = false;
                    i--;
                } else {
                    if (chars[i] == '<' || chars[i] == '&') { //if it contains unescape character
                        throw new Exception("unescape character : " + chars[i]);
                    } else if (chars[i] == ']' && !isInAttribute) { //if in content , and ]
                        // The "]]>" check needs three chars left from i and applies only outside
                        // attributes.
                        if (i + 2 < chars.length) { //if char sequence is possible
                            if (content.substring(i, i + 3).equals("]]>")) {
                                throw new Exception("literal string ]]> is not allowed in content");
                            }
                        }
                    }

                    i = validateCharAt(chars, i);
                }

            }

        }
        return true;
    }

    /**
     * Check-up of the <code>c</code> character's validity.
     *
     * @param c char to check
     * @return <code>true</code> if <code>c</code> fulfill all unicode specification.
     * @throws Exception If <code>c</code> violates unicode specification.
     */
    private static boolean validateChar(char c) throws Exception {
        // Each UTF-16 unit is checked alone. Tab, LF, CR, 0x20-0xD7FF and 0xE000-0xFFFD pass, so
        // surrogate halves (0xD800-0xDFFF) and other control chars throw.
        if (!(((c) == 9) | ((c) == 0xA) | ((c) == 0xD) | //tab, line feed, carriage return
                ((c) >= 0x20 & (c) <= 55295) | //if in range from #x0020 to #xD7FF
                ((c) >= 57344 & (c) <= 65533) | //if in range from #xE000 to #xFFFD
                ((c) >= 65536 & (c) <= 1114111))) { //if in range from #x10000 to #x10FFFF
            throw new Exception("invalid character " + c);
        }
        return true;
    }

    /**
     * Checks the char at <code>i</code>, treating a surrogate pair as one supplementary char.
     *
     * @return the index of the last char consumed.
     */
    private static int validateCharAt(char[] chars, int i) throws Exception {
        if (Character.isHighSurrogate(chars[i]) && i + 1 < chars.length && Character.isLowSurrogate(chars[i + 1])) {
            return i + 1; //in range from #x10000 to #x10FFFF
        }
        validateChar(chars[i]);
        return i;
    }

}
