/*
 * Loads images for document items on a background thread and installs them into the items once
 * every fetch has finished. Callers queue requests with addRequest and then start the thread,
 * since run sizes its result arrays from the queue. run waits until the editor is ready, locks the
 * view, and calls startLoaders, which starts one ImageFetchThread per request that has a URL and
 * waits for all of them. The fetch threads write into the shared scaledImages, rawImages and
 * contentLengths arrays at the request's queue index. run then gives each item its image or a
 * placeholder and redraws the affected pages, offscreen in thumbnail mode and otherwise on the
 * Swing event thread.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.DialogHost;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.thumbnail.ThumbnailRenderer;
import com.dallator.eop.editor.util.ImageUtils;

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
 * Runs one loading pass for the whole queue; a single instance handles one batch of requests.
 */
public class ImageLoader extends Thread {
    /**
     * Owner component for the MediaTracker built in startLoaders.
     */
    Component component;
    /**
     * Created lazily by the first addRequest; a request's position here is also its index into the
     * three result arrays and the base of its tracker IDs.
     */
    Vector pendingRequests;
    EditorContext editor;
    /**
     * Entries stay null for requests without a URL and for fetches that failed with an
     * IOException.
     */
    Image[] scaledImages;
    Image[] rawImages;
    /**
     * Holds -1 when the HTTP HEAD or the connection does not report a length.
     */
    int[] contentLengths;
    /**
     * Number of fetch threads still running; incremented under this object's lock before each
     * start and decremented in each fetch thread's finally block, while startLoaders polls it.
     */
    volatile int activeLoaders = 0;
    /**
     * Scaled images are registered with ID index*2 and raw images with index*2+1, so each request
     * keeps its own pair of IDs.
     */
    MediaTracker tracker;

    /**
     * Only stores references; no loading happens until the thread is started.
     */
    public ImageLoader(Component component, EditorContext editor) {
        this.component = component;
        this.editor = editor;
        setName("IMAGE LOADER");
    }

    /**
     * Queues a request that names its target item directly; its pageIndex is set to -1.
     */
    public void addRequest(URL url, DocumentPage page, DocumentItem2 target,
                           int width, int height) {
        if (pendingRequests == null)
            pendingRequests = new Vector();
        pendingRequests.addElement(new ImageRequest(url, page, target,
                width, height));
    }

    /**
     * Queues a request by item index; run resolves the item later through the document's
     * getItem(pageIndex).
     */
    public void addRequest(URL url, DocumentPage page, int pageIndex,
                           int width, int height) {
        if (pendingRequests == null)
            pendingRequests = new Vector();
        pendingRequests.addElement(new ImageRequest(url, page, pageIndex,
                width, height));
    }

    /**
     * Adds each request's page to pages once, skipping duplicates via contains, and starts a fetch
     * thread for each request with a non-null URL. It returns only after every fetch thread has
     * finished and the tracker reports all registered images done. An exception while starting one
     * request is printed and the loop goes on to the next.
     */
    void startLoaders(Vector pages) {
        tracker = new MediaTracker(component);
        Object o;
        int slot = 0;

        for (int i = 0; i < pendingRequests.size(); i++) {
            DocumentPage page = ((ImageRequest)pendingRequests.elementAt(i)).page;
            if (!pages.contains(page))
                pages.addElement(page);
            try {
                if (((ImageRequest)pendingRequests.elementAt(i)).url != null) {
                    ImageFetchThread fetchThread =
                            new ImageFetchThread((ImageRequest)pendingRequests.elementAt(i),
                                    i);
                    // The count is raised before start, so the wait loop below cannot see zero
                    // while this thread has not yet begun.
                    synchronized (this) {
                        activeLoaders ++;
                    }
                    fetchThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            slot += 2;
        }

        // Polls every 200 ms until the last fetch thread has decremented the count.
        while (activeLoaders > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Blocks until each tracked image has loaded or failed. Exceptions are ignored, so
            // unfinished images fall through to the placeholder path in run.
            tracker.waitForAll();
        } catch (Exception e) {
        }
    }

    /**
     * Polls editor.isReady every 200 ms and then makes exactly one full pass over the queue before
     * setting done. Any exception ends the pass silently, but the unlock step after the loop still
     * runs.
     */
    public void run() {
        activeLoaders = 0;
        int steps = 0;

        try {
            editor.setLoadingImages(true);
            // steps counts the lock-related actions taken; after the loop, the view is unlocked
            // that many times.
            steps ++;

            for (boolean done = false; !done; ) {
                if (editor.isReady()) {
                    // Lock the document view
                    if (!editor.isThumbnailMode()) {
                        // The view is made non-interactive and locked only outside thumbnail mode,
                        // matching the unlock scheduled at the end.
                        editor.getDocumentView().setInteractive(false);
                        editor.getDocumentView().setLocked(true);
                        steps ++;
                    }

                    editor.setRefreshing(true);

                    Vector pages = new Vector();
                    Vector pointList = new Vector();

                    // Sized here, after the queue is complete, so each fetch thread can write to
                    // its own index.
                    scaledImages = new Image[pendingRequests.size()];
                    rawImages = new Image[pendingRequests.size()];
                    contentLengths = new int[pendingRequests.size()];

                    startLoaders(pages);

                    // Prepare all the images at once
                    for (int i = 0; i < pendingRequests.size(); i++) {
                        DocumentItem2 item = ((ImageRequest)pendingRequests.elementAt(i)).target;
                        ThumbnailSlot slot;

                        // A null target means the request was queued by index, so the item is
                        // looked up in the document by pageIndex.
                        if (item == null) {
                            item = editor.getDocument().getItem(((ImageRequest)pendingRequests.elementAt(i)).pageIndex);
                            pointList.addElement(new Point(((ImageRequest)pendingRequests.elementAt(i)).pageIndex,1));
                        } else
                            pointList.addElement(new Point(editor.getDocument().indexOf(item),1));
                        // Every resolved item must be a ThumbnailSlot for the image setters below.
                        slot = (ThumbnailSlot)item;

                        // getWidth(null) returns -1 while the width is unknown, so only images
                        // with real dimensions are installed.
                        if ((scaledImages[i] != null) &&
                                (scaledImages[i].getWidth(null) > 0)) {
                            slot.setImage(scaledImages[i]);
                            slot.setLoaded(true);
                            slot.setOriginalImage(rawImages[i]);
                            slot.setContentLength(contentLengths[i]);
                        } else {
                            // Slot sizes that are zero or negative become 16, so a 0 x 40 slot
                            // gets a 16 x 40 placeholder.
                            int width = slot.getImageWidth();
                            int height = slot.getImageHeight();

                            if (width <= 0)
                                width = 16;
                            if (height <= 0)
                                height = 16;

                            // Use a placeholder image of the slot's size
                            if (!editor.isThumbnailMode()) {
                                slot.setImage(ImageUtils.createPlaceholder(editor.getEditorComponent(), width, height,
                                                                    slot.getAltText()));
                            } else {
                                // In thumbnail mode the placeholder is built against the component
                                // stored under the editor property "comp".
                                slot.setImage(ImageUtils.createPlaceholder((Component)editor.getProperties().get("comp"), width, height,
                                                                    slot.getAltText()));
                            }

                            slot.setOriginalImage((Image)null);
                            slot.setContentLength(0);
                        }
                    }

                    // Collect the affected pages
                    final DocumentPage[] pa = new DocumentPage[pages.size()];
                    // Pages keep the order in which their requests were first queued.
                    pages.copyInto(pa);

                    // Wait until the editor is displayed
                    while (!editor.isThumbnailMode() && !editor.isDisplayed()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) { }
                    }

                    if (editor.isThumbnailMode()) {
                        // Lay out the pages and render the thumbnails offscreen
                        Point[] pageBounds = new Point[pa.length];
                        for (int i2=0;i2<pageBounds.length;i2++) {
                            pageBounds[i2] = new Point();
                            // Each page is summarised as x = first item index, y = item count,
                            // with 0,0 for an empty page; a page holding items 5 to 7 gives (5,
                            // 3).
                            if (pa[i2].isEmpty()) {
                                pageBounds[i2].x = pageBounds[i2].y = 0;

                            } else {
                                pageBounds[i2].x = pa[i2].getFirstIndex();
                                pageBounds[i2].y = pa[i2].getItemCount();
                            }
                        }

                        // The layout starts at the first collected page's first index, so at least
                        // one page must have been queued.
                        final PageLayout pageLayout = new PageLayout(pa[0].getFirstIndex(),pageBounds,pa,PageLayout.DEFAULT_LAYOUT);
                        ThumbnailRenderer r2 = (ThumbnailRenderer)editor.getProperties().get("tbnailrenderer");
                        Dimension boundsDimension = (Dimension)editor.getProperties().get("viewportdim");

                        // Renders into an offscreen image of the viewport size taken from the
                        // "viewportdim" property, after the renderer has laid out the pages.
                        Image imx = ((Component)editor.getProperties().get("comp")).createImage(boundsDimension.width,boundsDimension.height);
                        ((ThumbnailRenderer)editor.getProperties().get("tbnailrenderer")).layout(pageLayout,editor.getDocument());
                        ((ThumbnailRenderer)editor.getProperties().get("tbnailrenderer")).render(new Rectangle(r2.getViewSize()),pageLayout,imx.getGraphics(),editor.getDocument());
                        // In thumbnail mode refreshing is cleared here; otherwise it is cleared at
                        // the end of the event-thread task.
                        editor.setRefreshing(false);

                    }
                    editor.setLoadingImages(false);
                    if (!editor.isThumbnailMode())
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                    Vector v = new Vector(Arrays.asList(pa));

                                    // Walks backwards so that removing a page whose reload threw
                                    // does not shift the entries still to be visited.
                                    for (int i = v.size() - 1; i >= 0; i --) {
                                        try {
                                            editor.getDocument().reloadPage((DocumentPage)v.get(i));
                                        } catch (Exception e) {
                                            v.remove(i);
                                        }
                                    }
                                    // No page reloaded successfully, so there is nothing to lay
                                    // out.
                                    if (v.size() == 0)
                                        return;
                                    DocumentPage[] sbs = new DocumentPage[v.size()];
                                    v.copyInto(sbs);
                                    Point[] points2 = new Point[sbs.length];
                                    for (int i2=0;i2<points2.length;i2++) {
                                        points2[i2] = new Point();
                                        if (sbs[i2].isEmpty()) {
                                            points2[i2].x = points2[i2].y = 0;

                                        } else {
                                            points2[i2].x = sbs[i2].getFirstIndex();
                                            points2[i2].y = sbs[i2].getItemCount();
                                        }
                                    }

                                    // Rebuilds the first-index/count summary for the pages that
                                    // reloaded, in the same way as the thumbnail path.
                                    PageLayout l = new PageLayout(sbs[0].getFirstIndex(),points2,sbs,PageLayout.DEFAULT_LAYOUT);
                                    editor.getDocumentView().applyLayout(l, true, false, false);

                                    com.dallator.eop.editor.SmallUI smallUI;

                                    smallUI = null;

                                    if (editor.getDocumentView().hasSmallUI())
                                        smallUI = editor.getDocumentView().getSmallUI();

                                    // The small UI, if present, is suspended only around the
                                    // second applyLayout call and resumed right after.
                                    if (smallUI != null)
                                        smallUI.setSuspended(true);
                                    editor.getDocumentView().applyLayout(l, false, true, true);
                                    if (smallUI != null)
                                        smallUI.resume();

                                    editor.getSpreadUI().refresh();

                                    editor.setRefreshing(false);
                                }
                            });
                    done = true;
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        // Copied into a final local so the anonymous Runnable can read it.
        final int count = steps;

        if (!editor.isThumbnailMode())
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // Calls setLocked(false) once for each counted step.
                        for (int i = count; i --> 0; )
                            (editor.getDocumentView()).setLocked(false);
                        // Interactivity is restored only when the view no longer reports itself
                        // locked.
                        if (!(editor.getDocumentView()).isLocked())
                            (editor.getDocumentView()).setInteractive(true);
                    } catch (Exception e) { }
                }
            });
    }

    /**
     * Fetches the image for one request and stores it, its scaled form and its content length at
     * the request's queue index.
     */
    class ImageFetchThread extends Thread {
        ImageRequest request;
        int index;

        ImageFetchThread(ImageRequest request, int index) {
            super("Loader " + index);
            this.request = request;
            this.index = index;
        }

        public void run() {
            try {
                // Try to map the URL to an existing dialog
                String s = request.url.getProtocol() + "://" + request.url.getHost() + ":" + request.url.getPort();
                DialogHost dialog = null;

                // The dialogs are checked in the order IMAGE, LOAD, OBJECT, and the first whose
                // base URL equals the key is used.
                if ((editor.getDialog("IMAGE") != null) && s.equals(editor.getDialog("IMAGE").getBaseUrl()))
                    dialog = editor.getDialog("IMAGE");
                else if ((editor.getDialog("LOAD") != null) && s.equals(editor.getDialog("LOAD").getBaseUrl()))
                    dialog = editor.getDialog("LOAD");
                else if ((editor.getDialog("OBJECT") != null) && s.equals(editor.getDialog("OBJECT").getBaseUrl()))
                    dialog = editor.getDialog("OBJECT");

                if (dialog != null) {
                    // load, getImage and getContentLength are separate calls, so locking the
                    // dialog keeps other fetch threads from loading a different path in between.
                    synchronized (dialog) {
                        // Get the image via dialog
                        dialog.load(URLDecoder.decode(request.url.getPath(),"utf-8"));
                        rawImages[index] = dialog.getImage();
                        contentLengths[index] = dialog.getContentLength();
                    }
                } else {
                    // Get the image via ordinary connection
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    // Toolkit.getImage returns without loading the pixels; the load is driven
                    // later by the MediaTracker.
                    rawImages[index] = toolkit.getImage(request.url);
                    // Get the content length
                    URLConnection cnx = request.url.openConnection();
                    cnx.setDefaultUseCaches(true);
                    cnx.setUseCaches(true);
                    // A HEAD request fetches only the headers, which is enough to read the length.
                    if (cnx instanceof HttpURLConnection)
                        ((HttpURLConnection)cnx).setRequestMethod("HEAD");
                    // Record the actual length
                    contentLengths[index] = cnx.getContentLength();
                    if (!(cnx instanceof HttpURLConnection)) {
                        try {
                            // The input stream of a non-HTTP connection is closed here, and a
                            // failure to close it is ignored.
                            cnx.getInputStream().close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Scale the image
                int width = request.width;
                int height = request.height;

                // Scaling happens only when at least one target dimension is given, and the
                // missing one is passed as -1, which getScaledInstance treats as keep the aspect
                // ratio. For example, a request of 100 x 0 on a 400 x 200 image gives 100 x 50.
                if (((width > 0) || (height > 0)) &&
                        (rawImages[index] != null)) {
                    // Scaling happens only when a target dimension is given and an image exists.
                    // The missing dimension is passed as -1, which getScaledInstance treats as
                    // keeping the aspect ratio, so 100 x 0 on a 400 x 200 image gives 100 x 50.
                    // Without a target size, the raw image is used as the scaled one.
                    int w = width;
                    int h = height;

                    if (width <= 0)
                        w = -1;
                    else if (height <= 0)
                        h = -1;

                    scaledImages[index] = rawImages[index].getScaledInstance(w, h, Image.SCALE_DEFAULT);
                    // Both the scaled and the raw image are registered, so waitForAll covers both.
                    tracker.addImage(scaledImages[index], index * 2);
                } else
                    scaledImages[index] = rawImages[index];

                tracker.addImage(rawImages[index], index * 2 + 1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                synchronized (ImageLoader.this) {
                    // The count is decremented in finally so that startLoaders stops waiting even
                    // when a fetch fails.
                    activeLoaders --;
                }
            }
        }
    }

    /**
     * Describes one queued image: either target is set and pageIndex is -1, or target is null and
     * pageIndex names the item.
     */
    class ImageRequest {
        DocumentPage page;
        DocumentItem2 target;
        int width;
        int height;
        URL url;
        int pageIndex;

        public ImageRequest(URL url, DocumentPage page, DocumentItem2 target,
                            int width, int height) {
            this.url = url;
            this.page = page;
            this.target = target;
            this.width = width;
            this.height = height;
            this.pageIndex = -1;
        }

        public ImageRequest(URL url, DocumentPage page, int pageIndex,
                            int width, int height) {
            this.url = url;
            this.page = page;
            this.target = null;
            this.width = width;
            this.height = height;
            this.pageIndex = pageIndex;
        }
    }
}
