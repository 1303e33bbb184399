/*
 * Builds and keeps the small images and cursors the editor draws for document items. The
 * constructor first paints the default icon in memory. It then loads fixed icon and cursor files
 * relative to a base URL, and fills a map from MIME type strings to images. After that, the
 * getters only hand back what was prepared. A second map links any object type to an icon and is
 * filled only through setObjectIcon.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * cache for HTML tag icons.
 */
public class EditorIcons {

    private Image wholeIcon = null;
    private Image pageIcon = null;
    private Image piIcon = null;
    private Image cdataIcon = null;
    private Image commentIcon = null;
    private Image pluginIcon = null;

    private Cursor leftArrowCursor = null;
    private Cursor topArrowCursor = null;

    /**
     * Keys are the exact MIME type strings put in by the constructor, so getMimeIcon finds an
     * image only for an identical string.
     */
    private Map mimeIcons = new HashMap();

    /**
     * Empty after construction; entries appear only through setObjectIcon.
     */
    private Map objectIcons = new HashMap();

    /** The view these icons are bound to; the view binds itself on its first resize. */
    private Component editor = null;


    public EditorIcons(Component component, URL base) {
        // The default icon is painted before any file is loaded; if the component cannot create an
        // image, wholeIcon stays null while the file icons below are still loaded.
        createIcons(component);
        pageIcon = ImageLoader.loadImage(component, "icons/eb.gif", base);
        piIcon = ImageLoader.loadImage(component, "icons/pi.gif", base);
        cdataIcon = ImageLoader.loadImage(component, "icons/cdata.gif", base);
        commentIcon = ImageLoader.loadImage(component, "icons/comment.gif", base);
        pluginIcon = ImageLoader.loadImage(component, "icons/plugin.gif", base);
        // Both cursors are built by createCursor from image files, with a name given for each
        // cursor.
        leftArrowCursor = createCursor("icons/arrowleft.gif", component, base, "leftArrow");
        topArrowCursor = createCursor("icons/arrowdown.gif", component, base, "topArrow");

        Image flash = ImageLoader.loadImage(component, "icons/flash.gif", base);
        mimeIcons.put("application/x-shockwave-flash", flash);
        Image quicktime = ImageLoader.loadImage(component, "icons/quicktime.gif", base);
        mimeIcons.put("video/quicktime", quicktime);
        Image wm = ImageLoader.loadImage(component, "icons/wm.gif", base);
        mimeIcons.put("application/x-mplayer2", wm);
        Image wav = ImageLoader.loadImage(component, "icons/wav.gif", base);
        mimeIcons.put("audio/wav", wav);
        Image audio = ImageLoader.loadImage(component, "icons/mp3.gif", base);
        mimeIcons.put("audio/mpeg3", audio);
        Image avi = ImageLoader.loadImage(component, "icons/avi.gif", base);
        mimeIcons.put("video/avi", avi);
        Image realvideo = ImageLoader.loadImage(component, "icons/real.gif", base);
        mimeIcons.put("application/vnd.rn-realmedia", realvideo);


    }

    Cursor createCursor(String name, Component component, URL base, String cursorName) {
        Image image = ImageLoader.loadImage(component, name, base);
        // The hotspot comes from the size the toolkit picks for a cursor, not from the image size;
        // for instance, a chosen size of 32x32 puts the hotspot at (16,16).
        Dimension dim = Toolkit.getDefaultToolkit().getBestCursorSize(image.getWidth(null), image.getHeight(null));
        Point p = new Point(((int) dim.getWidth()) / 2, ((int) dim.getHeight()) / 2);
        return Toolkit.getDefaultToolkit().createCustomCursor(image, p, cursorName);
    }


    /**
     * Returns the icon painted by createIcons, or null when the component could not create the
     * image.
     */
    public Image getDefaultIcon() {
        return wholeIcon;
    }

    public Image getAnchorIcon() {
        return pageIcon;
    }

    public Image getCdataIcon() {
        return cdataIcon;
    }

    public Image getPiIcon() {
        return piIcon;
    }

    public Image getCommentIcon() {
        return commentIcon;
    }

    public Image getPluginIcon() {
        return pluginIcon;
    }


    /**
     * Creates the whole icon; an old icon is simply replaced.
     *
     * @param component the Component used to create the image
     */
    public void createIcons(Component component) {// create whole icon (a framed box with a blue mark)
        // The icon is a 16x16 in-memory image; createImage on an AWT component returns null when
        // the component is not displayable.
        Dimension wholeIconSize = new Dimension(16, 16);
        wholeIcon = (component).createImage(wholeIconSize.width, wholeIconSize.height);

        if (wholeIcon == null) {
            // the component cannot create images
            return;
        }

        Graphics g = wholeIcon.getGraphics();

        g.setColor(Color.white);
        // The white fill covers pixels 0 to 14, while the outline drawn next spans 0 to 15, so the
        // black frame encloses the white area.
        g.fillRect(0, 0, wholeIconSize.width - 1, wholeIconSize.height - 1);
        g.setColor(Color.black);
        g.drawRect(0, 0, wholeIconSize.width - 1, wholeIconSize.height - 1);

        g.setColor(Color.blue);

        //draw a rect in the bottom center
        int arrowWidth = 6;
        int arrowLength = 7;
        int arrowBottom = 2;
        int recWidth = arrowWidth;
        int recHeight = arrowLength;
        // With a 16-pixel icon, leftX = (16 - 6) / 2 = 5 and topY = 16 - 2 - 7 - 1 = 6, so the
        // blue block covers x 5 to 10 and y 6 to 12.
        int leftX = (wholeIconSize.width - recWidth) / 2;
        int topY = wholeIconSize.height - arrowBottom - arrowLength - 1;

        g.fillRect(leftX, topY, recWidth, recHeight);

        //draw a circle above the center of that


        int circWidth = 1;
        // For the even width 6 this gives 2 * (3 - 1) = 4, and the oval is drawn 4x4 at (8, 2),
        // just above the block's top row at y 6.
        int circHeight = 2 * ((arrowWidth / 2) - ((arrowWidth % 2) == 0 ? 1 : 0));
        g.fillOval(leftX + (arrowWidth / 2), topY - circWidth - (arrowWidth / 2), circHeight, circHeight);

    }


    public Component getEditor() {
        return editor;
    }

    public void setEditor(Component editor) {
        this.editor = editor;
    }

    public Cursor getLeftArrowCursor() {
        return leftArrowCursor;
    }

    public Cursor getTopArrowCursor() {
        return topArrowCursor;
    }


    /**
     * return the icon for a given MIME type.
     */
    public Image getMimeIcon(String mime) {
        // A null type returns null before the map is consulted, even if the map holds an entry
        // under a null key.
        if (mime == null) {
            return null;
        } else {
            return (Image) mimeIcons.get(mime);
        }
    }

    /**
     * get all of the MIME icons
     */
    public Map getMimeIcons() {
        return mimeIcons;
    }

    /**
     * returns an icon to display for an object of the given type.
     */
    public Image getObjectIcon(Object type) {
        return (Image) objectIcons.get(type);
    }

    /**
     * @param image -- if null, clears the entry and returns the previous value
     */
    public Object setObjectIcon(Object type, Image image) {
        // A null image deletes the entry; both branches return the image that was mapped before,
        // or null if there was none.
        if (image == null) {
            return objectIcons.remove(type);
        } else {
            return objectIcons.put(type, image);
        }
    }


}
