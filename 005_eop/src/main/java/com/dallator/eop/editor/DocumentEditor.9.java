/*
 * A Swing component that edits a document model from keystrokes. The nested DragDropInput canvas
 * bridges input methods: InputMethodRequester answers their queries from the document, selection
 * and layout, and InputMethodHandler turns committed text into KEY_TYPED events. Keys reach a
 * two-entry handler array. TypeCharAction types a character in place when it can and otherwise
 * passes the key to handlers[0], the EditKeyAction. EditKeyAction clears any painted multi-cell
 * selection, removes a selected range, inserts the character and records an undoable element. Both
 * actions pause the caret while they update the selection manager and scroll, and resume it
 * afterwards.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ReadOnlySpan;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.h.Renderer;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The editor component for <code>HtmlDocument</code> instances.
 * 
 */
public class DocumentEditor extends JComponent implements Accessible, EditorView, MouseWheelListener
{

	public final boolean editable=false;
	private final int borderWidth = 2;
	private final int maxLength = 2500;
	private final String fontName = "SansSerif";
	private final int defaultFontSize = 32;
	private final Color highlightColor = new Color(255, 200, 200);
	
	/**
	 * While true, InputMethodHandler drops input-method text instead of turning it into key
	 * events.
	 */
	boolean composing=false;
    boolean animationEnabled=false;
    
	
	protected final int cursorStyle = 1;
	
	
	protected boolean active = false;
	
	/**
	 * Key stroke handler callbacks (edit operations and character typing)
	 */
	protected KeyAction[] handlers = { new EditKeyAction(), new TypeCharAction() };

	
	/**
	 * When zero, TypeCharAction records no single-character edit element, and EditKeyAction falls
	 * through to the block-start branch when no range is selected.
	 */
	protected int clickCount = 0;
	/**
	 * Used by both key actions for caret indices, for the hasChanged test that tells a range from
	 * a bare caret, and for moving and scrolling the caret after an edit.
	 */
	SelectionController selection = null;

	private Vector entries;
	private Vector extraEntries;
	
	/**
	 * Repainted synchronously by EditKeyAction after an old multi-cell selection is erased.
	 */
	protected DragDropInput canvas = null;
	
	protected final int defaultLayer = 1;
	
	/**
	 * The current text layout instance used for layout calculations.
	 */
	protected Renderer layout = null;

	
	/**
	 * Read directly for tokenAt and getSegmentAt lookups, while edits go through
	 * context.getDocument(); EditKeyAction casts it to HtmlDocument, so it must be one on that
	 * path.
	 */
	protected DocumentModel document = null;

	/**
	 * Holds the caret run and the anchor and active cells that EditKeyAction paints and clears;
	 * its indices also answer the input-method queries.
	 */
	protected SelectionController selection2 = null;
	
	protected Caret caret = null;
	
	/**
	 * EditKeyAction XOR-paints the old selection into this image, so it must exist before a
	 * multi-cell selection is edited.
	 */
	protected Image offscreenImage = null;

	DragDropAction animator;

	/**
	 * Supplies the document, edit history, options and selection manager that both key actions
	 * work through.
	 */
	protected EditorContext context = null;

	/**
	 * A Runnable to scroll a rectangle into view. 
	 */
	class ScrollToRectTask implements Runnable {
	    Rectangle rect;
		ScrollToRectTask(Rectangle r) {
			rect = r;
		}
		/**
		 * Scrolls the rectangle captured at construction, so a scroll request can be queued as a
		 * Runnable and run later.
		 */
		public void run()  {
			scrollRectToVisible(rect);
		}
	}

	protected boolean dirty = false;
	
	
	private boolean demoMode = false;

	protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);
	
	
	private Image buffer = null;

	/**
	 * A focusable child component that receives keystrokes and input-method events on behalf of
	 * the editor it is built with.
	 */
	protected static class DragDropInput extends JComponent implements Accessible, FocusListener
	{
	    public class InputMethodRequester implements InputMethodRequests {

		      public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
		          AttributedCharacterIterator.Attribute[] attributes) {
		        // Input methods get plain text with no attributes, whatever attribute list they
		        // ask for.
		        return committedTextIterator(beginIndex, endIndex);
		      }

		      public int getCommittedTextLength() {
		        return editor.document.getLength();
		      }

		      public int getInsertPositionOffset() {
		        // New composed text is placed at the start index of selection2.
		        return editor.selection2.getStartIndex();
		      }

		      public TextHitInfo getLocationOffset(int x, int y) {
		        // Converts screen coordinates to component-local ones, then to a model point and a
		        // character index; for example, a screen point (500,300) over a component located
		        // at (450,280) becomes (50,20) before mapping.
		        Point p = getLocationOnScreen();
		        x -= p.x;
		        y -= p.y;
		        Point point = editor.toModelPoint(new Point(x, y));
		        int charIndex = editor.layout.charIndexAt(point, editor.document);
		        // Always reports the leading edge of the character found.
		        return TextHitInfo.leading(charIndex);
		      }

		      public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
		        return committedTextIterator(editor.selection2.getMinIndex(), editor.selection2.getMaxIndex());
		      }

		      public Rectangle getTextLocation(TextHitInfo info) {
		        int charIndex;
		        if (info.isLeadingEdge()) {
		          charIndex = info.getCharIndex();
		        }
		        else {
		          // A trailing-edge hit stands for the position after the character, so the
		          // trailing edge of character 4 returns the bounds of character 5.
		          charIndex = info.getCharIndex() + 1;
		        }

		        Rectangle rect = editor.layout.charBounds(charIndex);
		        Point p = getLocationOnScreen();
		        // Layout bounds are component-local, and input methods expect screen coordinates.
		        rect.translate(p.x, p.y);
		        return rect;
		      }

		      public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attrs) {
		        // Returning null tells the input method that no committed text can be taken back.
		        return null;
		      }

		      // helper

		      private AttributedCharacterIterator committedTextIterator(int beginIndex, int endIndex) {
		        // Takes end minus begin characters from begin and iterates over the whole string;
		        // for begin 3 and end 7 this reads getText(3, 4) and iterates over offsets 0 to 4.
		        AttributedString as = new AttributedString(editor.document.getText(beginIndex, endIndex - beginIndex));
		        return as.getIterator(null, 0, endIndex - beginIndex);
		      }
		}
		/**
		 * Forwards the committed text of an input method to the component
		 * as key typed events.
		 */
		public class InputMethodHandler implements InputMethodListener
		{

			public void inputMethodTextChanged(InputMethodEvent event)
			{
				// This checks the canvas's own active flag, not the editor's field of the same
				// name, together with the editor's composing flag.
				if ( !active || editor.composing )
					return;
		
				if (!event.isConsumed())
				{
					// inserting new text
					AttributedCharacterIterator newText = event.getText();
					// Only the first committedCount characters are committed; any that follow are
					// still being composed and are not forwarded.
					int committedCount = event.getCommittedCharacterCount();
					if (newText != null)
					{
						newText.first();
		  
						// insert committed text
						char ch = newText.current();
						// Each committed character becomes its own KEY_TYPED event sent through
						// the canvas's key processing; with text "abc" and a committed count of 2,
						// only 'a' and 'b' are sent.
						while (committedCount > 0)
						{
							KeyEvent keyEvent = new KeyEvent(editor.getCanvas(),KeyEvent.KEY_TYPED,EventQueue.getMostRecentEventTime(), 0,KeyEvent.VK_UNDEFINED, ch);
							DragDropInput.this.processKeyEvent(keyEvent);
							ch = newText.next();
							committedCount--;
						}
					}
					// Consumed even when the event carries no text, so listeners that check
					// isConsumed leave it alone.
					event.consume();
				}
			}
		
			/**
			 * Caret moves inside composed text are ignored; only committed text changes the
			 * document.
			 */
			public void caretPositionChanged(InputMethodEvent event)
			{
			}
		}
	 
	    
	    private final DocumentEditor editor;

	    /**
	     * Gates InputMethodHandler, which drops all input-method text while this is false.
	     */
	    boolean active;

		/*
		 * Support the interchange via drag and drop.
		 */
		private DragSource dragSource;
		private DragGestureListener dragListener;
		private int dragAction;
		private DropTarget dropTarget;
		private DropTargetListener dropTargetListener;
		private boolean dragEnabled;
	    
		/**
		 * Receives events from an input method and transmits them to the
		 * component as KeyEvents.
		 */
		private InputMethodHandler inputMethodListener;	    
	    
	    /**
	     * Made focusable so the canvas can take keyboard and input-method focus; it listens to its
	     * own focus changes, but both handlers are empty.
	     */
	    public DragDropInput(DocumentEditor editor_arg)
	    {
	        editor = editor_arg;
	        
	        setFocusable(true);

	        addFocusListener(this);
	    }

	    public void focusGained(FocusEvent e)
	    {
	    }

	    public void focusLost(FocusEvent e)
	    {
	    }
	}

	/**
	 * Handles key typed events processed as typing characters
	 */
	class TypeCharAction extends KeyAction
    {
        public void handleKey(KeyEvent e)
        {
            // The character and token at the lower end of the selection decide whether the key can
            // be typed in place.
            int index = selection.getMinIndex();
            char c0 = context.getDocument().getCharAt(index);
            Token token = document.tokenAt(index);

            char ch = e.getKeyChar();
            // A carriage return is treated as a newline, so both forms take the newline path
            // below.
            if( ch == '\r')
            	ch= '\n';

            if( ch != KeyEvent.CHAR_UNDEFINED) {
                // Shift, Left, Up, Right and Down (key codes 16, 37-40) register no edit element
                if (e.getKeyCode() != 16 && e.getKeyCode() != 37 && e.getKeyCode() != 38
                	&& e.getKeyCode() != 39 && e.getKeyCode() != 40) {
                    // Create the edit element, register with the undo mgr
                    char[] str = new char[1];
                    str[0] = ch;

                    // A one-character edit element is recorded only when no range is selected,
                    // clickCount is nonzero, the caret is not on its segment's last index, no
                    // newline is involved, and the token is neither a ContentBuilder nor a
                    // ReadOnlySpan; in a segment ending at 10, a caret at 9 records nothing.
                    if( !selection.hasChanged()) {
                        int p0 = selection.getMinIndex();

                        if (clickCount != 0
                            && p0 != document.getSegmentAt(p0).getEnd() -1
	                        && ch != '\n' && c0 != '\n'
                            // not within a content builder
                            && !(token instanceof ContentBuilder)
							// not within a read-only span
                            && !(token instanceof ReadOnlySpan))
                        {
                            context.getEditHistory().add(ElementFactory.createElement(
                               3,
                               0,
                               context,
                               selection.getMinIndex(),
                               1,
                               new String(str)));
                      	}
                    }
                }

                // Selected ranges, the document's last character, newlines, content builders and
                // read-only spans all go to handlers[0], the EditKeyAction; in a 20-character
                // document, typing at index 19 goes there.
                if ( selection.hasChanged())
                    handlers[0].handleKey(e);
                else if (index == context.getDocument().getCharCount() -1  )
                    handlers[0].handleKey(e);		
	            else if( ch == '\n' || c0 == '\n'
                	// not within a content builder
                    || token instanceof ContentBuilder
					// not within a read-only span
                    || token instanceof ReadOnlySpan)
                    handlers[0].handleKey(e);
                else {

                    // The local selection shadows the field, hence the qualified
                    // DocumentEditor.this.selection below. The result is applied once before the
                    // caret moves and once after it advances one index and scrolls, with the caret
                    // paused in between.
                    Selection selection = context.getDocument().typeCharacter(index, ch, true);
                    context.getSelectionManager().apply( selection, true, false, false);

                    Caret dc = getCaret();
                    if( dc != null) {
	                   	dc.setPaused(true);
    	            }
                    DocumentEditor.this.selection.selectIndexAndScroll(DocumentEditor.this.selection.getStartIndex() + 1, true);
                    context.getSelectionManager().apply( selection, false, true, true);
                    if( dc != null)
            	        dc.resume();
                }
            }
        }
    }

	/**
	 * Handles key typed events processed as editing commands
	 */
	class EditKeyAction extends KeyAction
    {
        public void handleKey(KeyEvent e)
        {

        	// empty selection range

        	if (selection2.caretRun.selectionSize() > 1)
        	{
	 			// to begin with, we erase old selection
			    Graphics offGraphics = offscreenImage.getGraphics();
				// Painting the same selection again in XOR mode flips its pixels back, which
				// erases it from the offscreen image.
				offGraphics.setXORMode(Color.white);
				offGraphics.setColor(Color.black);
				selection2.caretRun.paintSelection(offGraphics,selection2.anchorCell,selection2.activeCell);
				offGraphics.dispose();
			    selection2.caretRun.reset();
	 			
        		// Collapses the selection to the active cell before the canvas is repainted with a
        		// fresh Graphics that is then disposed.
        		selection2.selectSingle(selection2.activeCell);
				
				Graphics canvasGraphics = canvas.getGraphics();
				canvas.paint(canvasGraphics);
				canvasGraphics.dispose();

        	}
            // A selected range is left untouched when its start or its end is not editable; for
            // minimum 5 and length 3, the checks are isStartEditable(5, 3) and isEndEditable(5,
            // 8).
            if(    selection.hasChanged()
                    && (!context.getDocument().isStartEditable(
                            selection.getMinIndex(),
                            selection.getSelectionLength()) || !context.getDocument().isEndEditable(
                            selection.getMinIndex(),
                            selection.getMinIndex() + selection.getSelectionLength())))
                return;

			char ch = e.getKeyChar();
			// treat a carriage return as a newline
			if( ch == '\r')
			    ch = '\n';
            if( ch != KeyEvent.CHAR_UNDEFINED) {
                // Normal mode keeps Enter as '\n' and maps Shift+Enter to char 13; soft-break mode
                // swaps the two.
                if( ch == '\n') {
                	if( !context.getOptions().isSoftBreakMode()) {
                	    if( e.isShiftDown())
                	  	//<br>
                	  		ch = (char) 13;
                	} else {
	                	ch = (char) 13;
                		if( e.isShiftDown())
                			//<br>
                			ch = '\n';
                	}
                }

                // The undo element is built before the document changes, so it records the
                // positions from before the edit; the first two factory arguments pick the element
                // kind and are passed as they stand.
                UndoableEdit2 deleteText = null;
                char[] str = null;
                Point selinfo = null;

                // Shift, Left, Up, Right and Down (key codes 16, 37-40) register no edit element
                if (e.getKeyCode() != 16 && e.getKeyCode() != 37 && e.getKeyCode() != 38 &&
                      e.getKeyCode() != 39 && e.getKeyCode() != 40) {
                    // Create the edit element, register with the undo mgr
                    str = new char[1];
                    str[0] = ch;
                    if( selection.hasChanged()) {
                        if( null == selinfo) {
                            deleteText = ElementFactory.createElement(
                               3,
                               1,
                               context,
                               selection.getMinIndex(),
                               selection.getSelectionLength(),
                               new String(str));
                        }
                        else {
                            deleteText = ElementFactory.createElement(
                               3,
                               1,
                               context,
                               selinfo.x,
                               selinfo.y - selinfo.x,
                               new String(str));
                        }
                    }
                    else {
                        int p0 = selection.getMinIndex();
                        if( null != selinfo) {
                        	deleteText = ElementFactory.createElement(
                               3,
                               1,
                               context,
                               selinfo.x,
                               selinfo.y - selinfo.x,
                               new String(str));
                        } else if (clickCount != 0 && p0 != document.getSegmentAt(p0).getEnd() - 1) {
	                        deleteText = ElementFactory.createElement(
                                3,
                                1,
                                context,
                                selection.getMinIndex(),
                                1,
                                new String(str));
                        } else {
	                        // For a character other than a newline, the caret collapses to its
	                        // block's start before the element is created, so the element records
	                        // that index.
	                        if( ch != '\n') {
                            	int pos = context.getDocument().getBlockStart(
                                             p0);
                            	//Empty selection at the beginning of the block
                            	selection.selectSingle(pos);
    	                    }
                            deleteText = ElementFactory.createElement(
                               2,
                               2,
                               context,
                               selection.getMinIndex(),
                               1,
                               new String( str ));

                        }
                    }
                }

                // The segment under the caret is captured before any removal and passed to
                // insertCharacter later.
                Segment segment = context.getDocument().getSegmentAt(
                                   selection.getStartIndex());
                // The local selection shadows the field. Integer data on the result shifts the
                // caret back; with a minimum of 12 and data 2, the caret goes to 10.
                if( selection.hasChanged()) {
                    int index = selection.getMinIndex();
                    int length = selection.getSelectionLength();
                    Selection selection = context.getDocument().removeRange(
                                       index, length );
                    int redoAdjust = 0;
                    if( null != selection) {
                        Object data = selection.getData();
                        if( null != data && data instanceof Integer) {
                            redoAdjust = ((Integer) data).intValue();
                        }
                    }

                    DocumentEditor.this.selection.selectSingle(
                                   DocumentEditor.this.selection.getMinIndex() - redoAdjust);
					context.getSelectionManager().apply(selection,true, true, false);
                    // When removal yields no selection, the caret is moved forward and back one
                    // index to rescroll, and the handler returns without inserting the character.
                    if( selection == null) {
                        Caret dc = getCaret();
                        if( dc != null) {
	                       	dc.setPaused(true);
    	                }
        	            DocumentEditor.this.selection.selectIndexAndScroll(DocumentEditor.this.selection.getMinIndex() + 1, true);
                        DocumentEditor.this.selection.selectIndexAndScroll(DocumentEditor.this.selection.getMinIndex() - 1, true);
	                    context.getSelectionManager().apply( selection, false, true, true);
    	                if( dc != null)
            	            dc.resume();
                    	return;
                    }
                    // When several items were removed, only the first segment is applied as an
                    // ITEM selection; a first segment spanning 4 to 9 gives Selection(4, 5).
                    if( selection.getItems().length > 1) {
                        Segment[] segtest = new Segment[] {selection.getItems()[0]};
                        Selection test= new Selection(
                                           segtest[0].getStart(),
                                           segtest[0].getEnd() - segtest[0].getStart(),
                                           segtest,
                                           Selection.ITEM);
                        context.getSelectionManager().apply( test, true, false, false);
                    }
                }
                // For characters other than a newline, baseIndex moves to the start of the caret's
                // block, and insertCharacter uses that index.
                int baseIndex = selection.getMinIndex();
                int p0 = selection.getMinIndex();

                boolean selectBlock = false;
                // The length is captured before insertion. Block selection is kept only for a
                // newline typed at a segment's last index that actually changed the length, for
                // example 40 becoming 41.
                int newIndex = context.getDocument().getLength();

                if( ch == '\n' && p0 == context.getDocument().getSegmentAt(p0).getEnd() - 1) {
                    selectBlock = true;
                }
                if( ch != '\n') {
                    baseIndex = context.getDocument().getBlockStart(baseIndex);
                }
                Selection selectinsert = context.getDocument().insertCharacter(
                                baseIndex, ch, segment);
                selectBlock = selectBlock && context.getDocument().getLength() != newIndex;
				context.getDocument().clearAt(baseIndex, null, false);

                // The edit element gets its value cleared and joins the undo manager only after
                // the document has changed.
                if( deleteText != null) {
                    deleteText.setValue( (Object) null);
                    context.getEditHistory().getUndoManager().add(deleteText);
                }
                context.getSelectionManager().apply( selectinsert, true, false, false);

                // apply selection for block selection
                if( selectBlock && selectinsert != null) {

                    // get the segment and apply the item selection
                    Selection blockSelection = new Selection(
                           baseIndex + 1,
                           1,
                           context.getDocument().getSegments(
                                    baseIndex + 1, 1),
                           Selection.ITEM);

                    // Selects the single item just after the insert point, so a newline typed at a
                    // segment's end leaves the new block selected.
                    context.getSelectionManager().apply( blockSelection, true, true, false);

                }
                Caret dc = getCaret();
                if( dc != null) {
	                dc.setPaused(true);
    	        }
				// A successful insert puts the caret one past baseIndex. Otherwise the selection
				// is refreshed and the HtmlDocument's modified flag is cleared.
				if( selectinsert != null) {
                	selection.selectIndexAndScroll(
                                baseIndex + 1,
                                true);
                } else {
	                selection.refreshSelection();
    	            ((HtmlDocument)document).modified = false;
                }
	            // The selection manager is applied again after the caret moves, matching the
	            // two-step pattern used in TypeCharAction.
	            context.getSelectionManager().apply( selectinsert,false, true, true);
                // Resuming is queued on the event dispatch thread so it runs after pending events;
                // the Runnable calls getCaret() again when it runs instead of reusing dc.
                if( dc != null) {
					// resume the caret on the event dispatch thread
            	    final Runnable r = new Runnable() {
                	    public void run()
                    	{
	                    	getCaret().resume();
    	                }
        	        };
            	    try {
            	    	SwingUtilities.invokeLater( r);
            	    } catch( Exception e1) {
                		e1.printStackTrace();
                	}
                }
            }
		}
	}

	/**
	 *  Convenience base class for key task helper
	 */
	abstract class KeyAction {

		/**
		 * Each implementation gets the raw KeyEvent and does its own filtering on the key char and
		 * key code.
		 */
		public abstract void handleKey(KeyEvent e);

	}

	/**
	 * Static, so it has no implicit enclosing editor and takes one as an argument.
	 */
	static class AccessibleDocumentEditor extends JComponent.AccessibleJComponent {
		private final DocumentEditor editor;

		AccessibleDocumentEditor(DocumentEditor editor) {
			// The qualified superclass call makes the given editor the enclosing instance of the
			// inner AccessibleJComponent.
			editor.super();
			this.editor = editor;
		}
	}
}
