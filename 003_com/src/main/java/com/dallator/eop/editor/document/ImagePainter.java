/*
 * Paints an image element in the editor with margins, insets and a border whose four sides can
 * have their own colours, and lets the user resize it by dragging one of eight handles drawn
 * around it. paintRegion or setBounds supplies the bounds, and paintRegion also supplies the
 * viewport and horizontal offset; every paint, hit test and size calculation reads these.
 * setAlignment picks the active handle, paintAt and paintOverlay draw an XOR rubber band for the
 * drag, and computeSize and getDragSize turn the dragged point into a size. Handles 0 to 3 are N,
 * S, W and E, and 4 to 7 are NW, NE, SW and SE; indexAt, getOffset, clampPoint, constrainToAspect
 * and drawSelection all share this numbering. paintForeground clears the bounds and drag state, so
 * paintRegion or setBounds must run again before the next paint or hit test.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ElementPainter;
import com.dallator.eop.editor.view.DashedLinePainter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ImagePainter implements ElementPainter {
	/**
	 * Side length in pixels of the square resize handles; indexAt uses the same value for its hit
	 * zones, so a click lands on what was drawn.
	 */
	private static final int		HANDLE_SIZE = 5;
	
	/**
	 * Space in pixels between bounds and the border; the image is drawn at bounds.x + borderWidth
	 * + leftMargin + insetX, and the same way vertically.
	 */
	public int							topMargin, leftMargin, rightMargin, bottomMargin;
	/**
	 * insetX and insetY are added on each side, next to the margins; borderWidth is the number of
	 * nested one-pixel frames that drawBorder draws.
	 */
	public int							borderWidth, insetX, insetY;
	/**
	 * Cached when the painter is built and in setImage; drawBorder sizes its frames from these
	 * values, while computeSize reads the image size directly.
	 */
	public int							imageWidth, imageHeight;
	/**
	 * Element rectangle in document coordinates; it is null until paintRegion or setBounds runs,
	 * and paintForeground and release set it back to null.
	 */
	public Rectangle					bounds = null;
	/**
	 * Only its y is used: drawing is shifted by -viewport.y, and incoming view points are shifted
	 * by +viewport.y.
	 */
	public Rectangle					viewport = null;
	/**
	 * Rubber-band rectangle last written by drawSelection; paintOverlay redraws it, and
	 * getVisibleArea returns this same object rather than a copy.
	 */
	public Rectangle					selection = null;
	public DashedLinePainter				highlighter = null;
	/**
	 * Last clamped drag point in document coordinates, set by paintAt; while it is null no drag is
	 * in progress, and getDragSize then reports the current bounds.
	 */
	public Point						dragPoint = null;
	public Image							image = null;
	/**
	 * Horizontal shift taken from paintRegion's cursorOffset; it is added when drawing and
	 * subtracted from incoming points.
	 */
	public int							offsetX = 0;
	/**
	 * Handle being dragged, 0 to 7 as numbered by indexAt, or -1 for none; with -1 the
	 * switch-based methods match no case.
	 */
	public int							activeHandle = -1;
	
	public Color							leftColor, topColor, rightColor, bottomColor;
	public Color							backgroundColor, fillColor;
	
	/**
	 * Copies layout and colours from the page settings: the insets come from getFontSize and
	 * getFontWeight, and the border colours from the link, active, visited and background colours.
	 * Image.getWidth(null) returns -1 while the size is not yet known, and that value would then
	 * carry into the border geometry.
	 */
	public ImagePainter(PageSettings atts) {
		this.image = atts.getBuffer();
		// getRightMargin reads margin-top and getTopMargin margin-right (see ImageElement).
		topMargin = atts.getRightMargin();
		leftMargin = atts.getLeftMargin();
		rightMargin = atts.getTopMargin();
		bottomMargin = atts.getBottomMargin();
		borderWidth = atts.getBorder();
		insetX = atts.getFontSize();
		insetY = atts.getFontWeight();
		leftColor = atts.getLinkColor();
		topColor = atts.getActiveColor();
		rightColor = atts.getVisitedColor();
		bottomColor = atts.getBackgroundColor();

		imageWidth = image.getWidth(null);
		imageHeight = image.getHeight(null);
	}

	/**
	 * Sets every value directly and leaves both insets at 0; rightColor comes before topColor in
	 * the parameter list, and each is stored in the field of the same name.
	 */
	public ImagePainter(Image image, int leftMargin, int topMargin, int rightMargin, int bottomMargin,
			int borderWidth, Color leftColor, Color rightColor, Color topColor, Color bottomColor) {
		this.image = image;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.rightMargin = rightMargin;
		this.bottomMargin = bottomMargin;
		this.borderWidth = borderWidth;
		this.leftColor = leftColor;
		this.rightColor = rightColor;
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		imageWidth = image.getWidth(null);
		imageHeight = image.getHeight(null);
	}
	
	/**
	 * Replaces the image and refreshes the cached size that drawBorder uses; the margins and
	 * bounds stay as they are.
	 */
	public void setImage(Image image) {
		this.image = image;
		
		imageWidth = image.getWidth(null);
		imageHeight = image.getHeight(null);		
	}
	
	/**
	 * Prepares a paint of the item at index: its bounds come from the settings' view, both colours
	 * from the view component's background.
	 */
	public void paintRegion(int cursorOffset, int index, Rectangle cullRect, DashedLinePainter highlighter,
			EditorSettings settings) {
		Rectangle bounds = settings.getView().getBoundsAt(index);
		Color bgColor = settings.getComponent().getBackground();
		Color fillColor = bgColor;
		// Reuses the held rectangle when one exists, so the painter keeps its own copy of the
		// view's bounds and not the view's object.
		if (this.bounds == null)
			this.bounds = new Rectangle(bounds);
		else 
			this.bounds.setBounds(bounds);
		this.viewport = cullRect;
		this.highlighter = highlighter;
		// cursorOffset becomes the x shift for every later paint and hit test until the next call.
		this.offsetX = cursorOffset;
		backgroundColor = bgColor;
		this.fillColor = fillColor;
	}
	
	/**
	 * Draws borderWidth nested frames around the image area, with each side in its own colour. A
	 * null side colour is replaced in its field by the current background colour, so it stays at
	 * that colour even if the background changes later.
	 */
	private void drawBorder(Graphics g) {
		if (borderWidth > 0) {
			if (leftColor == null)
				leftColor = backgroundColor;
			if (rightColor == null)
				rightColor = backgroundColor;
			if (topColor == null)
				topColor = backgroundColor;
			if (bottomColor == null)
				bottomColor = backgroundColor;
			
			// Origin of the outermost frame, inside the margins and insets; the image starts
			// borderWidth pixels further in.
			int x = leftMargin + insetX + bounds.x;
			int y = topMargin + insetY + bounds.y;
			
			for (int i = 0; i < borderWidth; i++) {
				g.setColor(leftColor);
				// Each pass draws a frame one pixel further in. With borderWidth 2 and a
				// 10-pixel-wide image, pass 0 spans x..x+13 and pass 1 spans x+1..x+12, leaving
				// x+2..x+11 for the image.
				g.drawLine(x+i, y+i, x+i, y+imageHeight+2*borderWidth-i-1);
				g.setColor(bottomColor);
				g.drawLine(x+i, y+imageHeight+2*borderWidth-i-1, x+imageWidth+2*borderWidth-i-1, y+imageHeight+2*borderWidth-i-1);
				g.setColor(rightColor);
				g.drawLine(x+imageWidth+2*borderWidth-i-1, y+i, x+imageWidth+2*borderWidth-i-1, y+imageHeight+2*borderWidth-i-1);
				// The top line is drawn last, so it covers both top corner pixels; the bottom line
				// covers the lower-left corner and the right line the lower-right corner.
				g.setColor(topColor);
				g.drawLine(x+i, y+i, x+imageWidth+2*borderWidth-i-1, y+i);
			}
		}
	}
	
	@Override
	public void paintBackground(Graphics g) {
		// Moves the origin into document coordinates; the matching translate at the end undoes
		// this for the caller's Graphics.
		g.translate(offsetX, -viewport.y);
		g.setColor(fillColor);
		// Clears one pixel past bounds on the right and bottom before the image, border and
		// handles are drawn again.
		g.fillRect(bounds.x, bounds.y, bounds.width+1, bounds.height+1);

		// draw image
		g.drawImage(image, bounds.x + borderWidth + leftMargin + insetX, bounds.y + borderWidth + topMargin + insetY, null);
		
		drawBorder(g);
		
		// In XOR mode against white, black drawing inverts the pixels under it, so the handles and
		// outline stay visible over any content, and drawing them a second time in the same mode
		// would remove them.
		g.setXORMode(Color.white);
		g.setColor(Color.black);

		// draw resize handles
		// NW
		g.fillRect(bounds.x+1, bounds.y+1, HANDLE_SIZE-1, HANDLE_SIZE-1);
		// N
		g.fillRect(bounds.x+bounds.width/2-2, bounds.y+1, HANDLE_SIZE, HANDLE_SIZE-1);
		// NE
		g.fillRect(bounds.x+bounds.width-HANDLE_SIZE, bounds.y+1, HANDLE_SIZE-1, HANDLE_SIZE-1);
		// SW
		g.fillRect(bounds.x+1, bounds.y+bounds.height-HANDLE_SIZE, HANDLE_SIZE-1, HANDLE_SIZE-1);
		// S
		g.fillRect(bounds.x+bounds.width/2-2, bounds.y+bounds.height-HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE-1);
		// SE
		g.fillRect(bounds.x+bounds.width-HANDLE_SIZE, bounds.y+bounds.height-HANDLE_SIZE, HANDLE_SIZE-1, HANDLE_SIZE-1);
		// left edge
		g.fillRect(bounds.x+1, bounds.y+bounds.height/2-2, HANDLE_SIZE-1, HANDLE_SIZE);
		// right edge
		g.fillRect(bounds.x+bounds.width-HANDLE_SIZE, bounds.y+bounds.height/2-2, HANDLE_SIZE-1, HANDLE_SIZE);
		// outline
		g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);

		// Undoes both the translation and the XOR mode, so later drawing with the caller's
		// Graphics is normal.
		g.translate(-offsetX, viewport.y);
		g.setPaintMode();
	}
	
	/**
	 * Draws the plain element, meaning the fill, image and border, with no handles or outline.
	 */
	@Override
	public void paintForeground(Graphics g) {
		g.translate(offsetX, -viewport.y);
		g.setColor(fillColor);
		g.fillRect(bounds.x, bounds.y, bounds.width+1, bounds.height+1);
		g.drawImage(image, bounds.x + borderWidth + leftMargin + insetX, bounds.y + borderWidth + topMargin + insetY, null);
		drawBorder(g);
		
		// Dropping the bounds and drag state ends the resize session; viewport is kept, so the
		// closing translate still works.
		bounds = null;
		highlighter = null;
		dragPoint = null;
		activeHandle = -1;
		
		g.translate(-offsetX, viewport.y);
	}
	
	/**
	 * Moves a corner drag point in place so the dragged rectangle keeps the aspect ratio of
	 * bounds. The axis that grew by the larger factor wins, and the other axis is rescaled from
	 * it. Example for SE with bounds 100x50 at (0,0) and point (150,60): xrel is 1.5 and yrel is
	 * 1.2, so height becomes ceil(50*1.5)=75 and point.y becomes 75. Equal ratios, or a handle
	 * outside 4 to 7, leave the point unchanged.
	 */
	public void constrainToAspect(Point point) {
		int width = 0, height = 0;
		float xrel = 0, yrel = 0;
		switch (activeHandle) {
			// NW
			case 4:
				width = Math.abs(bounds.x + bounds.width - point.x);
				height = Math.abs(bounds.y + bounds.height - point.y);
				break;
			// NE
			case 5:
				width = Math.abs(point.x - bounds.x);
				height = Math.abs(bounds.y + bounds.height - point.y);
				break;
			// SW
			case 6:
				width = Math.abs(bounds.x + bounds.width - point.x);
				height = Math.abs(point.y - bounds.y);
				break;
			// SE
			case 7:
				width = Math.abs(point.x - bounds.x);
				height = Math.abs(point.y - bounds.y);
				break;
		}

		xrel = (float)width / (float)bounds.width;
		yrel = (float)height / (float)bounds.height;

		if (xrel > yrel) 
			height = (int)Math.ceil((float)bounds.height * xrel);
		else if (yrel > xrel)
			width = (int)Math.ceil((float)bounds.width * yrel);
		else
			return;
		
		// The new coordinate is placed on the same side of the fixed edge as the dragged point, so
		// a drag past the opposite edge mirrors the rectangle instead of snapping back.
		switch (activeHandle) {
			// NW
			case 4:
				if (xrel > yrel) {
					if (point.y < bounds.y + bounds.height) 
						point.y = bounds.y + bounds.height - height;
					else 
						point.y = bounds.y + bounds.height + height;
				}
				else if (xrel < yrel) {
					if (point.x < bounds.x + bounds.width) 
						point.x = bounds.x + bounds.width - width;
					else 
						point.x = bounds.x + bounds.width + width;
				}
				break;
			// NE
			case 5:
				if (xrel > yrel) {
					if (point.y < bounds.y + bounds.height) 
						point.y = bounds.y + bounds.height - height;
					else 
						point.y = bounds.y + bounds.height + height;
				}
				else if (xrel < yrel) {
					if (point.x < bounds.x) 
						point.x = bounds.x - width;
					else 
						point.x = bounds.x + width;
				}
				break;
			// SW
			case 6:
				if (xrel > yrel) {
					if (point.y < bounds.y) 
						point.y = bounds.y - height;
					else 
						point.y = bounds.y + height;
				}
				else if (xrel < yrel) {
					if (point.x < bounds.x + bounds.width) 
						point.x = bounds.x + bounds.width - width;
					else 
						point.x = bounds.x + bounds.width + width;
				}
				break;
			// SE
			case 7:
				if (xrel > yrel) {
					if (point.y < bounds.y) 
						point.y = bounds.y - height;
					else 
						point.y = bounds.y + height;
				}
				else if (xrel < yrel) {
					if (point.x < bounds.x) 
						point.x = bounds.x - width;
					else 
						point.x = bounds.x + width;
				}
				break;
		}
			
	}
	
	/**
	 * Writes the rubber band for the active handle into selection and strokes it with the
	 * highlighter; the edge opposite the handle stays on bounds and the dragged edge follows
	 * selectionDrag. Corner cases first pass the point through constrainToAspect, which changes
	 * the caller's point. Both selection and highlighter must be non-null.
	 */
	private void drawSelection(Graphics g, Point selectionDrag) {
		switch (activeHandle) {
			case 0:	// N
				selection.x = bounds.x;
				selection.y = selectionDrag.y;
				selection.width = bounds.width;
				selection.height = bounds.y + bounds.height - selectionDrag.y;
				highlighter.drawStrokedRect(g, bounds.x, selectionDrag.y, bounds.width, bounds.y + bounds.height - selectionDrag.y);
				break;
			case 1:	// S
				selection.x = bounds.x;
				selection.y = bounds.y;
				selection.width = bounds.width;
				selection.height = selectionDrag.y - bounds.y;
				highlighter.drawStrokedRect(g, bounds.x, bounds.y, bounds.width, selectionDrag.y - bounds.y);
				break;
			case 2:	// W
				selection.x = selectionDrag.x;
				selection.y = bounds.y;
				selection.width = bounds.x + bounds.width - selectionDrag.x;
				selection.height = bounds.height;
				highlighter.drawStrokedRect(g, selectionDrag.x, bounds.y, bounds.x + bounds.width - selectionDrag.x, bounds.height);
				break;
			case 3:	// E
				selection.x = bounds.x;
				selection.y = bounds.y;
				selection.width = selectionDrag.x - bounds.x;
				selection.height = bounds.height;
				highlighter.drawStrokedRect(g, bounds.x, bounds.y, selectionDrag.x - bounds.x, bounds.height);
				break;
			case 4:	// NW
				constrainToAspect(selectionDrag);
				selection.x = selectionDrag.x;
				selection.y = selectionDrag.y;
				selection.width = bounds.x + bounds.width - selectionDrag.x;
				selection.height = bounds.y + bounds.height - selectionDrag.y;
				highlighter.drawStrokedRect(g, selectionDrag.x, selectionDrag.y, bounds.x + bounds.width - selectionDrag.x, 
																bounds.y + bounds.height - selectionDrag.y);
				break;
			case 5:	// NE
				constrainToAspect(selectionDrag);
				selection.x = bounds.x;
				selection.y = selectionDrag.y;
				selection.width = selectionDrag.x - bounds.x;
				selection.height = bounds.y + bounds.height - selectionDrag.y;
				highlighter.drawStrokedRect(g, bounds.x, selectionDrag.y, selectionDrag.x - bounds.x, 
								bounds.y + bounds.height - selectionDrag.y);
				break;
			case 6:	// SW
				constrainToAspect(selectionDrag);
				selection.x = selectionDrag.x;
				selection.y = bounds.y;
				selection.width = bounds.x + bounds.width - selectionDrag.x;
				selection.height = selectionDrag.y - bounds.y;
				highlighter.drawStrokedRect(g, selectionDrag.x, bounds.y, bounds.x + bounds.width - selectionDrag.x, 
								selectionDrag.y - bounds.y);
				break;
			case 7:	// SE
				constrainToAspect(selectionDrag);
				selection.x = bounds.x;
				selection.y = bounds.y;
				selection.width = selectionDrag.x - bounds.x;
				selection.height = selectionDrag.y - bounds.y;
				highlighter.drawStrokedRect(g, bounds.x, bounds.y, selectionDrag.x - bounds.x, 
								selectionDrag.y - bounds.y);
				break;
		}
	}
	
	/**
	 * The new image size {width, height} for a drag of the active handle to p (a view point, moved
	 * here into document coordinates and clamped). Handles 0 to 3 resize one axis and keep the
	 * image's current size on the other; 4 to 7 resize both after the aspect constraint. The size is
	 * the distance to the fixed opposite edge less margins, insets and border.
	 */
	public int[] computeSize(Point p) {
		int h = 0, w = 0;
		// Changes the caller's point: it is moved into document coordinates, clamped and, for
		// corner handles, aspect-constrained.
		p.translate(-offsetX, viewport.y);
		clampPoint(p);
		// Total vertical space that is not image, made of both margins, both insets and both
		// border sides. Example: margins 5 and 5, insetY 2 and border 1 give 16, so dragging N to
		// 116 pixels above the bottom edge gives a height of 100.
		int vextent = topMargin + bottomMargin + 2 * insetY + 2 * borderWidth;
		int hextent = leftMargin + rightMargin + 2 * insetX + 2 * borderWidth;
		switch (activeHandle) {
			case 0:
				// For an edge handle the other axis keeps the image's own size, not the cached
				// imageWidth.
				w = image.getWidth(null);
				h = Math.abs(bounds.y + bounds.height - p.y) - vextent;
				break;
			case 1:
				w = image.getWidth(null);
				h = Math.abs(p.y - bounds.y) - vextent;
				break;
			case 2:
				h = image.getHeight(null);
				w = Math.abs(bounds.x + bounds.width - p.x) - hextent;
				break;
			case 3:
				h = image.getHeight(null);
				w = Math.abs(p.x - bounds.x) - hextent;
				break;
			case 4:
				constrainToAspect(p);
				w = Math.abs(bounds.x + bounds.width - p.x) - hextent;
				h = Math.abs(bounds.y + bounds.height - p.y) - vextent;
				break;
			case 5:
				constrainToAspect(p);
				w = Math.abs(p.x - bounds.x) - hextent;
				h = Math.abs(bounds.y + bounds.height - p.y) - vextent;
				break;
			case 6:
				constrainToAspect(p);
				w = Math.abs(bounds.x + bounds.width - p.x) - hextent;
				h = Math.abs(p.y - bounds.y) - vextent;
				break;
			case 7:
				constrainToAspect(p);
				w = Math.abs(p.x - bounds.x) - hextent;
				h = Math.abs(p.y - bounds.y) - vextent;
				break;
		}
		return new int[] {w, h};
	}

	// keeps the dragged edges far enough from the fixed ones to leave room for margins, border and insets
	public void clampPoint(Point p) {
		switch (activeHandle) {
			case 0:
			{
				// For the N handle, keeps the dragged top edge at least 10 pixels plus the
				// non-image extent above the bottom edge, so computeSize gives at least 10.
				// Example: bounds y 0 and height 200 with an extent of 16 cap p.y at 174, which
				// gives 200-174-16=10.
				int max = bounds.y + bounds.height - 10 - (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y > max) p.y = max;
			}
			break;
			case 1:
			{
				int min = bounds.y + 10 + (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y < min) p.y = min;
			}
			break;
			case 2:
			{
				int max = bounds.x + bounds.width - 10 - (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x > max) p.x = max;
			}
			break;
			case 3:
			{
				int min = bounds.x + 10 + (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x < min) p.x = min; 
			}
			break;
			// Corner handles clamp both axes; when computeSize calls constrainToAspect afterwards,
			// that can still move the point.
			case 4:
			{
				int max = bounds.x + bounds.width - 10 - (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x > max) p.x = max;
				max = bounds.y + bounds.height - 10 - (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y > max) p.y = max;
			}
			break;
			case 5:
			{
				int min = bounds.x + 10 + (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x < min) p.x = min; 
				int max = bounds.y + bounds.height - 10 - (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y > max) p.y = max;
			}
			break;
			case 6:
			{
				int max = bounds.x + bounds.width - 10 - (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x > max) p.x = max;
				int min = bounds.y + 10 + (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y < min) p.y = min;
			}
			break;
			case 7:
			{
				int min = bounds.x + 10 + (leftMargin + rightMargin + 2*borderWidth + 2*insetX);
				if (p.x < min) p.x = min; 
				min = bounds.y + 10 + (topMargin + bottomMargin + 2*borderWidth + 2*insetY);
				if (p.y < min) p.y = min;
			}
			break;
		}
		
	}
	
	/**
	 * Draws one step of a resize drag: the view point is clamped in document coordinates, stored
	 * in dragPoint and stroked as an XOR rubber band.
	 */
	@Override
	public void paintAt(Graphics g, Point point) {
		if (dragPoint == null) {
			dragPoint = new Point();
		}
		
		if (selection == null) {
			selection = new Rectangle();
		}
		
		// Works on a copy, so the caller's point is unchanged; drawSelection's aspect constraint
		// then adjusts only this copy, while dragPoint keeps the clamped but unconstrained value.
		Point p = new Point(point);
		g.translate(offsetX, -viewport.y);
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		p.translate(-offsetX, viewport.y);
		clampPoint(p);
		dragPoint.x = p.x;
		dragPoint.y = p.y;
		drawSelection(g, p);
		g.translate(-offsetX, viewport.y);
		g.setPaintMode();
	}
	
	/**
	 * Strokes the stored rubber band again in XOR mode, which removes an identical one drawn
	 * earlier; it does nothing before the first paintAt or after findNodeAt.
	 */
	@Override
	public void paintOverlay(Graphics g) {
		if (dragPoint == null || selection == null)
			return;
		
		g.translate(offsetX, -viewport.y);
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		highlighter.drawStrokedRect(g, selection.x, selection.y, selection.width, selection.height);
		g.translate(-offsetX, viewport.y);
		g.setPaintMode();
	}

	
	/**
	 * Finds no node and returns null every time; its only effect is to end the drag preview, after
	 * which paintOverlay draws nothing and getDragSize reports the bounds.
	 */
	@Override
	public ItemGroup findNodeAt(Graphics g, Point point, JComponent comp, EditorSettings settings) {
		dragPoint = null;
		selection = null;
		return null;
	}
	
	/**
	 * Sets the handle that the drag methods work on, using the numbers returned by indexAt.
	 */
	@Override
	public void setAlignment(int activeHandle) {
		this.activeHandle = activeHandle;
	}
	
	@Override
	public boolean isHovered() {
		return true;
	}
	
	/**
	 * Shifts the given point into document coordinates in place before the test, so the caller's
	 * point changes and indexAt goes on with the shifted point.
	 */
	@Override
	public boolean containsPoint(Point point) {
		point.translate(-offsetX, viewport.y);
		return bounds.contains(point);
	}
 	
	/**
	 * Maps a view point to a handle by checking the left band, then the right band, then the
	 * centre column. Example: with bounds (0,0,100,50) the point (2,24) has x below 5 and y in
	 * 23..27, which gives 2 (W). A point inside bounds that is on no handle gives -1.
	 */
	@Override
	public int indexAt(Point point) {
		if (!containsPoint(point))
			return -1;

		// NW, W, SW?
		if (point.x < bounds.x + HANDLE_SIZE) {
			// NW
			if (point.y < bounds.y + HANDLE_SIZE) {
				return 4;
			}
			// SW
			else if (point.y >= bounds.y + bounds.height - HANDLE_SIZE) {
				return 6;
			}
			// W
			else if (point.y >= bounds.y + bounds.height/2-2 && point.y < bounds.y + bounds.height/2-2 + HANDLE_SIZE) {
				return 2;
			}
		}
		// NE, SE, E?
		else if (point.x > bounds.x + bounds.width - HANDLE_SIZE - 1) {
			// NE
			if (point.y < bounds.y + HANDLE_SIZE) {
				return 5;
			}
			// SE
			else if (point.y >= bounds.y + bounds.height - HANDLE_SIZE) {
				return 7;
			}
			// E
			else if (point.y >= bounds.y + bounds.height/2-2 && point.y < bounds.y + bounds.height/2-2 + HANDLE_SIZE) {
				return 3;
			}
		}
		else if (point.x >= bounds.x + bounds.width/2-2 && point.x < bounds.x + bounds.width/2-2 + HANDLE_SIZE) {
			// N
			if (point.y < bounds.y + HANDLE_SIZE) {
				return 0;
			}
			// S
			else if (point.y >= bounds.y + bounds.height - HANDLE_SIZE) {
				return 1;
			}
		}

		return -1;
	}
 	
	/**
	 * Returns the java.awt.Cursor type constant for the handle's resize direction, and the default
	 * cursor for -1 or any other value.
	 */
	@Override
	public int getOffset(int handle) {
		switch (handle) {
			case 0:
				return Cursor.N_RESIZE_CURSOR;
			case 1:
				return Cursor.S_RESIZE_CURSOR;
			case 2:
				return Cursor.W_RESIZE_CURSOR;
			case 3:
				return Cursor.E_RESIZE_CURSOR;
			case 4:
				return Cursor.NW_RESIZE_CURSOR;
			case 5:
				return Cursor.NE_RESIZE_CURSOR;
			case 6:
				return Cursor.SW_RESIZE_CURSOR;
			case 7:
				return Cursor.SE_RESIZE_CURSOR;				
		}
		
		return Cursor.DEFAULT_CURSOR;
	}

	
	/**
	 * Copies the values, so later changes to the argument don't move this painter's bounds.
	 */
	@Override
	public void setBounds(Rectangle bounds) {
		if (this.bounds == null)
			this.bounds = new Rectangle(bounds);
		else 
			this.bounds.setBounds(bounds);
	}

	@Override
	public Rectangle getBounds() {
		// Returns a copy, so callers can't change the held bounds.
		return new Rectangle(bounds);
	}
	
	public Image getImage() {
		return image;
	}
	
	/**
	 * Size of the rubber band in pixels, including margins, insets and border, which computeSize
	 * subtracts. Edge handles use dragPoint as it is, while corner handles constrain a copy so
	 * dragPoint itself stays unchanged. Without a drag the result is the bounds size; during a
	 * drag with a handle outside 0 to 7 the result is null.
	 */
	public Dimension getDragSize() {
		if (dragPoint == null)
			return new Dimension(bounds.width, bounds.height);
		else {
			Dimension size = null;
			Point p = null;
			
			if (activeHandle == 4 ||
				activeHandle == 5 ||
				activeHandle == 6 ||
				activeHandle == 7) {
				p = new Point(dragPoint);
				constrainToAspect(p);
			}			
			switch (activeHandle) {
				case 0:	// N
					size = new Dimension(bounds.width, Math.abs(bounds.y + bounds.height - dragPoint.y));
					break;
				case 1:	// S
					size = new Dimension(bounds.width, Math.abs(dragPoint.y - bounds.y));
					break;
				case 2:	// W
					size = new Dimension(Math.abs(bounds.x + bounds.width - dragPoint.x), bounds.height);
					break;
				case 3:	// E
					size = new Dimension(Math.abs(dragPoint.x - bounds.x), bounds.height);
					break;
				case 4:	// NW
					size = new Dimension(Math.abs(bounds.x + bounds.width - p.x), Math.abs(bounds.y + bounds.height - p.y));
					break;
				case 5:	// NE
					size = new Dimension(Math.abs(p.x - bounds.x), Math.abs(bounds.y + bounds.height - p.y));
					break;
				case 6:	// SW
					size = new Dimension(Math.abs(bounds.x + bounds.width - p.x), Math.abs(p.y - bounds.y));
					break;
				case 7:	// SE
					size = new Dimension(Math.abs(p.x - bounds.x), Math.abs(p.y - bounds.y));
					break;
			}
			
			return size;
		}
	}
	
	/**
	 * The drag size as the resize tool tip shows it, e.g. "120 x 80".
	 */
	@Override
	public String getLabel() {
		Dimension size = getDragSize();
		return size.width + " x " + size.height;
	}

	@Override
	public boolean isSelected() {
		return true;
	}

	/**
	 * Returns the live selection object, or null before the first paintAt and after findNodeAt.
	 */
	@Override
	public Rectangle getVisibleArea() {
		return selection;
	}
	
	/**
	 * Drops the image, bounds, highlighter, drag point and viewport; the paint methods read
	 * viewport and bounds, so paintRegion must run again before any further use.
	 */
	public void release() {
		highlighter = null;
		bounds = null;
		image = null;
		dragPoint = null;
		viewport = null;
	}
}
