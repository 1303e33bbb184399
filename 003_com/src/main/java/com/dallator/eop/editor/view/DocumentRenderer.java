package com.dallator.eop.editor.view;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.FormulaNode;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.PageSettings;
import com.dallator.eop.editor.document.Picture;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.BlockList;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.StyledSection;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.diff.RodiffUtils;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.WordRangeUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class DocumentRenderer implements EditorView {
    /**
     * Constant false; nothing in this class ever changes or reads it.
     */
    public final boolean ready = false;
    /**
     * Sentinel returned by the balloon lookups (balloonAt) when no index lies under a point.
     */
    public static final int NO_INDEX = -1;
    public final int defaultHeight = 150;

    /**
     * Set by the constructor; the layout and paint paths read it directly, even when a different
     * DocumentContext is passed in as an argument.
     */
    protected DocumentContext document; // Document to render
    /**
     * Supplies the host component, spell-check and balloon task, caret colors and view flags; most
     * paint and layout methods dereference it without a null check, so the no-argument constructor
     * leaves a renderer that is not yet usable.
     */
    protected EditorSettings editor; // Editor

    /**
     * Starts at 0 x 0; the maximum dimension is the width that lines are broken against, and the
     * current dimension is the laid-out size published to listeners.
     */
    protected ViewportSize viewportSize = new ViewportSize(0, 0);
    /**
     * Not used by any code shown here; resize listeners are registered on viewportSize instead.
     */
    protected Vector sizeListeners;

    /**
     * Indexed by document position, so its length must follow every insert and delete in the
     * document (insertBoxesFor, clearBoxes) before layout runs; renderDocument trims any surplus
     * at the end.
     */
    protected ElementList boxes; // Character sizes and locations
    /**
     * Shared by all paragraphs; each ParagraphRenderer adds and removes its lines here as well as
     * in its own lineBoxes, so both lists must change together.
     */
    protected LineList lines; // Laid out lines

    // Paragraph renderers keyed by span
    protected Hashtable paragraphs;

    /**
     * Viewport rectangle painted last, in document coordinates; paintLines compares the new rect
     * against it to decide whether the area can be scroll-copied through paintBetween.
     */
    protected Rectangle paintedBounds;
    /**
     * When true, formatting marks, closing tags and in-line copies of floating pictures get width
     * and are drawn; setEditable writes it and isWrapping reads it.
     */
    protected boolean showFormatting = false;
    /**
     * Glyph shown for a carriage return when formatting marks are visible; measureElement and
     * paintElement both use it, so the measured width matches the drawn glyph.
     */
    char carriageReturnMark;

    /**
     * Root float manager with no parent and no clip region; measureElement registers float boxes
     * here and layoutLine places them.
     */
    protected FloatManager floats = new FloatManager(null, null);
    /**
     * Holds the widths of paragraphs whose content is wider than the view; its maximum becomes the
     * document width in renderDocument.
     */
    protected ClearanceTracker clearance = new ClearanceTracker();

    // Set when the cached list of paragraphs has to be resolved again
    protected boolean needsRefresh = true;
    /**
     * Cache of the renderers for the whole document in order, rebuilt lazily when needsRefresh is
     * set; getParagraphsFor resets it whenever a renderer is created or disposed.
     */
    private ParagraphRenderer[] visibleParagraphs = null;

    /**
     * Created on first use, when a link underline must be drawn dashed.
     */
    protected DashedLinePainter underline = null;
    /**
     * Shared by every renderer: maps an Integer point size to a plain Serif font two points
     * smaller, used for the carriage return, no-break space and soft hyphen marks.
     */
    protected static Hashtable fontCache = new Hashtable();

    /**
     * Set by layoutInsert for BASE items and read once by relayoutFrom, which takes the bottom of
     * the item's Rectangle tag into the float overlap test and then clears it.
     */
    ItemGroup pendingEdit = null;

    /**
     * Draws the marker bar on lines whose hasCaret flag layoutLine has set.
     */
    CaretPainter caretPainter = new CaretPainter();

    protected int defaultWidth = 150;
    /**
     * Checked with the spell-check task's needsRepaint in renderDocument before the balloon grid
     * is relaid, and cleared there afterwards.
     */
    protected boolean needsClearance = false;
    /**
     * Line handed to the spell-check task's relayout call in renderDocument; starts as NO_INDEX.
     */
    protected int clearingLine = NO_INDEX;
    /**
     * Observer and owner for icons, image scaling and image loading; taken from the editor at
     * construction and replaceable through setHostComponent.
     */
    protected Component component = null;

    /**
     * Leaves document, editor and component null; they must be supplied before layout or painting,
     * which dereference them.
     */
    public DocumentRenderer() {
        this(null, null);
    }

    public DocumentRenderer(DocumentContext doc, EditorSettings ed) {
        this.document = doc;
        this.editor = ed;

        boxes = new ElementList();
        lines = new LineList();
        paragraphs = new Hashtable();
        paintedBounds = new Rectangle();
        carriageReturnMark = '\u2518';
        // Only reads the component when an editor is given; otherwise it stays null until
        // setHostComponent is called.
        component = ed == null ? null : ed.getComponent();
    }

    /**
     * Sets the component we use to load objects
     * @param component The host component
     */
    public void setHostComponent(Component component) {
        // Used later by getSmallIcon/getLargeIcon, the MediaTracker in measureImageObject and
        // ImageLoader, so it should be set before images are measured.
        this.component = component;
    }

    /**
     * Toggles the visibility of formatting marks; existing box widths keep their old values until
     * the boxes are measured again.
     */
    public void setEditable(boolean showFormatting) {
        this.showFormatting = showFormatting;
    }

    public boolean isWrapping() {
        // Reports the same flag that setEditable writes.
        return showFormatting;
    }

    public Dimension getPreferredSize() {
        // Returns the maximum dimension itself, not a copy, so a caller changing it changes the
        // width lines are broken against.
        return viewportSize.getMaximum();
    }

    public void setPreferredSize(Dimension d) {
        // Writes the maximum dimension, the width and height layout measures against; listeners
        // are not notified.
        viewportSize.setMaximum(d.width, d.height);
    }

    public Dimension getViewSize() {
        // Returns the preferred dimension object, which layout passes on as viewWidth for overflow
        // detection.
        return viewportSize.getPreferred();
    }

    public void setViewSize(Dimension d) {
        // Writes the preferred dimension without notifying listeners.
        viewportSize.setPreferred(d.width, d.height);
    }

    public Dimension getMaxSize() {
        // Returns the current laid-out size object that renderDocument updates.
        return viewportSize.getCurrent();
    }

    /**
     * Get the bounds of the box at an index. At the document end the box is
     * moved behind the previous character.
     */
    public Rectangle getLineBounds(int index, DocumentContext context) {
        // Before the first layout there are no boxes, and the caller gets null.
        if (boxes.getSize() == 0) {
            return null;
        }
        BoxMetrics box = boxes.get(index);
        // No box stored at index (for example one past the last box) falls back to the box of the
        // previous index.
        if (box == null) {
            box = boxes.get(index - 1);
        }
        // At the document end the caret is shown after the previous box: the box is cloned so the
        // stored layout is untouched, and x moves by its width, e.g. x 40 and width 8 give x 48;
        // boxes of PLAIN kind are returned unchanged.
        if (index == context.getSize() && box.kind != BoxMetrics.PLAIN) {
            box = (BoxMetrics) box.clone();
            box.x += box.width;
        }
        // Unless cloned, this is the stored BoxMetrics object, so changes made by the caller move
        // the box in the layout.
        return box;
    }

    /**
     * Get the bounds of the cell spanned by a position
     */
    public Rectangle getCellBounds(int offset) {
        // Null when no laid-out line contains offset; that is the case checked for hidden
        // paragraphs below.
        LineBox line = (LineBox) lines.findLine(offset);
        if (line == null) {
            // The paragraph is looked up through the document cell that holds offset.
            ParagraphRenderer para = (ParagraphRenderer) paragraphs.get(document.getCellAt(offset));
            if (para.getElement().isHidden()) {
                // A hidden paragraph has no lines; its cell is reported as a zero-size rectangle
                // at the paragraph origin.
                return new Rectangle(para.bounds.x, para.bounds.y, 0, 0);
            }
        }
        // True only when a line was found and offset is its first index.
        boolean atLineStart = line != null && offset == line.startIndex;
        // The last document index has no box after it, so offset steps back one there.
        offset = offset == document.getSize() ? offset - 1 : offset;
        BoxMetrics box = boxes.get(offset);

        Rectangle bnds;
        // Inside a line and not right after a newline, the result takes y and height from the
        // preceding box and x and width from this one, so the rectangle keeps the height of the
        // text run before offset.
        if (document.charAt(offset - 1) != '\n'
            && offset != document.getFirstIndex() && !atLineStart) {
            BoxMetrics bxs = boxes.get(offset - 1);
            bnds = new Rectangle(bxs);
            bnds.x = box.x;
            bnds.width = box.width;
        } else {
            // At a paragraph start, a line start or the first index, this box's own rectangle is
            // copied.
            bnds = new Rectangle(box.x, box.y, box.width, box.height);
        }
        return bnds;
    }

    /**
     * Get the bounds of characters at an index position
     * @param index the index in document index space to retrieve bounds for
     */
    public Rectangle getBoundsAt(int index) {
        // encloseCell false makes a placed float report its float rectangle rather than its
        // in-line box.
        return getRowBounds(index, false);
    }

    public Rectangle getRowBounds(int index, boolean encloseCell) {
        // The box for index must exist; no bounds or null check is made here.
        BoxMetrics box = boxes.get(index);
        Rectangle boundsRect;
        // A float's in-line box can have zero width when formatting is hidden, so its placed
        // rectangle is used unless the caller asks for the in-line cell.
        if (!encloseCell && box.floatBox != null) {
            boundsRect = new Rectangle(box.floatBox.x, box.floatBox.y, box.floatBox.getWidth(),
                box.floatBox.getHeight());
        } else {
            // A copy is returned, so the caller may change it freely.
            boundsRect = new Rectangle(box);
        }
        return boundsRect;
    }

    /**
     * Get the index of the character at a screen location
     * @param location The location of interest
     * @return The index to the character for that location
     */
    public int getOffsetAt(Point location, DocumentContext context) {
        // The paragraph is chosen by y only; findLineAt then gives the first line whose bottom
        // lies below the point, or the last line.
        ParagraphRenderer par = getParagraphAtPoint(location);
        LineBox line = par.findLineAt(location);
        int index = line.startIndex;
        // The scan stops before the last index of the line, so the result never passes the line's
        // last character.
        for (; index < line.endIndex - 1; index++) {
            BoxMetrics box = boxes.get(index);
            // The first box whose right edge lies beyond x wins; with boxes at x 0, 8, 16, each 8
            // wide, x 13 gives the second box.
            if (location.x < box.x + box.width) {
                break;
            }
        }
        // An index equal to the document size has no character, so it moves back one.
        if (index == context.getSize()) {
            index--;
        }
        return index;
    }

    /**
     * Get the bounding box for the point nearest the pointer.
     * @param location is our current location
     */
    public Rectangle getPointBounds(Point location, DocumentContext context) {
        // If in grid mode, get the index at the point
        if (editor.isSpellCheckActive()) {
            // With spell checking active a balloon under the point maps straight to a document
            // index, skipping the geometric search.
            int index = editor.getSpellCheckTask().balloonAt(location);
            if (index != NO_INDEX) {
                // Both results are discarded; getNodeAt leaves the LineList cursor and current
                // line on the line holding index.
                getParagraphFor(context.getCellAt(index));
                getNodeAt(index);
                // Returns the stored box itself, not a copy.
                return boxes.get(index);
            }
        }

        ParagraphRenderer par = getParagraphAtPoint(location);
        LineBox line = par.findLineAt(location);

        // In grid mode a point not on a line gets zero space at the paragraph
        if (line == null && editor.isSpellCheckActive()) {
            // The paragraph bounds origin is used with zero size.
            Rectangle bounds = par.getBounds();
            return new Rectangle(bounds.x, bounds.y, 0, 0);
        }

        // Three cases by y: above the line top the first box is used, inside the line the boxes
        // are scanned by x, and below it the last box is used with index set to endIndex.
        BoxMetrics box = null;
        int index = line.startIndex;
        if (location.y < line.getTop()) {
            index = line.startIndex;
            box = boxes.get(line.startIndex);
        } else if (location.y <= line.getBottom()) {
            // Unlike getOffsetAt, this scan may reach endIndex, leaving box on the last box of the
            // line when x is past every box.
            for (; index < line.endIndex; index++) {
                box = boxes.get(index);
                if (location.x < box.x + box.width) {
                    break;
                }
            }
        } else {
            index = line.endIndex;
            box = boxes.get(line.endIndex - 1);
        }

        // Past the right end of a line that is not the document's last and does not end in a
        // break, a zero-width clone at the right edge is returned, e.g. box x 100 width 10 becomes
        // x 110 width 0.
        if (line.endIndex != context.getSize() && location.x > box.x + box.width
            && context.charAt(index - 1) != '\n' && context.charAt(index - 1) != '\r') {
            box = (BoxMetrics) box.clone();
            box.x += box.width;
            box.width = 0;
        }
        return box;
    }

    /**
     * Gets the document space index position corresponding to a screen
     * point.
     * @param point The point to check against
     * @return The document index for that point
     */
    public int getPositionIn(Point point, DocumentContext context) {
        // Same lookup as hitTest, but the caret is never moved.
        return hitTest(point, context, false);
    }

    public int hitTest(Point location, DocumentContext context, boolean setCaret) {
        // Floating boxes are hit first
        FloatBox floatBox = floats.floatAt(location);
        // Floats are hit first; a click on a placed picture gives that picture's index as resolved
        // by the document.
        if (floatBox != null) {
            // insertIndex receives the float's picture and its span end minus one.
            int index = context.insertIndex((CharacterNode) floatBox.getPicture(), floatBox.getNode().getEnd() - 1, false);
            if (setCaret) {
                // Only an explicit hit test with setCaret moves the caret onto the picture.
                editor.getEditor().setCaretPosition(index);
            }
            return index;
        }

        // In grid mode, get the index at the point
        if (editor.isSpellCheckActive()) {
            // The balloon grid takes precedence over text when spell checking is active.
            int index = editor.getSpellCheckTask().balloonAt(location);
            if (index != NO_INDEX) {
                return index;
            }
        }

        ParagraphRenderer par = getParagraphAtPoint(location);
        LineBox line = par.findLineAt(location);

        // A hidden paragraph has no usable boxes: a point on no line gives its start, otherwise
        // its last index.
        if (par.getElement().isHidden()) {
            if (line == null) {
                return par.getStartIndex();
            }
            return par.getEndIndex() - 1;
        }

        if (line == null) {
            // A paragraph with no line under the point gives its first index.
            return par.getStartIndex();
        }

        int index = line.startIndex;
        // The scan may run to endIndex when x lies past every box on the line.
        for (; index < line.endIndex; index++) {
            BoxMetrics box = boxes.get(index);
            if (location.x < box.x + box.width) {
                break;
            }
        }
        // An index equal to the document size is moved back onto the last character.
        if (index == context.getSize()) {
            index--;
        } else if (index != context.getFirstIndex()
            && (context.charAt(index - 1) == '\n' || context.charAt(index - 1) == '\r')) {
            // When the character before index is a newline or carriage return and index is not the
            // line start, the index steps back onto that break, so a click right of a line ending
            // in a break stays on that line; e.g. a line [10,20) ending in '\n' clicked at its
            // right end gives 19.
            index = index == line.startIndex ? index : index - 1;
        }
        return index;
    }

    public int getPositionAt(Point location) {
        ParagraphRenderer par = getParagraphAtPoint(location);
        // offsetAtPoint yields an offset in the line after the point, or -1 when the point is on
        // the paragraph's last line.
        int index = par.offsetAtPoint(location);
        if (index == -1) {
            // On the last line the search continues in the next paragraph, whose offsetAtPoint
            // treats the point as above its first line.
            ParagraphRenderer nextPar = getNextParagraph(par);
            if (nextPar != null) {
                index = nextPar.offsetAtPoint(location);
            }
        }
        // Stays -1 when no following paragraph exists.
        return index;
    }

    public int getLineAt(Point location) {
        ParagraphRenderer par = getParagraphAtPoint(location);
        // offsetBeforePoint gives an offset in the line before the point, or -1 on the first line.
        int index = par.offsetBeforePoint(location);
        if (index == -1) {
            // On the first line the previous paragraph's last line is searched instead.
            ParagraphRenderer prePar = getPreviousParagraph(par);
            if (prePar != null) {
                index = prePar.offsetBeforePoint(location);
            }
        }
        return index;
    }

    public ParagraphRenderer getParagraphAtPoint(Point location) {
        // The paragraph cache is rebuilt over the whole document before searching.
        if (needsRefresh) {
            visibleParagraphs = getParagraphsFor(document.getCellRange(0, document.getSize()));
            needsRefresh = false;
        }
        // A point below the last paragraph belongs to the last paragraph.
        for (int i = 0; i < visibleParagraphs.length - 1; i++) {
            // Paragraphs are tested in document order against their bottom edge only, so x has no
            // effect on the choice.
            if (location.y < visibleParagraphs[i].getBottom()) {
                return visibleParagraphs[i];
            }
        }
        // Needs at least one paragraph; an empty cache makes this index -1.
        return visibleParagraphs[visibleParagraphs.length - 1];
    }

    public int[] getLineOffsets(int offset) {
        // The line must exist; a null result would fail on the next statement.
        LineBox line = (LineBox) lines.findLine(offset);
        int[] results = new int[2];
        results[0] = line.startIndex;
        // Returns {start, end}; at the document end the end is pulled back one, e.g. a last line
        // [30,41) in a 41-long document gives {30, 40}.
        results[1] = line.endIndex == document.getSize() ? line.endIndex - 1 : line.endIndex;
        return results;
    }

    public int[] getRangeAt(Point point) {
        // Same result shape as getLineOffsets, but the line is found from a point through its
        // paragraph.
        LineBox line = getParagraphAtPoint(point).findLineAt(point);
        int[] results = new int[2];
        results[0] = line.startIndex;
        results[1] = line.endIndex == document.getSize() ? line.endIndex - 1 : line.endIndex;
        return results;
    }

    public LineSpan getNodeAt(int offset) {
        // Side effect: LineList records the found line and its position, which getParentNode uses
        // for a fast step.
        return lines.findLine(offset);
    }

    public LineSpan findNodeAt(Point location) {
        return getParagraphAtPoint(location).findLineAt(location);
    }

    public LineSpan getParentNode(LineSpan search) {
        // Returns the line following search, not a parent; the step is direct when search is the
        // line last found.
        return lines.nextLine(search);
    }

    public Rectangle getItemBounds(int offset) {
        // Line bounds run from the first box's x to the last box's right edge and from the line
        // top to its bottom.
        return lines.findLine(offset).getBounds();
    }

    public void addListener(ViewListener listener) {
        // Listeners hear only changes of the current size made through ViewportSize.setSize,
        // setWidth or setHeight.
        viewportSize.addListener(listener);
    }

    public void removeListener(ViewListener listener) {
        viewportSize.removeListener(listener);
    }

    public void bindDocument(DocumentContext source) {
        // Render the document from the first character
        renderDocument(null, source);
    }

    public void renderDocument(ItemGroup item, DocumentContext source) {
        // Without an item the whole document is laid out as an INTERMEDIATE group, which
        // remeasures every existing box.
        if (item == null) { // New document -- layout from scratch
            layoutInsert(new ItemGroup(0, source.getSize(), source.getCellRange(0, source.getSize()),
                ItemGroup.INTERMEDIATE), source);
        } else if (item.getParentState() != ItemGroup.PRIMARY
                   && item.getParentState() != ItemGroup.INTERMEDIATE
                   && item.getParentState() != ItemGroup.GROUP
                   && item.getParentState() != ItemGroup.BASE) {
            // States other than PRIMARY, INTERMEDIATE, GROUP and BASE pick a dedicated handler; a
            // state that matches none of them lays nothing out but still updates the bounds below.
            if (item.getParentState() == ItemGroup.FINAL) { // Layout content after delete
                layoutDelete(item, source);
            } else if (item.getParentState() == ItemGroup.DEFAULT) { // Layout change after replace
                layoutReplace(item, source);
            } else if (item.getParentState() == ItemGroup.KEY) {
                layoutInit(item, source);
            } else if (item.getParentState() == ItemGroup.DETAIL) {
                layoutSelect(item, source);
            } else if (item.getParentState() == ItemGroup.NONE) {
                // NONE lays out the whole document as PRIMARY, which also creates any boxes the
                // document has gained.
                layoutInsert(new ItemGroup(0, source.getSize(), source.getCellRange(0, source.getSize()),
                    ItemGroup.PRIMARY), source);
            }
        } else { // Layout what was inserted
            // GROUP items reach layoutInsert too, but layoutInsert neither creates nor remeasures
            // boxes for them before relaying.
            layoutInsert(item, source);
        }

        // Surplus boxes from the end are dropped so boxes.getSize equals the document size; this
        // uses the document field, not source.
        int count = document.getSize();
        while (boxes.getSize() > count) {
            boxes.removeAt(boxes.getSize() - 1);
        }

        // Determine bounds
        int bottom = lines.getLast().getBottom()
            + ((StyledElement) document.getDocumentTree().getRoot()).getMarginBottom();
        // Height is the larger of the last line bottom plus the root margin and the lowest placed
        // float, e.g. text bottom 820 and a float bottom 900 give 900.
        int height = bottom > floats.maxHeight(false) ? bottom : floats.maxHeight(false);
        // Width comes from the widest overflowing paragraph and is 0 when nothing overflows.
        int width = clearance.getMax();
        if (editor.isSpellCheckActive()) {
            // Update the grid if necessary
            if (editor.getSpellCheckTask().needsRepaint() && needsClearance) {
                // The grid is relaid from clearingLine and its pending work flushed only when it
                // needs repainting and clearance was requested.
                editor.getSpellCheckTask().relayout(clearingLine, 0);
                editor.getSpellCheckTask().flushPending();
            }
            needsClearance = false;
            // The balloon grid may reach lower than the text, so it can raise the height.
            int gridHeight = editor.getSpellCheckTask().getBottom();
            height = height > gridHeight ? height : gridHeight;
            // In balloon mode the width is at least the maximum view width, and the grid is told
            // that width.
            if (width < viewportSize.getMaximum().width) {
                width = viewportSize.getMaximum().width;
            }
            editor.getSpellCheckTask().setWidth(width);
        }

        // setSize notifies the listeners only when width or height actually changed.
        viewportSize.setSize(width, height);
    }

    /**
     * Compute the bounds for an array of paragraphs.
     * @param paragraphs A sequence of paragraphs to compute bounds for
     * @return The bounds for the paragraphs
     */
    protected Rectangle computeBounds(ParagraphRenderer[] paragraphs) {
        return null;
    }

    /**
     * Shift the painted gutter area by the paragraph offset and repaint the
     * exposed region.
     *
     * @param g The graphics to paint on
     * @param gutter The bounds of the gutter
     * @param dx The horizontal shift
     * @param dy The vertical shift
     */
    protected void paintGutter(Graphics g, Rectangle gutter, int dx, int dy) {
        // Just return if nothing is to be shifted
        if (dx == 0 && dy == 0) {
            return;
        }

        // The gutter pixels are shifted by (dx, dy) on the surface, so only the strip they uncover
        // has to be repainted.
        g.copyArea(gutter.x, gutter.y, gutter.width, gutter.height, dx, dy);

        // Paint the exposed region
        Rectangle bnds = dy < 0
            ? new Rectangle(gutter.x, gutter.y + gutter.height + dy - 1, gutter.width, -(2 * dy) + 1)
            : new Rectangle(gutter.x, gutter.y - dy, gutter.width, 2 * dy);
        // Strip sizes: for gutter y 100 and height 50, dy -10 exposes y 139 with height 21; dy 10
        // exposes y 90 with height 20.
        paintBackground(g, bnds, paintedBounds);

        boolean copied = false;
        // First, refresh the paragraphs if necessary
        if (needsRefresh) {
            // The cache must be current before the loop relies on its vertical order.
            visibleParagraphs = getParagraphsFor(document.getCellRange(0, document.getSize()));
            needsRefresh = false;
        }

        g.setClip(bnds);
        // Paragraphs are in vertical order, so the loop stops at the first non-intersecting
        // paragraph after a run of intersecting ones.
        for (int i = 0; i < visibleParagraphs.length; i++) {
            if (visibleParagraphs[i].getBounds().intersects(bnds)) {
                copied = true;
                visibleParagraphs[i].paint(bnds, g, document);
            } else if (copied) {
                return;
            }
        }
    }

    /**
     * Paint an image with the background repeat and attachment styles.
     * @param g The graphics to paint on
     * @param image The image to paint
     * @param clip The clipping rectangle to paint in
     * @param region The total bounds of the region the painting applies to
     * @param offset The image offset paint start location
     * @param repeat The style for image repetition (repeat, repeat-x, repeat-y)
     * @param attach The style for image attachment
     */
    public void drawImage(Graphics g, Image image, Rectangle clip, Rectangle region, Point offset,
        String repeat, String attach) {

        // The caller's clip is restored at the end, so tiling cannot leak outside clip.
        Shape oldClip = g.getClip();
        g.setClip(clip);

        // repeat must be non-null; any value other than "repeat", "repeat-x" or "repeat-y" draws
        // one tile.
        boolean repeatx = repeat.equals("repeat") || repeat.equals("repeat-x");
        boolean repeaty = repeat.equals("repeat") || repeat.equals("repeat-y");

        // Sizes are read without an observer; the image is expected to be fully loaded.
        int iwidth = image.getWidth(null);
        int iheight = image.getHeight(null);

        int offsetY = offset == null ? 0 : offset.y;
        int offsetX = offset == null ? 0 : offset.x;

        int startx = offsetX;
        int starty = offsetY;
        int firstx;
        int firsty;

        // With fixed attachment tiles are aligned to region's origin; e.g. region x 0, clip x 250
        // and tile width 100 give firstx 200.
        if (attach != null && attach.equals("fixed")) {
            firstx = ((clip.x - region.x) / iwidth) * iwidth + region.x;
            firsty = ((clip.y - region.y) / iheight) * iheight + region.y;
            // Without horizontal repeat the single column is placed at region.x; vertically the
            // start stays at the offset unless repeat-y is off, then region.y.
            startx = repeatx ? firstx : region.x;
            starty = repeaty ? starty : region.y;
        } else {
            // Scrolling attachment aligns the tile grid to the paint offset, or to 0 when offset
            // is null.
            firsty = ((clip.y - offsetY) / iheight) * iheight + offsetY;
            firstx = ((clip.x - offsetX) / iwidth) * iwidth + offsetX;
        }

        // A tile is drawn while it overlaps the clip; without repeat the loop runs only while the
        // coordinate equals the start, so a single row or column is drawn when the first tile
        // falls exactly on the start.
        for (int y = firsty; y < clip.y + clip.height && y + iheight > clip.y && (y == starty || repeaty);
                y += iheight) {
            for (int x = firstx; x < clip.x + clip.width && x + iwidth > clip.x && (x == startx || repeatx);
                    x += iwidth) {
                g.drawImage(image, x, y, null);
            }
        }

        g.setClip(oldClip);
    }

    /**
     * Paint the background.
     * @param g The graphics to paint on
     * @param r The area to paint
     * @param region The total region of the background
     */
    protected void paintBackground(Graphics g, Rectangle r, Rectangle region) {
        // The whole area is filled with the document background color before any image or overlay.
        g.setColor(document.getBackground());
        g.fillRect(r.x, r.y, r.width, r.height);

        // The document image tiles using the head element's background-repeat and
        // background-attachment style properties.
        Image image = document.getCellImage();
        if (image != null) {
            drawImage(g, image, r, region, null,
                ((HtmlElement) document.getDocumentTree().getHead()).getStyleProperty("background-repeat"),
                ((HtmlElement) document.getDocumentTree().getHead()).getStyleProperty("background-attachment"));
        }

        // The editor overlay image is drawn on top at the region's top whenever the caret is
        // visible or the view is dirty, unless a dialog is shown.
        if (!editor.isDialogShown() && (editor.getEditorView().isCaretVisible() || editor.getEditorView().isDirty())) {
            g.drawImage(editor.getEditorView().getOverlayImage(), 0, region.y, null);
        }
    }

    /**
     * Paint the list markers of the paragraphs after the given one that lie in
     * the clip.
     */
    protected void paintParagraphsAfter(Graphics g, ParagraphRenderer paragraph) {
        // Only list markers are drawn; the walk ends at the first following paragraph outside the
        // clip or at the document end.
        Rectangle clip = g.getClipBounds();
        for (ParagraphRenderer next = getNextParagraph(paragraph);
                next != null && clip.intersects(next.getBounds()); next = getNextParagraph(next)) {
            next.paintListMarker(g, document);
        }
    }

    /**
     * Paints the region specified in an update event.
     * @param rect The rectangle bounds to paint
     * @param item The edit causing the paint, if any
     * @param g The graphics to paint on
     * @param context The context to paint
     */
    public void paintRegion(Rectangle rect, ItemGroup item, Graphics g, DocumentContext context) {
        // Overlay handling depends on the thread: on the thread named "evalThread" with the caret
        // hidden, the buffer is copied into the overlay and antialiasing switched on; with the
        // caret visible the overlay is drawn unclipped and antialiasing switched off.
        if (!editor.isDialogShown()) {
            if (Thread.currentThread().getName().equalsIgnoreCase("evalThread")
                && !editor.getEditorView().isCaretVisible()) {
                Graphics gg = editor.getEditorView().getOverlayImage().getGraphics();
                gg.drawImage(editor.getEditorView().getBufferImage(), 0, 0, null);
                gg.dispose();
                editor.getEditorView().setAntialias(true);
            } else if (editor.getEditorView().isCaretVisible()) {
                Shape s = g.getClip();
                g.setClip(null);
                g.drawImage(editor.getEditorView().getOverlayImage(), 0, 0, null);
                g.setClip(s);
                editor.getEditorView().setAntialias(false);
            }
        }

        // A separate graphics copy is created only in spell-check mode and disposed after the
        // balloons are painted.
        Graphics gg = null;
        if (editor.isSpellCheckActive()) {
            gg = g.create();
            // The balloon background spans the rect widened by the scrollbar and the full maximum
            // height, painted in rect-local coordinates and then translated back.
            if (BalloonManager.enabled) {
                Rectangle bnds = new Rectangle(rect);
                bnds.width += editor.getScrollbarWidth();
                bnds.height = viewportSize.getMaximum().height;
                gg.translate(-bnds.x, -bnds.y);
                gg.setClip(bnds);
                editor.getSpellCheckTask().paintBackground(gg, bnds);
                gg.translate(bnds.x, bnds.y);
            }
        }

        // No item means a full repaint of rect.
        if (item == null) {
            paintLines(rect, null, g, context);
        } else if (item.getParentState() != ItemGroup.PRIMARY
                   && item.getParentState() != ItemGroup.GROUP
                   && item.getParentState() != ItemGroup.INTERMEDIATE
                   && item.getParentState() != ItemGroup.BASE) {
            // Dispatch matches renderDocument: a FINAL item uses the delete painter, DEFAULT, KEY
            // and DETAIL repaint all of rect, and the grouped states paint the item's own
            // paragraphs; any other state paints no text here.
            if (item.getParentState() == ItemGroup.FINAL) { // Paint content after delete
                paintLinesFromEdit(rect, item, g, context);
            } else if (item.getParentState() == ItemGroup.DEFAULT
                       || item.getParentState() == ItemGroup.KEY
                       || item.getParentState() == ItemGroup.DETAIL) { // Paint entire region
                paintLines(rect, null, g, context);
            }
        } else {
            paintLines(rect, item, g, context);
        }

        if (editor.isSpellCheckActive()) {
            // The balloon layer is at least the current view width plus the scrollbar, clipped to
            // the rect's height.
            int width = rect.width;
            if (width < viewportSize.getCurrent().width) {
                width = viewportSize.getCurrent().width;
            }
            width = width + editor.getScrollbarWidth();
            gg.translate(-rect.x, -rect.y);
            gg.setClip(rect.x, rect.y, width, rect.height);
            editor.getSpellCheckTask().paint(gg);
            gg.dispose();
        }

        // Floats queued for removal stay in the lists through this pass, marked done so they are
        // not painted, and are dropped only here.
        floats.flushPending();
    }

    /**
     * Paint the area exposed when the paint bounds shifted.
     * @param rect current paint bounds
     * @param old the previously painted bounds
     * @param g the graphic surface to paint on
     * @param context the document to render
     */
    protected void paintBetween(Rectangle rect, Rectangle old, Graphics g, DocumentContext context) {
        // Any y change is handled as a vertical scroll; x is looked at only when y is unchanged.
        boolean vertical = rect.y != old.y;
        // Only the attachment matters here; it is read only when the document has a background
        // image.
        String attach = document.getCellImage() == null ? null
            : ((HtmlElement) document.getDocumentTree().getHead()).getStyleProperty("background-attachment");

        int width = viewportSize.getMaximum().width;
        boolean wrapping = editor.isSpellCheckActive();
        // Accomodate a scrollbar width
        if (wrapping) {
            // In balloon mode the strip reaches at least the current view width plus the
            // scrollbar.
            int current = viewportSize.getCurrent().width;
            if (current < width) {
                current = width;
            }
            width = current + editor.getScrollbarWidth();
        }

        Rectangle paint;
        // With a fixed background nothing is copied and the whole rect is repainted.
        if (attach != null && attach.equals("fixed")) {
            paint = new Rectangle(rect);
            if (wrapping) {
                paint.width = width;
            }
        } else if (vertical) {
            // Scrolling up exposes a strip above the old top; scrolling down exposes one below the
            // old bottom, e.g. old y 100, new y 130, height 400 gives a strip at y 500, height 30.
            if (rect.y < old.y) {
                paint = new Rectangle(rect.x, rect.y, rect.width, old.y - rect.y);
            } else {
                paint = new Rectangle(rect.x, old.y + old.height, rect.width, rect.y - old.y);
            }
            if (wrapping) {
                paint.width = width;
            }
            int change = old.y - rect.y;
            // A strip taller than the maximum height cannot be scrolled, so the whole area is
            // repainted instead of copied.
            if (paint.height > viewportSize.getMaximum().height) { // Reset the rect to whole bounds
                if (change > 0) {
                    paint.height = viewportSize.getMaximum().height;
                } else {
                    paint.y = rect.y;
                    paint.height = rect.height;
                }
            } else { // Copy exposed area and paint only region not copied
                // The copy runs in surface coordinates before the translate below; in the example,
                // change -30 copies 370 rows from y 30 up by 30.
                int copyHeight = rect.height - Math.abs(change);
                g.copyArea(0, change > 0 ? 0 : -change, wrapping ? width : rect.width, copyHeight, 0, change);
            }
        } else { // Horizontal only
            // Horizontal scrolling builds the strip the same way along x.
            if (rect.x < old.x) {
                paint = new Rectangle(rect.x, rect.y, old.x - rect.x, rect.height);
            } else {
                paint = new Rectangle(old.x + old.width, rect.y, rect.x - old.x, rect.height);
            }
            int change = old.x - rect.x;
            // A strip wider than the maximum width is repainted in full rather than copied.
            if (paint.width > viewportSize.getMaximum().width) { // Reset the rect to whole bounds
                if (change <= 0) {
                    paint.x = rect.x;
                }
            } else { // Copy exposed area and paint only region not copied
                // Surface coordinates again: the remaining columns are shifted by change.
                g.copyArea(change > 0 ? 0 : -change, 0, rect.width - Math.abs(change), rect.height, change, 0);
            }
            if (wrapping) {
                paint.width = width;
            }
        }

        // From here on the graphics use document coordinates, matching paint, which was built from
        // document coordinates.
        g.translate(-rect.x, -rect.y);
        paintBackground(g, paint, rect);

        boolean lastPar = false;
        // The visible paragraph cache is rebuilt before it is walked.
        if (needsRefresh) {
            visibleParagraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
            needsRefresh = false;
        }

        // The strip is clipped so it never extends below the new viewport.
        if (paint.y + paint.height > rect.y + rect.height) {
            paint.height = rect.y + rect.height - paint.y;
        }

        g.setClip(paint);
        // Paragraphs overlapping the strip vertically are painted; the loop stops after the first
        // miss following a hit.
        int y = paint.y + paint.height;
        for (int i = 0; i < visibleParagraphs.length; i++) {
            Rectangle bnds = visibleParagraphs[i].getBounds();
            if (bnds.y < y && bnds.y + bnds.height > paint.y) {
                if (bnds.intersects(paint)) {
                    visibleParagraphs[i].paint(paint, g, context);
                }
                lastPar = true;
            } else if (lastPar) { // Done painting matching paragraphs
                break;
            }
        }

        // Floats are painted last so they sit on top of the text.
        floats.paintFloats(g, rect);

        // Restores the caller's origin.
        g.translate(rect.x, rect.y);
    }

    /**
     * Paints the lines of a document.
     */
    protected void paintLines(Rectangle rect, ItemGroup item, Graphics g, DocumentContext context) {
        // When the view only scrolled, no dialog is shown and nothing is dirty, the exposed strip
        // is copied and painted by paintBetween.
        if (!editor.isDialogShown() && (rect.x != paintedBounds.x || rect.y != paintedBounds.y)
            && !editor.getEditorView().isDirty()) {
            paintBetween(rect, paintedBounds, g, context);

            // A full repaint (no item) ends here because paintBetween already painted the exposed
            // part; a vertical scroll with an item goes on to repaint the item's paragraphs.
            if (item == null || rect.x != paintedBounds.x) {
                paintedBounds.setBounds(rect);
                if (item == null) {
                    return;
                }
            }
        }

        // Painting below uses document coordinates and the caller's graphics is not translated
        // back.
        g.translate(-rect.x, -rect.y);
        g.setClip(rect.x, rect.y, rect.width + 1, rect.y + rect.height + 1);
        ParagraphRenderer[] paragraphs;
        // Without an item every paragraph of the document is a candidate.
        if (item == null) { // No item specified, paint the entire document
            paragraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
        } else {
            paragraphs = getParagraphsFor(item.getNodes());
            int topChanges;

            // Repaint following paragraphs if there were overlapping floats
            if (paragraphs[paragraphs.length - 1].node instanceof TableRenderer.TableBoxRenderer) {
                // heightBelow gives the lowest float tied to the last changed paragraph's span or
                // to adjacent spans, or -1 when no floats are placed; for a table the cell at the
                // table's start index is used.
                topChanges = floats.heightBelow(document.getCellAt(
                    ((TableRenderer.TableBoxRenderer) paragraphs[paragraphs.length - 1]).getStartIndex()));
            } else {
                topChanges = floats.heightBelow(paragraphs[paragraphs.length - 1].node);
            }
            if (topChanges != -1) {
                // A BASE item carries its old area as a Rectangle tag, and repainting reaches at
                // least its bottom, e.g. floats bottom 300 and a tag at y 250 height 80 give 330.
                if (item.getParentState() == ItemGroup.BASE) {
                    Rectangle bnds = (Rectangle) item.getTag();
                    topChanges = topChanges > bnds.y + bnds.height ? topChanges : bnds.y + bnds.height;
                }
                // Followers of the last paragraph are collected until one starts below topChanges;
                // the first follower is always included, and they are appended after the changed
                // paragraphs.
                Vector overlap = getOverlappingFloats(topChanges, paragraphs[paragraphs.length - 1], true);
                if (overlap != null) {
                    paragraphs = splitParagraphs(overlap, paragraphs, -1, false);
                }
            }
        }

        Rectangle bounds = computeBounds(paragraphs);
        bounds.x = rect.x;

        // Paint this region only
        Rectangle paint = rect.intersection(bounds);
        // The painted area is the visible part of the changed paragraphs, widened to the full view
        // width.
        paint.width = viewportSize.getMaximum().width;
        // In balloon mode the width also covers the current view width and the scrollbar.
        if (editor.isSpellCheckActive()) {
            int width = viewportSize.getCurrent().width;
            if (width < paint.width) {
                width = paint.width;
            }
            paint.width = width + editor.getScrollbarWidth();
        }

        // With a document background image the paint area runs to the bottom of rect, and the
        // paragraph set is replaced by every visible paragraph in that area, since the image under
        // them is repainted.
        if (document.getCellImage() != null) {
            paint.height = rect.y + rect.height - paint.y;

            if (needsRefresh) {
                visibleParagraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
                needsRefresh = false;
            }

            List pars = new ArrayList();
            boolean lastPar = false;
            int y = rect.y + rect.height;
            for (int i = 0; i < visibleParagraphs.length; i++) {
                Rectangle bnds = visibleParagraphs[i].getBounds();
                if (bnds.y < y && bnds.y + bnds.height > paint.y) {
                    if (bnds.intersects(paint)) {
                        pars.add(visibleParagraphs[i]);
                    }
                    lastPar = true;
                } else if (lastPar) {
                    break;
                }
            }
            // If no visible paragraph intersects, the changed paragraphs are kept.
            if (pars.size() > 0) {
                paragraphs = (ParagraphRenderer[]) pars.toArray(new ParagraphRenderer[0]);
            }
        } else if (!paragraphs[paragraphs.length - 1].isSizeDirty()) {
            // getIndent returns the indent field; a non-zero value is treated here as the vertical
            // distance the content below has moved.
            int overflow = paragraphs[paragraphs.length - 1].getIndent();
            // The content below is moved by copying a gutter strip down by overflow instead of
            // repainting it; the strip starts overflow pixels above the paint bottom and runs to
            // the bottom of rect.
            if (overflow != 0) {
                Rectangle gutter = new Rectangle();
                gutter.x = rect.x;
                gutter.width = viewportSize.getMaximum().width;
                gutter.y = paint.y + paint.height - overflow;
                // Paint out to the bottom of the screen
                gutter.height = rect.y + rect.height - gutter.y + 1;
                // In step with the extra row added to the paint height further down when spell
                // checking is on.
                if (editor.isSpellCheckOn()) {
                    gutter.y++;
                }
                paintGutter(g, gutter, 0, overflow);
            } else {
                ParagraphRenderer next;
                // Finds the first following paragraph that moveBy has shifted since its last
                // resetOffset.
                for (next = getNextParagraph(paragraphs[paragraphs.length - 1]);
                        next != null && next.getOffset().x == 0 && next.getOffset().y == 0;
                        next = getNextParagraph(next)) {
                }
                // The gutter starts at that paragraph's position before the move and is copied by
                // its offset, e.g. bounds y 400 and offset y 20 copy from y 380 down by 20.
                if (next != null) {
                    Rectangle gutter = next.getBounds();
                    gutter.x = rect.x;
                    gutter.width = viewportSize.getMaximum().width;
                    gutter.y -= next.getOffset().y;
                    gutter.height = rect.y + rect.height - gutter.y + 1;
                    if (editor.isSpellCheckOn()) {
                        gutter.y++;
                    }
                    paintGutter(g, gutter, next.getOffset().x, next.getOffset().y);
                }
            }
        } else {
            // A paragraph whose size may have changed skips the overflow copy and goes straight to
            // the moved-paragraph copy.
            ParagraphRenderer next;
            for (next = getNextParagraph(paragraphs[paragraphs.length - 1]);
                    next != null && next.getOffset().x == 0 && next.getOffset().y == 0;
                    next = getNextParagraph(next)) {
            }
            if (next != null) {
                Rectangle gutter = next.getBounds();
                gutter.x = rect.x;
                gutter.width = viewportSize.getMaximum().width;
                gutter.y -= next.getOffset().y;
                gutter.height = rect.y + rect.height - gutter.y + 1;
                if (editor.isSpellCheckOn()) {
                    gutter.y++;
                }
                paintGutter(g, gutter, next.getOffset().x, next.getOffset().y);
            }
        }

        // Offsets are cleared after use so the same shift is not copied again by the next paint.
        clearParagraphPaints();
        // On the thread named "evalThread" the whole rect background is repainted unclipped;
        // otherwise only the paint area is.
        if (Thread.currentThread().getName().equalsIgnoreCase("evalThread")) {
            g.setClip(null);
            paintBackground(g, rect, rect);
        } else {
            if (editor.isSpellCheckOn()) {
                paint.height++;
            }
            g.setClip(paint);
            paintBackground(g, paint, rect);
        }
        // The paint area is clipped to the bottom of the viewport.
        if (paint.y + paint.height > rect.y + rect.height) {
            paint.height = rect.y + rect.height - paint.y;
        }
        // When the painted paragraphs reach the document end, the area below the last paragraph
        // down to the viewport bottom is cleared as well.
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread")
            && paragraphs[paragraphs.length - 1].getEndIndex() == context.getSize()) {
            int pos = paragraphs[paragraphs.length - 1].getBottom();
            // The fill starts one pixel lower when the last line contains a character marked as
            // misspelled.
            if (editor.isSpellCheckOn()) {
                LineBox lastLine = lines.getLast();
                for (int i = lastLine.startIndex; i < lastLine.endIndex; i++) {
                    if (document.getChar(i).getLength() == ElementPainter.SPELL_MISSPELLED) {
                        pos++;
                        break;
                    }
                }
            }
            Rectangle bnds = new Rectangle(rect.x, pos, viewportSize.getMaximum().width,
                rect.y + rect.height - paragraphs[paragraphs.length - 1].getBottom());
            g.setClip(bnds.x, bnds.y, bnds.width, bnds.height);
            paintBackground(g, bnds, rect);
        }

        // The clip is one pixel larger than paint on both axes.
        g.setClip(paint.x, paint.y, paint.width + 1, paint.height + 1);
        boolean lastPar = false;
        int y = paint.y + paint.height;
        // Paragraphs overlapping paint vertically are painted; the loop stops after the first miss
        // following a hit.
        for (int i = 0; i < paragraphs.length; i++) {
            Rectangle bnds = paragraphs[i].getBounds();
            if (bnds.y < y && bnds.y + bnds.height > paint.y) {
                if (bnds.intersects(paint)) {
                    paragraphs[i].paint(paint, g, context);
                }
                lastPar = true;
            } else if (lastPar) {
                break;
            }
        }
        // The paragraph after the last changed one is painted too when it reaches into paint.
        ParagraphRenderer next = getNextParagraph(paragraphs[paragraphs.length - 1]);
        if (next != null && next.getBounds().intersects(paint)) {
            next.paint(paint, g, context);
        }
        g.setClip(rect.x, rect.y, rect.width, rect.height);

        // List markers of later paragraphs inside the clip are redrawn.
        paintParagraphsAfter(g, paragraphs[paragraphs.length - 1]);

        floats.paintFloats(g, rect);

        // Records what is now on screen for the next scroll comparison.
        paintedBounds.setBounds(rect);
    }

    /**
     * Paint after a deletion.
     * @param rect current paint bounds
     * @param item the edit
     * @param g the graphic surface to paint on
     * @param context the document to render
     */
    protected void paintLinesFromEdit(Rectangle rect, ItemGroup item, Graphics g, DocumentContext context) {
        // Only a vertical change is taken as a scroll here.
        if (rect.y != paintedBounds.y) {
            paintBetween(rect, paintedBounds, g, context);
            if (item == null) {
                paintedBounds.setBounds(rect);
                return;
            }
        }

        // Painting uses document coordinates from here on.
        g.translate(-rect.x, -rect.y);
        g.setClip(rect.x, rect.y, rect.width + 1, rect.height + 1);
        ParagraphRenderer[] paragraphs;
        if (item == null) { // No item specified, paint the entire document
            paragraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
        } else {
            paragraphs = getParagraphsFor(item.getNodes());
            int topChanges;

            // Repaint following paragraphs if there were overlapping floats
            if (paragraphs[paragraphs.length - 1].node instanceof TableRenderer.TableBoxRenderer) {
                // Same float lookup as in paintLines, with the cell at the table's start index
                // standing in for a table.
                topChanges = floats.heightBelow(document.getCellAt(
                    ((TableRenderer.TableBoxRenderer) paragraphs[paragraphs.length - 1]).getStartIndex()));
            } else {
                topChanges = floats.heightBelow(paragraphs[paragraphs.length - 1].node);
            }
            if (topChanges != -1) {
                // The overlap set grows transitively: each collected paragraph whose floats reach
                // below the current bottom raises it and adds its own followers that are not
                // already listed; the loop reads overlap.size() on every pass, so paragraphs
                // appended during the loop are visited too.
                Vector overlap = getOverlappingFloats(topChanges, paragraphs[paragraphs.length - 1], true);
                if (overlap != null) {
                    overlap.size();
                    for (int i = 0; i < overlap.size(); i++) {
                        ParagraphRenderer paragraph = (ParagraphRenderer) overlap.get(i);
                        int tc = floats.heightBelow(paragraph.node);
                        // E.g. topChanges 300 and a collected paragraph with floats reaching 420
                        // add the followers that start above 420.
                        if (tc > topChanges) {
                            topChanges = tc;
                            Vector vec = getOverlappingFloats(topChanges, paragraph, true);
                            if (vec != null) {
                                vec.removeAll(overlap);
                                if (vec.size() > 0) {
                                    overlap.addAll(vec);
                                }
                            }
                        }
                    }
                    if (overlap != null) {
                        // The collected followers are appended after the changed paragraphs.
                        paragraphs = splitParagraphs(overlap, paragraphs, -1, false);
                    }
                }
            }
        }

        // Here the paint area is the changed paragraphs' bounds, not intersected with rect.
        Rectangle paint = computeBounds(paragraphs);
        paint.x = rect.x;
        paint.width = viewportSize.getMaximum().width;

        // Same background-image handling as paintLines: all visible paragraphs in the area are
        // repainted over the image.
        if (document.getCellImage() != null) {
            paint.height = rect.y + rect.height - paint.y;

            if (needsRefresh) {
                visibleParagraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
                needsRefresh = false;
            }

            List pars = new ArrayList();
            boolean lastPar = false;
            int y = rect.y + rect.height;
            for (int i = 0; i < visibleParagraphs.length; i++) {
                Rectangle bnds = visibleParagraphs[i].getBounds();
                if (bnds.y < y && bnds.y + bnds.height > paint.y) {
                    if (bnds.intersects(paint)) {
                        pars.add(visibleParagraphs[i]);
                    }
                    lastPar = true;
                } else if (lastPar) {
                    break;
                }
            }
            if (pars.size() > 0) {
                paragraphs = (ParagraphRenderer[]) pars.toArray(new ParagraphRenderer[0]);
            }
        } else {
            // Same gutter copy as in paintLines for a paragraph whose size is not dirty.
            if (!paragraphs[paragraphs.length - 1].isSizeDirty()) {
                int overflow = paragraphs[paragraphs.length - 1].getIndent();
                if (overflow != 0) {
                    Rectangle gutter = new Rectangle();
                    gutter.x = rect.x;
                    gutter.width = viewportSize.getMaximum().width;
                    gutter.y = paint.y + paint.height - overflow;
                    gutter.height = rect.y + rect.height - gutter.y + 1;
                    if (editor.isSpellCheckOn()) {
                        gutter.y++;
                    }
                    paintGutter(g, gutter, 0, overflow);
                } else {
                    ParagraphRenderer next;
                    for (next = getNextParagraph(paragraphs[paragraphs.length - 1]);
                            next != null && next.getOffset().x == 0 && next.getOffset().y == 0;
                            next = getNextParagraph(next)) {
                    }
                    if (next != null) {
                        Rectangle gutter = next.getBounds();
                        gutter.x = rect.x;
                        gutter.width = viewportSize.getMaximum().width;
                        gutter.y -= next.getOffset().y;
                        gutter.height = rect.y + rect.height - gutter.y + 1;
                        if (editor.isSpellCheckOn()) {
                            gutter.y++;
                        }
                        paintGutter(g, gutter, next.getOffset().x, next.getOffset().y);
                    }
                }
            } else {
                // For a dirty-size paragraph the gutter copy has no extra row and no spell-check
                // shift.
                ParagraphRenderer next;
                for (next = getNextParagraph(paragraphs[paragraphs.length - 1]);
                        next != null && next.getOffset().x == 0 && next.getOffset().y == 0;
                        next = getNextParagraph(next)) {
                }
                if (next != null) {
                    Rectangle gutter = next.getBounds();
                    gutter.x = rect.x;
                    gutter.width = viewportSize.getMaximum().width;
                    gutter.y -= next.getOffset().y;
                    gutter.height = rect.y + rect.height - gutter.y;
                    paintGutter(g, gutter, next.getOffset().x, next.getOffset().y);
                }
            }
            // One extra row is painted when spell checking is on.
            if (editor.isSpellCheckOn()) {
                paint.height++;
            }
        }

        // Offsets are cleared so the next paint does not repeat the copy.
        clearParagraphPaints();
        g.setClip(paint);
        paintBackground(g, paint, rect);
        if (paint.y + paint.height > rect.y + rect.height) {
            paint.height = rect.y + rect.height - paint.y;
        }
        // When the edit reaches the document end, the area below the last paragraph is cleared.
        if (paragraphs[paragraphs.length - 1].getEndIndex() == context.getSize()) {
            int pos = paragraphs[paragraphs.length - 1].getBottom();
            if (editor.isSpellCheckOn()) {
                pos++;
            }
            // The height used here is rect.y + rect.height, and the fill is clipped to this
            // rectangle.
            Rectangle bnds = new Rectangle(rect.x, pos, viewportSize.getMaximum().width, rect.y + rect.height);
            g.setClip(bnds.x, bnds.y, bnds.width, bnds.height);
            paintBackground(g, bnds, rect);
        }

        g.setClip(paint.x, paint.y, paint.width + 1, paint.height + 1);
        boolean lastPar = false;
        int y = paint.y + paint.height;
        for (int i = 0; i < paragraphs.length; i++) {
            Rectangle bnds = paragraphs[i].getBounds();
            if (bnds.y < y && bnds.y + bnds.height > paint.y) {
                if (bnds.intersects(paint)) {
                    paragraphs[i].paint(paint, g, context);
                }
                lastPar = true;
            } else if (lastPar) {
                break;
            }
        }
        // The paragraph after the last changed one is painted too if it reaches into paint.
        ParagraphRenderer next = getNextParagraph(paragraphs[paragraphs.length - 1]);
        if (next != null && next.getBounds().intersects(paint)) {
            next.paint(paint, g, context);
        }
        g.setClip(rect.x, rect.y, rect.width, rect.height);

        paintParagraphsAfter(g, paragraphs[paragraphs.length - 1]);

        floats.paintFloats(g, rect);

        // Records what is now on screen for the next scroll comparison.
        paintedBounds.setBounds(rect);
    }

    /**
     * Sets the area of the surface painted to.
     * @param r the rectangle to set the paint bounds to
     */
    public void setPaintedBounds(Rectangle r) {
        // The next paintLines treats r as already on screen and paints only what differs from it.
        paintedBounds.setBounds(r);
    }

    /**
     * Paints all paragraphs of the document in an update region.
     */
    public void paintBackground(Rectangle rect, Graphics g, DocumentContext context) {
        // The graphics stays translated into document coordinates after this method returns.
        g.translate(-rect.x, -rect.y);
        g.setClip(rect.x, rect.y, rect.width + 1, rect.y + rect.height + 1);
        // Every paragraph is painted; each paint call decides per line whether it meets rect.
        ParagraphRenderer[] paragraphs = getParagraphsFor(context.getCellRange(0, context.getSize()));
        for (int i = 0; i < paragraphs.length; i++) {
            paragraphs[i].paint(rect, g, context);
        }
        // Fails if the document has no paragraphs, since the last element is read directly.
        paintParagraphsAfter(g, paragraphs[paragraphs.length - 1]);
        floats.paintFloats(g, rect);
    }

    /**
     * Reset the paint offsets of all paragraphs.
     */
    protected void clearParagraphPaints() {
        // Resets every cached renderer, not only visible ones, so no stale offset survives into a
        // later gutter copy.
        Enumeration elements = paragraphs.elements();
        while (elements.hasMoreElements()) {
            ((ParagraphRenderer) elements.nextElement()).resetOffset();
        }
    }

    /**
     * Retrieve the paragraph renderers for an array of spans, creating missing
     * ones and disposing the ones of removed spans.
     *
     * @param spans Spans for which paragraphs to return
     * @return The sequential list of corresponding paragraphs
     */
    protected ParagraphRenderer[] getParagraphsFor(Span[] spans) {
        // Spans are map keys, so a span equal to one seen earlier reuses its renderer.
        Vector paras = new Vector();

        for (int i = 0; i < spans.length; i++) {
            // An empty span means its content is gone: its renderer is disposed, which also drops
            // it from the map, and it is left out of the result.
            if (spans[i].isEmpty()) {
                Object pr = paragraphs.get(spans[i]);
                if (pr != null) {
                    ((ParagraphRenderer) pr).dispose();
                    needsRefresh = true;
                    visibleParagraphs = null;
                }
            } else {
                // A renderer is created on first sight of a non-empty span; both creation and
                // disposal invalidate the visible cache.
                if (paragraphs.get(spans[i]) == null) {
                    ParagraphRenderer r = new ParagraphRenderer(spans[i]);
                    paragraphs.put(spans[i], r);
                    needsRefresh = true;
                    visibleParagraphs = null;
                }
                paras.addElement(paragraphs.get(spans[i]));
            }
        }

        // The result follows the order of spans and holds only non-empty ones.
        ParagraphRenderer[] results = new ParagraphRenderer[paras.size()];
        paras.copyInto(results);
        return results;
    }

    protected ParagraphRenderer getParagraphFor(Span span) {
        // Null when no renderer has been created for span yet.
        return (ParagraphRenderer) paragraphs.get(span);
    }

    protected ParagraphRenderer getNextParagraph(ParagraphRenderer current) {
        // The document decides which cell comes next; the result is null at the document end or
        // when that cell has no renderer yet.
        Span next = document.getNextCell(current.node);
        if (next != null) {
            return getParagraphFor(next);
        }
        return null;
    }

    protected ParagraphRenderer getPreviousParagraph(ParagraphRenderer current) {
        // Same as getNextParagraph, in the other direction.
        Span prev = document.getPreviousCell(current.node);
        if (prev != null) {
            return getParagraphFor(prev);
        }
        return null;
    }

    protected int getParagraphHeight(ParagraphRenderer par) {
        // Returns 0 here; relayoutFrom and relayoutElements pass this value as the y of a
        // paragraph's first line.
        return 0;
    }

    /**
     * Handle element insert logic.
     */
    protected void layoutInsert(ItemGroup item, DocumentContext context) {
        // The range to relay starts as the item's own range and may be widened below to cover its
        // spans.
        int startIndex = item.getIndex();
        int endIndex = startIndex + item.getCount();

        // PRIMARY items bring new document content, so missing boxes are created first.
        if (item.getParentState() == ItemGroup.PRIMARY) {
            // Create the boxes that are still missing
            int remaining = document.getSize() - boxes.getSize();
            // All boxes the document gained are inserted at the item index, e.g. a document grown
            // from 10 to 13 with item index 4 gets boxes 4, 5 and 6.
            insertBoxesFor(item.getIndex(), remaining);
            // A StyledSection is widened in place to its whole table: the item's index and count
            // are rewritten to the table's top offset and height.
            if (item instanceof StyledSection) {
                TableGrid table = context.lookupRange(item.getIndex());
                item.setIndex(table.getTopOffset());
                item.setCount(table.getTableHeight());
            }

            // With several spans the relayout range is widened to cover them all, and the content
            // they hold outside the item is remeasured.
            if (item.getNodes() != null && item.getNodes().length > 1) {
                Span[] spans = item.getNodes();
                int start = item.getIndex();
                int end = start + item.getCount();
                for (int i = 0; i < spans.length; i++) {
                    if (!spans[i].isEmpty()) {
                        startIndex = startIndex <= spans[i].getStart() ? startIndex : spans[i].getStart();
                        endIndex = endIndex >= spans[i].getEnd() ? endIndex : spans[i].getEnd();
                        // A span overlapping the item only needs the part after the item's end
                        // remeasured, e.g. item [5,9) and span [3,14) remeasure 9 to 13.
                        if (start <= spans[i].getEnd() && end > spans[i].getStart()) {
                            int extra = end;
                            int count = spans[i].getEnd() - end;
                            if (count > 0) {
                                updateBoxes(extra, count);
                            }
                        } else {
                            // A span that does not overlap is remeasured from its start for
                            // getDepth boxes.
                            updateBoxes(spans[i].getStart(), spans[i].getDepth());
                        }
                    }
                }
            }
        } else if (item.getParentState() == ItemGroup.INTERMEDIATE || item.getParentState() == ItemGroup.BASE) {
            // INTERMEDIATE and BASE items remeasure existing boxes without adding any.
            updateBoxes(item.getIndex(), item.getCount());
            if (item.getParentState() == ItemGroup.BASE) {
                // relayoutFrom later reads this item's Rectangle tag once.
                pendingEdit = item;
            }
        }

        // At the document end size the last box like the last visible item
        int end = item.getIndex() + item.getCount() - 1;
        // Only when the item ends at the last document index and there is an index before it.
        if (end == context.getSize() - 1 && end - 1 >= 0) {
            BoxMetrics last = boxes.get(context.getSize() - 1);
            int start = document.getCellAt(end).getStart();
            // Walks back over unsupported tags, closing custom tags and ready pictures, so the
            // last box takes its size from the last item that has in-line size.
            for (; end > start; end--) {
                CharacterNode previousNode = document.getChar(end - 1);
                NodeKind previousKind = previousNode.getNodeKind();
                if (previousKind != NodeKind.UNSUPPORTED_TAG
                    && (previousKind != NodeKind.CUSTOM_TAG
                        || previousKind == NodeKind.CUSTOM_TAG && ((ElementItem) previousNode).isOpeningTag())
                    && (!(previousNode instanceof Picture) || !((Picture) previousNode).isReady())) {
                    break;
                }
            }
            // If such an item exists, the final box gets width 1 with that item's height and
            // descent; otherwise it is left unchanged.
            if (end != start) {
                last.setBounds(last.x, last.y, 1, boxes.get(end - 1).height);
                last.descent = boxes.get(end - 1).descent;
            }
        }

        // Relays from the widened start with the widened length over the item's spans.
        relayoutFrom(startIndex, item.getNodes(), endIndex - startIndex);
    }

    /**
     * Layout a deletion item group: removes the deleted boxes and relays the
     * remaining content.
     */
    protected void layoutDelete(ItemGroup item, DocumentContext context) {
        // Deleted boxes are removed first so the box list matches the shortened document; their
        // floats are only queued for removal.
        clearBoxes(item.getIndex(), item.getCount());
        boolean wholeWords = false;
        int startIndex = item.getIndex();
        int endIndex = startIndex + item.getCount();

        // Spans are remeasured only when at least one span became empty, which means whole blocks
        // were merged or removed.
        if (item.getNodes() != null) {
            Span[] spans = item.getNodes();
            for (int i = 0; i < spans.length; i++) {
                if (spans[i].isEmpty()) {
                    wholeWords = true;
                    break;
                }
            }

            if (wholeWords) {
                for (int i = 0; i < spans.length; i++) {
                    if (!spans[i].isEmpty()) {
                        startIndex = startIndex <= spans[i].getStart() ? startIndex : spans[i].getStart();
                        endIndex = endIndex >= spans[i].getEnd() ? endIndex : spans[i].getEnd();
                        updateBoxes(spans[i].getStart(), spans[i].getDepth());
                    }
                }
            }
        }

        // When the deletion position now holds a newline, a zero-count item stops here without
        // relayout; otherwise the box there is remeasured.
        if (context.charAt(item.getIndex()) == '\n') {
            if (item.getCount() <= 0) {
                return;
            }
            measureElement(item.getIndex(), context, boxes.get(item.getIndex()), false);
        }

        // Adjust the last box if we're deleting text
        if (item.getIndex() - 1 > context.getFirstIndex() && item.getIndex() == context.getSize() - 1) {
            // When text is deleted at the document end, the final box copies the height and
            // descent of the box before it and gets width 1.
            BoxMetrics last = boxes.get(context.getSize() - 1);
            BoxMetrics previous = boxes.get(item.getIndex() - 1);
            last.setBounds(last.x, last.y, previous.width, previous.height);
            last.descent = boxes.get(item.getIndex() - 1).descent;
            last.width = 1;
        }

        // Unplace floats whose span became empty
        if (floats != null && floats.placed != null) {
            // Non-done floats whose span now has zero depth get x -1, so the next layout places
            // them again.
            for (int i = 0; i < floats.placed.getSize(); i++) {
                FloatBox f = (FloatBox) floats.placed.elementAt(i);
                if (!f.isDone() && f.getNode().getDepth() == 0) {
                    f.x = -1;
                }
            }
        }

        // Relays from the widened start across the item's spans.
        relayoutFrom(startIndex, item.getNodes(), endIndex - startIndex);
    }

    protected void layoutReplace(ItemGroup item, DocumentContext context) {
        // Each point is (start, count); ranges are cleared back to front so the earlier ranges
        // keep their indices.
        Point[] ranges = item.getPoints();
        for (int i = ranges.length - 1; i >= 0; i--) { // Count backwards to prevent index shifts
            clearBoxes(ranges[i].x, ranges[i].y);
        }

        int startIndex = item.getIndex();
        int endIndex = startIndex;

        // Without a tag and with several ranges, endIndex is reduced by the counts of the ranges
        // cleared before the one starting at the item index, e.g. ranges (2,3) and (10,4) with
        // index 10 give 7; a range must start exactly at the item index.
        if (item.getTag() == null && item.getPoints() != null && item.getPoints().length > 1) {
            Point[] indexes = item.getPoints();
            int i = 0;
            while (startIndex != indexes[i].x) {
                endIndex -= indexes[i++].y;
            }
        }

        // As in layoutDelete, spans are remeasured only if one became empty.
        boolean wholeWords = false;
        if (item.getNodes() != null) {
            Span[] spans = item.getNodes();
            for (int i = 0; i < spans.length; i++) {
                if (spans[i].isEmpty()) {
                    wholeWords = true;
                    break;
                }
            }

            if (wholeWords) {
                for (int i = 0; i < spans.length; i++) {
                    if (!spans[i].isEmpty()) {
                        updateBoxes(spans[i].getStart(), spans[i].getDepth());
                    }
                }
            }
        }
        // The box at endIndex is remeasured when it is a newline or the last document index.
        if (endIndex < context.getSize()
            && (context.charAt(endIndex) == '\n' || endIndex == context.getSize() - 1)) {
            measureElement(endIndex, context, boxes.get(endIndex), false);
        }

        // Every span of the item is relaid in full, not from an index.
        relayoutElements(item.getNodes());
    }

    protected void layoutInit(ItemGroup item, DocumentContext context) {
        // The last box is kept as the end marker, or a fresh one made if none exists; everything
        // else is discarded.
        BoxMetrics last = boxes.getLast();
        if (last == null) {
            last = new BoxMetrics();
        }
        boxes.clear();
        boxes.append(last);
        // Renderers, lines, floats and clearance are all reset, so nothing from the old layout
        // survives.
        clearAll();
        floats.clear();
        clearance.clear();
        Span[] spans = {context.getCellByOffset(0)};
        // The view background follows the editor context unless a dialog is shown.
        if (!editor.isDialogShown()) {
            editor.getEditorView().setBackground(editor.getContext().getBackground());
        }
        // Relays only the first cell, from index 0 with length 1.
        relayoutFrom(0, spans, 1);
    }

    protected void layoutSelect(ItemGroup item, DocumentContext context) {
        // Each point is (start, count); boxes are remeasured in place, none added or removed.
        Point[] ranges = item.getPoints();
        for (int i = 0; i < ranges.length; i++) {
            updateBoxes(ranges[i].x, ranges[i].y);
        }
        relayoutElements(item.getNodes());
    }

    protected void clearAll() {
        // Dropping the map also orphans the renderers, so the cache must be rebuilt on next use.
        paragraphs.clear();
        lines.clear();
        visibleParagraphs = null;
        needsRefresh = true;
    }

    // Moves Latin-1 characters into the private use area for symbol fonts
    private char mapCharToFont(char ch, Font font) {
        // Characters from space through U+00FF in a font the editor reports as a symbol font move
        // up by 0xF000, e.g. 'A' (0x41) becomes 0xF041; a null font or other characters pass
        // through unchanged.
        String name;
        if (' ' <= ch && '\u00ff' >= ch && null != font && null != (name = font.getName())
            && editor.getEditor().isSymbolFont(name)) {
            ch += 0xF000;
        }
        return ch;
    }

    /**
     * Measure the box of one item of the document.
     * @param index The offset for the item
     */
    protected void measureElement(int index, DocumentContext context, BoxMetrics box, boolean getBold) {
        // Only size and descent are set; x and y are reset to 0 and layoutLine positions the box
        // later.
        box.x = 0;
        box.y = 0;

        CharacterNode node = context.getChar(index);
        NodeKind type = node.getNodeKind();
        // Anything that is not text, a dummy or link text is sized as an object.
        if (type != NodeKind.TEXT && type != NodeKind.DUMMY && type != NodeKind.LINK_TEXT) {
            if (type != NodeKind.IMAGE && type != NodeKind.LINK_IMAGE) {
                // An unsupported tag takes its buffer image, falling back to the element image; it
                // has width only when formatting is shown but always its height.
                if (type == NodeKind.UNSUPPORTED_TAG) {
                    Image image = ((PageSettings) node).getBuffer();
                    if (image == null) {
                        image = ((ElementNode) node).getImage();
                    }
                    box.width = showFormatting ? image.getWidth(null) : 0;
                    box.height = image.getHeight(null);
                    box.descent = 0;
                } else if (type == NodeKind.HARD_RULER) {
                    // A ruler starts as wide as the view minus the cell indent minus 2, e.g. 600 -
                    // 40 - 2 = 558, with height 21 and descent 10; layoutLine later resolves its
                    // real width.
                    box.width = viewportSize.getMaximum().width - context.getCellAt(index).getIndent() - 2;
                    box.height = 21;
                    box.descent = 10;
                } else if (type == NodeKind.CUSTOM_TAG) {
                    // Non-empty opening tags use the small icon, other tags the large one; closing
                    // tags take no space when formatting is hidden.
                    ElementItem item = (ElementItem) node;
                    Image image;
                    if (item.isOpeningTag() && !item.isEmptyElement()) {
                        image = item.getSmallIcon(this.component);
                    } else {
                        image = item.getLargeIcon(this.component);
                    }
                    box.width = !item.isOpeningTag() && !showFormatting ? 0 : image.getWidth(null);
                    if (!item.isOpeningTag() && !showFormatting) {
                        box.height = 0;
                    } else {
                        box.height = image.getHeight(null);
                    }
                    box.descent = 0;
                } else if (type == NodeKind.PLUGIN_ENTITY) {
                    // A ready picture becomes a float: a FloatBox is created once per box and
                    // registered with the float manager, and a reused box only gets its picture
                    // swapped.
                    FormulaNode form = (FormulaNode) node;
                    if (form instanceof Picture && ((Picture) node).isReady()) {
                        Picture pic = (Picture) node;
                        Image image = pic.getImage();
                        if (image == null) {
                            // A picture without an image gets the editor's default icon, which is
                            // stored back on it.
                            image = editor.getIcons().getDefaultIcon();
                            pic.setImage(image);
                        }
                        if (box.floatBox == null) {
                            FloatBox floatBox = new FloatBox(pic);
                            box.floatBox = floatBox;
                            floats.addFloat(floatBox);
                        } else if (box.floatBox.getPicture() != pic) {
                            box.floatBox.setPicture(pic);
                        }
                        box.descent = 0;
                        // The in-line slot of a float has the image width only when formatting is
                        // shown; the float itself is laid out separately.
                        if (showFormatting) {
                            box.width = image.getWidth(null);
                        } else {
                            box.width = 0;
                        }
                        box.height = image.getHeight(null);
                    } else {
                        // Other plugin entities use their own outer size, with their baseline as
                        // descent.
                        box.width = form.getOuterWidth();
                        box.height = form.getOuterHeight();
                        box.descent = form.getBaseline();
                    }
                }
            } else {
                // The same node is read both as PageSettings and as Picture.
                PageSettings pic = (PageSettings) node;
                Picture pic2 = (Picture) node;
                // url stays null, so loadObjectImage below resolves the image from the settings
                // against the editor base URL.
                URL url = null;
                // The result decides below whether the image is reloaded.
                boolean modified = ((HtmlElement) pic.getParent()).consumeAttributesModified();
                Image image;
                // A ready picture floats and text is laid out around it.
                if (pic2.isReady()) { // Floats are laid out around the text
                    image = pic2.getImage();
                    if (image == null) {
                        image = editor.getIcons().getDefaultIcon();
                        pic2.setImage(image);
                    }
                    if (box.floatBox == null) {
                        FloatBox floatBox = new FloatBox(pic2);
                        box.floatBox = floatBox;
                        floats.addFloat(floatBox);
                    } else if (box.floatBox.getPicture() != pic2) {
                        box.floatBox.setPicture(pic2);
                    }
                    if (image != null) {
                        box.width = showFormatting ? image.getWidth(null) : 0;
                        box.height = image.getHeight(null);
                    }
                } else {
                    // A non-floating picture uses its buffer; with no buffer, no background image
                    // and not editable, a blank 0 x 0 image is stored.
                    image = pic.getBuffer();
                    if (null == image && null == pic.getBackgroundImage() && !pic.isEditable()) {
                        pic.setBuffer(image = ImageUtil.createBlankImage(editor.getComponent(), 0, 0));
                    }
                    // A box that used to float has its float queued for removal, since the picture
                    // is now in line.
                    if (box.floatBox != null) {
                        floats.queueRemoval(box.floatBox);
                        box.floatBox = null;
                    }
                }

                // Load the image if missing or modified
                if (modified || image == null) {
                    // Changed attributes invalidate both cached images before reloading.
                    if (modified) {
                        pic.setBuffer((Image) null);
                        pic.setBackgroundImage(null);
                    }
                    image = loadObjectImage(pic, url);
                    pic.setBuffer(image);
                    // A ready picture takes its size from its own image after the reload.
                    if (pic2.isReady()) {
                        image = pic2.getImage();
                        box.width = showFormatting ? image.getWidth(null) : 0;
                        box.height = image.getHeight(null);
                    }
                }

                // Sets the size only for non-floaters
                if (!pic2.isReady()) {
                    // In-line pictures are sized by measureImageObject when spell checking is
                    // active, which may scale the buffer; otherwise by their outer size.
                    if (image != null && editor.isSpellCheckActive()) {
                        Dimension d = measureImageObject(pic);
                        box.width = d.width;
                        box.height = d.height;
                    } else {
                        box.width = pic.getOuterWidth();
                        box.height = pic.getOuterHeight();
                    }
                }
                box.descent = 0;
            }
        } else {
            // The character is mapped for symbol fonts before measuring, so width and drawing use
            // the same code.
            char ch = mapCharToFont(node.getChar(), context.getFont(index));
            FontMetrics metrics;
            // The bold variant is measured when requested, to match paintElement drawing in bold.
            if (getBold) {
                Font f = context.getFont(index);
                Font bold = new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize());
                metrics = Toolkit.getDefaultToolkit().getFontMetrics(bold);
            } else {
                metrics = context.getFontMetrics(index);
            }

            // Ordinary characters take their glyph width; breaks, NUL, soft hyphen, no-break space
            // and space are handled below.
            if (ch != '\n' && ch != '\0' && ch != '\r' && ch != '\u00ad' && ch != '\u00a0' && ch != ' ') {
                box.width = metrics.charWidth(ch);
            } else if (showFormatting) {
                // Measure the visible marks for formatting characters
                if (ch == '\n') {
                    // With marks shown, each invisible character is measured as the mark drawn for
                    // it: newline and NUL as a pilcrow, carriage return as carriageReturnMark,
                    // space as a middle dot, no-break space as U+00BA; a soft hyphen keeps its own
                    // code here.
                    ch = '\u00b6';
                } else if (ch == '\r') {
                    if (document.getSettings().useMarkFont()) {
                        int size = context.getFont(index).getSize();
                        // The smaller Serif mark font is cached by size, e.g. a 12-point run
                        // measures with 10-point Serif.
                        Font soft = (Font) fontCache.get(new Integer(size));
                        if (soft == null) {
                            soft = new Font("Serif", Font.PLAIN, size - 2);
                            fontCache.put(new Integer(size), soft);
                        }
                        if (soft != null) {
                            metrics = Toolkit.getDefaultToolkit().getFontMetrics(soft);
                        }
                    } else {
                        Font f = context.getFont(index);
                        metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                    }
                    // The carriage return mark is measured with the mark font or with a plain
                    // version of the run font.
                    ch = carriageReturnMark;
                } else if (ch == '\0') {
                    ch = '\u00b6';
                } else if (ch == ' ') {
                    if (!document.getSettings().useMarkFont()) {
                        Font f = context.getFont(index);
                        metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                    }
                    ch = '\u00b7';
                } else if (ch == '\u00a0') {
                    if (document.getSettings().useMarkFont()) {
                        int size = context.getFont(index).getSize();
                        Font soft = (Font) fontCache.get(new Integer(size));
                        if (soft == null) {
                            soft = new Font("Serif", Font.PLAIN, size - 2);
                            fontCache.put(new Integer(size), soft);
                        }
                        if (soft != null) {
                            metrics = Toolkit.getDefaultToolkit().getFontMetrics(soft);
                        }
                    } else {
                        Font f = context.getFont(index);
                        metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                    }
                    ch = '\u00ba';
                }
                box.width = metrics.charWidth(ch);
            } else if (ch == '\u00a0') {
                // With marks hidden a no-break space still takes the width of its mark glyph
                // U+00BA.
                if (document.getSettings().useMarkFont()) {
                    int size = context.getFont(index).getSize();
                    Font soft = (Font) fontCache.get(new Integer(size));
                    if (soft == null) {
                        soft = new Font("Serif", Font.PLAIN, size - 2);
                        fontCache.put(new Integer(size), soft);
                    }
                    if (soft != null) {
                        metrics = Toolkit.getDefaultToolkit().getFontMetrics(soft);
                    }
                } else {
                    Font f = context.getFont(index);
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                }
                box.width = metrics.charWidth('\u00ba');
            } else if (ch == '\u00ad') {
                // A hidden soft hyphen takes the width of U+00AC, measured in the mark font or the
                // plain run font.
                if (document.getSettings().useMarkFont()) {
                    int size = context.getFont(index).getSize();
                    Font soft = (Font) fontCache.get(new Integer(size));
                    if (soft == null) {
                        soft = new Font("Serif", Font.PLAIN, size - 2);
                        fontCache.put(new Integer(size), soft);
                    }
                    if (soft != null) {
                        metrics = Toolkit.getDefaultToolkit().getFontMetrics(soft);
                    }
                } else {
                    Font f = context.getFont(index);
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                }
                box.width = metrics.charWidth('\u00ac');
            } else if (ch == ' ') {
                // A hidden space takes the width of a middle dot, in the plain run font unless the
                // mark font setting is on, where the run's own metrics are used.
                if (!document.getSettings().useMarkFont()) {
                    Font f = context.getFont(index);
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics(f.deriveFont(Font.PLAIN));
                }
                box.width = metrics.charWidth('\u00b7');
            } else {
                // Newline, NUL and carriage return get width 1 when marks are hidden.
                box.width = 1;
            }
            // Height and descent come from whichever metrics were chosen last, which may be the
            // mark font.
            box.height = metrics.getHeight();
            box.descent = metrics.getDescent();
        }

        // Hidden elements take no width
        if (((HtmlElement) node.getParent()).isHidden()) {
            // Hidden content keeps its height but takes no width.
            box.width = 0;
        }
    }

    private Dimension measureImageObject(PageSettings node) {
        // The buffer must already exist; its size is the starting point.
        Image image = node.getBuffer();
        PageSettings modified = node;
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int rwidth = -1;
        int rheight = -1;
        boolean scale = false;

        // In insert balloon mode, a size change recorded in the diff attributes makes the picture
        // show its old size.
        if (editor.getBalloonMode() == EditorSettings.BALLOON_INSERT) {
            String atts = ((HtmlElement) modified.getParent()).getAttributes().getProperty("rodiff:new-attributes");
            if (atts != null && atts.length() > 0) {
                Map map = new HashMap();
                RodiffUtils.updateAttributeMap(atts, map, true);
                // A width or height key in the new attributes marks the size as changed.
                if (map.containsKey("width")) {
                    rwidth = -1;
                    scale = true;
                }
                if (map.containsKey("height")) {
                    rheight = -1;
                    scale = true;
                }
            }

            // Use the prior values if the size was changed
            if (scale) {
                // The old values are read from the old attributes; a missing or unparsable value
                // stays -1.
                String styled = ((HtmlElement) modified.getParent()).getAttributes().getProperty("rodiff:old-attributes");
                if (styled != null && styled.length() > 0) {
                    Map map = new HashMap();
                    RodiffUtils.updateAttributeMap(styled, map, true);
                    if (map.containsKey("width")) {
                        try {
                            rwidth = Integer.parseInt((String) map.get("width"));
                        } catch (NumberFormatException e) {}
                    }
                    if (map.containsKey("height")) {
                        try {
                            rheight = Integer.parseInt((String) map.get("height"));
                        } catch (NumberFormatException e) {}
                    }
                    if (rwidth == -1 && map.containsKey("width")) {
                        try {
                            rwidth = Integer.parseInt((String) map.get("width"));
                        } catch (NumberFormatException e) {}
                    }
                    if (rheight == -1 && map.containsKey("height")) {
                        try {
                            rheight = Integer.parseInt((String) map.get("height"));
                        } catch (NumberFormatException e) {}
                    }
                }
            }
        } else {
            // Outside that mode the element's width and height attributes decide; unparsable
            // values are ignored.
            String widthVal = ((HtmlElement) modified.getParent()).getAttributes().getProperty("width");
            if (widthVal != null && widthVal.length() > 0) {
                try {
                    rwidth = Integer.parseInt(widthVal);
                } catch (NumberFormatException e) {}
            }
            String heightVal = ((HtmlElement) modified.getParent()).getAttributes().getProperty("height");
            if (heightVal != null && heightVal.length() > 0) {
                try {
                    rheight = Integer.parseInt(heightVal);
                } catch (NumberFormatException e) {}
            }

            // Scaling is needed when either attribute differs from the buffer size; a missing one
            // keeps the buffer value, e.g. a 200 x 100 buffer with width 100 and no height scales
            // to 100 x 100.
            if (rwidth != -1) {
                scale = rwidth != width;
            } else {
                rwidth = width;
            }

            if (rheight != -1) {
                if (!scale) {
                    scale = rheight != height;
                }
            } else {
                rheight = height;
            }
        }

        if (scale) {
            // The unscaled background image is preferred as the source so repeated scaling starts
            // from the original.
            Image original = node.getBackgroundImage();
            if (original == null) {
                original = image;
            }
            Image rimage = original.getScaledInstance(rwidth, rheight, Image.SCALE_DEFAULT);
            // Waits until scaling finishes so the returned size is real; an interrupt leaves the
            // old buffer in place.
            MediaTracker tracker = new MediaTracker(component);
            tracker.addImage(rimage, 1);
            try {
                tracker.waitForAll();
                node.setBuffer(rimage);
            } catch (InterruptedException e) {}
            return new Dimension(rimage.getWidth(null), rimage.getHeight(null));
        }

        // Without scaling the element's outer size is used.
        return new Dimension(node.getOuterWidth(), node.getOuterHeight());
    }

    /**
     * Loads an object and converts it to an image for use in the document.
     * @param settings The settings for the object
     * @param pageURL The URL for the object -- may be null
     * @return The image to be displayed
     */
    private Image loadObjectImage(PageSettings settings, URL pageURL) {
        // The loader returns a list: element 0 is the loaded image, element 1 the image to display
        // and element 2 an Integer width.
        List images;
        Image img;
        if (pageURL != null) {
            // Indent and line spacing are passed as the requested size.
            images = ImageLoader.fetchSizedImageUrl(editor, pageURL, component,
                settings.getIndent(), settings.getLineSpacing());
            img = (Image) images.get(0);
        } else {
            try {
                // The author value is resolved against the editor base URL; if that URL is
                // malformed the raw value is loaded instead.
                URL url = new URL(editor.getBaseUrl(), settings.getAuthor());
                images = ImageLoader.fetchSizedImageUrl(editor, url, component,
                    settings.getIndent(), settings.getLineSpacing());
                img = (Image) images.get(0);
            } catch (MalformedURLException ex) {
                images = ImageLoader.fetchSizedImage(editor, settings.getAuthor(), component,
                    settings.getIndent(), settings.getLineSpacing());
                img = (Image) images.get(0);
            }
        }

        Image result;
        // A usable image must have positive width and height.
        if (img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0) {
            settings.setBackgroundImage(img);
            result = (Image) images.get(1);
            settings.setEditable(true);
            settings.setPageWidth(((Integer) images.get(2)).intValue());
        } else {
            // Otherwise a placeholder button with the alt text is built, using 16 for any size
            // that is not positive, and the settings are marked as having no image.
            int w = settings.getIndent();
            int h = settings.getLineSpacing();
            if (w <= 0) {
                w = 16;
            }
            if (h <= 0) {
                h = 16;
            }
            result = ImageUtil.createButtonImage(component, w, h, settings.getAlt());
            settings.setBackgroundImage(null);
            settings.setPageWidth(0);
        }
        return result;
    }

    /**
     * Relayout the document from the given index with length as a lower bound.
     */
    protected void relayoutFrom(int position, Span[] spans, int length) {
        // Empty spans are disposed by getParagraphsFor and do not appear in the result.
        ParagraphRenderer[] paragraphs = getParagraphsFor(spans);

        for (int i = 0; i < paragraphs.length; i++) {
            // The overflow state before layout decides below whether the clearance entry is
            // removed.
            boolean wasFixed = paragraphs[i].isOverflowed();
            int floatTopMin = getParagraphHeight(paragraphs[i]);

            // Update the start of the next paragraph -- handle overflow from inserts
            try {
                // The next paragraph's lines are moved to start where this one ends before this
                // one is laid out.
                if (i + 1 < paragraphs.length) {
                    paragraphs[i + 1].setStartIndex(paragraphs[i].getEndIndex());
                }
            } catch (NoSuchElementException ex) {}

            int floatTop;
            // A paragraph that ends at or before position is relaid from its own start over its
            // whole depth; otherwise layout starts at position with the remaining length.
            if (paragraphs[i].node != null && position >= paragraphs[i].node.getEnd()) {
                floatTop = paragraphs[i].layout(0, floatTopMin,
                    viewportSize.getMaximum().width, viewportSize.getMaximum().height,
                    viewportSize.getPreferred().width,
                    paragraphs[i].node.getStart(), paragraphs[i].node.getDepth(), false, floats, true);
            } else {
                floatTop = paragraphs[i].layout(0, floatTopMin,
                    viewportSize.getMaximum().width, viewportSize.getMaximum().height,
                    viewportSize.getPreferred().width,
                    position, length, false, floats, true);
            }
            // Offsets from earlier moves are cleared after each layout.
            paragraphs[i].resetOffset();

            // The clearance entry is removed when the paragraph stopped overflowing and refreshed
            // while it overflows.
            if (wasFixed && !paragraphs[i].isOverflowed()) {
                clearance.remove(paragraphs[i]);
            } else if (paragraphs[i].isOverflowed()) {
                clearance.record(paragraphs[i], new Integer(paragraphs[i].getTotalWidth()));
            }

            // position moves to the paragraph end and length shrinks by the distance covered,
            // never below 0; e.g. position 40, length 30 and an end at 55 give 55 and 15.
            int previous = position;
            position = paragraphs[i].getEndIndex();
            length -= position - previous;
            if (length < 0) {
                length = 0;
            }

            // Relayout following paragraphs overlapped by floats
            if (floatTop != -1) {
                // A BASE edit raises the float bottom to at least its tag bottom, and is used only
                // once.
                if (pendingEdit != null && pendingEdit.getParentState() == ItemGroup.BASE) {
                    Rectangle bnds = (Rectangle) pendingEdit.getTag();
                    floatTop = floatTop > bnds.y + bnds.height ? floatTop : bnds.y + bnds.height;
                    pendingEdit = null;
                }
                // Paragraphs below that float overlap are collected for relayout.
                Vector overlap = getOverlappingFloats(floatTop, paragraphs[i], false);
                if (overlap != null) {
                    boolean last = i == paragraphs.length - 1;
                    // The paragraph array is replaced, and i = -1 restarts the loop at the first
                    // entry of the new array.
                    paragraphs = splitParagraphs(overlap, paragraphs, i, false);
                    // length now reaches through the last paragraph of the new array.
                    length = paragraphs[paragraphs.length - 1].getEndIndex() - position;
                    i = -1;
                    if (last) {
                        // When the overlap came from the last paragraph, the first new paragraph
                        // starts at position.
                        paragraphs[0].setStartIndex(position);
                    }
                }
            }
        }

        // If every span was empty, the paragraph at position (or just before it) is reported; at
        // position 0 it is also moved back so its top is at 0.
        if (paragraphs.length == 0) {
            ParagraphRenderer paragraph;
            if (position == 0) {
                paragraph = getParagraphFor(document.getCellAt(position));
                paragraph.setStartIndex(0);
                // Move the paragraph to the origin
                paragraph.moveBy(0, 0 - paragraph.getTop());
            } else {
                paragraph = getParagraphFor(document.getCellAt(position - 1));
            }
            onParagraphLaidOut(paragraph);
        } else {
            // The subclass hook receives the last paragraph laid out.
            onParagraphLaidOut(paragraphs[paragraphs.length - 1]);
        }
    }

    protected void relayoutElements(Span[] spans) {
        // Empty spans drop out; with none left nothing is relaid.
        ParagraphRenderer[] paragraphs = getParagraphsFor(spans);
        if (paragraphs.length == 0) {
            return;
        }

        for (int i = 0; i < paragraphs.length; i++) {
            boolean wasFixed = paragraphs[i].isOverflowed();
            ParagraphRenderer paragraph = paragraphs[i];
            int floatTopMin = getParagraphHeight(paragraph);

            int floatTop;
            // A table is laid out from its grid's top offset over the table height; other
            // paragraphs over their whole span.
            if (paragraph instanceof TableRenderer.TableBoxRenderer) {
                TableGrid grid = ((TableRenderer.TableBoxRenderer) paragraph).grid;
                floatTop = paragraph.layout(0, floatTopMin,
                    viewportSize.getMaximum().width, viewportSize.getMaximum().height,
                    viewportSize.getPreferred().width,
                    grid.getTopOffset(), grid.getTableHeight(), false, floats, true);
            } else {
                floatTop = paragraph.layout(0, floatTopMin,
                    viewportSize.getMaximum().width, viewportSize.getMaximum().height,
                    viewportSize.getPreferred().width,
                    paragraph.node.getStart(), paragraph.node.getDepth(), false, floats, true);
            }

            // Clearance is updated the same way as in relayoutFrom.
            if (wasFixed && !paragraphs[i].isOverflowed()) {
                clearance.remove(paragraphs[i]);
            } else if (paragraphs[i].isOverflowed()) {
                clearance.record(paragraphs[i], new Integer(paragraphs[i].getTotalWidth()));
            }
            paragraphs[i].resetOffset();
            int index = paragraph.getEndIndex();

            if (floatTop != -1) {
                // Float overlap appends the following paragraphs that are not yet in the array,
                // and the loop restarts from the first entry.
                Vector overlap = getOverlappingFloats(floatTop, paragraph, false);
                if (overlap != null) {
                    paragraphs = splitParagraphs(overlap, paragraphs, i, true);
                    i = -1;
                }
            }

            // Move the paragraphs between this and the next one to be laid out
            try {
                // Paragraphs between this one and the next in the array are not relaid, only
                // moved: each starts at the previous end index and is stacked under the previous
                // bottom, e.g. bottom 300 and a top of 320 move it up 20.
                if (i + 1 < paragraphs.length) {
                    ParagraphRenderer next = getNextParagraph(paragraph);
                    int bottom = paragraph.getBottom();
                    for (; next != null && next != paragraphs[i + 1]; next = getNextParagraph(next)) {
                        next.setStartIndex(index);
                        next.moveBy(0, bottom - next.getTop());
                        next.resetOffset();
                        index = next.getEndIndex();
                        bottom = next.getBottom();
                    }
                    paragraphs[i + 1].setStartIndex(index);
                }
            } catch (NoSuchElementException ex) {}
        }
        // Reports the last paragraph of the array, which may have been replaced by overlap
        // handling.
        onParagraphLaidOut(paragraphs[paragraphs.length - 1]);
    }

    /**
     * Collect the paragraphs following the given one up to the first one
     * starting below the float bottom.
     */
    protected Vector getOverlappingFloats(int floatNewBottom, ParagraphRenderer parr,
        boolean isFloatMaxHeightIncreased) {
        // Null when parr has no following paragraph.
        Vector retPar = null;
        for (ParagraphRenderer nextPar = getNextParagraph(parr); nextPar != null;
                nextPar = getNextParagraph(nextPar)) {
            if (retPar == null) {
                retPar = new Vector();
            }
            try {
                // Each follower is added before testing, so the first one starting below
                // floatNewBottom is included and ends the list, e.g. bottom 400 with tops 350,
                // 390, 410 collects all three.
                retPar.addElement(nextPar);
                int parTop = -1;
                try {
                    parTop = nextPar.getTop();
                } catch (Exception ex) {}

                // With the flag set the first follower is taken without testing its top.
                if (isFloatMaxHeightIncreased) {
                    isFloatMaxHeightIncreased = false;
                } else if (parTop > floatNewBottom) {
                    return retPar;
                }
            } catch (Exception ex) {}
        }
        return retPar;
    }

    protected ParagraphRenderer[] splitParagraphs(Vector toInsert, ParagraphRenderer[] originalParagraphs,
        int endSizeIndex, boolean concat) {
        ParagraphRenderer[] newPars;

        // When the paragraph at endSizeIndex was the last, the result is just toInsert.
        if (endSizeIndex == originalParagraphs.length - 1) {
            newPars = new ParagraphRenderer[toInsert.size()];
            toInsert.copyInto(newPars);
        } else if (!concat && endSizeIndex != -1
            && originalParagraphs.length - endSizeIndex - 1 >= toInsert.size()) {
            newPars = new ParagraphRenderer[originalParagraphs.length - endSizeIndex - 1];
            System.arraycopy(originalParagraphs, endSizeIndex + 1, newPars, 0, newPars.length);
        } else if (endSizeIndex == -1) {
            newPars = new ParagraphRenderer[originalParagraphs.length + toInsert.size()];
            System.arraycopy(originalParagraphs, 0, newPars, 0, originalParagraphs.length);
            int end = toInsert.size();
            int start = originalParagraphs.length;
            for (int i = 0; i < end; i++) {
                newPars[i + start] = (ParagraphRenderer) toInsert.elementAt(i);
            }
        } else {
            // Otherwise the tail is appended to toInsert, which is changed in place; tail entries
            // already in toInsert are skipped only until the first one that is not.
            boolean allContained = true;
            // Concat the unchecked paragraphs
            for (int i = endSizeIndex + 1; i < originalParagraphs.length; i++) {
                if (!allContained || toInsert.indexOf(originalParagraphs[i]) == -1) {
                    allContained = false;
                    toInsert.addElement(originalParagraphs[i]);
                }
            }
            newPars = new ParagraphRenderer[toInsert.size()];
            toInsert.copyInto(newPars);
        }
        return newPars;
    }

    /**
     * Empty here; every relayout ends by calling it with the last paragraph laid out.
     */
    protected void onParagraphLaidOut(ParagraphRenderer paragraph) {
    }

    /**
     * Inserts new boxes for a range.
     */
    protected void insertBoxesFor(int start, int length) {
        // Boxes are built in a separate array and inserted together after measuring.
        BoxMetrics[] results = new BoxMetrics[length];
        for (int i = 0; i < length; i++) {
            results[i] = new BoxMetrics();
            // Text boxes are PLAIN; other items are classed by the absolute vertical shift: 0
            // BASELINE, 1 SUBSCRIPT, anything else SUPERSCRIPT.
            if (document.getChar(start + i).getNodeKind() == NodeKind.TEXT) {
                results[i].kind = BoxMetrics.PLAIN;
            } else {
                int shift = Math.abs(document.getTextAttributes(start + i).getVerticalShift());
                if (shift == 0) {
                    results[i].kind = BoxMetrics.BASELINE;
                } else if (shift == 1) {
                    results[i].kind = BoxMetrics.SUBSCRIPT;
                } else {
                    results[i].kind = BoxMetrics.SUPERSCRIPT;
                }
            }
            measureElement(start + i, document, results[i], false);
        }
        insertBoxes(start, results);
    }

    protected void updateBoxes(int start, int length) {
        updateBoxesWithFlag(start, length, false);
    }

    protected void updateBoxesWithFlag(int start, int length, boolean getBold) {
        // Boxes must already exist for the whole range; kind is reclassified before measuring.
        for (int i = 0; i < length; i++) {
            BoxMetrics box = boxes.get(start + i);
            if (document.getKind(start + i) == NodeKind.TEXT) {
                box.kind = BoxMetrics.PLAIN;
            } else {
                int shift = Math.abs(document.getTextAttributes(start + i).getVerticalShift());
                if (shift == 0) {
                    box.kind = BoxMetrics.BASELINE;
                } else if (shift == 1) {
                    box.kind = BoxMetrics.SUBSCRIPT;
                } else {
                    box.kind = BoxMetrics.SUPERSCRIPT;
                }
            }
            // Update the dimensions -- but not the location
            measureElement(start + i, document, box, getBold);
        }
    }

    protected void clearBoxes(int start, int length) {
        for (int i = 0; i < length; i++) {
            // Always removes at start, since each removal moves the following boxes down one.
            BoxMetrics box = boxes.get(start);
            if (box.floatBox != null) {
                // The float is only queued; FloatManager.flushPending removes it after painting.
                floats.queueRemoval(box.floatBox);
            }
            boxes.removeAt(start);
        }
    }

    protected void insertBoxes(int start, BoxMetrics[] boxMetrics) {
        for (int i = 0; i < boxMetrics.length; i++) {
            // Boxes are inserted one by one in order, so the array ends up at start .. start +
            // length - 1.
            boxes.insertAt(boxMetrics[i], i + start);
        }
    }

    public int getLineCount() {
        // Returns 0 after invalidateLayout has cleared lines.
        if (lines == null) {
            return 0;
        }
        return lines.lines.size();
    }

    public abstract void paintPages(Graphics g, TableGrid grid, ArrayList pages);

    public abstract int getCaretIndex(Point location);

    /**
     * The renderer cannot be used after invalidateLayout; its fields are cleared.
     */
    public void invalidateLayout() {
        // Lists are emptied first and then every reference is dropped; any later call that touches
        // layout state fails.
        boxes.clear();
        lines.clear();
        paragraphs.clear();
        document = null;
        editor = null;
        viewportSize = null;
        sizeListeners = null;
        boxes = null;
        lines = null;
        paragraphs = null;
        paintedBounds = null;
        visibleParagraphs = null;
        clearance = null;
    }

    /**
     * Paints the caret marker line of a line.
     */
    protected class CaretPainter {
        /**
         * Set to -1 by reset; paint does not read them.
         */
        int top;
        int bottom;
        final int lineX = 3;

        public void reset() {
            top = -1;
            bottom = -1;
        }

        public void paint(Graphics g, LineBox line) {
            // Color and width come from the editor, defaulting to red and 1.
            Color color = DocumentRenderer.this.editor.getEditor().getCaretLineColor();
            int width = DocumentRenderer.this.editor.getEditor().getCaretLineWidth();
            if (color == null) {
                color = Color.RED;
            }
            if (width <= 0) {
                width = 1;
            }
            // The caller's stroke is saved and restored around the wider line.
            Stroke stroke = ((Graphics2D) g).getStroke();
            BasicStroke lineStroke = new BasicStroke(width);
            g.setColor(color);
            ((Graphics2D) g).setStroke(lineStroke);
            // A vertical bar at x 3 spans the line from its top to its bottom; layoutLine flags
            // lines that contain an element with a tracked change.
            g.drawLine(3, line.bottom - line.height, 3, line.bottom);
            ((Graphics2D) g).setStroke(stroke);
        }
    }

    /**
     * Tracks the widths of overflowing paragraphs and the widest of them.
     */
    protected class ClearanceTracker {
        /**
         * Maps each overflowing paragraph to its total width; created on first record.
         */
        Map widths;
        ParagraphRenderer widest = null;
        Integer maxWidth = null;

        public void record(ParagraphRenderer paragraph, Integer width) {
            if (widths == null) {
                widths = new HashMap();
            }
            // The old value decides how the cached maximum changes.
            Object old = widths.get(paragraph);
            widths.put(paragraph, width);
            if (old != null) {
                // If the widest paragraph shrank, all entries are scanned again; if it grew, the
                // new width is the maximum, e.g. widest A at 800 recorded at 700 triggers a scan.
                if (paragraph == widest) {
                    if (((Integer) old).compareTo(width) > 0) {
                        recompute();
                    } else {
                        maxWidth = width;
                    }
                } else if (maxWidth == null || maxWidth.compareTo(width) < 0) {
                    // Another paragraph replaces the widest only when it is strictly wider.
                    widest = paragraph;
                    maxWidth = width;
                }
            } else if (maxWidth == null || maxWidth.compareTo(width) < 0) {
                // A new paragraph that is strictly wider becomes the widest.
                maxWidth = width;
                widest = paragraph;
            }
        }

        /**
         * clear also drops widest and maxWidth, so getMax returns 0 until a width is recorded.
         */
        public void clear() {
            if (widths != null) {
                widths.clear();
            }
            maxWidth = null;
            widest = null;
        }

        public Integer remove(ParagraphRenderer paragraph) {
            // Removing the last entry resets the maximum; removing the widest triggers a scan; the
            // removed width is returned, or null when absent.
            if (widths != null && !widths.isEmpty()) {
                Object old = widths.remove(paragraph);
                if (widths.isEmpty()) {
                    maxWidth = null;
                    widest = null;
                } else if (paragraph == widest) {
                    recompute();
                }
                if (old != null) {
                    return (Integer) old;
                }
                return null;
            }
            return null;
        }

        public int getMax() {
            // maxWidth is unboxed here and is set whenever widths holds an entry.
            if (widths != null && !widths.isEmpty()) {
                return maxWidth;
            }
            return 0;
        }

        private void recompute() {
            if (widths == null || widths.isEmpty()) {
                maxWidth = null;
                widest = null;
            }
            // The first entry seeds the maximum; a later one wins only when strictly wider.
            Iterator iterator = widths.keySet().iterator();
            maxWidth = null;
            widest = null;
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Integer width = (Integer) widths.get(key);
                if (maxWidth == null) {
                    maxWidth = width;
                    widest = (ParagraphRenderer) key;
                    continue;
                }
                if (maxWidth.compareTo(width) < 0) {
                    maxWidth = width;
                    widest = (ParagraphRenderer) key;
                }
            }
        }
    }

    /**
     * FloatManager maintains the list of floats and their bounds for laying out
     * text around them.
     */
    protected class FloatManager {
        /**
         * Floats that have been placed through this manager, in placement order.
         */
        LinkedObjectList placed = null;
        /**
         * Floats queued by queueRemoval and removed in flushPending.
         */
        LinkedObjectList pending = null;
        /**
         * Cached extremes; placeFloat updates them only when they are already set, and
         * maxHeight/maxRight rebuild them.
         */
        FloatBox tallest = null;
        FloatBox widest = null;
        FloatManager parent = null; // The manager to go up to
        /**
         * Records which child manager a float was placed in, so flushPending removes it from the
         * right list.
         */
        Hashtable placedMap = null; // Maps floats to their nested managers
        /**
         * Floats registered by measureElement and not yet placed; removeFloat moves them into a
         * placed list.
         */
        Vector floatList = null; // Floats not yet placed
        Vector children = null; // Child managers
        Bounded clip = null; // Bounding region

        /**
         * measureElement registers floats in the root manager, whose parent is null.
         */
        public FloatManager(FloatManager parent, Bounded bounds) {
            this.parent = parent;
            clip = bounds;
        }

        /**
         * Counts only unplaced floats; layoutWithin skips the float search when it is 0.
         */
        public int getFloatCount() {
            if (floatList == null) {
                return 0;
            }
            return floatList.size();
        }

        public void addFloat(FloatBox floatBox) {
            if (floatList == null) {
                floatList = new Vector();
            }
            floatList.addElement(floatBox);
        }

        public void removeFloat(FloatBox floatBox, FloatManager manager) {
            // floatList must exist; a float that is not in it is not moved or appended again.
            if (floatList.contains(floatBox)) {
                floatList.removeElement(floatBox);
                // Place here or in the given child manager
                if (manager != null) {
                    // A child manager records the float in its own placed list and in this
                    // manager's maps, so searches and painting reach it through children.
                    if (placedMap == null) {
                        placedMap = new Hashtable();
                    }
                    placedMap.put(floatBox, manager);
                    if (children == null) {
                        children = new Vector();
                    }
                    if (!children.contains(manager)) {
                        children.addElement(manager);
                    }
                    manager.placed.append(floatBox);
                } else {
                    placed.append(floatBox);
                }
            }
        }

        public boolean isPlaced(FloatBox floatBox) {
            // x -1 means unplaced; reset and layoutDelete set it.
            return floatBox.x != -1;
        }

        public Rectangle findRect(int yCoord, int left, int right, Span node, int minWidth) {
            // Without force a band that stayed at full width is accepted even if narrower than
            // minWidth.
            return findRectWithin(yCoord, left, right, node, minWidth, false);
        }

        /**
         * Find the area available for a line between the placed floats.
         *
         * @param minWidth the minimum width a line needs beside the floats
         */
        public Rectangle findRectWithin(int yCoord, int left, int right, Span node, int minWidth, boolean force) {
            // Returns null when nothing is placed; callers then use the unobstructed margins.
            if (placed != null && placed.getSize() != 0) {
                Rectangle bnds = new Rectangle(left, yCoord, right - left, 0);
                int count = placed.getSize();
                int leftBottom = -1;
                int rightBottom = -1;
                boolean done = false;
                while (!done) {
                    done = true;
                    for (int i = 0; i < count; i++) {
                        // Only positioned, not done floats belonging to the same or an adjacent
                        // span and crossing yCoord narrow the band.
                        FloatBox next = (FloatBox) placed.get(i);
                        if (next.getX() != -1 && !next.isDone() && document.areAdjacent(node, next.getNode())
                            && next.spansY(yCoord)) {
                            // A side-1 float pushes the band's left edge past its right edge; a
                            // side-2 float pulls the right edge in to its left edge; e.g. band
                            // 0..600 and a side-1 float 0..200 leave x 200, width 400.
                            if (next.getSide() == 1) {
                                if (bnds.x < next.getRight()) {
                                    int delta = next.getRight() - bnds.x;
                                    bnds.x = next.getRight();
                                    bnds.width -= delta;
                                }
                                leftBottom = leftBottom > next.getBottom() ? leftBottom : next.getBottom();
                            } else if (next.getSide() == 2) {
                                bnds.width = (bnds.x + bnds.width < next.getLeft()
                                    ? bnds.x + bnds.width : next.getLeft()) - bnds.x;
                                rightBottom = rightBottom > next.getBottom() ? rightBottom : next.getBottom();
                            }
                            // Too narrow: move below the floats and start again
                            if (bnds.width < minWidth
                                && (force || bnds.x != left || bnds.width + bnds.x != right)) {
                                // If the band is too narrow, it moves down to the nearest float
                                // bottom seen and the scan restarts with the full band.
                                if (leftBottom != -1 && rightBottom != -1) {
                                    yCoord = leftBottom > rightBottom ? rightBottom : leftBottom;
                                } else {
                                    yCoord = leftBottom == -1 ? rightBottom : leftBottom;
                                }
                                bnds.x = left;
                                bnds.width = right - left;
                                bnds.y = yCoord;
                                done = false;
                                leftBottom = -1;
                                rightBottom = -1;
                                break;
                            }
                        }
                    }
                }
                return bnds;
            }
            return null;
        }

        public boolean hasFloatFor(Span node) {
            // Identity match on the span; done floats do not count.
            if (placed != null && placed.getSize() != 0) {
                int count = placed.getSize();
                FloatBox first = (FloatBox) placed.getFirst();
                for (int i = 0; i < count; i++) {
                    FloatBox next = (FloatBox) placed.get(i);
                    if (!next.isDone() && next.getNode() == node) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        public int heightBelow(Span node) {
            // Returns the lowest bottom among floats tied to node or adjacent spans, or 0 if none
            // match, or -1 when nothing is placed, e.g. floats ending at 250 and 310 give 310.
            if (placed != null && placed.getSize() != 0) {
                int h = 0;
                int count = placed.getSize();
                for (int i = 0; i < count; i++) {
                    FloatBox next = (FloatBox) placed.get(i);
                    if (next.getX() != -1 && (node == next.getNode() || document.areAdjacent(node, next.getNode()))) {
                        h = h > next.getBottom() ? h : next.getBottom();
                    } else if (next.getX() == -1 && (node == next.getNode() || document.areAdjacent(node, next.getNode()))) {
                        // An unplaced float still counts when its picture's parent is hidden.
                        if (next.picture instanceof CharacterNode
                            && ((HtmlElement) ((CharacterNode) next.picture).getParent()).isHidden()) {
                            h = h > next.getBottom() ? h : next.getBottom();
                        }
                    } else if (next.isDone() && next.getNode().isEmpty()) {
                        h = h > next.getBottom() ? h : next.getBottom();
                    }
                }
                return h;
            }
            return -1;
        }

        public void placeFloat(FloatBox floatBox, int yCoord, int left, int right) {
            // placed is created before the parent hands the float over, since removeFloat appends
            // into this list.
            if (placed == null) {
                placed = new LinkedObjectList();
            }
            if (parent != null) {
                parent.removeFloat(floatBox, this);
            } else {
                removeFloat(floatBox, null);
            }

            // force true with the float width as minimum moves the float below others that leave
            // too little room.
            Rectangle rect = findRectWithin(yCoord, left, right, floatBox.getNode(), floatBox.getWidth(), true);
            if (rect == null) {
                rect = new Rectangle(left, yCoord, right, 0);
            }

            // Side 1 is placed at the band's left edge, side 2 flush right, e.g. band x 0, width
            // 600 and a 150-wide float give x 450.
            if (floatBox.getSide() == 1) {
                floatBox.setX(rect.x);
                floatBox.setY(rect.y);
            } else if (floatBox.getSide() == 2) {
                floatBox.setX(rect.x + rect.width - floatBox.getWidth());
                floatBox.setY(rect.y);
            }

            // Update max values if necessary
            if (tallest != null && tallest != floatBox) {
                tallest = tallest.getBottom() > floatBox.getBottom() ? tallest : floatBox;
            }
            if (widest != null && widest != floatBox) {
                widest = widest.getWidth() > floatBox.getWidth() ? widest : floatBox;
            }
        }

        /**
         * Returns the lowest float bottom, -1 when none is placed; without update a cached tallest
         * is trusted.
         */
        public int maxHeight(boolean update) {
            if (placed != null && placed.getSize() != 0) {
                if (tallest != null && !update) {
                    return tallest.getBottom();
                }
                int h = -1;
                int count = placed.getSize();
                FloatBox first = (FloatBox) placed.getFirst();
                for (int i = 0; i < count; i++) {
                    FloatBox fb = (FloatBox) placed.get(i);
                    if (h < fb.getBottom()) {
                        h = fb.getBottom();
                        tallest = fb;
                    }
                }
                return h;
            }
            return -1;
        }

        /**
         * Returns the widest float's width, not its right edge; -1 when none is placed.
         */
        public int maxRight(boolean update) {
            if (placed != null && placed.getSize() != 0) {
                if (widest != null && !update) {
                    return widest.getWidth();
                }
                int w = -1;
                int count = placed.getSize();
                FloatBox first = (FloatBox) placed.getFirst();
                for (int i = 0; i < count; i++) {
                    FloatBox fb = (FloatBox) placed.get(i);
                    if (w < fb.getWidth()) {
                        w = fb.getWidth();
                        widest = fb;
                    }
                }
                return w;
            }
            return -1;
        }

        /**
         * Paint visible floats.
         */
        public void paintFloats(Graphics g, Rectangle dirty) {
            // Returns early unless this manager has placed floats or is a root with children.
            if (!(parent == null && children != null && children.size() != 0
                || placed != null && placed.getSize() != 0)) {
                return;
            }
            // The bounding region replaces the clip and is not restored here.
            if (clip != null) {
                g.setClip(clip.getBounds());
            }
            if (placed != null) {
                int count = placed.getSize();
                FloatBox first = (FloatBox) placed.getFirst();
                for (int i = 0; i < count; i++) {
                    FloatBox next = (FloatBox) placed.get(i);
                    // Done floats and floats outside the dirty area are skipped.
                    if (!next.isDone() && dirty.intersects(next.getBounds())) {
                        next.paint(g);
                    }
                }
            }
            if (children != null) {
                Enumeration elements = children.elements();
                while (elements.hasMoreElements()) {
                    ((FloatManager) elements.nextElement()).paintFloats(g, dirty);
                }
            }
        }

        /**
         * Clear the floats from the float manager.
         */
        public void clear() {
            // Child managers are cleared and then dropped from this manager.
            if (placed != null) {
                placed.clear();
            }
            if (pending != null) {
                pending.clear();
            }
            if (floatList != null) {
                floatList.removeAllElements();
            }
            if (children != null) {
                Enumeration elements = children.elements();
                while (elements.hasMoreElements()) {
                    ((FloatManager) elements.nextElement()).clear();
                }
                children.removeAllElements();
            }
            if (placedMap != null) {
                placedMap.clear();
            }
            tallest = null;
            widest = null;
        }

        /**
         * Shift the floats outside the node by the delta.
         */
        public void shiftFloats(Span node, int delta) {
            // Floats attached to node or adjacent spans stay; all others move vertically by delta.
            if (placed != null && placed.getSize() != 0) {
                int count = placed.getSize();
                FloatBox first = (FloatBox) placed.getFirst();
                for (int i = 0; i < count; i++) {
                    FloatBox next = (FloatBox) placed.get(i);
                    if (!document.areAdjacent(node, next.getNode())) {
                        next.moveBy(0, delta);
                    }
                }
            }
        }

        public void queueRemoval(FloatBox floatBox) {
            // Removed later in flushPending, the layout still refers to it
            if (pending == null) {
                pending = new LinkedObjectList();
            }
            pending.append(floatBox);
            // Marked done at once so painting, float searches and hasFloatFor ignore it while it
            // stays in the lists.
            floatBox.markDone();
        }

        /**
         * Remove the queued floats.
         */
        public void flushPending() {
            int count;
            if (pending != null && (count = pending.getSize()) != 0) {
                // Removed back to front so pending indices stay valid; a float placed in a child
                // leaves that child's list, otherwise this manager's list, with errors ignored.
                for (int i = count - 1; i >= 0; i--) {
                    Object well = pending.get(i);
                    Object source;
                    if (placedMap != null && (source = placedMap.get(well)) != null) {
                        FloatManager manager = (FloatManager) source;
                        manager.placed.remove(well);
                        // Cached extremes that now point at a removed float are cleared.
                        if (manager.tallest != null && manager.tallest.isDone()) {
                            manager.tallest = null;
                        }
                        if (manager.widest != null && manager.widest.isDone()) {
                            manager.widest = null;
                        }
                    } else {
                        try {
                            placed.remove(well);
                        } catch (Exception ex) {}
                    }
                    pending.removeAt(i);
                }
                if (tallest != null && tallest.isDone()) {
                    tallest = null;
                }
                if (widest != null && widest.isDone()) {
                    widest = null;
                }
            }
        }

        /**
         * Unplace the floats of spans starting before the index.
         */
        public void unplaceBefore(int index) {
            if (placed != null && placed.getSize() != 0) {
                Enumeration elements = placed.elements();
                while (elements.hasMoreElements()) {
                    FloatBox next = (FloatBox) elements.nextElement();
                    // Floats of spans starting before index get x -1 and are placed again by the
                    // next layout.
                    if (next.getNode().getStart() < index) {
                        next.reset();
                    }
                }
            }
        }

        /**
         * Unplaces the placed floats of the spans starting at or after index, so that the next
         * layout places them again (the mirror of unplaceBefore).
         */
        public void resetFrom(int index) {
            if (placed != null && placed.getSize() != 0) {
                Enumeration elements = placed.elements();
                while (elements.hasMoreElements()) {
                    FloatBox next = (FloatBox) elements.nextElement();
                    // Floats of spans at or after index get x -1.
                    if (next.getNode().getStart() >= index) {
                        next.reset();
                    }
                }
            }
        }

        private FloatBox floatAt(Enumeration elements, Point point) {
            while (elements.hasMoreElements()) {
                FloatBox next = (FloatBox) elements.nextElement();
                // Returns the first float whose rectangle contains the point; done floats are not
                // excluded.
                if (next.contains(point)) {
                    return next;
                }
            }
            return null;
        }

        /**
         * Finds the float at the given point.
         */
        public FloatBox floatAt(Point point) {
            FloatBox next = null;
            if (placed != null) {
                // This manager's own floats are checked first, then each child's in order.
                next = floatAt(placed.elements(), point);
                if (next != null) {
                    return next;
                }
            }
            if (children != null) {
                Enumeration elements = children.elements();
                while (next == null && elements.hasMoreElements()) {
                    next = floatAt(((FloatManager) elements.nextElement()).placed.elements(), point);
                }
            }
            return next;
        }
    }

    class FloatBox {
        /**
         * Size and side come from the picture, so a swapped picture changes the float's geometry.
         */
        protected Picture picture = null;
        /**
         * -1 marks the float as not placed.
         */
        protected int x = -1;
        protected int y;
        /**
         * Span of the paragraph that placed the float; set by layoutLine before placement.
         */
        protected Span node = null;
        /**
         * Reused by getBounds on every call.
         */
        protected Rectangle rect = null;
        // Set when the float is queued for removal and must not be painted
        protected boolean done = false;

        FloatBox(Picture picture) {
            this.picture = picture;
        }

        public Object getPicture() {
            return picture;
        }

        public void setPicture(Picture picture) {
            this.picture = picture;
        }

        public int getSide() {
            // The picture's kind is the side: 1 is placed at the left edge, 2 at the right.
            return picture.getKind();
        }

        public int getWidth() {
            return picture.getOuterWidth();
        }

        public int getHeight() {
            return picture.getOuterHeight();
        }

        public void paint(Graphics g) {
            // Floats inside hidden content are not painted.
            if (picture instanceof CharacterNode && ((HtmlElement) ((CharacterNode) picture).getParent()).isHidden()) {
                return;
            }
            picture.paint(g, x, y);
        }

        public void reset() {
            x = -1;
        }

        public boolean contains(Point position) {
            return contains(position.x, position.y);
        }

        public boolean contains(int xCoord, int yCoord) {
            // Half-open: the right and bottom edges are outside.
            return xCoord >= x && xCoord < x + getWidth() && yCoord >= y && yCoord < y + getHeight();
        }

        public boolean spansY(int yCoord) {
            // True for rows from y up to but not including the bottom.
            return yCoord >= y && yCoord < y + getHeight();
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void setNode(Span node) {
            this.node = node;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public Span getNode() {
            return node;
        }

        public Rectangle getBounds() {
            // The same Rectangle is overwritten on each call, so callers that keep it must copy
            // it.
            if (rect == null) {
                rect = new Rectangle();
            }
            rect.setBounds(x, y, getWidth(), getHeight());
            return rect;
        }

        public int getLeft() {
            return x;
        }

        public int getRight() {
            return x + getWidth();
        }

        public int getBottom() {
            return y + getHeight();
        }

        public void moveBy(int xDelta, int yDelta) {
            x += xDelta;
            y += yDelta;
        }

        public void markDone() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * A line in the document: start and end indices, bottom and height.
     */
    protected class LineBox implements LineSpan {
        /**
         * Half-open index range [startIndex, endIndex) into boxes.
         */
        int startIndex;
        int endIndex;
        /**
         * Pixel bottom; the top is bottom - height.
         */
        int bottom;
        int height;
        /**
         * Width from the line's paint start to the right edge of its last box, set by layoutLine.
         */
        int contentWidth;
        /**
         * Absolute right edge of the last box, used for overflow tracking.
         */
        int rightEdge;
        /**
         * Set by layoutLine when the line holds an element with a tracked change; CaretPainter
         * draws the marker bar for it.
         */
        boolean hasCaret = false;

        public LineBox() {
            startIndex = 0;
            endIndex = 0;
        }

        public LineBox(int start, int end) {
            this.startIndex = start;
            this.endIndex = end;
        }

        public void translate(int xDelta, int yDelta) {
            // Moves every box of the line as well as the bottom, so layout and boxes stay
            // consistent.
            for (int i = startIndex; i < endIndex; i++) {
                boxes.get(i).translate(xDelta, yDelta);
            }
            bottom += yDelta;
        }

        public Rectangle getBounds() {
            // Needs at least one box in the line; width runs to the last box's right edge.
            int x = boxes.get(startIndex).x;
            int y = bottom - height;
            BoxMetrics last = boxes.get(endIndex - 1);
            int right = last.x + last.width;
            return new Rectangle(x, y, right - x, height);
        }

        public int getStart() {
            return startIndex;
        }

        public int getEnd() {
            return endIndex;
        }

        public int getLeft() {
            return boxes.get(startIndex).x;
        }

        public int getRight() {
            BoxMetrics b = boxes.get(endIndex - 1);
            return b.x + b.width;
        }

        public int getWidth() {
            BoxMetrics b = boxes.get(endIndex - 1);
            return b.x + b.width - boxes.get(startIndex).x;
        }

        public int getTop() {
            return bottom - height;
        }

        public int getBottom() {
            return bottom;
        }

        public int getHeight() {
            return height;
        }

        public void setStart(int offset) {
            startIndex = offset;
        }

        public void setEnd(int offset) {
            endIndex = offset;
        }

        public void shift(int delta) {
            // Moves the index range without touching boxes or pixels.
            startIndex += delta;
            endIndex += delta;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public boolean contains(int offset) {
            // Half-open, so the end index belongs to the next line.
            return startIndex <= offset && endIndex > offset;
        }

        @Override
        public String toString() {
            return "Line : " + startIndex + " - " + endIndex + " : " + getTop() + "," + getBottom();
        }

        public boolean hasCaret() {
            return hasCaret;
        }
    }

    /**
     * A sorted list of lines.
     */
    protected class LineList {
        /**
         * Ordered by start index; findLine scans it linearly.
         */
        protected List lines;
        /**
         * Index of the last line found; used by nextLine for a direct step.
         */
        int cursor = 0;
        LineSpan current;

        public LineList() {
            lines = new ArrayList();
        }

        public void addLine(LineBox line) {
            int index;
            // A line goes right after the line that ends at its start, or before the first line
            // that ends beyond it, or at the end; e.g. lines [0,10), [10,20) receive [20,25) at
            // position 2.
            for (index = 0; index < lines.size(); index++) {
                LineBox previous = (LineBox) lines.get(index);
                if (previous.endIndex == line.startIndex) {
                    index++;
                    break;
                }
                if (previous.endIndex > line.startIndex) {
                    break;
                }
            }
            lines.add(index, line);
        }

        public void removeLine(LineBox line) {
            lines.remove(line);
        }

        public LineBox getFirst() {
            return (LineBox) lines.get(0);
        }

        public LineBox getLast() {
            return (LineBox) lines.get(lines.size() - 1);
        }

        public void clear() {
            lines.clear();
        }

        public LineSpan findLine(int position) {
            int size = lines.size();
            // Every search starts from the first line; when nothing matches, cursor ends at the
            // list size and current is null.
            cursor = 0;
            while (cursor < size) {
                LineSpan line = (LineSpan) lines.get(cursor);
                if (line.contains(position)) {
                    current = line;
                    return line;
                }
                cursor++;
            }
            current = null;
            return null;
        }

        public LineSpan nextLine(LineSpan node) {
            if (node == null) {
                return null;
            }
            // When node is the line last found, the next entry is returned directly; otherwise
            // node is searched first.
            if (cursor < lines.size() - 1 && current == node) {
                current = (LineSpan) lines.get(++cursor);
                return current;
            }
            findLine(node.getStart());
            if (cursor < lines.size() - 1) {
                current = (LineSpan) lines.get(++cursor);
                return current;
            }
            return null;
        }

        public boolean verifySorted() throws Exception {
            // Each line must start where the previous one ended and the first at 0; otherwise an
            // exception lists all lines.
            int prevEnd = 0;
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                LineBox line = (LineBox) lines.get(i);
                if (line.startIndex != prevEnd) {
                    throw new Exception("Line is not sorted at " + i + ", line : " + line + "\n" + lines);
                }
                prevEnd = line.endIndex;
            }
            return true;
        }

        @Override
        public String toString() {
            return lines.toString();
        }
    }

    /**
     * Lays out and paints the lines of one span.
     */
    protected class ParagraphRenderer {
        /**
         * Each row is one decimal level: [level][0] is the one symbol and [level][1] the five
         * symbol; nine also reads [level + 1][0].
         */
        final char[][] ROMAN_DIGITS = {{'i', 'v'}, {'x', 'l'}, {'c', 'd'}, {'m', '?'}};
        /**
         * getTop caches the first line top here; layout marks it dirty and moveBy shifts it.
         */
        int cachedTop = 0;
        boolean topDirty = true;
        /**
         * Set by layout when a line is wider than the view width; relayout keeps the clearance
         * tracker in step with it.
         */
        protected boolean overflowed = false;
        /**
         * This paragraph's lines in order; each is also in the global LineList, and dispose sets
         * this to null.
         */
        protected Vector lineBoxes = null;
        protected Span node = null;
        /**
         * Accumulated moveBy distance since the last resetOffset; paintLines copies the gutter by
         * this amount.
         */
        protected Point offset = null;
        /**
         * Filled by computeContentSize.
         */
        protected int contentWidth = -1;
        protected int contentHeight = -1;
        /**
         * The paragraph block: x at the left indent, y at the layout start, width between the
         * indents.
         */
        protected Rectangle bounds = new Rectangle();
        protected boolean sizeDirty = true;
        /**
         * Never changed in the code shown; paintLines reads it through getIndent as a vertical
         * overflow.
         */
        protected int indent = 0;
        /**
         * Bounds before the last layout, returned by getPaintBounds for hidden paragraphs.
         */
        Rectangle previousBounds = null;
        int overflowRight = 0;
        // Phase of the spelling wave
        private int yPath = 0;

        public ParagraphRenderer() {
            this(null);
        }

        public ParagraphRenderer(Span node) {
            lineBoxes = new Vector();
            offset = new Point(0, 0);
            this.node = node;
        }

        public Enumeration lineElements() {
            return lineBoxes.elements();
        }

        /**
         * A snapshot; later line changes do not affect it.
         */
        public LineBox[] getLineArray() {
            LineBox[] lineArray = new LineBox[lineBoxes.size()];
            for (int i = 0; i < lineBoxes.size(); i++) {
                lineArray[i] = (LineBox) lineBoxes.elementAt(i);
            }
            return lineArray;
        }

        // Adds a line to the paragraph and the global line list
        public void addLine(LineBox line) {
            // Keeps the global list and this paragraph's list in step.
            lines.addLine(line);
            lineBoxes.addElement(line);
        }

        // Removes a line from the paragraph and the global line list
        public void removeLine(LineBox line) {
            lines.removeLine(line);
            lineBoxes.removeElement(line);
            // In balloon mode the balloon group tied to the line is removed too.
            if (editor.isSpellCheckActive()) {
                editor.getSpellCheckTask().removeGroup(line);
            }
        }

        public void removeLinesAfter(LineBox line, boolean unplace) {
            // Lines are removed from the end back to the one after line; if line is not here, all
            // lines go.
            int lineIndex = lineBoxes.indexOf(line);
            for (int i = lineBoxes.size() - 1; i > lineIndex; i--) {
                LineBox box = (LineBox) lineBoxes.elementAt(i);
                if (unplace) {
                    unplaceFloats(box);
                }
                removeLine(box);
            }
        }

        public TextAlign getAlignment() {
            return node.getAlignment();
        }

        public boolean isSingleLine() {
            return lineBoxes.size() == 1;
        }

        public boolean isRemoved() {
            return node.isEmpty();
        }

        public void unplaceFloats(LineBox line) {
            // Only boxes inside both the line and the box list are visited, and only floats owned
            // by this span are reset.
            int startIndex = line.startIndex;
            int endIndex = line.endIndex;
            int maxIndex = boxes.getSize() - 1;
            for (int i = startIndex; i < endIndex && i <= maxIndex; i++) {
                BoxMetrics box = boxes.get(i);
                if (box.floatBox != null && box.floatBox.getNode() == node) {
                    box.floatBox.reset();
                }
            }
        }

        public int getStartIndex() {
            // The indices come from the span, not from the lines, so they are right even before
            // lines are shifted.
            return node.getStart();
        }

        public int getEndIndex() {
            return node.getEnd();
        }

        public int getFirstLineStart() {
            return ((LineBox) lineBoxes.firstElement()).startIndex;
        }

        public void setStartIndex(int charIndex) {
            // Lines are re-chained from charIndex keeping their lengths, e.g. [10,15) and [15,22)
            // with 12 become [12,17) and [17,24).
            for (int i = 0; i < lineBoxes.size(); i++) {
                LineBox line = (LineBox) lineBoxes.elementAt(i);
                line.shift(charIndex - line.startIndex);
                charIndex = line.endIndex;
            }
        }

        public HtmlElement getElement() {
            // The span's parent is taken to be an HtmlElement.
            return (HtmlElement) node.getParent();
        }

        public boolean isOverflowed() {
            return overflowed;
        }

        /**
         * Find the first line whose bottom lies below the location, or the
         * last line.
         */
        public LineBox findLineAt(Point location) {
            Enumeration elements = lineBoxes.elements();
            LineBox line = null;
            while (elements.hasMoreElements()) {
                line = (LineBox) elements.nextElement();
                // Only y is tested, so the first line whose bottom lies below the point wins; past
                // the last line the last line is returned, and null only when there are no lines.
                if (location.y < line.getBottom()) {
                    break;
                }
            }
            return line;
        }

        /**
         * Paints the background colors of the element and its block ancestors.
         */
        public boolean paintBackgroundColors(Graphics g, Rectangle r2) {
            HtmlElement element = getElement();
            int left = element.getLeftInset();
            int right = element.getRightInset();
            HtmlElement parent = element;
            Vector list = new Vector();
            // The list runs from the outermost block ancestor below body or td down to the
            // element, so outer colors are painted first.
            list.insertElementAt(parent, 0);
            if (!parent.getTagName().equals("td") && !parent.getTagName().equals("body")) {
                for (HtmlElement ancestor = (HtmlElement) parent.getParent(); !ancestor.getTagName().equals("body")
                        && !ancestor.getTagName().equals("td"); ancestor = (HtmlElement) ancestor.getParent()) {
                    list.insertElementAt(ancestor, 0);
                }
            }

            int offsetHeight = 0;
            TreeNode2 prev = null;
            // In tables the next cell, otherwise the next paragraph; it is kept only if there are
            // ancestors or its element is a descendant of this one.
            ParagraphRenderer renderer = getParentParagraph();
            if (renderer != null) {
                if (list.size() <= 1 && !renderer.getElement().isDescendant((TreeNode2) element)) {
                    renderer = null;
                } else {
                    // Height from this block's top to that paragraph's top, used to limit fills of
                    // shared ancestors.
                    offsetHeight = renderer.bounds.y - bounds.y;
                    prev = renderer.getElement();
                }
            }

            Rectangle r = bounds;
            // The fill width covers the bounds plus the element's own insets; each ancestor then
            // shrinks it by its own insets.
            int width = bounds.width + left + right;
            boolean painted = false;
            for (int i = 0; i < list.size(); i++) {
                HtmlElement current = (HtmlElement) list.elementAt(i);
                int currentLeft = current.getLeftInset();
                int currentRight = current.getRightInset();
                // Colors of tables and cells are not painted here, nor those of anything outside
                // them.
                if (current.getTagName().equals("table") || current.getTagName().equals("td")) {
                    break;
                }
                Color color = current.getBackgroundColor();
                if (color != null) {
                    painted = true;
                    g.setColor(color);
                    int paintWidth = width - (currentLeft + currentRight);
                    // Table cells are painted relative to the paragraph bounds
                    int x = current.hasAncestor("td") ? r.x - left + currentLeft : currentLeft;
                    // An ancestor that also contains the other paragraph is filled only down to
                    // that paragraph's top; otherwise the full bounds height is filled.
                    if (renderer != null && prev.isDescendant(current)) {
                        g.fillRect(x, bounds.y, paintWidth, offsetHeight);
                    } else {
                        g.fillRect(x, bounds.y, paintWidth, bounds.height);
                    }
                }
            }
            return painted;
        }

        private ParagraphRenderer getParentParagraph() {
            // Inside a table the document's next cell is treated as the parent; otherwise it is
            // the next paragraph.
            if (getElement().hasAncestor("table") && node != null) {
                Span tableParent = document.getNextCell(node);
                return (ParagraphRenderer) paragraphs.get(tableParent);
            }
            return getNextParagraph(this);
        }

        public void drawBackgroundImage(Graphics g, Image image, Rectangle clip, Rectangle paint,
            String backgroundRepeat, String backgroundAttachment) {
            if (image == null) {
                return;
            }
            // Tiles start at the paint rectangle's top-left corner.
            Point p = new Point(paint.x, paint.y);
            DocumentRenderer.this.drawImage(g, image, clip, paint, p, backgroundRepeat, backgroundAttachment);
        }

        /**
         * Paint the background of the block.
         */
        public boolean paintBlockBackground(Graphics g, Rectangle bnds) {
            // Body and cell backgrounds are left to other code.
            if (getElement().getTagName().equals("body") || getElement().getTagName().equals("td")) {
                return false;
            }

            boolean painted = false;
            boolean colorsPainted = false;
            Rectangle r = new Rectangle(bnds);
            Image image = getElement().getBackgroundImage(editor);
            HtmlElement container = null;
            // Colors go first when there is an image or no own color, so an image is drawn over
            // them.
            if (image != null || getElement().getBackgroundColor() == null) {
                painted = paintBackgroundColors(g, r);
                colorsPainted = true;
            }
            if (image == null) {
                // Without an own image, the nearest block ancestor below a cell or body with an
                // image is used.
                for (container = (HtmlElement) getElement().getParent(); container != null
                        && !container.getTagName().equals("td") && !container.getTagName().equals("body");
                        container = (HtmlElement) container.getParent()) {
                    image = container.getBackgroundImage(editor);
                    if (image != null) {
                        break;
                    }
                }
            }
            if (image != null) {
                // The image is clipped from the paragraph top down to its last line bottom.
                r = new Rectangle(bounds);
                Rectangle clip = new Rectangle(bounds);
                clip.height = getBottom() - clip.y;
                String repeat;
                String attach;
                if (container != null) {
                    ParagraphRenderer start = null;
                    // For an ancestor's image, tiling starts at the top of the first preceding
                    // paragraph inside that ancestor and at its left inset, so tiles line up
                    // across paragraphs.
                    for (ParagraphRenderer previous = getPreviousParagraph(this); previous != null
                            && previous.getElement().contains((TreeNode2) container);
                            previous = getPreviousParagraph(previous)) {
                        start = previous;
                    }
                    if (start != null) {
                        r.y = start.getTop();
                    }
                    r.x = container.getLeftInset();
                    ParagraphRenderer next = getNextParagraph(this);
                    // If the next paragraph lies outside the ancestor, the clip ends at the
                    // paragraph bounds height.
                    if (next != null && !next.getElement().isDescendant((TreeNode2) container)) {
                        clip.height = bounds.height;
                    }
                    repeat = container.getStyleProperty("background-repeat");
                    attach = container.getStyleProperty("background-attachment");
                } else {
                    repeat = getElement().getStyleProperty("background-repeat");
                    attach = getElement().getStyleProperty("background-attachment");
                }
                drawBackgroundImage(g, image, clip, r, repeat, attach);
                painted = true;
            }
            // An element with its own color and no own image paints its colors last, clipped to
            // the image area when an ancestor image was drawn.
            if (!colorsPainted) {
                Rectangle clip = g.getClipBounds();
                if (image != null) {
                    g.setClip(r);
                }
                painted = paintBackgroundColors(g, r);
                g.setClip(clip);
            }
            return painted;
        }

        public void paint(Rectangle rect, Graphics g, DocumentContext context) {
            paint(rect, g, context, false);
        }

        /**
         * Paints the lines of the paragraph that intersect the rectangle.
         */
        public void paint(Rectangle rect, Graphics g, DocumentContext context, boolean invertColors) {
            // The caller's clip is restored on every exit.
            Rectangle clip = g.getClipBounds();
            boolean painted = false;
            // The block background is painted when rect crosses the paragraph's vertical band.
            if (rect.intersects(rect.x, bounds.y, rect.width, getHeight())) {
                painted = paintBlockBackground(g, rect);
                if (painted) {
                    Rectangle blockClip = new Rectangle(bounds);
                    // With a painted background the clip widens by the indent on the left and by
                    // getLength on the right.
                    blockClip.x -= node.getIndent();
                    blockClip.width += node.getLength() + node.getIndent();
                    g.setClip(blockClip);
                }
            }

            // Hidden paragraphs paint only the background.
            if (getElement().isHidden()) {
                g.setClip(clip);
                return;
            }

            for (int i = 0; i < lineBoxes.size(); i++) {
                LineBox line = (LineBox) lineBoxes.elementAt(i);
                // After a block background every line is repainted, not only those crossing rect.
                if (painted || rect.intersects(line.getBounds())) {
                    // The wave phase restarts on each line.
                    yPath = 0;
                    for (int j = line.startIndex; j < line.endIndex; j++) {
                        paintElement(line, j, g, context, invertColors);
                    }
                    if (line.hasCaret) {
                        caretPainter.paint(g, line);
                    }
                    // First line
                    if (i == 0) {
                        paintListMarker(g, document);
                    }
                }
            }
            g.setClip(clip);
        }

        /**
         * Paints a single document item.
         */
        protected void paintElement(LineBox line, int index, Graphics g, DocumentContext c, boolean bold) {
            CharacterNode item = c.getChar(index);
            // Hidden changes are not painted
            int hide = editor.getBalloonMode();
            if (hide != EditorSettings.BALLOON_HIDE) {
                boolean skip = false;
                if (item instanceof ElementNode) {
                    int tc = ((ElementNode) item).getChangeType();
                    switch (hide) {
                        case EditorSettings.BALLOON_INSERT:
                            skip = tc == 1;
                            break;
                        case EditorSettings.BALLOON_DELETE:
                            skip = tc == 2;
                            break;
                        default:
                            break;
                    }
                } else {
                    skip = ((HtmlElement) item.getParent()).isHidden();
                }
                if (skip) {
                    return;
                }
            }

            // The box provides the position set by layout.
            BoxMetrics box = boxes.get(index);
            TextAttributes attr = c.getTextAttributes(index);
            Font f = c.getFont(index);
            Color color = attr.getColor();
            char[] cs = new char[1];
            NodeKind type = item.getNodeKind();
            if (type != NodeKind.TEXT && type != NodeKind.DUMMY && type != NodeKind.LINK_TEXT) {
                if (type != NodeKind.IMAGE && type != NodeKind.LINK_IMAGE) {
                    // Unsupported tags are drawn only with formatting marks.
                    if (type == NodeKind.UNSUPPORTED_TAG && showFormatting) {
                        yPath = 0;
                        g.drawImage(c.getImage(index), box.x, box.y, null);
                    } else if (type == NodeKind.CUSTOM_TAG && (showFormatting || ((ElementItem) item).isOpeningTag())) {
                        yPath = 0;
                        if (((ElementItem) item).isOpeningTag() && !((ElementItem) item).isEmptyElement()) {
                            g.drawImage(((ElementItem) item).getSmallIcon(component), box.x, box.y, null);
                        } else {
                            g.drawImage(((ElementItem) item).getLargeIcon(component), box.x, box.y, null);
                        }
                    } else if (type == NodeKind.HARD_RULER) {
                        yPath = 0;
                        HorizontalRuleElement rule = (HorizontalRuleElement) item;
                        // The rule is centred on the baseline; a box taller than the measured 21
                        // draws from its top instead.
                        int y = box.getBaseline() - rule.getSize() / 2;
                        if (box.height > 21) {
                            y = box.y;
                        }
                        // An uncoloured rule of size 2 or more is a grey bar when noshade is set,
                        // otherwise two-tone lines, darker along top and left, lighter along right
                        // and bottom.
                        if (rule.getColor() == null && rule.getSize() >= 2) {
                            if (rule.isNoShade()) {
                                g.setColor(Color.gray);
                                g.fillRect(box.x + 2, y, box.width - 4, rule.getSize());
                            } else {
                                // Shaded rule
                                g.setColor(new Color(128, 128, 128));
                                if (rule.getSize() != 2) {
                                    g.drawLine(box.x + 2, y + rule.getSize(), box.x + 2, y);
                                }
                                g.drawLine(box.x + 2, y, box.x + 2 + box.width - 4, y);
                                g.setColor(new Color(192, 192, 192));
                                if (rule.getSize() != 2) {
                                    g.drawLine(box.x + 2 + box.width - 4, y, box.x + 2 + box.width - 4,
                                        y + rule.getSize());
                                }
                                // For size 2 the lighter line sits one row below the darker one.
                                int thickness = rule.getSize();
                                if (rule.getSize() == 2) {
                                    thickness--;
                                }
                                g.drawLine(box.x + 2, y + thickness, box.x + 2 + box.width - 4, y + thickness);
                            }
                        } else {
                            // Coloured rules and thinner ones are a solid bar in the rule color or
                            // grey.
                            if (rule.getColor() == null) {
                                g.setColor(Color.gray);
                            } else {
                                g.setColor(rule.getColor());
                            }
                            g.fillRect(box.x + 2, y, box.width - 4, rule.getSize());
                        }
                    } else if (type == NodeKind.PLUGIN_ENTITY) {
                        // A ready picture draws its in-line copy only with formatting marks, since
                        // paintFloats draws the float; others paint themselves.
                        if (item instanceof Picture) {
                            Picture pic = (Picture) item;
                            if (pic.isReady()) {
                                if (!showFormatting) {
                                    return;
                                }
                                g.drawImage(pic.getImage(), box.x, box.y, null);
                            } else {
                                pic.paint(g, box.x, box.y);
                            }
                        } else {
                            ((FormulaNode) item).paint(g, box.x, box.y);
                        }
                    }
                } else {
                    // Images follow the same split: a ready picture's in-line copy is drawn only
                    // with formatting marks.
                    yPath = 0;
                    Picture pic = (Picture) item;
                    if (pic.isReady()) {
                        if (showFormatting) {
                            g.drawImage(pic.getImage(), box.x, box.y, null);
                        }
                    } else {
                        pic.paint(g, box.x, box.y);
                    }
                }
            } else {
                // Font and color are set only when they differ by identity from the graphics
                // state.
                if (f == null) {
                    f = c.getFont(index);
                    color = attr.getColor();
                    g.setFont(f);
                    g.setColor(color);
                } else {
                    if (f != g.getFont()) {
                        g.setFont(f);
                    }
                    if (color != g.getColor()) {
                        g.setColor(color);
                    }
                }

                // Background color from the attributes or the inline ancestors
                Color background = attr.getBackground();
                // Without a run background, inline ancestors up to the first block-level
                // StyledElement are searched for one.
                if (background == null) {
                    TreeNode2 parent = item.getParent();
                    if (!(parent instanceof StyledElement)) {
                        for (TreeNode2 ancestor = parent.getParent(); ancestor != null
                                && !(ancestor instanceof StyledElement)
                                && (background = ((HtmlElement) ancestor).getBackgroundColor()) == null;
                                ancestor = ancestor.getParent()) {
                        }
                    }
                } else if (item.getParent() instanceof StyledElement) {
                    // A background set on the block itself is dropped; paintBackgroundColors fills
                    // block colors.
                    background = null;
                }
                if (background != null) {
                    g.setColor(background);
                    // In justified text the fill reaches the next box so gaps between words are
                    // covered, e.g. box x 100 width 6 and next x 112 fill 12.
                    if (node.getAlignment().equals(TextAlign.justify) && index + 1 < line.endIndex) {
                        BoxMetrics next = boxes.get(index + 1);
                        int boxDelta = next.x - box.x > box.width ? next.x - box.x : box.width;
                        g.fillRect(box.x, line.getTop(), boxDelta, line.getHeight());
                    } else {
                        g.fillRect(box.x, line.getTop(), box.width, line.getHeight());
                    }
                    g.setColor(color);
                }

                cs[0] = c.charAt(index);
                char[] display = new char[1];
                display[0] = cs[0];
                // Change formatting characters to visible marks
                if (showFormatting) {
                    // With marks shown, invisible characters are swapped for their mark glyphs, in
                    // the same fonts measureElement used.
                    if (cs[0] == '\n') {
                        cs[0] = '\u00b6';
                        display[0] = '\u00b6';
                    } else if (cs[0] == '\r') {
                        if (document.getSettings().useMarkFont()) {
                            Font soft = (Font) fontCache.get(new Integer(f.getSize()));
                            if (soft == null) {
                                soft = new Font("Serif", Font.PLAIN, f.getSize() - 2);
                                fontCache.put(new Integer(f.getSize()), soft);
                            }
                            g.setFont(soft);
                        } else {
                            g.setFont(f.deriveFont(Font.PLAIN));
                        }
                        cs[0] = carriageReturnMark;
                        display[0] = carriageReturnMark;
                    } else if (cs[0] == '\0') {
                        cs[0] = '\u00b6';
                        display[0] = '\u00b6';
                    } else if (cs[0] == ' ') {
                        if (!document.getSettings().useMarkFont()) {
                            g.setFont(f.deriveFont(Font.PLAIN));
                        }
                        cs[0] = '\u00b7';
                        display[0] = '\u00b7';
                    } else if (cs[0] == '\u00a0') {
                        if (document.getSettings().useMarkFont()) {
                            Font soft = (Font) fontCache.get(new Integer(f.getSize()));
                            if (soft == null) {
                                soft = new Font("Serif", Font.PLAIN, f.getSize() - 2);
                                fontCache.put(new Integer(f.getSize()), soft);
                            }
                            g.setFont(soft);
                        } else {
                            g.setFont(f.deriveFont(Font.PLAIN));
                        }
                        cs[0] = '\u00ba';
                        display[0] = cs[0];
                    } else if (cs[0] == '\u00ad') {
                        if (document.getSettings().useMarkFont()) {
                            Font soft = (Font) fontCache.get(new Integer(f.getSize()));
                            if (soft == null) {
                                soft = new Font("Serif", Font.PLAIN, f.getSize() - 2);
                                fontCache.put(new Integer(f.getSize()), soft);
                            }
                            g.setFont(soft);
                        } else {
                            g.setFont(f.deriveFont(Font.PLAIN));
                        }
                        cs[0] = '\u00ac';
                        display[0] = cs[0];
                    }
                }

                // Breaks, NUL, carriage returns, soft hyphens and no-break spaces are not drawn
                // unless swapped for a mark above.
                if (cs[0] != '\n' && cs[0] != '\0' && cs[0] != '\r' && cs[0] != '\u00ad' && cs[0] != '\u00a0') {
                    // The flag passed as invertColors selects a bold font here.
                    if (bold) {
                        g.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
                    }
                    // Mapped the same way as in measureElement.
                    display[0] = DocumentRenderer.this.mapCharToFont(display[0], f);
                    g.drawChars(display, 0, 1, box.x, box.getBaseline());
                    if (attr.isUnderline()) {
                        // Links with an href and no target get a dashed underline; other
                        // underlines are solid, 2 pixels below the baseline.
                        if (type == NodeKind.LINK_TEXT && document.getHref(index) != null && ((AnchorNode) document.getChar(index)).getTarget() == null) {
                            if (underline == null) {
                                underline = new DashedLinePainter();
                            }
                            underline.drawDashedLine(g, box.x, box.getBaseline() + 2, box.x + box.width,
                                box.getBaseline() + 2);
                        } else {
                            g.drawLine(box.x, box.getBaseline() + 2, box.x + box.width, box.getBaseline() + 2);
                        }
                    }
                    if (attr.isSubscript()) {
                        FontMetrics metrics = c.getFontMetrics(index);
                        // A subscript attribute draws a bar of thickness size/12 (at least 1), at
                        // baseline + descent - ascent/2, e.g. a 12-point font gives thickness 1.
                        float tmpSize = f.getSize() / 12.0F;
                        int thickness = tmpSize < 1.0F ? 1 : (int) tmpSize;
                        int position = box.getBaseline() + metrics.getDescent() - metrics.getAscent() / 2;
                        g.fillRect(box.x, position, box.width, thickness);
                    }
                    // Misspelled characters get the wave; any other character restarts its phase.
                    if (item.getLength() == ElementPainter.SPELL_MISSPELLED) {
                        paintWave(g, box);
                    } else {
                        yPath = 0;
                    }
                } else {
                    yPath = 0;
                }
            }
        }

        // Paints the spelling wave under a box
        private void paintWave(Graphics g, BoxMetrics box) {
            Shape clip = g.getClip();
            // Drawn unclipped so it is not cut off by the clip; the previous clip is restored
            // after.
            g.setClip(null);
            g.setColor(Color.RED);
            int y = box.getBaseline() + 2;
            GeneralPath gen = new GeneralPath();
            gen.moveTo(box.x, y);
            Stroke currentStroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(1.0F));
            // One segment per pixel with offsets 0, 1, 2, 1 repeating; yPath carries on across
            // boxes so the wave is continuous along a word.
            for (int i = 0; i < box.width; i++) {
                int yAdjust;
                if (yPath < 3) {
                    yAdjust = yPath;
                } else {
                    yAdjust = 1;
                }
                gen.lineTo(box.x + i, y + yAdjust);
                yPath = ++yPath % 4;
            }
            ((Graphics2D) g).draw(gen);
            ((Graphics2D) g).setStroke(currentStroke);
            g.setClip(clip);
        }

        /**
         * Formats a number to uppercase letters: 0 - A, 26 - AA.
         */
        protected String toUpperLetters(int number) {
            // Base-26 without zero digit: 0 gives A, 25 Z, 26 AA, 27 AB.
            String textValue = "";
            if (number / 26 != 0) {
                textValue = textValue + toUpperLetters(number / 26 - 1);
            }
            return textValue + String.valueOf((char) ('A' + number % 26));
        }

        /**
         * Formats a number to lowercase letters: 0 - a, 26 - aa.
         */
        protected String toLowerLetters(int number) {
            // Lowercase counterpart of toUpperLetters, e.g. 28 gives ac.
            String textValue = "";
            if (number / 26 != 0) {
                textValue = textValue + toLowerLetters(number / 26 - 1);
            }
            return textValue + String.valueOf((char) ('a' + number % 26));
        }

        public void paintListMarker(Graphics g, DocumentContext context) {
            // Hidden items get no marker.
            if (getElement().isHidden()) {
                return;
            }
            // Only the first paragraph of a list item gets a marker.
            if (BlockList.matchesStyle(node, "list") && isFirstListItem(document.getPreviousCell(node), node)) {
                int cnt = 0;
                LineBox firstLine = (LineBox) lineBoxes.firstElement();
                Rectangle bnds = firstLine.getBounds();
                List imgs = document.getDocumentTree().getStylesheets(editor.getBaseUrl());
                // An image marker sits 15 pixels left of the line plus its width, with its bottom
                // on the line bottom.
                if (((HtmlElement) node.getParent()).findAncestor("li", null, true, null).getListImage(imgs) != null) {
                    Image listImage = ((HtmlElement) node.getParent()).findAncestor("li", null, true, null).getListImage(imgs);
                    int w = listImage.getWidth(null);
                    int h = listImage.getHeight(null);
                    g.drawImage(listImage, bnds.x - 15 - w, firstLine.getBottom() - h, null);
                    return;
                }
                HtmlElement li = ((HtmlElement) node.getParent()).findAncestor("li", null, true, null);
                StyledElement listEl = (StyledElement) li.getParent();
                // Ordered lists draw a label; unordered ones draw a bullet below.
                if (!BlockList.matchesStyle(node, "unorderedlist")) {
                    BoxMetrics b = boxes.get(firstLine.startIndex);
                    // The font is looked up in the document tree's id table keyed by the item's
                    // font.
                    Font font = (Font) document.getDocumentTree().getIds().get(li.getFont());
                    FontMetrics m = g.getFontMetrics(font);

                    // Count the preceding items or use an explicit value
                    boolean iStart = false;
                    HtmlElement item = li;
                    // Walks back over sibling items counting one each, until an item with a
                    // numeric value attribute adds value - 1 and ends the walk; e.g. items
                    // value=5, plain, this give 7.
                    do {
                        if (item.getTagName().equals("li")) {
                            String stNumber = item.getAttributes().getProperty("value");
                            if (stNumber != null) {
                                try {
                                    cnt += Integer.parseInt(stNumber) - 1;
                                    iStart = true;
                                } catch (NumberFormatException ex) {
                                    iStart = false;
                                }
                            }
                            cnt++;
                            if (iStart) {
                                break;
                            }
                        }
                    } while ((item = (HtmlElement) item.previousSibling()) != null);
                    // Without a value the list's start attribute adds start - 1; a missing or
                    // unparsable start is ignored.
                    if (!iStart) {
                        String stNumber = listEl.getAttributes().getProperty("start");
                        try {
                            cnt += Integer.parseInt(stNumber) - 1;
                        } catch (NumberFormatException ex) {}
                    }

                    String label = formatListNumber(cnt, listEl);
                    // The label ends 9 pixels left of the line start.
                    int x = bnds.x - m.stringWidth(label) - 15 + 6;
                    g.setFont(font);

                    // Clear the marker area with the first background color found
                    Color clr = null;
                    // The first background color from the list up to body, or the document
                    // background, clears the marker area first.
                    for (StyledElement tmpEl = listEl; clr == null && !tmpEl.getTagName().equals("body");
                            clr = tmpEl.getBackgroundColor(), tmpEl = (StyledElement) tmpEl.getParent()) {
                    }
                    if (clr == null) {
                        clr = document.getBackground();
                    }
                    g.setColor(clr);
                    boolean newLine = false;
                    if (context.getChar(firstLine.startIndex) instanceof HorizontalRuleElement) {
                        newLine = true;
                    }
                    // The cleared area runs from 5 pixels left of the label, not below 0, to the
                    // first box.
                    int clearX = x - 5 < 0 ? 0 : x - 5;
                    g.fillRect(clearX, b.getBaseline() + m.getDescent() - m.getHeight(), b.x - clearX, m.getHeight());

                    Color of = li.getFont().getColor();
                    if (of == null) {
                        of = context.getTextColor();
                    }
                    g.setColor(of);
                    int yLoc;
                    // When the item starts with a rule the label goes one font height below the
                    // line top; otherwise on the first box's baseline.
                    if (newLine) {
                        yLoc = firstLine.getTop() + m.getHeight();
                    } else {
                        yLoc = b.getBaseline();
                    }
                    g.drawString(label, x, yLoc);
                    return;
                }
                Color of = li.getFont().getColor();
                if (of == null) {
                    of = context.getTextColor();
                }
                g.setColor(of);
                // Bullet style comes from the nearest ul; with no style nothing is drawn.
                String listType = ((StyledElement) ((HtmlElement) node.getParent()).findAncestor("ul", null, false, null))
                    .getListStyleType();
                if (listType != null) {
                    if (listType.equals("disc")) {
                        // 5 x 5 shapes 15 pixels left of the line, at bottom - height/2 - 3, e.g.
                        // bottom 120 and height 20 give y 107.
                        g.fillArc(bnds.x - 15, firstLine.getBottom() - (int) (firstLine.getHeight() * 5.0 / 10.0) - 3,
                            5, 5, 0, 360);
                    } else if (listType.equals("circle")) {
                        g.drawArc(bnds.x - 15, firstLine.getBottom() - (int) (firstLine.getHeight() * 5.0 / 10.0) - 3,
                            5, 5, 0, 360);
                    } else if (listType.equals("square")) {
                        g.fillRect(bnds.x - 15, firstLine.getBottom() - (int) (firstLine.getHeight() * 5.0 / 10.0) - 3,
                            5, 5);
                    }
                }
            }
        }

        String toRoman(int number) {
            // Lowercase digits; formatListNumber uppercases for upper-roman.
            return romanNumeral(0, number);
        }

        String romanNumeral(int level, int number) {
            if (number < 10) {
                return romanDigit(level, number);
            }
            // One decimal digit per level, e.g. 1994 becomes m, cm, xc, iv = mcmxciv.
            return romanNumeral(level + 1, number / 10) + romanDigit(level, number % 10);
        }

        String romanDigit(int level, int digit) {
            String result = "";
            // Nine and four are subtractive; zero yields an empty string.
            if (digit == 9) {
                result = result + ROMAN_DIGITS[level][0];
                return result + ROMAN_DIGITS[level + 1][0];
            }
            if (digit == 4) {
                result = result + ROMAN_DIGITS[level][0];
                return result + ROMAN_DIGITS[level][1];
            }
            if (digit >= 5) {
                result = result + ROMAN_DIGITS[level][1];
                digit -= 5;
            }
            for (int i = 0; i < digit; i++) {
                result = result + ROMAN_DIGITS[level][0];
            }
            return result;
        }

        protected String formatListNumber(int number, StyledElement li) {
            String lbl;
            // number is one-based; letter styles pass number - 1, so 1 is a and 27 is aa.
            if (li.getListStyleType() != null && li.getListStyleType().equals("lower-alpha")) {
                lbl = toLowerLetters(number - 1) + ".";
            } else if (li.getListStyleType() != null && li.getListStyleType().equals("upper-alpha")) {
                lbl = toUpperLetters(number - 1) + ".";
            } else if (li.getListStyleType() != null && li.getListStyleType().equals("lower-roman")) {
                lbl = toRoman(number) + ".";
            } else if (li.getListStyleType() != null && li.getListStyleType().equals("upper-roman")) {
                lbl = toRoman(number).toUpperCase() + ".";
            } else {
                // Any other or missing style gives a decimal label with a period.
                lbl = String.valueOf(number) + ".";
            }
            return lbl;
        }

        /**
         * Shift shifted boxes of the line by their font offsets and widen the
         * line bounds. The point carries the bottom in x and the top in y.
         */
        private void adjustLineOffset(LineBox line, int min, int max, Point start, boolean inline) {
            int minBase = start.x;
            int minTop = start.y;
            HtmlElement previous = null;
            int len = max;
            // The end grows by one when the last item is not a break and not a CharNode, so the
            // loop, which stops before len - 1, also reaches the last index.
            CharacterNode temp = document.getChar(max - 1);
            if (temp.getChar() != '\n' && temp.getChar() != '\r' && !(temp instanceof CharNode)) {
                len++;
            }
            int delta = 0;
            Vector vector = new Vector();
            while (min < len - 1) {
                BoxMetrics box = boxes.get(min);
                // Baseline boxes need no shift.
                if (BoxMetrics.BASELINE == box.kind) {
                    min++;
                    continue;
                }
                HtmlElement tag = (HtmlElement) document.getChar(min).getParent();
                if (tag == null) {
                    min++;
                    continue;
                }
                if (min != line.startIndex) {
                    previous = (HtmlElement) document.getChar(min - 1).getParent();
                }
                // The nearest shifted element is used when the parent itself is not shifted.
                if (!tag.isShifted()) {
                    tag = tag.getStyledParent();
                }
                if (previous != null && !previous.isShifted()) {
                    previous = previous.getStyledParent();
                }
                int kind = box.kind;
                HtmlElement child = tag;
                // A new element run computes its offset from its chain of styled parents; later
                // boxes of the same run reuse delta.
                if (tag != previous) {
                    int cnt = 0;
                    vector.addElement(child);
                    while (true) {
                        child = child.getStyledParent();
                        cnt++;
                        if (child == null) {
                            delta = measureFontOffset(min, cnt, vector);
                            box.translate(0, delta);
                            break;
                        }
                        vector.addElement(child);
                    }
                } else {
                    box.translate(0, delta);
                }
                // Subscript boxes can lower the bottom; other shifted boxes can raise the top.
                if (BoxMetrics.SUBSCRIPT == kind) {
                    minBase = minBase < box.y + box.height ? box.y + box.height : minBase;
                } else {
                    minTop = minTop > box.y ? box.y : minTop;
                }
                vector.removeAllElements();
                min++;
            }
            start.x = minBase;
            start.y = minTop;
        }

        private int measureFontOffset(int index, int cnt, Vector vector) {
            int offset = 0;
            int count = vector.size();
            // Walks the chain from the outermost element inward and sums the offsets.
            while (count-- > 0) {
                HtmlElement c = (HtmlElement) vector.get(count);
                String nm = c.getTagName();
                CharacterStyle a = c.getFont();
                float size = a.getSize();
                // sup and sub sizes are divided by 0.8, e.g. 8 becomes 10.
                if ("sup".equals(nm) || "sub".equals(nm)) {
                    size = (float) (size / 0.8);
                }
                FontMetrics m2 = Toolkit.getDefaultToolkit()
                    .getFontMetrics(editor.getFontRegistry().createFont(a.getFace(), 0, Math.round(size)));
                // A vertical align of magnitude 1 moves down by the descent; any other value moves
                // up by half the ascent.
                if (1 == Math.abs(a.getVerticalAlign())) {
                    offset += m2.getDescent();
                    continue;
                }
                offset -= m2.getAscent() / 2;
            }
            return offset;
        }

        /**
         * Checks if the list item of this paragraph starts a list item.
         * @param prev The previous span
         * @param current The span of this paragraph
         */
        protected boolean isFirstListItem(Span prev, Span current) {
            TreeNode2 liNode = getElement();
            TreeNode2 listEl = liNode.getParent();

            // A table directly inside a cell has no marker
            if (((HtmlElement) liNode).getTagName().equalsIgnoreCase("table")
                && listEl != null && ((HtmlElement) listEl).getTagName().equalsIgnoreCase("td")) {
                // A table directly inside a cell gets no marker.
                return false;
            }

            if (prev != null) {
                TreeNode2 parent = prev.getParent();
                TableGrid grid = document.lookupRange(prev.getStart());
                // When the previous span is in a table that does not contain this span, the table
                // node stands in for its parent.
                if (grid != null && !grid.containsRow(current.getStart())) {
                    parent = grid.getTableNode();
                }
                TreeNode2 pLI = ((HtmlElement) parent).findAncestor("li", null, true, null);
                HtmlElement cLI = ((HtmlElement) liNode).findAncestor("li", null, true, null);
                // Not first when the previous span shares this list item or lies in an item that
                // contains it.
                if (pLI == cLI || pLI != null && pLI.contains(cLI)) {
                    return false;
                }
            } else if (((HtmlElement) liNode).findAncestor("li", null, true, null) == null) {
                // With no previous span, this is first only when it is inside a list item.
                return false;
            }
            return true;
        }

        /**
         * Layout a single line and set its end index.
         *
         * @return whether the line overflows
         */
        protected boolean layoutLine(LineBox line, int paintX, int rightLimit, int leftMargin, int rightMargin,
            int maxWidth, int yCoord, FloatManager floats) {
            // firstWord is used when a word is too wide for any line and must stay on the line
            // anyway.
            boolean lineFull = false;
            int start = line.startIndex;
            int eol = line.endIndex;
            int x = paintX;
            boolean firstWord = true;
            LinkedObjectList fixed = null;
            LinkedObjectList fixedIndices = null;
            boolean contentSeen = false;
            HtmlElement markedElement = null;
            DiffTracker markers = document.getDiffTracker();
            int markerIndex = -1;
            // Recomputed for every layout of the line.
            line.hasCaret = false;
            boolean marking = editor.isChangeTracking();
            Object lastChange = null;
            List changes = new ArrayList();
            int end;
            while (true) {
                // Words are taken one at a time from the start; the loop ends at a break, the line
                // end or an overflow.
                int[] word = WordRangeUtil.editorWordRange(editor, start, true);
                changes.clear();
                for (int i = word[0]; i < word[1]; i++) {
                    CharacterNode item = document.getChar(i);
                    boolean hidden = false;
                    int hide = editor.getBalloonMode();
                    TrackedChange change = document.getDiffTracker().findDiff((HtmlElement) item.getParent());
                    // With change tracking, each new tracked change or hidden item is registered
                    // with the spell-check task at the current x, and remembered so it can be
                    // withdrawn if the word moves to the next line.
                    if (marking && hide != EditorSettings.BALLOON_HIDE) {
                        if (item instanceof ElementNode) {
                            int tc = ((ElementNode) item).getChangeType();
                            switch (hide) {
                                case EditorSettings.BALLOON_INSERT:
                                    hidden = tc == 1;
                                    break;
                                case EditorSettings.BALLOON_DELETE:
                                    hidden = tc == 2;
                                    break;
                                default:
                                    break;
                            }
                        } else if (change != null) {
                            hidden = ((HtmlElement) item.getParent()).isHidden();
                        }
                        if ((lastChange == null || lastChange != change)
                            && (hidden || change != null && change.getKind() == 2)) {
                            if (change != null) {
                                lastChange = change;
                            } else {
                                lastChange = item;
                            }
                            if (editor.getSpellCheckTask().add(lastChange, line, x)) {
                                changes.add(lastChange);
                            }
                        }
                    }
                    BoxMetrics box = boxes.get(i);
                    // Positions start at y 0; vertical placement comes later from the baseline
                    // pass and alignLine.
                    box.x = x;
                    box.y = 0;
                    // An unplaced float is placed right away if nothing visible came before it on
                    // the line and it is first or fits; otherwise it waits until the line is done.
                    if (!hidden && box.floatBox != null && !floats.isPlaced(box.floatBox)) {
                        int floatWidth = box.floatBox.getWidth();
                        if (!contentSeen && (i == line.startIndex || x + floatWidth + box.width < rightLimit)) {
                            box.floatBox.setNode(node);
                            floats.placeFloat(box.floatBox, yCoord, leftMargin, rightMargin);
                            if (box.floatBox.getSide() == 1) {
                                // Move the line content right of the float
                                paintX += floatWidth;
                                // A side-1 float pushes the line start right by its width, and any
                                // boxes before it move right by the same amount.
                                int right = paintX;
                                if (i != line.startIndex) {
                                    for (int j = i - 1; j >= line.startIndex; j--) {
                                        BoxMetrics previous = boxes.get(j);
                                        previous.translate(floatWidth, 0);
                                        right += previous.width;
                                    }
                                }
                                box.x = right;
                                x = right;
                            } else {
                                // A side-2 float narrows the line from the right.
                                rightLimit -= floatWidth;
                            }
                        } else {
                            // Place after the line is laid out
                            if (fixed == null) {
                                // Deferred floats and their indices are kept in parallel lists.
                                fixed = new LinkedObjectList();
                                fixedIndices = new LinkedObjectList();
                            }
                            fixed.append(box.floatBox);
                            fixedIndices.append(new Integer(i));
                        }
                    } else {
                        // Any box that is not an unplaced float counts as visible content.
                        contentSeen = true;
                    }
                    HtmlElement element = (HtmlElement) item.getParent();
                    if (!hidden && item.getNodeKind() == NodeKind.HARD_RULER) {
                        // A rule takes all remaining width up to the right limit.
                        box.width = ((HorizontalRuleElement) item).resolveWidth(rightLimit - paintX);
                        x += rightLimit - paintX;
                        if (box.height < ((HorizontalRuleElement) item).getSize()) {
                            box.height = ((HorizontalRuleElement) item).getSize();
                        }
                    } else {
                        x += hidden ? 0 : box.width;
                    }
                    // The first element with a diff on the line sets the marker.
                    if (markerIndex == -1 && editor.isChangeTracking()
                        && (markedElement == null || markedElement != element)) {
                        markedElement = element;
                        if (markers.findDiff(element) != null) {
                            markerIndex = i;
                            line.hasCaret = true;
                        }
                    }
                }
                // Overflow: a first word stays even if too wide (lineFull true), otherwise the
                // line ends before it.
                if (x > rightLimit) {
                    lineFull = firstWord;
                    end = firstWord ? word[1] : word[0];
                    // A marker from the moved word is cleared, and its registered changes are
                    // withdrawn.
                    if (line.hasCaret && markerIndex >= end) {
                        line.hasCaret = false;
                    }
                    if (!lineFull && changes.size() > 0) {
                        for (Object change : changes) {
                            editor.getSpellCheckTask().remove(change, line);
                        }
                    }
                    break;
                }
                // A carriage return forces a break after its word.
                if (document.charAt(word[1] - 1) == '\r') {
                    end = word[1];
                    break;
                }
                if (word[1] == eol) {
                    end = word[1];
                    break;
                }
                // A word crossing the given end is pushed to the next line.
                if (word[1] > eol) {
                    end = word[0];
                    break;
                }
                start = word[1];
                firstWord = false;
            }

            BoxMetrics last = boxes.get(end - 1);
            // e.g. last box x 380 width 20 and paintX 50 give contentWidth 350 and rightEdge 400.
            line.contentWidth = last.x + last.width - paintX;
            line.rightEdge = last.x + last.width;
            if (!lineFull) {
                // Wider than maxWidth also counts as full.
                lineFull = line.contentWidth > maxWidth;
            }

            // Align the boxes on the baseline of the first box
            BoxMetrics first = boxes.get(line.startIndex);
            // Boxes are aligned on the first box's baseline, which is y + height - descent.
            int firstHeight = first.height;
            int firstDescent = first.descent;
            int top = 0;
            int bottom = 0;
            boolean shifted = false;
            boolean hasBaseline = false;
            int shiftStart = -1;
            boolean emptyStart = true;
            for (int i = line.startIndex; i < end; i++) {
                char ch = document.getChar(i).getChar();
                BoxMetrics box = boxes.get(i);
                int boxHeight = box.height;
                int boxDescent = box.descent;
                // e.g. first height 20, descent 5 (baseline 15) and box height 14, descent 3
                // (baseline 11) move the box down 4.
                int adjust = first.y + firstHeight - firstDescent - (box.y + boxHeight - boxDescent);
                box.setLocation(box.x, box.y + adjust);
                if (!shifted && box.kind != BoxMetrics.BASELINE && box.kind != BoxMetrics.PLAIN) {
                    shifted = true;
                    shiftStart = i;
                }
                if (!hasBaseline && box.kind == BoxMetrics.BASELINE) {
                    hasBaseline = true;
                }
                // The extent starts from the first box; a zero-height start leaves it empty for
                // later boxes to fill.
                if (i == line.startIndex) {
                    top = box.y;
                    bottom = box.y + boxHeight;
                    if (bottom != 0) {
                        emptyStart = false;
                    }
                } else {
                    // Breaks do not widen the line unless nothing else does
                    boolean breaks = box.kind == BoxMetrics.PLAIN || ch == '\n' || ch == '\0' || ch == '\r'
                        || ch == '\u00ad' || ch == '\u00a0';
                    // Boxes of PLAIN kind and break characters set the extent only while it is
                    // still empty.
                    if (bottom == 0 || !breaks) {
                        if (emptyStart && !breaks) {
                            top = box.y;
                            bottom = box.y + boxHeight;
                            emptyStart = false;
                        } else {
                            top = top > box.y ? box.y : top;
                            bottom = bottom < box.y + boxHeight ? box.y + boxHeight : bottom;
                        }
                    }
                }
            }
            // Shifted boxes are moved by adjustLineOffset, which may extend the line; bottom and
            // top travel in the point's x and y.
            if (shifted) {
                Point point = new Point(bottom, top);
                adjustLineOffset(line, shiftStart, end, point, hasBaseline);
                bottom = point.x;
                top = point.y;
            }
            // Bottom and height are relative to y 0; alignLine moves the line to its final top.
            line.setBottom(bottom);
            line.setHeight(bottom - top);

            // Place the deferred floats below the line
            if (fixed != null) {
                // Deferred floats are placed below the line when their index is before the end or
                // at the line start; later ones wait.
                int count = fixed.getSize();
                int floatY = yCoord + line.getHeight();
                for (int i = 0; i < count
                        && (((Integer) fixedIndices.get(i)).intValue() < end
                            || ((Integer) fixedIndices.get(i)).intValue() == line.startIndex); i++) {
                    FloatBox floatBox = (FloatBox) fixed.get(i);
                    floatBox.setNode(node);
                    floats.placeFloat(floatBox, floatY, leftMargin, rightMargin);
                }
            }
            // The final end is written after the floats are placed.
            line.endIndex = end;
            return lineFull;
        }

        /**
         * Align the first line within the margins around the floats.
         */
        public void layoutWithin(int x, int y, int width, boolean centerUnaligned, FloatManager floats) {
            // Only the first line is aligned, inside the margins and around floats with a minimum
            // width of 10.
            int left = x + node.getIndent();
            int right = x + width - node.getLength();
            int lineLeft = left;
            int lineRight = right;
            int top = y;
            if (floats != null && floats.getFloatCount() > 0) {
                Rectangle r = floats.findRect(top, left, right, node, 10);
                if (r != null) {
                    lineLeft = r.x;
                    lineRight = r.x + r.width;
                    top = r.y;
                }
            }
            alignLine((LineBox) lineBoxes.firstElement(), lineLeft, lineRight, top, centerUnaligned, null);
            // Bounds are set without changing their height.
            bounds.x = left;
            bounds.y = y;
            bounds.width = right - left;
        }

        /**
         * Lays out the paragraph from the given index.
         *
         * @return the bottom of the floats below the paragraph if they reach
         * lower than its top, else -1
         */
        public int layout(int x, int y, int width, int height, int viewWidth, int startIndex, int length,
            boolean centerUnaligned, FloatManager floats, boolean trackOverflow) {
            // The top cache must be recomputed after any layout.
            topDirty = true;
            previousBounds = new Rectangle(bounds);
            boolean wasOverflowed = this.overflowed;
            this.overflowed = false;
            int maxContentWidth = -1;
            overflowRight = -1;
            // getLength serves as the right indent.
            int left = x + node.getIndent();
            int right = x + width - node.getLength();
            // Overflow is judged against the view width, not the layout width.
            int maxWidth = viewWidth - node.getIndent() - node.getLength();
            LineBox line = null;
            LineBox previous = null;
            LineBox beforePrevious = null;
            int lineIndex = -1;
            boolean hasFloat = false;
            // A disposed renderer is not laid out.
            if (lineBoxes == null) {
                return -1;
            }
            if (lineBoxes.size() > 0) {
                hasFloat = floats.hasFloatFor(node);
            }
            if (editor.isSpellCheckActive()) {
                editor.getSpellCheckTask().removeGroup(bounds);
            }
            // A hidden paragraph gets zero-size bounds and one balloon entry, but its lines are
            // still laid out.
            if (getElement().isHidden()) {
                bounds.setBounds(left, y, 0, 0);
                if (editor.isSpellCheckActive()) {
                    editor.getSpellCheckTask().add(document.getDiffTracker().findDiff(getElement()), bounds, left);
                }
            }

            // Find the first line to lay out again
            boolean found = false;
            // Layout restarts at the line holding startIndex, or the first line starting after it,
            // pulled back to startIndex; all later lines are removed.
            Enumeration elements = lineBoxes.elements();
            while (elements.hasMoreElements()) {
                line = (LineBox) elements.nextElement();
                if (line.contains(startIndex) || line.startIndex > startIndex) {
                    if (line.startIndex > startIndex) {
                        line.startIndex = startIndex;
                    }
                    removeLinesAfter(line, hasFloat);
                    // A restart line that is not the first is also removed, and layout resumes
                    // from the previous line so words can move back up.
                    if (line != null && line != lineBoxes.firstElement()) {
                        if (hasFloat) {
                            unplaceFloats(line);
                        }
                        removeLine(line);
                        lineIndex--;
                        line = previous;
                    } else if (editor.isSpellCheckActive()) {
                        editor.getSpellCheckTask().removeGroup(line);
                    }
                    found = true;
                }
                // Widths of the kept lines before the restart still count toward overflow.
                if (trackOverflow && beforePrevious != null && wasOverflowed) {
                    if (beforePrevious.contentWidth > maxWidth) {
                        maxContentWidth = maxContentWidth > beforePrevious.contentWidth
                            ? maxContentWidth : beforePrevious.contentWidth;
                    }
                    if (beforePrevious.rightEdge > viewWidth) {
                        overflowRight = overflowRight > beforePrevious.rightEdge
                            ? overflowRight : beforePrevious.rightEdge;
                    }
                }
                if (found) {
                    break;
                }
                beforePrevious = previous;
                previous = line;
                lineIndex++;
            }
            // With no lines yet, one line spans the whole span.
            if (line == null) {
                line = new LineBox(node.getStart(), node.getEnd());
                addLine(line);
            } else if (hasFloat) {
                line.endIndex = node.getEnd();
                unplaceFloats(line);
            }
            line.endIndex = node.getEnd();
            // The first line starts at y; otherwise under the last line kept.
            int top = lineIndex == -1 ? y : ((LineBox) lineBoxes.elementAt(lineIndex)).getBottom();
            List listImages = document.getDocumentTree().getStylesheets(editor.getBaseUrl());
            while (true) {
                int lineLeft = left;
                int lineRight = right;
                // Each line gets its band around floats, with a minimum width of 10.
                Rectangle rect = floats.findRect(top, left, right, node, 10);
                if (rect != null) {
                    lineLeft = rect.x;
                    lineRight = rect.x + rect.width;
                    top = rect.y;
                }
                boolean full = layoutLine(line, lineLeft, lineRight, left, right, maxWidth, top, floats);
                BoxMetrics first = boxes.get(line.startIndex);
                // A float first on the line moves the line start to that box; a right float also
                // shortens the line.
                if (first.floatBox != null
                    && !((HtmlElement) document.getChar(line.startIndex).getParent()).isHidden()) {
                    lineLeft = first.x;
                    if (first.floatBox.getSide() == 2) {
                        lineRight -= first.floatBox.getWidth();
                    }
                }
                int lineEnd = line.endIndex;
                if (trackOverflow && full && line.contentWidth > maxWidth) {
                    maxContentWidth = maxContentWidth > line.contentWidth ? maxContentWidth : line.contentWidth;
                    overflowRight = overflowRight > line.rightEdge ? overflowRight : line.rightEdge;
                }
                // The first line of the first item with an image marker is made as tall as the
                // image.
                if (line.startIndex == node.getStart() && BlockList.matchesStyle(node, "list")
                    && isFirstListItem(document.getPreviousCell(node), node)
                    && ((HtmlElement) node.getParent()).findAncestor("li", null, true, null).getListImage(listImages) != null) {
                    alignLine(line, lineLeft, lineRight, top, centerUnaligned,
                        ((HtmlElement) node.getParent()).findAncestor("li", null, true, null).getListImage(listImages));
                } else {
                    alignLine(line, lineLeft, lineRight, top, centerUnaligned, null);
                }
                // On the last line the bounds are set; an overflowing paragraph's width is its
                // widest line.
                if (lineEnd >= node.getEnd()) {
                    if (trackOverflow) {
                        this.overflowed = maxContentWidth != -1;
                    }
                    bounds.x = left;
                    bounds.y = y;
                    if (trackOverflow && this.overflowed) {
                        bounds.width = maxContentWidth;
                    } else {
                        bounds.width = right - left;
                    }
                    bounds.height = line.getBottom() - y;
                    int floatBottom = floats.heightBelow(node);
                    // Returns the float bottom only if it lies below the paragraph top; otherwise
                    // -1.
                    return floatBottom > getTop() ? floatBottom : -1;
                }
                // The next line starts under this one.
                top = line.getBottom();
                line = new LineBox(lineEnd, node.getEnd());
                addLine(line);
            }
        }

        /**
         * Computes the widest word and the widest line of the paragraph.
         */
        public void computeContentSize(int startIndex, int length) {
            // contentWidth ends as the widest word plus the indents; contentHeight as the widest
            // run between carriage returns.
            int point = node.getStart();
            int count = node.getEnd();
            contentHeight = node.getIndent() + node.getLength();
            contentWidth = 0;
            CharacterNode item = null;
            char ch = '\0';
            int prevWidth = 0;
            boolean afterImage = false;
            int lineWidth = node.getIndent() + node.getLength();
            while (true) {
                int wordWidth = 0;
                int[] points = WordRangeUtil.editorWordRange(editor, point, true);
                for (int i = points[0]; i < points[1]; i++) {
                    BoxMetrics b = boxes.get(i);
                    item = document.getChar(i);
                    ch = item.getChar();
                    // Rules are skipped; ready images count at least 1 and their float width
                    // counts toward both results.
                    if (item.getNodeKind() != NodeKind.HARD_RULER) {
                        if (item.getNodeKind() == NodeKind.IMAGE) {
                            afterImage = true;
                            if (((Picture) item).isReady()) {
                                wordWidth += b.width == 0 ? 1 : b.width;
                                int floatWidth = b.floatBox.getWidth();
                                contentWidth = contentWidth < floatWidth ? floatWidth : contentWidth;
                                contentHeight = contentHeight < floatWidth ? floatWidth : contentHeight;
                            } else {
                                wordWidth += b.width;
                            }
                        } else {
                            wordWidth += b.width;
                        }
                    }
                }
                lineWidth += wordWidth;
                // A single break right after an image adds the previous word's width, so image and
                // following word count together.
                if (afterImage && points[1] - points[0] == 1 && (ch == '\n' || ch == '\r')) {
                    contentWidth = contentWidth > wordWidth + prevWidth ? contentWidth : wordWidth + prevWidth;
                } else {
                    if (afterImage && item.getNodeKind() != NodeKind.IMAGE) {
                        afterImage = false;
                    }
                    contentWidth = contentWidth > wordWidth ? contentWidth : wordWidth;
                }
                if (ch == '\r') {
                    // A carriage return ends a run and starts the next one at the indents.
                    contentHeight = contentHeight > lineWidth ? contentHeight : lineWidth;
                    lineWidth = node.getIndent() + node.getLength();
                }
                if (points[1] >= count) {
                    contentHeight = contentHeight > lineWidth ? contentHeight : lineWidth;
                    contentWidth += node.getIndent() + node.getLength();
                    return;
                }
                prevWidth = wordWidth;
                point = points[1];
            }
        }

        /**
         * Align a line horizontally and move it to its vertical position.
         */
        private void alignLine(LineBox line, int start, int end, int top, boolean centerUnaligned, Image image) {
            // Justification skips the last line and lines ending in a carriage return.
            boolean lastLine = line.endIndex >= node.getEnd();
            boolean hardBreak = false;
            if (!lastLine) {
                hardBreak = document.charAt(line.endIndex - 1) == '\r';
            }
            int length = end - start;
            CharacterNode item = document.getChar(line.startIndex);
            // A rule follows its own alignment; none or left puts it at the span indent value.
            if (item.getNodeKind() == NodeKind.HARD_RULER) {
                TextAlign alignment = ((HorizontalRuleElement) item).getAlignment();
                if (!alignment.equals(TextAlign.none) && !alignment.equals(TextAlign.left)) {
                    if (alignment.equals(TextAlign.right)) {
                        start = end - line.getWidth();
                    } else if (alignment.equals(TextAlign.center)) {
                        start += (length - line.getWidth()) / 2;
                    }
                } else {
                    start = node.getIndent();
                }
            } else {
                TextAlign alignment = getAlignment();
                // Left leaves the line alone; none does too unless centerUnaligned, which centres
                // it.
                if (!alignment.equals(TextAlign.left) && (centerUnaligned || !alignment.equals(TextAlign.none))) {
                    if (!alignment.equals(TextAlign.center) && (!centerUnaligned || !alignment.equals(TextAlign.none))) {
                        if (alignment.equals(TextAlign.right)) {
                            int lineWidth = line.getWidth();
                            // Right moves the line only if there is room, so a too-wide line stays
                            // at its start.
                            if (end - lineWidth > start) {
                                start = end - lineWidth;
                            }
                        } else if (alignment.equals(TextAlign.justify) && !lastLine && !hardBreak) {
                            distributeSpacing(line, start, end);
                        }
                    } else if (length > line.getWidth()) {
                        start += (length - line.getWidth()) / 2;
                    }
                }
            }

            // An image taller than the line makes the line that tall and moves its content down by
            // the difference.
            if (image != null) {
                int imHeight = image.getHeight(null);
                if (imHeight > line.getHeight()) {
                    int extra = imHeight - line.getHeight();
                    line.translate(start - line.getLeft(), top - line.getTop() + extra);
                    line.setHeight(imHeight);
                } else {
                    line.translate(start - line.getLeft(), top - line.getTop());
                }
            } else {
                line.translate(start - line.getLeft(), top - line.getTop());
            }
        }

        /**
         * Distributes the free space of a justified line between its words.
         */
        private void distributeSpacing(LineBox line, int leftMargin, int rightMargin) {
            // Nothing is spread on a line that already fills the margins.
            if (line.getWidth() == rightMargin - leftMargin) {
                return;
            }
            int[] word = {line.startIndex, line.startIndex};
            int[] words = new int[5];
            int size = 0;
            int leading = -1; // First of the trailing whitespace entries
            // Split points are the indices after each word; the array grows by 5.
            while (word[1] < line.endIndex) {
                word = WordRangeUtil.editorWordRange(editor, word[1], true);
                if (size == words.length) {
                    int[] expanded = new int[words.length + 5];
                    System.arraycopy(words, 0, expanded, 0, words.length);
                    words = expanded;
                }
                CharacterNode item = null;
                if (word[1] > word[0]) {
                    item = document.getChar(word[1] - 1);
                }
                char ch = item.getChar();
                // Single whitespace words: leading ones are skipped, inner ones become split
                // points with leading marking the first of a trailing run, and one at the line end
                // removes a point.
                if (word[1] - word[0] == 1
                    && (ch == '\n' || ch == '\r' || ch == '\0' || ch == ' ' || ch == '\u00a0' || ch == '\u00ad')) {
                    if (size == 0) { // Ignore leading whitespace
                        continue;
                    }
                    if (word[1] < line.endIndex) {
                        words[size++] = word[1];
                        if (leading == -1) {
                            leading = size - 1;
                        }
                        continue;
                    }
                    size--;
                    continue;
                }
                // A picture adds split points before and after itself.
                if (item != null && item instanceof PageSettings) {
                    leading = -1;
                    words[size++] = word[1] - 1;
                    if (size == words.length) {
                        int[] expanded = new int[words.length + 5];
                        System.arraycopy(words, 0, expanded, 0, words.length);
                        words = expanded;
                    }
                    if (word[1] < line.endIndex) {
                        words[size++] = word[1];
                    }
                    continue;
                }
                leading = -1;
                if (word[1] < line.endIndex) {
                    words[size++] = word[1];
                }
            }
            if (size == 0) {
                return;
            }
            // With trailing whitespace the points are cut back to before that run.
            if (leading != -1) {
                size = leading - 1;
                if (size == 0) {
                    return;
                }
            }

            // Free space is split evenly, with the remainder to the first points, e.g. 10 over 4
            // gives 3, 3, 2, 2.
            int free = rightMargin - leftMargin - line.getWidth();
            int[] delta = new int[size];
            int dist = free / size;
            int mod = free % size;
            for (int i = 0; i < size; i++) {
                delta[i] = dist;
                int rest = mod;
                mod = rest - 1;
                if (rest > 0) {
                    delta[i]++;
                }
            }

            int offset = 0;
            // Offsets accumulate, so each word moves by all gaps before it.
            for (int i = 0; i < size; i++) {
                offset += delta[i];
                int endPoint = i == size - 1 ? line.endIndex : words[i + 1];
                for (int j = words[i]; j < endPoint; j++) {
                    boxes.get(j).translate(offset, 0);
                }
            }
        }

        public int getHeight() {
            return getBottom() - getTop();
        }

        public int getTop() {
            // The top is served from the cache until layout or moveBy changes it.
            if (!topDirty) {
                return cachedTop;
            }
            if (getElement().isHidden()) {
                return bounds.y;
            }
            try {
                cachedTop = ((LineBox) lineBoxes.firstElement()).getTop();
            } catch (Exception ex) {
                return 0;
            }
            // A positive top is raised by the top border width.
            int topSpace = ((StyledElement) node.getParent()).borderWidthFor((DocumentEditor) editor.getContext(), node, false);
            if (cachedTop > 0) {
                cachedTop -= topSpace;
            }
            topDirty = false;
            return cachedTop;
        }

        public int getBottom() {
            // A paragraph with no lines has bottom 0.
            if (lineBoxes.isEmpty()) {
                return 0;
            }
            return ((LineBox) lineBoxes.lastElement()).getBottom();
        }

        /**
         * Return the bounds for the paragraph including left and right indent.
         */
        public Rectangle getBounds() {
            // A hidden paragraph returns a copy of its stored bounds.
            if (getElement().isHidden()) {
                return new Rectangle(bounds);
            }
            if (lineBoxes.size() == 0) {
                return null;
            }
            int leftIndent = node.getIndent();
            int rightIndent = node.getLength();
            Rectangle first = ((LineBox) lineBoxes.elementAt(0)).getBounds();
            int left = first.x;
            int right = first.x + first.width;
            for (int i = 1; i < lineBoxes.size(); i++) {
                Rectangle newLine = ((LineBox) lineBoxes.elementAt(i)).getBounds();
                left = left > newLine.x ? newLine.x : left;
                right = right < newLine.x + newLine.width ? newLine.x + newLine.width : right;
            }
            return new Rectangle(left - leftIndent, bounds.y,
                (right - left == 0 ? 1 : right - left) + leftIndent + rightIndent, getHeight());
        }

        /** Bounds as last laid out for hidden paragraphs */
        public Rectangle getPaintBounds() {
            if (getElement().isHidden() && previousBounds != null) {
                return previousBounds;
            }
            return getBounds();
        }

        public void markSizeDirty() {
            sizeDirty = true;
        }

        public int getIndent() {
            return indent;
        }

        public void moveBy(int xOffset, int yOffset) {
            // Lines, their boxes, bounds and the cached top all move together; offset keeps the
            // total until resetOffset.
            offset.x += xOffset;
            offset.y += yOffset;
            bounds.x += xOffset;
            bounds.y += yOffset;
            cachedTop += yOffset;
            for (int i = 0; i < lineBoxes.size(); i++) {
                ((LineBox) lineBoxes.elementAt(i)).translate(xOffset, yOffset);
            }
        }

        public void resetOffset() {
            offset.x = 0;
            offset.y = 0;
        }

        public Point getOffset() {
            return offset;
        }

        public int getContentWidth() {
            return contentWidth;
        }

        public int getContentHeight() {
            return contentHeight;
        }

        public boolean isSizeDirty() {
            return sizeDirty;
        }

        public int getTotalWidth() {
            // This total is what the clearance tracker records for an overflowing paragraph.
            return bounds.width + node.getIndent() + node.getLength();
        }

        public int getOverflowRight() {
            return overflowRight + node.getLength();
        }

        /**
         * Get the offset in the line after the point, or -1.
         */
        public int offsetAtPoint(Point point) {
            LineBox[] lineArray = getLineArray();
            int index;
            // Finds the first line whose bottom is below the point.
            for (index = 0; index < lineArray.length && lineArray[index].getBottom() <= point.y; index++) {
            }
            // On the last line -1 is returned; beyond it or above the first line the search uses
            // the last or first line; otherwise the line below.
            if (index >= lineArray.length - 1) {
                if (index == lineArray.length - 1 && lineArray[index].getTop() <= point.y) {
                    return -1;
                }
                index = lineArray.length - 1;
            } else if (index > 0 || lineArray[index].getTop() <= point.y) {
                index++;
            }
            int j;
            // Returns the first index whose box starts at or right of x, stopping before the
            // line's last index.
            for (j = lineArray[index].getStart(); j < lineArray[index].getEnd() - 1 && boxes.get(j).x < point.x; j++) {
            }
            return j;
        }

        /**
         * Get the offset in the line before the point, or -1.
         */
        public int offsetBeforePoint(Point point) {
            LineBox[] lineArray = getLineArray();
            int index;
            // Mirror of offsetAtPoint: the line above the point, or -1 on the first line.
            for (index = lineArray.length - 1; index >= 0 && lineArray[index].getTop() > point.y; index--) {
            }
            if (index <= 0) {
                if (index == 0 && lineArray[index].getBottom() > point.y) {
                    return -1;
                }
                index = 0;
            } else if (index < lineArray.length - 1 || lineArray[index].getBottom() > point.y) {
                index--;
            }
            int j = -1;
            if (index >= 0) {
                for (j = lineArray[index].startIndex; j < lineArray[index].endIndex - 1 && boxes.get(j).x < point.x; j++) {
                }
            }
            return j;
        }

        protected void setLocation(int x, int y) {
            if (bounds == null) {
                return;
            }
            bounds.setLocation(x, y);
        }

        /**
         * Remove the paragraph and its lines from the layout.
         */
        public void dispose() {
            // Overflow entries are dropped so the document width can shrink.
            if (isOverflowed()) {
                clearance.remove(this);
            }
            BalloonManager grid = null;
            boolean inGrid = editor.isSpellCheckActive();
            if (inGrid) {
                grid = editor.getSpellCheckTask();
                grid.removeGroup(bounds);
            }
            // Lines leave the global list and the balloon grid; the renderer is removed from the
            // map.
            if (lines != null && lineBoxes != null) {
                for (int i = 0; i < lineBoxes.size(); i++) {
                    LineBox line = (LineBox) lineBoxes.elementAt(i);
                    if (inGrid && line.hasCaret) {
                        grid.removeGroup(line);
                    }
                    lines.removeLine(line);
                }
            }
            if (lineBoxes != null) {
                lineBoxes.clear();
                lineBoxes = null;
            }
            offset = null;
            bounds = null;
            if (node != null) {
                paragraphs.remove(node);
            }
        }

        @Override
        public String toString() {
            return "ParagraphRenderer@" + hashCode() + " : " + node;
        }
    }

    /**
     * Current, previous, preferred and maximum size of the view.
     */
    protected class ViewportSize {
        /**
         * Laid-out size set by renderDocument; changing it notifies listeners.
         */
        protected Dimension current = null;
        /**
         * Size before the last change, reported in ResizeEvent.
         */
        protected Dimension previous = null;
        protected Dimension preferred = null;
        /**
         * Width and height that layout breaks lines against.
         */
        protected Dimension maximum = null;
        protected Vector listeners = null;

        public ViewportSize(int x, int y) {
            current = new Dimension(x, y);
            preferred = new Dimension(current);
            previous = new Dimension(0, 0);
            maximum = new Dimension(current);
        }

        public void setWidth(int width) {
            // Listeners hear only real changes; previous keeps the size from before.
            if (width != current.width) {
                previous.setSize(current);
                current.width = width;
                notifyListeners();
            }
        }

        public void setHeight(int height) {
            if (height != current.height) {
                previous.setSize(current);
                current.height = height;
                notifyListeners();
            }
        }

        public void setSize(int x, int y) {
            if (x != current.width || y != current.height) {
                previous.setSize(current);
                current.height = y;
                current.width = x;
                notifyListeners();
            }
        }

        public void setPreferred(int x, int y) {
            // Preferred and maximum setters do not notify listeners.
            preferred.width = x;
            preferred.height = y;
        }

        public Dimension getPreferred() {
            return preferred;
        }

        public Dimension getCurrent() {
            return current;
        }

        public Dimension getMaximum() {
            return maximum;
        }

        public void setMaximum(int x, int y) {
            maximum.width = x;
            maximum.height = y;
        }

        public void addListener(ViewListener listener) {
            if (listeners == null) {
                listeners = new Vector();
            }
            listeners.addElement(listener);
        }

        public void removeListener(ViewListener listener) {
            if (listeners != null) {
                listeners.removeElement(listener);
            }
        }

        protected void notifyListeners() {
            if (listeners == null) {
                return;
            }
            // The event receives the same Dimension objects this class keeps changing.
            ResizeEvent e = new ResizeEvent(this, previous, current);
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                ((ViewListener) elements.nextElement()).resized(e);
            }
        }
    }
}
