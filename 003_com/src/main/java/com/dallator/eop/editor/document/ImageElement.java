/*
 * Represents an inline image in the editor's document tree as a one-character node. Its HTML
 * attributes (src, alt, width, height, border, align, hspace, vspace) are stored on a styled
 * HtmlElement reached through the parent. Accessors read and write those attributes through
 * getStyledElement and getStyleSheet, and fall back to CSS style properties and StyleImageUtil
 * helpers for borders, margins and colours. Painting is delegated to an ImagePainter that
 * paintRegion creates and paintForeground releases and drops, so the other delegating methods rely
 * on paintRegion having run since the last paintForeground. findNodeAt performs a resize: it
 * records an undo command, takes the new size from the renderer, stores it and reloads or rescales
 * the bitmap, while paint and getOuterWidth/getOuterHeight draw and measure the bordered box
 * directly.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.view.DashedLinePainter;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

public class ImageElement extends CharacterNode implements TagContext, PageSettings, ElementPainter, Picture,
        DocumentResource {
    // //////////////////////////////////////////
    // Data Members
    protected Image image;
    /**
     * Exposed through getImage and setImage; the full constructor seeds it with the default icon
     * from EditorIcons when icons are given, and reset flushes it.
     */
    protected Image loadedImage;
    /**
     * Read and written through getBackgroundImage and setBackgroundImage. findNodeAt fills it from
     * the loader and rescales from it on later resizes, and getIndent and getLineSpacing fall back
     * to its size when the width or height attribute is missing or unparsable.
     */
    protected Image scaledImage;
    /**
     * Starts at 4; updateAlignment overwrites it with 1 for left, 2 for right and 3 otherwise, and
     * getKind recomputes it on every call.
     */
    protected int alignment = 4;
    /**
     * Shared by both the base-URL and URL accessor pairs; a non-null value makes isRemote true and
     * is the target of getFileSize.
     */
    protected URL sourceUrl;
    boolean visible = true;

    /**
     * Null until paintRegion runs; paintForeground releases it and sets it back to null.
     */
    ImagePainter renderer = null;

    /**
     * Starts at -1. findNodeAt writes 0 for a placeholder or the loader's third result, and
     * setPageWidth and getPageCount write and read it directly.
     */
    int imageStatus = -1;

    // //////////////////////////////////////////
    // Constructors
    public ImageElement(Image image, TreeNode2 node) {
        // A single space is the node's character, so the image takes one position in the text
        // model; createSelection selects length 1 at the caret for it.
        super(' ', node);

        this.image = image;
    }

    public ImageElement(Image image, TreeNode2 node, URL baseUrl, String url, int width,
                        int height, String tooltip, int border, EditorIcons icons) {
        // Passes a null alignment, so no align attribute is written and the alignment field keeps
        // its initial value.
        this(image, node, baseUrl, url, width, height, tooltip, border, null, icons);
    }

    public ImageElement(Image image, TreeNode2 node, URL baseUrl, String url, int width,
                        int height, String tooltip, int border, String alignment, EditorIcons icons) {
        super(' ', node);

        this.image = image;
        // The base URL becomes sourceUrl, so isRemote is true whenever it is non-null.
        this.sourceUrl = baseUrl;

        // The setter names differ from what they store: setAuthor writes src, setTitle alt,
        // setLineSpacing width and setFontSize height. A width or height of zero or less removes
        // the attribute; a negative border removes it, while zero is stored.
        setAuthor(url);
        setTitle(tooltip);
        setLineSpacing(width);
        setFontSize(height);
        setBorder(border);

        // align is only written when given; setSource also refreshes the cached alignment.
        if (alignment != null) {
            setSource(alignment);
        }

        if (icons != null) {
            loadedImage = icons.getDefaultIcon();
        }
    }

    @Override
    public NodeKind getNodeKind() {
        return NodeKind.IMAGE;
    }

    // //////////////////////////////////////////
    // Helper Methods
    public void setBaseUrl(URL baseUrl) {
        this.sourceUrl = baseUrl;
    }

    /**
     * setUrl and setBaseUrl, like getUrl and getBaseUrl, read and write the same field.
     */
    public void setUrl(URL sourceUrl) {
        setBaseUrl(sourceUrl);
    }

    public URL getBaseUrl() {
        return sourceUrl;
    }

    public URL getUrl() {
        return getBaseUrl();
    }

    /** Set when an image is converted from the other image kind and came from a source URL. */
    boolean remote = false;

    public boolean isRemote() {
        // True when flagged remote or when any URL is set, so an element built with a non-null
        // base URL always counts as remote.
        return remote || null != getUrl();
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * Returns the content length reported by a connection to the URL. With no URL, the
     * NullPointerException is caught and -1 is returned, as for any other failure. An HTTP
     * connection is disconnected in finally, after the return value has been computed.
     */
    public int getFileSize() {
        URLConnection connection = null;
        try {
            connection = getUrl().openConnection();
            return connection.getContentLength();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    public void setBuffer(Image image) {
        this.image = image;
    }

    /**
     * Returns the current image.
     */
    public Image getBuffer() {
        return image;
    }

    /**
     * Sets the alternative text of the image.
     *
     * @param alt alternative text
     */
    public void setTitle(String alt) {
        // alt is stored on the styled element; findNodeAt uses it as the label of the placeholder
        // image.
        setProperty("alt", alt);
    }

    public String getAlt() {
        return getProperty("alt");
    }

    /**
     * Sets the image border.
     *
     * @param size image border
     */
    public void setBorder(int size) {
        if (size >= 0) {
            setProperty("border", String.valueOf(size));
        } else {
            setProperty("border", null);
        }
    }

    /**
     * Returns the image border.
     *
     * @return border width, 0 if none
     */
    public int getBorder() {
        // Lookup order is the border attribute, then the node's border-width style, then
        // StyleImageUtil's width border attribute. For example, with no attribute and border-width
        // "3" the result is 3; a non-numeric value such as "thin" fails parsing and gives 0. The
        // style lookups use node, not the styled element.
        String text = getProperty("border");

        if (text == null) {
            text = ((HtmlElement) node).getStyleProperty("border-width");

            if (text == null) {
                Integer value = (Integer) StyleImageUtil.getBorderAttribute("width", (HtmlElement) node);

                if (value != null) {
                    // Returned directly when present, skipping the parse below.
                    return value;
                }
            }
        }

        try {
            if (text == null) {
                return 0;
            }
            return Integer.parseInt(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads margin-left on the parent and falls back to the margin shorthand through
     * StyleImageUtil; parseFontSize converts the value. Any exception, including a parent that is
     * not an HtmlElement, yields 0.
     */
    public int getLeftMargin() {
        try {
            String p = ((HtmlElement) getParent()).getStyleProperty("margin-left");

            if (p == null) {
                return StyleImageUtil.getMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"), "margin-left");
            }

            return StyleImageUtil.parseFontSize(p);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Follows the same lookup and failure pattern as getLeftMargin.
     */
    public int getTopMargin() {
        try {
            // This reads margin-right. getOuterWidth adds it as a horizontal term.
            String p = ((HtmlElement) getParent()).getStyleProperty("margin-right");

            if (p == null) {
                return StyleImageUtil.getMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"), "margin-right");
            }

            return StyleImageUtil.parseFontSize(p);
        } catch (Exception ex) {
            return 0;
        }
    }

    public int getRightMargin() {
        try {
            // This reads margin-top. paint and getOuterHeight use it vertically.
            String p = ((HtmlElement) getParent()).getStyleProperty("margin-top");

            if (p == null) {
                return StyleImageUtil.getMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"), "margin-top");
            }

            return StyleImageUtil.parseFontSize(p);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * getOuterHeight adds this below the image; paint ignores it because only the top offset moves
     * the drawn box.
     */
    public int getBottomMargin() {
        try {
            String p = ((HtmlElement) getParent()).getStyleProperty("margin-bottom");

            if (p == null) {
                return StyleImageUtil.getMarginValue(((HtmlElement) getParent()).getStyleProperty("margin"), "margin-bottom");
            }

            return StyleImageUtil.parseFontSize(p);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Sets the height of the image.
     *
     * @param space height of the image
     */
    public void setFontSize(int space) {
        // Zero or less clears the attribute, so getLineSpacing then falls back to the bitmap
        // height.
        if (space > 0) {
            setProperty("height", String.valueOf(space));
        } else {
            setProperty("height", null);
        }
    }

    /**
     * Returns the height of the image.
     *
     * @return height
     */
    public int getLineSpacing() {
        // Parses the height attribute. When it is missing or not an integer, the exception path
        // returns scaledImage's height, or 0 without one; an AWT image still loading reports -1.
        try {
            return Integer.parseInt(getProperty("height"));
        } catch (Exception ex) {
            if (scaledImage == null) {
                return 0;
            }
            return scaledImage.getHeight(null);
        }
    }

    /**
     * Sets the width of the image.
     *
     * @param i width of the image
     */
    public void setLineSpacing(int i) {
        // Zero or less clears the attribute, so getIndent then falls back to the bitmap width.
        if (i > 0) {
            setProperty("width", String.valueOf(i));
        } else {
            setProperty("width", null);
        }
    }

    /**
     * Returns the width of the image.
     *
     * @return width of the image
     */
    public int getIndent() {
        try {
            // Same fallback as getLineSpacing, using the width attribute and scaledImage's width.
            return Integer.parseInt(getProperty("width"));
        } catch (Exception ex) {
            if (scaledImage == null) {
                return 0;
            }
            return scaledImage.getWidth(null);
        }
    }

    /**
     * Sets the image resource url.
     *
     * @param url resource url
     */
    public void setAuthor(String url) {
        setProperty("src", url);
    }

    /**
     * Returns the image resource url.
     *
     * @return resource url
     */
    public String getAuthor() {
        return getProperty("src");
    }

    /**
     * Returns the image resource url.
     *
     * @return resource url
     */
    public String getTitle() {
        // Returns src, as getAuthor and getText do.
        return getAuthor();
    }

    /**
     * Returns whether element is editable.
     *
     * @return true, if element is editable
     */
    public boolean isEditable() {
        return visible;
    }

    /**
     * Sets editable.
     *
     * @param b boolean
     */
    public void setEditable(boolean b) {
        visible = b;
    }

    @Override
    public void clearContent() {
        // Only drops the bitmap reference; loadedImage and scaledImage are kept. paint and the
        // outer-size getters dereference image, so they must not run until a new one is set.
        image = null;
    }

    /**
     * Flushes image and loadedImage to free their pixel data and releases the renderer, but leaves
     * all three references in place.
     */
    public void reset() {
        if (image != null) {
            image.flush();
        }

        if (loadedImage != null) {
            loadedImage.flush();
        }

        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * The style string is parsed before the attributes are replaced and the rule is applied after,
     * so the element's rule reflects the new style. Without a style key the existing rule is left
     * as it was.
     */
    public void setAttributes(Map map) {
        Rule rule = null;

        if (containsStyle(map)) {
            rule = parseStyle((String) map.get("style"));
        }

        HtmlElement el = getStyledElement();

        el.getAttributes().setAttributes(map);

        if (rule != null) {
            el.setRule(rule);
        }
    }

    private boolean containsStyle(Map map) {
        return map.containsKey("style");
    }

    /**
     * Parses a CSS declaration string with CssHandler in mode 1; a null string gives null, which
     * makes callers skip setRule.
     */
    private static Rule parseStyle(String style) {
        if (style == null) {
            return null;
        }

        CssHandler handler = new CssHandler();
        return handler.parseByMode(style,
                (byte) 1);
    }

    /**
     * Reads from the styled element's attributes: the parent's img child when present, else the
     * parent itself.
     */
    public String getProperty(String name) {
        return getStyleSheet().getProperty(name);
    }

    /**
     * Sets a style sheet attribute.
     *
     * @param n name
     * @param v value
     */
    public void setProperty(String n, String v) {
        Rule rule = null;

        // A style value is parsed into a rule before storing. Setting style to null stores null
        // but leaves the previous rule on the element.
        if (n.equalsIgnoreCase("style") && (v != null)) {
            rule = parseStyle(v);
        }

        HtmlElement element = getStyledElement();

        element.getAttributes().setProperty(n, v);

        if (rule != null) {
            element.setRule(rule);
        }

        // Keeps the cached alignment in step with the align attribute.
        if (n.equalsIgnoreCase("align")) {
            updateAlignment(v);
        }
    }

    /**
     * Clears the element's rule first, so a map without style leaves no rule at all. The caller's
     * map is modified in place.
     */
    public void setProperties(Map map) {
        getStyledElement().setRule((Rule) null);

        AttributeSet style = getStyleSheet();

        // without an explicit width/height, values equal to the current size are not stored
        if (style.getProperty("width") == null) {
            // Drops a map width equal to the measured width. For example, with no width attribute,
            // scaledImage 120 wide and map width "120", width is not written; unparsable values
            // are kept.
            try {
                Integer width = new Integer((String) map.get("width"));

                if (width.intValue() == getIndent()) {
                    map.remove("width");
                }
            } catch (Exception ex) {
            }
        }

        if (style.getProperty("height") == null) {
            try {
                Integer height = new Integer((String) map.get("height"));

                if (height.intValue() == getLineSpacing()) {
                    map.remove("height");
                }
            } catch (Exception ex) {
            }
        }

        style.setProperties(map);

        if (containsStyle(map)) {
            // Reapplied through setProperty so the style string is parsed into a rule after the
            // bulk copy.
            setProperty("style", (String) map.get("style"));
        }
    }

    public AttributeSet getStyleSheet() {
        return getStyledElement().getAttributes();
    }

    public HtmlElement getStyledElement() {
        // Picks the parent's img child when one exists, else the parent itself; a parent that is
        // not an HtmlElement makes the cast throw ClassCastException.
        if (null == ((HtmlElement) getParent()).getChildByName("img")) {
            return (HtmlElement) getParent();
        }

        return ((HtmlElement) getParent()).getChildByName("img");
    }

    /**
     * Sets the align parameter of an image.
     *
     * @param align align of the image
     */
    public void setSource(String align) {
        setProperty("align", align);
        updateAlignment(align);
    }

    private void updateAlignment(String style) {
        // Matching is case-insensitive: "LEFT" gives 1 and "right" gives 2, while null or any
        // other value, such as "center", gives 3.
        if (style == null) {
            alignment = 3;
        } else if (style.equalsIgnoreCase("left")) {
            alignment = 1;
        } else if (style.equalsIgnoreCase("right")) {
            alignment = 2;
        } else {
            alignment = 3;
        }
    }

    /**
     * Returns the alignment resolved from the align attribute or the float property.
     *
     * @return alignment
     */
    public int getKind() {
        HtmlElement element = getStyledElement();

        String v;

        // A non-empty align attribute on the styled element wins. Otherwise the float style is
        // taken from the styled element when it has no parent, or from its parent. For example,
        // with align absent and the parent's float "right", the result is 2.
        if (((v = element.getAttributes().getProperty("align")) != null) &&
                (v.length() > 0)) {
            updateAlignment(v);
        } else if (element.getParent() == null) {
            String float2 = element.getStyleProperty("float");

            if ((float2 != null) && (float2.length() > 0)) {
                updateAlignment(float2);
            } else {
                alignment = 3;
            }
        } else {
            updateAlignment(((HtmlElement) element.getParent()).getStyleProperty("float"));
        }

        return alignment;
    }

    /**
     * Sets an image.
     *
     * @param image Image
     */
    public void setImage(Image image) {
        loadedImage = image;
    }

    /**
     * Returns the image.
     *
     * @return Image
     */
    public Image getImage() {
        return loadedImage;
    }

    /**
     * Returns whether the image floats left or right.
     *
     * @return true if the image is aligned left or right
     */
    public boolean isReady() {
        // Calls getKind, so it also refreshes the cached alignment.
        int k = getKind();

        return ((k == 1) || (k == 2));
    }

    /**
     * Returns the border color.
     *
     * @return Color
     */
    public Color getTextColor() {
        Color color = null;

        // Resolves the shared border colour from the node's border-color style, else from
        // StyleImageUtil's color border attribute. An unparsable style value gives null; the four
        // side getters fall back to this colour.
        String clr = ((HtmlElement) node).getStyleProperty("border-color");

        if (clr == null) {
            Object o = StyleImageUtil.getBorderAttribute("color", (HtmlElement) node);

            if (o != null) {
                color = (Color) o;
            } else {
                color = null;
            }
        }

        try {
            if (clr != null) {
                color = ColorParser.parseColor(clr);
            }
        } catch (Exception ex) {
            return null;
        }

        return color;
    }

    /**
     * Returns the left border color.
     *
     * @return Color
     */
    public Color getLinkColor() {
        Color color = null;

        // border-left-color wins when set, else getTextColor is used. An unparsable side colour
        // returns null instead of the shared colour.
        String clr = ((HtmlElement) node).getStyleProperty("border-left-color");

        if (clr == null) {
            color = getTextColor();
        }

        try {
            if (clr != null) {
                color = ColorParser.parseColor(clr);
            }
        } catch (Exception ex) {
            return null;
        }

        return color;
    }

    /**
     * Returns the right border color.
     *
     * @return Color
     */
    public Color getVisitedColor() {
        Color color = null;

        // Same resolution as getLinkColor, for border-right-color.
        String clr = ((HtmlElement) node).getStyleProperty("border-right-color");

        if (clr == null) {
            color = getTextColor();
        }

        try {
            if (clr != null) {
                color = ColorParser.parseColor(clr);
            }
        } catch (Exception ex) {
            return null;
        }

        return color;
    }

    /**
     * Returns the top border color.
     *
     * @return Color
     */
    public Color getActiveColor() {
        Color color = null;

        // Same resolution as getLinkColor, for border-top-color.
        String clr = ((HtmlElement) node).getStyleProperty("border-top-color");

        if (clr == null) {
            color = getTextColor();
        }

        try {
            if (clr != null) {
                color = ColorParser.parseColor(clr);
            }
        } catch (Exception ex) {
            return null;
        }

        return color;
    }

    /**
     * Returns the bottom border color.
     *
     * @return Color
     */
    public Color getBackgroundColor() {
        Color color = null;

        // Same resolution as getLinkColor, for border-bottom-color.
        String clr = ((HtmlElement) node).getStyleProperty("border-bottom-color");

        if (clr == null) {
            color = getTextColor();
        }

        try {
            if (clr != null) {
                color = ColorParser.parseColor(clr);
            }
        } catch (Exception ex) {
            return null;
        }

        return color;
    }

    /**
     * Returns the horizontal space.
     *
     * @return horizontal space
     */
    public int getFontSize() {
        // Returns hspace as an integer, or 0 when it is missing or unparsable; paint and
        // getOuterWidth use it as padding on the left, and getOuterWidth also counts it on the
        // right.
        String v = getProperty("hspace");

        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (Exception ex) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Returns the vertical space.
     *
     * @return vertical space
     */
    public int getFontWeight() {
        // Returns vspace the same way; paint uses it as top padding, and getOuterHeight counts it
        // twice.
        String v = getProperty("vspace");

        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (Exception ex) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Returns the src attribute.
     *
     * @return src attribute
     */
    @Override
    public String toString() {
        // Reads src from node's attributes directly rather than through getStyledElement.
        return ((HtmlElement) node).getAttributes().getProperty("src");
    }

    public void paintRegion(int xPos, int yPos, Rectangle bounds, DashedLinePainter dashedLine,
                            EditorSettings settings) {
        // The only place a renderer is created.
        if (renderer == null) {
            renderer = new ImagePainter(this);
        }

        renderer.paintRegion(xPos, yPos, bounds, dashedLine, settings);
    }

    public void paintBackground(Graphics g) {
        // Dereferences renderer without a check, like the other delegating methods below;
        // paintRegion must have run since the last paintForeground.
        renderer.paintBackground(g);
    }

    public void setBounds(Rectangle rect) {
        renderer.setBounds(rect);
    }

    public Rectangle getBounds() {
        return renderer.getBounds();
    }

    public void paintForeground(Graphics g) {
        if (renderer == null) {
            return;
        }

        // After drawing, the renderer is released and dropped, so the next paint cycle has to
        // start with paintRegion again.
        renderer.paintForeground(g);
        renderer.release();
        renderer = null;
    }

    public void paintAt(Graphics g, Point p) {
        renderer.paintAt(g, p);
    }

    public void paintOverlay(Graphics g) {
        renderer.paintOverlay(g);
    }

    public void setAlignment(int alignment) {
        renderer.setAlignment(alignment);
    }

    /**
     * Records an undo command before resizing. Its data holds the width and height attributes as
     * strings (empty when absent), followed by the current bitmap's pixel width and height. The
     * command covers one position at the caret offset, and the caret painter is re-enabled
     * afterwards.
     */
    private void createEditAction(EditorSettings settings) {
        Selectable command;
        Vector command_data = null;

        String w_param = getProperty("width");
        String h_param = getProperty("height");
        command_data = new Vector();

        if (w_param == null) {
            command_data.addElement("");
        } else {
            command_data.addElement(w_param);
        }

        if (h_param == null) {
            command_data.addElement("");
        } else {
            command_data.addElement(h_param);
        }

        command_data.addElement(new Integer(image.getWidth(null)));
        command_data.addElement(new Integer(image.getHeight(null)));

        command = EditOps.createCommand(
                9, 3, settings,
                settings.getModel().getOffset(), 1, command_data);

        settings.getUndoHistory().add(command);

        settings.getEditorView().getCaretPainter().setEnabled(true);
    }

    private ItemGroup createSelection(EditorSettings settings) {
        // Turns off the caret painter, which createEditAction switched back on.
        settings.getEditorView().getCaretPainter().setEnabled(false);

        int pos = settings.getModel().getOffset();
        Span[] spans = settings.getContext().getCellRange(pos, 1);

        ItemGroup selection = new ItemGroup(pos, 1, spans, ItemGroup.BASE);

        // Tags the one-position selection with the renderer's current bounds.
        selection.setTag(getBounds());

        return selection;
    }

    public ItemGroup findNodeAt(Graphics buf, Point p, JComponent component, EditorSettings settings) {
        // Must run first so the undo data captures the size before the new width and height are
        // written below.
        createEditAction(settings);

        int[] sizes = renderer.computeSize(p);

        int width = sizes[0];
        int height = sizes[1];

        setProperty("width", Integer.toString(width));
        setProperty("height", Integer.toString(height));

        // On the first resize, src is resolved against the settings base URL and loaded at the new
        // size. The first list entry is kept as scaledImage, the second becomes the drawn image
        // and the third the status.
        if (scaledImage == null) {
            try {
                URL u = new URL(settings.getBaseUrl(), HtmlTokenizer.unescape(getProperty("src")));
                List list = ImageLoader.fetchSizedImageUrl(settings, u, component, width, height);

                image = (Image) list.get(0);

                if ((image == null) || (image.getWidth(null) <= 0) ||
                        (image.getHeight(null) <= 0)) {
                    // An invalid loaded image is replaced by a button image labelled with alt.
                    // scaledImage stays null and the status is 0, so the next resize tries loading
                    // again.
                    image = ImageUtil.createButtonImage(component, width, height, getAlt());
                    setBackgroundImage((Image) null);
                    imageStatus = 0;
                } else {
                    setBackgroundImage(image);
                    image = (Image) list.get(1);
                    imageStatus = (Integer) list.get(2);
                }
            } catch (MalformedURLException ex) {
                // A malformed src leaves image unchanged and resizing continues with it.
                ex.printStackTrace();
            }
        } else {
            // Later resizes rescale scaledImage and block until MediaTracker reports it loaded, so
            // its size is known before the renderer uses it; interruption and errors are ignored.
            MediaTracker tracker = new MediaTracker(component);
            image = scaledImage.getScaledInstance(width, height,
                    Image.SCALE_DEFAULT);
            tracker.addImage(image, 0);

            try {
                tracker.waitForAll();
            } catch (Exception ex) {
            }
        }

        // The new image goes to the renderer and is drawn as an overlay into buf. The renderer's
        // findNodeAt is then called with null arguments before the selection is built.
        renderer.setImage(image);

        renderer.paintOverlay(buf);

        renderer.findNodeAt(null, null, null, null);

        return createSelection(settings);
    }

    public boolean isHovered() {
        return true;
    }

    public boolean containsPoint(Point p) {
        return renderer.containsPoint(p);
    }

    public int indexAt(Point p) {
        return renderer.indexAt(p);
    }

    public int getOffset(int index) {
        return renderer.getOffset(index);
    }

    public Rectangle getVisibleArea() {
        return renderer.getVisibleArea();
    }

    public void setBackgroundImage(Image image) {
        // scaledImage is the source for later rescaling in findNodeAt and the fallback size for
        // getIndent and getLineSpacing.
        scaledImage = image;
    }

    public Image getBackgroundImage() {
        return scaledImage;
    }

    public boolean isSelected() {
        return true;
    }

    public String getLabel() {
        return renderer.getLabel();
    }

    // //////////////////////////////////////////////////
    // CharacterNode implementation

    public void paint(Graphics g, int xPos, int yPos) {
        // Offsets the box horizontally by left margin and hspace, and vertically by getRightMargin
        // (which reads margin-top) and vspace. The local fontSize holds vspace and fontWeight
        // holds hspace.
        int border = getBorder();
        int leftMargin = getLeftMargin();
        int rightMargin = getRightMargin();
        int fontSize = getFontWeight();
        int fontWeight = getFontSize();
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        // The node value is cast to TextAttributes, whose foreground colours any side lacking a
        // border colour when the parent has no background.
        TextAttributes attributes = (TextAttributes) getValue();

        boolean styled = ((HtmlElement) getParent()).getBackgroundColor() != null;
        Color styledColor = null;

        // An element with a background colour always gets at least a one-pixel border in that
        // colour, so the background colour frames the image.
        if (styled) {
            if (border == 0) {
                border = 1;
            }

            styledColor = ((HtmlElement) getParent()).getBackgroundColor();
        }

        if (border > 0) {
            // Left comes from getLinkColor, top from getActiveColor, right from getVisitedColor
            // and bottom from getBackgroundColor; the local names do not match the sides.
            Color hyperLinked = getLinkColor();
            Color visited = getActiveColor();
            Color active = getVisitedColor();
            Color cHover = getBackgroundColor();

            if (hyperLinked == null) {
                hyperLinked = styled ? styledColor : attributes.getForeground();
            }

            if (active == null) {
                active = styled ? styledColor : attributes.getForeground();
            }

            if (visited == null) {
                visited = styled ? styledColor : attributes.getForeground();
            }

            if (cHover == null) {
                cHover = styled ? styledColor : attributes.getForeground();
            }

            // Origin of the outer ring: for example, xPos 10, left margin 4 and hspace 2 give
            // xLeft 16.
            int xLeft = leftMargin + fontWeight + xPos;
            int yTop = rightMargin + fontSize + yPos;

            // Each pass draws one ring inset by i. For example, with border 2 and an image 10
            // wide, the outer right edge is at xLeft + 13 and the image starts at xLeft + 2.
            for (int i = 0; i < border; ++i) {
                // Linke Zeile
                g.setColor(hyperLinked);
                g.drawLine(xLeft + i, yTop + i, xLeft + i,
                        yTop + imageHeight + (2 * border) - 1 - i);

                // Untere Zeile
                g.setColor(cHover);
                g.drawLine(xLeft + i, yTop + imageHeight + (2 * border) - 1 - i,
                        xLeft + imageWidth + (2 * border) - 1 - i,
                        yTop + imageHeight + (2 * border) - 1 - i);

                // Rechte Zeile
                g.setColor(active);
                g.drawLine(xLeft + imageWidth + (2 * border) - 1 - i, yTop + i,
                        xLeft + imageWidth + (2 * border) - 1 - i,
                        yTop + imageHeight + (2 * border) - 1 - i);

                // Obere Zeile
                g.setColor(visited);
                g.drawLine(xLeft + i, yTop + i, xLeft + imageWidth + (2 * border) -
                                1 - i, yTop + i);
            }
        }

        // The image starts at the inner edge of the rings, border pixels past xLeft and yTop.
        g.drawImage(image, xPos + border + leftMargin + fontWeight,
                yPos + border + rightMargin + fontSize, null);
    }

    public int getOuterWidth() {
        // Image width, the border on both sides, the left margin, getTopMargin (margin-right) and
        // hspace on both sides. For example, width 100, border 2, margins 5 and 5 and hspace 3
        // give 100 + 4 + 10 + 6 = 120.
        return image.getWidth(null) + (2 * getPaintedBorder()) + getLeftMargin() + getTopMargin() +
                (2 * getFontSize());
    }

    public int getOuterHeight() {
        // getRightMargin reads margin-top here. For example, height 50, border 0 with a parent
        // background (painted as 1), margin-top 4, margin-bottom 0 and vspace 2 give 50 + 2 + 4 +
        // 0 + 4 = 60.
        return image.getHeight(null) + (2 * getPaintedBorder()) + getRightMargin() + getBottomMargin() +
                (2 * getFontWeight());
    }

    private int getPaintedBorder() {
        // Mirrors the rule in paint, so the measured box and the drawn rings agree.
        int border = getBorder();

        if ((border == 0) && (((HtmlElement) getParent()).getBackgroundColor() != null)) {
            return 1;
        }

        return border;
    }

    /**
     * Images are resource kind 1.
     */
    public int getResourceKind() {
        return 1;
    }

    public void reload() {
    }

    public String getText() {
        return getProperty("src");
    }

    public void setPageWidth(int pageWidth) {
        // Shares imageStatus with findNodeAt, so a resize overwrites the value set here and the
        // reverse.
        imageStatus = pageWidth;
    }

    public int getPageCount() {
        return imageStatus;
    }
}
