/*
 * Paints the four sides of a box border onto a Graphics2D, taking each side's color, style and
 * width from a map of stylesheet values keyed by property name. paint first sets the width of
 * every none or hidden side to zero in that map. It then reads the four widths into an array
 * ordered top, bottom, left, right, and hands each side to the renderer registered for its
 * lowercased style name. Every renderer derives its side's trapezoid from sideShape, so adjacent
 * sides meet on a diagonal mitre set by both widths. paint saves and restores stroke and paint
 * around each side; renderers that clip restore the clip themselves.
 */
package com.dallator.eop.editor.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BorderRenderer {

	/**
	 * Maps a lowercase style name to a shared renderer instance and is filled only in the
	 * constructor; rendererFor lowercases its argument, so every key must stay lowercase.
	 */
	final Map renderersByStyle;

	/**
	 * All three key arrays are indexed by the side constants below, so their order must stay top,
	 * bottom, left, right, the same as the array built by readWidths.
	 */
	static final String[] borderColorKeys = { "border-top-color",
			"border-bottom-color", "border-left-color", "border-right-color" };

	static final String[] borderStyleKeys = { "border-top-style",
			"border-bottom-style", "border-left-style", "border-right-style" };

	static final String[] borderWidthKeys = { "border-top-width",
			"border-bottom-width", "border-left-width", "border-right-width" };

	/**
	 * These side indices select entries in the key arrays and the widths array, and pick the
	 * branch in every renderer's switch.
	 */
	static final int TOP = 0;

	static final int BOTTOM = 1;

	static final int LEFT = 2;

	static final int RIGHT = 3;

	/**
	 * none and hidden get separate GridRenderer instances that behave the same, drawing at most
	 * the optional table grid line.
	 */
	public BorderRenderer() {
		renderersByStyle = new HashMap();
		renderersByStyle.put("solid", new SolidRenderer());
		renderersByStyle.put("none", new GridRenderer());
		renderersByStyle.put("hidden", new GridRenderer());
		renderersByStyle.put("double", new DoubleRenderer());
		renderersByStyle.put("dotted", new DottedRenderer());
		renderersByStyle.put("dashed", new DashedRenderer());
		renderersByStyle.put("groove", new GrooveRenderer());
		renderersByStyle.put("ridge", new RidgeRenderer());
		renderersByStyle.put("inset", new InsetRenderer());
		renderersByStyle.put("outset", new OutsetRenderer());
	}

	/**
	 * styleSheetValues must accept put, since none and hidden sides are zeroed in it; widths must
	 * be Integer values and colors Color values, or the casts fail.
	 */
	public void paint(Graphics2D aGraphics2D, Rectangle bounds,
			Map styleSheetValues, Color backgroundColor) {

		String style = null;

		// normalize borderstyle-none/-hidden to borderwidth-0
		for (int i = BorderRenderer.TOP; i <= BorderRenderer.RIGHT; i++) {
			style = (String) styleSheetValues.get(borderStyleKeys[i]);
			if (style == null)
				style = "solid";
			if (style.equalsIgnoreCase("none")
					|| style.equalsIgnoreCase("hidden")) {
				// This writes into the caller's map, so readWidths below sees 0 and neighbouring
				// sides mitre against a zero-width corner. A missing style only skips this reset;
				// it is painted as solid below.
				styleSheetValues.put(borderWidthKeys[i], new Integer(0));
			}
		}
		Stroke oldStroke;
		Paint oldPaint;

		// Widths are read only after the zeroing loop, so a none side counts as zero in the mitre
		// of both sides next to it.
		int[] widths = readWidths(styleSheetValues);

		Color backColor = (backgroundColor != null) ? backgroundColor
				: Color.WHITE;
		for (int i = TOP; i <= RIGHT; i++) {

			// Renderers set their own paint and stroke, so both are saved before each side and put
			// back after it; that keeps one side's dashed or wide stroke from reaching the next
			// side.
			oldStroke = aGraphics2D.getStroke();
			oldPaint = aGraphics2D.getPaint();

			style = (String) styleSheetValues.get(borderStyleKeys[i]);
			// A null style is painted as solid here, the same default the zeroing loop uses.
			rendererFor(style != null ? style : "solid")
					.paintSide(i, aGraphics2D, bounds, backColor,
							styleSheetValues, widths);
			aGraphics2D.setStroke(oldStroke);
			aGraphics2D.setPaint(oldPaint);

		}
	}

	/**
	 * Base for the per-style painters; each receives the side index and the full widths array so
	 * it can shape its side against its neighbours.
	 */
	abstract class BorderStyleRenderer {

		// the trapezoid covered by one side of the border
		protected Shape sideShape(int aSide, int aTopWidth, int aBottomWidth,
				int aLeftWidth, int aRightWidth, Rectangle bounds) {
			// Example: bounds (0,0,100,50) with top 4, left 2, right 6 gives the TOP polygon
			// (0,0),(2,4),(94,4),(100,0), which runs the full width on the outer edge and is inset
			// by each neighbour's width on the inner edge. A zero-width side yields a polygon with
			// no area.
			Polygon poly;
			poly = new Polygon();

			switch (aSide) {
			case TOP:
				poly.addPoint(bounds.x, bounds.y);
				poly.addPoint(bounds.x + aLeftWidth, bounds.y + aTopWidth);
				poly.addPoint(bounds.x + bounds.width - aRightWidth, bounds.y
						+ aTopWidth);
				poly.addPoint(bounds.x + bounds.width, bounds.y);

				break;
			case BOTTOM:
				poly.addPoint(bounds.x, bounds.y + bounds.height);
				poly.addPoint(bounds.x + aLeftWidth, bounds.y + bounds.height
						- aBottomWidth);
				poly.addPoint(bounds.x + bounds.width - aRightWidth, bounds.y
						+ bounds.height - aBottomWidth);
				poly.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);

				break;
			case LEFT:
				poly.addPoint(bounds.x, bounds.y);
				poly.addPoint(bounds.x + aLeftWidth, bounds.y + aTopWidth);

				poly.addPoint(bounds.x + aLeftWidth, bounds.y + bounds.height
						- aBottomWidth);
				poly.addPoint(bounds.x, bounds.y + bounds.height);

				break;
			case RIGHT:
				poly.addPoint(bounds.x + bounds.width, bounds.y);
				poly.addPoint(bounds.x + bounds.width - aRightWidth, bounds.y
						+ aTopWidth);
				poly.addPoint(bounds.x + bounds.width - aRightWidth, bounds.y
						+ bounds.height - aBottomWidth);
				poly.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);
				break;
			default:
				// A side index outside 0..3 cannot be shaped and ends painting with an exception.
				throw new RuntimeException();
			}

			return poly;
		}

		/**
		 * Implementations may change paint and stroke freely because paint restores them, but any
		 * clip they set must be restored by the implementation.
		 */
		abstract void paintSide(int side, Graphics2D graphics,
				Rectangle bounds, Color backColor, Map styleSheetValues,
				int[] widths);
	}

	/**
	 * Fills the side's trapezoid with the background color, then strokes two lines in the border
	 * color, one near the outer edge and one near the inner edge.
	 */
	class DoubleRenderer extends BorderStyleRenderer {
		@Override
		void paintSide(int aSide, Graphics2D aGraphics2D, Rectangle bounds,
				Color backColor, Map aStyleSheetValues, int[] widths) {

			Polygon poly = (Polygon) sideShape(aSide, widths[0], widths[1],
					widths[2], widths[3], bounds);
			if (backColor == null) {
				backColor = Color.WHITE;
			}
			aGraphics2D.setPaint(backColor);
			aGraphics2D.fill(poly);
			// draw double side
			Color dotColor = (Color) aStyleSheetValues
					.get(borderColorKeys[aSide]);
			aGraphics2D.setPaint(dotColor);

			Rectangle r = poly.getBounds();

			// Stroke thickness is a quarter of the trapezoid's thickness. Example: a top side 8
			// pixels thick gives fourthOfHeigth 2, so lines are 2 wide, and pixelFromBorderY is
			// (int)2 / 2 = 1.
			float fourthOfWidth = (float) r.width / (float) 4.0;
			float fourthOfHeigth = (float) r.height / (float) 4.0;
			Line2D.Double aLine1 = null;
			Line2D.Double aLine2 = null;
			int pixelFromBorderX = (int) fourthOfWidth / 2;
			int pixelFromBorderY = (int) fourthOfHeigth / 2;
			float linesWidth = 0;
			if (aSide == 0 || aSide == 1) {
				linesWidth = fourthOfHeigth;
			} else {
				linesWidth = fourthOfWidth;
			}
			switch (aSide) {
			case TOP:
				// The first line runs one offset inside the outer edge; the second sits on the
				// inner edge moved back outward by the same offset and spans only between the left
				// and right widths.
				aLine1 = new Line2D.Double(bounds.x, bounds.y
						+ pixelFromBorderY, bounds.x - pixelFromBorderY
						+ bounds.width, bounds.y + pixelFromBorderY);
				aLine2 = new Line2D.Double(bounds.x + widths[2], bounds.y
						- pixelFromBorderY + widths[0], bounds.x + bounds.width
						- widths[3], bounds.y - pixelFromBorderY + widths[0]);

				break;
			case BOTTOM:
				aLine1 = new Line2D.Double(bounds.x, bounds.y
						- pixelFromBorderY + bounds.height, bounds.x
						+ bounds.width, bounds.y - pixelFromBorderY
						+ bounds.height);

				aLine2 = new Line2D.Double(bounds.x + widths[2], bounds.y
						+ pixelFromBorderY + bounds.height - widths[1],
						bounds.x + bounds.width - widths[3], bounds.y
								+ pixelFromBorderY + bounds.height - widths[1]);

				break;
			case LEFT:
				aLine1 = new Line2D.Double(bounds.x + pixelFromBorderX,
						bounds.y, bounds.x + pixelFromBorderX, bounds.y
								+ bounds.height);

				aLine2 = new Line2D.Double(bounds.x - pixelFromBorderX
						+ widths[2], bounds.y + widths[0], bounds.x
						- pixelFromBorderX + widths[2], bounds.y
						+ bounds.height - widths[1]);

				break;
			case RIGHT:
				aLine1 = new Line2D.Double(bounds.x - pixelFromBorderX
						+ bounds.width, bounds.y, bounds.x - pixelFromBorderX
						+ bounds.width, bounds.y + bounds.height);

				aLine2 = new Line2D.Double(bounds.x + pixelFromBorderX
						+ bounds.width - widths[3], bounds.y + widths[0],
						bounds.x + pixelFromBorderX + bounds.width - widths[3],
						bounds.y + bounds.height - widths[1]);

				break;
			default:
				throw new RuntimeException();
			}
			// A BasicStroke is centred on its line, so each line covers half of linesWidth on
			// either side of it; CAP_BUTT keeps the ends from reaching past the endpoints.
			aGraphics2D.setStroke(new BasicStroke(linesWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER));

			aGraphics2D.setPaint(dotColor);
			aGraphics2D.draw(aLine1);
			aGraphics2D.draw(aLine2);
		}
	}

	/**
	 * Fills the whole trapezoid with the side's color, so a zero-width side paints nothing
	 * visible.
	 */
	class SolidRenderer extends BorderStyleRenderer {

		@Override
		void paintSide(int aSide, Graphics2D aGraphics2D, Rectangle bounds,
				Color backColor, Map aStyleSheetValues, int[] widths) {
			Polygon poly = null;

			poly = (Polygon) sideShape(aSide, widths[0], widths[1],
					widths[2], widths[3], bounds);

			fillShape(poly, (Color) aStyleSheetValues
					.get(borderColorKeys[aSide]), aGraphics2D);

		}

		void fillShape(Shape aShape, Paint aPaint, Graphics2D aGraphics2D) {

			aGraphics2D.setPaint(aPaint);
			aGraphics2D.fill(aShape);
		}

	}

	/**
	 * Draws nothing unless showTableGrid holds Boolean.TRUE; then it strokes a 1-pixel black line,
	 * 3 on and 3 off, along the outer edge of the side.
	 */
	class GridRenderer extends BorderStyleRenderer {

		@Override
		void paintSide(int aSide, Graphics2D aGraphics2D, Rectangle bounds,
				Color backColor, Map aStyleSheetValues, int[] widths) {

			Boolean aShowGrid = (Boolean) aStyleSheetValues
					.get("showTableGrid");

			if (aShowGrid != null && aShowGrid.booleanValue()) {
				aGraphics2D.setColor(Color.BLACK);
				aGraphics2D.setStroke(new BasicStroke(1,
						BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2,
						new float[] { 3, 3 }, 1));

				switch (aSide) {
				case TOP:
					aGraphics2D.drawLine(bounds.x, bounds.y, bounds.x
							+ bounds.width, bounds.y);

					break;
				case BOTTOM:
					aGraphics2D.drawLine(bounds.x, bounds.y + bounds.height,
							bounds.x + bounds.width, bounds.y + bounds.height);

					break;
				case LEFT:
					aGraphics2D.drawLine(bounds.x, bounds.y, bounds.x,
							bounds.y + bounds.height);

					break;
				case RIGHT:
					aGraphics2D.drawLine(bounds.x + bounds.width, bounds.y,
							bounds.x + bounds.width, bounds.y + bounds.height);

					break;
				}
			}
		}
	}

	class DottedRenderer extends BorderStyleRenderer {

		/**
		 * A dot is a square whose edge equals the side's thickness: the height of the trapezoid's
		 * bounds for top and bottom, its width for left and right.
		 */
		protected Rectangle dotRect(int aSide, int aWidth, int aHeight) {
			if (aSide == TOP || aSide == BOTTOM) {
				return new Rectangle(0, 0, aHeight, aHeight);
			} else {
				return new Rectangle(0, 0, aWidth, aWidth);
			}
		}

		/**
		 * Spacing is three thicknesses from the start of one dot to the next, leaving a gap of two
		 * dot lengths.
		 */
		protected int dotSpacing(int aSide, int aWidth, int aHeight) {
			if (aSide == TOP || aSide == BOTTOM) {
				return 3 * aHeight;
			} else {
				return 3 * aWidth;
			}
		}

		/**
		 * Fills the trapezoid with the background color, then clips to it and steps dots along the
		 * side, so dots at the corners are cut off by the mitre.
		 */
		@Override
		void paintSide(int aSide, Graphics2D aGraphics2D, Rectangle bounds,
				Color backColor, Map aStyleSheetValues, int[] widths) {
			Polygon poly = null;

			poly = (Polygon) sideShape(aSide, widths[0], widths[1],
					widths[2], widths[3], bounds);

			Shape oldClip = aGraphics2D.getClip();

			aGraphics2D.setPaint(backColor);
			aGraphics2D.fill(poly);
			int dotHeight = 0, dotWidth = 0, dotSpacing = 0;
			// From here bounds is the trapezoid's bounding box, whose height for top and bottom
			// equals that side's width.
			bounds = poly.getBounds();

			if (aSide == TOP || aSide == BOTTOM) {
				dotHeight = dotWidth = bounds.height;
			} else {
				dotHeight = dotWidth = bounds.width;
			}

			int x = 0, y = 0, xEnd = 0, yEnd = 0;

			Rectangle aDotRect = dotRect(aSide, bounds.width, bounds.height);

			aGraphics2D.setClip(poly);
			aGraphics2D.setPaint((Color) aStyleSheetValues
					.get(borderColorKeys[aSide]));
			dotSpacing = dotSpacing(aSide, bounds.width, bounds.height);
			if (dotSpacing <= 0) {
				// a side without width would never advance the loops below
				aGraphics2D.setClip(oldClip);
				return;
			}
			switch (aSide) {
			case TOP:
				x = bounds.x;
				y = bounds.y;
				xEnd = bounds.x + bounds.width;
				yEnd = bounds.y;
				aDotRect.x = x;
				aDotRect.y = y;
				// Example: a top side 3 thick and 20 long gets dots at x offsets 0, 9 and 18; the
				// test includes xEnd, so the last dot may start at the edge and be trimmed by the
				// clip.
				while (x <= xEnd) {
					aGraphics2D.fill(aDotRect);
					x += dotSpacing;
					aDotRect.x = x;
				}

				break;
			case BOTTOM:
				x = bounds.x;
				// The trapezoid's height here is the bottom width, so this start equals the top of
				// the bounding box.
				y = bounds.y + bounds.height - widths[1];
				xEnd = bounds.x + bounds.width;
				yEnd = y;
				aDotRect.x = x;
				aDotRect.y = y;
				while (x <= xEnd) {
					aGraphics2D.fill(aDotRect);
					x += dotSpacing;
					aDotRect.x = x;
				}

				break;
			case LEFT:
				x = bounds.x;
				y = bounds.y;
				xEnd = bounds.x;
				yEnd = bounds.y + bounds.height;
				aDotRect.y = y;
				aDotRect.x = x;
				while (y <= yEnd) {
					aGraphics2D.fill(aDotRect);
					y += dotSpacing;
					aDotRect.y = y;
				}

				break;
			case RIGHT:
				// As for BOTTOM, this equals the left edge of the bounding box, because its width
				// is the right width.
				x = bounds.x + bounds.width - widths[3];
				y = bounds.y;
				xEnd = x;
				yEnd = bounds.y + bounds.height;
				aDotRect.x = x;
				aDotRect.y = y;
				while (y <= yEnd) {
					aGraphics2D.fill(aDotRect);
					y += dotSpacing;
					aDotRect.y = y;
				}

				break;
			}
			// Only the clip is put back here; paint and stroke are restored by paint.
			aGraphics2D.setClip(oldClip);
		}
	}

	/**
	 * Reuses the dotted stepping with longer marks. Example: thickness 2 gives 6-pixel dashes
	 * started every 8 pixels, leaving 2-pixel gaps.
	 */
	class DashedRenderer extends DottedRenderer {
		@Override
		protected Rectangle dotRect(int aSide, int aWidth, int aHeight) {
			if (aSide == TOP || aSide == BOTTOM) {
				return new Rectangle(0, 0, aHeight * 3, aHeight);
			} else {
				return new Rectangle(0, 0, aWidth, aWidth * 3);
			}
		}

		@Override
		protected int dotSpacing(int aSide, int aWidth, int aHeight) {
			if (aSide == TOP || aSide == BOTTOM) {
				return 4 * aHeight;
			} else {
				return 4 * aWidth;
			}
		}
	}

	class GrooveRenderer extends DottedRenderer {

		/**
		 * Index 0 fills the whole side, index 1 fills the half described in paintSide; groove
		 * pairs black with the border color.
		 */
		protected Color[] shadeColors(int aSide, Color aBorderColor) {
			return new Color[] { Color.black, aBorderColor };
		}

		/**
		 * Fills the trapezoid with the first shade, then fills the half of its bounding box toward
		 * higher coordinates with the second. That half is the inner half for top and left and the
		 * outer half for bottom and right, and the clip keeps it inside the mitre.
		 */
		@Override
		void paintSide(int aSide, Graphics2D aGraphics2D, Rectangle bounds,
				Color backColor, Map aStyleSheetValues, int[] widths) {
			Polygon poly = null;
			Rectangle aHalfRect = null;

			poly = (Polygon) sideShape(aSide, widths[0], widths[1],
					widths[2], widths[3], bounds);

			Shape oldClip = aGraphics2D.getClip();
			Color[] shadeColors = shadeColors(aSide, (Color) aStyleSheetValues
					.get(borderColorKeys[aSide]));

			aGraphics2D.setClip(poly);
			aGraphics2D.setPaint(shadeColors[0]);
			aGraphics2D.fill(poly);
			// now do the light one
			aHalfRect = poly.getBounds();
			switch (aSide) {
			case TOP:
				// Integer halving: a top side 5 thick moves the rectangle down 2, so the second
				// shade covers 3 rows.
				aHalfRect.y += aHalfRect.height / 2;
				break;
			case BOTTOM:
				aHalfRect.y += aHalfRect.height / 2;
				break;
			case LEFT:
				aHalfRect.x += aHalfRect.width / 2;
				break;
			case RIGHT:
				aHalfRect.x += aHalfRect.width / 2;
				break;
			default:
				throw new RuntimeException();
			}
			aGraphics2D.setPaint(shadeColors[1]);
			aGraphics2D.fill(aHalfRect);
			aGraphics2D.setClip(oldClip);
		}
	}

	class RidgeRenderer extends GrooveRenderer {

		@Override
		protected Color[] shadeColors(int aSide, Color aBorderColor) {
			// Needs a non-null border color in the map. Example: (200,100,0) yields a first shade
			// (134,67,0), each channel less a third rounded down, and a second shade (100,50,0).
			int aRed = aBorderColor.getRed(), aGreen = aBorderColor.getGreen(), aBlue = aBorderColor
					.getBlue();
			int aDarkRed = aRed / 2, aDarkGreen = aGreen / 2, aDarkBlue = aBlue / 2;

			Color aDarkShade = new Color(aDarkRed, aDarkGreen, aDarkBlue);
			Color aBrightShade = new Color(Math.max(0, aRed - (aRed / 3)), Math
					.max(0, aGreen - (aGreen / 3)), Math.max(0, aBlue
					- (aBlue / 3)));

			return new Color[] { aBrightShade, aDarkShade };
		}
	}

	class InsetRenderer extends GrooveRenderer {

		/**
		 * Top and left get black then half intensity; bottom and right get the border color then
		 * two thirds. Example: (90,60,30) gives (45,30,15) for the top and (60,40,20) for the
		 * bottom.
		 */
		@Override
		protected Color[] shadeColors(int aSide, Color aBorderColor) {
			int aRed = aBorderColor.getRed(), aGreen = aBorderColor.getGreen(), aBlue = aBorderColor
					.getBlue();

			Color aDarkShade = null, aBrightShade = null;

			switch (aSide) {
			case TOP:
			case LEFT:
				// half the intensity of the border color
				aDarkShade = new Color(aRed / 2, aGreen / 2, aBlue / 2);

				return new Color[] { Color.black, aDarkShade };

			case BOTTOM:
			case RIGHT:
				// two thirds of the intensity of the border color
				aBrightShade = new Color(Math.max(0, aRed - (aRed / 3)), Math
						.max(0, aGreen - (aGreen / 3)), Math.max(0, aBlue
						- (aBlue / 3)));

				return new Color[] { aBorderColor, aBrightShade };
			default:
				throw new RuntimeException();
			}
		}

	}

	class OutsetRenderer extends GrooveRenderer {

		@Override
		protected Color[] shadeColors(int aSide, Color aBorderColor) {
			int aRed = aBorderColor.getRed(), aGreen = aBorderColor.getGreen(), aBlue = aBorderColor
					.getBlue();

			Color aDarkShade = null, aBrightShade = null;

			switch (aSide) {
			case TOP:
			case LEFT:
				// two thirds of the intensity of the border color

				aBrightShade = new Color(
						Math.max(0, aRed - (aRed / 3)), Math.max(0, aGreen
								- (aGreen / 3)), Math
								.max(0, aBlue - (aBlue / 3)));

				return new Color[] { aBorderColor, aBrightShade };
			case BOTTOM:
			case RIGHT:
				// half the intensity of the border color
				aDarkShade = new Color(aRed / 2, aGreen / 2, aBlue / 2);
				return new Color[] { Color.black, aDarkShade };

			default:
				throw new RuntimeException();
			}
		}
	}

	/**
	 * A missing width counts as zero; any value present must be an Integer. The result is ordered
	 * like the side constants, so widths[TOP] is the top width.
	 */
	protected int[] readWidths(Map aStylesheetValues) {
		int topWidth = aStylesheetValues.get("border-top-width") == null ? 0
				: ((Integer) aStylesheetValues.get("border-top-width"))
						.intValue();
		int bottomWidth = aStylesheetValues.get("border-bottom-width") == null ? 0
				: ((Integer) aStylesheetValues.get("border-bottom-width"))
						.intValue();
		int leftWidth = aStylesheetValues.get("border-left-width") == null ? 0
				: ((Integer) aStylesheetValues.get("border-left-width"))
						.intValue();
		int rightWidth = aStylesheetValues.get("border-right-width") == null ? 0
				: ((Integer) aStylesheetValues.get("border-right-width"))
						.intValue();
		return new int[] { topWidth, bottomWidth, leftWidth, rightWidth };
	}

	BorderStyleRenderer rendererFor(String aStyleName) {
		// Locale.ENGLISH keeps lowercasing independent of the default locale, so a name such as
		// "HIDDEN" still matches its key.
		BorderStyleRenderer aRenderer = (BorderStyleRenderer) renderersByStyle
				.get(aStyleName != null ? aStyleName.toLowerCase(Locale.ENGLISH) : null);
		// The lookup ignores case, like the normalization above. An
		// unknown style or a null style falls back to a new GridRenderer, which paints nothing
		// unless showTableGrid is set.
		return aRenderer != null ? aRenderer : new GridRenderer();
	}
}
