package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.document.AttributeTable;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.NodeProperties;
import com.dallator.eop.editor.document.style.DeclarationBlock;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.for_.EditorConstants;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.util.Vector;

public class BlockElement 
	extends Element
	implements Cloneable
{
	
	/**
	 * cached min and max indent values and their stale flags
	 */
	protected boolean minWidthStale = true;
	/**
	 * Both caches start stale so the first call computes. Nothing here marks them stale again;
	 * callers use setMinWidthStale or setMaxWidthStale after a change.
	 */
	protected boolean maxWidthStale = true;	
	protected int minWidth = 0;
	/**
	 * null means no margin was found, and is cached as such.
	 */
	protected Integer maxWidth = null;
	/**
	 * the paragraphs the cached max and min indents were calculated for
	 */
	private NodeProperties maxWidthProps = null, minWidthProps = null;
	
	/**
	 * Names are wrapped in underscores so indexOf("_" + tag + "_") matches whole names only:
	 * "_td_" is found, "_t_" is not.
	 */
	public static String containerTags = "_h1_h2_h3_h4_h5_h6_p_span_div_li_ol_ul_td_th_tr_";
	
	
	/**
	 * The block tags that hold text directly
	 */
	public static String[] textBlockTags =
    {
		"address",
		"h1",
		"h2",
		"h3",
		"h4",
		"h5",
		"h6",
		"p",
		"pre",
		"dt"
    };
	/**
	 * The known block tags
	 */
	public static String[] blockTags =
    {
		"address",
		"blockquote",
		"center",
		"dir",
		"div",
		"dl",
		"fieldset",
		"form",
		"h1",
		"h2",
		"h3",
		"h4",
		"h5",
		"h6",
		"hr",
		"isindex",
		"menu",
		"noframes",
		"noscript",
		"ol",
		"p",
		"pre",
		"table",
		"ul",
		"dd",
		"dt",
		"frameset",
		"li",
		"tbody",
		"td",
		"tfoot",
		"th",
		"thead",
		"tr",
		"html",
		"head",
		"style",
		"body",
		"title",
		"meta",
		"link"
    };
	
/**
 * BlockElement - default constructor
 *
 */
public BlockElement (String newTagManager) {
	
	super(newTagManager);
	
}

	/**
	 * Clones the element without its parent, children and inline items;
	 * the override style and the attributes are copied.
	 */
	public Object clone ()
	{
		
		/* initialize the variables */
		BlockElement ret = null;
		
		try
		{
			
			/* get a clone */
			ret = (BlockElement)super.clone();
			
			/* remove the active fields */
			ret.parent = null;
			ret.children = null;
								
			/* clear the inline items */
			ret.attributes = null;
			// super.clone copied these references; nulling them keeps the clone from sharing them.
			// font, style, text and prefixText stay null in the clone.
			ret.font = null;
			ret.style = null;
			ret.overrideStyle = null;
			ret.text = null;
			ret.prefixText = null;
			
			/* handle the override style */
			if (overrideStyle != null)
			{
			    // The clone gets its own block instead of the original's reference.
			    ret.overrideStyle = new DeclarationBlock (true);
			    AttributeTable.copyAttributes (ret.overrideStyle,overrideStyle);
			}
			
			/* handle the attributes */
			AttributeTable.copyAttributes (ret.getAttributes (),getAttributes ());
			
		}
		catch (Exception e)
		{
			// Any exception here makes clone return null rather than throw.
			ret = null;
		}
		
		return ret;
		
	}
	
	/**
	 * getListStyleType
	 *
	 * Returns the list style type of a ul or ol, or null for other tags.
	 * Defaults to the following if no other style is set.
	 *
	 * UL -> disc / circle / square, depending on the nesting depth
	 * OL -> decimal
	 */
	public String getListStyleType()
	{
		
		/* initialize the variables */
		String current = null;
		String tempString = null;
		
		/* if this is a ul, then do disc or circle or square */
		if (tagName.equals ("ul"))
		{
			
			/* check for the type as an attribute */
			if ((attributes != null) && ((tempString = attributes.getValue("type")) != null))
			{
				// For ul any type attribute value is taken as is.
				current = tempString;
			}
			
			/* check for the list style in the style sheet or direct style on the tag */
			if (((style != null) && (current == null) && ((tempString = style.getValue(StyleSheet.LIST_STYLE_TYPE)) != null)) ||
				((overrideStyle != null) && (current == null) && ((tempString = overrideStyle.getValue(StyleSheet.LIST_STYLE_TYPE)) != null)))
			{
				// Precedence is type attribute, then style, then overrideStyle; each later source
				// is read only while current is still null.
				current = tempString;
			}
			
			/* if its still null, then use the defaults */
			if (current == null)
			{
				
				int		i;
					
				i = 0;
			
				// The default counts the steps of a walk starting at this list; the casts require
				// each node reached to be a BlockElement.
				Node p = this;
        
				while (p != null)
				{
					Node pl = ((BlockElement) p).findNextSibling ("ol");
					Node ul = ((BlockElement) p).findNextSibling ("ul");
			
					// stop when the list inside a table is followed by an ol outside any table
					if ((((Element) p).hasAncestor("table") == true) && (pl != null) && (((Element) pl).hasAncestor("table") == false))
					{
						// A list inside a table followed by one outside any table ends the walk,
						// still counting this step.
						i++;
						break;
					}
            
					// stop when the list inside a table is followed by a ul outside any table
					if ((((Element) p).hasAncestor("table") == true) && (ul != null) && (((Element) ul).hasAncestor("table") == false))
					{
						i++;
						break;
					}
						
					// When both were found and one lies inside the other, the inner one is taken.
					if ((pl != null) && (ul != null) && pl.isDescendantOf (ul))
			        {
						p = pl;
			        }
					else
					{
						
						if ((pl != null) && (ul != null) && ul.isDescendantOf (pl))
						{
							p = ul;
						}
						else
						{
							if (pl != null)
							{
								p = pl;
							}
							else
							{
								if (ul != null)
								{
									p = ul;
								}
								else
								{
									p = null;
								}
							}
						}
					}

					i++;
				}      

				// i is at least 1 since p starts non-null; after the decrement one step gives
				// disc, two circle, three or more square.
				i--;

				if (i == 0)
				{
					current = "disc";
				}
				else
				{
					
					if (i == 1)
					{
						current = "circle";
					}
					else
					{
						current = "square";
					}
				}

			}
			
		}
		
		/* if this is a ol, then do a or A */
		if (tagName.equals ("ol"))
		{
			
			/* check for the type as an attribute */
			if (attributes != null)
			{
				
				if ((tempString = attributes.getValue("type")) != null)
				{
				
					// For ol only A and a are mapped; any other type value falls through to the
					// styles, then to decimal.
					if (tempString.equals("A"))
					{
						current= "upper-alpha";
					}
			
					if (tempString.equals ("a"))
					{
						current = "lower-alpha";
					}
			
				}
				
			}
			
			/* check for the list style in the style sheet or direct style on the tag */
			if (((style != null) && (current == null) && ((tempString = style.getValue(StyleSheet.LIST_STYLE_TYPE)) != null)) ||
				((overrideStyle != null) && (current == null) && ((tempString = overrideStyle.getValue(StyleSheet.LIST_STYLE_TYPE)) != null)))
			{
				current = tempString;
			}
			
			/* if its still null, then use the defaults */
			if (current == null)
			{
				current = "decimal";
			}
		
		}
		
		/* return the found list style */
		return current;
		
	}
	
	/**
	 * getTextAlign
	 *
	 * Returns the text alignment set on this element, or else the parent's
	 */
	public EditorConstants.Alignment getTextAlign()
	{
		
		/* initialize the variables */
		EditorConstants.Alignment
							ret = null; // default to not set so that we can check later
	    String			current;
		
		/* only container types carry their own alignment */
		if (containerTags.indexOf("_" + tagName + "_") != -1)
		{
		
			/* check for the align as an attribute */
			if ((attributes != null) && ((current = attributes.getValue("align")) != null))
			{
			    
				/* if its left, then left align */
				if (current.equals("left"))
				{
				    // An unrecognised align value leaves ret null, so the styles are still
				    // consulted.
				    ret = EditorConstants.Alignment.LEFT;
				}
				
				/* if its center, then center align */
				if (current.equals("center"))
				{
					ret = EditorConstants.Alignment.CENTER;
				}
				
				/* if its right, then right align */
				if (current.equals("right"))
				{
				    ret = EditorConstants.Alignment.RIGHT;
				}
				
				/* if its justify, then justify align */
				if (current.equals("justify"))
				{
				    ret = EditorConstants.Alignment.JUSTIFY;
				}
				
			}
			
			/* check for the align in the style sheet or direct style on the tag */
			if (((style != null) && (ret == null) && ((current = style.getValue(StyleSheet.TEXT_ALIGN)) != null)) ||
				((overrideStyle != null) && (ret == null) && ((current = overrideStyle.getValue(StyleSheet.TEXT_ALIGN)) != null)))
			{
				
				/* clean up the buffer for use */
				current = current.trim();
				
				/* if its left, then left align */
				if (current.equals("left"))
				{
					// Unlike the attribute, the style value is trimmed before matching.
					ret = EditorConstants.Alignment.LEFT;
				}
				
				/* if its center, then center align */
				if (current.equals("center"))
				{
				    ret = EditorConstants.Alignment.CENTER;
				}
				
				/* if its right, then right align */
				if (current.equals("right"))
				{
				    ret = EditorConstants.Alignment.RIGHT;
				}
				
				/* if its justify, then justify align */
				if (current.equals("justify"))
				{
				    ret = EditorConstants.Alignment.JUSTIFY;
				}
				
			}
			
		}
		
		/* check with the parent if the current is still unset */
		try
		{
			
			if ((getParent () != null) && (ret == null))
			{
			    // Recurses through the ancestors; a parent that is not a BlockElement throws
			    // ClassCastException, caught below.
			    ret = ((BlockElement)getParent ()).getTextAlign ();
			}
			
		}
		catch (Exception e)
		{
			// a parent that is not a block element leaves ret unset
		}
		
		if (ret == null)
	    {
			// Never returns null: NONE when neither this node nor an ancestor sets an alignment.
			ret = EditorConstants.Alignment.NONE;
		}
		
		/* return the found align value */
		return ret;
		
	}
	
	/**
	 * getMaxIndent
	 *
	 * Returns the maximum indent value, taken from the bottom margin of this
	 * element or, when larger or unset, of its parents.
	 *
	 * inTable is true when called for a table being converted; a table then
	 * returns its own margin reduced by 12, or 0.
	 */
	public Integer getMaxIndent( DocumentEditor parent, NodeProperties nodeProps, boolean inTable )
	{
		
		/* if the stale indicator says no just return the last one calculated */
		if ((maxWidthStale == false) && (maxWidthProps == nodeProps)) return maxWidth;
		
		/* initialize the variables */
		Integer
		            ret = null; // default to not set so that we can check later
	    String			current;
		
		// Reached when stale or asked for another paragraph; the cached value is reused only
		// for the same nodeProps until setMaxWidthStale(true).
		if (((style != null) && (ret == null) && ((current = style.getValue(StyleSheet.MARGIN_BOTTOM)) != null)) ||
			((overrideStyle != null) && (ret == null) && ((current = overrideStyle.getValue(StyleSheet.MARGIN_BOTTOM)) != null)))
		{
			
			/* clean up the buffer for use */
			current = current.trim();
			
			/* if this is a table return the bottom margin */
			if (inTable && getTagName ().equals ("table"))
			{
				
				Integer		temp;
				
				/* convert the string to an integer */
				temp = HtmlRenderUtil.parseFontSize (current);
				
				// A table margin above 21 loses 12, e.g. 30 gives 18; 21 or less gives 0. This
				// early return leaves the cache and stale flag untouched.
				if (temp.intValue () > 21)
			    {
					
					/* subtract 12 from the result */
					ret = new Integer (temp.intValue () - 12);
					
				}
				else
				{
					ret = new Integer(0);
				}
				
				/* return the table margin values */
				return ret;
				
			}
			
			/* if this is ol or ul, only the last paragraph inside it uses the margin */
			if (getTagName ().equals ("ol") || getTagName ().equals ("ul"))
			{
				
				/* search forwards until we get out of the childtree */
				int i = nodeProps.getEndOffset();
				// Walks forward from the end of nodeProps until a paragraph lies outside this list
				// or the document ends; i then holds the end offset of the last paragraph inside.
				while (i < parent.getLength())
				{
					
				    Node p = parent.findParagraph(i+1).getElement();
				    
				    /* stop at the first paragraph outside our tree */
					if (p.isDescendantOf(this) == false) break;
						
					i = parent.findParagraph(i + 1).getEndOffset();
					
				}
				
				/* get the last paragraph inside our tree */
				NodeProperties prevProps = parent.findParagraph( i-1 );
				
				// Compared by reference: the margin counts only when nodeProps is that last
				// paragraph.
				if (nodeProps == prevProps)
			    {
					ret = HtmlRenderUtil.parseFontSize(current);
			    }
			    
			}
			else
			{
				
				/* table elements keep no margin of their own */
				if (getTagName ().equals ("table") ||
					getTagName ().equals ("tr") ||
					getTagName ().equals ("td") ||
					getTagName ().equals ("th"))
				{
					; // do nothing
				}
				else
				{
					ret = HtmlRenderUtil.parseFontSize(current);
				}
				
			}
			
		}
		
		/* use the parent's value if ours is unset or smaller */
		try
		{
			if ((getParent() != null))
			{
			    if (ret == null)
			    {
			        ret = ((BlockElement)getParent()).getMaxIndent (parent, nodeProps, inTable);
			    }
				else
				{
				    // Keeps the larger of this margin and the parent's. A null from the parent
				    // makes intValue throw, and the catch keeps ret.
				    if ( ret.intValue () < ((BlockElement)getParent ()).getMaxIndent (parent, nodeProps, inTable).intValue ())
				    {
			            ret = ((BlockElement)getParent ()).getMaxIndent (parent, nodeProps, inTable);
			        }
				}
				
			}
		}
		catch (Exception e)
		{
			// keep ret when the parent cannot be asked
		}
		
		/* cache the value */
		maxWidth = ret;
		maxWidthProps = nodeProps;
		
		/* reset the stale indicator */
		maxWidthStale = false;
		
		return maxWidth;
		
	}
    /**
	 * getMinIndent
	 *
	 * Returns the minimum indent value, taken from the top margin of this element
	 * or its parents and reduced by the indent of the previous paragraph.
	 *
	 * inTable is true when called for a table being converted; a table then
	 * returns its own margin.
	 */
	public int getMinIndent(DocumentEditor parent,  NodeProperties nodeProps, boolean inTable )
	{
		
		/* if the stale indicator says no just return the last one calculated */
		if ((minWidthStale == false) && (minWidthProps == nodeProps)) return minWidth;
		
		/* initialize the variables */
		Integer
		            ret = null; // default to not set so that we can check later
	    String			current;
		
		// Reached when stale or asked for another paragraph, as in getMaxIndent.
		if (((style != null) && (ret == null) && ((current = style.getValue(StyleSheet.MARGIN_TOP)) != null)) ||
			((overrideStyle != null) && (ret == null) && ((current = overrideStyle.getValue(StyleSheet.MARGIN_TOP)) != null)))
		{
			
			/* clean up the buffer for use */
			current = current.trim();
			
			/* if this is table return the margin */
			if (inTable && getTagName ().equals ("table"))
			{
				/* convert the string to an integer */
				Integer		temp = HtmlRenderUtil.parseFontSize (current);
				
				/* return the parsed margin value */
				return temp.intValue ();
			}
			
			/* if this is ol or ul, only the first paragraph inside it uses the margin */
			if (getTagName ().equals ("ol") || getTagName ().equals ("ul"))
			{
			    
			    /* search backwards until we get out of the childtree */
				int i = nodeProps.getStartOffset();
				// Walks back from the start of nodeProps until a paragraph lies outside this list
				// or offset 0 is reached.
				while (i > 0)
				{
					
			        Node p = parent.findParagraph (i).getElement();
			        
			        /* stop at the first paragraph outside our tree */
					if (p.isDescendantOf (this) == false) break;
						
					i = parent.findParagraph (i - 1).getStartOffset();
					
				}
				
				/* if the paragraph we found is not within us, then move forward */
				if (parent.findParagraph (i).getElement().isDescendantOf (this) == false)
				{
					// The paragraph after the first outside one is this list's first; the margin
					// counts only when that is nodeProps.
					NodeProperties prevProps = parent.getNextParagraph( parent.findParagraph (i) );
				    
					if (nodeProps == prevProps)
			        {
				    	ret = HtmlRenderUtil.parseFontSize(current);
					}
					
				}
				else
				{
					
					// Offset 0 was reached while still inside, so the paragraph there is the
					// first.
					NodeProperties prevProps = parent.findParagraph( i );
					
					/* if we are the first one in this block element tree, then use the current */
					if (nodeProps == prevProps)
			        {
				    	ret = HtmlRenderUtil.parseFontSize(current);
					}
					
				}
				
			}
			else
			{
				
				/* table elements keep no margin of their own */
				if (getTagName ().equals ("table") ||
					getTagName ().equals ("td") ||
					getTagName ().equals ("th") ||
					getTagName ().equals ("tr"))
				{
					; // do nothing
				}
				else
				{
					ret = HtmlRenderUtil.parseFontSize(current);
				}
				
			}
			
		}
		
		/* use the parent's value if ours is unset or smaller */
		try
		{
			if ((getParent () != null))
			{
				if (ret == null)
				{
					// These returns hand back the parent's value directly: the previous-paragraph
					// adjustment below is skipped and nothing is cached.
					return ((BlockElement)getParent ()).getMinIndent (parent, nodeProps, inTable);
				}
				else if (ret.intValue () < ((BlockElement)getParent ()).getMinIndent (parent, nodeProps, inTable))
				{
			    	return ((BlockElement)getParent ()).getMinIndent (parent, nodeProps, inTable);
				}
				
			}
		}
		catch (Exception e)
		{
			// keep ret when the parent cannot be asked
		}
		
	    /* check to see that the previous paragraph exists */
		if (parent.getPreviousParagraph(nodeProps) != null) 
	    {
			
			/* get the max indent of the previous paragraph's element */
			 Integer
			 topParent = ((BlockElement)parent.getPreviousParagraph(nodeProps).getElement()).getMaxIndent( parent, nodeProps, false );
			
			if (ret != null)
			{
				
                  // No bottom margin above: 21 is taken off, e.g. 30 gives 9 and 21 or less gives
                  // 0; the first paragraph of a cell keeps its full value.
                  if (topParent == null)
                  {
						
		                if (parent.hasElementAt(nodeProps.getStartOffset()))
		                {
							/* only reduce it when this is not the first paragraph of the cell */
							if (parent.getElementAt(nodeProps.getStartOffset()).getRowAt(nodeProps.getStartOffset()).getCellAt(nodeProps.getStartOffset()).getFirstParagraph() != nodeProps)
							{
								/* if the value is larger than the edge adjustment, then set it to the difference */
								if (ret.intValue() > 21)
			                    {
									ret = new Integer (ret.intValue() - 21);
								}
			                    else
			                    {
									ret = new Integer(0);
								}
							}
							
						}
		                else
		                {
							
							/* if the value is larger than the edge adjustment, then set it to the difference */
							if (ret.intValue() > 21)
		                    {
								ret = new Integer (ret.intValue() - 21);
							}
		                    else
		                    {
								ret = new Integer(0);
							}
							
						}
		                
		            }

				else if (topParent.intValue() > ret.intValue())
				{   
					/* keep the value only for the first paragraph of a cell */
		            if (!parent.hasElementAt(nodeProps.getStartOffset()) || parent.getElementAt(nodeProps.getStartOffset()).getRowAt(nodeProps.getStartOffset()).getCellAt(nodeProps.getStartOffset()).getFirstParagraph() != nodeProps)
		            {
						// The previous bottom margin exceeds this top margin, so no top indent is
						// kept.
						ret = null;

					}
		            else
					{
						ret = new Integer(ret.intValue());
		            }
					
				}
				else
				{
				    /* the first paragraph of a cell keeps its value */
		            if (parent.hasElementAt(nodeProps.getStartOffset()) && parent.getElementAt(nodeProps.getStartOffset()).getRowAt(nodeProps.getStartOffset()).getCellAt(nodeProps.getStartOffset()).getFirstParagraph() == nodeProps)
		            {
						// Others keep only what exceeds the previous bottom margin, e.g. 20 after
						// 12 gives 8, equal values give 0.
						ret = new Integer(ret.intValue());				
					}
		            else if (ret.intValue() > topParent.intValue())
		            {
						/* otherwise use the difference */
						ret = new Integer(ret.intValue() - topParent.intValue());
			        }
		            else
		            {
						ret = new Integer(0);
		            }
						
				}
					
			}
	    }
		
		if (ret == null)
	    {
	    	// An unset result is cached as 0.
	    	minWidth = 0;
	    }
		else
		{
			minWidth = ret.intValue();
		}
		minWidthProps = nodeProps;

		/* reset the stale indicator */
		minWidthStale = false;
			
		return minWidth;
		
	}
	/**
	 * Checks whether the tag is one of the known block tags or one of the given extensions.
	 */
	public static boolean isBlockTag (String newTag, Vector extensions)
	{
		int		i;
		
		// Comparison is case-sensitive; extensions are checked only after the fixed list.
		for (i = 0;i < blockTags.length;i++)
		{
			if (blockTags[i].equals(newTag)) return true;
		}
		
		/* found as an extension tag? */
		if ((extensions != null) && (extensions.contains(newTag))) return true;
		
		return false;
		
	}
	/**
	 * isTextBlockTag
	 *
	 * Checks if the new tag is a text tag ( i.e. does it qualify to be used with the text container code )
	 *
	 */
	public static boolean isTextBlockTag (String newTag)
	{
		int		i;
		
		for (i = 0;i < textBlockTags.length;i++)
		{
			if (textBlockTags[i].equals(newTag)) return true;
		}
		
		return false;
		
	}
	/**
	 * Checks if this element's tag is a text block tag.
	 */
	public boolean isTextBlock()
	{
	    return isTextBlockTag(tagName);
	}
	
	/**
	 * getBlockTags
	 *
	 * Returns the known block tags without the extensions
	 */
	public static String[] getBlockTags()
	{
		// The array itself is returned, so changes to it also change isBlockTag.
		return blockTags;
	}
	
	
	/**
	 * Sets the staleness of the cached min indent, so that it is recalculated
	 * on the next call.
	 */
	
	public void setMinWidthStale(boolean stale)
	{
		minWidthStale = stale;
	}
	/**
	 * Sets the staleness of the cached max indent, so that it is recalculated
	 * on the next call.
	 */
	public void setMaxWidthStale(boolean stale)
	{
		maxWidthStale = stale;
	}
	
}
