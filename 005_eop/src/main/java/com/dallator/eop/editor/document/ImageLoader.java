/*
 * Loads a batch of images on a background thread and hands them to the document tokens that show
 * them. Callers queue requests with addRequest before starting the thread. run waits until the
 * editor is ready and sizes three result arrays to the request list. loadAll then starts one
 * LoaderThread per request that has a URL; these threads fill the arrays at their own request
 * index, and loadAll polls pendingCount until all of them end. run then stores each image, or a
 * placeholder, in its token. Finally it either paints a thumbnail or schedules a view update on
 * the Swing event thread, and it undoes the busy marks it set.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CachedResource;
import com.dallator.eop.editor.Caret;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.thumbnail.Renderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This Thread loads a list of images in the background.
 *
 */
public class ImageLoader extends Thread {

     /**
     * The images that have been loaded.
     */
    Image[] images;
    /**
     * Parallel to requests and indexed by request position: rawImages holds each unscaled image,
     * and contentLengths the byte count reported for it, which is -1 when a connection cannot
     * tell.
     */
    Image[] rawImages;
    int[] contentLengths;
    /**
     * The loading requests.
     */
    Vector requests;

    /**
     * Counts loader threads that have been started but not yet finished. Changes are made under
     * the lock on this loader. It is volatile so that the polling loop in loadAll sees each
     * decrement.
     */
    volatile int pendingCount = 0;
    /**
     * The MediaTracker used to track which images have been loaded and which
     * images are not.
     */
    MediaTracker tracker;
    /**
     * The EditorContext.
     */
    EditorContext editor;
    /**
     * The Component the MediaTracker is created for.
     */
    Component component;

    /**
     * Creates the loader thread.
     *
     * @param component The Component the MediaTracker is created for
     * @param editorContext the EditorContext.
     */
    public ImageLoader(Component component, EditorContext editorContext) {
        this.component = component;
        this.editor = editorContext;
        this.setName("IMAGE LOADER");
    }

    /**
     * Adds a request for image loading
     *
     * @param url The URL to get the image from
     * @param item The style the image belongs to
     * @param cachedItem The token that receives the image
     * @param width width in pixels
     * @param height height in pixels
     */
    public void addRequest(URL url, CellStyle item, Token cachedItem, int width, int height) {
        // The list is created on the first request; run reads it without a check, so at least one
        // request must be added before the thread starts.
        if (requests == null) {
            requests = new Vector();
        }
        requests.addElement(new ImageRequest(url, item, cachedItem, width, height));
    }

    /**
     * Used when the token is not at hand: pageIndex is later resolved through the document's
     * getToken.
     */
    public void addRequest(URL url, CellStyle item, int pageIndex, int width, int height) {
        if (requests == null) {
            requests = new Vector();
        }
        requests.addElement(new ImageRequest(url, item, pageIndex, width, height));
    }


    void loadAll(Vector styles) {
        // The tracker must exist before any loader thread starts, because each thread adds its
        // images to it.
        tracker = new MediaTracker(component);

        int idCounter = 0;
        for (int i = 0; i < requests.size(); i++) {
            CellStyle style = ((ImageRequest) requests.elementAt(i)).item;
            // Each distinct style is collected once (Vector.contains compares with equals), so
            // styles has one entry per different request item.
            if (! styles.contains(style)) {
                styles.addElement(style);
            }

            try {
                // A request without a URL starts no thread; its images slot stays null and run
                // later gives its token a placeholder.
                if (((ImageRequest) requests.elementAt(i)).url == null) {
                    continue;
                }
                LoaderThread loader = new LoaderThread((ImageRequest) requests.elementAt(i), i);
                synchronized (this) {
                    // The count is raised before start so the wait loop below cannot see zero
                    // while this thread is still pending.
                    pendingCount++;
                }

                loader.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            idCounter = idCounter + 2;
        }

        // wait until every loader thread has finished
        while (pendingCount > 0) {
            try {
                // Polls every 200 ms; each LoaderThread lowers pendingCount in its finally block,
                // so failed loads also end this wait.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Blocks until every image added to the tracker is loaded or has failed; an
            // interruption or other error here is ignored.
            tracker.waitForAll();
        } catch (Exception e) {
        }

    }
    /**
     * Waits until the editor is ready, loads all requested images and
     * updates the affected tokens and views.
     */
    public void run() {
        // count records how many times setBusy(false) is called at the end: once for this pass,
        // plus once more if the view was marked busy below, so usually 2 outside thumbnail mode.
        int count = 0;
        pendingCount = 0;
        try {

            editor.setLoading(true);

            count++;

            boolean busy = true;
            while (busy) {
                // When the editor is not ready, the else branch sleeps 200 ms and the loop checks
                // again.
                if (editor.isReady()) {

                    if (! editor.isThumbnailMode()) {
                        editor.getView().setUpdatesEnabled(false);
                        editor.getView().setBusy(true);
                        count++;
                    }
                    // This flag stays set until the scheduled update finishes or finds nothing to
                    // update, or until an exception is caught below.
                    editor.setRefreshPending(true);

                    Vector styles = new Vector();

                    Vector pointList = new Vector();

                    // The arrays are sized to the full request list so that each loader thread can
                    // write to its own index without further locking.
                    images = new Image[requests.size()];
                    rawImages = new Image[requests.size()];
                    contentLengths = new int[requests.size()];

                    loadAll(styles);

                    for (int i = 0; i < requests.size(); i++) {
                        Token cached = ((ImageRequest) requests.elementAt(i)).cachedThumbnail;

                        if (cached == null) {
                            // Requests without a token give a page index instead; the token at
                            // that index is the one that receives the image.
                            cached = editor.getDocument().getToken(((ImageRequest) requests.elementAt(i)).pageIndex);
                            pointList.addElement(new Point(((ImageRequest) requests.elementAt(i)).pageIndex, 1));
                        } else {
                            pointList.addElement(new Point(editor.getDocument().indexOf(cached), 1));
                        }

                        // Every token reached here must also be an ElementState, or this cast
                        // throws and the outer catch clears the loading flags.
                        ElementState cachedState = (ElementState) cached;

                        // getWidth(null) returns -1 when the image size is unknown, which after
                        // waitForAll means the load failed; a null slot means no URL or an
                        // IOException.
                        if ((images[i] == null) || (images[i].getWidth(null) <= 0)) {
                            /* No valid image was loaded for this request, so a
                            placeholder image of the token's size is created
                            instead (16 pixels where the size is unknown).
                            */

                            int w = cachedState.getWidth();
                            int h = cachedState.getHeight();

                            // A token with width 0 and height 30, for example, gets a 16x30
                            // placeholder.
                            if (w <= 0) w = 16;
                            if (h <= 0) h = 16;

                            //replace image
                            if (! editor.isThumbnailMode()) {
                                cachedState.setImage (
                                    com.dallator.eop.editor.util.PlaceholderImages.create(editor.getComponent(), w, h, cachedState.getAltText()));
                            } else {


                                // In thumbnail mode, the component that creates the placeholder
                                // comes from the editor property "comp" rather than from
                                // getComponent.
                                cachedState.setImage (
                                    com.dallator.eop.editor.util.PlaceholderImages.create((Component)editor.getProperties().get("comp"), w, h, cachedState.getAltText()));

                            }

                            cachedState.setOriginalImage((Image) null);
                            cachedState.setFileSize(0);

                        } else {
                            // Only a real image marks the token as loaded; the token keeps both
                            // the displayed (possibly scaled) image and the raw one, plus its byte
                            // count.
                            cachedState.setImage(images[i]);
                            cachedState.setLoaded(true);
                            cachedState.setOriginalImage(rawImages[i]);
                            cachedState.setFileSize(contentLengths[i]);

                        }



                    }

                    CellStyle[] styleArray = new CellStyle[styles.size()];

                    styles.copyInto(styleArray);

                    // Outside thumbnail mode, the update below waits for layout to complete,
                    // polling every 200 ms.
                    while ((! editor.isThumbnailMode()) && (! editor.isLayoutComplete())) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException irex) {
                        }

                    }

                    // in thumbnail mode the thumbnail is rendered here
                    if (editor.isThumbnailMode()) {

                        Point[] points = new Point[styleArray.length];
                        for (int x = 0; x < points.length; x++) {

                            points[x] = new Point();

                            // Each point holds a style's start in x and its depth in y; empty
                            // styles get (0, 0).
                            if (styleArray[x].isEmpty()) {

                                points[x].y = points[x].x = 0;
                            } else {
                                points[x].x = styleArray[x].getStart();
                                points[x].y = styleArray[x].getDepth();
                            }
                        }

                        // The range starts at the first style's start; styleArray is non-empty
                        // here because every request contributes its style in loadAll.
                        CellRenderer theChunk = new CellRenderer(styleArray[0].getStart(), points, styleArray, CellRenderer.CONTENT);

                        Renderer renderer = (Renderer) editor.getProperties().get("tbnailrenderer");
                        Dimension viewportDim = (Dimension) editor.getProperties().get("viewportdim");

                        // The thumbnail is drawn into a new image of the viewport size, taken from
                        // the editor properties; prepare must run before paint for the same chunk
                        // and document.
                        Image thumbnail = ((Component) editor.getProperties().get("comp")).createImage(viewportDim.width, viewportDim.height);

                        ((Renderer) editor.getProperties().get("tbnailrenderer")).prepare(theChunk, editor.getDocument());
                        ((Renderer) editor.getProperties().get("tbnailrenderer")).paint(new Rectangle(renderer.getBounds()),
                                        theChunk, thumbnail.getGraphics(),
                                        editor.getDocument());

                    }

                    // Ends the polling loop, so each run performs exactly one load pass.
                    busy = false;

                    editor.setLoading(false);
                    if (! editor.isThumbnailMode()) {
                        SwingUtilities.invokeLater(new Runnable() {
                                                       public void run() {
                                                           // Runs on the Swing event thread. Styles for which
                                                           // locate throws are dropped; walking backwards keeps
                                                           // the indexes not yet visited valid while entries
                                                           // are removed.
                                                           Vector goodAttrs = new Vector(Arrays.asList(styleArray));

                                                           // drop the styles the document no longer accepts
                                                           for (int i = goodAttrs.size() - 1; i >= 0; i--) {
                                                               try {
                                                                   editor.getDocument().locate((CellStyle) goodAttrs.get(i));
                                                               } catch (Exception e) {
                                                                   goodAttrs.remove(i);
                                                               }
                                                           }

                                                           // If no style is left, only the pending flag is
                                                           // cleared, and nothing is redrawn.
                                                           if (goodAttrs.size() == 0) {
                                                               editor.setRefreshPending(false);
                                                               return;
                                                           }

                                                           CellStyle[] newStyleArray = new CellStyle[ goodAttrs.size() ];
                                                           goodAttrs.copyInto(newStyleArray);

                                                           Point[] points = new Point[newStyleArray.length];
                                                           for (int x = 0; x < points.length; x++) {
                                                               points[x] = new Point();
                                                               if (newStyleArray[x].isEmpty()) {
                                                                   points[x].y = points[x].x = 0;
                                                               } else {
                                                                   points[x].x = newStyleArray[x].getStart();
                                                                   points[x].y = newStyleArray[x].getDepth();
                                                               }
                                                           }

                                                           CellRenderer theChunk = new CellRenderer(newStyleArray[0].getStart(), points, newStyleArray, CellRenderer.CONTENT);

                                                           // The view is updated twice with different flags;
                                                           // the caret, if the view has one, is suspended only
                                                           // around the second call and resumed after it.
                                                           editor.getView().update(theChunk, true, false, false);

                                                           Caret caret = null;
                                                           if (editor.getView().hasCaret()) {
                                                               caret = editor.getView().getCaret();
                                                           }

                                                           if (caret != null) {
                                                               caret.setSuspended(true);
                                                           }
                                                           editor.getView().update(theChunk, false, true, true);
                                                           if (caret != null) {
                                                               caret.resume();
                                                           }

                                                           editor.getController().refresh();
                                                           // Clears the flag set before loading, once the
                                                           // controller refresh has been requested.
                                                           editor.setRefreshPending(false);

                                                       }
                                                   });
                    }




                } else {
                    try {


                        Thread.sleep(200);


                    } catch (InterruptedException irex) {
                    }
                }

            }
        } catch (Exception e) {
            // Any exception in the pass clears both editor flags so the editor does not stay in
            // the loading state.
            e.printStackTrace();
            editor.setLoading(false);
            editor.setRefreshPending(false);
        }

        // Copied into a final local so the runnable below can read it.
        final int counter = count;


        if (! editor.isThumbnailMode()) {
            SwingUtilities.invokeLater(new Runnable() {
                                           public void run() {
                                               try {
                                                   int i = counter;
                                                   // setBusy(false) is called counter times; updates
                                                   // are turned back on only if the view reports it is
                                                   // no longer busy after these calls.
                                                   while (i-- > 0) {

                                                       editor.getView().setBusy(false);
                                                   }
                                                   if (! editor.getView().isBusy()) {
                                                       editor.getView().setUpdatesEnabled(true);
                                                   }
                                               } catch (Exception e) {

                                               }
                                           }
                                       });

        }

    }


    /**
     * Loads one request's image on its own thread and writes the results at index in the outer
     * arrays.
     */
    class LoaderThread extends Thread {
        ImageRequest request;
        int index;

        LoaderThread(ImageRequest request,
                     int index) {
            // Each thread is named after its request index.
            super("Loader " + index);
            this.request = request;
            this.index = index;
        }

        public void run() {
            try {
                // Images from the same protocol, host and port as one of the
                // editor's cached resources are read through that resource;
                // all others are loaded directly. If a width or height is
                // requested, a scaled instance is tracked as well.
                String checkUrl = request.url.getProtocol() + "://" + request.url.getHost() + ":" + request.url.getPort();
                CachedResource cached = null;

                // The cached resources are tried in the order IMAGE, LOAD, OBJECT, and the first
                // whose base URL matches is used.
                if ((editor.getCachedResource("IMAGE") != null) &&
                        (checkUrl.equals(editor.getCachedResource("IMAGE").getBaseUrl()))) {
                    cached = editor.getCachedResource("IMAGE");
                } else if ((editor.getCachedResource("LOAD") != null) &&
                        (checkUrl.equals(editor.getCachedResource("LOAD").getBaseUrl()))) {
                    cached = editor.getCachedResource("LOAD");
                } else if ((editor.getCachedResource("OBJECT") != null) &&
                        (checkUrl.equals(editor.getCachedResource("OBJECT").getBaseUrl()))) {
                    cached = editor.getCachedResource("OBJECT");
                }

                if (cached != null) {
                    // Loader threads may share one resource, so load and the two reads that follow
                    // run under its lock and all refer to the same load.
                    synchronized (cached) {
                        // The URL path is decoded as UTF-8 before it is passed to the resource.
                        cached.load(URLDecoder.decode(request.url.getPath(), "utf-8"));
                        rawImages[index] = cached.getImage();
                        contentLengths[index] = cached.getContentLength();

                    }
                } else {

                    // Toolkit.getImage returns at once and loads the image lazily; the
                    // MediaTracker below is what waits for the data.
                    rawImages[index] = Toolkit.getDefaultToolkit().getImage(
                            request.url);
                    URLConnection connection = request.url.openConnection();
                    connection.setDefaultUseCaches(true);
                    connection.setUseCaches(true);
                    // For HTTP only the headers are requested to get the
                    // content length.
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).setRequestMethod("HEAD");
                    }

                    // For a HEAD request only the headers are fetched; getContentLength returns -1
                    // when the length is not known.
                    contentLengths[index] = connection.getContentLength();
                }


                int w = request.width;
                int h = request.height;

                // Without a requested size, the raw image is shown as it is and is the only one
                // tracked.
                if ((w <= 0) && (h <= 0)) {
                    images[index] = rawImages[index];


                } else {
                    if (rawImages[index] == null) {
                        images[index] = rawImages[index];

                    } else {

                        // Only the missing side is filled in from the raw image, so a request of
                        // 100x0 for a 200x50 image is scaled to 100x50; if the raw size is still
                        // unknown it is -1, which getScaledInstance treats as keep the aspect
                        // ratio.
                        if (w <= 0) {
                            w = rawImages[index].getWidth(null);
                        } else if (h <= 0) {
                            h = rawImages[index].getHeight(null);
                        }
                        images[index] = rawImages[index].getScaledInstance(w,
                                h, Image.SCALE_DEFAULT);

                        // Each request gets two tracker IDs: index*2 for the scaled image and
                        // index*2+1 for the raw one, so request 3 uses 6 and 7.
                        tracker.addImage(images[index], index * 2);
                    }
                }

                tracker.addImage(rawImages[index], (index * 2) + 1);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                synchronized (ImageLoader.this) {
                    // Runs even when loading fails, so the wait in loadAll always ends.
                    pendingCount--;
                }
            }
        }

    }

    /**
     * This class is used to hold the requests for image loading.
     */
    class ImageRequest {

        /**
         * The url to load the image from.
         */
        URL url;
        /**
         * The style associated with the image.
         */
        CellStyle item;

        /**
         * The token that receives the image; null when the request was made with a page index.
         */
        Token cachedThumbnail;
        /**
         * The width of the image, 0 to use the default.
         */
        int width;
        /**
         * The height of the image, 0 to use the default.
         */
        int height;

        /**
         * The document index of the receiving token; -1 when a token was given directly.
         */
        int pageIndex;

        /**
         * Creates an ImageRequest
         *
         * @param url The URL to load the image from
         * @param item The style associated with the image
         * @param cachedThumbnail The token that receives the image
         * @param width The width of the image or 0 to use the default width.
         * @param height The height of the image or 0 to use the default height
         */
        public ImageRequest(URL url, CellStyle item, Token cachedThumbnail, int width, int height) {
            this.url = url;
            this.item = item;
            this.cachedThumbnail = cachedThumbnail;
            this.width = width;
            this.height = height;
            // -1 marks that pageIndex is not used, since run takes the token itself.
            pageIndex = -1;

        }

        public ImageRequest(URL url, CellStyle item, int pageIndex, int width, int height) {
            this.url = url;
            this.item = item;
            this.cachedThumbnail = null;
            this.width = width;
            this.height = height;
            this.pageIndex = pageIndex;

        }
    }

}
