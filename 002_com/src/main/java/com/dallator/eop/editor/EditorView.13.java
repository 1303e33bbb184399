package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.DocumentSettings;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.Page;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.license.HtmlParser;
import com.dallator.eop.editor.util.FontUtil;
import com.dallator.eop.editor.util.TextBoundaries;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Swing component that shows a TextDocument and is notified as an EditorObserver; it also receives
 * mouse wheel events.
 */
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

  private final int maxLineCount = 6;

  private final Color highlightColor = new Color(255, 200, 200);

  private int lastX;

  private int anchorOffset = Integer.MAX_VALUE;

  int selectedIndex = -1;

  boolean editable = true;

  boolean animated = false;

  protected final int padding = 1;

  protected boolean dirty = false;

  InputHandler selection = null;

  private Vector changeListeners2;

  private Vector changeListeners;

  protected EditorController controller = null;

  protected CharacterLocator characterLocator = null;

  protected TextDocument document = null;

  protected InputHandler caret = null;

  protected ViewSupport viewSupport = null;

  protected Image offscreenImage = null;

  private Image cachedImage = null;

  private boolean bufferValid = false;

  private boolean updatePending = false;

  protected Rectangle visibleBounds = new Rectangle(0, 0, 0, 0);

  protected int mode = 102;

  private long lastPaintTime = 0L;

  /**
   * Component that draws the document for an EditorView and takes part in drag and drop, focus
   * handling and accessibility.
   */
  protected static class DocumentCanvas extends JComponent implements Accessible, FocusListener {

    boolean dropInProgress;

    private DragSource dragSource;

    private DragGestureListener dragGestureHandler;

    private DragSourceListener dragSourceHandler;

    private int dragActions;

    private int dragEndIndex;

    private DropTarget dropTarget;

    private boolean dragAllowed;

    /** true while a drag started in this canvas is in process. */
    boolean dragInProgress;

    private InputMethodHandler inputMethodHandler;

    private Dimension lastSize;

    /** the view this canvas belongs to. */
    private final EditorView editorView;

    /**
     * Exposes the view's document to assistive technology. Edits go through the controller's
     * editor and command processor rather than to the document directly.
     */
    public static class AccessibleEditorText extends JComponent.AccessibleJComponent implements AccessibleText, AccessibleAction,
            AccessibleEditableText {

      private final DocumentCanvas canvas;

      public AccessibleEditorText ( DocumentCanvas canvas ) {
        // AccessibleJComponent is an inner class of JComponent, so its constructor needs an
        // enclosing JComponent instance; the qualified super call supplies the canvas as that
        // instance.
        canvas.super();
        this.canvas = canvas;
      }

      public AccessibleEditableText getAccessibleEditableText () {
        return this;
      }

      public void cut ( int startIndex, int endIndex ) {
        // The edit applies only when startIndex is not negative and endIndex is below the document
        // length; otherwise the call is ignored. The length passed on is endIndex - startIndex.
        if ( endIndex < canvas.editorView.document.getLength() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().cut( startIndex, endIndex - startIndex );
        }
      }

      public void delete ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getLength() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().delete( startIndex, endIndex - startIndex, false );
        }
      }

      public String getTextRange ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getLength() && startIndex >= 0 ) {
          return canvas.editorView.document.getText( startIndex, endIndex - startIndex );
        }
        return null;
      }

      public void insertTextAtIndex ( int index, String text ) {
        if ( index < canvas.editorView.document.getLength() && index >= 0 ) {
          canvas.editorView.controller.getEditor().insertText( index, text );
        }
      }

      public void paste ( int index ) {
        if ( index < canvas.editorView.document.getLength() && index >= 0 ) {
          // Exceptions from the paste are swallowed.
          try {
            canvas.editorView.controller.getEditor().paste( index, 0, false, false );
          } catch ( Exception ex ) {
          }
        }
      }

      public void replaceText ( int startIndex, int endIndex, String text ) {
        if ( endIndex < canvas.editorView.document.getLength() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().replaceText( startIndex, endIndex - startIndex, text );
        }
      }

      public void selectText ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getLength() && startIndex >= 0 ) {
          // The caret moves to the start before the range is selected and the view repainted.
          canvas.editorView.controller.getEditor().setCaretPosition( startIndex, false );
          canvas.editorView.controller.getSelectionModel().select( startIndex, endIndex, true );
          canvas.editorView.updateSelection( null, false, true, true );
        }
      }

      /**
       * Applies the StyleConstants attributes in the set one by one, as editor commands over the
       * range. Both ends must lie in [0, length) of the text model or IllegalArgumentException is
       * thrown; a reversed range is swapped first.
       */
      public void setAttributes ( int startIndex, int endIndex, AttributeSet attributes ) {
        int length = canvas.editorView.controller.getTextModel().getLength();
        if ( startIndex >= 0 && startIndex < length && endIndex >= 0 && endIndex < length ) {
          if ( startIndex > endIndex ) {
            int swap = startIndex;
            startIndex = endIndex;
            endIndex = swap;
          }
          Enumeration attributeNames = attributes.getAttributeNames();
          Object oldValue = null;
          Object newValue = null;
          while ( attributeNames.hasMoreElements() ) {
            Object name = attributeNames.nextElement();
            // Keys are compared by identity, so only the StyleConstants objects themselves are
            // recognised and other names are skipped. A value of the wrong type skips that
            // attribute only.
            if ( name == StyleConstants.Bold ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Bold );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontBold", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Italic ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Italic );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontItalic", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Underline ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Underline );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontUnderline", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Subscript ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Subscript );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontSubScript", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Superscript ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Superscript );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontSuperScript", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.FontFamily ) {
              String attribute;
              try {
                attribute = (String) attributes.getAttribute( StyleConstants.FontFamily );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need String Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.getCommandProcessor().execute( "CmdFontSelect", startIndex, endIndex, false, attribute, null );
              continue;
            }
            if ( name == StyleConstants.FontSize ) {
              Object value = null;
              Integer attribute;
              try {
                attribute = (Integer) attributes.getAttribute( StyleConstants.FontSize );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Integer Object as Value" );
                ex.printStackTrace();
                continue;
              }
              // The size reaches the command as a decimal string; for example, Integer 12 becomes
              // "12".
              String size = attribute.toString();
              canvas.editorView.getCommandProcessor().execute( "CmdFontFontSize", startIndex, endIndex, false, size, null );
              continue;
            }
            if ( name == StyleConstants.Foreground ) {
              Object value = null;
              Color attribute;
              try {
                attribute = (Color) attributes.getAttribute( StyleConstants.Foreground );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Color Object as Value" );
                ex.printStackTrace();
                continue;
              }
              // The colour reaches the command as Color.toString(); for example, red gives
              // "java.awt.Color[r=255,g=0,b=0]".
              String color = attribute.toString();
              canvas.editorView.getCommandProcessor().execute( "CmdFontColorSelect", startIndex, endIndex, false, color, null );
            }
          }
          return;
        }
        throw new IllegalArgumentException();
      }

      public void setTextContents ( String text ) {
        try {
          // Exceptions from replacing the contents are swallowed.
          canvas.editorView.controller.getEditor().setContents( "http://", text );
        } catch ( Exception ex ) {
        }
      }

      public AccessibleText getAccessibleText () {
        return this;
      }

      public String getAfterIndex ( int part, int index ) {
        return getTextAt( part, index, 1 );
      }

      public String getAtIndex ( int part, int index ) {
        return getTextAt( part, index, 0 );
      }

      public String getBeforeIndex ( int part, int index ) {
        return getTextAt( part, index, -1 );
      }

      // part is a character (1), word (2) or sentence (3); direction selects the one before, at or after index
      private String getTextAt ( int part, int index, int direction ) {
        // Returns null for an index outside the document, an unknown part, or a missing neighbour.
        if ( index >= 0 && index < canvas.editorView.document.getLength() ) {
          switch ( part ) {
            case 1:
              if ( index + direction < canvas.editorView.document.getLength() && index + direction >= 0 ) {
                return canvas.editorView.document.getText( index + direction, 1 );
              }
              break;
            case 2: {
              // bounds holds the word's start and its exclusive end, since the length passed to
              // getText is end - start.
              int[] bounds = TextBoundaries.getWordBounds( canvas.editorView.document, index );
              switch ( direction ) {
                case -1:
                  if ( bounds[0] > 0 ) {
                    // The previous word is found from the character just before the current word's
                    // start.
                    int[] otherBounds = TextBoundaries.getWordBounds( canvas.editorView.document, bounds[0] - 1 );
                    return canvas.editorView.document.getText( otherBounds[0], otherBounds[1] - otherBounds[0] );
                  }
                  break;
                case 0:
                  return canvas.editorView.document.getText( bounds[0], bounds[1] - bounds[0] );
                case 1:
                  if ( bounds[1] < canvas.editorView.document.getLength() - 1 ) {
                    // The next word is looked up one character past the current word's end; for
                    // example, if the current word spans [0,2], the lookup starts at 3.
                    int[] otherBounds = TextBoundaries.getWordBounds( canvas.editorView.document, bounds[1] + 1 );
                    return canvas.editorView.document.getText( otherBounds[0], otherBounds[1] - otherBounds[0] );
                  }
                  break;
                default:
                  break;
              }
              break;
            }
            case 3: {
              // Sentences are answered with the text of the whole page containing the index.
              Page page = canvas.editorView.document.getPage( index );
              switch ( direction ) {
                case -1:
                  if ( canvas.editorView.document.getPreviousPage( page ) != null ) {
                    Page neighbour = canvas.editorView.document.getPreviousPage( page );
                    return canvas.editorView.document.getText( neighbour.getStart(), neighbour.getEnd() - neighbour.getStart() );
                  }
                  break;
                case 0:
                  return canvas.editorView.document.getText( page.getStart(), page.getEnd() - page.getStart() );
                case 1:
                  if ( canvas.editorView.document.getNextPage( page ) != null ) {
                    Page neighbour = canvas.editorView.document.getNextPage( page );
                    return canvas.editorView.document.getText( neighbour.getStart(), neighbour.getEnd() - neighbour.getStart() );
                  }
                  break;
                default:
                  break;
              }
              break;
            }
            default:
              break;
          }
          return null;
        }
        return null;
      }

      public int getCaretPosition () {
        return canvas.editorView.caret.getCursor();
      }

      /**
       * Strong counts as bold and emphasis counts as italic. A vertical align of 1 maps to
       * subscript and 2 maps to superscript, and a missing colour is reported as black. A negative
       * index returns null.
       */
      public AttributeSet getCharacterAttribute ( int index ) {
        if ( index >= 0 ) {
          CharacterStyle style = canvas.editorView.document.getCharacterStyle( index );
          SimpleAttributeSet set = new SimpleAttributeSet();
          set.addAttribute( StyleConstants.Bold, new Boolean( style.isBold() || style.isStrong() ) );
          set.addAttribute( StyleConstants.Italic, new Boolean( style.isItalic() || style.isEmphasis() ) );
          set.addAttribute( StyleConstants.Underline, new Boolean( style.isUnderline() ) );
          set.addAttribute( StyleConstants.Subscript, new Boolean( style.getVerticalAlign() == 1 ) );
          set.addAttribute( StyleConstants.Superscript, new Boolean( style.getVerticalAlign() == 2 ) );
          set.addAttribute( StyleConstants.Foreground, style.getColor() == null ? Color.BLACK : style.getColor() );
          set.addAttribute( StyleConstants.FontFamily, style.getFontFamily() );
          set.addAttribute( StyleConstants.FontSize, new Integer( style.getFontSize() ) );
          return set;
        }
        return null;
      }

      public Rectangle getCharacterBounds ( int index ) {
        // Both -1 and characters the locator cannot place give an empty rectangle; other bounds
        // are converted from document to view coordinates.
        if ( index == -1 ) {
          return new Rectangle();
        }
        Rectangle rectangle = canvas.editorView.characterLocator.getCharacterBounds( index, canvas.editorView.document );
        if ( rectangle == null ) {
          return new Rectangle();
        }
        return canvas.editorView.toViewBounds( rectangle );
      }

      public int getCharCount () {
        // Reports one less than the text model length.
        return canvas.editorView.controller.getTextModel().getLength() - 1;
      }

      public int getIndexAtPoint ( Point point ) {
        // The point is converted to document coordinates before the lookup.
        return canvas.editorView.characterLocator.getIndexAtPoint( canvas.editorView.toDocumentPoint( point ), canvas.editorView.document );
      }

      public String getSelectedText () {
        return canvas.editorView.controller.getEditor().getText( canvas.editorView.caret.getSelectionStart(), canvas.editorView.caret.getAnchor() );
      }

      public int getSelectionEnd () {
        return canvas.editorView.caret.getSelectionEnd();
      }

      public int getSelectionStart () {
        return canvas.editorView.caret.getSelectionStart();
      }

      public AccessibleAction getAccessibleAction () {
        return this;
      }

      public boolean doAccessibleAction ( int index ) {
        return true;
      }

      public int getAccessibleActionCount () {
        return canvas.editorView.controller.getEditorActions().size();
      }

      public String getAccessibleActionDescription ( int index ) {
        // "Name" is the key used by Action.NAME; positions follow the order of the keys() array.
        Object[] keys = canvas.editorView.controller.getEditorActions().keys();
        if ( index >= 0 && index < keys.length ) {
          return (String) canvas.editorView.controller.getEditorActions().get( keys[index] ).getValue( "Name" );
        }
        return null;
      }

      public AccessibleRole getAccessibleRole () {
        return AccessibleRole.TEXT;
      }

      public AccessibleStateSet getAccessibleStateSet () {
        AccessibleStateSet accessibleStateSet = super.getAccessibleStateSet();
        accessibleStateSet.add( AccessibleState.EDITABLE );
        accessibleStateSet.add( AccessibleState.MULTI_LINE );
        return accessibleStateSet;
      }
    }

    /**
     * Performs a paste or drop described by the "EOPDATA" value stored on the action. actionType
     * decides whether content is taken as text, HTML, a move or a link.
     */
    public static class PasteAction extends AbstractAction {
      /**
       * the action type; one of TYPE_TEXT, TYPE_HTML, TYPE_MOVE or TYPE_LINK.
       */
      int actionType;

      static final int TYPE_MOVE = 2;

      static final int TYPE_TEXT = 0;

      static final int TYPE_HTML = 1;

      static final int TYPE_LINK = 3;

      private final DocumentCanvas canvas;

      /**
       * @param name the syymbolic name that will be used a a key to retrieve the correct action
       * @param type kind of paste action to be performed e.g. link, text, html,move
       */
      public PasteAction ( DocumentCanvas canvas, String name, int type ) {
        super( name, null );
        this.canvas = canvas;

        actionType = TYPE_TEXT;
        actionType = type;
      }

      public void actionPerformed ( ActionEvent e ) {
        // In text mode the "HTML" flavour is the plain string flavour, so the first branch below
        // also handles plain text. Other modes ask for text/html delivered as a String.
        DataFlavor HTML_FLAVOR = (actionType == TYPE_TEXT)
                ? DataFlavor.stringFlavor
                : new DataFlavor( "text/html; class=java.lang.String; charset=Unicode", "text/html" );
        DataFlavor URL_FLAVOR = new DataFlavor( "application/x-java-url; class=java.net.URL", "application/x-java-url" );

        Hashtable values = (Hashtable) getValue( "EOPDATA" );
        if ( values == null ) {
          return;
        }

        // All five entries of the EOPDATA table must be present; otherwise the action does
        // nothing.
        if ( values.get( "transferable" ) == null ||
                values.get( "action" ) == null ||
                values.get( "sourceStart" ) == null ||
                values.get( "sourceEnd" ) == null ||
                values.get( "targetLocation" ) == null ) {
          return;
        }

        // Returns only when editing is disallowed and the document is read-only at the same time.
        if ( !canvas.editorView.controller.getEditor().getProtection().isEditingAllowed() &&
                canvas.editorView.controller.getEditor().getProtection().isReadOnly() ) {
          return;
        }

        Transferable transferable = (Transferable) values.get( "transferable" );

        int action = ((Integer) values.get( "action" )).intValue();
        int sourceLocation = ((Integer) values.get( "sourceStart" )).intValue();
        int sourceLocationEnd = ((Integer) values.get( "sourceEnd" )).intValue();
        int targetLocation = ((Integer) values.get( "targetLocation" )).intValue();

        // Refresh is off while the content changes and is switched back on after the transfer. The
        // view is marked modified before anything is inserted.
        canvas.editorView.controller.getView().setRefreshEnabled( false );
        canvas.editorView.controller.getView().setModified( true );

        try {
          if ( actionType == TYPE_LINK ) {
            // pastingLink stays set for the whole transfer and is cleared afterwards.
            canvas.editorView.controller.pastingLink = true;
          }
          if ( transferable.isDataFlavorSupported( HTML_FLAVOR ) ) {
            String text = (String) transferable.getTransferData( HTML_FLAVOR );

            // indexOf(0) looks for the NUL character; any found are stripped before further
            // handling.
            if ( text.indexOf( 0 ) != -1 ) {
              text = FontUtil.stripNullCharacters( text );
            }
            // Non-text modes convert the HTML before it is inserted or moved.
            if ( actionType != TYPE_TEXT ) {
              text = canvas.editorView.controller.getEditor().convertHtml( text );
            }

            // ---- DND handling ----
            if ( canvas.dragInProgress ) {
              // Source offsets travel as a Point whose x is the start and y the end, so y - x is
              // the length. If normalizeRange returns null, the raw range from the drag data is
              // used unchanged.
              Point sourcePoint = EditActions.normalizeRange( new Point( sourceLocation, sourceLocationEnd ), false, canvas.editorView.document );
              if ( sourcePoint == null ) {
                sourcePoint = new Point( sourceLocation, sourceLocationEnd );
              }

              if ( TYPE_TEXT == actionType ) {
                // Only text drops are prepared for the target location.
                text = canvas.editorView.controller.getEditor().prepareText( targetLocation, text );
              }

              // A move is refused with a beep unless the source is unlocked, deletable and movable
              // and the target accepts an insertion. Refresh is re-enabled here because this
              // return skips the cleanup at the end of the method.
              if ( action == DnDConstants.ACTION_MOVE ) {
                if ( ((EditableTextModel) canvas.editorView.controller.getTextModel()).isLocked(
                        sourcePoint.x, sourcePoint.y - sourcePoint.x )
                        || !canvas.editorView.controller.getEditor().canDelete( sourcePoint.x, sourcePoint.y - sourcePoint.x, true )
                        || !canvas.editorView.controller.getEditor().canMove( sourcePoint.x, sourcePoint.y )
                        || !canvas.editorView.controller.getEditor().canInsert( targetLocation, 0 )
                        || 0 >= canvas.editorView.document.checkInsertion( targetLocation, 1 ) ) {
                  Toolkit.getDefaultToolkit().beep();
                  canvas.editorView.controller.getView().setRefreshEnabled( true );
                  return;
                }

                try {
                  // When the controller asks for plain-text pastes, the moved content is the
                  // string flavour rather than the converted HTML.
                  if ( canvas.editorView.controller.isPlainTextPaste() ) {
                    String tt = canvas.editorView.controller.getEditor()
                            .prepareText( targetLocation, (String) transferable.getTransferData( DataFlavor.stringFlavor ) );
                    canvas.editorView.controller.getEditor().moveText(
                            sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, tt, true );
                  } else {
                    canvas.editorView.controller.getEditor()
                            .moveText( sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, text, actionType == TYPE_TEXT );
                  }
                } catch ( Exception ex ) {
                  // Any failure of the move falls back to moving the plain string flavour,
                  // prepared for the target, so the drop still completes without markup.
                  String tt = canvas.editorView.controller.getEditor()
                          .prepareText( targetLocation, (String) transferable.getTransferData( DataFlavor.stringFlavor ) );
                  canvas.editorView.controller.getEditor().moveText(
                          sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, tt, true );
                }
              } else if ( action == DnDConstants.ACTION_COPY ) {
                if ( actionType != TYPE_TEXT ) {
                  canvas.editorView.controller.getEditor().insertHtml( targetLocation, 0, text, true );
                } else {
                  canvas.editorView.controller.getEditor().insertText( targetLocation, text );
                }
              }
              // ---- DND hand ling end----
            } else if ( null != text && !"".equals( text ) ) {
              // ---- copy/paste  handling ----
              boolean done = false;
              try {
                if ( actionType != TYPE_TEXT ) {
                  // Clipboard HTML in the CF_HTML format marks the copied part with StartFragment
                  // and EndFragment comments; only the text between them is kept.
                  final String start = "<!--StartFragment-->";
                  int startOfText = 0;
                  int endOfText = 0;
                  if ( null != text && 0 <= (startOfText = text.indexOf( start ))
                          && 0 <= (endOfText = text.indexOf( "<!--EndFragment-->" )) ) {
                    try {
                      StringBuffer html = new StringBuffer( "<html>" );
                      // extractHead receives a buffer that starts with "<html>". When it returns
                      // non-blank text, the fragment is appended to that buffer inside body tags.
                      // A parsing exception leaves the text as received.
                      String body = HtmlParser.extractHead(
                              DocumentSettings.parserOptions, text, false, html );
                      text = text.substring( startOfText + start.length(), endOfText );
                      if ( null != body && 0 < body.trim().length() ) {
                        html.append( "<body>" ).append( text ).append( "</body></html>" );
                        text = html.toString();
                      }
                    } catch ( Exception e3 ) {
                    }
                  }
                  // Move and link pastes go through the strict filter; HTML pastes go through the
                  // ordinary one.
                  if ( actionType == TYPE_MOVE || actionType == TYPE_LINK ) {
                    text = canvas.editorView.controller.getHtmlFilter().filterStrict( text, "" );
                  } else if ( actionType == TYPE_HTML ) {
                    text = canvas.editorView.controller.getHtmlFilter().filter( text, "" );
                  }

                  canvas.editorView.controller.getEditor().insertHtml( targetLocation, 0, text, true );

                  done = true;
                }
              } catch ( Exception bla ) {
                bla.printStackTrace();
              }
              // Plain-text pastes, and HTML pastes whose filtering or insertion threw, insert the
              // string flavour instead.
              if ( !done ) {
                text = (String) transferable.getTransferData( DataFlavor.stringFlavor );
                canvas.editorView.controller.getEditor().insertText( targetLocation, text );
              }
            }
          } else if ( transferable.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
            // Each file becomes a file URL and then markup. Every file is inserted at the same
            // targetLocation, which is never advanced.
            Iterator i = ((List) transferable.getTransferData( DataFlavor.javaFileListFlavor )).iterator();
            while ( i.hasNext() ) {
              File file = (File) i.next();
              String content = file.toURL().toString();
              content = canvas.editorView.controller.getEditor().createFileMarkup( content, null );
              if ( actionType == TYPE_MOVE || actionType == TYPE_LINK ) {
                content = canvas.editorView.controller.getHtmlFilter().filterStrict( content, "" );
              } else if ( actionType == TYPE_HTML ) {
                content = canvas.editorView.controller.getHtmlFilter().filter( content, "" );
              }

              boolean done = false;
              try {
                if ( actionType != TYPE_TEXT ) {
                  canvas.editorView.controller.getEditor().insertHtml( targetLocation, 0, content, true );
                  done = true;
                }
              } catch ( Exception bla ) {
                bla.printStackTrace();
              }
              if ( !done ) {
                canvas.editorView.controller.getEditor().insertText( targetLocation, content );
              }
            }
          } else if ( transferable.isDataFlavorSupported( URL_FLAVOR ) ) {
            String url = ((URL) transferable.getTransferData( URL_FLAVOR )).toString();

            Hashtable h = new Hashtable();
            // The inserted link carries only an href attribute.
            h.put( "href", url );

            canvas.editorView.controller.getEditor().insertLink( targetLocation, 0, h );
          } else {
            // Last resort: a string flavour is prepared for the target and inserted as text.
            if ( transferable.isDataFlavorSupported( DataFlavor.stringFlavor ) ) {
              String s = (String) transferable.getTransferData( DataFlavor.stringFlavor );
              String text = canvas.editorView.controller.getEditor().prepareText( targetLocation, s );
              canvas.editorView.controller.getEditor().insertText( targetLocation, text );
            }
          }
        } catch ( Exception exc ) {
          // Exceptions are printed and swallowed so the cleanup below still runs.
          exc.printStackTrace();
        }

        canvas.editorView.controller.pastingLink = false;
        canvas.editorView.controller.getView().setRefreshEnabled( true );
        // Collapses the selection to its cursor, then repaints the selection.
        canvas.editorView.selection.reset( canvas.editorView.selection.getCursor() );
        canvas.editorView.controller.getView().updateSelection( null, false, true, true );
      }
    }
  }
}
