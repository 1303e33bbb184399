/*
 * Paints a formula node as an image through ImagePainter, using the image the node's getBuffer
 * gives at construction, and remembers the virtual y of the last paintRegion call for getRowIndex.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.view.DashedLinePainter;

import java.awt.Color;
import java.awt.Rectangle;

public class FormulaView extends ImagePainter {

	FormulaNode formula;

	/**
	 * Stays 0 until the first paint.
	 */
	int rowIndex = 0;

	public FormulaView(FormulaNode formula) {
		super(formula.getBuffer(), 0, 0, 0, 0, 0, null, null, null, null);
		this.formula = formula;
	}

	public FormulaView(FormulaNode formula, int leftMargin, int topMargin, int rightMargin,
					   int bottomMargin, int border, Color leftColor, Color rightColor,
					   Color bottomColor, Color topColor) {
		super(formula.getBuffer(), leftMargin, topMargin, rightMargin, bottomMargin, border,
			  leftColor, rightColor, bottomColor, topColor);
		this.formula = formula;
	}

	@Override
	public void paintRegion(int virtualHeight, int virtualY, Rectangle region,
							DashedLinePainter dashedLinePainter, EditorSettings editor) {
		super.paintRegion(virtualHeight, virtualY, region, dashedLinePainter, editor);
		// Set after the superclass paints, so it holds the virtualY of the latest call.
		rowIndex = virtualY;
	}

	public int getRowIndex() {
		return rowIndex;
	}

}
