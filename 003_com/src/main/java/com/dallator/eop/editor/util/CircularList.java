package com.dallator.eop.editor.util;

import java.util.AbstractList;
import java.util.Enumeration;
import java.util.List;

/**
 * Gap buffer over a power-of-two array. Logical indices below head sit at the same physical slot.
 * The rest sit at the end of the array, shifted right by the gap size (entries.length - size).
 * gapStart..gapEnd is a physical range inside the gap that is known to be null already. gapEnd 0
 * means no such range.
 */
public class CircularList extends AbstractList implements List {
   private static final boolean	DEBUG	= false;
   private static final boolean	VERBOSE	= false;
   private static final boolean	STRICT	= false;

   // The array:
   private transient Node2[]      entries;

   // The number of relevant entries in "entries":
   private int                   size;

   // The start of the gap:
   private int                   head;

   // The border between the gap and the second part of the circular array:
   private int                   gapStart;

   // The end of the gap and the start of the second part of the curcular array:
   private int                   gapEnd;

   // Is the array wrapped around (there are elements to the right and to the
   // left of the gap)
   private boolean               wrapped = false;

   // Recycled entries:
   private transient EntryPool   pool;

   private transient Placeholder placeholder;
   private transient EntryTable  index;
   private transient boolean     hashed;

   /**
    * Constructs an empty list. The capacity is rounded up to a power of two.
    * 
    * @param initialCapacity
    *            the minimal number of elements the list can hold.
    */
   public CircularList(int initialCapacity) {
      // Round up to a power of two:
      int capacity = (initialCapacity >> 2);
      // Quarter the request, then count its remaining bits starting from 2, then double once more
      // if still short. Example: 1023 >> 2 = 255 reaches zero after 8 shifts, so dimension 9 gives
      // 512, and 1023 > 512 doubles it to 1024. 16 gives exactly 16; 0 or a negative value gives
      // 4.
      int dimension = 2;
      while (0 < (capacity >>= 1)) {
         dimension++;
      }
      capacity = (1 << dimension);
      if (initialCapacity > capacity) {
         capacity <<= 1;
      }
      // The whole array starts as one null gap, so the clean range covers all of it (gapStart is
      // 0).
      this.gapEnd = capacity;
      this.entries = new Node2[capacity];
      // The pool holds at most half the capacity in spare nodes; nodes given back beyond that are
      // dropped.
      this.pool = new EntryPool(new Node2[(capacity >> 1)], false);
   }

   public CircularList() {
      this(1023);
   }

   private final Node2 entryAt(int index) {
      checkIndex(index);
      return this.entries[toPhysical(index)];
   }

   /**
    * Returns the element at the specified position in this list.
    * 
    * @param index
    *           index of element to return.
    * 
    * @return the element at the specified position in this list.
    * 
    * @throws IndexOutOfBoundsException
    *            if index is out of range <tt>(index &lt;
    *            0 || index &gt;= size())</tt>.
    */
   public Object get(int index) {
      if (index >= this.size) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
               + this.size);
      }
      // Example: length 16, size 10, head 4. The gap is physical 4..9, and logical 5 maps to 5 -
      // 10 + 16 = 11.
      if (index >= this.head) {
         index = index - this.size + this.entries.length;
      }
      return this.entries[index].value;
   }

   /**
    * 
    * Replaces the element at the specified position in this list with the
    * specified element. <p>
    * 
    * @param index
    *           index of element to replace.
    * @param element
    *           element to be stored at the specified position.
    * 
    * @return the element previously at the specified position.
    * 
    * @throws IndexOutOfBoundsException
    *            if index out of range <tt>(index &lt;
    *            0 || index &gt;= size())</tt>.
    */
   public Object set(int index, Object element) {
      if (index >= this.size) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
               + this.size);
      }
      // Same mapping as get. The value is replaced inside the existing node, so the node stays in
      // its slot.
      if (index >= this.head) {
         index = index - this.size + this.entries.length;
      }

      Node2 entry = this.entries[index];
      Object old = entry.value;

      entry.value = element;
      return old;
   }

   private final void checkIndex(int index) {
      if (index >= this.size) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
               + this.size);
      }
   }

   /**
    * Logical indices at or past head are shifted over the gap, as in get.
    */
   private final int toPhysical(int index) {
      if (index >= this.head) {
         index = index - this.size + this.entries.length;
      }
      return index;
   }

   public int size() {
      return this.size;
   }

   public boolean isEmpty() {
      return 0 >= this.size;
   }

   /**
    * Removes the match findIndex reports, which is the one nearest the gap, not necessarily the
    * first occurrence.
    */
   public boolean remove(Object o) {
      int index = findIndex(o);

      boolean result = (0 <= index);
      if (result) {
         remove(index);
      }
      return result;
   }

   /**
    * Returns true if this list contains the specified element.
    * @param elem element whose presence in this List is to be tested.
    */
   public final boolean contains(Object elem) {
      return 0 <= findIndex(elem);
   }

   /**
    * Searches for the first occurence of the given argument, testing 
    * for equality using the <code>equals</code> method. 
    *
    * @param   elem   an object.
    * @return  the index of the first occurrence of the 
    * argument in this list; returns  <code>-1</code> if the object is not found.
    * @see     Object#equals(Object)
    */
   public final int indexOf(Object elem) {
      return indexOfFrom(elem, 0);
   }

   /**
    * Searches for the last occurence of the given argument, testing 
    * for equality using the <code>equals</code> method. 
    *
    * @param   elem   an object.
    * @return  the index of the last occurrence of the specified object in
    *          this list or -1 if the object is not found.
    * @see     Object#equals(Object)
    */
   public final int lastIndexOf(Object elem) {
      return lastIndexOfFrom(elem, this.size - 1);
   }

   /**
    * A start below 0 counts as 0, and a start at or past size returns -1. The lower part is
    * scanned in place, then the upper part shifted by the gap size.
    */
   public int indexOfFrom(Object elem, int index) {
      if (index < this.size) {
         if (index < 0) {
            index = 0;
         }

         if (index < this.head) {
            Object current;
            for (int t1 = index; t1 < this.head; t1++) {
               if (null == elem ? ((current = this.entries[t1].value) == null)
                     : elem.equals((current = this.entries[t1].value))) {
                  return t1;
               }
            }
            index = this.head;
         }

         int gapSize = this.entries.length - this.size;
         int shift = index + gapSize;
         // The upper part runs to the end of the array, so ArrayIndexOutOfBoundsException ends the
         // loop and means not found. Every slot past the gap must hold a node.
         try {
            Object current;
            while (true) {
               if (null == elem ? ((current = this.entries[shift].value) == null)
                     : elem.equals((current = this.entries[shift].value))) {
                  break;
               }
               shift++;
            }
         } catch (ArrayIndexOutOfBoundsException loop) {
            return -1;
         }
         return shift - gapSize;
      }
      return -1;
   }

   /**
    * A negative start returns -1, and a start past the end is clamped to size - 1. The upper part
    * is scanned downward to the gap end, then the lower part down to 0.
    */
   public int lastIndexOfFrom(Object elem, int index) {
      if (0 <= index) {
         if (index >= this.size) {
            index = this.size - 1;
         }

         if (index >= this.head) {
            Object current;
            int gapSize = this.entries.length - this.size;
            int stop = this.head + gapSize;
            for (int t1 = index + gapSize; t1 >= stop; t1--) {
               if (null == elem ? ((current = this.entries[t1].value) == null)
                     : elem.equals((current = this.entries[t1].value))) {
                  return t1 - gapSize;
               }
            }
            index = this.head - 1;
         }

         for (int pos = index; pos >= 0; pos--) {
            Object current;
            if (null == elem ? ((current = this.entries[pos].value) == null)
                  : elem.equals((current = this.entries[pos].value))) {
               return pos;
            }
         }
      }
      return -1;
   }

   /**
    * Searches outward from the gap, alternating between the element before
    * and the element behind the gap.
    */
   public int findIndex(Object elem) {
      // Returns the match nearest the gap, which may not be the lowest index; indexOf gives the
      // first.
      if (0 < this.size) {
         int gapSize = this.entries.length - this.size;
         int start = gapSize + this.head;
         int pos = this.head;
         try {
            Object next;
            // Each round checks one slot below the gap, then one above. Only one branch of the
            // ternary runs, so start advances once per round.
            while (true) {
               if (0 >= pos--) {
                  break;
               }
               if (null == elem ? ((next = this.entries[pos].value) == null)
                     : elem.equals((next = this.entries[pos].value))) {
                  return pos;
               }

               if (null == elem ? ((next = this.entries[start++].value) == null)
                     : elem.equals((next = this.entries[start++].value))) {
                  return start - gapSize - 1;
               }
            }
            // The lower part is exhausted; scan the rest of the upper part until the array end
            // throws.
            while (true) {
               if (null == elem ? ((next = this.entries[start++].value) == null)
                     : elem.equals((next = this.entries[start++].value))) {
                  return start - gapSize - 1;
               }
            }
         } catch (ArrayIndexOutOfBoundsException ooBounds) {
            // The upper part is exhausted. The slot at pos was already compared before the throw,
            // so decrement before each remaining compare.
            while (0 < pos) {
               pos = pos - 1;
               Object next;
               if (null == elem ? ((next = this.entries[pos].value) == null)
                     : elem.equals((next = this.entries[pos].value))) {
                  return pos;
               }
            }
         }
      }
      return -1;
   }

   /**
    * Nulls every gap slot outside the clean range, so the whole gap up to the returned index is
    * null, then records the whole gap as clean. Returns the physical index just past the gap,
    * where logical head lives. A full array has no gap: it returns head and marks no clean range.
    */
   private int compactGap() {
      int to = this.entries.length - this.size;
      if (0 >= to) {
         to = this.head;
         this.gapEnd = 0;
      }
      else {
         boolean gapEndWillMove = (this.gapEnd < (to = this.head + to));
         boolean gapStartWillMove = (this.head < this.gapStart);
         if (gapEndWillMove || gapStartWillMove) {
            // The clean range misses the gap or is empty, so null the whole gap.
            if ((this.gapEnd <= this.head) || (to <= this.gapStart)
                  || (this.gapEnd <= this.gapStart)) {
               // Count-Down:
               int down = to;
               while (this.head < down--) {
                  this.entries[down] = null;
               }
            }
            else {
               // Otherwise null only the stretches before gapStart and from gapEnd on.
               if (gapStartWillMove) {
                  int down = this.gapStart;
                  while (this.head < down--) {
                     this.entries[down] = null;
                  }
               }
               if (gapEndWillMove) {
                  int down = to;
                  while (this.gapEnd < down--) {
                     this.entries[down] = null;
                  }
               }
            }

            this.gapStart = this.head;
            this.gapEnd = to;
         }
      }

      return to;
   }

   /**
    * Removes all elements from this list.
    */
   public void clear() {
      // The clean range is clamped to the old gap before head becomes 0, since every slot outside
      // it held an element and must be nulled. Nodes are not returned to the pool; the pool drops
      // its own.
      if (0 < this.size) {
         if (this.gapStart < this.head) {
            this.gapStart = this.head;
         }
         // head becomes the physical end of the old gap.
         this.head += (this.entries.length - this.size);
         if (this.gapEnd > this.head) {
            this.gapEnd = this.head;
         }

         this.size = 0;
         this.head = 0;
         compactGap();
      }
      this.pool.releaseAll();
   }

   /**
    * Removes the element at the specified position in this list. Returns the
    * element that was removed. <p>
    * @param index index of the element to remove.
    */
   public Object remove(int index) {
      if ((0 <= index) && (index < this.size)) {
         this.modCount++;

         int pos = index;
         // The element is the first of the upper part, at the gap end. The gap grows right by one,
         // and gapEnd takes in the slot nulled below.
         if (this.head == index) {
            pos = compactGap();
            this.gapEnd++;
         }
         else {
            // Otherwise move the gap just past the element, so it becomes the last of the lower
            // part at physical index, then shrink head by one.
            moveGap(index + 1);
            compactGap();
            this.gapStart = --this.head;
         }

         this.size--;

         Node2 entry = this.entries[pos];
         Object result = entry.value;

         // The node goes back to the pool with its value cleared, and the slot is nulled to keep
         // the gap clean.
         this.pool.give(entry);
         this.entries[pos] = null;
         return result;
      }

      throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
            + this.size);
   }

   /**
    * Inserts the specified element at the specified position in this List.
    * Shifts the element currently at that position and any subsequent elements
    * to the right (adds one to their indices). <p>
    * 
    * @param index
    *           index at which the specified element is to be inserted.
    * @param element
    *           element to be inserted.
    */
   public void add(int index, Object object) {
      // Valid positions are 0..size inclusive; size appends.
      if (index <= this.size && index >= 0) {
         // Ensure minimal capacity first:
         ensureCapacity(this.size);

         int old = this.head;
         if (old != index) {
            moveGap(index);
         }

         // wrapped tracks repeated inserts at one position. Once the gap moved left by exactly
         // one, new nodes go into the last gap slot as the first of the upper part, and head stays
         // put. Any other gap move clears the mode.
         this.wrapped = (((old - 1) == this.head) || this.wrapped
               & (old == this.head));

         this.size++;
         int pos;
         if (this.wrapped) {
            // Example: length 16, size now 5, index 2. The node goes to 2 - 5 + 16 = 13, the last
            // gap slot, which maps back to logical 2.
            pos = index - this.size + this.entries.length;
            int oldIndex = pos - this.entries.length;
         }
         else {
            pos = this.head++;
         }

         this.modCount++;

         Node2 entry = this.pool.take();

         entry.value = object;
         this.entries[pos] = entry;
      }
      else {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
               + this.size);
      }
   }

   /**
    * Increases the capacity of this list, if necessary, to ensure that it can
    * hold at least the number of elements specified by the minimum capacity
    * argument.
    * @param min the desired minimum capacity.
    */
   public void ensureCapacity(int min) {
      // Grows only when min reaches the length, doubling each time. add passes size, so it grows
      // only when full. The lower part keeps its slots and the upper part moves to the array end.
      int capacity = this.entries.length;
      if (min >= capacity) {
         int newCapacity = capacity;
         do {
            newCapacity <<= 1;
         }
         while (newCapacity < min);

         Node2[] replace = this.entries;
         this.entries = new Node2[newCapacity];
         int upper = this.size - this.head;
         int oldGap = this.gapStart = this.head;
         // Example: capacity 4, size 4, head 1 becomes 8. Slot 0 stays, old 1..3 go to 5..7, and
         // the gap and clean range are 1..5.
         int newGap = this.gapEnd = newCapacity - upper;

         // The content of the first "chunk":
         System.arraycopy(replace, 0, entries, 0, oldGap);
         // The content of the second "chunk":
         System.arraycopy(replace, capacity - upper, entries, newGap, upper);

         // The old array still holds references to nodes now in the new array. As a refillable
         // pool with count 0, those stale slots are only overwritten by give or nulled by
         // releaseAll.
         this.pool = new EntryPool(replace, true);
      }
   }

   /**
    * Move the gap to the new place.
    */
   private final void moveGap(int to) {
      // Moves head to to by shifting the elements between the old and new gap position across the
      // gap. The clean range shrinks to slots that stay in the gap without being written; an
      // emptied range sets gapEnd to 0.
      int delta = to - this.head;
      // Do nothing, when we aren't moving:
      if (0 != delta) {
         int from = to;
         int target = this.head;
         int gapSize = 0;

         // With no gap the two parts are contiguous, and only head changes.
         if (0 != (gapSize = (this.entries.length - this.size))) {
            if (0 < delta) {
               // When the gap moves to the right, the upper part has
               // to move to the left:
               from = this.head + gapSize;

               // The copied-from slots [from, from + delta) keep stale references inside the new
               // gap, so the clean range is limited to [to, from).
               if ((0 < this.gapEnd)) {
                  if (this.gapStart < to) {
                     this.gapStart = to;
                  }
                  if (this.gapEnd > from) {
                     this.gapEnd = from;
                  }
                  if (this.gapEnd <= this.gapStart) {
                     this.gapEnd = 0;
                  }
               }
            }
            else {
               // Save, how much we have to copy (always positive).
               delta = -delta;
               // When the gap moves to the left, the lower part has
               // to move to the right:
               target = to + gapSize;
               // Slots [to, head) keep stale references and [target, head + gapSize) are
               // overwritten, so the clean range is limited to [head, target).
               if ((0 < this.gapEnd)) {
                  if (this.gapStart < this.head) {
                     this.gapStart = this.head;
                  }
                  if (this.gapEnd > target) {
                     this.gapEnd = target;
                  }
                  if (this.gapEnd <= this.gapStart) {
                     this.gapEnd = 0;
                  }
               }
            }

            this.modCount++;

            // Move gap:
            if (0 != gapSize) {
               // System.arraycopy copies overlapping ranges as if through a temporary array.
               System.arraycopy(this.entries, from, this.entries, target, delta);
            }
         }
         this.head = to;
      }
   }

   public void reset() {
   }

   /**
    * Returns an enumeration of the components of this vector. The returned 
    * <tt>Enumeration</tt> object will generate all items in this vector.
    *
    * @return  an enumeration of the components of this vector.
    * @see     Enumeration
    * @see     java.util.Iterator
    */
   public Enumeration elements() {
      return new ElementEnumerator();
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private class Placeholder {
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   protected class ElementEnumerator implements Enumeration {
      protected int cursor = 0;

      public ElementEnumerator() {
         super();
      }

      /**
       * Returns true when there are more elements to visit. In case of
       * an empty vector, no more elements are available so
       * it returns false;
       * 
       * @return true when there are more elements to visit.
       */
      public boolean hasMoreElements() {
         // Reads size and the array live with no modCount check; changes during enumeration shift
         // what it returns.
         return this.cursor < size;
      }

      /**
       * Returns the next element of this iterator. The following
       * precondition must hold:
       * <tt>cursor &lt; {@link CircularList#size() size()}</tt>.
       * 
       * @returns the next element of this iterator.
       */
      public Object nextElement() {
         return entries[toPhysical(this.cursor++)].value;
      }
   }

   public static void main(String[] args) {
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private class Node2 {
      Object value;
      int            hash;
      Node2          next;
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private class EntryPool {
      /**
       * Stack of spare nodes in entries[0, count). With refillable set, slots above count may
       * still hold stale references from an old element array.
       */
      Node2[] entries;
      int         count;
      boolean     refillable;

      EntryPool(Node2[] array, boolean refillable) {
         this.refillable = refillable;
         this.entries = array;
      }

      Node2 take() {
         Node2 result = null;
         if (0 < this.count) {
            result = this.entries[--this.count];
            // Cleared so the pool keeps no reference to a node in use.
            this.entries[count] = null;
         }
         else {
            result = new Node2();
         }

         return result;
      }

      /**
       * value is cleared so a pooled node keeps no element alive. When the pool is full the node
       * is dropped; by then give has written every slot, so no stale slots remain.
       */
      void give(Node2 entry) {
         entry.value = null;
         if (this.entries.length > this.count) {
            this.entries[this.count++] = entry;
         }
         else {
            this.refillable = false;
         }
      }

      Node2[] releaseAll() {
         // Stale slots above count may exist, so null the whole array.
         if (this.refillable) {
            this.refillable = false;
            this.count = this.entries.length;
         }
         while (0 < this.count) {
            this.entries[--this.count] = null;
         }
         return this.entries;
      }
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private static class EntryTable {
      private static final Object SENTINEL = new Object();

      private transient Node2[]     table;

      /**
       * Calls hashCode, so object must not be null. High bits are mixed into low ones.
       */
      static final int hash(Object object) {
         int hash = object.hashCode();
         hash += (hash << 9) ^ 0xFFFFFFFF;
         hash ^= (hash >>> 14);
         hash += (hash << 4);
         hash ^= (hash >>> 10);
         return hash;
      }

      private EntryTable(Node2[] array) {
         this.table = array;
      }

      Node2[] getTable(boolean initialHashing) {
         return this.table;
      }

      void purge() {
      }

      final Node2 getOrAdd(Object key) {
         return probe(key, null, true);
      }

      final Node2 find(Object key) {
         return probe(key, null, false);
      }

      final Node2 store(Object key, Node2 value) {
         return probe(key, value, false);
      }

      Node2 probe(Object key, Node2 value, boolean reserve) {
         return null;
      }
   }
}
