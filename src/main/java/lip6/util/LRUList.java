/*
 * A bounded cache held in a LinkedHashMap in access order, so each get or put moves its key to the
 * end and the first key is the least recently used. insert stamps each entry with the clock's time
 * and trims from the front until the size fits. Every public method except capacity holds the
 * list's lock.
 */
package lip6.util;

import java.time.Clock;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map of bounded capacity that evicts its least recently used entry,
 * each entry stamped with its insert time from the given clock.
 */
public final class LRUList<K, V> {

    /** A key, its value and the time it was inserted. */
    public final class Entry {
        private final K key;
        private final V value;
        private final long insertTime;

        Entry(K key, V value, long insertTime) {
            this.key = key;
            this.value = value;
            this.insertTime = insertTime;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public long getInsertTime() {
            return insertTime;
        }
    }

    private final int capacity;
    private final Clock clock;
    /**
     * The true argument selects access order; with insertion order, lookups would not protect an
     * entry from eviction.
     */
    private final LinkedHashMap<K, Entry> entries = new LinkedHashMap<K, Entry>(16, 0.75f, true);

    public LRUList(int capacity, Clock clock) {
        this.capacity = capacity;
        this.clock = clock;
    }

    public synchronized void insert(K key, V value) {
        // A capacity of zero or less keeps nothing, so insert stores nothing.
        if (capacity <= 0) return;
        entries.put(key, new Entry(key, value, clock.millis()));
        Iterator<K> eldest = entries.keySet().iterator();
        // With capacity 2, a third distinct key makes the size 3, so one pass removes the eldest
        // key.
        while (entries.size() > capacity) {
            eldest.next();
            eldest.remove();
        }
    }

    public synchronized V lookup(K key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    public synchronized Entry lookupEntry(K key) {
        return entries.get(key);
    }

    public synchronized boolean contains(K key) {
        return entries.containsKey(key);
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized int size() {
        return entries.size();
    }

    public int capacity() {
        return capacity;
    }
}
