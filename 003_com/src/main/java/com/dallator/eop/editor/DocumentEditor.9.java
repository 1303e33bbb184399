package com.dallator.eop.editor;

import com.dallator.eop.editor.commands.EditCommand.ListMarker;
import com.dallator.eop.editor.commands.EditCommand.ListStyle;
import com.dallator.eop.editor.DocumentModel;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.css.Stylesheet;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.styles.StyleRegistry;
import com.dallator.eop.editor.document.styles.TableTemplate;
import com.dallator.eop.editor.util.CharsetUtil;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;

/**
 *  DocumentEditor is an html document editor.
 */
public class DocumentEditor {
    EditorSettings fEditor;
    SelectionModel fSelection;
    DocumentModel  fProperties;
    private StyleRegistry fInputAttrib = null;
    private Finder fAnnotation = null;
    private String fCurrentValue = "";
    private boolean fEnabled = true;
    private SpellingService paragraphState = null;
    com.b.d.ab fDictionary;
    private String fContent = new String();
    private EditorContext fContext;
    private final ArrayList fEntries = new ArrayList<>();
    private Runnable after = null;
    private String highlightColor = "red";
    
/**
 *  Writes the input streams to the files named by their keys.
 *  Each newly created file is deleted on exit.
 */
public void writeStreamsToFiles (final Map map)
{
	if (null != map)
	{
		if (map.isEmpty())
			return;
		// One 32 KiB buffer is shared by all entries.
		final byte[] iobuff = new byte[32*1024];
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			final Map.Entry entry = (Map.Entry) iter.next();
			final InputStream i = (InputStream) entry.getValue();
			final String outFileName = (String) entry.getKey();
			final File file = new File(outFileName);
			int nRead;    		
			try
			{
				// Only files that do not exist yet are written. For an existing path the stream is
				// neither read nor closed.
				if (file.createNewFile())
				{
					// The file is registered for deletion before writing, so a partly written file
					// is still removed at exit.
					file.deleteOnExit();
					fEditor.addTempFile(outFileName);
					
					final OutputStream out = new FileOutputStream(file);
					while (0 <= (nRead = i.read(iobuff, 0, iobuff.length)))
					{
						out.write(iobuff, 0, nRead);
					}
					out.close();
					i.close();
				}
			}
			catch (IOException ioe)
			{}
			catch (RuntimeException rte)
			{}
		}
	}
}

    /**
     *  Returns the dictionary words for the given string.
     */
    public Vector getDictionaryWords(String str) {
        return fProperties.getDictionaryWords(str);
    }
    
    public void removeWord(String str) {
        fProperties.removeWord(str);
    }
    
    /**
     *  Returns the thesaurus entries for the given word.
     */
    public Vector getThesaurusEntries(String word) {
        return fProperties.getThesaurusEntries(word);
    }

    /**
     *  Returns the text style in effect at the given node.
     */
    public TextStyle getCellFormat(int nodeID) {
        TreeNode2 child, seek;
        Stylesheet aStylesheet;
        String value;
        
        String nm = fEditor.getResources().getString("DF");             // to detect default font name
        String sz = "0";  // to detect if font size set
        String[] lbl = {"",""};  
        
        boolean bl = false, it = false, un = false, sk = false;
        Color fc = null, bc = null;
        boolean setFC = false, setBC = false;

        seek = fProperties.getNode(nodeID).getParent();
        if (seek != null) {
            // walk up the ancestors as long as they are the body or inside it
            while (((Element2)seek).getTagName().equals("body") || ((Element2)seek).isInside("body")) {
				if (seek != null && (aStylesheet = ((Element2)seek).getStyle()) != null) {
					// Each property is taken from the nearest ancestor that sets it. A font name
					// still equal to the "DF" resource means none has been found yet.
					if ((value = aStylesheet.getProperty("font-family")) != null && nm.equalsIgnoreCase(fEditor.getResources().getString("DF")))    // in order to get "highest" level element
                        nm = fEditor.getFontMapper().mapFontName(value);
                    if ((value = aStylesheet.getProperty("font-size")) != null && sz.equals("0"))  {
						String str = value;
						if (str.endsWith(getCssUnit())) {
							// With a two-letter unit, "14pt" becomes "14".
							sz = str.substring(0,(str.length() - 2));  // assumes the css unit has 2 letters
						}
                        else {
                            if (!str.matches("\\D+")) {
                                lbl[0] = "indigit";
                                lbl[1] = str.substring(str.length() - 2);
                                // Any other value holding a digit is taken to end in a two-letter
                                // unit, which is kept as a label. "1.5em" gives size "1.5",
                                // rounded to 2 further down.
                                sz = str.substring(0,(str.length() - 2));
                            } else {
                                // size given by keyword: use the rough equivalent
                                sz = StyleImageUtil.parseFontSize(str).toString();
                                lbl[0] = "inletter";
                                lbl[1] = str;
                            }
                        }
                    }
                    if ((value = aStylesheet.getProperty("color")) != null && fc == null && !setFC)  {
                        fc =  ColorParser.parseColor(value);
                        // The flag keeps the first color found even when it does not parse to a
                        // Color, so an unparseable value still stops outer ancestors from
                        // supplying one.
                        setFC = true;    // one time only
                    }
                    if ((value = aStylesheet.getProperty("background-color")) != null && bc == null && !setBC)  {
                        bc =  ColorParser.parseColor(value);
                        setBC = true;    // one time only
                    }
                    if ((value = aStylesheet.getProperty("text-decoration")) != null && value.indexOf("underline") != -1)
                        un = true;
                    if ((value = aStylesheet.getProperty("text-decoration")) != null && value.indexOf("line-through") != -1) 
                        sk = true;
                }
			
                // stop once font name, size, color and underline are all known
                if (nm.equalsIgnoreCase(fEditor.getResources().getString("DF")) || sz.equals("0") || fc == null || !un ) {
                    seek = seek.getParent();
                }
                else
                    break;
 			}
        }
        
        // The following for handling b-,i-,u-,strike-tags
        child  = fProperties.getNode(nodeID).getParent();      
        String tagName = ((Element2)child).getTagName();
        if (tagName.equals("b") ||
            ((Element2)child).isInside("b") ||
            tagName.equals("strong") ||
            ((Element2)child).isInside("strong"))
            bl = true;
        if (tagName.equals("i") ||
            ((Element2)child).isInside("i") ||
            tagName.equals("em") ||
            ((Element2)child).isInside("em"))
            it = true;
        if (tagName.equals("u") ||
            ((Element2)child).isInside("u"))
            un = true;
        if (tagName.equals("strike") ||
            ((Element2)child).isInside("strike"))
            sk = true;
        
        // A size equal to the "NFZ" resource is treated as unset.
        if(sz.equalsIgnoreCase(fEditor.getResources().getString("NFZ")))
            sz = "0";
            
        TextAttributes ta = ((Element2)child).getTextAttributes();
        int nSize;
        try {
            nSize = Integer.parseInt(sz);
        }
        catch (NumberFormatException e) {
            // A size that is neither an integer nor a decimal throws NumberFormatException out of
            // this method.
            nSize = (int) Math.round((new Double(sz)).doubleValue());
        }
           
        // The strike flag given here is replaced by sk below, which also counts strike tags.
        TextStyle aCellFormat = new TextStyle(nm, nSize, bl, it, un, ta.isSuperscript(), ta.isStrike(), fc);
        aCellFormat.setBackground(bc);
        
        if (lbl[0].length() > 0)
            aCellFormat.setLabels(lbl[0], lbl[1]);
        
        // super/sub script
        String[] match = new String[2];
        match[0] = "sub";
        match[1] = "sup";
        
        TreeNode2 sub = ((Element2)child).findAncestor(null, match, true, null);
        if (sub == null)
            sub = child;
        
        if ( ((Element2)sub).getTagName().equals("sup") ) 
            aCellFormat.setScript( 2 );       // superscript
        else {
            if ( ((Element2)sub).getTagName().equals("sub") ) 
                aCellFormat.setScript( 1 );   // subscript
            else {
                aCellFormat.setScript( 0 );   // normal
            }
        }
        
        aCellFormat.setStrikeThrough(sk);
            
        return aCellFormat;
    }

    public String getTextAt(int index)
    {
      return fProperties.getTextAt(index);
    }


    public Color getDefaultColor() {
        return fProperties.getDefaultColor();    
    }

    public String gettheText(int index) {
        return fProperties.getText(index);
    }

/**
 *  Return the text of the selected cell.
 */
public String getCellValue(int nodeID)
{
  return fProperties.getCellValue(nodeID);
}

public Hashtable getCellAttributes2(int nodeID)
{
  return fProperties.getCellAttributes(nodeID);
}


public Hashtable getRowAttributes(int lineID)
{
  return fProperties.getRowAttributes(lineID);
}

public Hashtable getTableAttributes(int tableID)
{
  return fProperties.getTableAttributes(tableID);
}

/**
 *  Returns the attributes of the current table.
 */
public Hashtable getDocumentAttributes()
{
	// The selected table takes precedence. Otherwise the table at the caret offset is used, which
	// may be null.
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(fSelection.getOffset());
	}
	return fProperties.getDocumentAttributes(documentRoot);
}


/**
 *  Returns data describing the given row of the current table.
 */
public Vector getRowData(int rowID)
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		// Without a selected table, the row id itself is used to look up the table.
		documentRoot = fProperties.getTable(rowID);
	}
	ArrayList animoss = fSelection.getLines();
	Vector result = documentRoot.getRowData(rowID, animoss);
	return result;
}


/**
 *  Returns the user (i.e. HTML) style properties associated to the given row
 */
public Hashtable getRowStyles(int rowID)
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(rowID);
	}
	return fProperties.getRowStyles(documentRoot, rowID);
}


/**
 *  Return the user (i.e. HTML) style properties associated to the given column
 */
public Hashtable getColumnStyles(int colID)
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(colID);
	}
	return fProperties.getColumnStyles(documentRoot, colID);
}

public Vector getColumnData(int columnID)
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(columnID);
	}
	ArrayList animoss = null;
	boolean noSelection = false;
	if (documentRoot == fSelection.getDocumentNode(false))
	{
		animoss = fSelection.getLines();
	}
	else if (noSelection = fSelection.isEmpty())
	{
		// 		nothing is selected
	}
	Vector result = documentRoot.describeSection(animoss, columnID);
	if (noSelection && 1 < result.size())
	{
		// Entry 1 of the result is forced to FALSE when nothing is selected.
		result.set(1, Boolean.FALSE);
	}
	return result;
}


public Hashtable getTableStyles()
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(fSelection.getOffset());
	}
	return fProperties.getTableStyles(documentRoot);
}

public Map getTableInfo()
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(fSelection.getOffset());
	}
	return buildTableInfo(documentRoot);
}

/* Return a map that contains the following objects for the given table:

	"rowcolcount"      : an array of two ints: the row and col count
	"rowcolheader"     : an array of two ints: the row and col header counts
	"validcellsinfo"   : a 2d array to indicate valid and invalid (i.e. a span cell) cells
	"cellids"          : id for each cell that correspond to the id value of TH cells or null otherwise
	"summary"          : the summary string of this table

  Header rows and cols counts are set to zero if no "TH" cells are in the table.
  The 2D cell id's is used mainly to determine the header rows and cols of the table.
*/
public Map buildTableInfo(TableGrid table)
{
	if (null == table)
	{
		return null;
	}

	int rcInfo[] = new int[2];

	// get row and col count
	rcInfo[0] = table.getRowCount();
	rcInfo[1] = table.getColumnCount();

	boolean validCellInfo[][] = new boolean[rcInfo[0]][rcInfo[1]];

	String tableHeaderCellIds[][] = new String[rcInfo[0]][rcInfo[1]];

	// are there TH cells in this?
	boolean hasHeaders = false;

	for (int i = 0; i < rcInfo[0]; i++)
	{
		TableGrid.Row aRow = table.getRow(i);
		int rows = aRow.getCellCount();
		// Rows with fewer cells than the column count leave their trailing entries false and null.
		for (int j = 0; j < rows; j++)
		{
			TableGrid.Cell aCell = aRow.getCell(j);
			validCellInfo[i][j] = (0 == aCell.getSpanState());
			if (validCellInfo[i][j] &&
				(aCell.getElement().getTagName().equals("th")) )
			{
				hasHeaders = true;
				tableHeaderCellIds[i][j] = aCell.getAttribute("id");
				if (null == tableHeaderCellIds[i][j])
				{
					// An empty id still marks a th cell, because later steps treat any non-null
					// entry as a header.
					tableHeaderCellIds[i][j] = "";
				}
			}
		}
	}

	int hRowCol[] = new int[2];

	hRowCol[0] = 0;
	hRowCol[1] = 0;

	if (hasHeaders)
	{
		// count the leading columns made up of header cells only
		boolean hasFullRow = true;
		// The scan stops at the first column holding a non-header cell, so only a leading run of
		// header columns is counted. If column 0 is th in every row except the corner and column 1
		// is not, the result is 1.
		for (int i = 0; i < rcInfo[1] && hasFullRow; i++)
		{
			for (int j = 0; j < rcInfo[0] && hasFullRow; j++)
			{
				// The top-left corner cell is exempt, so a corner td does not stop columns below
				// header cells from counting as header columns.
				if (!(0 == i && 0 == j))
				{
					hasFullRow = (null != tableHeaderCellIds[j][i]);
				}
			}
			if (hasFullRow)
			{
				hRowCol[1]++;
			}
		}
		if (hRowCol[1] != rcInfo[1])
		{
			// the header rows end at the last row holding a header cell outside the header columns
			boolean bFound = false;
			// Scanning bottom-up, the first row with a th beyond the header columns sets the
			// count. With one header column and th cells in row 0 only, this gives one header row.
			for (int i = rcInfo[0] - 1; i >= 0; i--)
			{
				bFound = false;
				for (int j = hRowCol[1]; j < rcInfo[1] && !bFound; j++)
				{
					bFound = (null != tableHeaderCellIds[i][j]);
				}
				if (bFound)
				{
					hRowCol[0] = i + 1;
					break;
				}
			}
		}
		else
		{
			// When every column is a header column, every row counts as a header row too.
			hRowCol[0] = rcInfo[0];
		}
	}

	Map result;

	result = new HashMap();
	result.put("rowcolcount", rcInfo);
	result.put("rowcolheader", hRowCol);
	result.put("validcellsinfo", validCellInfo);
	result.put("cellids", tableHeaderCellIds);
	result.put("summary", table.getSummary());

	return result;
}

public String getSummary()
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(fSelection.getOffset());
	}
	return (null == documentRoot)
				?
				null
				:
				documentRoot.getSummary(true);
}

public String getAlignment()
{
	TableGrid documentRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == documentRoot)
	{
		documentRoot = fProperties.getTable(fSelection.getOffset());
	}
	if (null != documentRoot)
	{
		return documentRoot.getAttribute("align");
	}
	return null;
}

/**
 *  Returns the user (i.e. HTML) style properties for the current table
 */
public Hashtable getTableProperties()
{
	TableGrid tableRoot = fEditor.getTableSelection().getSelectedTable();
	if (null == tableRoot)
	{
		tableRoot = fProperties.getTable(fSelection.getOffset());
	}
	return fProperties.getTableProperties(tableRoot);
}

/**
 *  Returns the style of the class of the current table,
 *  or the default style if it has none.
 */
public String getCssClass() {
    TableGrid pos = fEditor.getTableSelection().getSelectedTable();
    if (null == pos) {
        pos = fProperties.getTable(fSelection.getOffset());
    } 
    
    // With no table, or a class that has no template, the registry's default style is returned.
    String classAttr = pos != null ? pos.getAttributeValue("class") : null;
    TableTemplate template = null; 
    if (classAttr != null) {
        template = fInputAttrib.getStyleForClass(classAttr);
        if (template != null)
            return template.toString().trim();
    }
    
    return fInputAttrib.getDefaultStyle(); 
}

/**
 *  Applies the given attributes to the currently selected
 *  text/table
 */
public void applyStyles(Map attr) {
    fInputAttrib.applyStyles(attr);
}

/**
 *  Returns the css style names that can be applied.
 */
public List getStyleNames() {
    return fInputAttrib.getStyleNames();
}

/**
 *  Return the template object associated to the given style name.
 */
public TableTemplate getStyle(String name) {
    return fInputAttrib.getStyle(name);
}

/**
 *  Returns a Hashtable of the (flow element) HTML properties of the given position.
 */
public Hashtable getParagraphAttributes(int position)
{
	return fProperties.getParagraphAttributes(position);
}

/**
 *  Returns a Hashtable of the span element HTML properties of the given position.
 */
public Hashtable getSpanAttributes(int position)
{
	return fProperties.getSpanAttributes(position);
}

/**
 *  Returns a Hashtable of the font element HTML properties of the given position.
 */
public Hashtable getFontAttributes(int position)
{
	return fProperties.getFontAttributes(position);
}

public void applyListFormat( int lineID, int columnID, Map style )
{
	final Map listAtts = (Map)style.get( "listAttributes" );

	ListMarker marker = null;
	String listType = null;
	String listStart = null;
	String listItemValue = null;


	// An empty type selects the default marker. A missing type leaves marker null.
	if (	(null !=
				(listType = (String)listAtts.get( "type" ))) &&
			(0 >= listType.length()) )
	{
		marker = ListMarker.defaultMarker;
		listType = null;
	}

	ListStyle listStyle;
	if (Boolean.TRUE.equals(
			style.get("listOrdered")))
	{
		// Ordered lists need an "itemAttributes" map in the style as well as "listAttributes".
		listItemValue =
			(String)((Map)style.get( "itemAttributes" )).get("value");
		listStart =
			(String)listAtts.get( "start" );
		listStyle = ListStyle.orderedList;

		// Each test assigns its candidate to marker before comparing, so the chain stops with
		// marker set to the first marker whose value equals the type. If none matches, the default
		// marker is used.
		if (	(null != listType) &&
				!listType.equals(
					(marker = ListMarker.decimal).getValue()) &&
				!listType.equals(
					(marker = ListMarker.lowerAlpha).getValue()) &&
				!listType.equals(
					(marker = ListMarker.upperAlpha).getValue()) &&
				!listType.equals(
					(marker = ListMarker.lowerRoman).getValue()) &&
				!listType.equals(
					(marker = ListMarker.upperRoman).getValue()) )
		{
			marker = ListMarker.defaultMarker;
		}
	}
	else
	{
		// Unordered lists always send an empty start and a null item value.
		listStart = "";
		listStyle = ListStyle.unorderedList;
		if (	(null != listType) &&
				!listType.equals(
					(marker = ListMarker.circle).getValue()) &&
				!listType.equals(
					(marker = ListMarker.disc).getValue()) &&
				!listType.equals(
					(marker = ListMarker.square).getValue()) )
		{
			marker = ListMarker.defaultMarker;
		}
	}

	applyCommandWithValues(
		lineID, columnID,
		listStyle, marker,
		listStart, listItemValue );
}


/**
 *  Returns a Hashtable of the border properties of the given position.
 */
public Hashtable getBorderAttributes(int position )  
{
	return fProperties.getBorderAttributes(position);
}

public char getCharAt( final int pos )
{
	return fProperties.getCharAt( pos );
}

public String getTextRange( final int startIndex, final int endIndex )
{
	return fProperties.getTextRange( startIndex, endIndex );
}

/**
*  Returns elements contained in the given position.
*/
public Vector getElementsAt(int position)
{
	return fProperties.getElementsAt( position);
}


public Vector getBoundaryItems(int position, boolean open, boolean close)
{
	return fProperties.getBoundaryItems( position, open, close );
}

/**
*   Returns The number of characters in the editor.
*/
public int getCharCount()
{
	return fProperties.getCharCount();
}

public String getPlainText()
{
	return fProperties.getPlainText();
}

/**
 *  Returns the start and the length of the word at the given position,
 *  or null if there is no word character there.
 */
public Point getWordBounds( final int caret )
{
	int start = caret;
	int end   = caret;
	try
	{
		// node type 2 marks a word character
		if (fProperties.getNode( caret ).getType() != 2)
		{
			return null;
		}
		while (fProperties.getNode( start ).getType() == 2 & start > 0)
		{ //Searching backwards from caret for index where white space starts
			--start;
		}
		while (fProperties.getNode( end ).getType() == 2 & end < fProperties.getLength())
		{
			++end; //Searching forwards from end of caret for index where white space ends
		}
	}
	catch (Exception e)
	{
		// Any failure while probing nodes, such as a position past the end, is reported as "no
		// word" rather than thrown.
		return null;
	}
	// The point holds the word start and its length, not an end index. The start loop stops on the
	// first non-word node before the word, so one is added unless it ran down to 0. For word nodes
	// at 3 to 5 and caret 4, start stops at 2 and end at 6, giving (3, 3).
	return new Point( (start == 0) ? start : start + 1, end - ((start == 0) ? start : start + 1) );
}

/**
 *  Returns the spelling suggestions for the word at the given position,
 *  or null if no spell checker is set.
 */
public Vector getSuggestions( final int pos, final int nodeID )
{
	if (null == paragraphState)
	{
		return null;
	}
	final Vector answers = new Vector();
	final Point p = getWordBounds(pos);// Get boundaries for word at caret

	String word = "";
	// With no word at the position, the spell checker is asked about an empty string.
	if (null != p)
	{
		word = fProperties.getTextRange( p.x, p.y);
	}
	final Vector resulsts = new Vector();
	paragraphState.applyStyle(word, 10,  null, answers);
	for (int j = 0; j < answers.size(); j++)
	{
		resulsts.add(answers.elementAt(j));
	}
	return resulsts;
}

public Vector getThesaurusSuggestions()
{
	final Action action = getActionOrFail(  "THESAURUSSUGGESTION" );
	// A missing action yields an empty Vector instead of null.
	return (null == action) ? new Vector() : (Vector)action.getValue("THESAURUSSUGGESTION");
}

/**
 *  Adds the word at the given pos to the user's
 *  personal Dictionary.
 */
public void addToDictionary( final int pos )
{
	String word = "";
	try
	{
		Point p = getWordBounds(pos);
		if (null != p)
		{
			word = fProperties.getTextRange( p.x, p.y);
		}
		paragraphState.clearProperty(word);
	}
	catch (Exception exc)
	{
		System.err.println( "Can't add " + word + ": " + exc );
	}
	// The dictionary is reloaded even when adding the word failed.
	reloadSpellCheckDictionary( fEditor.isSpellCheckActive(), getDocumentPath(), false );
}

/**
 *  Posts the word at the given position to the online dictionary, if one is set.
 *  <p>
 *  nodeID - where to look for the word
 *  encoding - charset used for the request, or null
 */
public void lookupOnlineDefinition( final int nodeID, final String encoding )
{
	Point p = getWordBounds(nodeID);
	String word = "";
	if (null != p)
	{
		word = fProperties.getTextRange( p.x, p.y);
	}
	if (null != fEditor.getOnlineDictionaryUrl())
	{
		final String lang = fEditor.getLanguage().trim();
		final String encode = ((null == encoding) || (0 >= encoding.trim().length())) ? null : encoding.trim();

		if (null != p)
		{
			word = fProperties.getTextRange( p.x, p.y);
		}
		try
		{
			URL base = null;
			try
			{
				// If the document base cannot be read, base stays null and the dictionary URL has
				// to be absolute.
				base = new URL( fEditor.getDocumentBase().toString() );
			}
			catch (Exception exc)
			{
			}
			// resolve relative to the document base
			final URL url = UrlUtils.asUrl(new URL(base,fEditor.getOnlineDictionaryUrl() ));
			// open the connection
			final URLConnection connection = url.openConnection();
			// setDefaultUseCaches changes the default for URLConnections opened later. The
			// setUseCaches(false) below replaces the per-connection setting made here.
			connection.setDefaultUseCaches( true );
			connection.setUseCaches( true );
			// allocate stream to spool the data, set up the output stream, and spool the data
			final ByteArrayOutputStream postStream = new ByteArrayOutputStream( 512 );
			// With lang "en" and word "cat" this gives "LANG=en&WORD=cat". A null encode falls
			// back to the one-argument URLEncoder.encode.
			final String data =
				(null != encode)
				?
				("LANG=" + URLEncoder.encode( lang, encode ) + '&' +
				"WORD=" + URLEncoder.encode( word, encode ))
				:
				("LANG=" + URLEncoder.encode( lang ) + '&' +
				"WORD=" + URLEncoder.encode( word ));
			OutputStreamWriter ostream = null;
			ostream = new OutputStreamWriter(postStream);
			ostream.write(data);
			ostream.flush();

			// The encoded form is plain ASCII, so its byte count from the writer's default charset
			// equals the length sent.
			final String dataLength = String.valueOf( postStream.size() );

			if (null != getText3())
			{
				connection.setRequestProperty(  "Cookie", getText3() );
			}
			connection.setRequestProperty(
				"Content-Type",
				"application/x-www-form-urlencoded" +
				(	(null == encode)
					?
					""
					:
					(";charset=" + CharsetUtil.getMimeName( encode ))) );
			connection.setRequestProperty( "Content-Length", dataLength );
			connection.setDoOutput( true );
			connection.setDoInput( true );
			connection.setUseCaches( false );

			postStream.writeTo(connection.getOutputStream());

			final BufferedReader in =
			new BufferedReader(
				new InputStreamReader( connection.getInputStream() ) );
			String inputLine = "";
			String html = "";
			while (inputLine !=  null)
			{
				html += inputLine;
				inputLine = in.readLine();
				if (null != inputLine && !"".equals(inputLine))
				{
					inputLine = inputLine + "\r\n";
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// The spell checker is told about the word and the dictionary is reloaded whether or not the
	// online request ran or succeeded.
	try
	{
		if (null != paragraphState)
		{
			paragraphState.executeAction( word );
		}
	}
	catch (Exception exc)
	{
	}
	reloadSpellCheckDictionary( isSpellCheckEnabled(), getDocumentPath(), false );
}

/**
 *  Adds the given dictionary to the spell checker unless it is already there.
 */
public void addWordEntry( final com.b.d.bb dictionary )
throws Exception
{
	final com.b.d.v[] dictionaries = (com.b.d.v[])paragraphState.getValues();
	boolean included = false;
	for (int i = 0; i < dictionaries.length; ++i)
	{
		// Only entries of the same dictionary type are compared, and comparing stops after the
		// first equal one.
		if (dictionaries[i] instanceof com.b.d.bb && !included)
		{
			included = ((com.b.d.bb)dictionaries[i]).equals( dictionary );
		}
	}
	if (!included)
	{
		// The new dictionary is appended last, so the existing order is kept.
		final com.b.d.v[] varargs = new com.b.d.v[dictionaries.length + 1];
		for (int i = 0; i < dictionaries.length; ++i)
		{
			varargs[i] = dictionaries[i];
		}
		varargs[varargs.length - 1] = dictionary;
		paragraphState.setValues( varargs );
	}
}
}
