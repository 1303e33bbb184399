package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.document.css.StyleRule;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.format.Alignment.TextAlign;
import com.dallator.eop.editor.html.HtmlParser;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class DocumentEditor
    implements DocumentContext
{

    protected Editor editor;
    protected HtmlDocument context;
    protected BlockList blocks;
    protected TextAttributes builder;

    // font related fields
    protected Hashtable attributes = new Hashtable();

    protected HtmlBlockBuilder listener;

    protected ListFormatter caret;

    // this Integers are used to map the different attribute keys
    public static final Integer ZERO = new Integer(0); // font color
    public static final Integer ONE = new Integer(1); // font size
    public static final Integer CODE_TWO = new Integer(2); // font face
    public static final Integer BOLD = new Integer(3);
    public static final Integer CODE_FOUR = new Integer(4); // typographic style underlined
    public static final Integer FIVE = new Integer(
        5); // typographic style: italic
    public static final Integer CODE_SIX = new Integer(6);
    public static final Integer SEVEN = new Integer(7);
    public static final Integer CODE_EIGHT = new Integer(8); // span
    public static final Integer CODE_NINE = new Integer(9); // strikethrough
    public static final Integer BACKGROUND_COLOR =
        new Integer(10); // bg color

	protected boolean modified = false;
    public Vector pendingElements = null;
    protected HtmlParser renderer2;

    protected String text = new String();

	public void applyAlignment(TextAlign align, int start, int length)
    {
        String defaultAlign = null;
        // Any other alignment, such as none, leaves defaultAlign null. That null is then written
        // as the align value, or it dissolves a list paragraph.
        if (align.equals(TextAlign.left))
        {
            defaultAlign = "left";
        }
        else if (align.equals(TextAlign.center))
        {
            defaultAlign = "center";
        }
        else if (align.equals(TextAlign.right))
        {
            defaultAlign = "right";
        }
        else if (align.equals(TextAlign.justify))
        {
            defaultAlign = "justify";
        }

        // A zero length selection is widened to one character, so a caret position still reaches
        // the block it sits in.
        if (length==0)
        {
            length=1;
        }

        Span[] spans = blocks.getSpans(start , length);

        TreeNode2 createdNode=null;

        for (int t = 0; t < spans.length; t++)
        {
            StyledElement node = (StyledElement)spans[t].getNode();
            // Tags are wrapped in underscores so only whole names match. For example, "_p_" is not
            // found inside "_span_".
            String blockTags="_h1_h2_h3_h4_h5_h6_p_span_div_td_";

            // find the alignment enclosing the selected area, if the
            // node of the span alone doesn't contain the align
            if (!spans[t].getAlign().equals(TextAlign.none) && defaultAlign==null)
            {
				// When clearing, climb to the nearest ancestor that carries align, because the
				// alignment may come from an enclosing element. If none is found, the span's own
				// node is used.
				while (node!=null && node.getAttributes().get("align")==null)
                {
                    node=(StyledElement)node.getParent();
                }
                if (node==null)
                {
                    node=(StyledElement)spans[t].getNode();
                }
            }

            if (blockTags.indexOf("_"+node.getTagName()+"_")!=-1)
            {
                // check whether the node of a neighbouring span is the parent of this block
                boolean arround = false;
                boolean tableAtEnd=false;
                Span cellAfter=getNextCell(spans[t]);
                Span cellBefore=getPreviousCell(spans[t]);
                // If the next span is of kind 6, 7 or 8 and its node is this block's parent, the
                // paragraph is not dissolved below.
                if (cellAfter!=null && (cellAfter.getKind()==8 ||cellAfter.getKind()==7 || cellAfter.getKind()==6))
                {
                    if (cellAfter.getNode()!=null)
                    {
                        TreeNode2 cellElement=cellAfter.getNode();
                        if (spans[t].getNode().getParent()==cellElement)
                        {
                            arround=true;
                        }
                    }
                }
                // The previous span is checked the same way, but only when the next span did not
                // already match.
                if (!arround) {
                    if (cellBefore!=null && (cellBefore.getKind()==8 ||cellBefore.getKind()==7 || cellBefore.getKind()==6))
                    {
                        if (cellBefore.getNode()!=null)
                        {
                            TreeNode2 cellElement=cellBefore.getNode();
                            if (spans[t].getNode().getParent()==cellElement)
                            {
                                tableAtEnd=true;
                            }
                        }
                    }
                }

                // without alignment a paragraph inside a list is dissolved into its parent
                if (defaultAlign == null && BlockList.hasAncestor(spans[t],"list")&& node.getTagName().equals("p") && !arround &&!tableAtEnd)
                {
                    // The span is re-pointed to the parent and set to kind 6 before its characters
                    // move, so it never refers to the paragraph removed below.
                    spans[t].setParent(node.getParent());
                    spans[t].setKind((byte)6);

                    Vector nodesInside=new Vector();

                    Element2 current=null;
                    for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                    {
                        CharacterNode node2=getChar(i);
                        Element2 currentNode = (Element2)node2.getDefaultFont();
                        if (currentNode instanceof StyledElement)
                        {
                            // hr elements keep their parent
                            if (!currentNode.getTagName().equals("hr"))
                            {
                                // Characters owned directly by a styled element are re-parented.
                                // Inline descendants are collected once per run, as the child of
                                // the paragraph that contains them.
                                node2.setNode(node.getParent());
                            }
                        }else{
                            if (current!=currentNode)
                            {
                                current=currentNode;
                                // find the child towards the block node
                                if (currentNode.isDescendant((TreeNode2)node))
                                {
                                    TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                    if (!nodesInside.contains(childNode))
                                    {
                                        nodesInside.addElement(childNode);
                                    }
                                }
                            }

                        }
                    }

                    // Collected children are appended at the end of the parent, not at the
                    // position the paragraph held.
                    for (int u=0; u<nodesInside.size(); u++)
                    {
                        node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                        node.getParent().appendChild((TreeNode2)nodesInside.elementAt(u));
                    }

                    // remove the emptied block node
                    node.getParent().removeNode(node, false);

                }
                else
                {

                    node.getAttributes().set("align",defaultAlign);
                }

                DocumentUtils.applyStyleRecursive(node, context.getIds(),context.getNames(),editor);
            }
            else
            {
                // hr elements get the align attribute directly
                if (node.getTagName().equals("hr"))
                {
                    // An hr never receives "justify".
                    if (!defaultAlign.equalsIgnoreCase("justify"))
                    {
                        node.getAttributes().set("align",defaultAlign);
                        DocumentUtils.applyStyleRecursive(node, context.getIds(),context.getNames(),editor);
                    }
                }
                else
                {
                    // an empty boundary paragraph gets no new node
                    boolean insert=true;
                    // An empty boundary paragraph is left alone, so no new node is created for it.
                    if (node.isEmptyElement() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
                    {
                        insert=false;
                    }

                    if(insert)
                    {
                        createdNode=new StyledElement("p");
                        ((Element2)createdNode).getAttributes().set("align",defaultAlign);

                        // Spans of kind 7 are not wrapped. The alignment goes to the nearest
                        // enclosing div, or a new div is placed around the node when only body is
                        // found.
                        if  (spans[t].getKind()==7)
                        {

                            if (defaultAlign!=null)
                            {
                                TreeNode2 curNode=node;

                                // look for an enclosing div to carry the alignment
                                while (curNode!=null && !((Element2)curNode).getTagName().equals("body") && !((Element2)curNode).getTagName().equals("div"))
                                {
                                    curNode=(StyledElement)curNode.getParent();
                                }
                                // body itself never receives the align attribute.
                                if (curNode!=null && !((Element2)curNode).getTagName().equals("body"))
                                {
                                    ((Element2)curNode).getAttributes().set("align",defaultAlign);
                                }else{
                                    // wrap the node in a new aligned div
                                    createdNode=new StyledElement("div");
                                    ((Element2)createdNode).getAttributes().set("align",defaultAlign);
                                    // Inserting before removing lets the new div take the node's
                                    // place.
                                    node.getParent().insertBefore(createdNode,node);
                                    node.getParent().removeNode(node, false);
                                    createdNode.appendChild(node);
                                }
                            }else{
                                while (node!=null && !node.getTagName().equals("body") && node.getAttributes().get("align")==null)
                                {
                                    node=(StyledElement)node.getParent();
                                }
                                if (node!=null && !node.getTagName().equals("body"))
                                {
                                    node.getAttributes().set("align",defaultAlign);
                                }
                            }

                        }else{
                            // wrap the content of the span into the new paragraph

                            // collect all childnodes inside the paragraph
                            Vector nodesInside=new Vector();
                            Element2 current=null;
                            for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                            {
                                CharacterNode node2=getChar(i);
                                Element2 currentNode = (Element2)node2.getDefaultFont();

                                if (currentNode instanceof StyledElement)
                                {
                                    // hr elements keep their parent
                                    if (!currentNode.getTagName().equals("hr"))
                                    {
                                        node2.setNode(createdNode);
                                    }
                                }else{
                                    if (current!=currentNode)
                                    {
                                        current=currentNode;
                                        // find the child towards the block node
                                        if (currentNode.isDescendant((TreeNode2)node))
                                        {
                                            TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                            if (!nodesInside.contains(childNode))
                                            {
                                                nodesInside.addElement(childNode);
                                            }
                                        }
                                    }

                                }
                            }

                            for (int u=0; u<nodesInside.size(); u++)
                            {
                                node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                                createdNode.appendChild((TreeNode2)nodesInside.elementAt(u));
                            }

                            // The new paragraph goes after the node returned by
                            // findEnclosingStyle, or first in the block when that is null. If that
                            // node is an hr, the hr takes the alignment and the paragraph is not
                            // inserted.
                            TreeNode2 lastNode=findEnclosingStyle(node, spans[t]);

                            if (lastNode!=null)
                            {
                                // a centred hr loses its align attribute
                                if (((Element2)lastNode).getTagName().equals("hr"))
                                {
                                    if (!align.equals(TextAlign.center))
                                    {
                                        ((Element2)lastNode).getAttributes().set("align",defaultAlign);
                                    }else{
                                        ((Element2)lastNode).getAttributes().set("align",null);
                                    }
                                }else{
                                    node.insertBefore(createdNode,lastNode.nextSibling());
                                }
                            }else{
                                node.insertBefore(createdNode,node.firstChild());
                            }

                            if (lastNode!=null)
                            {
                                // the span keeps its node if the enclosing element is a hr element
                                if (!((Element2)lastNode).getTagName().equals("hr"))
                                {
                                    // set the reference to the newly inserted node
                                    spans[t].setParent(createdNode);
                                    // The span now refers to the new paragraph with kind 15, the
                                    // kind applyBlockFormat maps to "p".
                                    spans[t].setKind((byte)15);
                                }
                            }else{
                                spans[t].setParent(createdNode);
                                spans[t].setKind((byte)15);
                            }
                        }

                    }
                }
                if (createdNode!=null)
                {
                    DocumentUtils.applyStyleRecursive((Element2)createdNode, context.getIds(),context.getNames(),editor);
                }else{
                    DocumentUtils.applyStyleRecursive((Element2)spans[t].getNode(), context.getIds(),context.getNames(),editor);
                }

            }

        }
	}

    public void addStyleSheets(Vector sheets)
    {
        for (int t=0; t<sheets.size(); t++)
        {
            // Each sheet is applied through the head. Afterwards a style element exists in head
            // only while the style buffer holds text.
            DocumentUtils.applyRuleToMatching((Element2)context.getHead(), (String)sheets.elementAt(t),context.getIds(),context.getNames(),editor);
        }

        String cssText = editor.getStyleBuffer().toString();
        boolean addStyles=(cssText!=null && cssText.length()!=0);

        // update stylesheet
        Element2 head = ((Element2)context.getRoot()).getChildByTag("head");

        if (addStyles)
        {
            if (head.getChildByTag("style")==null)
            {
                Element2 styleElement=(Element2)head.appendChild(new Element2("style"));
                styleElement.getAttributes().set("type","text/css");
            }
        }else{
            if (head.getChildByTag("style")!=null)
            {
                head.removeNode(head.getChildByTag("style"), false);
            }
        }
    }

	public void onRangeRemoved(int start, int length)
    {

	}

	public void onRangeInserted(int pos, int len)
    {
	}

    /**
     * Sets or removes the class on a chosen element and returns the run of characters inside it as
     * a group. "p.note" gives the tag "p" and the class "note". With a "*" tag or no dot, the
     * element at offset is used.
     */
    public ItemGroup selectByClass(String clazz, int offset, int span)
    {
        String prefix=null;
        Span result = null;
        Element2 selectedElement=null;

        // if there is a class name to search for and the class has a tag prefix
        if (clazz!=null && clazz.lastIndexOf(".")!=-1)
        {
            // the tag kind of the searched element
            prefix=clazz.substring(0,clazz.lastIndexOf("."));
            clazz=clazz.substring(clazz.indexOf(".")+1);
        }

        // find the element with the given tag
        if (prefix!=null && !prefix.equalsIgnoreCase("*"))
        {
            Element2 node=(Element2)getChar(offset).getDefaultFont();
            // This is the element findChildElement returns for the tag, searched from the element
            // at offset.
            selectedElement=node.findChildElement(prefix, null,true,null);
        }else
        {
            selectedElement=(Element2)getChar(offset).getDefaultFont();
        }

        // if no element is found the style is applied to the element at the offset
        if (selectedElement==null)
        {
            // If no element is found, the element at offset is used.
            selectedElement=(Element2)getChar(offset).getDefaultFont();
        }

        // A null or empty class removes the attribute instead of setting it.
        if (null==clazz || 0>=clazz.length())
        {
            // remove the class attribute
            selectedElement.getAttributes().remove2("class");
        }else{
            // apply the new class name to the selected element
            selectedElement.getAttributes().set("class",clazz);
        }

        DocumentUtils.applyStyleRecursive(selectedElement, context.getIds(), context.getNames(), editor);

        // The range grows one character at a time in both directions while the neighbours stay
        // within selectedElement. The end stops at the last item.
        int insertedStart=offset;

        CharacterNode node=getChar(offset);
        while (node.getDefaultFont().isWithin(selectedElement) && insertedStart>0)
        {
            if(getChar(insertedStart-1).getDefaultFont().isWithin(selectedElement))
            {
                insertedStart--;
                node=getChar(insertedStart);
            }else{
                break;
            }
        }

        int insertedEnd=offset;

        node=getChar(offset);
        while (( (node.getDefaultFont() == selectedElement) || node.getDefaultFont().isDescendant(selectedElement)) && insertedEnd<getItemCount()-1)
        {
            if(getChar(insertedEnd+1).getDefaultFont().isWithin(selectedElement))
            {
                insertedEnd++;
                node=getChar(insertedEnd);
            }else{
                break;
            }
        }

        Span[] nodes = getCellRange(insertedStart, insertedEnd-insertedStart);
        // If the range spans just parts of a cell ...
        if (nodes.length == 0)
        {
            result = getCellAt(insertedStart);
            nodes = new Span[]{result};
        }
        // create the itemgroup object
        int length=insertedEnd-insertedStart;
        // The group is never shorter than one character.
        if (length==0)
        {
            length++;
        }

        return new ItemGroup(insertedStart, length, nodes, ItemGroup.INTERMEDIATE);
    }

    /**
     * Maps kind to a tag: 0 to 5 give h1 to h6, 15 gives p, 7 gives pre and 8 gives div. Kind 6
     * gives "none", which removes the block instead of renaming it.
     */
    private void applyBlockFormat(byte kind, String clazz, int offset, int span, boolean override)
    {
        String styleName=null;
        if (kind==0)
        {
            styleName="h1";
        }
        else if (kind==1)
        {
            styleName="h2";
        }
        else if (kind==2)
        {
            styleName="h3";
        }
        else if (kind==3)
        {
            styleName="h4";
        }
        else if (kind==4)
        {
            styleName="h5";
        }
        else if (kind==5)
        {
            styleName="h6";
        }
        else if (kind==15)
        {
            styleName="p";
        }else if (kind==7)
        {
            styleName="pre";
        }else if (kind==8)
        {
            styleName="div";
        }else if (kind==6)
        {
            styleName="none";
        }

        // A zero span is widened to one, so the block at the caret is still found.
        if (span==0)
        {
            span++;
        }

        Span [] spans=blocks.getSpans(offset, span);

        // the tags of elements which can be converted to elements
        String blockTags="_h1_h2_h3_h4_h5_h6_p_pre_div_span_hr_";

        TreeNode2 newNode=null;
        for (int t=0; t<spans.length; t++)
        {
            Element2 node=(Element2)spans[t].getNode();
            boolean insert=true;
            // An empty boundary paragraph is skipped entirely.
            if (node.isEmptyElement() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
            {
                insert=false;
            }

            if (insert){
                // if no block style is given the currently selected element node is deleted, this means that
                // every character node in the selected span gets the parent node of the deleted node
                if (styleName.equals("none"))
                {
                    // collect all nodes inside the current node which are moved
                    // before the selected node when it is removed
                    Vector nodesInside=new Vector();

                    for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                    {
                        CharacterNode node2=getChar(i);
                        Element2 currentNode = (Element2)node2.getDefaultFont();

                        // For "none", characters owned by the block itself move to its parent.
                        // Each deeper element is moved before the block in document order and
                        // restyled at its new place.
                        if (currentNode==node)
                        {
                            if (0<=blockTags.indexOf("_"+currentNode.getTagName()+"_"))
                            {
                                node2.setNode(node.getParent());
                            }
                        }else{
                            // collect all elements which are descendants of the currently deleted node
                            if (currentNode.isDescendant((TreeNode2)node))
                            {
                                Element2 childNode=(Element2)Element2.childTowards(node, currentNode);

                                // insert the child before the current node, this keeps the order of the elements
                                node.getParent().insertBefore(childNode, node);

                                nodesInside.addElement(childNode);
                            }
                        }
                    }

                    // modify the span itself to contain a new parent node
                    if (0<=blockTags.indexOf("_"+node.getTagName()+"_"))
                    {
                        spans[t].setParent(node.getParent());
                    }

                    // the moved nodes receive the styles of their new position
                    for (int o=0; o<nodesInside.size(); o++)
                    {
                        DocumentUtils.applyStyleRecursive((Element2)nodesInside.elementAt(o), context.getIds(), context.getNames(),editor);
                    }
                    if (0<=blockTags.indexOf("_"+node.getTagName()+"_"))
                    {
                        node.getParent().removeNode(node, false);
                    }
                }
                // otherwise the existing block node is renamed
                else if (spans[t].getKind()!=6)
                {
                    // if the style class is not the same as is
                    if (override && !styleName.equals(node.getTagName())){
                        node.getAttributes().remove2("class");
                    }
                    // Renaming keeps the element, its children and the span's reference. With
                    // override set, the class is dropped only when the tag actually changes.
                    node.setTagName(styleName);
                    newNode=node;

                }else{
                    boolean insertNode=true;
                    if (node.isEmptyElement() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
                    {
                        insertNode=false;
                    }

                    if (insertNode)
                    {
                        // a span consisting of a single hr gets no new node
                        if ((spans[t].getNodeCount()!=1 || !((Element2)getChar(spans[t].getStart()).getDefaultFont()).getTagName().equals("hr")))
                        {

                            int start=0;
                            Span next=null;

                            // The new element is filled from the span's characters. Styled owners
                            // are re-pointed to it, and inline descendants are collected once per
                            // run and appended in order.
                            start=spans[t].getEnd();
                            newNode=new StyledElement(styleName);

                            // collect all nodes inside the current node which must be inserted
                            // inside the new created block node
                            Vector nodesInside=new Vector();
                            Element2 current=null;
                            for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                            {
                                CharacterNode node2=getChar(i);
                                Element2 currentNode = (Element2)node2.getDefaultFont();
                                if (currentNode instanceof StyledElement)
                                {
                                    node2.setNode(newNode);
                                }else{
                                    if (current!=currentNode)
                                    {
                                        current=currentNode;
                                        // find the child towards the block node
                                        if (currentNode.isDescendant((TreeNode2)node))
                                        {
                                            TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                            if (!nodesInside.contains(childNode))
                                            {
                                                nodesInside.addElement(childNode);
                                            }
                                        }
                                    }

                                }
                            }

                            for (int u=0; u<nodesInside.size(); u++)
                            {
                                node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                                newNode.appendChild((TreeNode2)nodesInside.elementAt(u));
                            }

                            // When the span ends at the last item, the new element is appended to
                            // the block.
                            if (start+1>getItemCount())
                            {
                                node.appendChild(newNode);
                                spans[t].setParent(newNode);
                            }
                            else
                            {
                                // search the real end of the selected elements
                                while (start<getItemCount()       &&    blockTags.indexOf("_"+((Element2)getChar(start).getDefaultFont()).getTagName()+"_")!=-1)
                                {
                                    // Following spans whose characters belong to block tags are
                                    // skipped to find where the selection really ends. Reaching
                                    // the document end appends the new element. Otherwise it goes
                                    // after findEnclosingStyle's node, or first.
                                    next = getCellAt(start + 1);
                                    start = next.getEnd();
                                }

                                TreeNode2 lastNode=findEnclosingStyle(node, spans[t]);
                                if (start<getItemCount())
                                {
                                    // lastnode is the node which must be before the element
                                    if (lastNode!=null)
                                    {
                                        node.insertBefore(newNode,lastNode.nextSibling());
                                    }else{
                                        node.insertBefore(newNode,node.firstChild());
                                    }
                                }else{
                                    node.appendChild(newNode);
                                }

                                // set the reference to the newly inserted node
                                spans[t].setParent(newNode);
                            }
                        }
                    }
                }

                if (!styleName.equals("none"))
                {
                    if (newNode!=null)
                    {
                        // A class is set only when one is given; otherwise the element keeps its
                        // existing class.
                        if (null!=clazz)
                        {
                            ((Element2)newNode).getAttributes().set("class",clazz);
                        }
                        DocumentUtils.applyStyleRecursive((Element2)newNode, context.getIds(), context.getNames(),editor);
                    }else{
                        DocumentUtils.applyStyleRecursive(node, context.getIds(), context.getNames(),editor);
                    }
                }

			}
		}
	}

    /**
     * Runs only when the selection reports the range busy, when force is set, or when canRemove
     * allows it; otherwise it returns null. A "span" style uses SpanStyleEditor, and every other
     * tag uses BlockStyleEditor.
     */
    private ItemGroup wrapInlineRange(int offset, int span, Element2 style, boolean select, boolean force)
    {
        ItemGroup retval = null;
        DiffTracker selection;
        boolean test=  null != (selection = getSelection()) && selection.isBusy(offset,span,false,null);

        if (test || (force || canRemove(offset, span, false)))
        {
            EditAction action;
            if (style.getTagName().equals("span"))
            {
                action = new SpanStyleEditor(this,style,select);
            }
            else
            {
                action = new BlockStyleEditor(this, style, select);
            }

            // prepareRemoval and prepareInsertion bracket the loop. In between, each character in
            // the range takes the node createNode returns for it, in order.
            action.prepareRemoval(offset);

            TreeNode2 nodeCreated = null;

            for (int t = 0; t < span; t++)
            {
                CharacterNode node = getChar(offset + t);
                node.setNode(action.createNode(offset + t, node));
            }

            action.prepareInsertion(offset + span);

            Span[] spans = blocks.getSpans(offset, span);
            // The returned group covers exactly offset to offset + span.
            return new ItemGroup(offset, span, spans, ItemGroup.INTERMEDIATE);
        }

        return retval;
	}

    public ItemGroup wrapInline(int offset, int span, Element2 style, boolean select)
    {
        // Never forces, so the busy or canRemove check always applies.
        return wrapInlineRange(offset,span,style,select,false);
    }

    public void clearFormats()
    {
		attributes.clear();
	}

    public void setFormat(Integer buffer, Object value)
    {
        if (attributes.size() == 0)
        {
            attributes.put(buffer, value);
        }else{
            if (attributes.containsKey(buffer))
            {
                attributes.remove(buffer);
                // A key that is already pending is toggled off, except the value formats (0 color,
                // 1 size, 2 face) and 8 (span), which take the new value instead. For example,
                // setFormat(BOLD, TRUE) called twice leaves no bold entry, while setFormat(ZERO,
                // "red") then setFormat(ZERO, "blue") leaves "blue".
                if (buffer.intValue()<3 || buffer.intValue()==8)
                {
                    attributes.put(buffer, value);
                }
            }
            else
            {
                attributes.put(buffer, value);
            }
        }
	}

    public Boolean getBooleanFormat(String buffer)
    {

		// With no pending formats every name gives null. Otherwise null means the name is unknown
		// or that format is not pending.
		if (attributes.isEmpty())
        {
			return null;
		}
        else
        {
            Integer format;
            if (buffer.equalsIgnoreCase("bold"))
            {
                format=BOLD;
            }else if(buffer.equalsIgnoreCase("underline"))
            {
                format=CODE_FOUR;
            }else if(buffer.equalsIgnoreCase("italic"))
            {
                format=FIVE;
            }else if(buffer.equalsIgnoreCase("sub"))
            {
                format=CODE_SIX;
            }else if(buffer.equalsIgnoreCase("sup"))
            {
                format=SEVEN;
            }else if(buffer.equalsIgnoreCase("span"))
            {
                if (attributes.containsKey(CODE_EIGHT))
                {
                    // The span entry is a Stack, and its first element is the Boolean reported.
                    return (Boolean)((Stack)attributes.get(CODE_EIGHT)).firstElement();
                }else{
                    return null;
                }
            }else if(buffer.equalsIgnoreCase("strikethrough"))
            {
                format=CODE_NINE;
            }else{
                return null;
            }

            return (Boolean) attributes.get(format);
        }
	}

    public String getStringFormat(String buffer)
    {
		// With no pending formats every name gives null, as does an unknown name.
		if (attributes.isEmpty()) { return null; }
        else
        {
            Integer format;
            if (buffer.equalsIgnoreCase("fontface"))
            {
                format=CODE_TWO;
            }else if(buffer.equalsIgnoreCase("fontsize"))
            {
                format=ONE;
            }else if(buffer.equalsIgnoreCase("fontcolor"))
            {
                format=ZERO;
            }else{
                return null;
            }

            return (String) attributes.get(format);
        }
	}

    public void applyFormats(int start, Element2 context, boolean override)
    {
		int s = attributes.size();

		if (s == 0) { return; }
        else
        {
            String value = null;
            int length = 0;
            Element2 node = null;
            // Each pending format wraps exactly one character, the one at start. Key 8 has no case
            // here, so it is dropped by the clear below.
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements())
            {
                Integer key = (Integer) keys.nextElement();
                switch (key.intValue())
                {
                    case 0:

                        // set the font color to the selected color
                        node=new Element2("span");
                        value=(String)attributes.get(key);
                        node.getAttributes().set("style","color:"+value);
                        StyleRule styl=editor.getStyleBuffer().newRule();
                        styl.setProperty("color",value);
                        node.setRule(styl);
                        wrapInline(start,1,node,true);
                    break;

                    case 1:

                        // set the font size on the selected element
                        node=new Element2("span");
                        value=(String)attributes.get(key);
                        try
                        {
                            // A unit is added only to a plain integer, and only when the first
                            // size value is empty. For example, "12" becomes "12" followed by the
                            // default unit. Values like "1.5em" throw and are used unchanged.
                            Integer.parseInt(value);
                            String unit="";
                            if (editor.getSizeInfo().getValues()[0].length()<1)
                            {
                                unit=editor.getSizeInfo().getDefaultUnit();
                            }
                            value=value+unit;
                        }catch (NumberFormatException nfe){}
                        node.getAttributes().set("style","font-size:"+value);
                        styl=editor.getStyleBuffer().newRule();
                        styl.setProperty("font-size",value);
                        node.setRule(styl);
                        // A size equal to the "NFZ" resource string is applied with select false.
                        // Every other size uses select true.
                        if (value.equalsIgnoreCase(editor.getResources().getString("NFZ"))){
                            wrapInline(start,1,node,false);
                        }else{
                            wrapInline(start,1,node,true);
                        }
                    break;

                    case 2:

                        // set the font family on the selected element
                        node=new Element2("span");
                        value=(String)attributes.get(key);
                        // The name is mapped through the font map before it is written, and the
                        // "DF" comparison below uses the mapped name.
                        String mappedValue=editor.getFontMap().lookupFont(value);

                        node.getAttributes().set("style","font-family:"+mappedValue);
                        styl=editor.getStyleBuffer().newRule();
                        styl.setProperty("font-family",mappedValue);
                        node.setRule(styl);
                        if (mappedValue.equalsIgnoreCase(editor.getResources().getString("DF"))){
                            wrapInline(start,1,node,false);
                        }else{
                            wrapInline(start,1,node,true);
                        }
                    break;

                    case 3:
                        // bold uses b or strong, depending on the editor mode
                        if (editor.isXhtmlMode()){
                            node=new Element2("b");
                        }else{
                            node=new Element2("strong");
                        }

                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 4:
                        // underline
                        if (editor.isXhtmlMode()){
                            node=new Element2("u");
                        }else{
                            node=new Element2("span");
                            node.getAttributes().set("style","text-decoration:underline");
                            styl=editor.getStyleBuffer().newRule();
                            styl.setProperty("text-decoration","underline");
                            node.setRule(styl);
                        }

                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 5:
                        node=new Element2("em");
                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 6:
                          node=new Element2("sub");
                          wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 7:
                          node=new Element2("sup");
                          wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;
                    case 9:
                        // strikethrough
                        if (editor.isXhtmlMode()){
                            node=new Element2("strike");
                        }else{
                            node=new Element2("span");
                            node.getAttributes().set("style","text-decoration:line-through");
                            styl=editor.getStyleBuffer().newRule();
                            styl.setProperty("text-decoration","line-through");
                            node.setRule(styl);

                        }
                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;
                    case 10:
                        node=new Element2("span");
                        value=(String)attributes.get(key);
                        node.getAttributes().set("style","background-color:"+value);
                        StyleRule styl2=editor.getStyleBuffer().newRule();
                        styl2.setProperty("background-color",value);
                        node.setRule(styl2);
                        wrapInline(start,1,node,true);
                }
            }

            // length is never changed above, so the pending formats are always cleared after one
            // application at start.
            if (length==0)
            {
                attributes.clear();
            }

        }
	}

    public ItemGroup selectRange(int offset, int span, TextAttributes begin, TextAttributes end)
    {
        Span[] spans = blocks.getSpans(offset, span);
        return new ItemGroup(offset, span, spans, ItemGroup.INTERMEDIATE);
	}

    public ItemGroup selectWithParent(Span context, int start, int end)
    {
        ItemGroup itemGroup = selectNodes(context, start, end);
        Span [] spans = itemGroup.getNodes();
        // give all nodes the kind of the context span
        for (int t=0; t<spans.length; t++)
        {
            // Every returned span takes the kind of the context span.
            spans[t].setKind(context.getKind());
        }
        // This needs at least one node from selectNodes. The group runs from the first node's
        // start to the last node's end.
        return new ItemGroup(itemGroup.getNodes()[0].getStart(),itemGroup.getNodes()[itemGroup.getNodes().length-1].getEnd()-itemGroup.getNodes()[0].getStart(), itemGroup.getNodes(),ItemGroup.INTERMEDIATE);
    }

    public void insertNode(int pos, Span node)
    {
        blocks.insertSpan(pos,node);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span)
    {
        return selectNodes(parent,offset,span,false,false,false,false);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span, boolean expand)
    {
        return selectNodes(parent,offset,span,expand,false,false,false);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span, boolean expand, boolean overrideRemove)
    {
        return selectNodes(parent,offset,span,expand,false,false,overrideRemove);
    }
}
