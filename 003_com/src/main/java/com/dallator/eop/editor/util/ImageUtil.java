/*
 * Draws small placeholder images with AWT and opens URL resources as streams. The image helpers
 * draw a blank framed image, a button-like image with a red cross icon and an optional
 * word-wrapped label, or a black frame around an existing image. openStream reads jar: URLs once
 * into a byte array held in a static table shared by all threads, and gives later callers a fresh
 * stream over those bytes. While one thread loads a key, the table holds a lock object for it, and
 * other threads wait on that object until the bytes replace it.
 */
package com.dallator.eop.editor.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class ImageUtil {
   private static int               defaultWidth = 16;
   private static int               defaultHeight = 16;

   /**
    * Maps a URL string to a plain Object while one thread is loading it, then to the loaded
    * byte[]; the map is shared by every caller and thread.
    */
   private static final Map          cache = new Hashtable();

   public static Image createBlankImage(java.awt.Component component, int width, int height) {
      Color backgroundColor = Color.white;
      // A width or height of zero or less falls back to 16.
      width = width > 0 ? width : 16;
      height = height > 0 ? height : 16;
      Dimension size = new Dimension(width, height);

      Image image = component.createImage(size.width, size.height);
      // createImage returns null when the component is not displayable, so the caller gets null as
      // well.
      if (image == null) {
         return null;
      }
      Graphics g = image.getGraphics();
      try {
         g.setColor(backgroundColor);
         g.fillRect(0, 0, size.width, size.height);
         g.setColor(Color.black);
         // The outline uses width-1 and height-1 so it stays inside the image: for 16x16 it runs
         // from 0 to 15.
         g.drawRect(0, 0, size.width - 1, size.height - 1);
         return image;
      }
      catch (Exception x) {
         return image;
      }
      finally {
         // Disposes the graphics on every path, including the returns inside try; the image itself
         // stays usable.
         g.dispose();
      }
   }

   public static Image createButtonImage(java.awt.Component component, int width, int height, String text) {
      width = width > 0 ? width : defaultWidth;
      height = height > 0 ? height : defaultHeight;

      Image image = component.createImage(width, height);
      if (image == null) {
         return null;
      }
      Graphics g=image.getGraphics();
      try {
         g.setColor(Color.white);
         g.fillRect(0, 0, width, height);

         // Special way, if image is 16x16 or smaller than 16x16
         if (((width < (defaultWidth+1)) && (height < (defaultHeight+1))) || ((width == 16) && (height == 16))) {
            // When both sides are no larger than the 16x16 defaults, the small frame fills the
            // image from the origin and no outer bevel or label is drawn.
            drawButtonFrame(g, 0, 0, width, height);
         }
         else {
            // Render a button:

            // Outer frame:
            g.setColor(Color.darkGray);
            // Top:
            g.drawLine(0, 0, width-1, 0);
            // Left
            g.drawLine(0, 0, 0, height-1);
            // Dark top and left edges with light bottom and right edges give the outer border its
            // bevelled look.
            g.setColor(Color.lightGray);
            // Bottom:
            g.drawLine(0, height-1, width-1, height-1);
            // Right:
            g.drawLine(width-1, 0, width-1, height-1);

            // Calculate button small image position:
            int buttonX=(width-defaultWidth)/2;
            // The margin is always 2 or 3: for width 40, (40-16)/2 = 12 > 2 gives 3; for width 20,
            // (20-16)/2 = 2 gives 2.
            if (buttonX>2) {
               buttonX=3;
            }
            else {
               buttonX=2;
            }
            int buttonY=(height-defaultHeight)/2;
            if (buttonY>2) {
               buttonY=3;
            }
            else {
               buttonY=2;
            }

            // Button frame:
            drawButtonFrame(g, buttonX, buttonY, width, height);

            // Text is drawn only when there is room to the right of the 16-pixel icon plus a
            // 5-pixel gap: with buttonX 3 the label starts at x 24, so width must exceed 26.
            if ((null!=text)&&(text.length()>0)&&(buttonX+defaultWidth+5)<width-2) {
               // Try to draw text to label.
               g.setColor(Color.black);
               Font f=new Font("Arial", Font.PLAIN, 11);
               FontMetrics fm=Toolkit.getDefaultToolkit().getFontMetrics(f);
               g.setFont(f);
               // Adds 3 pixels of spacing between wrapped lines.
               int lineHeight=3+fm.getHeight();
               int printX=buttonX+defaultWidth+5;
               // The first baseline sits one ascent below buttonY, so the top of the text lines up
               // with the icon.
               int printY=fm.getAscent()+buttonY;
               StringTokenizer st=new StringTokenizer(text);

               while ((st.hasMoreTokens())) {
                  String wordPart=st.nextToken();
                  // The measured width includes a trailing space, so advancing by it leaves a gap
                  // between words.
                  int wordWidth=fm.stringWidth(wordPart+" ");
                  // Draw word:
                  g.drawString(wordPart, printX, printY);
                  // Advance cursor:
                  printX+=wordWidth;
                  // The check runs after a word is drawn, so a word that crosses width-2 stays on
                  // its line and the next word starts a new one. Drawing stops once the next
                  // baseline would fall below height-2.
                  if (printX>(width-2)) {
                     printX=buttonX+defaultWidth+5;
                     printY+=lineHeight;
                     if (printY>(height-2)) {
                        break;
                     }
                  }
               }
            }
         }
      }
      catch (Exception x) {
      }
      finally {
         g.dispose();
      }
      return image;
   }

   private static void drawButtonFrame(Graphics g, int x, int y, int width, int height) {
      // The frame is clamped to 16x16, so on a larger image it covers only the icon area at x,y.
      width=(width>defaultWidth)?defaultWidth:width;
      height=(height>defaultHeight)?defaultHeight:height;
      // Fill with white:
      g.setColor(Color.white);
      g.fillRect(x, y, width, height);
      // Main frame:
      g.setColor(Color.black);
      g.drawRect(x, y, width-1, height-1);
      // Top:
      g.setColor(new Color(128, 128, 128));
      g.drawLine(x, y, x+width-1, y);
      // Left
      g.drawLine(x, y, x, y+height-1);
      g.setColor(Color.lightGray);
      // Right:
      g.drawLine(x+width-2, y+1, x+width-2, y+height-2);
      // Bottom:
      g.drawLine(x+1, y+height-2, x+width-2, y+height-2);

      // Render an 'X':
      // Calculate position of 'X' to hav it centered (it is 5x5):
      int sWidth=(width>5)?5:width;
      int sHeight=(height>5)?5:height;
      // Centres a cross of at most 5x5: in a 16-wide frame, xPad = x + (16-5)/2 = x + 5.
      int xPad=(width-sWidth)/2;
      xPad=x+xPad;
      int yPad=(height-sHeight)/2;
      yPad=y+yPad;
      // 'X':
      g.setColor(Color.red);
      // Two diagonals, each drawn twice one pixel apart horizontally, make a thicker red cross.
      g.drawLine(xPad, yPad, xPad+sWidth, yPad+sHeight);
      g.drawLine(xPad+1, yPad, xPad+sWidth+1, yPad+sHeight);
      g.drawLine(xPad, yPad+sHeight, xPad+sWidth, yPad);
      g.drawLine(xPad+1, yPad+sHeight, xPad+sWidth+1, yPad);
   }

   public static Image frameImage(java.awt.Component component, Image source, int minWidth, int minHeight) {
      // With a null observer the source must already be loaded; otherwise getWidth and getHeight
      // return -1.
      int width = source.getWidth(null);
      int height = source.getHeight(null);
      int inset = 2;
      int frameWidth = minWidth;
      // The frame is at least the source plus a 2-pixel inset on each side: a 20x10 source with a
      // 16x16 minimum gives 24x16.
      if (minWidth < (width + (2 * inset)))
         frameWidth = width + (2 * inset);
      int frameHeight = minHeight;
      if (minHeight < (height + (2 * inset)))
         frameHeight = height + (2 * inset);

      Image image = component.createImage(frameWidth, frameHeight);
      Graphics g = image.getGraphics();
      int minBorderSpace = 0;
      g.setColor(Color.BLACK);
      // Draws minBorderSpace+1 nested outlines; with 0 that is a single black rectangle.
      for (int t = 0; t < minBorderSpace + 1; t++) {
         g.drawRect(t, t, frameWidth - t - 1, frameHeight - t - 1);
      }
      // Centres the source inside the inset: a 20x10 source in 24x16 lands at x = 2 + (24-4-20)/2
      // = 2, y = 2 + (16-4-10)/2 = 3.
      g.drawImage(
            source,
            inset + (frameWidth - (2 * inset) - width) / 2,
            inset
                  + ((frameHeight - (2 * inset) - height) / 2),
            null);
      g.dispose();
      return image;
   }

   /**
    * Sends no cookies, swallows any exception and returns null in that case.
    */
   public static InputStream openStreamQuietly(URL resource, boolean cacheContents) {
      InputStream stream = null;
      try {
         stream = openStream(resource, cacheContents, null);
      }
      catch (Exception x) {
      }
      return stream;
   }

   public static InputStream openStream(URL resource, boolean cacheContents, String cookies) 
                  throws IOException {
      if (resource != null) {
         InputStream argus = null;
         try {
         	URLConnection urlConnection = UrlResolver.asUrl(resource).openConnection();
         	urlConnection.setDefaultUseCaches(true);
         	urlConnection.setUseCaches(true);
         	// The Cookie header is set only when cookies are given.
         	if (null!=cookies) urlConnection.setRequestProperty("Cookie", cookies);
         
         	if (!cacheContents) {
         		return null;
         	}
         	String key=resource.toString();
         	// Only jar: URLs go through the cache; any other URL returns the connection's own
         	// stream.
         	if ((key.startsWith("jar:"))) {
         		byte[] data=null;
         		// Repeats until data is set, either from cached bytes, by loading them in this
         		// thread, or by waiting on another thread's lock object.
         		do {
         			Object good=cache.get(key);
         			
         			if (null==good) {
         				Object lockObject=null;
         				boolean loader=false;
         				// The check and put happen under the table's monitor, so for each key only
         				// one thread installs a lock object and becomes the loader.
         				synchronized (cache) {
         					// Touch table em exclusivo mode:
         					if (null==(lockObject=cache.get(key))) {
         						cache.put(key, lockObject=new Object());
         						loader=true;
         					}
         				}
         				// If another thread installed its lock first, loader stays false and the
         				// loop runs again, this time finding that lock object and waiting on it.
         				if (loader) {
         					synchronized(lockObject) {
         						try {
         							// The loader holds the lock object's monitor while reading,
         							// then replaces the lock with the bytes. On failure it removes
         							// the key so later calls can retry, and notifyAll wakes any
         							// waiters either way.
         							cache.put(key, data=FullyBufferedStream.readAll(urlConnection.getInputStream()));
         						} catch (IOException x) {
         							cache.remove(key);
         							throw x;
         						} finally {
         							lockObject.notifyAll();
         						}
         					}
         				}
         			}
         			else if (good instanceof byte[]) {
         				data=(byte[])good;
         			}
         			else {
         				// Another thread is loading; wait for it:
         				Object waitObject=good;
         				synchronized(waitObject) {
         					// Re-reads the entry inside the monitor; if the loader has already
         					// replaced the lock, it skips waiting. The 99 ms wait makes the loop
         					// check again even without a notify, and an interrupt is ignored.
         					good=cache.get(key);
         					if (good==waitObject) {
         						try {
         							waitObject.wait(99);
         						} catch (InterruptedException e) {}
         					}
         				}
         			}
         		} while (null==data); 
         		// Each caller gets its own ByteArrayInputStream over the shared cached array.
         		argus=new ByteArrayInputStream(data);
         	}
         	else 
         		return urlConnection.getInputStream();
         
         	return argus;
         } catch (Throwable t) {
            // Any failure prints a message to standard output; an IOException is rethrown and
            // anything else yields null.
            String message="Could not load \""+resource+"\""+(null==cookies?"":" (with cookie)")+" because the file can not be found.";
			System.out.println(message);
            
            if (t instanceof IOException) throw (IOException)t;
            else return null;
         }
      }
      // A null resource yields null.
      return null;
   }

   /**
    * Fully buffers a stream.
    * 
    * Own class to access the protected buffer and "count".
    */
   static class FullyBufferedStream extends BufferedInputStream {
      static byte[] readAll(InputStream in) throws IOException {
         FullyBufferedStream wrapper=new FullyBufferedStream(in);
         // Marking with the largest limit makes BufferedInputStream keep every byte that skip
         // reads in buf, growing it as needed. Skipping repeats until it returns 0 at end of
         // stream.
         wrapper.mark(Integer.MAX_VALUE);
         long totalSkipped;
         while (0<(totalSkipped=wrapper.skip(Integer.MAX_VALUE)));
         // Copies exactly count bytes, because buf can be larger than the data.
         byte[] result=new byte[wrapper.count];
         System.arraycopy(wrapper.buf, 0, result, 0, wrapper.count);
         wrapper.close();
         return result;
      }
      
      private FullyBufferedStream(InputStream in) {
         super(in);
      }
   }
}
