package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheListener
{

	/**
	 * Returns the one instance of the cache manager.
	 */
	public static CacheListener getInstance()
	{
		if (instance == null)
		{
			instance = new CacheListener();
		}
		return instance;
	}

	/**
	 * Frees memory by evicting old cache records until enough memory is free.
	 * @param i the most evictions to make
	 * @param gc evict one record and run the garbage collector first
	 * @return false when records had to be evicted in the loop
	 */
	public final boolean ensureFreeMemory(int i, boolean gc)
	{
		// Returns true when memory is already free or nothing beyond the first record of any key
		// exists. It returns false once the eviction loop is entered. Errors are swallowed, and
		// the value reached so far is returned.
		boolean released = true;
		try
		{
			int pagesReleased = 0;
			if (gc)
			{
				evictOldest();
				pagesReleased++;
				System.gc();
			}
			if (MiscUtils.hasFreeMemory() || getEntryCount() <= 0)
			{
				return released;
			}
			released = false;
			boolean evicted = true;
			do
			{
				// The loop stops when nothing could be evicted, when memory becomes free, or after
				// i evictions; an eviction made for gc counts toward i.
				if (!evicted || MiscUtils.hasFreeMemory() || pagesReleased >= i)
				{
					break;
				}
				if (getEntryCount() <= AppConfig.pageBufferSize)
				{
					// This estimates memory use from the stores. With the screen buffer on it adds 4 bytes per
					// pixel, e.g. 240×320 adds 307200. It also adds memoryLimit per key. Eviction
					// stops once heapAtStart minus this estimate reaches lowMemoryLimit.
					long storesSize = 15360 * 2 + memoryLimit + recordStore.totalSize() + (memoryStore.totalSize() << 1);
					long screenSize;
					if (AppConfig.screenBufferEnabled)
					{
						screenSize = (AppConfig.windowHeight * AppConfig.windowWidth) << 2;
					} else
					{
						screenSize = 0L;
					}
					long estimate = storesSize + screenSize + entriesByKey.size() * memoryLimit + App.getInstance().getCacheSize();
					if (heapAtStart - estimate >= AppConfig.lowMemoryLimit)
					{
						break;
					}
				}
				evicted = evictOldest();
				pagesReleased++;
			} while (true);
			if (getEntryCount() <= 0)
			{
				App.getInstance().clearCache();
			}
		}
		catch (Throwable ex) { }
		return released;
	}

	/**
	 * Removes a record from the cache.
	 * @param owner the owner that identifies the record
	 * @param sessionKey the key of the owner's page session
	 */
	public final void removeEntry(String owner, String sessionKey)
	{
		// An unknown owner, or no record with an equal non-null session key, leaves everything
		// unchanged. Only the first match is removed.
		CacheRecord found = null;
		Vector vector;
		if ((vector = (Vector) entriesByKey.get(owner)) == null)
		{
			return;
		}
		for (int i = 0; i < vector.size(); i++)
		{
			CacheRecord current;
			if ((current = (CacheRecord) vector.elementAt(i)).sessionKey != null && current.sessionKey.equals(sessionKey))
			{
				found = current;
				vector.removeElementAt(i);
				break;
			}
		}
		if (found == null)
		{
			return;
		}
		deleteEntry(found);
	}

	/**
	 * Removes the oldest record among the keys that hold more than one record and tells the
	 * listener.
	 * @return false when there is nothing to remove
	 */
	private synchronized boolean evictOldest()
	{
		// Each key's last record is its earliest-inserted, because onRecordAccess inserts at index 0. A
		// key's only record is never a candidate. The smallest timestamp wins, and ties keep the
		// first found.
		Vector candidates = new Vector(1, 1);
		Enumeration enumeration = entriesByKey.elements();
		while (enumeration.hasMoreElements())
		{
			Vector vector;
			if ((vector = (Vector) enumeration.nextElement()).size() > 1)
			{
				candidates.addElement(vector.elementAt(vector.size() - 1));
			}
		}
		CacheRecord oldest = null;
		for (int i = 0; i < candidates.size(); i++)
		{
			CacheRecord item = (CacheRecord) candidates.elementAt(i);
			if (oldest == null)
			{
				oldest = item;
				continue;
			}
			if (oldest.timestamp > item.timestamp)
			{
				oldest = item;
			}
		}
		if (oldest != null)
		{
			if (listener != null)
			{
				Vector items = new Vector(1);
				items.addElement(oldest.sessionKey);
				// The listener is notified before the record is removed, while oldest still
				// describes it.
				listener.eventSink.sendRequest(1003, oldest.owner, null, items, 5);
			}
			removeEntry(oldest.owner, oldest.sessionKey);
		}
		if (oldest != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Removes every record under the key and releases their resources. When no key is left,
	 * both stores are cleared.
	 * @param key the key of the records
	 */
	public final synchronized void removeKey(String key)
	{
		// A null or unknown key is ignored. When the last key goes, both stores are emptied and
		// the counter is reset.
		if (key == null)
		{
			return;
		}
		Vector vector;
		if ((vector = (Vector) entriesByKey.get(key)) == null)
		{
			return;
		}
		int l = vector.size();
		for (int i = 0; i < l; i++)
		{
			CacheRecord entry = (CacheRecord) vector.elementAt(i);
			deleteEntry(entry);
		}
		vector.removeAllElements();
		entriesByKey.remove(key);
		if (entriesByKey.size() == 0)
		{
			clearAll(1);
		}
	}

	public final synchronized void touchKey(String s)
	{
	}

	/**
	 * Puts a record into the cache under the given key.
	 * @param key the key of the record
	 * @param record the record
	 */
	public final synchronized void onRecordAccess(String key, CacheRecord record)
	{
		// record.sessionKey must not be null. A record with the same session key replaces the old one
		// without changing the count. The new record always goes to the front. At most one record
		// is evicted per call.
		if (record == null)
		{
			return;
		}
		if (entriesByKey.containsKey(key))
		{
			Vector vector = (Vector) entriesByKey.get(key);
			boolean isNew = true;
			for (int i = 0; i < vector.size(); i++)
			{
				CacheRecord existing = (CacheRecord) vector.elementAt(i);
				if (record.sessionKey.equals(existing.sessionKey))
				{
					vector.removeElementAt(i);
					isNew = false;
					break;
				}
			}
			if (isNew)
			{
				entryCount++;
			}
			vector.insertElementAt(record, 0);
		} else
		{
			Vector vector;
			(vector = new Vector(1, 1)).addElement(record);
			entriesByKey.put(key, vector);
			entryCount++;
		}
		if (getEntryCount() > maxEntries)
		{
			evictOldest();
		}
	}

	/**
	 * Returns the number of records beyond the first of each key.
	 */
	private int getEntryCount()
	{
		// Example: three keys holding 1, 2 and 4 records give 7 − 3 = 4.
		return entryCount - entriesByKey.size();
	}

	/*
	 * Releases the record's resources in both stores and lowers the record count.
	 */
	private void deleteEntry(CacheRecord record)
	{
		// The two stores use different keys. recordStore uses the owner and session key, and
		// memoryStore uses the owner and key.
		String key = PageSession.buildKey(record.owner, record.sessionKey, null);
		recordStore.release(key, null);
		memoryStore.release(record.owner, record.key);
		entryCount--;
	}

	/* Clears both stores and resets the record count.
	 */
	public final void clearAll(int mode)
	{
		// The mode argument is not read.
		if (recordStore != null)
		{
			recordStore.clear();
		}
		if (memoryStore != null)
		{
			memoryStore.clear();
		}
		entryCount = 0;
	}

	/**
	 * Keeps the page of a session that was loaded without a request (the home page) in the page
	 * cache, under the key that NetworkManager.sendForm looks up.
	 */
	public final void storeSession(PageSession s)
	{
		storePage(s, s.url, null, s.state);
	}

	/**
	 * Keeps the page that request r brought to session s in the page cache.
	 */
	public final void storeSessionWithRequest(PageSession s, HttpRequest r)
	{
		storePage(s, r.url, r.body, r.status);
	}

	public final void removeSession(PageSession s)
	{
		removeEntry(s.owner, s.key);
	}

	private void storePage(PageSession s, String url, byte[] post, byte state)
	{
		CacheRecord g = new CacheRecord((byte) 1);
		g.owner = s.owner;
		g.sessionKey = s.key;
		g.key = PageSession.buildKey(s.owner, url, post);
		g.data = s.content.data;
		g.state = state;
		memoryStore.store(g);
	}

	/**
	 * Keeps a report whose URL the owner is already fetching, instead of fetching it again.
	 */
	public final void storeReport(String ownerId, String callback, String url, String viewerUrl)
	{
		reports.put(ownerId, new String[] { callback, url, viewerUrl });
	}

	private Hashtable reports = new Hashtable();
	public int maxEntries;
	private int entryCount;
	private Hashtable entriesByKey;
	public ResourceCache recordStore;
	public ResourceCache memoryStore;
	public NetworkManager listener;
	private static CacheListener instance;
	private long memoryLimit;
	private long heapAtStart;

	private CacheListener()
	{
		memoryLimit = 60 * 1024; // 60kb
		maxEntries = AppConfig.pageBufferSize;
		entryCount = 0;
		entriesByKey = new Hashtable();
		recordStore = new ResourceCache(this);
		memoryStore = new ResourceCache(this);
		// Total heap at construction is the baseline for ensureFreeMemory's estimate.
		heapAtStart = Runtime.getRuntime().totalMemory();
	}
}
