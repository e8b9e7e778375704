/*
 * Fixed-capacity ring buffer that overwrites its oldest element once full. Slot writes and reads
 * go through a read-write lock, and toList returns elements oldest first, skipping empty slots.
 * size, isEmpty and contains read the backing list without taking the lock.
 */
package com.xiaomi.smarthome.library.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ListCache<T> {
    private static final int DEFAULT_MAX_SIZE = 16;
    /**
     * Index of the next slot to write, kept in 0..mMaxSize-1; once the ring has wrapped, it is
     * also the oldest slot.
     */
    private int mCurrentWritePos;
    /**
     * Holds exactly mMaxSize slots from construction; empty slots are null.
     */
    private final ArrayList<T> mBackend;
    private int mMaxSize;
    private ReentrantReadWriteLock mLock;
    private ReentrantReadWriteLock.ReadLock mReadLock;
    private ReentrantReadWriteLock.WriteLock mWriteLock;

    public int maxSize() {
        return this.mMaxSize;
    }

    /**
     * Counts every slot, empty or not, so it equals maxSize() and isEmpty() is false for any
     * cache.
     */
    public int size() {
        return this.mBackend.size();
    }

    public boolean isEmpty() {
        return this.mBackend.isEmpty();
    }

    public boolean contains(Object elem) {
        return this.mBackend.contains(elem);
    }

    /**
     * Writes into the next slot and advances the position modulo capacity; with capacity 4, the
     * fifth add replaces the first item. The result is false either way.
     */
    public boolean add(T item) {
        this.mWriteLock.lock();
        try {
            int index = this.mCurrentWritePos % this.mMaxSize;
            this.mBackend.set(index, item);
            this.mCurrentWritePos = (index + 1) % this.mMaxSize;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mWriteLock.unlock();
        }
        return false;
    }

    public void clear() {
        this.mWriteLock.lock();
        try {
            Collections.fill(this.mBackend, null);
            this.mCurrentWritePos = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mWriteLock.unlock();
        }
    }

    /**
     * The index is a raw slot, not age order; an out-of-range index is printed and yields null.
     */
    public T get(int i) {
        this.mReadLock.lock();
        try {
            return this.mBackend.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mReadLock.unlock();
        }
        return null;
    }

    /**
     * Example: capacity 4 after adding a to e holds slots [e,b,c,d] with position 1, so the list
     * is b, c, d, e.
     */
    public List<T> toList() {
        List<T> result = new ArrayList<>();
        this.mReadLock.lock();
        try {
            // Walk the ring starting at the oldest slot
            for (int i = 0; i < this.mMaxSize; i++) {
                T data = this.mBackend.get((this.mCurrentWritePos + i) % this.mMaxSize);
                if (data != null) {
                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mReadLock.unlock();
        }
        return result;
    }

    /**
     * Capacity is at least 4, so new ListCache(2) holds 4 slots, each starting as null.
     */
    public ListCache(int maxSize) {
        this.mMaxSize = 16;
        this.mLock = new ReentrantReadWriteLock();
        this.mWriteLock = this.mLock.writeLock();
        this.mReadLock = this.mLock.readLock();
        this.mCurrentWritePos = 0;
        this.mMaxSize = Math.max(maxSize, 4);
        this.mBackend = new ArrayList<>(Collections.nCopies(this.mMaxSize, null));
    }
}
