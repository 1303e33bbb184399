package com.dallator.eop.bean.syntax;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.WrappedPlainView;

import com.dallator.eop.bean.ui.editor.syntax.token.Token;
import com.dallator.eop.bean.ui.editor.syntax.token.TokenMarker;

/**
 * A factory which creates views for syntax-highlighted documents.
 * It can either create instances of the Views with style handling, like
 * syntax-highlighted text, or simple (nonstyled) text.
 *
 * @see SyntaxEditorKit
 */
public class SyntaxViewFactory extends StyleContext implements ViewFactory
{

	private boolean highlighting = true;
  private boolean wrapping = true;

  /**
   * Create a SyntaxViewFactory which will provide view implementations for
   * syntax-highlighted documents.
   */
  public SyntaxViewFactory() {
    super();
    // One styles array, indexed by token id, is shared by every view this factory creates.
    styles = SyntaxUtilities.getStyles();
 }

  /**
   * Create a SyntaxViewFactory which will provide view implementations for
   * syntax-highlighted documents.
   */
  public SyntaxViewFactory(boolean highlighting, boolean wrapping) {
    // this() runs first so the styles are loaded before the flags are set.
    this();
    this.highlighting = highlighting;
    this.wrapping = wrapping;
 }

  /**
   * Create a view for a portion of the Element. This will either be
   * a view for syntax-highlighted text, plain or wrapped.
   *
   * @param elem The element to build the view for.
   * @return The view representing the element.
   */
  public View create(Element elem) {
    // The flags are read on each call, so setHighlighting and setWrapping only affect views
    // created later.
    if (highlighting && wrapping) {
      return new SyntaxWrappedView(elem);
    } else if (highlighting && !wrapping) {
      return new SyntaxPlainView(elem);
    } else if (!highlighting && wrapping) {
      // true makes the view wrap at word boundaries.
      return new WrappedPlainView(elem, true);
    } else {
      return new PlainView(elem);
    }
  }

  Style[] styles;

	public void setHighlighting(boolean highlighting) {
		this.highlighting = highlighting;
	}

	public void setWrapping(boolean wrapping) {
		this.wrapping = wrapping;
	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	/**
	 * Creating this view resets the document's tokenizer, so the document must be a
	 * SyntaxDocument, and every new view tokenizes all lines again.
	 */
	class SyntaxPlainView extends PlainView {
		public SyntaxPlainView(Element e) {
			super(e);
			((SyntaxDocument)getDocument()).resetTokenizer();
		}

    /**
     * Renders a line of tokens at the given location.
     *
		 * @param g the graphics context
		 * @param x the X origin, &gt;= 0
		 * @param y the Y origin, &gt;= 0
     * @param p0 the beginning position
     * @param p1 the ending position
     * @return the next x location
     * @throws BadLocationException Thrown if the area covered by the arguments is not contained in the view,
     *                              this should never happen.
     */
    @Override
    protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
      // The entry font is kept so it can be put back after each styled token.
      Font font = g.getFont();
      Document document = getDocument();
      Token tokens = null;

      // Get the region of text to draw
      int lineStartIndex = document.getDefaultRootElement().getElementIndex(p0);
      int lineEndIndex = document.getDefaultRootElement().getElementIndex(p1);

      int lineIndex = lineStartIndex;

      Color color = Color.red;
      g.setColor(color);
      int lineWidth = 0;
      int maxWidth = 0;
      TokenMarker tm = ((SyntaxDocument)getDocument()).tokenMarker;

      do {
        boolean isLeafLine = document.getDefaultRootElement().getElement(lineIndex).isLeaf();

        int lineStart = document.getDefaultRootElement().getElement(lineIndex).getStartOffset();

        // The token marker counts from zero!!
        Segment segment = getLineBuffer();
        // The drawn text is the part of the line that lies inside [p0, p1].
        int textStartIndex = Math.max(lineStart, p0);
        int textEndIndex = Math.min(document.getDefaultRootElement().getElement(lineIndex).getEndOffset(), p1);
        int textLength = textEndIndex - textStartIndex;

        document.getText(textStartIndex, textLength, segment);

        // When drawing starts partway into a line, only that part is tokenized, using the
        // three-argument markTokens.
        if (textStartIndex != document.getDefaultRootElement().getElement(lineIndex).getStartOffset()) {
          // try to tokenize the current line textpart
          tokens = tm.markTokens(segment, lineIndex, true);
        } else {
          // Register the line with the token marker if it is not known yet
          int num = tm.getLineCount();
          // A line the marker does not know yet is registered first, so markTokens gets a valid
          // line index.
          if (num <= lineIndex && isLeafLine) {
            tm.insertLines(lineIndex, 1);
            // tokenize the whole line
            tokens = tm.markTokens(segment, lineIndex);
          } else {
            // tokenize the whole line
            tokens = tm.markTokens(segment, lineIndex);
          }
        }

        // Print the syntax highlighted text.
        int i = textStartIndex;
        // This do-while always draws at least one token, even when textLength is 0. The token list
        // must cover the whole range.
        do {
          // The segment is reloaded for each token so it holds just that token's text.
          document.getText(textStartIndex, tokens.length, segment);
          byte id = tokens.id;
          // Id 0 and ids past the styles array are drawn in black, never as an index into styles.
          if (id != 0 && id < styles.length)
            styles[id].setGraphicsFlags(g, font);
          else
            g.setColor(Color.black);   // Set misc, on out of bounds => it should be a format error
          // Passing textStartIndex lets tabs expand from the token's position in the document.
          x = Utilities.drawTabbedText(segment, x, y, g, this, textStartIndex);
          // The font goes back after each token because a style may have changed it.
          g.setFont(font);

          textStartIndex += tokens.length;
          tokens = tokens.next;
        } while (textStartIndex < textEndIndex);

        //Get the next key position
        p0 = document.getDefaultRootElement().getElement(lineIndex).getEndOffset();
        ++lineIndex;
      } while (lineIndex < lineEndIndex);

      return x;
    }

	}

  class SyntaxWrappedView extends WrappedPlainView {

		boolean dirty;

    SyntaxWrappedView(Element elem) {
      // true makes the view wrap at word boundaries.
      super(elem, true);
			((SyntaxDocument)getDocument()).resetTokenizer();
      dirty = false;
    }


		@Override
		public void insertUpdate(DocumentEvent changeEvent, Shape a, ViewFactory f) {
      // super runs first, so the wrapped layout is updated before tokenizing.
      super.insertUpdate(changeEvent, a, f);

      // tokenize the first changed line
      int lineStart = changeEvent.getOffset();
      int lineEnd = lineStart + changeEvent.getLength();

      Document document = getDocument();

      // Get the region of text to draw
      int lineStartIndex = document.getDefaultRootElement().getElementIndex(lineStart);
      int lineEndIndex = document.getDefaultRootElement().getElementIndex(lineEnd);

      int lineIndex = lineStartIndex;

      TokenMarker tm = ((SyntaxDocument)getDocument()).tokenMarker;

      Token tokens = null;

      int lineStartMin = document.getDefaultRootElement().getElement(lineIndex).getStartOffset();

      // The token marker counts from zero!!
      Segment segment = getLineBuffer();
      int textStartIndex = lineStartMin;
      // Only the first changed line is tokenized again, as a whole.
      int textEndIndex = document.getDefaultRootElement().getElement(lineIndex).getEndOffset();
      int textLength = textEndIndex - textStartIndex;

      try {
        document.getText(textStartIndex, textLength, segment);
      } catch (BadLocationException ex) {
        ex.printStackTrace();
      }

      tokens = tm.markTokens(segment, lineIndex);

      // The area below is repainted only when the marker asks for the next line and an allocation
      // was given.
      if (tm.isNextLineRequested()) {
        Rectangle allocation = getContainer().getBounds();

        if (a != null) {
          // repaint from the changed allocation down to the container's bottom
          Rectangle alloc = new Rectangle(a.getBounds());
          alloc.height = allocation.height - alloc.y;
          alloc.width = allocation.width;
          alloc.x = allocation.x;
          getContainer().repaint(alloc.x, alloc.y, alloc.width, alloc.height);
        }

      }
 
 		}



    @Override
		public void removeUpdate(DocumentEvent changeEvent, Shape a, ViewFactory f) {
      super.removeUpdate(changeEvent, a, f);

      int lineStart = changeEvent.getOffset();
      int lineEnd = lineStart + changeEvent.getLength();

      Document document = getDocument();

      // Get the region of text to draw
      int lineStartIndex = document.getDefaultRootElement().getElementIndex(lineStart);
      int lineEndIndex = document.getDefaultRootElement().getElementIndex(lineEnd);

      int lineIndex = lineStartIndex;

      Token tokens = null;

      TokenMarker tm = ((SyntaxDocument)getDocument()).tokenMarker;

      int lineStartMin = document.getDefaultRootElement().getElement(lineIndex).getStartOffset();

      // The token marker counts from zero!!
      Segment segment = getLineBuffer();
      int textStartIndex = lineStartMin;
      // The changed line is tokenized again as a whole.
      int textEndIndex = document.getDefaultRootElement().getElement(lineIndex).getEndOffset();
      int textLength = textEndIndex - textStartIndex;

      try {
        document.getText(textStartIndex, textLength, segment);
      } catch (BadLocationException ex1) {
        ex1.printStackTrace();
      }

      // only tokenize lines the token marker knows about
      if (lineIndex < tm.getLineCount()) {
        tokens = tm.markTokens(segment, lineIndex);
      }

      if (tm.isNextLineRequested()) {
        Rectangle allocation = getContainer().getBounds();

        if (a != null) {
          // repaint from the changed allocation down to the container's bottom
          Rectangle alloc = new Rectangle(a.getBounds());
          alloc.height = allocation.height - alloc.y;
          alloc.width = allocation.width;
          alloc.x = allocation.x;
          getContainer().repaint(alloc.x, alloc.y, alloc.width, alloc.height);
        }
        
      }
		}



/**
     * Renders a line of tokens at the given location.
     *
		 * @param g the graphics context
		 * @param x the X origin, &gt;= 0
		 * @param y the Y origin, &gt;= 0
     * @param p0 the beginning position
     * @param p1 the ending position
     * @return the next x location
     * @throws BadLocationException Thrown if the area covered by the arguments is not contained in the view,
     *                              this should never happen.
     */
    @Override
		protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
      Font font = g.getFont();
      Document document = getDocument();

      // Get the region of text to draw
      int lineStartIndex = document.getDefaultRootElement().getElementIndex(p0);
      int lineEndIndex = document.getDefaultRootElement().getElementIndex(p1);

      int lineIndex = lineStartIndex;

      Color color = Color.red;
      g.setColor(color);

      int lineWidth = 0;
      int maxWidth = 0;

      TokenMarker tm = ((SyntaxDocument)getDocument()).tokenMarker;

      Token tokens = null;

      do {
        boolean isLeafLine = document.getDefaultRootElement().getElement(lineIndex).isLeaf();

        int lineStart = document.getDefaultRootElement().getElement(lineIndex).getStartOffset();

        // The token marker counts from zero!!
        Segment segment = getLineBuffer();
        int textStartIndex = Math.max(lineStart, p0);
        int textEndIndex = Math.min(document.getDefaultRootElement().getElement(lineIndex).getEndOffset(), p1);
        int textLength = textEndIndex - textStartIndex;

        document.getText(textStartIndex, textLength, segment);

        // check equals to line start
        if (textStartIndex != document.getDefaultRootElement().getElement(lineIndex).getStartOffset()) {
          // try to tokenize the current line textpart
          tokens = tm.markTokens(segment, lineIndex, true);
        } else {
          // Register the line with the token marker if it is not known yet
          int num = tm.getLineCount();
          if (num <= lineIndex && isLeafLine) {
            document.getDefaultRootElement().getElement(lineStartIndex);
            tm.insertLines(lineIndex, 1);
            // tokenize the whole line
            tokens = tm.markTokens(segment, lineIndex);
          } else {
            // tokenize the whole line
            tokens = tm.markTokens(segment, lineIndex);
          }
        }

        int i = textStartIndex;
        do {
          document.getText(textStartIndex, tokens.length, segment);
          byte id = tokens.id;
          if (id != 0 && id < styles.length)
            styles[id].setGraphicsFlags(g, font);
          else
            g.setColor(Color.black);   // Set misc, on out of bounds => it should be a format error
          x = Utilities.drawTabbedText(segment, x, y, g, this, textStartIndex);
          g.setFont(font);

          textStartIndex += tokens.length;
          tokens = tokens.next;
        } while (textStartIndex < textEndIndex);

        //Get the next key position
        p0 = document.getDefaultRootElement().getElement(lineIndex).getEndOffset();
        ++lineIndex;
      } while (lineIndex < lineEndIndex);

      return x;
    }


    @Override
    protected void drawLine(int p0, int p1, Graphics g, int x, int y) {
      // Line drawing is left to WrappedPlainView, which calls drawUnselectedText for each piece.
      super.drawLine(p0, p1, g, x, y);
    }

   }

}
