package com.dallator.eop.editor;

import com.dallator.diff.DiffEngine;
import com.dallator.eop.editor.document.CharacterItem;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentItem;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.diff.DocumentProcessor;
import com.dallator.eop.editor.document.diff.RodiffUtils;
import com.dallator.eop.editor.document.nodes.BaseElement;
import com.dallator.eop.editor.document.nodes.ContainerElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.styles.TableTemplate;
import com.dallator.eop.editor.document.styles.TableTemplateManager;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;

public class DocumentEditor {

    EditorSettings document;

    EditorView selectionController;

    EditorModel selection;

    DocumentContext model;

    private Vector changes;

    /**
     * Processors applied to documents loaded by <code>showDiff</code>.
     */
    private List changeList;

    /**
     * Table template handler.
     */
    private TableTemplateManager attributeHandler = null;

    private String text = "";

    /**
     * True while the default antialiasing is used.
     */
    private boolean active = true;

    private String url = null;

    SpellCheckThread attributes;

    private String buffer = new String();

    private String[] defaultAttributes = {"", ""};

    /**
     * Content filter passed to the diff engine.
     */
    String baseUrl = null;

    /**
     * Name of the highlight color.
     */
    private String highlightColor = "red";

    private String borderWidth = "";

    private boolean autoRefresh = true;

    /**
     * Text antialiasing setting: "true", "false" or anything else for the
     * default.
     */
    private String defaultFont = "default";

    /**
     * Antialiasing setting: "true", "false" or anything else for the default.
     */
    private String antialiasing = "default";

    /**
     * <p>
     * Replaces the current document with the provided document and displays
     * the differences to the previous document.
     * </p>
     *
     * @param asXml if true, <code>result</code> is loaded as it is
     * @param result result document (xml compliant)
     * @param other reference document (xml compliant)
     * @param current current document in string form, serialized if null
     * @throws Exception if the document could not be built or loaded
     */
    public void showDiff(boolean asXml, String result, String other, String current)
            throws Exception {
        int pos = -1;

        if (!asXml && (null == result) && (other == null)) {
            pos = selection.getCaretPosition();
        }

        try {
            selectionController.setBorderVisible(true);

            if (null == current) {
                current = getSerializedHtml(false, null, null);
            }

            if (asXml) {
                result = result;
            } else {
                if (0 <= pos) {
                    int idx = current.indexOf("<html");
                    StringBuffer buf = new StringBuffer(result = current.substring(0, idx));
                    if (0 > result.indexOf("<!DOCTYPE")) {
                        buf.append((null != document) && document.hasDoctype() && (null != (result = document.getDoctype()))
                                ? result
                                : "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">");
                    }
                    buf.append("<html").append(' ').append("");
                    buf.append('=').append('"').append("http://www.vendor.example/ns/diff/rodiff").append('"');
                    buf.append(current.substring(idx + "<html".length()));
                    result = buf.toString();
                } else {
                    DiffEngine diff = new DiffEngine();

                    if (null != baseUrl) {
                        diff.setIgnoreContentFilter(baseUrl);
                    }

                    diff.setConfig("codebase", getSourceUrl());
                    result = diff.diff(result, other);
                }
            }

            replaceHtmlQuietly("", applyListeners(result)
                    , false, false);

            if (pos > -1) {
                // restore the caret position
                moveCaretTo(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();

            throw e;
        } finally {
            selectionController.setBorderVisible(false);
        }
    }

    /**
     * <p>
     * Adds a processor that is applied to documents loaded by
     * <code>showDiff</code>.
     * </p>
     *
     * @param processor processor reference
     */
    public void addChangeObserver(DocumentProcessor processor) {
        if (null == changeList) {
            changeList = new ArrayList();
        }
        changeList.add(processor);
    }

    /**
     * <p>
     * Removes a previously added processor.
     * </p>
     *
     * @param processor processor to remove
     * @return boolean true is removed otherwise false
     * @see #addChangeObserver(DocumentProcessor)
     */
    public boolean removeChangeObserver(DocumentProcessor processor) {
        if (null == changeList) {
            return false;
        }
        return changeList.remove(processor);
    }

    private String applyListeners(String xml)
            throws Exception {
        if (null == changeList) {
            return xml;
        }

        DocumentBuilderFactory bfac = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder builder = bfac.newDocumentBuilder();
        InputSource source = new InputSource(new StringReader(xml));

        source.setSystemId(getSourceUrl());
        builder.setEntityResolver(getCommandFactory().getEntityResolver());
        Document result = builder.parse(source);
        for (Iterator it = changeList.iterator(); it.hasNext(); ) {
            ((DocumentProcessor) it.next()).apply(result, xml);
        }

        StringWriter swriter = new StringWriter();
        StreamResult pseudo = new StreamResult(swriter);
        javax.xml.transform.Transformer serializer = javax.xml.transform.TransformerFactory
                .newInstance().newTransformer();
        serializer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
        serializer.setOutputProperty("omit-xml-declaration"
                , "yes");
        final String encoding = getEncoding();
        serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, (null == encoding)
                ? "us" + '-' + "ascii" : encoding);
        DocumentType type = result.getDoctype();
        if (null != type) {
            String proposed;
            if (((null != (proposed = type.getSystemId())) && (proposed.length() > 0))) {
                serializer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM
                        , proposed);
            }
            if (((null != (proposed = type.getPublicId())) && (proposed.length() > 0))) {
                serializer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_PUBLIC
                        , proposed);
            }
            type.getParentNode().removeChild(type);
        }
        serializer.transform(new DOMSource(result.getDocumentElement()), pseudo);

        return swriter.toString();
    }

    public void setEncoding(String enc) {
        document.encoding = enc;
    }

    public String getEncoding() {
        return document.encoding;
    }

    /*
     * -------------------------------------------------------------------
     * Modification mode
     * -------------------------------------------------------------------
     */
    /**
     * <p>
     * Processes balloon commands. The following balloon commands are currently
     * available:
     * </p>
     * <ul>
     * <li><code>BALLOONHIDE</code></li>
     * <li><code>BALLOONINSERT</code></li>
     * <li><code>BALLOONDELETE</code></li>
     * <li><code>BALLOONFORMAT</code></li>
     * </ul>
     *
     * @param balloonCommand command string
     */
    public void handleBalloonCommand(String balloonCommand) {
        boolean changed = false;
        int balloonMode = document.getBalloonMode();

        if (balloonCommand.equals("BALLOONHIDE")) {

            if (balloonMode != 0) {
                document.setBalloonMode(0);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONINSERT")) {

            if (balloonMode != 1) {
                document.setBalloonMode(1);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONDELETE")) {
            if (balloonMode != 2) {
                document.setBalloonMode(2);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONFORMAT")) {
            if (balloonMode != 3) {
                document.setBalloonMode(3);
                changed = true;
            }
        }

        if (changed) {
            selectionController.setBorderVisible(true);

            ItemGroup itemSelection;
            itemSelection = new ItemGroup(model.getStart(), model.getLength(),
                    model.getSpans(0, model.getLength()),
                    ItemGroup.INTERMEDIATE);

            DocumentUtils.applyStyleRecursive
                    ((ContainerElement) model.getRootView().getElement(),
                            model.getRootView().getStyles(),
                            model.getRootView().getGraphicsContext(),
                            document);

            if (selection.hasSelection() && (document.getBalloonMode() != 0)) {
                if (((ContainerElement) model.getItem(
                        selection.getAnchorPosition())
                        .getElement())
                        .needsRefresh()) {
                    refreshView();
                }
            }

            selectionController.selectRange(document.getBalloonMode(), balloonMode);
            applySelection(itemSelection, selection.getCaretPosition(), null);

            selectionController.setBorderVisible(false);
        }
    }

    /**
     * Returns the current balloon mode as command string.
     *
     * @return a
     *         <code>String</code> containing the
     *         balloon
     *         state, one of:
     *         <ul>
     *         <li><code>BALLOONHIDE</code></li>
     *         <li><code>BALLOONINSERT</code></li>
     *         <li><code>BALLOONDELETE</code></li>
     *         <li><code>BALLOONFORMAT</code></li>
     *         </ul>
     *         or <code>null</code> for any other mode
     */
    public String getBalloonCommand() {
        String balloonState = null;

        switch (document.getBalloonMode()) {
            case 0:
                balloonState = "BALLOONHIDE";
                break;

            case 1:
                balloonState = "BALLOONINSERT";
                break;

            case 2:
                balloonState = "BALLOONDELETE";
                break;

            case 3:
                balloonState = "BALLOONFORMAT";
                break;
        }

        return balloonState;
    }

    /**
     * Sets the content filter that is passed to the diff engine.
     *
     * @param ignoreContentFilter new content filter
     */
    public void setIgnoreContentFilter(String ignoreContentFilter) {
        baseUrl = ignoreContentFilter;
    }

    /*
     * -------------------------------------------------------------------
     * Undo management
     * -------------------------------------------------------------------
     */
    /**
     * Returns the pending event of the undo history.
     *
     * @return the pending event
     */
    public Object getHistoryState() {
        return document.getPendingEvent();
    }

    /**
     * Marks the specified range as inserted element (insert change mark).
     *
     * @param nodePos start value
     * @param lineLength range count for change marking
     */
    public void markInserted(int nodePos, int lineLength) {
        int pos = 0;
        int p = nodePos;
        int l = lineLength;
        int pos2 = p;
        int numNodes = -1;
        ItemGroup selection = null;
        String tag = model.getChangeTag((ContainerElement)
                model.getItem(p).getElement());

        // only ranges within a change element other than del are marked
        if (tag.equals("") || tag.equals("del")) {
            return;
        }

        boolean typesMatch = false;

        while (!typesMatch) {
            ContainerElement firstNode = (ContainerElement)
                    model.getItem(p).getElement();
            ContainerElement currentNode;

            for (pos = p; pos <= (p + l); pos++) {
                pos2 = pos;
                currentNode = (ContainerElement)
                        model.getItem(pos).getElement();

                numNodes++;

                if (!firstNode.equals(currentNode)) {
                    break;
                }
            }

            ContainerElement paragraphElement;

            if (model.findElement(p
                    , p + (numNodes - 1)) != null) {
                paragraphElement = model.findElement(p
                        , p + (numNodes - 1));
                document.getUndoHistory()
                        .mergeNext()
                        .add(EditOps.createCommand(19
                                , 1
                                , document
                                , p, numNodes, paragraphElement));

                paragraphElement.getAttributes()
                        .setProperty("rodiff:insert"
                                , "true");
                paragraphElement.applyStyle
                        (
                                model.getRootView().getStyles(),
                                model.getRootView().getGraphicsContext(),
                                document
                        );
                Span[] spans = model.getSpans(
                        p, numNodes);
                selection = new ItemGroup(p, numNodes, spans,
                        ItemGroup.INTERMEDIATE);
            } else {
                paragraphElement = new ContainerElement
                        ("");
                selection = model.wrap(p, numNodes
                        , paragraphElement
                        , true);
                paragraphElement.applyStyle
                        (
                                model.getRootView().getStyles(),
                                model.getRootView().getGraphicsContext(),
                                document
                        );
            }

            l -= (pos2 - p);
            p = pos2;
            numNodes = -1;

            if (l <= 0) {
                typesMatch = true;
            }
        }

        document.getRenderer()
                .update(selection, true, false, false);
        document.getRenderer().repaint();
    }

    /**
     * Marks the specified range as deleted element (delete change mark).
     *
     * @param nodePos start value
     * @param lineLength range count for change marking
     * @param undoable set true if an undoable command should be created
     * @return the changed range, or null if <code>lineLength</code> is not
     *         positive
     */
    public ItemGroup markDeleted(int nodePos, int lineLength, boolean undoable) {
        if (lineLength <= 0) {
            return null;
        }

        int pos = 0;
        int p = nodePos;
        int l = lineLength;
        int pos2 = p;
        int numNodes = -1;
        ContainerElement firstNode;
        ContainerElement lastNode;
        ItemGroup selection = null;
        String tag1 = model.getChangeTag((ContainerElement)
                model.getItem(p).getElement());
        String tag2 = "";

        if (p > 0) {
            tag2 =
                    model.getChangeTag((ContainerElement) model.getItem
                            (p - 1).getElement());
        }

        boolean offsetElementsFlag = (tag1.equals("")) &&
                !tag2.equals("del") ? false : true;

        boolean split = false;
        boolean typesMatch = false;

        // repeat until the total number of lines has been processed
        while (!typesMatch) {
            firstNode = (ContainerElement)
                    model.getItem(p).getElement();

            String firstNodeTag = firstNode.getTagName();

            // determine how many lines have the same element
            for (pos = p; pos <= (p + l); pos++) {
                pos2 = pos;
                lastNode = (ContainerElement)
                        model.getItem(pos).getElement();
                String lastNodeTag = lastNode.getTagName();

                numNodes++;

                if (!firstNode.equals(lastNode)) {
                    // a del element continues into nodes that its parent
                    // contains
                    if ((firstNodeTag.equals("del")
                            &&
                            ((ContainerElement) firstNode.getParent()).contains(lastNode))
                            ||
                            (((ContainerElement) lastNode.getParent()).contains(firstNode)
                                    &&
                                    lastNodeTag.equals("del"))) {
                        if (numNodes > 1) {
                            split = true;
                        }
                        continue;
                    } else {
                        break;
                    }
                }
            }

            if ((!firstNodeTag.equals("del") || split)
                    && firstNode.getAttributes()
                    .getProperty("rodiff:delete") == null) {
                if (!firstNodeTag.equals("")
                        && firstNode.getAttributes()
                        .getProperty("rodiff:insert") == null) {
                    // check whether the element carries rodiff attributes
                    boolean hasFormattingAttributes = false;

                    if (!("".equals(firstNode.getTagName()))
                            &&
                            !("del".equals(firstNode.getTagName()))) {
                        for (Iterator it = firstNode.getAttributes()
                                .getMap()
                                .entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry me = (Map.Entry) it.next();

                            if (((String) me.getKey()).startsWith("rodiff:")) {
                                hasFormattingAttributes = true;

                                break;
                            }
                        }
                    } else {
                        hasFormattingAttributes = true;
                    }

                    boolean isParagraph = (firstNode instanceof StyledElement);
                    ContainerElement paragraphElement;

                    if ((model.findElement(p, p
                            + (numNodes - 1)) != null) && !split
                            && (!hasFormattingAttributes || isParagraph)) {
                        paragraphElement = model.findElement(p, p
                                + (numNodes - 1));
                        if (undoable) {
                            document.getUndoHistory()
                                    .mergeNext()
                                    .add(EditOps.createCommand(19
                                            , 1, document
                                            , p, numNodes, paragraphElement));
                        }
                        if (hasFormattingAttributes && isParagraph) {
                            String newAttributes;
                            String oldAttributes;
                            if (null != (newAttributes = paragraphElement.getAttributes()
                                    .getProperty("rodiff:new-attributes"))) {
                                RodiffUtils.updateAttributeMap
                                        (newAttributes, paragraphElement.getAttributes()
                                                .getMap(), false);
                            }
                            if (null != (oldAttributes = paragraphElement.getAttributes()
                                    .getProperty("rodiff:old-attributes"))) {
                                RodiffUtils.updateAttributeMap
                                        (oldAttributes, paragraphElement.getAttributes()
                                                .getMap(), true);
                            }

                            paragraphElement.getAttributes()
                                    .remove("rodiff:old-attributes");
                            paragraphElement.getAttributes()
                                    .remove("rodiff:new-attributes");
                        } else {
                            paragraphElement.getAttributes()
                                    .setProperty("rodiff:delete",
                                            "true");
                        }

                        DocumentUtils
                                .applyStyleRecursive
                                        (paragraphElement,
                                                model.getRootView().getStyles(),
                                                model.getRootView().getGraphicsContext(),
                                                document
                                        );
                        Span[] spans = model.getSpans(
                                p, numNodes);
                        selection = new ItemGroup(p, numNodes, spans,
                                ItemGroup.INTERMEDIATE);
                    } else {
                        paragraphElement = new ContainerElement
                                ("del");
                        if (firstNodeTag.equals("del")) {
                            paragraphElement.getAttributes()
                                    .setProperty("rodiff:index",
                                            firstNode.getAttributes()
                                                    .getProperty
                                                            (
                                                                    "rodiff:index"
                                                            )
                                    );
                        }
                        if (undoable) {
                            Selectable command = EditOps
                                    .createCommand
                                            (
                                                    1
                                                    , 13
                                                    , document
                                                    , p, numNodes
                                                    , getUndoData(p)
                                            );
                            document.getUndoHistory()
                                    .add(command
                                    );
                        }

                        selection = model.wrap(p, numNodes,
                                paragraphElement,
                                true
                        );
                        paragraphElement.applyStyle
                                (
                                        model.getRootView().getStyles(),
                                        model.getRootView().getGraphicsContext(),
                                        document
                                );
                    }
                } else {
                    EditOps.EditCommand command = !undoable ? null
                            : (EditOps.EditCommand) EditOps.createCommand(4
                                    , 2, document
                                    , p, numNodes, null);
                    selection = model.unwrap(p, numNodes);
                    if (null != command) {
                        if (null != selection) {
                            document.getUndoHistory()
                                    .mergeNext()
                                    .add(command);
                        }
                        command.setContext((Object) null);
                    }
                    if (offsetElementsFlag) {
                        pos2 -= numNodes + 1;
                        p -= numNodes;
                    } else {
                        pos2 -= numNodes;
                        p -= numNodes;
                    }
                }
            }

            l -= (pos2 - p);
            p = pos2;
            numNodes = -1;

            split = false;

            if (l <= 0) {
                typesMatch = true;
            }
        }

        document.getRenderer()
                .update(
                        selection,
                        true, false, false
                );

        return selection;
    }

    /**
     * Inserts a line break at the given position with change marks: the rest
     * of the paragraph is marked as deleted and inserted again as a new,
     * inserted paragraph.
     *
     * @param offset position of the line break
     */
    public void insertTrackedLineBreak(int offset) {
        if (!canModify(offset, 1, false)) {
            return;
        }
        Span paragraph = model.getSpan(offset);
        int end = paragraph.getEnd() - 1;
        if (end > 0 && isParagraphBreak(end - 1)) {
            end--;
        }
        int length = end - offset;
        String content = model.serialize(false, new Point(offset, length), 4L, false, null, null, null);
        UndoHistory history = document.getUndoHistory();
        int remaining = paragraph.getEnd() - offset - 1;
        Selectable command;
        if (0 < remaining) {
            command = EditOps.createCommand(3, 1, document, offset, remaining, null);
        } else {
            command = EditOps.createCommand(2, 2, document, offset, -1, null);
        }
        markDeleted(offset, length, false);
        try {
            end = paragraph.getEnd() - 1;
            if (end > 0 && isParagraphBreak(end - 1)) {
                end--;
            }
            insertHtml(end, 0, content, false, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaseElement previous = model.getSpan(end).getElement();
        insertChar(end, 1, '\n', false);
        Span next = model.getSpan(paragraph.getEnd());
        int start = next.getStart();
        ContainerElement element = (ContainerElement) next.getElement();
        if (element == previous) {
            Span before = model.getSpan(--start);
            start = before.getStart();
            element = (ContainerElement) before.getElement();
        }
        element.getAttributes().remove("rodiff:group");
        element.getAttributes().remove("rodiff:index");
        element.getAttributes().remove("rodiff:delete");
        element.getAttributes().remove("rodiff:insert");
        element.getAttributes().remove("rodiff:new-attributes");
        element.getAttributes().remove("rodiff:old-attributes");
        element.getAttributes().remove("rodiff:new-container");
        DocumentUtils.applyStyleRecursive(element, model.getRootView().getStyles(),
                model.getRootView().getGraphicsContext(), document);
        element.getAttributes().setProperty("rodiff:insert", "true");
        DocumentUtils.applyStyleRecursive(element, model.getRootView().getStyles(),
                model.getRootView().getGraphicsContext(), document);
        Span[] spans = model.getSpans(start, length);
        int spanLength = 1;
        if (spans.length > 0) {
            spanLength = spans[0].getEnd() - spans[0].getStart();
        }
        ItemGroup group = new ItemGroup(start, spanLength, spans,
                ItemGroup.INTERMEDIATE);
        if (null != command) {
            command.setContext((Object) null);
            history.mergeNext().add(command);
        }
        document.getRenderer().update(group, true, false, false);
    }

    private boolean isParagraphBreak(int offset) {
        DocumentItem item = document.getContext().getItem(offset);
        return item instanceof CharacterItem && item.getElement() instanceof StyledElement;
    }

    /**
     * Inserts the given text with insert change marks. Each line feed starts a
     * new paragraph.
     *
     * @param offset insert position
     * @param content text to insert
     * @return the position after the inserted text
     */
    public int insertTrackedText(int offset, String content) {
        UndoHistory history = document.getUndoHistory();
        boolean grouping = history.isGrouping();
        if (!grouping) {
            history.setGrouping(true);
        }
        int pos = offset;
        if (content.indexOf("\n") != -1) {
            String[] lines = content.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                insertText(pos, line);
                markInserted(pos, line.length());
                pos += line.length();
                if (lines.length - i > 1) {
                    selection.setCaretPosition(pos);
                    insertTrackedLineBreak(pos);
                    pos = model.getSpan(pos).getEnd();
                } else {
                    moveCaretTo(pos);
                }
            }
        } else {
            insertText(pos, content);
            markInserted(pos, content.length());
            pos += content.length();
        }
        if (!grouping) {
            history.setGrouping(false);
        }
        return pos;
    }

    public ISwingEditorApplet getApplet() {
        return document.getApplet();
    }

    /*
     * -------------------------------------------------------------------
     * Layout settings
     * -------------------------------------------------------------------
     */
    /**
     * Sets the text antialiasing value and stops using the default
     * antialiasing.
     *
     * @param caretState "true", "false" or anything else for the default
     */
    public void setTextRenderingHint(String caretState) {
        active = false;
        defaultFont = caretState;
    }

    /**
     * Sets antialias setting value for graphics activity.
     *
     * @param query "true", "false" or anything else for the default
     */
    public void setAntialiasing(String query) {
        antialiasing = query;
    }

    /**
     * Apply antialias setting of this editor to the specified graphics object.
     *
     * @param g2d out the antialias settings
     */
    public void applyAntialiasing(Graphics2D g2d) {
        if (active) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else if (antialiasing.equals("false")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        } else if (antialiasing.equals("true")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
    }

    /**
     * Apply text antialias setting of this editor to the specified graphics
     * object.
     *
     * @param g2d out the antialias settings
     */
    public void applyTextAntialiasing(Graphics2D g2d) {
        if (defaultFont.equals("false")) {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        } else if (defaultFont.equals("true")) {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        }
    }

    /**
     * Sets the name of the highlight color.
     *
     * @param color color name
     */
    public void setHighlightColor(String color) {
        this.highlightColor = color;
    }

    public void setFontSize(String size) {
        this.borderWidth = size;
    }

    /**
     * <p>
     * Returns the highlight color.
     * </p>
     *
     * @return the parsed highlight color, red if it cannot be parsed
     */
    public Color getHighlightColor() {
        Color result = ColorParser.parseColor(this.highlightColor);

        return (result != null) ? result : Color.red;
    }

    /**
     * <p>
     * Returns the parsed size value.
     * </p>
     *
     * @return the value, at most 20, or 1 if it cannot be parsed
     */
    public int getFontSize() {
        try {
            int val = (StyleImageUtil.parseBorderWidth(this.borderWidth));

            return (val > 20) ? 20 : val;
        } catch (Exception e) {
            return 1;
        }
    }

    /*
     * -------------------------------------------------------------------
     * Tracking handling
     * -------------------------------------------------------------------
     */

    /**
     * <p>
     * Enables or disables the document change tracking.
     * </p>
     *
     * @param state the on off value change tracking
     */
    public void setChangeTracking(boolean state) {
        document.setChangeTracking(state);
    }

    /**
     * Returns whether change tracking is enabled.
     */
    public boolean isChangeTracking() {
        return document.isChangeTracking();
    }

    /**
     * Returns the table template map of the document.
     *
     * @return template map
     */
    public Map getAttributeMap() {
        return attributeHandler.buildTemplateListMap(document);
    }

    /**
     * Applies the given table template to the selected table, or to the table
     * at the caret if none is selected. An undo command is created.
     *
     * @param entry table template to apply
     */
    public void insertNewElement(TableTemplate entry) {
        TableGrid table;
        int offset;
        table = document.getTableSelection().getTable();
        offset = getStyleSheet().getOffset();

        if (table == null) {
            table = model.getTableAt(offset);
        }

        int nestings = DocumentUtils.countNestedTables(table);

        List params = new ArrayList();
        params.add(table);
        params.add(new Integer(nestings));

        document.getUndoHistory()
                .add(EditOps.createCommand(10
                        , 7, document
                        , offset, 0, params));

        attributeHandler.applyTemplate(table, entry.getName(), null);
        DocumentUtils.removeAllChildren(table.getElement());
        DocumentUtils.applyStyleRecursive
                (
                        table.getElement(),
                        document.getContext().getRootView().getStyles(),
                        document.getContext().getRootView().getGraphicsContext(),
                        document
                );
        ItemGroup caret = new ItemGroup(table.getStart(),
                table.getLength(), table.getSpans(),
                ItemGroup.GROUP);
        applySelection(caret, offset, null);
    }

    /**
     * Reapplies the table template named by the class attribute to the
     * specified table.
     *
     * @param table working table object
     * @param beginAction true to update the selection afterwards
     */
    public void refreshElement(TableGrid table, boolean beginAction) {
        String key = table.getAttribute("class");
        // if style class is invalid, do not refresh
        if (attributeHandler.getTemplate(key) == null) {
            return;
        }
        if (beginAction) {
            updateElementClass(table, key, true);
        } else {
            updateElementClass(table, key, false);
        }
    }

    public void updateElementClass(TableGrid table, String styleName,
                                   boolean beginAction) {
        int offset = getStyleSheet().getOffset();
        attributeHandler.applyTemplate(table, styleName, null);
        DocumentUtils.removeAllChildren(table.getElement());
        DocumentUtils.applyStyleRecursive
                (
                        table.getElement(),
                        document.getContext().getRootView().getStyles(),
                        document.getContext().getRootView().getGraphicsContext(),
                        document
                );
        ItemGroup selection = new ItemGroup(table.getStart(),
                table.getLength(), table.getSpans(),
                ItemGroup.GROUP);
        if (beginAction) {
            applySelection(selection, offset, null);
        }
    }

    /**
     * Sets the auto refresh attribute.
     *
     * @param state a boolean value for the attribute
     */
    public void setAutoRefresh(boolean state) {
        autoRefresh = state;
    }

    /**
     * Return the auto refresh attribute.
     *
     * @return boolean the auto refresh attribute
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * <p>
     * Adds words to the spell check if it is enabled, and reloads the spell
     * check of a loaded document.
     * </p>
     *
     * @param styleSet an array of words that are not treated as spell errors
     * @param addAsNew to determine, if styleSet has to be added to existing or
     *        should replace existing.
     */
    public void applyStyles(String[] styleSet, boolean addAsNew) {
        if ((Boolean) document.getSpellOptions().get("ENABLED")) {
            document.addSpellWords(styleSet, addAsNew);
            if (isLoaded()) {
                reloadSpellCheck(true
                        , getDocumentPath());
            }
        }
    }
}
