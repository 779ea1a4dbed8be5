/*
 * Implements Map with two parallel arrays, keys and values, where slot i of each forms one entry
 * and only the first size slots are live. Lookups scan linearly. Keys stay unique because put
 * replaces the value of an existing key, and entries keep insertion order except where removeAt,
 * moveUp or moveDown change it. Index accessors expose that order directly. The entrySet and
 * keySet views read the arrays live by position, while values and keyList return copies.
 */
package app.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

public class ListMultimap<K, V> implements Map<K, V>, RandomAccess {
    private Object[] keys;
    private Object[] values;
    /**
     * Count of live entries; slots at or beyond it are spare capacity.
     */
    private int size;

    public ListMultimap() {
        this(16);
    }

    /**
     * capacity is only the starting array length, and put and putAll grow the arrays as needed. A
     * capacity of 0 works because put grows to at least one slot.
     */
    public ListMultimap(int capacity) {
        this.keys = new Object[capacity];
        this.values = new Object[capacity];
        this.size = 0;
    }

    @Override
    public void clear() {
        for (int i = 0; i < size; ++i) {
            this.keys[i] = null;
            this.values[i] = null;
        }

        size = 0;
    }

    @Override
    public boolean containsKey(Object key) {
        int i;
        // A null argument matches a null slot; a non-null argument is compared with its own
        // equals.
        if (key != null) {
            for (i = 0; i < size; ++i) {
                if (key.equals(this.keys[i])) {
                    return true;
                }
            }
        } else {
            for (i = 0; i < size; ++i) {
                if (this.keys[i] == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        int i;
        if (value != null) {
            for (i = 0; i < size; ++i) {
                if (value.equals(this.values[i])) {
                    return true;
                }
            }
        } else {
            for (i = 0; i < size; ++i) {
                if (this.values[i] == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the slot of key among the live entries, or -1 when absent, which get, put and remove
     * rely on.
     */
    public int indexOfKey(K key) {
        return AppUtils.indexOfObject(this.keys, key, this.size);
    }

    public K keyAt(int index) {
        if (index >= 0 && index < size) {
            return (K) this.keys[index];
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid index ");
            sb.append(index);
            sb.append(", size is ");
            sb.append(size);
            throw new IndexOutOfBoundsException(sb.toString());
        }
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // A live view over the map: its size follows the map, and clearing it clears the map.
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public void clear() {
                ListMultimap.this.clear();
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    int index = 0;

                    @Override
                    public Map.Entry<K, V> next() {
                        return new Map.Entry<K, V>() {
                            // Each entry captures its position when next is called and reads
                            // whatever sits at that slot at access time, so after a removal or
                            // move it no longer tracks the same pair.
                            final int _index = index++;

                            @Override
                            public K getKey() {
                                return ListMultimap.this.keyAt(this._index);
                            }

                            @Override
                            public V getValue() {
                                return ListMultimap.this.valueAt(this._index);
                            }

                            @Override
                            public V setValue(V v) {
                                // Only the upper bound is tested because _index comes from a
                                // counter that starts at 0.
                                if (this._index < ListMultimap.this.size) {
                                    Object previous = ListMultimap.this.values[this._index];
                                    ListMultimap.this.values[this._index] = v;
                                    return (V) previous;
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Invalid index ");
                                    sb.append(this._index);
                                    sb.append(", size is ");
                                    sb.append(ListMultimap.this.size);
                                    throw new IndexOutOfBoundsException(sb.toString());
                                }
                            }
                        };
                    }

                    @Override
                    public boolean hasNext() {
                        return index < ListMultimap.this.size;
                    }

                    @Override
                    public void remove() {
                        // Steps the cursor back before removing, because removeAt shifts later
                        // entries down one slot; the next call to next then returns the entry that
                        // followed the removed one.
                        ListMultimap.this.removeAt(--this.index);
                    }
                };
            }

            @Override
            public int size() {
                return ListMultimap.this.size;
            }
        };
    }

    /**
     * Copies the live keys in order; later changes to the map don't show in the list.
     */
    public ArrayList<K> keyList() {
        ArrayList<K> list = new ArrayList<>(size);

        for (int i = 0; i < size; ++i) {
            list.add((K) keys[i]);
        }

        return list;
    }

    /**
     * Swaps the entry at index with the one after it. An index out of range, including the last
     * slot, is logged and ignored. Example: with keys [a, b, c], moveDown(0) gives [b, a, c].
     */
    public void moveDown(int index) {
        if (index >= 0 && index + 1 < size) {
            Object[] keyArray = keys;
            Object temp = keyArray[index];
            keyArray[index] = keyArray[index + 1];
            keyArray[index + 1] = temp;
            Object[] valueArray = values;
            temp = valueArray[index];
            valueArray[index] = valueArray[index + 1];
            valueArray[index + 1] = temp;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid move up map item: ");
            sb.append(index);
            sb.append(", size: ");
            sb.append(size);
            DebugLog.info(sb.toString());
        }
    }

    @Override
    public V get(Object key) {
        int index = AppUtils.indexOfObject(this.keys, key, this.size);
        Object value;
        if (index == -1) {
            value = null;
        } else {
            value = this.values[index];
        }

        return (V) value;
    }

    public void moveUp(int index) {
        // Index 0 is rejected, since there is no slot above it to swap with.
        if (index > 0 && index < size) {
            Object[] keyArray = keys;
            Object temp = keyArray[index];
            keyArray[index] = keyArray[index - 1];
            keyArray[index - 1] = temp;
            Object[] valueArray = values;
            temp = valueArray[index];
            valueArray[index] = valueArray[index - 1];
            valueArray[index - 1] = temp;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid move up map item: ");
            sb.append(index);
            sb.append(", size: ");
            sb.append(size);
            DebugLog.info(sb.toString());
        }
    }

    /**
     * Shifts every later entry down one slot, shrinks size and returns the removed value. Example:
     * keys [a, b, c] and removeAt(0) leave [b, c] with size 2.
     */
    public V removeAt(int index) {
        if (index < size) {
            Object removed = this.values[index];
            --size;

            while (index < size) {
                this.keys[index] = this.keys[index + 1];
                this.values[index] = this.values[index + 1];
                ++index;
            }

            return (V) removed;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid index ");
            sb.append(index);
            sb.append(", size is ");
            sb.append(size);
            throw new IndexOutOfBoundsException(sb.toString());
        }
    }

    @Override
    public boolean isEmpty() {
        boolean empty;
        if (size == 0) {
            empty = true;
        } else {
            empty = false;
        }

        return empty;
    }

    public V setValueAt(int index, V v) {
        if (index >= 0 && index < size) {
            Object previous = values[index];
            values[index] = v;
            return (V) previous;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid index ");
            sb.append(index);
            sb.append(", size is ");
            sb.append(size);
            throw new IndexOutOfBoundsException(sb.toString());
        }
    }

    public V valueAt(int index) {
        if (index >= 0 && index < size) {
            return (V) values[index];
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid index ");
            sb.append(index);
            sb.append(", size is ");
            sb.append(size);
            throw new IndexOutOfBoundsException(sb.toString());
        }
    }

    @Override
    public Set<K> keySet() {
        // A live view by position: iteration reads the keys array directly, removal goes through
        // removeAt, and clear empties the whole map.
        return new AbstractSet<K>() {
            @Override
            public void clear() {
                ListMultimap.this.clear();
            }

            @Override
            public Iterator<K> iterator() {
                return new Iterator<K>() {
                    int index = 0;

                    @Override
                    public boolean hasNext() {
                        return index < ListMultimap.this.size;
                    }

                    @Override
                    public K next() {
                        return (K) ListMultimap.this.keys[index++];
                    }

                    @Override
                    public void remove() {
                        ListMultimap.this.removeAt(--index);
                    }
                };
            }

            @Override
            public int size() {
                return ListMultimap.this.size;
            }
        };
    }

    @Override
    public ArrayList<V> values() {
        ArrayList<V> list = new ArrayList<>(size);

        for (int i = 0; i < size; ++i) {
            list.add((V) values[i]);
        }

        return list;
    }

    @Override
    public V put(K key, V value) {
        // An existing key keeps its slot, takes the new value and returns the previous one; a new
        // key is appended at the end and null is returned.
        int index = this.indexOfKey(key);
        if (index != -1) {
            Object previous = this.values[index];
            this.values[index] = value;
            return (V) previous;
        } else {
            Object[] oldKeys = this.keys;
            // A full array doubles in capacity, with at least one slot when the array is empty.
            // Example: 16 full slots grow to 32, and the 16 live pairs are copied over.
            if (oldKeys.length == size) {
                Object[] oldValues = this.values;
                index = Math.max(size * 2, 1);
                this.keys = new Object[index];
                this.values = new Object[index];

                for (index = 0; index < size; ++index) {
                    this.keys[index] = oldKeys[index];
                    this.values[index] = oldValues[index];
                }
            }

            oldKeys = this.keys;
            index = size;
            oldKeys[index] = key;
            this.values[index] = value;
            size = index + 1;
            return null;
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows once to size plus the incoming count, so the puts below don't reallocate
        // repeatedly. Keys already present take no new slot, so this can leave spare capacity.
        int added = map.size();
        int i = size;
        int required = i + added;
        Object[] oldKeys = this.keys;
        if (oldKeys.length < required) {
            Object[] oldValues = this.values;
            this.keys = new Object[required];
            this.values = new Object[required];

            for (i = 0; i < size; ++i) {
                this.keys[i] = oldKeys[i];
                this.values[i] = oldValues[i];
            }
        }

        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }

    }

    @Override
    public V remove(Object key) {
        // A missing key returns null and changes nothing; a found key goes through removeAt, so
        // later entries shift down.
        int index = AppUtils.indexOfObject(this.keys, key, this.size);
        Object removed;
        if (index == -1) {
            removed = null;
        } else {
            removed = this.removeAt(index);
        }

        return (V) removed;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public String toString() {
        // Lists each pair in order, e.g. Map{ [a, 1] [b, 2] }; an empty map prints Map{ }.
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Map{ ");

        for (int i = 0; i < size; ++i) {
            sb.append('[');
            sb.append(this.keys[i]);
            sb.append(", ");
            sb.append(this.values[i]);
            sb.append("] ");
        }

        sb.append('}');
        return sb.toString();
    }
}
