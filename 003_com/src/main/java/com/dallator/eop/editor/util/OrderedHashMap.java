package com.dallator.eop.editor.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Each entry sits both in a hash chain and in a circular doubly linked list through a sentinel
 * header. Buckets come from hashCode, but keys match only by ==, so two equal but distinct keys
 * are separate entries. Null keys throw NullPointerException.
 */
public class OrderedHashMap implements Map
{
  // This class is a Map that maintains insertion order. Iteration order is
  // in the same order as insertion; reinsertion has no effect.
  // Keys are compared by identity.

  /**
   * The default initial capacity - MUST be a power of two.
   */
  static final int DEFAULT_INITIAL_CAPACITY = 16;

  /**
   * The maximum capacity, used if a higher value is implicitly specified
   * by either of the constructors with arguments.
   * MUST be a power of two <= 1<<30.
   */
  static final int MAXIMUM_CAPACITY = 1 << 30;

  /**
   * The load factor used when none specified in constructor.
   **/
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /**
   * The header used to maintain iteration order.
   */
  private transient Entry header;

  /**
   * The table, resized as necessary. Length MUST Always be a power of two.
   */
  transient Entry[] table;

  /**
   * The number of key-value mappings contained in this map.
   */
  transient int size;

  /**
   * The next size value at which to resize (capacity * load factor).
   */
  int threshold;

  /**
   * The load factor for the hash table.
   */
  final float loadFactor;

  /**
   * The number of times this map has been structurally modified.
   * This field is used to make iterators over this map fail-fast.
   * (See ConcurrentModificationException).
   */
  transient volatile int modCount;

  /**
   * Created on the first entrySet call and returned unchanged afterwards.
   */
  private transient Set entrySetCache = null;

  /**
   * Constructs an empty <tt>OrderedHashMap</tt> with the specified initial
   * capacity and load factor.
   *
   * @param  initialCapacity the initial capacity
   * @param  loadFactor      the load factor
   * @throws IllegalArgumentException if the initial capacity is negative
   *         or the load factor is nonpositive
   */
  public OrderedHashMap(int initialCapacity, float loadFactor)
  {
    super();
    if (initialCapacity < 0)
    {
      throw new IllegalArgumentException("Illegal initial capacity: " +
                                         initialCapacity);
    }
    if (initialCapacity > MAXIMUM_CAPACITY)
    {
      initialCapacity = MAXIMUM_CAPACITY;
    }
    // The NaN test is needed because NaN <= 0f is false.
    if (loadFactor <= 0f || Float.isNaN(loadFactor))
    {
      throw new IllegalArgumentException("Illegal load factor: " +
                                         loadFactor);
    }

    // Find a power of 2 >= initialCapacity
    int capacity = 1;
    // For example, 10 rounds up to 16, and 0 gives 1. The capacity was already capped at 1 << 30,
    // so the shift cannot overflow.
    while (capacity < initialCapacity)
    {
      capacity <<= 1;
    }

    this.loadFactor = loadFactor;
    // For example, 16 * 0.75 gives a threshold of 12.
    threshold = (int)(capacity * loadFactor);
    table = new Entry[capacity];
    initHeader();
  }

  /**
   * Constructs an empty <tt>OrderedHashMap</tt> with the specified initial
   * capacity and the default load factor (0.75).
   *
   * @param  initialCapacity the initial capacity.
   * @throws IllegalArgumentException if the initial capacity is negative.
   */
  public OrderedHashMap(int initialCapacity)
  {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }

  /**
   * Constructs an empty <tt>OrderedHashMap</tt> with the default initial
   * capacity (16) and the default load factor (0.75).
   */
  public OrderedHashMap()
  {
    super();
    loadFactor = DEFAULT_LOAD_FACTOR;
    threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
    table = new Entry[DEFAULT_INITIAL_CAPACITY];
    initHeader();
  }

  void initHeader()
  {
    // The sentinel has hash -1 and a null key and is never placed in the table. The list is empty
    // when the header links to itself.
    header = new Entry(-1, null, null, null);
    header.before = header.after = header;
  }

  /**
   * Utility method to insure key is not null.
   * @param key Key to check
   * @return key, if not null
   * @throws NullPointerException if key is null
   */
  static Object checkNotNull(Object key)
  {
    if (null == key)
    {
      throw new NullPointerException();
    }
    return key;
  }

  /**
   * Applies a supplemental hash function to a given hashCode, which
   * defends against poor quality hash functions.  This is critical
   * because this map uses power-of-two length hash tables, that
   * otherwise encounter collisions for hashCodes that do not differ
   * in lower bits.
   * @param x The object to be hashed
   * @return hash value to replace the raw hashcode
   */
  static int hash(Object x)
  {
    int h = x.hashCode();

    // indexFor keeps only the low bits, so the high bits are folded down into them.
    h += ~(h << 9);
    h ^= (h >>> 14);
    h += (h << 4);
    h ^= (h >>> 10);
    return h;
  }

  /**
   * Returns true if keys are the same object.
   */
  static boolean keysMatch(Object k1, Object k2)
  {
    return (k1 == k2);
  }

  /**
   * Returns index for hash code h.
   * @param h Object hash code
   * @param length Length of hash table
   */
  static int indexFor(int h, int length)
  {
    // For a power-of-two length this equals a non-negative h mod length, even for negative h. For
    // example, h = 37 with length 16 gives 5.
    return h & (length - 1);
  }

  /**
   * Returns the number of key-value mappings in this map.
   */
  public int size()
  {
    return size;
  }

  /**
   * Returns <tt>true</tt> if this map contains no key-value mappings.
   */
  public boolean isEmpty()
  {
    return 0 == size;
  }

  /**
   * Removes all mappings from this map.  This map will be empty
   * after this call returns.
   */
  public void clear()
  {
    modCount++;
    Entry[] tab = table;
    // Table slots are nulled but the table length is kept. Resetting the header drops the whole
    // order list at once.
    for (int i = 0, n = tab.length; i < n; tab[i++] = null)
    {
      // do nothing
    }
    size = 0;
    header.before = header.after = header;
  }

  /**
   * Returns the first entry in this map.
   * @return Entry object to retrieve, or null
   */
  public Entry firstEntry()
  {
    // Returns null rather than the sentinel when the map is empty.
    return (0 < size) ? header.after : null;
  }

  /**
   * Returns the last entry in this map.
   * @return Entry object to retrieve, or null
   */
  public Entry lastEntry()
  {
    return (0 < size) ? header.before : null;
  }

  // Views

  /**
   * Returns an iterator over the keys in this map.
   */
  Iterator keyIterator()
  {
    return new HashIterator()
    {
      public Object next()
      {
        return nextEntry().getKey();
      }
    };
  }

  /**
   * Returns an iterator over the values in this map.
   */
  Iterator valueIterator()
  {
    return new HashIterator()
    {
      public Object next()
      {
        return nextEntry().value;
      }
    };
  }

  /**
   * Returns an iterator over the entries in this map.
   */
  Iterator entryIterator()
  {
    return new HashIterator()
    {
      public Object next()
      {
        return nextEntry();
      }
    };
  }

  /**
   * Returns a String representation of this map, in the same format
   * as java.util.HashMap.
   * @see java.util.HashMap#toString()
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    // The labelled block lets an empty map go straight to the closing brace.
    appendEntries:
    {
      if (0 >= size)
      {
        break appendEntries;
      }
      Entry e = header.after;
      for (;;)
      {
        Object key = e.getKey();
        // A map that contains itself is printed as a marker instead of recursing.
        sb.append(this == key ? "(this Map)" : key.toString());
        sb.append("=");
        Object value = e.getValue();
        sb.append(this == value ? "(this Map)" : String.valueOf(value));
        if (header == (e = e.after))
        {
          break;
        }
        sb.append(", ");
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the
   * specified value.
   *
   * @param value value whose presence in this map is to be tested
   * @return <tt>true</tt> if this map maps one or more keys to the
   *         specified value
   */
  public boolean containsValue(Object value)
  {
    if (null == value)
    {
      // Walks the order list, so the cost is linear in size.
      for (Entry e = header.after; e != header; e = e.after)
      {
        if (null == e.value)
        {
          return true;
        }
      }
    }
    else
    {
      for (Entry e = header.after; e != header; e = e.after)
      {
        if (value.equals(e.value))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns <tt>true</tt> if this map contains a mapping for the
   * specified key.
   *
   * @param key key whose presence in this map is to be tested
   * @return <tt>true</tt> if this map contains a mapping for the specified key.
   */
  public boolean containsKey(Object key)
  {
    return null != getEntry(key);
  }

  /**
   * Returns the entry associated with the specified key in the
   * map.  Returns null if the map contains no mapping
   * for the key.
   * @param key Key used to retrieve value
   * @return Entry object associated with key
   */
  public Entry getEntry(Object key)
  {
    checkNotNull(key);
    int hash = hash(key);
    int i = indexFor(hash, table.length);
    Entry e = table[i];
    // The stored hash is compared first as a cheap filter before the identity test.
    while ((null != e)
           && ((e.hash != hash) || (!keysMatch(key, e.key))))
    {
      e = e.chainNext;
    }
    return e;
  }

  /**
   * Removes the mapping for this key from this map if present.
   *
   * @param key key whose mapping is to be removed from the map
   * @return previous value associated with specified key, or <tt>null</tt>
   *      if there was no mapping for key.  A <tt>null</tt> return can
   *         also indicate that the map previously associated <tt>null</tt>
   *         with the specified key.
   */
  public Object remove(Object key)
  {
    Entry e = removeEntry(key);
    return null == e ? null : e.value;
  }

  /**
   * Removes and returns the entry associated with the specified key
   * in the map.  Returns null if the map contains no mapping
   * for this key.
   * @param key Key which identifies entry to remove
   * @return Entry object associated with key
   */
  Entry removeEntry(Object key)
  {
    checkNotNull(key);
    int hash = hash(key);
    int i = indexFor(hash, table.length);
    Entry prev = table[i];
    Entry e = prev, next;

    while (null != e)
    {
      next = e.chainNext;
      if ((e.hash == hash) && (keysMatch(key, e.key)))
      {
        modCount++;
        size--;
        // prev equals e only for the first node in the chain, whose slot in the table must be
        // updated instead.
        if (prev == e)
        {
          table[i] = next;
        }
        else
        {
          prev.chainNext = next;
        }
        // Takes the entry out of the iteration order as well. modCount changes only when a mapping
        // was found. If none was, e ends as null.
        e.recordAccess(this);
        break;
      }
      prev = e;
      e = next;
    }

    return e;
  }

  /**
   *  Removes the specified mapping from this map.
   * @param o The Entry object to search for
   * @return Entry object associated with key
   */
  Map.Entry removeMapping(Object o)
  {
    // Removal needs both an identical key and an equal value, as tested by Entry.equals.
    if (o instanceof Map.Entry)
    {
      Map.Entry entry = (Map.Entry)o;
      Object key = checkNotNull(entry.getKey());
      int hash = hash(key);
      int i = indexFor(hash, table.length);
      Entry prev = table[i];
      Entry e = prev, next;

      while (null != e)
      {
        next = e.chainNext;
        if ((e.hash == hash) && (e.equals(entry)))
        {
          modCount++;
          size--;
          if (prev == e)
          {
            table[i] = next;
          }
          else
          {
            prev.chainNext = next;
          }
          e.recordAccess(this);
          break;
        }
        prev = e;
        e = next;
      }

      return e;
    }
    return null;
  }

  public int modCount()
  {
    return modCount;
  }

  // Accessors

  /**
   * Returns the value to which this map maps the specified key.  Returns
   * <tt>null</tt> if the map contains no mapping for this key.  A return
   * value of <tt>null</tt> does not <i>necessarily</i> indicate that the
   * map contains no mapping for the key; it is also possible that the map
   * explicitly maps the key to <tt>null</tt>.  The <tt>containsKey</tt>
   * operation may be used to distinguish these two cases.
   *
   * @param key key whose associated value is to be returned
   * @return the value to which this map maps the specified key, or
   *        <tt>null</tt> if the map contains no mapping for this key.
   * @see #put(Object, Object)
   */
  public Object get(Object key)
  {
    Entry e = getEntry(key);
    return null == e ? null : e.value;
  }

  // Computing

  /**
   * Associates the value with the key, like put, but returns the
   * new or changed entry.
   * @param key Key to add
   * @param value Value to associate with the key
   * @return New or changed entry
   */
  public Entry putEntry(Object key, Object value)
  {
    // An existing key keeps its place in the order, and modCount is unchanged because only the
    // value changes. A new key is appended at the end.
    Entry c = getEntry(key);
    if (null != c)
    {
      c.value = value;
      return c;
    }
    modCount++;
    return addEntry(key, value);
  }

  /**
   * Associates the specified value with the specified key in this map.
   * If the map previously contained a mapping for this key, the old
   * value is replaced.
   *
   * @param key key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   * @return previous value associated with specified key, or <tt>null</tt>
   *         if there was no mapping for key.  A <tt>null</tt> return can
   *         also indicate that the map previously associated
   *         <tt>null</tt> with the specified key.
   */
  public Object put(Object key, Object value)
  {
    Entry c = getEntry(key);
    if (null != c)
    {
      Object oldValue = c.value;
      c.value = value;
      return oldValue;
    }
    modCount++;
    addEntry(key, value);
    return null;
  }

  /**
   * Adds a new entry with the specified key and value. It is the
   * responsibility of this method to resize the table if appropriate,
   * then create the entry and link it into the table.
   *
   * @param key Key to add
   * @param value Value to associate with the key
   * @return New entry
   */
  Entry addEntry(Object key, Object value)
  {
    // The table grows before the insert once size + 1 reaches the threshold. For example, at
    // capacity 16 and threshold 12, adding the 12th entry (size 11) doubles the table to 32.
    if (1 + size >= threshold)
    {
      resize(2 * table.length);
    }
    return createEntry(key, value);
  }

  /** Create and add a new entry to the map.
   * @param key Key to add
   * @param value Value to associate with the key
   * @return New entry
   */
  Entry createEntry(Object key, Object value)
  {
    int hash = hash(checkNotNull(key));
    int i = indexFor(hash, table.length);
    Entry e = new Entry(hash, key, value, table[i]);
    table[i] = e;
    // Linking just before the sentinel appends the entry at the end of the order.
    e.linkBefore(header);
    size++;
    return e;
  }

  /**
   * Rehashes the contents of this map into a new table with a larger
   * capacity. This method is called automatically when the
   * number of keys in this map reaches its threshold.
   *
   * If current capacity is MAXIMUM_CAPACITY, this method does not
   * resize the map, but sets threshold to Integer.MAX_VALUE.
   *
   * @param newCapacity the new capacity, MUST be a power of two;
   *     must be greater than current capacity unless current
   *     capacity is MAXIMUM_CAPACITY (in which case value
   *     is irrelevant).
   */
  void resize(int newCapacity)
  {
    // At maximum capacity the threshold is raised to its limit, so addEntry never asks for a
    // resize again.
    if (table.length == MAXIMUM_CAPACITY)
    {
      threshold = Integer.MAX_VALUE;
      return;
    }
    Entry[] newTable = new Entry[newCapacity];
    transfer(newTable);
    table = newTable;
    threshold = (int)(newCapacity * loadFactor);
  }

  /**
   * Transfers all entries from current table to newTable. Elements
   * are added at the beginning of the new chains.
   *
   * @param newTable Table to fill
   */
  void transfer(Entry[] newTable)
  {
    int newCapacity = newTable.length;
    // Entries are taken from the order list, not the old chains, and every chainNext is rewritten.
    // The stored hash is reused without calling hashCode again.
    for (Entry e = header.after; e != header; e = e.after)
    {
      int i = indexFor(e.hash, newCapacity);
      e.chainNext = newTable[i];
      newTable[i] = e;
    }
  }

  /**
   * Not supported; always throws NullPointerException.
   */
  public Set keySet()
  {
    throw new NullPointerException();
  }

  /**
   * Not supported; always throws NullPointerException.
   */
  public Collection values()
  {
    throw new NullPointerException();
  }

  /**
   * Not supported; always throws NullPointerException.
   */
  public void putAll(Map t)
  {
    throw new NullPointerException();
  }

  /**
   * Returns a set view of the mappings contained in this map.  Each element
   * in the returned set is a {@link java.util.Map.Entry}.  The set is backed
   * by the map and iterates in insertion order.
   *
   * @return a set view of the mappings contained in this map.
   */
  public Set entrySet()
  {
    Set ks = entrySetCache;
    return (null != ks) ? ks : (entrySetCache = new EntrySet());
  }

  private class EntrySet
    extends AbstractSet
  {
    public Iterator iterator()
    {
      return OrderedHashMap.this.entryIterator();
    }

    public boolean contains(Object o)
    {
      if (!(o instanceof Map.Entry))
      {
        return false;
      }
      Map.Entry entry = (Map.Entry)o;
      Entry candidate = getEntry(entry.getKey());
      return (null != candidate) && candidate.equals(entry);
    }

    public boolean remove(Object o)
    {
      return OrderedHashMap.this.removeMapping(o) != null;
    }

    public int size()
    {
      return OrderedHashMap.this.size;
    }

    public void clear()
    {
      OrderedHashMap.this.clear();
    }
  }

  /**
   * Walks the order list from the sentinel. Any structural change made other than through this
   * iterator makes the next call throw.
   */
  abstract class HashIterator
    implements Iterator
  {
    Entry nextNode;
    Entry lastReturned;
    int expectedModCount;

    HashIterator()
    {
      nextNode = OrderedHashMap.this.header.after;
      lastReturned = null;
      expectedModCount = OrderedHashMap.this.modCount;
    }

    public boolean hasNext()
    {
      return nextNode != OrderedHashMap.this.header;
    }

    public void remove()
    {
      if (lastReturned == null)
      {
        throw new IllegalStateException();
      }
      if (OrderedHashMap.this.modCount != expectedModCount)
      {
        throw new ConcurrentModificationException();
      }

      // nextNode was advanced before removal, and unlinking leaves lastReturned's own links
      // intact, so traversal continues. Taking the new modCount keeps this iterator valid.
      OrderedHashMap.this.remove(lastReturned.key);
      lastReturned = null;
      expectedModCount = OrderedHashMap.this.modCount;
    }

    Entry nextEntry()
    {
      if (OrderedHashMap.this.modCount != expectedModCount)
      {
        throw new ConcurrentModificationException();
      }
      if (nextNode == OrderedHashMap.this.header)
      {
        throw new NoSuchElementException();
      }

      Entry e = lastReturned = nextNode;
      nextNode = e.after;
      return e;
    }
  }

  /**
   * A map entry that is both in a hash chain and in the
   * doubly-linked list running through all entries.
   */
  public class Entry
    implements Map.Entry
  {
    final Object key;
    Object value;
    final int hash;
    Entry chainNext;
    Entry after;
    Entry before;

    /**
     * Construct a new entry.
     * @param h Hash value for object
     * @param w Key object
     * @param x Value object
     * @param nxt Next element in chain
     */
    Entry(int h, Object w, Object x, Entry nxt)
    {
      super();
      value = x;
      chainNext = nxt;
      key = w;
      hash = h;

    }

    public Object getKey()
    {
      return key;
    }

    public Object getValue()
    {
      return value;
    }

    public Object setValue(Object newValue)
    {
      Object oldValue = value;
      value = newValue;
      return oldValue;
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof Entry))
      {
        return false;
      }
      Entry e = (Entry)o;
      Object k1 = key;
      Object k2 = e.key;
      if (!keysMatch(k1, k2))
      {
        return false;
      }
      Object v1 = value;
      Object v2 = e.value;
      // Values match if they are the same reference or equal. A null value matches only null.
      if (v1 != v2 && (null == v1 || !v1.equals(v2)))
      {
        return false;
      }
      return true;
    }

    public int hashCode()
    {
      return key.hashCode() ^ ((null == value) ? 0 : value.hashCode());
    }

    public String toString()
    {
      return getKey() + "=" + getValue();
    }

    private Object outerMap()
    {
      return OrderedHashMap.this;
    }

    /**
     * Moves this entry so that it comes just before h in the linked
     * list of Entries. If h is null, it is interpreted as the header
     * Entry, which is a sentinel at the end of the linked list.
     * @param h Entry before which this entry is to be placed
     * @param fromEnd If true, this entry and all entries following it
     *     up to the end of the list are moved together
     */
    public void moveAfter(Entry h, boolean fromEnd)
    {
      // Despite its name, this places the entry before h. A null h means the sentinel, that is,
      // the end of the order. Entries of another map are ignored.
      if (null == h)
      {
        h = OrderedHashMap.this.header;
      }
      else if (this == h || h.outerMap() != this.outerMap())
      {
        return;
      }

      Entry newLocation = null;

      findT:
      {
        // Walks backward from the sentinel to this entry. If h lies in the block from this entry
        // to the end, including the sentinel, nothing moves. Otherwise the whole block, which ends
        // at header.before, is moved.
        if (fromEnd)
        {
          Entry t = OrderedHashMap.this.header;
          do
          {
            if (h == t)
            {
              break findT;
            }
          }
          while (this != (t = t.before));
          newLocation = OrderedHashMap.this.header.before;
        }
        else if (this != h.before)
        {
          // A single entry already just before h is left in place.
          newLocation = this;
        }
      }

      if (null != newLocation)
      {
        // Counts as a structural change on the owning map. The block from this entry to
        // newLocation is detached first. h.before is read only after that, so it is correct even
        // when h followed the block.
        ++modCount;
        // move the given Entry to its new position
        (this.before.after = newLocation.after).before = this.before;
        (this.before = h.before).after = this;
        newLocation.after = h;
        h.before = newLocation;
      }
    }

    /**
     * Inserts this entry into the linked list of Entries just
     * before the Entry newAfter.
     * @param newAfter Entry before which this entry is to be inserted
     */
    private final void linkBefore(Entry newAfter)
    {
      (this.before = newAfter.before).after = this;
      (this.after = newAfter).before = this;
    }

    /**
     * Removes this entry from the linked list.
     */
    private final void unlink()
    {
      // Only the neighbours are relinked, and this entry's own before and after stay as they were.
      before.after = this.after;
      after.before = this.before;
    }

    /**
     * Called when this entry is removed from the map.
     * @param map
     */
    void recordAccess(OrderedHashMap map)
    {
      // This is the removal hook. Removal takes the entry out of the iteration order.
      unlink();
    }

    /** Retrieves the next node in the set of all Entries.
     * @return Next node
     */
    public Entry nextNode()
    {
      // Returns null at the end instead of exposing the sentinel.
      return (after == OrderedHashMap.this.header) ? null : after;
    }

    /** Retrieves the previous node in the set of all Entries.
     * @return Previous node
     */
    public Entry previousNode()
    {
      return (before == OrderedHashMap.this.header) ? null : before;
    }
  }

}
