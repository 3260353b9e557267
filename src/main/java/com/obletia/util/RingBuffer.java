package com.obletia.util;

/**
 * Heap-light ring buffer: {@link #add} overwrites the oldest element once full,
 * {@link #getAt(int)} reads back from most-recent (index 0) toward oldest,
 * returning {@code null} outside the written range.
 * The backing array is owned by the caller — this class only keeps head/size.
 */
public final class RingBuffer<T> {
    private final T[] items;
    private int head;
    public int size;

    public RingBuffer(T[] items) {
        this.items = items;
        clear();
    }

    public final void add(T t) {
        // Writing moves head backward, so the newest element always sits at head and older ones
        // follow at higher indices, wrapping past the end.
        head--;
        if (head < 0) head = items.length - 1;
        items[head] = t;
        // Once size reaches the array length it stays there and each add overwrites the oldest
        // slot.
        if (size < items.length) size++;
    }

    /** Removes and returns the oldest element, or null when empty. */
    public final T pop() {
        // Index size - 1 is the oldest element; on empty this is -1, so getAt returns null.
        T stored = getAt(size - 1);
        if (size > 0) size--;
        return stored;
    }

    public final void clear() {
        head = 0;
        size = 0;
    }

    /** 0 = most recent. Null when out of range. */
    public final T getAt(int i) {
        if (i < 0 || i >= size) return null;
        int pos = head + i;
        // Single subtraction suffices because head and i are each below items.length.
        if (pos >= items.length) pos -= items.length;
        return items[pos];
    }
}
