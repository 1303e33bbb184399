package com.dallator.eop.editor.document;

import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.document.BlockList.ListType;
import com.dallator.eop.editor.document.dom.DomContext;
import com.dallator.eop.editor.document.dom.Element2;
import com.dallator.eop.editor.document.dom.Node;
import com.dallator.eop.editor.document.nodes.StyledElement;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * List edits keep two structures in step: the DOM tree and the text model, where each character
 * (getChar) and span (getCellAt) holds its own parent element. When an element is replaced or
 * emptied, the characters and spans pointing at it are re-pointed too.
 */
public class DocumentEditor implements
DocumentContext {

protected boolean modified = false;

protected Editor editor;

protected DomContext context;

protected BlockList blocks;

protected TextAttributes builder;

protected HtmlBlockBuilder listener;

protected ListFormatter caret;

public static final Integer FIVE = new Integer(5);

public Vector pendingElements = null;

protected String text = new String();

/** ********************************
 *  Formats a list
 * @param style the list type to apply; NONE takes the spans out of their list
 * @param from int: start position from where the format is applied
 * @param to int: end position upto where the format is applied
 * @param attributes attributes added to the new list tag
 */
public void formatList(BlockList.ListType style, int from, int to, boolean removeList, Map attributes) {


    //If last is 0 corrcect it to 1
    if (to == 0)
        to = 1;

    //Get list formatting items
    Span[] builders = blocks.getSpans(from, to);


    //Tag names checked against the first span's element
    String availableElement = "_h1_h2_h3_h4_h5_h6_p_span_pre_";

    //Get last previous item.
    Element2 lastPrev = (Element2) builders[0].getElement();

    Element2 list = null;
    Element2 newLi = null;
    Vector insertToTable = new Vector();

    if (!style.equals(ListType.NONE)) {
        if (style.equals(ListType.BULLETED))
            list = new StyledElement("ul");
        else if (style.equals(ListType.NUMBERED))
            list = new StyledElement("ol");
        else if (style.equals(ListType.LETTERED)) {
            list = new StyledElement("ol");
            list.getAttributes().setAttribute("type", "A");
        }

        //Add the attributes to the html tag.
        if (null != attributes && !attributes.isEmpty()) {
            list.getAttributes().addAll(attributes);
        }

        // condition for multiple list
        if (!builders[0].getListType().equals(ListType.NONE) && !removeList) {
            boolean validCondition = false;

            Vector prevElements = new Vector();

            for (int i = 0; i < builders.length; i++) {

                if (builders[i].getListType().equals(ListType.NONE)) {

                    validCondition = true;
                    break;
                }

                // Clone the list element.
                newLi = (Element2) list.clone();

                lastPrev = (Element2) builders[i].getElement();

                // Get the enclosing list
                Node parentItem = getListContainer(lastPrev);

                // Extend the range over the neighbouring spans inside the same list
                Span cell = builders[i];
                Span nextCell;
                while (null != (nextCell = getNextCell(cell)) && nextCell.getElement().isWithin(parentItem))
                    cell = nextCell;

                // endIndex is the start of the last neighbouring span inside parentItem, and
                // startIndex is the end of the first one. For a lone span the range is exactly its
                // characters.
                int endIndex = cell.getStart();

                cell = builders[i];

                Span previousCell;

                while (null != (previousCell = getPreviousCell(cell)) && previousCell.getElement().isWithin(parentItem))
                    cell = previousCell;

                int startIndex = cell.getEnd();

                // Ensure that each character and span having $parentItem as parent has $newLi as parent
                for (int k = endIndex; k < startIndex; k++) {

                    // Characters and spans are re-pointed before replaceChild, while their parent
                    // can still be compared against parentItem.
                    if ((getChar(k)).getParentNode() == parentItem) {

                        (getChar(k)).setParentNode(newLi);
                    }
                    if (getCellAt(k).getElement() == parentItem) {

                        getCellAt(k).setElement(newLi);
                    }
                }


                // Put $newLi in place of $parentItem
                parentItem.getParent().replaceChild(newLi, parentItem);


                // Converting an ol to an ol keeps the old list's attributes except its type.
                // Without removing it, an old type="A" would carry over to a numbered list.
                if (((Element2) newLi).getTagName().equals("ol") && ((Element2) parentItem).getTagName().equals("ol")) {

                    ((Element2) parentItem).getAttributes().removeAttribute("type");
                    ((Element2) newLi).getAttributes().setAll(((Element2) parentItem).getAttributes().getAll());
                }


                // Add to internal list
                prevElements.addElement(newLi);
                if (newLi.getParent() != null)
                    DocumentUtils.normalize((Element2) newLi.getParent(), context.getIds(), context.getNames(), editor);
            }


            // Every span was already in a list and has been converted, so nothing is left to wrap.
            // The normalize inside the loop stands in for the final one.
            if (!validCondition)
                return ;
            else {
                // Some spans were not in a list yet. The list enclosing the first span, ul before
                // ol, becomes the target, so the loop below appends the unlisted spans to it.
                lastPrev = (Element2) builders[0].getElement();
                //Use the list enclosing the first span
                list = lastPrev.getEnclosing("ul");

                if (list == null) {
                    list = lastPrev.getEnclosing("ol");
                }
            }
        } else if (availableElement.indexOf("_" + lastPrev.getTagName() + "_") == -1 && !removeList) {

            Node itemFound = findEnclosingStyle(lastPrev, builders[0]);
            if (itemFound != null) {
                if (!list.isDescendantOf(lastPrev)) {
                    Node nextParent;
                    if (itemFound != null && null != (nextParent = itemFound.getNextSibling()) && !nextParent.equals(lastPrev))
                        lastPrev.insertBefore(list, nextParent);
                    else
                        lastPrev.appendChild(list);
                }
            }//If such item is not found <hr/> requires special handling.
            else if (lastPrev.getTagName().equals("hr")) {
                //Put the list right before the <hr/>.
                lastPrev.getParent().insertBefore(list, lastPrev);

            } else {
                if (!list.isDescendantOf(lastPrev))
                    //Put the list before the first child of $lastPrev.
                    lastPrev.insertBefore(list, lastPrev.getFirstChild());
            }
        } else {

            // Kind 6 marks a span held by an li; the loop below sets it whenever it makes one.
            // Such a span gets the new list next to its li, or appended to the li's container when
            // removing.
            if (builders[0].getKind() == 6 && !lastPrev.getTagName().equals("hr")) {
                //Add the list to the enclosing li
                newLi = lastPrev.getSelfOrEnclosing("li");

                if (removeList) {
                    newLi.getContainer().appendChild(list);
                } else {
                    newLi.getParent().insertBefore(list, newLi);
                }
            } else {

                //Get the enclosing list
                Element2 dT = getListContainer(lastPrev);
                // && binds tighter than ||, so with removeList this branch is taken whatever dT
                // and hasRange give.
                if (dT != null && !hasRange(builders[0].getStart()) || removeList) {

                    Node itemFound = findEnclosingStyle(dT, builders[0]);
                    Node nextParent = null;

                    if (itemFound != null)
                        nextParent = itemFound.getNextSibling();
                    else
                        nextParent = dT.getFirstChild();

                    if (removeList) {
                        newLi = lastPrev.getSelfOrEnclosing("li");
                        newLi.getContainer().appendChild(list);
                    } else {
                        dT.insertBefore(list, nextParent);
                    }

                    if (nextParent != null)
                        //Move the following node into the list
                        list.appendChild(dT.removeChild(nextParent, false));

                    if (removeList) {
                        String listTag = null;

                        if (builders[0].getElement().isDescendantOf(list)) {

                            listTag = list.getTagName();
                        }

                        if (builders[0].getStart() > 0) {

                            if (null != listTag)
                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, listTag);
                            else if (builders[0].getListType().equals(ListType.LETTERED) ||
                                    builders[0].getListType().equals(ListType.NUMBERED))

                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ol");
                            else if (builders[0].getListType().equals(ListType.BULLETED))

                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ul");
                        }

                        if (builders[0].getEnd() < getItemCount()) {

                            if (null != listTag)
                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, listTag);
                            else if (builders[0].getListType().equals(ListType.LETTERED) ||
                                    builders[0].getListType().equals(ListType.NUMBERED))

                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ol");
                            else if (builders[0].getListType().equals(ListType.BULLETED))

                                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ul");
                        }

                        DocumentUtils.normalize(list, context.getIds(), context.getNames(), editor);
                        // In this branch removeList ends here, so the per-span loop and the final
                        // normalization are skipped.
                        return;
                    }

                } else {
                    //Put the list right before last.
                    lastPrev.getParent().insertBefore(list, lastPrev);
                }
            }
        }

        for (int i = 0; i < builders.length; i++) {

            lastPrev = (Element2) builders[i].getElement();

            // Spans of kind 6 or 8 take the else branch, which reuses an enclosing li or builds
            // one from their characters. The others are wrapped only when unlisted or when
            // removeList is set.
            if (builders[i].getKind() != 6 && builders[i].getKind() != 8) {
                if (builders[i].getListType().equals(ListType.NONE) || removeList) {

                    // A bare p without attributes is renamed to li in place. Any other element is
                    // nested inside a new li, so its tag and attributes survive.
                    if (0 == lastPrev.getAttributes().getCount() && lastPrev.getTagName().equals("p")) {
                        lastPrev.setTagName("li");
                        builders[i].setKind((byte) 6);
                        newLi = lastPrev;
                        list.appendChild(lastPrev.getParent().removeChild(lastPrev, false));
                    } else {
                        newLi = new StyledElement("li");
                        list.appendChild(newLi);
                        newLi.appendChild(lastPrev.getParent().removeChild(lastPrev, false));
                    }
                }
            } else {
                Element2 table = lastPrev.getEnclosing("table");
                // A table that itself lies inside a table cell is wrapped whole. With removeList
                // this never applies.
                boolean tableWrapped = (null != table && null != table.findAncestor(null, Span.CELL_TAGS, false, null)) && !removeList;
                if (!tableWrapped && (null != lastPrev.getSelfOrEnclosing("li") || null != lastPrev.findAncestor(null, Span.CELL_TAGS, false, null))) {

                    newLi = lastPrev.getSelfOrEnclosing("li");
                    Node containerNode = null;

                    containerNode = newLi.getParent();

                    list.appendChild(newLi.getParent().removeChild(newLi, false));

                    // containerNode was read before the move. A list emptied by the move is
                    // dropped, so no empty ul or ol remains.
                    if (!containerNode.hasChildNodes())
                        containerNode.getParent().removeChild(containerNode, false);
                } else {
                    newLi = new StyledElement("li");


                    Vector elms = new Vector();
                    int k = builders[i].getStart();
                    Element2 lastAccessElm = null;
                    Node nextItem = null;
                    while (k < builders[i].getEnd()) {

                        TextChar ch = getChar(k);
                        Element2 elm = (Element2) ch.getParentNode();

                        // Characters directly under a styled element other than hr are re-parented
                        // to the new li. For the rest, the child of lastPrev holding their element
                        // is collected once, in order of first appearance, and moved below.
                        if (elm instanceof StyledElement && !elm.getTagName().equals("hr")) {

                            ch.setParentNode(newLi);
                        } else {
                            // lastAccessElm skips runs of characters with the same parent.
                            // elms.contains keeps a child from being queued twice when parents
                            // alternate.
                            if (lastAccessElm != elm) {
                                lastAccessElm = elm;

                                if (elm.isDescendantOf(lastPrev)) {
                                    nextItem = Node.childContaining(lastPrev, elm);

                                    if (!elms.contains(nextItem)) {
                                        elms.addElement(nextItem);
                                    }
                                }
                            }
                        }
                        ++k;
                    }

                    //Move the grouped elements into the new li
                    int elmsCtr = 0;
                    while (elmsCtr < elms.size()) {

                        nextItem = (Node) elms.elementAt(elmsCtr);
                        lastPrev.removeChild(nextItem, false);
                        newLi.appendChild(nextItem);
                        ++elmsCtr;
                    }

                    //An <hr/> is moved into the new li itself.
                    if (((Element2) builders[i].getElement()).getTagName().equals("hr")) {
                        // An hr moves into the new li itself and its span keeps pointing at it.
                        // Any other span is re-pointed to the li.
                        newLi.appendChild(builders[i].getElement().getParent().removeChild(builders[i].getElement(), false));
                    } else
                        //Let the span point to the new <li>.
                        builders[i].setElement(newLi);


                    builders[i].setKind((byte) 6);
                    list.appendChild(newLi);
                }
            }

            if (removeList) {
                String listTag = null;

                if (builders[i].getElement().isDescendantOf(list)) {

                    listTag = list.getTagName();
                }

                if (builders[i].getStart() > 0) {

                    if (null != listTag)
                        DocumentUtils.mergeLists(builders[i].getStart(), -1, this, false, listTag);
                    else if (builders[i].getListType().equals(ListType.LETTERED) ||
                            builders[i].getListType().equals(ListType.NUMBERED))

                        DocumentUtils.mergeLists(builders[i].getStart(), -1, this, false, "ol");
                    else if (builders[i].getListType().equals(ListType.BULLETED))

                        DocumentUtils.mergeLists(builders[i].getStart(), -1, this, false, "ul");
                }

                if (builders[i].getEnd() < getItemCount()) {

                    if (null != listTag)
                        DocumentUtils.mergeLists(builders[i].getEnd(), -1, this, false, listTag);
                    else if (builders[i].getListType().equals(ListType.LETTERED) ||
                            builders[i].getListType().equals(ListType.NUMBERED))

                        DocumentUtils.mergeLists(getCellAt(builders[i].getEnd() + 1).getStart(), -1, this, false, "ol");
                    else if (builders[i].getListType().equals(ListType.BULLETED))

                        DocumentUtils.mergeLists(getCellAt(builders[i].getEnd() + 1).getStart(), -1, this, false, "ul");
                }
            }


        }

        // Joins the new list with a list of the same tag just before and just after the range,
        // only where text exists on that side. Lettered lists merge as ol, like numbered ones.
        if (builders[0].getStart() > 0) {

            if (style.equals(ListType.LETTERED) || style.equals(ListType.NUMBERED))
                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ol");

            if (style.equals(ListType.BULLETED))
                DocumentUtils.mergeLists(builders[0].getStart(), -1, this, false, "ul");
        }

        int lastIndex = builders.length - 1;

        if (builders[lastIndex].getEnd() < getItemCount()) {

            if (style.equals(ListType.LETTERED) || style.equals(ListType.NUMBERED))
                DocumentUtils.mergeLists(getCellAt(builders[lastIndex].getEnd() + 1).getStart(), -1, this, false, "ol");

            if (style.equals(ListType.BULLETED))
                DocumentUtils.mergeLists(getCellAt(builders[lastIndex].getEnd() + 1).getStart(), -1, this, false, "ul");
        }

        Element2 ulOl = null;

        // The list now enclosing the last span may be a merged one rather than list, so that one
        // is normalized when found.
        if (style.equals(ListType.LETTERED) || style.equals(ListType.NUMBERED))
            ulOl = lastPrev.getEnclosing("ol");

        if (style.equals(ListType.BULLETED))
            ulOl = lastPrev.getEnclosing("ul");

        if (ulOl != null) {
            DocumentUtils.normalize(ulOl, context.getIds(), context.getNames(), editor);
        } else {
            DocumentUtils.normalize(list, context.getIds(), context.getNames(), editor);
        }


        if (lastPrev != null)
            DocumentUtils.normalize(lastPrev, context.getIds(), context.getNames(), editor);
    } else {
        //Take the spans out of their list.
        adjustListItems(builders);
    }
}

/**
 * Takes the given spans out of their list items, last span first.
 */
void adjustListItems(Span[] builders) {
    Element2 list = null;
    Element2 last = null;
    Element2 newLi = null;
    Element2 workingLi = null;
    Element2 newLiPredecessor;

    // find the outermost li of the spans
    for (int i = 0; i < builders.length; i++) {
        // The outermost li among the spans decides which spans are taken out. A span whose nearest
        // li differs is only updated below.
        last = (Element2) builders[i].getElement();
        Element2 li = last.findAncestor("li", null, true, last.findAncestor("table", null, true, null));

        if (li != null) {
            if (list == null) {
                list = li;
            } else if (list.isDescendantOf(li)) {
                list = li;
            }
        }
    }

    // Counts down from builders.length - 1 to 0; for three spans, i runs 2, 1, 0.
    for (int i = builders.length; 0 < i--; ) {

        last = (Element2) builders[i].getElement();
        Element2 li = last.findAncestor("li", null, true, last.findAncestor("table", null, true, null));
        if (list != li) {
            updateSpan(builders[i]);

            DocumentUtils.normalize((Element2) builders[i].getElement(), context.getIds(), context.getNames(), editor);
            continue;
        }

        // Spans without the list type are skipped without normalization.
        if (!BlockList.hasType(builders[i], "list")) {
            continue;
        }

        // newLi must end up as a direct child of workingLi for the placement below, so a deeper li
        // is replaced by the child of workingLi that holds it.
        if (BlockList.hasType(builders[i], "list") && null != (newLi = last.getSelfOrEnclosing("li"))) {
            // detect the requested list-container
            workingLi = getListContainer(last);

            // use the child of the list-container that holds the li
            if (newLi.getParent() != workingLi)
                newLi = (Element2) Node.childContaining(workingLi, newLi);

            // the current parent-element for the new list container
            Node listParent = workingLi.getParent();
            newLiPredecessor = (Element2) workingLi.getParent();
            // the future parent of the containers outer li
            String parentTagName = "";
            boolean xNest = false;
            // Climbs through li ancestors to the next ol or ul. Any other tag on the way sets
            // xNest and becomes the new parent. Reaching the root leaves xNest false.
            while (null != newLiPredecessor && !("ol".equals(parentTagName = newLiPredecessor.getTagName())) && !(parentTagName.equals("ul"))) {

                if (!parentTagName.equals("li")) {
                    xNest = true;
                    break;
                }

                newLiPredecessor = (Element2) newLiPredecessor.getParent();
            }

            // the list-container is not nested in a list through li's only
            if (xNest)
                listParent = newLiPredecessor;

            // the predecessor of the new list container
            Node liGroupPredecessor = Node.childContaining(listParent, workingLi);

            // the following procedure is to handle the outer li
            if (!xNest) {
                // If fewer than two spans have listParent as their element, the parent moves up to
                // the list container of workingLi.
                Vector insertToTable = collectNodes(listParent, 0, getSize(), false);
                int matchCounter = 0;

                for (int h = 0; h < insertToTable.size(); h++) {

                    if (((Span) insertToTable.elementAt(h)).getElement() == listParent) {
                        matchCounter++;
                    }
                }

                if (matchCounter < 2) {
                    if (!xNest) {
                        if (getListContainer(workingLi) != null)
                            listParent = getListContainer(workingLi);
                    }
                }

                liGroupPredecessor = Node.childContaining(listParent, workingLi);


                // A first item is later inserted before this node, so stepping one sibling ahead
                // places it after workingLi's group.
                if (newLi == workingLi.getFirstChild()) {
                    liGroupPredecessor = liGroupPredecessor.getNextSibling();
                }

            }

            // for the new li
            boolean isMismatch = false;
            // Walks back past the spans inside workingLi. isMismatch is set when the first span
            // before them is an li under the same outer li as workingLi.
            Span prevCell = getPreviousCell(builders[i]);
            while (prevCell != null) {

                Node matchedC_li = prevCell.getElement();

                if (!matchedC_li.isDescendantOf(workingLi)) {
                    break;
                }
                prevCell = getPreviousCell(prevCell);
            }
            if (prevCell != null &&
                    ((StyledElement) prevCell.getElement()).getTagName().equals("li") &&
                    workingLi.findAncestor("li", null, true, last.findAncestor("table", null, true, null)) == ((Element2) prevCell.getElement()).findAncestor("li", null, true, last.findAncestor("table", null, true, null))) {
                isMismatch = true;
            }

            Element2 wrappingLi = null;

            // Reads as isMismatch || (next sibling exists && parent is li). Content after
            // workingLi moves into wrappingLi, so it stays inside an li once newLi is lifted out.
            if (isMismatch || null != workingLi.getNextSibling() && ((Element2) workingLi.getParent()).getTagName().equals("li")) {
                wrappingLi = new StyledElement("li");

                Node nextSibling = workingLi.getNextSibling();
                while (nextSibling != null) {

                    Node corrctParent = nextSibling.getParent();
                    wrappingLi.appendChild(corrctParent.removeChild(nextSibling, false));

                    nextSibling = nextSibling.getNextSibling();
                }

                if (null != prevCell && isMismatch) {

                    // Characters held directly by prevCell's element are re-parented to
                    // wrappingLi, and the span follows.
                    int start = prevCell.getStart(), end = prevCell.getEnd();
                    int j = start;

                    while (j < end) {

                        TextChar ch = getChar(j);
                        Element2 elm = (Element2) ch.getParentNode();

                        if (elm == prevCell.getElement()) {
                            ch.setParentNode(wrappingLi);
                        }
                        j++;
                    }
                    prevCell.setElement(wrappingLi);
                }
            }

            if (newLi == workingLi.getFirstChild()) {

                // When the first item leaves a list that still has more items, that list becomes
                // nested in it. For ul[li A, li B], taking out A gives A holding ul[li B]; A is
                // detached from the ul right after.
                if (!xNest && newLi.getNextSibling() != null) {
                    Node first_li_ = newLi.getParent();
                    Node parent_li_ = first_li_.getParent();
                    newLi.appendChild(parent_li_.removeChild(first_li_, false));
                }

                if (newLi.getParent() != null) {
                    newLi.getParent().removeChild(newLi, false);
                }
                listParent.insertBefore(newLi, liGroupPredecessor);
            } else if (newLi == workingLi.getLastChild()) {

                if (newLi.getParent() != null)
                    newLi.getParent().removeChild(newLi, false);

                if (liGroupPredecessor == listParent.getLastChild())
                    listParent.appendChild(newLi);
                else
                    listParent.insertBefore(newLi, liGroupPredecessor.getNextSibling());
            } else if (newLi.getParent().equals(workingLi)) {


                // Splits workingLi: the items after newLi move into eL, a copy with the same tag
                // and attributes. Without xNest, eL is nested inside newLi; with xNest it follows
                // newLi as a sibling.
                StyledElement eL = new StyledElement(workingLi.getTagName());
                eL.getAttributes().addAll(workingLi.getAttributes().getAll());

                Node nextNd = newLi.getNextSibling();
                while (nextNd != null && nextNd.getParent() == workingLi) {

                    // Taken before the move, because once nextNd is in eL its next sibling is
                    // eL's.
                    Node follwingRef = nextNd.getNextSibling();
                    workingLi.removeChild(nextNd, false);
                    eL.appendChild(nextNd);
                    nextNd = follwingRef;
                }


                if (!xNest) {
                    newLi.appendChild(eL);
                    if (workingLi == listParent.getLastChild())
                        listParent.appendChild(workingLi.removeChild(newLi, false));
                    else
                        listParent.insertBefore(workingLi.removeChild(newLi, false), liGroupPredecessor.getNextSibling());

                } else {
                    if (workingLi == listParent.getLastChild())
                        listParent.appendChild(eL);
                    else
                        listParent.insertBefore(eL, liGroupPredecessor.getNextSibling());

                    listParent.insertBefore(workingLi.removeChild(newLi, false), eL);
                }


                DocumentUtils.normalize(eL, context.getIds(), context.getNames(), editor);
            }

            if (wrappingLi != null) {
                listParent.insertBefore(wrappingLi, newLi.getNextSibling());
                DocumentUtils.normalize(wrappingLi, context.getIds(), context.getNames(), editor);
            }

            if ((newLi.hasEnclosing("ol") || newLi.hasEnclosing("ul")) && newLi.hasEnclosing("table")) {
                if (newLi.getEnclosing("table").isDescendantOf(getListContainer(newLi)))
                    isMismatch = true;
                else
                    isMismatch = false;
            } else
                isMismatch = false;

            // Where newLi's new parent is not a list, or its table lies inside the list, the item
            // turns into plain content.
            if (isMismatch || (!((Element2) listParent).getTagName().equals("ol") && !((Element2) listParent).getTagName().equals("ul"))) {
                Element2 nwli = last.getSelfOrEnclosing("li");
                boolean nestedListFound = false;

                if (nwli.hasChildNodes()) {
                    Enumeration e = nwli.getChildren().elements();

                    while (e.hasMoreElements()) {

                        Node nxt = (Node) e.nextElement();

                        // Any StyledElement child counts as a nested list here.
                        if (nxt instanceof StyledElement) {

                            nestedListFound = true;
                        }
                    }
                }

                // There are three outcomes. A non-li element is lifted out beside newLi. An li
                // without nested content becomes a p of kind 15, keeping its list type under
                // xNest. An li with nested content is dissolved below.
                if (!last.getTagName().equals("li") && !nestedListFound) {
                    newLi.getParent().insertNextTo(newLi.removeChild(last, false), newLi, false);
                } else if (!nestedListFound) {
                    last.setTagName("p");

                    if (!xNest) {
                        builders[i].setListType(ListType.NONE);
                    }
                    builders[i].setKind((byte) 15);
                } else {

                    nwli = last.getSelfOrEnclosing("li");
                    Vector oldLiPartitions = collectNodes(nwli, 0, getSize(), true);
                    int startIdx = ((Span) oldLiPartitions.firstElement()).getStart();
                    int lastIdx = ((Span) oldLiPartitions.lastElement()).getEnd();
                    Node para = nwli.getParent();
                    isMismatch = false;

                    Span builders1 = getNextCell(builders[i]);

                    // When the next span is an li containing nwli, the text goes into a new p
                    // before nwli and styled children move in front of nwli. Otherwise nwli's own
                    // parent receives the text.
                    if (builders1 != null && builders1.getKind() == 6 && nwli.isDescendantOf(builders1.getElement())) {
                        isMismatch = true;
                        para = new StyledElement("p");
                        Node parent_li_ = nwli.getParent();
                        parent_li_.insertBefore(para, nwli);
                    }

                    for (int partitionIdx = startIdx; partitionIdx < lastIdx; partitionIdx++) {

                        TextChar ch = getChar(partitionIdx);
                        Span partitionCell = getCellAt(partitionIdx);
                        Element2 masterD = (Element2) ch.getParentNode();

                        // Only characters owned by nwli itself move; those of its descendants keep
                        // their parent.
                        if (masterD == nwli) {

                            ch.setParentNode(para);
                            partitionCell.setElement(para);
                        }

                    }

                    Enumeration e = null;

                    if (nwli.hasChildNodes()) e = nwli.getChildren().elements();

                    while (e != null && nwli.hasChildNodes()) {

                        Node ptnts = (Node) e.nextElement();

                        if (isMismatch) {

                            if (ptnts instanceof StyledElement) {
                                Node par__ = nwli.getParent();
                                par__.insertBefore(nwli.removeChild(ptnts, false), nwli);
                            } else {
                                para.insertBefore(nwli.removeChild(ptnts, false), nwli);
                            }
                        } else {
                            para.insertBefore(nwli.removeChild(ptnts, false), nwli);
                        }
                        DocumentUtils.refresh((Element2) ptnts);
                    }

                    Node parent_li_ = nwli.getParent();
                    // nwli has been emptied by now and is dropped.
                    parent_li_.removeChild(nwli, false);
                }
            }

            updateSpan(builders[i]);
            Span itemRef = builders[i];

            Span neighbourItemRef;
            while (null != (neighbourItemRef = getNextCell(itemRef)) && neighbourItemRef.getElement().isWithin(workingLi)) {
                itemRef = neighbourItemRef;
            }
            // endIdx is the start of the last neighbouring span inside workingLi, and startIdx is
            // the end of the first one.
            int endIdx = itemRef.getStart();
            itemRef = builders[i];

            while (null != (neighbourItemRef = getPreviousCell(itemRef)) && neighbourItemRef.getElement().isWithin(workingLi)) {
                itemRef = neighbourItemRef;
            }
            int startIdx = itemRef.getEnd();

            boolean matchFound = false;
            Span nextRef = getNextCell(builders[i]);
            Node newLiCore = nextRef == null ? builders[i].getElement() : nextRef.getElement();

            Span previousRef = getPreviousCell(builders[i]);
            Node previousOfList = previousRef == null ? null : previousRef.getElement();

            for (int kk = endIdx; kk < startIdx; kk++) {
                if (getChar(kk).getParentNode() == workingLi) {
                    matchFound = true;
                }
            }

            // workingLi is removed only when it has no children and no character in the range
            // still names it as parent. The removal goes through the next span's element, or the
            // span's own element when it is last.
            if (!workingLi.hasChildNodes() && !matchFound)
                newLiCore.removeEmptyNode(workingLi, previousOfList, builders);
        }
        DocumentUtils.normalize((Element2) builders[i].getElement(), context.getIds(), context.getNames(), editor);
    }
}

}
