package com.dallator.eop.editor.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.StringTokenizer;

/**
 * Draw an image that is used by e.g by <img> tags when the original image
 * cannot be loaded. Possibility to specify an alternate text that is drawn in
 * the image-place holder.
 */
public class PlaceholderImage {

    //default height and width of the frame 
    private static int DFLT_W = 16;
    /**
     * Defaults used when a width or height is zero or less. They are also the largest frame
     * drawPlaceholderFrame draws, and labels are placed to the right of this 16x16 area.
     */
    private static int DFLT_H = 16;

    // creates a plain, non-labled placeholder image with the given
    // dimensions
    public static Image createPlaceholder( Component oComp, int nWidth, int nHeight )
    {
	Image theImage = null;
        Color bgColor = Color.white;
	int width, height;
	width = ( nWidth > 0 ) ? nWidth : DFLT_W;
	height = ( nHeight > 0 ) ? nHeight : DFLT_H;

        Dimension imgSize = new Dimension(width, height);

        theImage = oComp.createImage(imgSize.width, imgSize.height);

        // Component.createImage returns null when the component is not displayable, so callers get
        // null instead of an image.
        if(theImage == null)
            return null;

        Graphics theGraphics = theImage.getGraphics();

        try {
	  theGraphics.setColor(bgColor);
	  theGraphics.fillRect(0, 0, imgSize.width, imgSize.height);
        theGraphics.setColor(Color.black);
        theGraphics.drawRect(0, 0, imgSize.width-1, imgSize.height-1);
	} // try
	catch(Exception ex)
	{
	}
	finally {
	  // This runs even when drawing throws, so the Graphics is always released. Any exception is
	  // swallowed and the image is still returned.
	  theGraphics.dispose();
	} // finally
        return theImage;

    }


    // creates a labled image placeholder icon with the given
    // dimensions and and label text. With an empty label, only the frame
    // of the image is drawn. 
    public static Image createLabeledPlaceholder( Component oComp, int nWidth, int nHeight, String sLabel )
    {
	Image theImage;
	Graphics theGraphics;
	int width, height;
	int nXOffset, nYOffset;
	int nX=0, nY=0;

	width = ( nWidth > 0 ) ? nWidth : DFLT_W;
	height = ( nHeight > 0 ) ? nHeight : DFLT_H;
	theImage = oComp.createImage( width, height );
	if( theImage == null )
	    return null;
	theGraphics = theImage.getGraphics();
	try{
	    theGraphics.setColor( Color.white );
	    theGraphics.fillRect( 0, 0, width, height );
      
	    // An image no larger than 16x16 in both directions gets only the frame, with no shading
	    // border and no label. A 16x40 image takes the else branch because its height exceeds 16.
	    if((width < DFLT_W+1)&&(height < DFLT_H+1 ) ||
	       (( width == 16 ) && ( height == 16))){
	      //draw only frame of particular size
	      drawPlaceholderFrame(theGraphics, 0, 0, width, height );
	    } // if
	    else {
	      // draw 3d-shading around the icon frame
	      theGraphics.setColor( Color.darkGray );
	      theGraphics.drawLine( 0, 0, width-1, 0 );
	      theGraphics.drawLine( 0, 0, 0, height-1 );
	   
	      theGraphics.setColor( Color.lightGray );
	      theGraphics.drawLine( 0, height-1, width-1, height-1 );
	      theGraphics.drawLine( width-1, 0, width-1, height-1 );
	      // determine x/y offsets of the frame based on image width / height
	      // offset is added further only if the icon frame along an axis,
	      // doesn't fill the whole axis of the image
	      nXOffset = (( width - DFLT_W ) / 2 > 2 ) ? 3 : 2;
	      nYOffset = (( height - DFLT_H )/ 2 > 2 ) ? 3 : 2;

	      // The frame is clamped to 16x16 inside drawPlaceholderFrame, so on large images it stays
	      // a small icon at the offset.
	      drawPlaceholderFrame(theGraphics, nXOffset, nYOffset, width, height );
	   
	      if( sLabel != null && sLabel.length() > 0 ) {
		  // draw the label text, if larger than default icon size
	          // and if there is enough place for at least one character,
		  if(( nXOffset + DFLT_W + 5 < width - 2 ) ){
		    theGraphics.setColor( Color.black );
		    Font theFont = new Font( "Helvetica", Font.PLAIN, 10 );
		    theGraphics.setFont( theFont );
		    FontMetrics theMetrics = Toolkit.getDefaultToolkit().getFontMetrics( theFont);
		    int nFontH = theMetrics.getHeight() + 3;
		    int nFontA = theMetrics.getAscent();
		    // Text starts 5 px right of the frame, e.g. x = 3 + 16 + 5 = 24. The enclosing test
		    // needs width above nLeft + 2, here 26.
		    int nLeft = nXOffset + DFLT_W + 5;
		    nX = nLeft;
		    // drawString takes the baseline, so adding the ascent puts the top of the first line
		    // level with the frame's top.
		    nY = nYOffset + nFontA;

		    // The default delimiters split on any whitespace, so runs of spaces, tabs or newlines
		    // collapse into single gaps.
		    StringTokenizer theTokens = new StringTokenizer( sLabel);
		    while( theTokens.hasMoreTokens()) {
		      String sToken = theTokens.nextToken();
		      int nWordWidth = theMetrics.stringWidth( sToken + " " );
		      theGraphics.drawString( sToken, nX, nY );
		      nX += nWordWidth;
		      // Wrapping is decided after a word is drawn. The word that crosses width-2 stays on
		      // the current line, and the next word starts nFontH lower.
		      if ( nX > (width-2)){
			nX = nLeft;
			nY += nFontH;
			// Stops once the next baseline would fall below height-2, so no line is started
			// outside the image.
			if( nY > (height -2 ))
			  break;
		      }
		    } // while
		  } // if - enough room for the label
		} // if - draw label text
	    } // else - into a labeld image placeholder
	} // try
	catch(Exception ex)
	{
	}
	finally {
	    theGraphics.dispose();
	} // finally
	return( theImage );
    } // end method createLabeledPlaceholder


    //draws the filed frame with necessary shading
    private static void drawPlaceholderFrame(Graphics theGraphics,
					     int nInsetH,
					     int nInsetV,
					     int nWidth,
					     int nHeight)
    {
      // limit the frame to the default icon size
      int width,height;
      width = (nWidth > DFLT_W )? DFLT_W : nWidth;
      height = (nHeight > DFLT_H )? DFLT_H : nHeight;
      
      // reset the shading area
      theGraphics.setColor( Color.white );
      theGraphics.fillRect( nInsetH, nInsetV, width, height );

      // draw black frame around the icon area
      theGraphics.setColor( Color.black );
      // Uses width-1 and height-1 because drawRect covers width+1 pixels; the outline then fits
      // exactly in width x height.
      theGraphics.drawRect( nInsetH, nInsetV, width-1, height-1 );
      // The gray top and left lines overwrite the black edges, and the light gray lines sit one
      // pixel inside the bottom and right.
      theGraphics.setColor( new Color( 128, 128, 128 ));
      theGraphics.drawLine( nInsetH, nInsetV, nInsetH+width-1, nInsetV );
      theGraphics.drawLine( nInsetH, nInsetV, nInsetH, nInsetV+height-1 );
      theGraphics.setColor( Color.lightGray );
      theGraphics.drawLine(nInsetH+width-2, nInsetV+1, nInsetH+width-2, nInsetV+height-2);
      theGraphics.drawLine(nInsetH+1, nInsetV+height-2, nInsetH+width-2, nInsetV+height-2);


      // draw the red cross within the center area of the icon
      int nXOffset = ( width > 5 ) ? 5 : width;
      int nYOffset = ( height > 5 ) ? 5 : height;
      // Centers a cross of at most 5x5. For a 16-wide frame, nX = inset + (16-5)/2 = inset + 5. A
      // frame 3 wide gets a 3-wide cross starting at the inset.
      int nX = nInsetH + (width - nXOffset)/2;
      int nY = nInsetV + (height - nYOffset)/2;

      theGraphics.setColor( Color.red );
      theGraphics.drawLine( nX , nY, nX+nXOffset, nY+nYOffset );
      // Each diagonal is drawn twice, one pixel apart, for a two-pixel stroke, so the cross
      // reaches nX+nXOffset+1.
      theGraphics.drawLine( nX+1 , nY, nX+nXOffset+1, nY+nYOffset );
      theGraphics.drawLine( nX , nY+nYOffset, nX+nXOffset, nY );
      theGraphics.drawLine( nX+1 , nY+nYOffset, nX+nXOffset+1, nY );
      
    } // end method drawPlaceholderFrame

  




} // end of class PlaceholderImage
