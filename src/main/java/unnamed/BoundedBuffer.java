/*
 * Keeps items in one DataBuffer as three consecutive sections: a front section of frontCount
 * items, a back section of backCount items, and a rest section of appended items. offer and put
 * add to a section chosen by mode, take removes from one and can block until it has items, and
 * remove drops matching items; all run synchronized on the buffer. readerNotified and
 * writerNotified record that the other side already called notifyAll, so the side that finds its
 * flag set clears it instead of notifying again. shutdown sets stopped, empties the buffer and
 * wakes all waiters.
 */
package unnamed;

public final class BoundedBuffer {
    /**
     * Zero or less means unbounded, so offer never waits for space.
     */
    private int capacity;
    private DataBuffer storage;
    private boolean readerNotified;
    private boolean writerNotified;
    /**
     * Starts true because allocate returns early unless stopped.
     */
    private boolean stopped = true;
    private int frontCount;
    private int backCount;

    public BoundedBuffer() {
        allocate();
    }

    public BoundedBuffer(int capacity) {
        this.capacity = capacity;
        allocate();
    }

    /**
     * Example: with frontCount 2 and backCount 1, mode 5 inserts at index 3, mode 10 at index 2
     * (moving the back item to index 3), and other modes append at the end.
     */
    private void insert(Object item, int mode) {
        switch (mode) {
            case 5:
                int pos = this.frontCount + this.backCount;
                storage.insert(pos, item);
                this.backCount++;
                break;
            case 10:
                storage.insert(this.frontCount, item);
                this.frontCount++;
                break;
            default:
                storage.add(item);
                break;
        }
    }

    /**
     * Waits only when blocking, bounded and full: a negative timeout then fails at once, a
     * positive one waits that many milliseconds and zero waits with no limit, inserting only if
     * room was made meanwhile. A failed attempt with timeout 0 recurses until it succeeds or
     * stopped is set.
     */
    public boolean offer(Object obj, int mode, boolean blocking, long timeout) {
        boolean result = true;

        synchronized (this) {
            if (!blocking || capacity <= 0 || storage.size() < capacity) {
                insert(obj, mode);
                readerNotified = true;
                notifyAll();
            } else {
                if (timeout < 0) {
                    return false;
                }

                readerNotified = false;
                try {
                    if (timeout > 0) {
                        wait(timeout);
                    } else {
                        wait();
                    }
                } catch (InterruptedException ex) {
                }

                if (storage.size() >= capacity) {
                    result = false;
                } else {
                    insert(obj, mode);

                    // A take that already notified set writerNotified; clearing it here takes the
                    // place of a second notifyAll.
                    if (writerNotified) {
                        writerNotified = false;
                    } else {
                        readerNotified = true;
                        notifyAll();
                    }
                }
            }
        }

        if (!stopped && !result && timeout == 0) {
            return offer(obj, mode, blocking, timeout);
        }
        return result;
    }

    /**
     * blocking is false, so this always inserts, even past capacity, and returns true.
     */
    public final boolean put(Object obj, int mode) {
        return offer(obj, mode, false, -1);
    }

    /**
     * Any exception from storage is swallowed and gives null with the counts unchanged.
     */
    private Object removeAt(int index) {
        Object obj = null;
        try {
    
            if ((obj = storage.removeAt(index)) != null) {
                // Decrements the count of the section that held the item.
                if (index >= 0 && index < this.frontCount) {
                    this.frontCount--;
                } else if (index >= this.frontCount && index < this.frontCount + this.backCount) {
                    this.backCount--;
                }
            }
    
        } catch (Exception ex1) {
        }
        return obj;
    }

    /**
     * Type 5 counts the back section, 10 the front, 1 the rest and any other value everything:
     * size 6, frontCount 2 and backCount 1 give 1, 2, 3 and 6.
     */
    private int sizeOf(int type) {
        int size = 0;
        switch (type) {
            case 5:
                size = this.backCount;
                break;
            case 10:
                size = this.frontCount;
                break;
            case 1:
                size = storage.size() - this.frontCount - this.backCount;
                break;
            default:
                size = storage.size();
                break;
        }
        return size;
    }

    /**
     * Removes from the section chosen by type: the first item whose compare against match returns
     * 0, else the section's first item, else the item at index 0. Returns null if the buffer is
     * empty, as after shutdown.
     */
    public final synchronized Object take(int type, Object match, long timeout) {
        Object result = null;

        // waits without a time limit; the timeout argument is not used here
        while (!stopped) {
            int sz = sizeOf(type);
            if (sz <= 0) {
                writerNotified = false;
                try {
                    if (0L > 0) {
                        wait(0L);
                    } else {
                        wait();
                    }
                } catch (InterruptedException ex) {
                }
            }
            if (0L > 0 || sizeOf(type) > 0) {
                break;
            }
        }

        if (storage.size() > 0) {
            int startOffset;
            int endOffset;
            switch (type) {
                case 5:
                    result = null;
                    startOffset = frontCount;
                    endOffset = backCount + frontCount;
                    break;
                case 10:
                    result = null;
                    startOffset = 0;
                    endOffset = frontCount;
                    break;
                case 1:
                    result = null;
                    startOffset = backCount + frontCount;
                    endOffset = storage.size();
                    break;
                default:
                    result = null;
                    startOffset = 0;
                    endOffset = storage.size();
                    break;
            }

            if (match != null) {
                // Scanning stops at the first item that is not an ObjectComparator.
                for (int j = startOffset; j < endOffset; j++) {
                    Object candidate = storage.get(j);
                    if (!(candidate instanceof ObjectComparator)) {
                        break;
                    }
                    ObjectComparator comparator = (ObjectComparator) candidate;

                    if (comparator.compare(candidate, match) == 0) {
                        result = removeAt(j);
                        break;
                    }
                }
            }
            if (result == null && endOffset > startOffset) {
                result = removeAt(startOffset);
            }
            if (result == null) {
                result = removeAt(0);
            }
        }
        // Consumes the flag an offer set after notifying; otherwise wakes waiting offers and
        // records that it did.
        if (this.readerNotified) {
            this.readerNotified = false;
        } else {
            writerNotified = true;
            notifyAll();
        }
        return result;
    }

    /**
     * Removes each ObjectComparator item whose compareReversed with obj returns 0, stopping at the
     * first item that is not a comparator.
     */
    public final synchronized void remove(Object obj) {
        if (obj == null) {
            return;
        }

        int i = 0;
        while (i < storage.size()) {
            Object current = storage.get(i);
            if (!(current instanceof ObjectComparator)) {
                break;
            }

            ObjectComparator comparator = (ObjectComparator) current;

            if (comparator.compareReversed(current, obj) == 0) {
                removeAt(i);
                // Keeps i on the item that shifted into the freed slot.
                i--;
            }
            i++;
        }
    }

    /**
     * Resets both section counts together with the storage so the sections stay consistent, then
     * wakes waiters.
     */
    private synchronized void clear() {
        frontCount = 0;
        backCount = 0;

        storage.clear();

        notifyAll();
    }

    /**
     * Runs only while stopped; creates storage once, passing capacity, or 8 when capacity is not
     * positive.
     */
    private synchronized void allocate() {
        if (!stopped) {
            return;
        }
        stopped = false;
        readerNotified = false;
        writerNotified = false;

        if (storage == null) {
            storage = (capacity > 0) ? (new DataBuffer((byte) 8, capacity))
                    : (new DataBuffer((byte) 8, 8));
        }
    }

    /**
     * A waiting take then leaves its loop because stopped is set; a waiting offer wakes and
     * inserts if the emptied buffer has room.
     */
    public final synchronized void shutdown() {
        stopped = true;
        readerNotified = false;
        writerNotified = false;
        clear();
        notifyAll();
    }
}
