/*
 * Declares one accessor returning an implementor's AWT bounding rectangle.
 */
package com.dallator.eop.editor.int_;

import java.awt.Rectangle;

public interface CellBounds  {

    Rectangle getBounds();

}
