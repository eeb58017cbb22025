/*
 * Caches records by key in a Hashtable, and each record keeps a vector of holder ids; a record is
 * removed and reset when its last holder releases it. Records enter through put as kind 2 image
 * records, or through store as kind 1 records, and both go through putEntry, which merges holders
 * with any record already under the key and stamps the time. Reads through get, take and
 * createImage refresh that time. Records with index >= 0 may be disabled so that their data is
 * cleared after a read, and take hands out a detached copy before clearing. A listener, when
 * given, is told of stores and takes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    /**
     * Maps each key to its CacheRecord.
     */
    public Hashtable entries = new Hashtable();
    private CacheListener listener;

    protected ResourceCache(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the position of id in the vector, or -1; for ["a","b"], "b" gives 1 and "c" gives
     * -1.
     */
    private static int indexOf(Vector vector, String id) {
        boolean found = false;
        int index = 0;

        while(true) {
            if (index >= vector.size()) {
                if (found) {
                    return index;
                }

                return -1;
            }

            if (id.equals((String) vector.elementAt(index))) {
                found = true;
                break;
            }

            ++index;
        }

        return index;
    }

    /**
     * If the key exists, the new record takes over the old holder vector, with id added if absent.
     * Otherwise id is appended to the record's own holders. Then the record replaces any previous
     * one under the key.
     */
    private synchronized boolean putEntry(String id, String key, CacheRecord entry) {
        if (this.entries.containsKey(key)) {
            CacheRecord existing = (CacheRecord) this.entries.get(key);
            if (id != null) {
                int pos = indexOf(existing.holders, id);
                if (pos < 0) {
                    existing.holders.addElement(id);
                }
            }

            entry.key = key;
            entry.timestamp = System.currentTimeMillis();
            entry.holders = existing.holders;
        } else {
            entry.holders.addElement(id);
            entry.key = key;
            entry.timestamp = System.currentTimeMillis();
        }

        // Kind 2 records with index >= 0 are stored disabled with their data cleared at once; all
        // other records are enabled.
        if (entry.kind == 2) {
            if (entry.index >= 0) {
                entry.enabled = false;
                entry.clearData();
            } else {
                entry.enabled = true;
            }
        } else {
            entry.enabled = true;
        }

        this.entries.put(key, entry);
        return true;
    }

    /**
     * Appends id without a duplicate check, so the same id can be listed twice and each release
     * removes one occurrence. Returns false for a missing key or a null id, though the time is
     * still refreshed when the key exists.
     */
    public final synchronized boolean addReference(String id, String key) {
        if (this.entries.containsKey(key)) {
            CacheRecord entry = (CacheRecord) this.entries.get(key);
            entry.timestamp = System.currentTimeMillis();
            if (id != null) {
                entry.holders.addElement(id);
                return true;
            }
        }

        return false;
    }

    /**
     * A hit stamps the current time on the record as its last access.
     */
    public final synchronized CacheRecord get(String key) {
        if (this.entries.containsKey(key)) {
            CacheRecord entry = (CacheRecord) this.entries.get(key);
            entry.timestamp = System.currentTimeMillis();
            return entry;
        } else {
            return null;
        }
    }

    /**
     * A null key applies the release to every record, otherwise only to that key. Records to drop
     * are gathered first and removed after the enumeration, so the Hashtable is not changed while
     * it is being walked; each removed record is reset.
     */
    public final synchronized void release(String id, String key) {
        Vector toDelete = new Vector();
        if (key == null) {
            Enumeration enu = this.entries.elements();

            while(enu.hasMoreElements()) {
                CacheRecord entry = (CacheRecord) enu.nextElement();
                collectReleased(id, entry, toDelete);
            }
        } else {
            CacheRecord entry;
            if ((entry = (CacheRecord) this.entries.get(key)) != null) {
                collectReleased(id, entry, toDelete);
            }
        }

        for (int i = 0; i < toDelete.size(); ++i) {
            CacheRecord entry = (CacheRecord) toDelete.elementAt(i);
            this.entries.remove(entry.key);
            entry.reset();
        }

    }

    public final synchronized boolean contains(String key) {
        return this.entries.containsKey(key);
    }

    /**
     * Removes one occurrence of id and queues the record if no holders remain; a record that had
     * no holders is queued whatever id is given. Null id or record does nothing.
     */
    private synchronized boolean collectReleased(String id, CacheRecord entry, Vector toDelete) {
        if (id != null && entry != null) {
            Vector references;
            if ((references = entry.holders).size() > 0) {
                int pos;
                if ((pos = indexOf(references, id)) >= 0) {
                    entry.holders.removeElementAt(pos);
                    if (entry.holders.size() <= 0) {
                        toDelete.addElement(entry);
                    }
                }
            } else {
                toDelete.addElement(entry);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Resets each record before dropping the table.
     */
    public final synchronized void clear() {
        Enumeration enu = this.entries.elements();

        while(enu.hasMoreElements()) {
            CacheRecord entry = (CacheRecord) enu.nextElement();
            entry.reset();
        }

        this.entries.clear();
    }

    /**
     * Two records, one with 1000 data bytes and one with 2000 image bytes, give 512 * 2 + 3000 =
     * 4024.
     */
    public final synchronized int totalSize() {
        int total = 0;

        CacheRecord entry;
        // Rough memory estimate: 512 per record plus data and image lengths.
        for (Enumeration enu = this.entries.elements(); enu.hasMoreElements(); total += 512 + (entry.data == null ? 0 : entry.data.length) + (entry.imageData == null ? 0 : entry.imageData.length)) {
            entry = (CacheRecord) enu.nextElement();
        }

        return total;
    }

    /**
     * Decodes the image of a record; a decode failure yields null. Disabled indexed records lose
     * their data after this read.
     */
    public final Image createImage(String key) {
        CacheRecord entry;
        if ((entry = this.get(key)) != null) {
            CacheRecord copy = this.get(key);
            if (copy == null) {
                return null;
            } else {
                byte[] imageData;
                Image image;
                // A decode error breaks out to the path that returns null; both paths clear the
                // data of a disabled indexed record.
                decoding: {
                    imageData = copy.imageData;
                    image = null;

                    try {
                        // Null or empty image bytes give a null image without trying to decode.
                        if (imageData != null && imageData.length > 0) {
                            image = Image.createImage(imageData, 0, imageData.length);
                        }
                    } catch (Throwable e) {
                        break decoding;
                    }

                    if (!copy.enabled && copy.index >= 0) {
                        copy.clearData();
                    }

                    return image;
                }

                if (!copy.enabled && copy.index >= 0) {
                    copy.clearData();
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Wraps the image bytes and hash in a kind 2 record, registers it for holder id under key and
     * returns it.
     */
    public final CacheRecord put(String id, String key, short imageHash, byte[] imageData) {
        CacheRecord entry = new CacheRecord((byte) 2);
        entry.key = key;
        entry.imageData = imageData;
        entry.imageHash = imageHash;
        entry.kind = 2;
        this.putEntry(id, key, entry);
        return entry;
    }

    /**
     * Returns the cached record, or null if the key is missing.
     */
    public final CacheRecord take(String key) {
        CacheRecord cached;
        if ((cached = this.get(key)) != null) {
            CacheRecord entry = cached;
            if (this.listener != null) {
                this.listener.onRecordAccess(entry.owner, entry);
            }

            // hand out a detached copy when the cached data is about to be cleared
            if (!entry.enabled && entry.index >= 0) {
                // The copy is a kind 1 record with a copied holder vector; it takes the data
                // reference before clearData runs on the cached record, so the caller keeps the
                // bytes while the cached record is emptied.
                CacheRecord record = entry;
                entry = new CacheRecord((byte) 1);
                entry.key = record.key;
                entry.index = record.index;
                entry.timestamp = record.timestamp;
                if (record.holders != null) {
                    entry.holders = MiscUtils.copyVector(record.holders);
                } else {
                    entry.holders = null;
                }

                entry.owner = record.owner;
                entry.sessionKey = record.sessionKey;
                entry.data = record.data;
                entry.state = record.state;
                cached.clearData();
            }

            return entry;
        } else {
            return null;
        }
    }

    /**
     * Marks the record as kind 1 and stores it with its owner as holder id.
     */
    public final void store(CacheRecord record) {
        record.kind = 1;
        this.putEntry(record.owner, record.key, record);
        // The listener hears of the record after it is in the table.
        if (this.listener != null) {
            this.listener.onRecordAccess(record.owner, record);
        }

    }
}
