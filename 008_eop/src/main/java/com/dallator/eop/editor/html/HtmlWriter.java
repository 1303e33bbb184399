/*
 * Turns a range of the editor's character model into HTML text, one model index at a time. edit
 * finds the element that holds each character and escapes text into pendingText. Whenever that
 * element changes, edit calls writeBreak, which flushes pendingText and writes end tags up to a
 * shared ancestor and start tags down to the new element. writeStartTag pushes each tracked
 * element on openElements and writeEndTag pops it, so the end of edit can close whatever is still
 * open. lastNode, currentNode, output, indent, inPre, needsNewline and pendingNbsp are shared by
 * all these steps, and edit resets only part of them between calls. convert writes the head
 * subtree after edit has set lastNode and returns the text; getResult, isAutoCommit, getCaretNode
 * and the public fields pending, caret and root report the outcome.
 */
package com.dallator.eop.editor.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.FormulaNode;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.settings.FontSetting;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* This class generates HTML for any document range in an
* instance of class HtmlDocument, using an optional list
* of tag formatting information.
*/
public class HtmlWriter
{
	/**
	 * Set only while writeRecursive walks the document from convert or edit; isBlockTag then also
	 * treats script as a block tag.
	 */
	private boolean writingDocument = false;
	/**
	 * Offset in output where writeEndTag inserts a start tag for an element it closes while
	 * openElements is empty.
	 */
	int insertPos = 0;
	/**
	 * Encoding of the current convert or edit call, also read by escapeText; null or empty means
	 * characters above 127 are written as numeric references.
	 */
	String encoding = null;

	/**
	* Constructs an HTML writer that writes document fragments
	* and optionally honors tag formatting specifications.
	* @param context a controlling object that allows access to the primary UI and internal data
	* @param header header HTML kept by the writer
	* @param footer footer HTML kept by the writer
	* @param model a <CODE>DocumentModel</CODE> that describes the population of the document
	* @param doc the <CODE>HtmlDocument</CODE> whose elements are written
	*/
	public HtmlWriter( EditorSettings context, String header, String footer, DocumentEditor model, HtmlDocument doc )
	{
		this.context = context;
		dom = doc;
		// Syntax, indentation and tag settings are read once here, so later changes in the editor
		// are not seen. XML syntax is written unless the hub's licensed flag is set (007's writer
		// reads the same flag).
		xmlStyle = !context.isLicensed();
		// indentEnabled is switched off again by edit for any range write (pt not null) and is not
		// switched back on for later calls on this instance.
		indentEnabled = context.isIndentEnabled();
		tagInfo = context.getTagFlags();
		this.model = model;
		this.header = header;
		this.footer = footer;
		firstIndex = this.model.getFirstIndex();
	}

	/**
	* Writes the head of the document and returns the accumulated HTML output.
	* @return the HTML output
	*/
	public String convert( String encoding )
	{
		this.encoding = encoding;
		// lastNode is null until edit has run. writeRecursive then never meets its stop node
		// and writes the whole head subtree, end tags included.
		currentNode = lastNode;
		// A stylesheet that is not blank makes sure the head holds a title and a style element of
		// type text/css, creating the head as the root's first child when absent, so the walk
		// below has a style element to put the rules in.
		String styleText = context.getStylesheet().toString();
		HtmlElement root = ( HtmlElement ) dom.getRoot();
		if ( ( styleText != null ) && ( styleText.trim().length() != 0 ) )
		{
			HtmlElement head;
			if ( null == ( head = root.getChildByName( "head" ) ) )
			{
				head = new HtmlElement( "head" );
				root.insertBefore( head, root.firstChild() );
			}
			if ( null == head.getChildByName( "title" ) )
			{
				head.appendChild( new HtmlElement( "title" ) );
			}
			if ( null == head.getChildByName( "style" ) )
			{
				HtmlElement n = ( HtmlElement ) ( head.appendChild( new HtmlElement( "style" ) ) );
				AttributeSet m = n.getAttributes();
				m.setProperty( "type", "text/css" );
			}
		}

		// hasStyle tests the untrimmed length, so a whitespace-only stylesheet is written into an
		// existing style element even though no elements were created above.
		final boolean hasStyle = ( ( styleText != null ) && !( styleText.length() == 0 ) );

		writingDocument = true;
		// With textOnly set, the start node contributes only its text, with no start or end tag,
		// while its children are written in full through writeElement and writeEndTag. The result
		// collects in pendingText and is appended after everything edit already put into output.
		writeRecursive( pendingText, ( HtmlElement ) dom.getBody(), lastNode, hasStyle, encoding, true );
		writingDocument = false;
		output.append( pendingText.toString() );
		// Emptied so a later edit does not write the head text a second time.
		pendingText.setLength( 0 );
		return output.toString();
	}


	/**
	* Converts a subset of the <CODE>DocumentModel </CODE>to HTML.
	* @param whole a Boolean value indicating that the entire document is being written
	* @param pt a Point that provides the range of indices whose text should be output
	* @param features serialization flags; bit 1 means the text is subject to the
	* rules for a selection
	* @param starttag a String representing an opening tag prefix to be the inserted
	* into the output
	* @param endtag a String representing a closing tag suffix to be the inserted
	* into the output
	* @param encoding the output encoding; if empty, non-ASCII characters are escaped
	*/
	public void edit( boolean whole, Point pt, long features,
			String starttag, String endtag, String encoding )
	{
		// Bit 1 of features only takes effect when pt is given. It selects selectionMode, in which
		// spaces are written raw and the fragment is closed by the end-of-range code below instead
		// of the openElements loop.
		boolean isSelected = 0L != ( features & 1L );
		this.encoding = encoding;
		// selectionStart keeps the element the wrapping start tag is written at, for the matching
		// end tag and for getCaretNode; selectedTag is the tag name cut from starttag.
		HtmlElement selectionStart = null;
		String selectedTag = null;
		Vector v = null;

		try
		{
		// writeBreak compares index with selection.x + selection.y to find the end of the range.
		this.selection = pt;
		// The document's getHead answers the body and its getBody the head.
		lastNode = ( HtmlElement ) dom.getHead();
		// Neither a whole write nor a range: the root, the head and the body's start tag are
		// written first. writeRecursive stops on reaching the body, so the root and the body are
		// left on openElements and are closed by the loop at the end of this method.
		if ( !( whole || ( null != pt ) ) )
		{
			currentNode = lastNode;
			String styleText = context.getStylesheet().toString();
			HtmlElement root = ( HtmlElement ) dom.getRoot();
			HtmlElement head;
			if ( ( styleText != null ) && ( styleText.trim().length() != 0 ) )
			{
				if ( null == ( head = root.getChildByName( "head" ) ) )
				{
					head = new HtmlElement( "head" );
					root.insertBefore( head, root.firstChild() );
				}
				if ( null == head.getChildByName( "title" ) )
				{
					head.appendChild( new HtmlElement( "title" ) );
				}
				if ( null == head.getChildByName( "style" ) )
				{
					HtmlElement n = ( HtmlElement ) ( head.appendChild( new HtmlElement( "style" ) ) );
					AttributeSet m = n.getAttributes();
					m.setProperty( "type", "text/css" );
				}
			}

			final boolean hasStyle = ( ( styleText != null ) && !( styleText.length() == 0 ) );
			writingDocument = true;
			writeRecursive( pendingText, root, lastNode, hasStyle, encoding, false );
			writingDocument = false;
			output.append( pendingText.toString() );
			pendingText.setLength( 0 );
		}

		// For a partial write with the reset setting on, indentation restarts at level zero
		// instead of continuing from an earlier call.
		if ( !whole && context.isResetIndent() )
		{
			indent = "";
			indentLevel = 0;
		}

		// Stays false if anything below throws, which isAutoCommit reports.
		complete = false;
		// Break codes for writeBreak: defaultBreak writes both end and start tags, breakBefore
		// suppresses the end tags, and breakAfter suppresses the start tags.
		int openTagIndex = defaultBreak;

		// By default every model index from 0 to getSize() - 1 is visited.
		endIndex = model.getSize();
		int begin = 0;
		int len = endIndex;

		// pt.x is the first index and pt.y the count, so len is exclusive: pt = (10, 5) visits
		// indexes 10 to 14.
		if ( null != pt )
		{   // only write the selected and written paragraphs
			this.selectionMode = isSelected;
			// Range output is never indented, and this setting is not restored afterwards.
			indentEnabled = false;
			begin = pt.x;
			index = begin;
			len = pt.x + pt.y;

			// compare the immediate enclosing containers of the first and last elements in the specified range
			if ( !selectionMode )
			{
				// entire nodes are being copied
				if ( 0 < begin )
				{
					// lastNode is the element of the character just before the range, or the body
					// when the range starts at 0, so the first writeBreak works relative to what
					// precedes the copy.
					lastNode = ( HtmlElement ) model.getChar( ( begin - 1 ) ).getParent();
				}
				else
				{
					lastNode = ( HtmlElement ) dom.getHead();
				}

				currentNode = ( HtmlElement ) model.getChar( begin ).getParent();
				// With a context node, during a paste, or when
				// currentNode.isDescendant(contextNode) holds and pt.y is not -1, the context node
				// (if that test holds) or its parent becomes lastNode. Only start tags are then
				// written from it to currentNode.
				if ( null != context.contextNode )
				{
					if ( context.pasting || currentNode.isDescendant( context.contextNode ) && ( -1 != selection.y ) )
					{
						if ( currentNode.isDescendant( context.contextNode ) )
						{
							lastNode = ( HtmlElement ) ( context.contextNode );
						}
						else
						{
							lastNode = ( HtmlElement ) ( context.contextNode.getParent() );
						}
						writeBreak( breakBefore, false, encoding );
					}
				}
				else
				{
					// Without a context node, start tags down to the first element are written
					// when it differs from the preceding one and the range is not empty or has no
					// start tag; extraBreak makes writeChildren skip StyledElements on the way.
					if ( ( currentNode != lastNode ) && ( ( 0 != selection.y ) || ( null == starttag ) ) )
					{
						writeBreak( breakBefore, true, encoding );
					}
				}
				// Whatever was written above, the loop starts from the first character's own
				// element, which is also stored in root for the caller.
				root = lastNode = ( HtmlElement ) model.getChar( begin ).getParent();

				needsNewline = false;
			}
			else
			{   // if only part of some selected nodes are being copied, then only copy the selected range

				// firstNodeIsRow: the range starts at the first column of a table row.
				// firstElementIsWritten: the range starts at the table's top offset and reaches
				// its bottom offset, so the whole table is copied.
				boolean firstNodeIsRow = false;
				boolean firstElementIsWritten = false;
				TableGrid pasteTable = model.lookupRange( begin );
				if ( null != pasteTable )
				{
					try
					{
						if ( begin == pasteTable.findRowAt( begin ).getStartColumn() )
						{
							firstNodeIsRow = true;
						}
						if ( ( pasteTable.getTopOffset() == begin ) && ( pasteTable.getBottomOffset() <= len ) )
						{
							firstElementIsWritten = true;
						}
					}
					catch ( Exception e )
					{   // not in a row?
					}
				}

				if ( null != starttag )
				{
					// While these vectors exist, each node's leading text and text (writeStartTag)
					// and trailing content (writeEndTag) are written at most once, even when the
					// wrapper makes an element open or close twice.
					prefixWritten = new Vector();
					suffixWritten = new Vector();
					TreeNode2 startNode;
					// The wrapper goes around the element that holds both ends of the range. That
					// is the table's parent for a whole table; otherwise it is the first
					// character's element, raised one level when that character is an opening tag.
					if ( firstElementIsWritten )
					{
						startNode = model.lookupRange( begin ).getTableNode().getParent();
					}
					else
					{
						CharacterNode bm = model.getChar( begin );
						startNode = bm.getParent();
						if ( ( bm instanceof EditSurface ) && ( ( EditSurface ) bm ).isOpeningTag() )
						{
							startNode = startNode.getParent();
						}
					}
					if ( begin < len )
					{
						// The last character's element is raised one level when that character is
						// a closing or empty tag; if the two ends differ, their commonAncestor is
						// used.
						CharacterNode endM = model.getChar( len - 1 );
						TreeNode2 endNode = endM.getParent();
						if ( ( endM instanceof EditSurface ) && ( !( ( EditSurface ) endM ).isOpeningTag() || ( ( EditSurface ) endM ).isEmptyTag() ) )
						{
							endNode = endNode.getParent();
						}
						if ( startNode != endNode )
						{
							startNode = startNode.commonAncestor( endNode );
						}
					}

					// The tag name ends at the first space, '/' or '>' from position 2 on: "<b
					// class=x>" gives "b", "<br/>" gives "br", "<p>" gives "p". If none of them is
					// found, substring throws and the catch below ends the write.
					int tagEndIndex = starttag.indexOf( " ", 2 );
					if ( -1 == tagEndIndex )
					{
						tagEndIndex = starttag.indexOf( "/", 2 );
					}
					if ( -1 == tagEndIndex )
					{
						tagEndIndex = starttag.indexOf( ">", 2 );
					}
					selectedTag = starttag.substring( 1, tagEndIndex );

					FontSetting tagDef = ( FontSetting ) ( context.getTagFlags().get( selectedTag ) );

					// For a block wrapper the start element is raised to the nearest StyledElement
					// and then above any paragraph elements, so the wrapper is not opened inside a
					// paragraph.
					if ( isBlockTag( selectedTag, context.getTagList() ) )
					{
						while ( !( startNode instanceof StyledElement ) )
						{
							startNode = startNode.getParent();
						}
						while ( StyledElement.isParagraphTag( ( ( HtmlElement ) startNode ).getTagName() ) )
						{
							startNode = startNode.getParent();
						}
					}
					currentNode = ( HtmlElement ) startNode;

					// Self-closing elements and the list containers ul and ol are passed over
					// upward, so the wrapper never sits directly in one of them.
					while ( currentNode.isSelfClosing() || currentNode.getTagName().equals( "ul" ) || currentNode.getTagName().equals( "ol" ) )
					{
						currentNode = ( HtmlElement ) ( currentNode.getParent() );
					}
					selectionStart = currentNode;

					// lastNode becomes the element before the range, raised past self-closing
					// elements. When the range starts a row of a partly copied table, it is
					// instead the body's child on the way to the first cell's parent.
					if ( ( model.getFirstIndex() < begin ) && ( !firstNodeIsRow || firstElementIsWritten ) )
					{
						lastNode = ( HtmlElement ) ( model.getChar( begin - 1 ).getParent() );

						while ( lastNode.isSelfClosing() )
						{
							lastNode = ( HtmlElement ) ( lastNode.getParent() );
						}
					}
					else if ( firstNodeIsRow && !firstElementIsWritten )
					{
						lastNode = ( HtmlElement ) TreeNode2.childTowards( model.getDocumentTree().getHead(), model.getCellAt( begin ).getParent() );
					}

					// Tags from the preceding element to the wrapper's element are written before
					// starttag, so the wrapper opens at that level.
					if ( lastNode != currentNode )
					{
						writeBreak( defaultBreak, false, encoding );
					}

					// starttag goes straight into output and is not pushed on openElements; its
					// end tag is written by the end-of-range code.
					output.append( starttag );
					// currentNode moves back to the first character's element, and the writeBreak
					// below writes only the start tags between the wrapper's level and it.
					currentNode = ( HtmlElement ) model.getChar( begin ).getParent();

					// For a paragraph wrapper, lastNode moves to its StyledElement child on the
					// way to currentNode, so that paragraph is not opened again inside the
					// wrapper.
					if ( isBlockTag( selectedTag, null ) && StyledElement.isParagraphTag( selectedTag ) )
					{
						TreeNode2 adjustedNode = HtmlElement.childTowards( lastNode, currentNode );
						if ( ( null != adjustedNode ) && ( adjustedNode instanceof StyledElement ) )
						{
							lastNode = ( HtmlElement ) adjustedNode;
						}
					}

					if ( currentNode.isSelfClosing() )
					{
						currentNode = ( HtmlElement ) ( currentNode.getParent() );
					}
					// An empty endtag makes currentNode equal to lastNode, so no tags are written
					// before the first character.
					if ( "".equals( endtag ) )
					{
						currentNode = lastNode;
					}
					else if ( lastNode != currentNode )
					{
						writeBreak( breakBefore, false, encoding );
					}
				}
				else if ( null == starttag )
				{
					// no start tag
					if ( ( begin > 0 ) && ( !firstNodeIsRow || firstElementIsWritten ) )
					{
						// Without a start tag, lastNode only moves to the element before the
						// range; the loop's first writeBreak then writes the tags down to the
						// first character.
						lastNode = ( HtmlElement ) model.getChar( begin - 1 ).getParent();
					}
					else if ( firstNodeIsRow && !firstElementIsWritten )
					{
						// A range starting on a row of a partly copied table opens from the body's
						// child on the way to the cell, writing only start tags.
						lastNode = ( HtmlElement ) TreeNode2.childTowards( model.getDocumentTree().getHead(), model.getCellAt( begin ).getParent() );
						currentNode = ( HtmlElement ) model.getChar( begin ).getParent();
						if ( currentNode != lastNode )
						{
							writeBreak( breakBefore, false, encoding );
						}
					}
				}
			}

			// Copying from inside a pre element keeps whitespace and line breaks as they are from
			// the first character on.
			if ( ( null != lastNode ) && ( lastNode.hasAncestor( "pre" ) ) )
			{
				inPre = true;
			}
		}
		// breakIndex is where the current run ends, the index at which the loop reads the next
		// run.
		currentRun = model.getCellAt( index );
		byte runType = currentRun.getKind();
		int breakIndex = currentRun.getEnd();

		HtmlElement node = ( HtmlElement ) model.getChar( index ).getParent();
		boolean currentIsBlock = isBlockTag( node.getTagName(), context.getTagList() );
		HtmlElement bodyNode = ( HtmlElement ) dom.getHead();
		// Before the first character, the indent is written for a run of kind 6 placed directly
		// under the body, when its element is not a block tag or is the body itself. On empty
		// output charAt throws and the indent is written anyway.
		if ( ( currentRun.getKind() == 6 ) && indentEnabled && ( bodyNode == currentRun.getParent() ) )
		{
			if ( !currentIsBlock || ( node == bodyNode ) )
			{
				try
				{
					if ( ( !inPre ) && ( '\n' == output.charAt( output.length() - 1 ) ) )
					{
						output.append( indent );
					}
				}
				catch ( Exception e )
				{
					output.append( indent );
				}
			}
		}
		// startCursor records how much text was pending when the loop reached the caret's model
		// offset.
		int startCursor = 0;

		int cursorPos = context.getModel().getOffset();
		for ( index = begin; index < len; index++ )
		{
			// previousChar is 0 on the first index of the first call, which the space rules treat
			// like a preceding line break.
			previousChar = currentChar;
			currentChar = model.charAt( index );

			if ( cursorPos == index )
			{
				trackCursor = true;
				startCursor = ( pendingText.length() );
			}

			// A run boundary asks for a line break before the next tag, except in selection mode
			// after a run of kind 6 or 8.
			if ( breakIndex == index )
			{
				if ( !selectionMode || ( ( 6 != model.getCellAt( index - 1 ).getKind() ) && ( 8 != model.getCellAt( index - 1 ).getKind() ) ) )
				{
					needsNewline = true;
				}

				currentRun = model.getCellAt( index );
				runType = currentRun.getKind();
			}

			currentNode = ( HtmlElement ) model.getChar( index ).getParent();

			// Inside pre, a br is written by writeStartTag as a plain CRLF.
			if ( ( inPre && currentNode.getTagName().equals( "br" ) ) )
			{
				// a <br> inside a pre tag is treated like a break
				output.append( pendingText.toString() );
				pendingText.setLength( 0 );
				openTagIndex = defaultBreak;
				writeBreak( openTagIndex, encoding );
			}
			else if ( ( currentNode != lastNode ) && ( ( currentChar != '\n' ) || ( currentRun.getDepth() <= 1 ) ) )
			{
				// currentNode != lastNode, so write corresponding tags, at least until we find a common ancestor
				if ( begin != index )
				{
					openTagIndex = defaultBreak;
				}

				writeBreak( openTagIndex, encoding );
			}
			else if ( ( currentNode == lastNode ) && ( needsNewline ) )
			{
				if ( index != begin )
				{
					output.append( pendingText.toString() );
					pendingText.setLength( 0 );
					output.append( "\r\n" );
				}
			}
			// visual end of paragraph marker
			if ( breakIndex == index )
			{
				// At a boundary breakIndex advances to the new run's end. The indent is written
				// for a kind-6 run whose element is not a block tag, if output ends with '\n' or
				// is empty.
				breakIndex = currentRun.getEnd();
				runType = currentRun.getKind();

				node = ( HtmlElement ) model.getChar( index ).getParent();
				boolean nodeIsBlockTag = isBlockTag( node.getTagName(), context.getTagList() );
				if ( ( runType == 6 ) && indentEnabled && needsNewline && !nodeIsBlockTag )
				{
					try
					{
						if ( !inPre && ( '\n' == output.charAt( output.length() - 1 ) ) )
						{
							output.append( indent );
						}
					}
					catch ( Exception ec )
					{
						output.append( indent );
					}
				}
			}

			// Cleared for every index, so a boundary's line break applies only to tags written at
			// that index.
			needsNewline = false;

			// Text is written for every character but '\n', '\r' and the model's last index
			// (endIndex - 1); a '\n' or the last index goes to the empty-paragraph branch below
			// instead.
			if ( currentChar != '\n' && index != endIndex - 1 )
			{
				// '\r' is the closing part of a newline and is not written
				if ( currentChar != '\r' )
				{
					// Non-text characters write nothing unless they are change nodes of an
					// unsupported tag, written by writeInlineObject, or plug-in entities, which
					// write their own HTML. In both cases pending text is flushed first to keep
					// the order.
					NodeKind charType = model.getKind( index );
					if ( ( charType != NodeKind.TEXT ) && ( charType != NodeKind.LINK_TEXT ) )
					{
						if ( ( charType == NodeKind.UNSUPPORTED_TAG ) && ( ( ElementNode ) model.getChar( index ) ).isChangeNode() )
						{
							// write the inline object now
							output.append( pendingText.toString() );
							pendingText.setLength( 0 );
							writeInlineObject();
						}
						else if ( charType == NodeKind.PLUGIN_ENTITY )
						{
							// a plug-in element (an object) writes its inner html between its tags
							output.append( pendingText.toString() );
							pendingText.setLength( 0 );
							output.append( ( ( FormulaNode ) model.getChar( index ) ).getHtml( false ) );
						}
					}
					else if ( !( currentNode.getTagName().equals( "script" ) ) && ( ( ' ' != currentChar ) || !selectionMode ) )
					{
						// With an encoding, only the mapped ASCII characters (&, <, >, " and
						// space) are replaced, and inside pre only &, < and >.
						if ( encoding != null && encoding.length() != 0 )
						{
							// only ASCII entities are escaped, the encoding covers the rest
							if ( entityNames.containsKey( new Character( currentChar ) ) && ( currentChar <= 127 ) && ( !inPre || ( currentChar == '&' ) || ( currentChar == '<' ) || ( currentChar == '>' ) ) )
							{
								CharacterNode nextIndex = model.getChar( index + 1 );
								// A space stays plain when the next character is a non-space in
								// the same text element, the previous character is neither '\n'
								// nor 0, and it is not the first character of a selection.
								// Otherwise it becomes U+00A0, so "a  b" is written as "a",
								// U+00A0, " b".
								if ( ( ' ' == currentChar ) && ( ( nextIndex.getChar() != ' ' ) || ( currentNode != nextIndex.getParent() ) || ( ( nextIndex.getNodeKind() != NodeKind.TEXT ) && ( nextIndex.getNodeKind() != NodeKind.LINK_TEXT ) ) ) && ( '\n' != previousChar ) && ( 0 != previousChar ) && ( !isSelected || ( null == pt ) || ( index != pt.x ) ) )
								{
									pendingText.append( currentChar );
								}
								else if ( ' ' == currentChar )
								{
									pendingText.append( '\u00A0' );
								}
								else if ( context.isEntityDisabled() )
								{
									// With entities disabled, mapped characters become decimal
									// references: & becomes &#38;.
									pendingText.append( "&#" ).append( ( int ) currentChar ).append( ";" );
								}
								else
								{
									// Otherwise the name from entityNames is used: < becomes &lt;.
									pendingText.append( "&" ).append( entityNames.get( new Character( currentChar ) ) ).append( ";" );
								}
							}
							else
							{
								// write item as is
								pendingText.append( currentChar );
							}
						}
						else
						{
							// output escaped utf8 chars, overriding current encoding
							if ( entityNames.containsKey( new Character( currentChar ) ) && ( !inPre || ( currentChar == '&' ) || ( currentChar == '<' ) || ( currentChar == '>' ) ) )
							{
								// Without an encoding every mapped character is replaced, so é
								// becomes &eacute;, or &#233; with entities disabled.
								CharacterNode nextIndex = model.getChar( index + 1 );
								// Same plain-space rule as above; in addition a space in front of
								// an EditSurface stays plain, and any other space becomes &nbsp;,
								// or &#160; with entities disabled.
								if ( ( ' ' == currentChar ) && ( ( nextIndex.getChar() != ' ' ) || ( currentNode != nextIndex.getParent() ) || ( ( nextIndex.getNodeKind() != NodeKind.TEXT ) && ( nextIndex.getNodeKind() != NodeKind.LINK_TEXT ) ) ) && ( '\n' != previousChar ) && ( 0 != previousChar ) && ( !isSelected || ( null == pt ) || ( index != pt.x ) ) )
								{
									pendingText.append( currentChar );
								}
								else if ( ( ' ' == currentChar ) && ( nextIndex instanceof EditSurface ) )
								{
									pendingText.append( currentChar );
								}
								else if ( context.isEntityDisabled() )
								{
									if ( ' ' == currentChar )
									{
										pendingText.append( "&#160;" );
									}
									else
									{
										pendingText.append( "&#" ).append( ( int ) currentChar ).append( ";" );
									}
								}
								else
								{
									pendingText.append( "&" ).append( entityNames.get( new Character( currentChar ) ) ).append( ";" );
								}
							}
							else if ( currentChar > 127 )
							{
								// Unmapped characters above 127 become decimal references, so
								// U+4E2D becomes &#20013;.
								pendingText.append( "&#" ).append( ( int ) currentChar ).append( ";" );
							}
							else
							{
								// write item as is
								pendingText.append( currentChar );
							}
						}
					}
					else
					{
						pendingText.append( currentChar );
					}
				}
			}
			else if ( ( null != currentRun ) && ( 1 == currentRun.getDepth() ) && ( null == pendingNbsp ) && !inPre )
			{
				// Empty-paragraph branch: taken for a '\n' or the last index in a run of depth 1,
				// when no cell filler is pending and not inside pre.
				boolean inList = false;
				TreeNode2 headNode = null;
				// headNode, the element of the character before the run, limits the search for an
				// enclosing li. The walk up from the run's element stops at the first li, at the
				// top of the tree, or at an element that headNode.contains.
				if ( model.getFirstIndex() < currentRun.getStart() )
				{
					headNode = model.getChar( index - 1 ).getParent();
				}

				boolean found = false;
				HtmlElement atm = ( HtmlElement ) currentRun.getParent();
				TreeNode2 tmm = atm.getParent();
				while ( !found && ( null != atm ) && ( null != tmm ) && ( ( null == headNode ) || !headNode.contains( atm ) ) )
				{
					if ( atm.getTagName().equals( "li" ) )
					{
						found = true;
					}
					else
					{
						atm = ( HtmlElement ) tmm;
						tmm = atm.getParent();
					}
				}

				// When an li was found and the next character lies in an ol or ul that is the run
				// element's child on the way to it, the paragraph counts as followed by a sub-list
				// and gets no filler.
				if ( found && ( index + 1 < model.getSize() ) )
				{
					HtmlElement e = ( HtmlElement ) currentRun.getParent();
					TreeNode2 keepit = model.getChar( index + 1 ).getParent();
					if ( keepit.isDescendant( e ) )
					{
						TreeNode2 tempLeaf = keepit.getParent();
						while ( e != tempLeaf )
						{
							keepit = tempLeaf;
							tempLeaf = tempLeaf.getParent();
						}
						if ( ( ( HtmlElement ) keepit ).getTagName().equals( "ol" ) || ( ( HtmlElement ) keepit ).getTagName().equals( "ul" ) )
						{
							inList = true;
						}
					}
				}

				// The filler is written to output directly: the U+00A0 character with an encoding,
				// otherwise &nbsp; or &#160;.
				if ( !selectionMode && !inList && context.fillEmptyParagraphs() )
				{
					if ( encoding == null || encoding.length() == 0 )
					{
						if ( context.isEntityDisabled() )
						{
							output.append( "&#160;" );
						}
						else
						{
							output.append( "&nbsp;" );
						}
					}
					else
					{
						output.append( '\u00A0' );
					}
				}
				else if ( selectionMode && !currentNode.getTagName().equals( "hr" ) && ( ( runType == 6 ) || ( runType == 8 ) ) && ( null == starttag ) && ( ( currentRun.getEnd() < model.getSize() ) && ( model.getCellAt( currentRun.getEnd() ).getParent().isDescendant( currentRun.getParent() ) ) || ( currentRun.getStart() > model.getFirstIndex() ) && ( model.getCellAt( currentRun.getStart() - 1 ).getParent().isDescendant( currentRun.getParent() ) ) ) )
				{
					// In a selection without a start tag, an empty paragraph next to a run nested
					// inside it gets the marker text HtmlTag.signature (the parser drops text holding
					// it). Paragraphs holding hr are excluded.
					output.append( HtmlTag.signature );
				}
			}

			// The caret position in the HTML is the output length plus the pending text, less one
			// when text or a tag offset followed the caret. With 100 characters in output,
			// startCursor 3 and 4 pending characters, endCursor is 103. With nothing pending and a
			// tag offset recorded by writeBreak, that offset is used, and a caret at model offset
			// 0 ignores pending text.
			if ( trackCursor )
			{
				int cp = context.getModel().getOffset();
				int clip = pendingText.length();
				if ( ( clip != startCursor ) || ( 0 != pendingOffset ) )
				{
					clip--;
				}
				int endCursor = output.length() + ( ( 0 == cp ) ? 0 : clip );
				if ( ( 0 == pendingText.length() ) && ( 0 != cp ) && ( 0 != pendingOffset ) )
				{
					endCursor = pendingOffset;
				}
				// The source view puts its caret behind the written text up to here: the controller's
				// marker, which it finds again with indexAfterMarker.
				context.getEditor().setMarker( null, output.toString().concat( pendingText.toString() ).substring( 0, endCursor ) );
				// Both reset so the caret is reported once.
				pendingOffset = 0;
				trackCursor = false;
			}
		}

		// Text after the last tag change is still pending and is flushed here.
		if ( pendingText.length() != 0 )
		{
			output.append( pendingText.toString() );
			pendingText.setLength( 0 );
		}

		// A write of the document, not a range, that ends inside the body gets a final CRLF before
		// the end tags.
		if ( ( null != currentNode ) && ( currentNode.getTagName().equals( "body" ) ) && ( null == pt ) && ( 0 < output.length() ) && ( '\n' != output.charAt( output.length() - 1 ) ) )
		{
			output.append( "\r\n" );
		}

		// Without a range, end tags run from the last element up to the body (excluded) for a
		// whole write, or to the top of the tree when parent is null.
		if ( null == pt )
		{ // write remaining end tags
			HtmlElement parent = null;
			if ( whole )
			{
				parent = ( HtmlElement ) dom.getHead();
			}
			String tmp = writeNodeRange( currentNode, parent, false, encoding );
			output.append( tmp );
		}
		else if ( selectionMode )
		{
			// A selection reaching the model's end closes everything up to, not including, the
			// body.
			if ( index >= endIndex )
			{
				HtmlElement parent2 = ( HtmlElement ) dom.getHead();
				String tmp = writeNodeRange( ( currentNode ), parent2, false, encoding );
				output.append( tmp );
			}
			else
			{ // close the fragmented start tags
				TreeNode2 atm = model.getChar( index ).getParent();
				// With an end tag, tags are closed from the last element up to the wrapper's
				// element and endtag is written. Then the tags from the wrapper's element to the
				// element of the character at len are written, so the elements split by the
				// fragment are started again after it.
				if ( null != endtag )
				{
					currentNode = selectionStart;

					// For a paragraph wrapper the closing stops at its StyledElement child,
					// matching the adjustment made when the wrapper was opened.
					if ( isBlockTag( selectedTag, null ) && StyledElement.isParagraphTag( selectedTag ) )
					{
						TreeNode2 adjustedNode = HtmlElement.childTowards( currentNode, lastNode );
						if ( ( null != adjustedNode ) && ( adjustedNode instanceof StyledElement ) )
						{
							currentNode = ( HtmlElement ) adjustedNode;
						}
					}

					if ( lastNode != currentNode )
					{
						writeBreak( breakAfter, false, encoding );
					}
					output.append( endtag );
					lastNode = selectionStart;
					// This is what getCaretNode reports.
					lastChild = selectionStart;

					currentNode = ( HtmlElement ) model.getChar( len ).getParent();
					if ( currentNode.isSelfClosing() )
					{
						currentNode = ( HtmlElement ) ( currentNode.getParent() );
					}
					if ( lastNode != currentNode )
					{
						writeBreak( defaultBreak, false, encoding );
					}
				}
				else
				{
					// Without an end tag, tags are written from the last element to the element at
					// the range end; an hr or a self-closing StyledElement there gets only end
					// tags.
					currentNode = ( HtmlElement ) atm;
					if ( currentNode != lastNode )
					{
						if ( !( currentNode.getTagName().equals( "hr" ) ) && ( !( currentNode instanceof StyledElement ) || !( currentNode.isSelfClosing() ) ) )
						{
							writeBreak( defaultBreak, encoding );
						}
						else
						{
							writeBreak( breakAfter, encoding );
						}
					}
					else
					{
						// Same element: if the character before the range end is a closing custom
						// or unsupported tag, the element's end tag is written.
						try
						{
							CharacterNode tm = model.getChar( index - 1 );
							NodeKind ct = tm.getNodeKind();
							if ( ( ( ct == NodeKind.CUSTOM_TAG ) || ( ct == NodeKind.UNSUPPORTED_TAG ) ) && !( ( EditSurface ) tm ).isOpeningTag() )
							{
								output.append( pendingText.toString() );
								pendingText.setLength( 0 );
								output.append( writeEndTag( currentNode, encoding ) );
							}
						}
						catch ( Exception ex )
						{
						}
					}
					// Records the list context of the end element in pending for the caller.
					collectListInfo( currentNode );
				}

				// The marker HtmlTag.signature follows when the run here is of type 6 or 8, no cell filler is
				// pending, and the element is neither read-only nor self-closing. A block start
				// tag must also have been used, or the run must start right here.
				if ( ( null == pendingNbsp ) && !inPre && ( null != ( currentRun = model.getCellAt( index ) ) ) && ( ( 6 == currentRun.getKind() ) || ( 8 == currentRun.getKind() ) ) && ( ( null != selectedTag && isBlockTag( selectedTag, context.getTagList() ) ) || ( currentRun.getStart() == index ) ) && !( ( HtmlElement ) currentRun.getParent() ).isSelfClosing() && !( ( HtmlElement ) currentRun.getParent() ).isReadOnly() )
				{
					output.append( HtmlTag.signature );
				}
			}
		}
		else if ( !selectionMode && ( null != pt ) )
		{
			// Whole-node copy: during a paste, end tags are written up to the context node's
			// parent and currentNode is restored; otherwise end tags are written up to the element
			// at the range end.
			currentNode = ( HtmlElement ) ( model.getChar( index ).getParent() );

			if ( null != context.contextNode )
			{
				if ( context.pasting )
				{
					currentNode = ( HtmlElement ) ( context.contextNode.getParent() );
					writeBreak( breakAfter, encoding );
					currentNode = ( HtmlElement ) ( model.getChar( index ).getParent() );
				}
			}
			else if ( currentNode != lastNode )
			{
				writeBreak( breakAfter, encoding );
			}
		}
		// i keeps the order in which elements are closed in v.
		int i = 0;

		// close all tags that are still open
		while ( !selectionMode && !openElements.isEmpty() )
		{
			HtmlElement p = ( HtmlElement ) openElements.peek();
			output.append( writeNodeRange( p, p, true, encoding ) );

			if ( null == v ) v = new Vector();
			if ( !( v.contains( p ) ) )
			{
				v.insertElementAt( p, i++ );
			}
		}

		complete = true;
		}
		catch ( Exception e )
		{
			// Any failure ends the write. output keeps what was written, and isAutoCommit reports
			// false.
			complete = false;
			e.printStackTrace();
		}
		// errorIndex holds the first index where tags could not be matched, or -1. It is passed on
		// to the controller's anchor (the source view marks its text cleaned when it is set), even
		// after a failure.
		context.getEditor().anchor = errorIndex;
	}

	/**
	 * Writes tags between lastNode and currentNode without the StyledElement skipping of
	 * extraBreak.
	 */
	private void writeBreak( int breakCode, String encoding )
	{
		writeBreak( breakCode, false, encoding );
	}

	/**
	 * Moves the output from lastNode to currentNode: pending text is flushed, end tags are written
	 * up from lastNode and start tags down to currentNode as far as breakCode allows, and lastNode
	 * becomes currentNode. When currentNode equals lastNode after the adjustment below, nothing is
	 * written.
	 */
	private void writeBreak( int breakCode, boolean extraBreak, String encoding )
	{
		TreeNode2 common;
		// Tags are written only when the two elements have a common ancestor that
		// dom.getHead().isDescendant rejects; otherwise errorIndex records the first such index
		// and a diagnostic is printed.
		if ( ( null != currentNode ) && ( null != ( common = currentNode.commonAncestor( lastNode ) ) ) && !dom.getHead().isDescendant( common ) )
		{
			// At the range's end, currentNode moves up past self-closing or read-only elements
			// that are not StyledElements, staying under the common ancestor, so the range is not
			// closed inside such an element.
			if ( ( null != selection ) && ( currentNode != lastNode ) && ( index == selection.x + selection.y ) )
			{
				while ( currentNode.isDescendant( common ) && ( currentNode.isSelfClosing() || currentNode.isReadOnly() ) && !( currentNode instanceof StyledElement ) )
				{
					currentNode = ( HtmlElement ) ( currentNode.getParent() );
				}
			}

			if ( currentNode == lastNode )
			{
				return;
			}

			// Pending text precedes the tags, keeping text and markup in order.
			output.append( pendingText.toString() );
			pendingText.setLength( 0 );

			HtmlElement ancestor;
			// Only start tags, from lastNode down toward currentNode; pendingOffset marks the
			// output position before them for caret tracking.
			if ( currentNode.hasChild( lastNode ) )
			{
				if ( breakCode != breakAfter )
				{
					if ( trackCursor )
					{
						pendingOffset = output.length();
					}
					output.append( writeChildren( lastNode, currentNode, false, extraBreak ) );
				}
			}
			else if ( lastNode != null && lastNode.hasChild( currentNode ) )
			{
				if ( breakCode != breakBefore )
				{
					output.append( writeNodeRange( lastNode, currentNode, false, encoding ) );
					if ( trackCursor )
					{
						pendingOffset = output.length();
					}
				}
			}
			else if ( lastNode != null && lastNode.contains( currentNode.previousSibling() ) )
			{
				if ( breakCode != breakBefore )
				{
					output.append( writeNodeRange( lastNode, ( HtmlElement ) currentNode.previousSibling(), true, encoding ) );
					if ( trackCursor )
					{
						pendingOffset = output.length();
					}
				}
				if ( breakCode != breakAfter )
				{
					output.append( writeChildren( currentNode, currentNode, true, extraBreak ) );
				}
			}
			else if ( ( ancestor = findCommonAncestor( lastNode, currentNode ) ) != null )
			{
				if ( breakCode != breakBefore )
				{
					// If the branch has no previous sibling, or lastNode.contains rejects it, the
					// first such index goes to errorIndex and a diagnostic is printed; the tags
					// are still written.
					TreeNode2 ppp = ancestor.previousSibling();
					if ( ( null == ppp ) || !lastNode.contains( ppp ) )
					{
						if ( 0 > errorIndex )
						{
							errorIndex = index;
						}
						System.out.println( "ro-31002" + ", at " + index );
					}
					output.append( writeNodeRange( lastNode, ( HtmlElement ) ancestor.getParent(), false, encoding ) );
					if ( trackCursor )
					{
						pendingOffset = output.length();
					}
				}
				if ( breakCode != breakAfter )
				{
					output.append( writeChildren( ancestor, currentNode, true, extraBreak ) );
				}
			}
			else
			{
				// No relation found: only a diagnostic is printed, but lastNode still moves to
				// currentNode.
				System.out.println( "ro-10016\n" + index + ", " + lastNode.toString() + '\n' + currentNode.toString() );
			}

			lastNode = currentNode;
			return;
		}

		// Kept at the first failing index; the controller receives it through anchor at the end of
		// edit.
		if ( 0 > errorIndex )
		{
			errorIndex = index;
		}
		System.out.println( "ro-31001" + ", at " + index );
	}


	/**
	 * Parses styleText into a new HtmlTag through setName and keeps it in styleParser; a parse
	 * failure is ignored and the tag is returned as far as it got.
	 */
	HtmlTag parseStyle( String styleText )
	{
		styleParser = new HtmlTag();

		try
		{
			styleParser.setName( styleText );
		}
		catch ( Exception ex )
		{
		}
		return styleParser;
	}

	/**
	 * An img is written only when the model character at the current index is a space; otherwise,
	 * or if writing throws, nothing is written.
	 */
	private String writeImageTag( HtmlElement node )
	{
		if ( ' ' != model.charAt( index ) )
		{
			return "";
		}
		try
		{
			return writeElement( node );
		}
		catch ( Exception ex )
		{
		}
		return "";
	}

	/**
	 * Writes the start tag of node.clone(), and nothing if that throws.
	 */
	private String writeLinkTag( HtmlElement node )
	{
		try
		{
			return writeElement( ( ( HtmlElement ) node.clone() ) );
		}
		catch ( Exception ex )
		{
		}
		return "";
	}

	/**
	 * Writes the tag text of the element at the current index straight to output; callers flush
	 * pendingText first.
	 */
	void writeInlineObject()
	{
		ElementNode obj = ( ( ElementNode ) model.getChar( index ) );
		output.append( obj.getTagText() );
	}

	/**
	* Returns the HTML output written so far.
	* @return the HTML output
	*/
	public String getResult()
	{
		return output.toString();
	}

	/**
	 * Does nothing.
	 */
	public void release()
	{
	}

	/**
	 * false from the start of edit until it finishes without an exception; true before any edit.
	 */
	public boolean isAutoCommit()
	{
		return complete;
	}

	/**
	* Returns the element that encloses the fragment written with start and end tags.
	*/
	public TreeNode2 getCaretNode()
	{
		// Set only when a selection is closed with an end tag; null otherwise.
		return lastChild;
	}

	/**
	 * Adds one pending entry per level from node up to body: the li content string, or a plain
	 * Object elsewhere. If no entry is a string the list is dropped. Otherwise a final pair
	 * records each level's position in its parent and its tag name, node first.
	 */
	private void collectListInfo( HtmlElement node )
	{
		// pending keeps entries from earlier calls, and the check for a String below covers them
		// too.
		if ( null == pending ) pending = new Vector();
		HtmlElement temp = node;

		TreeNode2 obody = dom.getHead();
		// The walk stops at the body (dom.getHead()) or above the top of the tree.
		while ( ( null != node ) && ( obody != node ) )
		{
			String content = node.getContent();
			if ( ( null != content ) && ( node.getTagName().equals( "li" ) ) )
			{
				pending.add( content );
			}
			else
			{
				pending.add( new Object() );
			}
			node = ( HtmlElement ) node.getParent();
		}
		boolean empty = true;
		for ( Enumeration e = pending.elements(); e.hasMoreElements(); )
		{
			Object ob = e.nextElement();
			if ( ob instanceof String )
			{
				empty = false;
				break;
			}
		}
		if ( empty )
		{
			pending.clear();
			pending = null;
		}
		else
		{
			// count includes entries from earlier calls, so the arrays can be longer than the
			// chain, with unused slots left 0 and null. For an li with content in a ul under the
			// body, a first call gives tags li, ul and the matching indexOfChild values.
			int count = pending.size();
			int[] keys = new int[ count ];
			String[] tags = new String[ count ];

			node = temp;
			HtmlElement par = null;
			// walk back up to the body, recording tag names and child positions
			int c = 0;
			while ( node != obody )
			{
				par = ( HtmlElement ) node.getParent();
				tags[ c ] = node.getTagName();
				keys[ c++ ] = par.indexOfChild( node );
				node = par;
			}
			pending.add( new Object[] { keys, tags } );
		}
		return;
	}

	/**
	* Walks up from returnNode to terminator and returns the node just below the
	* first ancestor that is a child of terminator.
	* @param terminator the node at which the search stops
	* @param returnNode the node from which the search starts
	* @return the found node, or null if there is none
	*/
	HtmlElement findCommonAncestor( HtmlElement terminator, HtmlElement returnNode )
	{
		// ancestor trails p by one step. If returnNode itself passes terminator.hasChild,
		// returnNode is returned; reaching terminator or the top yields null.
		HtmlElement ancestor = returnNode;
		for ( HtmlElement p = returnNode; ( p != null ) && ( p != terminator ); p = ( HtmlElement ) ( p.getParent() ) )
		{
			if ( terminator.hasChild( p ) )
			{
				return ancestor;
			}
			ancestor = p;
		}
		return null;
	}


	/**
	 * Escapes s like edit escapes text, except that CR and LF are dropped. With an encoding,
	 * only ASCII characters from entityNames are escaped (inside pre only &, < and >). Without
	 * one, every mapped char becomes an entity and other chars above 127 become numeric
	 * references, so U+0100 becomes "&#256;".
	 */
	private StringBuffer escapeText( String s )
	{
		// CR and LF are skipped, and in selection mode every space is written plain.
		StringBuffer outputString = new StringBuffer();
		char ch = 0;
		for ( int i = 0; i < s.length(); i++ )
		{
			ch = s.charAt( i );
			if ( ch == '\n' || ch == '\r' )
			{
				continue;
			}
			if ( ( ' ' == ch ) && ( selectionMode ) )
			{
				outputString.append( ch );
			}
			else if ( encoding != null && encoding.length() != 0 )
			{
				// only ASCII entities are escaped, the encoding covers the rest
				if ( entityNames.containsKey( new Character( ch ) ) && ( ch <= 127 ) && ( !inPre || ( ch == '&' ) || ( ch == '<' ) || ( ch == '>' ) ) )
				{
					// With an encoding a space is plain when followed by a non-space or at the end
					// of s; otherwise it becomes U+00A0, so "a  b" gives "a", U+00A0, " b".
					if ( ( ' ' == ch ) && ( ( i + 1 >= s.length() ) || ' ' != s.charAt( i + 1 ) ) )
					{
						outputString.append( ch );
					}
					else if ( ' ' == ch )
					{
						outputString.append( '\u00A0' );
					}
					else if ( !context.isEntityDisabled() )
					{
						outputString.append( "&" ).append( entityNames.get( new Character( ch ) ) ).append( ";" );
					}
					else
					{
						outputString.append( "&#" ).append( ( int ) ch ).append( ";" );
					}
				}
				else
				{
					outputString.append( ch );
				}
			}
			else
			{
				// output escaped utf8 chars, overriding current encoding
				if ( entityNames.containsKey( new Character( ch ) ) && ( ( !inPre || ( ch == '&' ) || ( ch == '<' ) || ( ch == '>' ) ) ) )
				{
					// Without an encoding a space followed by another becomes &nbsp;, or &#160;
					// with entities disabled; "a  b" gives "a&nbsp; b".
					if ( ( ' ' == ch ) && ( ( i + 1 >= s.length() ) || ' ' != s.charAt( i + 1 ) ) )
					{
						outputString.append( ch );
					}
					else if ( !context.isEntityDisabled() )
					{
						outputString.append( "&" ).append( entityNames.get( new Character( ch ) ) ).append( ";" );
					}
					else if ( ' ' == ch )
					{
						outputString.append( "&#160;" );
					}
					else
					{
						outputString.append( "&#" ).append( ( int ) ch ).append( ";" );
					}
				}
				else if ( ch > 127 )
				{
					outputString.append( "&#" ).append( ( int ) ch ).append( ";" );
				}
				else
				{
					outputString.append( ch );
				}
			}
		}
		return outputString;
	}

	/**
	 * Start tag of node, tracked on openElements.
	 */
	private String writeElement( HtmlElement node )
	{
		return writeStartTag( node, true );
	}

	/**
	 * Builds a start tag: a line break if one is due, the node's leading text, the tag with its
	 * attributes, then the node's text and any table caption; it also sets the cell filler flag
	 * and raises the indent for block tags. With track set, the node is pushed on openElements.
	 */
	private String writeStartTag( HtmlElement node, boolean track )
	{
		StringBuffer sb = new StringBuffer();
		// Inside pre a br is written as a bare CRLF.
		if ( inPre && node.getTagName().equals( "br" ) )
		{
			sb.append( "\r\n" );
			return sb.toString();
		}

		boolean currentIsBlockTag = isBlockTag( node.getTagName(), context.getTagList() );
		// A due line break is added unless output already ends with '\n'; on empty output charAt
		// throws and the break is added.
		if ( needsNewline )
		{
			try
			{
				if ( '\n' != output.charAt( output.length() - 1 ) )
				{
					sb.append( "\r\n" );
				}
			}
			catch ( Exception e )
			{
				sb.append( "\r\n" );
			}
		}
		// In a wrapped selection, a node's leading text and text are written only the first time
		// its start tag is built.
		boolean prefixUsed = ( null == prefixWritten ) ? false : prefixWritten.contains( ( Object ) node ) ? true : false;
		if ( !prefixUsed && null != prefixWritten )
		{
			if ( ( null != node.getLeadingText() ) || ( null != node.getText() ) )
			{
				prefixWritten.add( node );
			}
		}

		// Leading text is written before the tag on its own line, indented for block tags outside
		// pre.
		if ( !prefixUsed && ( node.getLeadingText() != null ) )
		{
			if ( !inPre && currentIsBlockTag )
			{
				sb.append( indent );
			}
			sb.append( node.getLeadingText() ).append( "\r\n" );
		}

		String tag = node.getTagName();
		boolean blockNode = isBlockNode( node, context.getTagList() );

		// A node with an empty tag name writes no tag, only its text.
		if ( tag != null && ( !tag.equals( "" ) ) )
		{
			if ( ( !inPre ) && ( ( currentIsBlockTag ) || needsNewline ) )
			{
				sb.append( indent );
			}
			sb.append( "<" ).append( tag );
			// Selection writes and self-closing elements are not tracked, so writeEndTag does not
			// pop for them.
			if ( !selectionMode && track && !node.isSelfClosing() )
			{
				openElements.push( node );
			}
			AttributeSet amap = node.getAttributes();
			if ( ( amap != null ) && ( amap.size() > 0 ) )
			{
				Enumeration a;
				// Attributes come out in the order of the map's key set.
				for ( a = java.util.Collections.enumeration( amap.getMap().keySet() ); a.hasMoreElements(); )
				{
					String key = ( String ) a.nextElement();
					String value = amap.getProperty( key );
					sb.append( " " ).append( key );
					// In HTML syntax an attribute whose value equals its name is written without a
					// value, so checked="checked" becomes checked. XML style always writes the
					// value. A value containing a double quote is wrapped in single quotes
					// instead, and its single quotes are written as &#39;.
					if ( !value.equals( key ) || xmlStyle )
					{
						if ( -1 == value.indexOf( "\"" ) )
						{
							sb.append( "=\"" ).append( value ).append( "\"" );
						}
						else
						{
							sb.append( "='" ).append( value.replace( "'", "&#39;" ) ).append( "'" );
						}
					}
				}
			}

			// img tags always get an alt attribute
			if ( tag.equals( "img" ) )
			{
				if ( null == amap.getProperty( "alt" ) )
				{
					sb.append( " " ).append( "alt" ).append( "=" ).append( "\"\"" );
				}
			}

			// handle server side script tags: <?...?>
			if ( tag.startsWith( "?" ) )
			{
				// A tag name starting with '?' is closed with " ?" unless the text already ends
				// with '?': "<?x" becomes "<?x ?>".
				if ( '?' != sb.charAt( sb.length() - 1 ) )
				{
					sb.append( " ?" );
				}
			}
			else if ( ( node.isSelfClosing() ) && xmlStyle )
			{
				sb.append( " /" );
			}

			sb.append( ">" );
			// A block node (see isBlockNode) starts its children on the next line.
			if ( blockNode )
			{
				sb.append( "\r\n" );
			}
			// Until its end tag, pre turns off indentation and the replacement of spaces and
			// quotes.
			if ( tag.equals( "pre" ) )
			{
				inPre = true;
			}
		}
		TableGrid htmlTable = null;
		// The table can be met one position after its first model index, so a miss at index is
		// retried at index - 1. The table is kept only if it belongs to this node and has a
		// caption or inner HTML. The lookup takes the outermost table: a table nested in a cell is
		// read as tags, with no table of its own, and is written as its elements.
		if ( tag.equals( "table" ) )
		{
			// caret counts table start tags written, whether or not a TableGrid is found.
			caret++;
			htmlTable = model.getRangeAt( index );
			if ( model.getFirstIndex() < index )
			{
				if ( ( null == htmlTable ) || ( htmlTable.getTableNode() != node ) )
				{
					htmlTable = model.getRangeAt( index - 1 );
				}
			}
			if ( ( null == htmlTable ) ||
				( ( htmlTable.getTableNode() != node ) ||
				( ( null == htmlTable.getPlainText() ) && ( null == htmlTable.getText( false ) ) ) ) )
			{
				htmlTable = null;
			}
		}

		// The node's text (once per wrapped selection) and any table caption follow the start tag.
		// The text and the table's plain text are written as stored; only the caption goes through
		// escapeText.
		if ( ( !prefixUsed && null != node.getText() ) || ( null != htmlTable ) )
		{
			if ( !inPre && blockNode && currentIsBlockTag )
			{
				sb.append( indent );
			}

			// if there is a caption, write it, then write the text almost as normal
			StringBuffer temp = new StringBuffer();
			if ( null != node.getText() )
			{
				temp.append( node.getText() );
			}
			if ( ( null != htmlTable ) && ( ( null != htmlTable.getText( false ) || ( null != htmlTable.getPlainText() ) ) ) )
			{
				if ( null != htmlTable.getPlainText() )
				{
					temp.append( htmlTable.getPlainText() );
				}
				if ( null != htmlTable.getText( false ) )
				{
					String color = "";
					// The caption's alignment becomes an align attribute, and other values write
					// none. A caption "A&B" aligned to the bottom gives <caption
					// align="bottom">A&amp;B</caption> with entities enabled.
					if ( TableGrid.ALIGN_BOTTOM == htmlTable.getCaptionAlign() )
					{
						color = " align=\"bottom\"";
					}
					else if ( TableGrid.ALIGN_LEFT == htmlTable.getCaptionAlign() )
					{
						color = " align=\"left\"";
					}
					else if ( TableGrid.ALIGN_RIGHT == htmlTable.getCaptionAlign() )
					{
						color = " align=\"right\"";
					}
					else if ( TableGrid.ALIGN_TOP == htmlTable.getCaptionAlign() )
					{
						color = " align=\"top\"";
					}

					sb.append( "<" ).append( "caption" ).append( color ).append( ">" );
					sb.append( escapeText( htmlTable.getText( false ) ) );
					sb.append( "</" ).append( "caption" ).append( ">" );
				}
				// The caption comes first, then the node's text and the plain text.
				if ( 0 < temp.length() )
				{
					sb.append( temp );
					temp.setLength( 0 );
				}
			}
			if ( 0 < temp.length() )
			{
				sb.append( temp );
			}
			if ( blockNode )
			{
				sb.append( "\r\n" );
			}
		}

		// Applies to td and th elements that are not block nodes, i.e. cells without block
		// children.
		if ( ( node.getTagName().equals( "td" ) || node.getTagName().equals( "th" ) ) && !blockNode )
		{
			// an empty cell gets a non-breaking space when its end tag is written
			if ( !selectionMode && context.fillEmptyCells() && ( null != currentRun ) && ( 1 == currentRun.getDepth() ) && !( ( HtmlElement ) currentRun.getParent() ).getTagName().equals( "hr" ) )
			{
				// TRUE makes the next writeEndTag put a non-breaking space into the empty cell.
				// FALSE still blocks the empty-paragraph filler in edit, which requires
				// pendingNbsp to be null.
				pendingNbsp = Boolean.TRUE;
			}
			else
			{
				pendingNbsp = Boolean.FALSE;
			}
		}

		if ( indentEnabled )
		{
			// Each block start tag outside pre that is not self-closing adds a level of four
			// spaces: at level 2 the indent is eight spaces.
			if ( ( !inPre && currentIsBlockTag && !node.isSelfClosing() ) )
			{
				indentLevel++;
				indentBuffer.setLength( 0 );
				for ( int l = 0; l < indentLevel; l++ )
				{
					indentBuffer.append( "    " );
				}
				indent = indentBuffer.toString();
			}
		}

		// The due line break has been handled by this tag.
		needsNewline = false;
		return sb.toString();
	}

	/**
	 * Writes start tags from begin to end inclusive, down the ancestor line (TreeNode2.childTowards).
	 * begin is skipped
	 * unless useLastNode is set, and with doExtraBreak StyledElements are skipped. A pending line
	 * break goes straight into output first.
	 */
	private String writeChildren(
			HtmlElement begin, HtmlElement end,
			boolean useLastNode, boolean doExtraBreak )
	{
		// The due break goes to output, not to the returned text, so it precedes all the start
		// tags written here.
		if ( needsNewline )
		{
			try
			{
				if ( '\n' != output.charAt( output.length() - 1 ) )
				{
					output.append( "\r\n" );
				}
			}
			catch ( Exception e )
			{
				output.append( "\r\n" );
			}
			needsNewline = false;
		}

		StringBuffer sb = new StringBuffer();
		// childTowards moves one level down toward end; a null ends the walk if end is never
		// reached.
		for ( HtmlElement node = begin; node != null; node = ( HtmlElement ) TreeNode2.childTowards( node, end ) )
		{
			if ( ( ( node != begin ) || useLastNode ) )
			{
				boolean skipNode = false;
				if ( ( node instanceof StyledElement ) && doExtraBreak )
				{
					skipNode = true;
				}
				if ( !skipNode )
				{
					// img and a use their own writers; all others are tracked start tags.
					if ( node.getTagName().equals( "img" ) )
					{
						sb.append( writeImageTag( node ) );
					}
					else if ( node.getTagName().equals( "a" ) )
					{
						sb.append( writeLinkTag( node ) );
					}
					else
					{
						sb.append( writeElement( node ) );
					}
				}
			}
			if ( node == end )
			{
				break;
			}
		}
		return sb.toString();
	}

	private String writeEndTag( HtmlElement node, String encoding )
	{
		return writeEndTag( node, true, encoding );
	}

	/**
	 * Builds an end tag: a pending cell filler first, the indent lowered for block tags, the tag,
	 * a CRLF for block tags, then the node's trailing content. With track set, openElements is
	 * popped.
	 */
	private String writeEndTag( HtmlElement node, boolean track, String encoding )
	{
		StringBuffer sb = new StringBuffer();
		// Only TRUE writes the filler, and any value is reset to null, so the filler goes into the
		// first end tag written after the cell's start tag.
		if ( ( null != pendingNbsp ) && pendingNbsp.booleanValue() )
		{
			if ( encoding != null && encoding.length() != 0 )
			{
				sb.append( '\u00A0' );
			}
			else if ( context.isEntityDisabled() )
			{
				sb.append( "&#160;" );
			}
			else
			{
				sb.append( "&nbsp;" );
			}
		}
		pendingNbsp = null;

		boolean currentIsBlockTag = isBlockTag( ( node.getTagName() ), context.getTagList() );
		String tag = node.getTagName();
		// Self-closing elements and elements without a name get no end tag, only the filler.
		if ( !node.isSelfClosing() && ( tag != null ) && !tag.equals( "" ) )
		{
			if ( indentEnabled && ( !inPre ) && ( currentIsBlockTag ) )
			{
				// The level never goes below zero: more end tags than start tags keep the indent
				// empty.
				indentLevel--;
				if ( indentLevel < 0 )
				{
					indentLevel = 0;
				}
				indentBuffer.setLength( 0 );
				for ( int l = 0; l < indentLevel; l++ )
				{
					indentBuffer.append( "    " );
				}
				indent = indentBuffer.toString();
			}

			boolean blockNode = isBlockNode( node, context.getTagList() );
			if ( !inPre && blockNode && ( currentIsBlockTag ) )
			{
				sb.append( indent );
			}
			sb.append( "</" ).append( tag ).append( '>' );
			// handle server side script tags: <?...?>
			if ( tag.startsWith( "?" ) )
			{
				// For a '?' tag everything built so far is dropped, filler and indent included;
				// only the line break and the content below remain.
				sb.setLength( 0 );
			}
			if ( currentIsBlockTag )
			{
				sb.append( "\r\n" );
			}
			boolean suffixWrittenAlready = ( null == suffixWritten ) ? false : suffixWritten.contains( ( Object ) node ) ? true : false;

			// In a wrapped selection the trailing content is written once per node.
			if ( !suffixWrittenAlready && null != suffixWritten && null != node.getContent() )
			{
				suffixWritten.add( ( Object ) node );
			}

			if ( !suffixWrittenAlready && ( node.getContent() != null ) )
			{
				if ( !inPre && blockNode && currentIsBlockTag )
				{
					sb.append( indent );
				}
				sb.append( node.getContent() );
				if ( blockNode )
				{
					sb.append( "\r\n" );
				}
			}
			if ( !selectionMode && track )
			{
				// Closing an element that was never tracked inserts an untracked start tag for it
				// at insertPos in output; otherwise the top is popped, and a name mismatch only
				// prints a diagnostic.
				if ( openElements.isEmpty() )
				{
					output.insert( insertPos, writeStartTag( node, false ) );
				}
				else
				{
					HtmlElement peek = ( HtmlElement ) ( openElements.pop() );
					if ( !peek.getTagName().equals( node.getTagName() ) )
					{
						System.out.println( "ro-10017\n" + index + ", " + peek.toString() + '\n' + node.toString() );
					}
				}
			}
			if ( tag.equals( "pre" ) )
			{
				inPre = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Writes end tags walking up the parents from begin; end is included only with useLastNode,
	 * and a null end walks to the top.
	 */
	private String writeNodeRange( HtmlElement begin, HtmlElement end, boolean useLastNode, String encoding )
	{
		StringBuffer sb = new StringBuffer();
		for ( HtmlElement node = begin; node != null; node = ( HtmlElement ) node.getParent() )
		{
			if ( ( node != end || useLastNode ) )
			{
				// start the body end tag on a new line
				if ( ( ( node != begin ) && node.getTagName().equals( "body" ) ) &&
				( 0 < sb.length() ) && ( '\n' != sb.charAt( sb.length() - 1 ) ) )
				{
					sb.append( "\r\n" );
				}
				sb.append( writeEndTag( node, encoding ) );
			}
			if ( node == end )
			{
				break;
			}
		}
		return sb.toString();
	}

	/**
	* Writes a node and its descendants up to stopNode; returns true once stopNode is reached.
	*/
	private boolean writeRecursive( StringBuffer sb, HtmlElement node, HtmlElement stopNode,
			boolean hasStyle, String encoding, boolean textOnly )
	{
		// Writes node's start tag unless textOnly is set, or it is a style element with no
		// stylesheet, which is skipped together with its end tag.
		if ( ( !node.getTagName().equals( "style" ) || hasStyle ) && !textOnly )
		{
			sb.append( writeElement( node ) );
		}
		if ( node.getText() != null && textOnly )
		{
			sb.append( node.getText() );
		}
		// The stylesheet goes into an HTML comment. With an indent, each line gets it and ends in
		// '\n', and StringTokenizer drops empty lines; without one the stylesheet is written as
		// is.
		if ( node.getTagName().equals( "style" ) && hasStyle )
		{
			sb.append( indent ).append( "<!--\r\n" );
			String styleText = context.getStylesheet().toString();
			if ( indent.length() > 0 )
			{
				StringTokenizer tokenizer = new StringTokenizer( styleText, "\n" );
				while ( tokenizer.hasMoreElements() )
				{
					String line = tokenizer.nextToken();
					sb.append( indent ).append( line ).append( "\n" );
				}
			}
			else
			{
				sb.append( styleText );
			}
			sb.append( indent ).append( "-->\r\n" );
		}
		// Returning true stops the walk without end tags for the stop node or its ancestors. Those
		// elements stay on openElements for the final loop in edit.
		if ( node == stopNode )
		{
			return true;
		}
		// Children are written depth first; the first one that reaches stopNode ends the whole
		// walk.
		for ( HtmlElement child = ( HtmlElement ) node.firstChild(); child != null; child = ( HtmlElement ) child.nextSibling() )
		{
			if ( writeRecursive( sb, child, stopNode, hasStyle, encoding, false ) )
			{
				return true;
			}
		}
		if ( !node.isSelfClosing() && !node.getTagName().equals( "" ) && ( !node.getTagName().equals( "style" ) || hasStyle ) && !textOnly )
		{
			sb.append( writeEndTag( node, encoding ) );
		}
		return false;
	}

	/**
	 * Wraps StyledElement.isBlockTag; while the document structure is written, script also counts
	 * as a block tag, so it gets its own lines and indentation.
	 */
	boolean isBlockTag( String tag, java.util.Vector blockElements )
	{
		boolean block = StyledElement.isBlockTag( tag, blockElements );
		if ( writingDocument && tag.equals( "script" ) )
		{
			block = true;
		}
		return block;
	}

	/**
	 * A block node is a block tag that is self-closing, a style element, or holds an element that
	 * selectMatching finds for a block tag name. Block nodes get a line break after their start
	 * tags and an indent before their end tags. An element of a block tag with only inline
	 * children is not a block node, so its children follow its start tag on the same line.
	 */
	public static boolean isBlockNode( HtmlElement node, java.util.Vector blockElements )
	{
		if ( !StyledElement.isBlockTag( node.getTagName(), blockElements ) )
		{
			return false;
		}
		if ( node.isSelfClosing() )
		{
			return true;
		}
		if ( node.getTagName().equals( "style" ) )
		{
			return true;
		}

		return hasBlockChild( node, blockElements );
	}

	/**
	 * Tries each built-in block tag name, then each name in blockElements; an empty blockElements
	 * returns false at once.
	 */
	static boolean hasBlockChild( HtmlElement node, Vector blockElements )
	{
		String tmp[] = StyledElement.getBlockTagNames();
		for ( int i = 0; i < tmp.length; i++ )
		{
			if ( node.selectMatching( tmp[ i ], false ).getSize() != 0 )
			{
				return true;
			}
		}
		if ( blockElements != null )
		{
			int c = blockElements.size();
			if ( c == 0 )
			{
				return false;
			}
			for ( int i = 0; i < c; i++ )
			{
				if ( node.selectMatching( ( String ) blockElements.elementAt( i ), false ).getSize() != 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Output offset recorded at the last tag boundary while the caret was tracked; reset once the
	 * caret text is handed over.
	 */
	public int getPendingOffset()
	{
		return pendingOffset;
	}


	/**
	 * Current nesting depth of block elements; indent holds four spaces per level and is rebuilt
	 * in indentBuffer whenever the level changes.
	 */
	private int indentLevel = 0;
	private StringBuffer indentBuffer = new StringBuffer();
	private String indent = new String();

	/**
	 * Model index being written; writeBreak, writeImageTag, writeInlineObject, the table lookup
	 * and the diagnostics read it.
	 */
	private int index;
	/**
	 * Output length at the last tag boundary while the caret was tracked, or 0.
	 */
	int pendingOffset = 0;

	/**
	 * All HTML written so far, by edit and then convert.
	 */
	private StringBuffer output = new StringBuffer();

	/**
	 * Element of the previous character, whose tags are open; writeBreak moves it to currentNode.
	 */
	private HtmlElement lastNode;
	private HtmlElement currentNode;
	private HtmlDocument dom;

	private DocumentEditor model;

	private Span currentRun;

	/**
	 * Escaped text not yet in output; it is flushed before any tag is written, so text and tags
	 * stay in order.
	 */
	private StringBuffer pendingText = new StringBuffer();
	/**
	 * Model size at the start of edit.
	 */
	private int endIndex;
	private String header = new String();
	private String footer = new String();
	/**
	 * Cell filler state: TRUE writes a non-breaking space at the next end tag, FALSE only blocks
	 * the empty-paragraph filler, and null means none.
	 */
	private Boolean pendingNbsp = null;

	private char previousChar;
	private char currentChar;

	/**
	 * Elements whose start tags await their end tags, pushed by writeStartTag and popped by
	 * writeEndTag.
	 */
	private Stack openElements = new Stack();
	private Hashtable tagInfo;
	/**
	 * True between a pre start tag and its end tag, or when a copied range starts inside pre.
	 */
	private boolean inPre = false;
	private boolean indentEnabled = true;

	/**
	 * Result of the last edit, reported by isAutoCommit.
	 */
	private boolean complete = true;
	/**
	 * Set at run boundaries; the next start tag or writeChildren call begins on a new line.
	 */
	private boolean needsNewline = false;
	private boolean justClosed = false;

	/**
	 * Writes self-closing tags with " /" and every attribute with its value.
	 */
	private boolean xmlStyle = false;

	/**
	 * True from the caret's model offset until the caret text has been handed to the editor at the
	 * end of that index.
	 */
	private boolean trackCursor = false;

	private int firstIndex = -1;

	/**
	 * List context collected by collectListInfo at the end of a selection without an end tag.
	 */
	public Vector pending = null;

	/** The number of tables written (the model's ActionInfo table count). */
	public int caret = 0;

	/** The element a copied range starts in, or null (the model then takes the range start's). */
	public HtmlElement root = null;

	/**
	 * Nodes whose leading text and text, or trailing content, were already written; non-null only
	 * in a wrapped selection.
	 */
	private Vector prefixWritten = null;
	private Vector suffixWritten = null;
	private final static boolean debugEnabled = true;

	private Point selection;
	private EditorSettings context;
	private HtmlTag styleParser;

	/**
	 * Set from features when a range is given; spaces stay raw and openElements is not used.
	 */
	private boolean selectionMode = false;
	private int noOfProps = 0;

	/**
	 * Wrapper element of the last wrapped selection, returned by getCaretNode.
	 */
	private TreeNode2 lastChild = null;

	/**
	 * Break codes for writeBreak: breakBefore writes only start tags, breakAfter only end tags,
	 * defaultBreak both.
	 */
	int breakBefore = 1;
	int breakAfter = 2;
	int defaultBreak = 0;

	/**
	 * First index where tags could not be matched, -1 if none; edit does not reset it.
	 */
	private int errorIndex = -1;
	private int columnCount = 0;
	private Stack stack = new Stack();
	private String currentTag = null;
	private String lastTagName = null;
	private String styleTag = null;
	/**
	 * Maps characters to entity names for escaping. Both a plain space and U+00A0 map to nbsp, and
	 * the only ASCII keys are &, <, >, " and space.
	 */
	public static java.util.Hashtable entityNames = new java.util.Hashtable();
	static
	{
		entityNames.put( new Character( '\u00C1' ), new String( "Aacute" ) );
		entityNames.put( new Character( '\u00E1' ), new String( "aacute" ) );
		entityNames.put( new Character( '\u00C2' ), new String( "Acirc" ) );
		entityNames.put( new Character( '\u00E2' ), new String( "acirc" ) );
		entityNames.put( new Character( '\u00C6' ), new String( "AElig" ) );
		entityNames.put( new Character( '\u00E6' ), new String( "aelig" ) );
		entityNames.put( new Character( '\u00C0' ), new String( "Agrave" ) );
		entityNames.put( new Character( '\u00E0' ), new String( "agrave" ) );
		entityNames.put( new Character( '&' ), new String( "amp" ) );
		entityNames.put( new Character( '\u00E5' ), new String( "aring" ) );
		entityNames.put( new Character( '\u00C3' ), new String( "Atilde" ) );
		entityNames.put( new Character( '\u00E3' ), new String( "atilde" ) );
		entityNames.put( new Character( '\u00C4' ), new String( "Auml" ) );
		entityNames.put( new Character( '\u00E4' ), new String( "auml" ) );
		entityNames.put( new Character( '\u00A6' ), new String( "brvbar" ) );
		entityNames.put( new Character( '\u00C7' ), new String( "Ccedil" ) );
		entityNames.put( new Character( '\u00E7' ), new String( "ccedil" ) );
		entityNames.put( new Character( '\u00A2' ), new String( "cent" ) );
		entityNames.put( new Character( '\u00A9' ), new String( "copy" ) );
		entityNames.put( new Character( '\u00B0' ), new String( "deg" ) );
		entityNames.put( new Character( '\u00C9' ), new String( "Eacute" ) );
		entityNames.put( new Character( '\u00E9' ), new String( "eacute" ) );
		entityNames.put( new Character( '\u00CA' ), new String( "Ecirc" ) );
		entityNames.put( new Character( '\u00EA' ), new String( "ecirc" ) );
		entityNames.put( new Character( '\u00C8' ), new String( "Egrave" ) );
		entityNames.put( new Character( '\u00E8' ), new String( "egrave" ) );
		entityNames.put( new Character( '\u00D0' ), new String( "ETH" ) );
		entityNames.put( new Character( '\u00F0' ), new String( "eth" ) );
		entityNames.put( new Character( '\u00CB' ), new String( "Euml" ) );
		entityNames.put( new Character( '\u00EB' ), new String( "euml" ) );
		entityNames.put( new Character( '\u00BD' ), new String( "frac12" ) );
		entityNames.put( new Character( '\u00BC' ), new String( "frac14" ) );
		entityNames.put( new Character( '\u00BE' ), new String( "frac34" ) );
		entityNames.put( new Character( '>' ), new String( "gt" ) );
		entityNames.put( new Character( '\u00ED' ), new String( "iacute" ) );
		entityNames.put( new Character( '\u00CE' ), new String( "Icirc" ) );
		entityNames.put( new Character( '\u00EE' ), new String( "icirc" ) );
		entityNames.put( new Character( '\u00A1' ), new String( "iexcl" ) );
		entityNames.put( new Character( '\u00CC' ), new String( "Igrave" ) );
		entityNames.put( new Character( '\u00EC' ), new String( "igrave" ) );
		entityNames.put( new Character( '\u00BF' ), new String( "iquest" ) );
		entityNames.put( new Character( '\u00CF' ), new String( "Iuml" ) );
		entityNames.put( new Character( '\u00EF' ), new String( "iuml" ) );
		entityNames.put( new Character( '\u00AB' ), new String( "laquo" ) );
		entityNames.put( new Character( '<' ), new String( "lt" ) );
		entityNames.put( new Character( '\u00B7' ), new String( "middot" ) );
		entityNames.put( new Character( ' ' ), new String( "nbsp" ) );
		entityNames.put( new Character( '\u00A0' ), new String( "nbsp" ) );
		entityNames.put( new Character( '\u00AC' ), new String( "not" ) );
		entityNames.put( new Character( '\u00D1' ), new String( "Ntilde" ) );
		entityNames.put( new Character( '\u00F1' ), new String( "ntilde" ) );
		entityNames.put( new Character( '\u00D3' ), new String( "Oacute" ) );
		entityNames.put( new Character( '\u00F3' ), new String( "oacute" ) );
		entityNames.put( new Character( '\u00D4' ), new String( "Ocirc" ) );
		entityNames.put( new Character( '\u00F4' ), new String( "ocirc" ) );
		entityNames.put( new Character( '\u00D2' ), new String( "Ograve" ) );
		entityNames.put( new Character( '\u00F2' ), new String( "ograve" ) );
		entityNames.put( new Character( '\u00D8' ), new String( "Oslash" ) );
		entityNames.put( new Character( '\u00F8' ), new String( "oslash" ) );
		entityNames.put( new Character( '\u00D5' ), new String( "Otilde" ) );
		entityNames.put( new Character( '\u00F5' ), new String( "otilde" ) );
		entityNames.put( new Character( '\u00D6' ), new String( "Ouml" ) );
		entityNames.put( new Character( '\u00F6' ), new String( "ouml" ) );
		entityNames.put( new Character( '\u00B6' ), new String( "para" ) );
		entityNames.put( new Character( '\u00B1' ), new String( "plusmn" ) );
		entityNames.put( new Character( '\u00A3' ), new String( "pound" ) );
		entityNames.put( new Character( '"' ), new String( "quot" ) );
		entityNames.put( new Character( '\u00AE' ), new String( "reg" ) );
		entityNames.put( new Character( '\u00A7' ), new String( "sect" ) );
		entityNames.put( new Character( '\u00B9' ), new String( "sup1" ) );
		entityNames.put( new Character( '\u00B2' ), new String( "sup2" ) );
		entityNames.put( new Character( '\u00B3' ), new String( "sup3" ) );
		entityNames.put( new Character( '\u00DF' ), new String( "szlig" ) );
		entityNames.put( new Character( '\u00DE' ), new String( "THORN" ) );
		entityNames.put( new Character( '\u00FE' ), new String( "thorn" ) );
		entityNames.put( new Character( '\u00DA' ), new String( "Uacute" ) );
		entityNames.put( new Character( '\u00FA' ), new String( "uacute" ) );
		entityNames.put( new Character( '\u00DB' ), new String( "Ucirc" ) );
		entityNames.put( new Character( '\u00FB' ), new String( "ucirc" ) );
		entityNames.put( new Character( '\u00D9' ), new String( "Ugrave" ) );
		entityNames.put( new Character( '\u00F9' ), new String( "ugrave" ) );
		entityNames.put( new Character( '\u00DC' ), new String( "Uuml" ) );
		entityNames.put( new Character( '\u00FC' ), new String( "uuml" ) );
		entityNames.put( new Character( '\u00DD' ), new String( "Yacute" ) );
		entityNames.put( new Character( '\u00FD' ), new String( "yacute" ) );
		entityNames.put( new Character( '\u00A5' ), new String( "yen" ) );
		entityNames.put( new Character( '\u00FF' ), new String( "yuml" ) );
		entityNames.put( new Character( '\u0391' ), new String( "Alpha" ) );
		entityNames.put( new Character( '\u0392' ), new String( "Beta" ) );
		entityNames.put( new Character( '\u0393' ), new String( "Gamma" ) );
		entityNames.put( new Character( '\u0394' ), new String( "Delta" ) );
		entityNames.put( new Character( '\u0395' ), new String( "Epsilon" ) );
		entityNames.put( new Character( '\u0396' ), new String( "Zeta" ) );
		entityNames.put( new Character( '\u0397' ), new String( "Eta" ) );
		entityNames.put( new Character( '\u0398' ), new String( "Theta" ) );
		entityNames.put( new Character( '\u0399' ), new String( "Iota" ) );
		entityNames.put( new Character( '\u039A' ), new String( "Kappa" ) );
		entityNames.put( new Character( '\u039B' ), new String( "Lambda" ) );
		entityNames.put( new Character( '\u039C' ), new String( "Mu" ) );
		entityNames.put( new Character( '\u039D' ), new String( "Nu" ) );
		entityNames.put( new Character( '\u039E' ), new String( "Xi" ) );
		entityNames.put( new Character( '\u039F' ), new String( "Omicron" ) );
		entityNames.put( new Character( '\u03A0' ), new String( "Pi" ) );
		entityNames.put( new Character( '\u03A1' ), new String( "Rho" ) );
		entityNames.put( new Character( '\u03A3' ), new String( "Sigma" ) );
		entityNames.put( new Character( '\u03A4' ), new String( "Tau" ) );
		entityNames.put( new Character( '\u03A5' ), new String( "Upsilon" ) );
		entityNames.put( new Character( '\u03A6' ), new String( "Phi" ) );
		entityNames.put( new Character( '\u03A7' ), new String( "Chi" ) );
		entityNames.put( new Character( '\u03A8' ), new String( "Psi" ) );
		entityNames.put( new Character( '\u03A9' ), new String( "Omega" ) );
		entityNames.put( new Character( '\u03B1' ), new String( "alpha" ) );
		entityNames.put( new Character( '\u03B2' ), new String( "beta" ) );
		entityNames.put( new Character( '\u03B3' ), new String( "gamma" ) );
		entityNames.put( new Character( '\u03B4' ), new String( "delta" ) );
		entityNames.put( new Character( '\u03B5' ), new String( "epsilon" ) );
		entityNames.put( new Character( '\u03B6' ), new String( "zeta" ) );
		entityNames.put( new Character( '\u03B7' ), new String( "eta" ) );
		entityNames.put( new Character( '\u03B8' ), new String( "theta" ) );
		entityNames.put( new Character( '\u03B9' ), new String( "iota" ) );
		entityNames.put( new Character( '\u03BA' ), new String( "kappa" ) );
		entityNames.put( new Character( '\u03BB' ), new String( "lambda" ) );
		entityNames.put( new Character( '\u03BC' ), new String( "mu" ) );
		entityNames.put( new Character( '\u03BD' ), new String( "nu" ) );
		entityNames.put( new Character( '\u03BE' ), new String( "xi" ) );
		entityNames.put( new Character( '\u03BF' ), new String( "omicron" ) );
		entityNames.put( new Character( '\u03C0' ), new String( "pi" ) );
		entityNames.put( new Character( '\u03C1' ), new String( "rho" ) );
		entityNames.put( new Character( '\u03C2' ), new String( "sigmaf" ) );
		entityNames.put( new Character( '\u03C3' ), new String( "sigma" ) );
		entityNames.put( new Character( '\u03C4' ), new String( "tau" ) );
		entityNames.put( new Character( '\u03C5' ), new String( "upsilon" ) );
		entityNames.put( new Character( '\u03C6' ), new String( "phi" ) );
		entityNames.put( new Character( '\u03C7' ), new String( "chi" ) );
		entityNames.put( new Character( '\u03C8' ), new String( "psi" ) );
		entityNames.put( new Character( '\u03C9' ), new String( "omega" ) );
		entityNames.put( new Character( '\u03D1' ), new String( "thetasym" ) );
		entityNames.put( new Character( '\u03D2' ), new String( "upsih" ) );
		entityNames.put( new Character( '\u03D6' ), new String( "piv" ) );
		entityNames.put( new Character( '\u2022' ), new String( "bull" ) );
		entityNames.put( new Character( '\u2026' ), new String( "hellip" ) );
		entityNames.put( new Character( '\u2032' ), new String( "prime" ) );
		entityNames.put( new Character( '\u2033' ), new String( "Prime" ) );
		entityNames.put( new Character( '\u203E' ), new String( "oline" ) );
		entityNames.put( new Character( '\u2044' ), new String( "frasl" ) );
		entityNames.put( new Character( '\u2118' ), new String( "weierp" ) );
		entityNames.put( new Character( '\u2111' ), new String( "image" ) );
		entityNames.put( new Character( '\u211C' ), new String( "real"  ) );
		entityNames.put( new Character( '\u2122' ), new String( "trade" ) );
		entityNames.put( new Character( '\u2135' ), new String( "alefsym" ) );
		entityNames.put( new Character( '\u2190' ), new String( "larr" ) );
		entityNames.put( new Character( '\u2191' ), new String( "uarr" ) );
		entityNames.put( new Character( '\u2192' ), new String( "rarr" ) );
		entityNames.put( new Character( '\u2193' ), new String( "darr" ) );
		entityNames.put( new Character( '\u2194' ), new String( "harr" ) );
		entityNames.put( new Character( '\u21B5' ), new String( "crarr" ) );
		entityNames.put( new Character( '\u21D0' ), new String( "lArr" ) );
		entityNames.put( new Character( '\u21D1' ), new String( "uArr" ) );
		entityNames.put( new Character( '\u21D2' ), new String( "rArr" ) );
		entityNames.put( new Character( '\u21D3' ), new String( "dArr" ) );
		entityNames.put( new Character( '\u21D4' ), new String( "hArr" ) );
		entityNames.put( new Character( '\u2200' ), new String( "forall" ) );
		entityNames.put( new Character( '\u2202' ), new String( "part" ) );
		entityNames.put( new Character( '\u2203' ), new String( "exist" ) );
		entityNames.put( new Character( '\u2205' ), new String( "empty" ) );
		entityNames.put( new Character( '\u2207' ), new String( "nabla" ) );
		entityNames.put( new Character( '\u2208' ), new String( "isin" ) );
		entityNames.put( new Character( '\u2209' ), new String( "notin" ) );
		entityNames.put( new Character( '\u220B' ), new String( "ni" ) );
		entityNames.put( new Character( '\u220F' ), new String( "prod" ) );
		entityNames.put( new Character( '\u2211' ), new String( "sum" ) );
		entityNames.put( new Character( '\u2212' ), new String( "minus" ) );
		entityNames.put( new Character( '\u2217' ), new String( "lowast" ) );
		entityNames.put( new Character( '\u221A' ), new String( "radic" ) );
		entityNames.put( new Character( '\u221D' ), new String( "prop" ) );
		entityNames.put( new Character( '\u221E' ), new String( "infin" ) );
		entityNames.put( new Character( '\u2220' ), new String( "ang" ) );
		entityNames.put( new Character( '\u2227' ), new String( "and" ) );
		entityNames.put( new Character( '\u2228' ), new String( "or" ) );
		entityNames.put( new Character( '\u2229' ), new String( "cap" ) );
		entityNames.put( new Character( '\u222A' ), new String( "cup" ) );
		entityNames.put( new Character( '\u222B' ), new String( "int" ) );
		entityNames.put( new Character( '\u2234' ), new String( "there4" ) );
		entityNames.put( new Character( '\u223C' ), new String( "sim" ) );
		entityNames.put( new Character( '\u2245' ), new String( "cong" ) );
		entityNames.put( new Character( '\u2248' ), new String( "asymp" ) );
		entityNames.put( new Character( '\u2260' ), new String( "ne" ) );
		entityNames.put( new Character( '\u2261' ), new String( "equiv" ) );
		entityNames.put( new Character( '\u2264' ), new String( "le" ) );
		entityNames.put( new Character( '\u2265' ), new String( "ge" ) );
		entityNames.put( new Character( '\u2282' ), new String( "sub" ) );
		entityNames.put( new Character( '\u2283' ), new String( "sup" ) );
		entityNames.put( new Character( '\u2284' ), new String( "nsub" ) );
		entityNames.put( new Character( '\u2286' ), new String( "sube" ) );
		entityNames.put( new Character( '\u2287' ), new String( "supe" ) );
		entityNames.put( new Character( '\u2295' ), new String( "oplus" ) );
		entityNames.put( new Character( '\u2297' ), new String( "otimes" ) );
		entityNames.put( new Character( '\u22A5' ), new String( "perp" ) );
		entityNames.put( new Character( '\u22C5' ), new String( "sdot" ) );
		entityNames.put( new Character( '\u2308' ), new String( "lceil" ) );
		entityNames.put( new Character( '\u2309' ), new String( "rceil" ) );
		entityNames.put( new Character( '\u230A' ), new String( "lfloor" ) );
		entityNames.put( new Character( '\u230B' ), new String( "rfloor" ) );
		entityNames.put( new Character( '\u2329' ), new String( "lang" ) );
		entityNames.put( new Character( '\u232A' ), new String( "rang" ) );
		entityNames.put( new Character( '\u25CA' ), new String( "loz" ) );
		entityNames.put( new Character( '\u2660' ), new String( "spades" ) );
		entityNames.put( new Character( '\u2663' ), new String( "clubs" ) );
		entityNames.put( new Character( '\u2665' ), new String( "hearts" ) );
		entityNames.put( new Character( '\u2666' ), new String( "diams" ) );
		entityNames.put( new Character( '\u00a4' ), new String( "curren" ) );
		entityNames.put( new Character( '\u00a8' ), new String( "uml" ) );
		entityNames.put( new Character( '\u00aa' ), new String( "ordf" ) );
		entityNames.put( new Character( '\u00ad' ), new String( "shy" ) );
		entityNames.put( new Character( '\u00af' ), new String( "macr" ) );
		entityNames.put( new Character( '\u00b4' ), new String( "acute" ) );
		entityNames.put( new Character( '\u00b5' ), new String( "micro" ) );
		entityNames.put( new Character( '\u00b8' ), new String( "cedil" ) );
		entityNames.put( new Character( '\u00ba' ), new String( "ordm" ) );
		entityNames.put( new Character( '\u00bb' ), new String( "raquo" ) );
		entityNames.put( new Character( '\u00c5' ), new String( "Aring" ) );
		entityNames.put( new Character( '\u00cd' ), new String( "Iacute" ) );
		entityNames.put( new Character( '\u00d7' ), new String( "times" ) );
		entityNames.put( new Character( '\u00f7' ), new String( "divide" ) );
		entityNames.put( new Character( '\u0152' ), new String( "OElig" ) );
		entityNames.put( new Character( '\u0153' ), new String( "oelig" ) );
		entityNames.put( new Character( '\u0160' ), new String( "Scaron" ) );
		entityNames.put( new Character( '\u0161' ), new String( "scaron" ) );
		entityNames.put( new Character( '\u0178' ), new String( "Yuml" ) );
		entityNames.put( new Character( '\u02C6' ), new String( "circ" ) );
		entityNames.put( new Character( '\u02DC' ), new String( "tilde" ) );
		entityNames.put( new Character( '\u2002' ), new String( "ensp" ) );
		entityNames.put( new Character( '\u2003' ), new String( "emsp" ) );
		entityNames.put( new Character( '\u2009' ), new String( "thinsp" ) );
		entityNames.put( new Character( '\u200c' ), new String( "zwnj" ) );
		entityNames.put( new Character( '\u200d' ), new String( "zwj" ) );
		entityNames.put( new Character( '\u200e' ), new String( "lrm" ) );
		entityNames.put( new Character( '\u200f' ), new String( "rlm" ) );
		entityNames.put( new Character( '\u2013' ), new String( "ndash" ) );
		entityNames.put( new Character( '\u2014' ), new String( "mdash" ) );
		entityNames.put( new Character( '\u2018' ), new String( "lsquo" ) );
		entityNames.put( new Character( '\u2019' ), new String( "rsquo" ) );
		entityNames.put( new Character( '\u201a' ), new String( "sbquo" ) );
		entityNames.put( new Character( '\u201c' ), new String( "ldquo" ) );
		entityNames.put( new Character( '\u201d' ), new String( "rdquo" ) );
		entityNames.put( new Character( '\u201e' ), new String( "bdquo" ) );
		entityNames.put( new Character( '\u2020' ), new String( "dagger" ) );
		entityNames.put( new Character( '\u2021' ), new String( "Dagger" ) );
		entityNames.put( new Character( '\u2030' ), new String( "permil" ) );
		entityNames.put( new Character( '\u2039' ), new String( "lsaquo" ) );
		entityNames.put( new Character( '\u203a' ), new String( "rsaquo" ) );
		entityNames.put( new Character( '\u20ac' ), new String( "euro" ) );
	}
}
