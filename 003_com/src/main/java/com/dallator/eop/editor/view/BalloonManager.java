/*
 * Keeps one margin balloon per change item, sorted by document position, and paints each with a
 * pointer and connector line back to its anchor. add records the item under its group, builds a
 * Balloon whose HTML is measured once through the renderer, inserts it in position order and
 * queues it in pending. flushPending then places each queued balloon, centred on its anchor but
 * pushed below the balloon before it, and relayout shifts later balloons so they don't overlap.
 * The dirty flag and the two origin fields tell needsRepaint whether paint is due, and paint
 * resets them.
 */
package com.dallator.eop.editor.view;

import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.text.View;

// Lays out and paints the change balloons in the margin beside the document
public class BalloonManager {

	/**
	 * Gap between a balloon's border and its HTML on every side; it is added twice to each
	 * measured dimension.
	 */
	final int PADDING = 5;
	final int RADIUS = 5;
	JLabel					label = new JLabel ();
	HtmlMessageRenderer		renderer = null;
	DocumentContext			document;
	/**
	 * Total margin width; the text gets width - MARGIN - 2*PADDING, so 150 - 20 - 10 = 120 pixels.
	 * The renderer receives this value only in the constructor.
	 */
	int 					width = 150;
	/**
	 * Horizontal gap between originX and a balloon's left edge; the connector line runs across it.
	 */
	static final public int MARGIN = 20;

	/**
	 * Left edge of the balloon column, -1 until setOriginX is called; previousOriginX holds the
	 * value seen at the last paint or before the last change.
	 */
	int						originX = -1;
	int 					previousOriginX = -1;
	DashedLinePainter		layout = new DashedLinePainter ();

	boolean dirty = false;

	/**
	 * Identity map from group object to its items, whereas balloonByItem is keyed by equals;
	 * balloons is kept sorted by position and pending holds balloons not yet given a location.
	 */
	Map groups   		= new IdentityHashMap();
	Map balloonByItem  	= new HashMap();
	List balloons 		= new ArrayList();
	List pending 		= new ArrayList();

	static final boolean enabled = true;
	/**
	 * Refreshed from the editor's current change on each paint and compared with equals in
	 * Balloon.paint.
	 */
	Object selectedItem;

	public BalloonManager (DocumentContext document) {
		this.document = document;
		renderer = new HtmlMessageRenderer (width - MARGIN - PADDING * 2);
	}

	/**
	 * Returns false when the item already has a balloon. The group is both the grouping key and
	 * the balloon's anchor, and anchorY becomes the balloon's pointer x coordinate.
	 */
	public boolean add (Object item, Object group, int anchorY) {
		if (balloonByItem.containsKey(item)) return false;
		List list = (List)groups.get(group);
		if (list == null) {
			list = new ArrayList (5);
			list.add(item);
			groups.put(group, list);
		}
		else {
			if (! list.contains(item))
				list.add(item);
		}
		insert (item, group, anchorY);
		return true;
	}

	/**
	 * The position is read before the balloon leaves the list, so relayout can move the balloons
	 * after it back toward their anchors.
	 */
	public void remove (Object item, Object group) {
		if (! balloonByItem.containsKey(item)) return;
		List list = (List)groups.get(group);
		if (list != null && list.contains(item)) {
			list.remove(item);
			if (list.size() == 0)
				groups.remove(group);
		}
		Balloon balloon = (Balloon)balloonByItem.get(item);
		if (balloon != null) {
			int position = balloon.getPosition();
			balloons.remove(balloon);
			pending.remove(balloon);
			relayout (position, 0);
			dirty = true;
		}
		balloonByItem.remove(item);
	}

	/**
	 * Removes every item of the group through removeBalloon, after the group itself is dropped.
	 */
	public void removeGroup (Object group) {
		if (groups.containsKey(group)) {
			List list = (List)groups.remove(group);
			for (Iterator it = list.iterator(); it.hasNext();) {
				Object polygon = it.next();
				removeBalloon(polygon);
			}
		}
	}

	/**
	 * The scan skips balloons whose position is -1 and stops at the first greater position, so
	 * equal positions keep insertion order. With positions [3, -1, 8], a new position 5 stops at
	 * index 2, landing between -1 and 8.
	 */
	private void insert (Object item, Object group, int anchorY) {
		Balloon balloon = new Balloon (item, group, anchorY);
		int position = balloon.getPosition();
		int index;
		for (index = 0; index < balloons.size(); index++) {
			Balloon b = (Balloon)balloons.get(index);
			int p = b.getPosition();
			if (p != -1 && p > position) {
				break;
			}
		}
		balloons.add(index, balloon);
		balloonByItem.put(item, balloon);
		// The balloon keeps bounds at (-1, -1) until flushPending places it.
		pending.add(balloon);
		dirty = true;
	}

	/**
	 * The later balloons are relaid out once the balloon has left the list.
	 */
	private void removeBalloon (Object polygon) {
		// Returns silently when the item has no balloon.
		Balloon balloon = (Balloon)balloonByItem.remove(polygon);
		if (balloon == null) return;
		int position = balloon.getPosition();
		balloons.remove(balloon);
		relayout (position, 0);
		dirty = true;
	}

	public int getAvailableWidth () {
		return width - MARGIN - PADDING * 2;
	}

	public void setWidth (int width) {
		this.width = width;
	}

	/**
	 * Returns true if balloons were positioned
	 */
	public boolean flushPending () {
		boolean result = false;
		for (Iterator it = pending.iterator(); it.hasNext();) {
			Balloon balloon = (Balloon)it.next();
			positionBalloon (balloon, true);
			result = true;
		}
		pending.clear();
		return result;
	}

	/**
	 * An initial placement centres on the anchor, clamped to 0 and to the previous balloon's
	 * bottom edge: anchor 100 and height 40 give top 80, and a previous bottom of 90 raises it to
	 * 90. Otherwise the current top is kept; if reading it throws, the trace is printed and top
	 * stays 0.
	 */
	protected void positionBalloon (Balloon balloon, boolean initial) {
		int index = balloons.indexOf(balloon);
		int top = 0;

		if (initial) {
			// centre on the anchor, but not above the page
			top = balloon.getAnchorY() - balloon.bounds.height/2;
			if (top < 0) top = 0;

			// and not above the bottom of the previous balloon
			if (index > 0) {
				Balloon before = (Balloon)balloons.get(index - 1);
				int bottom = before.getBottomEdge();
				if (top < bottom) {
					top = bottom;
				}
			}
			// now set
			balloon.setLocation(originX + MARGIN, top);
		}
		else {
			try {
				top = balloon.getTopEdge();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		//move all balloons after if necessary (may already be moved)
		if (index + 1 < balloons.size()) {
			Balloon nextBalloon = (Balloon)balloons.get(index + 1);
			if (nextBalloon.getTopEdge() != -1) {
				relayout (balloon.getPosition(), 0);
			}
		}
	}

	/**
	 * Moves every balloon to the new column; keeping the old origin lets needsRepaint report the
	 * shift.
	 */
	public void setOriginX (int x) {
		if (x != originX) {
			for (Iterator it = balloons.iterator(); it.hasNext();) {
				Balloon balloon = (Balloon)it.next();
				balloon.bounds.x = x + MARGIN;	//original offset
			}
			previousOriginX = originX;
			originX = x;
		}
	}

 	public void invalidate () {
 		dirty = true;
 	}

	/**
	 * Also true when the origin moved since the last paint, but false before any origin change has
	 * been recorded.
	 */
	public boolean needsRepaint () {
		if (! dirty) {
			if (previousOriginX == -1) return false;
			return originX != previousOriginX;
		}
		return true;
	}

	/**
	 * The list is sorted, so balloons inside the clip are contiguous; the loop stops at the first
	 * miss after a hit.
	 */
	public void paint (Graphics g) {
		Rectangle clip = g.getClipBounds();

		boolean started = false;
		selectedItem = document.getSettings().getEditor().getCurrentChange();
		for (Iterator it = balloons.iterator(); it.hasNext();) {
			Balloon balloon = (Balloon)it.next();
			if (balloon.overlaps(clip)) {
				balloon.paint (g);
				started = true;
			}
			else if (started) {
				break;	//if above started and now not, then done already
			}			//because already sorted
		}
		previousOriginX = originX;
		dirty = false;
	}

	/**
	 * Fills from originX to the clip's right edge, and only when the clip reaches the column. With
	 * clip x 0, width 500 and originX 400, it fills 100 pixels.
	 */
	public void paintBackground (Graphics g, Rectangle clip) {
		if (clip.x + clip.width >= originX) {
			g.setColor(document.getBackground());
			g.fillRect(originX, clip.y, clip.x + clip.width - originX, clip.height);
		}
	}

	/**
	 * Bottom edge, 3-pixel gap included, of the last balloon in list order; 0 when there are none.
	 */
	public int getBottom () {
		if (balloons.size() == 0) return 0;
		Balloon balloon = (Balloon)balloons.get(balloons.size() - 1);
		return balloon.getBottomEdge();
	}

	/**
	 * Returns the document position of the first balloon whose box contains p, or -1 when none
	 * does.
	 */
	public int balloonAt (Point p) {
		for (Iterator it = balloons.iterator(); it.hasNext();) {
			Balloon balloon = (Balloon)it.next();
			if (balloon.bounds.contains(p))
				return balloon.getPosition();
		}
		return -1;
	}

	/**
	 * Each balloon after pos moves to the larger of its centred top and the previous list entry's
	 * bottom edge. Previous bottom 120, anchor 110 and height 30 give top 95, which becomes 120.
	 * With no predecessor it moves to its centred top, which is not clamped at 0 here.
	 */
	public void relayout (int pos, int delta) {
		Balloon before = null;
		for (Iterator it = balloons.iterator(); it.hasNext();) {
			Balloon balloon = (Balloon)it.next();
			if (balloon.getPosition() > pos) {
				int ty = balloon.getTopEdge();
				int top = balloon.getAnchorY() - balloon.bounds.height/2;
				int bend = before != null ? before.getBottomEdge(): -1;
				if (top != ty || bend > top) {
					if (before == null) {
						balloon.translate (0, top - ty);
					}
					else {
						int bottom = before.getBottomEdge();
						if (top < bottom)
							balloon.translate(0, bottom - ty);
						else
							balloon.translate (0, top - ty);
					}
				}
			}
			before = balloon;
		}
	}

	/**
	 * Drops all balloons and groups; the dirty flag is left as it is.
	 */
	public void clear () {
		balloons.clear();
		pending.clear();
		balloonByItem.clear();
		groups.clear();
	}

	/**
	 * One balloon per item. Its size is fixed at construction from the measured HTML plus padding,
	 * and its location is set later by the manager.
	 */
	class Balloon {
		String				html;
		Rectangle 			bounds;		//one rectangle
		Dimension 			size;
		Object    			item;		//one item and anchor
		Object				anchor;		//either LineSpan or Rectangle
		int					x;			//pointer

		/**
		 * Selects the fallback colour in getColor and is independent of whether the balloon is
		 * selected.
		 */
		final int NORMAL 	 = 0;
		final int HIGHLIGHTED = 1;
		final int WARNING	 = 2;
		int kind;

		/**
		 * A TrackedChange gets its bold label and serialized diff, and kinds outside 0 to 2 leave
		 * kind at NORMAL. Any other item is cast to ElementNode, where change kinds 0 and 1 both
		 * give NORMAL, 2 gives HIGHLIGHTED and the rest WARNING. getBounds runs here, so bounds is
		 * set from then on.
		 */
		Balloon (Object item, Object anchor, int x) {
			if (item instanceof TrackedChange) {
				String label = ((TrackedChange)item).getLabel();
				String message = document.getDiffTracker().serializeDiff ((TrackedChange)item);
				this.html = "<html><body><b>" + label + "</b>" + ": " + message + "</body></html>";
				switch (((TrackedChange)item).getKind()) {
				case 0:
					kind = NORMAL;
					break;
				case 1:
					kind = HIGHLIGHTED;
					break;
				case 2:
					kind = WARNING;
					break;
				}
			}
			else {
				ElementNode node = (ElementNode)item;
				this.html = "<html><strong>" + node.getChangeLabel() + ":</strong> " + node.getChangeBody() + "</html>";
				switch (node.getChangeKind()) {
				case 0:
					break;
				case 1:
					kind = NORMAL;
					break;
				case 2:
					kind = HIGHLIGHTED;
					break;
				default:
					kind = WARNING;
					break;
				}
			}
			this.item = item;
			this.anchor = anchor;
			this.x = x;
			getBounds();
		}

		/**
		 * A TrackedChange reports -1 when detachFrom returns true, otherwise its computed index;
		 * other items use the document index of the node.
		 */
		public int getPosition () {
			if (this.item instanceof TrackedChange) {
				//make sure there is a cursor, ie it is attached
				TrackedChange change = (TrackedChange)item;
				if (change.detachFrom(document.getDiffTracker()))
					return -1;
				return change.computeIndex(document);
			}
			return document.indexOf((CharacterNode)item);
		}

		/**
		 * Measured once; the x and y of -1 mark a balloon that has not been placed.
		 */
		public Rectangle getBounds () {
			if (bounds == null) {
				this.size = measure (html);
				bounds = new Rectangle (-1, -1, size.width + PADDING*2, size.height + PADDING*2);
			}
			return bounds;
		}

		/**
		 * Includes a 3-pixel gap, so a balloon placed at this value starts 3 pixels below this
		 * one.
		 */
		public int getBottomEdge () {
			if (bounds == null) return -1;
			return bounds.y + bounds.height + 3;
		}

		public int getTopEdge () {
			if (bounds == null) return -1;
			return bounds.y;
		}

		public void setLocation (int x, int y) {
			if (bounds == null) return;
			bounds.setLocation (x, y);
		}

		public void translate (int x, int y) {
			bounds.translate (x, y);
		}

		/**
		 * Laid out at the available width with a nominal height of 10, so the preferred spans give
		 * the wrapped width and the full height. Returns null when the renderer gives no view.
		 */
		private Dimension measure (String html) {
			Dimension dim = null;
			//do not measure the label, go direct
			View v = renderer.render (html);
			if (v != null) {
				v.setSize(getAvailableWidth(), 10);
				int w = (int)v.getPreferredSpan (View.X_AXIS);
				int h = (int)v.getPreferredSpan (View.Y_AXIS);
				dim = new Dimension (w ,h);
			}
			return dim;
		}

		/**
		 * A fresh view is rendered for each paint and sized to the bounds.
		 */
		private View createView () {
			//do not create the text view, go direct
			//otherwise risk having units and alignment etc messed
			View v = renderer.render (html);
			if (v != null) {
				v.setSize(bounds.width, bounds.height);
			}
			return v;
		}

		/**
		 * A LineSpan anchor gives its bottom; any other anchor is treated as a Rectangle and gives
		 * its bottom edge.
		 */
		int getAnchorY () {
			if (anchor instanceof LineSpan) {
				return ((LineSpan)anchor).getBottom();
			}
			Rectangle bounds = (Rectangle)anchor;
			return bounds.y + bounds.height;
		}

        /**
         * A style property on the change's cursor overrides the colour when it parses. Otherwise
         * NORMAL uses the insertion colour, HIGHLIGHTED the deletion colour and WARNING the format
         * colour.
         */
        Color getColor (boolean highlighted) {
        	Color color = null;
            if ((item instanceof TrackedChange)) {
                HtmlElement cursor = ((TrackedChange)item).getCursor();
                String colorFormat = null;
                if (highlighted) {
                	colorFormat = cursor.getStyleProperty("ro-balloonselected-color");
                }
                else {
                    colorFormat = cursor.getStyleProperty("ro-balloon-color");
                }
                if (colorFormat != null) {
                    color = ColorParser.parseColor(colorFormat);
                    if (color != null) {
                    	return color;
                    }
                }
            }
            switch (kind) {
            case NORMAL:
            	color = TrackedChange.COLOR_INSERTION;
            	break;
            case HIGHLIGHTED:
            	color = TrackedChange.COLOR_DELETION;
            	break;
            case WARNING:
            	color = TrackedChange.COLOR_FORMAT;
            	break;
            }
            return color;
        }

        /**
         * The width comes from the cursor's style and is truncated to an int. Parse failures are
         * printed, and any width not above 0 falls back to 2 when selected and 1 otherwise.
         */
        Stroke getStroke2 (boolean highlighted) {
        	float width = -1;
            if ((item instanceof TrackedChange)) {
                HtmlElement cursor = ((TrackedChange)item).getCursor();
                String format = null;
                if (highlighted) {
                	format = cursor.getStyleProperty("ro-balloonselected-width");
                }
                else {
                    format = cursor.getStyleProperty("ro-balloon-width");
                }
                if (format != null) {
                    try {
						width = StyleImageUtil.parseBorderWidth(format).intValue();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
                }
            }
            if (width <= 0) {
            	width = highlighted ? 2 : 1;
            }
            return new BasicStroke(width);
        }

        /**
         * Uses the same width rule; unselected borders are dashed with dashes and gaps of 4*width,
         * so 4 pixels at width 1.
         */
        Stroke getBorderStroke (boolean highlighted) {
        	float width = -1;
            if ((item instanceof TrackedChange)) {
                HtmlElement cursor = ((TrackedChange)item).getCursor();
                String format = null;
                if (highlighted) {
                	format = cursor.getStyleProperty("ro-balloonselected-width");
                }
                else {
                    format = cursor.getStyleProperty("ro-balloon-width");
                }
                if (format != null) {
                    try {
						width = StyleImageUtil.parseBorderWidth(format).intValue();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
                }
            }
            if (width <= 0) {
            	width = highlighted ? 2 : 1;
            }
            Stroke stroke = null;
            if (highlighted)
            	stroke = new BasicStroke(width);
            else
            	stroke = new BasicStroke (width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 4 * width}, 1);
            return stroke;
        }

		/**
		 * Draws the rounded outline 1 pixel inside the bounds, a pointer triangle whose tip is 4
		 * pixels above the anchor line at x, and a connector. The connector runs along the anchor
		 * line to the column gap, then to the balloon's vertical middle. The HTML then paints in a
		 * child graphics clipped to the text area; if that throws, the area is cleared and the
		 * shared label paints the HTML instead.
		 */
		public void paint (Graphics g) {
			//draw balloon
			boolean selected = false;
			if (selectedItem != null) {
				selected = item.equals(selectedItem);
			}
			g.setColor(getColor(selected));	//kind
			Stroke oldStroke = ((Graphics2D)g).getStroke();
			((Graphics2D)g).setStroke(getStroke2(selected));
			g.drawRoundRect (bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 10, 10);
			((Graphics2D)g).setStroke(getBorderStroke(selected));
			//draw full line to point
			int top = getAnchorY();
			//and a small pointer tip at the anchor
			Polygon polygon = new Polygon();
			polygon.addPoint (this.x - 3, top + 1);
			polygon.addPoint (this.x, top - 4);
			polygon.addPoint (this.x + 4, top + 1);
			g.fillPolygon(polygon);

			int y = bounds.y + bounds.height/2;
			// When the anchor is level with the balloon's middle, the connector is one straight
			// horizontal line.
			if (top == y) {
				g.drawLine (bounds.x - MARGIN, top, bounds.x, top);
				g.drawLine (bounds.x - MARGIN, top, x, top);
			}
			else {
				g.drawLine (bounds.x - MARGIN, top, x, top);
				g.drawLine (bounds.x - MARGIN, top, bounds.x, y);
			}
			((Graphics2D)g).setStroke(oldStroke);
			//and setup a clipped graphics
			Graphics g2 = g.create (bounds.x + PADDING, bounds.y + PADDING, size.width, size.height);
			g2.setColor(document.getBackground());
			g2.fillRect(0, 0, size.width, size.height);
			// paint html in rectangle
			g2.setColor(Color.BLACK);
			document.getSettings().getEditor().applyAntialiasing((Graphics2D)g2);
			document.getSettings().getEditor().applyTextAntialiasing((Graphics2D)g2);
			View v = createView ();
			try {
				v.paint(g2, new Rectangle (0, 0, size.width, size.height));
			}catch (Exception ex) {
				Rectangle clip = g2.getClipBounds();	//clear first
				g2.clearRect(clip.x, clip.y, clip.width, clip.height);
				ex.printStackTrace();
				v = prepareView();
				BalloonManager.this.label.paint(g2);
			}
			g2.dispose();
		}

		/**
		 * Loads the HTML into the shared label and reads the View that Swing stores under the
		 * "html" client property, sizing it to the bounds.
		 */
		View prepareView () {
			BalloonManager.this.label.setText(html);
			BalloonManager.this.label.setBounds(0, 0, size.width, size.height);
			View v = (View)BalloonManager.this.label.getClientProperty("html");
			if (v != null) {
				v.setSize(bounds.width, bounds.height);
			}
			return v;
		}

		/**
		 * The tested box runs from the pointer x to the balloon's right edge. Vertically it covers
		 * the balloon and, when the anchor lies above, extends up to it. With box 50..400 by
		 * 100..140 and clip 0..500 by 130..200, all four comparisons hold, giving true.
		 */
		public boolean overlaps (Rectangle rect) {
			int w1 = bounds.width;
			int h1 = bounds.height;
			int w2 = rect.width;
			int h2 = rect.height;
        	if (w2 <= 0 || h2 <= 0 || w1 <= 0 || h1 <= 0) {
        		return false;
        	}
        	// means +ve width and height
        	//0=left, 1=right, 2=top, 3=bottom respective sides
        	int[] edges = new int[4];
        	edges[0] = x;
        	edges[1] = bounds.x + w1;
        	edges[2] = getAnchorY();
			if (bounds.y > edges[2]) {
				edges[3] = bounds.y + bounds.height;
			}
			else {
				edges[2] = bounds.y;
				edges[3] = h1 + edges[2];
			}

        	int x1 = rect.x;
        	int y1 = rect.y;
        	int x2 = w2 + x1;
        	int y2 = h2 + y1;
        	return (x2 < x1 || x2 > edges[0]) && (y2 < y1 || y2 > edges[2]) &&
         			 (edges[1] < edges[0] || edges[1] > x1) && (edges[3] < edges[2] || edges[3] > y1);
		}

		@Override
		public String toString () {
			return "Balloon-" + item + "-" + getPosition() + ": " + bounds + "\n" + html;
		}
	}

	/**
	 * Lists the balloons one per line in sorted order.
	 */
	@Override
	public String toString () {
		StringBuffer buffer = new StringBuffer();
		for (Iterator it = balloons.iterator(); it.hasNext();) {
			Balloon balloon = (Balloon)it.next();
			buffer.append(balloon);
			buffer.append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Releases the renderer and nulls the collections, so it must be the last call on this
	 * manager.
	 */
	public void dispose () {
		renderer.dispose();
		renderer = null;
		document = null;
		label = null;
		groups.clear();
		groups = null;
		balloons.clear();
		balloons = null;
		balloonByItem.clear();
		balloonByItem = null;
		pending.clear();
		pending = null;
	}
}
