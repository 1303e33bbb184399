/*
 * Keeps an edit command's type, offsets, content and editor references, and links command nodes
 * into a doubly linked chain. appendNode walks forward recursively to the tail and attaches there.
 * The tail then calls setPrevious, which accepts a back-link only if the caller already points
 * forward to it. unlink spreads through both neighbours, breaking up the whole chain and clearing
 * each node's references.
 */
package com.dallator.eop.editor.document;

abstract class AbstractNode implements EditCommand {
    int type = 0;
    int startOffset = 0;
    int endOffset = 0;
    Object content = null;
    Object name = null;
    com.dallator.eop.editor.Editor editor = null;
    DocumentModel2 state = null;
    Object data = null;
    private EditCommand next = null;
    private EditCommand previous = null;

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getType() {
        return type;
    }

    public void setData(Object data) {
    }

    /**
     * appends the node at the end of the chain
     *
     * @return the number of nodes passed before the node was linked
     */
    public int appendNode(EditCommand node) {
        if(null == next) {
            next = node;
            if(null != next) {
                next.setPrevious(this);
            }
            return 0;
        } else {
            // Each hop adds one: for chain A->B, appending C from A returns 1.
            int retVal = 1 + next.appendNode(node);
            return retVal;
        }

    }

    public void setPrevious(EditCommand node) {
        // A back-link, once set, is never overwritten.
        if(null == previous && node.getNext() == this) {
            previous = node;
        }
    }

    public EditCommand getNext() {
        return next;
    }

    public EditCommand getPrevious() {
        return previous;
    }

    /**
     * detaches the node and its neighbours from each other and clears
     * the references held
     */
    public void unlink() {
        if(null != next) {
            EditCommand node = next;
            // Clearing next before recursing means the neighbour's unlink finds this node's
            // forward link gone, so the recursion does not bounce back.
            next = null;
            if(null != node.getPrevious()) {
                node.unlink();
            }
        }

        if(null != previous) {
            EditCommand node = previous;
            previous = null;
            if(null != node.getNext()) {
                node.unlink();
            }
        }

        content = null;
        name = null;
        editor = null;
        state = null;
        data = null;
    }
}
