/*
 * A thread that loads queued images and installs them on the document's character nodes, then
 * refreshes the view. Callers enqueue requests before start. run waits until the editor is
 * initialized and the view ready, sizes the per-request arrays and calls waitForImages. That
 * method starts one ImageFetchTask per request that has a URL and blocks until the activeLoads
 * count reaches zero and the MediaTracker finishes. Each task reads from a matching local
 * ResourceSource or the network, shares downloads of one URL through cache, and writes its result
 * at its request's index. run then gives each node its scaled image or a placeholder button, and
 * either renders a thumbnail in dialog mode or re-lays out the affected spans on the Swing event
 * thread.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.ScrollControl;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.view.EditorView;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class for loading and adjusting images for a given document.
 */
public class ImageLoader extends Thread {
  /**
   * Requests in enqueue order; a request's position is its index into images, scaledImages and
   * contentLengths.
   */
  Vector pending;

  /**
   * Created fresh in each waitForImages call; only images from a local source are added to it.
   */
  MediaTracker tracker;

  /**
   * Filled by fetch tasks at their request index; a null slot makes run use a placeholder.
   */
  Image[] scaledImages, images;

  /**
   * From URLConnection.getContentLength, which is -1 when unknown, or from the source size; run
   * stores it as the node's page width.
   */
  int[] contentLengths;

  /**
   * Number of fetch tasks still running. It is raised under lock before each start and lowered
   * under lock in the task's finally block.
   */
  volatile int activeLoads = 0;

  java.awt.Component owner;

  EditorSettings editor;

  /**
   * Carries either a node with index -1, or an index with a null node that run resolves through
   * the document context.
   */
  class ImageRequest {
    CharacterNode node;

    Span target;

    URL url;

    int width, height, index;

    public ImageRequest (URL url, Span target, CharacterNode node, int width, int height) {
      this.url = url;
      this.target = target;
      this.node = node;
      this.width = width;
      this.height = height;
      index = -1;
    }

    public ImageRequest (URL url, Span target, int index, int width, int height) {
      this.url = url;
      this.target = target;
      this.node = null;
      this.width = width;
      this.height = height;
      this.index = index;
    }
  }

  class ImageFetchTask extends Thread {
    ImageRequest request;

    int index;

    ImageFetchTask (ImageRequest request, int index) {
      super ("Loader " + index + " " + request.url.toString ());
      this.request = request;
      this.index = index;
    }

    @Override
    public void run () {
      // Records the index as in flight under the loader's monitor.
      synchronized (ImageLoader.this) {
        loadingIndices.add(new Integer(index));
      }
      try {
        String uri = request.url.getProtocol () + "://" + request.url.getHost () + ":" + request.url.getPort ();

        ResourceSource source = null;
        // Handlers are tried as IMAGE, then LOAD, then OBJECT. The first non-null one is kept only
        // if its name matches uri.
        if (null == (source = editor.getHandler ("IMAGE")) && null == (source = editor.getHandler ("LOAD")) && null == (source = editor.getHandler ("OBJECT"))) {
          // source stays null
        } else {
          if (!uri.equals (source.getName ()))
            source = null;
        }

        if (source == null) {
          // from network
          boolean iLoad = false;
          // Double-checked under the cache lock: only the task that stores the marker object sets
          // iLoad and downloads, and the others reuse its result.
          Object t = cache.get(request.url.toString());
          if(t == null) {
            synchronized(cache) {
              t = cache.get(request.url.toString());
              if(t == null) {
                cache.put(request.url.toString(), t = new Object());
                iLoad = true;
              }
            }          
          }
          if(iLoad) {
            // this request is responsible for loading the image
            synchronized(t) {
              if(t instanceof Image == false) {
                try {
                  java.net.URL url = UrlResolver.asUrl(request.url);
                  java.net.URLConnection connection = url.openConnection();
                  
                  connection.setDefaultUseCaches(true);
                  connection.setUseCaches(true);
                  java.io.InputStream in = connection.getInputStream();
                  try {
                    images[index] = javax.imageio.ImageIO.read(in);
                  } finally {
                    in.close();
                  }
                  contentLengths[index] = connection.getContentLength();
                } catch(Exception e) {
                  e.printStackTrace();
                }
                // On success the URL maps to the image. On failure it maps to null, so waiting
                // tasks see null and stop polling.
                if(images[index]!=null) {
                  cache.put(request.url.toString(), images[index]);
                } else { // evict the marker object.
                  cache.put(request.url.toString(), null);
                }
                // Wakes tasks waiting on this marker.
                t.notifyAll();
              } else { // are there several requests for this image? (example: a 
                       // navigation bar image or an advertisment) 
                images[index] = (Image)t; 
              }
            }
          } else {
            // image is loaded by another request, wait for it to finish
            if(t instanceof Image) {
              images[index] = (Image)t;
            }
          }
          // Polls in 100 ms waits until the entry is an image or null. An interrupt also ends the
          // wait, leaving the slot as it is.
          for(;;) {
            t = cache.get(request.url.toString());
            if(t == null) {
              break;
            }
            if(t instanceof Image) {
              images[index] = (BufferedImage)t;
              break;
            } else {
              synchronized(t) {
                try {
                  t.wait(100);
                } catch(InterruptedException e) {
                  break;
                }
              }
            }
          }
        }
        else {
          // from local source
          synchronized (source) {
            source.setName(java.net.URLDecoder.decode(request.url.getPath(), "utf-8"));
            images[index] = source.getImage ();
            contentLengths[index] = source.getSize ();
          }
        }

        // scale images and load them:
        int w = request.width, h = request.height;
        // If only one size is positive, the other is passed as -1, which keeps the aspect ratio.
        // For example, width 0 and height 50 on a 200x100 image scales to 100x50.
        if ((w > 0 || h > 0) && images[index] != null) {
          if (w <= 0)
            w = -1;
          else if (h <= 0)
            h = -1;
          // When both sizes are positive, both are used as given.
          synchronized (images[index]) {
            scaledImages[index] = images[index].getScaledInstance (w, h, java.awt.Image.SCALE_DEFAULT);
            // Only local-source images are registered, so waitForAll in waitForImages waits on
            // those alone.
            if (source != null)
              tracker.addImage (scaledImages[index], index);
          }
        } else if(images[index] != null) {
          synchronized (images[index]) {
            // With no size requested, -1 for both keeps the original dimensions.
            scaledImages[index] = images[index].getScaledInstance (-1, -1, java.awt.Image.SCALE_DEFAULT);
            if (source != null)
              tracker.addImage (scaledImages[index], index);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Runs even when loading fails, so activeLoads always drops and waitForImages is woken to
        // recheck it.
        synchronized(lock) {
          activeLoads--;
          synchronized (ImageLoader.this) {
            loadingIndices.remove(new Integer(index));
          }
          lock.notifyAll();
        }
      }
    }
  }

  /**
   * The pending vector is created on first use.
   */
  public void enqueue (URL url, Span target, CharacterNode node, int width, int height) {
    if (pending == null)
      pending = new Vector ();
    pending.addElement (new ImageRequest (url, target, node, width, height));
  }

  public void enqueueAt (URL url, Span target, int index, int width, int height) {
    if (pending == null)
      pending = new Vector ();
    pending.addElement (new ImageRequest (url, target, index, width, height));
  }

  public ImageLoader (java.awt.Component owner, EditorSettings editor) {
    this.owner = owner;
    this.editor = editor;
    setName ("IMAGE LOADER");
  }

  /**
   * Collects each distinct target span into undefSpans. Requests without a URL get no task, so
   * their slots stay null.
   */
  void waitForImages (Vector undefSpans) {
    tracker = new MediaTracker (owner);
    int updateIntervalCounter = 0;
    Span n = null;
    for (int i = 0; i < pending.size (); i++) {
      n = ((ImageRequest)pending.elementAt (i)).target; // a span!

      // collect the target spans in this list
      if (!undefSpans.contains (n))
        undefSpans.addElement (n);

      try {
        if (((ImageRequest)pending.elementAt (i)).url != null) {
          ImageFetchTask task = new ImageFetchTask ((ImageRequest)pending.elementAt (i), i);
          synchronized (lock) {
            activeLoads++;
          }
          task.start ();
        }
      } catch (Exception e) {
        e.printStackTrace ();
      }
      
      updateIntervalCounter = updateIntervalCounter + 2; 
    }
    // Rechecks the volatile count after each notify, or after 6 seconds at most.
    while (activeLoads > 0) {
      try {
        synchronized(lock) {
          lock.wait (6000);
        }
      } catch (Exception ie) {
        ie.printStackTrace ();
      }
    }
    try {
      tracker.waitForAll ();
    } catch (Exception ie) {
      ie.printStackTrace ();
    }
  }

  /**
   * Maps a URL string to a marker Object while loading, to an Image when done, or to null after a
   * failure.
   */
  Map cache = java.util.Collections.synchronizedMap (new HashMap ());

  @Override
  public void start () {
    // The hub's stopped flag marks image loading, as queueThread sets it for a queued loader.
    editor.setStopped(true);
    // The stopped flag is set before the thread runs; run clears it when done.
    super.start ();
  }

  @Override
  public void run () {

    // Sets how many times setBusy(false) is called at the end: 1 on every path, plus 1 when the
    // non-dialog path ran.
    int remaining = 0;
    activeLoads = 0;
    try {
      // wait until the document is ready and its layout is valid
      remaining++;
      // Makes one pass once the editor is ready; until then it retries every 200 ms.
      for (boolean firstTime = true; firstTime;) {

        if (editor.isInitialized () && editor.getEditor ().isViewReady ()) {
          firstTime = false;

          if (!editor.isDialogShown ()) {
            editor.setRefreshEnabled (false);
            editor.setBusy (true);
            remaining++;
          }

          editor.setImagesUpdating(true);

          Span[] undefinedSpans;

          Vector v = new Vector ();
          Vector spanPos = new Vector ();
          // All three arrays are indexed by request position, matching the task indices from
          // waitForImages.
          scaledImages = new Image[pending.size ()];
          images = new Image[pending.size ()];
          contentLengths = new int[pending.size ()];

          waitForImages (v);

          PageSettings s;

          for (int i = 0; i < pending.size (); i++) {
            CharacterNode chdn = ((ImageRequest)pending.elementAt (i)).node;
            if (chdn == null) {
              chdn = editor.getContext ().getChar (((ImageRequest)pending.elementAt (i)).index);
              spanPos.addElement (new Point (((ImageRequest)pending.elementAt (i)).index, 1));
            } else {
              spanPos.addElement (new Point (editor.getContext ().indexOf (chdn), 1));
            }
            // The resolved node must implement PageSettings for this cast to succeed.
            s = (PageSettings)chdn;

            // A positive width means the scaled image is available; getWidth(null) returns -1
            // while the width is still unknown.
            if (scaledImages[i] != null && scaledImages[i].getWidth (null) > 0) {
              s.setBuffer (scaledImages[i]);
              s.setEditable (true);
              s.setBackgroundImage (images[i]);
              s.setPageWidth (contentLengths[i]);
            } else {
              // Placeholder size: a non-positive indent or line spacing becomes 16, so 0 and 0
              // yield a 16 by 16 button showing the alt text.
              int indent = s.getIndent ();
              int lineSpacing = s.getLineSpacing ();
              if (indent <= 0)
                indent = 16;
              if (lineSpacing <= 0)
                lineSpacing = 16;
              if (!editor.isDialogShown ()) {
                s.setBuffer (ImageUtil.createButtonImage (editor.getComponent (), indent, lineSpacing, s.getAlt ()));
              } else {
                s.setBuffer (ImageUtil.createButtonImage ((java.awt.Component)editor.getDialogParams ().get ("comp"), indent, lineSpacing, s.getAlt ()));
              }
              s.setBackgroundImage (null);
              s.setPageWidth (0);
            }
          }

          undefinedSpans = new Span[v.size ()];
          v.copyInto (undefinedSpans);

          // wait until the layout is valid again, unless rendering a thumbnail
          while (!editor.isDialogShown () && !editor.getEditor ().isViewReady ()) {
            try {
              Thread.sleep (200);
            } catch (InterruptedException ie) {

            }
          }
          // Thumbnail mode: renders the spans into an offscreen image using the "tbnailrenderer",
          // "viewportdim" and "comp" dialog parameters. It reads undefinedSpans[0], so it expects
          // at least one request.
          if (editor.isDialogShown ()) {
            Point[] p4 = new Point[undefinedSpans.length];
            for (int i = 0; i < p4.length; i++) {
              p4[i] = new Point ();

              // An empty span gets point (0,0); otherwise the point holds the span's start and
              // depth.
              if (undefinedSpans[i].isEmpty ()) {
                p4[i].y = p4[i].x = 0;
              } else {
                p4[i].x = undefinedSpans[i].getStart ();
                p4[i].y = undefinedSpans[i].getDepth ();
              }
            }
            ItemGroup gr = new ItemGroup (undefinedSpans[0].getStart (), p4, undefinedSpans, ItemGroup.DETAIL);

            EditorView cmp = (EditorView)editor.getDialogParams ().get ("tbnailrenderer");
            Dimension d = (Dimension)editor.getDialogParams ().get ("viewportdim");
            java.awt.Image img = ((java.awt.Component)editor.getDialogParams ().get ("comp")).createImage (d.width, d.height);

            ((EditorView)editor.getDialogParams ().get ("tbnailrenderer")).renderDocument (gr, editor.getContext ());
            ((EditorView)editor.getDialogParams ().get ("tbnailrenderer")).paintRegion (new Rectangle (cmp.getPreferredSize ()), gr, img.getGraphics (), editor.getContext ());
            editor.setImagesUpdating(false);
          }

          if (!editor.isDialogShown ()) {
            javax.swing.SwingUtilities.invokeLater (new Runnable () {

              public void run () {
                Vector v = new Vector (java.util.Arrays.asList (undefinedSpans));

                // Walks backwards so removing a span that is no longer among the document's
                // paragraphs does not shift entries not yet visited.
                for (int i = v.size () - 1; i >= 0; i--) {
                  try {
                    // Spans no longer in the document, or whose lookup throws, are dropped before
                    // relayout.
                    if (editor.getContext ().indexOfCell ((Span)v.get (i)) < 0) {
                      v.remove (i);
                    }
                  } catch (Exception e) {
                    v.remove (i);
                  }
                }
                // With nothing left to lay out, only the updating flag is cleared.
                if (v.size () == 0) {
                  editor.setImagesUpdating(false);
                  return;
                }
                Span[] s = new Span[v.size ()];
                v.copyInto (s);

                Point[] p4 = new Point[s.length];
                for (int i = 0; i < p4.length; i++) {
                  p4[i] = new Point ();
                  if (s[i].isEmpty ()) {
                    p4[i].y = p4[i].x = 0;
                  } else {
                    p4[i].x = s[i].getStart ();
                    p4[i].y = s[i].getDepth ();
                  }
                }
                ItemGroup gr = new ItemGroup (s[0].getStart (), p4, s, ItemGroup.DETAIL);
                // Layout runs in two setDocumentFull passes. The scroll control is made visible
                // between them and updated after the second.
                editor.getEditorView ().setDocumentFull (gr, true, false, false);

                ScrollControl scroller = null;
                // HV Scrollbars
                if (editor.getEditorView ().getCaretPainter () != null) {
                  scroller = editor.getEditorView ().getCaretPainter ();
                }

                if (scroller != null) {
                  scroller.setVisible (true);
                }

                editor.getEditorView ().setDocumentFull (gr, false, true, true);

                if (scroller != null) {
                  scroller.update ();
                }
                editor.getEditorView ().repaintAll ();
                editor.setImagesUpdating(false);
              }
            });
          }
        } else {
          // not ready yet: wait and retry
          try {
            Thread.sleep (200);
          } catch (InterruptedException ie) {
          }
        }
      }
    } catch (Exception e) {
      // On any error the updating flag is cleared, so the editor does not stay marked as updating.
      e.printStackTrace ();
      editor.setImagesUpdating(false);
    }
    final int count = remaining;
    
    // Cleared whatever the outcome.
    editor.setStopped(false);
    
    if (!editor.isDialogShown ()) {
      javax.swing.SwingUtilities.invokeLater (new Runnable () {

        public void run () {
          int i = count;

          try {
            // Calls setBusy(false) once for each count of remaining.
            while (i-- > 0)
              editor.setBusy (false);

            if (!editor.isRefreshEnabled ())
              editor.setRefreshEnabled (true);
          } catch (Exception e) {
          }
          // The controller shows the document with its loaded images.
          editor.getEditor ().refreshView ();
        }
      });
    }
    // Emptied under the loader's monitor so the queue holds no finished requests.
    synchronized (this) {
      pending.clear ();
    }
  }
  
  
  /**
   * Guards activeLoads and is notified when each task ends.
   */
  Object lock = new Object();
  
  /**
   * Indices of tasks in flight, guarded by the loader's monitor.
   */
  ArrayList loadingIndices = new ArrayList();
}
