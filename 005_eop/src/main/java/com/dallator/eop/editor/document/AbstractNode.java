package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;

/**
 * Base class for the nodes of a document model. Nodes are linked in both
 * directions to a previous and a next node.
 */
abstract class AbstractNode implements UndoableEdit2 {

    int pageCount = 0;
    int depth = 0;
    int position = 0;
    Object value = null;
    Object auxValue = null;
    EditorContext editor = null;
    DocumentModel cachedState = null;
    Object extra = null;
    /**
     * The fields to complete the bidirectional relationship.
     */
    private UndoableEdit2 previousNode = null;
    private UndoableEdit2 nextNode = null;

    public void setValue(Object o) {
        this.value = o;
    }

    public Object getValue() {
        return value;
    }


    public int getDepth() {
        return depth;
    }

    public int getPosition() {
        return position;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setAuxValue(Object obj) {
        // no-op in this base class
    }


    /**
     * Appends the node at the end of the chain of previous nodes.
     *
     * @return the distance from this node to the appended one, minus one
     */
    public int appendNode(UndoableEdit2 toBeAdded) {
        // Walks the previous links to the first node without a previous and attaches the new node
        // there. It returns 0 when that is this node, and 1 when it is the direct previous node.
        if (null == previousNode) {
            previousNode = toBeAdded;
            if (null != previousNode) previousNode.linkNext(this);
            return 0;
        } else {
            return 1 + previousNode.appendNode(toBeAdded);
        }

    }

    public void linkNext(UndoableEdit2 doNext) {

        // Only a reciprocal link is recorded, and an existing next link is never replaced.
        if ((null == nextNode) && (doNext.getPrevious() == this))
            nextNode = doNext;

    }

    /**
     * Returns the node before this node.
     */
    public UndoableEdit2 getPrevious() {
        return previousNode;
    }

    /**
     * Returns the node after this node.
     */
    public UndoableEdit2 getNext() {
        return nextNode;
    }

    /**
     * Each link is nulled before the neighbour is cleared, so the neighbour finds its way back
     * blocked and the recursion ends. The whole chain is cleared in both directions.
     */
    public void clear() {
        if (null != previousNode) {
            UndoableEdit2 toClear = previousNode;
            previousNode = null;
            if (null != toClear.getNext())
                toClear.clear();
        }
        if (null != nextNode) {
            UndoableEdit2 toClear = nextNode;
            nextNode = null;
            if (null != toClear.getPrevious())
                toClear.clear();
        }
        value = null;
        auxValue = null;
        editor = null;
        cachedState = null;
        extra = null;
    }
}
