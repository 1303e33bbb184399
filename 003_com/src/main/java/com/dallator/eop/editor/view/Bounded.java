/*
 * Lets an object report its bounding rectangle in AWT coordinates.
 */
package com.dallator.eop.editor.view;

import java.awt.Rectangle;

public interface Bounded
{
	public abstract Rectangle getBounds();

}
