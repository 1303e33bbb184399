package com.dallator.eop.editor;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.NodeAttributes;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.EditableDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.wutka.dtd.DTD;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DocumentEditor
{
  EditorSettings document;

  EditorView selectionController;

  EditorModel selection;

  DocumentContext model;

  private Vector changes;

  private String url = null;

  com.common.engine.WinterTreeEngine handler;
  private String lastInput;

  private String[] defaultAttributes =
      {"", ""};
  private DtdHtmlWriter htmlWrapper;
  private Runnable pendingTask;

  public void insertImage( int offset, int orientation, String url, int width, int height, String alt, int hSpace, Hashtable attrs )
  {
    if( document.getEditorModel().isModified() && !model.canModify( offset, offset + orientation ) )
    {
      return;
    }
    Selectable cmd = EditOps.createCommand( 9, 1, document, offset, orientation, null );

    document.getUndoHistory().add( cmd );

    if( document.getEditorModel().isModified() )
    {
      com.dallator.eop.editor.document.ItemGroup group = model.getGroup( offset, orientation );
      selection.setOffset( offset );
      selectionController.setDocumentFull( group, true, false, false );
    }

    // The align value is passed on only when it is present and not empty. Otherwise null is
    // passed.
    String align = attrs != null && attrs.get( "align" ) != null && !attrs.get( "align" ).equals( "" ) ? ( String )attrs.get( "align" ) : null;
    // Undo stays off while the model is edited, so the single command added above is the only
    // history entry for this insert.
    document.setUndoEnabled( false );
    com.dallator.eop.editor.document.ItemGroup update = model.insertImage( offset, null, url, width, height, alt, hSpace, align );
    com.dallator.eop.editor.document.ImageElement image = null;
    if( null != update.getTag() )
    {
      image = ( com.dallator.eop.editor.document.ImageElement )update.getTag();
      // The undo command stores the image's index so undo can find the inserted element.
      cmd.setData( new Integer( model.indexOf( image ) ) );
    }
    if( null != image )
    {
      if( null != attrs )
      {
        List allowed = model.getAllowedChildren( "img" );
        Set<Map.Entry> set = attrs.entrySet();
        for( Map.Entry entry : set ) 
        {
          String name = ( String )entry.getKey();
          String value = ( String )entry.getValue();
          // Only attribute names in the allowed list for img are copied, and empty values are
          // skipped.
          if( allowed.contains( name ) && value.length() > 0 )
          {
            image.setAttribute( name, value );
          }
        }
      }
      com.dallator.eop.editor.document.nodes.ContentElement elem = image.getStyledElement();
      String nodeText;
      NodeAttributes attributes;
      // In tracking mode, an image with no text and no rodiff:index is marked as inserted and
      // given ids and names. attributes is assigned only when this part of the condition is
      // reached.
      if( isTracking() && null != elem && ( null == ( nodeText = model.getNodeText( elem ) ) || 0 >= nodeText.length() ) && null == ( attributes = elem.getAttributes() ).getProperty( "rodiff:index" ) )
      {
        attributes.setProperty( "rodiff:insert", "true" );
        com.dallator.eop.editor.document.nodes.HtmlDocument doc = model.getDocumentTree();
        elem.applyNames( doc.getIds(), doc.getNames(), document );
      }
    }
    selectionController.setDocumentFull( update, true, false, false );
    ScrollControl drawer = null;
    if( selectionController.isCaretEnabled() )
    {
      drawer = selectionController.getCaretPainter();
    }
    if( null != drawer )
    {
      drawer.setVisible( true );
    }
    // The caret is placed just after the image, which occupies one position.
    selection.setSelected( offset + 1, true );
    selectionController.setDocumentAndReset( update, false );
    if( null != drawer )
    {
      drawer.update();
    }
    document.setUndoEnabled( true );
  }

  public void updateAttributes( int position, Hashtable newAttributes )
  {
    if( newAttributes == null )
    {
      return;
    }
    // The element at position must be a PageSettings. Any other type fails the cast.
    com.dallator.eop.editor.document.PageSettings oldPage = ( com.dallator.eop.editor.document.PageSettings )model.getElementAt( position );
    // A snapshot of the current attributes is taken before the replacement, so the undo command
    // can restore them.
    Hashtable oldAttributes = new Hashtable();
    Set set = oldPage.getAttributes().toMap().keySet();
    for( java.util.Iterator it = set.iterator(); it.hasNext(); )
    {
      String name = ( String )it.next();
      oldAttributes.put( name, oldPage.getProperty( name ) );
    }
    document.getUndoHistory().add( EditOps.createCommand( 9, 2, document, position, 0, oldAttributes ) );

    com.dallator.eop.editor.document.ItemGroup update = model.replaceAttributes( position, newAttributes );
    ScrollControl drawer = selectionController.getCaretPainter();
    if( drawer != null )
    {
      drawer.setVisible( true );
    }
    selectionController.setDocumentFull( update, true, true, true );
    selection.clearSelection();
  }

  public void insertHtml( String newText, String startTag ) throws Exception
  {
    replaceHtml( newText, startTag, false, false );
  }

  public void replaceHtml( String newText, String startTag, boolean keepValid, boolean isCss ) throws Exception
  {
    selectionController.setBorderVisible( true );
    com.dallator.eop.editor.document.ItemGroup newModel = null;
    // The view is writable only while the content is replaced, and is set read-only again at the
    // end.
    selectionController.setReadOnly( false );
    ScrollControl caret = selectionController.getCaretPainter();
    if( null != caret )
    {
      caret.reset();
    }
    try
    {
      clearDocument( keepValid );
      document.setUndoEnabled( false );
      newModel = model.replaceText( true, newText, startTag, isCss );
    }
    catch( Exception e )
    {
      selectionController.setReadOnly( true );
      document.setUndoEnabled( true );
      // A parse failure restores read-only and undo state before rethrowing. Only the message is
      // kept, not the cause.
      throw new Exception( e.getMessage() );
    }
    try
    {
      // With keepValid set, the view is not re-laid out from the new model.
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, true, false, false );
      }
      if( null != caret )
      {
        caret.setVisible( true );
      }
      selectionController.setBackground( model.getBackground() );
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, false, true, true );
      }
      selection.clearSelection();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    selectionController.setReadOnly( true );
    document.setUndoEnabled( true );
    notifyListeners();
  }

  public void replaceHtmlQuietly( String newText, String startTag, boolean keepValid, boolean isCss ) throws Exception
  {
    com.dallator.eop.editor.document.ItemGroup newModel = null;
    // In fragment mode the border, the read-only state and the selection are left as they are.
    if( !document.isFragmentMode() )
    {
      selectionController.setBorderVisible( true );
      selectionController.setReadOnly( false );
    }
    ScrollControl caret = selectionController.getCaretPainter();
    if( null != caret )
    {
      caret.reset();
    }
    try
    {
      clearDocument( keepValid );
      document.setUndoEnabled( false );
      newModel = model.replaceText( false, newText, startTag, isCss );
    }
    catch( Exception e )
    {
      if( !document.isFragmentMode() )
      {
        selectionController.setReadOnly( true );
      }
      document.setUndoEnabled( true );
      throw new Exception( e.getMessage() );
    }
    try
    {
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, true, false, false );
      }
      if( null != caret )
      {
        caret.setVisible( true );
      }
      selectionController.setBackground( model.getBackground() );
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, false, true, true );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    if( !document.isFragmentMode() )
    {
      selection.clearSelection();
      selectionController.setReadOnly( true );
    }
    document.setUndoEnabled( true );
    notifyListeners();
  }


  private com.dallator.eop.editor.document.ItemGroup parseDocument( String str, EditorSettings doc_model, DocumentContext doc_this )
      throws Exception
  {
    com.dallator.eop.editor.document.ItemGroup update = null;
    try
    {
      repaintView();
      doc_model.setDocument( ( DefaultStylesheet )null );
      if( doc_model.hasCssSource() )
      {
        try
        {
          com.dallator.eop.editor.html.CssHandler handler = new com.dallator.eop.editor.html.CssHandler( doc_model, doc_model.getCssContext() );
          String results = com.dallator.eop.editor.util.TextLoader.readText( doc_model, doc_model.getDocumentProperties() );
          handler.parseByMode( results, ( byte )2 );
          doc_model.getDocumentHandler().commit();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
      // Before loading, the document is reset to one default block at offset 0 with length 1,
      // styled as valid, and marked as not dirty.
      doc_this.reset();
      doc_this.clearContent();
      doc_this.insertBlock( doc_this.getDefaultBlock(), 0, 1 );
      doc_this.applyStyle( 0, 1, null, new TextAttributes( "valid", 1, true, true, true, Color.white ) );
      ( ( EditableDocument )doc_this ).dirty = false;
      doc_model.setUndoEnabled( false );
      update = doc_this.loadSource( str );
    }
    catch( Exception e )
    {
      doc_model.setUndoEnabled( true );
      throw new Exception( e.getMessage() );
    }
    doc_model.setUndoEnabled( true );
    notifyListeners();

    return update;
  }

  /**
   * Returns the offset at which a fragment may be inserted, or -1 if the
   * position lies at an open table.
   */
  public int resolveOffset( int offset, int width )
  {
    // A zero-width insert is moved to the start of its element. It is refused if that start lies
    // outside [getFirstIndex, getSize) or inside an open table.
    if( 0 == width )
    {
      int start = model.getElementStart( offset );
      com.dallator.eop.editor.document.nodes.TreeNode node = model.getElementAt( start ).getNode();
      if( start < model.getFirstIndex() || start >= model.getSize() || node instanceof StyledElement && ( ( com.dallator.eop.editor.document.nodes.ContentElement )node ).isOpenTable() )
      {
        return -1;
      }
      offset = start;
    }
    else
    {
      com.dallator.eop.editor.document.nodes.TreeNode node = model.getCellAt( offset + width ).getTargetNode();
      // With a range, the insert is refused only when both ends fall exactly on cell starts and
      // the end cell's node is an open table.
      if( model.getCellAt( offset ).getStart() == offset && model.getCellAt( offset + width ).getStart() == offset + width && node instanceof StyledElement
          && ( ( com.dallator.eop.editor.document.nodes.ContentElement )node ).isOpenTable() )
      {
        return -1;
      }
    }
    return offset;
  }

  public void insertHtmlAt( int offset, int orientation, String text, boolean undo ) throws Exception
  {
    insertFragment( offset, orientation, text, undo, true, null );
  }

  public void insertFragment( int offset, int width, String text, boolean undo, boolean doUndo, BlockContext deleteRange ) throws Exception
  {
    int anchor = offset;
    String newText = text;
    EditOps.RowCommand change = null;
    if( !isEditableRange( offset, width, false ) )
    {
      return;
    }
    if( !canInsertAt( offset, width ) )
    {
      selectionController.setDocumentFull( null, false, true, true );
      return;
    }
    if( !model.isEditable() )
    {
      return;
    }
    if( null == newText )
    {
      return;
    }
    boolean hasSelection = selection.isModified();
    if( null != deleteRange )
    {
      // A supplied delete range overrides the caller's undo flag and selection. Undo is recorded
      // here only when the range carries no command of its own, and the selection spans origin.x
      // to endOffset.
      doUndo = null == deleteRange.undoCommand;
      hasSelection = deleteRange.origin.x < deleteRange.endOffset;
      if( hasSelection )
      {
        offset = deleteRange.origin.x;
        selection.setStart( offset );
        anchor = deleteRange.endOffset;
        selection.setEnd( anchor );
        width = anchor - offset;
      }
    }
    else
    {
      // Without a delete range, the target is snapped by resolveOffset. A negative result means an
      // open table, which is refused with a beep.
      offset = resolveOffset( offset, width );
      if( 0 > offset )
      {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    newText = wrapWithDoctype( text );
    if( undo )
    {
      try
      {
        getCommandFactory().validate( newText, document.getDocumentUrl(), document.getDocumentId(), true );
      }
      catch( Exception e )
      {
        throw e;
      }
    }
    com.dallator.eop.editor.document.ItemGroup update = null;
    EditOps.RowCommand reposted = null;
    if( doUndo && hasSelection && null == change )
    {
      reposted = ( EditOps.RowCommand )EditOps.createCommand( 3, 1, document, offset, width, null );
    }
    if( null != change )
    {
      reposted = change;
    }
    if( hasSelection )
    {
      update = model.getGroup( offset, width );
      int k = 0;
      Object c = null;
      if( null != update && null != ( c = update.getTag() ) && c instanceof Integer )
      {
        k = ( ( Integer )c ).intValue();
      }
      // The group's Integer tag is a count to step back by, so the insert lands at the start of
      // the removed group. With offset 20 and tag 3, the insert happens at 17.
      offset = offset - k;
      selection.setOffset( offset );
      selectionController.setDocumentFull( update, true, false, false );
      if( null != deleteRange )
      {
        offset = com.dallator.eop.editor.document.DocumentUtils.findPreviousOffset( deleteRange.position, selection.getFlags(), model );
      }
      else
      {
        com.dallator.eop.editor.document.nodes.TreeNode node = model.getCellAt( offset ).getTargetNode();
        if( ( node instanceof StyledElement ) )
        {
          StyledElement elem = ( StyledElement )node;
          if( elem.isInline() && !elem.isOpenTable() )
          {
            int anchor2 = model.getElementStart( offset );
            if( ( anchor2 >= model.getFirstIndex() ) && ( anchor2 < model.getSize() ) )
            {
              offset = anchor2;
            }
          }
        }
      }
    }
    try
    {
      Selectable reposted2 = null;
      if( doUndo && !hasSelection && null == change )
      {
        reposted2 = EditOps.createCommand( 2, 2, document, offset, -1, text );
      }
      document.setUndoEnabled( false );
      update = model.insertText( text, offset, deleteRange );
      // The offset advances past the inserted items so the caret ends up after them. With offset
      // 17 and a count of 5, the caret goes to 22.
      offset = null != update ? offset + update.getCount() : offset;
      if( doUndo && ( null != reposted || ( null != update && 0 < update.getCount() ) ) )
      {
        // The deletion of the selection and the insertion are merged into one undo step, so a
        // single undo restores the replaced text.
        document.getUndoHistory().requestMerge();
        if( null != reposted )
        {
          reposted.setData( ( Object )null );
        }
        else if( null != update && !hasSelection && null != reposted2 )
        {
          document.getUndoHistory().add( reposted2 );
          reposted2.setData( ( Object )null );
        }
        if( hasSelection || null != change )
        {
          reposted.setCount( new Integer( update.getCount() ) );
          document.getUndoHistory().add( reposted );
        }
      }
      selectionController.setDocumentFull( update, true, false, false );
      // Tables collected during the insert are re-spaced and redrawn over their full row bounds.
      // The list is then cleared so the next edit does not process them again.
      List array = document.getUndoList();
      if( null != array )
      {
        java.util.Iterator it = array.iterator();
        while( it.hasNext() )
        {
          com.dallator.eop.editor.document.TableGrid table = ( com.dallator.eop.editor.document.TableGrid )it.next();
          table.normalizeSpacing();
          table.setDirty( true );
          com.dallator.eop.editor.document.ItemGroup group = new com.dallator.eop.editor.document.ItemGroup( table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), com.dallator.eop.editor.document.ItemGroup.GROUP );
          selectionController.setDocumentFull( group, true, false, false );
        }
        array.clear();
      }
      if( null != deleteRange )
      {
        if( null != deleteRange.element )
        {
          update = model.findBlock( ( StyledElement )deleteRange.element );
        }
        if( null != deleteRange.undoCommand )
        {
          deleteRange.undoCommand.setData( ( Object )null );
          document.getUndoHistory().mergeNext().add( deleteRange.undoCommand );
        }
        selectionController.setDocumentFull( update, true, false, false );
      }
      ScrollControl drawer = null;
      if( selectionController.isCaretEnabled() )
      {
        drawer = selectionController.getCaretPainter();
      }
      if( null != drawer )
      {
        drawer.setVisible( true );
      }
      selection.setAnchor( offset );
      selection.clearSelection();
      selectionController.setDocumentFull( update, false, true, true );
      if( null != drawer )
      {
        drawer.update();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      if( null != update )
      {
        selectionController.setDocumentFull( update, true, false, false );
      }
    }
    // Undo is re-enabled even after a failed insert, because the catch block above does not
    // rethrow.
    document.setUndoEnabled( true );
    if( document.pasting )
    {
      selectionController.refresh( ( com.dallator.eop.editor.document.ItemGroup )null );
    }
  }

  public String wrapWithDoctype( String text )
  {
    boolean html = false;
    if( -1 != text.indexOf( "<html" ) )
    {
      com.dallator.eop.editor.html.HtmlParser p = new com.dallator.eop.editor.html.HtmlParser( document, "http://", text, 0, model, -1 );
      try
      {
        // Only a document whose closing html tag the parser finds is passed through unchanged. A
        // parse error counts as not complete, and the text gets wrapped.
        html = p.isDoneCheck() && p.findEndTag( "html" );
      }
      catch( Exception notfound )
      {
      }
      p.close();
    }
    if( !html )
    {
      // htmlWrapper is rebuilt from the current DTD on every wrap, replacing any context set
      // through setDtdContext.
      htmlWrapper = DtdHtmlWriter.create( ( DTD )getDocumentObject(), this );
      String header = DtdHtmlWriter.headerOf( htmlWrapper );
      String prefix = document.getPrefix();
      // The document prefix is added only when the DTD header does not already start with it. The
      // result is prefix, header, text, footer.
      return ( null != prefix && !header.startsWith( prefix ) ? prefix : "" ) + header + text + DtdHtmlWriter.footerOf( htmlWrapper );
    }
    return text;
  }

  public void setDtdContext( Object input )
  {
    htmlWrapper = DtdHtmlWriter.create( input, this );
  }


  public String ensureHtmlHead( String body )
  {
    if( -1 != body.indexOf( "<head" ) )
    {
      com.dallator.eop.editor.html.HtmlParser p = new com.dallator.eop.editor.html.HtmlParser( document, "http://", body, 0, model, -1 );
      boolean head = false;
      try
      {
        head = p.isDoneCheck() && p.findEndTag( "head" );
      }
      catch( Exception notfound )
      {
      }
      p.close();
      if( head )
      {
        return body;
      }
    }
    // Without a complete head, the text becomes the head of an empty skeleton document.
    // "<title>t</title>" turns into "<html><head><title>t</title></head><body></body></html>".
    return "<html><head>" + body + "</head><body></body></html>";
  }

  public String extractBody( String text )
  {
    if( null == text )
    {
      throw new IllegalArgumentException();
    }
    if( -1 != text.indexOf( "<body>" ) )
    {
      // The last "<body>" is paired with the first "</body>", and only a bare tag without
      // attributes is recognised.
      int begin = text.lastIndexOf( "<body>" );
      int end = text.indexOf( "</body>" );
      if( begin != -1 && end != -1 )
      {
        // The 6 characters of "<body>" are skipped, then one LF or CRLF line break.
        // "<body>\r\nHi</body>" gives "Hi".
        begin += 6;
        if( '\n' == text.charAt( begin ) )
        {
          begin++;
        }
        else if( '\r' == text.charAt( begin ) && '\n' == text.charAt( begin + 1 ) )
        {
          begin += 2;
        }
        text = text.substring( begin, end );
        String copy = text.trim();
        // A body holding only whitespace is returned as the empty string. Otherwise the content
        // keeps its surrounding whitespace.
        if( 0 == copy.length() )
        {
          text = copy;
        }
      }
    }
    return text;
  }


  boolean isEditableRange( int offset, int orientation, boolean ignore )
  {
    // With a selection, the range must be valid and modifiable. Without one, an empty range at an
    // offset with no margin is refused with a beep unless ignore is set.
    if( document.getEditorModel().isModified() )
    {
      if( !model.isRangeValid( offset, orientation ) || !model.canModify( offset, offset + orientation ) )
      {
        return false;
      }
    }
    else if( !ignore && 0 >= orientation && 0 >= model.getMarginOffset( offset, 1 ) )
    {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
    return true;
  }

  public Transferable copySelection( CaretState positionController, boolean ignore, boolean recursive, boolean selection, boolean copyOnly, DataFlavor flavor )
      throws Exception
  {
    int offset, anchor;
    com.dallator.eop.editor.document.TableGrid group = null;
    // An active table selection uses the table's top offset and height instead of the caret range.
    if( positionController.isActive() && null != ( group = positionController.getDocumentNode( true ) ) )
    {
      offset = group.getTopOffset();
      anchor = group.getTableHeight();
    }
    else
    {
      offset = positionController.getOffset();
      anchor = positionController.getAnchor();
    }
    return copyRangeContents( offset, anchor, ignore, recursive, selection, copyOnly, flavor );
  }

  public void copyRange( int offset, int orientation, boolean recursive, boolean selection ) throws Exception
  {
    copyRangeContents( offset, orientation, false, recursive, selection, false, null );
  }


  public Transferable copyRangeContents( int offset, int orientation, boolean copyOnly, boolean ignore, boolean recursive, boolean selection, DataFlavor flavor )
      throws Exception
  {
    Transferable result = null;
    if( !isEditableRange( offset, orientation, false ) )
    {
      return result;
    }
    if( !canInsertAt( offset, orientation ) )
    {
      selectionController.setDocumentFull( null, false, true, true );
      return result;
    }
    // creating a selection once initialises its static document flavor
    if( null == JwDocumentSelection.documentFlavor )
    {
      new JwDocumentSelection( null, null, null, null );
    }
    document.getChangeSet().setTracking( true );
    Transferable clipped[] = new Transferable[1];
    com.dallator.eop.editor.util.ClipboardHandler clipboard = document.getClipboardHandler();
    Object content = clipboard.paste( selection, recursive, flavor, clipped );
    if( content instanceof String )
    {
      String plainText = ( String )content;
      plainText = StyleImageUtil.replaceTabsWithSpaces( plainText );
      if( null != plainText )
      {
        try
        {
          // When plain-text fallback is requested or change tracking is on, the thrown exception
          // skips the HTML path, and the catch block inserts the system clipboard's string content
          // as plain text instead.
          if( ignore || ( ignore = isTracking() ) )
          {
            // fall back to inserting the clipboard's plain text
            clipped[0] = clipboard.getSystemClipboard().getContents( clipboard );
            throw new Exception();
          }
          DataFlavor flv = new DataFlavor( "text/html; class=java.lang.String; charset=Unicode", "text/html" );
          if( !clipboard.isCopied() && ( null == clipped[0] || !clipped[0].isDataFlavorSupported( flv ) && !clipped[0].isDataFlavorSupported( DataFlavor.imageFlavor ) ) )
          {
            insertText( offset, orientation, filterNewlines( offset, plainText ) );
          }
          else
          {
            boolean fragmentMode = false;
            document.pasting = copyOnly;
            // A clipboard string that starts with a table part (tr, td, tbody and so on) sets
            // fragmentMode, and then nothing is inserted here. Other copied content is wrapped
            // into a full document and flagged as an HTML paste.
            if( clipboard.isCopied() && !( fragmentMode = isTableFragment( plainText ) ) )
            {
              plainText = wrapWithDoctype( plainText );
              document.pastingHtml = true;
              document.pasting = true;
            }
            if( !fragmentMode )
            {
              insertHtmlAt( offset, orientation, plainText, true );
            }
          }
        }
        catch( Exception e )
        {
          if( !ignore && !clipboard.isCopied() )
          {
            e.printStackTrace();
          }
          try
          {
            insertText( offset, orientation, filterNewlines( offset, ( String )clipped[0].getTransferData( DataFlavor.stringFlavor ) ) );
          }
          catch( Exception noerror )
          {
          }
        }
      }
    }
    else if( content instanceof JwDocumentSelection )
    {
      JwDocumentSelection col = ( JwDocumentSelection )content;
      try
      {
        wrapWithDoctype( col.getHTMLContent() );
        document.pasting = copyOnly;
        insertHtmlAt( offset, orientation, col.getHTMLContent(), true );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
    else if( content instanceof Boolean )
    {
      // A Transferable is returned only when the clipboard handler answers Boolean.TRUE. Every
      // other branch inserts content and returns null.
      Boolean sync = ( Boolean )content;
      if( sync == Boolean.TRUE )
      {
        result = clipped[0];
      }
    }
    // The paste flags are reset on every path, including after a failed insert, so later edits are
    // not treated as pastes.
    document.pastingHtml = false;
    document.pasting = false;
    selectionController.setReadOnly( true );
    return result;
  }

  String stripNewlines( String text )
  {
    // Each run of CR and LF characters becomes one space: "a\r\n\nb" gives "a b".
    return text.replaceAll( "[\r\n]+", " " );
  }

  private boolean isTableFragment( String plainText )
  {
    if( null != plainText )
    {
      int pos = plainText.indexOf( "<t" );
      // The first "<t" must open the string, with only whitespace allowed before it.
      if( 0 == pos || ( 0 < pos && 0 == plainText.substring( 0, pos ).trim().length() ) )
      {
        String tag = null;
        String str = plainText.substring( pos + 1 );
        // thead and tbody are tested before th and td, so the longer tag name is matched first.
        // The character after the name must be '>', '/' or whitespace: "  <tr>" matches, "<table>"
        // does not.
        if( str.startsWith( ( tag = "tbody" ) ) || str.startsWith( ( tag = "tfoot" ) ) || str.startsWith( ( tag = "thead" ) ) || str.startsWith( ( tag = "th" ) ) || str.startsWith( ( tag = "td" ) ) || str.startsWith( ( tag = "tr" ) ) )
        {
          if( str.length() > tag.length() )
          {
            char ch = str.charAt( tag.length() );
            if( '>' == ch || '/' == ch || Character.isWhitespace( ( char )ch ) )
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public String filterNewlines( int offset, String plainText )
  {
    // Newlines are flattened only inside a tracked region.
    if( document.getDocumentOptions().isTracking() && document.getDocumentOptions().isTrackingAt( offset ) )
    {
      plainText = stripNewlines( plainText );
    }
    return plainText;
  }

  public void pasteAt( int offset, int anchor )
  {
    if( null == JwDocumentSelection.documentFlavor )
    {
      new JwDocumentSelection( null, null, null, null );
    }
    com.dallator.eop.editor.document.TableGrid group = null;
    com.dallator.eop.editor.document.TableGrid.Cell cell = null;
    EditorModel sel = null;
    if( null != ( sel = document.getEditorModel() ) )
    {
      // Table or cell bounds replace the arguments only when the arguments match the stored
      // selection exactly.
      if( sel.isActive() && offset == sel.getOffset() && anchor == sel.getAnchor() )
      {
        if( null != ( group = sel.getDocumentNode( true ) ) )
        {
          offset = group.getTopOffset();
          anchor = group.getTableHeight();
        }
        else if( null != ( cell = sel.getCellAtOrigin() ) )
        {
          offset = cell.getPosition();
          anchor = cell.getSpanLength();
        }
      }
    }
    // The range is copied first, then deleted by its kind: a whole table, cells, raw characters in
    // fragment mode, or else a plain range.
    selectRange( offset, anchor, true );
    if( group != null )
    {
      deleteTable( group, true );
    }
    else if( null != cell )
    {
      deleteCells( sel.getDocumentNode( false ), cell, true );
    }
    else if( document.isFragmentMode() )
    {
      removeChars( offset, anchor, true );
    }
    else
    {
      deleteRange( offset, anchor, false );
    }
  }

  public void selectRange( int offset, int anchor, boolean doCopy )
  {
    EditorModel sel = document.getEditorModel();
    // A copy happens only with a modified selection or a positive length.
    if( sel.isModified() || 0 < anchor )
    {
      com.dallator.eop.editor.document.TableGrid group = null;
      com.dallator.eop.editor.document.TableGrid.Cell cell = null;
      if( sel.isActive() )
      {
        boolean equal = offset == sel.getOffset() && anchor == sel.getAnchor();
        if( null != ( group = sel.getDocumentNode( true ) ) )
        {
          int o2 = group.getTopOffset();
          int a2 = group.getTableHeight();
          if( equal )
          {
            offset = o2;
            anchor = a2;
          }
          else if( offset != o2 && anchor != a2 )
          {
            group = null;
          }
        }
        else if( null != ( cell = sel.getCellAtOrigin() ) )
        {
          int o2 = cell.getPosition();
          int a2 = cell.getSpanLength();
          if( equal )
          {
            offset = o2;
            anchor = a2;
          }
          else if( offset != o2 && anchor != a2 )
          {
            cell = null;
          }
        }
      }
      // Outside a table or cell, an unmodifiable range gives a beep instead of a copy when doCopy
      // is set.
      if( null == group && null == cell && doCopy && !model.canModify( offset, offset + anchor ) )
      {
        Toolkit.getDefaultToolkit().beep();
      }
      else
      {
        try
        {
          JwDocumentSelection mine = document.getDocumentHandler().createSelection( offset, anchor );
          document.getClipboardHandler().copy( mine );
        }
        catch( NullPointerException e )
        {
          e.printStackTrace();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
    }
    ( ( EditorPane )selectionController ).requestFocus();
  }
}
