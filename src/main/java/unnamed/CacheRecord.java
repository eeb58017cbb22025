package unnamed;

import java.util.Vector;

/**
 * One cache record of a ResourceCache: kind 1 = a page kept for the back list, kind 2 = an image.
 */
public final class CacheRecord {
	public byte kind;
	/** Key of the record in its cache table. */
	public String key;
	/** Owner (tab) id. */
	public String owner;
	/** Session key; an owner keeps at most one record per session key. */
	public String sessionKey;
	/** Last access in ms, for evicting the oldest. */
	public long timestamp;
	/** Ids of the holders of the record. */
	public Vector holders = new Vector(1, 1);
	/** -1, or >= 0 for a record whose data is dropped after one read. */
	public int index = -1;
	public boolean enabled;
	public byte[] data;
	public byte[] imageData;
	public short imageHash;
	public byte state;

	/**
	 * Kind 1 is a back-list page, kind 2 an image.
	 */
	public CacheRecord(byte kind) {
		this.kind = kind;
	}

	public final void clearData() {
		data = null;
		imageData = null;
	}

	/** Called when the record has left its table. */
	public final void reset() {
		// Drops both byte arrays and the holder ids. Key, owner and timestamp stay.
		clearData();
		// Checked because holders is a public field that may have been set to null.
		if (holders != null) {
			holders.removeAllElements();
		}
	}
}
