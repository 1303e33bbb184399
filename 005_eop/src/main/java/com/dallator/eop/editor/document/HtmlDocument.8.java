/*
 * Keeps an HTML document as a DOM tree (dom) mirrored by a flat buffer of character tokens
 * (characters), where each token points to its parent DOM node, plus a paragraph manager
 * (elements) whose segments cover ranges of that buffer. Editing methods insert or remove tokens
 * and then extend, split or shrink the paragraph segments so positions stay aligned; insertLink
 * also grafts a new <a> element into the tree. Loading runs through HtmlImporter in
 * loadPageInternal, which refills the tree and buffer. Export runs through HtmlExporter in
 * getHtmlRange and formatText, which leave their results in public fields that
 * getElementAtWithOptions reads right afterwards. The loaded flag and the loader together drive
 * isReady, and reset, resetDocument and clearDocument rebuild the state.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.css.HtmlExporter;
import com.dallator.eop.editor.css.HtmlImporter;
import com.dallator.eop.editor.css.TextUtils;
import com.dallator.eop.editor.document.html.DomDocument;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class HtmlDocument implements DocumentModel {

  /**
   * Set to true by insertLink when it had to create a new paragraph for the link.
   */
  public boolean modified = false;

  protected EditorContext editor;

  protected DomDocument dom;

  /**
   * Flat token buffer indexed by document position; each insertion or removal here is paired with
   * a paragraph update on elements so segment offsets stay in step.
   */
  protected CharBuffer characters;
  
  /**
   * Paragraph segments over the token buffer, kept aligned through extendParagraphAt,
   * splitParagraph and deleteText.
   */
  protected ParagraphManager elements;
  protected Vector blocks;

  protected Hashtable attributeCache;

  protected Segment currentElement;

  protected HistoryRecorder history;

  protected BlockInserter selection;

  public static Integer COLOR_SELECT = new Integer(0);

  public static Integer FONT_SIZE = new Integer(1);

  public static Integer FONT_FACE_KEY = new Integer(2);
  
  public static Integer FIVE_VALUE = new Integer(5);
  
  public static Integer FONT_SUPERSCRIPT = new Integer(7);
  
  public static Integer BACKGROUND_COLOR = new Integer(10);
  
  /**
   * Set by getHtmlRange().
   */
  public int listDepth = 0;
  
  /**
   * Container element of the exported range. Set by getHtmlRange().
   */
  public Element2 cachedContainer = null;
  
  /**
   * Set by getHtmlRange().
   */
  public Vector spans = null;

  /**
   * Reset to 0 by getHtmlRange before it widens a range, then incremented by expandRange once for
   * each non-inline ancestor it selects.
   */
  public int changeCount = 0;
  
  /**
   * Node reported by the exporter's getSelectionNode during the last getHtmlRange call.
   */
  public Node2 selectionBounds = null;
  
  /**
   * Created or cleared by ensureChangeTracker; loadPageInternal calls assignIds(true) on it after
   * each parse.
   */
  private ChangeTracker context;

  /**
   * Importer of the last load or preview; when it is null, isLoadComplete reports true.
   */
  protected HtmlImporter loader;

  /**
   * Cleared while an export runs and then set to the exporter's validity; isReady combines it with
   * the importer's completion.
   */
  protected boolean loaded = true;

  /**
   * Page name and URL are taken from the importer only on full-page loads (insertLine -1), passed
   * to each exporter, and blanked when getHtmlRange is called with setPropToBlank.
   */
  protected String lastPageName = new String();

  protected String lastPageUrl = new String();

  protected String currentUrl;
  
  /**
   * Returns null if pos fails isValidRange; otherwise it returns a Selection over the inserted
   * link text. Example: inserting "ab" inside a paragraph adds two ElementNode tokens at pos and
   * pos+1, extends that paragraph by 2 and returns Selection(pos, 2, ...). If a new paragraph had
   * to be created, the length grows by 2 and modified is set.
   */
  public Selection insertLink(String text, String href, String target, int pos) {
    int length = text.length();
    boolean wrapParagraph = false;
    boolean insertNewParagraph = false;

    // cancel if position is invalid
    if(!isValidRange(pos, 1, false))
      return null;

    // create a start tag <a>
    Element2 start = new Element2("a");

    // href attribute holds the url
    start.getAttributes().setAttribute("href", href);
    
    // The target attribute is set only when it is non-blank after trimming.
    if (target != null && target.trim().length() > 0) {
      start.getAttributes().setAttribute("target", target);
    }

    // at the start of a paragraph the link may need a new paragraph around it
    if(pos == elements.findParagraphAt(pos).getStart() &&
       (charAt(pos) instanceof SpaceToken || ((Element2)elements.findParagraphAt(pos).getParent()).isBlockElement())) {
      // Wrapping is needed only when pos is the first index of its paragraph and either the token
      // there is a SpaceToken or the paragraph's parent is a block element.
      wrapParagraph = true;
    }

    // create a new paragraph or get the element before insertion
    Node2 parent;
    if(!wrapParagraph) {
      // Without wrapping, the token before pos gives the reference parent. At the first index
      // there is no such token, so parent stays null and the placement below falls through to the
      // grandparent-only branches.
      if(pos != firstIndex())
        parent = charAt(pos-1).getParent();
      else {
        parent = null;
      }
    }
    else {
      Segment segment  = elements.findParagraphAt(pos);
      Segment previous = null;
      boolean breakingSpace = false;
      Token firstIndexToken = charAt(pos);

      // A previous segment of kind 6 sets breakingSpace, which forces a new paragraph instead of
      // appending to the previous one.
      if(segment != elements.getFirst()) {
        previous = elements.getPrevious(segment);
        if(previous.getKind() == 6) {
          breakingSpace = true;
        }
      }

      // The link moves to the last position before the previous paragraph's end, and the caret
      // follows, so it is appended to that paragraph.
      if(segment != elements.getFirst() && !breakingSpace) {
        // we are at the end of the previous paragraph
        int end = previous.getEnd() - 1;
        pos = end;
        editor.getCaret().setPosition(end);
        parent = elements.findParagraphAt(pos).getParent();
      }
      else {
        // we can only create a paragraph
        insertNewParagraph = true;
        // A newline token under the old parent is inserted at pos, the paragraph is grown by one
        // and split at pos+1. A new <p> is then placed before the old parent in the tree, and the
        // segment and newline token are re-parented to it with kind 15 and NORMAL mode.
        Token firstToken = new Token('\n', firstIndexToken.getParent());
        characters.insert(pos, firstToken);
        elements.extendParagraphAt(pos, 1);
        // split up current line at the current position, but do not 
        // create elements yet
        elements.splitParagraph(pos+1, segment, this, false, false);
        Element2 paragraph = new HtmlElement("p");
        segment.setParent(paragraph);
        segment.setKind((byte) 15);
        segment.setMode(ParagraphManager.ListType.NORMAL);
        Node2 oldParent = firstIndexToken.getParent();
        oldParent.getParent().insertBefore(paragraph, oldParent);
        firstToken.setParent(paragraph);
        paragraph.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
        parent = segment.getParent();
        editor.getCaret().setPosition(pos);
      }
    }
    
    // install start tag at current position    
    Node2 grandParent = charAt(pos).getParent();
      
    // check if we have to split up the grandparent
    if(parent == grandParent) {
      // search end
      int end = pos + 1;
      // When the reference parent is the node at pos, the loop scans forward over tokens that
      // share that node. At the first token with a different node, start goes before that node if
      // it is nested inside grandParent, and is appended otherwise. Example: pos..pos+2 sit under
      // a span and pos+3 under a <b> inside it, so start is inserted before the <b>.
      while(end < endIndex()-1) {
        Node2 nextGrandParent = charAt(end).getParent();
        if(nextGrandParent == grandParent) {
          end++;
          continue;
        }
        if(nextGrandParent.isDescendantOf(grandParent)) {
          grandParent.insertBefore(start, nextGrandParent);
          start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
        }
        else {
          grandParent.appendChild(start);
          start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
        }
        break;
      }
      // The loop only breaks with end below endIndex()-1, so end equals endIndex()-1 only when no
      // differing token was found or pos is the last index; start is then appended.
      if (pos == endIndex()-1) {
        end = pos;
      }
      if (end == endIndex()-1) {
        grandParent.appendChild(start);
        start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
      }
    }
    else if(null != parent && parent.isDescendantOf(grandParent)) {
      // When the reference parent lies deeper inside grandParent, start goes right after the
      // ancestor returned by getAncestorBelow, or is appended when that ancestor has no next
      // sibling.
      Node2 last = Node2.getAncestorBelow(grandParent, parent);
      if(null != last.getNextSibling()) {
        grandParent.insertBefore(start, last.getNextSibling());
      }
      else {
        grandParent.appendChild(start);
      }
      start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
    }
    else if(grandParent.hasChildNodes()) {
      grandParent.insertBefore(start, grandParent.getFirstChild());
      start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
    }
    else {
      grandParent.appendChild(start);
      start.attach(dom.getTagIndex(), dom.getNameIndex(), editor);
    }
    
    // create elements and insert into character buffer
    ElementNode lastNode = null;
    // Each character becomes an ElementNode under start that carries href and target and is linked
    // to the previous token through lastNode; the tokens fill pos, pos+1 and onward in order.
    for(int i=0; i<length; i++) {
      ElementNode token = new ElementNode(text.charAt(i), start, href, target, lastNode, null);
      lastNode = token;
      characters.insert(pos+i, token);
    }    
    
    // extend paragraph and document to new elements
    elements.extendParagraphAt(pos, length);
    if(insertNewParagraph) {
      modified = true;
      length += 2;
    }
    Segment rows[] = elements.getParagraphsInRange(pos, length);
    return new Selection(pos, length, rows, Selection.PAGE);
  }
  
  /**
   * The four link accessors ignore positions whose kind is neither LINK_TEXT nor LINK_IMAGE (the
   * getters return null there). The cast to ElementNode assumes tokens of those kinds are
   * ElementNodes.
   */
  public void setLinkHref(int pos, String url) {
    NodeKind nodeKind = getElementType(pos);
    if( nodeKind != NodeKind.LINK_TEXT &&
        nodeKind != NodeKind.LINK_IMAGE) {
        return;
    }
    ((ElementNode)characters.get(pos)).setHref(url);
  }

  public String getLinkHref(int pos) {
    NodeKind nodeKind = getElementType(pos);
    if( nodeKind != NodeKind.LINK_TEXT &&
        nodeKind != NodeKind.LINK_IMAGE) {
        return null;
    }
    return ((ElementNode)characters.get(pos)).getHref();
  }
  
  public void setLinkTarget(int pos, String target) {
    NodeKind nodeKind = getElementType(pos);
    if( nodeKind != NodeKind.LINK_TEXT &&
        nodeKind != NodeKind.LINK_IMAGE) {
        return;
    }
    ((ElementNode)characters.get(pos)).setTarget(target);
  }
  
  public String getLinkTarget(int pos) {
    NodeKind nodeKind = getElementType(pos);
    if( nodeKind != NodeKind.LINK_TEXT &&
        nodeKind != NodeKind.LINK_IMAGE) {
        return null;
    }
    return ((ElementNode)characters.get(pos)).getTarget();
  }
  
  /**
   * Returns 0 without change when text holds a newline anywhere but its last character. Example:
   * "ab\n" at 10 puts 'a' at 10 and 'b' at 11, inserts the newline at 12 (shifted by
   * adjustInsertPosition when remoteRef), splits the paragraph after it and returns 3. The count
   * includes any shift added by adjustInsertPosition.
   */
  public int insertText(int pos, String text, Node2 parent, boolean remoteRef) {
    // only a single line, optionally ending with a line break, is supported
    int lastIndex = text.indexOf('\n');
    if(lastIndex != -1 && lastIndex != text.length() - 1) {
      return 0;
    }
    
    char[] unicodes = text.toCharArray();
    int current = pos;
    for(int i=0; i<unicodes.length; i++) {
      if(unicodes[i] != '\n') {
        Token token = new Token(unicodes[i], parent);
        characters.insert(current, token);
        elements.extendParagraphAt(current, 1);
      }
      else {
        Segment segment  = elements.findParagraphAt(current);
        // The newline token takes the paragraph's parent rather than the passed parent, so it
        // belongs to the paragraph being split.
        Token firstToken = new Token(unicodes[i], segment.getParent());
        if(remoteRef) current += adjustInsertPosition(current, false);
        characters.insert(current, firstToken);
        elements.extendParagraphAt(current, 1);
        // split up current line at the current position
        elements.splitParagraph(current+1, segment, this, false, false);
      }
      current++;
    }
    return current-pos;
  }
  
  public Object getObjectAt(int absIndex) {
    return null;
  }
  
  public Object resolveObject(CharStyle style) {
    return null;
  }

  /// used by undo mechanism - insert or delete line break
  public void insertLineAt(int pos, Segment inputElement) {
    elements.splitParagraph(pos, inputElement, this, false, false);
  }
  
  /**
   * Add character token at specific position. Do not use this as regular
   * insertion method, only for special application (used by undo).
   */
  public void insertCharacterAt(int pos, Token token) {
    // Only the paragraph containing pos grows by one, so later segment offsets shift with it.
    characters.insert(pos, token);
    elements.extendParagraphAt(pos, 1);
  }
  
  /**
   * Return current token at position
   */
  public Token charAt(int pos) {
    return characters.get(pos);
  }
  
  /**
   * Replace one token with another. Do not use this for application, only
   * for undo.
   */
  public void replaceCharacterAt(int pos, Token token) {
    // Swaps the token in place; paragraph lengths are untouched because the count of tokens stays
    // the same.
    characters.set(pos, token);
  }

  /**
   * Returns true if the string is not a valid absolute url.
   */
  private boolean isRelativeUrl(String url) {  
    try {
      new URL(url);
      return false;
    }
    catch(Exception error) {
      return true;
    }
  }
  
  /**
   * Search all images that refer to an external repository by using an
   * absolute url. Images below the configured base url will not be returned.
   * @param chain key of the parameter set to use.
   * @return Vector with elements of the current document. 
   */
  public Vector findExternalImages(String chain) {
    // The chain's parameters may supply "baseurl", which excludes URLs starting with it, and
    // "maxsize", an upper size bound.
    Vector images = new Vector();
    Hashtable parameters = editor.getChainParameters(chain);
    
    String base = null;
    if(parameters != null && parameters.get("baseurl") != null) {
      base = (String)parameters.get("baseurl");
    }
    
    for(int i=0; i<tokenCount(); i++) {
      Token token = characters.get(i);
      // A token qualifies when it is an image or link image whose char is not 'b', a loaded
      // ElementState with a URL outside base, and its parent's src attribute parses as an absolute
      // URL.
      if((token.getNodeKind() == NodeKind.IMAGE || token.getNodeKind() == NodeKind.LINK_IMAGE) &&
         token.getChar() != 'b' &&
         token instanceof ElementState &&
         ((ElementState)token).isLoaded() &&
         ((ElementState)token).getUrl() != null &&
         (base == null || !((ElementState)token).getUrl().toString().startsWith(base)) &&
         !isRelativeUrl(((Element2)token.getParent()).getAttributes().getAttribute("src"))) {
        // A maxsize that does not parse leaves size at -1, which means no limit. Otherwise the
        // size must be above 0 and below the bound. Example: with "50000", an image of size 1200
        // is kept, while images of size 0 or 60000 are dropped.
        if(parameters != null && parameters.get("maxsize") != null) {
          int size = -1;
          try {
            size = new Integer((String)parameters.get("maxsize")).intValue();
          }
          catch(NumberFormatException error) {
            // ignore
          }
          if(size == -1) {
            // no size
            images.addElement(token);
          }
          else if(((ElementState)token).getSize() > 0 && ((ElementState)token).getSize() < size) {
            images.addElement(token);
          }
        }
        else {
          // no requirement for size
          images.addElement(token);
        }
      }
    }
    return images;
  }
  
  /**
   * Search all objects that refer to an external repository by using an
   * absolute url. Objects below the configured base url will not be returned.
   * @return Vector with elements of the current document. 
   */
  public Vector findExternalObjects(String chain) {
    Vector objects = new Vector();
    Hashtable parameters = editor.getChainParameters(chain);
    
    String base = null;
    if(parameters != null && parameters.get("baseurl") != null) {
      base = (String)parameters.get("baseurl");
    }

    for(int i=0; i<tokenCount(); i++) {
      Token token = characters.get(i);
      // Only tokens that are both EmbeddedObject and ObjectState and whose parent tag is "object"
      // are considered; their data URL is filtered like image URLs.
      if(token instanceof EmbeddedObject && token instanceof ObjectState &&
        ((Element2)token.getParent()).getTagName().equals("object")) {
        EmbeddedObject objectModel = (EmbeddedObject)token;
        ObjectState objectState = (ObjectState)token;
        
        if(objectModel.getDataUrl() != null &&
           (base == null || !objectModel.getDataUrl().toString().startsWith(base)) &&
           !isRelativeUrl(objectModel.getDataUrl().toString())) {
          if(parameters != null && parameters.get("maxsize") != null) {
            int size = -1;
            try {
              size = new Integer((String)parameters.get("maxsize")).intValue();
            }
            catch(NumberFormatException error) {
              // ignore
            }
            if(size == -1) {
              // no size
              objects.addElement(objectModel);
            }
            else {
              // we have to wait for the request to finish
              while(objectState.getContentLength() == -1) {
                try { Thread.sleep(100); }
                catch(InterruptedException error) { ; }
              }
              if(objectState.getContentLength() > 0 && objectState.getContentLength() < size) {
                objects.addElement(objectModel);
              }
            }
          }
          else {
            // no requirement for size
            objects.addElement(objectModel);
          }
        }
      }
    }
    return objects;
  }
  
  /**
   * Remove character at current position. Empty elements are not removed.
   * Use this method only for special applications, eg for the
   * implementation of undo.
   */
  public boolean removeCharacterAt(int pos) {
    // Any exception gives false. The token is removed before the paragraph is shrunk, so a failure
    // in deleteText still leaves the buffer one token shorter.
    try {
      // remove token and align paragraph
      characters.remove(pos);
      elements.deleteText(pos, 1);
      return true;
    }
    catch(Exception error) {
      return false;
    }
  }  

  public ImageElement insertImage(int pos, Image image, Node2 parent, URL url, String name, int width, int height, String align, int border) {
    // The image token uses the editor's image observer and takes exactly one position, so the
    // paragraph grows by one.
    ImageElement element = new ImageElement(image, parent, url, name, width, height, align, border,
                                            editor.getImageObserver());
    characters.insert(pos, element);
    elements.extendParagraphAt(pos, 1);
    return element;
  }
  
  /**
   * All four line queries resolve pos through findParagraphAt and report -1 or null when no
   * paragraph contains it.
   */
  public int getLineStart(int pos) {
    Segment element;
    element = elements.findParagraphAt(pos);
    if (element == null) {
      return -1;
    }
    else {
      // Returns the paragraph's start, or -1 when no paragraph is found.
      return element.getStart();
    }
  }

  public int getLineEnd(int pos) {
    Segment element;
    element = elements.findParagraphAt(pos);
    if (element == null) {
      return -1;
    }
    else {
      // Returns the paragraph's end, or -1 when no paragraph is found.
      return element.getEnd();
    }
  }

  public com.dallator.eop.editor.style.Attributes2.Alignment getLineFormat(int pos) {
    Segment element;
    element = elements.findParagraphAt(pos);
    if (element == null) {
      return null;
    }
    else {
      return element.getAlignment();
    }
  }

  public ParagraphManager.ListType getLineKind(int pos) {
    Segment element;
    element = elements.findParagraphAt(pos);
    if (element == null) {
      return null;
    }
    else {
      return element.getMode();
    }
  }
  
  public Selection openPage(String source, String name, boolean storeHeaders) throws Exception {
    Selection selection;
  
    try {
      // The page is recorded in the browser history before loading, and a failure there
      // propagates. Load failures are only printed, and null is then returned.
      editor.getBrowser().getHistory().add(name, editor.getSessionInfo(), editor.getPageInfo(), false);
      selection = null;
    }
    catch(Exception error) {
      throw error;
    }
    
    try {
      // load document
      selection = loadPageInternal(source, name, -1, null, storeHeaders);
    }
    catch(Exception error) {
      error.printStackTrace();
    }

    return selection;
  }
  
  /**
   * Load a page without recording it in the history.
   */
  public Selection openPageQuietly(String source, String name, boolean storeHeaders) throws Exception {
    // Same as openPage but skips the history entry and rethrows load failures after printing them.
    try {
      return loadPageInternal(source, name, -1, null, storeHeaders);
    }
    catch(Exception error) {
      error.printStackTrace();
      throw error;
    }
  }

  public Selection loadDocument(String name) throws Exception {
    Selection selection = null;

    try {
      // Parse failures are printed and swallowed, so callers get null instead of an exception.
      selection = parseDocument(name);
    }
    catch(Exception error) {
      error.printStackTrace();
    }

    return selection;
  }

  
  /**
   * Load requested document and insert it at the given position.
   */
  public Selection loadPageAtLine(String currentLink, int atPage) throws Exception {
    // A null source is passed, so the importer relies on the link name alone, and the content is
    // inserted at atPage instead of replacing the page.
    return loadPageInternal(null, currentLink, atPage, null, false);
  }

  /**
   * Load requested document and insert it at the given position.
   */
  public Selection loadPageForRequest(int atPage, HtmlFragment request) throws Exception {
    // Reloads from currentUrl, passing the request's HTML as the name and the request itself to
    // the parser.
    return loadPageInternal(currentUrl, request.getHtml(), atPage, request, false);
  }

  /**
   * Load the head of the given page.
   */
  public void loadPreview(String currentLink) {
    loader = new HtmlImporter(editor, "http://", currentLink, 0, this, -1);
    if(loader.isFinished()) {
      try {
        if(!loader.hasElement("head")) {
          // processing of source was not successful, try it again
          loader.close();
          loader = new HtmlImporter(editor, "http://", currentLink, 0, this, -1);
        }
        loader.parseHead();
      }
      catch(Exception error) {
        error.printStackTrace();
      }
    }
    loader.close();
    // encapsulate loose body elements by a paragraph
    DocumentOps.wrapLooseContent((Element2)dom.getBody(), dom.getTagIndex(), dom.getNameIndex(), editor);
  }
  
  private Selection loadPageInternal(String source, String name, int insertLine, HtmlFragment request, boolean storeHeaders) throws Exception {
    // insertLine -1 means replacing the whole page: the DOM is cleared and the page name and URL
    // are saved. Any other value inserts content at that line.
    editor.getBrowser().prepareLoad();

    currentUrl = source;

    int oldLength = tokenCount();
    
    // Option bit 2 reuses a cached page, and only when inserting without a request while caching
    // is enabled and the browser holds that page. Bit 1 stores headers.
    int options = 0;
    if(insertLine == -1) {
      dom.clear();
    }
    else if(null == request && editor.isCachingEnabled() && editor.getBrowser().hasCachedPage(insertLine)) {
      // try to reuse cached data
      options |= 2;
    }
    if(storeHeaders) {
      options |= 1;
    }
    loader = new HtmlImporter(editor, currentUrl, name, options, this, insertLine);

    // An invalid first pass is retried exactly once with a new importer, after clearing the DOM
    // again for full loads.
    if(loader.isFinished()) {
      if(!loader.isValid()) {
        // processing of source was not successful, try it again
        loader.close();
        if(insertLine == -1) {
          dom.clear();
        }
        loader = new HtmlImporter(editor, currentUrl, name, options, this, insertLine);
      }
      loader.parse(request);
      context.assignIds(true);
    }

    if(insertLine == -1) {
      // save current page
      lastPageName = loader.getPageName();
      lastPageUrl = loader.getPageUrl();
    }
    
    loader.close();
    
    // check if we have to reset the document
    if(dom.getRoot() == null) {
      // An import that left no root element resets the document to its empty state.
      return resetDocument();
    }

    // calculate rows
    if(insertLine < 0) {
      Segment[] rows = elements.getParagraphsInRange(0, tokenCount());
      if(tokenCount() == 1) {
        return new Selection(0, tokenCount()-1, rows, Selection.FIRST);
      }
      return new Selection(0, tokenCount()-1, rows, Selection.PAGE);
    }
    // Example: 100 tokens before and 130 after with insertLine 40 gives Selection(40, 30), with
    // rows taken over 32 positions from 40.
    int newLength = tokenCount() - oldLength;
    Segment[] rows = elements.getParagraphsInRange(insertLine, newLength+2);
    return new Selection(insertLine, newLength, rows, Selection.PAGE);
  }
  
  public HtmlFragment getElementAt(Point position) {
    return getElementAtWithOptions(position, false);
  }
  
  public HtmlFragment getElementAtWithOptions(Point position, boolean useSingleSpan) {
    // getHtmlRange may widen position in place, so the boundary flags below are computed on the
    // widened range; x is the start and y the length.
    String result = getHtmlRange(true, position, true, useSingleSpan, null, null, null);
    /* Is the selection boundary exactly at the start of a paragraph? */
    boolean isStartBoundary = (getParagraph(position.x).getStart() == position.x);
    /* Is the selection boundary exactly at the end of a paragraph? */
    boolean isEndBoundary = (getParagraph(position.x + position.y).getStart() == position.x + position.y);
    // Both flags are only set when the range end lies before the last index, so charAt stays
    // inside the buffer.
    boolean isFirstAfterBreak = (tokenCount()-1 > position.x + position.y &&
        charAt(position.x + position.y) instanceof SpaceToken);
    boolean isFirstInTableRow = (tokenCount()-1 > position.x + position.y &&
        ((Element2)charAt(position.x + position.y).getParent()).isBlockElement());
    int nestingDepth = getNestingDepth(position.x+position.y);        
    // When the exporter reports no container, the parent of the first token in the range is used.
    if(null == cachedContainer){
        cachedContainer = (Element2)charAt(position.x).getParent();
    }
    return new HtmlFragment(result, spans, isStartBoundary,
        isEndBoundary, nestingDepth, cachedContainer, listDepth, isFirstAfterBreak, isFirstInTableRow, position.y);
  }
  
  /**
   * Get nesting depth at cursor position.
   */
  public int getNestingDepth(int position) {
    // Counts the parent steps from the common ancestor of this paragraph and the next one (found
    // at this paragraph's end) up to body. Example: two list items in one <ul> directly under body
    // give 1. Returns 0 when position is past the buffer, a lookup fails or the walk hits null
    // before body.
    int result = 0;
    if(tokenCount() > position) {
      Segment segment = getParagraph(position);
      Node2 parent;
      int end;
      Segment next;
      if(null != segment &&
          null != (parent = segment.getParent()) &&
          tokenCount() > (end = segment.getEnd()) &&
          null != (next = getParagraph(end))) {
        Node2 shared = parent.getCommonAncestor(next.getParent());
        // find body element
        Node2 body = dom.getBody();
        while(shared != body) {
          if(null == shared) {
            return 0;
          }
          shared = shared.getParent();
          result++;
        }
      }
    }
    return result;
  }
  
  public String getHtmlRange(boolean setPropToBlank, 
      Point range, boolean addCarriageReturn, boolean trackOnly,
      String xPath, String xPathStart, String xPathEnd) {
    // Blanking the page name and URL here also affects later formatText calls, which reuse them.
    if(setPropToBlank){
      lastPageName = "";
      lastPageUrl = "";
    }
    loaded = false;
    HtmlExporter strategy = new HtmlExporter(editor, lastPageName, lastPageUrl, this, dom);
    strategy.export(setPropToBlank, range, addCarriageReturn, xPath, xPathStart, xPathEnd);
    loaded = strategy.isValid(); 
    String result = strategy.getResult();
    selectionBounds = strategy.getSelectionNode();
    this.spans = strategy.spans;
    this.listDepth = strategy.listDepth;
    this.cachedContainer = strategy.container;
    strategy.dispose();
    boolean hasXpath = (null != xPath || null != xPathStart);
    // Widening happens only with addCarriageReturn and a range, and only when trackOnly or an
    // XPath is given. Note that expandRange receives hasXpath, not trackOnly. The left part is
    // exported into fullRange (a copy), and the right part into range itself.
    if(addCarriageReturn && null != range && (trackOnly || hasXpath)){
      changeCount = 0;
      Point fullRange = new Point(range);
      result = expandRange(false, fullRange, hasXpath, xPathEnd) +
        result + expandRange(true, range, hasXpath, xPathEnd);
      // The left widening is merged into range. Example: range (10,5) whose left side widened to 6
      // becomes (6,9); any right widening has already changed y before this step.
      if(range.x != fullRange.x){
        range.y += (range.x - fullRange.x);
        range.x = fullRange.x;
      }
    }
    return result;
  }
  
  /**
   * Exports the neighbouring content of the elements that are only partly
   * covered by the range, and widens the range accordingly.
   */
  private String expandRange(boolean startsAdding, Point range,
      boolean trackOnly, String xPathEnd){
    // Returns "" for an empty range at 0, and when widening to the left from position 0.
    int endPointer = range.x + range.y - 1;
    String result = "";
    if( -1 == endPointer ||
        !startsAdding && 0 == range.x){
      return result;//If start is at end or end is at start
    }
    int directionFlag;
    int searchPtr;
    Node2 limitNode;
    int addPointer = endPointer;
    if(startsAdding){
      directionFlag = 1;
      searchPtr = endPointer;
      addPointer = range.x;
      // limitNode is the common ancestor of the boundary token's node and the node of its
      // neighbour just outside the range.
      limitNode = charAt(searchPtr).getParent().getCommonAncestor(charAt(searchPtr+1).getParent());
    }
    else{
      directionFlag = -1;
      searchPtr = range.x;
      limitNode = charAt(searchPtr).getParent().getCommonAncestor(charAt(searchPtr-1).getParent());
    }
    Node2 lastNode = charAt(addPointer).getParent();
    Node2 topLevelNode = null;
    String ending = ((Element2)limitNode).getTagName();
    // Walks up to body, stopping early at a td. Each non-inline ancestor that does not contain the
    // node at the opposite end of the range (or any such ancestor, when trackOnly) becomes
    // topLevelNode, so the highest one wins; changeCount counts them.
    while(limitNode != getDomDocument().getBody() &&
        !ending.equals("td")){
      if(!TextUtils.isInlineTag(ending) &&
         (!lastNode.isDescendantOf(limitNode) || trackOnly)){
        topLevelNode = limitNode;
        changeCount++;
      }
      limitNode = limitNode.getParent();
      ending = ((Element2)limitNode).getTagName();
    }
    if(topLevelNode != null){
      int nodePtr = searchPtr + directionFlag;
      Node2 currentNode = topLevelNode;
      int limit = tokenCount()-1;
      // Scans outward from the boundary while token parents stay inside topLevelNode, never
      // reaching the last index.
      for(; 0 <= nodePtr && nodePtr < limit; nodePtr += directionFlag){
        Node2 nodeToCheck = charAt(nodePtr).getParent();
        if(nodeToCheck != currentNode){
          if(!nodeToCheck.isInside(topLevelNode)){
            break;
          }
          currentNode = nodeToCheck;
        }
      }
      int endLine = nodePtr - directionFlag;
      // endLine is the last index still inside topLevelNode; if it falls within the range, nothing
      // lies outside to add.
      if(endLine >= range.x && endLine < range.x + range.y){
        return result;//If the range extends to the edge of the node, abort.
      }
      HtmlExporter strategy = new HtmlExporter(editor, "", "", this, dom);
      // Left: exports [endLine, range.x) and moves range.x back, leaving y for the caller to fix.
      // Right: exports from the range end up to endLine+1 exclusive and grows y. Example: range
      // (10,5) with the last inside token at 17 exports Point(15,3) and sets y to 8.
      if(!startsAdding){
        strategy.export(false, new Point(endLine, range.x - endLine), true, null, null, null);
        range.x = endLine;
      }else{
        endLine++;
        strategy.export(false, new Point(range.x + range.y, endLine - range.x - range.y), true, null, null, null);
        range.y = endLine - range.x;
      }
      result = strategy.getResult();
      strategy.dispose();
      return result;
    }
    return result;
  }
  
  /**
   * Formats the passed raw text for insertion into the document.
   * 
   * @param rawText the text to be formatted
   */
  public String formatText(String rawText){
    // As in getHtmlRange, loaded is cleared while the exporter runs and then reflects its
    // validity.
    loaded = false;
    HtmlExporter strategy = new HtmlExporter(editor, lastPageName, lastPageUrl, this, dom);
    String result = strategy.format(rawText);
    loaded = strategy.isValid();
    strategy.dispose();
    return result;
  }
  
  public boolean isReady(){
    // True only when the last export was valid and the importer, if any, reports complete.
    return loaded && isLoadComplete();
  }
  
  boolean isLoadComplete() {
    if (loader == null) {
      return true;
    }
    else {
      return loader.isComplete();
    }
  }
  
  public String getCurrentUrl(){
    if(currentUrl != null){
      return currentUrl;
    }
    else{
      return "http://";
    }
  }
  
  public void reset(){
    // Dropping the loader makes isLoadComplete true, so isReady is true right after a reset.
    currentUrl = "";
    lastPageName = "";
    lastPageUrl = "";
    loader = null;
    loaded = true;
  }
  
  /**
   * Reset the active document and remove all elements.
   */
  public Selection resetDocument() {
    // Releases the old tree, clears the view, then rebuilds the DOM, token buffer, paragraphs and
    // blocks. busy is set so the next updateCurrentElement reports a change.
    DocumentOps.releaseTree(dom.getRoot(), true, true);
    editor.getView().clear();

    dom = new DomDocument();
    characters.clear();
    elements.paragraphs.clear();
    blocks.removeAllElements();
    
    initialize();

    busy = true;
    
    return new Selection(0, 0, null, Selection.LAST);
  }  
  /**
   * Removes all elements from the active document.
   */
  public Selection clearDocument() {
    // Same rebuild as resetDocument, but the view is left untouched.
    DocumentOps.releaseTree(dom.getRoot(), true, true);
    
    dom = new DomDocument();
    characters.clear();
    elements.paragraphs.clear();
    blocks.removeAllElements();
    
    initialize();

    busy = true;
    
    return new Selection(0, 0, null, Selection.LAST);
  }

  public ChangeTracker getChangeTracker() {
    return context;
  }
  
  private void ensureChangeTracker(){
    // The tracker is created lazily once; later calls only clear it.
    if(null == context){
      context = new ChangeTracker(this);
    }else{
      context.clearAll();
    }
  }
  
  /**
   * Copy of the parent element at the caret, compared by updateCurrentElement to detect changes.
   */
  public Element2 currentElement2;
  
  /** Set after the document was reset, so that the next update always reports a change. */
  public boolean busy = false;
  
  public boolean updateCurrentElement(){
    // Looks at the token before the caret, but uses the caret position itself when that token is a
    // newline or SpaceToken. Example: caret 5 with '\n' at 4 checks token 5, and caret 0 checks
    // token 0. Returns true on the first call, after a reset, or when the element no longer
    // matches.
    int backup = (editor.getCaret().getPosition() - 1);
    if(backup >= 0 && (charAt(backup).ch == '\n' || charAt(backup) instanceof SpaceToken)){
      backup++;
    }
    if(backup < 0) backup = 0;
    if(currentElement2 == null){
      currentElement2 = (Element2)((Element2)charAt(backup).getParent()).copy();
      return true;
    }
    if(!busy && currentElement2.matches((Element2)charAt(backup).getParent())){
      return false;
    }
    currentElement2 = (Element2)((Element2)charAt(backup).getParent()).copy();
    busy = false;
    return true;
  }
  
  public int removeTrailingSpaces(boolean removeIfSyntaxError){
    // With removeIfSyntaxError the sumHeights result is returned directly. Otherwise, each
    // paragraph of depth 2 that starts with a space or no-break space of text or link-text kind
    // loses that token, and the result drops by one per removal.
    int deletedSpaces = sumHeights(removeIfSyntaxError);
    if(removeIfSyntaxError){
      return deletedSpaces;
    }
    Enumeration e = elements.elements();
    while(e.hasMoreElements()){
      Segment segment = (Segment)e.nextElement();
      int startPos = segment.getStart();
      Token firstElement = charAt(startPos);
      NodeKind elementType = firstElement.getNodeKind();      
      if((segment.getDepth() == 2) &&
         ((firstElement.getChar() == ' ') || (firstElement.getChar() == '\u00A0')) &&
          ((elementType == NodeKind.LINK_TEXT) ||
           (elementType == NodeKind.TEXT))){
        firstElement.reset();
        characters.remove(startPos);
        elements.deleteText(startPos, 1);
        deletedSpaces--;
      }
    }
    return deletedSpaces;
  }
  
  public List getDtdAttributeNames(String tagName) {
    // Looks the tag up in the DTD's element map. An unknown tag gives an empty modifiable
    // ArrayList, while a known one gives a fixed-size Arrays.asList view of its attribute names.
    DTDElement dtdElement = (DTDElement)((DTD)editor.getDtd()).elements.get(tagName);
    if (dtdElement == null) {
      return (new ArrayList());
    }
    return Arrays.asList(dtdElement.attributes.keySet().toArray());
  }  
}
