package com.dallator.eop.editor.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A stack that keeps its elements in chunks of doubling size. */
public class PageStack {

    /**
     * chunks[n] holds 1<<n elements, so chunks 0..level-1 are full; an entry above level may be a
     * spare kept for the next push.
     */
    Object[][] chunks = null;
    /**
     * level is the top chunk; index is the top element's slot in it, -1 only when the stack is
     * empty.
     */
    int level;
    int index;
    private ChunkRef recycled;

    /**
     * Constructs a new instance and clears it.
     *
     */
    public PageStack() {
        // On a new instance index is 0, so clear() takes the allocating branch and leaves level 0,
        // index -1.
        clear();
    }

    /**
     * Returns an iterator over the elements from the bottom to the top of this stack.
     */
    public Iterator iterator() {
        return new ChunkIterator();
    }

    /**
     * Removes all elements of this stack.
     *
     * @see Stack
     */
    public void clear() {
        if (!isEmpty()) {
            index = -1;
            if (null == chunks) {
                chunks = new Object[8][];
                chunks[level = 0] = new Object[1];
            } else {
                //  chunks[0] is kept
                chunks[0][0] = null;
                // chunks[level+1], which a pop may have left as a spare, goes to the recycled
                // list; the loop below drops chunks 1..level and ends with level 0.
                if (++level < chunks.length) {
                    recycle(level);
                }
                for (--level; 0 < level; chunks[level--] = null) {
                    continue;
                }
            }
        }
    }


    /**
     * Tells whether this stack is empty.
     *
     * @see Stack
     */
    public boolean isEmpty() {
        return (0 > index);
    }

    /**
     * Returns the number of elements in this stack.
     */
    public int size() {
        // Full lower chunks hold (1<<level)-1 elements and the top one holds index+1; level 2,
        // index 1 gives 5.
        return index + (1 << level);
    }

    /**
     * Pushes an element to this stack.
     * Extends the stack if the current chunk has been consumed completely.
     *
     * @see Stack
     */
    public boolean push(Object element)
    {
        final int max = (1 << level);
        Object [] chunk;
        // When the top chunk is full, the stack moves up one level; the chunks array doubles when
        // level+1 does not fit, and a spare chunk is reused.
        if (max <= ++index) {
            --index;
            int nextLevel;
            final int old = chunks.length;
            if ((nextLevel=level+1) >= old) {
                final Object[][] grown = new Object[old << 1][];
                System.arraycopy(chunks, 0, grown, 0, old);
                chunks = grown;
            }
            if (null == (chunk=chunks[nextLevel])) {
                // A new chunk gets 1<<(level+1) slots, taken from the recycled list when its first
                // live entry has exactly that length.
                chunk = chunks[nextLevel] = allocate(max << 1);
            }
            level = nextLevel;
            index = 0;
        } else {
            chunk = chunks[level];
        }
        chunk[index] = element;

        return true;
    }


    /**
     * Returns the element on top of the stack and may remove it.
     *
     * @throws IndexOutOfBoundsException
     * @see Stack
     */
    public Object fetch(boolean remove)
                    throws IndexOutOfBoundsException
    {
        // On an empty stack index is -1, so this read throws ArrayIndexOutOfBoundsException, an
        // IndexOutOfBoundsException.
        final Object top = chunks[level][index];

        if (remove) {
            chunks[level][index--] = null;
            if (0 > index && 0 < level) {
                // Leaving an emptied chunk: index moves to the last slot of the lower, full chunk,
                // which keeps the emptied one as a spare.
                int emptiedLevel = level--+1;
                final int last = chunks.length;
                // This holds only when chunks.length>>emptiedLevel is 0; with 8 chunk slots only
                // emptiedLevel 4 to 7 qualify, so small chunks stay.
                if (emptiedLevel < last && 0 >= (last)>>emptiedLevel) {
                    recycle(emptiedLevel);
                }
                index += 1<<level;
            }
        }
        return top;
    }


    public final boolean add(Object element)
    {
        return push(element);
    }

    /**
     * Pops the topmost element off the stack.
     *
     * @throws IndexOutOfBoundsException
     * @see Stack
     */
    public final Object pop()
    {
        return fetch(true);
    }

    /**
     * Returns the topmost element of the stack.
     *
     * @throws IndexOutOfBoundsException
     * @see Stack
     */
    public final Object peek()
    {
        return fetch(false);
    }

    /**
     * Removing single elements is not supported.
     *
     * @see Stack
     */
    public boolean remove(Object element)
    {
        throw new UnsupportedOperationException();
    }

    private void recycle(int chunkLevel)
    {
        final Object[] chunk = chunks[chunkLevel];
        if (null != chunk) {
            recycled = new ChunkRef(chunk, recycled);
            chunks[chunkLevel] = null;
        }
    }

    private Object[] allocate(int min) {
        Object[] chunk = null;
        // Cleared references at the head are dropped; only the first live chunk is tried, and it
        // stays listed when its length differs.
        while (null != recycled &&
               null == (chunk = (Object[])recycled.get()))
            recycled = recycled.next;
        if (null != chunk && chunk.length == min) {
            recycled = recycled.next;
        } else {
            chunk = new Object[min];
        }
        return chunk;
    }

    /**
     * Weak references let the collector reclaim recycled chunks that no push asks for.
     */
    private static class ChunkRef extends WeakReference {
        private ChunkRef next;

        public ChunkRef(Object chunk, ChunkRef next) {
            super(chunk);
            this.next = next;
        }
    }


    /**
     * Reads level and index on every call, so pushes or pops during iteration change where it
     * stops.
     */
    private class ChunkIterator implements Iterator {
        private Object last;
        private int chunkIndex;
        private int slotIndex = -1;

        public void remove()
        throws UnsupportedOperationException,IllegalStateException
        {
            if (null == last) {
                throw new IllegalStateException();
            }
            PageStack.this.remove(last);
            last = null;
        }

        public boolean hasNext() {
            return
            chunkIndex < level ||
            slotIndex < index && chunkIndex == level;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Slots run 0..(1<<chunkIndex)-1; passing the end moves to slot 0 of the next chunk.
            if ((1<<chunkIndex) <= ++slotIndex) {
                ++chunkIndex;
                slotIndex = 0;
            }
            return last = chunks[chunkIndex][slotIndex];
        }

    }

} /* end class PageStack */
