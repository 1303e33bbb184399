/*
 * Stands in the document for an embedded object element: it paints a framed icon with an optional
 * border, reports its outer size, and supports resizing by mouse. The icon buffer is rebuilt from
 * the parent element's width, height and type attributes whenever it is cleared or the current
 * TextAttributes value changes. reload resolves the data URL against the base URL and codebase,
 * then a background thread fills in the content length, which other threads read through
 * getContentLength. The FormulaView in layout exists only from paintRegion until paintForeground,
 * and the layout delegates and findNodeAt rely on being called inside that window.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.view.DashedLinePainter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ObjectElement extends FormulaNode implements Picture, ElementPainter, DocumentResource {

    //----------------------------------------------------------------------
    // Members

    FormulaView layout = null;
    // 4 = align attribute not read yet, 3 = center, 1 = left, 2 = right
    int align = 4;
    /**
     * True only when the align attribute is left or right; reload clears it before readAlign runs
     * again.
     */
    boolean floating = false;
    /**
     * Returned by getImage; holds the editor's default icon, or stays null until setImage when the
     * editor has no icons.
     */
    Image loadedImage;
    /**
     * Last resolved URL from the data attribute; resolveUrl compares against it to skip a new size
     * lookup when the URL is unchanged.
     */
    URL dataUrl = null;
    /**
     * -1 while a size lookup is pending, 0 when there is no URL or the lookup failed or gave no
     * length, otherwise the length reported by the handler or connection.
     */
    int contentLength = -1;
    /**
     * The background size lookup; resolveUrl interrupts it if still alive before starting another.
     */
    Thread sizeThread = null;
    /**
     * Holds the y value last passed to paintRegion; prepareDialog and createSelection pass it on
     * as the position argument. paint uses a local of the same name for the real border width.
     */
    int borderSize;

    //----------------------------------------------------------------------
    // Constructor

    /**
     * Constructor
     *
     * @param settings the editor settings
     * @param label the element label
     * @param node the document node
     */
    public ObjectElement(EditorSettings settings, String label,  TreeNode2 node) {
        super(settings, label, node);
        // Without editor icons, loadedImage stays null until setImage is called.
        if (editor.getIcons() != null) {
            loadedImage = editor.getIcons().getDefaultIcon();
        }
    }

    /**
     * Reads the align attribute
     */
    private void readAlign() {
        // Reads from node, whereas getAttribute reads from the parent element.
        String align2 = ((HtmlElement) node).getAttributes().getProperty("align");
        // Any value other than left or right, or no attribute at all, ends as 3.
        align = 3;

        if (align2 != null) {

            if (align2.equals("left")) {
                align = 1;
            } else if (align2.equals("right")) {
                align = 2;
            }

            // Not touched when the attribute is missing, so the caller must have reset floating
            // beforehand, as reload does.
            floating = align == 1 || align == 2;
        }
    }

    /**
     * Reload object
     */
    @Override
    public void reload() {
        // URL resolution runs before the align reset, so a changed data attribute starts its size
        // lookup on each reload.
        super.reload();
        resolveUrl();
        // Must precede readAlign, which sets floating only when an align attribute exists.
        floating = false;

        readAlign();
    }

    /**
     * Returns the current buffer; creates or updates the buffer as needed.
     */
    @Override
    public Image getBuffer() {
        TextAttributes textAtts = (TextAttributes) getValue();
        // cachedFor is compared by identity, so any new TextAttributes object forces a rebuild
        // even if its values are equal.
        if (image == null || cachedFor != textAtts) {
            cachedFor = textAtts;
            String wstr = getAttribute("width");
            String hstr = getAttribute("height");
            int width = 0;
            int height = 0;
            if (wstr != null) {
                try {
                    // A missing or non-numeric width stays 0, and the same holds for height below;
                    // ImageUtil.frameImage then receives 0 for that size.
                    width = Integer.parseInt(wstr);
                } catch (Exception exc) {
                }
            }
            if (hstr != null) {
                try {
                    height = Integer.parseInt(hstr);
                } catch (Exception exc) {
                }
            }
            // The icon is chosen by the MIME type in the type attribute. Without an icon for the
            // type, the plug-in icon is used.
            Image img = editor.getIcons().getMimeIcon(getAttribute("type"));
            if (img == null) {
                img = editor.getIcons().getPluginIcon();
            }
            // The framed result is kept in the inherited image field until setAttribute or
            // findNodeAt clears it.
            image = ImageUtil.frameImage(editor.getComponent(), img, width, height);
        }
        return image;
    }

    /**
     * Paints the object
     *
     * @param g the graphics to paint on
     * @param x the left position
     * @param y the top position
     */
    @Override
    public void paint(Graphics g, int x, int y) {

        // Get image
        Image img = getBuffer();

        // Get border size
        int borderSize = getBorderWidth();

        // Get text atts
        TextAttributes textAtts = (TextAttributes) getValue();

        // Get margin
        int mgl = getMarginLeft();
        int mgt = getMarginTop();

        // Get HSPACE and VSPACE
        int vs = getVspace();
        int hs = getHspace();

        // Get image size
        int imgWidth = img.getWidth(null);
        int imgHeight = img.getHeight(null);

        // Retrieve background paint or style
        boolean hasBackgroundStyle = ((HtmlElement) getParent()).getBackgroundColor() != null;
        Color backgroundColor = null;
        if (hasBackgroundStyle) {
            // With a parent background colour the border is at least 1 pixel wide, so the image is
            // offset by one pixel even without a border attribute.
            borderSize = borderSize == 0 ? 1 : borderSize;
            backgroundColor = ((HtmlElement) getParent()).getBackgroundColor();
        }

        // Draw image
        g.drawImage(img, x + mgl + hs + borderSize,
                         y + mgt + vs + borderSize,
                         null);

        // Draw border 
        if (borderSize > 0) {

            // Get border colors
            Color colorLeft = getBorderLeftColor();
            Color colorTop = getBorderTopColor();
            Color colorRight = getBorderRightColor();
            Color colorBottom = getBorderBottomColor();
            if (colorLeft == null) {
                // Each missing side colour falls back to the parent background when set, otherwise
                // to the text foreground; the same rule repeats for the other three sides.
                colorLeft = hasBackgroundStyle ? backgroundColor : textAtts.getForeground();
            }
            if (colorRight == null) {
                colorRight = hasBackgroundStyle ? backgroundColor : textAtts.getForeground();
            }
            if (colorTop == null) {
                colorTop = hasBackgroundStyle ? backgroundColor : textAtts.getForeground();
            }
            if (colorBottom == null) {
                colorBottom = hasBackgroundStyle ? backgroundColor : textAtts.getForeground();
            }

            // Border origin and outer size
            int xx = x + mgl + hs;
            // The frame starts at the margin plus hspace, one border width before the image: with
            // x=10, margin-left 2, hspace 3 and border 1, the frame line is at x 15 and the image
            // at 16.
            int yy = y + mgt + vs;
            // The outer size adds the border on both sides: a 32-pixel image with border 2 gives
            // wi = 36.
            int wi = imgWidth + 2 * borderSize;
            int hi = imgHeight + 2 * borderSize;

            // Draw border
            for (int b = 0; b < borderSize; b++) {
                g.setColor(colorLeft);
                // Ring b is drawn b pixels inside the outer edge, so borderSize rings fill the
                // border from outside in.
                g.drawLine(xx + b, yy + b, xx + b, yy + hi - b);
                g.setColor(colorBottom);
                g.drawLine(xx + b, yy + hi - b, xx + wi - b, yy + hi - b);
                g.setColor(colorRight);
                g.drawLine(xx + wi - b, yy + b, xx + wi - b, yy + hi - b);
                g.setColor(colorTop);
                g.drawLine(xx + b, yy + b, xx + wi - b, yy + b);
            }
        }
    }

    public boolean isReady() {
        // align 4 marks the attribute as not yet read, so the first call reads it lazily.
        if (align == 4) {
            readAlign();
        }
        return floating;
    }

    public int getKind() {
        if (align == 4) {
            readAlign();
        }
        // Returns 1 for left, 2 for right or 3 otherwise, reading the attribute on first use.
        return align;
    }

    public Image getImage() {
        return loadedImage;
    }

    public void setSource(String src) { }

    public void setImage(Image img) {
        this.loadedImage = img;
    }

    @Override
    public int getOuterWidth() {
        // Border and hspace count on both sides but margins once each: image 32, border 1,
        // margin-left 0, margin-right 4, hspace 2 gives 32 + 2 + 0 + 4 + 4 = 42.
        return getBuffer().getWidth(null) + 2 * getBorderWidth() + getMarginLeft() + getMarginRight() + 2 * getHspace();
    }

    @Override
    public int getOuterHeight() {
        return getBuffer().getHeight(null) + 2 * getBorderWidth() + getMarginTop() + getMarginBottom() + 2 * getVspace();
    }

    public void paintRegion(int x, int y, Rectangle visible, DashedLinePainter dashedPainter, EditorSettings settings) {
        // The view captures margins, border width and colours when it is created; since
        // paintForeground discards it, each paint cycle picks up the current style.
        if (layout == null) {
            layout = new FormulaView(this, getMarginLeft(), getMarginTop(), getMarginRight(), getMarginBottom(),
                    getBorderWidth(), getBorderLeftColor(), getBorderRightColor(), getBorderTopColor(), getBorderBottomColor());
        }
        // Stores the y coordinate in the borderSize field, which prepareDialog and createSelection
        // later use as a position.
        borderSize = y;
        layout.paintRegion(x, y, visible, dashedPainter, settings);
    }

    public void paintBackground(Graphics graphics) {
        // This and the following delegates need layout, so they work only after paintRegion and
        // before paintForeground.
        layout.paintBackground(graphics);
    }

    public void setBounds(Rectangle bounds) {
        layout.setBounds(bounds);
    }

    public Rectangle getBounds() {
        return layout.getBounds();
    }

    public void paintForeground(Graphics graphics) {
        layout.paintForeground(graphics);
        // The view is released and dropped after painting the foreground, ending the window in
        // which the delegates can be used.
        layout.release();
        layout = null;
    }

    public void paintAt(Graphics graphics, Point offset) {
        layout.paintAt(graphics, offset);
    }

    public void paintOverlay(Graphics graphics) {
        layout.paintOverlay(graphics);
    }

    public Rectangle getVisibleArea() {
        return layout.getVisibleArea();
    }

    public void setAlignment(int i) {
        layout.setAlignment(i);
    }

    private void prepareDialog(EditorSettings settings) {

        // Width and height go into the list in that order, with an empty string standing for a
        // missing attribute.
        Object accData = null;

        // Collect the current size arguments
        List tableArgs = new ArrayList();
        String width = getAttribute("width");
        String height = getAttribute("height");
        if (width == null) {
            tableArgs.add("");
        } else {
            tableArgs.add(width);
        }
        if (height == null) {
            tableArgs.add("");
        } else {
            tableArgs.add(height);
        }
        
        // Create the edit command and register it
        Selectable undoSelection = EditOps.createCommand(
                18, 1, settings, borderSize, 1, tableArgs);
        // The command is built from the attributes before findNodeAt changes them, so it holds the
        // size from before the resize.
        settings.getUndoHistory().add(undoSelection);

        // The caret is paused while the object is resized
        settings.getEditorView().getCaretPainter().setEnabled(true);
    }

    private ItemGroup createSelection(EditorSettings settings) {
        // The caret runs again once the resize is done
        settings.getEditorView().getCaretPainter().setEnabled(false);

        // Get char range of image
        Span[] spans = settings.getContext().getCellRange(borderSize, 1);

        // Create group
        ItemGroup group = new ItemGroup(borderSize, 1, spans, ItemGroup.BASE);
        // Tagging the group with the layout bounds requires layout to be non-null here.
        group.setTag(getBounds());

        // Return group
        return group;
    }

    public ItemGroup findNodeAt(Graphics graphics, Point p, JComponent jComponent, EditorSettings settings) {

        // Prepare dialog
        prepareDialog(settings);

        // Get the new size from the layout
        int[] size = layout.computeSize(p);

        // Set attributes
        setAttribute("width", Integer.toString(size[0]));
        // setAttribute already clears the buffer for width and height; the explicit reset below
        // followed by getBuffer rebuilds it at the new size before the layout gets it.
        setAttribute("height", Integer.toString(size[1]));

        // Forget buffer
        image = null;
        getBuffer();

        // Create selection
        ItemGroup group = createSelection(settings);

        // Update layout
        layout.setImage(image);
        layout.paintOverlay(graphics);

        // The result of this call is not used; the returned group is built from createSelection.
        layout.findNodeAt(null, null, null, null);
        return group;
    }

    public boolean isHovered() {
        return true;
    }

    public boolean containsPoint(Point p) {
        return layout.containsPoint(p);
    }

    public int indexAt(Point point) {
        return layout.indexAt(point);
    }

    public int getOffset(int offset) {
        return layout.getOffset(offset);
    }

    public boolean isSelected() {
        return true;
    }

    public String getLabel() {
        return layout.getLabel();
    }

    public String getAttribute(String key) {
        // Width, height, type, border, vspace and hspace come from the parent element's
        // attributes, not from node.
        return ((HtmlElement) getParent()).getAttributes().getProperty(key);
    }

    public void setAttribute(String key, String value) {
        ((HtmlElement) getParent()).getAttributes().setProperty(key, value);
        // Changing either size attribute clears the buffer so the next getBuffer frames the icon
        // at the new size.
        if (key.equals("width") || key.equals("height")) {
            image = null;
        }
    }

    public String getStyle(String key) {
        return ((HtmlElement) getParent()).getStyleProperty(key);
    }

    public int getMarginLeft() {
        // A missing or unparseable margin yields 0; the other three margin getters follow the same
        // rule.
        try {
            String mgl = getStyle("margin-left");
            if (mgl == null) {
                return 0;
            } else {
                return StyleImageUtil.parseFontSize(mgl);
            }
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getMarginRight() {
        try {
            String mgr = getStyle("margin-right");
            if (mgr == null) {
                return 0;
            } else {
                return StyleImageUtil.parseFontSize(mgr);
            }
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getMarginTop() {
        try {
            String mgt = getStyle("margin-top");
            if (mgt == null) {
                return 0;
            } else {
                return StyleImageUtil.parseFontSize(mgt);
            }
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getMarginBottom() {
        try {
            String mgb = getStyle("margin-bottom");
            if (mgb == null) {
                return 0;
            } else {
                return StyleImageUtil.parseFontSize(mgb);
            }
        } catch (Exception exc) {
            return 0;
        }
    }

    public int getBorderWidth() {
        // Read from the border attribute, not from a style property; missing or unparseable gives
        // 0.
        String borderWidth = getAttribute("border");
        if (borderWidth != null) {
            try {
                return StyleImageUtil.parseFontSize(borderWidth);
            } catch (Exception exc) { }
        }
        return 0;
    }

    public Color getBorderLeftColor() {
        // Returns null when the style is absent or fails to parse, which lets paint fall back to
        // the background or foreground colour; the other side getters work the same way.
        String colorStr = getStyle("border-left-color");
        Color color = null;
        try {
            if (colorStr != null) {
                color = ColorParser.parseColor(colorStr);
            }
        } catch (Exception exc) { }
        return color;
    }

    public Color getBorderRightColor() {
        String colorStr = getStyle("border-right-color");
        Color color = null;
        try {
            if (colorStr != null) {
                color = ColorParser.parseColor(colorStr);
            }
        } catch (Exception exc) { }
        return color;
    }

    public Color getBorderTopColor() {
        String colorStr = getStyle("border-top-color");
        Color color = null;
        try {
            if (colorStr != null) {
                color = ColorParser.parseColor(colorStr);
            }
        } catch (Exception exc) { }
        return color;
    }

    public Color getBorderBottomColor() {
        String colorStr = getStyle("border-bottom-color");
        Color color = null;
        try {
            if (colorStr != null) {
                color = ColorParser.parseColor(colorStr);
            }
        } catch (Exception exc) { }
        return color;
    }

    /**
     * vspace and hspace are attributes parsed like lengths. Each applies on both sides, see
     * getOuterWidth and getOuterHeight.
     */
    public int getVspace() {
        String vspaceStr = getAttribute("vspace");
        if (vspaceStr != null) {
            try {
                return StyleImageUtil.parseFontSize(vspaceStr);
            } catch (Exception exc) { }
        }
        return 0;
    }

    public int getHspace() {
        String hspaceStr = getAttribute("hspace");
        if (hspaceStr != null) {
            try {
                return StyleImageUtil.parseFontSize(hspaceStr);
            } catch (Exception exc) { }
        }
        return 0;
    }

    public URL getUrl() {
        return dataUrl;
    }

    private void resolveUrl() {

        // Resolve codebase
        String codebase = ((HtmlElement) node).getAttributes().getProperty("codebase");
        URL url = null;
        if (codebase != null) {
            try {
                // A malformed codebase leaves url null, so data is then parsed as an absolute URL.
                url = new URL(editor.getBaseUrl(), codebase);
            } catch (MalformedURLException exc) { }
        } else {
            url = editor.getBaseUrl();
        }

        // Get data
        String data = ((HtmlElement) node).getAttributes().getProperty("data");
        if (data != null) {
            try {
                if (url != null) {
                    url = new URL(url, data);
                } else {
                    url = new URL(data);
                }
            } catch (MalformedURLException exc) { }
        } else {
            // Without a data attribute there is no URL, whatever the codebase.
            url = null;
        }

        // Stop a running size thread
        if (sizeThread != null && sizeThread.isAlive()) {
            // The previous lookup is interrupted before the new one starts; the fields it writes
            // are shared with this object.
            sizeThread.interrupt();
        }

        // Get size
        if (url == null) {
            // With no URL the length is known to be 0 and no thread starts; dataUrl becomes null
            // in the else branch.
            contentLength = 0;
        }
        // An unchanged URL keeps the earlier contentLength and starts no thread.
        if (url != null && !url.equals(dataUrl)) {
            contentLength = -1;
            dataUrl = url;
            // Determine the content length in the background
            sizeThread = new Thread("OBJECT FILE SIZE") {
                @Override
                public void run() {
                    try {
                        // URL.getPort returns -1 when the URL names no port, so the string then
                        // ends in ":-1" and matches only a handler named that way.
                        String editorBase = dataUrl.getProtocol() + "://" + dataUrl.getHost() + ":" + dataUrl.getPort();
                        ResourceSource res = null;
                        // The handlers are tried in the order OBJECT, IMAGE, LOAD; the first whose
                        // name equals the protocol, host and port string is used.
                        if (editor.getHandler("OBJECT") != null &&
                                editorBase.equals(editor.getHandler("OBJECT").getName())) {
                            res = editor.getHandler("OBJECT");
                        }
                        else if (editor.getHandler("IMAGE") != null &&
                                editorBase.equals(editor.getHandler("IMAGE").getName())) {
                            res = editor.getHandler("IMAGE");
                        }
                        else if (editor.getHandler("LOAD") != null &&
                                editorBase.equals(editor.getHandler("LOAD").getName())) {
                            res = editor.getHandler("LOAD");
                        }
                        if (res != null) {
                            // The path is URL-decoded as UTF-8 before being given to the handler
                            // as its name.
                            res.setName(URLDecoder.decode(dataUrl.getPath(), "utf-8"));
                            contentLength = res.getSize();
                        } else {
                            URLConnection connection = UrlResolver.asUrl(dataUrl).openConnection();
                            if (connection instanceof HttpURLConnection) {
                                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                                // For HTTP only the headers are requested, since just the content
                                // length is read.
                                httpConnection.setRequestMethod("HEAD");
                            }
                            contentLength = connection.getContentLength();
                        }
                        // URLConnection.getContentLength reports -1 when the length is unknown; it
                        // is stored as 0 so only a pending lookup shows -1.
                        if (contentLength == -1) {
                            contentLength = 0;
                        }
                    } catch (Exception exc) {
                        // Any failure in the lookup leaves the length at 0 after printing the
                        // stack trace.
                        contentLength = 0;
                        exc.printStackTrace();
                    }
                }
            };
            sizeThread.start();

        } else {
            dataUrl = url;
        }
    }

    public void setUrl(URL url) {
    }

    public String getTitle() {
        // Returns the raw data attribute, not the resolved URL that toString gives.
        return ((HtmlElement) node).getAttributes().getProperty("data");
    }

    public int getResourceKind() {
        return 2;
    }

    public String getText() {
        // toString covers the null case.
        return toString();
    }

    @Override
    public String toString() {
        // Gives an empty string while no URL is resolved, which getText passes on.
        if (dataUrl != null) {
            return dataUrl.toString();
        } else {
            return "";
        }
    }

    /**
     * Read from other threads while the size thread may still be writing it; -1 means the lookup
     * has not finished.
     */
    public int getContentLength() {
        return contentLength;
    }
}
