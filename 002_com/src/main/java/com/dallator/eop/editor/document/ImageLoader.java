/*
 * Loads the images for queued requests on a background thread, then installs them into their text
 * elements and refreshes the affected pages. Callers queue requests with addRequest and then call
 * start; run waits until the document and view are ready, then calls loadAll, which starts one
 * ImageLoaderThread per request that has a URL and blocks until pendingLoads drops to zero. Loader
 * threads write into parallel result arrays by request index and share an image cache keyed by URL
 * string. Only one pass is made, after which the queue is cleared.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CaretAnimator;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.UrlResource;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.UrlUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

	public class ImageLoader extends Thread {

	/**
	 * Owner passed to the MediaTracker that loadAll creates.
	 */
	Component component;

	/**
	 * Queued ImageRequest objects, created on the first addRequest; a request's position here is
	 * its index into the result arrays.
	 */
	Vector requests;

	EditorContext editor;

	/**
	 * Parallel result arrays sized to the request count in run and filled by loader threads at
	 * their request index; an entry stays null or zero when loading fails.
	 */
	Image[] scaledImages;

	Image[] images;

	int[] contentLengths;

	/**
	 * Count of loader threads still running; changed only while holding lock, and volatile so the
	 * unsynchronized loop test in loadAll sees updates.
	 */
	volatile int pendingLoads = 0;

	MediaTracker tracker;

	/**
	 * Indexes of requests whose loader thread is in progress, guarded by this loader's monitor.
	 */
	ArrayList loadingIndexes = new ArrayList();

	/**
	 * Distinct URL strings queued so far; addRequest skips a URL already present.
	 */
	ArrayList loadingUrls = new ArrayList();

	/**
	 * Maps a URL string to a plain Object while one thread is fetching it, to the Image once
	 * fetched, or to null after a failed fetch.
	 */
	Map imageCache = Collections.synchronizedMap(new HashMap());

	/**
	 * Monitor guarding pendingLoads and used to wake loadAll when a loader thread finishes.
	 */
	Object lock = new Object();

	public ImageLoader(final Component component, final EditorContext editor) {
		super();
		this.component = component;
		this.editor = editor;
		setName("IMAGE LOADER");
	}

	/**
	 * Queues a request whose image goes into the given element; the slot is set to -1 because the
	 * element is already known.
	 */
	public void addRequest(final URL url, final Page element,
			final Element2 e, final int width, final int height) {
		if (requests == null)
			requests = new Vector();
		if (!loadingUrls.contains(url.toString()))
				loadingUrls.add(url.toString());
		ImageRequest request = new ImageRequest(url, element, e, width, height);
		requests.addElement(request);
	}

	/**
	 * Queues a request identified only by document slot; run finds the element with
	 * getElementAt(slot).
	 */
	public void addRequest(final URL url, final Page element, final int slot,
			final int width, final int height) {
		if (requests == null)
			requests = new Vector();
		if (!loadingUrls.contains(url.toString()))
			loadingUrls.add(url.toString());
		ImageRequest request = new ImageRequest(url, element, slot, width,
				height);
		requests.addElement(request);
	}

	/**
	 * Collects each request's page into pages once, starts the loader threads, and blocks until
	 * they all finish and the tracked scaled images are ready.
	 */
	void loadAll(final Vector pages) {
		tracker = new MediaTracker(component);
		int id = 0;
		for (int i = 0; i < requests.size(); ++i) {
			Page element = ((ImageRequest) requests.elementAt(i)).element;
			if (!pages.contains(element))
				pages.addElement(element);
			try {
				// A request without a URL starts no thread, leaving its result entries null so run
				// gives it a placeholder.
				if (((ImageRequest) requests.elementAt(i)).url != null) {
					ImageLoaderThread t = new ImageLoaderThread(this,
							(ImageRequest) requests.elementAt(i), i);
					// Incremented before start so the count cannot reach zero while later threads
					// are still being launched.
					synchronized (lock) {
						++pendingLoads;
					}
					t.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			id += 2;
		}
		// The 6-second wait is only a timeout; each notifyAll from a finishing thread wakes the
		// loop to recheck the count.
		while (pendingLoads > 0) {
			try {
				synchronized (lock) {
					lock.wait(6000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Only scaled images from the UrlResource path are added to the tracker, so this waits
			// just for those.
			tracker.waitForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls every 200 ms until the document is loaded and the view ready, loads everything, writes
	 * results into the elements, then either renders a thumbnail or refreshes pages on the Swing
	 * thread.
	 */
	public void run() {
		pendingLoads = 0;
		int pageRenderingReq = 0;
		try {
			boolean running = true;
			// Outside thumbnail mode the counter reaches 2, and the closing Runnable calls
			// setBusy(false) that many times.
			++pageRenderingReq;
			while (running) {
				if (editor.isDocumentLoaded() && editor.isViewReady()) {
					if (!editor.isThumbnailMode()) {
						editor.getView().setCaretVisible(false);
						editor.getView().setBusy(true);
						++pageRenderingReq;
					}
					editor.setImagesUpdating(true);
					Vector pages = new Vector();
					Vector refs = new Vector();
					// Allocated before loadAll because the loader threads write into these arrays
					// by index.
					scaledImages = new Image[requests.size()];
					images = new Image[requests.size()];
					contentLengths = new int[requests.size()];
					loadAll(pages);
					for (int i = 0; i < requests.size(); i++) {
						Element2 element = ((ImageRequest) requests
								.elementAt(i)).sourceElement;
						// Slot-based requests carry no source element, so the element is looked up
						// by its slot.
						if (element == null) {
							element = editor.getDocument()
									.getElementAt(
											((ImageRequest) requests
													.elementAt(i)).slot);
							refs.addElement(new Point(
									((ImageRequest) requests.elementAt(i)).slot,
									1));
						} else {
							refs.addElement(new Point(editor.getDocument().indexOf(element), 1));
						}
						// Each target element must be a TextElement for the image setters below.
						TextElement textElement = (TextElement) element;
						// A positive width marks a usable scaled image; otherwise a placeholder is
						// sized from the element's declared dimensions, each replaced by 16 when
						// not positive, so a height of 0 and a width of 40 give 16 by 40.
						if ((this.scaledImages[i] != null)
								&& (this.scaledImages[i].getWidth(null) > 0)) {
							textElement.setImage(this.scaledImages[i]);
							textElement.setImageLoaded(true);
							textElement.setOriginalImage(images[i]);
							textElement.setImageSize(contentLengths[i]);
						} else {
							int h = textElement.getImageHeight();
							int w = textElement.getImageWidth();
							if (h <= 0)
								h = 16;
							if (w <= 0)
								w = 16;
							// Thumbnail mode builds the placeholder against the component stored
							// under the comp property instead of the editor component.
							if (!editor.isThumbnailMode())
								textElement.setImage(ImageUtils.createPlaceholder(editor.getComponent(),
										h, w, textElement.getAltText()));
							else
								textElement.setImage(ImageUtils.createPlaceholder((Component) editor
										.getProperties().get("comp"), h, w, textElement
										.getAltText()));
							textElement.setOriginalImage(null);
							textElement.setImageSize(0);
						}
					}

					final Page[] pageArray = new Page[pages.size()];
					pages.copyInto(pageArray);

					// Outside thumbnail mode, waits in 200 ms steps until the view is ready before
					// laying out pages.
					while ((!editor.isThumbnailMode()) && (!editor.isViewReady())) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
					// Renders synchronously into an offscreen image of the viewport size through
					// the tbnailrenderer; reading pageArray[0] means this path expects at least
					// one request.
					if (editor.isThumbnailMode()) {
						Point[] positions = new Point[pageArray.length];
						for (int i = 0; i < positions.length; ++i) {
							positions[i] = new Point();
							// Pages at the origin are placed at 0,0; the others keep their own
							// coordinates.
							if (pageArray[i].isAtOrigin()) {
								positions[i].x = positions[i].y = 0;
							} else {
								positions[i].x = pageArray[i].getX();
								positions[i].y = pageArray[i].getY();
							}
						}
						ScrollTarget target = new ScrollTarget(
								pageArray[0].getX(), positions, pageArray,
								ScrollTarget.DEFAULT_MODE);
						CharacterLocator ps = (CharacterLocator) editor
								.getProperties().get("tbnailrenderer");
						Dimension vi = (Dimension) editor.getProperties().get(
								"viewportdim");
						Image img = ((Component) editor.getProperties().get("comp"))
								.createImage(vi.width, vi.height);
						((CharacterLocator) editor.getProperties()
								.get("tbnailrenderer")).prepare(target, editor.getDocument());
						((CharacterLocator) editor.getProperties().get("tbnailrenderer"))
								.render(new Rectangle(ps.getBounds()),
										target, img.getGraphics(), editor.getDocument());
						editor.setImagesUpdating(false);
					}
					if (!editor.isThumbnailMode()) {
						// Page validation and refresh are done on the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Vector innerPages = new Vector(Arrays
										.asList(pageArray));
								// Iterates backwards so removing a page that fails validation does
								// not shift the entries still to be visited.
								for (int i = innerPages.size() - 1; i >= 0; --i) {
									try {
										editor.getDocument().validatePage(
												(Page) innerPages.get(i));
									} catch (Exception e) {
										innerPages.remove(i);
									}
								}
								if (innerPages.size() == 0) {
									editor.setImagesUpdating(false);
									return;
								}
								final Page[] pages = new Page[innerPages
										.size()];
								innerPages.copyInto(pages);
								Point[] positions = new Point[pages.length];
								for (int i = 0; i < positions.length;
								 ++i) {
									positions[i] = new Point();
									if (pages[i].isAtOrigin()) {
										positions[i].x = positions[i].y = 0;
									} else {
										positions[i].x = pages[i].getX();
										positions[i].y = pages[i]
												.getY();
									}
								}
								ScrollTarget target = new ScrollTarget(
										pages[0].getX(), positions, pages,
										ScrollTarget.DEFAULT_MODE);
								// Refreshes twice with different flags, pausing the caret animator
								// around the second pass and restarting it afterwards.
								editor.getView().refreshPages(target, true,
										false, false);
								CaretAnimator s = null;
								if (editor.getView().hasCaretAnimator())
									s = editor.getView().getCaretAnimator();
								if (s != null)
									s.setPaused(true);
								editor.getView().refreshPages(target, false, true,
										true);
								if (s != null)
									s.restart();
								editor.getPageLayout().update();
								editor.setImagesUpdating(false);
							}
						});
					}
					// Ends the loop after one pass that found the editor ready.
					running = false;
				} else {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (Exception e) {
			// Clears the updating flag so the editor does not stay in the updating state after a
			// failure.
			e.printStackTrace();
			editor.setImagesUpdating(false);
		}
		// Copied to a final local so the Runnable below can read it.
		final int count = pageRenderingReq;
		// Cleared here on the loader thread, before the Swing-thread cleanup below runs.
		editor.setImageLoaderActive(false);
		if (!editor.isThumbnailMode()) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						int i = count;
						while (i-- > 0)
							editor.getView().setBusy(false);
						if (!editor.getView().isCaretVisible())
							editor.getView().setCaretVisible(true);
					} catch (Exception e) {
					}
					// Exceptions from the view calls above are swallowed so this notification is
					// still reached.
					editor.getController().imageLoadingFinished();
				}
			});
		}
		// Empties the queue and the URL list once the pass is done.
		synchronized (this) {
			requests.clear();
			loadingUrls.clear();
		}
	}

	/**
	 * Sets the active flag on the calling thread before run begins, so the reset at the end of run
	 * comes after it.
	 */
	public void start() {
		editor.setImageLoaderActive(true);
		super.start();
	}

	/**
	 * One queued image: either a known source element with slot -1 or a document slot with a null
	 * source element, plus the requested size, where a non-positive width or height means the
	 * image's natural size.
	 */
	class ImageRequest {

		int width;

		int height;

		int slot;

		URL url;

		Page element;

		Element2 sourceElement;

		public ImageRequest(final URL url, final Page element,
				final Element2 e, final int width, final int height) {
			this.url = url;
			this.element = element;
			this.sourceElement = e;
			this.width = width;
			this.height = height;
			slot = -1;
		}

		public ImageRequest(final URL url, final Page element,
				final int slot, final int width, final int height) {
			this.url = url;
			this.element = element;
			this.sourceElement = null;
			this.width = width;
			this.height = height;
			this.slot = slot;
		}
	}

	/**
	 * Fetches one request's image, stores it and a scaled copy at its index in the loader's
	 * arrays, and decrements pendingLoads when done.
	 */
	static class ImageLoaderThread extends Thread {

		ImageRequest request;

		int index;

		private final ImageLoader loader;

		ImageLoaderThread(ImageLoader imageLoader, final ImageRequest r, final int index) {
			super("Loader " + index + " " + r.url.toString());
			loader = imageLoader;
			request = r;
			this.index = index;
		}

		@SuppressWarnings({"UnusedDeclaration"})
        public void run() {
			synchronized (loader) {
				loader.loadingIndexes.add(new Integer(index));
			}
			try {

				// URL.getPort returns -1 when no explicit port is given, so such a URL yields a
				// string ending in :-1 that matches only a base URL written the same way.
				String serverUrl = request.url.getProtocol() + "://"
						+ request.url.getHost() + ":" + request.url.getPort();
				UrlResource urlResource = null;
				// Takes the first resource found under IMAGE, then LOAD, then OBJECT, and keeps it
				// only if its base URL equals this server string.
				if (((urlResource = loader.editor.getUrlResource(
						"IMAGE")) != null)
						|| (urlResource = loader.editor.getUrlResource("LOAD")) != null
						|| (urlResource = loader.editor.getUrlResource(
								"OBJECT")) != null) {
					String base = urlResource.getBaseUrl();
					if (!serverUrl.equals(base))
						urlResource = null;
				}
				if (urlResource == null) {
					boolean loadThisImage = false;
					// Double-checked lookup: the thread that first puts a placeholder Object for
					// the URL does the fetch, and the others reuse its result.
					Object imageObject = loader.imageCache.get(request.url
							.toString());
					if (imageObject == null)
						synchronized (loader.imageCache) {
							if ((imageObject = loader.imageCache.get(request.url
									.toString())) == null) {
								loader.imageCache.put(request.url.toString(),
										imageObject = new Object());
								loadThisImage = true;
							}
						}
					if (loadThisImage) {
						// Holds the placeholder's monitor while fetching; waiting threads are
						// notified once the cache entry is replaced.
						synchronized (imageObject) {
							if (!(imageObject instanceof Image)) {
								try {
									URLConnection con = UrlUtil
											.normalize(request.url).openConnection();
									con.setDefaultUseCaches(true);
									con.setUseCaches(true);
									InputStream in = con.getInputStream();
									try {
										loader.images[index] = ImageIO
												.read(in);
									} finally {
										in.close();
									}
									// getContentLength gives -1 when the length is unknown.
									loader.contentLengths[index] = con
											.getContentLength();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// A stored null reads back the same as an absent key, so a failed
								// URL is fetched again by the next request for it.
								if (loader.images[index] != null) {
									loader.imageCache.put(request.url
											.toString(), loader.images[index]);
								} else
									loader.imageCache.put(request.url
											.toString(), null);
								imageObject.notifyAll();
							} else {
								loader.images[index] = (Image) imageObject;
							}
						}
					} else {
						if (imageObject instanceof Image)
							loader.images[index] = (Image) imageObject;
					}
					// wait until another loader thread has finished loading the same URL
					while (true) {
						// Null ends the wait with no image and an Image ends it with that image;
						// otherwise the placeholder is still in place and the cache is checked
						// again after 100 ms.
						Object co = loader.imageCache.get(request.url
								.toString());
						if (co == null)
							break;
						if (co instanceof Image) {
							loader.images[index] = (BufferedImage) co;
							break;
						} else {
							synchronized (imageObject) {
								try {
									imageObject.wait(100);
								} catch (InterruptedException e) {
									break;
								}
							}
						}
					}
				} else {
					// Locked because load and the getters that follow use the resource's shared
					// state; the path is URL-decoded as UTF-8 before loading.
					synchronized (urlResource) {
						urlResource.load(
								URLDecoder.decode(request.url.getPath(), "utf-8"));
						loader.images[index] = urlResource.getImage();
						loader.contentLengths[index] = urlResource.getContentLength();
					}
				}
				// When only one of width and height is positive, the other takes the image's
				// natural size, so a 100 by 0 request on a 400 by 300 image scales to 100 by 300.
				int w = request.width;
				int h = request.height;
				if ((w > 0 || h > 0) && loader.images[index] != null) {
					if (w <= 0) {
						w = loader.images[index].getWidth(null);
					} else if (h <= 0) {
						h = loader.images[index].getHeight(null);
					}
					synchronized (loader.images[index]) {
						loader.scaledImages[index] = loader.images[index]
								.getScaledInstance(w, h,
										Image.SCALE_DEFAULT);
						// Only resource-loaded images are tracked, using the request index as the
						// tracker ID.
						if (urlResource != null)
							loader.tracker.addImage(loader.scaledImages[index],
									index);
					}
				} else if (loader.images[index] != null) {
					// With no requested size, passing -1 for both dimensions makes
					// getScaledInstance keep the original size.
					synchronized (loader.images[index]) {
						loader.scaledImages[index] = loader.images[index]
								.getScaledInstance(-1, -1,
										Image.SCALE_DEFAULT);
						if (urlResource != null)
							loader.tracker.addImage(loader.scaledImages[index],
									index);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The finally block runs on any exception, so the count in loadAll still drops;
				// notifyAll wakes it to recheck.
				synchronized (loader.lock) {
					--loader.pendingLoads;
					synchronized (loader) {
						loader.loadingIndexes.remove(new Integer(index));
					}
					loader.lock.notifyAll();
				}
			}
		}
	}

}
